/*
 * Picks gallery images in two screens within one activity. onCreate reads every image in the
 * MediaStore into folder buckets. The content view then switches between the bucket grid
 * (showBuckets) and the image grid of one bucket (showImages), and currentBucket records which
 * screen is showing. Picks live in selectedList and in each item's isSelected flag, and they are
 * cleared whenever a bucket is opened. Only the done button copies them into Bimp.paths.
 * Thumbnails for both grids are decoded on the main thread, with a longest side of at most 200
 * pixels, and kept in an LRU cache keyed by path.
 */
package com.mm.supplier.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.entity.ImageBucket;
import com.mm.supplier.entity.ImageItem;
import com.mm.supplier.utils.Bimp;
import com.mm.supplier.utils.UiTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机相册: 先列出各相册, 点开一个相册选图片, 选中的路径加入 Bimp.paths (合计最多 5 张) 后关闭。
 * 商品界面和店铺封面界面 (extra "actflag") 都从这里选图, 返回后由它们的 onRestart 刷新图片表格。
 */
public class TestPicActivity extends BaseActivity {
	/** 最多图片数 */
	private static final int MAX_PIC = 5;

	/**
	 * Filled once by loadBuckets. Buckets are ordered by their newest image, because the query
	 * sorts newest first and the LinkedHashMap keeps first-insertion order.
	 */
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
	/** 当前相册中选中的图片, 按选择顺序 */
	private List<ImageItem> selectedList = new ArrayList<ImageItem>();
	/**
	 * Null while the bucket list is showing; set to the open bucket by showImages.
	 */
	private ImageBucket currentBucket;
	private Button bt;
	/** 缩略图缓存, 按字节计 */
	private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Buckets are loaded before the first screen so BucketAdapter has its list; the query runs
		// on the main thread.
		loadBuckets();
		showBuckets();
	}

	/**
	 * 从媒体库读出所有图片, 按所在文件夹分组
	 */
	private void loadBuckets() {
		Map<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				while (cursor.moveToNext()) {
					ImageItem item = new ImageItem();
					item.imageId = cursor.getString(idIndex);
					item.imagePath = cursor.getString(dataIndex);
					// Rows without a file path are skipped, so every stored item has a path to
					// decode.
					if (item.imagePath == null) {
						continue;
					}
					// getColumnIndex returns -1 for a missing column. A missing or null folder
					// name puts the image into a bucket whose name is empty.
					String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
					if (name == null) {
						name = "";
					}
					ImageBucket bucket = map.get(name);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = name;
						bucket.imageList = new ArrayList<ImageItem>();
						map.put(name, bucket);
					}
					bucket.imageList.add(item);
					// count is kept equal to the size of imageList after every add.
					bucket.count = bucket.imageList.size();
				}
			}
		} catch (Exception e) {
			// A failed query is only printed; the buckets read so far are still added below, and
			// the cursor is closed in every case.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		bucketList.addAll(map.values());
	}

	/** 相册列表 */
	private void showBuckets() {
		// Resetting currentBucket here makes back leave the activity from this screen.
		currentBucket = null;
		setContentView(R.layout.act_image_bucket);
		TextView tv_cancle_bucket = (TextView) findViewById(R.id.tv_cancle_bucket);
		tv_cancle_bucket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new BucketAdapter());
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes bucketList directly, the same order BucketAdapter
				// draws.
				showImages(bucketList.get(position));
			}
		});
		if (bucketList.size() == 0) {
			UiTools.showToastInfo(this, "手机里没有图片");
		}
	}

	/** 一个相册里的图片 */
	private void showImages(ImageBucket bucket) {
		currentBucket = bucket;
		// Clears the previous picks, both flags and list, so each opened bucket starts with
		// nothing selected.
		for (ImageItem item : selectedList) {
			item.isSelected = false;
		}
		selectedList.clear();
		setContentView(R.layout.act_image_grid);
		TextView tv_cancle_gv = (TextView) findViewById(R.id.tv_cancle_gv);
		tv_cancle_gv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuckets();
			}
		});
		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paths are copied in pick order, and the size check caps paths at five again. For
				// example, 3 saved and 2 picked gives 5.
				for (ImageItem item : selectedList) {
					if (Bimp.paths.size() < MAX_PIC) {
						Bimp.paths.add(item.imagePath);
					}
				}
				// Only paths are added here; GridAdapter.update decodes them later.
				finish();
			}
		});
		updateButton();
		final ImageAdapter adapter = new ImageAdapter();
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A click toggles the item. An unselected item is added only while saved plus
				// picked stays under five; for example, 2 saved and 3 picked blocks a sixth.
				ImageItem item = currentBucket.imageList.get(position);
				if (item.isSelected) {
					item.isSelected = false;
					selectedList.remove(item);
				} else if (Bimp.paths.size() + selectedList.size() < MAX_PIC) {
					item.isSelected = true;
					selectedList.add(item);
				} else {
					UiTools.showToastInfo(TestPicActivity.this, "最多选择" + MAX_PIC + "张图片");
				}
				updateButton();
				// Redraws the grid so the check mark follows the flag.
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void updateButton() {
		// Counts saved plus picked against the cap; 2 saved and 1 picked shows 3/5.
		bt.setText("完成(" + (Bimp.paths.size() + selectedList.size()) + "/" + MAX_PIC + ")");
	}

	@Override
	public void onBackPressed() {
		// 在相册里按返回回到相册列表
		if (currentBucket != null) {
			showBuckets();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The cache is checked first, and a miss is decoded and cached. A failed decode is not cached,
	 * so it is retried each time the cell is drawn, and the error icon is shown meanwhile.
	 */
	private void showThumb(ImageView image, String path) {
		Bitmap bitmap = thumbCache.get(path);
		if (bitmap == null) {
			try {
				bitmap = Bimp.decodeScaled(path, 200);
				thumbCache.put(path, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.ic_error);
		}
	}

	class BucketAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bucketList.size();
		}

		@Override
		public Object getItem(int position) {
			return bucketList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.item_image_bucket, parent, false);
			}
			ImageBucket bucket = bucketList.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
			((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(bucket.count));
			// A bucket is created only when an image is added to it, so index 0 always exists.
			showThumb((ImageView) convertView.findViewById(R.id.image), bucket.imageList.get(0).imagePath);
			return convertView;
		}
	}

	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Only valid while showImages has set currentBucket.
			return currentBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(TestPicActivity.this).inflate(R.layout.item_image_grid, parent, false);
			}
			ImageItem item = currentBucket.imageList.get(position);
			showThumb((ImageView) convertView.findViewById(R.id.image), item.imagePath);
			// The check mark and its label share the item's flag, and both are reset on every
			// recycled cell.
			int visible = item.isSelected ? View.VISIBLE : View.GONE;
			convertView.findViewById(R.id.isselected).setVisibility(visible);
			convertView.findViewById(R.id.item_image_grid_text).setVisibility(visible);
			return convertView;
		}
	}
}
