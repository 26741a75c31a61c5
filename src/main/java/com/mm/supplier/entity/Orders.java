/*
 * Serializable record of one order as the server sends it: ids, order number, state, delete flag,
 * creation time, receiver details and total. Every field, including the amount and time, is kept
 * as a String, so callers parse or format values themselves. Accessors only store and return, with
 * no validation, so any field may be null.
 */
package com.mm.supplier.entity;

import java.io.Serializable;

public class Orders implements Serializable {
	/**
	 * Stored as text, unlike the double amountPrice in Goods, so arithmetic needs parsing first.
	 */
	private String amountPrice;//实际需要支付的总费用
	/**
	 * Kept as received; no date parsing or format is applied here.
	 */
	private String createTime; //创建时间
	private String describe; //订单描述
	private String erId; //ERP编号
	private String erpUserId; //代理商用户ID
	/**
	 * The values this flag and ordersState take are not defined in this class; they are only
	 * passed through as strings.
	 */
	private String isDel; //是否删除
	private String ordersId;//订单ID
	private String ordersNo;//订单号
	private String ordersState;//订单状态
	private String postCode;//邮政编码
	/**
	 * Both proUserId and erpUserId carry the same annotation; they remain separate fields and are
	 * set independently.
	 */
	private String proUserId;//代理商用户ID
	private String receiverAddress;//接收人地址
	private String receiverName;//接收人姓名
	private String receiverPhone;//接收人电话
	private String receiverShop;//接收人店面名称
	/**
	 * Final and fixed at 1, so serialized orders stay readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getErId() {
		return erId;
	}

	public void setErId(String erId) {
		this.erId = erId;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public String getReceiverPhone() {
		return receiverPhone;
	}

	public void setReceiverPhone(String receiverPhone) {
		this.receiverPhone = receiverPhone;
	}

	public String getReceiverShop() {
		return receiverShop;
	}

	public void setReceiverShop(String receiverShop) {
		this.receiverShop = receiverShop;
	}

	public String getAmountPrice() {
		return amountPrice;
	}

	public void setAmountPrice(String amountPrice) {
		this.amountPrice = amountPrice;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getErpUserId() {
		return erpUserId;
	}

	public void setErpUserId(String erpUserId) {
		this.erpUserId = erpUserId;
	}

	public String getIsDel() {
		return isDel;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getOrdersId() {
		return ordersId;
	}

	public void setOrdersId(String ordersId) {
		this.ordersId = ordersId;
	}

	public String getOrdersNo() {
		return ordersNo;
	}

	public void setOrdersNo(String ordersNo) {
		this.ordersNo = ordersNo;
	}

	public String getOrdersState() {
		return ordersState;
	}

	public void setOrdersState(String ordersState) {
		this.ordersState = ordersState;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getProUserId() {
		return proUserId;
	}

	public void setProUserId(String proUserId) {
		this.proUserId = proUserId;
	}

	public String getReceiverAddress() {
		return receiverAddress;
	}

	public void setReceiverAddress(String receiverAddress) {
		this.receiverAddress = receiverAddress;
	}
}
