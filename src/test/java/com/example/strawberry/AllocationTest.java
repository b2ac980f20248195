/*
 * Robolectric tests for the coupon allocation screen. The boss spreads a coupon's count over staff
 * rows with plus and minus dialogs and confirms in a summary dialog; the server's stored
 * allotments are then read back. The tests cover a normal allocation followed by a reload, the
 * screen's check that a row cannot go below what that staff member has already shared, the
 * server's refusal of a total over the coupon count, and the no-staff panel that leads to adding
 * an account.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.strawberry.Vo.ChildAccountVo;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.tools.MD5;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.UserApi;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Allocate a coupon to staff. */
public class AllocationTest extends AppTestBase {
	static final String AMY = "13900000001", BOB = "13900000002";

	/** The allocate button's intent, with the extras the catalogue row passes. */
	Intent allocate() {
		// Takes the first coupon the server lists, which in these tests is the only one created.
		DiscountCouponVo coupon = AppTestBase.<List<DiscountCouponVo>>await(
				cb -> new DiscountCouponApi(app, app.getUserName(), app.getPassWord()).getCoupons(1, 3, 5, cb)).get(0);
		Intent intent = new Intent(app, AllocationCouponActivity.class);
		intent.putExtra("ID", coupon.getCouponId());
		intent.putExtra("AllCount", coupon.getCouponAllCount());
		intent.putExtra("butedCount", coupon.getCouponDistributedCount());
		return intent;
	}

	/** The screen loads in onCreate and again in onResume: wait for both. */
	AllocationCouponActivity open() {
		// Same two-stage wait as the account list: the load in onCreate first, then the reload
		// from onResume.
		ActivityController<AllocationCouponActivity> c = Robolectric.buildActivity(AllocationCouponActivity.class, allocate()).create();
		ListView list = c.get().findViewById(R.id.listView1);
		waitFor("the list", () -> list.getAdapter() != null);
		Object first = list.getAdapter();
		c.start().postCreate(null).resume().visible();
		waitFor("the reload", () -> list.getAdapter() != first);
		return c.get();
	}

	/** Taps + or - on a row and enters the amount in its dialog. */
	static void change(AllocationCouponActivity screen, int row, int button, String amount) {
		ListView list = screen.findViewById(R.id.listView1);
		// A new row from getView with a null convertView is bound to the same adapter data, and
		// the test reads counts back the same way.
		list.getAdapter().getView(row, null, list).findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(amount);
		// Confirming queues the dialog's listener as a message instead of running it at once, so
		// the looper is idled next.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from a message
	}

	ChildAccountVo allotments() {
		// Reads the stored per-staff totals from the server, independent of what the screen shows.
		return AppTestBase.<ChildAccountVo>await(cb -> new UserApi(app, app.getUserName(), app.getPassWord()).getChildAccountsCoupon2("1", cb));
	}

	@Test
	public void allocateAmongStaffThenReload() throws Exception {
		bossLogin();
		addStaff("amy", AMY);
		addStaff("bob", BOB);
		createCoupon("Tea", 10, null);
		AllocationCouponActivity screen = open();
		assertEquals("已分配0张", text(screen.getWindow().getDecorView(), R.id.yifenpei));
		assertEquals("可分配10张", text(screen.getWindow().getDecorView(), R.id.kefenpei));
		// Amy gets +3, and Bob +5 then -1. The rows hold 3 and 4, so this allocation is 7 and 3 of
		// the 10 remain.
		change(screen, 0, R.id.add_layout, "3");
		change(screen, 1, R.id.add_layout, "5");
		change(screen, 1, R.id.sutract_layout, "1");
		ListView list = screen.findViewById(R.id.listView1);
		assertEquals("4", text(list.getAdapter().getView(1, null, list), R.id.this_all_munber));

		click(screen, R.id.allocation_but);
		// The summary dialog shows the totals before anything is sent.
		assertEquals("此次分配7张", text(dialog(), R.id.cicifenpei));
		assertEquals("已分配7张", text(dialog(), R.id.yifenpei));
		assertEquals("可分配3张", text(dialog(), R.id.kefenpei));
		dialog().findViewById(R.id.confirm_button).performClick();
		// After confirm the same dialog is updated with the server's message.
		waitFor("the server's message", () -> "分配成功".equals(text(dialog(), R.id.hint_text)));
		ChildAccountVo held = allotments();
		assertEquals("3", held.getList().get(0).getMyAll());
		assertEquals("4", held.getList().get(1).getMyAll());

		dialog().findViewById(R.id.exchange_fail_ok).performClick();
		// Closing the result dialog reloads the screen, which then shows the stored totals.
		waitFor("the reload", () -> "已分配7张".equals(text(screen.getWindow().getDecorView(), R.id.yifenpei)));
		assertEquals("可分配3张", text(screen.getWindow().getDecorView(), R.id.kefenpei));
	}

	@Test
	public void aRowBelowItsSharedCountOrATotalOverTheCountIsRefused() throws Exception {
		bossLogin();
		addStaff("amy", AMY);
		createCoupon("Tea", 10, null);
		// Amy shares the coupon twice as herself, so 2 is her shared count.
		DiscountCouponApi amy = new DiscountCouponApi(app, "amy", MD5.md5(AMY, 2));
		AppTestBase.<String>await(cb -> amy.shareCoupon("1", cb));
		AppTestBase.<String>await(cb -> amy.shareCoupon("1", cb));
		AllocationCouponActivity screen = open();
		change(screen, 0, R.id.add_layout, "1");
		click(screen, R.id.allocation_but);
		// Amy's row at 1 is below her 2 shared, so the screen refuses before sending and names
		// both numbers.
		assertEquals("给账号amy分配的张数(1)小于已分享的优惠券张数(2),请重新分配", text(dialog(), R.id.hint_text));
		dialog().findViewById(R.id.exchange_fail_ok).performClick();

		// A second +1 raises her row to 2.
		change(screen, 0, R.id.add_layout, "1"); // as many as shared is enough
		click(screen, R.id.allocation_but);
		assertEquals("此次分配2张", text(dialog(), R.id.cicifenpei));
		dialog().findViewById(R.id.confirm_button).performClick();
		waitFor("the server's message", () -> "分配成功".equals(text(dialog(), R.id.hint_text)));
		assertEquals("2", allotments().getList().get(0).getMyAll());

		// +9 takes her to 11 against a count of 10. The summary shows -1 available but still lets
		// confirm through, and the server refuses and keeps her stored 2.
		change(screen, 0, R.id.add_layout, "9");
		click(screen, R.id.allocation_but);
		assertEquals("可分配-1张", text(dialog(), R.id.kefenpei));
		dialog().findViewById(R.id.confirm_button).performClick();
		waitFor("the server's refusal", () -> "分配总数(11)超过优惠券张数(10)".equals(text(dialog(), R.id.hint_text)));
		assertEquals("2", allotments().getList().get(0).getMyAll());
	}

	@Test
	public void withoutStaffTheNoDataPanelOpensAddAccount() throws Exception {
		bossLogin();
		createCoupon("Tea", 10, null);
		// start runs the whole lifecycle in one call, because only the no-data state is checked.
		AllocationCouponActivity screen = start(AllocationCouponActivity.class, allocate());
		View noData = screen.findViewById(R.id.nodata_layout);
		waitFor("the no-data panel", () -> noData.getVisibility() == View.VISIBLE);
		// With no staff, the load reports failure in a dialog and the no-data panel appears.
		assertEquals("获取子账号列表信息失败!", text(dialog(), R.id.hint_text));
		noData.performClick();
		assertEquals(AddAccountActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}
}
