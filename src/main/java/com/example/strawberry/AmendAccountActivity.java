/*
 * Edits an existing child account on the add-account layout, with a new title and a relabeled
 * button. The account arrives as a ChildrenNumberVo under AccountManageActivity.KEY; its fields
 * fill the form, and its user ID goes with both the update and the password reset. Submitting
 * checks the name and phone, sends the form through UserApi, and on success replaces the account
 * list screen. Tapping the reset link asks for confirmation first, then calls restPassword.
 */
package com.example.strawberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.AccountForm;
import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

public class AmendAccountActivity extends BaseActivity {
	private ImageButton back;
	private EditText userName;
	private EditText userPhone;
	private EditText userEmail;
	private Button addBut;
	private TextView restPassWord;
	AlertDialog dlg;
	private TextView topText;
	private YhqApplication application;
	private UserApi userApi;
	/**
	 * The account being edited; it must be in the intent, since the fields and both requests read
	 * from it.
	 */
	private ChildrenNumberVo childerNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_add_account);
		initView();
	}

	private void initView() {
		// The caller must put a ChildrenNumberVo under this key, and the form is filled from it
		// further down.
		childerNum = (ChildrenNumberVo) getIntent().getSerializableExtra(AccountManageActivity.KEY);
		application = (YhqApplication) getApplicationContext();
		userApi = new UserApi(AmendAccountActivity.this,application.getUserName(),application.getPassWord());
		userName = (EditText) findViewById(R.id.user_name_dei);
		userPhone = (EditText) findViewById(R.id.user_phone_edi);
		userEmail = (EditText) findViewById(R.id.users_email_edi);
		// The phone is shown but locked, so it is sent back unchanged.
		userPhone.setEnabled(false);
		topText = (TextView) findViewById(R.id.top_text);
		topText.setText("修改账号");
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AmendAccountActivity.this.finish();
				AmendAccountActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			}
		});
		restPassWord = (TextView) findViewById(R.id.rest_password);
		restPassWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 showDialog();
			}
		});
		userName.setText(childerNum.getUsername());
		userPhone.setText(childerNum.getUserCellPhone());
		userEmail.setText(childerNum.getEmaill());
		addBut = (Button) findViewById(R.id.add_but);
		addBut.setText("修改");
		addBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userN = userName.getText().toString();
				String userP = userPhone.getText().toString();
				String userE = userEmail.getText().toString();
				// Email may be empty; only the name and the phone are required.
				if (userN.equals("")||userP.equals("")) {
					ToastShow.showToast(AmendAccountActivity.this, "信息填写不完全，请确认");
				}else {
					AccountForm accountForm = new AccountForm();
					// The user ID from the passed account picks which account the server updates.
					accountForm.setUserId(childerNum.getUserId());
					accountForm.setUsername(userN);
					accountForm.setCellPhone(userP);
					accountForm.setEmail(userE);
					userApi.updateAccount(accountForm, new YHQAjaxCallback<Void>() {

						@Override
						public void onTimeOut() {
							ToastShow.showToast(AmendAccountActivity.this,"连接超时");
						}

						@Override
						public void onSuccess(Void object, AjaxStatus status) {
							ToastShow.showToast(AmendAccountActivity.this,"修改成功");
							// The old list screen, while it is not destroyed, is closed and a new
							// one started so that it shows the edited account.
							if (AccountManageActivity.INSTANCE != null)
								AccountManageActivity.INSTANCE.finish();
							Intent intent = new Intent(AmendAccountActivity.this,AccountManageActivity.class);
							startActivity(intent);
							AmendAccountActivity.this.finish();
							AmendAccountActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
						}

						@Override
						public void onPre() {
						
						}

						@Override
						public void onFailure(AjaxStatus status, String error) {
							// A null result from GetDefaultError means the error could not be
							// read, so the generic text is shown.
							DefaultError defaultError = GetDefaultError.getDefaultError(error);
							ToastShow.showToast(AmendAccountActivity.this, defaultError != null ? defaultError.getErrorMessage() : "连接错误");
						}
					});
				}
			}
		});
	}

	/**
	 * Reuses one dialog, and the reset runs only after its confirm button is pressed.
	 */
	private void showDialog() {
		if (dlg == null) {
			dlg = new AlertDialog.Builder(this).create();
		}
		// show() comes before setting the content, since the dialog builds its own layout when
		// shown and would otherwise replace it.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.exchange_dialog);
		TextView textDlg = (TextView) dlg.findViewById(R.id.hintText);
		textDlg.setText("是否需要重置密码？");
		Button cancel = (Button) dlg.findViewById(R.id.not_exchange_but);
		Button confirm = (Button) dlg.findViewById(R.id.dialog_exchenge_but);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				restPassword();
			}
		});
	}

	/*
	 * 重置密码
	 */
	private void restPassword() {
		// The link shows an in-progress label, and the onPre callback puts the reset text back.
		restPassWord.setText("重置中");
		userApi.restPassword(childerNum.getUserId(), new YHQAjaxCallback<Void>() {

			@Override
			public void onTimeOut() {
				ToastShow.showToast(AmendAccountActivity.this,"连接超时");
			}

			@Override
			public void onSuccess(Void object, AjaxStatus status) {
				ToastShow.showToast(AmendAccountActivity.this,"重置密码成功");
			}

			@Override
			public void onPre() {
				// Sets the link back to its normal text.
				restPassWord.setText("重置密码");
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				ToastShow.showToast(AmendAccountActivity.this, defaultError != null ? defaultError.getErrorMessage() : "连接错误");
			}
		});
	}

}
