/*
 * Shows a coupon's detail page in a WebView and lets the user share it by SMS or to WeChat. On
 * start it fetches the share image on a background thread, or scales a bundled logo instead. It
 * then asks the server for the detail page path and loads it, and registers an observer on the SMS
 * content provider. Sharing fetches the share URL from the server once, stores a
 * ShareCouponStateForm in the application for status updates, and caches the URL in shareUrl so
 * later shares skip the request. When the SMS composer returns cancelled, the isShare flag decides
 * the next step: the observer clears this flag when the SMS store changes. If the flag is still
 * set, the page reports the share state; if it was cleared, the page closes.
 */
package com.example.strawberry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.Vo.ShareCouponStateForm;
import com.example.strawberry.tools.GetHttpBitmap;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.example.strawberry.wx.WxShare;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 *详情页面
 */
public class DetailsActivity extends BaseActivity implements View.OnClickListener {

	private Button back;
	private TextView topText;
	private Button shareMSM;
	private Button shareWxFri, shareWxPer;
	private RelativeLayout shareMaskLayout, shareLayout;
	private Button shareBut;
	private Button wxCancel;
	private WebView webView;
	private WxShare wx;
	/**
	 * These three values are passed to getShareContent to select the target; SHAREWEI sends
	 * WxShare scene 1 and SHAREWEIFRIEND sends scene 0.
	 */
	private int MSM = 1;
	private int SHAREWEI = 2;
	private int SHAREWEIFRIEND = 3;
	

	/**
	 * Written by the download thread and read on the main thread when sharing, hence volatile.
	 * WeChat sharing is silently skipped while it is still null.
	 */
	private volatile Bitmap bitmap;

	private SimpleProgressDialog dialog;

	private DiscountCouponApi couponApi;
	private YhqApplication application;
	private SMSContentObserver smsContentObserver;
	/**
	 * Set true in initView and cleared by SMSContentObserver on any change under the SMS URI;
	 * nothing shown sets it back to true.
	 */
	private boolean isShare;

	/**
	 * Holds the live instance so other code can reach it; onDestroy clears it only if it still
	 * points to this instance.
	 */
	public static Activity activity = null;
	private Gson gson;
	private ShareCouponStateForm stateForm;

