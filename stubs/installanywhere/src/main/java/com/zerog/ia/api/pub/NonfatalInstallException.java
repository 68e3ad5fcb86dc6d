// Stand-in for InstallAnywhere's custom-code API: a failure after which the installation goes on.
package com.zerog.ia.api.pub;

public class NonfatalInstallException extends InstallException {
	private static final long serialVersionUID = 1;

	public NonfatalInstallException(String message) {
		super(message);
	}
}
