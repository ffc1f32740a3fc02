/*
 * Loads the device's contacts through the Android contacts provider into ContactInfo objects on a
 * background thread and reports the outcome to a listener. doInBackground either builds the full
 * list from one pass over the Data table sorted by lookup key, or collects the members of one
 * group. onPostExecute then sorts this task's list by name with a Locale.CHINA Collator and
 * reports completion. A full load fills shared static state: the Const contact cache, per-group
 * member counts, Const.group and ContactListView.mapCIDIndex; later runs reuse that cache instead
 * of querying again. setListner must be called before execute, because doInBackground calls the
 * listener without a null check.
 */
package com.IxveLio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.Formatter;
import android.util.Log;

import com.selriria.avatar.Const;
import com.selriria.avatar.R;
import com.selriria.avatar.Util;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The String parameters and progress values are never read, and doInBackground always returns an
 * empty string; results travel through the contactList field and the listener instead.
 */
public class ContactTask extends AsyncTask<String, String, String> {

	private static final int DIALOG_KEY = 0;

	/**
	 * Instance methods use this activity for provider queries, managed cursors, resources and the
	 * ActivityManager, so it must stay valid while the task runs.
	 */
	Activity act;

	/**
	 * onGetContactStart and onGetContactError from doInBackground run on the worker thread.
	 * onGetContactComplete, and the onGetContactError raised by a failed sort, run on the UI
	 * thread in onPostExecute.
	 */
	private GetContactListner listener;

	public interface GetContactListner {

		public void onGetContactStart();

		public void onGetContactComplete();

		public void onGetContactError();
	}

	/**
	 * Result of this task: either a fresh list filled row by row, or the same object as
	 * Const.contactList, once it is published or when a cache hit adopts it. In that second case
	 * the sort in onPostExecute reorders the shared cache in place.
	 */
	ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

	protected String numberStr = "";

	protected String[] autoContact = null;

	protected String[] wNumStr = null;

	protected Cursor mCursor = null;

	private boolean mShowInvisible = false;

	/**
	 * Const.CONTACTS_ALL selects every contact; any other value is taken as a group row id by
	 * getContactByGroupID.
	 */
	public long type = -1;

	/**
	 * Shared progress flag: the constructor sets it to 1. The all-contacts loaders set it to 2
	 * once their cursor walk ends, including when the walk stopped because the task was cancelled.
	 */
	public static int STATE_GET_ALL_CONTACTS = 0;

	public ContactTask(Activity act, long type) {
		this.act = act;
		this.type = type;
		STATE_GET_ALL_CONTACTS = 1;
	}

	/**
	 * Returns the shared cache in Const, not this task's contactList, so after a group load the
	 * two differ.
	 */
	public ArrayList getContacts() {
		return Const.contactList;
	}

	/**
	 * Dispatches on type. Any exception is logged and reported through onGetContactError, but the
	 * method still returns normally. Unless the task was cancelled, onPostExecute then runs, so
	 * the listener may also receive onGetContactComplete.
	 */
	@Override
	public String doInBackground(String... params) {
		try {
			listener.onGetContactStart();
			if (type == Const.CONTACTS_ALL) {
				getLocalContactAll0717();
			} else {
				getContactByGroupID(type);
			}
		} catch (Exception e) {
			Log.e("GetContactTask", "doInBackground->error:" + e.toString());
			listener.onGetContactError();
		}
		return "";
	}

	/**
	 * Runs on the UI thread once doInBackground returns. Sorting happens here, after loading, so
	 * the listener sees contacts in collator order whichever loader filled the list.
	 */
	@Override
	public void onPostExecute(String result) {
		if (contactList != null) {
			try {
				Comparator comp = new Mycomparator();
				Collections.sort(contactList, comp);
				listener.onGetContactComplete();
			} catch (Exception e) {
				Log.e("GetContactTask", "onPostExecute->error:" + e.toString());
				e.printStackTrace();
				listener.onGetContactError();
			}
		}
	}

