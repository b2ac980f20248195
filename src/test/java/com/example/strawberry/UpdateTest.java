/*
 * Exercises UpdateService against a CouponServer whose release, remark and forced flag are chosen
 * per test in newServer. Each test starts the service through Robolectric, then waits with waitFor
 * until the update dialog, the logged answer or the service's own stopSelf shows up. It presses
 * the dialog's buttons and checks the outcome through Robolectric shadows. These cover the
 * progress and failure notifications, the next started activity, the latest wake lock, and whether
 * FileTool.UPDATEAPK is left on disk.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.example.strawberry.service.UpdateService;
import com.example.strawberry.tools.FileTool;

import couponserver.CouponServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** Update check: UpdateService asks the server for a newer release than the manifest's 1.0. */
public class UpdateTest extends AppTestBase {
	/**
	 * Every server built in newServer serves these same bytes under apk/strawberry_<version>.apk,
	 * including the 1.0 server that offers no update.
	 */
	static final byte[] FAKE_APK = new byte[64 * 1024]; // not an APK, so not signed like this app
	@Rule
	public TestName test = new TestName();

	/**
	 * The server is chosen from the method name. A name starting with noNewer gets release 1.0,
	 * equal to the app's own, so the server answers needUpdate 0. A name starting with forced gets
	 * a forced 2.0. Any other name gets an optional 2.0 with the same remark.
	 */
	@Override
	protected CouponServer newServer(int port) {
		String name = test.getMethodName();
		if (name.startsWith("noNewer")) {
			return new CouponServer(port, "1.0", "", false, FAKE_APK);
		}
		return new CouponServer(port, "2.0", "修复了已知问题", name.startsWith("forced"), FAKE_APK);
	}

	UpdateService startService() {
		// startCommand(0, 1) runs onStartCommand once with flags 0 and startId 1, right after
		// onCreate, as the system would for a first start.
		return Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void forcedUpdateDownloadsWithProgressAndDropsAnApkNotSignedLikeTheApp() {
		UpdateService service = startService();
		waitFor("the update dialog", () -> dialog() != null);
		Dialog update = dialog();
		// The version line is built from the server's 2.0, and the hint is the remark passed to
		// CouponServer in newServer.
		assertEquals("发现新版本V2.0", text(update, R.id.dialog_version));
		assertEquals("修复了已知问题", text(update, R.id.dialog_hint));
		assertNull(update.findViewById(R.id.NegativeButton)); // forced: no way to decline

		Notification progress;
		// the server answers one request at a time (synchronized): the download waits for this block
		synchronized (server) {
			update.findViewById(R.id.PositiveButton).performClick();
			// The notification is read while the server is still held inside this block. This
			// catches it before the download can finish and the service removes it, which the
			// later size check of 0 expects.
			progress = notifications().getNotification(0);
		}
		assertFalse(update.isShowing());
		// tapping the notification opens the home
		assertEquals(MainActivity.class.getName(),
				shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
		waitFor("the download and the signature check", () -> shadowOf(service).isStoppedBySelf());
		// The percent label is read by inflating the captured notification's RemoteViews against
		// app. The test expects 100% once all 65536 bytes of FAKE_APK have been read.
		TextView percent = progress.contentView.apply(app, null).findViewById(R.id.notificationPercent);
		assertEquals("100%", percent.getText().toString());
		assertEquals(0, notifications().size());
		assertFalse(FileTool.UPDATEAPK.exists()); // downloaded, then deleted
		assertNull(shadowOf(app).getNextStartedActivity()); // no installer
		// The latest wake lock Robolectric recorded must no longer be held, so a lock kept past
		// the end of the update shows up here.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void failedDownloadIsShownAndStopsTheService() {
		UpdateService service = startService();
		waitFor("the update dialog", () -> dialog() != null);
		server.stop(); // the network drops before the download
		dialog().findViewById(R.id.PositiveButton).performClick();
		waitFor("the failure", () -> shadowOf(service).isStoppedBySelf());
		// The failure text is read from the first notification's EXTRA_TEXT. This only works
		// because the service posts it before stopping itself, which waitFor has already waited
		// for.
		assertEquals("下载失败", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void optionalUpdateCanBeDeclined() {
		startService();
		waitFor("the update dialog", () -> dialog() != null);
		dialog().findViewById(R.id.NegativeButton).performClick();
		assertFalse(dialog().isShowing());
		// Declining must leave no notification at all, so no download was started by the negative
		// button.
		assertEquals(0, notifications().size());
	}

	@Test
	public void noNewerReleaseShowsNothing() {
		startService();
		// SystemServiceApi logs the answer right before handing it on
		waitFor("the answer", () -> !ShadowLog.getLogsForTag("获取的结果").isEmpty());
		// No dialog is expected here. The 1.0 server compares 1 with 1 and 0 with 0, finds nothing
		// newer, and answers needUpdate 0.
		assertNull(dialog());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); // released when the check ends
	}
}
