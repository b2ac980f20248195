/*
 * Shows one row per sub-account with its coupon total and lets the user add or subtract an amount
 * through a number dialog, keeping running totals for the caller. The constructor seeds stringMap
 * with each account's myAll by position. showCountDialog updates a row's displayed total, appends
 * "+n" or "-n" to that row's history field, and writes the new total into stringMap.
 * getAllocatedCounts hands that map out. Each row view is inflated once and cached in lmap, so
 * edits survive scrolling and a dialog can reach its row's views.
 */
package com.example.strawberry.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.strawberry.R;
import com.example.strawberry.Vo.ChildAccountListVo;

import java.util.HashMap;
import java.util.List;

/**
 * 优惠券分配适配器
 */
public class AllocationCouponAdapter extends BaseAdapter {
	private List<ChildAccountListVo> accountList;
	private Context context;
	private LayoutInflater layoutInflater;
	private Dialog allocationDld;//分配对话框
	/**
	 * Maps position to the current total as text. It is static, so every instance shares one map,
	 * and building a new adapter clears and refills it from that adapter's list.
	 */
	private static HashMap<Integer, String> stringMap = new HashMap<Integer, String>();
	/**
	 * This is overwritten on every getView call. showCountDialog does not use it and reads the
	 * holder from the cached row instead.
	 */
	private MyViewHolder holder;
	/**
	 * Maps position to the one view built for it. A clicked row always has an entry, since the
	 * click came from a view getView created and stored here.
	 */
	HashMap<Integer, View> lmap = new HashMap<Integer, View>();
	public AllocationCouponAdapter(Context context, List<ChildAccountListVo> accountList) {
		this.accountList = accountList;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		stringMap.clear();
		// For example, two accounts with myAll "5" and "0" give {0: "5", 1: "0"}.
		for (int i = 0; i < accountList.size(); i++) {
			stringMap.put(i, accountList.get(i).getMyAll());
		}
		
	}

	@Override
	public int getCount() {
		return accountList.size();
	}

