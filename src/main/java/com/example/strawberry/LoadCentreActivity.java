/*
 * Loads a server-supplied page in a WebView and lets the user share that page's address by SMS or
 * through WxShare. onCreate calls initView first, which builds serviceApi and the progress dialog,
 * and then initData, which uses both. initData requests the address from SystemServiceApi, keeps
 * it in shareUrl and loads it into the WebView. Taps on the share buttons reach getShareContent
 * through onClick, and getShareContent sends whatever shareUrl holds at that moment. Links tapped
 * inside the page are passed to outside apps instead of being followed in place.
 */
package com.example.strawberry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.ShareCouponStateForm;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.SystemServiceApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.example.strawberry.wx.WxShare;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

@SuppressLint({ "SetJavaScriptEnabled", "ShowToast" })
public class LoadCentreActivity extends Activity implements OnClickListener {

	private WebView webView;
	private Button back;
	private TextView topText;

	private Button shareWxFri;
	private Button shareWxPer;

	private WxShare wx;

	private ShareCouponStateForm stateForm;

	private Button shareBut;
	private Button shareMSM;

	// Stays "NoData" until getDownloadUrl succeeds, so a share made before that sends this text as
	// the address.
	private String shareUrl = "NoData";

	private RelativeLayout shareLayout;

	// onClick passes these share kinds to getShareContent, which compares them with ==, so the
	// three values must stay distinct.
	private int MSM = 1;
	private int SHAREWEI = 2;
	private int SHAREWEIFRIEND = 3;

	private Button wxCancel;

	private YhqApplication application;
	private Gson gson;

	private RelativeLayout shareMaskLayout;
	private SystemServiceApi serviceApi;

	private SimpleProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_details);
		wx = new WxShare(this);
		// Must come after initView, because initData uses serviceApi and dialog, which initView
		// creates; swapping the calls would throw a NullPointerException.
		initView();
		initData();
	}

	/**
	 * 获取加载路径
	 */
	private void initData() {
		// The dialog shown in initView is closed by onTimeOut or onFailure, or by onPageFinished
		// after the returned page loads; onSuccess itself leaves it open.
		serviceApi.getDownloadUrl(new YHQAjaxCallback<String>() {

			@Override
			public void onTimeOut() {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(String object, AjaxStatus status) {
				Log.e("TEST", object);
				// The same string is loaded and kept for sharing, so the shared address is always
				// the page the server returned.
				shareUrl = object;
				webView.loadUrl(object);
			}

			@Override
			public void onPre() {

			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				dialog.dismiss();
				Log.e("TEST", error);
				ToastShow.showToast(LoadCentreActivity.this, "连接错误，请重新连接");
			}
		});
	}

	private void initView() {
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		application = (YhqApplication) getApplicationContext();
		serviceApi = new SystemServiceApi(this);
		application.setWhereShare(false);

		dialog = new SimpleProgressDialog(this);
		dialog.show();
		back = (Button) findViewById(R.id.back);
		topText = (TextView) findViewById(R.id.top_text);
		topText.setText(getIntent().getStringExtra("TATLE"));
		shareWxPer = (Button) findViewById(R.id.btn_wx_share_firend);
		shareWxFri = (Button) findViewById(R.id.btn_wx_share);

		shareLayout = (RelativeLayout) findViewById(R.id.share_layout);

		shareBut = (Button) findViewById(R.id.share_but);
		wxCancel = (Button) findViewById(R.id.wx_cancel);
		shareMSM = (Button) findViewById(R.id.msm_btn);

		webView = (WebView) findViewById(R.id.webview);
		shareMaskLayout = (RelativeLayout) findViewById(R.id.test_layout);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@SuppressLint("NewApi")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dialog.dismiss();
			}
		});

		back.setOnClickListener(this);
		shareMSM.setOnClickListener(this);
		shareWxFri.setOnClickListener(this);
		shareWxPer.setOnClickListener(this);
		shareBut.setOnClickListener(this);
		wxCancel.setOnClickListener(this);
	}

	private void getShareContent(int shareType) {
		// Both the share panel and its mask are hidden before the intent or share starts, so
		// neither is still showing when the user comes back.
		shareMaskLayout.setVisibility(View.GONE);
		dialog.show();
		dialog.dismiss();
		shareLayout.setVisibility(View.GONE);
		// The smsto: URI carries no number, so the messaging app opens with the recipient blank
		// and only the body filled with the app name and shareUrl.
		if (shareType == MSM) {
			String content = "来源于：" + getResources().getString(R.string.app_name) + "下载地址：" + shareUrl;
			Uri uri = Uri.parse("smsto:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", content);
			startActivityForResult(it, 102);
		} else if (shareType == SHAREWEI) {
			// Both WxShare branches send the same title and shareUrl and differ only in the first
			// argument: 1 for SHAREWEI and 0 for SHAREWEIFRIEND.
			wx.sendWebPage_Wx(1, "来源于：" + getResources().getString(R.string.app_name), null, shareUrl, null);
		} else if (shareType == SHAREWEIFRIEND) {
			wx.sendWebPage_Wx(0, "来源于：" + getResources().getString(R.string.app_name), null, shareUrl, null);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			// Called right after finish so that the slide animations replace the default exit
			// transition.
			this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.share_but:
			shareLayout.setVisibility(View.VISIBLE);
			shareMaskLayout.setVisibility(View.VISIBLE);
			// Drawable alpha runs from 0 to 255, so 150 makes the mask background about 59% opaque
			// (150/255).
			shareMaskLayout.getBackground().setAlpha(150);
			break;
		case R.id.msm_btn:
			getShareContent(MSM);
			break;
		case R.id.btn_wx_share:
			getShareContent(SHAREWEI);
			break;
		case R.id.btn_wx_share_firend:
			getShareContent(SHAREWEIFRIEND);
			break;
		// Cancel closes the panel and the mask without sharing anything.
		case R.id.wx_cancel:
			shareLayout.setVisibility(View.GONE);
			shareMaskLayout.setVisibility(View.GONE);
		}

	}

}
