/*
 * Opens the start only to give ContactTask a context, then turns each match's display_name and
 * phone_number into a "name number" string. The strings are sorted so the provider's order does
 * not matter.
 */
package com.IxveLio;

import com.selriria.avatar.AppRun;
import com.selriria.avatar.Const;
import com.selriria.avatar.host.ContactsStandIn;
import com.selriria.avatar.host.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** J19: ContactTask.getContactsByName gives the name and number of each contact whose name holds the text. */
public class ContactTaskTest extends AppRun {

	private static List<String> find(String text) {
		List<String> found = new ArrayList<>();
		new ContactTask(Start.launch(), Const.CONTACTS_ALL).getContactsByName(text)
				.forEach(m -> found.add(m.get("display_name") + " " + m.get("phone_number")));
		found.sort(null);
		return found;
	}

	@Test
	public void findsTheContactsWhoseNameHoldsTheText_allForBlankText() {
		assertEquals("[张伟 13800000001]", find("伟").toString());
		// A single space matches every contact, so blank text acts as no filter.
		assertEquals("[刘强 13800000004, 张伟 13800000001, 李娜 13800000003, 王芳 13800000002, 陈静 13800000005]",
				find(" ").toString());
		assertEquals("[]", find("赵").toString());
	}

	@Test
	public void aContactWithoutANumberIsLeftOut() {
		// The contact without a number has a name that holds the text, yet only the contact with a
		// number comes back.
		ContactsStandIn.addContact(resolver, "张三", null, null);
		assertEquals("[张伟 13800000001]", find("张").toString());
	}
}
