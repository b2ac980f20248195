/*
 * Shows the logged-in user's child accounts, fetched from the server through UserApi with the user
 * name and password held by YhqApplication, and leads to screens for adding or amending one.
 * initData runs from onCreate and again from onResume, so the list is fetched again each time this
 * screen returns to the foreground. Each fetch shows a progress dialog and builds a new
 * AccountManageAdapter from the response. Tapping a row hands that row's ChildrenNumberVo under
 * KEY to AmendAccountActivity.
 */
package com.example.strawberry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.ChildrenNumberVo;
import com.example.strawberry.adapter.AccountManageAdapter;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.UserApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户管理activity
 */
public class AccountManageActivity extends BaseActivity {
	/**
	 * Intent extra key for the tapped ChildrenNumberVo; the receiving screen has to read it with
	 * this same key.
	 */
	public static String KEY="ChildrenNumberVo";
	private ImageView addAccount;//添加子账户
	private XListView listView;//列表
	private AccountManageAdapter adapter;//适配器
	private List<ChildrenNumberVo> accountList;//存取数据
	private  UserApi userApi;
	private SimpleProgressDialog dialog;
	 /**
	  * Set on every onCreate and cleared when that instance is destroyed, so it points at the most
	  * recently created instance while it lives.
	  */
	 public static Activity INSTANCE=null;
	 private Button back;
	 private YhqApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_manage);
		application=(YhqApplication)getApplicationContext();
		INSTANCE=this;
		initView();
		initData();
	}
	private void initView(){
		addAccount=(ImageView)findViewById(R.id.textView1);
		addAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AccountManageActivity.this,AddAccountActivity.class);
				startActivity(intent);
			}
		});
		
		dialog=new SimpleProgressDialog(this);
		back=(Button)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountManageActivity.this.finish();
				 overridePendingTransition(R.anim.slide_right_in,
        				R.anim.slide_left_out);
			}
		});
		
		listView=(XListView)findViewById(R.id.listView);
		// Pull-to-refresh and load-more are both off, so the whole list arrives in a single
		// request.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("TEST", "进来啦");
				// The item is taken from the list view's adapter at the clicked position, so rows
				// map to the list given to AccountManageAdapter.
				ChildrenNumberVo childre=(ChildrenNumberVo)listView.getAdapter().getItem(position);
				Intent intent=new Intent(AccountManageActivity.this,AmendAccountActivity.class);
				intent.putExtra(KEY, childre);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
        				R.anim.slide_right_out);
			}
		});
		
	}
	
	private void initData(){
	dialog.show();	
	accountList=new ArrayList<ChildrenNumberVo>();
		// A new UserApi is built on every call, with the credentials current at that moment.
		userApi=new UserApi(this, application.getUserName(), application.getPassWord());
		userApi.getChildAccounts(new YHQAjaxCallback<List<ChildrenNumberVo>>() {

			@Override
			public void onTimeOut() {
				ToastShow.showToast(AccountManageActivity.this, "连接超时");
			}

			@Override
			public void onSuccess(List<ChildrenNumberVo> object,
					AjaxStatus status) {
				// accountList is used only for the logged size; the adapter below is built
				// straight from the response list and replaces any earlier adapter.
				accountList.addAll(object);
				Log.e("TEST", "孩子的长度"+accountList.size());
				adapter=new AccountManageAdapter(object, AccountManageActivity.this);
				listView.setAdapter(adapter);
			}

			@Override
			public void onPre() {
				// Closes the progress dialog that initData opened before sending the request.
				dialog.dismiss();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				ToastShow.showToast(AccountManageActivity.this, "连接错误");
			}
			
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here means a child added in AddAccountActivity appears once that screen
		// finishes and this one resumes.
		initData();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// INSTANCE is cleared only if no newer instance has already taken its place.
		if (INSTANCE == this)
			INSTANCE = null;
	}
}
