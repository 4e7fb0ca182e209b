package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and BVH motion files.
 */
class BVHFilter extends SingleTypeFileFilter {

	public BVHFilter() {
		super(Utils.bvh);
	}

	public String getDescription() {
		return "BVH files (*.bvh)";
	}
}
