package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and the movie types a movie is saved as (avi, mov).
 */
class SaveMovieFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = Utils.getExtension(f);
		if (ext != null) {
			if (ext.equals(Utils.avi)
					|| ext.equals(Utils.mov)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return "Movie files (*.avi, *.mov)";
	}
}
