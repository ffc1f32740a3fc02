/*
 * Walks the portrait library from MainMenu. PortraitList shows topics a page at a time and reads
 * the next page when the list stops at its last row. PortraitListMore pages through one topic's
 * portraits in a grid and then opens PortraitUseRange. Other cases stop the server or point
 * Const.host at a socket that never answers, or leave a screen while its page is on the way, and
 * check that late answers neither crash nor raise a dialog. Scrolling is simulated by calling the
 * list's scroll listener with SCROLL_STATE_IDLE once the pictures on screen have loaded.
 */
package com.selriria.avatar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.avatar.host.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: the portrait library lists the topics, pages on at the end, and opens a topic's portraits. */
public class PortraitListTest extends AppRun {

	@Test
	public void libraryListsTopicsPagesOnAndOpensATopicToUse() throws Exception {
		MainMenu menu = (MainMenu) Start.launch();
		touch(menu.findViewById(R.id.btn_portrait));
		PortraitList list = opened(menu, PortraitList.class);
		ListView lv = list.getListView();
		// 64 topics, 60 a page; 即将上线 (topic 3) has no portrait and is left out
		waitFor("the first page", () -> lv.getCount() == 59);
		ViewGroup first = (ViewGroup) lv.getChildAt(0);
		assertEquals("卡通人物 第1辑", text(first, R.id.title));
		assertEquals("数量:130", text(first, R.id.num));
		assertEquals("萌宠 第1辑", text((ViewGroup) lv.getChildAt(1), R.id.title));
		assertEquals("风景 第1辑", text((ViewGroup) lv.getChildAt(2), R.id.title));

		scrollToEnd(lv, R.drawable.icon_logo_default);
		// the worker reads the page without touching the list that the screen shows
		poll("the second page read", () -> !(Boolean) ReflectionHelpers.getField(list, "isAppend"));
		// Still 59 once the page is read: poll does not run the main looper, so the new rows have
		// not reached the adapter yet.
		assertEquals(59, lv.getAdapter().getCount());
		// 63 = 59 from the first page plus the 4 topics left on the second page (64 - 60).
		waitFor("the second page added", () -> lv.getCount() == 63);
		assertEquals("游戏 第4辑", ((PortraitListElement) lv.getItemAtPosition(62)).getTile());
		touch(list.findViewById(R.id.btn_refresh));
		// Refresh drops the appended page and reads the first page again, back to 59 rows.
		waitFor("the first page again", () -> lv.getCount() == 59);

		// Back to the top so that row 0 is a child view again after the scroll to the end.
		lv.setSelection(0);
		waitFor("the top", () -> lv.getFirstVisiblePosition() == 0);
		touch(lv.getChildAt(0).findViewById(R.id.btn_apply));
		PortraitListMore more = opened(list, PortraitListMore.class);
		GridView grid = (GridView) more.findViewById(R.id.myGrid);
		// A topic page holds 60 portraits; 130 splits into 60, 60 and 10, so the grid grows to 60,
		// 120 and then 130.
		waitFor("the topic's first page", () -> grid.getCount() == 60);
		assertEquals("总数:130个", ((TextView) more.findViewById(R.id.nums)).getText().toString());
		assertEquals("卡通人物 第1辑 1", ((com.syvirel.bean.PortraitBean) grid.getItemAtPosition(0)).getTitle());
		scrollToEnd(grid, R.drawable.portrait_default_big);
		// isAppend is read directly here, while PortraitList's needs reflection; as above, poll
		// keeps the looper still, so the grid's adapter still holds 60.
		poll("the topic's second page read", () -> !more.isAppend);
		assertEquals(60, grid.getAdapter().getCount());
		waitFor("the topic's second page", () -> grid.getCount() == 120);
		scrollToEnd(grid, R.drawable.portrait_default_big);
		waitFor("the topic's last page", () -> grid.getCount() == 130);

		touch(more.findViewById(R.id.btn_use));
		PortraitUseRange range = opened(more, PortraitUseRange.class);
		// The topic id reaches PortraitUseRange as the string "1".
		assertEquals("1", range.topic_id);
	}

