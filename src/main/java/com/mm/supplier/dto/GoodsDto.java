/*
 * Serializable bean for one goods record: ids, name, code, price, stock, sales, spec, description,
 * picture paths and tiered member prices. Numbers such as price and stock are held as strings, so
 * they pass through as given and any parsing is left to whoever reads them. The two picture fields
 * each join several entries with "|". The vip price list holds GoodsVipPriceDto tiers, the type
 * that VipPriceAdapter edits in place.
 */
package com.mm.supplier.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 商品信息
 */
public class GoodsDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String goodsId;
	private String goodsNo; // 商品识别码
	private String goodsName;
	private String goodsPrice; // 单价
	private String goodsStore; // 库存
	private String saleNum; // 销量
	private String standard; // 规格
	private String describe; // 描述
	/**
	 * For example, "a.jpg|b.jpg" holds two pictures. When splitting with String.split, escape the
	 * bar, because "|" alone is a regex alternation.
	 */
	private String picPath; // 图片, "|" 分隔
	private String smallPicPath; // 小图, "|" 分隔
	private String brandId;
	private String classifyId;
	private String proUserId; // 供应商ID
	/**
	 * Null until a list is set. The getter returns this list itself, so edits through it change
	 * this goods.
	 */
	private List<GoodsVipPriceDto> vipPriceList; // 会员价

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsNo() {
		return goodsNo;
	}

	public void setGoodsNo(String goodsNo) {
		this.goodsNo = goodsNo;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsPrice() {
		return goodsPrice;
	}

	public void setGoodsPrice(String goodsPrice) {
		this.goodsPrice = goodsPrice;
	}

	public String getGoodsStore() {
		return goodsStore;
	}

	public void setGoodsStore(String goodsStore) {
		this.goodsStore = goodsStore;
	}

	public String getSaleNum() {
		return saleNum;
	}

	public void setSaleNum(String saleNum) {
		this.saleNum = saleNum;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getSmallPicPath() {
		return smallPicPath;
	}

	public void setSmallPicPath(String smallPicPath) {
		this.smallPicPath = smallPicPath;
	}

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getClassifyId() {
		return classifyId;
	}

	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}

	public String getProUserId() {
		return proUserId;
	}

	public void setProUserId(String proUserId) {
		this.proUserId = proUserId;
	}

	public List<GoodsVipPriceDto> getVipPriceList() {
		return vipPriceList;
	}

	/**
	 * The given list is stored without copying, so later changes by the caller show up here.
	 */
	public void setVipPriceList(List<GoodsVipPriceDto> vipPriceList) {
		this.vipPriceList = vipPriceList;
	}
}
