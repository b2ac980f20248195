/*
 * Lists historical coupons from item_history_coupon and offers restore and delete actions on each
 * row. Rows whose end time is earlier than the moment the adapter was created get a past-due icon.
 * Both actions go through one reused AlertDialog built in showDialog. Its confirm button calls
 * DiscountCouponApi to delete the coupon, or calls changeCouponState with "0" to restore it.
 * Results are not applied to the list here. On success a broadcast with action "daletecuopon" or
 * "cuoponState" and boolean extra data=true is sent; on failure a toast is shown. The list lives
 * in a static field, so all instances share it.
 */
package com.example.strawberry.adapter;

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
import com.example.strawberry.R;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.PersonalInformationVo;
import com.example.strawberry.YhqApplication;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.webservice.Config;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryCouponAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * Static: the constructor and updataData overwrite it for every instance. Click listeners read
	 * it at click time, so after a swap a click uses whatever item is now at that position.
	 */
	public static List<DiscountCouponVo> dataList;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Context context;
	AlertDialog dlg = null;
    private AlertDialog dla;
	private YhqApplication application;
	DiscountCouponApi api;
	private PersonalInformationVo userInfoVo;
	/**
	 * Taken once at construction. The past-due check compares against this moment, not against the
	 * time of each bind.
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
		TextView textView1;
		ImageView pastDue;
		LinearLayout allocationLayout;
		LinearLayout deleteLayout;
	}

	public HistoryCouponAdapter(List<DiscountCouponVo> dataList,
			Context context) {
		this.dataList = dataList;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		date= (new Date()).getTime();
		application = (YhqApplication) context.getApplicationContext();
		// One API client is built with the stored user name and password and reused by both the
		// delete and restore requests.
		api = new DiscountCouponApi(context, application.getUserName(),
				application.getPassWord());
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

		// Always inflates a fresh row and ignores convertView. Each row therefore starts from the
		// layout's defaults, and the past-due icon, which is only ever set to VISIBLE, cannot
		// carry over from another coupon.
		convertView = layoutInflater.inflate(R.layout.item_history_coupon, null);
		holder.productImage = (ImageView) convertView
				.findViewById(R.id.imageview_product);
		holder.productName = (TextView) convertView.findViewById(R.id.name);
		holder.useTime = (TextView) convertView.findViewById(R.id.use_time);
		holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
		holder.allocationNumber = (TextView) convertView
				.findViewById(R.id.allocation_number);
		holder.used = (TextView) convertView.findViewById(R.id.used);
		holder.shareText = (TextView) convertView.findViewById(R.id.share_text);
		holder.textView1 = (TextView) convertView.findViewById(R.id.textView1);
		holder.allocationLayout = (LinearLayout) convertView
				.findViewById(R.id.allocation_layout);
		holder.deleteLayout = (LinearLayout) convertView
				.findViewById(R.id.delete_layout);
		holder.pastDue = (ImageView) convertView.findViewById(R.id.past_due_icom);
		//恢复
		holder.allocationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 2 selects the restore path; showDialog sends any type other than 1 to
				// changeCouponState.
				showDialog(dataList.get(position).getCouponId(), "是否需要恢复",2);
			}
		});

		//删除
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(dataList.get(position).getCouponId(), "是否需要删除",1);
			}
		});
        
		Log.e("TEST**********************", dataList.get(position).getCouponPhotoUrl());
		// A null photo url throws NullPointerException on the log call above or on this equals
		// check. An empty string shows the default drawable instead of loading a remote image.
		if (dataList.get(position).getCouponPhotoUrl().equals("")) {
			holder.productImage.setBackgroundResource(R.drawable.moren_icom);
		} else {
			AQuery aq = new AQuery(context);
			aq.id(holder.productImage).image(
					Config.BASE_WS_URL + Config.ASSETS
							+ dataList.get(position).getCouponPhotoUrl(), false,
					true, 300, -1);
			Log.e("TEST",Config.BASE_WS_URL + Config.ASSETS + dataList.get(position).getCouponPhotoUrl());
		}

		holder.productName.setText(dataList.get(position).getCouponName());
		// If either time is missing, the validity label and the past-due icon stay at their layout
		// defaults.
		if (dataList.get(position).getCouponStartTime() != null
				&& dataList.get(position).getCouponEndTime() != null) {			
			long startMillis = Long.parseLong(dataList.get(position)
					.getCouponStartTime());
			long endMillis = Long.parseLong(dataList.get(position).getCouponEndTime());
			String startDate = sdf.format(startMillis);
			String endDate = sdf.format(endMillis);
			holder.useTime.setText("有效期:" + startDate + "至" + endDate);
			// Strictly earlier only. For example, end 1000 and creation time 2000 shows the icon,
			// while an end equal to the creation time does not.
			if (date>endMillis) {
				holder.pastDue.setVisibility(View.VISIBLE);
			}
		}
		holder.quantity.setText("总张数："
				+ dataList.get(position).getCouponAllCount() + "张");
			holder.shareText.setText("已分享"
					+ dataList.get(position).getCouponSharedCount() + "张");		
			holder.used.setText("已兑换"
				+ dataList.get(position).getCouponExchangedCount() + "张");
			// The distributed count is passed to setText as returned, without the surrounding
			// label text used for the other counts.
			holder.allocationNumber.setText(dataList.get(position).getCouponDistributedCount());
		return convertView;
	}

    //刷新 数据
	public void updataData(List<DiscountCouponVo> dataList) {
		// Replaces the shared static list by reference, without copying it, so later changes the
		// caller makes to that list show up here.
		this.dataList = dataList;
		notifyDataSetChanged();
	}
	//添加数据
	public void addMoreData(List<DiscountCouponVo> dataList) {
		// Appends into the current list object, which is the caller's own list, so that list grows
		// as well.
		this.dataList.addAll(dataList);
		Log.e("------------------->", this.dataList.size()+"");
		notifyDataSetChanged();
	}


	/**
	 * Only reports through the broadcast. A receiver registered for this action must reload the
	 * data, because the removed coupon stays in dataList here.
	 */
	private void deteleCoupon(String couponId) {
		api.deleteCoupon(couponId, new YHQAjaxCallback<String>() {
			@Override
			public void onPre() {

			}

			@Override
			public void onTimeOut() {

			}

			@Override
			public void onSuccess(String object, AjaxStatus status) {
				Intent intent = new Intent();
				intent.putExtra("data", true);
				intent.setAction("daletecuopon");
				context.sendBroadcast(intent);
				Log.e("删除成功", "广播已发出");

			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				ToastShow.showToast(context, "删除失败");
			}
		});
	}

	private void changeCouponState(String couponId) {
		// Sends state "0" for a restore. NewDiscountCouponAdapter sends "1" to disable a coupon.
		api.changeCouponState(couponId, "0", new YHQAjaxCallback<String>() {
			@Override
			public void onPre() {
			
			}

			@Override
			public void onSuccess(String object, AjaxStatus status) {
				Intent intent = new Intent();
				intent.putExtra("data", true);
				intent.setAction("cuoponState");
				context.sendBroadcast(intent);
				Log.e("停用成功", "广播已发出");			
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				ToastShow.showToast(context, "恢复失败");
			}

			@Override
			public void onTimeOut() {
			}
		});
	}

	/**
	 * The dialog is created once and reused. Each call sets the content view again and rebinds
	 * both buttons, so the confirm button captures the latest couponId and type. show() comes
	 * first because AlertDialog installs its own layout when it is first created, which would
	 * replace content set earlier.
	 */
	private void showDialog(final String couponId, String hint,final int type) {	
		if (dlg==null) {
			dlg = new AlertDialog.Builder(context).create();
		}
		
		dlg.show();
		dlg.getWindow().setContentView(R.layout.exchange_dialog);
		TextView hintText = (TextView) dlg.findViewById(R.id.hintText);
		hintText.setText(hint);
		Button butNot = (Button) dlg.findViewById(R.id.not_exchange_but);
		butNot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		Button butExchenge = (Button) dlg.findViewById(R.id.dialog_exchenge_but);
		butExchenge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(type ==1){
					deteleCoupon(couponId);
				}else{
					changeCouponState(couponId);
				}
				
				// Closes right after the request starts; the result arrives later through the
				// callback.
				dlg.dismiss();
			}
		});
	}

}
