package com.mm.supplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpClientManager;
import com.mm.supplier.net.HttpMeiMeiClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;

/**
 * What the tests share: the stub back end's log (SMS and picture codes), waiting for the app's
 * worker threads, and a fresh client per test (the app keeps one Application per process, a test
 * run makes one per test).
 */
public final class AppTestSupport {
	public static final String PHONE = "13800000001";
	public static final String PHONE_CALL = "13800000002";
	public static final String PASSWORD = "123456";

	private AppTestSupport() {
	}

	/** Forgets the client singleton that holds the previous test's Application. */
	public static void freshClient() {
		try {
			Field f = HttpMeiMeiClient.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs in through the app's own client so the shared preferences hold the supplier. */
	public static void login(String phone) throws Exception {
		freshClient();
		int code = HttpMeiMeiClient.getInstance().login(phone, PASSWORD);
		if (code != 0)
			throw new AssertionError("login " + phone + " gave " + code);
	}

	/** Points the app at a closed port of this machine (no network); returns the address to put back. */
	public static String offline() throws Exception {
		String port = MeiMeiApplication.serverIpPort;
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		online("127.0.0.1:" + closed.getLocalPort());
		return port;
	}

	/** Points the app at the back end at hostPort. */
	public static void online(String hostPort) {
		MeiMeiApplication.serverIpPort = hostPort;
		HttpMeiMeiClient.getInstance();
	}

	/** Runs the main looper until cond holds (worker threads post back to it), at most 10 s. */
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in 10 s");
			Thread.sleep(20);
		}
	}

	/** The last code the stub logged after the given marker, e.g. "SMS code for 138...: ". */
	public static String lastLogged(String marker) throws Exception {
		File log = new File(System.getProperty("provider.log", "target/provider.log"));
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		Pattern p = Pattern.compile(Pattern.quote(marker) + "(\\w+)");
		for (int i = lines.size() - 1; i >= 0; i--) {
			Matcher m = p.matcher(lines.get(i));
			if (m.find())
				return m.group(1);
		}
		throw new AssertionError("nothing logged after " + marker);
	}

	/** A phone number no one has registered yet: 147 and eight digits of the clock. */
	public static String freshPhone() {
		return "147" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
	}

	/** The app's shared client's session at the stub (picture codes are kept per session); fetches one picture code. */
	public static String session() throws Exception {
		HttpClientContext ctx = HttpClientContext.create();
		HttpResponse r = HttpClientManager.getHttpClient().execute(
				new HttpPost("http://" + MeiMeiApplication.serverIpPort + "/meimei_provider/getPicCode.do"), ctx);
		EntityUtils.consume(r.getEntity());
		for (Cookie c : ctx.getCookieStore().getCookies())
			if ("JSESSIONID".equals(c.getName()))
				return c.getValue();
		throw new AssertionError("no session cookie");
	}

	/** Registers the phone through the app's own client, with the codes the stub logged. */
	public static void register(String phone, String pwd) throws Exception {
		String pic = lastLogged("PIC code for session " + session() + ": ");
		HttpMeiMeiClient client = HttpMeiMeiClient.getInstance();
		if (client.getPhoneCode(phone, pic) != 0
				|| client.register(phone, pwd, pic, lastLogged("SMS code for " + phone + ": ")) != 0)
			throw new AssertionError("register " + phone);
	}
}
