/*
 * Shared base for the app's Robolectric tests. Before each test it starts a new CouponServer on
 * the port of Config.BASE_WS_URL and turns AQuery callback exceptions into test failures;
 * afterwards it stops the server and any 502 gateway. waitFor underlies every helper: it idles the
 * main looper until a condition holds, which is where network answers are delivered. await, login,
 * awaitUpload and createCoupon are all built on it. The account helpers call UserApi with the
 * credentials the app holds after login, so a test runs bossLogin before addStaff, staff,
 * disableStaff or createCoupon.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.example.strawberry.Vo.AccountForm;
import com.example.strawberry.Vo.AddAccountForm;
import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.Vo.RegisterStoreForm;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import com.sun.net.httpserver.HttpServer;

import couponserver.CouponServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test gets a fresh replacement server on the address Config reads, and helpers that do the
 * user's and the host's part: typing, clicking, waiting for answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * PASSWORD is the boss's password as typed; registration sends MD5.md5(PASSWORD, 2).
	 */
	static final String BOSS = "boss", BOSS_PHONE = "13800000001", PASSWORD = "secret1";
	protected CouponServer server;
	protected YhqApplication app;
	private HttpServer gateway;

	@Before
	public void startServer() {
		// Only the port is taken from the configured URL; the app keeps calling that URL
		// unchanged.
		server = newServer(URI.create(Config.BASE_WS_URL).getPort());
		server.start();
		app = (YhqApplication) RuntimeEnvironment.getApplication();
		// AQuery catches what the app's callbacks throw: let it fail the test
		AQUtility.setExceptionHandler((thread, e) -> {
			throw new AssertionError("an AQuery callback threw", e);
		});
	}

	/**
	 * Can be overridden so a test class starts a server with other behaviour on the same port.
	 */
	protected CouponServer newServer(int port) {
		return new CouponServer(port);
	}

	@After
	public void stopServer() {
		// Cleared so this test's handler cannot fail a later test.
		AQUtility.setExceptionHandler(null);
		if (gateway != null) {
			gateway.stop(0);
		}
		server.stop();
	}

	/** Stops the server; until serverBack() a gateway in its place answers every request 502 with a text page. */
	void badGateway() throws IOException {
		server.stop();
		// Binds the port the server just freed, on loopback, with the default backlog.
		gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Config.BASE_WS_URL).getPort()), 0);
		gateway.createContext("/", ex -> {
			// A response length of 0 makes HttpServer use chunked encoding, so the body can be
			// written after the headers.
			ex.sendResponseHeaders(502, 0);
			ex.getResponseBody().write("Bad Gateway".getBytes());
			ex.close();
		});
		gateway.start();
	}

	void serverBack() {
		// Must follow badGateway; gateway is null otherwise.
		gateway.stop(0);
		gateway = null;
		server.start();
	}

	/** Runs the main looper, where network answers arrive, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// A 20000 ms limit: a condition still false after 20 seconds fails the test with the given
		// name.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// idle runs every task queued on the main looper, including answers posted there by
			// network threads.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives background network threads time to make progress between
				// idles.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Calls an API method of the app and waits for its answer; failures throw. */
	@SuppressWarnings("unchecked")
	static <T> T await(Consumer<YHQAjaxCallback<T>> call) {
		// Slot 0 holds the success value and slot 1 the failure text; a lambda cannot assign a
		// local variable, so the array is used.
		final Object[] box = new Object[2];
		call.accept(new YHQAjaxCallback<T>() {
			public void onSuccess(T json, AjaxStatus status) {
				// A null body is stored as "" so the success still counts as set. Calls typed Void
				// get that empty string back and ignore it.
				box[0] = json == null ? "" : json;
			}

			public void onFailure(AjaxStatus status, String message) {
				box[1] = "failed: " + message;
			}

			public void onTimeOut() {
				box[1] = "timeout";
			}

			public void onPre() {
			}
		});
		// Either slot ends the wait, and a failure or timeout then fails the test.
		waitFor("an answer", () -> box[0] != null || box[1] != null);
		if (box[1] != null) {
			throw new AssertionError(box[1]);
		}
		return (T) box[0];
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The text of a view in the dialog, null when the dialog does not hold it. */
	static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// Returns null for a dialog without the view, so a wait can poll a dialog's text before
		// the right dialog appears.
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** Waits for an upload's answer (the app then posts its 2000 ms handler) and runs that handler. */
	static void awaitUpload() {
		// Uptime is read before waiting, so a handler posted 2000 ms after the answer lands at or
		// after now + 2000.
		long now = SystemClock.uptimeMillis();
		waitFor("the upload", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= now + 2000);
		// Moving the clock on by 2 s runs the delayed handler without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The custom dialog shown last (the app sets its layout into an AlertDialog's window). */
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible in a single call.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	void registerBoss() {
		RegisterStoreForm form = new RegisterStoreForm();
		form.setStoreName("Berry Shop");
		form.setUsername(BOSS);
		form.setCellPhone(BOSS_PHONE);
		form.setPassword(MD5.md5(PASSWORD, 2));
		// Registration is called with empty credentials, before any login.
		AppTestBase.<Void>await(cb -> new UserApi(app, "", "").addStoreAndBossAccount(form, cb));
	}

	/** Logs in through the login screen, as a user does; returns the home screen's intent. */
	Intent login(String name, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.editText1, name);
		type(login, R.id.editText2, password);
		click(login, R.id.button1);
		// The login screen finishes on success, so a failed login shows up here as a 20 s timeout.
		waitFor("login", login::isFinishing);
		Intent home = nextStarted(login);
		assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
		return home;
	}

	Intent bossLogin() {
		registerBoss();
		return login(BOSS, PASSWORD);
	}

	void addStaff(String name, String phone) {
		AddAccountForm form = new AddAccountForm();
		form.setUsername(name);
		form.setCellPhone(phone);
		// The email is left empty; the add form's email is not needed for these helpers.
		form.setEmaill("");
		AppTestBase.<Void>await(cb -> new UserApi(app, app.getUserName(), app.getPassWord()).addChildAccount(form, cb));
	}

	List<ChildrenNumberVo> staff() {
		return AppTestBase.<List<ChildrenNumberVo>>await(cb -> new UserApi(app, app.getUserName(), app.getPassWord()).getChildAccounts(cb));
	}

	/** Disables the first staff member on the server, as the boss's switch does. */
	void disableStaff() {
		AccountForm form = new AccountForm();
		form.setUserId(staff().get(0).getUserId());
		// "1" is the same status AccountTest reads after one tap of the switch.
		form.setStatus("1");
		AppTestBase.<Void>await(cb -> new UserApi(app, app.getUserName(), app.getPassWord()).updateAccount(form, cb));
	}

	/** Makes a coupon valid from yesterday for a month through the app's own upload. */
	void createCoupon(String title, int count, byte[] picture) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("templetId", 1);
		params.put("title", title);
		params.put("favorableDescription", "line one\nline two");
		params.put("favorablePrice", "8折");
		// Valid from midnight yesterday to 23:59:59 thirty days on, so the coupon can be used at
		// once; 86400000 ms is one day.
		params.put("startTime", day.format(new Date(now - 86400000L)) + " 00:00:00");
		params.put("endTime", day.format(new Date(now + 30 * 86400000L)) + " 23:59:59");
		params.put("useDescription", "每人一张");
		params.put("count", String.valueOf(count));
		final int[] what = new int[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Messages with what 8888 are skipped; any other what is recorded and ends the
				// wait below.
				if (msg.what != 8888) {
					what[0] = msg.what;
				}
			}
		};
		UserApi api = new UserApi(app, app.getUserName(), app.getPassWord());
		if (picture == null) {
			api.makeCouponWithoutPicture(app, params, handler);
		} else {
			api.makeCoupon(app, params, java.util.Collections.singletonList(picture), handler);
		}
		// The wait ends on the first recorded code, which must be 200.
		waitFor("the upload", () -> what[0] != 0);
		assertEquals(200, what[0]);
	}
}
