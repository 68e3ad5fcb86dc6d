/*
 * Static helpers locate a Java executable and the Eclipse launcher jar, and read or remove the
 * upgrade properties file. Instances hold launch settings. initVariables reads a debug flag and up
 * to ten VM arguments and ten environment entries from installer variables. eclipseCommand builds
 * the java -jar command line from these settings, and runEclipse runs a command with the extra
 * environment appended. initVariables must be called before eclipseCommand or runEclipse, because
 * the lists stay null until then.
 */
package com.calvonex;

import com.calvonex.util.ProgramRunner;
import com.calvonex.util.ProgramRunnerOutput;
import com.calvonex.util.ShellSupport;
import com.zerog.ia.api.pub.IAProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

class EclipseUtils
{
    private static final String E33_STARTUP_JAR = "org.eclipse.equinox.launcher";
    private static final String E32_STARTUP_JAR = "startup.jar";
    private static final String UPGRADE_PROPERTIES_FILE = "$UPGRADE_PROPERTIES_FILE$";
    private static final String UPGRADE_PROPERTY = "calvonex.upgrade";

    /**
     * Tries the bundled jre (javaw before java), then JAVA_DOT_HOME, JAVA_HOME, JAVA_EXECUTABLE
     * taken as a full path, and JDK_HOME. If none exists, null is returned.
     */
    public static String findJava (IAProxy ip)
    {
	String slash = File.separator;
	String userInstallDir = ip.substitute("$USER_INSTALL_DIR$");
	String extension = ip.substitute("$HOST_EXE$");
	String [] javaPaths = {
	    userInstallDir + slash + "jre",
	    ip.substitute("$JAVA_DOT_HOME$"),
	    ip.substitute("$JAVA_HOME$"),
	    ip.substitute("$JAVA_EXECUTABLE$"),
	    ip.substitute("$JDK_HOME$")
	    };
	File file;

	// Each later candidate is built only when the current one is missing. If every candidate is
	// missing, the last File, built from JDK_HOME, fails the final exists check and null is
	// returned.
	file = new File (javaPaths[0] + slash + "bin" + slash + "javaw" + extension);
	if (!file.exists())
	    file = new File (javaPaths[0] + slash + "bin" + slash + "java" + extension);
	if (!file.exists())
	    file = new File (javaPaths[1] + slash + "bin" + slash + "java" + extension);
	if (!file.exists())
	    file = new File (javaPaths[2] + slash + "bin" + slash + "java" + extension);
	if (!file.exists())
	    file = new File (javaPaths[3]);
	if (!file.exists())
	    file = new File (javaPaths[4] + slash + "bin" + slash + "java" + extension);

	if (file.exists())
	    return file.getAbsolutePath ();

	return null;
    }

    /**
     * Prefers a file in plugins whose name starts with org.eclipse.equinox.launcher. Otherwise it
     * falls back to startup.jar directly under eclipse_path, and returns null if that is absent
     * too.
     */
    public static String findEclipseLauncher (String eclipse_path)
    {
 	String slash = File.separator;
	File file = null;
	File dir = new File (eclipse_path + slash + "plugins");
	File [] files = dir.listFiles ();
	Vector<String> v = new Vector<String> ();

	for (int i = 0; i < files.length; i++)
	{
	    if (files [i].isFile() && files [i].getName().startsWith (E33_STARTUP_JAR))
		v.add (files [i].getName());
	}

	if (v.size() == 0)
	{
	    file = new File (eclipse_path + slash + E32_STARTUP_JAR);
	    if (!file.exists())
		return null;
	    else
		return eclipse_path + slash + E32_STARTUP_JAR;
	}
	else
	{
	    // Sorting and taking the last element picks the greatest name, for example
	    // launcher_1.1.0.jar over launcher_1.0.0.jar.
	    Collections.sort (v, String.CASE_INSENSITIVE_ORDER);
	    String s = v.lastElement ();
	    return eclipse_path + slash + "plugins" + slash + s;
	}
    }
    
    /**
     * True only when the file exists, can be read and defines calvonex.upgrade, whatever its
     * value. A read error counts as no upgrade.
     */
    public static boolean upgrading (IAProxy ip)
    {
	File f = new File (ip.substitute (UPGRADE_PROPERTIES_FILE));
	if (!f.exists())
	    return false;
	Properties properties = new Properties ();
	try (FileInputStream in = new FileInputStream (f))
	{
	    properties.load (in);
	    String s = properties.getProperty (UPGRADE_PROPERTY);
	    if (s == null)
		return false;
	    return true;
	}
	catch (IOException e)
	{
	    // Don't care.
	}
	return false;
    }

