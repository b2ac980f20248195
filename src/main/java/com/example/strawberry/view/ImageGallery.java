/*
 * Auto-advances a ViewPager on a timer. startScroll schedules ScrollTask on a single background
 * thread, which advances currentItem under the view's lock and posts a message so the handler
 * calls setCurrentItem on the thread that built the view. Setting a page-change listener installs
 * an inner wrapper that copies each selected page into currentItem before forwarding it, so the
 * timer carries on from the page the user picked. stopScroll shuts the executor down, and no code
 * here replaces it.
 */
package com.example.strawberry.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ImageGallery extends ViewPager {
	private int currentItem = 0;
	public static final int GUIDE_TIMER = 1;
	private int imageNum = 0;
	private long initialDelay = 1;
	/**
	 * Static, so a period passed to the three-argument startScroll becomes the default for later
	 * one-argument calls on every instance.
	 */
	private static long periodTime = 3; // 自动翻页间隔（秒）
	private ScheduledExecutorService scheduledExecutorService = Executors
			.newSingleThreadScheduledExecutor();
	private OnPageChangeListener onPageChangeListener;

	// 在主线程中切换到当前页
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setCurrentItem(currentItem);
		}
	};

	public ImageGallery(Context context) {
		super(context);
	}

	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.onPageChangeListener = listener;
		// The caller's listener is stored and the inner wrapper is registered in its place; if
		// this is never called, swipes do not update currentItem.
		super.setOnPageChangeListener(myOnPageChangeListener);
	}

	public void startScroll(int imageNum) {
		this.startScroll(initialDelay, periodTime, imageNum);
	}

	/**
	 * imageNum must be positive because ScrollTask takes currentItem modulo it, and a call after
	 * stopScroll is refused by the shut-down executor.
	 */
	public void startScroll(long initialDelay, long period, int imageNum) {
		this.imageNum = imageNum;
		periodTime = period;
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),
				initialDelay, period, TimeUnit.SECONDS);
	}

	public void stopScroll() {
		scheduledExecutorService.shutdown();
	}

	ViewPager.OnPageChangeListener myOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {

			// The timer thread reads and advances currentItem under the same lock.
			synchronized (ImageGallery.this) {
				currentItem = position;
			}
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(position);
			}
		}

	};

	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (ImageGallery.this) {
				System.out.println("currentItem: " + currentItem);
				// Wraps back to the first page: with imageNum 3 and currentItem 2, (2 + 1) % 3
				// gives 0.
				currentItem = (currentItem + 1) % imageNum;
				handler.obtainMessage().sendToTarget();
			}
		}

	}

}
