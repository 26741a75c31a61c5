/*
 * Tests the shop name screen for the call-layout account against the shared back end; after each
 * test, restore sends the old name back and empty picture values. The rename test checks the
 * empty-name and length rules, then a save that a new login reads back. The picture test adds a
 * camera shot through a stub media store and album files through Bimp.paths. It then saves and
 * checks the cover paths, and finally fails an upload offline. backTo, waitPictures and upload
 * wait on Bimp.bmp and the saved cover, because decoding and uploads finish later.
 */
package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.ShopNameActivity;
import com.mm.supplier.ui.TestPicActivity;
import com.mm.supplier.utils.Bimp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/** The shop name screen: the name and the cover pictures, saved for the call-layout account and put back after. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopNameTest {
	private static final String PHONE = AppTestSupport.PHONE_CALL;
	/**
	 * The name before the test, read in open and sent back by restore.
	 */
	private String name;
	private ActivityController<ShopNameActivity> c;
	private ShopNameActivity a;

	@Before
	public void open() throws Exception {
		AppTestSupport.login(PHONE);
		name = sp("shopName");
		c = Robolectric.buildActivity(ShopNameActivity.class).setup();
		a = c.get();
	}

	@After
	public void restore() throws Exception {
		HttpMeiMeiClient.getInstance().updateShopName(PHONE, URLEncoder.encode(name, "UTF-8"));
		HttpMeiMeiClient.getInstance().updateShopPic(PHONE, "", "");
	}

	@Test
	public void renameChecksTheNameAndSavesIt() throws Exception {
		EditText et = (EditText) a.findViewById(R.id.et_shopname);
		assertEquals(name, et.getText().toString());
		// With the name unchanged and no pictures, the screen asks for a picture first.
		a.findViewById(R.id.tv_ok_shopname).performClick();
		assertEquals("请先添加图片", ShadowToast.getTextOfLatestToast());
		et.setText("");
		a.findViewById(R.id.tv_ok_shopname).performClick();
		assertEquals("店铺名称不能为空", ShadowToast.getTextOfLatestToast());
		// Eighteen characters are typed and fifteen kept: the field caps the length and the
		// counter shows 15.
		et.setText(repeat("店", 18));
		assertEquals(15, et.length());
		assertEquals("15", text(et.getRootView(), R.id.tv_num_shopname));
		// A name that differs between runs: the last three digits of nanoTime, 0 to 999.
		String newName = "晨光" + System.nanoTime() % 1000 + "号店";
		et.setText(newName);
		a.findViewById(R.id.tv_ok_shopname).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "修改店铺信息成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(newName, sp("shopName"));
		// A new login reads the shop again, so the name must have been saved on the server too.
		AppTestSupport.login(PHONE);
		assertEquals(newName, sp("shopName"));
		// and back to the old name on the same screen
		et.setText(name);
		a.findViewById(R.id.tv_ok_shopname).performClick();
		AppTestSupport.waitFor(() -> name.equals(sp("shopName")));
	}

	@Test
	public void coverPicturesFromCameraAndAlbumUploadOnEachRound() throws Exception {
		// Mounted storage and a media store provider are what the camera path is built from.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		GridView gv = (GridView) a.findViewById(R.id.gv_shop_pic);
		// Position 0 is the add cell while there are no pictures.
		gv.performItemClick(null, 0, 0); // the add cell
		ShadowDialog.getLatestDialog().findViewById(R.id.btn02).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a red picture to the output file the camera intent asked for, as the camera
		// would.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
		c.pause().stop().restart().start(); // the host's order: restart, then the result
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		c.resume();
		waitPictures(1);
		// After one picture, the add cell is at position 1.
		gv.performItemClick(null, 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn01).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(TestPicActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("ShopNameActivity", album.getStringExtra("actflag"));
		Bimp.paths.add(jpeg(new File(a.getCacheDir(), "b.jpg"), Color.BLUE)); // what the album hands over
		// Two pictures now: the camera's and the album's.
		backTo(2);
		// a name typed beside the pictures: only the pictures are sent
		((EditText) a.findViewById(R.id.et_shopname)).setText("新名" + System.nanoTime() % 1000);
		upload(2);
		// a second round on the same screen saves its own pictures too
		Bimp.paths.add(jpeg(new File(a.getCacheDir(), "g.jpg"), Color.GREEN));
		// Only the new picture in the grid, since the upload before started the grid afresh.
		backTo(1);
		upload(1);
		// an upload that fails closes the waiting dialog and says so
		Bimp.paths.add(jpeg(new File(a.getCacheDir(), "y.jpg"), Color.YELLOW));
		backTo(1);
		// Keeps the stub's port so the finally block can reconnect.
		String port = AppTestSupport.offline(); // no network
		try {
			a.findViewById(R.id.tv_ok_shopname).performClick();
			// The waiting dialog that the tap opened.
			Dialog wait = ShadowDialog.getLatestDialog();
			AppTestSupport.waitFor(() -> "提交店铺名信息出现异常".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(wait.isShowing());
		} finally {
			AppTestSupport.online(port);
		}
	}

	/** Comes back from the album and waits for the grid to decode n pictures. */
	private void backTo(final int n) throws Exception {
		// The same lifecycle as a real return from the album, on which the grid reloads.
		c.pause().stop().restart().start().resume();
		waitPictures(n);
	}

	private void waitPictures(final int n) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Bimp.bmp holds the decoded pictures the grid shows.
				return Bimp.bmp.size() == n;
			}
		});
	}

	/** Taps ok and waits until n uploaded pictures are the saved cover, here and on the server. */
	private void upload(final int n) throws Exception {
		// Taken first, so a save that leaves the cover as it was cannot end the wait.
		final String before = sp("picPath");
		a.findViewById(R.id.tv_ok_shopname).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The cover is stored as bar-separated paths, so n pictures give n parts.
				return !sp("picPath").equals(before) && sp("picPath").split("\\|").length == n;
			}
		});
		String saved = sp("picPath"), kept = sp("shopName");
		// A new login reads back the server's values: the same cover, and the name left as it was
		// because only pictures were sent.
		AppTestSupport.login(PHONE);
		assertEquals(saved, sp("picPath"));
		assertEquals(kept, sp("shopName"));
	}

	/** The phone's media store: the system asks it for a content address of the camera's file. */
	public static class Media extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers the system's call with a file URI for the path in arg, under EXTRA_STREAM.
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static String jpeg(File f, int color) throws Exception {
		// Creates the cache or camera folder if it is missing.
		f.getParentFile().mkdirs();
		// A 40 by 30 picture of one color, so each file can be told apart by its color.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream os = new FileOutputStream(f);
		// JPEG at quality 90; the path is returned so it can be added to Bimp.paths.
		b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		return f.getPath();
	}
}
