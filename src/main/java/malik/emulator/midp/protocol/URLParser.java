package malik.emulator.midp.protocol;

/**
 * Splits a URL of the form scheme:[//[userinfo@]host[:port]][path][?query] into its parts, for
 * example "sms://+5550000:5000" or "file:///a/b.txt". A parser may be reused: each parse replaces
 * the parts of the one before.
 */
public class URLParser {
	private String protocol;
	private String userInfo;
	private String hostName;
	private int port;
	private String path;
	private String query;

	/**
	 * Конструктор класса.
	 */
	public URLParser() {
		this.port = -1;
	}

	/**
	 * Разбирает адрес на части. Without "//" the URL has no user info, host or port (null, null,
	 * -1); an authority without "@" has no user info (null), one without ":" no port (-1); a URL
	 * without "?" has no query (null). The path is empty when there is none.
	 * 
	 * @param url
	 *            разбираемый адрес;
	 * @throws IllegalArgumentException
	 *             если у адреса нет допустимого протокола или порт не является числом;
	 */
	public void parse(String url) {
		int length = url.length();
		int colon = url.indexOf(':');
		if (colon <= 0) {
			throw new IllegalArgumentException("URLParser.parse: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 " + url);
		}
		for (int i = colon; --i >= 0;) {
			char c = url.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || i > 0 && (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.'))) {
				throw new IllegalArgumentException("URLParser.parse: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 " + url);
			}
		}
		int queryStart = url.indexOf('?', colon);
		int pathEnd = queryStart < 0 ? length : queryStart;
		int pathStart = colon + 1;
		String userInfo = null;
		String hostName = null;
		int port = -1;
		if (url.startsWith("//", pathStart)) {
			int authorityEnd = url.indexOf('/', pathStart + 2);
			if (authorityEnd < 0 || authorityEnd > pathEnd) {
				authorityEnd = pathEnd;
			}
			String authority = url.substring(pathStart + 2, authorityEnd);
			int index;
			if ((index = authority.lastIndexOf('@')) >= 0) {
				userInfo = authority.substring(0, index);
				authority = authority.substring(index + 1);
			}
			if ((index = authority.lastIndexOf(':')) >= 0) {
				String digits = authority.substring(index + 1);
				for (int i = digits.length(); --i >= 0;) {
					if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
						throw new IllegalArgumentException("URLParser.parse: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u043f\u043e\u0440\u0442 " + url);
					}
				}
				// An empty port, as in "sms://host:", is no port; too many digits throw.
				port = digits.length() > 0 ? Integer.parseInt(digits) : -1;
				authority = authority.substring(0, index);
			}
			hostName = authority;
			pathStart = authorityEnd;
		}
		this.protocol = url.substring(0, colon);
		this.userInfo = userInfo;
		this.hostName = hostName;
		this.port = port;
		this.path = url.substring(pathStart, pathEnd);
		this.query = queryStart < 0 ? null : url.substring(queryStart + 1);
	}

	public String getProtocol() {
		return this.protocol;
	}

	public String getUserInfo() {
		return this.userInfo;
	}

	public String getHostName() {
		return this.hostName;
	}

	public int getPort() {
		return this.port;
	}

	public String getPath() {
		return this.path;
	}

	public String getQuery() {
		return this.query;
	}
}
