/*
 * Robolectric tests for making a coupon. fill types every form field, and pickDate and
 * pickFromGallery feed the date pickers and the picture intents their results. Each test then
 * follows the confirmation dialogs to an upload and reads the outcome back through the coupon API.
 * The make screen keeps drafts as MakeCuoponVo rows in the local database and a cropped picture in
 * a static field, so the @Before hook clears that field and tests read the drafts directly. When
 * no address is saved, the make check asks the server for the store info, and a missing address
 * sends the user to PerfectStoreActivity, whose result repeats the check.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.MakeCuoponVo;
import com.example.strawberry.Vo.StoreInfoVo;
import com.example.strawberry.Vo.UpdateStoreForm;
import com.example.strawberry.tools.saveUserData;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.StoreApi;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Make a coupon, complete the store info. */
public class MakeCouponTest extends AppTestBase {

	/** As in a new process: no cropped picture kept from an earlier screen (a static of the app). */
	@Before
	public void noCroppedPicture() {
		// setStaticField reaches the private static by name, so renaming tailor in the activity
		// breaks this setup only at run time.
		ReflectionHelpers.setStaticField(MakeCouponActivity.class, "tailor", null);
	}

	@Test
	public void galleryPictureCouponIsMadeAfterADraft() throws Exception {
		bossLogin();
		UpdateStoreForm form = new UpdateStoreForm();
		form.setId(app.getUserInfoVo().getStoreId());
		form.setAddress("Berry Road 1");
		AppTestBase.<Void>await(cb -> store().updateStoreInfo(form, cb)); // on the server only
		MakeCouponActivity make = start(MakeCouponActivity.class, null);
		fill(make, "Spring sale", "20");
		pickDate(make, R.id.start_text_but, 2031, 0, 5);
		pickDate(make, R.id.end_text_but, 2031, 10, 30);
		pickFromGallery(make);

		click(make, R.id.make_cuopom_text); // no saved address: getStoreInfo
		// The store lookup is asynchronous, so the test waits until the latest dialog has an
		// affirm button, which marks the summary.
		waitFor("the summary", () -> dialog().findViewById(R.id.affirm_but) != null);
		assertEquals("即将生成：Spring sale优惠券，优惠券张数为：20张", text(dialog(), R.id.hint_text));
		assertEquals("Berry Road 1", new saveUserData(app).getAddress());
		// Cancelling the summary keeps the form as a draft instead of discarding it.
		dialog().findViewById(R.id.cancel_but).performClick();
		assertEquals("Spring sale", drafts().get(0).getCouponName());

		click(make, R.id.make_cuopom_text);
		dialog().findViewById(R.id.affirm_but).performClick();
		awaitUpload();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// A successful upload finishes the screen and removes the draft.
		assertTrue(make.isFinishing());
		assertTrue(drafts().isEmpty());
		DiscountCouponVo coupon = coupons().get(0);
		assertEquals("Spring sale", coupon.getCouponName());
		assertEquals("20", coupon.getCouponAllCount());
		assertNotEquals("", coupon.getCouponPhotoUrl());
		// Dates are sent as millisecond strings, the start day at 00:00:00 and the end day at
		// 23:59:59, so an end date of 2031-11-30 covers that whole day. The pickers' months are
		// zero-based: 0 is January and 10 is November.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(day.parse("2031-01-05 00:00:00").getTime(), Long.parseLong(coupon.getCouponStartTime()));
		assertEquals(day.parse("2031-11-30 23:59:59").getTime(), Long.parseLong(coupon.getCouponEndTime()));
	}

