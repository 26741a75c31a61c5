package com.mm.supplier.login;

import static org.junit.Assert.assertEquals;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpClientManager;
import com.mm.supplier.net.HttpMeiMeiClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.EntityUtils;

/** 测试用: 后台替身记在日志里的图片验证码 (按会话) 和短信验证码 (按手机号) */
final class Codes {
	private Codes() {
	}

	/** 还没人用过的手机号: 147 + 时钟的 8 位 */
	static String freshPhone() {
		return "147" + String.format("%08d", System.nanoTime() / 1000 % 100000000L);
	}

	/** 应用共用的 HttpClient 在后台替身的会话号 (图片验证码按会话保存), 顺带取一次图片验证码 */
	static String session() throws Exception {
		HttpClientContext ctx = HttpClientContext.create();
		HttpResponse r = HttpClientManager.getHttpClient().execute(
				new HttpPost("http://" + MeiMeiApplication.serverIpPort + "/meimei_provider/getPicCode.do"), ctx);
		EntityUtils.consume(r.getEntity());
		for (Cookie c : ctx.getCookieStore().getCookies())
			if ("JSESSIONID".equals(c.getName()))
				return c.getValue();
		throw new AssertionError("no session cookie");
	}

	/** 日志里这个会话已有几个图片验证码 */
	static int picCount(String sid) throws Exception {
		String log = new String(Files.readAllBytes(
				new File(System.getProperty("provider.log", "target/provider.log")).toPath()), StandardCharsets.UTF_8);
		return log.split("PIC code for session " + sid + ": ", -1).length - 1;
	}

	/** 等到这个会话多出一个图片验证码 (页面刚取的那张), 返回它 */
	static String nextPicCode(final String sid, final int before) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return picCount(sid) > before;
			}
		});
		return AppTestSupport.lastLogged("PIC code for session " + sid + ": ");
	}

	static String smsCode(String phone) throws Exception {
		return AppTestSupport.lastLogged("SMS code for " + phone + ": ");
	}

	/** 不经界面注册一个新手机号 */
	static void register(String phone, String pwd) throws Exception {
		String sid = session();
		String pic = AppTestSupport.lastLogged("PIC code for session " + sid + ": ");
		HttpMeiMeiClient client = HttpMeiMeiClient.getInstance();
		assertEquals(0, client.getPhoneCode(phone, pic));
		assertEquals(0, client.register(phone, pwd, pic, smsCode(phone)));
	}
}
