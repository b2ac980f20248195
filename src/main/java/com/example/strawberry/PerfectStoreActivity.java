/*
 * Lets the user fill in the store's address and phone and send them to the server. initView
 * prefills the phone from the store record, or from the user's cell phone when the store has none.
 * onClick either closes the screen or validates the input and submits an UpdateStoreForm through
 * StoreApi. On success the address is kept locally and the caller receives result code WRITRDATA
 * with "result" set to "yes".
 */
package com.example.strawberry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.UpdateStoreForm;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.StoreApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PerfectStoreActivity extends Activity implements View.OnClickListener{

	private StoreApi storeApi;
	private Button back,submit;
	private SimpleProgressDialog dialog;
	private saveUserData saveLocation;
	private YhqApplication application;
	private EditText storeLocation,storePhone;
	/**
	 * Passed to setResult as the result code itself, so the calling activity must compare against
	 * 101 rather than RESULT_OK.
	 */
	private final int WRITRDATA = 101;
	private Gson gson;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_perfect_store_data);
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		initView();
	}
	
	private void initView(){
		saveLocation = new saveUserData(PerfectStoreActivity.this);
		dialog = new SimpleProgressDialog(PerfectStoreActivity.this);
		application = (YhqApplication)getApplication();
		storeApi = new StoreApi(PerfectStoreActivity.this, application.getUserName(), application.getPassWord());
		back = (Button)findViewById(R.id.back);
		submit = (Button)findViewById(R.id.submit_button);
		storeLocation = (EditText)findViewById(R.id.store_location_edi);
		storePhone =  (EditText)findViewById(R.id.store_phone_edi);
		// Starts empty so that a null store phone falls through to the user's cell phone below.
		String shopPhone = "";
		if(application.getUserInfoVo().getStorePhoneNumber() != null)
			shopPhone = application.getUserInfoVo().getStorePhoneNumber();
		String userPhone = application.getUserInfoVo().getUserCellPhone();
		if(shopPhone != null && !shopPhone.equals(""))
			storePhone.setText(shopPhone);
		else
			storePhone.setText(userPhone);
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit_button:
			// The dialog is shown before validation, so the empty-address branch must dismiss it
			// before showing its toast.
			dialog.show();
			final String location = storeLocation.getText().toString();
			// Only the address is required; the phone is sent as typed, even when empty.
			String phone = storePhone.getText().toString();
			if(location.equals("")){
				dialog.dismiss();
				Toast.makeText(PerfectStoreActivity.this, "请填写店铺地址", Toast.LENGTH_SHORT).show();
			}else{
				UpdateStoreForm form = new UpdateStoreForm();
				form.setAddress(location);
				form.setPhoneNumber(phone);
				// The store id from the logged-in user's data tells the server which store to
				// update.
				form.setId(application.getUserInfoVo().getStoreId());
				storeApi.updateStoreInfo(form, new YHQAjaxCallback<Void>() {
					@Override
					public void onTimeOut() {
						ToastShow.showToast(PerfectStoreActivity.this, "连接超时");
					}

					@Override
					public void onSuccess(Void object, AjaxStatus status) {
						// The address is saved locally only after the server accepts it.
						saveLocation.saveAddress(location);
						Intent intent = new Intent();
						intent.putExtra("result", "yes");
						setResult(WRITRDATA, intent);
						finish();
						overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
					}

					@Override
					public void onPre() {
						dialog.dismiss();
					}

					@Override
					public void onFailure(AjaxStatus status, String error) {
						Log.e("TEST", "" + error);
						// The error body is parsed as DefaultError JSON. If it is malformed, the
						// parse error is swallowed and a generic connection message is shown
						// instead.
						Type type = new TypeToken<DefaultError>(){}.getType();
						DefaultError defaultError = null;
						try {
							defaultError = gson.fromJson(error, type);
						} catch (JsonSyntaxException e) {
						}
						ToastShow.showToast(PerfectStoreActivity.this, defaultError != null ? defaultError.getErrorMessage() : "连接错误");
					}
				});	
			}
			break;
		default:
			break;
		}
	}

}
