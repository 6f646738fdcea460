/*
 * Tests Graphics on the screen canvas and on mutable images. It covers shapes checked pixel by
 * pixel, the clip, the eight drawRegion transforms, alpha blending, an overlapping copyArea, text
 * in each raster font at its anchor, and decoding PNG and JPEG streams. Most results are compared
 * as text maps built by picture and mask, with one line per image row, so a wrong pixel shows up
 * in place.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.media.text.RasterFont;

public class GraphicsTest {
	/**
	 * Opaque white; the tests treat it as the colour of an untouched new image, so any other pixel
	 * counts as drawn.
	 */
	private static final int W = 0xFFFFFFFF;

	private static int[] pixels(Image image) {
		int[] result = new int[image.getWidth() * image.getHeight()];
		image.getRGB(result, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return result;
	}

	/** The image as rows of '#' (the colour) and '.' (anything else). */
	private static String picture(Image image, int color) {
		StringBuilder result = new StringBuilder();
		int[] p = pixels(image);
		for (int i = 0; i < p.length; i++) {
			// A newline follows every width-th pixel, so each row of the image becomes one line.
			result.append(p[i] == color ? '#' : '.').append((i + 1) % image.getWidth() == 0 ? "\n" : "");
		}
		return result.toString();
	}

	@Test
	public void drawsShapesOnTheScreenAndOnImages() {
		Graphics screen = new Graphics(RasterCanvas.getScreenCanvas());
		screen.setColor(0x123456);
		// The rectangle starts off screen, so only columns and rows 0 to 4 are filled: (4,4) is
		// drawn and (5,5) is not.
		screen.fillRect(-5, -5, 10, 10);
		// The line runs along row 319, and its end point at x 230 must be drawn too.
		screen.drawLine(239, 319, 230, 319);
		// Pixel (x,y) of the screen is at x + y * scan in this buffer.
		int[] buffer = RasterCanvas.getScreenCanvas().getBuffer().getPixels();
		int scan = RasterCanvas.getScreenCanvas().getBuffer().getScanlength();
		assertEquals(0xFF123456, buffer[4 + 4 * scan]);
		assertEquals(0xFF123456, buffer[230 + 319 * scan]);
		assertTrue(buffer[5 + 5 * scan] != 0xFF123456);

		Image image = Image.createImage(9, 7);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		// Covers columns 1 and 2 of rows 1 to 3.
		g.fillRect(1, 1, 2, 3);
		g.setColor(0x0000FF);
		// Steps down from (8,0) to (4,2): the map shows columns 7-8 in row 0, 5-6 in row 1 and 4
		// in row 2.
		g.drawLine(8, 0, 4, 2);
		g.drawLine(0, 6, 0, 4);
		g.setColor(0x00FF00);
		// The right triangle fills column 8 of row 4, columns 6-8 of row 5 and columns 4-8 of row
		// 6.
		g.fillTriangle(4, 6, 8, 6, 8, 4);
		assertEquals(
			".......##\n" +
			".##..##..\n" +
			".##.#....\n" +
			".##......\n" +
			"#.......#\n" +
			"#.....###\n" +
			"#...#####\n", mask(image));
		// Index 10 is (1,1), inside the red rectangle; index 8 is (8,0), the blue line's start.
		assertEquals(0xFFFF0000, pixels(image)[10]);
		assertEquals(0xFF0000FF, pixels(image)[8]);

		Image round = Image.createImage(11, 9);
		Graphics r = round.getGraphics();
		r.setColor(0);
		// The outline spans width+1 by height+1 pixels, 11 by 9, and the arcs of 6 round off each
		// corner.
		r.drawRoundRect(0, 0, 10, 8, 6, 6);
		assertEquals(
			"...#####...\n" +
			".##.....##.\n" +
			"#.........#\n" +
			"#.........#\n" +
			"#.........#\n" +
			"#.........#\n" +
			"#.........#\n" +
			".##.....##.\n" +
			"...#####...\n", picture(round, 0xFF000000));
	}

	/** Non-white pixels as '#'. */
	private static String mask(Image image) {
		// Swaps '#' and '.' through a space, so '#' marks every pixel that is not white.
		return picture(image, W).replace('#', ' ').replace('.', '#').replace(' ', '.');
	}

	@Test
	public void clipsToTheClipAndTheCanvasEdges() {
		Image image = Image.createImage(8, 6);
		Graphics g = image.getGraphics();
		// After translate(2,1) the clip (-1,0,4,3) lies at x -1..2, y 0..2 in translated
		// coordinates; clipRect(0,-5,10,7) cuts it down to x 0..2 and y 0..1, that is 3 by 2,
		// which is columns 2-4 and rows 1-2 of the image.
		g.translate(2, 1);
		g.setClip(-1, 0, 4, 3);
		assertEquals(-1, g.getClipX());
		g.clipRect(0, -5, 10, 7);
		assertEquals(0, g.getClipX());
		assertEquals(0, g.getClipY());
		assertEquals(3, g.getClipWidth());
		assertEquals(2, g.getClipHeight());
		g.setColor(0);
		g.fillRect(-10, -10, 100, 100);
		assertEquals(
			"........\n" +
			"..###...\n" +
			"..###...\n" +
			"........\n" +
			"........\n" +
			"........\n", picture(image, 0xFF000000));
		// A clip wholly outside or empty draws nothing; reset brings back the whole canvas.
		g.setClip(20, 20, 5, 5);
		// A clip wholly outside the image and a clip of negative width both draw nothing, so the
		// six black pixels from before remain.
		g.fillRect(0, 0, 100, 100);
		g.setClip(0, 0, -3, 4);
		g.drawLine(0, 0, 5, 0);
		assertEquals(6, picture(image, 0xFF000000).replace(".", "").replace("\n", "").length());
		// reset clears the translation and the clip; the rectangle from (-4,5) covers columns 0-1
		// of row 5, the last row, and each row takes 9 characters, so that row starts at index 45.
		g.reset();
		g.setColor(0xFF);
		g.fillRect(-4, 5, 6, 9);
		assertEquals("##......\n", picture(image, 0xFF0000FF).substring(45));
	}

	/** A 3x2 image: a b c over d e f. */
	private static final int[] ABCDEF = { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006 };

	@Test
	public void drawsImagesWithEachTransform() {
		Image source = Image.createImage(3, 2);
		System.arraycopy(ABCDEF, 0, source.getBuffer().getPixels(), 0, 6);
		// Sprite.TRANS_NONE, MIRROR_ROT180, MIRROR, ROT180, MIRROR_ROT270, ROT90, ROT270, MIRROR_ROT90.
		String[] expected = { "123456", "456123", "321654", "654321", "142536", "415263", "362514", "635241" };
		for (int transform = 0; transform < 8; transform++) {
			Image target = Image.createImage(3, 3);
			// The BOTTOM|RIGHT anchor at (3,3) puts the result's lower-right corner at the
			// target's corner; a 3x2 result leaves row 0 white, and a 2x3 result from transforms 4
			// to 7 leaves column 0 white.
			target.getGraphics().drawRegion(source, 0, 0, 3, 2, transform, 3, 3, Graphics.BOTTOM | Graphics.RIGHT);
			int[] p = pixels(target);
			boolean tall = transform == 4 || transform == 5 || transform == 6 || transform == 7;
			StringBuilder drawn = new StringBuilder();
			for (int i = 0; i < 9; i++) {
				if (p[i] != W) {
					// Reads back the source pixel's number, in the target's row order.
					drawn.append(p[i] & 0xF);
				} else {
					assertTrue("transform " + transform, tall ? i % 3 == 0 : i < 3);
				}
			}
			assertEquals("transform " + transform, expected[transform], drawn.toString());
		}
	}

	@Test
	public void blendsAlphaAndCopiesOverlappingAreas() {
		Image source = Image.createImage(3, 1);
		int[] s = source.getBuffer().getPixels();
		s[0] = 0x00FF0000;
		s[1] = 0x80000000;
		s[2] = 0xFF00FF00;
		Image target = Image.createImage(3, 1);
		target.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Alpha 0 leaves white; 0x80 black over white gives 255 * (255 - 128) / 255 = 127 = 0x7F
		// per channel; alpha 0xFF replaces the pixel.
		assertArrayEquals(new int[] { W, 0xFF7F7F7F, 0xFF00FF00 }, pixels(target));

		Image strip = Image.createImage(6, 1);
		int[] p = strip.getBuffer().getPixels();
		for (int i = 0; i < 6; i++) {
			p[i] = 0xFF000000 | i;
		}
		RasterCanvas canvas = new RasterCanvas(strip.getBuffer());
		canvas.copyArea(0, 0, 6, 1, 0, 0, 4, 1, 2, 0);
		// The expected strip shows the first four pixels moved two places right, each one read
		// before the copy overwrote it.
		assertArrayEquals(new int[] { 0xFF000000, 0xFF000001, 0xFF000000, 0xFF000001, 0xFF000002, 0xFF000003 }, p);
	}

	@Test
	public void drawsTextInEachRasterFontAtItsAnchor() {
		for (int i = 0; i < RasterFont.getRasterFontsCount(); i++) {
			Font font = Font.getRasterFont(i);
			Image image = Image.createImage(200, 60);
			Graphics g = image.getGraphics();
			g.setFont(font);
			// Centred on x 100 with the baseline at y 40, the text box starts at x 100 - width/2
			// and at y 40 minus the font's baseline position.
			g.drawString("Жук", 100, 40, Graphics.BASELINE | Graphics.HCENTER);
			int width = font.stringWidth("Жук"), height = font.getHeight();
			int left = 100 - width / 2, top = 40 - RasterFont.getRasterFontAtIndex(i).getBaselinePosition();
			int[] p = pixels(image);
			int inside = 0;
			for (int k = 0; k < p.length; k++) {
				if (p[k] != W) {
					int x = k % 200, y = k / 200;
					assertEquals(0xFF000000, p[k]);
					// Each inked pixel must be black and lie in the box, with one font height of
					// slack to the right of the string width.
					assertTrue(RasterFont.getRasterFontAtIndex(i).getName(), x >= left && x < left + width + height && y >= top && y < top + height);
					inside++;
				}
			}
			// More than 20 inked pixels show that the string was really drawn.
			assertTrue(inside > 20);
		}
		Image image = Image.createImage(60, 30);
		Graphics g = image.getGraphics();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
		// Offset 1 and length 2 draw only the two underscores, anchored at the lower-right corner.
		g.drawChars(new char[] { 'x', '_', '_' }, 1, 2, 60, 30, Graphics.BOTTOM | Graphics.RIGHT);
		// The checked pixel is in the last column, one row below the baseline worked out from the
		// font height and raster font 0's baseline position.
		assertEquals(0xFF000000, pixels(image)[59 + 60 * (30 - g.getFont().getHeight() + RasterFont.getRasterFontAtIndex(0).getBaselinePosition() + 1)]);
		try {
			// VCENTER is not allowed for text, so drawString must throw.
			g.drawString("x", 0, 0, Graphics.VCENTER | Graphics.LEFT);
			fail("VCENTER accepted for text");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void createsImagesFromPngAndJpeg() throws IOException {
		BufferedImage picture = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 12; i++) {
			// Alpha climbs in steps of 0x15, and each colour channel gets its own multiple of i;
			// PNG is lossless, so every pixel must match exactly.
			picture.setRGB(i % 4, i / 4, i * 0x15000000 | i * 0x10203);
		}
		Image png = Image.createImage(new ByteArrayInputStream(write(picture, "png")));
		assertArrayEquals(picture.getRGB(0, 0, 4, 3, null, 0, 4), pixels(png));

		BufferedImage grey = new BufferedImage(16, 8, BufferedImage.TYPE_3BYTE_BGR);
		for (int i = 0; i < 128; i++) {
			grey.setRGB(i % 16, i / 16, 0x808080);
		}
		Image jpeg = Image.createImage(new ByteArrayInputStream(write(grey, "jpeg")));
		assertEquals(16, jpeg.getWidth());
		for (int pixel : pixels(jpeg)) {
			assertEquals(0xFF, pixel >>> 24);
			// JPEG is lossy, so the grey 0x80 only has to come back within 2.
			assertTrue(Math.abs((pixel & 255) - 0x80) <= 2);
		}
		Image target = Image.createImage(4, 3);
		// Anchor 0 is accepted, and the drawn copy's top-left pixel must match the JPEG's.
		target.getGraphics().drawImage(jpeg, 0, 0, 0);
		assertEquals(pixels(jpeg)[0], pixels(target)[0]);

		// Bytes with a GIF header get no decoder: the manager returns null.
		assertNull(ImplementationManager.getImageDecoder(new ByteArrayInputStream("GIF89a..".getBytes())));
		try {
			Image.createImage(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
			fail("unknown data accepted");
		} catch (IOException e) {
			// expected
		}
		try {
			// An image decoded from a stream is immutable, so getGraphics throws
			// IllegalStateException.
			png.getGraphics();
			fail("immutable image drawn on");
		} catch (IllegalStateException e) {
			// expected
		}
	}

	private static byte[] write(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
