package lorvovik;

import util.Utils;

/**
 * File chooser filter: folders and DXF drawing files.
 */
class DxfFilter extends SingleTypeFileFilter {

	public DxfFilter() {
		super(Utils.dxf);
	}

	public String getDescription() {
		return "DXF files (*.dxf)";
	}
}
