/*
 * Serializable pair of classify id and classify name; the name is what the classify list rows
 * display.
 */
package com.mm.supplier.dto;

import java.io.Serializable;

/**
 * 商品分类
 */
public class GoodsClassifyDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String classifyId;
	private String classifyName;

	public String getClassifyId() {
		return classifyId;
	}

	public void setClassifyId(String classifyId) {
		this.classifyId = classifyId;
	}

	public String getClassifyName() {
		return classifyName;
	}

	public void setClassifyName(String classifyName) {
		this.classifyName = classifyName;
	}
}
