/*
 * Exercises the portrait tab in Robolectric the way PortraitPubList opens it. tab() touches the
 * config button, picks the dialog's third item and builds MainMenuActivityTab from the intent pub
 * started. child() builds each tab page from its TabSpec with the tab as parent. Grids fill from
 * the test server a page at a time, so every check first waits for the expected cell count. A
 * chosen portrait goes from child to tab through finishFromChild and from tab to pub through
 * receiveResult, each step done by hand where the system would do it.
 */
package com.selriria.avatar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.selriria.avatar.host.PortraitServerStandIn;
import com.syvirel.bean.PortraitBean;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: MainMenuActivityTab's store and theme tabs, as PortraitPubList opens the tab. */
public class ServerPortraitTest extends AccountRun {
	/**
	 * Created on the first tab() call and reused, so a second tab() in the same test starts from
	 * the same PortraitPubList.
	 */
	private PortraitPubList pub;
	/**
	 * The start request from the latest tab() call; its intent is the one the tab's result is
	 * delivered against in pub.
	 */
	private IntentForResult toTab;

	/** PortraitPubList's "server portrait" item: the tab it starts, created from that intent. */
	private MainMenuActivityTab tab() throws Exception {
		if (pub == null) {
			pub = publicPortraits("13912345678", "test1234", false);
		}
		touch(pub.findViewById(R.id.btn_portrait_config));
		// Index 2 is the dialog's third entry, the one that starts the tab for a result.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		// getNext removes the request from the queue, so a later tab() call reads only its own.
		toTab = shadowOf(pub).getNextStartedActivityForResult();
		return Robolectric.buildActivity(MainMenuActivityTab.class, toTab.intent).setup().get();
	}

