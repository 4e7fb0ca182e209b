/*
 * Reads an uncompressed BMP file fully into memory and decodes it into width × height opaque ARGB
 * pixels, starting from the top row. read must run before the getters return anything meaningful.
 * It handles the 12-byte OS/2 header and larger Windows headers, with 1-, 4- or 8-bit palettes or
 * 24-bit colour. It throws IOException on any other format or on a file shorter than its rows
 * need.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Windows BMP ファイルの読み込み。
 * 24bit とパレット (1, 4, 8bit) の非圧縮 BMP を読み、
 * MemoryImageSource に渡せる ARGB の画素 (上の行から) にする。
 */
public class BMPReader {
	private File file;
	private int width;
	private int height;
	private int[] pix;

	public BMPReader(File f) {
		file = f;
	}

	/**
	 * ファイルを読んで画素に展開する。
	 */
	public void read() throws IOException {
		byte[] b = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while (n < b.length) {
				int r = in.read(b, n, b.length - n);
				if (r < 0)
					break;
				n += r;
			}
		} finally {
			in.close();
		}
		// 26 bytes is the smallest size that covers the OS/2 header fields read below.
		if (b.length < 26 || b[0] != 'B' || b[1] != 'M')
			throw new IOException("not a BMP file: " + file);

		int offBits = int32(b, 10);
		int headerSize = int32(b, 14);
		int bits;
		int compression = 0;
		int clrUsed = 0;
		int palEntry;
		boolean topDown = false;
		if (headerSize == 12) { // OS/2 BITMAPCOREHEADER
			width = int16(b, 18);
			height = int16(b, 20);
			bits = int16(b, 24);
			// OS/2 palette entries are 3 bytes (B, G, R); Windows entries add a fourth, reserved
			// byte.
			palEntry = 3;
		} else {
			width = int32(b, 18);
			height = int32(b, 22);
			bits = int16(b, 28);
			compression = int32(b, 30);
			clrUsed = int32(b, 46);
			palEntry = 4;
		}
		if (height < 0) { // 負の高さは上の行から
			height = -height;
			topDown = true;
		}
		if (compression != 0)
			throw new IOException("compressed BMP is not supported: " + file);
		if (bits != 1 && bits != 4 && bits != 8 && bits != 24)
			throw new IOException(bits + "bit BMP is not supported: " + file);

		// パレット
		int[] palette = null;
		if (bits <= 8) {
			// A clrUsed of 0 means a full 2^bits palette. The array always has 2^bits entries, so
			// any index is valid, and unread entries stay 0.
			int colors = clrUsed > 0 ? clrUsed : 1 << bits;
			palette = new int[1 << bits];
			// The palette follows the 14-byte file header and the info header.
			int p = 14 + headerSize;
			for (int i = 0; i < colors && i < palette.length; i++) {
				palette[i] = rgb(b, p + i * palEntry);
			}
		}

		// Rows are padded to 4 bytes. For example, width 10 at 24 bits gives (240 + 31) / 32 * 4 =
		// 32 bytes, which is 30 pixel bytes plus 2 padding.
		int stride = ((width * bits + 31) / 32) * 4;
		if (offBits + stride * height > b.length)
			throw new IOException("BMP file is too short: " + file);

		pix = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Bottom-up files store the last row first, so output row y comes from stored row
			// height - 1 - y.
			int row = offBits + stride * (topDown ? y : height - 1 - y);
			for (int x = 0; x < width; x++) {
				int c;
				if (bits == 24) {
					c = rgb(b, row + x * 3);
				} else {
					int bitPos = x * bits;
					// Pixels are packed from the high bit. At 4 bits, x = 3 gives bitPos 12, byte
					// 1 and shift 0, which is the low nibble; the mask then drops the neighbour's
					// bits.
					int v = (b[row + bitPos / 8] & 0xff) >> (8 - bits - bitPos % 8);
					c = palette[v & ((1 << bits) - 1)];
				}
				pix[y * width + x] = c;
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 0xAARRGGBB の画素、上の行から。
	 */
	public int[] getPix() {
		return pix;
	}

	// B, G, R の順の3バイトを不透明の ARGB に
	private static int rgb(byte[] b, int p) {
		return 0xff000000 | (b[p + 2] & 0xff) << 16 | (b[p + 1] & 0xff) << 8
				| (b[p] & 0xff);
	}

	private static int int16(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
	}

	private static int int32(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16
				| (b[p + 3] & 0xff) << 24;
	}
}