	@Test
	public void cameraPictureAndFieldsComeBackAsADraft() throws Exception {
		bossLogin();
		// Reports external storage as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MakeCouponActivity make = start(MakeCouponActivity.class, null);
		fill(make, "Autumn", "5");
		click(make, R.id.photo);
		dialog().findViewById(R.id.picture_text).performClick();
		IntentForResult camera = shadowOf(make).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture result comes back under request code 3023; the screen then asks for a crop
		// under request code 1, the same code the gallery pick uses.
		assertEquals(3023, camera.requestCode);
		shadowOf(make).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		IntentForResult crop = shadowOf(make).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(1, crop.requestCode);
		shadowOf(make).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// Once a cropped picture is set, the placeholder text is hidden.
		assertEquals(View.GONE, make.findViewById(R.id.photo_text).getVisibility());

		// Back on a filled form asks whether to keep a draft; confirming saves the fields and
		// writes the picture to a file whose path the draft keeps.
		make.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().findViewById(R.id.confirm_but1).performClick();
		assertTrue(make.isFinishing());
		assertTrue(new File(drafts().get(0).getPhotoPath()).exists());

		MakeCouponActivity again = start(MakeCouponActivity.class, null);
		assertEquals("Autumn", text(again, R.id.coupon_name_edi));
		assertEquals("8折", text(again, R.id.coupon_price_edi));
		assertEquals("5", text(again, R.id.coupon_number_edi));
		assertEquals(View.GONE, again.findViewById(R.id.photo_text).getVisibility());

		noCroppedPicture(); // a restart: the draft's picture is the one that is sent
		// With an address saved, the make check skips the store lookup and shows the summary at
		// once, so no waitFor is needed.
		new saveUserData(app).saveAddress("Berry Road 1");
		click(again, R.id.make_cuopom_text);
		assertEquals("即将生成：Autumn优惠券，优惠券张数为：5张", text(dialog(), R.id.hint_text));
		dialog().findViewById(R.id.affirm_but).performClick();
		awaitUpload();
		assertNotEquals("", coupons().get(0).getCouponPhotoUrl());
	}

	@Test
	public void missingFieldsAreNamedAndACouponWithoutPictureIsMade() throws Exception {
		bossLogin();
		new saveUserData(app).saveAddress("Berry Road 1"); // saved: the server is not asked
		MakeCouponActivity make = start(MakeCouponActivity.class, null);
		type(make, R.id.coupon_name_edi, "Plain");
		// A missing count is caught before any dialog opens; the latest dialog after the click is
		// still the one from before it.
		Dialog before = dialog();
		click(make, R.id.make_cuopom_text);
		assertEquals("请输入优惠券张数", ShadowToast.getTextOfLatestToast());
		assertSame(before, dialog());

		type(make, R.id.coupon_number_edi, "3");
		click(make, R.id.make_cuopom_text);
		// Optional fields left empty are listed in this warning, and confirming it leads on to the
		// normal summary.
		assertEquals("1. 优惠券图片\n2. 优惠信息\n3. 优惠详情\n4. 使用说明\n\n确认要继续生成吗？", text(dialog(), R.id.hint_text));
		dialog().findViewById(R.id.confirm_but1).performClick();
		dialog().findViewById(R.id.affirm_but).performClick();
		awaitUpload();
		assertTrue(make.isFinishing());
		DiscountCouponVo coupon = coupons().get(0);
		assertEquals("Plain", coupon.getCouponName());
		assertEquals("3", coupon.getCouponAllCount());
		// Without a picture, the coupon is stored with an empty photo URL.
		assertEquals("", coupon.getCouponPhotoUrl());
	}

