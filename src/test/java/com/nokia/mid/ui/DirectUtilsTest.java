/*
 * Tests DirectUtils: images filled with one ARGB colour, PNG decoded from a range in the middle of
 * an array, JPEG decoded as opaque, one DirectGraphics kept per Graphics, and refusal of ranges
 * past the end and of unknown bytes.
 */
package com.nokia.mid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DirectUtilsTest {
	private static byte[] write(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/**
	 * Reads the whole image as ARGB ints, row after row, with the width as the scan length.
	 */
	private static int[] pixels(Image image) {
		int[] result = new int[image.getWidth() * image.getHeight()];
		image.getRGB(result, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return result;
	}

	@Test
	public void createsImagesAndHandsOutOneDirectGraphicsPerGraphics() throws Exception {
		Image filled = DirectUtils.createImage(3, 2, 0x80123456);
		assertEquals(3, filled.getWidth());
		for (int pixel : pixels(filled)) {
			// The alpha 0x80 of the fill colour must survive in every pixel.
			assertEquals(0x80123456, pixel);
		}

		BufferedImage picture = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		picture.setRGB(0, 0, 0x40FF0000);
		picture.setRGB(1, 1, 0xFF00FF00);
		byte[] png = write(picture, "png");
		byte[] data = new byte[png.length + 5];
		// The PNG sits at offset 3 with three bytes before it and two after, so createImage must
		// decode only the given range.
		System.arraycopy(png, 0, data, 3, png.length);
		Image decoded = DirectUtils.createImage(data, 3, png.length);
		// Index 0 is pixel (0,0) and index 3 is (1,1) of the 2x2 image; the partial alpha 0x40
		// must come through unchanged.
		assertEquals(0x40FF0000, pixels(decoded)[0]);
		assertEquals(0xFF00FF00, pixels(decoded)[3]);

		// JPEG has no alpha: its pixels come out opaque.
		BufferedImage grey = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		byte[] jpeg = write(grey, "jpeg");
		for (int pixel : pixels(DirectUtils.createImage(jpeg, 0, jpeg.length))) {
			assertEquals(0xFF, pixel >>> 24);
		}

		Graphics g = Image.createImage(4, 4).getGraphics();
		DirectGraphics direct = DirectUtils.getDirectGraphics(g);
		// Asking twice for the same Graphics must give back the very same DirectGraphics.
		assertSame(direct, DirectUtils.getDirectGraphics(g));
	}

	@Test
	public void refusesBadRangesAndUnknownData() {
		try {
			// Offset 8 plus length 3 reaches index 11, past the ten bytes.
			DirectUtils.createImage(new byte[10], 8, 3);
			fail("range past the end accepted");
		} catch (ArrayIndexOutOfBoundsException e) {
			// expected
		}
		try {
			// These nine bytes match no image format, so createImage throws
			// IllegalArgumentException.
			DirectUtils.createImage(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 9);
			fail("unknown data accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
