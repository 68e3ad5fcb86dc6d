package com.calvonex;

import static com.calvonex.InstallerRun.JAR_001;
import static com.calvonex.InstallerRun.JAR_002;
import static com.calvonex.InstallerRun.launcherInto;
import static com.calvonex.InstallerRun.write;
import static com.calvonex.InstallerRun.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The actions that run Eclipse, through the stand-in Eclipse launcher. */
public class EclipseTest {
	private static final String IDE = "com.calvonex.arm.sourcerygxx.feature.group";
	private static final String ADD_ON = "com.calvonex.addon.feature.group";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * root, eclipse and variables are rebuilt by setUp before every test.
	 */
	private File root;
	private File eclipse;
	private File variables;

	/** The installer's resources: the director, the IDE site and an add-on site; and the variables. */
	@Before
	public void setUp() throws Exception {
		root = tmp.getRoot();
		eclipse = new File(root, "install/eclipse");
		// The launcher jar sits under a plugins folder, so its home, the folder above plugins, is
		// p2-director.
		launcherInto(new File(root, "director/p2-director/plugins"));
		zip(new File(root, "director"), new File(root, "p2-director.zip"));
		// The IDE unit's files land at the destination's root, so eclipse.ini and eclipse end up
		// directly in install/eclipse. Its plugins folder carries another launcher jar, which the
		// uninstall test relies on.
		File ide = new File(root, "ide/" + IDE);
		write(new File(ide, "eclipse.ini"), "-vmargs", "-Xmx512m");
		write(new File(ide, "eclipse"), "#!/bin/sh");
		launcherInto(new File(ide, "plugins"));
		zip(new File(root, "ide"), new File(root, "sourcerygxx-ide-site.zip"));
		// The add-on unit holds one file, plugins/addon.jar; its presence in install/eclipse is
		// what the tests check.
		write(new File(root, "addons/" + ADD_ON + "/plugins/addon.jar"), "add-on");
		zip(new File(root, "addons"), new File(root, "sourcerygxx-addons.zip"));
		// The add-on site is a plain file: URL rather than a zip, and ECLIPSE_ADDON_IUS names the
		// one add-on unit.
		variables = write(new File(root, "v.properties"), "IA_PROJECT_DIR=" + root, "USER_INSTALL_DIR=" + root + "/install",
			"ECLIPSE_TARGET=arm", "ECLIPSE_ADDON_IUS=" + ADD_ON, "UPDATE_ECLIPSE_LOG=" + root + "/update.log",
			"UPDATE_ECLIPSE_SITE_URL=file:" + root + "/addons", "UPDATE_ECLIPSE_VERSION=1.0");
	}

	/**
	 * Runs RunDirector from JAR_001; any extra NAME=value pairs override the file's variables for
	 * that run.
	 */
	private InstallerRun runDirector(String mode, String... extra) throws Exception {
		return new InstallerRun(JAR_001, "com.calvonex.RunDirector", mode, variables, extra);
	}

	/**
	 * A null step selects uninstall mode; string concatenation then passes
	 * UPDATE_ECLIPSE_STEP=null.
	 */
	private InstallerRun updateEclipse(String jar, String step, File variables) throws Exception {
		return new InstallerRun(jar, "com.calvonex.UpdateEclipse", step == null ? "uninstall" : "install", variables,
			"UPDATE_ECLIPSE_STEP=" + step);
	}

	@Test
	public void runDirectorInstallsTheIdeAndAddOns() throws Exception {
		InstallerRun run = runDirector("install");
		assertEquals(run.output, 0, run.status);
		assertTrue(new File(eclipse, "eclipse.ini").exists());
		assertTrue(new File(eclipse, "plugins/addon.jar").exists());
		// The launcher's line for the add-on, with install/eclipse as destination, must appear in
		// the run's output.
		assertTrue(run.output, run.output.contains("Installed " + ADD_ON + " into " + eclipse));
	}

	@Test
	public void runDirectorUninstallsWithTheInstalledLauncher() throws Exception {
		runDirector("install");
		InstallerRun run = runDirector("uninstall");
		assertEquals(run.output, 0, run.status);
		// Both the IDE's own file and the add-on's must be removed.
		assertFalse(new File(eclipse, "eclipse.ini").exists());
		assertFalse(new File(eclipse, "plugins/addon.jar").exists());
	}

	@Test
	public void runDirectorCheckedFailures() throws Exception {
		// An add-on id that no repository holds must end in a fatal director failure with status
		// 1, and eclipse.ini must not appear.
		InstallerRun run = runDirector("install", "ECLIPSE_ADDON_IUS=com.calvonex.none.feature.group");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("FatalInstallException: Director invocation failed"));
		assertFalse(new File(eclipse, "eclipse.ini").exists());