	@Test
	public void aRefusedCouponIsSentAgainWithOnePicture() throws Exception {
		bossLogin();
		new saveUserData(app).saveAddress("Berry Road 1");
		MakeCouponActivity make = start(MakeCouponActivity.class, null);
		fill(make, "", "6"); // no name: the server refuses it
		click(make, R.id.photo);
		dialog().findViewById(R.id.photo_album_text).performClick();
		shadowOf(make).receiveResult(shadowOf(make).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/1"))); // no bitmap: nothing picked
		// A result holding only a content URI leaves no picture, so this second pick, with a
		// bitmap in extra data, is the one that sets it.
		pickFromGallery(make);
		click(make, R.id.make_cuopom_text);
		dialog().findViewById(R.id.confirm_but1).performClick();
		dialog().findViewById(R.id.affirm_but).performClick();
		awaitUpload();
		// The server's refusal shows this toast and leaves the screen open, still holding its
		// picture list.
		assertEquals("请填写完整的优惠券信息", ShadowToast.getTextOfLatestToast());
		type(make, R.id.coupon_name_edi, "Summer");
		click(make, R.id.make_cuopom_text);
		dialog().findViewById(R.id.affirm_but).performClick();
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(make, "imgFileList")).size()); // the picture is sent once
		awaitUpload();
		assertEquals("Summer", coupons().get(0).getCouponName());
	}

	@Test
	public void incompleteStoreInfoIsCompletedAndTheCouponCheckedAgain() throws Exception {
		bossLogin();
		MakeCouponActivity make = start(MakeCouponActivity.class, null);
		fill(make, "Winter", "7");
		pickFromGallery(make);
		click(make, R.id.make_cuopom_text);
		// With no address saved locally or on the server, the make check shows the store-info hint
		// instead of the summary.
		waitFor("the store info hint", () -> dialog().findViewById(R.id.confirm_nostopdata_but) != null);
		dialog().findViewById(R.id.confirm_nostopdata_but).performClick();
		IntentForResult started = shadowOf(make).getNextStartedActivityForResult();
		// 101 is also the result code PerfectStoreActivity finishes with; the make screen reacts
		// to that code together with result "yes" by running the check again.
		assertEquals(101, started.requestCode);

		PerfectStoreActivity perfect = start(PerfectStoreActivity.class, started.intent);
		// The store phone field comes prefilled with the boss's phone.
		assertEquals(BOSS_PHONE, text(perfect, R.id.store_phone_edi));
		click(perfect, R.id.submit_button);
		assertEquals("请填写店铺地址", ShadowToast.getTextOfLatestToast());
		assertTrue(!perfect.isFinishing());
		type(perfect, R.id.store_location_edi, "Berry Road 9");
		click(perfect, R.id.submit_button);
		waitFor("the store update", perfect::isFinishing);
		assertEquals(101, shadowOf(perfect).getResultCode());
		Intent result = shadowOf(perfect).getResultIntent();
		assertEquals("yes", result.getStringExtra("result"));
		assertEquals("Berry Road 9", new saveUserData(app).getAddress());
		assertEquals("Berry Road 9", AppTestBase.<StoreInfoVo>await(cb -> store().getStoreInfo(cb)).getAddress());

		// Handing the result back reruns the check, which now finds the saved address and goes
		// straight to the summary.
		shadowOf(make).receiveResult(started.intent, 101, result);
		assertEquals("即将生成：Winter优惠券，优惠券张数为：7张", text(dialog(), R.id.hint_text));
	}

	@Test
	public void storeInfoRefusedWithAnErrorPageShowsAToast() throws Exception {
		bossLogin();
		// badGateway makes the server answer with an error page; the store update then toasts a
		// connection error, stays open and saves no address locally.
		badGateway();
		PerfectStoreActivity perfect = start(PerfectStoreActivity.class, null);
		type(perfect, R.id.store_location_edi, "Berry Road 9");
		click(perfect, R.id.submit_button);
		waitFor("the toast", () -> "连接错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!perfect.isFinishing());
		assertEquals("", new saveUserData(app).getAddress());
	}

	/**
	 * Price, description and use text are fixed, so tests vary only the name and the count; an
	 * empty name passes the local check and is refused only by the server.
	 */
	static void fill(Activity make, String name, String count) {
		type(make, R.id.coupon_name_edi, name);
		type(make, R.id.coupon_price_edi, "8折");
		type(make, R.id.coupon_describe_edi, "all drinks");
		type(make, R.id.coupon_use_edi, "one a visit");
		type(make, R.id.coupon_number_edi, count);
	}

	/**
	 * Idling the main looper lets work queued by the positive button run before the test goes on.
	 */
	static void pickDate(Activity make, int button, int year, int month, int day) {
		click(make, button);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		picker.updateDate(year, month, day);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gallery (with its crop) hands back the picture in extra "data". */
	static void pickFromGallery(Activity make) {
		click(make, R.id.photo);
		dialog().findViewById(R.id.photo_album_text).performClick();
		IntentForResult gallery = shadowOf(make).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals(1, gallery.requestCode);
		shadowOf(make).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
	}

	/**
	 * A blank 400 by 200 ARGB bitmap, enough for the screen to treat a picture as picked.
	 */
	static Bitmap picture() {
		return Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
	}

	StoreApi store() {
		return new StoreApi(app, app.getUserName(), app.getPassWord());
	}

	/**
	 * Fetches the first page of coupons with the arguments 1, 10, 5; tests read index 0 as the
	 * coupon just made.
	 */
	List<DiscountCouponVo> coupons() {
		return AppTestBase.<List<DiscountCouponVo>>await(cb -> new DiscountCouponApi(app, app.getUserName(), app.getPassWord()).getCoupons(1, 10, 5, cb));
	}

	/**
	 * All MakeCuoponVo rows in the local database, which are the saved drafts.
	 */
	List<MakeCuoponVo> drafts() throws Exception {
		return DbUtils.create(app).findAll(Selector.from(MakeCuoponVo.class));
	}
}
