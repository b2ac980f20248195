/*
 * Robolectric tests that drive the home screens against the back end the API classes call. Each
 * test logs in, seeds server data such as coupons, store info or staff, starts an activity, then
 * polls with waitFor until asynchronous loads reach the views. Small helpers count the banner's
 * dots, follow a click to the screen it started, and read back the store record the home screen
 * keeps in the local xUtils database. Navigation is checked through the started-intent queue and
 * the latest toast, so each check reads them right after the click that produced them.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.strawberry.Vo.StoreInfoVo;
import com.example.strawberry.Vo.UpdateStoreForm;
import com.example.strawberry.view.ElasticScrollView;
import com.example.strawberry.view.ImageGallery;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.StoreApi;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Home screen (NewMainActivity; MainActivity, opened by the update notification), download centre. */
public class HomeTest extends AppTestBase {
	/**
	 * Passed to addStaff and again as the second argument of login, so the clerk account created
	 * in a test is the one logged into.
	 */
	static final String STAFF_PHONE = "13900000002";

	/**
	 * Counts the children of prosLayout, one per banner page; 0 means an empty or not yet loaded
	 * banner, which is why tests wait for a count above 0 before asserting an exact number.
	 */
	static int dots(Activity home) {
		return ((ViewGroup) home.findViewById(R.id.prosLayout)).getChildCount();
	}

