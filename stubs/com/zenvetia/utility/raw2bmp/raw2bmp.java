package com.zenvetia.utility.raw2bmp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the pen maker's native raw-to-BMP decoder (raw2bmp, JNI), which can't be had: a
 * working replacement for the raw format of the stand-in pen (com.bralavia.libble.
 * BluetoothLeDataConnectActive in stubs/), and a real BMP rotator/mirror.
 *
 * Raw format of the stand-in pen (mode 2), as read from the pen's memory:
 *   bytes 0-1  samples per line (sensor pixels), unsigned 16-bit big-endian
 *   bytes 2-3  number of lines, unsigned 16-bit big-endian
 *   then lines * samples bytes of 8-bit grey (0 black .. 255 white), first line first.
 * Each line is one sensor reading across the text line as the pen moves along it, so the image
 * decoded line by line is the page turned 90 degrees clockwise (PP_RotateBitmap(270) turns it
 * back).
 *
 * BMPs written: 24-bit, bottom-up, no compression, resolution set from the dpi. The rotate and
 * mirror take any uncompressed 8/24/32-bit BMP and keep its depth and palette.
 */
public class raw2bmp {

	/** Decodes the raw file into a BMP file. Returns 0 on success, -1 for another mode, -2 for a bad raw file, -3 when writing fails. */
	public static int RawDecode(int mode, int dpi, byte[] rawPath, byte[] bmpPath) {
		if (mode != 2) {
			return -1;
		}
		byte[] raw;
		try {
			raw = Files.readAllBytes(new File(new String(rawPath)).toPath());
		} catch (IOException e) {
			return -2;
		}
		if (raw.length < 4) {
			return -2;
		}
		int width = ((raw[0] & 0xff) << 8) | (raw[1] & 0xff);
		int height = ((raw[2] & 0xff) << 8) | (raw[3] & 0xff);
		if (width == 0 || height == 0 || raw.length != 4 + width * height) {
			return -2;
		}
		int ppm = (int) Math.round(dpi / 0.0254);
		byte[] pixels = new byte[width * height * 3];
		for (int i = 0; i < width * height; i++) {
			pixels[i * 3] = pixels[i * 3 + 1] = pixels[i * 3 + 2] = raw[4 + i];
		}
		byte[] bmp = writeBmp(width, height, 24, ppm, ppm, new byte[0], pixels);
		try (FileOutputStream out = new FileOutputStream(new String(bmpPath))) {
			out.write(bmp);
		} catch (IOException e) {
			return -3;
		}
		return 0;
	}

	/** Turns the BMP clockwise by 90, 180 or 270 degrees; returns the input for other angles or a BMP it can't read. */
	public static byte[] PP_RotateBitmap(int degrees, byte[] bmp) {
		Bmp in = Bmp.read(bmp);
		if (in == null || (degrees != 90 && degrees != 180 && degrees != 270)) {
			return bmp;
		}
		boolean swap = degrees != 180;
		int w = swap ? in.height : in.width;
		int h = swap ? in.width : in.height;
		byte[] out = new byte[w * h * in.bytes];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx, sy;
				if (degrees == 90) {
					sx = y;
					sy = in.height - 1 - x;
				} else if (degrees == 270) {
					sx = in.width - 1 - y;
					sy = x;
				} else {
					sx = in.width - 1 - x;
					sy = in.height - 1 - y;
				}
				System.arraycopy(in.pixels, (sy * in.width + sx) * in.bytes, out, (y * w + x) * in.bytes, in.bytes);
			}
		}
		return writeBmp(w, h, in.bytes * 8, swap ? in.yppm : in.xppm, swap ? in.xppm : in.yppm, in.palette, out);
	}

	/** Mode 1 mirrors left to right, any other mode top to bottom; returns the input for a BMP it can't read. */
	public static byte[] PP_MirrorBitmap(byte[] bmp, int mode) {
		Bmp in = Bmp.read(bmp);
		if (in == null) {
			return bmp;
		}
		byte[] out = new byte[in.pixels.length];
		for (int y = 0; y < in.height; y++) {
			for (int x = 0; x < in.width; x++) {
				int sx = mode == 1 ? in.width - 1 - x : x;
				int sy = mode == 1 ? y : in.height - 1 - y;
				System.arraycopy(in.pixels, (sy * in.width + sx) * in.bytes, out, (y * in.width + x) * in.bytes, in.bytes);
			}
		}
		return writeBmp(in.width, in.height, in.bytes * 8, in.xppm, in.yppm, in.palette, out);
	}

	/** Writes a bottom-up BMP from top-down pixel rows. */
	private static byte[] writeBmp(int width, int height, int bpp, int xppm, int yppm, byte[] palette, byte[] pixels) {
		int bytes = bpp / 8;
		int stride = (width * bytes + 3) & ~3;
		int offset = 14 + 40 + palette.length;
		byte[] bmp = new byte[offset + stride * height];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, offset);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, width);
		putInt(bmp, 22, height);
		bmp[26] = 1;
		bmp[28] = (byte) bpp;
		putInt(bmp, 34, stride * height);
		putInt(bmp, 38, xppm);
		putInt(bmp, 42, yppm);
		putInt(bmp, 46, palette.length / 4);
		System.arraycopy(palette, 0, bmp, 54, palette.length);
		for (int y = 0; y < height; y++) {
			System.arraycopy(pixels, y * width * bytes, bmp, offset + (height - 1 - y) * stride, width * bytes);
		}
		return bmp;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	private static int getInt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	/** An uncompressed BMP held as top-down pixel rows without padding. */
	private static class Bmp {
		int width, height, bytes, xppm, yppm;
		byte[] palette, pixels;

		static Bmp read(byte[] b) {
			if (b == null || b.length < 54 || b[0] != 'B' || b[1] != 'M') {
				return null;
			}
			Bmp bmp = new Bmp();
			int offset = getInt(b, 10);
			int headerSize = getInt(b, 14);
			bmp.width = getInt(b, 18);
			int h = getInt(b, 22);
			int bpp = (b[28] & 0xff) | (b[29] & 0xff) << 8;
			int compression = getInt(b, 30);
			bmp.xppm = getInt(b, 38);
			bmp.yppm = getInt(b, 42);
			if ((bpp != 8 && bpp != 24 && bpp != 32) || compression != 0 || bmp.width <= 0 || h == 0) {
				return null;
			}
			bmp.bytes = bpp / 8;
			bmp.height = Math.abs(h);
			int stride = (bmp.width * bmp.bytes + 3) & ~3;
			if (offset < 14 + headerSize || offset + stride * bmp.height > b.length) {
				return null;
			}
			bmp.palette = new byte[offset - 14 - headerSize];
			System.arraycopy(b, 14 + headerSize, bmp.palette, 0, bmp.palette.length);
			bmp.pixels = new byte[bmp.width * bmp.height * bmp.bytes];
			for (int y = 0; y < bmp.height; y++) {
				int row = h > 0 ? bmp.height - 1 - y : y;
				System.arraycopy(b, offset + row * stride, bmp.pixels, y * bmp.width * bmp.bytes, bmp.width * bmp.bytes);
			}
			return bmp;
		}
	}
}
