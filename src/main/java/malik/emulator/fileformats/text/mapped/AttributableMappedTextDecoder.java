package malik.emulator.fileformats.text.mapped;

/**
 * Декодер, значения которого – списки через запятую, как у атрибутов MIDlet-n.
 */
public class AttributableMappedTextDecoder extends MappedTextDecoder {
	public AttributableMappedTextDecoder() {
	}

	/**
	 * @return the values of key split at commas and trimmed, e.g. {"Game", "/i.png", "pkg.Main"}
	 * for "Game, /i.png, pkg.Main"; null when there is no such key.
	 */
	public String[] getAttributes(String key) {
		String value;
		if ((value = get(key)) == null) {
			return null;
		}
		String[] result = value.split(",", -1);
		for (int i = result.length; i-- > 0;) {
			result[i] = result[i].trim();
		}
		return result;
	}
}
