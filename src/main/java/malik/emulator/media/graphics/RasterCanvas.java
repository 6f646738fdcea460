/*
 * Draws into a pixel buffer by filling reusable descriptor objects and passing each descriptor's
 * address to MalikSystem.syscall, so the system does the pixel work. Each drawing method first
 * checks its arguments and throws on bad ones. It then clips the requested clip rectangle to the
 * canvas and returns silently when nothing is left. Last, under the canvas's lock, it fills the
 * descriptors and makes one system call. A static initializer builds the single screen canvas from
 * a descriptor the system fills in; that canvas is opaque, and opaque canvases refuse getPixels
 * and copyArea.
 */
package malik.emulator.media.graphics;

import malik.emulator.media.text.RasterFont;
import malik.emulator.util.Array;
import malik.emulator.vm.MalikSystem;

public class RasterCanvas
{
  /* ***************** Константы *********************** */

  public static final int TRANSFORM_NONE = 0;
  /**
   * Values 4 to 7 are the values 0 to 3 plus 4, pairing each rotation with its mirrored form;
   * drawPixelsArea forwards them unchanged to the stretch descriptor.
   */
  public static final int TRANSFORM_ROTATE_90 = 1;
  public static final int TRANSFORM_ROTATE_180 = 2;
  public static final int TRANSFORM_ROTATE_270 = 3;
  public static final int TRANSFORM_MIRROR = 4;
  public static final int TRANSFORM_MIRROR_ROTATE_90 = 5;
  public static final int TRANSFORM_MIRROR_ROTATE_180 = 6;
  public static final int TRANSFORM_MIRROR_ROTATE_270 = 7;

  /* ***************** Статические переменные и методы *********************** */

  // Initialize SCREEN_CANVAS.
  static
  {
    GraphicBufferDescriptor bd = new GraphicBufferDescriptor();
    // The descriptor's address goes in the upper 32 bits of the long argument; the system call
    // then fills bd with the screen's base, packed sizes and scanlength.
    MalikSystem.syscall(
      (long) bd.getDescriptorAddress() << 32, 34);
    int sizes = bd.sizes;
    // sizes packs the width in the low 16 bits and the height in the high 16 bits; the unsigned
    // shift below leaves the height without sign extension.
    int width = (sizes & 0xffff);
    sizes >>>= 16;
    int height = sizes;
    int scan = bd.scan;
    // The array length counts full scanlines for every row but the last, which needs only width
    // entries; for example width 240, height 320, scan 256 gives 240 + 319 * 256 = 81904.
    SCREEN_CANVAS = new RasterCanvas(new GraphicBuffer(Array.createSystemIntArray(bd.base,
      width + (height - 1) * scan), 0, scan, width, height), true);
  }

  public static int getElementOfGUISizes(int elementType, int id, int state)
  {
    // Only the low byte of each argument is kept, so values above 255 lose their high bits;
    // elementType 3, id 1, state 2 pack to 0x020103.
    return (int) MalikSystem.syscall(
      (elementType & 0xff) |
        ((id & 0xff) << 8) |
        ((state & 0xff) << 16),
      36);
  }

  // Returns the system color with the given index.
  public static int getSystemColor(int index)
  {
    return (int) MalikSystem.syscall(index, 38);
  }

  public static RasterCanvas getScreenCanvas()
  {
    // Always the one instance built by the static initializer; canvases made by subcanvas over it
    // are distinct objects.
    return SCREEN_CANVAS;
  }

  /* ***************** Динамические переменные и методы *********************** */

  public RasterCanvas(GraphicBuffer buffer)
  {
    // Canvases built this way are not opaque, so their pixels can be read back with getPixels and
    // copyArea.
    this(buffer, false);
  }

  public RasterCanvas(GraphicBuffer buffer, boolean opaque)
  {
    if (buffer == null)
      throw new NullPointerException("RasterCanvas: параметр buffer равен нулевой ссылке.");

    this.opaque = opaque;
    // Width and height are read from the buffer once here and never refreshed, so the canvas keeps
    // these sizes for its lifetime.
    this.width = buffer.getWidth();
    this.height = buffer.getHeight();
    // Each canvas gets its own lock, which guards the four cached descriptors that every drawing
    // call reuses.
    this.lock = new Object();
    this.buffer = buffer;
  }

