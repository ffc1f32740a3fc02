/*
 * Holds the steps the account tests share, each done through the UI as a user would: open MainMenu
 * through the start, open its login dialog, fill it in and follow the started activity into
 * PortraitPubList. publicPortraits chains these steps and returns only once the account list has
 * rows, so subclasses can assert on rows() at once.
 */
package com.selriria.avatar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.selriria.avatar.host.Start;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The steps the account jobs share: MainMenu's login dialog, a dialog's buttons, the account list. */
public abstract class AccountRun extends AppRun {

	/** MainMenu as the start opens it, its public-portrait button touched: the login dialog. */
	protected static Dialog loginDialog(MainMenu main) {
		touch(main.findViewById(R.id.btn_p_portrait));
		// The login dialog is taken as the latest dialog shown, so no other dialog may show
		// between the touch and this call.
		return ShadowDialog.getLatestDialog();
	}

	/** Types name and password into the login dialog and touches its login button. */
	protected static void logIn(Dialog login, String name, String password) {
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_pw)).setText(password);
		touch(login.findViewById(R.id.btn_login));
	}

	/** Logs in from MainMenu, autologin ticked or not, and follows it into PortraitPubList, its accounts listed. */
	protected PortraitPubList publicPortraits(String name, String password, boolean autologin) throws Exception {
		MainMenu main = (MainMenu) Start.launch();
		Dialog login = loginDialog(main);
		((CheckBox) login.findViewById(R.id.cb_autologin)).setChecked(autologin);
		logIn(login, name, password);
		// The login answers asynchronously, so this waits until an activity has been started;
		// opened then takes it.
		waitFor("PortraitPubList", () -> shadowOf(main).peekNextStartedActivity() != null);
		PortraitPubList pub = opened(main, PortraitPubList.class);
		// The adapter may still be null or empty while the list loads.
		waitFor("the accounts", () -> rows(pub) != null && rows(pub).getCount() > 0);
		return pub;
	}

	protected static ListAdapter rows(PortraitPubList pub) {
		return pub.getListView().getAdapter();
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
	protected static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs whatever the click posted before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
