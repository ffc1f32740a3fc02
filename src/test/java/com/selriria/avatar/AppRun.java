/*
 * Gives every Robolectric test of the app a common starting state and a set of helpers. Before
 * each test, bootPhone resets the static fields that Const, ContactTask and ContactListView keep,
 * starts the portrait server with Start.boot, and fills the contacts provider with
 * Start.putContacts. After each test, stopServer stops the server. The helpers run the main
 * looper, poll for conditions that worker threads make true, compare picture colours, run the
 * local picture picker, send taps, follow started activities and read the latest alert.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.IxveLio.ContactListView;
import com.IxveLio.ContactTask;
import com.selriria.avatar.host.PortraitServerStandIn;
import com.selriria.avatar.host.Start;
import com.syvirel.bean.User;

import net.solradex.android.filemanager.FileItem;
import net.solradex.android.filemanager.FileListActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every job test starts from: the phone with its stand-ins and contacts, booted as Start boots
 * it, and none of the app's static state left over from an earlier test in the same sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	/**
	 * Set by bootPhone from Start.boot and stopped in stopServer; subclasses also query it and
	 * lock it.
	 */
	protected PortraitServerStandIn server;
	protected ContentResolver resolver;

	@Before
	public void bootPhone() throws Exception {
		// user and contactList get new objects while the maps are cleared in place; all of this
		// happens before Start.boot runs.
		Const.user = new User();
		Const.isLogin = false;
		Const.autologin = false;
		Const.save = false;
		Const.asyncImageLoader = null;
		Const.contactList = new ArrayList<>();
		Const.mapSex.clear();
		Const.mapUsed.clear();
		Const.mapGroupID_TITLE.clear();
		Const.mapGroupTITLE_NUMS.clear();
		ContactTask.STATE_GET_ALL_CONTACTS = 0;
		ContactListView.mapCIDIndex.clear();
		server = Start.boot();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The contacts go in through the application's own resolver, the one the app under test
		// reads from.
		Start.putContacts(resolver);
	}

	@After
	public void stopServer() {
		// JUnit runs this after failed tests too; a test that stops the server early has stop
		// called a second time here.
		server.stop();
	}

	/** Runs the main looper's tasks, delayed ones too, letting background work (HTTP, AsyncTask) finish, until cond holds. */
	protected static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		// Each check first drains the main looper, delayed tasks included, so results that worker
		// threads posted reach the UI before cond looks at it.
		poll(what, () -> {
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			return cond.getAsBoolean();
		});
	}

	/** Checks cond every 20 ms, and nothing else, until it holds; fails after 15 s. */
	protected static void poll(String what, BooleanSupplier cond) throws InterruptedException {
		// Wall-clock deadline: 15000 ms with 20 ms sleeps gives about 750 checks; fail throws, so
		// a timeout ends the test with a message naming what.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Whether the picture shows this colour at its centre, give or take what JPEG changes. */
	protected static boolean showsColor(Bitmap picture, int color) {
		// Only the centre pixel is read. For shift 0, 8 and 16, the blue, green and red bytes must
		// each lie within 16 of color's, and alpha is ignored. For example, 0xFF0F0F0F against
		// 0xFF000000 differs by 15 and passes, while 0xFF111111 differs by 17 and fails.
		int shown = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((shown >> shift & 0xff) - (color >> shift & 0xff)) > 16) {
				return false;
			}
		}
		return true;
	}

	protected static boolean showsColor(byte[] jpeg, int color) {
		// A null array, as photo gives for a contact with no photo, counts as not showing the
		// colour.
		return jpeg != null && showsColor(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), color);
	}

	/**
	 * Puts a picture of this colour on the phone's card, opens the local picture picker with the
	 * intent the app asked for, applies the picture there, and gives the picker's answer.
	 */
	protected static Intent pickOnCard(Intent asked, int color) throws Exception {
		// The waitFor below expects this file to be the only entry the picker lists.
		Files.write(new File(Environment.getExternalStorageDirectory(), "picked.jpg").toPath(), Start.jpeg(color));
		// The copy keeps the picker from changing the caller's intent; setup runs the picker to
		// the resumed state.
		FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, new Intent(asked)).setup().get();
		ListView list = picker.findViewById(R.id.fileList);
		waitFor("the picture's thumbnail", () -> list.getCount() == 1 && ((FileItem) list.getItemAtPosition(0)).getImage() != null);
		// Lays the rows out as child views so that getChildAt finds the row's apply button.
		shadowOf(list).populateItems();
		touch(list.getChildAt(0).findViewById(R.id.btn_apply));
		// 11 is the result code of an applied picture; PublicPortraitTest hands the same 11 on to
		// receiveResult.
		assertEquals(11, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/** A finger pressed on the view and lifted, as the onTouch listeners of the app expect. */
	protected static void touch(View v) {
		// Both events use the current uptime as their down and event time, at point (1,1) with
		// meta state 0; idle then runs whatever the listeners posted.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that from started last, checked to be cls, created as the system would. */
	protected static <T extends Activity> T opened(Activity from, Class<T> cls) {
		// getNextStartedActivity also removes the intent, so a second call for the same start
		// gives null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The activity is built from the started intent itself, so extras such as topic_id reach
		// it.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** The message of the alert dialog shown last, or null when none shows. */
	protected static String alertMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog, or one that is not an AlertDialog, gives null, so tests can assert
		// that no alert is up.
		if (!(d instanceof AlertDialog) || !d.isShowing()) {
			return null;
		}
		CharSequence m = shadowOf((AlertDialog) d).getMessage();
		return m == null ? null : m.toString();
	}
}
