/*
 * Lets the user type or scan a coupon code and redeem it in two server steps: checkCoupon
 * validates the code, and a confirmation dialog then triggers exchangedCoupon. The scanner's
 * result is written into the same EditText that the exchange button reads. The exchange button is
 * disabled while a check is in flight. It is re-enabled only by a timeout, the confirmation
 * dialog's cancel button, or the OK button of the result dialog. The field number carries the code
 * from the check to the exchange call, so later edits to the text field do not change what gets
 * exchanged.
 */
package com.example.strawberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Type;

/**
 * 优惠券兑换界面
 */
public class CouponExchangeActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton saoYiSao, back;
	private EditText couponNumber;

	private Button exchangeBut;

	private AlertDialog dlg; //对话框
	private AlertDialog failDld; // 失败对话框
	private SimpleProgressDialog dialog;
	private DiscountCouponApi couponApi;

	private String number;
	private YhqApplication application;
	Gson gson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title bar is removed before any content is set, because the platform rejects this
		// request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_exchange);
		// Used only to parse server error bodies into DefaultError in the failure callbacks.
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		initView();
	}

	private void initView() {
		dialog = new SimpleProgressDialog(this);
		application = (YhqApplication) getApplicationContext();
		// The stored credentials are read once here, so the client keeps whatever credentials the
		// application held when the activity opened.
		couponApi = new DiscountCouponApi(this, application.getUserName(),
				application.getPassWord());

		saoYiSao = (ImageButton) findViewById(R.id.imageButton1);
		couponNumber = (EditText) findViewById(R.id.editText1);
		exchangeBut = (Button) findViewById(R.id.exchange_but);

		back = (ImageButton) findViewById(R.id.coupon_exchange_back);

		saoYiSao.setOnClickListener(this);
		back.setOnClickListener(this);
		exchangeBut.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scanner's own result code is handled; any other result, including a cancelled
		// scan, leaves the field unchanged.
		if (resultCode == CaptureActivity.SCAN_RESULT) {
			String scanResult = data.getStringExtra("result");
			Log.e("TTTTTTTTTTT", scanResult);
			couponNumber.setText(scanResult);
		}
	}

	private void showDialog() {
		// The dialog is built once and reused; each call reapplies the layout after show() and
		// rewires both buttons to this activity's onClick.
		if (dlg == null) {
			dlg = new AlertDialog.Builder(this).create(); //对话框
		}
		dlg.show();
		dlg.getWindow().setContentView(R.layout.exchange_dialog);
		Button notExchange = (Button) dlg.findViewById(R.id.not_exchange_but);
		Button exchange = (Button) dlg.findViewById(R.id.dialog_exchenge_but);
		notExchange.setOnClickListener(this);
		exchange.setOnClickListener(this);
	}

	/**
	 * Serves as the result dialog for both failures and the success message; the hint text is
	 * replaced on every call.
	 */
	private void failShowDialog(String hint) {
		if (failDld == null) {
			failDld = new AlertDialog.Builder(this).create(); //对话框
		}
		failDld.show();
		failDld.getWindow().setContentView(R.layout.exchange_fail_dialog_);
		Button ok = (Button) failDld.findViewById(R.id.exchange_fail_ok);
		ok.setOnClickListener(this);
		TextView hintText = (TextView) failDld.findViewById(R.id.hint_text);
		hintText.setText(hint);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coupon_exchange_back: //返回

			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.exchange_but:

			number = couponNumber.getText().toString();
			// Blank input never reaches the server; the user gets a hint toast instead.
			if (!number.equals("")) {
				exchangeBut.setBackgroundResource(R.drawable.blue_but_up);
				dialog.show();
				// Prevents a second check while one is pending; the timeout, not_exchange_but and
				// exchange_fail_ok paths turn it back on.
				exchangeBut.setClickable(false);
				couponApi.checkCoupon(number, new YHQAjaxCallback<String>() {
					@Override
					public void onTimeOut() {
						ToastShow.showToast(CouponExchangeActivity.this, "连接超时");
						exchangeBut.setClickable(true);
					}

					@Override
					public void onSuccess(String object, AjaxStatus status) {
						showDialog();
					}

					@Override
					public void onPre() {
						// Hides the progress dialog and restores the normal button background set
						// at the start of the check.
						dialog.dismiss();
						exchangeBut.setBackgroundResource(R.drawable.blue_but);

					}

					@Override
					public void onFailure(AjaxStatus status, String error) {

						try {
							Type type = new TypeToken<DefaultError>() {
							}.getType();
							// A null parse result makes getErrorMessage throw, which lands in the
							// catch, so any unreadable error body shows the generic
							// connection-error text.
							DefaultError defaultError = gson.fromJson(status.getError(), type);
							failShowDialog(defaultError.getErrorMessage());
						} catch (Exception e) {
							failShowDialog("连接错误");
						}

					}
				});

			} else {
				ToastShow.showToast(this, "请输入优惠券码或者扫描二维码");
			}
			break;
		case R.id.imageButton1:

			//打开扫码

			Intent intent = new Intent(this, CaptureActivity.class);
			// onActivityResult matches on the result code only, not on this request code.
			startActivityForResult(intent, 101);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			break;

		//　dialog 对话框
		case R.id.not_exchange_but: //　不兑换
			// The checked code stays in number, so a later confirmation would exchange the same
			// code.
			exchangeBut.setClickable(true);
			dlg.dismiss();
			break;
		case R.id.dialog_exchenge_but: //　兑换
			dlg.dismiss();
			// Uses the code saved when the check started, not the current text in the field.
			couponApi.exchangedCoupon(number, new YHQAjaxCallback<String>() {
				@Override
				public void onTimeOut() {
					ToastShow.showToast(CouponExchangeActivity.this, "连接超时");
					exchangeBut.setClickable(true);
				}

				@Override
				public void onSuccess(String object, AjaxStatus status) {
					Log.e("TEST", "兑换");
					// Success reuses the result dialog, whose OK button re-enables the exchange
					// button; the field is cleared for the next code.
					failShowDialog("优惠券成功");
					couponNumber.setText("");
				}

				@Override
				public void onPre() {
				}

				@Override
				public void onFailure(AjaxStatus status, String error) {
					DefaultError defaultError = null;
					try {
						Type type = new TypeToken<DefaultError>() {
						}.getType();
						defaultError = gson.fromJson(status.getError(), type);

					} catch (Exception e) {

					}
					// Unlike the check step, a null parse result is tested explicitly before
					// falling back to the generic message.
					if (defaultError != null) {
						failShowDialog(defaultError.getErrorMessage());
					} else {
						failShowDialog("连接错误");
					}

				}

			});
			break;
		case R.id.exchange_fail_ok: //　失败 确定
			exchangeBut.setClickable(true);
			failDld.dismiss();
			break;
		default:
			break;
		}
	}
}
