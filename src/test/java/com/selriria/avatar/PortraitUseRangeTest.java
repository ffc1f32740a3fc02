/*
 * Drives PortraitUseRange for topic 11 to SpecifyContactForPortrait, or to ContactListForUseRange
 * for the gender and all buttons, whose list holds a group section, a contact section and one
 * element per contact. Genders are written through ContactsManagerDbAdater before launch. An
 * element with state 2 counts as given a portrait, and save writes the pictures into the contacts
 * provider, where openContactPhotoInputStream reads them back. The assertions show that portraits
 * 11001 and 11002 are handed out in list order.
 */
package com.selriria.avatar;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.IxveLio.ContactListForUseRange;
import com.IxveLio.ContactsManagerDbAdater;
import com.selriria.avatar.host.PortraitServerStandIn;
import com.selriria.avatar.host.Start;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 and J8: a topic's portraits applied to the contacts of a gender, or to the ticked contacts and
 * groups, and saved as their photos. Topic 11 of the server stand-in has two portraits.
 */
public class PortraitUseRangeTest extends AppRun {

	@Test
	public void maleRangeGetsTheTopicsPortraitsAndSaveWritesThem() throws Exception {
		// Pairs of id and gender: ids 1 and 4 get "1", ids 2 and 3 get "0", and the male button
		// picks 1 and 4.
		saveGenders("1", "1", "2", "0", "3", "0", "4", "1");
		Start.launch();
		SpecifyContactForPortrait apply = applyTo(R.id.btn_apply_male, false, false);
		assertEquals("[刘强, 张伟]", updated(apply));
		save(apply);
		// The first listed, 刘强 (id 4), gets portrait 11001, and the next, 张伟 (id 1), gets 11002.
		assertTrue(showsColor(photo("4"), PortraitServerStandIn.color(11001)));
		assertTrue(showsColor(photo("1"), PortraitServerStandIn.color(11002)));
		// Contact 2 was outside the range, so no photo was written for it.
		assertNull(photo("2"));

		// With the list emptied, the new screen loads the contacts again from the provider, photos
		// included.
		Const.contactList = new ArrayList<>();
		SpecifyContactForPortrait next = Robolectric.buildActivity(SpecifyContactForPortrait.class).setup().get();
		waitFor("the next contact load", () -> next.adapter_has_groups.getCount() > 0);
		assertEquals("[刘强, 张伟]", contacts(next, e -> e.getBitmap() != null));
	}

	@Test
	public void withoutRepeatThePortraitsRunOutAndWithRepeatTheyStartAgain() throws Exception {
		Start.launch();
		// Without repeat, the two portraits cover only the first two contacts; with repeat, all
		// five get one, 11001 and 11002 in turn.
		assertEquals("[陈静, 李娜]", updated(applyTo(R.id.btn_apply_all, false, false)));
		assertEquals("[陈静, 李娜, 刘强, 王芳, 张伟]", updated(applyTo(R.id.btn_apply_all, true, false)));
	}

	@Test
	public void theBoxLeavesOutContactsWithAPhoto() throws Exception {
		saveGenders("1", "1", "4", "1");
		Start.launch();
		// Of ids 1 and 4, only 张伟 gets a portrait with the box ticked, which shows that 刘强 already
		// had a photo.
		SpecifyContactForPortrait apply = applyTo(R.id.btn_apply_male, false, true);
		assertEquals("[张伟]", updated(apply));
		// Rows: two section titles, two groups with their member counts, and five contacts; the +
		// marks 张伟's ticked box.
		assertEquals("[群组列表, 家人(2), 同事(2), 联系人列表, 陈静, 李娜, 刘强, 王芳, 张伟+]", rows(apply));
	}

	@Test
	public void aRangeWithNoContactSaysSo() throws Exception {
		Start.launch();
		// No genders are saved in this test, so the female range holds nobody even with repeat.
		SpecifyContactForPortrait apply = applyTo(R.id.btn_apply_female, true, false);
		waitFor("the tip", () -> "没有需要更新的头像".equals(ShadowToast.getTextOfLatestToast()));
		// Save stays hidden when nobody was given a portrait.
		assertEquals(View.GONE, apply.findViewById(R.id.txt_save).getVisibility());
	}

	@Test
	public void tickedGroupsMembersGetThePortraitsAndSaveWritesThem() throws Exception {
		SpecifyContactForPortrait apply = specified();
		// Ticking group rows 1 and 2 ticks their members as well; 陈静 is in neither group.
		assertEquals("[群组列表, 家人(2)+, 同事(2)+, 联系人列表, 陈静, 李娜+, 刘强+, 王芳+, 张伟+]", tickAndApply(apply, 1, 2));
		assertEquals("[李娜, 刘强, 王芳, 张伟]", updated(apply));
		save(apply);
		// In list order, 李娜 (3) gets 11001, 刘强 (4) 11002, 王芳 (2) 11001 and 张伟 (1) 11002, while 陈静
		// (5) gets none.
		assertTrue(showsColor(photo("3"), PortraitServerStandIn.color(11001)));
		assertTrue(showsColor(photo("4"), PortraitServerStandIn.color(11002)));
		assertTrue(showsColor(photo("2"), PortraitServerStandIn.color(11001)));
		assertTrue(showsColor(photo("1"), PortraitServerStandIn.color(11002)));
		assertNull(photo("5"));
	}

