/*
 * Exercises the goods form screen end to end with Robolectric against the app's server client.
 * Media stands in for the media store so that the album picker lists files the test writes, and
 * Bimp's static lists carry picked pictures back to the form when it restarts. The helpers type,
 * click and choose drive the form and then idle the main looper so that posted work runs. Outcomes
 * are read back through toasts, dialogs, the picture grid and, for saves, the server via stored.
 * Worker threads are joined by class name when a step must wait for one to finish.
 */
package com.mm.supplier.goodsadd;

import static com.mm.supplier.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.dto.GoodsVipPriceDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.GoodsAddActivity;
import com.mm.supplier.ui.PhotoActivity;
import com.mm.supplier.ui.TestPicActivity;
import com.mm.supplier.utils.Bimp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding and editing goods: the form's checks, choose dialogs, price tiers, pictures, saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsAddTest {

	/** The phone's pictures, as the media store serves them to the album picker. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that the test can fill it while Robolectric's provider instance reads it;
		 * setUp clears it so each test starts with no pictures.
		 */
		static List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String sel, String[] args, String sort) {
			// One row per path: _ID is the index, DATA is the path, and any other requested column
			// reads "Camera", which puts every picture in a single bucket for the album test.
			MatrixCursor c = new MatrixCursor(columns);
			for (int i = 0; i < paths.size(); i++) {
				Object[] row = new Object[columns.length];
				for (int j = 0; j < columns.length; j++)
					row[j] = columns[j].equals(MediaStore.Images.Media._ID) ? (Object) i
							: columns[j].equals(MediaStore.Images.Media.DATA) ? paths.get(i) : "Camera";
				c.addRow(row);
			}
			return c;
		}

		/** Scanning in the camera's file (MediaStore.scanFile, path in arg) answers its own uri. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private ActivityController<GoodsAddActivity> controller;
	private GoodsAddActivity act;

	@Before
	public void setUp() throws Exception {
		// Each test starts logged in as AppTestSupport.PHONE, and the provider is registered under
		// the media store's authority so that media queries reach Media.
		AppTestSupport.login(AppTestSupport.PHONE);
		Media.paths.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(GoodsAddActivity.class, intent).setup();
		act = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
		idle();
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private void click(View v) {
		v.performClick();
		idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void waitToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/** Comes back to the form from another screen: onRestart refreshes the grid. */
	private void back() {
		// Idling afterwards lets the work that onRestart posts reach the grid.
		controller.pause().stop().restart().start().resume();
		idle();
	}

	private void waitPictures(final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Bimp.bmp.size() == n;
			}
		});
	}

	private GridView grid() {
		return (GridView) act.findViewById(R.id.gv_goods_pic);
	}

	/** Taps the grid cell; the add cell opens dialog_bottom, where btn is pressed. */
	private Intent tapCell(int position, int btn) {
		// No view is passed; the grid's click listener gets only the position. A later tapCell
		// returns null when the tap started no activity.
		grid().performItemClick(null, position, position);
		idle();
		if (btn != 0)
			click(ShadowDialog.getLatestDialog().findViewById(btn));
		return shadowOf(act).getNextStartedActivity();
	}

	/** Picks the item at position in the choose dialog that iv opens, once its list has loaded. */
	private String choose(final int iv, int position) throws Exception {
		final ListView[] lv = new ListView[1];
		// The brand and kind lists load over the network, so the icon is clicked again until the
		// dialog's list has more than two items. The one-element array lets the anonymous class
		// hand the list out.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				click(act.findViewById(iv));
				lv[0] = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
				return lv[0].getAdapter() != null && lv[0].getAdapter().getCount() > 2;
			}
		});
		Object item = lv[0].getAdapter().getItem(position);
		lv[0].performItemClick(null, position, position);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Brand and kind dialogs hold different DTOs, so the name is read from whichever type the
		// item is.
		return item instanceof com.mm.supplier.dto.GoodsBrandDto
				? ((com.mm.supplier.dto.GoodsBrandDto) item).getBrandName()
				: ((com.mm.supplier.dto.GoodsClassifyDto) item).getClassifyName();
	}

	private static void jpeg(String path, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		new File(path).getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}

	private static void row(ListView lv, int i, String start, String end, String price) {
		// Only rows laid out on screen are children, so i is a child index, not a tier number.
		View row = lv.getChildAt(i);
		((EditText) row.findViewById(R.id.et_startNum)).setText(start);
		((EditText) row.findViewById(R.id.et_endNum)).setText(end);
		((EditText) row.findViewById(R.id.et_vipPrice)).setText(price);
	}

	/** Waits for the app's worker threads whose class name ends with cls to end. */
	private static void join(String cls) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith(cls))
				t.join();
	}

	private static GoodsDto stored(String goodsNo) throws Exception {
		// Looks the goods up by its number as the third argument, insists on exactly one match,
		// then fetches the full detail by id.
		List<GoodsDto> l = HttpMeiMeiClient.getInstance().getGoodsList(null, null, goodsNo, 1, 0, 1, 0);
		assertEquals(1, l.size());
		return HttpMeiMeiClient.getInstance().getGoodsDetail(l.get(0).getGoodsId());
	}

	@Test
	public void addGoodsChecksFieldsInOrderThenSavesTiersAndCameraPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(null);
		String no = "T" + System.nanoTime();
		click(act.findViewById(R.id.tv_submit));
		// With nothing filled in, the first refusal concerns the goods number.
		assertEquals("请输入商品编号", toast());
		type(R.id.et_goodsno, no);
		type(R.id.et_goodsname, "测试毛巾");
		type(R.id.et_unitprice, "12.5");
		click(act.findViewById(R.id.tv_submit));
		// Number, name and price now pass, so the next refusal concerns the brand.
		assertEquals("请输入商品品牌", toast());
		String brand = choose(R.id.iv_brand_down, 1);
		assertEquals(brand, text(R.id.et_brand));
		String kinds = choose(R.id.iv_kinds_down, 2);
		assertEquals(kinds, text(R.id.et_goods_kinds));
		type(R.id.et_goodsStore, "30");
		type(R.id.et_standard, "条");
		char[] longText = new char[101];
		Arrays.fill(longText, '好');
		type(R.id.et_goods_description, new String(longText));
		// A 101-character description is cut to 100, the counter shows 100 and a toast states the
		// limit.
		assertEquals(100, text(R.id.et_goods_description).length());
		assertEquals("100", text(R.id.tv_num));
		assertEquals("最多可输入100个字", toast());
		click(act.findViewById(R.id.tv_submit));
		// Stock and standard pass, and the form then refuses to save without a picture.
		assertEquals("请添加商品图片", toast());

		// two price tiers; confirming an incomplete row is refused
		click(act.findViewById(R.id.tv_vipPrice));
		Dialog tiers = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) tiers.findViewById(R.id.lv_consumeList);
		// A row without a price makes confirm refuse, and the dialog stays open.
		row(lv, 0, "10", "49", "");
		click(tiers.findViewById(R.id.btn_affirm));
		assertEquals("请将数据填写完整", toast());
		assertTrue(tiers.isShowing());
		row(lv, 0, "10", "49", "11.5");
		click(tiers.findViewById(R.id.ib_addVipPrice));
		assertEquals(2, lv.getChildCount());
		// A new tier starts one above the last end, here 49 + 1 = 50.
		assertEquals("50", ((EditText) lv.getChildAt(1).findViewById(R.id.et_startNum)).getText().toString());
		row(lv, 1, "50", "100", "10");
		// more tiers than the dialog shows at once: the rows scrolled off count too
		int n = 2;
		// Tiers are added while every row is still a child, stopping once a row is off screen or
		// at 30. setSelection scrolls the new row into view, and n minus the first visible
		// position turns its adapter position into a child index. Tier n spans 50n+1 to 50n+50, so
		// tier 2 covers 101 to 150.
		while (lv.getChildCount() == n && n < 30) {
			click(tiers.findViewById(R.id.ib_addVipPrice));
			lv.setSelection(n);
			idle();
			row(lv, n - lv.getFirstVisiblePosition(), 50 * n + 1 + "", 50 * n + 50 + "", "9");
			n++;
		}
		click(tiers.findViewById(R.id.btn_affirm));
		assertFalse(tiers.isShowing());
		// The label counts all n tiers, including those that scrolled off.
		assertEquals("共" + n + "条优惠价格", text(R.id.tv_vipPrice));

		// a picture from the camera: the form names the file, the camera writes it
		grid().performItemClick(null, 0, 0);
		idle();
		// Cell 0 is the add cell; btn01 in its bottom dialog starts the camera for a result.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btn01));
		Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the JPEG where the camera would, at the path in EXTRA_OUTPUT.
		jpeg(out.getPath(), Color.BLUE);
		controller.pause().stop().restart().start(); // the host's order: restart, then the result
		shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();
		waitPictures(1);
		// One picture plus the add cell makes two grid cells.
		assertEquals(2, grid().getAdapter().getCount());

		click(act.findViewById(R.id.tv_submit));
		waitToast("添加成功！");
		// A successful add clears the form: the number is empty and the grid is back to its add
		// cell alone.
		assertEquals("", text(R.id.et_goodsno));
		assertEquals(1, grid().getAdapter().getCount());
		GoodsDto g = stored(no);
		assertEquals("测试毛巾", g.getGoodsName());
		// The stored brand and classify ids equal the names chosen in the dialogs.
		assertEquals(brand, g.getBrandId());
		assertEquals(kinds, g.getClassifyId());
		assertEquals(100, g.getDescribe().length());
		assertEquals(1, g.getPicPath().split("\\|").length);
		assertEquals(n, g.getVipPriceList().size());
		// Tier 1 keeps the start of 50 and price of 10 typed earlier, in order.
		assertEquals("50", g.getVipPriceList().get(1).getStartNum());
		assertEquals("10", g.getVipPriceList().get(1).getVipPrice());
	}

	@Test
	public void albumPicksAtMostFiveAndPhotoScreenDeletesOne() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album");
		for (int i = 0; i < 6; i++) {
			Media.paths.add(new File(dir, "p" + i + ".jpg").getPath());
			// Six distinct JPEGs whose red part steps by 40, one more than the picker allows.
			jpeg(Media.paths.get(i), Color.rgb(40 * i, 100, 200));
		}
		open(null);
		Intent pick = tapCell(0, R.id.btn02);
		TestPicActivity pic = Robolectric.buildActivity(TestPicActivity.class, pick).setup().get();
		GridView buckets = (GridView) pic.findViewById(R.id.gridview);
		assertEquals(1, buckets.getAdapter().getCount());
		buckets.performItemClick(null, 0, 0);
		idle();
		// Tapping the bucket turns the same grid into the bucket's six pictures.
		GridView images = (GridView) pic.findViewById(R.id.gridview);
		assertEquals(6, images.getAdapter().getCount());
		for (int i = 0; i < 6; i++)
			images.performItemClick(null, i, i);
		assertEquals("最多选择5张图片", toast());
		images.performItemClick(null, 0, 0); // unpicks the first
		click(pic.findViewById(R.id.bt));
		assertTrue(pic.isFinishing());
		// After the first is unpicked, the picks are pictures 1 to 4, in the order they were
		// tapped.
		assertEquals(Media.paths.subList(1, 5), Bimp.paths);

		back();
		waitPictures(4);
		// Four pictures plus the add cell.
		assertEquals(5, grid().getAdapter().getCount());
		Intent view = tapCell(1, 0);
		assertEquals(PhotoActivity.class.getName(), view.getComponent().getClassName());
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, view).setup().get();
		// The photo screen opens on the tapped picture, index 1.
		assertEquals(1, ((ViewPager) photo.findViewById(R.id.viewpager)).getCurrentItem());
		click(photo.findViewById(R.id.photo_bt_del));
		// Deleting the shown picture removes the second pick, Media.paths index 2, from both Bimp
		// lists.
		assertEquals(Arrays.asList(Media.paths.get(1), Media.paths.get(3), Media.paths.get(4)), Bimp.paths);
		assertEquals(3, Bimp.bmp.size());
		assertEquals(3, Bimp.decodedCount);
		back();
		// On return the grid shows the three left plus the add cell.
		assertEquals(4, grid().getAdapter().getCount());
	}

	@Test
	public void editLoadsGoodsAndPicturesAndSavesOverIt() throws Exception {
		HttpMeiMeiClient client = HttpMeiMeiClient.getInstance();
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Map<String, String> up = new HashMap<String, String>();
		// A return of 0 means the upload succeeded, and up then holds newPicPath, used below as
		// the small picture.
		assertEquals(0, client.uploadFile(up, b, "1"));
		// the goods' picture is served once the form has filled in
		final CountDownLatch answer = new CountDownLatch(1);
		final File red = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.jpg");
		jpeg(red.getPath(), Color.RED);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] b = Files.readAllBytes(red.toPath());
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		slow.start();
		// Two goods with the same fields: the first is edited, and the second's number is used to
		// test the duplicate check.
		String[] nos = { "E" + System.nanoTime(), "F" + System.nanoTime() };
		for (String no : nos) {
			GoodsDto dto = new GoodsDto();
			dto.setGoodsNo(no);
			dto.setGoodsName("编辑前");
			dto.setGoodsPrice("8");
			dto.setGoodsStore("5");
			dto.setStandard("瓶");
			dto.setBrandId("美美");
			dto.setClassifyId("洗护");
			dto.setPicPath("http://127.0.0.1:" + slow.getAddress().getPort() + "/red.jpg");
			dto.setSmallPicPath(up.get("newPicPath"));
			GoodsVipPriceDto tier = new GoodsVipPriceDto();
			tier.setStartNum("10");
			tier.setEndNum("20");
			tier.setVipPrice("7");
			dto.setVipPriceList(Arrays.asList(tier));
			// A return of 0 means the goods was saved.
			assertEquals(0, client.saveGoods(dto));
		}
		String goodsId = stored(nos[0]).getGoodsId();

		open(new Intent().putExtra("goodsId", goodsId));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return nos[0].equals(text(R.id.et_goodsno));
			}
		});
		answer.countDown(); // the picture comes while the grid shows only its add cell
		// Joining the picture thread ensures its download has finished before the grid is tapped.
		join("GoodsAddActivity$ShowGoodsPic");
		assertNull(tapCell(0, R.id.btn03)); // which offers the camera and album, no picture
		waitPictures(1);
		slow.stop(0);
		// Once loaded, the form shows the stored number, brand and single tier, and the grid has
		// the picture plus the add cell.
		assertEquals(nos[0], text(R.id.et_goodsno));
		assertEquals("美美", text(R.id.et_brand));
		assertEquals("共1条优惠价格", text(R.id.tv_vipPrice));
		assertEquals(2, grid().getAdapter().getCount());

		// Taking the other goods' number is refused as a duplicate.
		type(R.id.et_goodsno, nos[1]); // the other goods' number
		click(act.findViewById(R.id.tv_submit));
		waitToast("商品编号已存在");
		type(R.id.et_goodsno, nos[0]);
		type(R.id.et_goodsname, "编辑后");
		click(act.findViewById(R.id.tv_submit));
		waitToast("修改成功！");
		assertTrue(act.isFinishing());
		GoodsDto g = stored(nos[0]);
		// The edit saves over the same goods id rather than adding a new goods, and keeps its one
		// picture and its tier.
		assertEquals(goodsId, g.getGoodsId());
		assertEquals("编辑后", g.getGoodsName());
		assertEquals(1, g.getPicPath().split("\\|").length);
		assertEquals("7", g.getVipPriceList().get(0).getVipPrice());
	}

	@Test
	public void failedUploadOrSaveEndsTheWaitWithAMessage() throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg");
		jpeg(pic.getPath(), Color.GREEN);
		// A goods id that no longer exists makes loading fail with a toast, and the form stays
		// usable for a new goods.
		open(new Intent().putExtra("goodsId", "gone")); // deleted for good meanwhile
		waitToast("拉取信息失败！");
		type(R.id.et_goodsno, "G" + System.nanoTime());
		for (int id : new int[] { R.id.et_goodsname, R.id.et_unitprice, R.id.et_brand, R.id.et_goods_kinds,
				R.id.et_goodsStore, R.id.et_standard })
			type(id, "1");
		Bimp.paths.add(pic.getPath()); // as the album picker leaves it
		back();
		waitPictures(1);

		String port = MeiMeiApplication.serverIpPort;
		try {
			act.findViewById(R.id.tv_submit).performClick();
			// The number check is joined while still online, so only the upload that follows meets
			// the lost network.
			join("isExistsGoodsNoThread");
			AppTestSupport.offline(); // no network for the picture upload
			waitToast("保存失败！");
		} finally {
			AppTestSupport.online(port);
		}
		// The failure must also close the waiting dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		SharedPreferences sp = MeiMeiApplication.getInstance().sp;
		String user = sp.getString("proUserId", "");
		sp.edit().putString("proUserId", "").commit(); // the server refuses the save
		try {
			// Clearing the toasts keeps waitToast from matching the first failure's message.
			ShadowToast.reset();
			click(act.findViewById(R.id.tv_submit));
			waitToast("保存失败！");
		} finally {
			sp.edit().putString("proUserId", user).commit();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
