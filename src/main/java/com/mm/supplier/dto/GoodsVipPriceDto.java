/*
 * One member price tier: a start quantity, an end quantity and the price for that range. All three
 * are plain strings, and VipPriceAdapter stores trimmed field text in them, so no range or number
 * check happens here.
 */
package com.mm.supplier.dto;

import java.io.Serializable;

/**
 * 商品会员价: startNum 到 endNum 件时的价格
 */
public class GoodsVipPriceDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String startNum; // 起始件数
	private String endNum; // 截止件数
	private String vipPrice; // 会员价

	public String getStartNum() {
		return startNum;
	}

	public void setStartNum(String startNum) {
		this.startNum = startNum;
	}

	public String getEndNum() {
		return endNum;
	}

	public void setEndNum(String endNum) {
		this.endNum = endNum;
	}

	public String getVipPrice() {
		return vipPrice;
	}

	public void setVipPrice(String vipPrice) {
		this.vipPrice = vipPrice;
	}
}
