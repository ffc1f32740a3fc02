package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5: the public portraits of the user's accounts. */
public class PublicPortraitTest extends AccountRun {

	private static PortraitPubList.PubPortrait row(PortraitPubList pub, int i) {
		return (PortraitPubList.PubPortrait) rows(pub).getItem(i);
	}

	/** Whether the row shows a picture of this width, not the default portrait. */
	private static boolean shows(PortraitPubList pub, int i, int width) {
		Drawable d = row(pub, i).cachedImage;
		return d.getConstantState() != pub.getResources().getDrawable(R.drawable.portrait_default_big).getConstantState()
				&& ((BitmapDrawable) d).getBitmap().getWidth() == width;
	}

	/** Ticks these rows in the account dialog that a new portrait opens, and confirms. */
	private static void applyTo(int... accounts) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i : accounts) {
			shadowOf(dialog).clickOnItem(i);
		}
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Touches the portrait button and picks this source in its dialog: what the app then starts. */
	private static IntentForResult choose(PortraitPubList pub, int source) {
		touch(pub.findViewById(R.id.btn_portrait_config));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
		return shadowOf(pub).getNextStartedActivityForResult();
	}

	private static Intent serverPortrait(String id) {
		return new Intent().putExtra("avartar", Start.jpeg(Color.RED)).putExtra("portraitId", id);
	}

	@Test
	public void accountsListedAndServerPortraitAppliedToTheTickedOnes() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", false);
		assertEquals("13912345678 tester@mail.example 15900000009",
				row(pub, 0).desc + " " + row(pub, 1).desc + " " + row(pub, 2).desc);
		waitFor("the portraits", () -> shows(pub, 0, 100) && shows(pub, 1, 100));
		assertFalse(shows(pub, 2, 100));

		IntentForResult server = choose(pub, 2);
		assertEquals(MainMenuActivityTab.class.getName(), server.intent.getComponent().getClassName());
		shadowOf(pub).receiveResult(server.intent, 10, serverPortrait("1005"));
		applyTo(1, 2);
		waitFor("the new portrait in the ticked rows", () -> shows(pub, 1, 16) && shows(pub, 2, 16));
		assertTrue(shows(pub, 0, 100));

		PortraitPubList next = Robolectric.buildActivity(PortraitPubList.class).setup().get();
		waitFor("the list the stand-in gives next", () -> rows(next) != null);
		assertTrue(row(next, 0).iconUrl.endsWith("/img/portrait/1003_100X100.jpg"));
		assertTrue(row(next, 1).iconUrl.endsWith("/img/portrait/1005_100X100.jpg"));
		assertTrue(row(next, 2).iconUrl.endsWith("/img/portrait/1005_100X100.jpg"));
	}

	@Test
	public void cameraOrPickedPictureIsUploadedAndTheReloadedListShowsIt() throws Exception {
		PortraitPubList pub = publicPortraits("13912345678", "test1234", false);
		int[][] cases = { { 0, 1, 2, 40 }, { 1, 99, 1, 24 } }; // source, request code, row, picture width
		for (int[] c : cases) {
			IntentForResult device = choose(pub, c[0]);
			assertEquals(c[1], device.requestCode);
			Bitmap picture = Bitmap.createBitmap(c[3], 30, Bitmap.Config.ARGB_8888);
			shadowOf(pub).receiveResult(device.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
			applyTo(c[2]);
			waitFor("the uploaded picture in row " + c[2], () -> shows(pub, c[2], c[3]));
		}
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
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(pub.isFinishing());
		assertFalse(Const.isLogin);
		assertFalse(pub.getSharedPreferences(Const.date_preganancy, 0).getBoolean("autologin", true));
	}
}
