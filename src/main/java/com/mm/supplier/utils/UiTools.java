/*
 * Helpers the screens share: toasts, money and date text, phone-number checks, dialing the service
 * line, downloading and shrinking pictures, and reading the app's version. The methods keep no
 * state, and only the two version getters share a step, getPackageInfo.
 */
package com.mm.supplier.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.mm.supplier.R;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 界面常用工具
 */
public class UiTools {

	/** 上传前图片的最大边长 */
	private static final int MAX_SIDE = 800;

	public static void showToastInfo(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 金额保留两位小数: "12.5" -> "12.50"
	 */
	public static String moneyFormat(String money) {
		if (money == null || "".equals(money.trim()))
			return "0.00";
		// HALF_UP turns "12.345" into "12.35" and "7" into "7.00", and toPlainString keeps large
		// values out of exponent form; a non-numeric string makes BigDecimal throw
		// NumberFormatException.
		return new BigDecimal(money.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * 解析后台的时间文字 "yyyy-MM-dd HH:mm:ss", 解析不了返回 null
	 */
	public static Date parseDate2(String time) {
		if (time == null)
			return null;
		try {
			// A new formatter is made on each call because SimpleDateFormat must not be shared
			// between threads.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 短格式显示时间 "MM-dd HH:mm"
	 */
	public static String formatString2(Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * 设置文字并把光标移到末尾
	 */
	public static void setEditText(EditText editText, String text) {
		editText.setText(text);
		editText.setSelection(editText.getText().length());
	}

	/**
	 * 大陆手机号: 1 开头的 11 位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches needs the whole string, so "13800000001" passes while "+8613800000001" or a
		// 12-digit number fails.
		return mobiles != null && mobiles.matches("1\\d{10}");
	}

	/**
	 * 拨打客服电话
	 */
	public static void callTel(Context context) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ context.getString(R.string.call_phone)));
		// NEW_TASK lets a context that is not an Activity, such as the Application, start the
		// dialer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 下载并解码图片, 失败返回 null
	 */
	public static Bitmap getBitmapByUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A bad URL, an HTTP error status or a timeout after 10 s all end in null, and
			// decodeStream also gives null when the bytes are not an image.
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 上传前缩小图片, 最长边不超过 MAX_SIDE
	 */
	public static Bitmap imageZoom(Bitmap bitmap) {
		int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (side <= MAX_SIDE)
			return bitmap;
		// A 1600×1200 picture gives scale 800/1600 = 0.5 and becomes 800×600; a picture whose
		// longer side is 800 or less comes back as the same object.
		float scale = (float) MAX_SIDE / side;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * When the package manager cannot find the app's own package, the version getters fall back to
	 * 0 and "".
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return null;
		}
	}
}
