/*
 * Makes an image either as a new mutable buffer of opaque white or by decoding a stream with the
 * decoder that ImplementationManager picks for it, and wraps the pixels in a GraphicBuffer whose
 * row length equals its width. The RasterCanvas over the buffer is made at the first getGraphics
 * or getRGB and kept, so every Graphics of a mutable image draws into the same pixels. Each new
 * image is reported to Memory.
 */
package javax.microedition.lcdui;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.media.graphics.GraphicBuffer;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.vm.Memory;

/**
 * An image held in a GraphicBuffer of ARGB pixels. Mutable images start white and are drawn on
 * through getGraphics.
 */
public class Image {
	public static Image createImage(int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Image.createImage: размеры могут быть только положительными.");
		}
		// One int per pixel; 0xFFFFFFFF is white with full alpha.
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xFFFFFFFF);
		return new Image(pixels, width, height, true);
	}

	/**
	 * Decodes a PNG or JPEG image; formats without alpha come out opaque.
	 */
	public static Image createImage(InputStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException("Image.createImage: параметр stream равен нулевой ссылке.");
		}
		ImageDecoder decoder = ImplementationManager.getImageDecoder(stream);
		if (decoder == null) {
			throw new IOException("Image.createImage: неизвестный формат данных.");
		}
		decoder.loadFromInputStream(stream);
		int[] pixels = decoder.getPixels();
		// Without alpha from the decoder, the top byte is forced to 0xFF, so the blending in
		// drawRegion leaves these pixels opaque.
		if (!decoder.isAlphaSupported()) {
			for (int i = pixels.length; i-- > 0;) {
				pixels[i] |= 0xFF000000;
			}
		}
		return new Image(pixels, decoder.getWidth(), decoder.getHeight(), false);
	}

	private final boolean mutable;
	private final GraphicBuffer buffer;
	private RasterCanvas canvas;

	private Image(int[] pixels, int width, int height, boolean mutable) {
		this.mutable = mutable;
		this.buffer = new GraphicBuffer(pixels, 0, width, width, height);
		Memory.report(this);
	}

	public Graphics getGraphics() {
		// Only images from createImage(width, height) are mutable.
		if (!mutable) {
			throw new IllegalStateException("Image.getGraphics: изображение неизменяемое.");
		}
		return new Graphics(getCanvas());
	}

	public GraphicBuffer getBuffer() {
		return buffer;
	}

	public int getWidth() {
		return buffer.getWidth();
	}

	public int getHeight() {
		return buffer.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		// Reads through the same canvas, making it if needed, so an immutable image gets one too.
		getCanvas().getPixels(rgbData, offset, scanlength, x, y, width, height);
	}

	/**
	 * Synchronized so that two threads cannot each make a canvas for the same buffer.
	 */
	private synchronized RasterCanvas getCanvas() {
		return canvas != null ? canvas : (canvas = new RasterCanvas(buffer));
	}
}
