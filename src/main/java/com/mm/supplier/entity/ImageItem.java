/*
 * Serializable image entry with id, paths and a selection flag.
 */
package com.mm.supplier.entity;

import java.io.Serializable;

/**
 * 图片对象
 */
public class ImageItem implements Serializable {
	public String imageId; //id
	public String thumbnailPath; //缩略图路径
	public String imagePath; //图片路径
	public boolean isSelected = false;
}
