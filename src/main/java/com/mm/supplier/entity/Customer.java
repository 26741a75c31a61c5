/*
 * Serializable record of one customer's contact and shop details, read by the customer list
 * adapter and filled from server results. Every field is a String with a plain getter and setter
 * and no checks, so any field may be null.
 */
package com.mm.supplier.entity;

import java.io.Serializable;

public class Customer implements Serializable{
	private String contacts; //联系人
	private String contactsAddress;//联系地址
	private String dianName; //店面名称
	private String dianNo;//店面编号
	private String linkNo; //联系电话
	private String mobilePhone;//手机
	/**
	 * Fixed at 1, so serialized copies stay readable as long as the field layout is kept
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String getContacts() {
		return contacts;
	}
	public void setContacts(String contacts) {
		this.contacts = contacts;
	}
	public String getContactsAddress() {
		return contactsAddress;
	}
	public void setContactsAddress(String contactsAddress) {
		this.contactsAddress = contactsAddress;
	}
	public String getDianName() {
		return dianName;
	}
	public void setDianName(String dianName) {
		this.dianName = dianName;
	}
	public String getDianNo() {
		return dianNo;
	}
	public void setDianNo(String dianNo) {
		this.dianNo = dianNo;
	}
	public String getLinkNo() {
		return linkNo;
	}
	public void setLinkNo(String linkNo) {
		this.linkNo = linkNo;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
}
