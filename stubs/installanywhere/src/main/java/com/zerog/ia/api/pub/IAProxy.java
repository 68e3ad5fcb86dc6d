// Stand-in for InstallAnywhere's custom-code API: what an action asks of the installer.
package com.zerog.ia.api.pub;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface IAProxy {
	String substitute(String text);

	void setVariable(String name, Object value);

	URL getResource(String name);

	File getTempDirectory() throws IOException;

	Object getService(Class<?> service);
}
