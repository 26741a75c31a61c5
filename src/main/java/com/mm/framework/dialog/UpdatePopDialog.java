/*
 * Builds a centred, transparent-themed dialog from a layout resource, seven-eighths of the screen
 * width (1080 / 8 * 7 = 945 pixels) with wrapped height, dimming the screen behind by 0.6 and
 * closing on an outside touch.
 */
package com.mm.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.mm.supplier.R;

public class UpdatePopDialog extends Dialog {

	public UpdatePopDialog(Context context, int resouceId) {
		super(context, R.style.ThemeTransparent);
		setContentView(resouceId);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		params.width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth()
				/ 8 * 7;
		params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		params.dimAmount = 0.6f;
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setAttributes(params);
	}
}
