/*
 * Exercises portal login and page fetching in three ways: as a separate JVM running
 * SGXXPortalConnection from the command line, through step 1 of the installer's UpdateEclipse
 * action, and through direct calls on SGXXPortalConnection in this JVM. Before each test, setUp
 * starts a fresh HTTPS portal from the temporary folder, holding one account and one page, and
 * tearDown stops it. Every client reaches that server through the sgxx.portal.host property set to
 * localhost, with the test key store as its trust material.
 */
package com.calvonex;

import static com.calvonex.InstallerRun.JAR_001;
import static com.calvonex.InstallerRun.JAR_002;
import static com.calvonex.InstallerRun.KEY_STORE;
import static com.calvonex.InstallerRun.PORTAL_CLIENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.calvonex.portal.PortalException;
import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.portal.TestPortalSocketFactory;
import com.sun.net.httpserver.HttpsServer;

public class PortalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpsServer portal;

	@Before
	public void setUp() throws Exception {
		// A new server for each test lets loginBranches stop the portal partway through without
		// breaking the tests that follow.
		portal = InstallerRun.portal(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// A delay of zero stops the server at once, so the next test's server can bind the same
		// port.
		portal.stop(0);
	}

	/** The command line, as `java -Dsgxx.portal.host=localhost -cp 002_calvonex.jar ...` runs it. */
	private String[] commandLine(String... args) throws Exception {
		// This command passes only the host property and no trust-store properties, so key-store
		// options must arrive as program arguments.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Dsgxx.portal.host=localhost", "-cp", JAR_002, "com.calvonex.portal.SGXXPortalConnection"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// Index 0 holds the exit status and index 1 the merged stdout and stderr. The output is
		// read to the end before waitFor, so a full pipe cannot block the child.
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	@Test
	public void commandLine() throws Exception {
		String[] trust = { "--key-store", KEY_STORE, "--key-password", "changeit" };
		assertEquals("0", commandLine("-u", "alice", "-p", "secret", trust[0], trust[1], trust[2], trust[3], "login")[0]);
		// Login must also succeed, with exit status 0, when no --key-store and --key-password
		// options are given.
		assertEquals("0", commandLine("-u", "alice", "-p", "secret", "login")[0]);

		String[] wrong = commandLine("-u", "alice", "-p", "wrong", trust[0], trust[1], trust[2], trust[3], "login");
		assertEquals("1", wrong[0]);
		assertTrue(wrong[1], wrong[1].startsWith("error: Could not log in: LoginError: Invalid login"));
		// The messages are matched with contains around a leading space, so the word before
		// "Portal" is not fixed by the test.
		assertTrue(commandLine("-u", "alice", "-p", "secret")[1]
			.contains(" Portal command not specified."));
		String unknown = commandLine("-u", "alice", "-p", "secret", "frob")[1];
		assertTrue(unknown, unknown.contains("Unknown ") && unknown.contains(" Portal command: frob"));
	}

	/** UpdateEclipse step 1, as the installer runs it against the stand-in portal. */
	private InstallerRun stepOne(String jar, String... variables) throws Exception {
		// InstallerRun sends the -D entries from PORTAL_CLIENT to the JVM and the NAME=value
		// entries to the installer.
		List<String> extra = new ArrayList<String>(List.of(PORTAL_CLIENT));
		extra.add("UPDATE_ECLIPSE_STEP=1");
		extra.addAll(List.of(variables));
		// Each run gets a new temporary folder, so no variables file or update log is shared
		// between runs.
		return new InstallerRun(jar, "com.calvonex.UpdateEclipse", "install", InstallerRun.standalone(tmp.newFolder()),
			extra.toArray(new String[0]));
	}

	@Test
	public void installerLogin() throws Exception {
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			InstallerRun run = stepOne(jar, "PORTAL_PASSWORD=wrong");
			// A failed login is reported through UPDATE_ECLIPSE_VALIDATE, which holds the portal's
			// message, while UPDATE_ECLIPSE_ERROR stays "0".
			assertEquals(run.output, "Could not log in: LoginError: Invalid login", run.get("UPDATE_ECLIPSE_VALIDATE"));
			assertEquals("0", run.get("UPDATE_ECLIPSE_ERROR"));
		}
		// With ECLIPSE_OS=linux, jar 001 validates the login but leaves UPDATE_ECLIPSE_SEARCH
		// unset.
		InstallerRun run = stepOne(JAR_001, "PORTAL_PASSWORD=secret", "ECLIPSE_OS=linux");
		assertEquals(run.output, "1", run.get("UPDATE_ECLIPSE_VALIDATE"));
		assertEquals(null, run.get("UPDATE_ECLIPSE_SEARCH"));
	}

	@Test
	public void stepOneSearchesTheUpdateSite() throws Exception {
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			InstallerRun run = stepOne(jar, "PORTAL_PASSWORD=secret");
			assertEquals(run.output, "1", run.get("UPDATE_ECLIPSE_VALIDATE"));
			// The site entry "com.calvonex.addon=1.1 My Add-On" must come back as the quoted name,
			// then the id, then the version, ending in a newline.
			assertEquals(jar, "\"My Add-On\" com.calvonex.addon 1.1\n", run.get("UPDATE_ECLIPSE_SEARCH"));
		}
	}

	private static SGXXPortalConnection connection() throws Exception {
		System.setProperty("sgxx.portal.host", "localhost");
		// registerProtocol replaces the "https" handler for the whole JVM. It is called again on
		// every call to this method, so each connection uses the test key store on port 443.
		Protocol.registerProtocol("https", new Protocol("https",
			new TestPortalSocketFactory(KEY_STORE, "changeit"), 443));
		return new SGXXPortalConnection();
	}

	@Test
	public void getPagesAfterLogin() throws Exception {
		SGXXPortalConnection connection = connection();
		connection.login("alice", "secret");
		// The trailing newline comes from InstallerRun.write, which ends every line it writes with
		// a line separator.
		assertEquals("<p>Help</p>\n", connection.doGet("help.html"));
		// The raw fetch is given a URL on another host, yet it must return the page from the local
		// server.
		try (InputStream in = connection.doGetRaw(new URL("https://portal.example/portal/help.html"))) {
			assertEquals("<p>Help</p>\n", new String(in.readAllBytes()));
		}
		assertEquals("https://localhost:443/portal/user?@template=register", connection.getRegistrationURLAsString());
	}

	@Test
	public void loginBranches() throws Exception {
		SGXXPortalConnection connection = connection();
		connection.login("alice", "secret");
		try {
			// A second login with other credentials must still reach the portal and fail, not
			// reuse the earlier session.
			connection.login("alice", "wrong");
			fail("logged in with other credentials without asking the portal");
		} catch (PortalException e) {
			assertEquals("Could not log in: LoginError: Invalid login", e.getMessage());
		}
		// Once the server is stopped, a fresh connection must report that the portal is not
		// responding. Only the start and end of that message are checked.
		portal.stop(0);
		try {
			connection().login("alice", "secret");
			fail("logged in without a portal");
		} catch (PortalException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The ")
				&& e.getMessage().endsWith(" Portal is not responding; please try again later."));
		}
	}
}
