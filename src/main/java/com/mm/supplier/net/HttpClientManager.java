/*
 * Lazily builds one Apache HttpClient and returns the same instance to every caller. Because the
 * method is synchronized, threads that race on the first call still get a single client. The
 * client pools connections for the http scheme only. Every request uses the same timeout for
 * connecting, reading and waiting for a pooled connection.
 */
package com.mm.supplier.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 全应用共用一个 HttpClient (保存 cookie), 多线程同时使用
 */
public class HttpClientManager {
	/**
	 * Milliseconds, so 15 seconds for each of the three timeouts set below.
	 */
	private static final int TIMEOUT = 15000;
	private static HttpClient httpClient;

	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			// 后台地址都是 http://
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			// 各页面的工作线程同时请求, 连接池留足连接
			cm.setDefaultMaxPerRoute(50);
			// At most 100 open connections in total and 50 per route. A request that waits longer
			// than TIMEOUT for a free connection fails.
			cm.setMaxTotal(100);
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build();
			httpClient = HttpClientBuilder.create().setConnectionManager(cm)
					.setDefaultRequestConfig(config).build();
		}
		return httpClient;
	}
}
