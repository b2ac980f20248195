/*
 * Draws a horizontally centred row of indicator images. setProSize builds one ImageView per page,
 * and setCurrentPro then gives the image at the chosen index the highlighted drawable and every
 * other image the normal one.
 */
package com.example.strawberry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.strawberry.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导小图标。
 */
public class ProsLayout extends LinearLayout {
	private int size;
	private List<ImageView> imageViewList = new ArrayList<ImageView>();
	private Context context;

	public ProsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * 设置引导小图标的个数
	 */
	public void setProSize(int size) {
		this.size = size;
		// Clearing both the list and the child views keeps list indexes matching the children, so
		// a repeat call replaces the row instead of appending; a size of zero or less leaves it
		// empty.
		imageViewList.clear();
		removeAllViews();
		for (int i = 0; i < this.size; i++) {
			ImageView imageView = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not scaled for screen density.
			params.leftMargin = 8;
			params.topMargin = 8;
			imageView.setBackgroundResource(R.drawable.indicator);
			imageViewList.add(imageView);
			addView(imageView, params);
		}
	}

	/**
	 * 高亮当前位置的引导小图标
	 */
	public void setCurrentPro(int curPro) {
		int len = imageViewList.size();
		for (int i = 0; i < len; i++) {
			ImageView imageView = imageViewList.get(i);
			// An index outside the list leaves every image in the normal state.
			if (i == curPro) {
				imageView.setBackgroundResource(R.drawable.indicator_current);
			} else {
				imageView.setBackgroundResource(R.drawable.indicator);
			}
		}
		invalidate();
	}
}
