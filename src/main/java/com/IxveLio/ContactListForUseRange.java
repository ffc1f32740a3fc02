/*
 * Runs once the contact list has loaded: every contact row in range is ticked and its id queued in
 * need_update_ids, then the topic's icon list is requested, and the inherited apply works from
 * that answer.
 */
package com.IxveLio;

import com.selriria.avatar.ListElement;
import com.selriria.avatar.SpecifyContactForPortrait;
import com.selriria.avatar.SpecifyContactListElement;
import com.selriria.avatar.Util;

/**
 * Applies a topic's portraits to the contacts of one range: "male", "female" or "all", only those
 * without a photo when cb_apply_no_portrait is set. Once the contacts are listed it ticks those in
 * range and starts SpecifyContactForPortrait's apply, which assigns, shows and saves the portraits.
 */
public class ContactListForUseRange extends SpecifyContactForPortrait {

	@Override
	public void onGetContactComplete() {
		super.onGetContactComplete();
		int size = adapter_has_groups.resultList.size();
		for (int i = 0; i < size; i++) {
			ListElement le = adapter_has_groups.resultList.get(i);
			if (!(le instanceof SpecifyContactListElement))
				continue;
			SpecifyContactListElement element = (SpecifyContactListElement) le;
			if (element.isGroup() || !inRange(element.getContactInfo()))
				continue;
			// The contains check keeps each id listed once when the same contact appears in more
			// than one row.
			if (!need_update_ids.contains(element.getContactID()))
				need_update_ids.add(element.getContactID());
			element.setSelected(true);
		}
		// With no contact in range the apply ends in its "no portrait to update" tip.
		startGetData(Util.getUrlAllIconByTopicID(topic_id), "GET");
	}

	/**
	 * A null useRange, or any value other than the three strings, answers false, so no contact is
	 * ticked.
	 */
	private boolean inRange(ContactInfo ci) {
		if (cb_apply_no_portrait && ci.bitmap != null)
			return false;
		if ("male".equals(useRange))
			return ci.getGender() == ContactInfo.GENDER_MALE;
		if ("female".equals(useRange))
			return ci.getGender() == ContactInfo.GENDER_FEMALE;
		return "all".equals(useRange);
	}
}
