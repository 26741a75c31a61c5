/*
 * Counts down 60 s in 1 s ticks on a button. While counting, the button cannot be clicked and
 * shows the seconds left in countingColor; onFinish restores the text captured at construction and
 * normalColor.
 */
package com.mm.supplier.view;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 短信验证码发送后的倒计时: 按钮上显示剩余秒数, 结束后恢复原文字并可再次点击
 */
public class MyCountTimer extends CountDownTimer {
	private static final long TIME_COUNT = 60000;// 倒计时 60 秒
	private final TextView btn;
	private final int countingColor;// 倒计时中的文字颜色
	private final int normalColor;// 恢复后的文字颜色
	private final CharSequence text;

	public MyCountTimer(TextView btn, int countingColor, int normalColor) {
		super(TIME_COUNT, 1000);
		this.btn = btn;
		this.countingColor = countingColor;
		this.normalColor = normalColor;
		this.text = btn.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		btn.setClickable(false);
		btn.setTextColor(countingColor);
		// Integer division, so 59 500 ms left shows "59秒".
		btn.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		btn.setText(text);
		btn.setTextColor(normalColor);
		btn.setClickable(true);
	}
}
