/*
 * Binds a list of DiscountCouponVo coupons to list rows built from item_discount_coupon, filling
 * in the image, name, validity dates and count labels for each position. The constructor reads the
 * application's user info once. getView uses that user's role parent id to decide whether the
 * distributed and shared counts and the allocation button are shown. Tapping the button opens
 * AllocationCouponActivity with the coupon's id, total count and distributed count as extras. A
 * convertView handed back by the list is reused, so the row's views are looked up and rebound on
 * each call.
 */
package com.example.strawberry.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.example.strawberry.AllocationCouponActivity;
import com.example.strawberry.R;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.YhqApplication;
import com.example.strawberry.webservice.Config;

import java.text.SimpleDateFormat;
import java.util.List;

public class DiscountCouponAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<DiscountCouponVo> dataList;
	/**
	 * Turns the start and end strings, once parsed as epoch milliseconds, into year-month-day text
	 * for the validity label.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Context context;
	private YhqApplication application;
	/**
	 * Captured once in the constructor, so every row of one adapter takes the same role branch in
	 * getView.
	 */
	private PersonalInformationVo userInfoVo;

	/**
	 * A holder is made fresh on every getView call and is never stored as a tag, so findViewById
	 * runs for each bind.
	 */
	class MyViewHolder {
		ImageView productImage;
		TextView productName;
		TextView used;
		TextView shareText;
		TextView allocationNumber;
		TextView useTime;
		TextView quantity;
		Button allocation;
	}

	public DiscountCouponAdapter(List<DiscountCouponVo> dataList,
			Context context) {
		this.dataList = dataList;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// The application object must be a YhqApplication, or this cast throws ClassCastException.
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
		// The id is just the position, so it changes whenever items are inserted or removed before
		// this row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = new MyViewHolder();
		// A recycled row keeps its earlier state. Inflating with a null parent means the root's
		// layout_ attributes from XML are not applied.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_discount_coupon, null);
		}
		holder.productImage = (ImageView) convertView
				.findViewById(R.id.imageview_product);
		holder.productName = (TextView) convertView.findViewById(R.id.name);
		holder.useTime = (TextView) convertView.findViewById(R.id.use_time);
		holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
		holder.allocationNumber = (TextView) convertView
				.findViewById(R.id.allocation_number);
		holder.used = (TextView) convertView.findViewById(R.id.used);
		holder.shareText = (TextView) convertView.findViewById(R.id.share_text);
		holder.allocation = (Button) convertView
				.findViewById(R.id.button1);
		// A new listener is attached on each bind. The captured final position makes a recycled
		// row's button act on the coupon it now shows.
		holder.allocation.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AllocationCouponActivity.class);
				intent.putExtra("ID", dataList.get(position).getCouponId());
				intent.putExtra("AllCount", dataList.get(position).getCouponAllCount());
				intent.putExtra("butedCount", dataList.get(position).getCouponDistributedCount());
				context.startActivity(intent);		
			}
		});
		AQuery aq = new AQuery(context);
		// With AQuery this loads base URL + assets path + the coupon's relative photo path,
		// skipping the memory cache, using the file cache and targeting a width of 300 px.
		aq.id(holder.productImage).image(
				Config.BASE_WS_URL + Config.ASSETS
						+ dataList.get(position).getCouponPhotoUrl(),
				false, true, 300, -1);
		Log.e("TEST",Config.BASE_WS_URL + Config.ASSETS + dataList.get(position).getCouponPhotoUrl());
		holder.productName.setText(dataList.get(position).getCouponName());
		// Both times must be present. They are parsed as decimal epoch milliseconds, so a
		// non-numeric string throws NumberFormatException.
		if (dataList.get(position).getCouponStartTime() != null
				&& dataList.get(position).getCouponEndTime() != null) {
			long startMillis = Long.parseLong(dataList.get(position)
					.getCouponStartTime());
			long endMillis = Long.parseLong(dataList.get(position).getCouponEndTime());
			String startDate = sdf.format(startMillis);
			String endDate = sdf.format(endMillis);
			holder.useTime.setText("有效期:" + startDate + "至" + endDate);
		} else {
			// Clears the label so a recycled row does not keep the previous coupon's dates.
			holder.useTime.setText("");
		}
		holder.quantity.setText("总数："
				+ dataList.get(position).getCouponAllCount() + "张");
		// The "0" branch shows the distributed count, the shared count and the allocation button.
		// Other roles reuse the allocationNumber view to show the shared count instead. Because
		// the role is fixed per adapter, visibility set here never has to be undone on recycled
		// rows.
		if (userInfoVo.getRoleParentId().equals("0")) {
			holder.allocationNumber.setText("已分配"
					+ dataList.get(position).getCouponDistributedCount() + "张");
			holder.shareText.setVisibility(View.VISIBLE);
			holder.shareText.setText("已分享"
					+ dataList.get(position).getCouponSharedCount() + "张");
			holder.allocation.setVisibility(View.VISIBLE);
		}else {
			holder.allocationNumber.setText("已分享"
					+ dataList.get(position).getCouponSharedCount() + "张");		
		}
		holder.used.setText("已兑换"
				+ dataList.get(position).getCouponExchangedCount() + "张");
		
		return convertView;
	}
}
