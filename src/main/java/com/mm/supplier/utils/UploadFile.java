/*
 * Sends a multipart POST to url and returns the reply body, read as UTF-8 and parsed as a
 * JSONObject. Each params entry becomes a UTF-8 text part, and each files entry becomes a JPEG
 * compressed at quality 90. Network, HTTP-client and JSON errors reach the caller as exceptions.
 */
package com.mm.supplier.utils;

import android.graphics.Bitmap;

import com.mm.supplier.net.HttpClientManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * multipart/form-data 上传图片
 */
public class UploadFile {

	/**
	 * 提交表单参数和图片 (每张图片以 JPEG 文件上传, 文件名为它的 key), 返回后台的 JSON
	 */
	public static JSONObject postBitmap(String url, Map<String, String> params,
			Map<String, Bitmap> files) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setCharset(Charset.forName("UTF-8"));
		for (Map.Entry<String, String> param : params.entrySet()) {
			builder.addTextBody(param.getKey(), param.getValue(),
					ContentType.create("text/plain", "UTF-8"));
		}
		for (Map.Entry<String, Bitmap> file : files.entrySet()) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			file.getValue().compress(Bitmap.CompressFormat.JPEG, 90, bos);
			// Every picture uses the same part name "file", so the server can tell them apart only
			// by the file name, which is the map key.
			builder.addBinaryBody("file", bos.toByteArray(),
					ContentType.create("image/jpeg"), file.getKey());
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		HttpResponse response = HttpClientManager.getHttpClient().execute(post);
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
