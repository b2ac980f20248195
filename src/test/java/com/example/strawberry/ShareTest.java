/*
 * Robolectric tests for the coupon details screen and its SMS and WeChat shares, checked against
 * the server over plain HTTP. A share page is fetched, codeOn scrapes its exchange code, and check
 * asks the checkCoupon endpoint whether the server accepts that code. WeChat requests are seen
 * through the static WXAPIFactory.lastReq, which is cleared before every test, and WeChat's answer
 * is replayed by starting WXEntryActivity with an errCode extra. Changes to the shared count are
 * read through newest, which fetches the latest coupon from the API.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Coupon details and sharing, WeChat share result. */
public class ShareTest extends AppTestBase {

	@Before
	public void noWeChatRequest() {
		WXAPIFactory.lastReq = null;
	}

	@Test
	public void smsShareCarriesTheLinkAndACancelledSmsIsUncountedAndSentAgain() throws Exception {
		bossLogin();
		createCoupon("Berry Cake", 5, null);
		DetailsActivity details = openDetails(newest(app), "0");
		WebView web = details.findViewById(R.id.webview);
		waitFor("the detail page", () -> shadowOf(web).getLastLoadedUrl() != null);
		// The page the screen loaded is fetched directly to show that it names this coupon.
		assertTrue(http(shadowOf(web).getLastLoadedUrl(), null).contains("Berry Cake"));

		click(details, R.id.share_but);
		assertEquals(View.VISIBLE, details.findViewById(R.id.share_layout).getVisibility());
		// Drains the queue so that the next intent started for a result is the SMS one.
		while (shadowOf(details).getNextStartedActivityForResult() != null) {
			// starts made before (the login's home screen) come first
		}
		click(details, R.id.msm_btn);
		waitFor("the SMS app", () -> shadowOf(details).peekNextStartedActivityForResult() != null);
		IntentForResult sms = shadowOf(details).getNextStartedActivityForResult();
		// The SMS app is started under request code 102, so the screen can catch its cancel later.
		assertEquals(102, sms.requestCode);
		assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
		assertEquals("smsto:", sms.intent.getData().toString());
		String body = sms.intent.getStringExtra("sms_body");
		assertTrue(body, body.startsWith("Berry Cake" + Config.BASE_WS_URL + Config.ASSETS));
		// The body is the coupon name followed directly by the page address, so cutting off the
		// name leaves an address codeOn can fetch.
		String code = codeOn(body.substring("Berry Cake".length()));
		assertEquals("", check(app, code));
		// Starting the SMS share already counts it: the shared count is "1" before the SMS app
		// answers.
		assertEquals("1", newest(app).getCouponSharedCount());

		// A cancelled SMS result toasts and takes the share back, so the count returns to "0"
		// while the code stays valid.
		shadowOf(details).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
		assertEquals("已取消短信分享", ShadowToast.getTextOfLatestToast());
		waitFor("the share uncounted", () -> "0".equals(newest(app).getCouponSharedCount()));
		click(details, R.id.share_but);
		click(details, R.id.msm_btn);
		// Sharing again sends the very same body, so the page and code are reused instead of new
		// ones being made.
		assertEquals(body, shadowOf(details).getNextStartedActivityForResult().intent.getStringExtra("sms_body"));
		assertEquals("", check(app, code));
	}

