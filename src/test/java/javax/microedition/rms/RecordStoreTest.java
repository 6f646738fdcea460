/*
 * Exercises the record store API against a real directory. Each test points the cloud file system
 * root at a fresh temporary folder and closes every store afterwards, so no test sees another's
 * stores. The tests cover storing and reopening records, a name with non-ASCII characters and a
 * slash, and open counts that must reach zero before deletion. They also cover the effect of
 * closing all stores and the 1 to 32 character name limit.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import malik.emulator.io.cloud.CloudFileSystem;

public class RecordStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setRoot() {
		// Runs before each test, so every test starts with an empty root where listRecordStores
		// returns null.
		CloudFileSystem.setRoot(folder.getRoot());
	}

	@After
	public void closeAll() {
		// Closes stores left open, including those of a test that failed midway.
		RecordStore.closeAllRecordStores();
	}

	@Test
	public void storesKeepTheirRecordsInTheFileSystem() throws RecordStoreException {
		assertNull(RecordStore.listRecordStores());
		RecordStore store = RecordStore.openRecordStore("счёт/1", true);
		assertEquals(1, store.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 3));
		// A null record of length zero is allowed and still takes the next ID.
		assertEquals(2, store.addRecord(null, 0, 0));
		int version = store.getVersion();
		long lastModified = store.getLastModified();
		store.closeRecordStore();
		RecordStore.openRecordStore("b", true).closeRecordStore();
		// Both names are listed, in this order, with the slash kept as part of the name.
		assertArrayEquals(new String[] { "b", "счёт/1" }, RecordStore.listRecordStores());
		// The rms folder under the root holds one entry for each store.
		assertEquals(2, new File(folder.getRoot(), "rms").list().length);

		store = RecordStore.openRecordStore("счёт/1", false);
		assertEquals("счёт/1", store.getName());
		assertEquals(2, store.getNumRecords());
		// Two addRecord calls left the version at 2, and reopening must change neither it nor the
		// last modified time.
		assertEquals(2, version);
		assertEquals(version, store.getVersion());
		assertEquals(lastModified, store.getLastModified());
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.getRecord(1));
		// The zero-length record reads back as null, not as an empty array.
		assertNull(store.getRecord(2));
		// A fixed 20 bytes, plus 8 bytes and the data for each record: 20 + 11 + 8 = 39.
		assertEquals(4 + 8 + 4 + 4 + (8 + 3) + (8 + 0), store.getSize());
		// IDs keep counting in the reopened store, so the next one is 3.
		assertEquals(3, store.addRecord(new byte[] { 4 }, 0, 1));
		store.closeRecordStore();

		RecordStore.deleteRecordStore("счёт/1");
		RecordStore.deleteRecordStore("b");
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void aStoreOpenedTwiceNeedsTwoClosesBeforeItCanBeDeleted() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore("a", true);
		// Opening a store that is already open returns the same object and counts a second open.
		assertSame(store, RecordStore.openRecordStore("a", false));
		store.closeRecordStore();
		try {
			RecordStore.deleteRecordStore("a");
			fail();
		} catch (RecordStoreException e) {
			// The failed delete leaves the store in place.
			assertEquals(1, RecordStore.listRecordStores().length);
		}
		store.closeRecordStore();
		RecordStore.deleteRecordStore("a");
	}

	@Test
	public void openingOrDeletingAMissingStoreFails() {
		try {
			RecordStore.openRecordStore("a", false);
			fail();
		} catch (RecordStoreException e) {
			assertNull(RecordStore.listRecordStores());
		}
		try {
			RecordStore.deleteRecordStore("a");
			fail();
		} catch (RecordStoreException e) {
		}
	}

	@Test
	public void closeAllClosesStoresOpenedSeveralTimes() throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore("a", true);
		RecordStore.openRecordStore("a", true);
		// One closeAll undoes both opens, so the delete then succeeds and the old handle throws.
		RecordStore.closeAllRecordStores();
		RecordStore.deleteRecordStore("a");
		try {
			store.getNumRecords();
			fail();
		} catch (RecordStoreException e) {
		}
	}

	@Test
	public void aNameHasOneTo32Characters() throws RecordStoreException {
		String name = "12345678901234567890123456789012";
		RecordStore.openRecordStore(name, true).closeRecordStore();
		// The empty name and a 33-character name are both refused, and neither store is created.
		for (String wrong : new String[] { "", name + "3" }) {
			try {
				RecordStore.openRecordStore(wrong, true);
				fail(wrong);
			} catch (IllegalArgumentException e) {
			}
		}
		assertArrayEquals(new String[] { name }, RecordStore.listRecordStores());
	}
}
