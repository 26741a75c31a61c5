/*
 * Adapts brand DTOs to NameListAdapter, which builds every row; the only brand-specific step is
 * choosing the brand name as the row text.
 */
package com.mm.framework.adapter;

import android.content.Context;

import com.mm.supplier.dto.GoodsBrandDto;

import java.util.List;

/**
 * 品牌列表 (商品筛选弹出框), 每行显示品牌名称
 */
public class BrandAdapter extends NameListAdapter<GoodsBrandDto> {

	public BrandAdapter(Context context, List<GoodsBrandDto> brandList) {
		super(context, brandList);
	}

	@Override
	protected String getName(GoodsBrandDto item) {
		return item.getBrandName();
	}
}
