/*
 * Decodes a JPEG marker stream into packed 0xRRGGBB pixels, accepting only frames with the SOF0,
 * SOF1 or SOF2 marker. loadFromDataStream reads markers in order and keeps the quantization and
 * coding tables by ID, the single frame header and the restart interval. It hands each scan to one
 * ScanDecoder, which is created on the first scan and reused for later scans. After the end
 * marker, buildImage dequantizes every 64-value block, runs a fixed-point inverse DCT in place and
 * maps the samples to pixels with translateY or translateYCbCr. The result is stored in width,
 * height and pixels, which the getters read.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.util.Array;

/**
 * Класс граф.декодера, реализующий декодирование формата Joint Photographic Experts Group (JPEG).
 * Принимаются только кадры типов SOF0, SOF1 и SOF2, остальные типы кадров не поддерживаются.
 * Изображения из одного или двух компонентов выводятся в оттенках серого по компоненту Y,
 * изображения из трёх компонентов считаются закодированными в формате YCbCr.
 * Выходные данные преобразуются к изображению в RGB-формате.<br>
 * Для загрузки используйте метод <code>{@link #loadFromInputStream(InputStream)}</code> или
 * <code>{@link #loadFromDataStream(ExtendedDataInputStream)}</code>. Для получения копии
 * пикселей изображения используйте метод <code>{@link #getPixels()}</code>.
 * Для проверки пустоты данных используется метод <code>{@link #isEmpty()}</code>, возвращающий
 * <code>true</code> после очищения методом <code>{@link #clear()}</code>.<br>
 */
public class JPEGDecoder implements ImageDecoder{
	public static final long SIGNATURE = 0xffd8L;
	/**
	 * Selectors passed to getComponentChaffmanTableId to choose the DC or the AC table of a scan
	 * component.
	 */
	static final int DC = 0;
	static final int AC = 1;
	/**
	 * MIN and MAX bound every two-byte value whose first byte is 0xff. The default branch of the
	 * marker switch uses them to tell an unknown marker, reported as unsupported, from a value
	 * that is not a marker at all, reported as invalid data.
	 */
	static final int MIN = 0xff00;
	static final int SOF0 = 0xffc0;
	static final int SOF1 = 0xffc1;
	static final int SOF2 = 0xffc2;
	static final int SOF3 = 0xffc3;
	static final int DHT = 0xffc4;
	static final int SOF5 = 0xffc5;
	static final int SOF6 = 0xffc6;
	static final int SOF7 = 0xffc7;
	static final int JPG = 0xffc8;
	static final int SOF9 = 0xffc9;
	static final int SOF10 = 0xffca;
	static final int SOF11 = 0xffcb;
	static final int DAC = 0xffcc;
	static final int SOF13 = 0xffcd;
	static final int SOF14 = 0xffce;
	static final int SOF15 = 0xffcf;
	static final int RST0 = 0xffd0;
	static final int RST1 = 0xffd1;
	static final int RST2 = 0xffd2;
	static final int RST3 = 0xffd3;
	static final int RST4 = 0xffd4;
	static final int RST5 = 0xffd5;
	static final int RST6 = 0xffd6;
	static final int RST7 = 0xffd7;
	static final int EOI = 0xffd9;
	static final int SOS = 0xffda;
	static final int DQT = 0xffdb;
	static final int DNL = 0xffdc;
	static final int DRI = 0xffdd;
	static final int DHP = 0xffde;
	static final int EXP = 0xffdf;
	static final int APP0 = 0xffe0;
	static final int APP1 = 0xffe1;
	static final int APP2 = 0xffe2;
	static final int APP3 = 0xffe3;
	static final int APP4 = 0xffe4;
	static final int APP5 = 0xffe5;
	static final int APP6 = 0xffe6;
	static final int APP7 = 0xffe7;
	static final int APP8 = 0xffe8;
	static final int APP9 = 0xffe9;
	static final int APP10 = 0xffea;
	static final int APP11 = 0xffeb;
	static final int APP12 = 0xffec;
	static final int APP13 = 0xffed;
	static final int APP14 = 0xffee;
	static final int APP15 = 0xffef;
	static final int COM = 0xfffe;
	static final int MAX = 0xffff;
	
