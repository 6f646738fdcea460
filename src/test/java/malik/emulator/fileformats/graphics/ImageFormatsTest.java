/*
 * Round-trips images between ImageIO and the emulator's PNG and JPEG codecs. Test images are
 * filled with seeded random samples for a given colour model and written by ImageIO. They are then
 * fed to each decoder with the format signature already consumed, and expected() turns the same
 * raster into the ARGB values a decoder must return. PNG cases span every colour type and depth,
 * plain and Adam7-interlaced, short reads, inserted chunks and damaged files. The encoder is
 * checked by reading its output back through ImageIO and both PNG decoders. JPEG output is lossy,
 * so it is compared with ImageIO's own decoding by mean channel difference.
 */
package malik.emulator.fileformats.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.CRC32;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.Test;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.graphics.jpeg.JPEGDecoder;
import malik.emulator.fileformats.graphics.png.PNGEncoder;

public class ImageFormatsTest {
	/** Both PNG decoders, as the callers create them. */
	private static ImageDecoder[] pngDecoders() {
		// Each call makes new decoders, so a test loop never reuses one across images.
		return new ImageDecoder[] { new malik.emulator.fileformats.graphics.png.PNGDecoder(), new malik.emulator.fileformats.graphics.pnglib.PNGDecoder() };
	}

	private static byte[] write(BufferedImage image, String format, boolean progressive) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// MODE_DEFAULT turns on Adam7 interlacing for PNG and progressive scans for JPEG;
		// MODE_DISABLED writes plain data.
		param.setProgressiveMode(progressive ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		// Closing flushes the cached stream into out before its bytes are taken.
		stream.close();
		return out.toByteArray();
	}

	/** Loads data the way the callers do: the signature (8 bytes for PNG, 2 for JPEG) is already read. */
	private static int[] decode(ImageDecoder decoder, byte[] data, int signature, InputStream... wrapped) throws IOException {
		// Starts past the signature bytes, for example at offset 8 for PNG.
		InputStream in = new ByteArrayInputStream(data, signature, data.length - signature);
		// Any argument at all, even a single null, selects the one-byte wrapper; only the argument
		// count is looked at.
		decoder.loadFromInputStream(wrapped.length > 0 ? new OneByteAtATime(in) : in);
		return decoder.getPixels();
	}

