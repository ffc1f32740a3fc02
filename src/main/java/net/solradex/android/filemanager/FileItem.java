/*
 * Holds one file-list row's data behind plain getters and setters, storing values as given.
 * isImage and hasThumb start false and image starts null until set.
 */
package net.solradex.android.filemanager;

import android.graphics.Bitmap;

/**
 * One row of the file list: its name, path, type (0 image, 1 folder, 2 parent entry) and the
 * icon or thumbnail it shows.
 */
public class FileItem {

	private String name;
	private String path;
	/**
	 * Going by the type codes in the class comment, fileType starts at 0, so an item whose type is
	 * never set counts as an image.
	 */
	private int fileType;
	private boolean isImage = false;
	private Bitmap image;
	private boolean hasThumb = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public boolean getIsImage() {
		return isImage;
	}

	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setHasThumb(boolean hasThumb) {
		this.hasThumb = hasThumb;
	}
}
