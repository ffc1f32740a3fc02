/*
 * Holds one portrait entry: a title, icon and image URLs, the matching Drawables, an id with a
 * parent id, and an updated flag. Every member is a plain getter or setter with no checks, and
 * each field starts null except the flag.
 */
package com.syvirel.bean;

import android.graphics.drawable.Drawable;

/**
 * 头像图片实体
 */
public class PortraitBean {

	private String tilte;
	private String urlIcon;
	private String urlImage;
	/**
	 * The Drawables are held as given; nothing here loads them from the URLs.
	 */
	private Drawable icon;
	private Drawable image;
	/**
	 * Starts false and changes only through setUpdated.
	 */
	private boolean isUpdated = false;

	private String id;
	private String parentid;

	public void setUpdated(boolean update) {
		this.isUpdated = update;
	}

	public boolean getUpdated() {
		return this.isUpdated;
	}

	public void setTitle(String title) {
		tilte = title;
	}

	public void setUrlIcon(String urlIcon) {
		this.urlIcon = urlIcon;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;

	}

	public void setImage(Drawable image) {
		this.image = image;
	}

	public String getTitle() {
		return tilte;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getImage() {
		return image;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setParentID(String parentid) {
		this.parentid = parentid;
	}

	public String getParentID() {
		return parentid;
	}

}
