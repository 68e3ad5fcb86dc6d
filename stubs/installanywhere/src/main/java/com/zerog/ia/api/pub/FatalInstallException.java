// Stand-in for InstallAnywhere's custom-code API: a failure that ends the installation.
package com.zerog.ia.api.pub;

public class FatalInstallException extends InstallException {
	private static final long serialVersionUID = 1;

	public FatalInstallException(String message) {
		super(message);
	}
}
