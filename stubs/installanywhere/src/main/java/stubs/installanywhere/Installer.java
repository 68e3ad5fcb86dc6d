// Stand-in for the InstallAnywhere installer, the host's part only: it runs one custom-code action
// from its jar, with the installer variables kept in a properties file.
//
//   java -jar installanywhere.jar <custom-code jar> <class> install|uninstall <variables.properties> [NAME=value ...]
package stubs.installanywhere;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Installer implements InstallerProxy, UninstallerProxy {
	/** Thrown by abortInstallation; the run ends with its status. */
	public static class Abort extends Error {
		private static final long serialVersionUID = 1;
		final int status;

		Abort(int status) {
			super("Installation aborted with status " + status);
			this.status = status;
		}
	}

	private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

	private final File variablesFile;
	/** The file's variables and those the action sets: written back after the run. */
	private final Properties saved = new Properties();
	/** What the action sees: the saved variables and this run's NAME=value arguments. */
	private final Properties variables = new Properties();
	private final Map<String, String> set = new LinkedHashMap<String, String>();
	private File tempDirectory;

	public Installer(File variablesFile) throws IOException {
		this.variablesFile = variablesFile.getAbsoluteFile();
		if (variablesFile.exists()) {
			try (FileInputStream in = new FileInputStream(variablesFile)) {
				saved.load(in);
			}
		}
		variables.putAll(saved);
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	/** Runs the action as main does and returns the exit status. */
	public static int run(String[] args) throws Exception {
		Installer installer = new Installer(new File(args[3]));
		for (int i = 4; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			installer.variables.setProperty(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
				Installer.class.getClassLoader());
		CustomCodeAction action =
			(CustomCodeAction) loader.loadClass(args[1]).getDeclaredConstructor().newInstance();
		boolean install = args[2].equals("install");
		int status = 0;
		try {
			if (install) {
				System.out.println(action.getInstallStatusMessage());
				action.install(installer);
			} else {
				System.out.println(action.getUninstallStatusMessage());
				action.uninstall(installer);
			}
		} catch (NonfatalInstallException e) {
			System.out.println(e);
		} catch (InstallException e) {
			System.out.println(e);
			status = 1;
		} catch (Abort e) {
			System.out.println(e.getMessage());
			status = e.status;
		}
		for (Map.Entry<String, String> variable : installer.set.entrySet())
			System.out.println(variable.getKey() + "=" + variable.getValue());
		try (FileOutputStream out = new FileOutputStream(installer.variablesFile)) {
			installer.saved.store(out, null);
		}
		return status;
	}

	private String value(String name) {
		if (name.equals("/"))
			return File.separator;
		if (name.startsWith("prop."))
			return System.getProperty(name.substring(5), "");
		if (name.equals("JAVA_HOME"))
			return variables.getProperty(name, System.getProperty("java.home"));
		return variables.getProperty(name, "");
	}

	public String substitute(String text) {
		return VARIABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(value(m.group(1))));
	}

	public void setVariable(String name, Object value) {
		if (name.length() > 1 && name.startsWith("$") && name.endsWith("$"))
			name = name.substring(1, name.length() - 1);
		String text = value == null ? "" : value.toString();
		variables.setProperty(name, text);
		saved.setProperty(name, text);
		set.put(name, text);
	}

	/**
	 * Resources are found as files, relative to the variables file's folder unless absolute, with
	 * null for a missing one. InstallAnywhere instead serves them from the installer's own
	 * archive.
	 */
	public URL getResource(String name) {
		File file = new File(substitute(name));
		if (!file.isAbsolute())
			file = new File(variablesFile.getParentFile(), file.getPath());
		try {
			return file.exists() ? file.toURI().toURL() : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public File getTempDirectory() throws IOException {
		if (tempDirectory == null)
			tempDirectory = Files.createTempDirectory("installer").toFile();
		return tempDirectory;
	}

	/**
	 * Only CustomError is served; any other class gives null. InstallAnywhere also hands out
	 * further services, such as its file and system-utility services.
	 */
	public Object getService(Class<?> service) {
		return service == CustomError.class ? new CustomError() : null;
	}

	public void abortInstallation(int status) {
		throw new Abort(status);
	}
}
