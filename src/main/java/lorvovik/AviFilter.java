package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and AVI movie files.
 */
class AviFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = Utils.getExtension(f);
		if (ext != null) {
			if (ext.equals(Utils.avi)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return "AVI files (*.avi)";
	}
}
