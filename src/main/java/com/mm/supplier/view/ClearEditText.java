/*
 * Shows a clear icon at the right end of the field only while it has focus and holds text, and
 * empties the field when a tap ends on that icon. Both focus changes and text changes recompute
 * whether the icon shows. The icon is shown by setting it as the right compound drawable and
 * hidden by setting null there, so getCompoundDrawables()[2] tells whether it is showing.
 */
package com.mm.supplier.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

/**
 * 有文字且有焦点时右侧显示清除图标, 点击图标清空输入框
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener,
		TextWatcher {
	private Drawable mClearDrawable;
	private boolean hasFocus;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Uses the right drawable from the layout if there is one, otherwise the platform delete
		// icon; bounds are set here because setCompoundDrawables does not size drawables.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(android.R.drawable.ic_delete);
		}
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		// Starts hidden, even when the layout gives a right drawable.
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	/**
	 * 点在清除图标上时清空
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The hit area is the icon's column: the total right padding includes the icon, while
			// the plain right padding does not.
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;
		setClearIconVisible(hasFocus && getText().length() > 0);
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right,
				getCompoundDrawables()[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		if (hasFocus) {
			// Text set while the field is unfocused leaves the icon as it is.
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * 晃动输入框
	 */
	public void setShakeAnimation() {
		// CycleInterpolator(5) swings the field between 10 px left and 10 px right, five times in
		// 1 s.
		Animation translate = new TranslateAnimation(0, 10, 0, 0);
		translate.setInterpolator(new CycleInterpolator(5));
		translate.setDuration(1000);
		startAnimation(translate);
	}
}
