/*
 * Draws the decoded pictures in Bimp.bmp as a grid, and decodes newly added entries of Bimp.paths
 * in the background. update copies the undecoded tail of paths and decodes it on a new thread. It
 * then posts the results to a main-looper handler, which appends the bitmaps to bmp, drops paths
 * that failed and moves decodedCount forward. All of this works on the static lists in Bimp, which
 * other screens also change. For that reason the handler compares decodedCount with the start
 * index before it applies a result.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mm.supplier.R;
import com.mm.supplier.utils.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片表格: 每张 Bimp.bmp 一格, 不足 5 张时最后一格 (位置 Bimp.bmp.size()) 是添加按钮
 */
public class GridAdapter extends BaseAdapter {
	/** 最多图片数 */
	private static final int MAX_PIC = 5;
	/** 解码后图片的最长边 */
	private static final int MAX_SIDE = 1000;

	private LayoutInflater inflater;

	public GridAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 在后台解码 Bimp.paths 中还未解码的图片 (从 Bimp.decodedCount 起), 完成后刷新表格
	 */
	public void update() {
		// decodedCount 只算真正解码进 bmp 的图片 (下载失败的网址不在 bmp 中)
		if (Bimp.decodedCount > Bimp.bmp.size()) {
			// If bmp shrank below the count, decoding restarts at the end of bmp. For example, a
			// count of 4 with 3 bitmaps gives start 3, so paths index 3 is decoded again.
			Bimp.decodedCount = Bimp.bmp.size();
		}
		final int start = Bimp.decodedCount;
		// The tail is copied on the main thread, so the worker thread reads only its own list.
		final List<String> paths = new ArrayList<String>();
		for (int i = start; i < Bimp.paths.size(); i++) {
			paths.add(Bimp.paths.get(i));
		}
		if (paths.size() == 0) {
			// Nothing new to decode; the grid is just redrawn from bmp as it is.
			notifyDataSetChanged();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (String path : paths) {
					Bitmap bitmap = null;
					try {
						bitmap = Bimp.decodeScaled(path, MAX_SIDE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A null is kept for each failed decode, so bitmaps stays index-aligned with
					// paths and the handler can tell which path failed.
					bitmaps.add(bitmap);
				}
				// arg1 carries the start index the handler later compares with decodedCount; obj
				// carries both lists in matching order.
				Message msg = handler.obtainMessage(1, start, 0, new Object[] { paths, bitmaps });
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A result computed for an older tail is dropped whole, and update runs again from the
			// current count.
			if (Bimp.decodedCount != msg.arg1) {
				// 期间已有别的解码结果加入, 重新解码剩下的
				update();
				return;
			}
			Object[] obj = (Object[]) msg.obj;
			List<String> paths = (List<String>) obj[0];
			List<Bitmap> bitmaps = (List<Bitmap>) obj[1];
			// Results are applied in order. For example, start 2 with results [A, null, C] leaves
			// bmp at 4 bitmaps and removes the middle path from paths.
			for (int i = 0; i < paths.size(); i++) {
				if (bitmaps.get(i) != null) {
					Bimp.bmp.add(bitmaps.get(i));
				} else {
					// 解码不了的路径去掉, bmp 与 paths 保持一一对应
					Bimp.paths.remove(paths.get(i));
				}
			}
			// The count is taken again from bmp, so it matches after failed paths were removed.
			Bimp.decodedCount = Bimp.bmp.size();
			notifyDataSetChanged();
		}
	};

	@Override
	public int getCount() {
		// Below five pictures one extra add cell follows the pictures. For example, 3 bitmaps give
		// 4 cells and 5 bitmaps give 5.
		if (Bimp.bmp.size() < MAX_PIC) {
			return Bimp.bmp.size() + 1;
		}
		return Bimp.bmp.size();
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no bitmap, so it yields null.
		return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
		}
		ImageView image = ViewHolder.get(convertView, R.id.item_grida_image);
		// A position equal to bmp's size is the add cell. Each recycled cell gets either a bitmap
		// or the add icon, so no old image stays behind.
		if (position < Bimp.bmp.size()) {
			image.setImageBitmap(Bimp.bmp.get(position));
		} else {
			image.setImageResource(R.drawable.icon_addpic_unfocused);
		}
		return convertView;
	}
}
