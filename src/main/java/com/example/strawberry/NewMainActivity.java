/*
 * Shows the store's home screen: a pull-to-refresh scroll view holding a scrolling gallery of up
 * to five coupons, shortcut tiles and a slide-in personal menu. onCreate builds the views in
 * initView. initData then fetches coupons, and initImage turns them into gallery pages.
 * getStoreInfo loads store details into the static infoVo, from the local database or else from
 * the server. The logged-in user's data from YhqApplication sets the title and drives the
 * permission checks in onClick, and onBackPressed either closes the menu or asks for a second
 * press before exiting.
 */
package com.example.strawberry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.example.strawberry.view.ElasticScrollView;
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

public class NewMainActivity extends Activity implements View.OnClickListener{
	private RelativeLayout layout;
	private ImageGallery imageGallery;
	private LinearLayout exchange,catalogue,personal,personalCenter,updataPassWork,
						 manage,logout,popupMenu,dolaLayout,about_layout,makeCuopomlayout;
	private ElasticScrollView scrollView;
	private TextView topText,introduceText;
	private LayoutInflater layoutInflater;
	private LinearLayout contentLayout;
	private ProsLayout prosLayout;
	private YhqApplication application;
	private SimpleProgressDialog dialog;
	private List<ImageView> imageViews;
	private AlertDialog aboutUsDld;
	/**
	 * Static, so the last loaded store record outlives this activity instance and is shared by all
	 * instances; getStoreInfo overwrites it from the database and again after a successful fetch.
	 */
	private static StoreInfoVo infoVo = null;
	private DbUtils db;
	/**
	 * Window in milliseconds for the double-press exit in onBackPressed; firstExitTime starts at
	 * 0, so the first press always falls outside it.
	 */
	private final int EXIT_TIME = 2500;
	private long firstExitTime = 0;
	private List<DiscountCouponVo> dataList;
	private DiscountCouponApi couponApi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_main);
		// initView must run first, because initData and getStoreInfo use the dialog, db,
		// application and views it assigns.
		initView();
		initData(true);
		getStoreInfo();
	}
	
	private void initView(){
		dialog = new SimpleProgressDialog(NewMainActivity.this);
		db = DbUtils.create(this);
		scrollView = (ElasticScrollView)findViewById(R.id.myScrollView);
		// The scrollable content is inflated on its own and handed to the scroll view at the end
		// of initView. Its child views are therefore looked up on contentLayout, while the title
		// bar and menu come from the activity layout.
		contentLayout = (LinearLayout)LayoutInflater.from(NewMainActivity.this).inflate(R.layout.main_activity_children_layout, null);
		application =  (YhqApplication)getApplicationContext();
		exchange = (LinearLayout)contentLayout.findViewById(R.id.exchange);
		catalogue =  (LinearLayout)contentLayout.findViewById(R.id.catalogue);
		introduceText = (TextView)contentLayout.findViewById(R.id.textView02);
		layout = (RelativeLayout)contentLayout.findViewById(R.id.relativelayout);
		topText = (TextView)findViewById(R.id.top_text);
		dolaLayout = (LinearLayout)findViewById(R.id.lode_layout);
		about_layout = (LinearLayout)findViewById(R.id.about_layout);
		makeCuopomlayout = (LinearLayout)contentLayout.findViewById(R.id.make_cuopom_layout);
		makeCuopomlayout.setOnClickListener(this);
		dolaLayout.setOnClickListener(NewMainActivity.this);
		about_layout.setOnClickListener(NewMainActivity.this);
		topText.setText(application.getUserInfoVo().getStoreName());
		personal = (LinearLayout)findViewById(R.id.personal);
		personalCenter = (LinearLayout)findViewById(R.id.personalCenter);
		updataPassWork = (LinearLayout)findViewById(R.id.updataPassWork);
        manage = (LinearLayout)findViewById(R.id.manage);
        logout = (LinearLayout)findViewById(R.id.logout);
        popupMenu = (LinearLayout)findViewById(R.id.popupMenu);
        personal.setOnClickListener(this);
        personalCenter.setOnClickListener(this);
        updataPassWork.setOnClickListener(this);
        manage.setOnClickListener(this);
        logout.setOnClickListener(this);
        exchange.setOnClickListener(this);
        catalogue.setOnClickListener(this);
        imageGallery = (ImageGallery)contentLayout.findViewById(R.id.imgGallery);
        prosLayout = (ProsLayout)contentLayout.findViewById(R.id.prosLayout);
        // Only users whose role parent id is "0" see the make-coupon tile; onClick checks the same
        // rule again.
        if(!application.getUserInfoVo().getRoleParentId().equals("0"))
        	makeCuopomlayout.setVisibility(View.GONE);
        scrollView.addChild(contentLayout, 1);
        // Pulling the scroll view reloads coupons with isFirst false, so the progress dialog is
        // skipped and the refresh header is closed instead.
        scrollView.setonRefreshListener(new ElasticScrollView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initData(false);
			}
		});
	}
	
	/**
	 * isFirst selects which loading indicator this call owns: the modal dialog on first load, the
	 * pull-to-refresh header afterwards; onPre closes the matching one.
	 */
	private void initData(final boolean isFirst){
		if(isFirst)
			dialog.show();
		couponApi = new DiscountCouponApi(this, application.getUserName(), application.getPassWord());
		// A successful result rebuilds the whole gallery through initImage; failures are ignored
		// and timeouts only show a toast.
		couponApi.getCoupons(1, 5, 3, new YHQAjaxCallback<List<DiscountCouponVo>>() {
			@Override
			public void onTimeOut() {
				ToastShow.showToast(NewMainActivity.this, "连接超时");
			}
			
			@Override
			public void onSuccess(List<DiscountCouponVo> object, AjaxStatus status) {
				initImage(object);
			}

			@Override
			public void onPre() {
				if(isFirst)
					dialog.dismiss();
				else
					scrollView.onRefreshComplete();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				
			}
		});
	}
		
	private void initImage(List<DiscountCouponVo> list) {
		dataList = list;
		// An empty list leaves the caption as it was and produces a gallery with no pages.
		if(dataList.size() > 0)
			introduceText.setText(dataList.get(0).getCouponName());
		imageViews = new ArrayList<ImageView>();
		int count;
		// At most five pages are built: a list of 8 coupons gives 5 images, and a list of 3 gives
		// 3.
		if(dataList.size() >5)
			count = 5;
		else
			count = dataList.size();
		for (int i = 0; i < count; i++) {
			DiscountCouponVo coupon = dataList.get(i);
			ImageView imageView = new ImageView(NewMainActivity.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each page holds its own coupon, so a tap opens the details of exactly the coupon
			// shown.
			imageView.setOnClickListener(new imageOnCheck(coupon));
			AQuery aq = new AQuery(NewMainActivity.this);
			if(coupon.getCouponPhotoUrl()!=null && !coupon.getCouponPhotoUrl().equals(""))
			{
				Log.e("Test", "图片地址============" + Config.BASE_WS_URL + Config.ASSETS
						+ coupon.getCouponPhotoUrl());
				// The URL is the service base, then the assets path, then the coupon's relative
				// photo path. AQuery loads it with memory caching off, file caching on and a
				// target width of 300. Coupons without a photo path get the default drawable
				// instead.
				aq.id(imageView).image(
						Config.BASE_WS_URL + Config.ASSETS
								+ coupon.getCouponPhotoUrl(), false, true, 300,
						-1);
			}else{
				imageView.setBackgroundResource(R.drawable.moren_icom);
			}
			imageViews.add(imageView);
		}	
		
		Log.e("TEST", "图片个数"+imageViews.size());
		// The progress dots and the gallery are sized to the actual page count, and the first dot
		// is marked current before any page change arrives.
		prosLayout.setProSize(imageViews.size());
		prosLayout.setCurrentPro(0);
		imageGallery.startScroll(imageViews.size());
		imageGallery.setAdapter(new ImageGalleryAdapter(imageViews));
		imageGallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				prosLayout.setCurrentPro(position);
				introduceText.setText(dataList.get(position).getCouponName());
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	/**
	 * Holds one coupon and opens DetailsActivity for it; the extra keys must match the names the
	 * receiving activity reads.
	 */
	class imageOnCheck implements View.OnClickListener{
		DiscountCouponVo discountCouponVo;
		public imageOnCheck(DiscountCouponVo coupon) {
			discountCouponVo = coupon;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NewMainActivity.this,DetailsActivity.class);
			intent.putExtra("ID", discountCouponVo.getCouponId());
			intent.putExtra("PATH", discountCouponVo.getCouponPhotoUrl());
			intent.putExtra("TATLE", discountCouponVo.getCouponName());
			intent.putExtra("isOpen", discountCouponVo.getIsOpen());
			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal:
			// The personal button toggles the popup menu, playing the show-in or show-out
			// animation that matches the new visibility.
			if(popupMenu.getVisibility() == View.GONE)
			{
				popupMenu.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.showin);
				popupMenu.startAnimation(animation);
			}
			else
			{
				popupMenu.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.showout);
				popupMenu.startAnimation(animation);
				popupMenu.startAnimation(animation);
			}
			break;
		case R.id.make_cuopom_layout:
			// Re-checks the role even though initView already hides this tile for other roles.
			if(application.getUserInfoVo().getRoleParentId().equals("0"))
			{
				Intent intent = new Intent(NewMainActivity.this,MakeCouponActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			}else{
				ToastShow.showToast(NewMainActivity.this, "权限不足");
			}
			break;
		case R.id.exchange:
			// Exchange is refused only for user status "1"; any other status passes.
			if(!application.getUserInfoVo().getUserStatus().equals("1"))
			{
				Intent intent = new Intent(NewMainActivity.this,CouponExchangeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			}else{
				ToastShow.showToast(NewMainActivity.this, "权限不足");
			}
			break;
		case R.id.catalogue:
			Intent intent = new Intent(NewMainActivity.this,DiscountCouponActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		case R.id.personalCenter:
			startActivity(new Intent(NewMainActivity.this,PersonalCenterActivity.class));
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		case R.id.updataPassWork:
			startActivity(new Intent(NewMainActivity.this,UpdataPassWordActivity.class));
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		case R.id.manage:
			if(application.getUserInfoVo().getRoleParentId().equals("0"))
			{
				startActivity(new Intent(NewMainActivity.this, AccountManageActivity.class));
				overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			}else{
				ToastShow.showToast(NewMainActivity.this, "您没有账号管理的权限");
			}
			break;
		case R.id.lode_layout:
			Intent loadCentreIntent = new Intent(NewMainActivity.this,LoadCentreActivity.class);
			loadCentreIntent.putExtra("TATLE", "下载中心");
			startActivity(loadCentreIntent);
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		case R.id.about_layout:
			aboutShowDialog();
			break;
		case R.id.logout:
			// Logging out opens the login screen and finishes this one, so back does not return
			// here.
			startActivity(new Intent(NewMainActivity.this,LoginActivity.class));
			finish();
			overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
			break;
		default:
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open popup menu is closed first; back counts toward exiting only while the menu is
		// hidden.
		if(popupMenu.getVisibility() == View.VISIBLE)
		{
			popupMenu.setVisibility(View.GONE);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			// Exit needs two presses less than EXIT_TIME apart. A press at 10000 ms sets
			// firstExitTime, and a second press at 11500 ms (1500 < 2500) finishes. A second press
			// at 13000 ms (3000) shows the hint again and restarts the window.
			if ((curTime - firstExitTime) < EXIT_TIME) {
				finish();
				overridePendingTransition(R.anim.backzoomin,R.anim.backzoomout);
			} else {
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
				firstExitTime = curTime;
			}
		}
	}
	
	/**
	 * Runs from onCreate and again on every onResume. The store record is looked up locally by the
	 * user's store name. The server is asked only when no row exists or the row's address is null
	 * or empty.
	 */
	private void getStoreInfo(){
		final StoreApi storeApi = new StoreApi(NewMainActivity.this, application.getUserName(), application.getPassWord());
		final String storeName = application.getUserInfoVo().getStoreName();
		try {
			// A database error is only logged and leaves infoVo at its previous value, which then
			// decides whether the fetch runs.
			infoVo = db.findFirst(Selector.from(StoreInfoVo.class).where("name", "=", storeName));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if(infoVo == null || infoVo.getAddress() == null || infoVo.getAddress().equals(""))
		{
			storeApi.getStoreInfo(new YHQAjaxCallback<StoreInfoVo>() {
				@Override
				public void onTimeOut() {}
				@Override
				public void onSuccess(StoreInfoVo object, AjaxStatus status) {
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
				public void onPre() {}
				@Override
				public void onFailure(AjaxStatus status, String error) {}					
		   });
		}
	}
	
	//关于优惠券
		private void aboutShowDialog(){
			// The dialog is built once and reused. Its custom layout is set after show() on each
			// call, and the button and text views are looked up only after that, because
			// findViewById searches the content just set.
			if(aboutUsDld == null)
				aboutUsDld = new AlertDialog.Builder(this).create();
			aboutUsDld.show();
			aboutUsDld.getWindow().setContentView(R.layout.dialog_about_us_layout);
			Button ok = (Button)aboutUsDld.findViewById(R.id.exchange_fail_ok);
			ok.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					aboutUsDld.dismiss();
				}
			});
			PackageInfo packageInfo = null;
			try {
				packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			TextView versionText = (TextView)aboutUsDld.findViewById(R.id.hint_text);
			TextView serverText = (TextView)aboutUsDld.findViewById(R.id.hint_text1);
			TextView copyrightText = (TextView)aboutUsDld.findViewById(R.id.hint_text2);
			// Fills the version line from the installed package info and the server line from
			// Config.BASE_WS_URL.
			versionText.setText("版本：" + packageInfo.versionName);
			serverText.setText("服务器：" +Config.BASE_WS_URL);
			copyrightText.setText("版权所有 ：\nExample Corp 2014");
		}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes store info each time the screen returns to the foreground; on first launch
		// this follows the call already made in onCreate.
		getStoreInfo();
	}
}
