package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and programs.
 */
class ExeFileFilter extends SingleTypeFileFilter {

	public ExeFileFilter() {
		super(Utils.exe);
	}

	public String getDescription() {
		return "Programs (*.exe)";
	}
}