		// Replaces the IDE's eclipse.ini with a -vm entry pointing at a relative JRE and rezips
		// the site; the action must then report the installation unsuccessful.
		write(new File(root, "ide/" + IDE + "/eclipse.ini"), "-vm", "../jre/bin/java");
		zip(new File(root, "ide"), new File(root, "sourcerygxx-ide-site.zip"));
		run = runDirector("install");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("FatalInstallException: Eclipse installation was unsuccessful."));

		// Every Java home is pointed at /none, so no JVM can be found.
		run = runDirector("install", "JAVA_DOT_HOME=/none", "JAVA_HOME=/none", "JDK_HOME=/none");
		assertTrue(run.output, run.output.contains("FatalInstallException: Could not locate a JVM."));

		// The director archive is removed last, because the earlier cases need it.
		new File(root, "p2-director.zip").delete();
		run = runDirector("install");
		assertEquals(1, run.status);
		assertTrue(run.output, run.output.contains("FatalInstallException: Could not extract p2-director.zip."));
	}

	@Test
	public void updateEclipseCycleThroughP2() throws Exception {
		runDirector("install");
		// The registry goes in the uninstall folder beside install/eclipse, where the launcher
		// looks for registry-*.properties.
		write(new File(root, "install/uninstall/registry-arm.properties"), "com.calvonex.addon=1.0");
		InstallerRun run = updateEclipse(JAR_001, "2", variables);
		assertEquals(run.output, "0", run.get("UPDATE_ECLIPSE_ERROR"));
		// Step 2 must back up the registry and remove the add-on's files.
		assertTrue(new File(root, "install/uninstall/registry-arm-backup.properties").exists());
		assertFalse(new File(eclipse, "plugins/addon.jar").exists());

		run = updateEclipse(JAR_001, "3", variables);
		String summary = run.get("UPDATE_ECLIPSE_SUMMARY");
		assertTrue(run.output, summary.startsWith("Your "));
		// Only the prefix and the tail are compared; the text between "Your " and " add-ons were"
		// is not checked.
		assertEquals(run.output, " add-ons were successfully updated.\n", summary.substring(summary.indexOf(" add-ons were")));
		assertTrue(new File(eclipse, "plugins/addon.jar").exists());

		// Uninstall mode must again remove the add-on that step 3 put back.
		run = updateEclipse(JAR_001, null, variables);
		assertEquals(run.output, "0", run.get("UPDATE_ECLIPSE_ERROR"));
		assertFalse(new File(eclipse, "plugins/addon.jar").exists());
	}

	/** Steps 2 and 3 and uninstall through the standalone update application; returns step 3's summary. */
	private String standaloneCycle(String jar) throws Exception {
		File site = tmp.newFolder();
		// The registry lists two add-ons at 1.0; only the first is expected to be upgraded.
		File variables = InstallerRun.standalone(site, "com.calvonex.addon=1.0", "com.calvonex.gone=1.0");
		File registry = new File(site, "install/uninstall/registry-arm.properties");
		assertEquals("0", updateEclipse(jar, "2", variables).get("UPDATE_ECLIPSE_ERROR"));
		assertEquals(2, Files.readAllLines(new File(site, "install/uninstall/registry-arm-backup.properties").toPath()).size());
		// After step 2 the registry holds only comment lines: Properties.store writes a "#" date
		// line, and no entry is left.
		assertTrue(Files.readAllLines(registry.toPath()).stream().allMatch(line -> line.startsWith("#")));

		String summary = updateEclipse(jar, "3", variables).get("UPDATE_ECLIPSE_SUMMARY");
		// Step 3 must leave the add-on listed at 1.1.
		assertTrue(Files.readAllLines(registry.toPath()).contains("com.calvonex.addon=1.1"));

		assertEquals("0", updateEclipse(jar, null, variables).get("UPDATE_ECLIPSE_ERROR"));
		assertFalse(Files.readAllLines(registry.toPath()).contains("com.calvonex.addon=1.1"));
		return summary;
	}

	@Test
	public void updateEclipseCycleThroughTheStandaloneApplication001() throws Exception {
		String summary = standaloneCycle(JAR_001);
		assertTrue(summary, summary.startsWith("Your "));
		// com.calvonex.gone is expected under "not upgraded" with its old version. The upgraded
		// add-on is shown by its label, My Add-On, rather than its id.
		assertEquals(" add-ons were successfully updated.\n---\n"
			+ "The following add-ons were upgraded:\n1. My Add-On (1.1)\n---\n"
			+ "The following add-ons were not upgraded:\n1. com.calvonex.gone (1.0)\n"
			+ "You will need to re-install these add-ons manually.\n", summary.substring(summary.indexOf(" add-ons were")));
	}

	@Test
	public void updateEclipseCycle002() throws Exception {
		// For JAR_002 only the upgraded block is checked, not the whole summary text.
		assertTrue(standaloneCycle(JAR_002).contains("The following add-ons were upgraded:\n1. My Add-On (1.1)\n"));
	}

	/** One add-on fails to disable and the other to uninstall: the removal stops after that pass. */
	@Test(timeout = 60000)
	public void updateEclipseStopsWhenNoAddOnIsRemoved() throws Exception {
		for (String jar : new String[] { JAR_001, JAR_002 }) {
			File site = tmp.newFolder();
			File variables = InstallerRun.standalone(site, "com.calvonex.a=1.0", "com.calvonex.b=1.0");
			// A fake java under install/jre/bin exits 1 when disabling a or uninstalling b, and
			// otherwise execs the real java. The trailing space in each pattern keeps an id from
			// matching a longer one.
			write(new File(site, "install/jre/bin/java"), "#!/bin/sh", "case \"$*\" in",
				"*'disable -featureId com.calvonex.a '*|*'uninstall -featureId com.calvonex.b '*) exit 1;;", "esac",
				"exec " + System.getProperty("java.home") + "/bin/java \"$@\"").setExecutable(true);
			InstallerRun run = updateEclipse(jar, null, variables);
			// The error stays 0, and both add-ons are still listed at 1.0.
			assertEquals(run.output, "0", run.get("UPDATE_ECLIPSE_ERROR"));
			assertTrue(Files.readAllLines(new File(site, "install/uninstall/registry-arm.properties").toPath())
				.containsAll(List.of("com.calvonex.a=1.0", "com.calvonex.b=1.0")));
		}
	}
}
