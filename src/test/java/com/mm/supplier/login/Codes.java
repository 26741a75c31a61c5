/*
 * Reads picture codes (per session) and SMS codes (per phone) from the back end's log, whose path
 * comes from the provider.log system property. picCount counts a session's codes so nextPicCode
 * can wait for a newer one and return the last logged.
 */
package com.mm.supplier.login;

import com.mm.supplier.AppTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** 测试用: 后台替身记在日志里的图片验证码 (按会话) 和短信验证码 (按手机号) */
final class Codes {
	private Codes() {
	}

	/** 日志里这个会话已有几个图片验证码 */
	static int picCount(String sid) throws Exception {
		String log = new String(Files.readAllBytes(
				new File(System.getProperty("provider.log", "target/provider.log")).toPath()), StandardCharsets.UTF_8);
		// A limit of -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces even when
		// the log ends with the marker.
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
}
