/*
 * Builds a transparent-themed dialog from a layout resource that closes on an outside touch and
 * dims the screen behind it. Flag 0 centres it at seven-eighths of the screen width, flag 1 pins
 * it to the top right at half the width, and any other flag keeps the default width; height always
 * wraps content.
 */
package com.mm.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.mm.supplier.R;

public class MyPopDialog extends Dialog {

	public MyPopDialog(Context context, int resouceId, int flag) {
		super(context, R.style.ThemeTransparent);
		setContentView(resouceId);
		setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		switch (flag) {
		case 0: {
			// Divides before multiplying, so a 1080-pixel screen gives 1080 / 8 * 7 = 945, and
			// 1001 gives 125 * 7 = 875.
			params.width = getWindow().getWindowManager().getDefaultDisplay()
					.getWidth()
					/ 8 * 7;
			params.dimAmount = 0.6f;
			getWindow().setGravity(Gravity.CENTER);
			break;
		}
		case 1: {
			params.width = getWindow().getWindowManager().getDefaultDisplay()
					.getWidth() / 2;
			params.dimAmount = 0.6f;
			getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);
			break;
		}
		default:
			break;
		}

		params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		// The edited width, height and dim amount take effect only once written back here.
		getWindow().setAttributes(params);
	}
}
