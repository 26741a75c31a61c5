/*
 * Serializable record of one goods line: ERP id, name, unit price, quantity, picture path,
 * description, specification, brand, prices and an order id. Accessors only store and return
 * values, so no field is computed from another and nothing is checked.
 */
package com.mm.supplier.entity;

import java.io.Serializable;

/**
 * 商品
 * 
 */
public class Goods implements Serializable {
	/**
	 * 商品ERP编号
	 */
	private String goodsId;
	/**
	 * 商品名称
	 */
	private String goodsName;
	/**
	 * 商品的单价
	 */
	private double goodsPrice;
	/**
	 * 商品的个数
	 */
	private int goodsNumber;
	/**
	 * 商品的小图片路径
	 */
	private String smallPicPath;
	/**
	 * 商品的描述
	 */
	private String erpDescription;
	/**
	 * 商品的规格
	 */
	private String standard;
	/**
	 * 品牌
	 */
	private String brandName;
	/**
	 * 商品实际需要支付的总费用
	 */
	private double amountPrice;
	
	/**
	 * Plain string order id; nothing in this class ties it to any Orders object.
	 */
	private String ordersId;

	/**
	 * Static and not final, so the value belongs to the class and the static setter below can
	 * change it for all instances.
	 */
	private static long serialVersionUID = 1L;

	 /**
	  * APP建议零售价
	  */
	 private double vipPrice;
	 
	 /**
	  * Kept apart from amountPrice and vipPrice; whichever code fills the object decides what each
	  * holds.
	  */
	 private double totalPrice;


	public int getGoodsNumber() {
		return goodsNumber;
	}

	/**
	 * Only stores the count: amountPrice and totalPrice are not recomputed, so price 2.5 with 4
	 * items leaves both totals as set before.
	 */
	public void setGoodsNumber(int goodsNumber) {
		this.goodsNumber = goodsNumber;
	}

	public String getSmallPicPath() {
		return smallPicPath;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Changes the one shared static value, affecting every Goods, not just the instance it is
	 * called on.
	 */
	public static void setSerialversionuid(long serialversionuid) {
		Goods.serialVersionUID = serialversionuid;
	}

	public double getAmountPrice() {
		return amountPrice;
	}

	/**
	 * Stored as given; it is never checked against goodsPrice times goodsNumber.
	 */
	public void setAmountPrice(double amountPrice) {
		this.amountPrice = amountPrice;
	}

	public void setSmallPicPath(String smallPicPath) {
		this.smallPicPath = smallPicPath;
	}

	public String getErpDescription() {
		return erpDescription;
	}

	public void setErpDescription(String erpDescription) {
		this.erpDescription = erpDescription;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public double getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(double goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public String getOrdersId() {
		return ordersId;
	}

	public void setOrdersId(String ordersId) {
		this.ordersId = ordersId;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public double getVipPrice() {
		return vipPrice;
	}

	public void setVipPrice(double vipPrice) {
		this.vipPrice = vipPrice;
	}
}
