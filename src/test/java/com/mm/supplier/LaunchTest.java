package com.mm.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as the manifest says: its Application, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensLoginThroughApplication() {
		MeiMeiApplication app = (MeiMeiApplication) RuntimeEnvironment.getApplication();
		assertEquals("127.0.0.1:8765", MeiMeiApplication.serverIpPort);
		assertEquals(1, MeiMeiApplication.appVersion.getVersionCode());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		// setup drives create, start and resume, so the layout is in place before findViewById.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertNotNull(login.findViewById(R.id.et_phone));
		assertTrue(app.activityList.contains(login));
	}
}
