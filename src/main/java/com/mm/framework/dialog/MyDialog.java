/*
 * Shows the given view as a dialog pinned to the bottom of the screen, using the transparent frame
 * style and the menu animation. The dialog closes on a touch outside it.
 */
package com.mm.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.mm.supplier.R;

/**
 * 从屏幕底部弹出, 显示传入的 View (dialog_bottom)
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, View view) {
		super(context, R.style.transparentFrameWindowStyle);
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		window.setGravity(Gravity.BOTTOM);
		// Setting match-parent width on the window attributes makes the dialog span the screen
		// width; its height follows the content.
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
	}
}
