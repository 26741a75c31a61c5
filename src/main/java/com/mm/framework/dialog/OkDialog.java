/*
 * createOkDialog builds a plain Dialog, not an OkDialog: it inflates the dialog_ok layout, uses
 * its dialog_ok LinearLayout as content filling the window, and applies the dialog_ok style.
 */
package com.mm.framework.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mm.supplier.R;

public class OkDialog extends Dialog {

	public OkDialog(Context context) {
		super(context);
	}

	@SuppressLint("InflateParams")
	public static Dialog createOkDialog(Context context) {
		View layout = LayoutInflater.from(context)
				.inflate(R.layout.dialog_ok, null);
		LinearLayout linearLayout = (LinearLayout) layout
				.findViewById(R.id.dialog_ok);

		// style
		Dialog loadingDialog = new Dialog(context, R.style.dialog_ok);
		// Back key and outside touches cannot close it, so callers must dismiss it themselves.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(linearLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		return loadingDialog;
	}
}
