/*
 * createDialog builds the loading dialog with its theme and layout; a tap outside does not dismiss
 * it, though the back key still can.
 */
package com.mm.supplier.view;

import android.app.Dialog;
import android.content.Context;

import com.mm.supplier.R;

/**
 * 加载中的小对话框
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