	/** Clicks the view; the class name of the screen it started, or null. */
	static String opens(Activity activity, int id) {
		click(activity, id);
		Intent intent = nextStarted(activity);
		// A click that only shows a toast starts nothing, so a null result is how the permission
		// tests see a refusal.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Reads the first StoreInfoVo named Berry Shop from the app's local database; it is null until
	 * the home screen has stored it, so callers poll it. A DbException becomes an AssertionError
	 * so the lambda given to waitFor throws no checked exception.
	 */
	String savedStoreAddress() {
		try {
			StoreInfoVo store = DbUtils.create(app).findFirst(Selector.from(StoreInfoVo.class).where("name", "=", "Berry Shop"));
			return store == null ? null : store.getAddress();
		} catch (DbException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void bannerShowsFiveCouponsTurnsAndOpensDetails() throws Exception {
		Intent home = bossLogin();
		UpdateStoreForm store = new UpdateStoreForm();
		store.setAddress("Fruit Street 1");
		// The address is set on the server before the home screen starts, so the last check can
		// see it copied into the local store record.
		AppTestBase.<Void>await(cb -> new StoreApi(app, app.getUserName(), app.getPassWord()).updateStoreInfo(store, cb));
		// Six coupons are made while the banner is expected to show five dots, so this checks that
		// the banner holds no more than five.
		for (int i = 1; i <= 6; i++) {
			createCoupon("coupon " + i, 10, null);
		}
		NewMainActivity main = start(NewMainActivity.class, home);
		waitFor("the banner", () -> dots(main) > 0);
		assertEquals(5, dots(main));
		assertEquals("Berry Shop", text(main, R.id.top_text));
		assertEquals("coupon 6", text(main, R.id.textView02)); // none shared yet: newest first

		ImageGallery gallery = main.findViewById(R.id.imgGallery);
		gallery.getChildAt(0).performClick();
		Intent details = nextStarted(main);
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("6", details.getStringExtra("ID")); // the sixth coupon made
		assertEquals("coupon 6", details.getStringExtra("TATLE"));
		// A coupon made without a picture carries an empty PATH extra, and isOpen is "0", the same
		// value ShareTest passes for an active coupon.
		assertEquals("", details.getStringExtra("PATH"));
		assertEquals("0", details.getStringExtra("isOpen"));

		// The gallery turns by itself; waiting for item 1 instead of sleeping keeps the test
		// independent of the turn interval, and the caption then shows the second-newest coupon.
		waitFor("the banner to turn", () -> gallery.getCurrentItem() == 1);
		assertEquals("coupon 5", text(main, R.id.textView02));
		waitFor("the store info", () -> savedStoreAddress() != null);
		assertEquals("Fruit Street 1", savedStoreAddress());
	}

	@Test
	public void pullingDownReloadsTheBanner() throws Exception {
		NewMainActivity main = start(NewMainActivity.class, bossLogin());
		// Waiting for the progress dialog to close makes sure the first, empty load is over, so
		// the single dot seen later can only come from the reload.
		waitFor("the first load", () -> !dialog().isShowing());
		assertEquals(0, dots(main));
		createCoupon("fresh", 10, null);

		ElasticScrollView scroll = main.findViewById(R.id.myScrollView);
		// With density 1 the pull is 240 px, so the two MOVE events put the finger 120 and then
		// 240 px below the DOWN point, a growing drag like a real finger's.
		float y = 10, pull = 4 * 60 * main.getResources().getDisplayMetrics().density; // twice the threshold
		// All four events share down time t and step the event time by 10 ms, so the view reads
		// them as one gesture.
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, y + pull / 2, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, y + pull, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, y + pull, 0));
		waitFor("the reload", () -> dots(main) == 1);
		assertEquals("fresh", text(main, R.id.textView02));
	}

	@Test
	public void onlyTheBossMakesCouponsAndManagesAccountsAndDisabledStaffCannotExchange() {
		NewMainActivity boss = start(NewMainActivity.class, bossLogin());
		assertEquals(View.VISIBLE, boss.findViewById(R.id.make_cuopom_layout).getVisibility());
		assertEquals(MakeCouponActivity.class.getName(), opens(boss, R.id.make_cuopom_layout));
		assertEquals(AccountManageActivity.class.getName(), opens(boss, R.id.manage));
		assertEquals(CouponExchangeActivity.class.getName(), opens(boss, R.id.exchange));

		// The staff member is added and disabled while the boss is logged in; the clerk's own
		// login then decides what the home screen shows.
		addStaff("clerk", STAFF_PHONE);
		disableStaff();

		NewMainActivity clerk = start(NewMainActivity.class, login("clerk", STAFF_PHONE));
		assertEquals(View.GONE, clerk.findViewById(R.id.make_cuopom_layout).getVisibility());
		// Both refusals start no screen and only toast, with a different text for account
		// management than for exchange.
		assertNull(opens(clerk, R.id.manage));
		assertEquals("您没有账号管理的权限", ShadowToast.getTextOfLatestToast());
		assertNull(opens(clerk, R.id.exchange));
		assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sideMenuAboutTwoBacksAndLogout() {
		Intent home = bossLogin();
		NewMainActivity main = start(NewMainActivity.class, home);
		View menu = main.findViewById(R.id.popupMenu);
		// The personal button opens the popup side menu, and its entries are clicked while it is
		// visible.
		click(main, R.id.personal);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(PersonalCenterActivity.class.getName(), opens(main, R.id.personalCenter));
		assertEquals(UpdataPassWordActivity.class.getName(), opens(main, R.id.updataPassWork));
		click(main, R.id.about_layout);
		// The about dialog's second line is built from Config.BASE_WS_URL, so changing the server
		// setting changes the expected text too.
		assertEquals("版本：1.0", text(dialog(), R.id.hint_text));
		assertEquals("服务器：" + Config.BASE_WS_URL, text(dialog(), R.id.hint_text1));

		main.onBackPressed(); // closes the menu first
		assertEquals(View.GONE, menu.getVisibility());
		// With the menu closed, the first back press only toasts and leaves the activity running;
		// the press right after it finishes the activity.
		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// The same login intent starts a fresh home screen, because the finished one can't be
		// reused; logout opens the login screen and finishes home.
		NewMainActivity again = start(NewMainActivity.class, home);
		assertEquals(LoginActivity.class.getName(), opens(again, R.id.logout));
		assertTrue(again.isFinishing());
	}

	@Test
	public void notificationHomeOfAStoreWithoutCouponsThenWithOne() throws Exception {
		bossLogin();
		// MainActivity gets a bare intent, unlike NewMainActivity, which gets the login's intent,
		// so it has to find the logged-in user from app state.
		MainActivity empty = start(MainActivity.class, new Intent(app, MainActivity.class));
		waitFor("the coupons", () -> !dialog().isShowing());
		assertEquals("Berry Shop", text(empty, R.id.top_text));
		assertEquals(0, dots(empty));

		createCoupon("only one", 10, null);
		// A new MainActivity is started because the first one loaded its empty list only once;
		// only the second can see the new coupon.
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		waitFor("the banner", () -> dots(main) == 1);
		((ImageGallery) main.findViewById(R.id.imgGallery)).getChildAt(0).performClick();
		assertEquals("only one", nextStarted(main).getStringExtra("TATLE"));
	}

	@Test
	public void downloadCentreLoadsThePageAndSharesItsLink() {
		NewMainActivity main = start(NewMainActivity.class, bossLogin());
		click(main, R.id.lode_layout);
		LoadCentreActivity centre = start(LoadCentreActivity.class, nextStarted(main));
		assertEquals("下载中心", text(centre, R.id.top_text));
		// The address is built the same way the screen builds it, from Config.BASE_WS_URL and
		// Config.ASSETS, and both shares below must carry it.
		String page = Config.BASE_WS_URL + Config.ASSETS + "page/download.html";
		WebView web = centre.findViewById(R.id.webview);
		waitFor("the download page", () -> page.equals(shadowOf(web).getLastLoadedUrl()));

		click(centre, R.id.share_but);
		// Each share first needs share_but to open the share panel; SMS goes out as a SENDTO
		// intent with an smsto: URI and the text in sms_body.
		click(centre, R.id.msm_btn);
		Intent sms = shadowOf(centre).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("来源于：" + app.getString(R.string.app_name) + "下载地址：" + page, sms.getStringExtra("sms_body"));

		// lastReq is a static field, so it is reset here so that the cast below sees this test's
		// request and not one left from earlier.
		WXAPIFactory.lastReq = null;
		click(centre, R.id.share_but);
		click(centre, R.id.btn_wx_share);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(page, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}
}
