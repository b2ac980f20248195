/*
 * Self-drawn on/off toggle. onDraw paints a pill-shaped track, green or grey, and a white knob at
 * the right or left end, both taken from the single checked flag. A finished touch goes through
 * performClick, which flips the flag, repaints and tells the listener. setChecked changes the flag
 * without notifying anyone, so code that sets state from data does not trigger the listener.
 */
package com.example.strawberry.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关控件：圆角底条加圆形滑块，开为绿色，关为灰色。
 */
public class WiperSwitch extends View {
	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFCCCCCC;
	private boolean checked = false;
	private OnChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public WiperSwitch(Context context) {
		super(context);
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置开关状态，不通知监听器
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content时默认 50dp x 28dp
		float density = getResources().getDisplayMetrics().density;
		// resolveSize honours exact and at-most specs and otherwise uses the default, so
		// wrap_content at density 3 gives 150 x 84 px.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// The radius is half the height, so the track ends are full semicircles and the knob
		// centre sits exactly in one end.
		float r = h / 2;
		// 底条
		paint.setColor(checked ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// 滑块：开在右，关在左
		paint.setColor(Color.WHITE);
		float cx = checked ? w - r : r;
		// The knob radius is 2 dp smaller than the track's, which leaves a coloured ring around
		// the knob.
		canvas.drawCircle(cx, r, r - 2 * getResources().getDisplayMetrics().density, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP toggles. Returning true for every action keeps the gesture, so the view
		// goes on to receive the UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	/**
	 * 用户点击：切换状态并通知监听器
	 */
	@Override
	public boolean performClick() {
		// The flag is flipped before the listener runs, so the listener receives the new state.
		checked = !checked;
		invalidate();
		if (listener != null) {
			listener.OnChanged(this, checked);
		}
		// super.performClick then runs any OnClickListener and the click's accessibility event,
		// after the toggle.
		return super.performClick();
	}

	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}
}
