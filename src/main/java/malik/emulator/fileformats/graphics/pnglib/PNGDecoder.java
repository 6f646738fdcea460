package malik.emulator.fileformats.graphics.pnglib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import malik.emulator.compression.zlib.Zlib;
import malik.emulator.fileformats.DataDecoder;
import malik.emulator.fileformats.DataHolder;
import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InputAdapter;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.fileformats.graphics.png.Unwrap16bitPC;
import malik.emulator.fileformats.graphics.png.Unwrap1bitPC;
import malik.emulator.fileformats.graphics.png.Unwrap1bitPP;
import malik.emulator.fileformats.graphics.png.Unwrap2bitPC;
import malik.emulator.fileformats.graphics.png.Unwrap2bitPP;
import malik.emulator.fileformats.graphics.png.Unwrap4bitPC;
import malik.emulator.fileformats.graphics.png.Unwrap4bitPP;
import malik.emulator.fileformats.graphics.png.Unwrap8bitPC;
import malik.emulator.fileformats.graphics.png.UnwrapMethod;
import malik.emulator.util.Array;

/**
 * Класс-декодировщик PNG-файлов.
 * Реализует интерфейс {@code InputAdapter}, что позволяет использовать
 * его для считывания образов, как из байтового потока, так и из
 * потока данных.
 *
 * <p>Поддерживаются все допустимые сочетания типа цвета и глубины цвета,
 * прозрачность палитры (блок tRNS), гамма-коррекция (блок gAMA), а также
 * обычный и чересстрочный (по схеме "Адам 7") порядок строк.
 *
 * <p>Величина произведения ширины на высоту не должна превышать 1000000.
 *
 * <p>В каждой строке есть фильтровочный байт; для фильтра Paeth
 * используется предиктор:
 * <pre>
 * p = a + b - c
 * pa = abs(p - a)
 * pb = abs(p - b)
 * pc = abs(p - c)
 * result = pa &lt;= pb &amp;&amp; pa &lt;= pc ? a :
 *          pb &lt;= pc                ? b : c
 * </pre>
 */
