/*
 * Drives CouponExchangeActivity and the scan screen of the zxing CaptureActivity. The button sends
 * a check first, a confirm dialog then sends the exchange, and the outcome appears in a dialog's
 * hint_text that exchange_fail_ok closes. Codes come from sharing a coupon, through sharedCode.
 * The scan tests hand the shadowed camera a synthetic NV21 frame built by frame and passed in by
 * preview. One test puts a stub HTTP server on the app's server port to return error pages and
 * then no answers.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Exchange a coupon, scan a coupon code. */
public class ExchangeTest extends AppTestBase {

	@Test
	public void typedCodeIsExchangedOnceThenShownAsUsed() throws Exception {
		String code = sharedCode();
		CouponExchangeActivity exchange = Robolectric.setupActivity(CouponExchangeActivity.class);
		type(exchange, R.id.editText1, code);
		click(exchange, R.id.exchange_but);
		// The progress dialog may be showing first, so the wait holds until the confirm button
		// exists.
		waitFor("the confirm dialog", () -> dialog() != null && dialog().findViewById(R.id.dialog_exchenge_but) != null);
		dialog().findViewById(R.id.dialog_exchenge_but).performClick();
		waitFor("the result", () -> "优惠券成功".equals(hint()));
		assertEquals("", ((EditText) exchange.findViewById(R.id.editText1)).getText().toString());
		// The field is cleared, and the server now reports the code as used.
		assertEquals("优惠券已使用", ShareTest.check(app, code));
		dialog().findViewById(R.id.exchange_fail_ok).performClick();
		assertFalse(dialog().isShowing());

		type(exchange, R.id.editText1, code);
		click(exchange, R.id.exchange_but);
		// A second exchange of the same code shows the server's message in the result dialog.
		waitFor("the server's message", () -> "优惠券已使用".equals(hint()));
	}

	@Test
	public void emptyCodeToastsAndUnknownCodeShowsTheServersMessage() {
		bossLogin();
		CouponExchangeActivity exchange = Robolectric.setupActivity(CouponExchangeActivity.class);
		Dialog before = dialog();
		click(exchange, R.id.exchange_but);
		assertEquals("请输入优惠券码或者扫描二维码", ShadowToast.getTextOfLatestToast());
		// Without a code no request starts, so no progress dialog replaces the earlier one.
		assertSame(before, dialog()); // no progress, nothing sent

		type(exchange, R.id.editText1, "1234567890");
		click(exchange, R.id.exchange_but);
		waitFor("the server's message", () -> "优惠券不存在".equals(hint()));
	}

	@Test
	public void errorPagesAndLostAnswersLeaveTheButtonUsable() throws Exception {
		// a proxy in place of the server: error page, passed check, error page, then no answers
		server.stop();
		// A one-element array so the handler lambda can count requests.
		int[] n = new int[1];
		// Binds the loopback port taken from Config.BASE_WS_URL, the port the app calls. The real
		// server is stopped first for that reason.
		HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Config.BASE_WS_URL).getPort()), 0);
		proxy.createContext("/", ex -> {
			// Requests 1 and 3 get a 502 page and request 2 gets a 200 "ok". Later requests are
			// closed without an answer. The sequence is a failed check, a check that passes to the
			// confirm dialog, a failed exchange, then a check that times out.
			if (++n[0] < 4) {
				byte[] body = (n[0] == 2 ? "ok" : "Bad Gateway").getBytes();
				ex.sendResponseHeaders(n[0] == 2 ? 200 : 502, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		proxy.start();
		try {
			CouponExchangeActivity exchange = Robolectric.setupActivity(CouponExchangeActivity.class);
			View button = exchange.findViewById(R.id.exchange_but);
			type(exchange, R.id.editText1, "1234567890");
			click(exchange, R.id.exchange_but);
			waitFor("the check's error", () -> "连接错误".equals(hint()) && dialog().isShowing());
			dialog().findViewById(R.id.exchange_fail_ok).performClick();
			assertTrue(button.isClickable());
			click(exchange, R.id.exchange_but);
			waitFor("the confirm dialog", () -> dialog().findViewById(R.id.dialog_exchenge_but) != null);
			dialog().findViewById(R.id.dialog_exchenge_but).performClick();
			waitFor("the exchange's error", () -> "连接错误".equals(hint()) && dialog().isShowing());
			dialog().findViewById(R.id.exchange_fail_ok).performClick();
			click(exchange, R.id.exchange_but);
			waitFor("the timeout", () -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(button.isClickable());
		} finally {
			// Stops at once and in finally, so the port is freed even when an assertion fails.
			proxy.stop(0);
		}
	}

	@Test
	public void scannedCodeFillsTheExchangeField() throws Exception {
		CouponExchangeActivity exchange = Robolectric.setupActivity(CouponExchangeActivity.class);
		click(exchange, R.id.imageButton1);
		IntentForResult scan = shadowOf(exchange).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scan is requested with code 101. Capture then finishes with result code 101, which
		// is passed back unchanged.
		assertEquals(101, scan.requestCode);

		CaptureActivity capture = start(CaptureActivity.class, scan.intent);
		preview(capture, frame("3141592653"));
		assertTrue(capture.isFinishing());
		assertEquals(101, shadowOf(capture).getResultCode());
		shadowOf(exchange).receiveResult(scan.intent, 101, shadowOf(capture).getResultIntent());
		assertEquals("3141592653", ((EditText) exchange.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void blankFrameKeepsScanningAndCancelCloses() throws Exception {
		CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
		// A frame without a code decodes to nothing, so the screen stays open and keeps scanning.
		preview(capture, frame(null));
		assertFalse(capture.isFinishing());
		capture.findViewById(com.example.barcodelibrary.R.id.btn_cancel_scan).performClick();
		assertTrue(capture.isFinishing());
		// Cancelling finishes the screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
	}

	/** A boss, a coupon and a code issued by sharing it. */
	private String sharedCode() throws Exception {
		bossLogin();
		createCoupon("Berry Cake", 5, null);
		String couponId = ShareTest.newest(app).getCouponId();
		DiscountCouponApi api = new DiscountCouponApi(app, app.getUserName(), app.getPassWord());
		return ShareTest.codeOn(AppTestBase.<String>await(cb -> api.shareCoupon(couponId, cb)));
	}

	/** The text of the result dialog, null while another dialog is shown. */
	private static String hint() {
		// Returns null when no dialog exists or the latest dialog lacks hint_text, such as the
		// progress dialog.
		TextView text = dialog() == null ? null : dialog().findViewById(R.id.hint_text);
		return text == null ? null : text.getText().toString();
	}

	/** Hands a preview frame to the camera the scan screen opened. */
	private static void preview(CaptureActivity capture, byte[] frame) throws Exception {
		// The camera opened by the scan screen is held in its private field "camera", read by
		// reflection.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		// The shadow camera delivers the bytes to the registered preview callback as if the
		// hardware had captured them.
		shadowOf((Camera) field.get(capture)).invokePreviewCallback(frame);
	}

	/** An NV21 frame of 640x480: the QR code of text (blank when null) and neutral colour. */
	private static byte[] frame(String text) throws Exception {
		int width = 640, height = 480;
		// NV21 holds a width by height luma plane and then interleaved chroma half that size:
		// 307200 plus 153600 makes 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is neutral chroma. The luma plane is then overwritten with 255, white.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, width * height, (byte) 255);
		if (text != null) {
			// The code is scaled to fill the whole frame. Each dark module sets its luma byte to
			// 0, black.
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (qr.get(x, y)) {
						frame[y * width + x] = 0;
					}
				}
			}
		}
		return frame;
	}
}
