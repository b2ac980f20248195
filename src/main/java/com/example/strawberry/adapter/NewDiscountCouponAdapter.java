/*
 * Binds current coupons to item_new_discount_coupon rows, each offering allocate, disable and edit
 * actions. The allocation layout and the allocation button both start AllocationCouponActivity
 * with the same three extras. The edit layout opens EditCouponActivity with the couponId. Each of
 * these casts the context to Activity to apply a slide animation, so the adapter needs an Activity
 * context. Disabling goes through a reused confirmation dialog, then calls
 * DiscountCouponApi.changeCouponState with state "1". Users whose role parent id is not "0" get
 * the boss layout hidden. updataData copies the incoming list, and addMoreData appends to that
 * copy.
 */
package com.example.strawberry.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.AllocationCouponActivity;
import com.example.strawberry.EditCouponActivity;
import com.example.strawberry.R;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.YhqApplication;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewDiscountCouponAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	public List<DiscountCouponVo> dataList;
	/**
	 * Maps a position to the last row view bound for it. A later bind for the same position
	 * replaces the earlier entry. Within this adapter the map is only ever written.
	 */
	private HashMap<Integer, View> lmap = new HashMap<Integer, View>();

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Context context;
	AlertDialog dlg = null;
	private AlertDialog dla;
	private YhqApplication application;
	private PersonalInformationVo userInfoVo;
	/**
	 * Creation time in epoch milliseconds, used as the cutoff for the past-due icon.
	 */
	private Long date;

	class MyViewHolder {
		ImageView productImage;
		TextView productName;
		TextView used;
		TextView shareText;
		TextView allocationNumber;
		TextView useTime;
		TextView quantity;
		Button allocation;
		LinearLayout allocationLayout;
		LinearLayout deleteLayout;
		LinearLayout bossLayout;
		LinearLayout redactLayout;
		TextView textView1;
		ImageView pastDue;
	}

	public NewDiscountCouponAdapter(List<DiscountCouponVo> dataList,
			Context context) {
		this.dataList = dataList;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		date = (new Date()).getTime();
		application = (YhqApplication) context.getApplicationContext();
		userInfoVo = application.getUserInfoVo();

	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = new MyViewHolder();

		// A fresh row is inflated on every call, so visibility changes such as the past-due icon
		// or the hidden boss layout start from layout defaults for each coupon.
		convertView = layoutInflater.inflate(
				R.layout.item_new_discount_coupon, null);
		holder.productImage = (ImageView) convertView
				.findViewById(R.id.imageview_product);
		holder.productName = (TextView) convertView.findViewById(R.id.name);
		holder.useTime = (TextView) convertView.findViewById(R.id.use_time);
		holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
		holder.allocationNumber = (TextView) convertView
				.findViewById(R.id.allocation_number);
		holder.used = (TextView) convertView.findViewById(R.id.used);
		holder.shareText = (TextView) convertView.findViewById(R.id.share_text);
		holder.allocation = (Button) convertView.findViewById(R.id.button1);
		holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
		holder.allocationLayout = (LinearLayout) convertView
				.findViewById(R.id.allocation_layout);
		holder.deleteLayout = (LinearLayout) convertView
				.findViewById(R.id.delete_layout);
		holder.bossLayout = (LinearLayout) convertView
				.findViewById(R.id.boss_layout);
		holder.redactLayout = (LinearLayout) convertView
				.findViewById(R.id.redact_layout);
		holder.pastDue = (ImageView) convertView
				.findViewById(R.id.past_due_icom);

		holder.allocationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						AllocationCouponActivity.class);
				intent.putExtra("ID", dataList.get(position).getCouponId());
				intent.putExtra("AllCount", dataList.get(position)
						.getCouponAllCount());
				intent.putExtra("butedCount", dataList.get(position)
						.getCouponDistributedCount());
				// The cast throws ClassCastException if the adapter was built with a non-Activity
				// context.
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});

		// 停用
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(dataList.get(position).getCouponId());
			}
		});
		// 修改
		holder.redactLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditCouponActivity.class);
				intent.putExtra("couponId", dataList.get(position).getCouponId());
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});

		holder.allocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						AllocationCouponActivity.class);
				intent.putExtra("ID", dataList.get(position).getCouponId());
				intent.putExtra("AllCount", dataList.get(position)
						.getCouponAllCount());
				intent.putExtra("butedCount", dataList.get(position)
						.getCouponDistributedCount());
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(
						R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
		// A null photo url throws NullPointerException here. An empty string sets the default
		// drawable as the background.
		if (dataList.get(position).getCouponPhotoUrl().equals("")) {
			holder.productImage.setBackgroundResource(R.drawable.moren_icom);
		} else {
			// FIT_XY is set only when a remote image is loaded, stretching it to the view's bounds
			// whatever its aspect ratio.
			holder.productImage.setScaleType(ImageView.ScaleType.FIT_XY);
			AQuery aq = new AQuery(context);
			aq.id(holder.productImage).image(
					Config.BASE_WS_URL + Config.ASSETS
							+ dataList.get(position).getCouponPhotoUrl(), false,
					true, 300, -1);
			Log.e("TEST",
					Config.BASE_WS_URL + Config.ASSETS
							+ dataList.get(position).getCouponPhotoUrl());
		}
		holder.productName.setText(dataList.get(position).getCouponName());
		if (dataList.get(position).getCouponStartTime() != null
				&& dataList.get(position).getCouponEndTime() != null) {
			long startMillis = Long.parseLong(dataList.get(position)
					.getCouponStartTime());
			long endMillis = Long
					.parseLong(dataList.get(position).getCouponEndTime());
			String startDate = sdf.format(startMillis);
			String endDate = sdf.format(endMillis);
			holder.useTime.setText("有效期:" + startDate + "至" + endDate);
			// Marks the coupon past due when its end time is strictly earlier than the adapter's
			// creation time.
			if (date > endMillis) {
				holder.pastDue.setVisibility(View.VISIBLE);
			}
		}
		holder.quantity.setText("总张数："
				+ dataList.get(position).getCouponAllCount() + "张");
		holder.shareText.setText("已分享"
				+ dataList.get(position).getCouponSharedCount() + "张");
		holder.used.setText("已兑换"
				+ dataList.get(position).getCouponExchangedCount() + "张");
		// Only role parent id "0" fills in the distributed count. For other roles the whole boss
		// layout is set to GONE, which also removes the space it takes.
		if (userInfoVo.getRoleParentId().equals("0")) {
			holder.allocationNumber.setText(dataList.get(position)
					.getCouponDistributedCount());
		} else {
			holder.bossLayout.setVisibility(View.GONE);
		}
		lmap.put(position, convertView);		
		// The holder is stored as the tag, but getView never reads it back because it always
		// inflates a new row.
		convertView.setTag(holder);
		return convertView;
	}

	// 刷新 数据
	public void updataData(List<DiscountCouponVo> dataList) {
		// 保留自己的副本: 传入的可能是页面的缓存列表, 加载更多时不能把新数据加两遍
		this.dataList = new ArrayList<DiscountCouponVo>(dataList);
		notifyDataSetChanged();
	}

	// 添加数据
	public void addMoreData(List<DiscountCouponVo> dataList) {
		// Appends to the copy made by updataData, or to the constructor's list, which is not
		// copied, if updataData has not run yet.
		this.dataList.addAll(dataList);
		Log.e("------------------->", this.dataList.size() + "");
		notifyDataSetChanged();
	}

	private void disableCoupon(String couponId) {
		// A new client is built on each disable, using the credentials the application holds at
		// that moment.
		DiscountCouponApi api = new DiscountCouponApi(context, application
				.getUserName(), application.getPassWord());
		// Requests state "1" for the coupon; the callback below reports the outcome.
		api.changeCouponState(couponId, "1", new YHQAjaxCallback<String>() {
			@Override
			public void onPre() {

			}

			@Override
			public void onTimeOut() {
				// A timeout only shows a toast; nothing is retried.
				ToastShow.showToast(context, "连接超时");
			}

			// Success broadcasts action "dalete" with data=true so a listening screen can reload.
			// Failure and timeout show a toast.
			@Override
			public void onSuccess(String object, AjaxStatus status) {
				Intent intent = new Intent();
				intent.putExtra("data", true);
				intent.setAction("dalete");
				context.sendBroadcast(intent);
				Log.e("停用成功", "广播已发出");

			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				ToastShow.showToast(context, "停用失败");
			}

		});
	}

	/**
	 * The single dialog is reused. Its content and both button listeners are set again after each
	 * show(), so confirm acts on this call's couponId.
	 */
	private void showDialog(final String couponId) {
		if (dlg == null) {
			dlg = new AlertDialog.Builder(context).create();
		}
		dlg.show();
		dlg.getWindow().setContentView(R.layout.exchange_dialog);
		TextView hintText = (TextView) dlg.findViewById(R.id.hintText);
		hintText.setText("是否需要停用");
		Button butNot = (Button) dlg.findViewById(R.id.not_exchange_but);
		butNot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Button butExchenge = (Button) dlg
				.findViewById(R.id.dialog_exchenge_but);
		butExchenge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts the disable request and closes the dialog without waiting; the outcome
				// arrives through the callback.
				disableCoupon(couponId);

				dlg.dismiss();
			}
		});
	}
}
