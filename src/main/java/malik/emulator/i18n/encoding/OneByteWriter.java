/*
 * Encodes characters to bytes, one byte per character, through a one-byte codec that is either
 * given or derived from the subclass name. Each result is written to the superclass's output
 * stream while holding lock. Characters the ISO 8859 codecs cannot map are written as '?'.
 */
package malik.emulator.i18n.encoding;

import java.io.IOException;
import java.io.OutputStream;

import malik.emulator.i18n.StreamWriter;

public class OneByteWriter extends StreamWriter {

	/**
	 * кодировщик, используемый данным форматом.
	 */
	private final OneByteCodec encoder;

	/** Конструктор класса OneByteWriter.
	 * 
	 * @param encoder кодировщик (кодировка) данного формата.
	 */
	public OneByteWriter(OneByteCodec encoder) {
		super(new Object());

		// A null codec is rejected up front, because every write method calls it.
		if (encoder == null) {
			throw new NullPointerException("OneByteWriter: аргумент encoder равен нулевой ссылке.");
		}
		this.encoder = encoder;
	}

	/**
	 * Кодировка определяется по имени класса: часть имени до последнего '_'
	 * включительно, дополненная словом "Codec".
	 */
	protected OneByteWriter() {
		super(new Object());

		String name = getClass().getName();
		// For example, ISO8859_5_Writer yields ISO8859_5_Codec from its package-qualified name. If
		// that class cannot be created, OneByteCodec.get rethrows the failure as
		// NoClassDefFoundError.
		encoder = OneByteCodec.get(name.substring(0, name.lastIndexOf('_') + 1).concat("Codec"));
	}

	/*
	 * --------------------------------------------------------------------------------------------------------
	 * Переопределенные методы класса StreamWriter.
	 * --------------------------------------------------------------------------------------------------------
	 */

	/** {@inheritDoc} */
	@Override
	public final void write(int character) throws IOException {
		final OutputStream stream = getOutputStream();
		final OneByteCodec encoder = this.encoder;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {

			// Only the low 16 bits are encoded, so 0x10041 is treated as 'A'. OutputStream.write
			// then keeps just the low 8 bits of the codec result.
			stream.write(encoder.encode(character & 0xFFFF));
		}
		// ---------------------------------------------------------------------------------------------------
	}

	/** {@inheritDoc} */
	@Override
	public final void write(char[] src) throws IOException {
		super.write(src);
	}

	/** {@inheritDoc} */
	@Override
	public final void write(char[] src, int offset, int length) throws IOException {
		final OutputStream stream = getOutputStream();
		final OneByteCodec encoder = this.encoder;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {
			// Writes src[offset] through src[offset+length-1], and a length of 0 or less writes
			// nothing. Bounds are not checked first, so an index error may come after some bytes
			// have already been written.
			int i = offset, lim = offset + length;

			for (; i < lim;) {
				stream.write(encoder.encode(src[i++]));
			}
		}
		// ---------------------------------------------------------------------------------------------------
	}

	/** {@inheritDoc} */
	@Override
	public final void write(String src) throws IOException {
		final OutputStream stream = getOutputStream();
		final OneByteCodec encoder = this.encoder;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {
			// A null string writes nothing instead of throwing.
			int i = 0, len = src == null ? 0 : src.length();

			for (; i < len;) {
				stream.write(encoder.encode(src.charAt(i++)));
			}
		}
		// ---------------------------------------------------------------------------------------------------
	}

	/** {@inheritDoc} */
	@Override
	public final void write(String src, int offset, int length) throws IOException {
		final OutputStream stream = getOutputStream();
		final OneByteCodec encoder = this.encoder;

		// ---------------------------------------------------------------------------------------------------
		synchronized (lock) {

			// Unlike write(String), a null src here throws NullPointerException unless length is 0
			// or less.
			int i = offset, lim = offset + length;
			for (; i < lim;) {
				stream.write(encoder.encode(src.charAt(i++)));
			}
		}
		// ---------------------------------------------------------------------------------------------------
	}
}
