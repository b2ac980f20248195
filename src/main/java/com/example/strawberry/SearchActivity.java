package com.example.strawberry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.example.strawberry.Vo.DefaultError;
import com.example.strawberry.Vo.DiscountCouponVo;
import com.example.strawberry.Vo.GetDefaultError;
import com.example.strawberry.Vo.SearchCouponVo;
import com.example.strawberry.adapter.DiscountCouponAdapter;
import com.example.strawberry.tools.SimpleProgressDialog;
import com.example.strawberry.tools.ToastShow;
import com.example.strawberry.view.XListView;
import com.example.strawberry.webservice.DiscountCouponApi;
import com.example.strawberry.webservice.YHQAjaxCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索优惠券
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

	private Button back;
	private Button searchBut;
	private EditText searchEdit;
	private XListView listView;
	private DiscountCouponAdapter adapter;
	private List<DiscountCouponVo> dataList;
	private SimpleProgressDialog dialog;
	private DiscountCouponApi couponApi;
	private YhqApplication application;
	private String searchContent;//当前搜索内容
	private int pageIndex = 1;
	private final int SIZE = 3;
	private final int SORT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		initView();
	}

	private void initView() {
		dialog = new SimpleProgressDialog(this);
		application = (YhqApplication) getApplicationContext();
		couponApi = new DiscountCouponApi(this, application.getUserName(), application.getPassWord());
		back = (Button) findViewById(R.id.back);
		searchBut = (Button) findViewById(R.id.search_but);
		searchEdit = (EditText) findViewById(R.id.search_edi);
		listView = (XListView) findViewById(R.id.listView);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		dataList = new ArrayList<DiscountCouponVo>();
		adapter = new DiscountCouponAdapter(dataList, this);
		listView.setAdapter(adapter);

		back.setOnClickListener(this);
		searchBut.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DiscountCouponVo couponVo = (DiscountCouponVo) listView.getAdapter().getItem(position);
				Intent intent = new Intent(SearchActivity.this, DetailsActivity.class);
				intent.putExtra("ID", couponVo.getCouponId());
				intent.putExtra("PATH", couponVo.getCouponPhotoUrl());
				intent.putExtra("TATLE", couponVo.getCouponName());
				intent.putExtra("isOpen", couponVo.getIsOpen());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
			break;
		case R.id.search_but:
			String text = searchEdit.getText().toString();
			if (text.equals("")) {
				ToastShow.showToast(this, "请输入搜索内容");
			} else {
				searchContent = text;
				dialog.show();
				search(true);
			}
			break;
		}
	}

	/**
	 * 搜索，first为true时从第一页开始
	 */
	private void search(final boolean first) {
		if (first) {
			pageIndex = 1;
		}
		couponApi.searchCoupons(searchContent, pageIndex, SIZE, SORT, new YHQAjaxCallback<SearchCouponVo>() {
			@Override
			public void onPre() {
				dialog.dismiss();
				listView.stopRefresh();
				listView.stopLoadMore();
			}

			@Override
			public void onSuccess(SearchCouponVo object, AjaxStatus status) {
				if (first) {
					dataList.clear();
				}
				List<DiscountCouponVo> list = object.getList();
				if (list != null && list.size() > 0) {
					dataList.addAll(list);
					pageIndex++;
					listView.setPullLoadEnable(true);
				} else if (first) {
					ToastShow.showToast(SearchActivity.this, "没有找到相关优惠券");
				} else {
					ToastShow.showToast(SearchActivity.this, "已经到底啦~ 亲！");
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(AjaxStatus status, String error) {
				DefaultError defaultError = GetDefaultError.getDefaultError(error);
				if (defaultError != null) {
					ToastShow.showToast(SearchActivity.this, defaultError.getErrorMessage());
				}
			}

			@Override
			public void onTimeOut() {
				ToastShow.showToast(SearchActivity.this, "连接超时");
			}
		});
	}

	@Override
	public void onRefresh() {
		if (searchContent == null) {
			listView.stopRefresh();
		} else {
			search(true);
		}
	}

	@Override
	public void onLoadMore() {
		if (searchContent == null) {
			listView.stopLoadMore();
		} else {
			search(false);
		}
	}
}
