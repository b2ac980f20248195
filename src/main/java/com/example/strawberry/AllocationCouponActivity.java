/*
 * Shows a coupon's child accounts, lets the user type how many coupons each one gets, checks the
 * entries and sends the split to the server. initData loads the accounts for the coupon ID in the
 * intent and fills the list and the totals. The allocate button runs getAllocationNumber, which
 * checks each row and opens a confirm dialog, and confirming calls distributedCoupon with the map
 * that getAllocationNumber stored in ediContent. Results and errors go to one reused hint dialog,
 * and the isLoadData flag decides whether closing it reloads the list.
 */
package com.example.strawberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.AllocationDiscountCouponVo;
import com.example.strawberry.Vo.ChildAccountListVo;
import com.example.strawberry.Vo.ChildAccountVo;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.adapter.AllocationCouponAdapter;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllocationCouponActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton back;
	private ListView listView;
	private AlertDialog dlg;
	private RelativeLayout noData;
	private Button allocationBut;
	private AllocationCouponAdapter adapter;
	private TextView allocatedText, availableText;
	private YhqApplication application;
	private DiscountCouponApi couponApi;
	private UserApi userApi;
	private Gson gson;
	/**
	 * Rows in the same order as the adapter, so index i here matches key i in ediContent.
	 */
	private List<ChildAccountListVo> accountList;
	private AlertDialog allocationDld, hintDld, showDid;
	/**
	 * Row index to entered count, refreshed from the adapter in getAllocationNumber and then read
	 * by distributedCoupon.
	 */
	private HashMap<Integer, String> ediContent;
	/**
	 * Set true after a failed load or a rejected entry; while it is false, pressing OK on the hint
	 * dialog reloads the list.
	 */
	private boolean isLoadData;
	/**
	 * Server totals of distributed and usable coupons, which getAllocationNumber needs; null until
	 * the first load succeeds.
	 */
	private ChildAccountVo childAccountVo;
	private SimpleProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_allocation_coupon);
		// Used here only to parse error bodies into DefaultError in the failure callbacks.
		gson = new GsonBuilder().enableComplexMapKeySerialization()
				.create();
		initView();
		initData();
	}

	private void initView() {
		application = (YhqApplication) getApplicationContext();
		couponApi = new DiscountCouponApi(this, application.getUserName(),
				application.getPassWord());
		accountList = new ArrayList<ChildAccountListVo>();
		ediContent = new HashMap<Integer, String>();
		back = (ImageButton) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.listView1);
		allocationBut = (Button) findViewById(R.id.allocation_but);
		noData = (RelativeLayout) findViewById(R.id.nodata_layout);
		allocatedText = (TextView) findViewById(R.id.yifenpei);
		availableText = (TextView) findViewById(R.id.kefenpei);
		noData.setOnClickListener(this);
		allocationBut.setClickable(false);
		allocationBut.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	/**
	 * Fetches the child accounts for the coupon passed as the "ID" extra; runs from onCreate, from
	 * onResume, and when the hint dialog closes while isLoadData is false.
	 */
	private void initData() {
		noData.setVisibility(View.GONE);
		dialog = new SimpleProgressDialog(this);
		userApi = new UserApi(this, application.getUserName(),
				application.getPassWord());
		userApi.getChildAccountsCoupon2(getIntent()
				.getStringExtra("ID"),
				new YHQAjaxCallback<ChildAccountVo>() {
					@Override
					public void onTimeOut() {
						ToastShow.showToast(AllocationCouponActivity.this,
								"连接超时");
					}

					@Override
					public void onSuccess(ChildAccountVo object,
							AjaxStatus status) {
						Log.e("TEST", object.getList().size() + "");
						// Kept for getAllocationNumber, which reads the distributed and usable
						// totals from it.
						childAccountVo = object;
						// Cleared before the refill so that a reload does not duplicate rows.
						accountList.clear();
						accountList.addAll(object.getList());
						// A new adapter is built on each load, and its entered counts are what
						// getAllocationNumber reads.
						adapter = new AllocationCouponAdapter(
								AllocationCouponActivity.this, object.getList());
						listView.setAdapter(adapter);
						allocationBut.setClickable(true);
						allocatedText.setText("已分配" + childAccountVo.getDistributedCounts()+"张");
						availableText.setText("可分配" + childAccountVo.getAllUseCounts()+"张");
						dialog.dismiss();
					}

					@Override
					public void onPre() {
						dialog.dismiss();
					}

					@Override
					public void onFailure(AjaxStatus status, String error) {
						Log.e("TEST", error);
						dialog.dismiss();
						// Marks the load as failed so that closing the error dialog does not start
						// the same failing request again and again.
						isLoadData = true;
						try {
							Type type = new TypeToken<DefaultError>() {
							}.getType();
							// The error body is parsed as JSON; a parse error or a null result
							// falls into the catch and shows the generic text instead.
							DefaultError defaultError = gson.fromJson(status.getError(),
									type);
							failShowDialog(defaultError.getErrorMessage());
							// Only this exact server message reveals the no-data layout, and
							// tapping that layout opens AddAccountActivity.
							if (defaultError.getErrorMessage().equals("获取子账号列表信息失败!")) {
								noData.setVisibility(View.VISIBLE);
							}
						} catch (Exception e) {
							failShowDialog("连接错误");
						}
					}
				});
	}

	/**
	 * 获得分配数量
	 */
	private int getAllocationNumber() {
		// Cleared first so that an earlier failure does not block this check; any rejected row
		// sets it again.
		isLoadData = false;
		int number = 0;
		if (adapter != null) {
			// 存放编辑框内容
			ediContent = adapter.getAllocatedCounts();
			// Keys are read as 0 to size-1, so the adapter's map must hold one key for each row
			// position, matching the accountList indexes.
			if (ediContent != null && ediContent.size() != 0) {
				for (int i = 0; i < ediContent.size(); i++) {
					String entered = ediContent.get(i);
					String sharedCount = accountList.get(i).getMyCountShared();
					Log.e("选的个数", "" + entered);
					// Blank rows add nothing and skip the check; entries "3", "" and "5" sum to 8.
					if (entered != null && !entered.equals("")) {
						int allotted = Integer.parseInt(entered);
						int shared = Integer.parseInt(sharedCount);
						number = number + allotted;
						// A row may not get fewer coupons than its account has already shared: 2
						// entered against 3 shared shows an error. Each offending row shows its
						// own message in the same reused dialog, so the last one stays on screen.
						if (allotted < shared) {
							String message = "给账号"
									+ accountList.get(i).getUsername()
									+ "分配的张数("+allotted+")小于已分享的优惠券张数("+shared+"),请重新分配";
							failShowDialog(message);
							isLoadData = true;
						}
					}
				}
			}
			// The confirm dialog opens only when no row was rejected.
			if (!isLoadData) {
				// thisRound is this round minus what is already distributed, and remaining is what is
				// left after thisRound. Example: rows 3 and 5 with 6 distributed and 10 usable give
				// number 8, thisRound 2 and remaining 8.
				int thisRound = number
						-Integer.parseInt(childAccountVo.getDistributedCounts());
				int remaining = Integer.parseInt(childAccountVo.getAllUseCounts())-thisRound;
				// Passes this round, the new total and what is left, in the order that ShowDialog
				// labels them.
				ShowDialog(String.valueOf(thisRound), String.valueOf(number),String.valueOf(remaining));
			}

		}
		return number;
	}

	/**
	 * 优惠券分配
	 */
	private void distributedCoupon() {
		// Builds one entry per row from the map saved by getAllocationNumber, so that method must
		// run first; blank entries are sent as they are, each paired with its row's user ID.
		List<AllocationDiscountCouponVo> dataList = new ArrayList<AllocationDiscountCouponVo>();
		if (ediContent.size() > 0) {
			for (int i = 0; i <ediContent.size(); i++) {
				AllocationDiscountCouponVo vo = new AllocationDiscountCouponVo();
				vo.setSize(ediContent.get(i));
				vo.setUserId(accountList.get(i).getUserId());
				dataList.add(vo);
			}
		}
		Log.e("TEST", "选择的长度" + dataList.size());
		// No request is made when the map is empty.
		if (dataList.size() > 0) {
			String couponId = getIntent().getStringExtra("ID");
			Log.e("TEST", "ID"+couponId);
			couponApi.distributedCoupon(couponId, dataList,
					new YHQAjaxCallback<Object>() {
						@Override
						public void onTimeOut() {
							ToastShow.showToast(AllocationCouponActivity.this,
									"连接超时");
						}

						@Override
						public void onSuccess(Object object, AjaxStatus status) {
							
							// Shows the server's reply in the hint dialog; isLoadData is still
							// false from the check, so its OK button reloads the list with the new
							// totals.
							failShowDialog(object.toString());
						}

						@Override
						public void onPre() {

						}

						@Override
						public void onFailure(AjaxStatus status, String error) {
							Log.e("TEST", error);
							try {
								Type type = new TypeToken<DefaultError>() {
								}.getType();
								DefaultError defaultError = gson.fromJson(
										status.getError(), type);
								failShowDialog(defaultError.getErrorMessage());
							} catch (Exception e) {
								// Also reached when the error body is not valid JSON or has no
								// message.
								failShowDialog("连接错误");
							}
						}
					});
		}
	}

	/**
	 * 弹出窗
	 * 
	 * @param allocationNumber
	 */
	private void showDialogt(int allocationNumber, int sy) {
		if (dlg == null) {
			dlg = new AlertDialog.Builder(this).create();
		}
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.allocation_dialog);
		Button cancel = (Button) dlg.findViewById(R.id.not_exchange_but);
		Button confirm = (Button) dlg.findViewById(R.id.dialog_exchenge_but);
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);
		TextView zongliang = (TextView) dlg.findViewById(R.id.zonglaing);
		TextView yifenpei = (TextView) dlg.findViewById(R.id.yifa);
		TextView cicifenpei = (TextView) dlg.findViewById(R.id.cici);
		TextView shengyu = (TextView) dlg.findViewById(R.id.shengyu);
		zongliang.setText("总量：" + getIntent().getStringExtra("AllCount")+"张");
		yifenpei.setText("已分配：" + getIntent().getStringExtra("butedCount")+"张");
		cicifenpei.setText("此次分配：" + String.valueOf(allocationNumber)+"张");
		shengyu.setText("剩余：" +String.valueOf(sy)+"张");

	}

	/**
	 * 提示弹出窗
	 */
	private void failShowDialog(String hint) {
		// One dialog instance serves every hint, so a new message replaces the old one.
		if (hintDld == null) {
			hintDld = new AlertDialog.Builder(this).create();
		}
		// show() comes before setContentView because the AlertDialog builds its own layout when
		// first shown, and setting the content afterwards replaces it.
		hintDld.show();
		Window window = hintDld.getWindow();
		window.setContentView(R.layout.exchange_fail_dialog_);
		Button cancel = (Button) hintDld.findViewById(R.id.exchange_fail_ok);
		TextView hintText = (TextView) hintDld.findViewById(R.id.hint_text);
		cancel.setOnClickListener(this);
		hintText.setText(hint);
	}

	/**
	 * 分配确认弹出窗
	 */
	private void ShowDialog(String thisAllocation, String all,String allocation) {
		// Labels in order: this round, the total after allocation, and what is still available;
		// both buttons are handled in onClick.
		if (showDid == null) {
			showDid = new AlertDialog.Builder(this).create();
		}
		showDid.show();
		Window window = showDid.getWindow();
		window.setContentView(R.layout.dialog_allocation_coupon);
		TextView cici = (TextView) showDid.findViewById(R.id.cicifenpei);
		TextView yi = (TextView) showDid.findViewById(R.id.yifenpei);
		TextView ke = (TextView) showDid.findViewById(R.id.kefenpei);
		cici.setText("此次分配"+thisAllocation+"张");
		yi.setText("已分配"+all+"张");
		ke.setText("可分配"+allocation+"张");
		Button cancel = (Button) showDid.findViewById(R.id.cancel_button);
		Button confirm = (Button) showDid.findViewById(R.id.confirm_button);
		cancel.setOnClickListener(this);
		confirm.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// One handler serves the screen's buttons and the buttons of the reused dialogs, told
		// apart by view ID.
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.allocation_but:
			getAllocationNumber();
			break;
		case R.id.nodata_layout:
			Log.e("test", "进来了！！！！！！！！！！！！！");
			Intent intent = new Intent(this, AddAccountActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_left_out);
			break;
		case R.id.exchange_fail_ok:
			hintDld.dismiss();
			Log.e("TEST", "ttttttttttttttttttttttttt");
			dialog.dismiss();
			// Reloads after a server reply, but not after a failed load or a rejected entry.
			if (!isLoadData) {
				this.initData();
			}
			break;
		case R.id.cancel_button:
			showDid.dismiss();
			break;
		case R.id.confirm_button:
			Log.e("TEST", "进来了");
			// Sends the allocation before closing the confirm dialog.
			distributedCoupon();
			showDid.dismiss();
			break;
		}
	}

	/**
	 * 添加优惠券输入框
	 */
	private void showAddCouponDialog() {
		if (allocationDld == null) {
			allocationDld = new AlertDialog.Builder(this).create();
		}
		allocationDld.show();
		allocationDld.setContentView(R.layout.alloction_coupon_dialog);
		TextView titleText = (TextView) allocationDld.findViewById(R.id.top_text);
		titleText.setText("此次添加优惠券");
		EditText editText = (EditText) allocationDld
				.findViewById(R.id.hint_edi);
		Button cancel = (Button) allocationDld.findViewById(R.id.not_exchange_but);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allocationDld.dismiss();
			}
		});
		Button confirm = (Button) allocationDld.findViewById(R.id.dialog_exchenge_but);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate and on return from AddAccountActivity, so the
		// list is fetched again each time the screen comes back.
		super.onResume();
		Log.e("TEST", "回调成功");
		 initData();
	}

}