	@Test
	public void weChatShareSendsThePageWithThePictureAndOkClosesDetails() throws Exception {
		bossLogin();
		createCoupon("Berry Tart", 5, picture(200, 120));
		DiscountCouponVo coupon = newest(app);
		assertFalse(coupon.getCouponPhotoUrl().isEmpty());
		DetailsActivity details = openDetails(coupon, "0");
		// The private bitmap field is read by reflection, and waiting until it is set makes sure
		// the thumb sent below comes from the coupon picture.
		Field thumb = DetailsActivity.class.getDeclaredField("bitmap");
		thumb.setAccessible(true);
		waitFor("the picture", () -> get(thumb, details) != null);

		click(details, R.id.share_but);
		click(details, R.id.btn_wx_share_firend);
		waitFor("the WeChat request", () -> WXAPIFactory.lastReq != null);
		SendMessageToWX.Req friend = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		assertEquals("Berry Tart", friend.message.title);
		String url = ((WXWebpageObject) friend.message.mediaObject).webpageUrl;
		assertEquals("", check(app, codeOn(url)));
		// The thumb bytes must decode as an image.
		assertNotNull(BitmapFactory.decodeByteArray(friend.message.thumbData, 0, friend.message.thumbData.length));

		click(details, R.id.share_but);
		click(details, R.id.btn_wx_share); // the timeline gets the same page
		SendMessageToWX.Req timeline = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
		assertEquals(url, ((WXWebpageObject) timeline.message.mediaObject).webpageUrl);

		// errCode 0 is the success answer: it toasts, finishes both the entry screen and the
		// details screen, and sets the app's share flag.
		WXEntryActivity entry = weChatAnswers(0);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(details.isFinishing());
		assertTrue(app.isShare());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void weChatCancelUncountsTheShareAndDeniedOnlyToasts() throws Exception {
		bossLogin();
		createCoupon("Berry Pie", 5, null);
		DetailsActivity details = openDetails(newest(app), "0");
		click(details, R.id.share_but);
		click(details, R.id.btn_wx_share_firend);
		waitFor("the WeChat request", () -> WXAPIFactory.lastReq != null);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertNotNull(req.message.thumbData); // the app's logo
		String code = codeOn(((WXWebpageObject) req.message.mediaObject).webpageUrl);

		// With -2 the share is uncounted and details stay open; with -4 the screen only toasts and
		// the share flag stays unset.
		assertTrue(weChatAnswers(-2).isFinishing());
		assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
		waitFor("the share uncounted", () -> "0".equals(newest(app).getCouponSharedCount()));
		assertEquals("", check(app, code));
		assertFalse(details.isFinishing());

		assertTrue(weChatAnswers(-4).isFinishing());
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		assertFalse(app.isShare());
	}

	@Test
	public void shareNeedsAnActiveCouponAndAnEnabledUser() throws Exception {
		bossLogin();
		createCoupon("Berry Jam", 5, null);
		DiscountCouponVo coupon = newest(app);
		// isOpen "1" marks a stopped coupon: share only toasts, and the share panel stays hidden.
		DetailsActivity stopped = openDetails(coupon, "1");
		click(stopped, R.id.share_but);
		assertEquals("该优惠券已停用", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, stopped.findViewById(R.id.share_layout).getVisibility());

		addStaff("clerk", "13900000002");
		disableStaff();
		// The disabled clerk logs in with the same phone passed to addStaff and is refused
		// sharing.
		login("clerk", "13900000002");
		DetailsActivity disabled = openDetails(coupon, "0");
		click(disabled, R.id.share_but);
		assertEquals("权限不足", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, disabled.findViewById(R.id.share_layout).getVisibility());
	}

	@Test
	public void aShareAnsweredWithoutJsonLeavesDetailsUpAndClosedDetailsStopWatchingSms() throws Exception {
		bossLogin();
		createCoupon("Berry Bun", 5, null);
		// Built with a controller instead of start, so that the test can destroy the activity
		// later.
		ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class,
				new Intent(app, DetailsActivity.class).putExtra("ID", newest(app).getCouponId()).putExtra("isOpen", "0")).setup();
		DetailsActivity details = c.get();
		waitFor("the detail page", () -> shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadedUrl() != null);
		// From here on the server answers with an error page instead of JSON, so the share fails
		// with the connection toast and details stay open.
		badGateway();
		click(details, R.id.share_but);
		click(details, R.id.msm_btn);
		waitFor("the failed share", () -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(details.isFinishing());
		c.destroy();
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
	}

	/** The details screen as a banner or list row opens it. */
	DetailsActivity openDetails(DiscountCouponVo coupon, String isOpen) {
		// Sets the ID, PATH, TATLE and isOpen extras, the same ones the banner click in HomeTest
		// sends.
		Intent intent = new Intent(app, DetailsActivity.class);
		intent.putExtra("ID", coupon.getCouponId());
		intent.putExtra("PATH", coupon.getCouponPhotoUrl());
		intent.putExtra("TATLE", coupon.getCouponName());
		intent.putExtra("isOpen", isOpen);
		return start(DetailsActivity.class, intent);
	}

	static WXEntryActivity weChatAnswers(int errCode) {
		// A fully set-up WXEntryActivity whose intent holds only errCode, as WeChat's answer to a
		// share.
		return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", errCode)).setup().get();
	}

	static DiscountCouponVo newest(YhqApplication app) {
		DiscountCouponApi api = new DiscountCouponApi(app, app.getUserName(), app.getPassWord());
		// Asks for one coupon per page and returns the first, which is the newest; get(0) throws
		// if the store has no coupons.
		return AppTestBase.<List<DiscountCouponVo>>await(cb -> api.getCoupons(1, 1, 5, cb)).get(0);
	}

	/** The exchange code shown on a share page (its path or address). */
	static String codeOn(String page) throws IOException {
		// Addresses starting with http are fetched as they are, and any other path gets
		// BASE_WS_URL and ASSETS put in front. The regex takes the digits inside the bold element
		// after the code label, and the assertion message prints the page when no code is found.
		String html = http(page.startsWith("http") ? page : Config.BASE_WS_URL + Config.ASSETS + page, null);
		Matcher m = Pattern.compile("兑换码：<b[^>]*>(\\d+)</b>").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** The server's answer to checkCoupon: "" when it accepts the code, else its message. */
	static String check(YhqApplication app, String code) {
		try {
			String answer = http(Config.BASE_WS_URL + "/coupon/checkCoupon?couponCode=" + code,
					app.getUserName() + ":" + app.getPassWord());
			// An answer starting with an errorMessage JSON object is parsed as DefaultError and
			// its message returned; any other body counts as acceptance and gives "".
			return answer.startsWith("{\"errorMessage\"") ? new Gson().fromJson(answer, DefaultError.class).getErrorMessage() : "";
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Sends a GET with optional Basic auth built from user, given as "name:password". A non-200
	 * status reads the error stream, so error pages come back as text instead of being thrown.
	 */
	static String http(String url, String user) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A red JPEG at quality 90, so the bytes hold real content; tests pass them to createCoupon as
	 * the coupon picture.
	 */
	static byte[] picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Turns the checked IllegalAccessException into an AssertionError so that get can be called
	 * inside a waitFor lambda.
	 */
	private static Object get(Field field, Object owner) {
		try {
			return field.get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
