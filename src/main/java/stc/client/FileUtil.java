/*
 * Turns a path into canonical absolute form, resolving relative paths against a given directory,
 * and checks whether a path exists.
 */
package stc.client;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	public static String getCanonicalPath(String path, String userDir) throws IOException {
		File file = new File(path);
		// For example, "in.bin" with userDir "/work" becomes "/work/in.bin" before
		// canonicalization.
		if (!file.isAbsolute())
			file = new File(userDir, path);
		return file.getCanonicalPath();
	}

	public static boolean isExists(String path) {
		return new File(path).exists();
	}
}