	/**
	 * 分享内容链接
	 */
	private String shareUrl = "NoData";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requested before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_details);
		wx = new WxShare(this);
		activity = this;
		// initView must run first: the callbacks started in initData use dialog and webView, which
		// initView creates.
		initView();
		initData();
	}

	private void initData() {
		// A missing or empty PATH skips the download and uses the bundled logo scaled to 100x100
		// as the share image.
		if (getIntent().getStringExtra("PATH") != null
				&& !getIntent().getStringExtra("PATH").equals("")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.e(
							"图片地址",
							Config.BASE_WS_URL + Config.ASSETS
									+ getIntent().getStringExtra("PATH"));
					bitmap = GetHttpBitmap
							.getBitmap(Config.BASE_WS_URL + Config.ASSETS
									+ getIntent().getStringExtra("PATH"));
				}
			}).start();
		} else {
			bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					getResources(), R.drawable.logo_icom), 100, 100, true);

		}
		application = (YhqApplication) getApplicationContext();
		application.setWhereShare(true);
		couponApi = new DiscountCouponApi(this, application.getUserName(),
				application.getPassWord());
		// The server replies with a path relative to Config.BASE_WS_URL + Config.ASSETS. The
		// progress dialog shown in initView is closed by onPageFinished on success, or here on
		// timeout or failure.
		couponApi.getCoupon(getIntent().getStringExtra("ID"),
				new YHQAjaxCallback<String>() {
					@Override
					public void onTimeOut() {
						ToastShow.showToast(DetailsActivity.this, "连接超时");
						dialog.dismiss();
					}

					@Override
					public void onSuccess(String object, AjaxStatus status) {
						String url = Config.BASE_WS_URL + Config.ASSETS + object;
						Log.e("详细页面的地址**********", url);
						webView.loadUrl(url);
					}

					@Override
					public void onPre() {

					}

					@Override
					public void onFailure(AjaxStatus status, String error) {
						dialog.dismiss();
						Log.e("错误了************", error);
						// Failures whose error text cannot be turned into a DefaultError produce
						// no toast.
						DefaultError defaultError = GetDefaultError.getDefaultError(error);
						if (defaultError != null) {
							ToastShow.showToast(DetailsActivity.this, defaultError.getErrorMessage());
						}
					}
				});
	}

	private void initView() {
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		dialog = new SimpleProgressDialog(this);
		smsContentObserver = new SMSContentObserver(this, mHandler);
		Uri smsUri = Uri.parse("content://sms");
		this.getContentResolver().registerContentObserver(smsUri, true,
				smsContentObserver);
		isShare = true;
		dialog.show();
		back = (Button) findViewById(R.id.back);
		topText = (TextView) findViewById(R.id.top_text);
		topText.setText(getIntent().getStringExtra("TATLE")); // 设置标题

		shareWxPer = (Button) findViewById(R.id.btn_wx_share_firend);
		shareWxFri = (Button) findViewById(R.id.btn_wx_share);
		shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
		shareBut = (Button) findViewById(R.id.share_but);
		wxCancel = (Button) findViewById(R.id.wx_cancel);
		shareMSM = (Button) findViewById(R.id.msm_btn);
		webView = (WebView) findViewById(R.id.webview);
		shareMaskLayout = (RelativeLayout) findViewById(R.id.test_layout);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 支持js
		webView.setWebChromeClient(new WebChromeClient() {

			// 加载进度
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps clicked links inside this WebView instead of handing them to another app.
				view.loadUrl(url);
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

	/**
	 * @param where
	 *            1短信 2微信好友圈 3微信朋友
	 */
	private void getShareContent(final int where) {

		
		shareMaskLayout.setVisibility(View.GONE);
		
		dialog.show();
		// The value "NoData" means the share URL has not been fetched yet; after one success the
		// cached branch below is used.
		if (shareUrl.equals("NoData")) {
			couponApi.shareCoupon(getIntent().getStringExtra("ID"),
					new YHQAjaxCallback<String>() {

						@Override
						public void onTimeOut() {
							ToastShow.showToast(DetailsActivity.this, "加载分享内容超时");
						}

						@Override
						public void onSuccess(String object, AjaxStatus status) {
							// 设置要使用的全局变量，用于更新分享状态
							ShareCouponStateForm shareCouponStateForm = new ShareCouponStateForm();
							shareCouponStateForm.setCouponId(getIntent()
									.getStringExtra("ID"));
							shareCouponStateForm.setShareUrl(object); // 分享的url

							shareCouponStateForm.setState("2");
							application.setStateForm(shareCouponStateForm);

							// Only this prefixed form is cached and shared. For example, a
							// returned path "x" becomes Config.BASE_WS_URL + Config.ASSETS + "x".
							shareUrl = Config.BASE_WS_URL + Config.ASSETS
									+ object;
							Log.e("TEST", shareUrl);
							if (where == MSM) {
								// The title and the URL are joined with no separator. The composer
								// is started with request code 102, and onActivityResult handles
								// its result.
								String smsBody = getIntent().getStringExtra(
										"TATLE")
										+ shareUrl;

								Uri uri = Uri.parse("smsto:");
								Intent smsIntent = new Intent(Intent.ACTION_SENDTO,
										uri);
								smsIntent.putExtra("sms_body", smsBody);
								startActivityForResult(smsIntent, 102);
							} else if (where == SHAREWEI && bitmap != null) {
								wx.sendWebPage_Wx(1, getIntent()
										.getStringExtra("TATLE"), null,
										shareUrl, bitmap);// 微信扩散
							} else if (where == SHAREWEIFRIEND && bitmap != null) {
								wx.sendWebPage_Wx(0, getIntent()
										.getStringExtra("TATLE"), null,
										shareUrl, bitmap);// 微信好友
							}
						}

						@Override
						public void onPre() {
							// Hides both the progress dialog and the share panel whenever the
							// callback invokes onPre.
							dialog.dismiss();
							shareLayout.setVisibility(View.GONE);
						}

						@Override
						public void onFailure(AjaxStatus status, String error) {
							Type type = new TypeToken<DefaultError>() {
							}.getType();
							DefaultError defaultError = null;
							try {
								// This path parses the error argument rather than
								// status.getError(); a null or unparsable result falls back to the
								// generic message.
								defaultError = gson.fromJson(error, type);
							} catch (Exception e) {
							}
							ToastShow.showToast(DetailsActivity.this,
									defaultError != null ? defaultError.getErrorMessage() : "连接错误");
						}
					});
		} else {
			// Same dispatch as the success callback, without a network call, because the URL is
			// already cached.
			dialog.dismiss();
			shareLayout.setVisibility(View.GONE);
			if (where == MSM) {
				String smsBody = getIntent().getStringExtra("TATLE")
						+ shareUrl;

				Uri uri = Uri.parse("smsto:");
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
				smsIntent.putExtra("sms_body", smsBody);
				startActivityForResult(smsIntent, 102);
			} else if (where == SHAREWEI && bitmap != null) {
				wx.sendWebPage_Wx(1, getIntent().getStringExtra("TATLE"), null,
						shareUrl, bitmap);// 微信扩散
			} else if (where == SHAREWEIFRIEND && bitmap != null) {
				wx.sendWebPage_Wx(0, getIntent().getStringExtra("TATLE"), null,
						shareUrl, bitmap);// 微信好友
			}
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(smsContentObserver);
		if (activity == this)
			activity = null;
		super.onDestroy();
	}

	/**
	 * 更新分享的状态
	 * 
	 * @param isShare
	 */
	private void upDataShare(boolean isShare) {
		// When the SMS observer has cleared the flag, no state update is sent and no toast is
		// shown.
		if (isShare) {
			stateForm = application.getStateForm();
			couponApi.updateShareCouponState(stateForm,new YHQAjaxCallback<String>() {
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
				public void onFailure(AjaxStatus status, String error) {
				}
			});

			Toast.makeText(this, "已取消短信分享", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:

			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.share_but: // 分享

			// The panel opens only when the isOpen extra is "0" and the user's status is not "1";
			// any other isOpen value, or a missing one, shows the disabled-coupon toast.
			if (getIntent().getStringExtra("isOpen") != null
					&& getIntent().getStringExtra("isOpen").equals("0")) {
				if (application.getUserInfoVo().getUserStatus().equals("1")) {
					ToastShow.showToast(DetailsActivity.this, "权限不足");
				} else {
					shareLayout.setVisibility(View.VISIBLE);
					// 设置使背景色透明，看到下面布局
					shareMaskLayout.setVisibility(View.VISIBLE);
					// An alpha of 150 out of 255 leaves the mask partly see-through over the page.
					shareMaskLayout.getBackground().setAlpha(150);
				}
			} else {
				ToastShow.showToast(DetailsActivity.this, "该优惠券已停用");
			}

			break;
		case R.id.msm_btn: // 短信
			getShareContent(MSM);
			break;
		case R.id.btn_wx_share: // 微信好友圈

			getShareContent(SHAREWEI);
			break;
		case R.id.btn_wx_share_firend: // 微信朋友
			getShareContent(SHAREWEIFRIEND);
			break;
		case R.id.wx_cancel: // 取消分享

			shareLayout.setVisibility(View.GONE);
			shareMaskLayout.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("resultCode", resultCode + "");
		// Only a cancelled result is acted on; every other result code is just logged.
		if (resultCode == RESULT_CANCELED) {
			upDataShare(isShare);
			if (!isShare) {
				application.setShare(true);
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_left_out);
			}

			Log.e("TEST", "短信回调成功");
		}
	}

	/**
	 * Serves as the Handler on which SMSContentObserver's callbacks are delivered; message 1 shows
	 * a send-failure toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("---mHanlder----");
			switch (msg.what) {
			case 1: {
				Toast.makeText(DetailsActivity.this, "短信发送失败", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			}
		}
	};

	private class SMSContentObserver extends ContentObserver {
		private Handler mHandler;
		private Context mContext;

		public SMSContentObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
			mHandler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.e("TEST", "是否已改变" + selfChange);
			// Any change to the SMS store, whatever it is, marks the share as happened, so a later
			// cancelled composer result closes the page.
			isShare = false;

		}
	}
}
