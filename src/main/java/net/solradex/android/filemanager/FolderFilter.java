/*
 * Accepts only directories that are not hidden, for the folder part of a listing.
 */
package net.solradex.android.filemanager;

import java.io.File;
import java.io.FileFilter;

public class FolderFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isHidden()) {
			return false;
		}
		return file.isDirectory() ? true : false;
	}

}
