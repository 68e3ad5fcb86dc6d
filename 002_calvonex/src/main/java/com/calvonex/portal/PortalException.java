package com.calvonex.portal;

/**
 * A failure talking to the portal, with the message to show the user.
 */
public class PortalException extends Exception {
	private static final long serialVersionUID = 1;

	public PortalException(String message) {
		super(message);
	}

	public PortalException(String message, Throwable cause) {
		super(message, cause);
	}
}
