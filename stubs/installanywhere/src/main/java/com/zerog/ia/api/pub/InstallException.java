// Stand-in for InstallAnywhere's custom-code API: an action's failure.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
	private static final long serialVersionUID = 1;

	public InstallException(String message) {
		super(message);
	}
}