	/** The tab's child started as the tab starts it: the intent of its TabSpec, the tab its parent. */
	private static <T extends Activity> T child(MainMenuActivityTab tab, String tag, Class<T> cls) {
		// tabHost is read from a static field, so this finds the spec on whichever host that field
		// holds at the time, which is the tab set up last.
		Intent content = shadowOf(shadowOf(MainMenuActivityTab.tabHost).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(cls, content);
		// The parent is set before setup so the child already sees the tab as its parent while it
		// is created, as a real tab page does.
		shadowOf(controller.get()).setParent(tab);
		return controller.setup().get();
	}

	/**
	 * Waits until the grid holds exactly count items; callers pass the size the next page should
	 * bring, such as 40 and then 60 for the store.
	 */
	private static GridView grid(Activity a, int count) throws InterruptedException {
		GridView grid = a.findViewById(R.id.myGrid);
		waitFor(count + " cells", () -> grid.getCount() == count);
		return grid;
	}

	private static String nums(Activity a) {
		return ((TextView) a.findViewById(R.id.nums)).getText().toString();
	}

	/** Waits for the cell's picture, touches the cell and confirms: the activity's result intent. */
	private static Intent choose(Activity a, GridView grid, int position) throws InterruptedException {
		// The item is taken before the click so its id can be matched against the result.
		PortraitBean pb = (PortraitBean) grid.getItemAtPosition(position);
		// Clicking before the picture is in would meet the "not downloaded" refusal, as the last
		// test shows; waiting for layout too makes sure the cell is drawn.
		waitFor("the picture", () -> pb.getUpdated() && !grid.isLayoutRequested());
		grid.performItemClick(null, position, position);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		// Code 10 and action "10" mark a server portrait. The bytes must decode as a
		// 100-pixel-wide image.
		assertEquals(10, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("10", result.getAction());
		assertEquals(pb.getID(), result.getStringExtra("portraitId"));
		byte[] jpeg = result.getByteArrayExtra("avartar");
		assertEquals(100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		// The server paints each generated portrait in one colour derived from its id, so a
		// matching colour proves the bytes are this cell's image.
		assertTrue(showsColor(jpeg, PortraitServerStandIn.color(Integer.parseInt(pb.getID()))));
		return result;
	}

	/** Touches a topic: PortraitSelectorThemeMore as the system starts it, with a copy of the intent. */
	private static PortraitSelectorThemeMore topic(PortraitSelectorTheme theme, int position) {
		((GridView) theme.findViewById(R.id.myGrid)).performItemClick(null, position, position);
		// peek leaves the request queued, so the first test can still take it with
		// getNextStartedActivity to hand the result back. The copy keeps the new activity from
		// changing the queued intent.
		Intent toMore = shadowOf(theme).peekNextStartedActivity();
		return Robolectric.buildActivity(PortraitSelectorThemeMore.class, new Intent(toMore)).setup().get();
	}

	/** The last cells brought into view, then a finger dragged up the grid and lifted, as a scroll ends. */
	private static void scrollToEnd(GridView grid) throws InterruptedException {
		grid.setSelection(grid.getCount() - 1);
		waitFor("the last cells laid out", () -> grid.getLastVisiblePosition() == grid.getCount() - 1 && !grid.isLayoutRequested());
		long t = SystemClock.uptimeMillis();
		// The finger rises 150 px and then holds still, so the lift should end the scroll rather
		// than start a fling.
		int[] ys = { 300, 250, 200, 150, 150, 150 };
		// i runs one past the array. i = 0 is DOWN at y 300, i = 1 to 5 are MOVEs at 250, 200,
		// 150, 150 and 150, and i = 6 is UP at the last y, 150. Events are 100 ms apart.
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, action, 50, ys[Math.min(i, ys.length - 1)], 0));
		}
		// Runs a second of main-looper time so the scroll-state callbacks and the work they post
		// run before the caller waits on the grid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void topicPortraitChosenReturnsThroughTheTabToPortraitPubList() throws Exception {
		MainMenuActivityTab tab = tab();
		PortraitSelectorStore store = child(tab, "p_store", PortraitSelectorStore.class);
		grid(store, 40);
		// The first page shows 40 of the 60 shared portraits the label counts.
		assertEquals("总数:60个", nums(store));
		PortraitSelectorTheme theme = child(tab, "p_theme", PortraitSelectorTheme.class);
		grid(theme, 30);
		// Topics come 30 to a page out of 64.
		assertEquals("总主题数:64个", nums(theme));

		PortraitSelectorThemeMore more = topic(theme, 1);
		GridView portraits = grid(more, 40);
		assertEquals("总数:85个", nums(more));
		Intent chosen = choose(more, portraits, 2);
		// The server numbers a topic's portraits as the topic id times 1000 plus their position
		// from 1, so the third cell of topic 2 is 2003.
		assertEquals("2003", chosen.getStringExtra("portraitId"));

		// Delivers the chosen intent to the theme as the result of its request for
		// PortraitSelectorThemeMore, which also takes that request off the queue.
		shadowOf(theme).receiveResult(shadowOf(theme).getNextStartedActivity(), 10, chosen);
		assertTrue(theme.isFinishing());
		// The system calls finishFromChild on the parent when a tab page finishes; the tab must
		// then take over the page's result.
		tab.finishFromChild(theme);
		assertTrue(tab.isFinishing());
		assertEquals(10, shadowOf(tab).getResultCode());
		Intent handed = shadowOf(tab).getResultIntent();
		assertEquals("2003", handed.getStringExtra("portraitId"));
		// Matching against toTab.intent ties the result to the request pub made in tab().
		shadowOf(pub).receiveResult(toTab.intent, 10, handed);
		assertEquals("应用于哪些帐号?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void tabHandsOnTheSharedPortraitChosenAndNoResultWhenBackedOut() throws Exception {
		MainMenuActivityTab tab = tab();
		PortraitSelectorStore store = child(tab, "p_store", PortraitSelectorStore.class);
		Intent chosen = choose(store, grid(store, 40), 0);
		assertEquals("1001", chosen.getStringExtra("portraitId"));
		tab.finishFromChild(store);
		assertEquals(10, shadowOf(tab).getResultCode());
		// The tab passes on the very intent its child returned, not a copy.
		assertSame(chosen, shadowOf(tab).getResultIntent());

		// A second tab opened from the same pub, this time left with the back button.
		MainMenuActivityTab again = tab();
		PortraitSelectorStore left = child(again, "p_store", PortraitSelectorStore.class);
		touch(left.findViewById(R.id.back));
		assertTrue(left.isFinishing());
		again.finishFromChild(left);
		assertTrue(again.isFinishing());
		// Backing out leaves no result, so the tab finishes cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/** A handler in place of app's: it notes the grid's count as the worker hands on its next page, then passes all on to app. */
	private static Handler noting(Handler app, GridView grid, List<Integer> counts) {
		// Every send and post ends in sendMessageAtTime, so overriding it sees all the worker's
		// messages. Forwarding to app queues each message for app's own handleMessage, so the
		// screen behaves as before.
		return new Handler(Looper.getMainLooper()) {
			// Only the first page message is counted, once per wrapped handler.
			private boolean noted;

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Messages whose obj is the string "connecting" are skipped; the first other one
				// is taken as the arrival of the next page.
				if (!noted && !"connecting".equals(msg.obj)) {
					noted = true;
					counts.add(grid.getAdapter().getCount());
				}
				return app.sendMessageAtTime(msg, uptimeMillis);
			}
		};
	}

	@Test
	public void eachGridFetchesItsNextPageWhenScrolledToItsEnd() throws Exception {
		MainMenuActivityTab tab = tab();
		List<Integer> counts = new ArrayList<>();
		PortraitSelectorStore store = child(tab, "p_store", PortraitSelectorStore.class);
		// The handler is swapped only after the first page is shown, so only the next fetch is
		// noted.
		store.handler = noting(store.handler, grid(store, 40), counts);
		scrollToEnd(store.mGrid);
		grid(store, 60);
		PortraitSelectorTheme theme = child(tab, "p_theme", PortraitSelectorTheme.class);
		theme.handler = noting(theme.handler, grid(theme, 30), counts);
		scrollToEnd(theme.mGrid);
		// Theme topics take two more pages: 30 to 60, then 60 to 64.
		scrollToEnd(grid(theme, 60));
		grid(theme, 64);
		PortraitSelectorThemeMore more = topic(theme, 0);
		more.handler = noting(more.handler, grid(more, 40), counts);
		scrollToEnd(more.mGrid);
		grid(more, 80);
		// The worker read each next page without touching the list that its grid shows.
		assertEquals(List.of(40, 30, 40), counts);
	}

	@Test
	public void sharedPortraitConfirmedBeforeItsPictureCameIsNotReturned() throws Exception {
		PortraitSelectorStore store = child(tab(), "p_store", PortraitSelectorStore.class);
		GridView grid = grid(store, 40);
		waitFor("the first cells' pictures", () -> grid.getChildCount() > 0 && !grid.isLayoutRequested()
				&& IntStream.rangeClosed(0, grid.getLastVisiblePosition()).allMatch(i -> ((PortraitBean) grid.getItemAtPosition(i)).getUpdated()));
		// Cell 39 must not be visible yet, so its picture has not been requested.
		assertTrue(grid.getLastVisiblePosition() < 39);
		synchronized (server) { // the stand-in answers under its lock, so the last cell's picture waits
			grid.setSelection(39);
			waitFor("the last cell laid out", () -> grid.getLastVisiblePosition() == 39 && !grid.isLayoutRequested());
			grid.performItemClick(null, 39, 39);
			press(DialogInterface.BUTTON_POSITIVE);
			// The store refuses with this message and stays open; leaving the block frees the
			// server so the held request can finish.
			assertEquals("头像图片未下载完成!", alertMessage());
			assertFalse(store.isFinishing());
		}
	}
}
