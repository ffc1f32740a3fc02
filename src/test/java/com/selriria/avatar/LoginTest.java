/*
 * Tests the login dialog of MainMenu through AccountRun's helpers. A right login sets
 * Const.isLogin, lists three accounts, and stores the name, the password and autologin in
 * Const.login_prefs. A wrong password shows the failure alert and starts nothing. An empty
 * password or a blank name is refused inside the dialog with its tip.
 */
package com.selriria.avatar;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.selriria.avatar.host.Start;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: MainMenu's login dialog. */
public class LoginTest extends AccountRun {

	@Test
	public void loginKeepsTheKeyOpensPublicPortraitsAndSavesTheAccount() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", true);
		assertTrue(Const.isLogin);
		assertEquals(3, rows(pub).getCount()); // listed with the key the login kept
		SharedPreferences saved = pub.getSharedPreferences(Const.login_prefs, 0);
		assertEquals("13912345678", saved.getString("user", null));
		assertEquals("test1234", saved.getString("password", null));
		assertTrue(saved.getBoolean("autologin", false));
	}

	@Test
	public void wrongPasswordShowsTheFailureDialog() throws Exception {
		MainMenu main = (MainMenu) Start.launch();
		logIn(loginDialog(main), "13912345678", "wrong");
		waitFor("the failure dialog", () -> "登录失败".equals(alertMessage()));
		assertFalse(Const.isLogin);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordIsRefusedWithItsTip() {
		MainMenu main = (MainMenu) Start.launch();
		Dialog login = loginDialog(main);
		logIn(login, "13912345678", "");
		assertEquals("请输入密码!", alertMessage());
		// A single space is refused like an empty name, and the dialog stays open after both
		// refusals.
		logIn(login, " ", "test1234");
		assertEquals("请输入用户名!", alertMessage());
		assertTrue(login.isShowing());
	}
}
