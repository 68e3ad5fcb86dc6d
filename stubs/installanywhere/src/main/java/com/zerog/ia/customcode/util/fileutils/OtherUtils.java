// Stand-in for InstallAnywhere's custom-code utilities: copies a stream, then closes both ends.
package com.zerog.ia.customcode.util.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OtherUtils {
	public static void bufStreamCopy(InputStream in, OutputStream out) throws IOException {
		try (in; out) {
			in.transferTo(out);
		}
	}
}
