package com.example.strawberry;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.Vo.RegisterStoreForm;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

/**
 * 注册协议及门店注册
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {

	private Button back;
	private Button agreeBut;//同意协议
	private Button registerBut;//注册
	private LinearLayout agreementLayout;//协议
	private LinearLayout registerLayout;//注册表单
	private EditText storeName;//店铺名称
	private EditText bossName;//老板用户名
	private EditText phone;//电话
	private EditText passWord;//密码
	private SimpleProgressDialog dialog;
	private UserApi userApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_agreement);
		initView();
	}

	private void initView() {
		dialog = new SimpleProgressDialog(this);
		// 注册接口不需要登录
		userApi = new UserApi(this, "", "");
		back = (Button) findViewById(R.id.back);
		agreeBut = (Button) findViewById(R.id.agree_but);
		registerBut = (Button) findViewById(R.id.register_but);
		agreementLayout = (LinearLayout) findViewById(R.id.agreement_layout);
		registerLayout = (LinearLayout) findViewById(R.id.register_layout);
		storeName = (EditText) findViewById(R.id.store_name_edi);
		bossName = (EditText) findViewById(R.id.boss_name_edi);
		phone = (EditText) findViewById(R.id.phone_edi);
		passWord = (EditText) findViewById(R.id.password_edi);

		back.setOnClickListener(this);
		agreeBut.setOnClickListener(this);
		registerBut.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.agree_but:
			// 同意后显示注册表单
			agreementLayout.setVisibility(View.GONE);
			registerLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.register_but:
			register();
			break;
		}
	}

	/**
	 * 注册门店及老板账号
	 */
	private void register() {
		String storeN = storeName.getText().toString();
		String bossN = bossName.getText().toString();
		String phoneN = phone.getText().toString();
		String passW = passWord.getText().toString();

		if (storeN.equals("") || bossN.equals("") || phoneN.equals("") || passW.equals("")) {
			ToastShow.showToast(this, "信息填写不完全，请确认");
		} else {
			dialog.show();
			RegisterStoreForm form = new RegisterStoreForm();
			form.setStoreName(storeN);
			form.setUsername(bossN);
			form.setCellPhone(phoneN);
			form.setPassword(MD5.md5(passW, 2));
			userApi.addStoreAndBossAccount(form, new YHQAjaxCallback<Void>() {
				@Override
				public void onTimeOut() {
					ToastShow.showToast(AgreementActivity.this, "连接超时");
				}

				@Override
				public void onSuccess(Void object, AjaxStatus status) {
					ToastShow.showToast(AgreementActivity.this, "注册成功");
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}

				@Override
				public void onPre() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(AjaxStatus status, String error) {
					DefaultError defaultError = GetDefaultError.getDefaultError(error);
					if (defaultError != null) {
						ToastShow.showToast(AgreementActivity.this, defaultError.getErrorMessage());
					}
				}
			});
		}
	}
}
