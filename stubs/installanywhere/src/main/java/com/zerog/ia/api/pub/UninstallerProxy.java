// Stand-in for InstallAnywhere's custom-code API: the proxy handed to uninstall().
package com.zerog.ia.api.pub;

public interface UninstallerProxy extends IAProxy {
}
