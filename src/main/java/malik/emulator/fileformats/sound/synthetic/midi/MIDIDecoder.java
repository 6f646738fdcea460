package malik.emulator.fileformats.sound.synthetic.midi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.microedition.media.Control;
import javax.microedition.media.control.MetaDataControl;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.sound.synthetic.SoundDecoderSynthetic;
import malik.emulator.microedition.media.ControlList;
import malik.emulator.microedition.media.SyntheticPlayerDecoder;
import malik.emulator.util.Array;

/**
 * Класс MIDIDecoder представляет собой реализацию декодера MIDI-файла.
 *
 * @see SoundDecoderSynthetic
 * @see SyntheticPlayerDecoder
 */
public final class MIDIDecoder extends ControlList implements SoundDecoderSynthetic, SyntheticPlayerDecoder {
	public static final long SIGNATURE = 0x4D546864L;
	public static final String MIME_TYPE = "audio/midi";
	private static final double DEFAULT_TEMPO = 500000.0;
	private static final int MAXIMUM_TRACKS = 128;
	private static final int MTRK = 0x4D54726B;
	//** Флаг остановки процесса декодирования. **/
	private volatile boolean stopped;
	//** Закодированные данные. **/
	private long[] messages;
	private final MetaData info;

	public MIDIDecoder() {
		MetaData info = new MetaData();
		super.controls = new Control[] { info };
		this.info = info;
	}

	/**
	 * Метод loadFromInputStream предназначен для загрузки данных.
	 *
	 * @param stream
	 * входной поток данных.
	 *
	 * @throws NullPointerException
	 * если параметр stream равен нулевой ссылке.
	 * @throws IOException
	 * если произошла ошибка ввода.
	 * @throws UnsupportedDataException
	 * если данные не поддерживаются.
	 * @throws InvalidDataFormatException
	 * если данные имеют недопустимый формат.
	 */
	public void loadFromInputStream(InputStream stream)
	throws IOException {
		loadFromDataStream(new ExtendedDataInputStream(stream));
	}

