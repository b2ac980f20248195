/*
 * Main menu screen shown after login. It lays out the action tiles and a left-hand popup menu,
 * loads coupons into a swiping image gallery, and keeps the store record cached in a local
 * database. onCreate runs initView, initData and getStoreInfo in that order, because the later two
 * use the application object and db that initView assigns. Every clickable view goes through the
 * single onClick switch, where some actions depend on the logged-in user's role parent id or
 * status. getStoreInfo runs again on every onResume, and the back key first closes the popup menu
 * before a timed double press exits.
 */
package com.example.strawberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.StoreInfoVo;
import com.example.strawberry.adapter.ImageGalleryAdapter;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.ImageGallery;
import com.example.strawberry.view.ProsLayout;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.StoreApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout exchange;// 兑换
	private LinearLayout catalogue;// 查看优惠券目录
	private TextView introduceText;// 代金券简介
	private RelativeLayout layout;
	private TextView topText;// 头部店铺名称
	private LinearLayout makeCuopomlayout;
	private LinearLayout dolaLayout;
	private LinearLayout about_layout;
	private LinearLayout personal;
	private LinearLayout personalCenter;// 个人中心
	private LinearLayout updataPassWork;// 修改密码

	private LinearLayout manage;// 账号管理
	private LinearLayout logout;

	private LinearLayout popupMenu;// 左侧菜单栏

	private ImageGallery imageGallery;// 图片滑动控件
	private ProsLayout prosLayout;// POS点控件
	private List<ImageView> imageViews;// 展示图片
	/**
	 * Full coupon list from the last successful fetch. The gallery shows at most its first five
	 * entries, and the page listener reads captions from it by page index.
	 */
	private List<DiscountCouponVo> dataList;// 从服务器获得的广告图片
	private DiscountCouponApi couponApi;
	private SimpleProgressDialog dialog;
	private YhqApplication application;
	private DbUtils db;// 缓存店铺信息的数据库
	/**
	 * Static, so the cached store record is shared by every instance of this activity and outlives
	 * each one; getStoreInfo overwrites it from the database or the server.
	 */
	private static StoreInfoVo infoVo = null;
	private final int EXIT_TIME = 2500;// 两次点击退出的时间间隔
	/**
	 * Zero means there was no earlier press, so the first back press always falls outside the
	 * window and only shows the prompt.
	 */
	private long firstExitTime = 0;// 记录第一次点击的时间

	/**
	 * Built on first use and reused by every later About tap.
	 */
	private AlertDialog aboutUsDld;// 关于我们的dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 设置为无标题 **/
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** 设置加载的布局 **/
		setContentView(R.layout.activity_main);
		initView();
		initData();
		getStoreInfo();

	}

	private void initView() {
		db = DbUtils.create(MainActivity.this);
		application = (YhqApplication) getApplicationContext();
		exchange = (LinearLayout) findViewById(R.id.exchange);
		catalogue = (LinearLayout) findViewById(R.id.catalogue);
		introduceText = (TextView) findViewById(R.id.textView02);
		layout = (RelativeLayout) findViewById(R.id.relativelayout);
		
		topText = (TextView) findViewById(R.id.top_text);
		dolaLayout = (LinearLayout) findViewById(R.id.lode_layout);
		about_layout = (LinearLayout) findViewById(R.id.about_layout);
		makeCuopomlayout = (LinearLayout) findViewById(R.id.make_cuopom_layout);
		makeCuopomlayout.setOnClickListener(this);
		dolaLayout.setOnClickListener(this);
		about_layout.setOnClickListener(this);
		topText.setText(application.getUserInfoVo().getStoreName());
		// 初始化 左侧菜单栏
		personal = (LinearLayout) findViewById(R.id.personal);
		personalCenter = (LinearLayout) findViewById(R.id.personalCenter);
		updataPassWork = (LinearLayout) findViewById(R.id.updataPassWork);
		manage = (LinearLayout) findViewById(R.id.manage);
		logout = (LinearLayout) findViewById(R.id.logout);
		popupMenu = (LinearLayout) findViewById(R.id.popupMenu);
		personal.setOnClickListener(this);
		personalCenter.setOnClickListener(this);
		updataPassWork.setOnClickListener(this);
		manage.setOnClickListener(this);
		logout.setOnClickListener(this);

		exchange.setOnClickListener(this);
		catalogue.setOnClickListener(this);

		imageGallery = (ImageGallery) findViewById(R.id.imgGallery);
		prosLayout = (ProsLayout) findViewById(R.id.prosLayout);
		
		// Accounts whose role parent id is not "0" never see the make-coupon tile; onClick repeats
		// the same check before opening it.
		if(!application.getUserInfoVo().getRoleParentId().equals("0")){
			makeCuopomlayout.setVisibility(View.GONE);
		}

	}

	private void initData() {

		dialog = new SimpleProgressDialog(MainActivity.this);
		// The progress dialog shown here is dismissed from the callback's onPre, not from
		// onSuccess or onFailure.
		dialog.show();
		couponApi = new DiscountCouponApi(MainActivity.this,
				application.getUserName(), application.getPassWord());
		// Only a successful response reaches initImage. A timeout shows a toast, a failure is
		// ignored, and in both cases the gallery is never built.
		couponApi.getCoupons(1, 5, 3,
				new YHQAjaxCallback<List<DiscountCouponVo>>() {
					@Override
					public void onTimeOut() {
						ToastShow.showToast(MainActivity.this, "连接超时");
					}

					@Override
					public void onSuccess(List<DiscountCouponVo> object,
							AjaxStatus status) {
						initImage(object);
					}

					@Override
					public void onPre() {
						dialog.dismiss();
					}

					@Override
					public void onFailure(AjaxStatus status, String error) {

					}

				});

	}

	/***
	 * 传过来一系列图片的list集合
	 * 
	 * @param list
	 */
	private void initImage(List<DiscountCouponVo> list) {
		// Expects a non-null list; the caption is set from the first coupon only when there is
		// one.
		dataList = list;
		if (dataList.size() > 0)
			introduceText.setText(dataList.get(0).getCouponName());
		imageViews = new ArrayList<ImageView>();

		// Caps the number of pages at five: 8 coupons give 5 pages, 3 coupons give 3, and an empty
		// list gives none.
		int showSize = 5;

		if (dataList.size() > 5) {
			showSize = 5;
		} else {
			showSize = dataList.size();
		}

		for (int i = 0; i < showSize; i++) {
			DiscountCouponVo coupon = dataList.get(i);
			ImageView view = new ImageView(this);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each page holds its own coupon, so a tap opens that coupon's details whatever the
			// page order.
			view.setOnClickListener(new imageOnCheck(coupon));
			AQuery aq = new AQuery(this);
			// A coupon without a photo path gets the default drawable as its background instead of
			// a network load.
			if (coupon.getCouponPhotoUrl() != null
					&& !coupon.getCouponPhotoUrl().equals("")) {
				Log.e("Test","图片地址============"+
						Config.BASE_WS_URL + Config.ASSETS
								+ coupon.getCouponPhotoUrl());
				aq.id(view).image(Config.BASE_WS_URL + Config.ASSETS
						+ coupon.getCouponPhotoUrl(), false, true, 300, -1);
			} else {
				view.setBackgroundResource(R.drawable.moren_icom);
			}
			imageViews.add(view);
		}

		Log.e("TEST", "图片个数" + imageViews.size());
		// The indicator count and the gallery adapter both use the number of built views, so they
		// match the number of pages.
		prosLayout.setProSize(imageViews.size());
		prosLayout.setCurrentPro(0);
		imageGallery.startScroll(imageViews.size());
		imageGallery.setAdapter(new ImageGalleryAdapter(imageViews));
		imageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				prosLayout.setCurrentPro(position);
				// The page position indexes dataList directly. This lines up because the pages
				// were built in order from its first entries.
				introduceText.setText(dataList.get(position).getCouponName());
			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.personal:// 个人

			// Toggles the popup menu: when hidden it is shown with the showin animation, and when
			// visible it is hidden with showout.
			if (popupMenu.getVisibility() == View.GONE) {
				popupMenu.setVisibility(View.VISIBLE);
				Animation showAction = AnimationUtils.loadAnimation(this,
						R.anim.showin);
				popupMenu.startAnimation(showAction);
			} else {
				popupMenu.setVisibility(View.GONE);
				Animation showAction = AnimationUtils.loadAnimation(this,
						R.anim.showout);
				popupMenu.startAnimation(showAction);
				popupMenu.startAnimation(showAction);

			}
			break;
		case R.id.make_cuopom_layout:

			// Same role check as in initView, so the tile is refused even if it is somehow
			// visible.
			if (application.getUserInfoVo().getRoleParentId().equals("0")) {
				Intent intent = new Intent(MainActivity.this,
						MakeCouponActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			} else {
				ToastShow.showToast(MainActivity.this, "权限不足");
			}
			break;
		case R.id.exchange:// 兑换优惠券
			// Exchange is refused only for user status "1"; any other status value opens the
			// exchange screen.
			if (!application.getUserInfoVo().getUserStatus().equals("1")) {
				Intent intent = new Intent(MainActivity.this,
						CouponExchangeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			} else {
				ToastShow.showToast(MainActivity.this, "权限不足");
			}

			break;
		case R.id.catalogue:// 优惠券目录
			Intent intent = new Intent(MainActivity.this,
					DiscountCouponActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		case R.id.personalCenter:// 个人中心
			startActivity(new Intent(MainActivity.this,
					PersonalCenterActivity.class));
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		case R.id.updataPassWork:// 修改密码
			startActivity(new Intent(MainActivity.this,
					UpdataPassWordActivity.class));
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;

		case R.id.manage:// 管理账号
			
			// Account management is limited to role parent id "0" and has its own refusal message.
			if(application.getUserInfoVo().getRoleParentId().equals("0")){
				startActivity(new Intent(MainActivity.this,
						AccountManageActivity.class));
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_right_out);
			}else {
				ToastShow.showToast(MainActivity.this, "您没有账号管理的权限");
			}
			
			
			break;
		case R.id.lode_layout:// 下载中心

			// Passes the screen label under the TATLE key.
			Intent loadCentreIntent = new Intent(this, LoadCentreActivity.class);
			loadCentreIntent.putExtra("TATLE", "下载中心");
			startActivity(loadCentreIntent);
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		case R.id.about_layout:// 关于

			aboutShowDialog();

			break;
		case R.id.logout:
			/** 退出登录 **/
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			// Finishing removes this screen, so going back from the login screen cannot return to
			// it. Nothing else about the session is cleared in this method.
			finish();
			overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// An open popup menu uses up the back press without touching the exit timer.
		if (popupMenu.getVisibility() == View.VISIBLE) {
			popupMenu.setVisibility(View.GONE);
		} else {
			long curTime = System.currentTimeMillis();
			// Example: a press at time T shows the prompt. A second press at T+2000 ms exits,
			// while one at T+3000 ms prompts again and restarts the window from T+3000.
			if (curTime - firstExitTime < EXIT_TIME) {// 说明是双击操作
				finish();

				overridePendingTransition(R.anim.backzoomin,
						R.anim.backzoomout);
			} else {
				Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT)
						.show();
				firstExitTime = curTime;
			}
		}

	}

	/**
	 * 获取店铺信息
	 */
	private void getStoreInfo() {
		StoreApi storeApi = new StoreApi(MainActivity.this,
				application.getUserName(), application.getPassWord());
		final String storeName = application.getUserInfoVo().getStoreName();
		try {
			// Looks the record up by the name column matching the logged-in store name. On
			// DbException, infoVo keeps whatever the static field held before.
			infoVo = db.findFirst(Selector.from(StoreInfoVo.class).where(
					"name", "=", storeName));
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The server is asked only when no cached record exists or its address is empty, so a
		// stored record with an address skips the network.
		if (infoVo == null || infoVo.getAddress() == null
				|| infoVo.getAddress().equals("")) {
			storeApi.getStoreInfo(new YHQAjaxCallback<StoreInfoVo>() {

				@Override
				public void onPre() {

				}

				@Override
				public void onFailure(AjaxStatus status, String error) {

				}

				@Override
				public void onSuccess(StoreInfoVo object, AjaxStatus status) {

					// The static field is updated before the database write, so the in-memory copy
					// is current even if saving fails.
					infoVo = object;
					try {
						// save always inserts: the old record goes first, or findFirst keeps
						// finding it
						db.deleteAll(StoreInfoVo.class);
						db.save(object);
					} catch (DbException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onTimeOut() {
				}
			});
		}
	}

	/**
	 * 该类是图片点击之后的跳转类
	 * 
	 */
	class imageOnCheck implements View.OnClickListener {

		DiscountCouponVo discountCouponVo;

		public imageOnCheck(DiscountCouponVo discountCouponVo) {
			super();
			this.discountCouponVo = discountCouponVo;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this,
					DetailsActivity.class);
			intent.putExtra("ID", discountCouponVo.getCouponId());
			intent.putExtra("PATH", discountCouponVo.getCouponPhotoUrl());
			intent.putExtra("TATLE", discountCouponVo.getCouponName());
			intent.putExtra("isOpen", discountCouponVo.getIsOpen());
			startActivity(intent);
		}

	}

	/**
	 * 关于我们
	 */
	private void aboutShowDialog() {
		// One dialog instance is reused. Its content view is replaced after show() each time, and
		// the views below are looked up only after that, because they exist only in the replacing
		// layout.
		if (aboutUsDld == null) {
			aboutUsDld = new AlertDialog.Builder(this).create();
		}

		aboutUsDld.show();
		Window window = aboutUsDld.getWindow();
		window.setContentView(R.layout.dialog_about_us_layout);
		Button cancel = (Button) aboutUsDld.findViewById(R.id.exchange_fail_ok);// 取消按钮
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aboutUsDld.dismiss();
			}
		});
		PackageInfo packageInfo = null;
		try {
			packageInfo = getApplicationContext().getPackageManager()
					.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView serverText = (TextView) aboutUsDld.findViewById(R.id.hint_text);
		TextView versionText = (TextView) aboutUsDld.findViewById(R.id.hint_text1);
		TextView copyrightText = (TextView) aboutUsDld.findViewById(R.id.hint_text2);
		serverText.setText("服务器：" + Config.BASE_WS_URL);
		versionText.setText("版本：" + packageInfo.versionName);
		copyrightText.setText("版权所有 ：\n示例企业2014");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so on first start the store lookup happens
		// twice. The second fetch is skipped once a record with an address is in the database.
		getStoreInfo();
	}

}
