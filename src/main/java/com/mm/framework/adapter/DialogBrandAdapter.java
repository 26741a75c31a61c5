/*
 * Brand picker for the add-goods dialog; it adds nothing to BrandAdapter, so rows look the same.
 */
package com.mm.framework.adapter;

import android.content.Context;

import com.mm.supplier.dto.GoodsBrandDto;

import java.util.List;

/**
 * 添加商品时选择品牌的对话框, 每行显示品牌名称
 */
public class DialogBrandAdapter extends BrandAdapter {

	public DialogBrandAdapter(Context context, List<GoodsBrandDto> brandList) {
		super(context, brandList);
	}
}
