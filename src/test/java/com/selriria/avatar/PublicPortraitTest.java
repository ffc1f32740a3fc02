/*
 * Logs in through AccountRun.publicPortraits and works PortraitPubList, which lists the user's
 * accounts with their portraits. A new portrait comes from one of three sources in the portrait
 * dialog: the camera, the local picker or the server list. It arrives through receiveResult and is
 * applied to the accounts ticked in the dialog that follows. The rows then show its colour, and
 * the next list the server gives points at its id. Other cases cover confirming with no account
 * ticked, logging out, and a redraw keeping a changed row's picture.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selriria.avatar.host.PortraitServerStandIn;
import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the public portraits of the user's accounts. */
public class PublicPortraitTest extends AccountRun {

	private static PortraitPubList.PubPortrait row(PortraitPubList pub, int i) {
		return (PortraitPubList.PubPortrait) rows(pub).getItem(i);
	}

	/** The row's picture, or null while it shows the default portrait. */
	private static Bitmap picture(PortraitPubList pub, int i) {
		Drawable d = row(pub, i).cachedImage;
		// A row not loaded yet keeps the default drawable, recognised by its ConstantState; a
		// loaded one is cast to BitmapDrawable.
		return d.getConstantState() == pub.getResources().getDrawable(R.drawable.portrait_default_big).getConstantState()
				? null : ((BitmapDrawable) d).getBitmap();
	}

	private static boolean shows(PortraitPubList pub, int i, int color) {
		Bitmap b = picture(pub, i);
		return b != null && showsColor(b, color);
	}

	/** Ticks these rows in the account dialog that a new portrait opens, and confirms. */
	private static void applyTo(int... accounts) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i : accounts) {
			// Called with no indices, this ticks nothing before confirming.
			shadowOf(dialog).clickOnItem(i);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Touches the portrait button and picks this source in its dialog: what the app then starts. */
	private static IntentForResult choose(PortraitPubList pub, int source) {
		touch(pub.findViewById(R.id.btn_portrait_config));
		// Source index 0 is the camera, 1 the local picture and 2 the server, as the request codes
		// and class checks below show.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
		return shadowOf(pub).getNextStartedActivityForResult();
	}

	private static int color(String portraitId) {
		return PortraitServerStandIn.color(Integer.parseInt(portraitId));
	}

	private static Intent serverPortrait(String id) {
		// An answer with a server portrait carries its JPEG bytes under "avartar" and its id under
		// "portraitId".
		return new Intent().putExtra("avartar", Start.jpeg(color(id))).putExtra("portraitId", id);
	}

	@Test
	public void accountsListedAndServerPortraitAppliedToTheTickedOnes() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", false);
		assertEquals("13912345678 tester@mail.example 15900000009",
				row(pub, 0).desc + " " + row(pub, 1).desc + " " + row(pub, 2).desc);
		// Rows 0 and 1 load portraits 1003 and 2004, while row 2 keeps the default.
		waitFor("the portraits", () -> shows(pub, 0, color("1003")) && shows(pub, 1, color("2004")));
		assertNull(picture(pub, 2));

		IntentForResult server = choose(pub, 2);
		assertEquals(MainMenuActivityTab.class.getName(), server.intent.getComponent().getClassName());
		// 10 is the result code the server list answers with, and 1005 is the chosen portrait.
		shadowOf(pub).receiveResult(server.intent, 10, serverPortrait("1005"));
		// Rows 1 and 2 are ticked, so row 0 keeps 1003.
		applyTo(1, 2);
		waitFor("the new portrait in the ticked rows", () -> shows(pub, 1, color("1005")) && shows(pub, 2, color("1005")));
		assertTrue(shows(pub, 0, color("1003")));

		// A new screen reads the accounts again; the server now gives 1005 for both ticked rows,
		// at size 100X100.
		PortraitPubList next = Robolectric.buildActivity(PortraitPubList.class).setup().get();
		waitFor("the list the stand-in gives next", () -> rows(next) != null);
		assertTrue(row(next, 0).iconUrl.endsWith("/img/portrait/1003_100X100.jpg"));
		assertTrue(row(next, 1).iconUrl.endsWith("/img/portrait/1005_100X100.jpg"));
		assertTrue(row(next, 2).iconUrl.endsWith("/img/portrait/1005_100X100.jpg"));
	}

	@Test
	public void cameraOrLocalPictureIsUploadedAndTheReloadedListShowsIt() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", false);
		IntentForResult camera = choose(pub, 0);
		// The camera is started with request code 1 and answers with the shot as a Bitmap under
		// "data"; the local picker below uses 99 and answers 11.
		assertEquals(1, camera.requestCode);
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.CYAN);
		shadowOf(pub).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		applyTo(2);
		waitFor("the camera's picture in row 2", () -> shows(pub, 2, Color.CYAN));

		IntentForResult local = choose(pub, 1);
		assertEquals(99, local.requestCode);
		// pickOnCard runs the picker on the very intent the app started.
		shadowOf(pub).receiveResult(local.intent, 11, pickOnCard(local.intent, Color.YELLOW));
		applyTo(1);
		waitFor("the local picture in row 1", () -> shows(pub, 1, Color.YELLOW));
	}

	@Test
	public void confirmingTheAccountDialogWithNoneTickedGivesItsTip() throws Exception {
		PortraitPubList pub = publicPortraits("13800000001", "123456", false);
		shadowOf(pub).receiveResult(choose(pub, 2).intent, 10, serverPortrait("1005"));
		applyTo();
		assertEquals("至少选择一个帐号!", alertMessage());
	}

	@Test
	public void logoutReturnsToMainMenuAndClearsTheLogin() throws Exception {
		PortraitPubList pub = publicPortraits("13800000001", "123456", false);
		touch(pub.findViewById(R.id.btn_logout));
		waitFor("MainMenu", () -> shadowOf(pub).peekNextStartedActivity() != null);
		Intent back = shadowOf(pub).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP returns to the MainMenu already on the back stack instead of stacking a new
		// one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(pub.isFinishing());
		assertFalse(Const.isLogin);
		// The default here is true, so false proves that autologin was written as false.
		assertFalse(pub.getSharedPreferences(Const.login_prefs, 0).getBoolean("autologin", true));
	}

	@Test
	public void aChangedPortraitStaysInItsRowWhenTheListRedraws() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", false);
		waitFor("the old portrait", () -> shows(pub, 1, color("2004")));
		shadowOf(pub).receiveResult(choose(pub, 2).intent, 10, serverPortrait("1005"));
		applyTo(1);
		waitFor("the new portrait in row 1", () -> shows(pub, 1, color("1005")));
		// Two redraws, each waiting for layout, bind the recycled row views again; row 1 must
		// still show 1005, not the 2004 it had before.
		for (int redraw = 0; redraw < 2; redraw++) {
			pub.adapter.notifyDataSetChanged();
			waitFor("the list redrawn", () -> !pub.getListView().isLayoutRequested());
		}
		assertTrue(shows(pub, 1, color("1005")));
	}
}
