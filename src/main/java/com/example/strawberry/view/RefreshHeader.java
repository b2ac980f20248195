/*
 * Pull-to-refresh header whose own layout height is the visible height, set by the hosting list on
 * every drag step and on release. Its content row is always threshold pixels tall and anchored to
 * the bottom, so a header shorter than threshold shows only the row's lower part. setVisibleHeight
 * also switches the spinner and the hint text, and setTime fills or hides the timestamp line.
 */
package com.example.strawberry.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新头（XListView和ElasticScrollView共用）：高度随手指变化，内容贴底。
 */
class RefreshHeader extends LinearLayout {
	final int threshold; // 触发刷新的距离（像素）
	private ProgressBar progress;
	private TextView hint;
	private TextView time;

	RefreshHeader(Context context) {
		super(context);
		// 60 dp in pixels. At density 2.0 this is 120, which is both the content row's height and
		// the pull distance that arms a refresh.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		// Bottom gravity keeps the content at the lower edge, so it slides into view from the top
		// as the height grows.
		setGravity(Gravity.BOTTOM);
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, threshold));
		progress = new ProgressBar(context);
		progress.setVisibility(View.GONE);
		content.addView(progress, threshold / 2, threshold / 2);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		hint = new TextView(context);
		hint.setText("下拉刷新");
		time = new TextView(context);
		time.setVisibility(View.GONE);
		texts.addView(hint);
		texts.addView(time);
		content.addView(texts);
	}

	/**
	 * Reads the height from the layout params the parent assigned, so the header must already be
	 * added to a parent; getLayoutParams returns null before that.
	 */
	int getVisibleHeight() {
		return getLayoutParams().height;
	}

	void setVisibleHeight(int height, boolean refreshing) {
		// A negative height from an upward drag is clamped to 0, but the hint below is still
		// chosen from the unclamped value.
		getLayoutParams().height = Math.max(0, height);
		requestLayout();
		progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		if (refreshing) {
			hint.setText("正在加载...");
		} else {
			// The test is strict, so at exactly threshold the hint stays on pull-to-refresh. This
			// matches XListView's release check, which also uses greater-than.
			hint.setText(height > threshold ? "松开刷新数据" : "下拉刷新");
		}
	}

	void setTime(String text) {
		time.setText("上次更新时间：" + text);
		// A null text hides the line, although the label still becomes the prefix followed by
		// "null".
		time.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
