/*
 * Drives the coupon catalogue, search and dustbin screens under Robolectric against the test
 * server that AppTestBase provides. The tests check which coupon names each XListView shows as
 * pages load, tabs switch and rows are acted on. The static helpers read and drive a list, and
 * EditCouponTest calls them too. The instance helpers query the server directly through
 * DiscountCouponApi with the app's stored credentials, so they only work after a login. Each test
 * logs in, creates coupons, starts an activity and then waits on the rows, because every load is
 * asynchronous.
 */
package com.example.strawberry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.tools.ComparatorNumber;
import com.example.strawberry.tools.ComparatorTime;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Coupon catalogue, search, coupon dustbin. */
public class CatalogueTest extends AppTestBase {

	/** The coupon names the list holds, without its header and footer rows. */
	static List<String> rows(XListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// The loop skips header positions at the front and footer positions at the end. For
		// example, with one header, three coupons and one footer the count is 5 and i runs from 1
		// to 3. Every remaining item is cast to DiscountCouponVo.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((DiscountCouponVo) adapter.getItem(i)).getCouponName());
		}
		return names;
	}

	static void waitRows(XListView list, String... names) {
		// Polls until the shown names equal the given ones exactly and in order, so "B", "D", "C"
		// does not match "B", "C", "D". The label names the expected rows for the failure message.
		waitFor("rows " + Arrays.toString(names), () -> rows(list).equals(Arrays.asList(names)));
	}

	/** The view of the n-th coupon row, as laid out on screen. */
	static View row(XListView list, int n) {
		// Runs pending main-looper work such as layout before children are read, so getChildAt
		// does not see stale or absent rows.
		shadowOf(Looper.getMainLooper()).idle();
		// Children cover only the laid-out window, so the adapter position (headers plus n) is
		// shifted by the first visible position. For example, one header, n = 1 and first visible
		// 0 give child 2. A row outside the window yields null.
		return list.getChildAt(list.getHeaderViewsCount() + n - list.getFirstVisiblePosition());
	}

	/** Taps the footer ("查看更多"). */
	static void loadMore(XListView list) {
		ListAdapter adapter = list.getAdapter();
		// Reaches the footer through the adapter's last position rather than through the children
		// on screen, then clicks the view it returns.
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
	}

	/** Drags the list down from its top and lets go. */
	static void pull(XListView list) {
		// A 600-pixel downward drag from the top, released at 20 ms. The events go straight to the
		// list's onTouchEvent without touch dispatch, and the test relies on the list starting a
		// refresh on release.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 600, 0));
	}

	static void confirm() {
		// Delete and restore buttons first open a dialog, and this clicks its confirm button.
		// ExchangeTest uses the same button id for its confirm dialog.
		dialog().findViewById(R.id.dialog_exchenge_but).performClick();
	}

	DiscountCouponApi api() {
		// Builds a new client per call from the app's current user name and password, so it acts
		// as whoever logged in last.
		return new DiscountCouponApi(app, app.getUserName(), app.getPassWord());
	}

	String idOf(String title) {
		// Reads page 1 with up to 100 coupons and returns the id of the first coupon whose name
		// matches exactly. If none matches it throws AssertionError, so titles must be unique
		// within those 100.
		for (DiscountCouponVo c : AppTestBase.<List<DiscountCouponVo>>await(cb -> api().getCoupons(1, 100, 0, cb))) {
			if (c.getCouponName().equals(title)) {
				return c.getCouponId();
			}
		}
		throw new AssertionError("no coupon " + title);
	}

	List<String> dustbin() {
		List<String> names = new ArrayList<String>();
		// Same page and size as idOf, but reads the dustbin and keeps the server's order.
		for (DiscountCouponVo c : AppTestBase.<List<DiscountCouponVo>>await(cb -> api().getCouponDustbin(1, 100, 0, cb))) {
			names.add(c.getCouponName());
		}
		return names;
	}

	static void assertDetails(Intent intent, String id, String title) {
		// Opening a row must start DetailsActivity with the coupon's id and title under "ID" and
		// "TATLE", an empty "PATH" and "0" for "isOpen".
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("ID"));
		assertEquals(title, intent.getStringExtra("TATLE"));
		assertEquals("", intent.getStringExtra("PATH"));
		assertEquals("0", intent.getStringExtra("isOpen"));
	}

	@Test
	public void catalogueSortsPagesRefreshesAndOpensDetails() throws Exception {
		// Counts are A 50, B 10, C 30 and D 20, created in that order, so D is the newest.
		Intent home = bossLogin();
		createCoupon("A", 50, null);
		createCoupon("B", 10, null);
		createCoupon("C", 30, null);
		createCoupon("D", 20, null);
		String b = idOf("B");
		// Sharing B once puts it at the head of the hot tab. The other coupons follow newest
		// first.
		AppTestBase.<String>await(cb -> api().shareCoupon(b, cb)); // B is the hottest
		NewMainActivity main = start(NewMainActivity.class, home);
		click(main, R.id.catalogue);
		DiscountCouponActivity catalogue = start(DiscountCouponActivity.class, nextStarted(main));
		XListView list = (XListView) catalogue.findViewById(R.id.listView);
		// Pages hold three rows, so the first page is B, D, C and A arrives with the next load.
		waitRows(list, "B", "D", "C");
		loadMore(list);
		waitRows(list, "B", "D", "C", "A");
		loadMore(list);
		// A third load finds nothing more and shows only the end-of-list toast.
		waitFor("the end", () -> "已经到底啦~ 亲！".equals(ShadowToast.getTextOfLatestToast()));

		click(catalogue, R.id.number_layout);
		// The count tab sorts by count, highest first: A 50, C 30, D 20. B 10 would come on page
		// 2.
		waitRows(list, "A", "C", "D");
		click(catalogue, R.id.time_layout);
		// The time tab sorts newest first, so A, the oldest, is left off page 1.
		waitRows(list, "D", "C", "B");
		click(catalogue, R.id.hot_layout);
		waitRows(list, "B", "D", "C");
		// Clicking the tab already shown reuses its cached rows, so the check needs no wait. Its
		// page counter survives as well: the next load appends A instead of repeating page 1.
		click(catalogue, R.id.hot_layout); // the tab shown: its cached rows
		assertEquals(Arrays.asList("B", "D", "C"), rows(list));
		loadMore(list);
		waitFor("the next page", () -> rows(list).size() > 3);
		assertEquals(Arrays.asList("B", "D", "C", "A"), rows(list));

		createCoupon("E", 5, null);
		pull(list);
		// The pull reloads page 1. B stays first because of its share, the new E is next as the
		// newest, then D. C drops to page 2.
		waitRows(list, "B", "E", "D");
		// Position 1 because the header occupies position 0, so this opens B, the first coupon.
		list.performItemClick(row(list, 0), 1, 0);
		assertDetails(nextStarted(catalogue), b, "B");
	}

	/** The tabs' orders: 数量 most first, 最新 newest first (as the server sorts 9 and 5). */
	@Test
	public void comparatorsPutMoreAndNewerFirst() {
		// Counts and start times arrive as JSON strings. Sorted as text, "9" would beat "100".
		// ComparatorNumber instead yields B (100), C (10), A (9), so the counts are compared as
		// numbers. ComparatorTime yields C, A, B, the largest timestamp first.
		List<DiscountCouponVo> coupons = new Gson().fromJson("[{couponName:'A',couponAllCount:'9',couponStartTime:'1600000000000'},"
				+ "{couponName:'B',couponAllCount:'100',couponStartTime:'1500000000000'},"
				+ "{couponName:'C',couponAllCount:'10',couponStartTime:'1700000000000'}]",
				new TypeToken<List<DiscountCouponVo>>() {}.getType());
		List<String> names = new ArrayList<String>();
		Collections.sort(coupons, new ComparatorNumber());
		coupons.forEach(c -> names.add(c.getCouponName()));
		Collections.sort(coupons, new ComparatorTime());
		coupons.forEach(c -> names.add(c.getCouponName()));
		assertEquals(Arrays.asList("B", "C", "A", "C", "A", "B"), names);
	}

	@Test
	public void aTabChosenWhileAnotherSortLoadsKeepsItsOwnPages() throws Exception {
		bossLogin();
		createCoupon("A", 40, null);
		createCoupon("B", 30, null);
		createCoupon("C", 20, null);
		createCoupon("D", 10, null);
		DiscountCouponActivity catalogue;
		// Holding the server's monitor keeps it from answering while the activity starts and the
		// count tab is chosen. The hot tab's first request is therefore still pending at the
		// switch. The waits below check that its late answer neither replaces the count tab's rows
		// nor moves its page counter.
		synchronized (server) { // holds the server's answers (it handles one request at a time)
			catalogue = start(DiscountCouponActivity.class, new Intent());
			click(catalogue, R.id.number_layout); // the hot sort's first page is not in yet
		}
		XListView list = (XListView) catalogue.findViewById(R.id.listView);
		// Count order is A 40, B 30, C 20, and D follows on page 2.
		waitRows(list, "A", "B", "C");
		loadMore(list);
		waitRows(list, "A", "B", "C", "D");
	}

	@Test
	public void bossRowsAllocateEditAndStop() throws Exception {
		bossLogin();
		createCoupon("A", 10, null);
		createCoupon("B", 20, null);
		DiscountCouponActivity catalogue = start(DiscountCouponActivity.class, new Intent());
		XListView list = (XListView) catalogue.findViewById(R.id.listView);
		// With no shares, the hot tab shows the newer B first. Row 1 below is therefore A.
		waitRows(list, "B", "A");
		String a = idOf("A");

		row(list, 1).findViewById(R.id.allocation_layout).performClick();
		Intent allocate = nextStarted(catalogue);
		assertEquals(AllocationCouponActivity.class.getName(), allocate.getComponent().getClassName());
		assertEquals(a, allocate.getStringExtra("ID"));
		// "AllCount" carries A's count of 10, and "butedCount" is "0" because none of A has been
		// handed out.
		assertEquals("10", allocate.getStringExtra("AllCount"));
		assertEquals("0", allocate.getStringExtra("butedCount"));
		row(list, 1).findViewById(R.id.redact_layout).performClick();
		Intent edit = nextStarted(catalogue);
		assertEquals(EditCouponActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(a, edit.getStringExtra("couponId"));
		click(catalogue, R.id.history_but);
		assertEquals(HistoryCouponActivity.class.getName(), nextStarted(catalogue).getComponent().getClassName());

		row(list, 1).findViewById(R.id.delete_layout).performClick();
		confirm();
		// Confirming the delete takes A off the catalogue list and puts it in the dustbin.
		waitRows(list, "B");
		assertEquals(Arrays.asList("A"), dustbin());

		click(catalogue, R.id.search_but);
		assertEquals(SearchActivity.class.getName(), nextStarted(catalogue).getComponent().getClassName());
	}

	@Test
	public void staffSeeNeitherHistoryNorBossRow() throws Exception {
		bossLogin();
		createCoupon("A", 10, null);
		addStaff("amy", "13900000002");
		login("amy", "13900000002");
		DiscountCouponActivity catalogue = start(DiscountCouponActivity.class, new Intent());
		XListView list = (XListView) catalogue.findViewById(R.id.listView);
		waitRows(list, "A");
		// A staff login hides the history button and each row's boss controls.
		assertEquals(View.GONE, catalogue.findViewById(R.id.history_but).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.boss_layout).getVisibility());
	}

	@Test
	public void searchListsMatchesPagedAndOpensDetails() throws Exception {
		bossLogin();
		for (int i = 1; i <= 4; i++) {
			createCoupon("Berry " + i, 10, null);
		}
		createCoupon("Melon", 10, null);
		SearchActivity search = start(SearchActivity.class, new Intent());
		XListView list = (XListView) search.findViewById(R.id.listView);
		Dialog before = ShadowDialog.getLatestDialog();
		click(search, R.id.search_but);
		// An empty query only toasts: no request is sent, so the latest dialog stays the same
		// object.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog()); // no request: no progress dialog shown

		type(search, R.id.search_edi, "Kiwi");
		click(search, R.id.search_but);
		waitFor("no match", () -> "没有找到相关优惠券".equals(ShadowToast.getTextOfLatestToast()));
		type(search, R.id.search_edi, "Berry");
		click(search, R.id.search_but);
		// Matches come newest first, three per page, and Melon never appears.
		waitRows(list, "Berry 4", "Berry 3", "Berry 2");
		loadMore(list);
		waitRows(list, "Berry 4", "Berry 3", "Berry 2", "Berry 1");
		list.performItemClick(row(list, 0), 1, 0);
		assertDetails(nextStarted(search), idOf("Berry 4"), "Berry 4");
	}

	@Test
	public void dustbinRestoresAndDeletes() throws Exception {
		bossLogin();
		for (String title : new String[] { "A", "B", "C", "D", "E" }) {
			createCoupon(title, 10, null);
		}
		for (String title : new String[] { "A", "B", "C", "D" }) {
			String id = idOf(title);
			// State "1" moves the coupon to the dustbin, as the dustbin list below shows. Only E
			// stays active.
			AppTestBase.<String>await(cb -> api().changeCouponState(id, "1", cb));
		}
		// Built through a controller so the catalogue can be paused and resumed later.
		ActivityController<DiscountCouponActivity> catalogue = Robolectric.buildActivity(DiscountCouponActivity.class).setup();
		XListView active = (XListView) catalogue.get().findViewById(R.id.listView);
		waitRows(active, "E");
		click(catalogue.get(), R.id.history_but);
		HistoryCouponActivity history = start(HistoryCouponActivity.class, nextStarted(catalogue.get()));
		XListView list = (XListView) history.findViewById(R.id.listView);
		waitRows(list, "D", "C", "B");
		loadMore(list);
		waitRows(list, "D", "C", "B", "A");

		// In a dustbin row the allocation button restores the coupon after confirmation.
		row(list, 0).findViewById(R.id.allocation_layout).performClick(); // restore D
		confirm();
		waitRows(list, "C", "B", "A");
		// The restore sets the app's share flag. The catalogue checks it on resume, reloads and
		// shows D again.
		assertTrue(app.isShare());
		catalogue.pause().resume(); // back on the catalogue
		waitRows(active, "E", "D");

		// Row 0 is now C. Deleting it from the dustbin removes it from the server as well.
		row(list, 0).findViewById(R.id.delete_layout).performClick(); // delete C
		confirm();
		waitRows(list, "B", "A");
		assertEquals(Arrays.asList("B", "A"), dustbin());
	}

	@Test
	public void dustbinRefreshAndPagingRecoverFromALostConnection() throws Exception {
		bossLogin();
		for (String title : new String[] { "A", "B", "C", "D" }) {
			createCoupon(title, 10, null);
			String id = idOf(title);
			AppTestBase.<String>await(cb -> api().changeCouponState(id, "1", cb));
		}
		ActivityController<HistoryCouponActivity> history = Robolectric.buildActivity(HistoryCouponActivity.class).setup();
		XListView list = (XListView) history.get().findViewById(R.id.listView);
		waitRows(list, "D", "C", "B");
		server.stop();
		loadMore(list);
		// With the server stopped, the load times out and the rows stay as they were. After the
		// restart, the next load still asks for page 2 and appends A.
		waitFor("the timeout", () -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		loadMore(list);
		waitRows(list, "D", "C", "B", "A");
		server.stop();
		// Clears the earlier timeout toast so the wait below cannot pass on it.
		ShadowToast.reset();
		pull(list);
		waitFor("the timeout", () -> "连接超时".equals(ShadowToast.getTextOfLatestToast()));
		// The list header's first child is the pull-down area. Its height must return to 0 after
		// the failed refresh.
		View header = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		assertEquals(0, header.getLayoutParams().height); // folded away, not left refreshing
		server.start();
		loadMore(list); // goes on after the rows shown, not from page 1 again
		// The failed refresh left the page counter where it was, so this load asks past A and gets
		// only the dustbin's end toast. If the counter had reset to page 1, the rows would change.
		waitFor("the end", () -> "亲！到底了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("D", "C", "B", "A"), rows(list));
	}
}
