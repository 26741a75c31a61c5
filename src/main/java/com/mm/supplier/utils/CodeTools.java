package com.mm.supplier.utils;

/**
 * 页面请求码常量
 */
public class CodeTools {
	/** 拍照的照片存储位置 */
	public static final String PHOTO_FILE_NAME = "temp_photo.jpg";
	/** 用来标识请求照相功能的activity */
	public static final int PHOTO_REQUEST_CAMERA = 1;
	/** 用来标识请求gallery的activity */
	public static final int PHOTO_REQUEST_GALLERY = 2;
	/** 用来标识请求裁剪图片后的activity */
	public static final int PHOTO_REQUEST_CUT = 3;
	
	/** 删除商品 */
	public static final int DELETE_GOODS = 4;
	
	/** 更新支付方式 */
	public static final int SHOP_PAY_MODE= 5;
	
	/** 更新门店电话号码 */
	public static final int SHOP_PHONE= 6;
	
	/** 更新门店地址 */
	public static final int SHOP_ADR=7;
	
	/** 更新门店公告 */
	public static final int SHOP_NOTICE = 8;
	
	/** 更新门店名称 */
	public static final int SHOP_NAME = 9;
	
	/** 订单状态 **/
	public static final int ORDERS_STATE = 10;
	
	/** 门店图片 */
	public static final int SHOP_PICPATH = 11;
	
}
