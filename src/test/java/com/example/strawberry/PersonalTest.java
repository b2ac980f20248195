/*
 * Robolectric tests for the personal centre and the QR card screen, checked against the user API.
 * Edits are saved and then read back with getMyInfo, and the card upload is followed to the result
 * it hands back to the personal centre. The nested Gallery provider acts as the picture app: every
 * URI on its authority resolves, through both query and openFile, to one JPEG file the test
 * writes.
 */
package com.example.strawberry;

import static com.example.strawberry.MakeCouponTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.Vo.UpdatePersonalCenterInfoVo;
import com.example.strawberry.webservice.UserApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Personal centre, my QR card. */
public class PersonalTest extends AppTestBase {

	@Test
	public void myInfoIsShownEditedAndReloadedAfterTheCard() {
		bossLogin();
		PersonalCenterActivity personal = start(PersonalCenterActivity.class, null);
		// The info loads asynchronously, so the user name appearing is the sign that the record
		// has arrived.
		waitFor("my info", () -> BOSS.equals(text(personal, R.id.user_name_text)));
		assertEquals(BOSS_PHONE, text(personal, R.id.user_phone_text));
		assertEquals("Berry Shop", text(personal, R.id.store_name_text));
		assertEquals(BOSS_PHONE, text(personal, R.id.store_phone_text));
		type(personal, R.id.email_edi, "boss@berry.example");
		click(personal, R.id.save_but);
		waitFor("the save", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("boss@berry.example", myInfo().getEmail());

		click(personal, R.id.my_card_but);
		IntentForResult card = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(MyTwoDimensionalCode.class.getName(), card.intent.getComponent().getClassName());
		assertEquals("", card.intent.getStringExtra("imageUrl"));
		// The card screen is started for a result under request code 0x65, the same code it
		// finishes with after a save.
		assertEquals(0x65, card.requestCode);
		UpdatePersonalCenterInfoVo changed = new UpdatePersonalCenterInfoVo();
		changed.setEmail("shop@berry.example"); // the server's data changes meanwhile
		AppTestBase.<Void>await(cb -> api().updatePersonalCenterInfo(changed, cb));
		// Returning "yes" under that code makes the personal centre reload from the server, so the
		// email changed on the server shows up.
		shadowOf(personal).receiveResult(card.intent, 0x65, new Intent().putExtra("result", "yes"));
		waitFor("the reload", () -> "shop@berry.example".equals(text(personal, R.id.email_edi)));
	}

	@Test
	public void pictureFromTheGalleryBecomesMyCard() throws Exception {
		bossLogin();
		// The provider serves this static file, so the file must be written before the provider is
		// registered and the card screen queries it.
		Gallery.picture = new File(app.getCacheDir(), "card.jpg");
		try (FileOutputStream out = new FileOutputStream(Gallery.picture)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registers Gallery under the test.gallery authority, which the content URI handed to the
		// card screen below uses.
		Robolectric.setupContentProvider(Gallery.class, "test.gallery");
		MyTwoDimensionalCode card = start(MyTwoDimensionalCode.class, new Intent(app, MyTwoDimensionalCode.class).putExtra("imageUrl", ""));
		assertEquals(View.VISIBLE, card.findViewById(R.id.add_two_code_icom).getVisibility());
		Dialog before = dialog();
		click(card, R.id.save_my_card); // nothing picked: nothing sent
		assertSame(before, dialog());

		click(card, R.id.two_code_icom);
		IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(0, pick.requestCode);
		// The card screen resolves the URI through the provider and then hides the add icon.
		shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		assertEquals(View.GONE, card.findViewById(R.id.add_two_code_icom).getVisibility());
		badGateway();
		click(card, R.id.save_my_card); // the upload fails: the progress dialog closes
		awaitUpload();
		assertFalse(dialog().isShowing());
		serverBack();
		click(card, R.id.save_my_card); // saved again: the picture is sent once
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(card, "imgFileList")).size());
		awaitUpload();
		// A successful save finishes with result code 0x65 and "yes", the same pair the personal
		// centre waits for.
		assertTrue(card.isFinishing());
		assertEquals(0x65, shadowOf(card).getResultCode());
		assertEquals("yes", shadowOf(card).getResultIntent().getStringExtra("result"));
		String path = myInfo().getMyCardImg();
		assertNotEquals("", path);

		// Opened with the stored image URL, the screen shows the scan hint and loads the image
		// asynchronously.
		MyTwoDimensionalCode shown = start(MyTwoDimensionalCode.class, new Intent(app, MyTwoDimensionalCode.class).putExtra("imageUrl", path));
		assertEquals("扫描二维码关注我的店", text(shown, R.id.hint_text));
		waitFor("the card image", () -> ((ImageView) shown.findViewById(R.id.two_code_icom)).getDrawable() != null);
	}

	UserApi api() {
		return new UserApi(app, app.getUserName(), app.getPassWord());
	}

	PersonalInformationVo myInfo() {
		return AppTestBase.<PersonalInformationVo>await(cb -> api().getMyInfo(cb));
	}

	/** The gallery app's provider: one picture, with its file path in the _data column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Kept in a static because Robolectric builds the provider itself; every URI maps to this
		 * file.
		 */
		static File picture;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores projection, selection and order: every query returns one row with the file path
		 * under MediaStore's DATA column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture.getPath() });
			return cursor;
		}

		/**
		 * Gives read-only access to the same file to callers that open the URI as a stream.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes are not supported: insert returns null, and delete and update report no rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
