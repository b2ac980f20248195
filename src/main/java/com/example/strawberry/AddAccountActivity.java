/*
 * Collects a name, phone number and optional email for a new child account, checks them, and sends
 * them with UserApi.addChildAccount. Before any request is made, the name and phone must be
 * non-empty and the phone must pass CheckNumber.checkPhone. On success the screen shows a toast
 * and closes. On failure the error text is parsed into DefaultError by the Gson built in onCreate.
 */
package com.example.strawberry;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.AddAccountForm;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.tools.CheckNumber;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * 添加账户
 */
public class AddAccountActivity extends BaseActivity {
	private ImageButton back;//返回按钮
	private EditText userName;//用户名
	private EditText userPhone;//用户手机
	private EditText userEmail;//用户邮箱
	private Button addBut;//添加按键
	private TextView restPassword;
	private SimpleProgressDialog dialog;
	private UserApi userApi;
	private YhqApplication application;
	Gson gson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, which is the point the
		// feature request must come before.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_account);
		// This Gson instance is kept for onFailure, where it parses the server's error body.
		gson=new GsonBuilder().enableComplexMapKeySerialization().create();
		initView();
	}

	private void initView(){
		back=(ImageButton)findViewById(R.id.back);
		dialog=new SimpleProgressDialog(this);
		application=(YhqApplication)getApplicationContext();
		// The credentials are read once here, and the same UserApi serves every tap of the add
		// button.
		userApi=new UserApi(this, application.getUserName(), application.getPassWord());
		userName=(EditText)findViewById(R.id.user_name_dei);
		userPhone=(EditText)findViewById(R.id.user_phone_edi);
		userEmail=(EditText)findViewById(R.id.users_email_edi);
		restPassword=(TextView)findViewById(R.id.rest_password);
		// The reset-password text is hidden, and nothing in this class shows it again.
		restPassword.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAccountActivity.this.finish();
				 overridePendingTransition(R.anim.slide_right_in,
        				R.anim.slide_left_out);
			}
		});
		addBut=(Button)findViewById(R.id.add_but);
		addBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userN=userName.getText().toString();
				String userP=userPhone.getText().toString();
				String userE=userEmail.getText().toString();
				// Only the exact empty string is rejected, and the email is never checked. For
				// example, a name of "a" with an empty phone gets the incomplete-info toast and
				// sends nothing, while a name made only of spaces passes this check.
				if(userN.equals("")||userP.equals("")){
					ToastShow.showToast(AddAccountActivity.this, "信息填写不完全，请确认");
				}else{
					// The phone format is checked only after both required fields are non-empty.
					if(!CheckNumber.checkPhone(userP)){
						ToastShow.showToast(AddAccountActivity.this, "手机号码格式不正确");
					}else{
						//发送请求添加用户
						dialog.show();
						// The form carries the raw field text without trimming, and the email is
						// sent even when empty.
						AddAccountForm addAccount=new AddAccountForm();
						addAccount.setCellPhone(userP);
						addAccount.setEmaill(userE);
						addAccount.setUsername(userN);
						userApi.addChildAccount(addAccount, new YHQAjaxCallback<Void>() {
							@Override
							public void onTimeOut() {
								ToastShow.showToast(AddAccountActivity.this, "连接超时");
							}
							
							@Override
							public void onSuccess(Void object, AjaxStatus status) {
								ToastShow.showToast(AddAccountActivity.this, "添加成功");
								// Closing returns to whichever activity started this one, with the
								// slide animation applied afterwards.
								AddAccountActivity.this.finish();
								overridePendingTransition(R.anim.slide_left_in,
				        				R.anim.slide_right_out);
							}
							
							@Override
							public void onPre() {
								// Closes the progress dialog that was opened just before the
								// request.
								dialog.dismiss();
							}
							
							@Override
							public void onFailure(AjaxStatus status, String error) {
								// The error text is parsed as a DefaultError JSON body, and its
								// message is shown to the user; any other body gets "连接错误".
								DefaultError defaultError = null;
								// The TypeToken supplies the target Type that fromJson needs.
								Type type=new TypeToken<DefaultError>() {}.getType();
								try {
									// Malformed JSON throws JsonSyntaxException, which is caught
									// so that defaultError stays null and the generic message is
									// shown.
									defaultError =  gson.fromJson(error,type);
								} catch (JsonSyntaxException e) {
								}
								ToastShow.showToast(AddAccountActivity.this, defaultError != null ? defaultError.getErrorMessage() : "连接错误");
							}
						});
					}
				}
			}
		});
	}
}
