package malik.emulator.fileformats.text.mapped;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import malik.emulator.fileformats.DataDecoder;

/**
 * Декодер текста из строк вида "ключ: значение" в кодировке UTF-8, как в манифесте JAR и в
 * дескрипторе JAD. A line that starts with a space continues the value of the line before it, as
 * manifests wrap long values.
 */
public class MappedTextDecoder implements DataDecoder {
	private HashMap<String, String> values = new HashMap<String, String>();

	public MappedTextDecoder() {
	}

	public void loadFromInputStream(InputStream stream) throws IOException {
		HashMap<String, String> result = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String key = null;
		StringBuffer value = new StringBuffer();
		for (String line; (line = reader.readLine()) != null;) {
			if (line.startsWith(" ") && key != null) {
				value.append(line, 1, line.length());
				continue;
			}
			if (key != null) {
				result.put(key, value.toString().trim());
			}
			int colon = line.indexOf(':');
			key = colon > 0 ? line.substring(0, colon).trim() : null;
			value.setLength(0);
			if (key != null) {
				value.append(line, colon + 1, line.length());
			}
		}
		if (key != null) {
			result.put(key, value.toString().trim());
		}
		values = result;
	}

	public void clear() {
		values = new HashMap<String, String>();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * @return the value of key, or null when there is none.
	 */
	public String get(String key) {
		return values.get(key);
	}
}
