package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and uncompressed AVI files.
 */
class UnAviFilter extends SingleTypeFileFilter {

	public UnAviFilter() {
		super(Utils.avi);
	}

	public String getDescription() {
		return "Uncompressed AVI files (*.avi)";
	}
}
