/*
 * Holds two string constants kept in SharedPreferences and guide-version checks.
 */
package com.mm.supplier.constant;

public interface Constants {
	//首次展示引导页面版本
	public static final String guide_first="first_provider_1.0";
	//保存在SharedPreferences中的key头像
	public static final String head_portrait="head_portrait";
}
