// Stand-in for InstallAnywhere's custom-code utilities: copies an installer resource to a file.
package com.zerog.ia.customcode.util.fileutils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ExtractToFile {
	public static void extractResource(URL resource, String file) throws IOException {
		if (resource == null)
			throw new IOException("No such resource for " + file);
		OtherUtils.bufStreamCopy(resource.openStream(), new FileOutputStream(file));
	}
}
