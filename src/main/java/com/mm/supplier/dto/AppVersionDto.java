/*
 * Carries a released app version as a Serializable bean: numeric code, display name, update notes
 * and download address. It only holds values and checks none of them.
 */
package com.mm.supplier.dto;

import java.io.Serializable;

/**
 * APP 版本信息
 */
public class AppVersionDto implements Serializable {
	/**
	 * An explicit id, so serialized data is not rejected because a computed default id differs.
	 */
	private static final long serialVersionUID = 1L;
	private int versionCode; // 版本号
	private String versionName; // 版本名称
	private String description; // 更新说明, "|" 换行
	private String downloadUrl; // 下载地址

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
