package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and data files.
 */
class DatFilter extends SingleTypeFileFilter {

	public DatFilter() {
		super(Utils.dat);
	}

	public String getDescription() {
		return "Data files (*.dat)";
	}
}
