/*
 * Signs a user in and opens the main screen. onCreate starts UpdateService and sets up Gson, the
 * local database and analytics, and then initView fills the form from saveUserData and shows the
 * app version. A tap on the login button runs login: it checks that both fields are filled, hashes
 * the password with MD5 and sends it through UserApi. On success it stores the user in the shared
 * YhqApplication, opens NewMainActivity, clears local data if a different user signed in, saves or
 * forgets the typed credentials according to the checkbox, and finishes. On failure it tries to
 * read the error body as a DefaultError to show its message.
 */
package com.example.strawberry;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.MakeCuoponVo;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.Vo.UserVo;
import com.example.strawberry.service.UpdateService;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;

public class LoginActivity extends BaseActivity implements OnClickListener {

	private Button loginBut;
	private EditText userName;
	private EditText passWord;
	private Button registerStore;
	private saveUserData saveData;
	private UserVo userData;
	private YhqApplication application;
	private UserApi userApi;

	private String userN;
	private String passW;
	private SimpleProgressDialog dialog;

	private PersonalInformationVo userVo;

	/**
	 * Used only in onFailure, to parse the server's error body.
	 */
	Gson gson;
	private DbUtils db;
	private TextView versionText;

	private CheckBox rememberPassWork;

	/**
	 * 初始化view
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		application = (YhqApplication) getApplicationContext();
		// UpdateService starts each time this screen is created, before any sign-in.
		Intent intent = new Intent(LoginActivity.this, UpdateService.class);
		startService(intent);
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		db = DbUtils.create(this);
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);
		initView();
	}

	private void initView() {
		dialog = new SimpleProgressDialog(this);
		saveData = new saveUserData(this);
		userData = saveData.getData();
		loginBut = (Button) findViewById(R.id.button1);
		userName = (EditText) findViewById(R.id.editText1);
		passWord = (EditText) findViewById(R.id.editText2);
		versionText = (TextView) findViewById(R.id.version_text);
		rememberPassWork = (CheckBox) findViewById(R.id.checkBox1);
		registerStore = (Button) findViewById(R.id.button2);

		registerStore.setOnClickListener(this);
		loginBut.setOnClickListener(this);
		rememberPassWork.setOnClickListener(this);

		// These are the raw texts saved at the last remembered sign-in, not the hash, because
		// saveData stores the field contents.
		userName.setText(userData.getUserName());
		passWord.setText(userData.getPassWord());

		PackageInfo packageInfo = null;
		try {
			packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText("版本：" + packageInfo.versionName);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			login();
			break;

		case R.id.button2:
			Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;
		}
	}

	/**
	 * 登录方法
	 */
	private void login() {

		userN = userName.getText().toString();
		passW = passWord.getText().toString();

		// Only a completely empty field is rejected; a value made only of spaces passes and is
		// sent.
		if (userN.equals("")) {
			ToastShow.showToast(this, "请填写用户名");
		} else if (passW.equals("")) {
			ToastShow.showToast(this, "请填密码");
		} else {
			dialog.show();
			// Only the hash goes to UserApi and YhqApplication; the typed password is stored only
			// when "remember" is checked.
			final String MD5passW = MD5.md5(passW, 2);
			final UserVo uVo = new UserVo(userN, MD5passW);

			userApi = new UserApi(this, userN, MD5passW);
			userApi.login(uVo, new YHQAjaxCallback<PersonalInformationVo>() {

				@Override
				public void onTimeOut() {
					ToastShow.showToast(LoginActivity.this, "连接超时");
				}

				@Override
				public void onSuccess(PersonalInformationVo object, AjaxStatus status) {
					dialog.dismiss();
					// The application fields are set before NewMainActivity starts, so that screen
					// can read the signed-in user.
					userVo = object;
					application.setUserName(userN);
					application.setPassWord(MD5passW);
					application.setUserInfoVo(object);
					Log.e("TEST", userVo.getUsername() + userVo.getUserId() + "");
					Intent intent = new Intent(LoginActivity.this, NewMainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					// a different user logged in: clear the previous user's local data
					if (userData.getUserName() == null || !userData.getUserName().equals(userN)) {
						saveData.deleteAddress();
						try {
							db.deleteAll(MakeCuoponVo.class); // 删除所有
						} catch (DbException e) {
							e.printStackTrace();
						}
						db.close();
					}
					// The fields are read again at save time, so the stored values are exactly
					// what is on screen, not the hashed form.
					if (rememberPassWork.isChecked()) {
						Log.e("TEST", "记住密码");
						saveData.saveData(userName.getText().toString(), passWord.getText().toString());
					} else {
						Log.e("TEST", "没记住密码");
						saveData.deleteData();
					}
					// Finishing removes the login screen from the back stack, so Back from the
					// main screen does not return here.
					finish();
				}

				@Override
				public void onPre() {
					dialog.dismiss();
				}

				@Override
				public void onFailure(AjaxStatus status, String error) {
					dialog.dismiss();
					DefaultError defaultError = null;
					try {
						Type type = new TypeToken<DefaultError>() {
						}.getType();
						// Any parse exception is ignored, and Gson returns null for an empty or
						// null body, so every such case falls through to the generic "connection
						// error" toast.
						defaultError = gson.fromJson(status.getError(), type);
					} catch (Exception e) {
					}
					if (defaultError != null) {
						ToastShow.showToast(LoginActivity.this, defaultError.getErrorMessage());
					} else {
						ToastShow.showToast(LoginActivity.this, "连接错误");
					}
				}
			});
		}
	}
}
