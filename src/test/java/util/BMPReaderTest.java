package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * BMP files written here byte by byte read back as ARGB pixels, rows top down.
 */
public class BMPReaderTest {

	/**
	 * Little endian, low byte first. ByteArrayOutputStream.write keeps only the low 8 bits of v.
	 */
	private static void int16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		int16(o, v);
		int16(o, v >> 16);
	}

	// BITMAPFILEHEADER + BITMAPINFOHEADER, palette as B,G,R,0, then the rows as given
	private static BMPReader read(int w, int h, int bits, int[] palette, int[] rows) throws Exception {
		// Pixel data starts after the 14-byte file header, the 40-byte info header and 4 bytes per
		// palette entry. For example, 3 colours give 14 + 40 + 12 = 66.
		int off = 14 + 40 + palette.length * 4;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write('B');
		o.write('M');
		// Total file size.
		int32(o, off + rows.length);
		int32(o, 0);
		int32(o, off);
		int32(o, 40);
		int32(o, w);
		int32(o, h);
		int16(o, 1);
		int16(o, bits);
		int32(o, 0); // BI_RGB
		int32(o, rows.length);
		// Pixels per metre, horizontal and vertical: 2835 is about 72 dpi.
		int32(o, 2835);
		int32(o, 2835);
		// Colours used equals the palette length, and is 0 for 24 bit.
		int32(o, palette.length);
		int32(o, 0);
		for (int i = 0; i < palette.length; i++) {
			o.write(palette[i]);
			o.write(palette[i] >> 8);
			o.write(palette[i] >> 16);
			o.write(0);
		}
		for (int i = 0; i < rows.length; i++) {
			o.write(rows[i]);
		}
		File f = File.createTempFile("bmpreader", ".bmp");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(o.toByteArray());
		out.close();
		BMPReader reader = new BMPReader(f);
		reader.read();
		// The reader has already read the file, so it can be removed here.
		f.delete();
		return reader;
	}

	@Test
	public void reads24BitAndPaletteFiles() throws Exception {
		// 24 bit, 3 x 2, stored bottom row first, each row padded to 12 bytes (B,G,R)
		BMPReader r = read(3, 2, 24, new int[0], new int[] {
				0xff, 0xff, 0xff, 0x00, 0x00, 0x00, 0x56, 0x34, 0x12, 0, 0, 0, // bottom: white, black, #123456
				0x00, 0x00, 0xff, 0x00, 0xff, 0x00, 0xff, 0x00, 0x00, 0, 0, 0 }); // top: red, green, blue
		assertEquals(3, r.getWidth());
		assertEquals(2, r.getHeight());
		// getPix is top row first with alpha 0xff: red, green, blue, then white, black, #123456.
		assertArrayEquals(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff123456 },
				r.getPix());

		// 8 bit palette of 3 colours, 3 x 2, bottom row first, rows padded to 4 bytes
		r = read(3, 2, 8, new int[] { 0x102030, 0xffff00, 0x800080 }, new int[] {
				2, 2, 1, 0, // bottom
				1, 0, 2, 0 }); // top
		// Each 3-byte row is padded to 4 bytes.
		assertEquals(3, r.getWidth());
		assertEquals(2, r.getHeight());
		assertArrayEquals(new int[] { 0xffffff00, 0xff102030, 0xff800080, 0xff800080, 0xff800080, 0xffffff00 },
				r.getPix());
	}

	@Test
	public void readsFourBitTopDownFile() throws Exception {
		// 4 bit, 3 x 2, negative height = top row first, two pixels a byte, high nibble first
		BMPReader r = read(3, -2, 4, new int[] { 0x000000, 0x0000ff, 0xffffff }, new int[] {
				0x12, 0x00, 0, 0, // top: 1, 2, 0
				0x21, 0x10, 0, 0 }); // bottom: 2, 1, 1
		// The height comes back positive although the header holds -2.
		assertEquals(2, r.getHeight());
		assertArrayEquals(new int[] { 0xff0000ff, 0xffffffff, 0xff000000, 0xffffffff, 0xff0000ff, 0xff0000ff },
				r.getPix());
	}
}
