/*
 * Lists the user's coupons from the api's getCouponDustbin call, three per page with sort 0, and
 * opens a coupon's details when tapped. initData shows the progress dialog and replaces the
 * adapter's rows with page 1, and pull-to-refresh runs the same call. Load-more appends the page
 * in currentPage. Each answer ends the list's loading state, and each success lets checkisNoData
 * hide the list or turn load-more on. One receiver reloads on "daletecuopon". The other reloads on
 * "cuoponState" and also sets the application's share flag, so DiscountCouponActivity rebuilds its
 * list when resumed.
 */
package com.example.strawberry;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.adapter.HistoryCouponAdapter;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.util.ArrayList;
import java.util.List;

public class HistoryCouponActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {
	private Button back, search;
	private YhqApplication application;
	private RelativeLayout hotLayout, timeLayout, numberLayout;
	private XListView listView;
	private HistoryCouponAdapter adapter;
	private List<DiscountCouponVo> dataList;
	private SimpleProgressDialog dialog;
	private DiscountCouponApi couponApi;
	/**
	 * currentPage is the next page load-more asks for. It stays 0 until the first successful
	 * initData sets it to 2, and load-more is off until then, so page 0 is not requested that way.
	 */
	private int currentPage, pageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_history_coupon);
		application = (YhqApplication) getApplicationContext();
		// Built before initView and initData, since initData sends its first request with it.
		couponApi = new DiscountCouponApi(HistoryCouponActivity.this, application.getUserName(), application.getPassWord());
		initView();
		initData();
	}

	private void initView() {
		// The dialog, list and adapter are made here because initData, run next, shows the dialog
		// and fills the adapter.
		dialog = new SimpleProgressDialog(HistoryCouponActivity.this);
		pageSize = 3;
		dataList = new ArrayList<DiscountCouponVo>();
		back = (Button) findViewById(R.id.back);
		search = (Button) findViewById(R.id.search_button);
		hotLayout = (RelativeLayout) findViewById(R.id.hot_layout);
		timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		numberLayout = (RelativeLayout) findViewById(R.id.number_layout);
		listView = (XListView) findViewById(R.id.listView);
		back.setOnClickListener(this);
		search.setOnClickListener(this);
		hotLayout.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		numberLayout.setOnClickListener(this);
		// Load-more stays off until checkisNoData finds rows while the list is already visible.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);

		adapter = new HistoryCouponAdapter(dataList, this);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				DiscountCouponVo couponVo = (DiscountCouponVo) listView.getAdapter().getItem(position);
				Intent intent = new Intent(HistoryCouponActivity.this,DetailsActivity.class);
				intent.putExtra("ID", couponVo.getCouponId());
				intent.putExtra("PATH", couponVo.getCouponPhotoUrl());
				intent.putExtra("TATLE", couponVo.getCouponName());
				intent.putExtra("isOpen", couponVo.getIsOpen());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			}
		});
		// Both receivers are registered here and are unregistered by the back button or onDestroy.
		registerDeleteBoradcastReceiver();
		registerRecoverBoradcastReceiver();
	}

	private void initData() {
		// The dialog shown here is closed in the callback's onPre.
		dialog.show();

		// Every reload asks for page 1; success sets the counter to 2 for the first load-more, a
		// failure leaves it with the rows still shown.
		couponApi.getCouponDustbin(1, pageSize, 0,new YHQAjaxCallback<List<DiscountCouponVo>>() {
			@Override
			public void onPre() {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(List<DiscountCouponVo> object, AjaxStatus status) {
				currentPage = 2;
				Log.e("TEST", object.size() + "");
				// updataData puts page 1 in place of the shown rows. An empty page leaves the
				// adapter empty, and checkisNoData then hides the list.
				adapter.updataData(object);
				if (object.size() == 0) {
					ToastShow.showToast(HistoryCouponActivity.this, "亲！没有优惠券哦");
				}
				// The refresh animation is stopped on every answer: here, on failure and on timeout.
				listView.stopRefresh();
				checkisNoData();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					String errorMessage = defaultError.getErrorMessage();
					ToastShow.showToast(HistoryCouponActivity.this, errorMessage);
				}
				listView.stopRefresh();
			}

			@Override
			public void onTimeOut() {
				ToastShow.showToast(HistoryCouponActivity.this, "连接超时");
				listView.stopRefresh();
			}
		});
	}

	private void loadMoreData() {
		couponApi.getCouponDustbin(currentPage, pageSize, 0,new YHQAjaxCallback<List<DiscountCouponVo>>() {
			// 回调 正在加载
			@Override
			public void onPre() {
			}

			@Override
			public void onSuccess(List<DiscountCouponVo> object, AjaxStatus status) {
				// The counter moves on even when the page is empty. Example: asking page 3 and
				// getting nothing moves it to 4, so the next pull asks for page 4.
				currentPage++;
				Log.e("TEST", object.size() + "");
				adapter.addMoreData(object);
				if (object.size() == 0) {
					ToastShow.showToast(HistoryCouponActivity.this, "亲！到底了");
				}
				// The footer's loading state is stopped on every answer: here, on failure and on
				// timeout.
				listView.stopLoadMore();
				checkisNoData();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					String errorMessage = defaultError.getErrorMessage();
					ToastShow.showToast(HistoryCouponActivity.this, errorMessage);
				}
				listView.stopLoadMore();
			}

			@Override
			public void onTimeOut() {
				ToastShow.showToast(HistoryCouponActivity.this, "连接超时");
				listView.stopLoadMore();
			}
		});
	}

	private void checkisNoData() {
		// Reads the list through the HistoryCouponAdapter class, not through this activity's
		// dataList field or the adapter instance.
		if (HistoryCouponAdapter.dataList == null || HistoryCouponAdapter.dataList.size() <= 0) {
			listView.setVisibility(View.GONE);
		} else {
			// A hidden list is only shown on this call, and load-more is turned on by a later call
			// that finds it visible.
			if(listView.getVisibility() != View.VISIBLE){
				listView.setVisibility(View.VISIBLE);
			}else if(!listView.getPullLoadEnable()){
				listView.setPullLoadEnable(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			try {
				unregisterReceiver(deleteReceiver);
				unregisterReceiver(restoreReceiver);
			} catch (Exception e) {
			}
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			break;
		}
	}

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Reloads page 1 after the "daletecuopon" broadcast; other actions are ignored.
			if (action.equals("daletecuopon")) {
				Log.e("TEST***********", "已接到广播");
				initData();
			}
		}
	};
	private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("TEST", "已接到广播");
			if (action.equals("cuoponState")) {
				Log.e("TEST***********", "已接到广播");
				// Set before reloading so that DiscountCouponActivity's onResume rebuilds its own
				// list when the user returns there.
				application.setShare(true);
				initData();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The back button may have unregistered them already.
		try {
			unregisterReceiver(deleteReceiver);
			unregisterReceiver(restoreReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onRefresh() {
		
		// Pull-to-refresh repeats the first-page load, including the progress dialog.
		initData();
	}

	@Override
	public void onLoadMore() {
		loadMoreData();
	}

	/**
	 * Each register method builds a filter for one action, matching the check in its own receiver.
	 */
	public void registerDeleteBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("daletecuopon");
		// 注册广播
		registerReceiver(deleteReceiver, myIntentFilter);
	}

	public void registerRecoverBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("cuoponState");
		// 注册广播
		registerReceiver(restoreReceiver, myIntentFilter);
	}
}
