package malik.emulator.fileformats.sound.synthetic.midi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import malik.emulator.fileformats.EmptyAdapterException;
import malik.emulator.fileformats.ExtendedDataOutputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.sound.synthetic.SoundEncoderSynthetic;
import malik.emulator.util.Array;

/**
 * Класс MIDIEncoder представляет собой реализацию кодера MIDI-файла.
 *
 * @see SoundEncoderSynthetic
 */
public final class MIDIEncoder implements SoundEncoderSynthetic {
	public static final long SIGNATURE = 0x4D546864L;
	private static final int PPQN = 100;
	private static final int TEMPO = 100000;
	private static final int MTRK = 0x4D54726B;
	/**
	 * Закодированные данные.
	 */
	private long[] messages;

	public MIDIEncoder() {
	}

	/**
	 * Метод saveToOutputStream предназначен для сохранения данных.
	 *
	 * @param stream
	 * выходной поток данных.
	 *
	 * @throws NullPointerException
	 * если параметр stream равен нулевой ссылке.
	 * @throws IOException
	 * если произошла ошибка ввода-вывода.
	 * @throws EmptyAdapterException
	 * если данные пусты.
	 */
	public void saveToOutputStream(OutputStream stream)
	throws IOException {
		saveToDataStream(new ExtendedDataOutputStream(stream));
	}

	/**
	 * Метод saveToDataStream предназначен для сохранения данных.
	 *
	 * @param stream
	 * описатель выходного потока данных.
	 *
	 * @throws  NullPointerException
	 * если параметр stream равен нулевой ссылке.
	 * @throws IOException
	 * если произошла ошибка ввода-вывода.
	 * @throws EmptyAdapterException
	 * если данные пусты.
	 */
	public void saveToDataStream(ExtendedDataOutputStream stream)
	throws IOException {
		long[] messages;
		if ((messages = this.messages) == null)
			throw new EmptyAdapterException(
				"MIDIEncoder.saveToOutputStream: кодер не содержит данные.");
		Track track = new Track();
		//Записываем нулевое дельта-время.
		track.writeVariableLengthValue(0);
		//Записываем признак мета-события.
		track.write(0xFF);
		//Записываем тип мета-события (смена темпа).
		track.write(0x51);
		//Записываем длину данных мета-события.
		track.write(0x03);
		//Записываем длительность четверти в микросекундах (три байта).
		track.write(0x01);
		track.write(TEMPO >> 8);
		track.write(TEMPO);
		long prevTime = 0;
		int prevStatusByte = 0;
		for (int i = 0, n = messages.length; i < n; ++i) {
			long time = messages[i] >> 24;
			int message = (int)messages[i] & 0xFFFFFF;
			int delta = (int)(time - prevTime);
			int a = message >> 16;
			int b = message >> 8 & 0xFF;
			int c = message & 0xFF;
			if (a >= 128 && a < 240) {
				prevTime = time;
				track.writeVariableLengthValue(delta);
				if (a != prevStatusByte || b >= 128) {
					prevStatusByte = a;
					track.write(a);
				}
				track.write(b);
				if (a < 192 || a >= 224)
					track.write(c);
				continue;
			}
			if (message == 0xFF2F00) {
				track.writeVariableLengthValue(delta);
				track.write(0xFF);
				track.write(0x2F);
				track.write(0x00);
				break;
			}
		}
		//Записываем сигнатуру MIDI-файла.
		stream.writeInt((int)SIGNATURE);
		//Записываем длину заголовка MIDI-файла.
		stream.writeInt(0x00000006);
		//Записываем тип MIDI-файла.
		stream.writeShort(0x0000);
		//Записываем число дорожек.
		stream.writeShort(0x0001);
		//Записываем длительность четверти в тиках.
		stream.writeShort(PPQN);
		//Записываем сигнатуру дорожки.
		stream.writeInt(MTRK);
		byte[] data;
		//Записываем длину дорожки.
		stream.writeInt((data = track.toByteArray()).length);
		//Записываем данные дорожки.
		stream.write(data);
	}

	/**
	 * Метод clear очищает кодер.
	 */
	public void clear() {
		messages = null;
	}

	/**
	 * Метод setMessages устанавливает сообщения - элементарные блоки данных
	 * процесса проигрывания.
	 *
	 * @param messages
	 * сообщения.
	 *
	 * @throws NullPointerException
	 * если параметр messages равен нулевой ссылке.
	 * @throws UnsupportedDataException
	 * если данные не поддерживаются.
	 * @throws InvalidDataFormatException
	 * если данные имеют недопустимый формат.
	 */
	public void setMessages(long[] messages)
	throws InvalidDataFormatException, UnsupportedDataException {
		if (messages == null)
			throw new NullPointerException(
				"MIDIEncoder.setMessages: аргумент messages " +
				"равен нулевой ссылке.");
		if (messages.length == 0)
			throw new InvalidDataFormatException(
				"MIDIEncoder.setMessages: неправильный формат данных.");
		Array.copy(messages, 0, messages =
			new long[messages.length], 0, messages.length);
		long prevTime = 0;
		for (int i = 0, limit = messages.length - 1; i < messages.length; ++i) {
			int message = (int)(messages[i] & 0xFFFFFF);
			if (i == limit && message != 0xFF2F00)
				throw new InvalidDataFormatException(
					"MIDIEncoder.setMessages: неправильный формат данных.");
			if ((message & 0x800000) == 0)
				continue;
			long time = messages[i] >> 24;
			long delta = time - prevTime;
			if (delta < 0 || delta >= 0x10000000)
				throw new UnsupportedDataException(
					"MIDIEncoder.setMessages: неподдерживаемые данные.");
			prevTime = time;
		}
		this.messages = messages;
	}

	/**
	 * Метод isEmpty определяет содержит ли кодер данные.
	 *
	 * @return
	 * true, если кодер не содержит данных, иначе false.
	 */
	public boolean isEmpty() {
		if (messages == null)
			return true;
		return false;
	}

	private static final class Track extends ByteArrayOutputStream {
		public Track() {
		}

		public void writeVariableLengthValue(int value) {
			if (value >= 0 && value < 128)
				write(value);
			else if (value >= 128 && value < 16384) {
				write(value >> 7 | 0x80);
				write(value & 0x7F);
			} else if (value >= 16384 && value < 2097152) {
				write(value >> 14 | 0x80);
				write(value >> 7 | 0x80);
				write(value & 0x7F);
			} else if (value >= 2097152 && value < 268435456) {
				write(value >> 21 | 0x80);
				write(value >> 14 | 0x80);
				write(value >> 7 | 0x80);
				write(value & 0x7F);
			} else write(0);
		}
	}
}
