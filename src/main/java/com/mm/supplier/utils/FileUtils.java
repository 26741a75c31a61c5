/*
 * Keeps the shop's head picture in an app folder on external storage. writeBitmaptoSd downloads a
 * picture through UiTools and writes it there as a JPEG, and isFileExist and getLocalBitmap look
 * in the same folder. Every call goes through getDir, which creates the folder when it is missing.
 */
package com.mm.supplier.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mm.supplier.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD 卡上的应用文件夹: 保存登录时下载的店铺头像
 */
public class FileUtils {
	/** 文件扩展名 */
	private static final String SUFFIX = ".JPEG";

	private static File getDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "mmsupplier");
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * 下载店铺的第一张图片, 存为头像文件 head_portrait.JPEG
	 */
	public static void writeBitmaptoSd(String url) {
		Bitmap bitmap = UiTools.getBitmapByUrl(url);
		if (bitmap == null)
			return;
		// The file name is fixed, so each download overwrites the previous picture and only the
		// latest is kept.
		File file = new File(getDir(), Constants.head_portrait + SUFFIX);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the full file name, suffix included, unlike getLocalBitmap, which adds ".JPEG" itself.
	 */
	public static boolean isFileExist(String fileName) {
		return new File(getDir(), fileName).exists();
	}

	/**
	 * 读取 name + ".JPEG"
	 */
	public static Bitmap getLocalBitmap(String name) {
		return BitmapFactory.decodeFile(new File(getDir(), name + SUFFIX).getPath());
	}
}
