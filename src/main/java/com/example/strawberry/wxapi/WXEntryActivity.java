/*
 * Receives WeChat SDK callbacks for a share result. onCreate registers the app and passes the
 * launching intent to the API, which then calls onResp with this activity as the handler. onResp
 * shows a toast for each of three error codes. On cancel with getWhereShare() true, it sends the
 * application's stored state form to updateShareCouponState. On success with the same flag, it
 * closes DetailsActivity's static instance and calls setShare(true). The activity finishes after
 * every response, and onReq does nothing.
 */
package com.example.strawberry.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.DetailsActivity;
import com.example.strawberry.Vo.ShareCouponStateForm;
import com.example.strawberry.YhqApplication;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.example.strawberry.wx.WxShare;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private YhqApplication application;
	private ShareCouponStateForm  stateForm;
	private DiscountCouponApi couponApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WxShare.APP_ID, false);
		api.registerApp(WxShare.APP_ID);
		// Passing this as the handler makes the SDK deliver the result carried by the launching
		// intent to onResp.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Codes other than these three match no case, so they show no toast but still reach
		// finish().
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			ToastShow.showToast(this, "分享失败");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ToastShow.showToast(this, "取消分享");
			// The cast requires the application context to be a YhqApplication.
			application = (YhqApplication) getApplicationContext();
			if(application.getWhereShare()){
				// Report the cancelled share back to the server; the result is ignored
				couponApi = new DiscountCouponApi(this,
						application.getUserName(), application.getPassWord());
				// The form is read when the cancel arrives, so it carries whatever the application
				// held at that moment.
				stateForm = application.getStateForm();
				couponApi.updateShareCouponState(stateForm, new YHQAjaxCallback<String>(){

					@Override
					public void onTimeOut() {
					}

					@Override
					public void onSuccess(String object, AjaxStatus status) {
					}

					@Override
					public void onPre() {
					}

					@Override
					public void onFailure(AjaxStatus status, String message) {
					}});
			}
			break;
		case BaseResp.ErrCode.ERR_OK:
			ToastShow.showToast(this, "分享成功");
			application = (YhqApplication) getApplicationContext();
			if(application.getWhereShare()){
				// Runs only when getWhereShare() is true; the share flag is set after the details
				// screen, while it is not destroyed, closes.
				if (DetailsActivity.activity != null)
					DetailsActivity.activity.finish();
				application.setShare(true);
			}
			break;
		}
		// Finishing outside the switch closes this activity after any response, including
		// unmatched codes.
		finish();
	}
}
