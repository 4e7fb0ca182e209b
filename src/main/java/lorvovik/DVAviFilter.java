package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and DV movies in AVI files.
 */
class DVAviFilter extends SingleTypeFileFilter {

	public DVAviFilter() {
		super(Utils.avi);
	}

	public String getDescription() {
		return "DV AVI files (*.avi)";
	}
}
