package com.mm.supplier.orders;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.app.MeiMeiApplication;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;

/**
 * A fresh copy of the stub back end (stubs/provider, seeded from seed.json) on a free local port,
 * for one test: these tests delete and change orders, which would disturb the shared stub.
 * The app is pointed at it through MeiMeiApplication.serverIpPort, as config.properties would.
 */
final class OwnStub {
	private final HttpServer server;
	final String hostPort;

	OwnStub() throws Exception {
		this("stubs/provider/seed.json");
	}

	OwnStub(String seed) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hostPort = "127.0.0.1:" + server.getAddress().getPort();
		Constructor<?> c = Class.forName("provider.ProviderServer").getDeclaredConstructor(String.class, String.class);
		c.setAccessible(true);
		HttpHandler ps = (HttpHandler) c.newInstance("http://" + hostPort + "/meimei_provider", seed);
		server.createContext("/meimei_provider/", ps);
		server.start();
		MeiMeiApplication.serverIpPort = hostPort;
		AppTestSupport.login(AppTestSupport.PHONE);
	}

	void stop() {
		server.stop(0);
	}
}
