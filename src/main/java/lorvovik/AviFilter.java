package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and AVI movie files.
 */
class AviFilter extends SingleTypeFileFilter {

	public AviFilter() {
		super(Utils.avi);
	}

	public String getDescription() {
		return "AVI files (*.avi)";
	}
}