	private static BufferedImage image(ColorModel model, int width, int height) {
		WritableRaster raster = model.createCompatibleWritableRaster(width, height);
		// Seeded from the size so every run draws the same samples; 13 by 11, for example, gives
		// seed 414.
		Random random = new Random(width * 31 + height);
		int[] samples = new int[raster.getNumBands()];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				for (int b = 0; b < samples.length; b++) {
					// An indexed raster has one band holding a palette index below the map size.
					// Other models get any value of the band's bit width, for example 0 to 65535
					// for 16 bits.
					samples[b] = random.nextInt(model instanceof IndexColorModel ? ((IndexColorModel) model).getMapSize() : 1 << model.getComponentSize(b));
				}
				raster.setPixel(x, y, samples);
			}
		}
		return new BufferedImage(model, raster, false, null);
	}

	/** ARGB of each pixel: palette entries, or the high 8 bits of each sample. */
	private static int[] expected(BufferedImage image) {
		WritableRaster raster = image.getRaster();
		ColorModel model = image.getColorModel();
		// shift takes 16-bit samples down to their high byte and leaves 8-bit ones alone.
		int w = image.getWidth(), bands = raster.getNumBands(), shift = model.getComponentSize(0) - 8;
		int[] result = new int[w * image.getHeight()];
		int[] s = new int[bands];
		for (int i = 0; i < result.length; i++) {
			raster.getPixel(i % w, i / w, s);
			if (model instanceof IndexColorModel) {
				// Indexed pixels take their colour and alpha straight from the palette.
				result[i] = model.getRGB(s[0]);
				continue;
			}
			for (int b = 0; b < bands; b++) {
				s[b] >>= shift;
			}
			// One band is grey and two are grey plus alpha; with three or four bands the pixel is
			// RGB, with alpha last when present. A 16-bit grey sample 0xABCD becomes 0xAB, giving
			// 0xFFABABAB.
			boolean grey = bands <= 2;
			int alpha = model.hasAlpha() ? s[bands - 1] : 255;
			result[i] = alpha << 24 | s[0] << 16 | s[grey ? 0 : 1] << 8 | s[grey ? 0 : 2];
		}
		return result;
	}

	private static ColorModel components(int colorSpace, boolean alpha, int dataType) {
		// Alpha is not premultiplied, and the model is translucent only when alpha is present.
		return new ComponentColorModel(ColorSpace.getInstance(colorSpace), alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
	}

	private static IndexColorModel palette(int bits, boolean grey) {
		int n = 1 << bits;
		byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
		for (int i = 0; i < n; i++) {
			// Spreads the values evenly from 0 to 255, for example 0, 85, 170 and 255 for 2 bits.
			int v = i * 255 / (n - 1);
			r[i] = (byte) v;
			g[i] = (byte) (grey ? v : 255 - v);
			b[i] = (byte) (grey ? v : i * 37);
			// Grey palettes stay opaque. Colour palettes give every third entry, starting at index
			// 0, a lower alpha of i * 5, so they need transparency data.
			a[i] = (byte) (grey || i % 3 != 0 ? 255 : i * 5);
		}
		return new IndexColorModel(bits, n, r, g, b, a);
	}

	/** Every colour type and depth PNG allows, with the IHDR colour type and depth they must come out as. */
	private static Object[][] pngCases() {
		// Each row holds a colour model, the expected IHDR colour type and the expected bit depth.
		// The opaque grey palettes must come out as greyscale type 0, not palette type 3.
		return new Object[][] {
			{ palette(1, true), 0, 1 }, { palette(2, true), 0, 2 }, { palette(4, true), 0, 4 },
			{ components(ColorSpace.CS_GRAY, false, DataBuffer.TYPE_BYTE), 0, 8 },
			{ components(ColorSpace.CS_GRAY, false, DataBuffer.TYPE_USHORT), 0, 16 },
			{ palette(1, false), 3, 1 }, { palette(2, false), 3, 2 }, { palette(4, false), 3, 4 }, { palette(8, false), 3, 8 },
			{ components(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_BYTE), 2, 8 },
			{ components(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_USHORT), 2, 16 },
			{ components(ColorSpace.CS_GRAY, true, DataBuffer.TYPE_BYTE), 4, 8 },
			{ components(ColorSpace.CS_GRAY, true, DataBuffer.TYPE_USHORT), 4, 16 },
			{ components(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_BYTE), 6, 8 },
			{ components(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_USHORT), 6, 16 },
		};
	}

	@Test
	public void pngDecodersReadEveryColourTypeAndDepthPlainAndInterlaced() throws IOException {
		for (Object[] c : pngCases()) {
			for (boolean interlaced : new boolean[] { false, true }) {
				// Sizes of 4 pixels or less leave some Adam7 passes empty.
				for (int[] size : new int[][] { { 13, 11 }, { 1, 1 }, { 3, 2 }, { 4, 9 } }) {
					BufferedImage image = image((ColorModel) c[0], size[0], size[1]);
					byte[] png = write(image, "png", interlaced);
					String what = "type " + c[1] + ", depth " + c[2] + ", " + size[0] + "x" + size[1] + (interlaced ? " interlaced" : "");
					// IHDR data starts at byte 16, after the 8-byte signature and the chunk length
					// and type. Width and height take 8 bytes, so the depth is byte 24 and the
					// colour type byte 25.
					assertEquals(what, c[1], (int) png[25]);
					assertEquals(what, c[2], (int) png[24]);
					for (ImageDecoder decoder : pngDecoders()) {
						assertArrayEquals(what + " " + decoder.getClass().getName(), expected(image), decode(decoder, png, 8));
						assertEquals(size[0], decoder.getWidth());
						assertEquals(size[1], decoder.getHeight());
						// Both PNG decoders report alpha support for every colour type, opaque
						// ones included.
						assertTrue(decoder.isAlphaSupported());
					}
				}
			}
		}
	}

	/** Returns at most one byte per read or skip call, as some JAR streams do with large reads. */
	private static final class OneByteAtATime extends FilterInputStream {
		OneByteAtATime(InputStream in) {
			super(in);
		}

		/**
		 * Also limits read(byte[]), which FilterInputStream sends through this method; the
		 * single-byte read() is left untouched.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, 1));
		}

		public long skip(long n) throws IOException {
			// Skipping at most 1 byte forces a caller to loop until a whole chunk is skipped.
			return super.skip(Math.min(n, 1));
		}
	}

	@Test
	public void pngDecodersTakeShortReads() throws IOException {
		BufferedImage image = image(components(ColorSpace.CS_sRGB, true, DataBuffer.TYPE_BYTE), 40, 30);
		// An unknown chunk is skipped.
		byte[] png = insertAfterHeader(write(image, "png", false), "tEXt", "Comment\0short reads".getBytes());
		for (ImageDecoder decoder : pngDecoders()) {
			// The cast makes a one-element array holding null, which only switches on the wrapper;
			// a bare null would pass a null array.
			assertArrayEquals(expected(image), decode(decoder, png, 8, (InputStream) null));
		}
	}

	/**
	 * Splices a chunk in right after IHDR, which ends at byte 33: 8 signature bytes plus 4 length,
	 * 4 type, 13 data and 4 CRC bytes.
	 */
	private static byte[] insertAfterHeader(byte[] png, String type, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(png, 0, 33);
		byte[] chunk = new byte[8 + data.length];
		// The chunk length is big-endian and counts only the data.
		chunk[0] = (byte) (data.length >> 24);
		chunk[1] = (byte) (data.length >> 16);
		chunk[2] = (byte) (data.length >> 8);
		chunk[3] = (byte) data.length;
		System.arraycopy(type.getBytes(), 0, chunk, 4, 4);
		System.arraycopy(data, 0, chunk, 8, data.length);
		CRC32 crc = new CRC32();
		// The CRC covers the type and the data but not the length, hence the start at offset 4.
		crc.update(chunk, 4, chunk.length - 4);
		out.write(chunk, 0, chunk.length);
		// The low 32 bits of the CRC, written big-endian after the data.
		int sum = (int) crc.getValue();
		out.write(new byte[] { (byte) (sum >> 24), (byte) (sum >> 16), (byte) (sum >> 8), (byte) sum }, 0, 4);
		out.write(png, 33, png.length - 33);
		return out.toByteArray();
	}

	@Test
	public void pngChunkRules() throws IOException {
		BufferedImage rgb = image(components(ColorSpace.CS_sRGB, false, DataBuffer.TYPE_BYTE), 5, 5);
		byte[] png = write(rgb, "png", false);
		// A suggested palette in a truecolour image is allowed and changes nothing.
		byte[] withPalette = insertAfterHeader(png, "PLTE", new byte[] { 1, 2, 3, 4, 5, 6 });
		// gAMA 1.0 brightens: 255 * (v / 255) ^ (1 / 2.2).
		byte[] withGamma = insertAfterHeader(png, "gAMA", new byte[] { 0, 1, (byte) 0x86, (byte) 0xA0 });
		// Red of the first pixel, which the gamma check is worked on; 64, for example, would
		// become round(255 * (64/255)^(1/2.2)) = 136. The gAMA bytes 00 01 86 A0 make 100000,
		// PNG's unit for a gamma of 1.0.
		int v = expected(rgb)[0] >> 16 & 255;
		for (ImageDecoder decoder : pngDecoders()) {
			assertArrayEquals(expected(rgb), decode(decoder, withPalette, 8));
			assertEquals((int) Math.round(255.0 * Math.pow(v / 255.0, 1 / 2.2)), decode(decoder, withGamma, 8)[0] >> 16 & 255);
		}
		// A palette in a greyscale image is not.
		byte[] grey = insertAfterHeader(write(image(components(ColorSpace.CS_GRAY, false, DataBuffer.TYPE_BYTE), 5, 5), "png", false), "PLTE", new byte[3]);
		// Only the first PNG decoder is held to this rule.
		assertInvalid(new malik.emulator.fileformats.graphics.png.PNGDecoder(), grey, 8);
	}

	private static void assertInvalid(ImageDecoder decoder, byte[] data, int signature) throws IOException {
		try {
			decode(decoder, data, signature);
			fail("accepted");
		} catch (InvalidDataFormatException e) {
			// expected
		}
	}

	@Test
	public void pngErrors() throws IOException {
		byte[] png = write(image(palette(8, false), 20, 20), "png", false);
		// Dropping 20 bytes removes the 12-byte IEND chunk and 8 bytes before it.
		byte[] truncated = new byte[png.length - 20];
		System.arraycopy(png, 0, truncated, 0, truncated.length);
		// ISO-8859-1 maps each byte to one char, so the index found is also a byte offset.
		int idat = new String(png, "ISO-8859-1").indexOf("IDAT");
		byte[] corrupt = png.clone();
		// Offset 6 from the type is the third data byte, past the two-byte zlib header. Flipping
		// its bits breaks the chunk CRC.
		corrupt[idat + 6] ^= 0x55;
		for (ImageDecoder decoder : pngDecoders()) {
			try {
				decode(decoder, truncated, 8);
				fail("truncated stream accepted");
			} catch (IOException e) {
				// expected
			}
			assertInvalid(decoder, corrupt, 8);
		}
		byte[] huge = png.clone();
		// Sets the top byte of the IHDR width (offsets 16 to 19), turning 20 into 0x10000014,
		// about 268 million.
		huge[16] = 0x10;
		try {
			decode(new malik.emulator.fileformats.graphics.png.PNGDecoder(), huge, 8);
			fail("a 268 million pixel image accepted");
		} catch (UnsupportedDataException e) {
			// expected
		}
	}

	@Test
	public void pngEncoderWritesWhatImageIOReads() throws IOException {
		Random random = new Random(7);
		int[] few = new int[21 * 17], many = new int[21 * 17];
		for (int i = 0; i < few.length; i++) {
			// Every third pixel has alpha 0x80 and the rest 0xFF, and the colour is 0, 0x404040 or
			// 0x808080.
			few[i] = (i % 3 == 0 ? 0x80000000 : 0xFF000000) | random.nextInt(3) * 0x404040;
			many[i] = random.nextInt();
		}
		// 3 colours with alpha: palette with tRNS; random colours: truecolour with alpha; opaque.
		Object[][] cases = { { few, true }, { many, true }, { many, false } };
		for (Object[] c : cases) {
			int[] pixels = (int[]) c[0];
			boolean alpha = (Boolean) c[1];
			PNGEncoder encoder = new PNGEncoder();
			encoder.setPixels(alpha, 21, 17, pixels);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encoder.saveToOutputStream(out);
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			int[] argb = read.getRGB(0, 0, 21, 17, null, 0, 21);
			for (int i = 0; i < argb.length; i++) {
				// Without alpha the pixels must come back opaque; 0x12345678, for example, reads
				// back as 0xFF345678.
				assertEquals(alpha ? pixels[i] : pixels[i] | 0xFF000000, argb[i]);
			}
			for (ImageDecoder decoder : pngDecoders()) {
				int[] decoded = decode(decoder, out.toByteArray(), 8);
				for (int i = 0; i < decoded.length; i++) {
					assertEquals(alpha ? pixels[i] : pixels[i] | 0xFF000000, decoded[i]);
				}
			}
		}
	}

	@Test
	public void pngEncoderRejectsBadPixels() throws IOException {
		PNGEncoder encoder = new PNGEncoder();
		try {
			encoder.saveToOutputStream(new ByteArrayOutputStream());
			fail("empty encoder saved");
		} catch (malik.emulator.fileformats.EmptyAdapterException e) {
			// expected
		}
		try {
			// A 4 by 4 image needs 16 pixels, one more than given. The failed call must leave the
			// encoder empty.
			encoder.setPixels(false, 4, 4, new int[15]);
			fail("short pixel array accepted");
		} catch (InvalidDataFormatException e) {
			// expected
		}
		assertTrue(encoder.isEmpty());
	}

	private static BufferedImage gradient(int type, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Red follows x and green follows y, while blue stays between 64 and 187 for 37 by
				// 29, giving smooth areas for JPEG.
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | ((x + y) * 127 / (width + height) + 64));
			}
		}
		return image;
	}

	@Test
	public void jpegDecoderReadsBaselineAndProgressive() throws IOException {
		for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_BYTE_GRAY }) {
			for (boolean progressive : new boolean[] { false, true }) {
				byte[] jpeg = write(gradient(type, 37, 29), "jpeg", progressive);
				BufferedImage read = ImageIO.read(new ByteArrayInputStream(jpeg));
				int[] reference = read.getRGB(0, 0, 37, 29, null, 0, 37);
				if (read.getRaster().getNumBands() == 1) {
					// getRGB would convert linear grey; the samples are what the decoder gives.
					read.getRaster().getPixels(0, 0, 37, 29, reference);
					for (int i = 0; i < reference.length; i++) {
						// Copies the grey sample into all three channels, so 0x80 becomes
						// 0x808080.
						reference[i] *= 0x010101;
					}
				}
				JPEGDecoder decoder = new JPEGDecoder();
				int[] pixels = decode(decoder, jpeg, 2);
				assertEquals(37, decoder.getWidth());
				assertEquals(29, decoder.getHeight());
				assertFalse(decoder.isAlphaSupported());
				long difference = 0;
				for (int i = 0; i < pixels.length; i++) {
					for (int shift = 0; shift < 24; shift += 8) {
						difference += Math.abs((pixels[i] >> shift & 255) - (reference[i] >> shift & 255));
					}
				}
				// The limit is 3 per channel on average: the total difference must stay below 3
				// channels times the pixel count times 3.
				assertTrue("type " + type + (progressive ? " progressive" : "") + ": mean difference " + difference / (3.0 * pixels.length), difference < 3L * pixels.length * 3);
			}
		}
	}

	@Test
	public void jpegErrors() throws IOException {
		byte[] jpeg = write(gradient(BufferedImage.TYPE_3BYTE_BGR, 16, 16), "jpeg", false);
		byte[] truncated = new byte[jpeg.length / 2];
		System.arraycopy(jpeg, 0, truncated, 0, truncated.length);
		try {
			decode(new JPEGDecoder(), truncated, 2);
			fail("truncated stream accepted");
		} catch (IOException e) {
			// expected
		}
		// SOF3, lossless coding, is not supported.
		byte[] lossless = jpeg.clone();
		// Finds the SOF0 marker, FF C0, in the non-progressive file.
		int sof = new String(jpeg, "ISO-8859-1").indexOf("\u00ff\u00c0");
		// Changing the marker's second byte to C3 declares lossless coding and leaves the rest of
		// the frame header unchanged.
		lossless[sof + 1] = (byte) 0xc3;
		try {
			decode(new JPEGDecoder(), lossless, 2);
			fail("lossless accepted");
		} catch (UnsupportedDataException e) {
			// expected
		}
		// After the FF D8 signature the next bytes must be a marker starting with FF, and 12 34 is
		// not one.
		assertInvalid(new JPEGDecoder(), new byte[] { (byte) 0xff, (byte) 0xd8, 0x12, 0x34 }, 2);
	}
}