	/**
	 * Метод loadFromDataStream предназначен для загрузки данных.
	 *
	 * @param stream
	 * описатель входного потока данных.
	 *
	 * @throws NullPointerException
	 * если параметр stream равен нулевой ссылке.
	 * @throws IOException
	 * если произошла ошибка ввода.
	 * @throws UnsupportedDataException
	 * если данные не поддерживаются.
	 * @throws InvalidDataFormatException
	 * если данные имеют недопустимый формат.
	 */
	public void loadFromDataStream(ExtendedDataInputStream stream)
	throws IOException {
		checkStopped();
		//Проверяем длину заголовка.
		if (stream.readInt() != 6) throw new InvalidDataFormatException(
			"MIDIDecoder.loadFromInputStream: неправильный формат данных.");
		//Получаем тип MIDI-файла.
		stream.readUnsignedShort();
		//Получаем число дорожек.
		int ntracks = stream.readUnsignedShort();
		if (ntracks > MAXIMUM_TRACKS)
			throw new UnsupportedDataException(
				"MIDIDecoder.loadFromInputStream: неподдерживаемые данные.");
		if (ntracks <= 0) throw new InvalidDataFormatException(
			"MIDIDecoder.loadFromInputStream: неправильный формат данных.");
		//Получаем длительность четверти в тиках.
		int ippqn = stream.readShort();
		if (ippqn <= 0) throw new UnsupportedDataException(
			"MIDIDecoder.loadFromInputStream: неподдерживаемые данные.");
		Track[] tracks = new Track[ntracks];
		//Обрабатываем дорожки MIDI-файла.
		for (int i = 0; i < ntracks; ++i) {
			checkStopped();
			int signature = stream.readInt();
			int size = stream.readInt();
			if (signature != MTRK) {
				stream.skip(size & 0xFFFFFFFFL);
				i--;
				continue;
			} else if (size < 0) throw new UnsupportedDataException(
				"MIDIDecoder.loadFromInputStream: неподдерживаемые данные.");
			//Получаем сырые данные дорожки.
			tracks[i] = new Track(readTrackData(stream, size));
		}
		checkStopped();
		double ppms = 1000.0 * ippqn;
		double tempo = DEFAULT_TEMPO;
		double time = 0.0;
		long prevTime = 0;
		int count = 1;
		int endedTracks = 0;
		long[] messages = new long[15];
		String copyright = null;
		/*
		 * Обрабатываем опорные точки дельта-времени всех дорожек.
		 */
		for (int i = ntracks; i-- > 0;) {
			checkStopped();
			tracks[i].readTimeInDelta();
		}
		while (true) {
			checkStopped();
			Track channel;
			long min = (channel = tracks[0]).eventTimeInDelta;
			/*
			 * Определяем дорожку, обладающую самым малым значением
			 * опорной точки дельта-времени.
			 */
			for (int i = 1; i < ntracks; ++i) {
				checkStopped();
				Track track;
				long delta;
				if ((delta = (track = tracks[i]).eventTimeInDelta) < min) {
					channel = track;
					min = delta;
				}
			}
			int a;
			//Получаем байт состояния сообщения.
			if ((a = channel.read()) < 0) break;
			/*
			 * Если байт не является байтом состояния, то используем
			 * предыдущий байт состояния.
			 */
			if ((a & 0x80) == 0) {
				a = channel.lastStatusByte;
				channel.seek(-1);
			} else if (a != 255) channel.lastStatusByte = a;
			int b;
			int c;
			//Определяем какие данные получить.
			if (a >= 128 && a < 192 || a >= 224 && a < 240) {
				b = channel.read();
				c = channel.read();
			} else if (a >= 192 && a < 224) {
				b = channel.read();
				c = 0;
			} else if (a == 240 || a == 247) {
				channel.seek(channel.readVariableLengthValue());
				channel.readTimeInDelta();
				continue;
			} else if (a == 241 || a == 243) {
				channel.seek(1);
				channel.readTimeInDelta();
				continue;
			} else if (a == 242) {
				channel.seek(2);
				channel.readTimeInDelta();
				continue;
			} else if (a == 255) {
				//Получаем тип мета-события.
				switch (channel.read()) {
					case 0x2: {
						copyright = channel.readText();
						channel.readTimeInDelta();
						continue;
						}
					case 0x51: {
						//Получаем длину сообщения.
						if ((a = channel.readVariableLengthValue()) < 3)
							break;
						b = channel.read();
						c = channel.read();
						int d = channel.read();
						if ((b | c | d) < 0) break;
						time += (channel.eventTimeInDelta - prevTime) * tempo / ppms;
						prevTime = channel.eventTimeInDelta;
						tempo = b << 16 | c << 8 | d;
						channel.seek(a - 3);
						channel.readTimeInDelta();
						continue;
						}
					case 0x2F:
						//Проверяем длину мета-события.
						if (channel.read() == 0) {
							if (++endedTracks < ntracks) {
								channel.endOfTrack();
								continue;
							}
							long delta;
							double deltaTime =
								(delta = channel.eventTimeInDelta - prevTime) *
								tempo / ppms;
							prevTime += delta;
							time += deltaTime;
							if (count == messages.length) {
								long[] array = new long[(count << 1) + 1];
								Array.copy(messages, 0, array, 0, count);
								messages = array;
							}
							messages[count++] = (long)time << 24 | 0xFF2F00;
						}
						break;
					case -1:
						break;
					default:
						channel.seek(
							channel.readVariableLengthValue());
						channel.readTimeInDelta();
						continue;
				}
				break;
			} else {
				channel.readTimeInDelta();
				continue;
			}
			long delta;
			/*
			 * Вычисляем интервал времени, через который должно произойти
			 * событие.
			 */
			double deltaTime =
				(delta = channel.eventTimeInDelta - prevTime) *
				tempo / ppms;
			prevTime += delta;
			time += deltaTime;
			if (count == messages.length) {
				long[] array = new long[(count << 1) + 1];
				Array.copy(messages, 0, array, 0, count);
				messages = array;
			}
			//Записываем событие.
			messages[count++] =
				(long)time << 24 | a << 16 | b << 8 | c;
			channel.readTimeInDelta();
		}
		if (count < messages.length) {
			long[] array = new long[count];
			Array.copy(messages, 0, array, 0, count);
			messages = array;
		}
		this.messages = messages;
		info.copyright = copyright;
	}

