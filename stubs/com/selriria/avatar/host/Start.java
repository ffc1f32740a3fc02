// The start: plays the phone for the app. Robolectric is the host; this class boots it with the
// contacts and portrait server stand-ins, launches Splash and prints what MainMenu shows.
package com.selriria.avatar.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selriria.avatar.Const;
import com.selriria.avatar.MainMenu;
import com.selriria.avatar.Splash;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Grants what the install grants, mounts the card, brings up both stand-ins and points Const.host at the server. */
	public static PortraitServerStandIn boot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContactsStandIn.register();
		PortraitServerStandIn server = PortraitServerStandIn.start();
		Const.host = server.url();
		return server;
	}

	/** The handful of contacts the phone holds at the start. */
	public static void putContacts(ContentResolver cr) {
		long family = ContactsStandIn.addGroup(cr, "家人");
		long work = ContactsStandIn.addGroup(cr, "同事");
		ContactsStandIn.addContact(cr, "张伟", "13800000001", null, family);
		ContactsStandIn.addContact(cr, "王芳", "13800000002", null, family);
		ContactsStandIn.addContact(cr, "李娜", "13800000003", null, work);
		ContactsStandIn.addContact(cr, "刘强", "13800000004", jpeg(Color.BLUE), work);
		ContactsStandIn.addContact(cr, "陈静", "13800000005", null);
	}

	/** A small picture as the camera would give it, as JPEG bytes. */
	public static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Launches Splash as the launcher does and follows it into the activity it opens. */
	public static Activity launch() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			return splash;
		}
		return Robolectric.buildActivity(MainMenu.class, next).setup().get();
	}

	@Test
	public void run() throws Exception {
		PortraitServerStandIn server = boot();
		try {
			putContacts(RuntimeEnvironment.getApplication().getContentResolver());
			Activity shown = launch();
			System.out.println("== " + shown.getClass().getSimpleName() + " ==");
			print(shown.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence word = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
		if (word != null && word.length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + word);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}
}
