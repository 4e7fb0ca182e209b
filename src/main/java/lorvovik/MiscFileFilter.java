/*
 * Static factory methods that each build and return a new Swing FileFilter, one per kind of file a
 * chooser may need to show. Nothing is cached: every call creates a fresh filter, so callers may
 * keep or alter theirs without affecting others.
 */
package lorvovik;

import javax.swing.filechooser.FileFilter;

public class MiscFileFilter {
	public static FileFilter createMovieFilter() { return new MovieFilter(); }
	public static FileFilter createMpegFilter() { return new MPEGFilter(); }
	public static FileFilter createSaveMovieFilter() { return new SaveMovieFilter(); }
	public static FileFilter createImageFilter() { return new ImageFilter(); }
	public static FileFilter createTrjFilter() { return new TrjFilter(); }
	public static FileFilter createBVHFilter() { return new BVHFilter(); }
	public static FileFilter createKVHFilter() { return new KVHFilter(); }
	/**
	 * The only factory that takes an argument; the extension string is passed to the filter
	 * unchanged, e.g. "bvh" for the BVH save chooser.
	 */
	public static FileFilter createSingleTypeFileFilter(String ext) { return new SingleTypeFileFilter(ext); }
	public static FileFilter createExeFileFilter() { return new ExeFileFilter(); }
	public static FileFilter createBgImageFilter() { return new BgImageFilter(); }
	public static FileFilter createAviFilter() { return new AviFilter(); }
	public static FileFilter createDatFilter() { return new DatFilter(); }
	public static FileFilter createDVAviFilter() { return new DVAviFilter(); }
	public static FileFilter createUnAviFilter() { return new UnAviFilter(); }
	public static FileFilter createPheBvhFilter() { return new PheBvhFilter(); }
	public static FileFilter createPheMofFilter() { return new PheMofFilter(); }
	public static FileFilter createDxfFilter() { return new DxfFilter(); }
}
