/*
 * Turns a byte stream into characters, one byte to one character, by passing each unsigned byte
 * through a one-byte codec. The codec is either given to the constructor or derived from the
 * subclass name. Reads and skips take the stream from the superclass and work on it while holding
 * lock.
 */
package malik.emulator.i18n.encoding;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.i18n.MarkableStreamReader;

public class OneByteReader extends MarkableStreamReader {

	/**
	 * кодировщик, используемый данным форматом.
	 */
	private final OneByteCodec decoder;

	/** Конструктор класса OneByteReader.
	 * 
	 * @param decoder декодировщик (кодировка) данного формата.
	 */
	public OneByteReader(OneByteCodec decoder) {
		super(new Object());

		// A null codec is rejected at once, because the read methods call it for every byte.
		if (decoder == null) {
			throw new NullPointerException("OneByteReader: аргумент decoder равен нулевой ссылке.");
		}
		this.decoder = decoder;
	}

	/**
	 * Кодировка определяется по имени класса: часть имени до последнего '_'
	 * включительно, дополненная словом "Codec".
	 */
	protected OneByteReader() {
		super(new Object());

		String name = getClass().getName();
		// For example, malik.emulator.i18n.encoding.ISO8859_1_Reader is cut after its last '_' and
		// gives malik.emulator.i18n.encoding.ISO8859_1_Codec. If that class cannot be created,
		// OneByteCodec.get rethrows the failure as NoClassDefFoundError.
		decoder = OneByteCodec.get(name.substring(0, name.lastIndexOf('_') + 1).concat("Codec"));
	}

	/* ---------------------------------------------------------------------------------------
	 * Переопределенные методы класса StreamReader.
	 * ---------------------------------------------------------------------------------------
	 */

	/** {@inheritDoc} */
	@Override
	public final int read() throws IOException {
		final InputStream stream = getInputStream();
		final OneByteCodec decoder = this.decoder;
		int result;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {

			int b;
			if ( (b = stream.read()) < 0) {
				result = -1;
			} else {
				// The (char) cast keeps the value within 0..0xFFFF, so a decoded character can
				// never be confused with -1.
				result = (char) decoder.decode(b & 255);
			}
		}
		// ---------------------------------------------------------------------------------------------------

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public final int read(char[] dst) throws IOException {
		return super.read(dst);
	}

	/** {@inheritDoc} */
	@Override
	public final int read(char[] dst, int offset, int length) throws IOException {
		final InputStream stream = getInputStream();
		final OneByteCodec decoder = this.decoder;
		int result;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {

			// The loop stops at length characters or at end of stream, and a length of 0 or less
			// returns 0 without reading.
			for (result = 0; result < length;) {

				int b;
				if ( (b = stream.read()) >= 0) {
					dst[offset + result] = (char) decoder.decode(b & 255);
					result++;
				} else {
					// End of stream before any character gives -1, while end of stream after some
					// characters returns the count read so far.
					if (result == 0) {
						result--;
					}
					break;
				}
			}
			return result;
		}
		// ---------------------------------------------------------------------------------------------------
	}

	/** {@inheritDoc} */
	@Override
	public final long skip(long quantity) throws IOException {
		if (quantity < 0) {
			throw new IllegalArgumentException("Reader.skip: аргумент quantity не может быть отрицательным.");
		} else if (quantity == 0) {
			return 0;
		}
		final InputStream stream = getInputStream();
		long result;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {

			// One byte is one character, so the bytes skipped equal the characters skipped. Zero
			// and negative counts are handled above without touching the stream.
			result = stream.skip(quantity);
		}
		// ---------------------------------------------------------------------------------------------------

		return result;
	}
}
