package malik.emulator.i18n;

public final class Helper {
	private Helper() {
	}

	/**
	 * Decodes with the codec named by the system property microedition.encoding (CP1251 when it is
	 * unset): the name ISO8859_5 stands for malik.emulator.i18n.encoding.ISO8859_5_Codec.
	 */
	public static char[] byteToCharArray(byte[] src, int offset, int length) {
		String name = System.getProperty("microedition.encoding", "CP1251");
		TextCodec codec;
		try {
			codec = (TextCodec) Class.forName("malik.emulator.i18n.encoding." + name.replace('-', '_') + "_Codec").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Helper.byteToCharArray: неизвестная кодировка " + name);
		}
		return codec.decode(src, offset, length);
	}
}