	/**
	 * Метод stopLoading останавливает процесс декодирования.
	 */
	public void stopLoading() {
		stopped = true;
	}

	/**
	 * Метод clear очищает декодер.
	 */
	public void clear() {
		stopped = false;
		messages = null;
		info.copyright = null;
	}

	/**
	 * Метод isEmpty определяет содержит ли декодер данные.
	 *
	 * @return
	 * true, если декодер не содержит данных, иначе false.
	 */
	public boolean isEmpty() {
		if (messages == null && info.copyright == null)
			return true;
		return false;
	}

	/**
	 * Метод getMessages возвращает сообщения - элементарные блоки данных
	 * процесса проигрывания.
	 *
	 * @return
	 * клон сообщений.
	 */
	public long[] getMessages() {
		long[] array = messages;
		if (array == null)
			return null;
		Array.copy(array, 0, array = new long[array.length], 0, array.length);
		return array;
	}

	/**
	 * Метод getContentType возвращает MIME-тип.
	 *
	 * @return
	 * MIME-тип.
	 */
	public String getContentType() {
		return MIME_TYPE;
	}

	/*
	 * Метод checkStopped проверяет наличие запроса на остановку декодирования
	 * и в случае обнаружения запроса выбрасывает исключение.
	 */
	private void checkStopped()
	throws InterruptedIOException {
		if (stopped) {
			stopped = false;
			throw new InterruptedIOException(
				"MIDIDecoder.loadFromInputStream: процесс декодирования был прерван.");
		}
	}

	private static byte[] readTrackData(ExtendedDataInputStream stream, int size)
	throws IOException {
		if (size <= 0x10000) {
			byte[] result = new byte[size];
			stream.readFully(result);
			return result;
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream(0x10000);
		byte[] chunk = new byte[0x10000];
		for (int remaining = size; remaining > 0;) {
			if (remaining < chunk.length) chunk = new byte[remaining];
			stream.readFully(chunk);
			result.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return result.toByteArray();
	}

	private static final class MetaData implements Control, MetaDataControl {
		public String copyright;

		public MetaData() {}

		public String[] getKeys() {
			return new String[] { "copyright" };
		}

		public String getKeyValue(String key) {
			if ("copyright".equals(key))
				return copyright;
			throw new IllegalArgumentException(
				"MetaDataControl.getKeyValue: аргумент key " +
				"имеет недопустимое значение.");
		}
	}

	private static final class Track extends ByteArrayInputStream {
		public int lastStatusByte;
		public long eventTimeInDelta;

		public Track(byte[] track) {
			super(track);
		}

		public void seek(int offset) {
			pos += offset;
		}

		public void endOfTrack() {
			eventTimeInDelta = Long.MAX_VALUE;
		}

		public void readTimeInDelta() {
			eventTimeInDelta += readVariableLengthValue();
		}

		public int readVariableLengthValue() {
			int count;
			int value = 0;
			int pos = this.pos;
			byte[] buf = this.buf;
			int size = buf != null ? buf.length : 0;
			for (count = 4; pos >= 0 && pos < size && count-- > 0;) {
				int a = buf[pos++] & 0xFF;
				value = value << 7 | (a & 0x7F);
				if ((a & 0x80) == 0)
					break;
			}
			this.pos = pos;
			return value;
		}

		public String readText() {
			int length = readVariableLengthValue();
			byte[] text = new byte[Math.max(0, Math.min(length, count - pos))];
			read(text, 0, text.length);
			char[] chars = new char[text.length];
			for (int i = chars.length; i-- > 0;)
				chars[i] = (char)(text[i] & 0xFF);
			return new String(chars);
		}
	}
}
