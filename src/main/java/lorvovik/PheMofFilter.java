package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and PHOENICS moving object files.
 */
class PheMofFilter extends SingleTypeFileFilter {

	public PheMofFilter() {
		super(Utils.mof);
	}

	public String getDescription() {
		return "PHOENICS moving object files (*.mof)";
	}
}
