/*
 * Lets the signed-in user change their password. initView builds a UserApi from the user name and
 * password held in YhqApplication, then wires the back and submit buttons. upDataPassWord checks
 * the three fields and sends the old and new passwords, each passed through MD5.md5 with argument
 * 2. Only a successful reply changes stored state: the application object gets the hashed new
 * password and saveUserData gets the typed one. initView must run after setContentView, because it
 * looks up its views in that layout.
 */
package com.example.strawberry;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.UpdataPassWordForm;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

public class UpdataPassWordActivity extends  BaseActivity {
	
	private ImageView back;
	private EditText oldPassWord;
	private EditText newPassWord;
	private EditText rePassWord;
	private Button submit;
	
	
	private UserApi userApi;

	private YhqApplication  application;
	
	private saveUserData saveData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android accepts window features only before content is set, so this call has to stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatapassword);
		
		
		initView();
		
	}

	
	
	
	private void initView(){
		application = (YhqApplication) getApplicationContext();
		
		userApi = new UserApi(this, application.getUserName(), application.getPassWord());
		
		saveData = new saveUserData(this);
		
		back = (ImageView) findViewById(R.id.updatapassword_back);
		oldPassWord = (EditText) findViewById(R.id.mOldPassword_tv);
		newPassWord = (EditText) findViewById(R.id.mPassword_tv);
		rePassWord = (EditText) findViewById(R.id.mRePassword_tv);
		submit = (Button) findViewById(R.id.update_btn);
		
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		//提交点击事件
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				upDataPassWord();
				
			}
		});
	}
	
	
	
	//修改密码
	private void upDataPassWord(){
		
		final String oldPassW = oldPassWord.getText().toString();
		final String newPassW = newPassWord.getText().toString();
		final String rePassW = rePassWord.getText().toString();
		
		// Checks run in this order and stop at the first failure, each with its own toast. For
		// example, old "a", new "b" and repeat "c" shows the mismatch toast and sends nothing.
		if(oldPassW.equals("")){
			ToastShow.showToast(this, "请输入旧密码");
		}else if(newPassW.equals("")||rePassW.equals("")){
			ToastShow.showToast(this, "请输入新密码");
		}else if(!newPassW.equals(rePassW)){
			ToastShow.showToast(this, "两次输入的密码不一致");
		}else{
			
			UpdataPassWordForm updataForm = new UpdataPassWordForm();
			
			updataForm.setOldPassword(MD5.md5(oldPassW, 2));
			updataForm.setNewPassword(MD5.md5(newPassW, 2));
			
			
			//网络请求改密码操作
			userApi.updataPassWord(updataForm, new YHQAjaxCallback<Void>() {

				@Override
				public void onPre() {
					
				}
				
				@Override
				public void onTimeOut() {
					ToastShow.showToast(UpdataPassWordActivity.this, "连接超时");
				}
				
				
				@Override
				public void onSuccess(Void object, AjaxStatus status) {
					ToastShow.showToast(UpdataPassWordActivity.this, "修改成功");
					// finish() only asks for the screen to close, so the lines after it still run.
					// YhqApplication gets the same hash that was sent, while saveUserData gets the
					// plain typed password under the current user name.
					UpdataPassWordActivity.this.finish();
					//修改成功后保存新密码
					application.setPassWord(MD5.md5(newPassW, 2));
					
					//将新密码保存到本地
					saveData.saveData(application.getUserName(),newPassW);
					
				}
				
				
				@Override
				public void onFailure(AjaxStatus status, String error) {
					// The error text is not read, so every failure shows the same toast and leaves
					// the fields as typed.
					ToastShow.showToast(UpdataPassWordActivity.this, "连接错误");
				}
			});
		}
		
		
	}
	
	
}