    public static void removeUpgradeProperties (IAProxy ip)
    {
	// Does nothing when the file is absent; the result of delete is not checked.
	File f = new File (ip.substitute (UPGRADE_PROPERTIES_FILE));
	if (f.exists())
	    f.delete();
    }

    /**
     * True only when UPDATE_ECLIPSE_DEBUG is exactly 1; it then adds -consoleLog and -debug to the
     * Eclipse arguments.
     */
    public boolean debugEclipse = false;
    private static final int MAX_VM_ARG = 10;
    private LinkedList<String> extraVMArgs;
    private static final int MAX_ENV = 10;
    public LinkedList<String> extraEnv;
    private LinkedList<String> extraEclipseArgs;

    /** Set the debugEclipse, extraVMArgs, extraEnv, and
	extraEclipseArgs values. */
    public void initVariables (IAProxy ip)
    {
	debugEclipse = ip.substitute("$UPDATE_ECLIPSE_DEBUG$").equals ("1");

	extraVMArgs = new LinkedList<String> ();
	// Slots 0 through 9 are read independently, so an empty slot is skipped and later slots are
	// still used.
	for (int i = 0; i < MAX_VM_ARG; i++)
	{
	    String s = ip.substitute ("$UPDATE_ECLIPSE_VM_ARG" + i + "$");
	    if (s.length() > 0)
	    {
		extraVMArgs.add (s);
		int equalSign = s.indexOf('=');
		// A -D argument with a non-empty value after '=' is also set as a system property of the
		// installer's own JVM. For example, -Dfoo=bar sets foo to bar, while -Dfoo= is only passed
		// on to Eclipse.
		if (s.startsWith("-D") && equalSign != -1 && equalSign < (s.length() - 1))
		    System.setProperty (s.substring(2, equalSign),
					s.substring(equalSign + 1));
	    }
	}

	extraEnv = new LinkedList<String> ();
	for (int i = 0; i < MAX_ENV; i++)
	{
	    String s = ip.substitute ("$UPDATE_ECLIPSE_ENV" + i + "$");
	    if (s.length() > 0)
	    {
		// Before the entry is stored, ShellSupport.ExpandVars expands it against the installer's
		// current environment.
		s = ShellSupport.ExpandVars (s, System.getenv());
		extraEnv.add (s);
	    }
	}

	extraEclipseArgs = new LinkedList<String> ();
	if (debugEclipse)
	{
	    extraEclipseArgs.add ("-consoleLog");
	    extraEclipseArgs.add ("-debug");
	}
    }

    public Vector<String> eclipseCommand (String javaPath, String launcherPath)
    {
	Vector<String> v = new Vector ();
	v.add (javaPath);
	v.add ("-Xms40m");
	v.add ("-Xmx256m");
	// VM arguments must come before -jar, since everything after the jar path goes to the launched
	// program, not the JVM.
	for (String s : extraVMArgs)
	    v.add (s);
	v.add ("-jar");
	v.add (launcherPath);
	v.add ("-noSplash");

	// Eclipse arguments follow -noSplash; they are empty unless debugging is enabled.
	for (String s : extraEclipseArgs)
	    v.add (s);
	return v;
    }

    /** Run the command with the current environment plus extraEnv;
	on failure return an empty output with exit code -1. */
    public ProgramRunnerOutput runEclipse (String [] command, int exit_timeout_secs)
    {
	// The extra entries are appended after the inherited list from ShellSupport.getenv.
	List<String> l = ShellSupport.getenv ();
	for (String s : extraEnv)
	    l.add (s);
	try
	{
	    return ProgramRunner.exec (command,
				       l.toArray (new String[0]),
				       exit_timeout_secs,
				       false);
	}
	catch (Exception e)
	    {
		LinkedList<String> stdoutLines = new LinkedList<String> ();
		LinkedList<String> stderrLines = new LinkedList<String> ();
		LinkedList<Exception> exceptions = new LinkedList<Exception> ();
		// The caught exception is not recorded, so callers can detect the failure only through the
		// -1 exit code.
		return new ProgramRunnerOutput (stdoutLines,
						stderrLines,
						exceptions,
						-1);
	    }
    }
}
