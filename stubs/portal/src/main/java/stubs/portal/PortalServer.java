// Stand-in for the support portal, a server that can't be had here: TLS on 127.0.0.1:443, with
// XML-RPC at the portal's base path (method login, checked against an accounts file of
// username=password lines) and the files of a pages folder served by GET under that path.
//
//   java -jar portal.jar <key store> <store password> <accounts.properties> [<pages folder>]
//
// A key store that does not exist is first made with the JDK's keytool (self-signed, CN=localhost),
// so that clients can be pointed at the same file to trust it.
package stubs.portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class PortalServer {
	/** The base path, as SGXXPortalConnection.getPath gives it. */
	static final String BASE = "/portal/";

	public static void main(String[] args) throws Exception {
		start(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
		System.out.println("Portal stand-in at https://127.0.0.1:443" + BASE);
	}

	public static HttpsServer start(String keyStore, String password, String accountsFile, String pages)
			throws Exception {
		if (!new File(keyStore).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", keyStore, "-storepass", password, "-keypass", password, "-alias", "portal",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650")
				.inheritIO().start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(keyStore), password.toCharArray()), password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);

		Properties accounts = new Properties();
		try (FileInputStream in = new FileInputStream(accountsFile)) {
			accounts.load(in);
		}
		XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {};
		xmlRpc.setHandlerMapping(method -> {
			if (!method.equals("login"))
				throw new XmlRpcNoSuchHandlerException("No such method: " + method);
			return request -> {
				Map<?, ?> login = (Map<?, ?>) request.getParameter(0);
				String known = accounts.getProperty(String.valueOf(login.get("username")));
				if (known == null || !known.equals(login.get("password")))
					throw new XmlRpcException("roundup.cgi.exceptions.LoginError: Invalid login");
				return Boolean.TRUE;
			};
		});

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext(BASE, exchange -> {
			try {
				if (exchange.getRequestMethod().equals("POST")) {
					exchange.getResponseHeaders().set("Content-Type", "text/xml");
					exchange.sendResponseHeaders(200, 0);
					xmlRpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
						public InputStream newInputStream() {
							return exchange.getRequestBody();
						}

						public OutputStream newOutputStream() {
							return exchange.getResponseBody();
						}

						public void close() {
						}
					});
				} else {
					File page = new File(pages == null ? "" : pages,
							exchange.getRequestURI().getPath().substring(BASE.length()));
					if (pages != null && page.isFile()) {
						exchange.sendResponseHeaders(200, page.length());
						Files.copy(page.toPath(), exchange.getResponseBody());
					} else {
						exchange.sendResponseHeaders(404, -1);
					}
				}
			} catch (XmlRpcException e) {
				throw new IOException(e);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
