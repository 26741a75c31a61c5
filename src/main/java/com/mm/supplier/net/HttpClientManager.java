package com.mm.supplier.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * 全应用共用一个 HttpClient (保存 cookie), 多线程同时使用
 */
public class HttpClientManager {
	private static final int TIMEOUT = 15000;
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build();
			// getPicCode 不关闭响应流, 连接要足够多才不会被占满
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config)
					.setMaxConnPerRoute(50).setMaxConnTotal(100).build();
		}
		return httpClient;
	}
}
