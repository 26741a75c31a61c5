/*
 * Serves as the process-wide application object. onCreate records the instance, starts JPush,
 * stores the app version, reads the server address from a raw properties resource, and opens the
 * UserInfo preferences. It then configures the image loader and three sets of display options, and
 * reloads the saved user when a password is stored. setUserData and getUserData move the user
 * between preferences and memory, while addActivity and exit keep a list of open activities so the
 * whole app can close at once.
 */
package com.mm.supplier.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.mm.supplier.R;
import com.mm.supplier.dto.AppVersionDto;
import com.mm.supplier.entity.UserDto;
import com.mm.supplier.utils.UiTools;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * APP Global 单例模式 App 内存全局单例:可以存储运行时数据
 * 
 */
public class MeiMeiApplication extends Application {
	/**
	 * Set in onCreate and handed out by getInstance, through which the adapter reads options.
	 */
	private static MeiMeiApplication instance;
	/**
	 * Pruned of destroyed activities in addActivity and finished one by one in exit.
	 */
	public List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * The library's singleton, the same object initImageLoader configures; it must be configured
	 * before any displayImage call.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions options;// 商品列表
	public DisplayImageOptions options2;// 店铺IconPic
	public DisplayImageOptions optionsForLogin;// 登录
	/**
	 * Value of server.ip.port from the raw config resource; stays unset when that resource is
	 * missing or unreadable.
	 */
	public static String serverIpPort;
	/**
	 * Null until setUserData runs or onCreate finds a stored password.
	 */
	public UserDto user = null;
	public SharedPreferences sp;
	/**
	 * One editor shared by setUserData and setPushId; each commits its own changes.
	 */
	public SharedPreferences.Editor editor;
	public static boolean isActive = true;// Activity是否处于活跃状态
	public static AppVersionDto appVersion = new AppVersionDto();// APP Version
	public static AppVersionDto newVersion;// 后台获取的新版本

