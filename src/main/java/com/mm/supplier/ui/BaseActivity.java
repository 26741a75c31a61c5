package com.mm.supplier.ui;

import android.app.Activity;

/**
 * 除 MainActivity 外所有界面的基类
 */
public class BaseActivity extends Activity {
}
