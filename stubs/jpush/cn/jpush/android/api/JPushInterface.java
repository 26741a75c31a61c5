package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the push SDK's entry point, which no package registry serves. It only logs: no push
 * service is reached, so no registration id is ever handed to the app.
 */
public class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void init(Context context) {
		if (debug) {
			Log.d(TAG, "push stand-in: init for " + context.getPackageName());
		}
	}
}
