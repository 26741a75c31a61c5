/*
 * Holds the shared picture state in static lists: paths lists the sources in order and bmp holds
 * their decoded bitmaps at the same indices. decodedCount marks how much of paths is already
 * decoded. decodeScaled reads a file twice, first for its size and then to decode it at a
 * power-of-two sample size.
 */
package com.mm.supplier.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品和店铺封面界面选中的图片, 由这些界面、图片表格和选图界面共用
 */
public class Bimp {
	/** 已解码的图片 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	/** 图片的路径或网址, 与 bmp 一一对应 */
	public static List<String> paths = new ArrayList<String>();
	/** paths 中已解码进 bmp 的个数 */
	public static int decodedCount = 0;

	/**
	 * 按路径解码本地图片, 按 2 的倍数缩小到最长边不超过 maxSide
	 */
	public static Bitmap decodeScaled(String path, int maxSide) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		// A size of zero or less from the bounds pass is treated as an undecodable file.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("不能解码的图片: " + path);
		}
		int sample = 1;
		// The sample doubles until the longest side fits. For example, 4000×3000 with maxSide 1000
		// gives 2000 at sample 2 and 1000 at sample 4, so the result is 1000×750.
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		// New options turn inJustDecodeBounds off again for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = decode(path, options);
		if (bitmap == null) {
			throw new IOException("不能解码的图片: " + path);
		}
		return bitmap;
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
		// The path is opened as a local file, and the stream is closed even if decoding throws.
		FileInputStream is = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
	}
}
