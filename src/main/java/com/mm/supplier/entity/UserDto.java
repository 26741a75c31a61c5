/*
 * Serializable bean for a supplier account and its shop: phone, password fields, shop name,
 * address, notice, contact phone, payment way and shop pictures. It only stores values, and every
 * field is a plain string carried as given.
 */
package com.mm.supplier.entity;

import java.io.Serializable;

/**
 * 供应商用户信息
 */
public class UserDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String proUserId;
	/**
	 * The account's phone number, kept apart from telePhone, the shop's contact number.
	 */
	private String phoneNo;
	private String userPwd;
	private String usedPwd;
	/**
	 * Uses the same "|"-joined form as the goods pictures, e.g. "a.jpg|b.jpg" for two entries.
	 */
	private String picPath; // 店铺图片, "|" 分隔
	private String telePhone; // 联系电话
	private String shopAddress;
	private String shopName;
	private String shopNotice;
	private String paymentWay; // 付款方式

	public String getProUserId() {
		return proUserId;
	}

	public void setProUserId(String proUserId) {
		this.proUserId = proUserId;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUsedPwd() {
		return usedPwd;
	}

	public void setUsedPwd(String usedPwd) {
		this.usedPwd = usedPwd;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopNotice() {
		return shopNotice;
	}

	public void setShopNotice(String shopNotice) {
		this.shopNotice = shopNotice;
	}

	public String getPaymentWay() {
		return paymentWay;
	}

	public void setPaymentWay(String paymentWay) {
		this.paymentWay = paymentWay;
	}
}