	public static MeiMeiApplication getInstance() {
		if (instance == null)
			instance = new MeiMeiApplication();
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;

		JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(this); // 初始化 JPush

		// Rebuilt on each start from the installed package's version code and name.
		appVersion = new AppVersionDto();
		appVersion.setVersionCode(UiTools.getVersionCode(this));
		appVersion.setVersionName(UiTools.getVersionName(this));

		Properties props = new Properties();
		// getIdentifier returns 0 when no raw resource named config exists; openRawResource then
		// throws Resources.NotFoundException, caught below, leaving serverIpPort unset.
		int id = this.getResources().getIdentifier("config", "raw",
				this.getPackageName());
		// try-with-resources closes the stream whether loading succeeds or fails.
		try (InputStream in = this.getResources().openRawResource(id)) {
			props.load(in);
			serverIpPort = props.getProperty("server.ip.port");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		editor = sp.edit();

		initImageLoader(getApplicationContext());

		// new Handler() binds to the main thread, since onCreate runs there, so display work for
		// these options is posted back to it.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				// 显示加载中的图片
				.showImageOnFail(R.drawable.ic_stub)
				// 显示加载反生错误后显示的图片
				.showImageForEmptyUri(R.drawable.ic_stub)// 显示uri为空的图片
				.cacheInMemory(true) // 内存缓存
				.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())// 简单包含
				.delayBeforeLoading(1000)// 载入图片前延时1000ms
				.handler(new Handler())// 表示当前线程
				.build();

		optionsForLogin = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loginpic)
				// 显示加载中的图片
				.showImageOnFail(R.drawable.ic_loginpic)
				// 显示加载反生错误后显示的图片
				.showImageForEmptyUri(R.drawable.ic_loginpic)// 显示uri为空的图片
				.cacheInMemory(true) // 内存缓存
				.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer())// 简单包含
				.delayBeforeLoading(1000)// 载入图片前延时1000ms
				.handler(new Handler())// 表示当前线程
				.build();

		// 圆角处理
		options2 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				// 显示加载中的图片
				.showImageForEmptyUri(R.drawable.ic_empty)// 显示uri为空的图片
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(7))// 设置成圆角, 弧度为多少
				// (弧度值越高,图片角度越大)
				.build();

		// 如果密码不为空，取出用户信息
		String userPwd = sp.getString("userPwd", null);
		// Only a stored non-empty password restores the user; otherwise user stays null.
		if (userPwd != null && !"".equals(userPwd))
			getUserData();
	}

	/**
	 * 保存用户信息到 数据库 镜像
	 */
	public void setUserData(UserDto user) {
		// A null user changes nothing. Each field is saved only when non-null and non-empty, so an
		// empty field keeps its old stored value while the in-memory user becomes the object as
		// given.
		if (user != null) {
			String proUserId = user.getProUserId();
			String phoneNo = user.getPhoneNo();
			String userPwd = user.getUserPwd();
			String usedPwd = user.getUsedPwd();
			String picPath = user.getPicPath();
			String telePhone = user.getTelePhone();
			String shopAddress = user.getShopAddress();
			String shopName = user.getShopName();
			String shopNotice = user.getShopNotice();
			String paymentWay = user.getPaymentWay();
			if (phoneNo != null && !"".equals(phoneNo))
				editor.putString("phoneNo", phoneNo);
			if (userPwd != null && !"".equals(userPwd))
				editor.putString("userPwd", userPwd);
			if (usedPwd != null && !"".equals(usedPwd))
				editor.putString("usedPwd", usedPwd);
			if (picPath != null && !"".equals(picPath))
				editor.putString("picPath", picPath);
			if (proUserId != null && !"".equals(proUserId))
				editor.putString("proUserId", proUserId);
			if (shopAddress != null && !"".equals(shopAddress))
				editor.putString("shopAddress", shopAddress);
			if (shopName != null && !"".equals(shopName))
				editor.putString("shopName", shopName);
			if (shopNotice != null && !"".equals(shopNotice))
				editor.putString("shopNotice", shopNotice);
			if (telePhone != null && !"".equals(telePhone))
				editor.putString("telePhone", telePhone);
			if (paymentWay != null && !"".equals(paymentWay))
				editor.putString("paymentWay", paymentWay);
			// commit writes synchronously, returning only after the preferences file is updated.
			editor.commit();
			this.user = user;
		}
	}

	/**
	 * 获取用户信息
	 */
	private UserDto getUserData() {
		// Keys never saved come back as null.
		UserDto user = new UserDto();
		user.setPhoneNo(sp.getString("phoneNo", null));
		user.setUserPwd(sp.getString("userPwd", null));
		user.setUsedPwd(sp.getString("usedPwd", null));
		user.setPicPath(sp.getString("picPath", null));
		user.setProUserId(sp.getString("proUserId", null));
		user.setShopAddress(sp.getString("shopAddress", null));
		user.setShopName(sp.getString("shopName", null));
		user.setShopNotice(sp.getString("shopNotice", null));
		user.setTelePhone(sp.getString("telePhone", null));
		user.setPaymentWay(sp.getString("paymentWay", null));
		this.user = user;
		return user;
	}

	// 设置推送Id
	public void setPushId(String regId) {
		// Stored under regId, a key getUserData does not read back.
		editor.putString("regId", regId);
		editor.commit();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Priority is NORM_PRIORITY minus 2 (5 - 2 = 3). Images decoded for the memory cache are
	 * capped at 480 by 800, each image keeps one size there, disk files get MD5 names, and LIFO
	 * order loads the newest request first.
	 */
	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCacheExtraOptions(480, 800)
				// default = device screen dimensions
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		// Walks backwards so removing index i does not shift entries not yet checked; with [A, B
		// destroyed, C] it checks C, removes B, then checks A. An activity added twice is kept
		// twice.
		for (int i = activityList.size() - 1; i >= 0; i--)
			if (activityList.get(i).isDestroyed())
				activityList.remove(i);
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList)
			activity.finish();
		// Ends the process after asking each listed activity to finish.
		System.exit(0);
	}
}
