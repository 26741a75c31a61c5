/*
 * Adapts classify DTOs to NameListAdapter, which builds every row; the only classify-specific step
 * is choosing the classify name as the row text.
 */
package com.mm.framework.adapter;

import android.content.Context;

import com.mm.supplier.dto.GoodsClassifyDto;

import java.util.List;

/**
 * 分类列表 (商品筛选弹出框), 每行显示分类名称
 */
public class ClassifyAdapter extends NameListAdapter<GoodsClassifyDto> {

	public ClassifyAdapter(Context context, List<GoodsClassifyDto> classifyList) {
		super(context, classifyList);
	}

	@Override
	protected String getName(GoodsClassifyDto item) {
		return item.getClassifyName();
	}
}