	@Override
	public Object getItem(int position) {
		return accountList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	 class MyViewHolder {
		TextView userName;
		TextView number;
		LinearLayout subtractLayout;
		LinearLayout addLayout;
		EditText thisTimeAllaoction;
		TextView thisTimeNumber;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View viewT = null;
		// The first time a position is drawn, convertView is ignored and a fresh view is inflated,
		// because each position keeps its own view holding that row's edits.
		if(lmap.get(position)==null){
			holder = new MyViewHolder();
			// 通过LayoutInflater将XML转化成View对象
			convertView = layoutInflater.inflate(
					R.layout.item_allocation_coupon, null);
			holder.number = (TextView) convertView.findViewById(R.id.editText1);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name_text);
			holder.addLayout = (LinearLayout) convertView.findViewById(R.id.add_layout);
			holder.subtractLayout = (LinearLayout) convertView.findViewById(R.id.sutract_layout);
			holder.userName.setText(accountList.get(position).getUsername());
			holder.number.setText(accountList.get(position).getMyAll());
			holder.thisTimeAllaoction = (EditText) convertView.findViewById(R.id.this_tien_alloaction);
			
			holder.thisTimeNumber = (TextView) convertView.findViewById(R.id.this_all_munber);
			// thisTimeNumber starts at myAll and is the running total that dialogs change, while
			// number keeps the original count.
			holder.thisTimeNumber.setText(accountList.get(position).getMyAll());
			
			holder.addLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//弹出对话框输入增加的数量
					showCountDialog(1,position);
				}
			});
			
			holder.subtractLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//弹出对话框输入减少的数量
					showCountDialog(2, position);
				}
			});
			
			//是否禁用
			if(accountList.get(position).getUserStatus().equals("1")){
				//将增，减按钮调整为false
				holder.addLayout.setClickable(false);
				// setOnClickListener makes a view clickable, so these calls must follow it for
				// disabled rows to ignore taps. Rows are never recycled, so the grey colour cannot
				// leak onto an enabled row.
				holder.subtractLayout.setClickable(false);
				//将数量文字变灰色
				holder.number.setTextColor(context.getResources().getColor(R.color.jinyong_color));
			}
			lmap.put(position, convertView);
			
			//通过convertView的setTag()来放置对象
			convertView.setTag(holder);
			
			viewT = convertView;
		}else{
			// A cached row is returned as it is, so it keeps the values first bound plus any
			// dialog edits.
			viewT = lmap.get(position);
			holder = (MyViewHolder) viewT.getTag();
		}
		
		return viewT;
	}
		/**
		 * Returns the live static map rather than a copy, so the caller sees later edits, and a
		 * later adapter's constructor clears it.
		 */
		public HashMap<Integer, String> getAllocatedCounts(){
			Log.e("TEST", ""+stringMap.size());
			return stringMap;
		}
	
		/**
		 * Type 1 adds and any other type subtracts, and position selects the row and the map entry
		 * to update.
		 */
		private void showCountDialog(final int type, final int position){
			// The holder comes from the view cached for position, so the dialog edits that row
			// even though the holder field may point elsewhere.
			final MyViewHolder viewHolder = (MyViewHolder) ((lmap.get(position)).getTag());
			
			String title = null ;
			if(type==1){
				title = "此次添加优惠券";
			}else{
				title = "此次减少优惠券";
			}
			final EditText editText = new EditText(context);
			editText.setMaxLines(6);
			editText.setInputType(InputType.TYPE_CLASS_NUMBER );
			// 位数限制在 int 能装下的范围内
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
			AlertDialog.Builder inputDialog = new AlertDialog.Builder(context);
	        inputDialog.setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setView(
	        		editText).setPositiveButton("确定", 
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	String alloNunm = editText.getText().toString();
	                    	Log.e("TEST*********878",alloNunm);
	                    	// Empty input changes nothing; the dialog closes either way.
	                    	if(alloNunm!=null&&!alloNunm.equals("")){
	                    		if(type==1){
	                    			//添加优惠券
	                    			String numberText = viewHolder.thisTimeNumber.getText().toString();
	                    			Log.e("TEST*********111", numberText);
	                    			// For example, a total of "5" plus "3" shows 8, history ""
	                    			// becomes "+3", and the map entry becomes "8".
	                    			int n = Integer.parseInt(numberText);
	                    			n = n+Integer.parseInt(alloNunm);
	                    			viewHolder.thisTimeNumber.setText(""+n);
	                    			String thisAllocation = viewHolder.thisTimeAllaoction.getText().toString();
	                    			thisAllocation = thisAllocation+"+"+alloNunm;
	                    			viewHolder.thisTimeAllaoction.setText(thisAllocation);
	                    			stringMap.put(position, String.valueOf(n));
	                    		}else{
	                    			//减少优惠券
	                    			String numberText = viewHolder.thisTimeNumber.getText().toString();
	                    			// Continuing that example, subtracting "10" from 8 shows -2
	                    			// and history "+3-10". No lower bound is applied.
	                    			int m = Integer.parseInt(numberText);
	                    			m = m-Integer.parseInt(alloNunm);
	                    			viewHolder.thisTimeNumber.setText(""+m);
	                    			String thisAllocation = viewHolder.thisTimeAllaoction.getText().toString();
	                    			thisAllocation = thisAllocation+"-"+alloNunm;
	                    			viewHolder.thisTimeAllaoction.setText(thisAllocation);
	                    			stringMap.put(position, String.valueOf(m));
	                    		}
	                    	}
	                    	
	                    }
	                }).setNegativeButton("取消",null).show();
	        
		}
		
		
		/**
		 * Inflates dialog_item_alloction_coupon into a plain AlertDialog and shows it; no views
		 * inside are bound and no buttons are set.
		 */
		private void alloctionCoupon(){
			AlertDialog.Builder customDia = new AlertDialog.Builder(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			final View viewDia = inflater.inflate(R.layout.dialog_item_alloction_coupon, null);
			
			customDia.setView(viewDia);
			AlertDialog dialog = customDia.create();
			dialog.show();
			
			
		}
}
