/*
 * Drives the contact manager end to end under Robolectric. Each test launches the start, taps
 * MainMenu's contacts button, waits for ContactListView to list the five contacts and then acts
 * through taps and dialogs as a user would. Results are read back from the rendered rows, the
 * gender table in the app's database and the contacts provider's photos. restart() clears the
 * static caches in Const so a second open reads everything anew. Waits go through settle, because
 * many actions reload the list in the background, and a few tests stop the portrait server to
 * follow the failure paths.
 */
package com.IxveLio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selriria.avatar.AppRun;
import com.selriria.avatar.Const;
import com.selriria.avatar.FilterConditionList;
import com.selriria.avatar.MainMenuActivityTab;
import com.selriria.avatar.R;
import com.selriria.avatar.host.ContactsStandIn;
import com.selriria.avatar.host.PortraitServerStandIn;
import com.selriria.avatar.host.Start;

import net.solradex.android.filemanager.FileListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 to J14: the contact manager, opened from MainMenu as the app opens it. */
public class ContactListViewTest extends AppRun {

	/** The start, then MainMenu's contacts button, until the five contacts show. */
	private static ContactListView openContacts() throws Exception {
		return openContacts(5);
	}

	/**
	 * count is the number of adapter rows to expect; tests that add a contact pass 6.
	 */
	private static ContactListView openContacts(int count) throws Exception {
		Activity menu = Start.launch();
		touch(menu.findViewById(R.id.btn_contacts));
		ContactListView clv = opened(menu, ContactListView.class);
		// clv.ca stays null until the first load completes, so it is checked before getCount.
		settle(clv, "the contact list", () -> clv.ca != null && clv.ca.getCount() == count);
		return clv;
	}

	/** Waits until cond holds, no progress dialog shows and no contact load runs. */
	private static void settle(ContactListView clv, String what, BooleanSupplier cond) throws Exception {
		// A null or hidden dialog counts as gone. A null getTask means no load was started, and
		// only a FINISHED task counts as ended, so a load that is pending or running keeps the
		// wait going.
		waitFor(what, () -> cond.getAsBoolean() && (clv.dialog == null || !clv.dialog.isShowing())
				&& (clv.getTask == null || clv.getTask.getStatus() == AsyncTask.Status.FINISHED));
	}

