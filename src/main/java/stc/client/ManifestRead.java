/*
 * Returns the FAQ-URL attribute from the main manifest section of the jar holding this class, or
 * null if the attribute is absent.
 */
package stc.client;

import java.io.File;
import java.util.jar.JarFile;

public class ManifestRead {

	public static String getFAQUrl() throws Exception {
		File jar = new File(ManifestRead.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (JarFile jarFile = new JarFile(jar)) {
			return jarFile.getManifest().getMainAttributes().getValue("FAQ-URL");
		}
	}
}
