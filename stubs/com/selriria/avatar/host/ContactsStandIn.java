// Stand-in for the phone's contacts provider (com.android.contacts and the legacy contacts authority), which Robolectric does not bring.
package com.selriria.avatar.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * One SQLite store behind both authorities. Raw contacts, their data rows (name, phone_v2,
 * group_membership, photo) and groups are tables; the app reads data through a view that adds
 * each row's display_name and lookup from its raw contact's name row. content://contacts/people/<id>/photo
 * reads and writes data15 of the photo row of raw contact <id>.
 */
public class ContactsStandIn extends ContentProvider {

	static final String NAME = "vnd.android.cursor.item/name";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";
	static final String PHOTO = "vnd.android.cursor.item/photo";

	private static final int RAW_CONTACTS = 1, DATA = 2, GROUPS = 3, PEOPLE_PHOTO = 4;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
		matcher.addURI("com.android.contacts", "data", DATA);
		matcher.addURI("com.android.contacts", "groups", GROUPS);
		matcher.addURI("contacts", "people/#/photo", PEOPLE_PHOTO);
	}

	private SQLiteOpenHelper helper;

	public static ContactsStandIn register() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts;contacts");
	}

	public static long addGroup(ContentResolver cr, String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("deleted", 0);
		return ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/groups"), v));
	}

	public static long addContact(ContentResolver cr, String name, String mobile, byte[] photo, long... groupIds) {
		long id = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"),
				new ContentValues()));
		addData(cr, id, NAME, name, null);
		if (mobile != null) {
			addData(cr, id, PHONE, mobile, null);
		}
		if (photo != null) {
			addData(cr, id, PHOTO, null, photo);
		}
		for (long g : groupIds) {
			addData(cr, id, MEMBERSHIP, String.valueOf(g), null);
		}
		return id;
	}

	private static void addData(ContentResolver cr, long rawContactId, String mimetype, String data1, byte[] data15) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", rawContactId);
		v.put("mimetype", mimetype);
		v.put("data1", data1);
		if (PHONE.equals(mimetype)) {
			v.put("data2", 2); // Phone.TYPE_MOBILE
		}
		v.put("data15", data15);
		cr.insert(Uri.parse("content://com.android.contacts/data"), v);
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
						+ " deleted INTEGER NOT NULL DEFAULT 0)");
				StringBuilder cols = new StringBuilder();
				for (int i = 1; i <= 14; i++) {
					cols.append(", data").append(i).append(" TEXT");
				}
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL"
						+ cols + ", data15 BLOB)");
				db.execSQL("CREATE VIEW data_view AS SELECT v.*, '0r' || v.raw_contact_id || '-' || ifnull(v.display_name, '')"
						+ " AS lookup FROM (SELECT d.*, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
						+ " AND n.mimetype = '" + NAME + "' ORDER BY n._id LIMIT 1) AS display_name FROM data d) v");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (matcher.match(uri)) {
		case DATA:
			return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
		case GROUPS:
			return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
		case PEOPLE_PHOTO: // Contacts.People.openContactPhotoInputStream asks for column "data"
			return db.rawQuery("SELECT data15 AS data FROM data WHERE raw_contact_id = ? AND mimetype = ?",
					new String[] { uri.getPathSegments().get(1), PHOTO });
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", "_id", values);
			break;
		case DATA:
			id = db.insertOrThrow("data", null, values);
			break;
		case GROUPS:
			id = db.insertOrThrow("groups", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	/** Contacts.People.setPhotoData: "data" holds the new photo bytes, or null to clear the photo. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (matcher.match(uri) != PEOPLE_PHOTO) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		String rawContactId = uri.getPathSegments().get(1);
		ContentValues v = new ContentValues();
		v.put("data15", values.getAsByteArray("data"));
		int n = db.update("data", v, "raw_contact_id = ? AND mimetype = ?", new String[] { rawContactId, PHOTO });
		if (n == 0 && values.getAsByteArray("data") != null) {
			Cursor c = db.rawQuery("SELECT _id FROM raw_contacts WHERE _id = ?", new String[] { rawContactId });
			boolean known = c.moveToFirst();
			c.close();
			if (known) {
				v.put("raw_contact_id", rawContactId);
				v.put("mimetype", PHOTO);
				db.insertOrThrow("data", null, v);
				n = 1;
			}
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting through this stub always throws, unlike the Android contacts provider, which
		// deletes the matching rows and returns their count.
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// This stub gives no MIME type for any URI, unlike the Android contacts provider, which
		// returns the type of each directory and item URI it serves.
		return null;
	}
}
