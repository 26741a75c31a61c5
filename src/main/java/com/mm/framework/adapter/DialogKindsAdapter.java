/*
 * Classify picker for the add-goods dialog; it adds nothing to ClassifyAdapter, so rows look the
 * same.
 */
package com.mm.framework.adapter;

import android.content.Context;

import com.mm.supplier.dto.GoodsClassifyDto;

import java.util.List;

/**
 * 添加商品时选择分类的对话框, 每行显示分类名称
 */
public class DialogKindsAdapter extends ClassifyAdapter {

	public DialogKindsAdapter(Context context, List<GoodsClassifyDto> classifyList) {
		super(context, classifyList);
	}
}
