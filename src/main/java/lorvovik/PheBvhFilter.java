package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and BVH files for PHOENICS.
 */
class PheBvhFilter extends SingleTypeFileFilter {

	public PheBvhFilter() {
		super(Utils.bvh);
	}

	public String getDescription() {
		return "PHOENICS BVH files (*.bvh)";
	}
}
