/*
 * Runs Splash against saved login preferences and the test server. The first test turns autologin
 * off and checks the state Start.launch leaves in Const. The others turn autologin on and check
 * where each login answer leads: MainMenu on code 1, or the update, failure or net-error dialog.
 * The last test checks that start still reaches MainMenu when the phone identifiers throw.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.IxveLio.ContactsManagerDbAdater;
import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start reads the saved login, the gender table and the groups, and opens MainMenu. */
public class SplashTest extends AppRun {

	/**
	 * save is always true and only autologin varies. commit writes the preferences synchronously,
	 * before the activity that reads them is built.
	 */
	private void saveLogin(String user, String password, boolean autologin) {
		RuntimeEnvironment.getApplication().getSharedPreferences(Const.login_prefs, 0).edit()
				.putString("user", user).putString("password", password).putBoolean("save", true)
				.putBoolean("autologin", autologin).commit();
	}

	private Splash startWithAutologin() {
		saveLogin("13800000001", "123456", true);
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	@Test
	public void startReadsSavedStateAndOpensMainMenu() {
		saveLogin("13800000001", "123456", false);
		ContactsManagerDbAdater db = new ContactsManagerDbAdater(RuntimeEnvironment.getApplication());
		db.open();
		// The gender row "1" to "1" is what the check on Const.mapSex expects to find loaded.
		db.inserSexData("1", "1");
		db.close();

		Activity shown = Start.launch();

		assertTrue(shown instanceof MainMenu);
		assertEquals("13800000001", Const.user.account);
		assertEquals("1", Const.mapSex.get("1"));
		assertTrue(Const.group.containsName("家人"));
		assertTrue(Const.group.containsName("同事"));
	}

	@Test
	public void autologinRunsFirstAndOpensMainMenuOnCode1() throws Exception {
		Splash splash = startWithAutologin();
		// The login answer comes back off the main thread, so the test waits for the start request
		// instead of reading it at once.
		waitFor("MainMenu", () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		assertTrue(Const.isLogin);
		// The nickname comes from the server's login answer for this account.
		assertEquals("张伟", Const.user.nickyName);
	}

	@Test
	public void autologinAnsweredWithCode2ShowsTheUpdateDialog() throws Exception {
		String ver = Const.ver;
		// The server answers code 2 when the version sent is older than the minimum in its data.
		// Const.ver is static, so the old value is restored in finally for later tests.
		Const.ver = "1.0";
		try {
			startWithAutologin();
			waitFor("the update dialog", () -> "服务器发现新版本，请进行软件升级!".equals(alertMessage()));
		} finally {
			Const.ver = ver;
		}
	}

	@Test
	public void autologinRefusedShowsTheFailureDialog() throws Exception {
		// The server compares the MD5 of its stored password with what is sent, so "wrong" gets
		// code 0.
		saveLogin("13800000001", "wrong", true);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor("the failure dialog", () -> "登录失败".equals(alertMessage()));
		// A refused login must not start any activity.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void autologinWithoutServerShowsTheNetErrorDialog() throws Exception {
		// With the server stopped the connection fails, which leads to the net-error message.
		server.stop();
		startWithAutologin();
		waitFor("the net-error dialog", () -> "连网错误!".equals(alertMessage()));
	}

	@Test
	public void startWithThePhonePermissionDeniedStillOpensMainMenu() {
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setReadPhoneStatePermission(false); // the identifiers throw, as when the phone permission is revoked
		assertTrue(Start.launch() instanceof MainMenu);
	}
}
