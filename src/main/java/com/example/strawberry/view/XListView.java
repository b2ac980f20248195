/*
 * ListView with a pull-down refresh header and a footer that loads more on a tap or on an upward
 * pull past threshold. onTouchEvent turns raw Y movement into damped steps that grow the header
 * height or the footer's bottom padding. On release it decides whether to start a refresh or a
 * load and calls the IXListViewListener. The refreshing and loading flags stay set until the owner
 * calls stopRefresh or stopLoadMore, and while they are set no second onRefresh or onLoadMore is
 * sent.
 */
package com.example.strawberry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView。
 */
public class XListView extends ListView {
	/**
	 * A finger move of 18 px changes the header height or footer pull by 10 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 拖动阻尼
	/**
	 * -1 means no gesture is being tracked; it is reset on release.
	 */
	private float lastY = -1;
	private int threshold; // 触发刷新/加载的距离（像素）
	private IXListViewListener listener;
	private boolean enablePullRefresh = true;
	private boolean enablePullLoad = false;
	private boolean refreshing = false;
	private boolean loading = false;
	/**
	 * Added to the footer's bottom padding, so the footer grows while the user pulls up.
	 */
	private int footerPull = 0; // 底部上拉的距离

	private RefreshHeader header;
	// 底部
	private LinearLayout footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = new RefreshHeader(context);
		threshold = header.threshold;
		LinearLayout headerView = new LinearLayout(context);
		// The header starts at height 0 inside a wrapper, so nothing shows above the first row
		// until it is dragged. The wrapper also gives RefreshHeader the layout params it reads its
		// height from.
		headerView.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// As a non-selectable header it takes list position 0, so data rows start at position 1.
		addHeaderView(headerView, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerContent = new LinearLayout(context);
		footerContent.setGravity(Gravity.CENTER);
		// With a 120 px threshold this gives 30 px of padding above and below the hint.
		footerContent.setPadding(0, threshold / 4, 0, threshold / 4);
		footerProgress = new ProgressBar(context);
		footerProgress.setVisibility(View.GONE);
		footerContent.addView(footerProgress, threshold / 2, threshold / 2);
		footerHint = new TextView(context);
		footerHint.setText("查看更多");
		footerContent.addView(footerHint);
		footer.addView(footerContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 点击底部加载更多
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer starts hidden and pull-to-load stays off until the owner enables it.
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// INVISIBLE still takes the header's current height in the layout; only its drawing stops.
		header.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// 关闭时隐藏底部
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (!enable) {
			// Turning loading off here ends any load in progress, so a later enable can start a
			// new one without stopLoadMore.
			loading = false;
		}
		setFooterState();
	}

	public boolean getPullLoadEnable() {
		return enablePullLoad;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			// Collapses the header and resets the hint. The call has no effect when no refresh is
			// running, so repeated calls change nothing.
			header.setVisibleHeight(0, false);
		}
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			setFooterState();
		}
	}

	public void setRefreshTime(String time) {
		header.setTime(time);
	}

	private void setFooterState() {
		// Each side gets a quarter of threshold, and footerPull is added to the bottom only. A 50
		// px pull with a 120 px threshold gives 30 px on top and 80 px below.
		footerContent.setPadding(0, threshold / 4, 0, threshold / 4 + footerPull);
		footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		if (loading) {
			footerHint.setText("正在加载...");
		} else {
			footerHint.setText(footerPull > threshold ? "松开载入更多" : "查看更多");
		}
	}

	private void startLoadMore() {
		// Ignored while pull-to-load is disabled or a load is running, so taps and pulls during a
		// load never call onLoadMore twice.
		if (!enablePullLoad || loading) {
			return;
		}
		loading = true;
		setFooterState();
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If a MOVE arrives before any DOWN recorded a position, lastY is seeded from it, so the
		// first delta is 0 instead of a jump measured from -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header has priority over the footer. At the top, a downward move, or any move
			// while the header is open, resizes the header, and an upward move shrinks it back
			// toward 0.
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (header.getVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：拉出头部
				header.setVisibleHeight(header.getVisibleHeight() + (int) (deltaY / OFFSET_RADIO), refreshing);
				// Keeps the list pinned to the header while it grows.
				setSelection(0);
			} else if (enablePullLoad && !loading && getLastVisiblePosition() == getCount() - 1
					&& (footerPull > 0 || deltaY < 0)) {
				// 在底部上拉：拉出底部
				footerPull = Math.max(0, footerPull - (int) (deltaY / OFFSET_RADIO));
				setFooterState();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手
			lastY = -1;
			// Release: a refresh starts only when the header is past threshold and none is already
			// running. The header then parks at threshold height with the spinner; otherwise it
			// collapses to 0.
			if (header.getVisibleHeight() > 0) {
				boolean refresh = enablePullRefresh && !refreshing && header.getVisibleHeight() > threshold;
				if (refresh) {
					refreshing = true;
				}
				// 刷新中停在头部内容的高度，否则收起
				header.setVisibleHeight(refreshing ? threshold : 0, refreshing);
				// The header is set before the listener runs, so a listener that calls stopRefresh
				// at once still ends with the header collapsed.
				if (refresh && listener != null) {
					listener.onRefresh();
				}
			}
			if (footerPull > 0) {
				// Read before footerPull is cleared. The footer shrinks back to its base padding,
				// then startLoadMore shows the spinner if the pull went past threshold.
				boolean load = footerPull > threshold;
				footerPull = 0;
				setFooterState();
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		// Every event is passed on, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
