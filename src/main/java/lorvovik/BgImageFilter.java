package lorvovik;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.Utils;

/**
 * File chooser filter: folders and background images BodyManagerFrame can show (bmp through BMPReader, jpg and png through the Toolkit).
 */
class BgImageFilter extends FileFilter {

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String ext = Utils.getExtension(f);
		if (ext != null) {
			if (ext.equals(Utils.bmp)
					|| ext.equals(Utils.jpg)
					|| ext.equals(Utils.jpeg)
					|| ext.equals(Utils.png)) {
				return true;
			}
		}
		return false;
	}

	public String getDescription() {
		return "Image files (*.bmp, *.jpg, *.jpeg, *.png)";
	}
}
