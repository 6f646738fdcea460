package malik.emulator.io.cloud;

import java.io.File;

/**
 * The emulator's file system: one host folder. A path such as "/res/i.png" names a file under it;
 * a path cannot leave it.
 */
public final class CloudFileSystem {
	private static File root = new File(".");

	private CloudFileSystem() {
	}

	public static void setRoot(File folder) {
		root = folder;
	}

	public static File getRoot() {
		return root;
	}

	/**
	 * The host file for path, or null when the path is not one of this file system's.
	 */
	public static File getFile(String path) {
		if (path == null || !path.startsWith("/") || ("/" + path + "/").contains("/../")) {
			return null;
		}
		return new File(root, path.substring(1));
	}
}
