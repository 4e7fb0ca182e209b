package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and Lorvovik motion files.
 */
class TrjFilter extends SingleTypeFileFilter {

	public TrjFilter() {
		super(Utils.trj);
	}

	public String getDescription() {
		return "Lorvovik files (*.trj)";
	}
}
