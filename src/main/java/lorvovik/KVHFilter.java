package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and body model files.
 */
class KVHFilter extends SingleTypeFileFilter {

	public KVHFilter() {
		super(Utils.kvh);
	}

	public String getDescription() {
		return "Body model files (*.kvh)";
	}
}
