/*
 * Drives EditCouponActivity, opened either from a catalogue row's edit button or by an intent
 * carrying "couponId". Each test fills and submits the form, then reads the coupon back through
 * getEditCoupon to check what the server stored. It reuses CatalogueTest's list helpers and
 * MakeCouponTest.fill. save() confirms the summary dialog and blocks on AppTestBase.awaitUpload.
 * The cases cover form values loaded from the server, picking a picture twice, a form whose load
 * failed, and the checks on missing fields.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.example.strawberry.Vo.EditCouponVo;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Edit a coupon. */
public class EditCouponTest extends AppTestBase {

	static Bitmap picture() {
		// A 40 by 20 bitmap. The later 60-pixel pick can be told apart from it by width alone.
		return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
	}

	/** Opens the edit screen from the catalogue row of the only coupon and waits for the form. */
	EditCouponActivity edit(DiscountCouponActivity catalogue, String title) {
		XListView list = (XListView) catalogue.findViewById(R.id.listView);
		CatalogueTest.waitRows(list, title);
		CatalogueTest.row(list, 0).findViewById(R.id.redact_layout).performClick();
		EditCouponActivity edit = start(EditCouponActivity.class, nextStarted(catalogue));
		// The form fills asynchronously. The coupon's name appearing in the name field marks the
		// load as done.
		waitFor("the form", () -> text(edit, R.id.coupon_name_edi).equals(title));
		return edit;
	}

	/** Confirms the summary dialog, then waits for the upload's answer and the app's 2000 ms delay. */
	static void save() {
		// Clicks the summary dialog's confirm button. The upload's answer and the app's delay are
		// then awaited in AppTestBase.
		dialog().findViewById(R.id.affirm_but).performClick();
		awaitUpload();
	}

	EditCouponVo onServer(String couponId) {
		// Uses the app's current credentials, so it reads as the logged-in boss.
		DiscountCouponApi api = new DiscountCouponApi(app, app.getUserName(), app.getPassWord());
		return AppTestBase.<EditCouponVo>await(cb -> api.getEditCoupon(couponId, cb));
	}

	@Test
	public void editFillsTheFormAndSavesANewPicture() throws Exception {
		bossLogin();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture().compress(Bitmap.CompressFormat.PNG, 100, png);
		createCoupon("Tea", 12, png.toByteArray());
		ActivityController<DiscountCouponActivity> catalogue = Robolectric.buildActivity(DiscountCouponActivity.class).setup();
		EditCouponActivity edit = edit(catalogue.get(), "Tea");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// These values come from createCoupon. The description's two lines arrive as a newline.
		assertEquals("line one\nline two", text(edit, R.id.coupon_describe_edi));
		assertEquals("8折", text(edit, R.id.coupon_price_edi));
		assertEquals("12", text(edit, R.id.coupon_number_edi));
		assertEquals("每人一张", text(edit, R.id.coupon_use_edi));
		// 86400000 ms is one day, so the dates expected are yesterday and 30 days from now,
		// formatted yyyy-MM-dd.
		assertEquals(day.format(new Date(now - 86400000L)), text(edit, R.id.start_time_text));
		assertEquals(day.format(new Date(now + 30 * 86400000L)), text(edit, R.id.end_time_text));
		// The placeholder text is hidden because the coupon already has a picture.
		assertEquals(View.GONE, edit.findViewById(R.id.photo_text).getVisibility());
		String couponId = edit.getIntent().getStringExtra("couponId");
		String oldPicture = onServer(couponId).getShowPicture();

		type(edit, R.id.coupon_name_edi, "Green Tea");
		type(edit, R.id.coupon_describe_edi, "new one\nnew two");
		for (int width : new int[] {40, 60}) { // picked twice: the second is kept
			click(edit, R.id.photo);
			dialog().findViewById(R.id.photo_album_text).performClick();
			ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			// The result carries the picked bitmap under "data", first 40 and then 60 pixels wide.
			shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888)));
		}
		// Reads the private field imgFileList by reflection. Only one file is queued even though
		// two pictures were picked.
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(edit, "imgFileList")).size()); // only the last pick is sent
		click(edit, R.id.make_cuopom_text);
		save();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());

		EditCouponVo saved = onServer(couponId);
		assertEquals("Green Tea", saved.getTitle());
		// The newline in the description is stored as <br>.
		assertEquals("new one<br>new two", saved.getFavorableDescription());
		assertNotEquals(oldPicture, saved.getShowPicture());
		// The stored picture path is resolved against the server's assets URL. A width of 60
		// proves the second pick was uploaded.
		URL kept = new URL(Config.BASE_WS_URL + Config.ASSETS + saved.getShowPicture());
		assertEquals(60, BitmapFactory.decodeStream(kept.openStream()).getWidth());
		// Pausing and resuming the catalogue makes it reload, so the new title shows.
		catalogue.pause().resume(); // back on the catalogue: it reloads
		CatalogueTest.waitRows((XListView) catalogue.get().findViewById(R.id.listView), "Green Tea");
	}

	@Test
	public void withTheLoadFailedDatesPicturesAndSaveStillWork() throws Exception {
		bossLogin();
		createCoupon("Tea", 12, null);
		String couponId = ShareTest.newest(app).getCouponId();
		// The server is down only while the activity starts, so the form's load fails. It is back
		// before the save.
		server.stop(); // the form's load fails
		EditCouponActivity edit = start(EditCouponActivity.class, new Intent(app, EditCouponActivity.class).putExtra("couponId", couponId));
		server.start();
		click(edit, R.id.start_time_text);
		assertTrue(dialog() instanceof DatePickerDialog);
		click(edit, R.id.photo);
		dialog().findViewById(R.id.photo_album_text).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		// The result holds only a content Uri and no "data" bitmap, so no picture is taken and the
		// placeholder stays visible.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_text).getVisibility()); // no bitmap: nothing picked
		MakeCouponTest.fill(edit, "Black Tea", "15");
		click(edit, R.id.make_cuopom_text);
		// With no picture, the missing-items dialog appears and must be confirmed before the
		// summary.
		dialog().findViewById(R.id.confirm_but1).performClick();
		save();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals("Black Tea", onServer(couponId).getTitle());
	}

	@Test
	public void missingFieldsAreCheckedThenSavedWithoutPicture() throws Exception {
		bossLogin();
		createCoupon("Tea", 12, null);
		DiscountCouponActivity catalogue = Robolectric.setupActivity(DiscountCouponActivity.class);
		EditCouponActivity edit = edit(catalogue, "Tea");
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_text).getVisibility());
		String couponId = edit.getIntent().getStringExtra("couponId");

		type(edit, R.id.coupon_number_edi, "");
		click(edit, R.id.make_cuopom_text);
		// An empty count blocks the save with a toast.
		assertEquals("请输入优惠券张数", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.coupon_number_edi, "30");
		type(edit, R.id.coupon_price_edi, "");
		click(edit, R.id.make_cuopom_text);
		// A missing picture and a missing price only warn: the dialog lists both and lets the save
		// go on.
		assertEquals("1. 优惠券图片\n2. 优惠信息\n\n确认要继续生成吗？",
				((TextView) dialog().findViewById(R.id.hint_text)).getText().toString());
		dialog().findViewById(R.id.confirm_but1).performClick();
		save();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		EditCouponVo saved = onServer(couponId);
		assertEquals("30", saved.getCount());
		// The cleared price and the absent picture are stored as empty strings.
		assertEquals("", saved.getFavorablePrice());
		assertEquals("", saved.getShowPicture());
	}
}
