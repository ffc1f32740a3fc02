/*
 * Opens Config and checks its three-row list: the detail of a row starts hidden, its expand button
 * shows that detail and leaves the other rows folded, and an item click on the row folds it again.
 */
package com.selriria.avatar;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J17: the about rows expand and fold. */
public class ConfigTest extends AppRun {

	private static View detail(ListView list, int row) {
		// The rows are laid out again before every read, since the adapter redraws them after each
		// change.
		shadowOf(list).populateItems();
		return list.getChildAt(row).findViewById(R.id.detail);
	}

	@Test
	public void aRowExpandsAndFolds() {
		Config config = Robolectric.buildActivity(Config.class).setup().visible().get();
		ListView list = config.getListView();
		assertEquals(3, list.getCount());
		assertEquals(View.GONE, detail(list, 1).getVisibility());

		touch(list.getChildAt(1).findViewById(R.id.btn_expand_shrink));
		assertEquals(View.VISIBLE, detail(list, 1).getVisibility());
		assertEquals(View.GONE, detail(list, 0).getVisibility());

		shadowOf(list).performItemClick(1);
		assertEquals(View.GONE, detail(list, 1).getVisibility());
	}
}
