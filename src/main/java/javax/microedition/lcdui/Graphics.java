/*
 * Keeps a translation, a clip rectangle held in canvas coordinates, a colour and a font, and
 * passes every drawing call to the RasterCanvas with the clip and the translated coordinates.
 * setClip and clipRect turn their arguments into canvas coordinates on entry and getClipX and
 * getClipY turn them back, so a later translate leaves the clip where it is on the canvas. Lines,
 * rounded rectangles and triangles are broken into horizontal or vertical runs for the canvas, and
 * text and images turn their anchor into a top left corner first. DirectGraphics extensions sit in
 * a list searched by class.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

import com.nokia.mid.ui.DirectGraphics;

import malik.emulator.media.graphics.RasterCanvas;

/**
 * Draws on a RasterCanvas: the screen's or an image's. The clip and the translation are kept in
 * the canvas's coordinates; the canvas clips to its own edges.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/** RasterCanvas transform of each Sprite transform (TRANS_NONE 0 to TRANS_MIRROR_ROT90 7). */
	private static final int[] TRANSFORMS = {
		RasterCanvas.TRANSFORM_NONE, RasterCanvas.TRANSFORM_MIRROR_ROTATE_180, RasterCanvas.TRANSFORM_MIRROR,
		RasterCanvas.TRANSFORM_ROTATE_180, RasterCanvas.TRANSFORM_MIRROR_ROTATE_270, RasterCanvas.TRANSFORM_ROTATE_90,
		RasterCanvas.TRANSFORM_ROTATE_270, RasterCanvas.TRANSFORM_MIRROR_ROTATE_90
	};

	/**
	 * Filled by addExtension and searched in order of addition by getExtension, both under the
	 * list's own lock.
	 */
	private final ArrayList<DirectGraphics> extensions = new ArrayList<DirectGraphics>();
	private final RasterCanvas canvas;
	private int translateX;
	private int translateY;
	/**
	 * The clip fields are in canvas coordinates, not in the translated ones the caller uses.
	 */
	private int clipLeft;
	private int clipTop;
	private int clipWidth;
	private int clipHeight;
	private int color;
	private Font font;

	Graphics(RasterCanvas canvas) {
		this.canvas = canvas;
		reset();
	}

	/**
	 * Back to the state of a new Graphics: no translation, the whole canvas as the clip, black, the
	 * default font.
	 */
	public void reset() {
		translateX = 0;
		translateY = 0;
		clipLeft = 0;
		clipTop = 0;
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
		color = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public void translate(int x, int y) {
		translateX += x;
		translateY += y;
	}

	public void setColor(int rgb) {
		// Only the low 24 bits are kept, so alpha in the argument has no effect.
		color = rgb & 0xFFFFFF;
	}

	public void setFont(Font font) {
		this.font = font != null ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public Font getFont() {
		return font;
	}

	public void setClip(int x, int y, int width, int height) {
		clipLeft = x + translateX;
		clipTop = y + translateY;
		// A negative width or height gives an empty clip, not a flipped one.
		clipWidth = Math.max(width, 0);
		clipHeight = Math.max(height, 0);
	}

	public void clipRect(int x, int y, int width, int height) {
		// Intersects the current clip with the translated rectangle: the left and top are the
		// larger of the two, the right and bottom the smaller, and a size without overlap becomes
		// 0. For example, a clip of 0, 0, 100, 100 and a rectangle of 50, 50, 100, 100 give 50,
		// 50, 50, 50.
		int left = Math.max(clipLeft, x += translateX);
		int top = Math.max(clipTop, y += translateY);
		clipWidth = Math.max(Math.min(clipLeft + clipWidth, x + width) - left, 0);
		clipHeight = Math.max(Math.min(clipTop + clipHeight, y + height) - top, 0);
		clipLeft = left;
		clipTop = top;
	}

	public int getClipX() {
		return clipLeft - translateX;
	}

	public int getClipY() {
		return clipTop - translateY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void fillRect(int x, int y, int width, int height) {
		// A width or height of zero or less draws nothing.
		if (width > 0 && height > 0) {
			canvas.fillRect(clipLeft, clipTop, clipWidth, clipHeight, x + translateX, y + translateY, width, height, color, false);
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		// dx and dy are the distances, sx and sy the step on each axis, and error starts at dx
		// minus dy as in Bresenham's method.
		int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1), sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int error = dx - dy, runX = x1, runY = y1;
		// Bresenham's line, drawn as runs along its major axis.
		while (true) {
			boolean end = x1 == x2 && y1 == y2;
			int nextX = x1, nextY = y1;
			if (!end) {
				int e2 = error << 1;
				if (e2 > -dy) {
					error -= dy;
					nextX += sx;
				}
				if (e2 < dx) {
					error += dx;
					nextY += sy;
				}
			}
			// A run is drawn when the next pixel leaves the current row of a mostly horizontal
			// line, or the current column of a mostly vertical one, or when the end is reached;
			// from 0, 0 to 4, 2 the first run covers x 0 to 1 on row 0.
			if (end || (dx >= dy ? nextY != y1 : nextX != x1)) {
				if (dx >= dy) {
					canvas.drawHorzLine(clipLeft, clipTop, clipWidth, clipHeight, Math.min(runX, x1) + translateX, y1 + translateY, Math.abs(x1 - runX) + 1, color, false);
				} else {
					canvas.drawVertLine(clipLeft, clipTop, clipWidth, clipHeight, x1 + translateX, Math.min(runY, y1) + translateY, Math.abs(y1 - runY) + 1, color, false);
				}
				// The next run starts at the pixel after the one just drawn.
				runX = nextX;
				runY = nextY;
			}
			if (end) {
				break;
			}
			x1 = nextX;
			y1 = nextY;
		}
	}

	/**
	 * The outline covers width + 1 by height + 1 pixels; the corners are quarters of an ellipse of
	 * arcWidth by arcHeight.
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (width < 0 || height < 0) {
			return;
		}
		// Each radius is half the arc size, capped at half the width or height; if either comes
		// out 0, both are set to 0 and the corners are square. A width of 10 with an arc of 10
		// gives a radius of 5.
		int rx = Math.min(Math.abs(arcWidth), width) >> 1, ry = Math.min(Math.abs(arcHeight), height) >> 1;
		if (rx == 0 || ry == 0) {
			rx = ry = 0;
		}
		// The four straight sides stop rx or ry short of each corner, where the arcs take over.
		drawLine(x + rx, y, x + width - rx, y);
		drawLine(x + rx, y + height, x + width - rx, y + height);
		drawLine(x, y + ry, x, y + height - ry);
		drawLine(x + width, y + ry, x + width, y + height - ry);
		for (int i = 1; i <= ry; i++) {
			// Row i above the corner's centre runs from the ellipse's edge to just short of the
			// next row's edge, so the arc stays connected.
			int a = (int) Math.round(rx * Math.sqrt(1.0 - (double) i * i / ((double) ry * ry)));
			// b is the next row's half width, and -1 on the last row, so inner there is 0; with
			// both radii 5, row 5 has a of 0 and draws one pixel at the corner's centre column.
			int b = i < ry ? (int) Math.round(rx * Math.sqrt(1.0 - (double) (i + 1) * (i + 1) / ((double) ry * ry))) : -1;
			int inner = Math.min(a, b + 1);
			drawLine(x + rx - a, y + ry - i, x + rx - inner, y + ry - i);
			drawLine(x + width - rx + inner, y + ry - i, x + width - rx + a, y + ry - i);
			drawLine(x + rx - a, y + height - ry + i, x + rx - inner, y + height - ry + i);
			drawLine(x + width - rx + inner, y + height - ry + i, x + width - rx + a, y + height - ry + i);
		}
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		int[][] p = { { x1, y1 }, { x2, y2 }, { x3, y3 } };
		// Sorting the vertices by y lets the long edge from the first to the last cover every row,
		// while the other side changes from the first edge to the second at the middle vertex's
		// row.
		java.util.Arrays.sort(p, (a, b) -> a[1] - b[1]);
		for (int y = p[0][1]; y <= p[2][1]; y++) {
			int xa = edge(p[0], p[2], y);
			int xb = y < p[1][1] ? edge(p[0], p[1], y) : edge(p[1], p[2], y);
			canvas.drawHorzLine(clipLeft, clipTop, clipWidth, clipHeight, Math.min(xa, xb) + translateX, y + translateY, Math.abs(xa - xb) + 1, color, false);
		}
	}

	private static int edge(int[] from, int[] to, int y) {
		int dy = to[1] - from[1];
		// A flat edge gives its start x, so there is no division by zero; otherwise x is found
		// along the edge and rounded.
		return dy == 0 ? from[0] : from[0] + (int) Math.round((double) (to[0] - from[0]) * (y - from[1]) / dy);
	}

	public void drawString(String string, int x, int y, int anchor) {
		if (string == null) {
			throw new NullPointerException("Graphics.drawString: параметр string равен нулевой ссылке.");
		}
		int length = string.length();
		// The width and the anchor check run even for an empty string, so a bad anchor still
		// throws.
		int left = textLeft(x, anchor, font.stringWidth(string));
		if (length > 0) {
			canvas.drawString(clipLeft, clipTop, clipWidth, clipHeight, string, 0, length, left + translateX, textTop(y, anchor) + translateY, color, font.rasterFont, (font.style & Font.STYLE_UNDERLINED) != 0, false, false);
		}
	}

	/**
	 * charsWidth checks the offset and length against the array before anything is drawn.
	 */
	public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
		int left = textLeft(x, anchor, font.charsWidth(chars, offset, length));
		if (length > 0) {
			canvas.drawString(clipLeft, clipTop, clipWidth, clipHeight, chars, offset, length, left + translateX, textTop(y, anchor) + translateY, color, font.rasterFont, (font.style & Font.STYLE_UNDERLINED) != 0, false, false);
		}
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Draws a region of an image with one of the Sprite transforms (TRANS_NONE 0 to
	 * TRANS_MIRROR_ROT90 7), its alpha blended in.
	 */
	public void drawRegion(Image image, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
		if (image == null) {
			throw new NullPointerException("Graphics.drawRegion: параметр image равен нулевой ссылке.");
		}
		if (anchor == 0) {
			anchor = TOP | LEFT;
		}
		// An anchor of 0 counts as TOP with LEFT, and BASELINE is not allowed for images.
		if (transform < 0 || transform > 7 || !validAnchor(anchor, BASELINE) || xSrc < 0 || ySrc < 0 || width < 0 || height < 0 || xSrc + width > image.getWidth() || ySrc + height > image.getHeight()) {
			throw new IllegalArgumentException("Graphics.drawRegion: недопустимое значение аргумента.");
		}
		if (width == 0 || height == 0) {
			return;
		}
		int t = TRANSFORMS[transform];
		// A transform whose RasterCanvas code has its low bit set swaps the drawn width and
		// height.
		int w = (t & 1) == 0 ? width : height, h = (t & 1) == 0 ? height : width;
		// The anchor is applied to the drawn size; HCENTER with a drawn width of 21 moves the
		// image 10 pixels left.
		x -= (anchor & RIGHT) != 0 ? w : (anchor & HCENTER) != 0 ? w >> 1 : 0;
		y -= (anchor & BOTTOM) != 0 ? h : (anchor & VCENTER) != 0 ? h >> 1 : 0;
		canvas.drawPixelsArea(clipLeft, clipTop, clipWidth, clipHeight, image.getBuffer(), xSrc, ySrc, width, height, t, x + translateX, y + translateY, w, h, true);
	}

	/** The extension of that class added to this Graphics, or null. */
	public Object getExtension(Class extensionClass) {
		synchronized (extensions) {
			for (DirectGraphics extension : extensions) {
				if (extensionClass.isInstance(extension)) {
					return extension;
				}
			}
		}
		return null;
	}

	public void addExtension(DirectGraphics extension) {
		synchronized (extensions) {
			extensions.add(extension);
		}
	}

	/**
	 * An anchor of 0 is let through and, matching no bit, places the text by its top left corner;
	 * VCENTER is not allowed for text.
	 */
	private int textLeft(int x, int anchor, int width) {
		if (anchor != 0 && !validAnchor(anchor, VCENTER)) {
			throw new IllegalArgumentException("Graphics.drawString: недопустимое значение аргумента anchor.");
		}
		return (anchor & RIGHT) != 0 ? x - width : (anchor & HCENTER) != 0 ? x - (width >> 1) : x;
	}

	private int textTop(int y, int anchor) {
		// BOTTOM moves the text up by the font's height, BASELINE by the raster font's baseline
		// position.
		return (anchor & BOTTOM) != 0 ? y - font.getHeight() : (anchor & BASELINE) != 0 ? y - font.rasterFont.getBaselinePosition() : y;
	}

	/** One horizontal and one vertical position, none of them the forbidden one. */
	private static boolean validAnchor(int anchor, int forbidden) {
		// Every set bit must be a known position, with exactly one horizontal and one vertical;
		// TOP with LEFT passes, TOP with BOTTOM and LEFT fails.
		int horizontal = anchor & (LEFT | RIGHT | HCENTER), vertical = anchor & (TOP | BOTTOM | BASELINE | VCENTER);
		return (anchor & ~(horizontal | vertical)) == 0 && (anchor & forbidden) == 0 && Integer.bitCount(horizontal) == 1 && Integer.bitCount(vertical) == 1;
	}
}
