package com.example.strawberry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.Vo.UpdatePersonalCenterInfoVo;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends BaseActivity implements View.OnClickListener {

	private Button back;
	private Button saveBut;//保存
	private Button myCardBut;//我的名片
	private TextView userName;
	private TextView userPhone;
	private TextView storeName;
	private TextView storePhone;
	private EditText email;
	private SimpleProgressDialog dialog;
	private UserApi userApi;
	private YhqApplication application;
	private PersonalInformationVo infoVo;

	/**
	 * 名片页面上传成功后返回的结果码
	 */
	private final int WRITRDATA = 0X65;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_center);
		initView();
		getMyInfo();
	}

	private void initView() {
		dialog = new SimpleProgressDialog(this);
		application = (YhqApplication) getApplicationContext();
		userApi = new UserApi(this, application.getUserName(), application.getPassWord());
		back = (Button) findViewById(R.id.back);
		saveBut = (Button) findViewById(R.id.save_but);
		myCardBut = (Button) findViewById(R.id.my_card_but);
		userName = (TextView) findViewById(R.id.user_name_text);
		userPhone = (TextView) findViewById(R.id.user_phone_text);
		storeName = (TextView) findViewById(R.id.store_name_text);
		storePhone = (TextView) findViewById(R.id.store_phone_text);
		email = (EditText) findViewById(R.id.email_edi);

		back.setOnClickListener(this);
		saveBut.setOnClickListener(this);
		myCardBut.setOnClickListener(this);
	}

	/**
	 * 获取个人信息
	 */
	private void getMyInfo() {
		dialog.show();
		userApi.getMyInfo(new YHQAjaxCallback<PersonalInformationVo>() {
			@Override
			public void onTimeOut() {
				ToastShow.showToast(PersonalCenterActivity.this, "连接超时");
			}

			@Override
			public void onSuccess(PersonalInformationVo object, AjaxStatus status) {
				infoVo = object;
				userName.setText(object.getUsername());
				userPhone.setText(object.getUserCellPhone());
				storeName.setText(object.getStoreName());
				storePhone.setText(object.getStorePhoneNumber());
				email.setText(object.getEmail());
			}

			@Override
			public void onPre() {
				dialog.dismiss();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					ToastShow.showToast(PersonalCenterActivity.this, defaultError.getErrorMessage());
				}
			}
		});
	}

	/**
	 * 保存个人信息（邮箱）
	 */
	private void saveInfo() {
		dialog.show();
		UpdatePersonalCenterInfoVo updateVo = new UpdatePersonalCenterInfoVo();
		updateVo.setEmail(email.getText().toString());
		userApi.updatePersonalCenterInfo(updateVo, new YHQAjaxCallback<Void>() {
			@Override
			public void onTimeOut() {
				ToastShow.showToast(PersonalCenterActivity.this, "连接超时");
			}

			@Override
			public void onSuccess(Void object, AjaxStatus status) {
				ToastShow.showToast(PersonalCenterActivity.this, "修改成功");
			}

			@Override
			public void onPre() {
				dialog.dismiss();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					ToastShow.showToast(PersonalCenterActivity.this, defaultError.getErrorMessage());
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.save_but:
			saveInfo();
			break;
		case R.id.my_card_but:
			Intent intent = new Intent(this, MyTwoDimensionalCode.class);
			if (infoVo != null) {
				intent.putExtra("imageUrl", infoVo.getMyCardImg());
			}
			startActivityForResult(intent, WRITRDATA);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 名片上传成功，重新获取个人信息
		if (resultCode == WRITRDATA) {
			getMyInfo();
		}
	}
}