	static final int MAX_COMPONENTS = 3;
	
	/**
	 * Maps each coefficient's position in zigzag order to its row-major index in an 8x8 block (row
	 * times 8 plus column); entry 0 stays 0 from array initialization. For example, the third
	 * value in zigzag order (index 2) lands at 8, which is row 1, column 0.
	 */
	static final byte[] ORDER_ZIGZAG_INVERTED;
	static {
		final byte[] buffer = new byte[64];
		buffer[1] = 1;
		buffer[2] = 8;
		buffer[3] = 16;
		buffer[4] = 9;
		buffer[5] = 2;
		buffer[6] = 3;
		buffer[7] = 10;
		buffer[8] = 17;
		buffer[9] = 24;
		buffer[10] = 32;
		buffer[11] = 25;
		buffer[12] = 18;
		buffer[13] = 11;
		buffer[14] = 4;
		buffer[15] = 5;
		buffer[16] = 12;
		buffer[17] = 19;
		buffer[18] = 26;
		buffer[19] = 33;
		buffer[20] = 40;
		buffer[21] = 48;
		buffer[22] = 41;
		buffer[23] = 34;
		buffer[24] = 27;
		buffer[25] = 20;
		buffer[26] = 13;
		buffer[27] = 6;
		buffer[28] = 7;
		buffer[29] = 14;
		buffer[30] = 21;
		buffer[31] = 28;
		buffer[32] = 35;
		buffer[33] = 42;
		buffer[34] = 49;
		buffer[35] = 56;
		buffer[36] = 57;
		buffer[37] = 50;
		buffer[38] = 43;
		buffer[39] = 36;
		buffer[40] = 29;
		buffer[41] = 22;
		buffer[42] = 15;
		buffer[43] = 23;
		buffer[44] = 30;
		buffer[45] = 37;
		buffer[46] = 44;
		buffer[47] = 51;
		buffer[48] = 58;
		buffer[49] = 59;
		buffer[50] = 52;
		buffer[51] = 45;
		buffer[52] = 38;
		buffer[53] = 31;
		buffer[54] = 39;
		buffer[55] = 46;
		buffer[56] = 53;
		buffer[57] = 60;
		buffer[58] = 61;
		buffer[59] = 54;
		buffer[60] = 47;
		buffer[61] = 55;
		buffer[62] = 62;
		buffer[63] = 63;
		ORDER_ZIGZAG_INVERTED = buffer;
	}
	
	/**
	 * Fixed-point multipliers for the inverse DCT. The rotation steps multiply by them and then
	 * shift right by 12, so they count in units of 1/4096.
	 */
	private static final int ONE_SQRT_2 = 5793;
	private static final int COS_1_16_PI = 4017;
	private static final int SIN_6_16_PI = 3784;
	private static final int COS_3_16_PI = 3406;
	private static final int HALF_SQRT_2 = 2896;
	private static final int SIN_3_16_PI = 2276;
	private static final int COS_6_16_PI = 1567;
	private static final int SIN_1_16_PI = 799;
	
	/**
	 * Writes gray pixels from the first component only, so a second component is ignored. Samples
	 * are read one to one, with no scaling by sampling factors. Each sample is clamped to 0..255
	 * and copied into the red, green and blue bytes.
	 */
	private static void translateY(
					ImageHeaderChunk header,Component[] components,
			int width,int height,int[] pixels){
		Component componentY = components[0];
		int horzSizeY = componentY.horzSize;
		int[] blocksY = componentY.blocks;
		int index,iy,ix,col,x,row,y,y0;
		index = 0;
		for (iy = 0;iy < height;iy++){
			for (ix = 0;ix < width;ix++){
				col = ix >> 3;
				row = iy >> 3;
				x = ix & 7;
				y = iy & 7;
				// The block index is (col + row * horzSizeY) times 64, plus y*8+x, because <<
				// binds looser than + and *. Example: ix=10, iy=3 and horzSizeY=4 give block 1 at
				// offset 3*8+2, so the index is 64+26=90.
				if ((y0 = blocksY[col + row * horzSizeY << 6 | y << 3 | x]) < 0){
					y0 = 0;
				} else if (y0 > 255){
					y0 = 255;
				}
				pixels[index++] = y0 << 16 | y0 << 8 | y0;
			}
		}
	}
	