	@Test
	public void untickingAGroupUnticksItsMembersAndApplyWithNoneTickedGivesTheTip() throws Exception {
		SpecifyContactForPortrait apply = specified();
		// Tapping row 1 twice ticks and then unticks 家人 and its members, so nothing is left
		// ticked.
		assertEquals("[群组列表, 家人(2), 同事(2), 联系人列表, 陈静, 李娜, 刘强, 王芳, 张伟]", tickAndApply(apply, 1, 1));
		assertEquals("请至少选择一个联系人或一个组!", alertMessage());
	}

	/** PortraitUseRange for topic 11 with its boxes set, and the screen that its button opens. */
	private static SpecifyContactForPortrait applyTo(int button, boolean repeat, boolean noPortrait) {
		PortraitUseRange range = Robolectric.buildActivity(PortraitUseRange.class,
				new Intent().putExtra("topic_id", "11")).setup().get();
		((CheckBox) range.findViewById(R.id.cb_repeat)).setChecked(repeat);
		((CheckBox) range.findViewById(R.id.cb_apply_no_portrait)).setChecked(noPortrait);
		touch(range.findViewById(button));
		// The assignment compiles only because ContactListForUseRange is a subclass of
		// SpecifyContactForPortrait, so the gender and all ranges can be checked with the same
		// helpers.
		Class<? extends SpecifyContactForPortrait> next = button == R.id.btn_apply_specified
				? SpecifyContactForPortrait.class : ContactListForUseRange.class;
		return opened(range, next);
	}

	/** The screen of the specified range, after the app's start, once it lists the groups and contacts. */
	private static SpecifyContactForPortrait specified() throws InterruptedException {
		Start.launch();
		SpecifyContactForPortrait apply = applyTo(R.id.btn_apply_specified, false, false);
		// 9 rows: two section titles, two groups and five contacts.
		waitFor("the contacts", () -> apply.adapter_has_groups.getCount() == 9);
		return apply;
	}

	/** Once "save" shows: the contacts given a portrait, in list order. */
	private static String updated(SpecifyContactForPortrait apply) throws InterruptedException {
		waitFor("save", () -> apply.findViewById(R.id.txt_save).getVisibility() == View.VISIBLE);
		// state 2 marks a contact that was given a portrait.
		return contacts(apply, e -> e.state == 2);
	}

	/** The names of the listed contacts that match, in list order. */
	private static String contacts(SpecifyContactForPortrait screen, Predicate<SpecifyContactListElement> which) {
		ArrayList<String> names = new ArrayList<>();
		// Section and group elements fail the instanceof check and are skipped.
		for (ListElement e : screen.adapter_has_groups.resultList) {
			if (e instanceof SpecifyContactListElement && which.test((SpecifyContactListElement) e)) {
				names.add(((SpecifyContactListElement) e).getTitle());
			}
		}
		return names.toString();
	}

	private static void save(SpecifyContactForPortrait apply) throws InterruptedException {
		touch(apply.findViewById(R.id.btn_ok));
		waitFor("the portraits saved", () -> "保存完成！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The rows as the list draws them, a ticked one marked +. */
	private static String rows(SpecifyContactForPortrait apply) {
		ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < apply.adapter_has_groups.getCount(); i++) {
			// Each row is built fresh with no recycled view, so rows off screen are read too.
			View row = apply.adapter_has_groups.getView(i, null, apply.listView);
			TextView title = (TextView) row.findViewById(R.id.title);
			CheckBox box = (CheckBox) row.findViewById(R.id.cb_selected);
			// Section rows have no title view and are read from section_title instead.
			rows.add(title == null ? ((TextView) row.findViewById(R.id.section_title)).getText().toString()
					: title.getText() + (box.isChecked() ? "+" : ""));
		}
		return rows.toString();
	}

	/** Taps the boxes of the rows at these positions (on screen, at the top) in turn, then apply; gives the rows as they were before apply. */
	private static String tickAndApply(SpecifyContactForPortrait apply, int... positions) {
		for (int position : positions) {
			// Idling after each tap lets the app's click handling, such as ticking a group's
			// members, finish before the next tap.
			apply.listView.getChildAt(position).findViewById(R.id.cb_selected).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		String rows = rows(apply);
		touch(apply.findViewById(R.id.btn_ok));
		return rows;
	}

	private byte[] photo(String id) throws Exception {
		// A null stream means the People entry with that id has no photo.
		try (InputStream in = Contacts.People.openContactPhotoInputStream(resolver,
				Uri.withAppendedPath(Contacts.People.CONTENT_URI, id))) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static void saveGenders(String... idGender) {
		// Writes into the app's own gender table before the app reads it.
		ContactsManagerDbAdater db = new ContactsManagerDbAdater(RuntimeEnvironment.getApplication());
		db.open();
		// The arguments come in pairs of id and gender, so their number must be even.
		for (int i = 0; i < idGender.length; i += 2) {
			db.inserSexData(idGender[i], idGender[i + 1]);
		}
		db.close();
	}

	@Test
	public void aTopicWithoutPortraitsGivesTheTickedContactsNone() throws Exception {
		Start.launch();
		PortraitUseRange range = Robolectric.buildActivity(PortraitUseRange.class,
				new Intent().putExtra("topic_id", "3")).setup().get();
		touch(range.findViewById(R.id.btn_apply_specified));
		SpecifyContactForPortrait apply = opened(range, SpecifyContactForPortrait.class);
		waitFor("the contacts", () -> apply.adapter_has_groups.getCount() == 9);
		tickAndApply(apply, 1);
		// Topic 3 has no portraits, so once the dialog shows this message no contact has state 2.
		waitFor("the portraits given", () -> "正在设置头像主题...".equals(String.valueOf(shadowOf(apply.dialog).getMessage())));
		assertEquals("[]", contacts(apply, e -> e.state == 2));
	}
}