  public void drawElementOfGUI(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int elementType, int id, int state, int elementLeft, int elementTop, int elementWidth, int elementHeight)
  {
    // The element's own size must be positive, while an empty clip area just returns without
    // drawing.
    if ((elementWidth <= 0) || (elementHeight <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawElementOfGUI: размеры могут быть только положительными.");
    }

    // Validate clip area.
    int limit = width;
    // Worked example with canvas width 100: clipLeft -10 and clipWidth 50 give min(100, 40) - 0 =
    // 40; clipLeft 90 and clipWidth 30 give 100 - 90 = 10. A result above limit can only come from
    // int wraparound, so it is rejected together with empty results.
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GUIElementDescriptor descriptor = getElementDescriptor();
      // Non-opaque canvases ask the system to keep alpha in the target; the screen canvas does
      // not.
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // Element coordinates are passed relative to the clipped origin, because the descriptor's
      // target rectangle starts at (clipLeft, clipTop).
      descriptor.assignElement(elementType, id, state, elementLeft - clipLeft, elementTop - clipTop,
        elementWidth, elementHeight);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 37);
    }
  }

  public void drawCharacter(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int character, int left, int top, int color, RasterFont font, boolean underline, boolean strikeout, boolean supportAlpha)
  {
    // Unlike drawString, no empty case exists here: exactly one code point is drawn.
    if (font == null)
      throw new NullPointerException("RasterCanvas.drawCharacter: параметр font равен нулевой ссылке.");

    // Validate clip area.
    int limit = width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      StringDrawDescriptor descriptor = getStringDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The address of the local variable character serves as a UTF-32 string of length 1, so the
      // glyph goes through the same string system call as drawString.
      descriptor.assignStringUTF32(MalikSystem.getLocalVariableAddress(character),
        1, left - clipLeft, top - clipTop, color, font.getHandle(), underline, strikeout, supportAlpha);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 45);
    }
  }

  public void drawString(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int[] string, int offset, int count, int left, int top, int color, RasterFont font,
    boolean underline, boolean strikeout, boolean supportAlpha)
  {
    if (string == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр src равен нулевой ссылке.");

    // Validate string[].
    int limit = offset + count;
    int base = string.length;
    // limit < offset catches an int overflow of offset + count and also rejects a negative count;
    // for example length 10, offset 8, count 3 gives limit 11 and throws.
    if ((limit > base) || (limit < offset) || (offset > base) || (offset < 0))
    {
      throw new IndexOutOfBoundsException(
        "RasterCanvas.drawString: индекс выходит из диапазона.");
    }

    if (font == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр font равен нулевой ссылке.");

    // Bounds and font are checked before this return, so an empty string with a bad offset or null
    // font still throws.
    if (count == 0)
      return;

    // Validate clip area.
    limit = width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      StringDrawDescriptor descriptor = getStringDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // Each int element is 4 bytes, so offset << 2 turns the element index into a byte offset
      // from the array's first element.
      descriptor.assignStringUTF32(Array.getFirstElementAddress(string) + (offset << 2), count,
        left - clipLeft, top - clipTop, color, font.getHandle(), underline, strikeout, supportAlpha);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 45);
    }
  }

  public void drawString(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    char[] string, int offset, int count, int left, int top, int color, RasterFont font,
    boolean underline, boolean strikeout, boolean supportAlpha)
  {
    if (string == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр src равен нулевой ссылке.");

    // Validate string[].
    int limit = offset + count;
    int base = string.length;
    if ((limit > base) || (limit < offset) || (offset > base) || (offset < 0))
    {
      throw new IndexOutOfBoundsException(
        "RasterCanvas.drawString: индекс выходит из диапазона.");
    }

    if (font == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр font равен нулевой ссылке.");

    // Same order as the int[] overload: index and font checks run before the empty-string return.
    if (count == 0)
      return;

    // Validate clip area.
    limit = width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      StringDrawDescriptor descriptor = getStringDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // Each char is 2 bytes, so offset << 1 gives the byte offset, and the text is passed as
      // UTF-16.
      descriptor.assignStringUTF16(Array.getFirstElementAddress(string) + (offset << 1), count,
        left - clipLeft, top - clipTop, color, font.getHandle(), underline, strikeout, supportAlpha);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 45);
    }
  }

  public void drawString(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    String string, int offset, int count, int left, int top, int color, RasterFont font,
    boolean underline, boolean strikeout, boolean supportAlpha)
  {
    if (string == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр src равен нулевой ссылке.");

    // Validate string[].
    int limit = offset + count;
    // The bounds are checked against the string's length, so offset and count count UTF-16 chars,
    // not code points.
    int base = string.length();
    if ((limit > base) || (limit < offset) || (offset > base) || (offset < 0))
    {
      throw new IndexOutOfBoundsException(
        "RasterCanvas.drawString: индекс выходит из диапазона.");
    }

    if (font == null)
      throw new NullPointerException("RasterCanvas.drawString: параметр font равен нулевой ссылке.");

    if (count == 0)
      return;

    // Validate clip area.
    limit = width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      StringDrawDescriptor descriptor = getStringDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The address of the string's first char is taken directly, so the chars are read where they
      // sit without copying into a temporary array.
      descriptor.assignStringUTF16(Array.getFirstElementAddress(string) + (offset << 1), count,
        left - clipLeft, top - clipTop, color, font.getHandle(), underline, strikeout, supportAlpha);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 45);
    }
  }

  public void drawPixelsArea(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int[] src, int offset, int scanlength, int srcAreaWidth, int srcAreaHeight, int transform,
    int left, int top, int width, int height, boolean supportAlpha)
  {
    if (src == null)
    {
      throw new NullPointerException(
        "RasterCanvas.drawPixelsArea: параметр src равен нулевой ссылке.");
    }

    if ((srcAreaWidth <= 0) || (srcAreaHeight <= 0) || (width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawPixelsArea: все размеры могут быть только положительными.");
    }

    int tmp;
    int limit;

    // With a negative scanlength the area starts before offset, so the checked range is shifted back.
    if (scanlength >= 0)
    {
      tmp = 0;
      // Positive case example: width 4, height 3, scanlength 10 needs 4 + 2 * 10 = 24 elements
      // from offset.
      limit = srcAreaWidth + (srcAreaHeight - 1) * scanlength;
    }
    else
    {
      // Negative case example: width 4, height 3, scanlength -10, offset 25 puts rows at 25, 15
      // and 5; tmp is 20, the checked range becomes 5..28, so src needs at least 29 elements.
      tmp = -scanlength * (srcAreaHeight - 1);
      limit = srcAreaWidth + tmp;
    }

    offset -= tmp;
    limit += offset;
    int base = src.length;
    if ((limit > base) || (limit < offset) || (offset > base) || (offset < 0))
    {
      throw new IndexOutOfBoundsException(
        "RasterCanvas.drawPixelsArea: индекс выходит из диапазона.");
    }

    // offset is restored to the first row's index, which is what the source descriptor expects
    // together with the signed scanlength.
    offset += tmp;

    // Validate clip area.
    limit = this.width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = this.height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      // supportAlpha controls whether the source pixels' alpha is used; the target's alpha flag
      // comes from opaque.
      srcDescriptor.setAlpha(supportAlpha);
      srcDescriptor.assign(src, offset, scanlength, srcAreaWidth, srcAreaHeight);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The source area is stretched to width x height at the given position, with transform
      // applied; these width and height are the parameters, not the canvas fields, which is why
      // the clip code uses this.width.
      descriptor.assignStretch(left - clipLeft, top - clipTop, width, height,
        srcDescriptor, transform);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public void drawPixelsArea(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    GraphicBuffer src, int srcAreaLeft, int srcAreaTop, int srcAreaWidth, int srcAreaHeight,
    int transform, int left, int top, int width, int height, boolean supportAlpha)
  {
    if (src == null)
    {
      throw new NullPointerException(
        "RasterCanvas.drawPixelsArea: параметр src равен нулевой ссылке.");
    }

    if ((srcAreaWidth <= 0) || (srcAreaHeight <= 0) || (width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawPixelsArea: все размеры могут быть только положительными.");
    }

    int limit = srcAreaLeft + srcAreaWidth;
    int base = src.getWidth();
    // limit < srcAreaLeft catches an int overflow of srcAreaLeft + srcAreaWidth. A region outside src
    // throws IllegalArgumentException, not IndexOutOfBoundsException.
    if ((limit > base) || (limit < srcAreaLeft) || (srcAreaLeft > base) || (srcAreaLeft < 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawPixelsArea: заданный регион выходит за пределы графического буфера.");
    }

    limit = srcAreaTop + srcAreaHeight;
    base = src.getHeight();
    // Same check for rows: the source area must lie fully inside src vertically.
    if ((limit > base) || (limit < srcAreaTop) || (srcAreaTop > base) || (srcAreaTop < 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawPixelsArea: заданный регион выходит за пределы графического буфера.");
    }

    // Validate clip area.
    limit = this.width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = this.height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      srcDescriptor.setAlpha(supportAlpha);
      // The source area is given by its corner inside src rather than by array offset, so src's
      // own offset and scanlength place it.
      srcDescriptor.assign(src, srcAreaLeft, srcAreaTop, srcAreaWidth, srcAreaHeight);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      descriptor.assignStretch(left - clipLeft, top - clipTop, width, height,
        srcDescriptor, transform);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public void drawHorzLine(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int left, int top, int length, int color, boolean supportAlpha)
  {
    if (length < 0)
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawHorzLine: длина линии не может быть отрицательной.");
    }

    // Zero length draws nothing and returns before the clip area is looked at.
    if (length == 0)
      return;

    // Validate clip area.
    int limit = width;
    // No parameter named width exists here, so width and height are the canvas fields.
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      srcDescriptor.setAlpha(supportAlpha);
      // The address of the local color serves as a 1 x 1 source image, which the stretch call
      // below spreads over the line.
      srcDescriptor.assign(MalikSystem.getLocalVariableAddress(color), 1, 1, 1);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The line is a length x 1 rectangle whose top row is top, relative to the clipped
      // origin.
      descriptor.assignStretch(left - clipLeft, top - clipTop, length, 1, srcDescriptor,
        TRANSFORM_NONE);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public void drawVertLine(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int left, int top, int length, int color, boolean supportAlpha)
  {
    if (length < 0)
    {
      throw new IllegalArgumentException(
        "RasterCanvas.drawVertLine: длина линии не может быть отрицательной.");
    }

    if (length == 0)
      return;

    // Validate clip area.
    int limit = width;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      srcDescriptor.setAlpha(supportAlpha);
      srcDescriptor.assign(MalikSystem.getLocalVariableAddress(color), 1, 1, 1);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(this.buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The single colour pixel is stretched to 1 x length, giving a vertical line starting at row
      // top.
      descriptor.assignStretch(left - clipLeft, top - clipTop, 1, length, srcDescriptor,
        TRANSFORM_NONE);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public void fillRect(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int left, int top, int width, int height, int color, boolean supportAlpha)
  {
    // Unlike the line methods, a zero size is an error here rather than a silent no-op.
    if ((width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.fillRect: размеры могут быть только положительными.");
    }

    // Validate clip area.
    int limit = this.width;
    // The parameters width and height shadow the fields, so the canvas sizes are read through
    // this.
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = this.height;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      srcDescriptor.setAlpha(supportAlpha);
      srcDescriptor.assign(MalikSystem.getLocalVariableAddress(color), 1, 1, 1);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(!opaque);
      descriptor.assign(buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The 1 x 1 colour source is stretched to width x height, filling the rectangle with one
      // colour.
      descriptor.assignStretch(left - clipLeft, top - clipTop, width, height, srcDescriptor,
        TRANSFORM_NONE);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public RasterCanvas subcanvas(int left, int top, int width, int height)
  {
    if ((width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.subcanvas: размеры могут быть только положительными.");
    }

    int tmp = this.height;

    int limit = left + width;
    int base = this.width;
    // The second half of the condition reuses limit for top + height; in both halves limit < start
    // catches int overflow.
    if ((limit > base) || (limit < left) || (left > base) || (left < 0)
      || ((limit = top + height) > tmp) || (limit < top) || (top > tmp) || (top < 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.subcanvas: заданная прямоугольная область выходит за пределы растровой канвы.");
    }

    // Asking for the whole canvas returns this canvas itself rather than a copy.
    if ((left == 0) && (top == 0) && (width == base) && (height == tmp))
      return this;

    GraphicBuffer buffer = this.buffer;
    tmp = buffer.getScanlength();
    // The new canvas shares the pixel array and only moves the offset; with offset 0, scanlength
    // 256, left 10, top 2 the new offset is 10 + 2 * 256 = 522. It keeps the parent's opaque flag
    // but gets its own lock, so drawing on parent and child is not serialized by one lock.
    return new RasterCanvas(new GraphicBuffer(buffer.getPixels(),
      buffer.getOffset() + left + top * tmp, tmp, width, height), opaque);
  }

  public final void copyArea(int clipLeft, int clipTop, int clipWidth, int clipHeight,
    int left, int top, int width, int height, int dstLeft, int dstTop)
  {
    // Opaque canvases include the screen canvas and any subcanvas of it, so copying within them is
    // refused.
    if (opaque)
    {
      throw new IllegalStateException(
        "RasterCanvas.copyArea: эта растровая канва представляет экран устройства, поэтому её пиксели читать нельзя.");
    }

    if ((width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.copyArea: размеры могут быть только положительными.");
    }

    int tmp = this.height;

    int limit = left + width;
    int base = this.width;
    // Only the source rectangle must lie wholly inside the canvas; the destination at (dstLeft,
    // dstTop) is only limited by the clip area.
    if ((limit > base) || (limit < left) || (left > base) || (left < 0)
      || ((limit = top + height) > tmp) || (limit < top) || (top > tmp) || (top < 0))
    {
      throw new IllegalArgumentException(
        "RasterCanvas.copyArea: заданная прямоугольная область выходит за пределы растровой канвы.");
    }

    // Validate clip area.
    limit = base;
    clipWidth = Math.min(limit, clipLeft + clipWidth) - (clipLeft = Math.max(0, clipLeft));
    if ((clipWidth > limit) || (clipWidth <= 0))
      return;
    limit = tmp;
    clipHeight = Math.min(limit, clipTop + clipHeight) - (clipTop = Math.max(0, clipTop));
    if ((clipHeight > limit) || (clipHeight <= 0))
      return;

    synchronized (lock)
    {
      GraphicBufferWithAlphaDescriptor srcDescriptor = getAlphaDescriptor();
      // Both descriptors refer to this same buffer, source and target, with alpha enabled on each.
      srcDescriptor.setAlpha(true);
      srcDescriptor.assign(buffer, left, top, width, height);

      StretchDrawDescriptor descriptor = getStretchDescriptor();
      descriptor.setAlpha(true);
      descriptor.assign(buffer, clipLeft, clipTop, clipWidth, clipHeight);
      // The copy is a stretch with equal source and target sizes and no transform, so pixels move
      // one to one.
      descriptor.assignStretch(dstLeft - clipLeft, dstTop - clipTop, width, height, srcDescriptor,
        TRANSFORM_NONE);

      MalikSystem.syscall(descriptor.getDescriptorAddress(), 39);
    }
  }

  public final void getPixels(int[] dst, int offset, int scanlength, int left, int top,
    int width, int height)
  {
    if (opaque)
    {
      throw new IllegalStateException(
        "RasterCanvas.getPixels: эта растровая канва представляет экран устройства, поэтому её пиксели читать нельзя.");
    }

    if (dst == null)
      throw new NullPointerException("RasterCanvas.getPixels: параметр dst равен нулевой ссылке.");

    if ((width <= 0) || (height <= 0))
    {
      throw new IllegalArgumentException("RasterCanvas.getPixels: размеры могут быть только положительными.");
    }

    int tmp, dstBase;
    int limit;

    limit = this.width;
    // left + width >= left catches an int overflow of left + width.
    boolean columnsInside = (left + width <= limit) &&
      (left + width >= left) && (left <= limit) && (left >= 0);

    boolean rowsInside;
    limit = this.height;
    rowsInside = (top + height <= limit) &&
      (top + height >= top) && (top <= limit) && (top >= 0);

    if (!columnsInside || !rowsInside)
    {
      throw new IllegalArgumentException(
        "RasterCanvas.getPixels: заданная прямоугольная область выходит за пределы растровой канвы.");
    }

    // A scanlength shorter than width in either direction would make rows in dst overlap, so it is
    // refused.
    if (Math.abs(scanlength) < width)
    {
      throw new IllegalArgumentException(
        "RasterCanvas.getPixels: длина линии сканирования не может быть меньше ширины.");
    }

    // With a negative scanlength the region starts before offset, so the checked range is shifted back.
    if (scanlength >= 0)
    {
      tmp = 0;
      limit = width + (height - 1) * scanlength;
    }
    else
    {
      tmp = -scanlength * (height - 1);
      limit = width + tmp;
    }

    offset -= tmp;
    limit = offset + limit;

    dstBase = dst.length;
    if ((limit > dstBase) || (limit < offset) || (offset > dstBase) || (offset < 0))
    {
      // This method throws ArrayIndexOutOfBoundsException where the draw methods throw
      // IndexOutOfBoundsException.
      throw new ArrayIndexOutOfBoundsException(
        "RasterCanvas.getPixels: индекс выходит из диапазона.");
    }

    offset += tmp;

    GraphicBuffer buffer = this.buffer;
    int[] src = buffer.getPixels();
    // tmp becomes the source index of the region's first pixel, and limit is reused to hold the
    // buffer's scanlength.
    tmp = buffer.getOffset() + left + top * (limit = buffer.getScanlength());
    dstBase = offset;
    // Rows are copied one by one. The source advances by the buffer's scanlength, which is held in
    // limit, and dst advances by scanlength. A negative value places later rows at lower indices.
    for (int i = 0; i < height; i++)
    {
      // The pixels are copied straight from the backing array with Array.copy; no system call or
      // lock is involved.
      Array.copy(src, tmp, dst, dstBase, width);
      tmp += limit;
      dstBase += scanlength;
    }
  }

  // Pushes the contents of the screen canvas to the device screen.
  public final void updateScreen()
  {
    // Only the exact screen instance passes; a subcanvas of the screen is rejected even though it
    // shares its pixels.
    if (SCREEN_CANVAS != this)
    {
      throw new IllegalStateException("RasterCanvas.updateScreen: эта операция доступна только для растровой канвы, которая представляет экран устройства.");
    }

    MalikSystem.syscall(0L, 32);
  }

  /* ***************** Свойства класса *********************** */

  public final boolean isScreenCanvas()
  {
    // Identity test, so a subcanvas of the screen canvas returns false here while isOpaque returns
    // true.
    return (SCREEN_CANVAS == this);
  }

  public final boolean isOpaque()
  {
    return opaque;
  }

  public final int getWidth()
  {
    return width;
  }

  public final int getHeight()
  {
    return height;
  }

  public final GraphicBuffer getBuffer()
  {
    // The returned buffer is the one drawn into, so changes through it show up in this canvas and
    // in any subcanvas sharing its pixels.
    return buffer;
  }

  /* ***************** Приватные переменные и методы *********************** */

  private static final RasterCanvas SCREEN_CANVAS;

  /**
   * True for the screen canvas; it sets every drawing descriptor's alpha flag to false and makes
   * getPixels and copyArea throw.
   */
  private boolean opaque;
  private int width, height;
  private Object lock;
  private GraphicBuffer buffer;
  /**
   * The four descriptors are created lazily and reused by every call on this canvas; they are only
   * obtained and filled inside synchronized (lock), so concurrent calls cannot overwrite each
   * other's data.
   */
  private GraphicBufferWithAlphaDescriptor alpha;
  private GUIElementDescriptor element;
  private StringDrawDescriptor string;
  private StretchDrawDescriptor stretch;

  private GraphicBufferWithAlphaDescriptor getAlphaDescriptor()
  {
    // Lazily creates the descriptor on first use and returns the same object afterwards; safe only
    // because callers hold lock.
    return (alpha != null) ? alpha : (alpha = new GraphicBufferWithAlphaDescriptor());
  }

  private GUIElementDescriptor getElementDescriptor()
  {
    return (element != null) ? element : (element = new GUIElementDescriptor());
  }

  private StringDrawDescriptor getStringDescriptor()
  {
    return (string != null) ? string : (string = new StringDrawDescriptor());
  }

  private StretchDrawDescriptor getStretchDescriptor()
  {
    return (stretch != null) ? stretch : (stretch = new StretchDrawDescriptor());
  }
}