	/**
	 * Queries the Contacts table through a managed cursor, whose lifecycle follows the activity.
	 * With null projection, selection and sort order, it returns every column of every contact in
	 * provider order.
	 */
	private Cursor getContactAllCursor() {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Data.DATA1 };
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + (mShowInvisible ? "0" : "1") + "'";
		return act.managedQuery(uri, null, null, null, null);
	}

	/**
	 * Locale-aware ordering by display name, passed by getContactsByName to both its name and
	 * phone queries; getContactByGroupID and getContact_new declare a local with the same value.
	 */
	String sortOrder = android.provider.ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

	/**
	 * Returns a cursor over the URI built from CONTENT_LOOKUP_URI that projects only
	 * DISPLAY_NAME_PRIMARY, positioned before the first row so callers can loop with moveToNext.
	 */
	private Cursor getContacts_() {
		Cursor c;
		Uri uri = Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_LOOKUP_URI, null);
		c = act
				.getContentResolver()
				.query(uri,
						new String[] { android.provider.ContactsContract.Contacts.DISPLAY_NAME_PRIMARY },
						null,
						null,
						null);

		try {
			// Touches the first row. On an empty result getString throws, and the exception
			// reaches the caller after the finally block has rewound the cursor.
			c.moveToFirst();
			c.getString(0);
		}

		finally {
			// Rewinds to position -1 so the caller's first moveToNext lands on row 0 instead of
			// skipping it.
			c.moveToPosition(-1);
		}
		return c;
	}

	public static void getAllID(Activity act) {

	}

	/**
	 * Builds the full list from one pass over contacts plus separate queries per contact for its
	 * raw contact, mobile number, group memberships and photo. doInBackground calls
	 * getLocalContactAll0717 instead, which reads everything from a single Data cursor. This
	 * method queries only when the shared cache is empty and otherwise adopts the cache.
	 */
	private void getLocalContactAll() {
		if (Const.contactList.size() == 0) {
			// Zeroes every group's member count so this pass does not add to counts from an
			// earlier load.
			Set ss = Const.mapGroupTITLE_NUMS.keySet();
			Iterator it = ss.iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				Const.mapGroupTITLE_NUMS.put(key, new Integer(0));
			}
			long t0 = System.currentTimeMillis();
			Cursor cursor = getContacts_();
			// isCancelled is checked before each contact, so a cancelled task stops after the
			// contact in progress.
			while (cursor.moveToNext() && !isCancelled()) {

				ContactInfo cci = new ContactInfo();

				String phone = "";
				int name_index = cursor.getColumnIndex("display_name");
				String name = cursor.getString(name_index);

				int _id_index = cursor.getColumnIndex("_id");
				String id_contact = cursor.getString(_id_index);

				// Replaces the contact id with the _ID of the first raw contact whose CONTACT_ID
				// matches; if there is none, id_contact keeps the contact id. Every later lookup,
				// setID and the mapCIDIndex key use this value.
				Uri uri = ContactsContract.RawContacts.CONTENT_URI;

				String[] projection_ = new String[] { ContactsContract.RawContacts._ID, };

				Cursor _c = act.getContentResolver().query(uri, projection_,
						ContactsContract.RawContacts.CONTACT_ID + "=?",
						new String[] { id_contact + "" }, null);

				if (_c.moveToFirst()) {
					id_contact = _c.getString(_c
							.getColumnIndex(ContactsContract.RawContacts._ID));

				}
				_c.close();

				// mapSex is looked up with that id. A missing entry makes toString throw and a
				// non-numeric one makes parseInt throw; both leave GENDER_UNKOWN.
				int g = ContactInfo.GENDER_UNKOWN;
				try {
					g = Integer.parseInt(Const.mapSex.get(id_contact).toString());
				} catch (Exception e) {

				}

				cci.setGender(g);

				String[] projection_p = new String[] { Phone.NUMBER, };

				// Only mobile-type numbers are read, and only when the row reports a phone number.
				// The loop stops at the first number Util.isMobileNum accepts: for A (rejected)
				// then B (accepted), phone is B. If all are rejected, phone keeps the last one
				// read; with no rows it stays empty.
				int phoneCount = cursor.getInt(cursor.getColumnIndex("has_phone_number"));

				if (phoneCount > 0) {

					Cursor phones = act.getContentResolver().query(Phone.CONTENT_URI, projection_p,
							Phone.CONTACT_ID + " = " + id_contact + " and " + Phone.TYPE + "=" + Phone.TYPE_MOBILE,
							null, null);

					if (phones.moveToFirst()) {

						do {
							phone = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
						} while (!Util.isMobileNum(phone) && phones.moveToNext());
					}
					phones.close();

				}

				// Each group_membership Data row of the raw contact gives one GROUP_ROW_ID, which
				// Const.mapGroupID_TITLE translates to a title; the title is added to the contact
				// even when it is null.
				final String RAW_CONTACTS_WHERE = ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID
						+ "=? and "
						+ ContactsContract.Data.MIMETYPE
						+ "='vnd.android.cursor.item/group_membership'";
				Cursor mMemberRawIds = act
						.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI,
								null,
								RAW_CONTACTS_WHERE,
								new String[] { id_contact + "" },
								null);

				if (mMemberRawIds.moveToFirst()) {

					do {

						int DATA1 = mMemberRawIds
								.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
						String groupid = mMemberRawIds.getString(DATA1);
						String g_name = Const.mapGroupID_TITLE.get(groupid);
						cci.addGroupID(g_name);
						if (g_name != null && !g_name.equals("null")) {

							// Only real titles are counted. The title must already be a key of
							// mapGroupTITLE_NUMS, or intValue on null throws and the whole load
							// ends in doInBackground's catch.
							Integer i = Const.mapGroupTITLE_NUMS.get(g_name);
							Const.mapGroupTITLE_NUMS.put(g_name, (i.intValue() + 1));
						}
					} while (mMemberRawIds.moveToNext());

				}

				mMemberRawIds.close();

				String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
				if (photoId != null) {
					cci.bitmap = queryContactBitmap(photoId);
				}

				long id = 0;
				try {
					id = Long.parseLong(id_contact);
				} catch (Exception ee) {

				}

				Log.d("ContactTask", "name=" + name + ",bm=" + (cci.bitmap == null) + ",id=" + id_contact + ",,"
						+ ",group=" + cci.GID + ",phone=" + phone + "," + getAvailMemory());
				cci.setID(id_contact);
				cci.contactName = name;
				if (cci.contactName == null)
					cci.contactName = "";
				// Stored without the country prefix or dashes via GetNumber; an empty phone stays
				// empty.
				cci.userNumber = GetNumber(phone);

				cci.isChecked = false;
				cci.setImageResId(R.drawable.btn_gender_unkown);

				contactList.add(cci);
				// Records the contact's position at insertion time, which is the last index of the
				// list it was just appended to.
				ContactListView.mapCIDIndex.put(id_contact, contactList.size() - 1);

			}
			// contactList会有顺序问题,因为不是按照contact_id递增
			if (Const.contactList.size() == 0 && !isCancelled()) {
				// A cancelled run never publishes its partial list. The cache is tested again
				// because it is shared static state that may have been filled after the check at
				// the start.
				Const.contactList = contactList;
			}
			STATE_GET_ALL_CONTACTS = 2;

			if (cursor != null)
				cursor.close();
			// Groups left with zero members after counting are removed from Const.group under both
			// their title and their abbreviation entry.
			Set sss = Const.mapGroupTITLE_NUMS.keySet();
			Iterator i = sss.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				if (Const.mapGroupTITLE_NUMS.get(o) == 0) {
					Const.group.remove(o.toString());
					Const.group.removeAbbre(o.toString());
				}
			}
			// The shared init state becomes 3 only after the cache, the counts and the group
			// pruning are finished.
			Const.STATE_CONTACT_INIT = 3;

		} else {
			// Cache hit: no query runs, and contactList becomes the same object as
			// Const.contactList.
			contactList = Const.contactList;
		}
	}

	/**
	 * Lightweight pass that reads only name, id and gender per row, with no sub-queries and no
	 * cancellation check. It replaces this task's contactList with the new list and returns it,
	 * leaving Const and mapCIDIndex untouched.
	 */
	public List getIdName() {
		ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
		long t0 = System.currentTimeMillis();
		Cursor cursor = getContacts_();
		while (cursor.moveToNext()) {
			ContactInfo cci = new ContactInfo();
			int name_index = cursor.getColumnIndex("display_name");
			String name = cursor.getString(name_index);

			int _id_index = cursor.getColumnIndex("_id");
			String id_contact = cursor.getString(_id_index);

			int g = ContactInfo.GENDER_UNKOWN;
			try {
				if (Const.mapSex.containsKey(id_contact)) {
					g = Integer.parseInt(Const.mapSex.get(id_contact).toString());
				}
			} catch (Exception e) {

			}

			cci.setGender(g);
			cci.setID(id_contact);
			cci.contactName = name;
			if (cci.contactName == null)
				cci.contactName = "";

			contactList.add(cci);
		}

		if (cursor != null)
			cursor.close();
		this.contactList = contactList;
		return contactList;
	}

	/**
	 * Fills contactList with the members of the group whose row id is id. With an empty cache it
	 * queries the provider and sets only name, number, isChecked and the image resource. Otherwise
	 * it filters the cached contacts, which also carry ids, gender and group titles.
	 */
	public void getContactByGroupID(long id) {
		if (Const.contactList.size() == 0) {
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			final String[] projection = new String[] { ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, };

			final String RAW_CONTACTS_WHERE = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
					+ "=? and "
					+ ContactsContract.Data.MIMETYPE
					+ "='vnd.android.cursor.item/group_membership'";
			// Fetches all group_membership Data rows for this group, ordered by display name with
			// locale collation; each row yields one raw contact.
			Cursor mMemberRawIds = act.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					RAW_CONTACTS_WHERE,
					new String[] { id + "" },
					sortOrder);

			// On an empty result moveToFirst leaves the cursor past the end, so isAfterLast is
			// true and the loop body never runs.
			mMemberRawIds.moveToFirst();
			while (!mMemberRawIds.isAfterLast()) {
				String phone = "";
				String title = mMemberRawIds.getString(mMemberRawIds
						.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.DISPLAY_NAME));
				int _id_index = mMemberRawIds.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID);
				String id_contact = mMemberRawIds.getString(_id_index);

				// Takes the first mobile-type number of the raw contact, without the
				// Util.isMobileNum filter used by the full load; with no row, phone stays empty.
				Cursor phones = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
						Phone.RAW_CONTACT_ID + " = " + id_contact + " and " + Phone.TYPE + "=" + Phone.TYPE_MOBILE,
						null, null);

				if (phones.moveToFirst()) {
					phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				}
				phones.close();
				ContactInfo cci = new ContactInfo();
				cci.contactName = title;
				if (cci.contactName == null)
					cci.contactName = "";
				cci.userNumber = phone;
				cci.userNumber = GetNumber(cci.userNumber);
				cci.isChecked = false;
				cci.setImageResId(R.drawable.btn_gender_unkown);
				contactList.add(cci);
				mMemberRawIds.moveToNext();
			}
			mMemberRawIds.close();
		} else {

			// Cache path: keeps the cached contacts whose containsGID accepts the decimal string
			// of id, in cache order; onPostExecute re-sorts them anyway.
			int size = Const.contactList.size();
			for (int i = 0; i < size; i++) {

				ContactInfo ci = Const.contactList.get(i);
				if (ci.containsGID(id + "")) {
					contactList.add(ci);
				}
			}
		}
	}

	/**
	 * Walks every contact in locale name order and only logs the id, display name and PHOTO_ID
	 * value (read into groupName), then prints each mobile number. It builds no ContactInfo and
	 * changes no field.
	 */
	public void getContact_new() {
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		Cursor cur = act.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null,
				sortOrder);

		if (cur.moveToFirst()) {

			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			int groupColumn = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

			do {
				// Get the field values
				String contactId = cur.getString(idColumn);
				String gid = "";
				String disPlayName = cur.getString(displayNameColumn);
				String groupName = cur.getString(groupColumn);
				Log
						.e("aaaa",
								"--------------------" + contactId + "," + disPlayName + "," + groupName
										+ ",gid=" + gid);

				// Phone rows are queried only for contacts flagged with HAS_PHONE_NUMBER, which
				// saves one query per contact without numbers.
				int phoneCount = cur.getInt(cur
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (phoneCount > 0) {

					Cursor phones = act
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + contactId + " and " + ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
									null, null);

					if (phones.moveToFirst()) {

						do {
							String phoneNumber = phones
									.getString(
											phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)); // 查看有电话的好友呢。

							System.out.println(phoneNumber);

						} while (phones.moveToNext());
					}

					phones.close();
				}
			} while (cur.moveToNext());

		}
		cur.close();
	}

	/**
	 * Reads the named column at the cursor's current position. A null cursor gives an empty
	 * string, an unknown column makes getColumnIndexOrThrow throw IllegalArgumentException, and a
	 * null cell returns null.
	 */
	String getContactInfo(Cursor cursor, String param) {
		String value = "";
		if (cursor != null) {

			int id = cursor.getColumnIndexOrThrow(param);

			value = cursor.getString(id);
		}
		return value;
	}

	/**
	 * True only for an 11-character string starting with 13, 15 or 18, e.g. 13812345678.
	 * +8613812345678 has 14 characters and fails, so numbers should pass through GetNumber first.
	 * A null argument throws.
	 */
	public static boolean IsUserNumber(String num) {
		boolean re = false;
		if (num.length() == 11) {
			if (num.startsWith("13")) {
				re = true;
			} else if (num.startsWith("15")) {
				re = true;
			} else if (num.startsWith("18")) {
				re = true;
			}

		}
		return re;
	}

	/**
	 * Example: +86138-1234-5678 loses +86, then its dashes, giving 13812345678; 8613812345678
	 * loses the bare 86. Both prefix checks run in order, so a number starting +8686 loses both
	 * prefixes. Spaces and other separators stay, and null becomes an empty string.
	 */
	public static String GetNumber(String num) {
		if (num != null) {
			if (num.startsWith("+86")) {
				num = num.substring(3);
			}
			if (num.startsWith("86")) {
				num = num.substring(2);
			}
			if (num.indexOf("-") != -1) {
				num = num.replaceAll("-", "");
			}
		} else {
			num = "";
		}
		return num;
	}

	/**
	 * Linear search for a contact whose userNumber equals un; un must not be null when the list
	 * has entries.
	 */
	private boolean IsContain(ArrayList<ContactInfo> list, String un) {

		for (int i = 0; i < list.size(); i++) {
			if (un.equals(list.get(i).userNumber))
				return true;
		}
		return false;
	}

	/**
	 * Exact-match search in Str; a null array or a null number counts as not found.
	 */
	private boolean IsAlreadyCheck(String[] Str, String un) {
		if (Str == null || un == null) {
			return false;
		}

		for (int i = 0; i < Str.length; i++) {

			if (un.equals(Str[i]))
				return true;
		}
		return false;
	}

	/**
	 * Orders contacts by contactName with a Collator for Locale.CHINA, fetched anew on every
	 * comparison. Null names are replaced by empty strings on the ContactInfo objects themselves,
	 * so sorting mutates them and places nameless contacts by the empty string.
	 */
	public class Mycomparator implements Comparator {
		@Override
		public int compare(Object arg0, Object arg1) {
			ContactInfo c1 = (ContactInfo) arg0;
			ContactInfo c2 = (ContactInfo) arg1;
			Comparator cmp = Collator.getInstance(java.util.Locale.CHINA);
			if (c1.contactName == null) {
				c1.contactName = "";
			}
			if (c2.contactName == null) {
				c2.contactName = "";
			}
			return cmp.compare(c1.contactName, c2.contactName);
		}
	}

	public void setListner(GetContactListner listener) {
		this.listener = listener;
	}

	/**
	 * Reads a photo in two steps: the contact's PHOTO_ID from the Contacts table, then the PHOTO
	 * blob of the Data row with that _id. Returns null when the contact is not found, has no photo
	 * id or has a null blob.
	 */
	public byte[] getPhoto(String people_id) {
		String photo_id = null;
		String[] projection1 = { ContactsContract.Contacts.PHOTO_ID, };
		String selection1 = ContactsContract.Contacts._ID + "=?";
		Cursor cur1 = act.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				projection1, selection1, new String[] { people_id }, null);
		if (cur1.getCount() > 0) {
			cur1.moveToFirst();
			photo_id = cur1.getString(0);
		}
		cur1.close();
		if (photo_id == null) {
			return null;
		}
		String[] projection = { android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO };
		String selection = ContactsContract.Data._ID + "=?";
		Cursor cur = act.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
				selection, new String[] { photo_id }, null);
		// The Data row for photo_id must exist; if it does not, getBlob on the unpositioned cursor
		// throws.
		cur.moveToFirst();
		byte[] contactIcon = cur.getBlob(0);
		cur.close();
		if (contactIcon == null) {
			return null;
		}
		return contactIcon;
	}

	/**
	 * Writes photo bytes through the android.provider.Contacts.People API, addressing the person
	 * by appending the parsed id to People.CONTENT_URI. Returns false, after printing the stack
	 * trace, when the id is not a number or the write throws.
	 */
	public static boolean setAvatarByContactID(Context context, String _contact_ID,
			byte[] data) {
		try {

			Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
					Long.parseLong(_contact_ID));

			Contacts.People.setPhotoData(context.getContentResolver(), contactPhotoUri, data);
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads a photo through the same People URI and decodes it, giving null when no photo stream
	 * exists or decoding fails. A non-numeric id makes parseLong throw, and that call sits outside
	 * the try.
	 */
	public static Bitmap getAvatarByContactID(Context context, String _contact_ID) {
		Bitmap bitmap = null;

		Uri contactPhotoUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,
				Long.parseLong(_contact_ID));
		InputStream is = Contacts.People.openContactPhotoInputStream(context
				.getContentResolver(), contactPhotoUri);
		if (is != null) {
			try {
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (Exception e) {

				e.printStackTrace();
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Loads an avatar on a new thread and hands it to imageCallback on the calling thread. The
	 * method itself always returns null, and the callback never fires when no avatar is found.
	 */
	public Bitmap loadDrawable(final String contact_id, final ImageCallback imageCallback) {
		// Bound to the thread that calls loadDrawable, which therefore needs a Looper, such as the
		// UI thread; handleMessage runs there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = getAvatarByContactID(act,
						contact_id);
				if (bitmap != null) {
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap);
	}

	/**
	 * Decodes the PHOTO blob of the Data row whose _id is photoId, read through a managed query;
	 * returns null when that row is absent.
	 */
	private Bitmap queryContactBitmap(String photoId) {
		Bitmap photoBitmap = null;
		Cursor photo = act.managedQuery(ContactsContract.Data.CONTENT_URI,
				new String[] {
					ContactsContract.CommonDataKinds.Photo.PHOTO // data15
				},
				ContactsContract.Data._ID + "=?",
				new String[] {
					photoId
				}, null);

		if (photo.moveToFirst()) {
			byte[] photoBlob = photo.getBlob(photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO)); // data15
			photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
		}

		photo.close();

		return photoBitmap;
	}

	/**
	 * Searches structured-name rows whose DATA1 contains uName, or all of them when the trimmed
	 * name is empty. Returns one map per phone number of each match, keyed Data.DISPLAY_NAME and
	 * phone_number. Names without phone rows contribute nothing, and a null uName throws before
	 * the try.
	 */
	public List<HashMap<String, String>> getContactsByName(String uName) {
		long t0 = System.currentTimeMillis();
		List<HashMap<String, String>> t_contacts = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		uName = uName.trim();
		boolean isQueryAll = false;

		if (uName.equals("")) {
			isQueryAll = true;
		}

		String name = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
		String[] nameArgs = null;
		if (!isQueryAll) {
			name += " AND " + ContactsContract.Data.DATA1
					+ " LIKE ?";
			// Example: uName Li becomes the argument %Li%; a % or _ inside uName also acts as a
			// LIKE wildcard.
			nameArgs = new String[] { "%" + uName + "%" };

		}

		Uri uri1 = ContactsContract.Data.CONTENT_URI;

		// Any exception ends the search quietly and returns the maps gathered so far.
		try {
			Cursor cu = act.getContentResolver().query(uri1,
					new String[] { ContactsContract.Data.RAW_CONTACT_ID,
							ContactsContract.Data.DATA1 }, name, nameArgs, sortOrder);

			String phone = ContactsContract.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.RAW_CONTACT_ID + "=?";
			Uri uri = ContactsContract.Data.CONTENT_URI;
			while (cu.moveToNext()) {
				String id = String.valueOf(cu.getInt(0));
				// Runs one phone query per matching name row, keyed by the same raw contact id, so
				// a contact with three numbers yields three maps sharing the name.
				Cursor cn = act.getContentResolver().query(uri,
						new String[] { Phone.NUMBER },
						phone,
						new String[] { id }, sortOrder);
				while (cn.moveToNext()) {
					// id, name, number
					map = new HashMap<String, String>();
					String id1 = cu.getString(0);
					String name1 = cu.getString(1);
					String number = cn.getString(0);
					map.put(ContactsContract.Data.DISPLAY_NAME, name1);
					map.put("phone_number", number);
					t_contacts.add(map);
				}
				cn.close();
			}
			cu.close();
		} catch (Exception e) {

		}

		return t_contacts;

	}

	/**
	 * Formats ActivityManager.MemoryInfo.availMem as a readable size; the full per-contact loader
	 * calls it in each contact's log line.
	 */
	public String getAvailMemory() {// 获取android当前可用内存大小

		ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		return Formatter.formatFileSize(act.getBaseContext(), mi.availMem);// 将获取的内存大小规格化
	}

	/**
	 * Returns every Data row of every contact, sorted by lookup key so that all rows of one
	 * contact lie next to each other; both cursor walkers rely on that adjacency to find where a
	 * contact ends. What data1 holds depends on mimetype, e.g. a number on phone rows and a group
	 * row id on membership rows.
	 */
	private Cursor getContacts0717() {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = {
				"raw_contact_id", "display_name", "lookup", "data15", "data1", "mimetype", "data1"
		};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "lookup";
		return act.managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Groups the rows of getContacts0717 by lookup key into maps with keys NUMBER, PHOTO, NAME, ID
	 * and GROUP, kept in the local list contents.
	 */
	private void populateContactList() {
		Cursor cursor = getContacts0717();

		ArrayList<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		Bitmap bitmap_default = BitmapFactory.decodeResource(act.getResources(), R.drawable.icon);

		String myid = null, mynumber = null, myname = null, mygroup = null;
		Bitmap bmp = bitmap_default;
		Bitmap mybmp = null;

		long t0 = System.currentTimeMillis();
		if (cursor.moveToFirst()) {

			do {

				if (myid == null)
					myid = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
				String name = cursor.getString(cursor.getColumnIndex("display_name"));
				String number = cursor.getString(cursor.getColumnIndex("data1"));
				byte[] photo = cursor.getBlob(cursor.getColumnIndex("data15"));
				String mime = cursor.getString(cursor.getColumnIndex("mimetype"));
				String group = cursor.getString(cursor.getColumnIndex("data1"));
				String lookupkey = cursor.getString(cursor.getColumnIndex("lookup"));
				if ("vnd.android.cursor.item/phone_v2".equals(mime)) {

					mynumber = number;
				} else if ("vnd.android.cursor.item/group_membership".equals(mime)) {
					mygroup = group;
				} else if ("vnd.android.cursor.item/photo".equals(mime)) {
					if (photo != null) {

						bmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
					}
					mybmp = bmp;
				} else if ("vnd.android.cursor.item/name".equals(mime)) {
					myname = name;
				}

				// Looks one row ahead and compares lookup keys; a change marks the end of the
				// current contact and emits its map.
				cursor.moveToNext();
				String lookupkey_new = cursor.getString(cursor.getColumnIndex("lookup"));
				if (!lookupkey_new.equals(lookupkey)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("NUMBER", mynumber);
					map.put("PHOTO", mybmp);
					map.put("NAME", myname);
					map.put("ID", myid);
					map.put("GROUP", mygroup);
					contents.add(map);
					myid = null;
				}

			} while (!cursor.isLast());
		}

		cursor.close();
	}

	/**
	 * Full load used by doInBackground. It walks the lookup-sorted Data cursor once, gathers one
	 * contact's rows in the locals below, and emits a ContactInfo when the next row's lookup key
	 * differs. Example: rows (L1 phone), (L1 name), (L2 name) give L1 after the second row and L2
	 * once the cursor passes its end.
	 */
	private void getLocalContactAll0717() {
		if (Const.contactList.size() == 0) {
			Set ss = Const.mapGroupTITLE_NUMS.keySet();
			Iterator it = ss.iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				Const.mapGroupTITLE_NUMS.put(key, new Integer(0));
			}
			// Per-contact accumulators, all cleared once their contact is emitted.
			String id_contact = null, mynumber = null, myname = null;
			Bitmap mybmp = null;
			Log.d("", "test=1");
			long t0 = System.currentTimeMillis();

			Cursor cursor = getContacts0717();
			Log.d("", "test=2");

			Log.d("", "test=3");

			ArrayList<String> GID = new ArrayList<String>();
			if (cursor.moveToFirst()) {

				do {

					// Breaking here drops the partly collected contact and skips publishing below.
					if (isCancelled())
						break;

					// The id comes from the first row of each contact's run, because it is null
					// again after every emitted contact.
					if (id_contact == null)
						id_contact = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
					String name = cursor.getString(cursor.getColumnIndex("display_name"));
					String number = cursor.getString(cursor.getColumnIndex("data1"));
					byte[] photo = cursor.getBlob(cursor.getColumnIndex("data15"));
					String mime = cursor.getString(cursor.getColumnIndex("mimetype"));
					String group = cursor.getString(cursor.getColumnIndex("data1"));
					String lookupkey = cursor.getString(cursor.getColumnIndex("lookup"));

					// Phone rows overwrite each other, so the number kept is from the last phone
					// row in cursor order, regardless of type and without the Util.isMobileNum
					// check.
					if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
						mynumber = number;

					} else if ("vnd.android.cursor.item/group_membership".equals(mime)) {

						// Membership rows hold the group row id in data1; ids are mapped to titles
						// only when the contact is emitted.
						GID.add(group);

					} else if ("vnd.android.cursor.item/photo".equals(mime)) {
						if (photo != null) {
							mybmp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
						}

					} else if ("vnd.android.cursor.item/name".equals(mime)) {
						myname = name;

					}
					// Advances before the key test; the do-while condition then ends the walk once
					// this step moves past the last row.
					cursor.moveToNext();

					// past the last row the current contact is finished as well
					String lookupkey_new = cursor.isAfterLast() ? null
							: cursor.getString(cursor.getColumnIndex("lookup"));

					if (lookupkey_new == null || !lookupkey_new.equals(lookupkey)) {

						ContactInfo cci = new ContactInfo();

						// The gender stays unknown when mapSex has no entry for the id or holds a
						// non-numeric value; the exception is swallowed on purpose.
						int g = ContactInfo.GENDER_UNKOWN;
						try {
							g = Integer.parseInt(Const.mapSex.get(id_contact).toString());
						} catch (Exception e) {

						}

						cci.setGender(g);
						// The photo moves to this contact and the accumulator is cleared, so it
						// cannot carry into the next contact.
						if (mybmp != null) {
							cci.bitmap = mybmp;
							mybmp = null;
						}

						cci.setID(id_contact);

						cci.contactName = myname;
						if (cci.contactName == null)
							cci.contactName = "";
						cci.userNumber = GetNumber(mynumber);

						cci.isChecked = false;
						cci.setImageResId(R.drawable.btn_gender_unkown);
						// Same counting rule as getLocalContactAll: each membership adds its
						// title, possibly null, to the contact. Each real title, which must
						// already be a key of mapGroupTITLE_NUMS, adds one to that group's count.
						for (int k = 0; k < GID.size(); k++) {

							String _groupid = GID.get(k);
							String g_name = Const.mapGroupID_TITLE.get(_groupid);
							cci.addGroupID(g_name);
							if (g_name != null && !g_name.equals("null")) {

								Integer i = Const.mapGroupTITLE_NUMS.get(g_name);
								Const.mapGroupTITLE_NUMS.put(g_name, (i.intValue() + 1));
							}
						}

						// The contact is appended, so the last index of the list, recorded for its
						// id, stays its own.
						contactList.add(cci);
						ContactListView.mapCIDIndex
								.put(id_contact, contactList.size() - 1);
						id_contact = null;
						mynumber = null;
						myname = null;
						GID = new ArrayList<String>();
					}

				} while (!cursor.isAfterLast());
			}

			// contactList会有顺序问题,因为不是按照contact_id递增
			if (Const.contactList.size() == 0 && !isCancelled()) {
				// Published only when the walk was not cancelled and the shared cache is still
				// empty; from here on contactList and Const.contactList are one object.
				Const.contactList = contactList;
			}
			STATE_GET_ALL_CONTACTS = 2;

			cursor.close();
			// Prunes the groups that ended with no members, as getLocalContactAll does.
			Set ss2 = Const.mapGroupTITLE_NUMS.keySet();
			Iterator i = ss2.iterator();
			while (i.hasNext()) {
				Object o = i.next();
				if (Const.mapGroupTITLE_NUMS.get(o) == 0) {
					Const.group.remove(o.toString());
					Const.group.removeAbbre(o.toString());
				}
			}
			Const.STATE_CONTACT_INIT = 3;

		} else {
			// Cache hit: adopts the shared list without querying, so the later sort reorders the
			// cache itself.
			contactList = Const.contactList;
		}
	}

}
