package com.calvonex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpsServer;

import stubs.portal.PortalServer;

/** One run of the stand-in installer, as `java -jar installanywhere.jar ...` does it. */
class InstallerRun {
	static final String JAR_001 = "../001_calvonex/target/001_calvonex.jar";
	static final String JAR_002 = "../002_calvonex/target/002_calvonex.jar";
	static final String NATIVE = new File("../002_calvonex/target").getAbsolutePath();
	static final File LAUNCHER = new File("../stubs/eclipse/target/org.eclipse.equinox.launcher_1.0.0.jar");
	static final String KEY_STORE = new File("target/portal.p12").getAbsolutePath();
	static final String[] PORTAL_CLIENT = { "-Dsgxx.portal.host=localhost",
		"-Djavax.net.ssl.trustStore=" + KEY_STORE, "-Djavax.net.ssl.trustStorePassword=changeit" };

	final int status;
	final String output;
	final Properties variables = new Properties();

	/**
	 * Runs action from jar with the variables file; of the extra arguments, -D... go to the JVM and
	 * NAME=value to the installer. The working folder is cwd beside the variables file.
	 */
	InstallerRun(String jar, String action, String mode, File variablesFile, String... extra) throws Exception {
		List<String> command = new ArrayList<String>(List.of(
			System.getProperty("java.home") + "/bin/java", "-jar",
			new File("../stubs/installanywhere/target/installanywhere.jar").getAbsolutePath()));
		for (String argument : extra) {
			if (argument.startsWith("-D"))
				command.add(1, argument);
		}
		command.addAll(List.of(new File(jar).getAbsolutePath(), action, mode, variablesFile.getAbsolutePath()));
		for (String argument : extra) {
			if (!argument.startsWith("-D"))
				command.add(argument);
		}
		File cwd = new File(variablesFile.getParentFile(), "cwd");
		cwd.mkdirs();
		Process process = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes());
		status = process.waitFor();
		try (FileInputStream in = new FileInputStream(variablesFile)) {
			variables.load(in);
		}
	}

	String get(String name) {
		return variables.getProperty(name);
	}

	static File write(File file, String... lines) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), List.of(lines));
		return file;
	}

	/** Copies the stand-in Eclipse launcher jar into an Eclipse folder's plugins. */
	static void launcherInto(File plugins) throws IOException {
		plugins.mkdirs();
		Files.copy(LAUNCHER.toPath(), new File(plugins, LAUNCHER.getName()).toPath());
	}

	/** Zips the content of folder into zip. */
	static void zip(File folder, File zip) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Path path : (Iterable<Path>) Files.walk(folder.toPath()).filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(folder.toPath().relativize(path).toString()));
				Files.copy(path, out);
			}
		}
	}

	/**
	 * A standalone (no p2) installation with the add-on registry of ECLIPSE_TARGET arm, and an update
	 * site that offers com.calvonex.addon 1.1; returns the variables file of UpdateEclipse.
	 */
	static File standalone(File root, String... registry) throws IOException {
		launcherInto(new File(root, "install/eclipse/plugins"));
		write(new File(root, "install/uninstall/registry-arm.properties"), registry);
		write(new File(root, "site/site.properties"), "com.calvonex.addon=1.1 My Add-On");
		return write(new File(root, "update.properties"), "USER_INSTALL_DIR=" + root + "/install",
			"ECLIPSE_TARGET=arm", "UPDATE_ECLIPSE_LOG=" + root + "/update.log", "UPDATE_ECLIPSE_VERSION=1.0",
			"UPDATE_ECLIPSE_SITE_URL=file:" + root + "/site", "PORTAL_USERNAME=alice");
	}

	/** The stand-in portal on 127.0.0.1:443, with the account alice=secret and the page help.html. */
	static HttpsServer portal(File root) throws Exception {
		File accounts = write(new File(root, "accounts.properties"), "alice=secret");
		write(new File(root, "pages/help.html"), "<p>Help</p>");
		return PortalServer.start(KEY_STORE, "changeit", accounts.getPath(), root + "/pages");
	}
}