public final class PNGDecoder implements InputAdapter, DataHolder,
DataDecoder, ImageDecoder {
	// Константы: сигнатуры типов блоков и сам PNG_SIGNATURE
	/** Сигнатура двоичных данных Portable Network Graphics.*/
	public static final long PNG_SIGNATURE = -8552249625308161526L;
	
	private static final int HEADER_SIGNATURE = 1229472850,// IHDR
			GAMMA_SIGNATURE = 1732332865,// gAMA
			PALETTE_SIGNATURE = 1347179589,// PLTE
			TRANSPARENCY_SIGNATURE = 1951551059,// tRNS
			DATA_SIGNATURE = 1229209940,// IDAT
			END_SIGNATURE = 1229278788;// IEND
	
	// Параметры и данные декодируемого изображения
	private boolean useGrayscale, usePalette, useAlpha;
	private int width, height, bitDepth, components;
	private byte[] data;
	private int[] gamma, palette;
	
	/** 
	 * Считывание длинного массива байт в выходной поток. 
	 * Каждая итерация записывает в поток до 65536 байт.
	 */
	private static void copyBytes(DataInputStream input, OutputStream output,
			long bytesCount) throws IOException {
		final long fragments = bytesCount >> 16;
		int remainder;
		byte[] buffer = new byte[65536];
		// Цикл, заполняющий поток
		for (long fragment = 0; fragment < fragments; fragment++)
			{ input.readFully(buffer); output.write(buffer); }
		// Была ли "недозапись" в конце
		if ((remainder = (int) bytesCount & 0xffff) > 0)
			{ input.readFully(buffer, 0, remainder); output.write(buffer, 0, remainder); }
	}
	 // Возведение в степень
	private static double power(double base, double exponent) {
		return Double.isNaN(base) || Double.isNaN(exponent) ? Double.NaN
				: base <= 0 ? 0 : Math.pow(base, exponent);
	}
	 // Фильтровочный предиктор Паета
	private static int paethPredictor(int a, int b, int c) {
		int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math
				.abs(p - c);
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}
	 
	private final class DecodeNormal implements DecodeMethod {
		DecodeNormal() {
			super();
		}

		@Override
		public int decode(byte[] data, int offset, int pixelType,
				byte[] imageData, int imageWidth, int imageHeight) {
			return decodeNormal(data, offset, pixelType, imageData,
					imageWidth, imageHeight);
		}
	}

	private final class DecodeAdam7 implements DecodeMethod {
		/* Конструктор. */
		DecodeAdam7() {
			super();
		}

		@Override
		public int decode(byte[] data, int offset, int pixelType,
				byte[] imageData, int imageWidth, int imageHeight) {
			return decodeAdam7(data, offset, pixelType, imageData,
					imageWidth, imageHeight);
		}
	}
	
	/** Создает декодер типа PNG. */
	public PNGDecoder() {
		super();
		clear();
	}

	/** Загружает изображение в формате PNG из указанного потока. */
	public void loadFromInputStream(InputStream stream) throws IOException,
			InvalidDataFormatException {
		loadFromDataStream(new DataInputStream(stream));
	}

	/** Загружает изображение в формате PNG из указанного потока данных. */
	public void loadFromDataStream(DataInputStream stream) throws IOException,
			InvalidDataFormatException {
		// Переменные
		boolean headerHandled = false, gammaHandled = false,
				paletteHandled = false, transparencyHandled = false;
		int pixelType = -1, imgWidth = 0, imgHeight = 0, componentCount = 0;
		DecodeMethod decodeMethod = null;
		ByteArrayOutputStream compressedData = null;
		int blockId;
		// Цикл: чтение байтов из потока (длина блока, его тип, данные блока, CRC-суммы)
		clear();
		do {
			// Получение длины и типа блока
			int chunkLength = stream.readInt();
			switch (blockId = stream.readInt()) {
			case HEADER_SIGNATURE: // IHDR
				// Проверка правильности считывание (повторный блок, длина блока)
				if (headerHandled || chunkLength != 13)
					invalidFormat();
				// Считывание (из потока) данных об изображении
				// (начиная с ширины, заканчивая методом чересстрочности)
				int headerWidth = stream.readInt();
				int headerHeight = stream.readInt();
				int depth = stream.readByte();
				int colorType = stream.readByte();
				int compressionMethod = stream.readByte();
				int filterMethod = stream.readByte();
				int interlaceMethod = stream.readByte();
				// Число пикселей и проверка на возможность декодирования
				long area = (headerWidth & 0xffff_ffffL) *
						(headerHeight & 0xffff_ffffL);
				if (area <= 0 || area > 1_000_000 ||
						// Метод сжатия
						compressionMethod != 0 ||
						// Метод фильтрации
						(filterMethod != 0) ||
						// Метод чересстрочности
						(interlaceMethod != 0 && interlaceMethod != 1) ||
						// Недопустимое сочетание типа цвета и глубины цвета
						((colorType != 0 || depth != 1 && depth != 2
								&& depth != 4 && depth != 8 && depth != 16)
						&&
						(colorType != 3 || depth != 1 && depth != 2
								&& depth != 4 && depth != 8)
						&&
						(colorType != 2 && colorType != 4 && colorType != 6
								|| depth != 8 && depth != 16)))
					invalidFormat();
				// Сохранение данных (из считанных исходных данных о цвете, глубине, прозрачности)
				pixelType = colorType;
				useGrayscale = colorType == 0 || colorType == 4;
				usePalette = colorType == 3;
				useAlpha = colorType == 4 || colorType == 6;
				// Размеры, глубина цвета
				imgWidth = headerWidth;
				width = headerWidth;
				imgHeight = headerHeight;
				height = headerHeight;
				bitDepth = depth;
				// Сколько компонентов нужно обрабатывать (от количества байт, приходящих на один пиксель)
				switch (colorType) {
				case 0: // оттенки серого
				case 3: // палитра
					componentCount = 1;
					components = 1;
					break;
				case 2: // RGB
					componentCount = 3;
					components = 3;
					break;
				case 4: // оттенки серого с альфа-каналом
					componentCount = 2;
					components = 2;
					break;
				case 6: // RGB с альфа-каналом
					componentCount = 4;
					components = 4;
					break;
				}
				// Метод чересстрочности
				switch (interlaceMethod) {
				case 0:
					decodeMethod = new DecodeNormal();
					break;
				case 1:
					decodeMethod = new DecodeAdam7();
					break;
				}
				// Маркер значения, дающий понять, что блок IHDR изучен полностью
				headerHandled = true;
				// Дальнейшее осуществление перечисленных действий повлечет за собой ошибку
				break;
			case DATA_SIGNATURE: // IDAT
				// Блок со сжатыми данными изображения. Он должен следовать
				// после IHDR; таких блоков может быть больше одного
				if (!headerHandled || chunkLength < 0)
					invalidFormat();
				// Если это нужно, то РАЗНЫЕ считываемые блоки IDAT пишутся
				// в один поток, но обработка по-прежнему идет в случае IEND
				copyBytes(
					stream, compressedData == null ?
						(compressedData = new ByteArrayOutputStream()) :
						compressedData, chunkLength
				);
				break;
			case END_SIGNATURE: // IEND
				// Распаковка накопленных данных и декодирование изображения
				if (!headerHandled || chunkLength != 0 || compressedData == null)
					invalidFormat();
				byte[] decompressedData = Zlib.decompress(compressedData.toByteArray());
				// Распакованных данных должно хватать на все строки изображения
				if (decompressedData == null || decompressedData.length <
						getDataSize(imgWidth, imgHeight, pixelType,
								decodeMethod instanceof DecodeAdam7))
					invalidFormat();
				decodeMethod.decode(decompressedData, 0,
						pixelType, data = new byte[imgWidth * imgHeight * componentCount],
						imgWidth, imgHeight);
				break;
			case PALETTE_SIGNATURE: // PLTE
				// Проверка: была ли до этого найдена сигнатура IHDR, не была ли
				// палитра уже считана, верна ли длина блока
				if (!headerHandled || paletteHandled ||
				// Не более 256 цветов по 3 байта; длина кратна 3
						chunkLength < 0 || chunkLength > 768 || chunkLength % 3 != 0)
					invalidFormat();
				int limit = chunkLength / 3;
				int[] paletteArray = palette;
				// Считывание всех цветов без учета прозрачности и сохранение
				for (int i = 0; i < limit; i++) {
					int r = stream.readUnsignedByte();
					int g = stream.readUnsignedByte();
					int b = stream.readUnsignedByte();
					paletteArray[i] = 0xff << 24 | r << 16 | g << 8 | b;
				}
				paletteHandled = true;
				break;
			case GAMMA_SIGNATURE: // gAMA
				// Проверка длины и порядка блоков (прерывание, если PNG поврежден)
				if (!headerHandled || gammaHandled || chunkLength != 4)
					invalidFormat();
				int[] gammaTable = gamma;
				// Число гаммы всегда 4 байта
				double gammaValue = stream.readInt();
				// Экспоненциальное гамма
				double exponent = 100_000D / (2.2D * gammaValue);
				// Заполнение гамм-таблицы
				for (int i = 0; i <= 0xff; i++)
					gammaTable[i] = (int) Math.round(255D * power(i / 255D, exponent));
				// Сигнал того, что все прочитано
				gammaHandled = true;
				break;
			case TRANSPARENCY_SIGNATURE: // tRNS
				// Проверка порядка блоков и длины (не более 256 значений прозрачности)
				if (!headerHandled || transparencyHandled || chunkLength < 0
						|| chunkLength > 256)
					invalidFormat();
				if (usePalette) {
					// Если палитра была использована
					paletteArray = palette;
					for (int i = 0; i < chunkLength; i++)
						paletteArray[i] = paletteArray[i] & 0xff_ffff
								| stream.readUnsignedByte() << 24;
				} else
					// Перемещение к следующему блоку относительно длины блока
					stream.skipBytes(chunkLength);
				// Та же самая метка
				transparencyHandled = true;
				break;
			default:
				// Неизвестный тип блока - перемещение к следующему блоку
				new ExtendedDataInputStream(stream).skip(chunkLength & 0xffff_ffffL);
			}
			// Пропуск CRC (контрольная сумма не проверяется)
			stream.skipBytes(4);
		} while (blockId != END_SIGNATURE); // IEND
	}

	@Override
	public void clear() {
		useGrayscale = useAlpha = usePalette = false;
		width = height = components = bitDepth = 0;
		data = null;
		int[] g;
		if ((g = gamma) == null)
			g = gamma = new int[256];
		int[] p;
		if ((p = palette) == null)
			p = palette = new int[256];
		for (int i = 0; i <= 0xff; i++) {
			g[i] = i;
			p[i] = 0;
		}
	}

	@Override
	public boolean isEmpty() {
		if (data == null)
			return true;
		return false;
	}

	@Override
	public boolean isAlphaSupported() {
		return true;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** Возвращает битовый массив с цветами из образа. */
	@Override
	public int[] getPixels() {
		if (data == null)
			return null;
		int offset = 0, step = components;
		int[] result = new int[width * height];
		for (int i = 0, size = result.length; i < size; i++) {
			result[i] = readPixel(offset);
			offset += step;
		}
		return result;
	}
	
	/**
	 * Метод, использующийся при чтении в нормальном режиме. 
	 * @see #decodeAdam7(byte[], int, int, byte[], int, int)
	 */
	int decodeNormal(byte[] data, int offset, int pixelType, byte[] imageData,
			int imageWidth, int imageHeight) {
		int result = offset, filterOffset = getFilterOffset(pixelType),
				outOffset = 0, limit, rowLength = imageWidth * components,
				lineSize = getLineSize(imageWidth, pixelType);
		UnwrapMethod unwrapper = null;
		int previousLineOffset = lineSize + 1;
		// Первичная подготовка и выбор метода
		if (usePalette)
			switch (bitDepth) {
			case 1:
				unwrapper = new Unwrap1bitPP();
				break;
			case 2:
				unwrapper = new Unwrap2bitPP();
				break;
			case 4:
				unwrapper = new Unwrap4bitPP();
				break;
			case 8:
				unwrapper = new Unwrap8bitPC();
				break;
			}
		else
			switch (bitDepth) {
			case 1:
				unwrapper = new Unwrap1bitPC();
				break;
			case 2:
				unwrapper = new Unwrap2bitPC();
				break;
			case 4:
				unwrapper = new Unwrap4bitPC();
				break;
			case 8:
				unwrapper = new Unwrap8bitPC();
				break;
			case 16:
				unwrapper = new Unwrap16bitPC();
			}
		// Считывание
		for (int i = 0; i < imageHeight; i++) {
			// Получение фильтра
			switch (data[result++]) {
			case 0: // PNG_FILTER_NONE
				// Выходной битовый массив не меняется
				break;
			case 1: // PNG_FILTER_SUB
				// Восстановление информации (предыдущая плюс текущая)
				limit = result + lineSize;
				for (int j = result + filterOffset; j < limit; j++)
					data[j] += data[j - filterOffset];
				break;
			case 2: // PNG_FILTER_UP
				if (i > 0) {
					limit = result + lineSize;
					for (int j = result; j < limit; j++)
						data[j] += data[j - previousLineOffset];
				}
				break;
			case 3: // PNG_FILTER_AVERAGE
				if (i > 0) {
					limit = result + filterOffset;
					int j;
					for (j = result; j < limit; j++)
						data[j] += (data[j - previousLineOffset] & 255) >> 1;
					limit = result + lineSize;
					for (; j < limit; j++)
						data[j] += ((data[j - filterOffset] & 255) + (data[j
								- previousLineOffset] & 255)) >> 1;
				} else {
					limit = result + lineSize;
					for (int j = result + filterOffset; j < limit; j++)
						data[j] += (data[j - filterOffset] & 255) >> 1;
				}
				break;
			case 4: // PNG_FILTER_PAETH
				if (i > 0) {
					limit = result + filterOffset;
					int j;
					for (j = result; j < limit; j++)
						data[j] += paethPredictor(0, data[j
								- previousLineOffset] & 255, 0);
					limit = result + lineSize;
					for (; j < limit; j++)
						data[j] += paethPredictor(data[j - filterOffset] & 255,
								data[j - previousLineOffset] & 255, data[j
										- filterOffset - previousLineOffset] & 255);
				} else {
					limit = result + filterOffset;
					int j;
					for (j = result; j < limit; j++)
						data[j] += paethPredictor(0, 0, 0);
					limit = result + lineSize;
					for (; j < limit; j++)
						data[j] += paethPredictor(data[j - filterOffset] & 255,
								0, 0);
				}
			}
			unwrapper.unwrap(data, result, imageData, outOffset, rowLength);
			// Перемещение относительно предыдущей полосы
			outOffset += rowLength;
			result += lineSize;
		}
		return result;
	}

	/* Метод, использующийся при чтении в режиме чересстрочности. */
	int decodeAdam7(byte[] data, int offset, int pixelType, byte[] imageData,
			int imageWidth, int imageHeight) {
		int result = offset, limit, componentCount = components;
		// Параметры проходов по 4 бита: xstart, ystart, xinc, yinc
		int[] adam7interlacing = new int[] {
				0x0_0_8_8, 0x4_0_8_8, 0x0_4_4_8, 0x2_0_4_4, 0x0_2_2_4,
				0x1_0_2_2, 0x0_1_1_2
		};
		limit = adam7interlacing.length;
		for (int pass = 0, currentInterlacing, xstart, ystart, xinc, yinc, passWidth, passHeight; pass < limit; pass++) {
			// Получение пачки параметров для последующей обработки
			currentInterlacing = adam7interlacing[pass];
			xstart = currentInterlacing >> 12 & 0xf;
			ystart = currentInterlacing >> 8 & 0xf;
			xinc = currentInterlacing >> 4 & 0xf;
			yinc = currentInterlacing & 0xf;
			// Размеры
			passWidth = (imageWidth - xstart + xinc - 1) / xinc;
			passHeight = (imageHeight - ystart + yinc - 1) / yinc;
			// Так как изображение выводится в несколько проходов, то необходимо
			// принимать эти "малые" данные во временно хранилище
			byte[] passData = new byte[passWidth * passHeight * componentCount];
			// Пустые проходы в потоке отсутствуют
			if (passWidth > 0 && passHeight > 0)
				result = decodeNormal(data, result, pixelType, passData, passWidth,
						passHeight);
			int y0 = 0, x0;
			// Заполнение итогового массива
			for (int y = ystart; y < imageHeight; y += yinc) {
				x0 = 0;
				for (int x = xstart; x < imageWidth; x += xinc) {
					// Копирование пикселя прохода в итоговый массив
					Array.copy(passData,
							(y0 * passWidth + x0) * componentCount, imageData,
							(y * imageWidth + x) * componentCount,
							componentCount);
					x0++;
				}
				y0++;
			}
		}
		return result;
	}
	
	 // Метод, вызывающийся тогда, когда PNG-файл был поврежден.
	private void invalidFormat() throws InvalidDataFormatException {
		clear();
		throw new InvalidDataFormatException(
				"Декодирование PNG-файлов: неправильный формат файла.");
	}

	// Вычисление длины строки в зависимости от цвета
	private int getLineSize(int width, int pixelType) {
		return (pixelType == 0 || pixelType == 3) ? (width * bitDepth + 7) >> 3
				: (width * bitDepth * components) >> 3;
	}

	// Вычисление объема распакованных данных (строки вместе с фильтровочными байтами)
	private int getDataSize(int imageWidth, int imageHeight, int pixelType,
			boolean interlaced) {
		if (!interlaced)
			return imageHeight * (getLineSize(imageWidth, pixelType) + 1);
		int[] adam7interlacing = new int[] {
				0x0_0_8_8, 0x4_0_8_8, 0x0_4_4_8, 0x2_0_4_4, 0x0_2_2_4,
				0x1_0_2_2, 0x0_1_1_2
		};
		int size = 0;
		for (int i = 0; i < adam7interlacing.length; i++) {
			int p = adam7interlacing[i], xinc = p >> 4 & 0xf, yinc = p & 0xf;
			int passWidth = (imageWidth - (p >> 12 & 0xf) + xinc - 1) / xinc;
			int passHeight = (imageHeight - (p >> 8 & 0xf) + yinc - 1) / yinc;
			if (passWidth > 0 && passHeight > 0)
				size += passHeight * (getLineSize(passWidth, pixelType) + 1);
		}
		return size;
	}

	// Вычисление размера фильтра
	private int getFilterOffset(int pixelType) {
		return pixelType == 0 || pixelType == 3 ? bitDepth < 16 ? 1 : 2
				: bitDepth * components >> 3;
	}

	// Чтение цвета пикселя с учетом палитры и гамма-коррекции
	private int readPixel(int offset) {
		byte[] pixels = data;
		int[] gammaTable = gamma;
		int a, r, g, b;
		if (usePalette) {
			int p;
			a = (p = palette[pixels[offset] & 255]) >> 24;
			r = p >> 16 & 255;
			g = p >> 8 & 255;
			b = p & 255;
		} else if (useAlpha)
			if (useGrayscale) {
				a = pixels[offset + 1];
				r = g = b = pixels[offset] & 255;
			} else {
				a = pixels[offset + 3];
				r = pixels[offset] & 255;
				g = pixels[offset + 1] & 255;
				b = pixels[offset + 2] & 255;
			}
		else {
			a = 255;
			if (useGrayscale)
				r = g = b = pixels[offset] & 255;
			else {
				r = pixels[offset] & 255;
				g = pixels[offset + 1] & 255;
				b = pixels[offset + 2] & 255;
			}
		}
		return a << 24 | gammaTable[r] << 16 | gammaTable[g] << 8
				| gammaTable[b];
	}
}
