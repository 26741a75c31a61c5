/*
 * Groups the images of one folder under its name and a count.
 */
package com.mm.supplier.entity;

import java.util.List;

/**
 * 每一个文件夹内的所有图片对象
 */
public class ImageBucket {
  /**
   * Set apart from imageList and never synced with its size here.
   */
  public int count = 0;
  public String bucketName; //文件夹的名称PID
  public List<ImageItem> imageList; //文件夹内的所有图片
}
