/*
 * Lists sub-accounts with name, phone, email and an enable switch, and sends each switch change to
 * the server. getView fills a row from accountList, showing status "0" as on. The switch listener
 * maps on and off to "0" and "1" and calls updateAccount. updateAccount reuses the one form
 * object, sends it through UserApi, and on failure shows the server's message when it parses and
 * puts the switch back. The list is held by reference, so the caller owns it and must call
 * notifyDataSetChanged after changing it.
 */
package com.example.strawberry.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.R;
import com.example.strawberry.Vo.AccountForm;
import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.YhqApplication;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.WiperSwitch;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.util.List;

public class AccountManageAdapter extends BaseAdapter {
	private List<ChildrenNumberVo> accountList;
	private Context context;
	private LayoutInflater layoutInflater;
	private UserApi userApi;
	private YhqApplication application;
	/**
	 * This form is reused by every request; updateAccount overwrites its status and userId before
	 * each send.
	 */
	private AccountForm form;
	public AccountManageAdapter(List<ChildrenNumberVo> accountList, Context context) {
		super();
		this.accountList = accountList;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		application = (YhqApplication)context.getApplicationContext();
		userApi = new UserApi(context,application.getUserName(), application.getPassWord());
		form = new AccountForm();
	}

	@Override
	public int getCount() {
		// accountList must not be null; an empty list gives zero rows.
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
		WiperSwitch mySwitch;
		TextView userName;
		TextView userPhone;
		TextView userEmaill;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is only a local group of this row's views and is never stored as a tag, so
		// the views are looked up again on every call, including for a recycled convertView.
		final MyViewHolder holder = new MyViewHolder();
		if (convertView == null) {
			// 通过LayoutInflater将XML转化成View对象
			convertView = layoutInflater.inflate(
					R.layout.item_account_manage, null);
		}
		holder.userName = (TextView) convertView.findViewById(R.id.users_name);
		holder.userPhone = (TextView) convertView.findViewById(R.id.phone_number);
		holder.userEmaill = (TextView) convertView.findViewById(R.id.email_text);
		holder.mySwitch = (WiperSwitch) convertView.findViewById(R.id.wiperSwitch1);
		holder.userName.setText(accountList.get(position).getUsername());
		holder.userPhone.setText(accountList.get(position).getUserCellPhone());
		holder.userEmaill.setText(accountList.get(position).getEmaill());
		// Only the exact string "0" turns the switch on; "1" or any other value shows it off.
		if(accountList.get(position).getUserStatus().equals("0"))
			holder.mySwitch.setChecked(true);
		else
			holder.mySwitch.setChecked(false);
		// The listener captures this call's position, so a toggle updates the account at that
		// index of accountList.
		holder.mySwitch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				if(checkState){
					//启动
					updateAccount("0", position, wiperSwitch);
					Log.e("TEST-------------", "启用");
				}else{
					//未启动
					updateAccount("1", position, wiperSwitch);
					Log.e("TEST-------------", "禁用");
				}

			}
		});
		return convertView;
	}
	
		/**
		 * Sends one status change for the account at index. Status "0" enables and "1" disables,
		 * and the opposite state is what the switch showed before the tap.
		 */
		private void updateAccount(String status, int index, final WiperSwitch wiperSwitch){
			// the state the switch had, put back when the change is not saved
			final boolean before = status.equals("1");
			form.setStatus(status);
			form.setUserId(accountList.get(index).getUserId());
			userApi.updateAccount(form, new YHQAjaxCallback<Void>() {

				@Override
				public void onPre() {
					
				}
				
				@Override
				public void onTimeOut() {
					ToastShow.showToast(context, "连接超时");
				}
				
				
				@Override
				public void onSuccess(Void object, AjaxStatus status) {
					ToastShow.showToast(context, "修改成功");
					
				}
				
				
				@Override
				public void onFailure(AjaxStatus status, String error) {
					// When the error body is not a parsable DefaultError, the helper returns null
					// and the generic message is shown instead.
					DefaultError defaultError = GetDefaultError.getDefaultError(error);
					ToastShow.showToast(context, defaultError != null ? defaultError.getErrorMessage() : "连接错误");
					// For example, turning a switch off sends "1". If the call fails, before is
					// true and the switch goes back on, matching the unchanged server state.
					wiperSwitch.setChecked(before);
				}
			});
			
			
		}
}