	@Test
	public void useOfATopicWithoutPortraitsSaysSo() throws Exception {
		Intent it = new Intent().putExtra("topic_id", 3);
		PortraitListMore more = Robolectric.buildActivity(PortraitListMore.class, it).setup().get();
		// Waits for the view to show as well as for its text.
		waitFor("the empty topic", () -> "总数:0个".equals(((TextView) more.findViewById(R.id.nums)).getText().toString())
				&& more.findViewById(R.id.nums).isShown());
		touch(more.findViewById(R.id.btn_use));
		assertEquals("当前主题没有头像!", alertMessage());
		// Nothing was started: the tip takes the place of opening PortraitUseRange.
		assertEquals(null, shadowOf(more).getNextStartedActivity());
	}

	@Test
	public void libraryWithoutServerSaysTheNetFailed() throws Exception {
		// Stopped before the activity is built, so its first page request finds no server.
		server.stop();
		Robolectric.buildActivity(PortraitList.class).setup();
		waitFor("the net-error dialog", () -> "连网失败!".equals(alertMessage()));
	}

	private static String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Scrolls to the last row and stops there, as a finger does, once each row on screen shows its
	 * downloaded picture (a picture arriving while the next page is read would redraw a half-read list).
	 */
	private static void scrollToEnd(AbsListView lv, int placeholder) throws InterruptedException {
		lv.setSelection(lv.getCount() - 1);
		// The placeholder is matched by ConstantState: a row whose background still shares it has
		// not received its picture yet.
		Drawable.ConstantState none = lv.getResources().getDrawable(placeholder).getConstantState();
		waitFor("the last rows with their pictures", () -> {
			boolean shown = lv.getLastVisiblePosition() == lv.getCount() - 1;
			for (int i = 0; i < lv.getChildCount(); i++) {
				// Each row's first child is taken as its picture view.
				shown &= ((ViewGroup) lv.getChildAt(i)).getChildAt(0).getBackground().getConstantState() != none;
			}
			return shown;
		});
		// The list's own listener is called with IDLE, the state in which the app asks for the
		// next page.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The library left while the server holds back its next page: the page that comes after is no crash. */
	@Test
	public void theLibraryLeftWhileItsNextPageLoadsTakesNoMessage() throws Exception {
		ActivityController<PortraitList> c = Robolectric.buildActivity(PortraitList.class).setup();
		ListView lv = c.get().getListView();
		waitFor("the first page", () -> lv.getCount() == 59);
		// 58 is the last of the 59 rows, so stopping there asks for page two.
		lv.setSelection(58);
		waitFor("the last row", () -> lv.getLastVisiblePosition() == 58);
		// While the lock is held the server keeps its answer back, so the screen is left and
		// destroyed before the next page arrives.
		synchronized (server) {
			shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog().isShowing());
			touch(c.get().findViewById(R.id.btn_mainmenu));
			c.pause().stop().destroy();
		}
		// Waits until the worker has read the page, then runs its message on the main looper; the
		// test passes if that throws nothing.
		poll("the next page read", () -> !(Boolean) ReflectionHelpers.getField(c.get(), "isAppend"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A topic left while its page is asked for: the server hanging up after shows no dialog. */
	@Test
	public void aTopicLeftWhileItsPageLoadsShowsNoDialogAfter() throws Exception {
		// With a backlog of 1 and no accept until the end, the connection waits in the queue, and
		// the request hangs without an answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Const.host now sends the topic's page request to the silent socket.
			Const.host = "http://127.0.0.1:" + silent.getLocalPort();
			ActivityController<PortraitListMore> c = Robolectric.buildActivity(PortraitListMore.class,
					new Intent().putExtra("topic_id", 1)).setup();
			waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() != null);
			touch(c.get().findViewById(R.id.back));
			c.pause().stop().destroy();
			// Accepting and closing hangs up on the request only after the screen is destroyed.
			silent.accept().close();
		}
		// Done once no thread runs code of PortraitListMore's inner classes, that is, once its
		// worker has finished.
		poll("the failure sent", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				st -> Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith(PortraitListMore.class.getName() + "$"))));
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the progress dialog, so no failure alert came after the
		// screen was left.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