	/** Each row as it shows: name, gender button (f, m or ?) or used button (used, unused), portrait (photo, new or none). */
	private static String rows(ContactListView clv) {
		// populateItems lays out the rows so getChildAt returns a view for each item. Child i is
		// paired with item i of the adapter's itemList.
		shadowOf(clv.listView).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < clv.listView.getChildCount(); i++) {
			View row = clv.listView.getChildAt(i);
			ContactInfo ci = clv.ca.itemList.get(i);
			View gender = row.findViewById(R.id.btn_gender), used = row.findViewById(R.id.btn_use_p);
			// The gender button is read when it is visible, otherwise the used button shown in the
			// public-portrait list. The resource id the background was created from tells which
			// state the button shows.
			int button = shadowOf((gender.getVisibility() == View.VISIBLE ? gender : used).getBackground()).getCreatedFromResId();
			int p = shadowOf(row.findViewById(R.id.iv_p).getBackground()).getCreatedFromResId();
			rows.add(((TextView) row.findViewById(R.id.mname)).getText() + " "
					+ (button == R.drawable.btn_gender_female ? "f" : button == R.drawable.btn_gender_male ? "m"
							: button == R.drawable.btn_used ? "used" : button == R.drawable.btn_un_used ? "unused" : "?")
					+ " " + (p == R.drawable.portrait_default_big ? "none"
							: ci.getUpdatedIconState() == ContactInfo.STATE_UPDATED_PORTRAIT_TMP ? "new" : "photo"));
		}
		return String.join(", ", rows);
	}

	/**
	 * The row is matched by the adapter item's name, so the lookup works whatever the sort order.
	 */
	private static View row(ContactListView clv, String name) {
		shadowOf(clv.listView).populateItems();
		for (int i = 0; i < clv.listView.getChildCount(); i++) {
			if (name.equals(((ContactAdapter) clv.listView.getAdapter()).itemList.get(i).getContactName())) {
				return clv.listView.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** Answers the dialog shown last by OK, its box ticked or not. */
	private static void confirm(boolean tick) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox box = d.findViewById(R.id.cb_selected);
		// Only dialogs that have cb_selected get their box set; the rest are just confirmed.
		if (box != null) {
			box.setChecked(tick);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Writes a row straight into the gender table before the list opens. In these tests "0" shows
	 * as female and "1" as male.
	 */
	private static void saveInGenderTable(String id, String gender) {
		ContactsManagerDbAdater db = new ContactsManagerDbAdater(RuntimeEnvironment.getApplication());
		db.open();
		db.inserSexData(id, gender);
		db.close();
	}

	/** The ids of the five contacts that have a photo in the contacts provider. */
	private static String photos() {
		List<String> ids = new ArrayList<>();
		// Ids 1 to 5 are the five contacts. The answer lists, separated by spaces, those whose
		// provider photo is not null, and is empty when there are none.
		for (int id = 1; id <= 5; id++) {
			if (ContactTask.getAvatarByContactID(RuntimeEnvironment.getApplication(), "" + id) != null) {
				ids.add("" + id);
			}
		}
		return String.join(" ", ids);
	}

	/** Whether the contact's photo in the contacts provider shows this colour. */
	private static boolean photoShows(String id, int color) {
		Bitmap photo = ContactTask.getAvatarByContactID(RuntimeEnvironment.getApplication(), id);
		return photo != null && showsColor(photo, color);
	}

	private static boolean saveShows(ContactListView clv) {
		return clv.txt_save.getVisibility() == View.VISIBLE;
	}

	/** Taps save (the top right button while it says so) and waits until it is done. */
	private static void save(ContactListView clv) throws Exception {
		// The top right button carries the save label while changes are unsaved. Once txt_filter
		// shows again, the save is finished.
		touch(clv.btn_filter);
		settle(clv, "saving", () -> clv.txt_filter.getVisibility() == View.VISIBLE);
	}

	/** The next start of the app, its contacts read anew. */
	private static ContactListView restart() throws Exception {
		// These static caches would otherwise hand the old values to the new list. Emptying them
		// makes the list read contacts, genders and used flags afresh.
		Const.contactList = new ArrayList<>();
		Const.mapSex.clear();
		Const.mapUsed.clear();
		return openContacts();
	}

	/** Taps "public portraits" and OK, until the contacts with one show. */
	private static void openPublicPortraits(ContactListView clv) throws Exception {
		touch(clv.findViewById(R.id.btn_portrait_usepub));
		confirm(false);
		// Two contacts are expected. Waiting on the second row's bitmap_tmp ensures its downloaded
		// portrait has arrived, not just the rows.
		settle(clv, "the public portraits", () -> clv.ca.getCount() == 2 && clv.ca.itemList.get(1).bitmap_tmp != null);
	}

	private static String usedInTable(String id) {
		ContactsManagerDbAdater db = new ContactsManagerDbAdater(RuntimeEnvironment.getApplication());
		db.open();
		// Reads the used_p column of the contact's gender row, giving null when the contact has no
		// row.
		Cursor c = db.getCursorBySql("select used_p from gender where contact_id=?", new String[] { id });
		String used = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return used;
	}

	/** Opens the filter list from the top right button, picks the row and hands its answer back. */
	private static FilterConditionList pick(ContactListView clv, int row) throws Exception {
		touch(clv.btn_filter);
		FilterConditionList filters = opened(clv, FilterConditionList.class);
		// Row indexes follow the list: 0 everyone, 1 no gender, 2 no portrait, 3 male, 4 female,
		// then the groups, as eachConditionShowsJustItsContacts checks.
		shadowOf(filters.getListView()).performItemClick(row);
		// Robolectric does not deliver activity results on its own, so the finished list's result
		// code and intent are handed to the contact list here.
		returnResult(clv, filters);
		// The condition is just true: only the reload and its dialog are waited for.
		settle(clv, "the filtered list", () -> true);
		return filters;
	}

	private static void returnResult(Activity to, Activity from) {
		// Picking a row must finish the filter list, otherwise there is no result to hand back.
		assertEquals(true, from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Taps the contact's portrait, then the popup's button. */
	private static void popup(ContactListView clv, String name, int button) {
		row(clv, name).findViewById(R.id.iv_p).performClick();
		assertEquals(true, clv.pop.isShowing());
		touch(clv.pop.getContentView().findViewById(button));
	}

	/** Picks the source in the popup's change dialog; the request it starts comes back with the result. */
	private static ShadowActivity.IntentForResult change(ContactListView clv, String name, int source, int resultCode, Intent result) {
		popup(clv, name, R.id.btn_config);
		// source is the item index: 0 camera, 1 local files, 2 server, as
		// aCameraLocalOrServerPictureBecomesTheContactsPhoto checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		ShadowActivity.IntentForResult asked = shadowOf(clv).getNextStartedActivityForResult();
		// The result is delivered at once, so the test never leaves the contact list.
		shadowOf(clv).receiveResult(asked.intent, resultCode, result);
		return asked;
	}

	@Test
	public void listShowsTheContactsSortedWithNumbersPhotosGroupsAndSavedGender() throws Exception {
		saveInGenderTable("3", "0");
		ContactListView clv = openContacts();
		// Only contact 3, written to the gender table above, shows a gender, and only contact 4
		// has a provider photo.
		assertEquals("陈静 ? none, 李娜 f none, 刘强 ? photo, 王芳 ? none, 张伟 ? none", rows(clv));
		List<String> info = new ArrayList<>();
		for (ContactInfo ci : clv.ca.itemList) {
			// GID prints as a list of group names; a contact in no group prints [].
			info.add(ci.getUserNumber() + ci.GID);
		}
		assertEquals("[13800000005[], 13800000003[同事], 13800000004[同事], 13800000002[家人], 13800000001[家人]]", info.toString());
	}

	@Test
	public void genderButtonToggles_byNamePredictsOnlyUnknownWhenTicked_saveIsReadAtNextStart() throws Exception {
		saveInGenderTable("3", "0");
		ContactListView clv = openContacts();
		View chen = row(clv, "陈静").findViewById(R.id.btn_gender);
		// Each tap moves an unknown gender on, first to female and then to male.
		touch(chen);
		assertEquals(ContactInfo.GENDER_FEMALE, clv.ca.itemList.get(0).getGender());
		touch(chen);
		assertEquals(ContactInfo.GENDER_MALE, clv.ca.itemList.get(0).getGender());
		assertEquals(true, saveShows(clv));

		touch(clv.findViewById(R.id.btn_gender_distinguish));
		// With the box ticked, prediction by name keeps contact 3's saved gender and fills only
		// the unknown ones. The next test leaves it unticked and sees contact 3's saved male
		// replaced by female.
		confirm(true);
		// The toast marks the end of the prediction, and the save label proves the results count
		// as unsaved changes.
		settle(clv, "the genders by name", () -> saveShows(clv) && ShadowToast.getTextOfLatestToast() != null);
		String predicted = "陈静 m none, 李娜 f none, 刘强 m photo, 王芳 f none, 张伟 m none";
		assertEquals(predicted, rows(clv));
		save(clv);

		// The predicted genders come back from the database after the caches are cleared.
		assertEquals(predicted, rows(restart()));
	}

	@Test
	public void byNameUntickedPredictsAll_andASecondSaveStoresTheChangesAgain() throws Exception {
		saveInGenderTable("3", "1");
		ContactListView clv = openContacts();
		touch(clv.findViewById(R.id.btn_gender_distinguish));
		confirm(false);
		settle(clv, "the genders by name", () -> saveShows(clv) && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("陈静 f none, 李娜 f none, 刘强 m photo, 王芳 f none, 张伟 m none", rows(clv));
		save(clv);
		touch(row(clv, "王芳").findViewById(R.id.btn_gender));
		// A second save after a further change must store that change too, not only the first
		// batch.
		save(clv);
		assertEquals("陈静 f none, 李娜 f none, 刘强 m photo, 王芳 m none, 张伟 m none", rows(restart()));
	}

	@Test
	public void portraitsByNameDownloadShowAndAreSavedAsContactPhotos() throws Exception {
		ContactListView clv = openContacts();
		touch(clv.findViewById(R.id.btn_portrait_distinguish));
		confirm(false);
		settle(clv, "the portraits by name", () -> saveShows(clv));
		assertEquals("陈静 ? none, 李娜 ? new, 刘强 ? photo, 王芳 ? none, 张伟 ? new", rows(clv));
		save(clv);
		assertEquals("陈静 ? none, 李娜 ? photo, 刘强 ? photo, 王芳 ? none, 张伟 ? photo", rows(clv));
		// Contacts 1 and 3 now hold a provider photo beside contact 4, and the colours match what
		// the portrait server serves for them.
		assertEquals("1 3 4", photos());
		assertTrue(photoShows("1", PortraitServerStandIn.color(5001)) && photoShows("3", PortraitServerStandIn.color(4001)));
	}

	@Test
	public void publicPortraitsByMobileShowWithUsedButton_aUsedOneIsWrittenAtOnce() throws Exception {
		ContactListView clv = openContacts();
		openPublicPortraits(clv);
		assertEquals("王芳 unused new, 张伟 unused new", rows(clv));
		touch(row(clv, "张伟").findViewById(R.id.btn_use_p));
		// The used flag reaches the gender table at once, but until the refresh below the provider
		// photo is still only contact 4's.
		assertEquals("1", usedInTable("1"));
		assertEquals("4", photos());

		// In the public-portrait list the top right button refreshes it. Waiting on row 1's bitmap
		// ensures the written photo has been read back.
		touch(clv.btn_filter);
		settle(clv, "the refreshed public portraits", () -> clv.ca.getCount() == 2 && clv.ca.itemList.get(1).bitmap != null);
		assertEquals("王芳 unused new, 张伟 used photo", rows(clv));
		assertEquals("1 4", photos());
		assertTrue(photoShows("1", PortraitServerStandIn.color(5001)));
	}

	@Test
	public void genderAndUsedFlagShareTheContactsRowWhicheverIsSavedFirst() throws Exception {
		ContactListView clv = openContacts();
		openPublicPortraits(clv);
		// Marking contact 2 used first creates its gender-table row. The genders saved later must
		// go into that same row, and contact 1's later used flag into the row its gender save
		// made.
		touch(row(clv, "王芳").findViewById(R.id.btn_use_p));
		touch(clv.findViewById(R.id.btn_gender_distinguish));
		// Only the return to the five-row list is waited for here.
		settle(clv, "all contacts", () -> clv.ca != null && clv.ca.getCount() == 5);
		touch(row(clv, "王芳").findViewById(R.id.btn_gender));
		touch(row(clv, "张伟").findViewById(R.id.btn_gender));
		save(clv);
		openPublicPortraits(clv);
		touch(row(clv, "张伟").findViewById(R.id.btn_use_p));
		assertEquals("1", usedInTable("1"));
		assertEquals("1", usedInTable("2"));
		// After the restart, contact 2 keeps its used portrait and both contacts keep the female
		// gender the taps gave them. Contact 1 was marked used but still shows none.
		assertEquals("陈静 ? none, 李娜 ? none, 刘强 ? photo, 王芳 f photo, 张伟 f none", rows(restart()));
	}

	@Test
	public void filterListsConditionsAndGroupsWithCounts_aGroupShowsJustItsContacts() throws Exception {
		ContactListView clv = openContacts();
		// Row 6 is the second group, which has two members.
		FilterConditionList filters = pick(clv, 6);
		ListView list = filters.getListView();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		// The five fixed conditions come first, then each group with its member count.
		assertEquals("[全部联系人, 没有设置性别的联系人, 没有头像的联系人, 男性, 女性, 家人(2), 同事(2)]", shown.toString());
		assertEquals("李娜 ? none, 刘强 ? photo", rows(clv));
	}

	@Test
	public void eachConditionShowsJustItsContacts() throws Exception {
		saveInGenderTable("1", "1");
		saveInGenderTable("2", "0");
		ContactListView clv = openContacts();
		pick(clv, 1);
		assertEquals("陈静 ? none, 李娜 ? none, 刘强 ? photo", rows(clv));
		pick(clv, 2);
		assertEquals("陈静 ? none, 李娜 ? none, 王芳 f none, 张伟 m none", rows(clv));
		pick(clv, 3);
		assertEquals("张伟 m none", rows(clv));
		pick(clv, 4);
		assertEquals("王芳 f none", rows(clv));
		pick(clv, 0);
		assertEquals("陈静 ? none, 李娜 ? none, 刘强 ? photo, 王芳 f none, 张伟 m none", rows(clv));
	}

	@Test
	public void aCameraLocalOrServerPictureBecomesTheContactsPhoto() throws Exception {
		ContactListView clv = openContacts();
		Bitmap shot = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.MAGENTA);
		// The camera returns its picture as the data extra of the result.
		ShadowActivity.IntentForResult camera = change(clv, "陈静", 0, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(2, camera.requestCode);

		// Local and server pictures come back as an avartar extra, with result codes 11 and 10.
		ShadowActivity.IntentForResult local = change(clv, "王芳", 1, 11, new Intent().putExtra("avartar", Start.jpeg(Color.RED)));
		assertEquals(99, local.requestCode);
		assertEquals(FileListActivity.class.getName(),
				clv.getPackageManager().resolveActivity(local.intent, 0).activityInfo.name);

		ShadowActivity.IntentForResult server = change(clv, "张伟", 2, 10, new Intent().putExtra("avartar", Start.jpeg(Color.GREEN)));
		assertEquals(MainMenuActivityTab.class.getName(), server.intent.getComponent().getClassName());
		assertEquals("13800000001", server.intent.getStringExtra("mobile"));

		assertEquals("陈静 ? photo, 李娜 ? none, 刘强 ? photo, 王芳 ? photo, 张伟 ? photo", rows(clv));
		assertEquals("1 2 4 5", photos());
		// Each colour lands on the contact it was picked for: 5, 2 and 1.
		assertTrue(photoShows("5", Color.MAGENTA) && photoShows("2", Color.RED) && photoShows("1", Color.GREEN));
	}

	@Test
	public void deleteRemovesThePhoto_refusedWithNoPhotoOrUnsavedChanges() throws Exception {
		ContactListView clv = openContacts();
		popup(clv, "张伟", R.id.btn_del);
		// A contact without a photo cannot have it deleted.
		assertEquals("无法删除默认头像!", ShadowToast.getTextOfLatestToast());
		// This tap leaves an unsaved change, which makes the delete below refuse with an alert.
		touch(row(clv, "张伟").findViewById(R.id.btn_gender));
		popup(clv, "刘强", R.id.btn_del);
		assertEquals("请先保存现有头像图片！", alertMessage());
		assertEquals("4", photos());
		save(clv);
		popup(clv, "刘强", R.id.btn_del);
		assertEquals("头像已删除!", ShadowToast.getTextOfLatestToast());
		assertEquals("", photos());
		// After the deletion no provider photo remains, and the earlier gender change stays saved.
		assertEquals("陈静 ? none, 李娜 ? none, 刘强 ? none, 王芳 ? none, 张伟 f none", rows(clv));
	}

	@Test
	public void byNameTickedSendsOnlyContactsWithoutPhoto_noneFoundSaysSo() throws Exception {
		// With contacts 1 and 3 given photos and contact 4 holding one from the start, every
		// contact the server has a portrait for already has a photo, so the ticked request finds
		// nothing to send.
		ContactTask.setAvatarByContactID(RuntimeEnvironment.getApplication(), "1", Start.jpeg(Color.RED));
		ContactTask.setAvatarByContactID(RuntimeEnvironment.getApplication(), "3", Start.jpeg(Color.RED));
		ContactListView clv = openContacts();
		touch(clv.findViewById(R.id.btn_portrait_distinguish));
		confirm(true);
		// the list reloads as the answer shows, and its progress dialog may come and go over it
		settle(clv, "the answer", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& d.isShowing() && "未在服务器上发现合适上传联系人的头像!".equals(shadowOf((AlertDialog) d).getMessage())));
	}

	@Test
	public void aFailedDownloadStillEndsTheWait() throws Exception {
		ContactListView clv = openContacts();
		touch(clv.findViewById(R.id.btn_portrait_distinguish));
		ProgressDialog loading = clv.dialog;
		confirm(false);
		// the main looper runs up to the worker's "connecting" only: the names' answer waits behind it
		untilTheWorkerStarts(clv, loading);
		// Two ids in need_update_ids show the names' answer arrived before the server stops, so
		// only the downloads fail.
		poll("the names' answer", () -> clv.need_update_ids.size() == 2);
		server.stop();
		settle(clv, "the end of the portraits by name", () -> saveShows(clv));
		// The failed downloads leave every row as it was, yet the wait still ends with the save
		// label showing.
		assertEquals("陈静 ? none, 李娜 ? none, 刘强 ? photo, 王芳 ? none, 张伟 ? none", rows(clv));
	}

	/** With no server, portraits by name show their progress dialog, and the user cancels it: the adapter is dropped. */
	private void cancelAProgressDialog(ContactListView clv) throws Exception {
		server.stop();
		touch(clv.findViewById(R.id.btn_portrait_distinguish));
		ProgressDialog loading = clv.dialog;
		confirm(false);
		untilTheWorkerStarts(clv, loading);
		clv.dialog.cancel();
		// dialog turning null shows that the cancel handler has run.
		waitFor("the cancelled dialog", () -> clv.dialog == null);
	}

	@Test
	public void genderByNameAfterTheUserCancelsAProgressDialog() throws Exception {
		ContactListView clv = openContacts();
		cancelAProgressDialog(clv);
		// Prediction by name must still work after the cancel has dropped the adapter.
		touch(clv.findViewById(R.id.btn_gender_distinguish));
		confirm(false);
		settle(clv, "the genders by name", () -> saveShows(clv) && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("陈静 f none, 李娜 f none, 刘强 m photo, 王芳 f none, 张伟 m none", rows(clv));
	}

	/** Runs the main looper one task at a time until the worker's progress dialog shows in place of the one before. */
	private static void untilTheWorkerStarts(ContactListView clv, ProgressDialog before) throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		poll("the worker's start", () -> {
			// A task runs only when one is queued; otherwise the poll just checks again.
			if (!main.isIdle()) {
				main.runOneTask();
			}
			// The dialog must differ from before, which is still set when polling begins.
			return clv.dialog != before && clv.dialog.isShowing();
		});
	}

	@Test
	public void aContactWithoutANumberShowsNoneOfTheContactBefore() throws Exception {
		// A contact with a null number is added and becomes the sixth row.
		ContactsStandIn.addContact(resolver, "赵敏", null, null);
		ContactListView clv = openContacts(6);
		ContactInfo zhao = clv.ca.itemList.get(5);
		// The sixth row's number prints empty rather than the number of the row before it.
		assertEquals("赵敏 ", zhao.getContactName() + " " + zhao.getUserNumber());
	}

	@Test
	public void aGroupNamedAsAConditionShowsItsMembers() throws Exception {
		ContactsStandIn.addContact(resolver, "赵敏", "13800000006", null, ContactsStandIn.addGroup(resolver, "女性"));
		ContactListView clv = openContacts(6);
		// Row 6 shows only the new group's member, not the female contacts, though the group's
		// name matches that condition.
		pick(clv, 6);
		assertEquals("赵敏 ? none", rows(clv));
	}

	@Test
	public void afterACancelledProgressDialogSaveDeleteAndChangeStillWork() throws Exception {
		ContactListView clv = openContacts();
		cancelAProgressDialog(clv);
		touch(row(clv, "张伟").findViewById(R.id.btn_gender));
		save(clv);
		popup(clv, "刘强", R.id.btn_del);
		assertEquals("头像已删除!", ShadowToast.getTextOfLatestToast());
		Bitmap shot = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.MAGENTA);
		change(clv, "陈静", 0, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		// Contact 4's photo was deleted and contact 5 got the camera shot, which leaves only 5.
		assertEquals("5", photos());
	}

	@Test
	public void filterListDownloadWithNoServerClosesItsDialogWithAnError() throws Exception {
		ContactListView clv = openContacts();
		touch(clv.btn_filter);
		FilterConditionList filters = opened(clv, FilterConditionList.class);
		server.stop();
		// The error text is checked with Const.debug off, and finally sets it back to true for the
		// tests that follow.
		Const.debug = false;
		try {
			// The list's download is called directly with the server stopped, so the connection
			// fails.
			filters.startGetData(Const.host + "/portrait_list.xml", "GET");
			waitFor("the error", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())
					&& ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
					&& "发生错误:".equals(shadowOf((AlertDialog) d).getMessage())));
		} finally {
			Const.debug = true;
		}
	}
}
