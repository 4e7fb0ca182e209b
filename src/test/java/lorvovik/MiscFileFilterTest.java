/*
 * Checks every MiscFileFilter factory against the fixed extension list EXTS: check() runs one
 * filter, and the test calls it once per factory with the extensions that filter should accept.
 * The files checked are only named inside a temporary folder and never created, so acceptance must
 * come from the name alone, while the folders passed in really exist.
 */
package lorvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/**
 * Each filter MiscFileFilter creates accepts folders and exactly the files of its extensions.
 */
public class MiscFileFilterTest {

	/**
	 * Only these extensions are checked; a filter's answer for any other extension is not tested.
	 */
	private static final String[] EXTS = { "avi", "mov", "mpg", "mpeg", "jpg", "jpeg", "gif", "png",
			"bmp", "trj", "bvh", "kvh", "exe", "dat", "mof", "dxf", "txt" };

	private static void check(String name, FileFilter filter, String[] accepted, File dir) {
		List ok = Arrays.asList(accepted);
		assertTrue(name + " accepts folders", filter.accept(dir));
		assertEquals(name + " rejects a file without extension", false, filter.accept(new File(dir, "noext")));
		for (int i = 0; i < EXTS.length; i++) {
			boolean expected = ok.contains(EXTS[i]);
			// Each extension is checked twice: as a.ext in lower case, and as B.c.EXT in upper
			// case. The second form means only the part after the last dot counts, in either case.
			assertEquals(name + " ." + EXTS[i], expected, filter.accept(new File(dir, "a." + EXTS[i])));
			assertEquals(name + " ." + EXTS[i].toUpperCase(), expected,
					filter.accept(new File(dir, "B.c." + EXTS[i].toUpperCase())));
		}
		// An empty description fails the check.
		assertTrue(name + " has a description", filter.getDescription().length() > 0);
	}

	@Test
	public void eachFilterAcceptsItsFilesAndFolders() throws Exception {
		// createTempFile gives a unique path as a file; deleting it and making a folder there
		// reuses that path as a fresh folder.
		File dir = File.createTempFile("filters", "");
		dir.delete();
		dir.mkdir();
		// a folder whose name looks like a file of another type is still a folder
		File dirTxt = new File(dir, "folder.txt");
		dirTxt.mkdir();
		try {
			check("Movie", MiscFileFilter.createMovieFilter(), new String[] { "avi", "mov", "mpg", "mpeg" }, dirTxt);
			check("Mpeg", MiscFileFilter.createMpegFilter(), new String[] { "mpg", "mpeg" }, dir);
			check("SaveMovie", MiscFileFilter.createSaveMovieFilter(), new String[] { "avi", "mov" }, dir);
			check("Image", MiscFileFilter.createImageFilter(), new String[] { "jpg", "jpeg", "gif", "png", "bmp" }, dir);
			check("Trj", MiscFileFilter.createTrjFilter(), new String[] { "trj" }, dir);
			check("BVH", MiscFileFilter.createBVHFilter(), new String[] { "bvh" }, dir);
			check("KVH", MiscFileFilter.createKVHFilter(), new String[] { "kvh" }, dir);
			check("Single bvh", MiscFileFilter.createSingleTypeFileFilter("bvh"), new String[] { "bvh" }, dir);
			check("Single dxf", MiscFileFilter.createSingleTypeFileFilter("dxf"), new String[] { "dxf" }, dirTxt);
			check("Exe", MiscFileFilter.createExeFileFilter(), new String[] { "exe" }, dir);
			check("BgImage", MiscFileFilter.createBgImageFilter(), new String[] { "bmp", "jpg", "jpeg", "png" }, dir);
			check("Avi", MiscFileFilter.createAviFilter(), new String[] { "avi" }, dir);
			check("Dat", MiscFileFilter.createDatFilter(), new String[] { "dat" }, dir);
			check("DVAvi", MiscFileFilter.createDVAviFilter(), new String[] { "avi" }, dir);
			check("UnAvi", MiscFileFilter.createUnAviFilter(), new String[] { "avi" }, dir);
			check("PheBvh", MiscFileFilter.createPheBvhFilter(), new String[] { "bvh" }, dir);
			check("PheMof", MiscFileFilter.createPheMofFilter(), new String[] { "mof" }, dir);
			check("Dxf", MiscFileFilter.createDxfFilter(), new String[] { "dxf" }, dirTxt);
		} finally {
			// The subfolder is deleted before its parent, because File.delete does not remove a
			// folder that still has contents.
			dirTxt.delete();
			dir.delete();
		}
	}
}
