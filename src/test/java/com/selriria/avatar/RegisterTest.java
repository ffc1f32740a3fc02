/*
 * Goes from MainMenu's login dialog to Reg, where the fields are typed and sent, and then to
 * RegVerify with the activation code the server kept for that number. Results are passed back by
 * hand with receiveResult, from RegVerify to Reg and from Reg to MainMenu, each with result code
 * 10, and this fills the login dialog with the new number and password. Other cases give a wrong
 * code, blank or short fields, and leaving RegVerify while the server holds back its answer.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: Reg registers a mobile number, RegVerify activates it, and the login dialog shows the account. */
public class RegisterTest extends AccountRun {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Only types and taps; the caller waits for the answer.
	 */
	private static Reg register(Reg reg, String mobile, String nickname, String password) {
		type(reg, R.id.mobile, mobile);
		type(reg, R.id.nickyname, nickname);
		type(reg, R.id.password, password);
		touch(reg.findViewById(R.id.btn_reg));
		return reg;
	}

	/**
	 * btn_verify starts RegVerify from reg, and the code is typed and confirmed there.
	 */
	private RegVerify verify(Reg reg, String code) {
		touch(reg.findViewById(R.id.btn_verify));
		RegVerify verify = opened(reg, RegVerify.class);
		type(verify, R.id.num, code);
		touch(verify.findViewById(R.id.btn_ok));
		return verify;
	}

	@Test
	public void registeredAndActivatedAccountShowsInTheLoginDialog() throws Exception {
		MainMenu main = (MainMenu) Start.launch();
		Dialog login = loginDialog(main);
		touch(login.findViewById(R.id.btn_reg));
		Reg reg = register(opened(main, Reg.class), "13700000007", "小明", "xm2024");
		waitFor("the registration answer", () -> "注册成功，激活码已发到您的手机".equals(alertMessage()));
		// Reg keeps the sent values in its own "reg" preferences.
		SharedPreferences sent = reg.getSharedPreferences("reg", 0);
		assertEquals("13700000007", sent.getString("mobile", null));
		assertEquals("小明", sent.getString("nickyname", null));
		assertEquals("xm2024", sent.getString("password", null));

		// activationCode gives the code the server stored for that number at registration.
		RegVerify verify = verify(reg, server.activationCode("13700000007"));
		waitFor("the activation answer", () -> "激活成功".equals(alertMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(verify.isFinishing());
		assertEquals(10, shadowOf(verify).getResultCode());
		// Robolectric delivers no result between activities by itself, so each result is handed to
		// the activity that started it.
		shadowOf(reg).receiveResult(verify.getIntent(), 10, shadowOf(verify).getResultIntent());
		assertTrue(reg.isFinishing());
		assertEquals(10, shadowOf(reg).getResultCode());
		shadowOf(main).receiveResult(reg.getIntent(), 10, shadowOf(reg).getResultIntent());

		assertEquals("13700000007", ((EditText) login.findViewById(R.id.login_name)).getText().toString());
		assertEquals("xm2024", ((EditText) login.findViewById(R.id.login_pw)).getText().toString());
		touch(login.findViewById(R.id.btn_login));
		waitFor("the new account's login", () -> Const.isLogin);
		assertEquals("小明", Const.user.nickyName);
	}

	@Test
	public void wrongActivationCodeShowsTheFailureDialog() throws Exception {
		Reg reg = register(Robolectric.buildActivity(Reg.class).setup().get(), "13700000008", "小红", "xh2024");
		waitFor("the registration answer", () -> "注册成功，激活码已发到您的手机".equals(alertMessage()));
		// Picks whichever of the two codes differs from the real one, so the code sent is always
		// wrong.
		RegVerify verify = verify(reg, "000000".equals(server.activationCode("13700000008")) ? "111111" : "000000");
		waitFor("the failure dialog", () -> "激活码错误".equals(alertMessage()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(verify.isFinishing());
	}

	@Test
	public void fieldsAreCheckedBeforeAnythingIsSent() {
		Reg reg = Robolectric.buildActivity(Reg.class).setup().get();
		// Each case holds a mobile, a nickname, a password and the expected tip; a ten-digit
		// mobile and a one-space password are refused too.
		String[][] cases = { { "", "小明", "xm2024", "请输入手机号码!" }, { "1370000000", "小明", "xm2024", "请正确输入手机号码!" },
				{ "13700000007", "", "xm2024", "请输入呢称!" },
				{ "13700000007", "小明", " ", "请输入密码!" } };
		for (String[] c : cases) {
			register(reg, c[0], c[1], c[2]);
			// c[0], the case's mobile, names the case when the assertion fails.
			assertEquals(c[0], c[3], alertMessage());
		}
		// No code was stored, so none of the four cases reached the server.
		assertNull(server.activationCode("13700000007"));
	}

	@Test
	public void leavingWhileTheActivationRunsShowsNoDialogOnTheClosedScreen() throws Exception {
		Reg reg = register(Robolectric.buildActivity(Reg.class).setup().get(), "13700000009", "小刚", "xg2024");
		waitFor("the registration answer", () -> "注册成功，激活码已发到您的手机".equals(alertMessage()));
		synchronized (server) { // the server holds its answer until the user has left
			RegVerify verify = verify(reg, server.activationCode("13700000009"));
			waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			ShadowDialog.getLatestDialog().cancel(); // Back closes the progress dialog
			touch(verify.findViewById(R.id.btn_cancel));
			assertTrue(verify.isFinishing());
		}
		SharedPreferences saved = reg.getSharedPreferences(Const.login_prefs, 0);
		// The activated account is still saved as the login once the held answer arrives, yet no
		// alert shows on the finished screen.
		waitFor("the activated account saved", () -> "13700000009".equals(saved.getString("user", null)));
		assertNull(alertMessage());
	}
}
