/*
 * Fills the external storage card with two pictures, a folder holding a third, a hidden folder and
 * a text file before each test. The test opens the picker with the contact list's pick intent and
 * checks the listing keeps only folders and pictures, folders first. It also checks that going in
 * and back up relists the card, that each row shows its item's thumbnail, and that apply returns a
 * 90 by 90 JPEG of the chosen picture.
 */
package net.solradex.android.filemanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.IxveLio.ContactListView;
import com.selriria.avatar.AppRun;
import com.selriria.avatar.R;
import com.selriria.avatar.host.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the local picture picker over the phone's card, which the start mounts. */
public class FileListActivityTest extends AppRun {

	@Before
	public void putPictures() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		new File(card, "old").mkdirs();
		// A dot folder, which the expected listing leaves out.
		new File(card, ".hidden").mkdirs();
		write(new File(card, "a.jpg"), Bitmap.CompressFormat.JPEG, Color.RED);
		write(new File(card, "b.png"), Bitmap.CompressFormat.PNG, Color.GREEN);
		write(new File(card, "old/c.jpg"), Bitmap.CompressFormat.JPEG, Color.BLUE);
		// An empty non-picture file, also absent from the expected listing.
		new FileOutputStream(new File(card, "notes.txt")).close();
	}

	private static void write(File f, Bitmap.CompressFormat format, int color) throws Exception {
		// The source is 400 by 300 and not square, so a 90 by 90 result shows the picker resized
		// it.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(format, 90, out);
		}
	}

	/** The rows as the list holds them, "+thumb" after a picture whose thumbnail has loaded. */
	private static String listed(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			FileItem item = (FileItem) list.getItemAtPosition(i);
			names.add(item.getName() + (item.getIsImage() && item.getImage() != null ? "+thumb" : ""));
		}
		return String.join(", ", names);
	}

	/** Taps the row of that name and waits until the listing it opens is complete. */
	private static void open(ListView list, String name, String listing) throws Exception {
		// Matches rows by name; a missing row fails the test with AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((FileItem) list.getItemAtPosition(i)).getName())) {
				shadowOf(list).performItemClick(i);
				// The whole listing is compared, so the wait also lasts until every thumbnail has
				// loaded.
				waitFor(listing, () -> listed(list).equals(listing));
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void listsFoldersAndPicturesWithThumbnails_goesInAndUp_applyReturnsTheJpeg() throws Exception {
		// started with the intent the contact list's "local picture" asks for
		FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, new ContactListView().getPhotoPickIntent())
				.setup().get();
		ListView list = picker.findViewById(R.id.fileList);
		// Folders come before pictures; .hidden and notes.txt are not listed.
		String card = "old, a.jpg+thumb, b.png+thumb";
		waitFor("the card", () -> listed(list).equals(card));
		// Inside a folder the first row is the "back to parent" entry, which open() then taps to
		// go back.
		open(list, "old", "返回上级目录, c.jpg+thumb");
		open(list, "返回上级目录", card);
		// Makes the list create its row views so getChildAt returns real rows.
		shadowOf(list).populateItems();
		ImageView thumb = list.getChildAt(1).findViewById(R.id.image);
		// The row must show the exact bitmap its item holds.
		assertSame(((FileItem) list.getItemAtPosition(1)).getImage(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());
		// Row 0 is the folder "old", whose apply button is hidden.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_apply).getVisibility());

		touch(list.getChildAt(1).findViewById(R.id.btn_apply));
		assertEquals(true, picker.isFinishing());
		// Code 11 marks a local picture, where the server selectors return 10.
		assertEquals(11, shadowOf(picker).getResultCode());
		byte[] jpeg = shadowOf(picker).getResultIntent().getByteArrayExtra("avartar");
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
		Bitmap portrait = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(90, portrait.getWidth());
		assertEquals(90, portrait.getHeight());
		// Red is a.jpg's colour, so the applied row 1 is the one returned.
		assertTrue(showsColor(portrait, Color.RED));
	}
}
