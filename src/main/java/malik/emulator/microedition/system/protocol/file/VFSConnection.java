package malik.emulator.microedition.system.protocol.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.IllegalModeException;

import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.vfs.FileAttributes;
import malik.emulator.io.vfs.FileEnumeration;
import malik.emulator.io.vfs.VirtualFileSystemReadOnly;
import malik.emulator.io.vfs.VirtualFileSystemReadWrite;
import malik.emulator.microedition.io.CustomConnection;

public final class VFSConnection extends CustomConnection implements FileConnection {
	private static final String[] FORBIDDEN_EXTENSIONS = {"bindbg", "properties"};

	private static final String[] FORBIDDEN_DIRECTORIES = { "/meta-inf", "/res", "/rms", "/ui" };

	/**
	 * Проверяет, попадает ли путь под запрещённые расширения или директории.
	 *
	 * @param place системное хранилище данных.
	 * @param path путь для проверки.
	 * @return <b>true</b> - если путь запрещён.
	 */
	public static boolean isForbiddenPath(final VirtualFileSystemReadOnly place, String path) {
		// Only the main storage, given as null or as CloudFileSystem.instance, is restricted. Any
		// other storage is never forbidden.
		if ((place == null) || (place == CloudFileSystem.instance)) { // проверка только для основного хранилища
			// The comparison ignores case, so "/RMS/x" is caught by "/rms". A null path is checked
			// as an empty string.
			path = (path != null ? path.toLowerCase() : "");
			// проверяем на отсутствие запрещённый расширений
			if ((path.lastIndexOf('/') <= 0)) { // указанный путь не содержит других директорий?
				// Extensions are only checked for top-level names, where no '/' follows index 0.
				// Nested files with these extensions are allowed.
				for (int i = FORBIDDEN_EXTENSIONS.length; i-- > 0;) {
					if (path.endsWith(".".concat(FORBIDDEN_EXTENSIONS[i]))) {
						return true;
					}
				}
			}

			// проверяем на нахождение в списке запрещённый директорий
			for (int i = FORBIDDEN_DIRECTORIES.length; i-- > 0;) {
				final String forbiddenPath = FORBIDDEN_DIRECTORIES[i];
				// A prefix alone is not enough. "/rms" and "/rms/x" are forbidden, but "/rmsx" is
				// not.
				if (path.equals(forbiddenPath) || path.startsWith(forbiddenPath.concat("/"))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Проверяет наличие указанного объекта в системе.
	 * @param place системное хранилище данных.
	 * @param path путь к объекту.
	 * @return <b>true</b> - если объект существует.
	 */
	private static boolean isObjectExists(VirtualFileSystemReadOnly place, final String path) {
		// Any IOException from readAttributes is taken to mean the object does not exist. A null
		// storage means CloudFileSystem.instance.
		try {
			if (place == null) {
				place = CloudFileSystem.instance;
			}

			place.readAttributes(path, null);

			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Проверяет наличие имени файла среди фильтров.
	 * @param name имя файла.
	 * @param matches найденные фильтры.
	 * @return <b>true</b> если имя подходит под фильтры.
	 * @see #getMatches(java.lang.String)
	 */
	private static boolean isMatches(final String name, final String[] matches) {
		int len;
		if (matches == null || (len = matches.length) <= 0) {
			return false;
		} else if (len-- > 1) {
			// With two or more parts, the first part must be a prefix, the middle parts must be
			// found in order from pos, and the last part must be a suffix. After the len-- above,
			// len holds the last index.
			int pos = 0;
			for (int i = 0; i <= len; i++) {
				final String s = matches[i];
				if (i == len) {
					// The last part must fit after the text already matched, so it cannot overlap
					// earlier parts. For ["a", "a"] against "a", pos is 1 and 1 - 1 = 0 < 1, so it
					// is rejected even though "a" both starts and ends with "a".
					if ((name.length() - s.length()) < pos || !name.endsWith(s)) {
						return false;
					}
				} else if (i == 0) {
					if (!name.startsWith(s)) {
						return false;
					} else {
						pos = s.length();
					}
				} else {
					int fpos;
					if ((fpos = name.indexOf(s, pos)) < 0) {
						return false;
					} else {
						pos = fpos + s.length();
					}
				}
			}

			return true;
		} else {
			// A single part means the filter had no '*', so only an exact match counts.
			return name.equals(matches[0]);
		}
	}

	/**
	 * Возвращает суммарный размер файлов в указанной директории.
	 * @param place место хранения данных.
	 * @param path путь директории, заканчивающийся на «/».
	 * @param includeSubDirectories учитывать ли размеры подпапок.
	 * @return размер директории.
	 * @throws IOException ошибка чтения файловой системы.
	 */
	private static long directorySize(final VirtualFileSystemReadOnly place, final String path, final boolean includeSubDirectories) throws IOException {
		long result = 0L;
		FileEnumeration enumr;
		// Returns 0 when findFirst gives null. path must end with '/', because entry names are
		// appended to it directly.
		if ((enumr = place.findFirst(path)) != null) {
			try {
				do {
					final String name = enumr.getName();
					// Forbidden entries count as zero size and are not descended into.
					if (!isForbiddenPath(place, path.concat(name))) {
						// This relies on the enumeration object also being a FileAttributes.
						if (!((FileAttributes) enumr).isDirectory()) {
							result += enumr.getSize();
						} else if (includeSubDirectories) {
							// The recursion keeps the trailing '/' required for the path argument.
							result += directorySize(place, new malik.emulator.util.StringBuilder().append(path).append(name).append('/').toString(), true);
						}
					}
				} while (enumr.findNext());
			} finally {
				enumr.close();
			}
		}

		return result;
	}

	/**
	 * Разбивает фильтр на части по символу «*».
	 * @param filter шаблон для разбиения.
	 * @return части шаблона или <b>null</b>, если шаблон не задан.
	 */
	private static String[] getMatches(final String filter) {
		if (filter == null) {
			return null;
		} else {
			int len = 1, j = 0;
			// Counts the parts as one more than the number of '*'. "a*b*c" gives 3 parts: ["a",
			// "b", "c"]. "*.txt" gives ["", ".txt"]. "*" gives ["", ""], which matches any name.
			for (; (j = filter.indexOf('*', j)) >= 0; ++j, ++len);
			final String[] result = new String[len];
			len = 0;
			j = 0; int i = 0;
			// Each '*' closes the part that starts at i, and i then moves past that '*'.
			for (; (j = filter.indexOf('*', j)) >= 0; i = ++j) {
				result[len++] = filter.substring(i, j);
			}

			// The text after the last '*', which may be empty, is always the final part, so the
			// result is never an empty array.
			result[len] = filter.substring(i);
			return result;
		}
	}

	/** Режим доступа к соединению. */
	private final int mode;
	/** путь к файлу или директории. */
	private String path;
	/** Часть адреса соединения перед путём. */
	private final String host;
	/** Объект файловой системы. */
	private final VirtualFileSystemReadOnly readOnlyPlace;
	/** Файловая система с доступом на запись или null. */
	private final VirtualFileSystemReadWrite readWritePlace;

	/**
	 * Конструктор класса.
	 * @param url адрес соединения.
	 * @param place системное хранилище данных.
	 * @param path путь к файлу или директории.
	 * @param mode режим доступа к файлу или директории.
	 */
	public VFSConnection(final String url, final VirtualFileSystemReadOnly place, final String path, final int mode) {
		super(url);

		final VirtualFileSystemReadOnly place_ = (place == null ? CloudFileSystem.instance : place);
		int valueLen, pathLen;
		// If path is longer than url, valueLen becomes pathLen, so host is empty instead of the
		// substring getting a negative end.
		if ((valueLen = url.length()) < (pathLen = path.length())) {
			valueLen = pathLen;
		}

		this.mode = mode;
		this.path = path;
		this.host = url.substring(0, (valueLen - pathLen));

		this.readOnlyPlace = place_;
		// readWritePlace is null when the storage is read-only. Write operations use
		// readWritePlace, while read operations use readOnlyPlace.
		this.readWritePlace = (place_ instanceof VirtualFileSystemReadWrite ? (VirtualFileSystemReadWrite) place_ : null);
	}

	/**
	 * Для данного соединения, метод setURL не поддерживается и будет всегда выбрасываться IllegalStateException.
	 */
	@Override
	public void setURL(final String url) {
		// This throws for every call. Address changes go only through rename and
		// setFileConnection, which call super.setURL.
		throw new IllegalStateException("CustomConnection.setURL: невозможно изменить адрес соединения.");
	}

	/**
	 * Создаёт новую папку по адресу, заданному в соединении. Завершающий «/» отбрасывается.
	 * Папка создаётся, только если такого объекта нет, а все промежуточные папки существуют.
	 * @throws ConnectionClosedException - если соединение закрыто;
	 * @throws IllegalModeException - если соединение открыто без доступа на запись;
	 * @throws IOException - если объект уже существует или промежуточные папки не существуют;
	 */
	@Override
	public void mkdir() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.mkdir: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) { // 2 — доступ на запись
			throw new IllegalModeException("FileConnection.mkdir: требуется доступ для записи.");
		} else {
			// пропускаем директорию в конце
			String path;
			int lim;
			// The trailing '/' is only cut when the path is longer than one character, so "/"
			// stays as it is.
			if ((lim = (path = this.path).length() - 1) > 0 && (path.charAt(lim) == '/')) {
				path = path.substring(0, lim);
			}

			// проверка на наличие конечной папки
			final VirtualFileSystemReadWrite place;
			int pos;
			// The parent is checked only when the last '/' is past index 1. For "/a" the parent is
			// the root and is not checked.
			if (isObjectExists((place = this.readWritePlace), path)) {
				throw new IOException("FileConnection.mkdir: объект существует.");
			} else if (((pos = path.lastIndexOf('/')) > 1) && !isObjectExists(place, path.substring(0, pos))) {
				throw new IOException("FileConnection.mkdir: промежуточные папки не существуют.");
			} else {
				place.createDirectory(path);
			}
		}
	}

	/**
	 * Создаёт новый пустой файл по адресу, заданному в соединении.
	 * @throws ConnectionClosedException - если соединение закрыто;
	 * @throws IllegalModeException - если соединение открыто без доступа на запись;
	 * @throws IOException - если адрес заканчивается на «/» или объект уже существует;
	 */
	@Override
	public void create() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.create: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.create: требуется доступ для записи.");
		} else {
			final String path;
			if ((path = this.path).endsWith("/")) {
				throw new IOException("FileConnection.create: адрес объекта заканчивается на «/».");
			} else {
				final VirtualFileSystemReadWrite place;
				if (isObjectExists((place = this.readWritePlace), path)) {
					throw new IOException("FileConnection.create: объект существует.");
				} else {
					// The stream returned by createFile is closed at once, so the new file stays
					// empty.
					place.createFile(path).close();
				}
			}
		}
	}

	/**
	 * Удаляет файл или папку, на которую указывает соединение. Открытый файл предварительно закрывается.
	 * @throws ConnectionClosedException - если соединение закрыто.
	 * @throws IllegalModeException - если соединение открыто без доступа на запись.
	 * @throws IOException - если объект не существует или не может быть удалён.
	 */
	@Override
	public void delete() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.delete: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.delete: требуется доступ для записи.");
		} else {
			// пропускаем директорию в конце
			String path;
			int lim;
			if ((lim = (path = this.path).length() - 1) > 0 && (path.charAt(lim) == '/')) {
				path = path.substring(0, lim);
			}

			final VirtualFileSystemReadWrite place;
			File file;
			// Any open File on the path is closed before deleting, so the delete works on a path
			// that is no longer held open.
			if ((file = File.getOpened((place = this.readWritePlace), path)) != null) {
				file.close(); // закрываем файл
			}

			final FileAttributes attrs;
			// readAttributes throws IOException when the object is missing, and that exception is
			// the documented "does not exist" error.
			place.readAttributes(path, attrs = new FileAttributes());
			// проверяем тип объекта (каталог/файл)
			if (attrs.isDirectory()) { // удаляем каталог
				place.deleteDirectory(path);
			} else { // удаляем файл
				place.deleteFile(path);
			}
		}
	}

