/*
 * Keeps one RecordStore object per name in the opened map with an open count, so opening a name
 * twice returns the same object, and it stays open until closed as often as opened. Records live
 * in memory as two parallel lists, read from the file on first open and written back whole after
 * each change. Every method takes the class lock, the same one the static methods hold.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.cloud.FileInputStream;
import malik.emulator.io.cloud.FileOutputStream;

/**
 * A record store kept in one file of the folder /rms/ of the emulator's file system. The file
 * name is the store name, each character as four hexadecimal digits, with the extension .rms.
 * The file holds the version, the time of the last change, the next record id, the number of
 * records and then each record as its id, its length and its bytes; it is written at each change.
 * All stores share one lock, the class.
 */
public class RecordStore {
	private static final String FOLDER = "/rms/";
	private static final String SUFFIX = ".rms";
	/**
	 * A store is in this map exactly while its openCount is above zero.
	 */
	private static final HashMap<String, RecordStore> opened = new HashMap<>();

	public static synchronized RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary)
			throws RecordStoreException {
		// Names of 1 to 32 characters are accepted; a null name throws NullPointerException here.
		int length = recordStoreName.length();
		if (length < 1 || length > 32) {
			throw new IllegalArgumentException("RecordStore.openRecordStore: длина имени должна быть от 1 до 32 символов.");
		}
		RecordStore result = opened.get(recordStoreName);
		if (result == null) {
			result = new RecordStore(recordStoreName);
			// A missing file is written at once as an empty store, version 0, with ids starting at
			// 1, so it exists for later opens.
			if (getHostFile(recordStoreName).isFile()) {
				result.read();
			} else if (createIfNecessary) {
				result.lastModified = System.currentTimeMillis();
				result.write();
			} else {
				throw new RecordStoreNotFoundException("RecordStore.openRecordStore: хранилище " + recordStoreName + " не найдено.");
			}
			// Registered only after read or write succeeded, so a failed open leaves nothing in
			// the map.
			opened.put(recordStoreName, result);
		}
		result.openCount++;
		return result;
	}

	public static synchronized void deleteRecordStore(String recordStoreName) throws RecordStoreException {
		// Any later change to an open store would write its file again, so deletion needs it
		// closed.
		if (opened.containsKey(recordStoreName)) {
			throw new RecordStoreException("RecordStore.deleteRecordStore: хранилище " + recordStoreName + " открыто.");
		}
		File file = getHostFile(recordStoreName);
		if (!file.isFile()) {
			throw new RecordStoreNotFoundException("RecordStore.deleteRecordStore: хранилище " + recordStoreName + " не найдено.");
		}
		if (!file.delete()) {
			throw new RecordStoreException("RecordStore.deleteRecordStore: не удалось удалить хранилище " + recordStoreName + ".");
		}
	}

	/**
	 * The names of the stores in the folder, in the order of their file names, or null when there
	 * are none.
	 */
	public static synchronized String[] listRecordStores() {
		String[] files = CloudFileSystem.getFile(FOLDER).list();
		ArrayList<String> result = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files);
			for (String file : files) {
				if (file.matches("([0-9a-f]{4})+\\.rms")) {
					// Each character takes four hex digits: "Ab" is file "00410062.rms", and (12 -
					// 4) / 4 = 2 characters.
					char[] name = new char[(file.length() - SUFFIX.length()) / 4];
					for (int i = 0; i < name.length; i++) {
						name[i] = (char) Integer.parseInt(file.substring(4 * i, 4 * i + 4), 16);
					}
					result.add(new String(name));
				}
			}
		}
		// An empty result gives null, as does a missing folder.
		return result.isEmpty() ? null : result.toArray(new String[0]);
	}

	/**
	 * Closes every open store, however many times it was opened.
	 */
	public static synchronized void closeAllRecordStores() {
		// Zeroing openCount makes checkOpen fail on these objects, even through references still
		// held elsewhere.
		for (RecordStore store : opened.values()) {
			store.openCount = 0;
		}
		opened.clear();
	}

	private static String getPath(String recordStoreName) {
		StringBuilder result = new StringBuilder(FOLDER);
		for (int i = 0; i < recordStoreName.length(); i++) {
			String digits = Integer.toHexString(recordStoreName.charAt(i));
			// A char has at most four hex digits; append("0000", n, 4) adds 4 - n zeros in front,
			// so 'A' ("41") becomes "0041".
			result.append("0000", digits.length(), 4).append(digits);
		}
		return result.append(SUFFIX).toString();
	}

	private static File getHostFile(String recordStoreName) {
		return CloudFileSystem.getFile(getPath(recordStoreName));
	}

	private final String name;
	private int openCount;
	private int version;
	private long lastModified;
	/**
	 * Ids only ever grow and the counter is saved in the file, so a deleted id is never handed out
	 * again.
	 */
	private int nextRecordID = 1;
	/**
	 * ids.get(i) is the id of records.get(i); both lists are always added to together.
	 */
	private final ArrayList<Integer> ids = new ArrayList<>();
	private final ArrayList<byte[]> records = new ArrayList<>();

	private RecordStore(String name) {
		this.name = name;
	}

	public void closeRecordStore() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			if (--openCount == 0) {
				opened.remove(name);
			}
		}
	}

	public String getName() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			return name;
		}
	}

	/**
	 * The size in bytes of the store's file.
	 */
	public int getSize() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			// The file length counts the 20-byte header and 8 bytes per record too: one 10-byte
			// record gives 20 + 8 + 10 = 38.
			return (int) getHostFile(name).length();
		}
	}

	public int getNumRecords() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			return records.size();
		}
	}

	public long getLastModified() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			return lastModified;
		}
	}

	public int getVersion() throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			return version;
		}
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			// Data is read only when numBytes is positive, so null data with zero bytes is
			// accepted; a negative numBytes throws NegativeArraySizeException here.
			byte[] record = new byte[numBytes];
			if (numBytes > 0) {
				System.arraycopy(data, offset, record, 0, numBytes);
			}
			// The record, the id and the raised version go into memory before write; if write
			// throws, they stay there.
			int id = nextRecordID++;
			ids.add(id);
			records.add(record);
			version++;
			lastModified = System.currentTimeMillis();
			write();
			return id;
		}
	}

	/**
	 * A copy of the record's bytes, or null when the record is empty.
	 */
	public byte[] getRecord(int recordId) throws RecordStoreException {
		synchronized (RecordStore.class) {
			checkOpen();
			int index = ids.indexOf(recordId);
			if (index < 0) {
				throw new RecordStoreException("RecordStore.getRecord: запись " + recordId + " не найдена.");
			}
			byte[] record = records.get(index);
			// Cloned so changes the caller makes don't reach the stored copy.
			return record.length == 0 ? null : record.clone();
		}
	}

	private void checkOpen() throws RecordStoreException {
		if (openCount <= 0) {
			throw new RecordStoreException("RecordStore: хранилище " + name + " закрыто.");
		}
	}

	private void read() throws RecordStoreException {
		// Fields come in the order write puts them; a short file ends in EOFException, which like
		// any IOException becomes a RecordStoreException.
		try (DataInputStream stream = new DataInputStream(new FileInputStream(getPath(name)))) {
			version = stream.readInt();
			lastModified = stream.readLong();
			nextRecordID = stream.readInt();
			for (int count = stream.readInt(); count-- > 0;) {
				ids.add(stream.readInt());
				byte[] record = new byte[stream.readInt()];
				stream.readFully(record);
				records.add(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException("RecordStore: ошибка чтения хранилища " + name + ": " + e.getMessage());
		}
	}

	private void write() throws RecordStoreException {
		// The file is opened outside the try, and checkOpenError inside it reports a failed open
		// as an IOException; closing the DataOutputStream closes the file as well.
		FileOutputStream file = new FileOutputStream(getPath(name));
		try (DataOutputStream stream = new DataOutputStream(file)) {
			file.checkOpenError();
			stream.writeInt(version);
			stream.writeLong(lastModified);
			stream.writeInt(nextRecordID);
			// The count goes before the records so read knows how many id, length and byte groups
			// follow.
			stream.writeInt(records.size());
			for (int i = 0; i < records.size(); i++) {
				byte[] record = records.get(i);
				stream.writeInt(ids.get(i));
				stream.writeInt(record.length);
				stream.write(record);
			}
		} catch (IOException e) {
			throw new RecordStoreException("RecordStore: ошибка записи хранилища " + name + ": " + e.getMessage());
		}
	}
}
