/*
 * Accepts folders and files whose extension equals either MPEG extension constant in Utils; a file
 * with no extension (getExtension gives null) is rejected.
 */
package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and MPEG movie files.
 */
class MPEGFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = Utils.getExtension(f);
		if (ext != null) {
			if (ext.equals(Utils.mpg)
					|| ext.equals(Utils.mpeg)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return "MPEG files (*.mpg, *.mpeg)";
	}
}
