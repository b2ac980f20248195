/*
 * Shows the user's coupons in three sort orders, three rows per page, and opens a coupon's details
 * when tapped. Each tab (sort 3, 5 or 9) has its own cache list. Choosing a tab shows its cache if
 * the cache has rows; otherwise getData asks for page 1. Pull-to-refresh reloads page 1, and
 * load-more appends the page held in pageIndex. Both request paths drop answers for a sort no
 * longer chosen, fill that sort's cache, push rows to the adapter and let checkisNoData set
 * visibility. A "dalete" broadcast, or resuming with the application's share flag set, rebuilds
 * everything through initData.
 */
package com.example.strawberry;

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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.adapter.NewDiscountCouponAdapter;
import com.example.strawberry.tools.ComparatorNumber;
import com.example.strawberry.tools.ComparatorTime;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscountCouponActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
	private DiscountCouponApi couponApi;
	private SimpleProgressDialog dialog;
	/**
	 * These are the per-sort caches that both request paths fill. getData clears all three, so
	 * after a refresh each of the other tabs fetches again when it is chosen.
	 */
	private List<DiscountCouponVo> hotList, timeList, numberList;
	private NewDiscountCouponAdapter adapter;
	private int pageIndex = 1;
	private ComparatorTime comparatorTime;
	private ComparatorNumber comparatorNumber;
	private ImageButton back;
	private Button searchBut, historyBut;
	private RelativeLayout hotLayout, timeLayout, numberLayout;
	private TextView hotTextView, timeTextView, numberTextView;
	private XListView listView;
	private YhqApplication application;
	private PersonalInformationVo userInfoVo;
	private String date;
	/**
	 * Number of rows asked for per page in every getCoupons call.
	 */
	private Integer SIZE =3;
	/**
	 * Sort mode sent to the server. It also picks the cache: 3 → hotList, 5 → timeList,
	 * 9 → numberList. pageIndex is one counter shared by all three modes.
	 */
	private int SORT = 3;
	/**
	 * Set while search has the receiver unregistered; onResume registers it again.
	 */
	private boolean unregistered;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_discount_coupon);
		application = (YhqApplication) getApplicationContext();
		userInfoVo = application.getUserInfoVo();
		comparatorTime = new ComparatorTime();
		comparatorNumber = new ComparatorNumber();
		// initView must come first, because initData sets the adapter on listView and getData's
		// callbacks stop its loading states.
		initView();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Clears the flag that HistoryCouponActivity's restore receiver sets, so onResume does not
		// rebuild the list again on the next resume.
		application.setShare(false);
		pageIndex = 1;
		dialog = new SimpleProgressDialog(DiscountCouponActivity.this);
		hotList = new ArrayList<DiscountCouponVo>();
		timeList = new ArrayList<DiscountCouponVo>();
		numberList = new ArrayList<DiscountCouponVo>();
		// The adapter starts on hotList, matching the default sort 3. initData rebuilds the
		// lists, adapter and api, so a broadcast or resume gives a full reset.
		adapter = new NewDiscountCouponAdapter(hotList, this);
		listView.setAdapter(adapter);
		couponApi = new DiscountCouponApi(DiscountCouponActivity.this,application.getUserName(), application.getPassWord());
		getData();
	}

	/**
	 * 优惠券列表
	 */
	private void getData() {
		hotList.clear();
		timeList.clear();
		numberList.clear();
		if (dialog == null) {
			dialog = new SimpleProgressDialog(DiscountCouponActivity.this);
		}
		dialog.show();
		// Always asks for page 1; the success handler sets the counter to 2 for the first
		// load-more, a failure leaves it with the rows still shown.
		// The sort this page is for: an answer that arrives after another tab was chosen is dropped.
		final int sort = SORT;

		couponApi.getCoupons(1, SIZE, SORT,new YHQAjaxCallback<List<DiscountCouponVo>>() {
			@Override
			public void onPre() {
				// The dialog and the list's header and footer indicators are closed in onPre, not
				// in each outcome handler below.
				dialog.dismiss();
				stopLoad();
			}

			@Override
			public void onSuccess(List<DiscountCouponVo> object, AjaxStatus status) {
				if (sort != SORT) {
					return;
				}
				if (SORT == 3) {
					hotList.addAll(object);
				} else if (SORT == 5) {
					timeList.addAll(object);

				} else if (SORT == 9) {
					numberList.addAll(object);

				}

				// The first page goes through updataData, the call onClick uses to swap in a
				// cache; loadMoreData appends with addMoreData instead. An empty page still
				// moves pageIndex to 2.
				adapter.updataData(object);
				pageIndex = 2;
				checkisNoData();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				// A toast appears only when GetDefaultError turns the error text into a
				// DefaultError; otherwise the failure passes silently. Either way the caches
				// cleared before the call stay empty, so choosing another tab fetches again.
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					String errorMessage = defaultError.getErrorMessage();
					ToastShow.showToast(DiscountCouponActivity.this, errorMessage);
				}
			}

			@Override
			public void onTimeOut() {
				ToastShow.showToast(DiscountCouponActivity.this, "连接超时");
			}
		});
	}

	/**
	 * 加载更多
	 */
	private void loadMoreData() {
		// Each load-more builds a new api object from the user name and password the application
		// holds at that moment.
		couponApi = new DiscountCouponApi(DiscountCouponActivity.this,application.getUserName(), application.getPassWord());
		final int sort = SORT;
		couponApi.getCoupons(pageIndex, SIZE, SORT,new YHQAjaxCallback<List<DiscountCouponVo>>() {
			@Override
			public void onPre() {
				stopLoad();
			}

			@Override
			public void onSuccess(List<DiscountCouponVo> object, AjaxStatus status) {
				if (sort != SORT) {
					return;
				}
				// A null or empty page only shows the end-of-list toast. pageIndex stays put, so
				// the next pull asks for the same page again.
				if (object != null && object.size() > 0) {
					if (SORT == 3) {
						hotList.addAll(object);
					}
					if (SORT == 5) {
						timeList.addAll(object);
					}
					if (SORT == 9) {
						numberList.addAll(object);
					}
					adapter.addMoreData(object);
					// Example: getData leaves the counter at 2, and a successful load-more asks
					// for page 2 and moves it to 3. The next load-more asks for page 3.
					pageIndex++;
					checkisNoData();
				} else {
					ToastShow.showToast(DiscountCouponActivity.this, "已经到底啦~ 亲！");
				}
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					String errorMessage = defaultError.getErrorMessage();
					ToastShow.showToast(DiscountCouponActivity.this, errorMessage);
				}
			}

			@Override
			public void onTimeOut() {
				ToastShow.showToast(DiscountCouponActivity.this, "连接超时");
			}
		});
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		listView = (XListView) findViewById(R.id.listView);
		// Load-more stays off until checkisNoData finds rows in the adapter while the list is
		// already visible.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		hotLayout = (RelativeLayout) findViewById(R.id.hot_layout);
		timeLayout = (RelativeLayout) findViewById(R.id.time_layout);
		numberLayout = (RelativeLayout) findViewById(R.id.number_layout);
		historyBut = (Button) findViewById(R.id.history_but);
		historyBut.setOnClickListener(this);
		searchBut = (Button) findViewById(R.id.search_but);
		searchBut.setOnClickListener(this);
		hotTextView = (TextView) findViewById(R.id.TextView1);
		timeTextView = (TextView) findViewById(R.id.TextView2);
		numberTextView = (TextView) findViewById(R.id.TextView3);
		hotLayout.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		numberLayout.setOnClickListener(this);
		// The history button is kept only for users whose role parent id is "0".
		if (!application.getUserInfoVo().getRoleParentId().equals("0")) {
			historyBut.setVisibility(View.GONE);
		}

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Unregistering throws if search already dropped the receiver; the catch only logs
				// it.
				try {
					unregisterReceiver(mBroadcastReceiver);
				} catch (Exception e) {
					Log.e("TEST", "......................");
				}
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				DiscountCouponVo couponVo = (DiscountCouponVo) listView.getAdapter().getItem(position);
				Intent intent = new Intent(DiscountCouponActivity.this,DetailsActivity.class);
				// The details screen gets the coupon's id, photo url, name and open flag as extras
				// under these keys.
				intent.putExtra("ID", couponVo.getCouponId());
				intent.putExtra("PATH", couponVo.getCouponPhotoUrl());
				intent.putExtra("TATLE", couponVo.getCouponName());
				intent.putExtra("isOpen", couponVo.getIsOpen());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			}
		});
		// Registered here, once per onCreate, and again by onResume after search; the back and
		// search handlers and onDestroy unregister it.
		registerBoradcastReceiver();
	}

	public void stopLoad() {
		// Stops both the pull-down header and the load-more footer, whichever request was running.
		listView.stopRefresh();
		listView.stopLoadMore();
		// The label gets the time stored by the previous call, and the current time is stored only
		// afterwards. So it lags one stop behind and is null on the first call.
		listView.setRefreshTime(date);
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
		date = sdf.format(new Date());

	}

	private void checkisNoData() {
		// Checks the adapter's own dataList, not the cache lists.
		if (adapter.dataList == null || adapter.dataList.size() <= 0) {
			listView.setVisibility(View.GONE);
		} else {
			// A hidden list is only made visible on this call, and a later call that finds it
			// visible turns load-more on. Example: a first page of 3 rows into a visible list with
			// load-more off turns load-more on.
			if (listView.getVisibility() != View.VISIBLE) {
				listView.setVisibility(View.VISIBLE);
			} else if (!listView.getPullLoadEnable()) {
				listView.setPullLoadEnable(true);
			}
		}
	}

	@Override
	public void onRefresh() {
		getData();

	}

	@Override
	public void onLoadMore() {
		loadMoreData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_but:
			try {
				// The receiver is dropped before opening search; the empty catch absorbs one that
				// is already unregistered. onResume registers it again on return.
				unregisterReceiver(mBroadcastReceiver);
				unregistered = true;
			} catch (Exception e) {
			}
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.history_but:
			startActivity(new Intent(this, HistoryCouponActivity.class));
			break;
		case R.id.hot_layout:
			hotTextView.setVisibility(View.VISIBLE);
			timeTextView.setVisibility(View.INVISIBLE);
			numberTextView.setVisibility(View.INVISIBLE);
			SORT = 3;
			// A tab with cached rows is shown without a request and keeps the current pageIndex.
			// An empty cache fetches page 1 for the new SORT.
			if (hotList.size() > 0) {
				adapter.updataData(hotList);
				Log.e("TEST", "*******************************进来了1");

			} else {
				getData();
			}

			break;
		case R.id.time_layout:
			hotTextView.setVisibility(View.INVISIBLE);
			timeTextView.setVisibility(View.VISIBLE);
			numberTextView.setVisibility(View.INVISIBLE);
			SORT = 5;
			if (timeList.size() > 0) {
				adapter.updataData(timeList);
				Log.e("TEST", "*******************************进来了2");

			} else {
				getData();
			}

			break;
		case R.id.number_layout:
			hotTextView.setVisibility(View.INVISIBLE);
			timeTextView.setVisibility(View.INVISIBLE);
			numberTextView.setVisibility(View.VISIBLE);
			SORT = 9;

			if (numberList.size() > 0) {
				adapter.updataData(numberList);
				Log.e("TEST", "*******************************进来了3");

			} else {
				getData();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The restore receiver in HistoryCouponActivity sets this flag when its "cuoponState"
		// broadcast arrives. initData resets it to false.
		if (application.isShare()) {
			initData();
		}
		if (unregistered) {
			unregistered = false;
			registerBoradcastReceiver();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The back and search handlers may have unregistered it already.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("TEST", "已接到广播");
			// Any other action is ignored; this is the only action the filter in
			// registerBoradcastReceiver adds.
			if (action.equals("dalete")) {
				Log.e("TEST***********", "已接到广播");
				initData();
			}
		}
	};

	/**
	 * Called from initView and from onResume after search. Each call builds a new filter for the
	 * single "dalete" action.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("dalete");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

}
