/*
 * Accepts non-hidden regular files whose lowercased name ends with an extension in IMAGE, so
 * "Photo.JPG" passes and "notes.txt" fails.
 */
package net.solradex.android.filemanager;

import java.io.File;
import java.io.FileFilter;

public class ImageFilter implements FileFilter {

	private static final String[] IMAGE = { ".png",
			".jpg", ".gif", ".bmp" };
	
	@Override
	public boolean accept(File file) {
		if (file.isHidden() || file.isDirectory()) {
			return false;
		}else if(file.isFile()){
			String fName = file.getName().toLowerCase();
			for (String s : IMAGE) {
				if (fName.endsWith(s)) {
					return true;
				}
			}
		}
		return false;
	}

}