	/**
	 * Each pixel takes the nearest sample of every component by scaling its coordinates by that
	 * component's factor over the frame maximum, with no interpolation. With a Y factor of 2, a Cb
	 * factor of 1 and a maximum of 2, pixel x=5 reads Y column 5 and Cb column 2.
	 */
	private static void translateYCbCr(
					ImageHeaderChunk header,Component[] components,
			int width,int height,int[] pixels){
		Component componentY = components[0];
		Component componentCb = components[1];
		Component componentCr = components[2];
		int horzScaleY = componentY.horzFactor;
		int horzScaleCb = componentCb.horzFactor;
		int horzScaleCr = componentCr.horzFactor;
		int horzScaleMax = header.maxHorzFactor;
		int vertScaleY = componentY.vertFactor;
		int vertScaleCb = componentCb.vertFactor;
		int vertScaleCr = componentCr.vertFactor;
		int vertScaleMax = header.maxVertFactor;
		int horzSizeY = componentY.horzSize;
		int horzSizeCb = componentCb.horzSize;
		int horzSizeCr = componentCr.horzSize;
		int[] blocksY = componentY.blocks;
		int[] blocksCb = componentCb.blocks;
		int[] blocksCr = componentCr.blocks;
		int index,iy,ix,col,x,row,y;
		int y1,cb,cr,r,g,b,sx,sy;
		index = 0;
		for (iy = 0;iy < height;iy++){
			for (ix = 0;ix < width;ix++){
				col = (sx = ix * horzScaleY / horzScaleMax) >> 3;
				row = (sy = iy * vertScaleY / vertScaleMax) >> 3;
				x = sx & 7;
				y = sy & 7;
				// Y is shifted left by 12 so it can be added to the chroma products, which carry
				// 12 fractional bits, before the single >> 12. Cb and Cr are centred by
				// subtracting 128, so Y=128 with Cb=Cr=128 gives r=g=b=128.
				y1 = blocksY[col + row * horzSizeY << 6 | y << 3 | x] << 12;
				col = (sx = ix * horzScaleCb / horzScaleMax) >> 3;
				row = (sy = iy * vertScaleCb / vertScaleMax) >> 3;
				x = sx & 7;
				y = sy & 7;
				cb = blocksCb[col + row * horzSizeCb << 6 | y << 3 | x] - 128;
				col = (sx = ix * horzScaleCr / horzScaleMax) >> 3;
				row = (sy = iy * vertScaleCr / vertScaleMax) >> 3;
				x = sx & 7;
				y = sy & 7;
				cr = blocksCr[col + row * horzSizeCr << 6 | y << 3 | x] - 128;
				r = y1 + cr * 5743 >> 12;
				g = y1 - 1410 * cb - 2925 * cr >> 12;
				b = y1 + 7258 * cb >> 12;
				// Each channel is clamped to 0..255 only here, after conversion, and the three are
				// packed as 0xRRGGBB.
				pixels[index++] = (r < 0 ? 0 : r > 0xff ? 0xff : r) << 16 |
						(g < 0 ? 0 : g > 0xff ? 0xff : g) << 8 |
							(b < 0 ? 0 : b > 0xff ? 0xff : b);
			}
		}
	}
	