	/**
	 * Переименовывает файл или папку в пределах той же папки. Завершающий «/» адреса сохраняется,
	 * после переименования соединение указывает на объект с новым именем.
	 * @param newName новое имя файла или папки, без «/».
	 * @throws ConnectionClosedException - если соединение закрыто;
	 * @throws IllegalModeException - если соединение открыто без доступа на запись;
	 * @throws NullPointerException - newName равен null;
	 * @throws IllegalArgumentException - newName содержит «/»;
	 * @throws SecurityException - новый путь запрещён;
	 * @throws IOException - соединение указывает на папку приложения или переименование не удалось.
	 */
	@Override
	public void rename(final String newName) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.rename: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.rename: требуется доступ для записи.");
		} else if (newName == null) {
			throw new NullPointerException("FileConnection.rename: аргумент newName равен нулевой ссылке.");
		} else if (newName.indexOf('/') >= 0) {
			throw new IllegalArgumentException("FileConnection.rename: аргумент newName содержит «/».");
		} else {
			// пропускаем директорию в конце
			String oldPath;
			String newPath;
			boolean hasDir;
			int lim;
			// If the path without its last character is empty, the connection points at the root,
			// which cannot be renamed.
			if ((lim = (oldPath = this.path).length() - 1) <= 0) {
				throw new IOException("FileConnection.rename: нельзя переименовать папку с приложением.");
			} else {
				if (hasDir = oldPath.charAt(lim) == '/') {
					oldPath = oldPath.substring(0, lim);
				}

				// проверка нового имени по запрещённым путям
				final VirtualFileSystemReadWrite place;
				// The new path stays in the same folder as the old one, and it is checked against
				// forbidden paths before anything is moved.
				if (isForbiddenPath((place = this.readWritePlace), (newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1).concat(newName)))) {
					throw new SecurityException("FileConnection.rename: доступ к заданному объекту запрещён для протокола file.");
				} else {
					final File file;
					// The file is closed before it is moved, just as in delete.
					if ((file = File.getOpened(place, oldPath)) != null) {
						file.close(); // закрываем файл
					}

					// переименовываем
					place.move(oldPath, newPath);
					// this.path changes only after move returns, so a failed move leaves the
					// connection unchanged. A trailing '/' on the original path is kept.
					this.path = newPath = (hasDir ? newPath.concat("/") : newPath);
					// super.setURL is needed because this class's own setURL always throws.
					super.setURL(this.host.concat(newPath)); // устанавливаем новый адрес
				}
			}
		}
	}

	/**
	 * Обрезает файл до указанной длины.
	 * @throws ConnectionClosedException - если соединение закрыто.
	 * @throws IllegalModeException - если соединение открыто без доступа на запись.
	 * @throws IllegalArgumentException - position является отрицательным числом;
	 * @throws IOException - файл не может быть открыт или обрезан.
	 */
	@Override
	public void truncate(final long position) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.truncate: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.truncate: требуется доступ для записи.");
		} else if (position < 0) {
			throw new IllegalArgumentException("FileConnection.truncate: аргумент position не может быть отрицательным.");
		} else {
			// пропускаем директорию в конце
			String path;
			int lim;
			if ((lim = (path = this.path).length() - 1) > 0 && (path.charAt(lim) == '/')) {
				path = path.substring(0, lim);
			}

			final boolean closed; // нужно ли закрыть файл
			final VirtualFileSystemReadOnly place;
			File file;
			// An already opened File for this path is reused and left open. Only a File opened
			// here, in mode 2 (write), is closed afterwards.
			if ((closed = ((file = File.getOpened((place = this.readOnlyPlace), path)) == null))) {
				file = File.open(place, path, File.WRITE);
			}

			try {
				file.truncate(position);
			} finally {
				if (closed) {
					file.close();
				}
			}
		}
	}

	/**
	 * Устанавливает или снимает атрибут «скрытый».
	 * @throws ConnectionClosedException - если соединение закрыто.
	 * @throws IllegalModeException - если соединение открыто без доступа на запись.
	 * @throws IOException - атрибуты объекта не удаётся прочитать или записать.
	 */
	@Override
	public void setHidden(final boolean hidden) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.setHidden: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.setHidden: требуется доступ для записи.");
		} else {
			String path;
			int lim;
			if ((lim = (path = this.path).length() - 1) > 0 && (path.charAt(lim) == '/')) {
				path = path.substring(0, lim);
			}

			final VirtualFileSystemReadWrite place;
			final FileAttributes attrs;
			(place = this.readWritePlace).readAttributes(path, attrs = new FileAttributes());
			final int oldAttributes = attrs.getAttributes();
			// 2 — атрибут «скрытый»
			final int attributes = (hidden ? (oldAttributes | 2) : (oldAttributes & (~2)));

			// The times read earlier are passed back unchanged, so only bit 2 of the attributes
			// changes.
			attrs.setAttributes(attributes, attrs.getCreationTime(), attrs.getLastWriteTime(), attrs.getLastAccessTime());
			place.writeAttributes(path, attrs);
		}
	}

	/**
	 * Ничего не делает.
	 */
	@Override
	public void setReadable(final boolean readable) throws IOException {
		// метод ничего не делает
	}

	/**
	 * Снимает или устанавливает атрибут «только для чтения».
	 * @throws ConnectionClosedException - если соединение закрыто.
	 * @throws IllegalModeException - если соединение открыто без доступа на запись.
	 * @throws IOException - атрибуты объекта не удаётся прочитать или записать.
	 */
	@Override
	public void setWritable(final boolean writable) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.setWritable: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.setWritable: требуется доступ для записи.");
		} else {
			String path;
			int lim;
			if ((lim = (path = this.path).length() - 1) > 0 && (path.charAt(lim) == '/')) {
				path = path.substring(0, lim);
			}

			final VirtualFileSystemReadWrite place;
			final FileAttributes attrs;
			(place = this.readWritePlace).readAttributes(path, attrs = new FileAttributes());
			final int oldAttributes = attrs.getAttributes();
			// 1 — атрибут «только для чтения»
			final int attributes = (writable ? (oldAttributes & (~1)) : (oldAttributes | 1));

			// The times are written back unchanged, so only bit 1 (read-only) changes.
			attrs.setAttributes(attributes, attrs.getCreationTime(), attrs.getLastWriteTime(), attrs.getLastAccessTime());
			place.writeAttributes(path, attrs);
		}
	}

	/**
	 * Переводит соединение на объект внутри текущей папки. Значение "." оставляет соединение без
	 * изменений, ".." переводит его на родительскую папку.
	 * @throws ConnectionClosedException - если соединение закрыто;
	 * @throws NullPointerException - objectName равен null;
	 * @throws IllegalArgumentException - objectName содержит «/» или целевой путь не существует;
	 * @throws SecurityException - целевой путь запрещён;
	 * @throws IOException - если соединение указывает не на папку.
	 */
	@Override
	public void setFileConnection(final String objectName) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.setFileConnection: соединение закрыто.");
		} else if (objectName == null) {
			throw new NullPointerException("FileConnection.setFileConnection: аргумент objectName равен нулевой ссылке.");
		} else if (objectName.indexOf('/') >= 0) {
			throw new IllegalArgumentException("FileConnection.setFileConnection: аргумент objectName содержит «/».");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			final VirtualFileSystemReadOnly place;
			int len; // длина пути без завершающего «/»

			// len excludes the trailing '/'. Only a non-root path is checked for being a folder.
			// "." then returns before the forbidden and existence checks.
			if ((len = path.length()) > 1) {
				final FileAttributes attrs;
				(place = this.readOnlyPlace).readAttributes(path, attrs = new FileAttributes());
				if (!attrs.isDirectory()) { // файл не является папкой?
					throw new IOException("FileConnection.setFileConnection: соединение связано не с папкой.");
				}
			} else {
				place = this.readOnlyPlace;
			}

			// определяем объект соединения
			if (".".equals(objectName)) { // это (как бы) текущая папка?
				// пропускаем
				return;
			} else if ("..".equals(objectName)) { // переходим на папку верхнего уровня
				// A path of "/" was cut to an empty string, so len is 0 and there is no parent.
				if (len <= 0) { // это корень?
					throw new IllegalArgumentException("FileConnection.setFileConnection: целевой путь не существует.");
				} else { // переходим на уровень выше
					// Cuts the last component. "/a/b" becomes "/a", and "/a" becomes "" and then
					// "/". The new path never ends with '/'.
					path = (path = path.substring(0, path.lastIndexOf('/'))).length() <= 0 ? "/" : path;
				}
			} else { // выбираем конкретный путь
				// From the root, path is empty, so this gives "/name".
				path = path.concat("/").concat(objectName);
			}

			// The root "/" has length 1, so it is exempt from the existence check.
			if (isForbiddenPath(place, path)) { // путь запрещён?
				throw new SecurityException("FileConnection.setFileConnection: доступ к заданному объекту запрещён для протокола file.");
			} else if ((path.length() > 1) && !isObjectExists(place, path)) { // объект существует?
				throw new IllegalArgumentException("FileConnection.setFileConnection: целевой путь не существует.");
			} else {
				// применяем изменения
				super.setURL(this.host.concat(this.path = path));
			}
		}
	}

	@Override
	public boolean exists() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.exists: соединение закрыто.");
		} else if ((mode & File.READ) == 0) { // 1 — доступ на чтение
			throw new IllegalModeException("FileConnection.exists: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			// Here the root test is length <= 1, while canWrite, isHidden and isDirectory test
			// length <= 0.
			if (path.length() <= 1) { // путь ведёт на корень?
				return true; // поэтому всё хорошо
			} else {
				try {
					readOnlyPlace.readAttributes(path, null);
				} catch (final IOException e) {
					return false;
				}

				return true;
			}
		}
	}

	@Override
	public boolean canRead() { // чтение всегда разрешено
		return true;
	}

	@Override
	public boolean canWrite() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.canWrite: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.canWrite: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			// An unreadable or missing object gives false, not an exception.
			if (path.length() <= 0) { // путь ведёт на корень?
				return true;
			} else {
				final FileAttributes attrs;
				try {
					readOnlyPlace.readAttributes(path, (attrs = new FileAttributes()));
				} catch (final IOException e) {
					return false;
				}

				return !attrs.isReadOnly();
			}
		}
	}

	@Override
	public boolean isOpen() {
		return !isConnectionClosed();
	}

	@Override
	public boolean isHidden() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.isHidden: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.isHidden: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) { // путь ведёт на корень?
				return false;
			} else {
				final FileAttributes attrs;
				try {
					readOnlyPlace.readAttributes(path, (attrs = new FileAttributes()));
				} catch (final IOException e) {
					return false;
				}

				return attrs.isHidden();
			}
		}
	}

	@Override
	public boolean isDirectory() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.isDirectory: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.isDirectory: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) { // путь ведёт на корень?
				return true;
			} else {
				final FileAttributes attrs;
				try {
					readOnlyPlace.readAttributes(path, (attrs = new FileAttributes()));
				} catch (final IOException e) {
					return false;
				}

				return attrs.isDirectory();
			}
		}
	}

	@Override
	public long usedSize() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.usedSize: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.usedSize: требуется доступ для чтения.");
		} else {
			// After the state checks this always throws, whatever the path is.
			throw new SecurityException("FileConnection.usedSize: доступ к корневой папке запрещён для протокола file.");
		}
	}

	@Override
	public long totalSize() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.totalSize: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.totalSize: требуется доступ для чтения.");
		} else {
			throw new SecurityException("FileConnection.totalSize: доступ к корневой папке запрещён для протокола file.");
		}
	}

	@Override
	public long availableSize() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.availableSize: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.availableSize: требуется доступ для чтения.");
		} else {
			throw new SecurityException("FileConnection.availableSize: доступ к корневой папке запрещён для протокола file.");
		}
	}

	@Override
	public long lastModified() {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.lastModified: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.lastModified: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем папку
				path = path.substring(0, (path.length() - 1));
			}

			final FileAttributes attrs;
			try {
				readOnlyPlace.readAttributes(path, (attrs = new FileAttributes()));
			} catch (final IOException e) {
				// Returns 0 when the attributes cannot be read.
				return 0;
			}

			return attrs.getLastWriteTime();
		}
	}

	@Override
	public long fileSize() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.fileSize: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.fileSize: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // пропускаем завершающий «/»
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) {
				throw new IOException("FileConnection.fileSize: соединение связано с папкой.");
			} else {
				long result;

				try {
					final FileEnumeration enumr;
					if ((enumr = readOnlyPlace.findFirst(path)) != null) {
						try {
							// findFirst is called on the object's own path to read its size. -2
							// marks a folder, and it is turned into IOException below.
							result = (((FileAttributes) enumr).isDirectory() ? -2L : enumr.getSize());
						} finally {
							enumr.close();
						}
					} else {
						result = -1L;
					}
				} catch (final IOException e) {
					// Both a missing object and a read error give -1 instead of an exception.
					result = -1L;
				}

				if (result == -2L) {
					throw new IOException("FileConnection.fileSize: соединение связано с папкой.");
				} else {
					return result;
				}
			}
		}
	}

	@Override
	public long directorySize(final boolean includeSubDirectories) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.directorySize: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.directorySize: требуется доступ для чтения.");
		} else {
			String pathd = this.path, path;
			if (pathd.endsWith("/")) { // пропускаем папку
				path = pathd.substring(0, (pathd.length() - 1));
			} else {
				path = pathd;
				pathd = pathd.concat("/");
			}

			long result;

			try {
				final VirtualFileSystemReadOnly place;
				if (path.length() > 0) {
					final FileAttributes attrs;
					(place = readOnlyPlace).readAttributes(path, (attrs = new FileAttributes()));
					// -2 marks a non-folder and becomes IOException. A read error gives -1.
					result = (attrs.isDirectory() ? directorySize(place, pathd, includeSubDirectories) : -2L);
				} else {
					// An empty path means the connection was at "/", so the whole root is summed.
					result = directorySize(readOnlyPlace, "/", includeSubDirectories);
				}
			} catch (final IOException e) {
				result = -1L;
			}

			if (result == -2L) {
				throw new IOException("FileConnection.directorySize: соединение связано не с папкой.");
			} else {
				return result;
			}
		}
	}

	@Override
	public InputStream openInputStream() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.openInputStream: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.openInputStream: требуется доступ для чтения.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // это папка?
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) { // это корень?
				throw new IOException("FileConnection.openInputStream: соединение связано с папкой.");
			} else {
				final VirtualFileSystemReadOnly place;
				final FileAttributes attrs;
				(place = this.readOnlyPlace).readAttributes(path, (attrs = new FileAttributes()));

				if (attrs.isDirectory()) { // указанный объект не является файлом?
					throw new IOException("FileConnection.openInputStream: соединение связано с папкой.");
				} else {
					// открываем файл в режиме соединения
					File file = File.getOpened(place, path);
					// Opening with the connection mode lets the same File also give an output
					// stream later.
					if (file == null) {
						file = File.open(place, path, mode);
					}

					// возвращаем входящий поток
					return file.openInputStream();
				}
			}
		}
	}

	@Override
	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(this.openInputStream());
	}

	@Override
	public OutputStream openOutputStream() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.openOutputStream: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.openOutputStream: требуется доступ для записи.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // это папка?
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) { // это корень?
				throw new IOException("FileConnection.openOutputStream: соединение связано с папкой.");
			} else {
				final VirtualFileSystemReadOnly place;
				final FileAttributes attrs;
				(place = this.readOnlyPlace).readAttributes(path, (attrs = new FileAttributes()));

				if (attrs.isDirectory()) { // указанный объект не является файлом?
					throw new IOException("FileConnection.openOutputStream: соединение связано с папкой.");
				} else {
					// открываем файл в режиме соединения
					File file;
					// A File already open on this path is shared, so streams from several
					// connections use the same object.
					if ((file = File.getOpened(place, path)) == null) {
						file = File.open(place, path, mode);
					}

					// возвращаем выходящий поток
					return file.openOutputStream();
				}
			}
		}
	}

	@Override
	public OutputStream openOutputStream(final long position) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.openOutputStream: соединение закрыто.");
		} else if ((mode & File.WRITE) == 0) {
			throw new IllegalModeException("FileConnection.openOutputStream: требуется доступ для записи.");
		} else {
			String path = this.path;
			if (path.endsWith("/")) { // это папка?
				path = path.substring(0, (path.length() - 1));
			}

			if (path.length() <= 0) { // это корень?
				throw new IOException("FileConnection.openOutputStream: соединение связано с папкой.");
			} else {
				final VirtualFileSystemReadOnly place;
				final FileAttributes attrs;
				(place = this.readOnlyPlace).readAttributes(path, (attrs = new FileAttributes()));

				if (attrs.isDirectory()) { // указанный объект не является файлом?
					throw new IOException("FileConnection.openOutputStream: соединение связано с папкой.");
				} else {
					// открываем файл в режиме соединения
					File file;
					// The starting offset of the stream is given by File.openOutputStream. It is
					// not checked here.
					if ((file = File.getOpened(place, path)) == null) {
						file = File.open(place, path, mode);
					}

					// позиция записи в открытом файле будет начинаться с указанного смещения
					// возвращаем выходящий поток
					return file.openOutputStream(position);
				}
			}
		}
	}

	@Override
	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(this.openOutputStream());
	}

	/**
	 * Возвращает имена файлов и папок текущей папки. Папки возвращаются всегда (с «/» в конце),
	 * файлы — только подходящие под фильтр. Фильтр может содержать символы «*»; пустой фильтр
	 * равен «*». Фильтр вида «имя.*» также подходит к «имя».
	 * @param filter шаблон имён файлов.
	 * @param includeHidden включать ли скрытые файлы и папки.
	 * @throws ConnectionClosedException - если соединение закрыто;
	 * @throws IllegalModeException - если соединение открыто без доступа на чтение;
	 * @throws NullPointerException - filter является нулевой ссылкой;
	 * @throws IllegalArgumentException - filter содержит запрещённый символ «/»;
	 * @throws IOException - если соединение связано не с папкой;
	 * @return Enumeration - список имён файлов и папок.
	 */
	@Override
	public Enumeration list(String filter, final boolean includeHidden) throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.list: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.list: требуется доступ для чтения.");
		} else if (filter == null) {
			throw new NullPointerException("FileConnection.list: аргумент filter равен нулевой ссылке.");
		} else if (filter.indexOf('/') >= 0) {
			throw new IllegalArgumentException("FileConnection.list: аргумент filter содержит «/».");
		} else {
			// поведение для пустой строки
			final String filter2;
			final int len;
			if ((len = filter.length()) <= 0) {
				// "*" does not end with ".*", so filter2 is null here and the substring with len 0
				// never runs.
				filter2 = (filter = "*").endsWith(".*") ? filter.substring(0, (len - ".*".length())) : null;
			} else {
				// A filter such as "data.*" also gives "data", so a name with no extension is
				// listed as well. filter1 becomes ["data.", ""] and filter2 becomes ["data"],
				// which is matched exactly.
				filter2 = (filter.endsWith(".*") ? filter.substring(0, (len - ".*".length())) : null);
			}

			String pathd = this.path, path;
			if (pathd.endsWith("/")) { // путь с показателем папки
				path = pathd.substring(0, (pathd.length() - 1));
			} else { // путь без показателя папки
				path = pathd;
				pathd = pathd.concat("/");
			}

			final VirtualFileSystemReadOnly place = this.readOnlyPlace;
			if (path.length() > 1) { // не корень?
				final FileAttributes attrs;
				place.readAttributes(path, (attrs = new FileAttributes()));

				if (!attrs.isDirectory()) {
					throw new IOException("FileConnection.list: соединение связано не с папкой.");
				}
			}

			final String[] filter1matches = getMatches(filter);
			final String[] filter2matches = getMatches(filter2);

			// получаем список подходящих объектов
			final Vector result = new Vector();
			FileEnumeration enumr;
			if ((enumr = place.findFirst(pathd)) != null) {
				try {
					do {
						if (includeHidden || !((FileAttributes) enumr).isHidden()) { // если показ скрытых объектов разрешён, либо не скрыт
							final boolean dir = ((FileAttributes) enumr).isDirectory();
							final String name = enumr.getName();
							// Folders are listed whatever the filter, with '/' appended. Files are
							// listed only if one of the two filters matches.
							if (dir || isMatches(name, filter1matches) || isMatches(name, filter2matches)) {
								result.addElement((dir ? name.concat("/") : name));
							}
						}
					} while (enumr.findNext());
				} finally {
					enumr.close();
				}
			}

			return result.elements();
		}
	}

	@Override
	public Enumeration list() throws IOException {
		if (isConnectionClosed()) {
			throw new ConnectionClosedException("FileConnection.list: соединение закрыто.");
		} else if ((mode & File.READ) == 0) {
			throw new IllegalModeException("FileConnection.list: требуется доступ для чтения.");
		} else {
			String pathd = this.path, path;
			if (pathd.endsWith("/")) { // путь с показателем папки
				path = pathd.substring(0, (pathd.length() - 1));
			} else { // путь без показателя папки
				path = pathd;
				pathd = pathd.concat("/");
			}

			final VirtualFileSystemReadOnly place = this.readOnlyPlace;
			if (path.length() > 1) { // не корень?
				final FileAttributes attrs;
				place.readAttributes(path, (attrs = new FileAttributes()));

				if (!attrs.isDirectory()) {
					throw new IOException("FileConnection.list: соединение связано не с папкой.");
				}
			}

			// получаем список объектов
			final Vector result = new Vector();
			FileEnumeration enumr;
			if ((enumr = place.findFirst(pathd)) != null) {
				try {
					do {
						// Hidden entries are always left out here, unlike list(filter, true).
						if (!((FileAttributes) enumr).isHidden()) { // скрытые объекты пропускаются
							final String name = enumr.getName();
							result.addElement((((FileAttributes) enumr).isDirectory() ? name.concat("/") : name));
						}
					} while (enumr.findNext());
				} finally {
					enumr.close();
				}
			}

			return result.elements();
		}
	}

	@Override
	public String getName() {
		final String path;
		// The search for '/' starts before a trailing '/', so "/a/b/" gives "b/" and "/a/b.txt"
		// gives "b.txt". For "/" the search index is -1, lastIndexOf returns -1, and the whole "/"
		// is returned.
		return (path = this.path).substring(path.lastIndexOf('/', (path.length() - (path.endsWith("/") ? 2 : 1))) + 1);
	}

	@Override
	public String getPath() {
		final String path;
		// This uses the same search as getName. "/a/b/" gives "/a/", and "/" gives an empty
		// string.
		return (path = this.path).substring(0, path.lastIndexOf('/', (path.length() - (path.endsWith("/") ? 2 : 1))) + 1);
	}
}
