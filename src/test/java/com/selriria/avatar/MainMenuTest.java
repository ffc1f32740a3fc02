/*
 * Starts MainMenu with Start.launch and taps its buttons. Three of them must start their screens,
 * checked by the class name in the next started intent. The public-portrait button, with nobody
 * logged in, starts nothing and instead shows the dialog that holds btn_login. Back must be
 * consumed by onKeyDown and bring up the exit question while the activity keeps running.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.IxveLio.ContactListView;
import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: each main menu button opens its screen; Back asks before leaving. */
public class MainMenuTest extends AppRun {

	private static void assertOpens(Activity menu, int button, Class<?> screen) {
		touch(menu.findViewById(button));
		// Taking the intent also removes it, so each button's check sees only its own start.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
	}

	@Test
	public void buttonsOpenTheirScreensAndPublicPortraitAsksForLoginFirst() {
		Activity menu = Start.launch();
		assertOpens(menu, R.id.btn_portrait, PortraitList.class);
		assertOpens(menu, R.id.btn_contacts, ContactListView.class);
		assertOpens(menu, R.id.btn_config, Config.class);

		touch(menu.findViewById(R.id.btn_p_portrait));
		assertNull(shadowOf(menu).getNextStartedActivity());
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		assertNotNull(login.findViewById(R.id.btn_login));
	}

	@Test
	public void backAsksBeforeLeaving() {
		Activity menu = Start.launch();
		// true means MainMenu handled the key itself instead of letting the activity finish.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("是否要退出应用?", alertMessage());
		assertTrue(!menu.isFinishing());
	}
}
