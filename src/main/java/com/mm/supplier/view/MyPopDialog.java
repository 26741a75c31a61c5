/*
 * Dialog on a transparent theme with its content taken from a layout resource id and dimming
 * behind it. The flag chooses placement: -1 centres it at seven eighths of screen width with 0.8
 * dim, -2 pins it top-left, 132 px down with no dim, and any other value keeps the theme's size
 * and position. Height always wraps content.
 */
package com.mm.supplier.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

import com.mm.supplier.R;

public class MyPopDialog extends Dialog{

    public MyPopDialog(Context context, int resouceId, int flag) {
        super(context, R.style.ThemeTransparent);
        this.setContentView(resouceId);
        this.setCanceledOnTouchOutside(true);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        switch (flag) {
        case -1: // 居中显示
            // Division happens first, so a 1080 px display gives 1080 / 8 * 7 = 945.
            params.width = getWindow().getWindowManager().getDefaultDisplay()
                    .getWidth() / 8 * 7;
            params.dimAmount = 0.8f;
            getWindow().setGravity(Gravity.CENTER);
            break;
        case -2: // 顶部左侧显示
            params.width = getWindow().getWindowManager().getDefaultDisplay()
                    .getWidth() / 8 * 7;
            params.dimAmount = 0;
            getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
            params.y = 132;
            break;
        default:
            break;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

}
