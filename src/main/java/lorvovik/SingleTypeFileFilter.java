package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and the files of one extension.
 */
class SingleTypeFileFilter extends FileFilter {
	private String type;

	public SingleTypeFileFilter(String ext) {
		type = ext.toLowerCase();
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		return type.equals(Utils.getExtension(f));
	}

	public String getDescription() {
		return "*." + type;
	}
}
