/*
 * Serializable pair of brand id and brand name; the name is what the brand list rows display.
 */
package com.mm.supplier.dto;

import java.io.Serializable;

/**
 * 商品品牌
 */
public class GoodsBrandDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String brandId;
	private String brandName;

	public String getBrandId() {
		return brandId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
}
