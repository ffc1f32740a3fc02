/*
 * Stores groups as three parallel lists of names, abbreviations and Long ids, where one index
 * across the lists describes one group. Adds and removes find a position in one list and apply it
 * to the others, so all three must change together to stay aligned.
 */
package com.syvirel.bean;

import java.util.ArrayList;
import java.util.List;

public class Group {
	public List<String> vGroupName;
	public List<String> vGroupNameAbbre;
	public List<Long> vGroupId;

	public Group() {
		this.vGroupName = new ArrayList();
		this.vGroupNameAbbre = new ArrayList();
		this.vGroupId = new ArrayList();
	}

	/**
	 * A name already added is moved to the end of all three lists, with the new id in place of the
	 * one it had.
	 */
	public void addGroup(String name, Long id) {
		if (this.vGroupNameAbbre.contains(name)) {
			this.vGroupNameAbbre.remove(name);
			// indexOf returns an int, so remove(int) drops the id at that position instead of
			// searching for an equal Long.
			this.vGroupId.remove(this.vGroupName.indexOf(name));
			this.vGroupName.remove(name);
		}
		this.vGroupNameAbbre.add(name);
		this.vGroupName.add(name);
		this.vGroupId.add(id);
	}

	public void remove(String name) {
		if (this.vGroupName.contains(name)) {
			int i = this.vGroupName.indexOf(name);
			this.vGroupName.remove(name);
			// The index is taken before the name is removed, since removing shifts the later
			// entries.
			this.vGroupId.remove(i);
		}
		if (this.vGroupNameAbbre.contains(name)) {
			this.vGroupNameAbbre.remove(name);
		}
	}

	public void removeAbbre(String name) {
		if (this.vGroupNameAbbre.contains(name)) {
			int i = this.vGroupNameAbbre.indexOf(name);
			this.vGroupNameAbbre.remove(name);
			// The position found in the abbreviation list is used for the names and ids as well.
			this.vGroupName.remove(i);
			this.vGroupId.remove(i);
		}
	}

	public boolean containsName(String name) {
		return this.vGroupName.contains(name);
	}

	public boolean containsID(String id) {
		// Long.valueOf throws NumberFormatException for text that is not a whole number.
		return this.vGroupId.contains(Long.valueOf(id));
	}

	public String findNameById(Long id) {
		// An absent id gives -1, and get(-1) throws IndexOutOfBoundsException; findIdByName
		// behaves the same way for an absent name.
		int i = this.vGroupId.indexOf(id);
		return this.vGroupName.get(i);
	}

	public Long findIdByName(String name) {
		int i = this.vGroupName.indexOf(name);
		return this.vGroupId.get(i);
	}

	/**
	 * Returns the live list, so changes made by a caller alter this Group.
	 */
	public List getGroupNames() {
		return this.vGroupName;
	}

	public List getGroupNamesAbbre() {
		return this.vGroupNameAbbre;
	}

	public List<String> getNames() {
		return this.vGroupName;
	}

	public List<String> getNamesAbbre() {
		return this.vGroupNameAbbre;
	}

	public List<Long> getIDs() {
		return this.vGroupId;
	}

	public int getSize() {
		return this.vGroupId.size();
	}
}
