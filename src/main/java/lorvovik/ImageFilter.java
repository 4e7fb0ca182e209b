/*
 * Accepts folders and files whose extension, as Utils.getExtension returns it, equals one of five
 * image extension constants; every other file, including one with no extension, is rejected.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and image files.
 */
class ImageFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = Utils.getExtension(f);
		if (ext != null) {
			if (ext.equals(Utils.jpg)
					|| ext.equals(Utils.jpeg)
					|| ext.equals(Utils.gif)
					|| ext.equals(Utils.png)
					|| ext.equals(Utils.bmp)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return "Image files (*.jpg, *.jpeg, *.gif, *.png, *.bmp)";
	}
}
