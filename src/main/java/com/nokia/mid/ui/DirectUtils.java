/*
 * Creates images filled with one colour or decoded from a byte range, and hands out the
 * DirectGraphics view of a Graphics. Decoding picks a decoder for the data, loads the same stream
 * and copies its pixels into a new image, forcing opacity when the format has no alpha.
 */
package com.nokia.mid.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.util.Array;

public class DirectUtils {

    public static Image createImage(int width, int height, int colorARGB) {
        Image result = Image.createImage(width, height);
        int[] pixels = result.getBuffer().getPixels();
        // The colour is stored with its alpha byte, so 0x00FFFFFF yields a fully transparent
        // image.
        for (int i = pixels.length; i-- > 0;) {
            pixels[i] = colorARGB;
        }
        return result;
    }

    public static Image createImage(byte[] src, int offset, int length) {
        if (src == null) {
            throw new NullPointerException("DirectUtils.createImage: параметр src равен нулевой ссылке.");
        }
        // The second test catches int overflow: offset 10 with length Integer.MAX_VALUE wraps
        // negative. A negative length fails too, e.g. 5 + -1 = 4 < 5.
        if (offset + length > src.length || offset + length < offset || offset > src.length || offset < 0) {
            throw new ArrayIndexOutOfBoundsException("DirectUtils.createImage: индекс выходит из диапазона.");
        }
        ImageDecoder decoder;
        try {
            InputStream stream = new ByteArrayInputStream(src, offset, length);
            decoder = ImplementationManager.getImageDecoder(stream);
            if (decoder == null) {
                throw new IllegalArgumentException("DirectUtils.createImage: ошибка декодирования изображения.");
            } else {
                decoder.loadFromInputStream(stream);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("DirectUtils.createImage: ошибка декодирования изображения.");
        }
        if (decoder.isEmpty()) {
            throw new IllegalArgumentException("DirectUtils.createImage: ошибка декодирования изображения.");
        }
        Image result = Image.createImage(decoder.getWidth(), decoder.getHeight());
        int[] pixels = result.getBuffer().getPixels();
        int pixelCount = pixels.length;
        Array.copy(decoder.getPixels(),0,pixels,0,pixelCount);
        if (!decoder.isAlphaSupported()) {
            for (int i = pixelCount; i-- > 0;) {
                // Without alpha data every pixel is made opaque, e.g. 0x00336699 becomes
                // 0xFF336699.
                pixels[i] |= 0xFF000000;
            }
        }
        return result;
    }

    public static DirectGraphics getDirectGraphics(Graphics render) {
        if (render == null) {
            throw new NullPointerException("DirectUtils.getDirectGraphics: параметр render равен нулевой ссылке.");
        }
        // The extension is looked up by its implementation class, so the one created and added on
        // the first call is found again on later calls for this Graphics.
        Object extension = render.getExtension(DIRECT_GRAPHICS_IMPLEMENTATION);
        if (extension == null){
            DirectGraphics result = new DirectGraphicsExtension(render);
            render.addExtension(result);
            return result;
        }
        return (DirectGraphics) extension;
    }

    private static final Class DIRECT_GRAPHICS_IMPLEMENTATION = DirectGraphicsExtension.class;

    private DirectUtils() {
    }
}
