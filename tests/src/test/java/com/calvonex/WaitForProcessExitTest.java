/*
 * Runs the WaitForProcessExit action of both jars through InstallerRun against a copy of
 * /bin/sleep renamed to a name unique to this test, then reads the result the action writes back
 * into WFPE_RESULT in the variables file. setUp places a copy of processlist.dll and a variables
 * file with WFPE_TIMEOUT=30 in the temporary folder. The cases cover waiting for the process to
 * exit, no matching process, timeouts, a timeout that is not a number, and a library file that
 * cannot load. tearDown kills any sleep still running.
 */
package com.calvonex;

import static com.calvonex.InstallerRun.JAR_001;
import static com.calvonex.InstallerRun.JAR_002;
import static com.calvonex.InstallerRun.NATIVE;
import static com.calvonex.InstallerRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaitForProcessExitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A name that no other process on the machine has: at most 15 characters, as comm keeps. */
	private final String name = "wfpe" + System.nanoTime() % 100000000000L;
	private File variables;
	private Process process;

	@Before
	public void setUp() throws Exception {
		Files.copy(new File(NATIVE, "processlist.dll").toPath(), new File(tmp.getRoot(), "processlist.dll").toPath());
		// Later WFPE_TIMEOUT=1 arguments must take effect over this 30, as the TIMEOUT results
		// below expect.
		variables = write(new File(tmp.getRoot(), "v.properties"), "WFPE_TIMEOUT=30");
	}

	@After
	public void tearDown() {
		// The 30-second sleep in noneRunningTimeoutAndErrors is still running when that test ends,
		// so it is killed here.
		if (process != null)
			process.destroy();
	}

	/** Starts a copy of sleep under the unique name. */
	private void start(String seconds) throws Exception {
		File sleep = new File(tmp.getRoot(), name);
		Files.copy(new File("/bin/sleep").toPath(), sleep.toPath());
		// Files.copy without COPY_ATTRIBUTES need not keep permissions, so the copy is marked
		// executable before it is run.
		sleep.setExecutable(true);
		process = new ProcessBuilder(sleep.getPath(), seconds).start();
	}

	@Test
	public void waitsUntilNoneOfTheProcessesRuns001() throws Exception {
		start("2");
		// With the "wfpe-none:" prefix, jar 001 must wait until no process of that name runs. A
		// result of at least 1, together with a sleep that has exited, shows that it waited.
		InstallerRun run = new InstallerRun(JAR_001, "com.calvonex.WaitForProcessExit", "install", variables,
			"WFPE_NAME=wfpe-none:" + name);
		assertTrue(run.output, Integer.parseInt(run.get("WFPE_RESULT")) >= 1);
		assertTrue(!process.isAlive());
	}

	@Test
	public void waitsForTheProcessToAppearAndExit002() throws Exception {
		start("2");
		// InstallerRun puts this -D option before -jar, so jar 002 loads its native library from
		// NATIVE.
		InstallerRun run = new InstallerRun(JAR_002, "com.calvonex.WaitForProcessExit", "install", variables,
			"-Djava.library.path=" + NATIVE, "WFPE_NAME=" + name);
		assertTrue(run.output, Integer.parseInt(run.get("WFPE_RESULT")) >= 1);
		assertTrue(!process.isAlive());
	}

	@Test
	public void noneRunningTimeoutAndErrors() throws Exception {
		// When no matching process runs, jar 001 returns "0" at once.
		InstallerRun run = new InstallerRun(JAR_001, "com.calvonex.WaitForProcessExit", "install", variables,
			"WFPE_NAME=" + name);
		assertEquals(run.output, "0", run.get("WFPE_RESULT"));

		// With no process running and a 1-second limit, jar 002 still reports TIMEOUT, so it waits
		// for the process to appear.
		run = new InstallerRun(JAR_002, "com.calvonex.WaitForProcessExit", "install", variables,
			"-Djava.library.path=" + NATIVE, "WFPE_NAME=" + name, "WFPE_TIMEOUT=1");
		assertEquals(run.output, "TIMEOUT", run.get("WFPE_RESULT"));

		start("30");
		run = new InstallerRun(JAR_001, "com.calvonex.WaitForProcessExit", "install", variables,
			"WFPE_NAME=" + name, "WFPE_TIMEOUT=1");
		assertEquals(run.output, "TIMEOUT", run.get("WFPE_RESULT"));

		for (String jar : new String[] { JAR_001, JAR_002 }) {
			// A timeout that is not a number must give exit status 1 and ERROR from both jars.
			run = new InstallerRun(jar, "com.calvonex.WaitForProcessExit", "install", variables,
				"-Djava.library.path=" + NATIVE, "WFPE_NAME=" + name, "WFPE_TIMEOUT=soon");
			assertEquals(jar, 1, run.status);
			assertEquals(jar, "ERROR", run.get("WFPE_RESULT"));
		}

		// Text now replaces the library copy in the temporary folder, and both jars are expected
		// to fail with ERROR.
		write(new File(tmp.getRoot(), "processlist.dll"), "not a library");
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			// The variables file is rewritten before each run, so an ERROR left by the previous
			// run cannot satisfy the assertion.
			variables = write(new File(tmp.getRoot(), "v.properties"), "WFPE_TIMEOUT=30");
			run = new InstallerRun(jar, "com.calvonex.WaitForProcessExit", "install", variables, "WFPE_NAME=" + name);
			assertEquals(jar, 1, run.status);
			assertEquals(run.output, "ERROR", run.get("WFPE_RESULT"));
		}
	}
}
