package com.calvonex.portal;

/**
 * The connection to the support portal. Its host is overridden by the system property
 * sgxx.portal.host, for example to reach a test portal.
 */
public class SGXXPortalConnection extends PortalConnection {

	protected String getHostProperty() {
		return "sgxx.portal.host";
	}

	protected String getPath() {
		return "/portal/";
	}

	public static void main(String[] args) {
		new SGXXPortalConnection().doMain(args);
	}
}
