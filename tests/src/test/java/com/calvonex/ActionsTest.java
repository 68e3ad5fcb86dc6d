/*
 * Runs the custom-code actions one at a time through InstallerRun, each from JAR_001 or JAR_002
 * with a variables file in the JUnit temporary folder. Each test checks the exit status, the
 * output, the variables set and the files left behind. Each test builds its own layout under the
 * rule's folder, so no state passes between tests. Where both jars are looped over, each must pass
 * the same case, and the jar name goes into the assertion message to tell which one failed.
 */
package com.calvonex;

import static com.calvonex.InstallerRun.JAR_001;
import static com.calvonex.InstallerRun.JAR_002;
import static com.calvonex.InstallerRun.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActionsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lays out install/eclipse with nine top-level entries: seven named like Eclipse's own parts,
	 * plus keep.txt and keep. It returns a variables file that points USER_INSTALL_DIR at the
	 * eclipse folder's parent and the upgrade properties at a file not yet written.
	 */
	private File bundledEclipse() throws Exception {
		File eclipse = tmp.newFolder("install", "eclipse");
		for (String name : new String[] { "eclipse.ini", "artifacts.xml", "p2/a", "configuration/a",
				"features/a", "plugins/a", "dropins/a", "keep.txt", "keep/a" })
			write(new File(eclipse, name), "x");
		return write(new File(tmp.getRoot(), "v.properties"), "USER_INSTALL_DIR=" + eclipse.getParent(),
			"UPGRADE_PROPERTIES_FILE=" + tmp.getRoot() + "/upgrade.properties");
	}

	@Test
	public void deleteEclipseRemovesTheBundledEntriesOnly() throws Exception {
		File variables = bundledEclipse();
		assertEquals(0, new InstallerRun(JAR_001, "com.calvonex.DeleteEclipse", "install", variables).status);
		String[] left = new File(tmp.getRoot(), "install/eclipse").list();
		Arrays.sort(left);
		// Only the two keep entries may survive; the seven others, folders such as p2 and plugins
		// included, must be gone.
		assertArrayEquals(new String[] { "keep", "keep.txt" }, left);
	}

	@Test
	public void deleteEclipseRemovesNothingWhileUpgrading() throws Exception {
		File variables = bundledEclipse();
		// With the upgrade file present and holding calvonex.upgrade, even with an empty value,
		// all nine top-level entries must stay.
		write(new File(tmp.getRoot(), "upgrade.properties"), "calvonex.upgrade=");
		new InstallerRun(JAR_001, "com.calvonex.DeleteEclipse", "install", variables);
		assertEquals(9, new File(tmp.getRoot(), "install/eclipse").list().length);
	}

	@Test
	public void deleteUpgradeProperties() throws Exception {
		File upgrade = write(new File(tmp.getRoot(), "upgrade.properties"), "calvonex.upgrade=1");
		File variables = write(new File(tmp.getRoot(), "v.properties"), "UPGRADE_PROPERTIES_FILE=" + upgrade);
		new InstallerRun(JAR_001, "com.calvonex.DeleteUpgradeProperties", "install", variables);
		assertFalse(upgrade.exists());
	}

	@Test
	public void launchEclipseStartsTheLauncherInItsFolder() throws Exception {
		File folder = tmp.newFolder("launch");
		// A shell script that writes its working folder into started, so the test can see where
		// the action ran it.
		File launcher = write(new File(tmp.getRoot(), "eclipse"), "#!/bin/sh", "pwd > started");
		launcher.setExecutable(true);
		File variables = write(new File(tmp.getRoot(), "v.properties"), "ECLIPSE_LAUNCHER=" + launcher,
			"LAUNCH_DIRECTORY=" + folder);
		assertEquals(0, new InstallerRun(JAR_001, "com.calvonex.LaunchEclipse", "install", variables).status);
		File started = new File(folder, "started");
		// The launcher may still be starting after the action returns, so this polls up to 50
		// times at 100 ms, about five seconds, until started has content.
		for (int i = 0; i < 50 && started.length() == 0; i++)
			Thread.sleep(100);
		assertEquals(List.of(folder.getCanonicalPath()), Files.readAllLines(started.toPath()));

		// The trailing NAME=value overrides the file's ECLIPSE_LAUNCHER for this run only. A
		// missing launcher must give a nonfatal exception, so the run still exits 0 with the
		// exception named in the output.
		InstallerRun missing = new InstallerRun(JAR_001, "com.calvonex.LaunchEclipse", "install", variables,
			"ECLIPSE_LAUNCHER=" + tmp.getRoot() + "/none");
		assertEquals(0, missing.status);
		assertTrue(missing.output, missing.output.contains("NonfatalInstallException"));
	}

	@Test
	public void exitInstallerAbortsWithStatusOne() throws Exception {
		File variables = write(new File(tmp.getRoot(), "v.properties"));
		InstallerRun run = new InstallerRun(JAR_002, "com.calvonex.ExitInstaller", "install", variables);
		// abortInstallation's status becomes the exit status, and its message contains "aborted".
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("aborted"));
	}

	@Test
	public void updateEclipseStepZeroTellsWhetherAddOnsAreInstalled() throws Exception {
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			// With one add-on listed, step 0 must set UPDATE_ECLIPSE_ADD_ONS to 1 and the error to
			// 0; with none listed, the first must be 0.
			File variables = InstallerRun.standalone(tmp.newFolder(), "com.calvonex.addon=1.0");
			InstallerRun run = new InstallerRun(jar, "com.calvonex.UpdateEclipse", "install", variables,
				"UPDATE_ECLIPSE_STEP=0");
			assertEquals(jar, "1", run.get("UPDATE_ECLIPSE_ADD_ONS"));
			assertEquals("0", run.get("UPDATE_ECLIPSE_ERROR"));

			variables = InstallerRun.standalone(tmp.newFolder());
			run = new InstallerRun(jar, "com.calvonex.UpdateEclipse", "install", variables, "UPDATE_ECLIPSE_STEP=0");
			assertEquals(jar, "0", run.get("UPDATE_ECLIPSE_ADD_ONS"));
		}
	}

	@Test
	public void updateEclipseErrorsThatNeedNoEclipse() throws Exception {
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			File variables = InstallerRun.standalone(tmp.newFolder());
			// Each row is the expected UPDATE_ECLIPSE_ERROR followed by overrides. Blanking the
			// log or the target, or pointing every Java home at /none, gives 4 at step 0. A step
			// out of range, such as 4, or one that is not a number gives 10.
			String[][] cases = { { "4", "UPDATE_ECLIPSE_LOG=", "UPDATE_ECLIPSE_STEP=0" },
				{ "4", "ECLIPSE_TARGET=", "UPDATE_ECLIPSE_STEP=0" },
				{ "4", "JAVA_DOT_HOME=/none", "JAVA_HOME=/none", "JDK_HOME=/none", "UPDATE_ECLIPSE_STEP=0" },
				{ "10", "UPDATE_ECLIPSE_STEP=4" },
				{ "10", "UPDATE_ECLIPSE_STEP=one" } };
			for (String[] c : cases) {
				InstallerRun run = new InstallerRun(jar, "com.calvonex.UpdateEclipse", "install", variables,
					Arrays.copyOfRange(c, 1, c.length));
				assertEquals(jar + " " + c[1], 0, run.status);
				assertEquals(jar + " " + c[1], c[0], run.get("UPDATE_ECLIPSE_ERROR"));
			}
		}
	}
}
