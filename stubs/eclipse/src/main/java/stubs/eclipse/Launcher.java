// Stand-in for Eclipse, a whole host program that is not rebuilt: a launcher jar that plays the p2
// director (org.eclipse.equinox.p2.director) and the standalone update application
// (org.eclipse.update.core.standaloneUpdate). Its own installation is the folder above the plugins
// folder that holds this jar. It exits 0 on success and 1 on failure, with the reason on stderr.
//
// A repository's installable units are its top-level folders, named by the unit's id; a unit's
// files are everything under its folder. An update site is a folder holding site.properties, one
// line a feature: <feature id>=<version> <label>. The add-on registry is each registry-*.properties,
// but not *-backup.properties, in the uninstall folder beside the installation.
package stubs.eclipse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Launcher {
	private final Map<String, String> options = new HashMap<String, String>();
	private final File home;

	Launcher(String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-"))
				options.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("-") ? args[++i] : "");
		}
		home = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
			.getParentFile().getParentFile();
	}

	public static void main(String[] args) throws Exception {
		Launcher launcher = new Launcher(args);
		try {
			String application = launcher.option("-application");
			if (application.equals("org.eclipse.equinox.p2.director"))
				launcher.director();
			else if (application.equals("org.eclipse.update.core.standaloneUpdate"))
				launcher.standaloneUpdate();
			else
				throw new Exception("Unknown application: " + application);
		} catch (Exception e) {
			launcher.log("!ERROR " + e.getMessage());
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private String option(String name) throws Exception {
		String value = options.get(name);
		if (value == null)
			throw new Exception("Missing option " + name + ".");
		return value;
	}

	/** Appends to <-data>/.metadata/.log, when -data is given. */
	private void log(String message) throws IOException {
		if (!options.containsKey("-data"))
			return;
		File log = new File(options.get("-data"), ".metadata/.log");
		log.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
			out.println(message);
		}
	}

	/** The file of a file: URL (URL-encoded), of a jar:file:...!/ URL, or a plain path. */
	private static File file(String url) throws IOException {
		String path = url.replaceFirst("^jar:", "").replaceFirst("!/$", "").replaceFirst("^file:", "");
		return new File(URLDecoder.decode(path, "UTF-8"));
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	/** A repository's folder; a zipped one is first unpacked into a temporary folder. */
	private static File repository(String url) throws IOException {
		File file = file(url);
		if (!url.startsWith("jar:"))
			return file;
		File folder = Files.createTempDirectory("repository").toFile();
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				Path target = new File(folder, entry.getName()).toPath();
				if (entry.isDirectory())
					continue;
				Files.createDirectories(target.getParent());
				Files.copy(zip.getInputStream(entry), target);
			}
		}
		return folder;
	}

	private void director() throws Exception {
		Map<String, File> units = new TreeMap<String, File>();
		if (options.containsKey("-repository")) {
			for (String url : option("-repository").split(",")) {
				for (File unit : repository(url).listFiles(File::isDirectory))
					units.put(unit.getName(), unit);
			}
		}
		if (options.containsKey("-list")) {
			for (String id : units.keySet())
				System.out.println(id);
		}
		if (options.containsKey("-installIU")) {
			String[] ids = option("-installIU").split(",");
			for (String id : ids) {
				if (!units.containsKey(id))
					throw new Exception("No repository holds the installable unit " + id + ".");
			}
			File destination = options.containsKey("-destination") ? new File(option("-destination")) : home;
			for (String id : ids) {
				Path unit = units.get(id).toPath();
				List<String> laid = new ArrayList<String>();
				for (Path source : (Iterable<Path>) Files.walk(unit).filter(Files::isRegularFile)::iterator) {
					Path target = destination.toPath().resolve(unit.relativize(source).toString());
					Files.createDirectories(target.getParent());
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
					laid.add(unit.relativize(source).toString());
				}
				File record = new File(destination, "p2/" + id);
				record.getParentFile().mkdirs();
				Files.write(record.toPath(), laid);
				log("Installed " + id + " into " + destination + ": " + laid);
			}
		}
		if (options.containsKey("-uninstallIU")) {
			String[] ids = option("-uninstallIU").split(",");
			for (String id : ids) {
				if (!new File(home, "p2/" + id).exists())
					throw new Exception("The installable unit " + id + " is not installed.");
			}
			for (String id : ids) {
				File record = new File(home, "p2/" + id);
				for (String laid : Files.readAllLines(record.toPath()))
					new File(home, laid).delete();
				record.delete();
				log("Uninstalled " + id + " from " + home);
			}
		}
	}

	private void standaloneUpdate() throws Exception {
		String command = option("-command");
		Properties site = new Properties();
		if (options.containsKey("-from"))
			site = load(new File(file(option("-from")), "site.properties"));
		if (command.equals("search")) {
			for (String id : site.stringPropertyNames()) {
				String[] offer = site.getProperty(id).split(" ", 2);
				System.out.println("\"" + offer[1] + "\" " + id + " " + offer[0]);
			}
			return;
		}
		String feature = option("-featureId");
		String version = option("-version");
		if (command.equals("install") && !site.getProperty(feature, "").split(" ")[0].equals(version))
			throw new Exception("The site does not offer " + feature + " " + version + ".");
		File[] registries = new File(home.getParentFile(), "uninstall").listFiles((folder, name) ->
			name.startsWith("registry-") && name.endsWith(".properties") && !name.endsWith("-backup.properties"));
		boolean listed = false;
		for (File registry : registries == null ? new File[0] : registries) {
			Properties features = load(registry);
			listed |= features.containsKey(feature);
			if (command.equals("install"))
				features.setProperty(feature, version);
			else if (command.equals("uninstall"))
				features.remove(feature);
			try (FileOutputStream out = new FileOutputStream(registry)) {
				features.store(out, null);
			}
		}
		if (!listed && !command.equals("install"))
			throw new Exception("The add-on registry does not list " + feature + ".");
	}
}