	/**
	 * Turns each component's coefficient blocks into sample values in place and then fills a
	 * width*height pixel array. It rejects a negative size, an area above Integer.MAX_VALUE, and a
	 * component whose quantization table ID has no loaded table. Components are processed last to
	 * first; each one writes only its own blocks.
	 */
	private static int[] buildImage(
			ImageHeaderChunk header,int[][] quantizationTables,
				int width,int height) throws InvalidDataFormatException{
		final int[] p = new int[0x40];
		if (width < 0 || height < 0 || (long)width * (long)height > 0x7fffffffL){
		    throw new InvalidDataFormatException(
		    		"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
		}
		final int[] buffer = new int[width * height];
		int pi0,pi1,pi2,pi3,pi4,pi5,pi6,pi7,tmp;
		int x,y,index,row,col;
		Component component;
		Component[] components = new Component[header.getComponentsCount()];
		int[] b;
		int blen;
		int[] q;
		y = components.length;
		while (y-- > 0){
			components[y] = component = header.getComponent(header.getComponentId(y));
			if ((q = quantizationTables[component.quantizationTableID]) == null){
			    throw new InvalidDataFormatException(
			    		"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
			}
			blen = (b = component.blocks).length;
			for (x = 0;x < blen;x += 0x40){
				// Деквантование.
				for (index = 0;index < 0x40;index++){
					// The quantization table is indexed in row-major order, because
					// QuantizationTableSetChunk stored it through ORDER_ZIGZAG_INVERTED.
					p[index] = b[x + index] * q[index];
				}
				// Обратное дискретное косинусное преобразование для строк.
				for (row = 0;row < 0x40;row += 8){
					// Строка содержит только постоянную составляющую.
					if (((p[row + 1] | p[row + 2] | p[row + 3] |
														p[row + 4] |
															p[row + 5] |
																p[row + 6] | p[row + 7]) == 0)){
						// This shortcut must equal the full path. That path shifts by 8 and then
						// halves twice in the butterflies, a total of >> 10, which is what the
						// shortcut applies, with rounding 512.
						Array.fill(p,row,8,
								(p[row] * ONE_SQRT_2 + 512) >> 10);
					} else {
						// The row pass keeps an extra factor of 16: it shifts by 8 rather than 12
						// after multiplying by the 1/4096 constants. It also shifts the
						// unmultiplied pi5 and pi6 left by 4 to match. The final (p + 8) >> 4
						// removes that factor.
						pi0 = (p[row] * ONE_SQRT_2 + 128) >> 8;
						pi1 = (p[row + 4] * ONE_SQRT_2 + 128) >> 8;
						pi2 = p[row + 2];
						pi3 = p[row + 6];
						pi4 = (p[row + 1] - p[row + 7]) * HALF_SQRT_2 + 128 >> 8;
						pi7 = (p[row + 1] + p[row + 7]) * HALF_SQRT_2 + 128 >> 8;
						pi5 = p[row + 3] << 4;
						pi6 = p[row + 5] << 4;
					
						// Each butterfly halves with rounding (add 1, then >> 1); two such stages
						// lie between the input and the output.
						tmp = pi0 - pi1 + 1 >> 1;
						pi0 = pi0 + pi1 + 1 >> 1;
						pi1 = tmp;
						tmp = SIN_6_16_PI * pi2 + COS_6_16_PI * pi3 + 128 >> 8; 
						pi2 = COS_6_16_PI * pi2 - SIN_6_16_PI * pi3 + 128 >> 8;
						pi3 = tmp;
						tmp = pi4 - pi6 + 1 >> 1;
						pi4 = pi4 + pi6 + 1 >> 1;
						pi6 = tmp;
						tmp = pi7 + pi5 + 1 >> 1;
						pi5 = pi7 - pi5 + 1 >> 1;
						pi7 = tmp;
						
						tmp = pi0 - pi3 + 1 >> 1;
						pi0 = pi0 + pi3 + 1 >> 1;
						pi3 = tmp;
						tmp = pi1 - pi2 + 1 >> 1;
						pi1 = pi1 + pi2 + 1 >> 1;
						pi2 = tmp;
						tmp = SIN_3_16_PI * pi4 + COS_3_16_PI * pi7 + 2048 >> 12;
						pi4 = COS_3_16_PI * pi4 - SIN_3_16_PI * pi7 + 2048 >> 12;
						pi7 = tmp;
						tmp = SIN_1_16_PI * pi5 + COS_1_16_PI * pi6 + 2048 >> 12;
						pi5 = COS_1_16_PI * pi5 - SIN_1_16_PI * pi6 + 2048 >> 12;
						pi6 = tmp;
						// Сохранение.
						p[row] = pi0 + pi7;
						p[row + 7] = pi0 - pi7;
						p[row + 1] = pi1 + pi6;
						p[row + 6] = pi1 - pi6;
						p[row + 2] = pi2 + pi5;
						p[row + 5] = pi2 - pi5;
						p[row + 3] = pi3 + pi4;
						p[row + 4] = pi3 - pi4;
					}
				}
				// Обратное дискретное косинусное преобразование для столбцов.
				for (col = 0;col < 8;col++){
					// Столбец содержит только постоянную составляющую.
					if (((p[col + 0x08] | p[col + 0x10] | p[col + 0x18] |
							p[col + 0x20] | p[col + 0x28] | p[col + 0x30] |
																p[col + 0x38]) == 0)){
						// Column shortcut: the full path shifts by 12 and then halves twice, so
						// this shifts by 14 with rounding 8192.
						tmp = (p[col] * ONE_SQRT_2 + 8192) >> 14;
						p[col] = tmp;
						p[col + 8] = tmp;
						p[col + 16] = tmp;
						p[col + 24] = tmp;
						p[col + 32] = tmp;
						p[col + 40] = tmp;
						p[col + 48] = tmp;
						p[col + 56] = tmp;
					} else {
						// The column pass keeps the scale the row pass left, so it shifts by the
						// full 12 and uses pi5 and pi6 unshifted.
						pi0 = (p[col] * ONE_SQRT_2 + 2048) >> 12;
						pi1 = (p[col + 32] * ONE_SQRT_2 + 2048) >> 12;
						pi2 = p[col + 16];
						pi3 = p[col + 48];
						pi4 = (p[col + 8] - p[col + 56]) * HALF_SQRT_2 + 2048 >> 12;
						pi7 = (p[col + 8] + p[col + 56]) * HALF_SQRT_2 + 2048 >> 12;
						pi5 = p[col + 24];
						pi6 = p[col + 40];

						tmp = pi0 - pi1 + 1 >> 1;
						pi0 = pi0 + pi1 + 1 >> 1;
						pi1 = tmp;
						tmp = SIN_6_16_PI * pi2 + COS_6_16_PI * pi3 + 2048 >> 12; 
						pi2 = COS_6_16_PI * pi2 - SIN_6_16_PI * pi3 + 2048 >> 12;
						pi3 = tmp;
						tmp = pi4 - pi6 + 1 >> 1;
						pi4 = pi4 + pi6 + 1 >> 1;
						pi6 = tmp;
						tmp = pi7 + pi5 + 1 >> 1;
						pi5 = pi7 - pi5 + 1 >> 1;
						pi7 = tmp;
						
						tmp = pi0 - pi3 + 1 >> 1;
						pi0 = pi0 + pi3 + 1 >> 1;
						pi3 = tmp;
						tmp = pi1 - pi2 + 1 >> 1;
						pi1 = pi1 + pi2 + 1 >> 1;
						pi2 = tmp;
						tmp = SIN_3_16_PI * pi4 + COS_3_16_PI * pi7 + 2048 >> 12;
						pi4 = COS_3_16_PI * pi4 - SIN_3_16_PI * pi7 + 2048 >> 12;
						pi7 = tmp;
						tmp = SIN_1_16_PI * pi5 + COS_1_16_PI * pi6 + 2048 >> 12;
						pi5 = COS_1_16_PI * pi5 - SIN_1_16_PI * pi6 + 2048 >> 12;
						pi6 = tmp;
						// Сохранение.
						p[col] = pi0 + pi7;
						p[col + 56] = pi0 - pi7;
						p[col + 8] = pi1 + pi6;
						p[col + 48] = pi1 - pi6;
						p[col + 16] = pi2 + pi5;
						p[col + 40] = pi2 - pi5;
						p[col + 24] = pi3 + pi4;
						p[col + 32] = pi3 - pi4;
					}
				}
				// Записываем блок со сдвигом уровня.
				for (index = 0;index < 0x40;index++){
					// Removes the factor 16 with rounding and adds the level shift of 128. Values
					// outside 0..255 remain until the translate methods clamp them.
					b[x + index] = (p[index] + 8 >> 4) + 128;
				}
			}
		}
		// Frames with one or two components become gray from the first component, and three become
		// colour. Any other count leaves the buffer all zero.
		switch (components.length){
		case 1:
		case 2:
			translateY(header,components,width,height,buffer);
			break;
		case 3:
			translateYCbCr(header,components,width,height,buffer);
			break;
		}
		return buffer;
	}
	
	/**
	 * The stream must already be past the 0xFFD8 signature, because loadFromDataStream reports
	 * that marker as unsupported.
	 */
	public void loadFromInputStream(InputStream s) throws IOException{
		loadFromDataStream(
				new ExtendedDataInputStream(s));
	}
	
	/**
	 * Reads markers until EOI. Coding tables are bound to components when each SOS is read, so a
	 * later DHT affects only later scans. Quantization tables are used only after EOI, so the last
	 * table loaded for an ID applies to the whole image.
	 */
	public void loadFromDataStream(ExtendedDataInputStream s) throws IOException{
	    int chunkName,len;
		int w = 0,h = 0;
		int[] p = null;
		// Массив таблиц квантования. 
		int[][] tableDQT = new int[0x10][];
		// Массив таблиц кодирования.
		ChaffmanTable[] tableDHT = new ChaffmanTable[0x20];
		// Дескриптор сканирования.
		StartOfScanChunk chunkSOS = new StartOfScanChunk();
		// Заголовок кадра.
		ImageHeaderChunk chunkSOF = null;
		// Декодер сканирования.
		ScanDecoder scanDecoder = null;
		// Restart interval from DRI. It stays 0 until a DRI segment is seen and is then passed to
		// every later scan.
		int reset = 0;
	    do {
	    	parse: switch (chunkName = s.readUnsignedShort()){
			case EOI:
				// изображение закончено.
				if (chunkSOF == null){
				    throw new InvalidDataFormatException(
				    		"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
				}
				break;
	    	///////////////////////////////////////////////////////////////////////////////////
			case APP0:
	        case APP1:
			case APP2:
	        case APP3:
	        case APP4:
	        case APP5:
	        case APP6:
	        case APP7:
	        case APP8:
	        case APP9:
	        case APP10:
	        case APP11:
	        case APP12:
	        case APP14:
	        case APP13:
	        case APP15:
	        case COM:
	        	// The segment length counts its own two bytes, so a value below 2 is invalid. A
	        	// short skip means the stream ended early.
	        	if ((len = s.readUnsignedShort() - 2) < 0){
	        		throw new InvalidDataFormatException(
	        				"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
	        	}
	    		if (s.skipBytes(len) != len){
	    			throw new InvalidDataFormatException(
	        				"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
	    		}
				break;
			///////////////////////////////////////////////////////////////////////////////////
			case SOF0:
	        case SOF1:
	        case SOF2:
				// Only one frame header is allowed, and the image size comes from it.
				if (chunkSOF != null){
				    throw new InvalidDataFormatException(
				    		"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
				}
				chunkSOF = new ImageHeaderChunk(chunkName);
				chunkSOF.loadFromDataStream(s);
				w = chunkSOF.width;
				h = chunkSOF.height;
				break;
			///////////////////////////////////////////////////////////////////////////////////
			case DHT:
			case DQT:
			{
				Object[] data;
				TableSetChunk chunk;
				if (chunkName == DQT){
					data = tableDQT;
					chunk = new QuantizationTableSetChunk();
				} else {
					data = tableDHT;
					chunk = new ChaffmanTableSetChunk();
				}
				chunk.loadFromDataStream(s);
				int count = chunk.getTablesCount();
				while (count-- > 0){
					// Tables are stored under their own ID, replacing any earlier table with that
					// ID. The Object[] view lets one loop fill either array.
					data[chunk.getTableId(count)] = chunk.getTable(count);
				}
				break;
			}
			///////////////////////////////////////////////////////////////////////////////////
	    	case DRI:
	    		// Reads the two-byte segment length and the two-byte restart interval as one int
	    		// and keeps the low 16 bits, which hold the interval.
	    		reset = s.readInt() & 0xffff;
	    		break;
	    	case SOS:
	    		int i;
	    		Component component;
	    		ChaffmanTable a,d;
	    		if (chunkSOF == null){
	    			// Сканирование встретилось раньше заголовка кадра.
	        		throw new InvalidDataFormatException(
	    	    		"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
	    		}
	    		// Built over the underlying source stream of s and reused for every later scan.
	    		if (scanDecoder == null){
	    			scanDecoder = new ScanDecoder(s.getSourceStream(),chunkSOF);
	    		}
	    		chunkSOS.loadFromDataStream(s);
	    		i = chunkSOS.getComponentsCount();
	    		// Binds the AC and DC tables of each scan component, last to first, and decodes
	    		// once every component has passed. A missing AC table is accepted only in a
	    		// progressive scan whose spectral selection starts at 0. A missing DC table is
	    		// accepted only in a progressive scan starting above 0. In any other case the loop
	    		// ends and the exception below is thrown.
	    		do {
	    			if (i-- <= 0){
	    				// Таблицы всех компонентов назначены, декодируем сканирование.
	    				scanDecoder.decodeScan(reset,chunkSOS);
	    				break parse;
	    			}
	    			component = chunkSOF.getComponent(chunkSOS.getComponentId(i));
	    			component.chaffmanTableAC = a = tableDHT[chunkSOS.getComponentChaffmanTableId(i,AC)];
	    			component.chaffmanTableDC = d = tableDHT[chunkSOS.getComponentChaffmanTableId(i,DC)];
	    		} while ((a != null || chunkSOF.getCodingType() == ImageHeaderChunk.PROGRESSIVE && chunkSOS.spectralSelectionBegin == 0) && (d != null || chunkSOF.getCodingType() == ImageHeaderChunk.PROGRESSIVE && chunkSOS.spectralSelectionBegin != 0));
				throw new InvalidDataFormatException(
        			"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
	    	///////////////////////////////////////////////////////////////////////////////////
			default:
				// Remaining markers, among them SOF3, DAC, DNL, a stray RST or 0xFFD8, reach the
				// second throw as unsupported.
				if (chunkName < MIN || chunkName > MAX){
				    throw new InvalidDataFormatException(
		        			"JPEGDecoder.loadFromInputStream: неправильный формат данных.");
				}
	        	// нераспознанный маркер
	        	throw new UnsupportedDataException(
	        			"JPEGDecoder.loadFromInputStream: неподдерживаемые данные.");
	        ///////////////////////////////////////////////////////////////////////////////////		
		    }
	    } while (chunkName != EOI);
	    // The fields are assigned only after buildImage returns, so an exception anywhere leaves
	    // the previously loaded image in place.
	    p = buildImage(chunkSOF,tableDQT,w,h);
        width = w;
		height = h;
	    pixels = p;
	}
	
	/**
	 * Zero sizes with null pixels form the empty state that clear sets and isEmpty tests.
	 */
	private int width,height;
	private int[] pixels;
	
	public void clear(){
		width = 0;
		height = 0;
		pixels = null;
	}
	
	public boolean isEmpty(){
		if (((width | height) == 0) && pixels == null){
			return true;
		}
		return false;
	}
	
	public boolean isAlphaSupported(){
		return false;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	/**
	 * Returns a new copy on each call so that callers cannot change the stored pixels, or null
	 * when no image is loaded.
	 */
	public int[] getPixels(){
		int[] p;
		if ((p = pixels) == null){
			return null;
		}
		int[] a = new int[p.length];
		Array.copy(p,0,a,0,a.length);
		return a;
	}
}
