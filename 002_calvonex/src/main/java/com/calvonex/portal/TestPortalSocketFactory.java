/*
 * Opens client TLS sockets for commons-httpclient, which calls createSocket through
 * ProtocolSocketFactory, from one SSLContext built when the object is made. The key-store
 * constructor trusts the certificates in that store. The no-argument constructor trusts any server
 * whose first certificate is signed by its own public key.
 */
package com.calvonex.portal;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Opens TLS sockets to a test portal, which the command line uses when the portal host is
 * overridden: trusting the certificates of a key store, or else the test portal's self-signed
 * certificate.
 */
public class TestPortalSocketFactory implements ProtocolSocketFactory {
	/**
	 * Set by whichever constructor ran and only read afterwards; every socket comes from this
	 * context's factory.
	 */
	private final SSLContext context;

	public TestPortalSocketFactory(String keyStore, String keyPassword)
			throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(keyStore)) {
			// A null password loads the store without an integrity check, as KeyStore.load allows;
			// a missing file fails when the stream is opened, before anything is loaded.
			store.load(in, keyPassword == null ? null : keyPassword.toCharArray());
		}
		TrustManagerFactory factory =
			TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		context = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate of its own; the null
		// random source means the default one is used.
		context.init(null, factory.getTrustManagers(), null);
	}

	public TestPortalSocketFactory() throws GeneralSecurityException {
		X509TrustManager selfSigned = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				throw new CertificateException("No client certificates are trusted.");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				try {
					// The first certificate must verify against its own public key. A certificate
					// issued under another key fails here and comes back as a
					// CertificateException. The rest of the chain is not looked at.
					chain[0].verify(chain[0].getPublicKey());
				} catch (GeneralSecurityException e) {
					throw new CertificateException("Not the test portal's self-signed certificate.", e);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { selfSigned }, null);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	/**
	 * The HttpConnectionParams, timeouts among them, are ignored; the call goes to the
	 * four-argument form.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		return createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return context.getSocketFactory().createSocket(host, port);
	}
}
