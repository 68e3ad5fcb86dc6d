// Stand-in for InstallAnywhere's custom-code API: the proxy handed to install().
package com.zerog.ia.api.pub;

public interface InstallerProxy extends IAProxy {
	void abortInstallation(int status);
}
