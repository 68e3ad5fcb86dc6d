/*
 * Drives the IDE's standalone update application, run as separate JVM processes, to record, remove
 * and reinstall add-on features around an upgrade, as a custom installer action. Each install call
 * first runs init_variables, which reads installer variables, opens the append-mode log, picks a
 * JVM and launcher jar, and builds the registry and backup paths. UPDATE_ECLIPSE_STEP then selects
 * step 0 (report whether add-ons exist), 1 (portal login plus site search), 2 (copy the registry
 * to its backup, then uninstall what it lists) or 3 (reinstall what the backup lists and build a
 * summary). Steps share state only through installer variables and the two registry files, so step
 * 3 relies on the backup from step 2 and the search text stored by step 1. Results go back through
 * installer variables, chiefly the error code and message set by set_error.
 */
package com.calvonex;

import com.calvonex.portal.PortalException;
import com.calvonex.portal.SGXXPortalConnection;
import com.calvonex.util.ProgramRunner;
import com.calvonex.util.ProgramRunnerOutput;
import com.calvonex.util.ShellSupport;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class UpdateEclipse extends CustomCodeAction {

	/**
	 * Character set name handed to URLEncodePath when the site URL is encoded.
	 */
	private static final String ENC = "UTF-8";
	
	/**
	 * Registry path pieces: with ECLIPSE_TARGET "x" they give <install
	 * dir>/uninstall/registry-x.properties and registry-x-backup.properties.
	 */
	private static final String REG_PREFIX = "registry-";
	private static final String REG_BACKUP = "-backup";
	private static final String REG_POSTFIX = ".properties";
	private static final String REG_DIR = "uninstall";
	
	/**
	 * File name prefix looked for in the plugins directory; the second name is the fallback
	 * launcher in the IDE directory itself, used only when no prefixed file exists.
	 */
	private static String E33_STARTUP_JAR = "org.eclipse.equinox.launcher";
	private static String E32_STARTUP_JAR = "startup.jar";

	/**
	 * Column indices into each row of the errors table.
	 */
	private static int E_COL  = 0;
	private static int EM_COL = 1;
	
	/**
	 * Indices into the two-element array that parse_search stores per feature id: display name,
	 * then version.
	 */
	private static int SITE_FNAME = 0;
	private static int SITE_FVER = 1;
	
	/**
	 * Rows are matched by the string form of the error number; a number missing from the table,
	 * such as 5 or 6, makes set_error throw instead of setting variables.
	 */
	private static String[][] errors = {
		{"0",	"Success"},
		{"1",	"Failed to load properties file."},
		{"2",	"Failed to search update site."},
		{"3",	"Empty username or password."},
		{"4",	"Input IA variable invalid."},
		{"7",	"Uninstalled more features than originally present."},
		{"8",	"Failed to locate IDE startup jar."},
		{"9",	"Failed to authenticate user."},
		{"10",	"Invalid step number."},
		{"11",	"Failed to backup properties file."},
	};
	
	/**
	 * Filled from installer variables by init_variables; every other method expects that call to
	 * have run first.
	 */
	private String USER_INSTALL_DIR;
	private String HOST_EXE;
	private String HOST;
	private String ECLIPSE_TARGET;
	private String UPDATE_ECLIPSE_STEP;
	private String UPDATE_ECLIPSE_SITE_URL;
	private String UPDATE_ECLIPSE_DEBUG;
	private String UPDATE_ECLIPSE_LOG;
	private String UPDATE_ECLIPSE_VERSION;
	private String UPDATE_ECLIPSE_SEARCH;
	private static final int MAX_VM_ARG = 10;
	/**
	 * Ten slots read from UPDATE_ECLIPSE_VM_ARG0 to UPDATE_ECLIPSE_VM_ARG9; empty slots are
	 * skipped when a command is built.
	 */
	private String[] UPDATE_ECLIPSE_VM_ARG = new String[MAX_VM_ARG];
	private static final int MAX_ENV = 10;
	/**
	 * Read from UPDATE_ECLIPSE_ENV0 to UPDATE_ECLIPSE_ENV9; each non-empty entry is expanded and
	 * appended to cs_env.
	 */
	private String[] UPDATE_ECLIPSE_ENV = new String[MAX_ENV];
	/**
	 * Environment list passed to every child process, seeded from ShellSupport.getenv() plus the
	 * expanded extra entries.
	 */
	private List<String> cs_env;
	private String UPDATE_ECLIPSE_JAR;
	private String TARGET;
	private String PORTAL_USERNAME;
	private String PORTAL_PASSWORD;
	private String eclipse_dir;
	private String eclipse_jar;
	private static final int MAX_JAVA_HOME = 5;
	/**
	 * JVM candidates in search order: bundled jre, JAVA_DOT_HOME, JAVA_HOME, JAVA_EXECUTABLE (a
	 * full executable path), JDK_HOME.
	 */
	private String[] java_home = new String[MAX_JAVA_HOME];
	private String eclipse_jvm;
	private String eclipse_regfile;
	private String eclipse_regfile_backup;
	private String eclipse_console_log;
	private String eclipse_debug;
	/**
	 * True when UPDATE_ECLIPSE_DEBUG is "1"; then Log also echoes to stdout and launches get
	 * -debug and -consolelog.
	 */
	private boolean enable_debug = false;
	/**
	 * Starts as a discarding stream, so Log calls before init_variables opens the file write
	 * nothing and do not fail.
	 */
	private PrintStream update_eclipse_log = new PrintStream(OutputStream.nullOutputStream());
	/**
	 * Encoded form of the site URL, used as the -from argument of search and install commands.
	 */
	private String update_eclipse_site_url;
	
	public String getInstallStatusMessage() {
		return "Updating Sourcery G++ Add-Ons...";
	}

	public String getUninstallStatusMessage() {
		return "Updating Sourcery G++ Add-Ons...";
	}
	
	/**
	 * Extra text is appended after one space. For example, errno 8 with "No launchers found."
	 * gives "Failed to locate IDE startup jar. No launchers found."; a null emsg adds nothing. This
	 * writes through Log, which discards what comes before the log file is open.
	 */
	private void set_error(IAProxy iaproxy, int errno, String emsg) throws InstallException {
		boolean found=false;
		
		for(int e=0;e<errors.length;e++){
			// The number is compared as a decimal string, so errno 10 matches the row "10".
			if (errors[e][E_COL].equals(String.valueOf(errno))) {
				iaproxy.setVariable("UPDATE_ECLIPSE_ERROR", errors[e][E_COL]);
				emsg = errors[e][EM_COL] + ((emsg == null || emsg.equals(""))? "" : (" " + emsg));
				iaproxy.setVariable("UPDATE_ECLIPSE_EMSG", emsg);
				Log("Return " + errors[e][E_COL] + ": " + emsg);
				found=true;
				break;
			}
		}
		
		if(!found){
			throw new FatalInstallException("Invalid error number.");
		}
	}
	
	private void set_error(IAProxy iaproxy, int errno) throws InstallException {
		set_error(iaproxy, errno, "");
	}

	/**
	 * Flushing after each message keeps the file complete even if the installer ends the action
	 * right afterwards.
	 */
	private void Log(String msg) {
		update_eclipse_log.println(msg);
		if(enable_debug) {
			System.out.println(msg);
		}
		update_eclipse_log.flush();
	}

	private void LogTime() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Log(f.format(c.getTime()));
	}
	
	private void LogClose(){
		update_eclipse_log.close();
	}

	/**
	 * Returns false after recording an error code for missing or invalid input, and throws only
	 * when the log file cannot be opened. The log is opened before the remaining checks so their
	 * errors are written to it.
	 */
	private boolean init_variables(IAProxy iaproxy) throws InstallException {
		String sep = File.separator;

		USER_INSTALL_DIR          = iaproxy.substitute("$USER_INSTALL_DIR$");
		ECLIPSE_TARGET            = iaproxy.substitute("$ECLIPSE_TARGET$");
		HOST_EXE                  = iaproxy.substitute("$HOST_EXE$");
		HOST                      = iaproxy.substitute("$HOST$");
		UPDATE_ECLIPSE_STEP       = iaproxy.substitute("$UPDATE_ECLIPSE_STEP$");
		UPDATE_ECLIPSE_SITE_URL   = iaproxy.substitute("$UPDATE_ECLIPSE_SITE_URL$"); 
		UPDATE_ECLIPSE_DEBUG      = iaproxy.substitute("$UPDATE_ECLIPSE_DEBUG$");
		UPDATE_ECLIPSE_JAR        = iaproxy.substitute("$UPDATE_ECLIPSE_JAR$");
		UPDATE_ECLIPSE_LOG        = iaproxy.substitute("$UPDATE_ECLIPSE_LOG$");
		UPDATE_ECLIPSE_VERSION    = iaproxy.substitute("$UPDATE_ECLIPSE_VERSION$");
		UPDATE_ECLIPSE_SEARCH     = iaproxy.substitute("$UPDATE_ECLIPSE_SEARCH$");

		for(int v=0;v<UPDATE_ECLIPSE_VM_ARG.length;v++){
			UPDATE_ECLIPSE_VM_ARG[v] = iaproxy.substitute("$UPDATE_ECLIPSE_VM_ARG"
														  + String.valueOf(v) + "$");
		}
		
		for(int e=0;e<UPDATE_ECLIPSE_ENV.length;e++){
			UPDATE_ECLIPSE_ENV[e] = iaproxy.substitute("$UPDATE_ECLIPSE_ENV"
													   + String.valueOf(e) + "$");
		}
		
		java_home[0]              = USER_INSTALL_DIR + sep + "jre";
		java_home[1]              = iaproxy.substitute("$JAVA_DOT_HOME$");
		java_home[2]              = iaproxy.substitute("$JAVA_HOME$");
		java_home[3]              = iaproxy.substitute("$JAVA_EXECUTABLE$");
		java_home[4]			  = iaproxy.substitute("$JDK_HOME$");
		
		PORTAL_USERNAME           = iaproxy.substitute("$PORTAL_USERNAME$");
		PORTAL_PASSWORD           = iaproxy.substitute("$PORTAL_PASSWORD$");

		// This runs before the log is open, so the error reaches only the installer variables.
		if (UPDATE_ECLIPSE_LOG.equals("")) {
			set_error(iaproxy, 4, "UPDATE_ECLIPSE_LOG=" + UPDATE_ECLIPSE_LOG);
			return false;
		}
		
		try {
			File logfile = new File(UPDATE_ECLIPSE_LOG);
			// Append mode lets each step's run add to the same file; the stream stays open until
			// LogClose.
			FileOutputStream fos = new FileOutputStream(logfile, true);
			update_eclipse_log = new PrintStream (fos);
		} 
		catch(Exception ex) {
			throw new FatalInstallException("Creating log file: "
											+ UPDATE_ECLIPSE_LOG + ":" + ex.getMessage());
		}
		
		// Log the time at the start of this step.
		LogTime();
		
		Log("*Initialize Variables*");
		
		try {
			cs_env = ShellSupport.getenv();
		}
		catch(SecurityException ecs) {
			set_error(iaproxy, 4, ecs.getMessage());
			ecs.printStackTrace(update_eclipse_log);
			return false;
		}
		
		// Entries are expanded against the installer's own environment, not against cs_env, then
		// appended after the inherited variables.
		for(int e=0;e<UPDATE_ECLIPSE_ENV.length;e++){
			if (!UPDATE_ECLIPSE_ENV[e].equals("")) {
				String expanded = ShellSupport.ExpandVars(UPDATE_ECLIPSE_ENV[e], System.getenv());
				Log("UPDATE_ECLIPSE_ENV" + String.valueOf(e) + "=" + expanded);
				cs_env.add(expanded);
			}
		}

		if (USER_INSTALL_DIR.equals("") || ECLIPSE_TARGET.equals("")) {
			set_error(iaproxy, 4, "USER_INSTALL_DIR=" + USER_INSTALL_DIR +
					  ", ECLIPSE_TARGET=" + ECLIPSE_TARGET);
			return false;
		}
				
		String e_java = "java";
		String j_java = "javaw";
		
		// Debug mode uses the console java launcher instead of javaw in the bundled jre and adds
		// -debug and -consolelog to every launch.
		if(UPDATE_ECLIPSE_DEBUG.equals("1")) {
			j_java = e_java;
			eclipse_console_log = "-consolelog";
			eclipse_debug = "-debug";
	 		enable_debug = true;
		} else {
			eclipse_console_log = "";
			eclipse_debug = "";
		}

		// First existing candidate wins. With HOST_EXE ".exe" and no bundled jre, the tries are
		// jre/bin/javaw.exe, jre/bin/java.exe, then JAVA_DOT_HOME/bin/java.exe and onward; only
		// the bundled jre is tried for javaw.
		eclipse_jvm = java_home[0] + sep + "bin" + sep + j_java + HOST_EXE;
		File jvmf = new File(eclipse_jvm);
		
		if(!jvmf.exists()){
			eclipse_jvm = java_home[0] + sep + "bin" + sep + e_java + HOST_EXE;
			jvmf = new File(eclipse_jvm);
		}
		
		if(!jvmf.exists()){
			eclipse_jvm = java_home[1] + sep + "bin" + sep + e_java + HOST_EXE;
			jvmf = new File(eclipse_jvm);
		}

		if(!jvmf.exists()){
			eclipse_jvm = java_home[2] + sep + "bin" + sep + e_java + HOST_EXE;
			jvmf = new File(eclipse_jvm);
		}

		if(!jvmf.exists()){
			// JAVA_EXECUTABLE is used as the complete path, with no bin directory or HOST_EXE
			// added.
			eclipse_jvm = java_home[3];
			jvmf = new File(java_home[3]);
		}

		if(!jvmf.exists()){
			eclipse_jvm = java_home[4] + sep + "bin" + sep + e_java + HOST_EXE;
			jvmf = new File(eclipse_jvm);
		}

		// When nothing exists, the message names the last candidate tried, the JDK_HOME one.
		if (!jvmf.exists()) {
			set_error(iaproxy, 4, "JVM: " + eclipse_jvm + ", does not exist.");
			return false;
		}

		
		eclipse_dir = USER_INSTALL_DIR + sep + "eclipse";
		
		// An explicit UPDATE_ECLIPSE_JAR skips the search and is not checked for existence.
		if (!UPDATE_ECLIPSE_JAR.equals("")) {
			eclipse_jar = UPDATE_ECLIPSE_JAR;
		}
		else {
			// Search for and store the most recent (alphabetically) IDE jar.
			File fp = new File(eclipse_dir + sep + "plugins");
			File[] flist = fp.listFiles();
			Vector<String> vfjar = new Vector<String>();
		
			for(int l=0;l<flist.length;l++){
				if(enable_debug) Log("Launcher? " + flist[l].getName());
				// Only regular files count; a directory whose name has the prefix is skipped.
				if(flist[l].isFile() && flist[l].getName().startsWith(E33_STARTUP_JAR)) {
					if(enable_debug) Log("Yes.");
					vfjar.add(flist[l].getName());
				}
			}

			if(vfjar.size()==0) {
				eclipse_jar = eclipse_dir + sep + E32_STARTUP_JAR;
				File f32 = new File(eclipse_jar);

				if(!f32.exists()) {
					set_error(iaproxy, 8,"No launchers found.");
					return false;
				}
			} else {
				// Case-insensitive text order, not numeric: of names ending "_1.10.jar" and
				// "_1.9.jar", the "_1.9" one sorts last and is chosen.
				Collections.sort(vfjar,String.CASE_INSENSITIVE_ORDER);
				eclipse_jar = eclipse_dir + sep + "plugins" + sep +
					vfjar.lastElement();
			}
		}

		if(enable_debug) Log("Launcher = " + eclipse_jar);
		
		eclipse_regfile = USER_INSTALL_DIR + sep + REG_DIR + sep + REG_PREFIX +
	  		ECLIPSE_TARGET + REG_POSTFIX;
		
		eclipse_regfile_backup = USER_INSTALL_DIR + sep + REG_DIR + sep + REG_PREFIX +
			ECLIPSE_TARGET + REG_BACKUP + REG_POSTFIX;

		try {
			// A failure here is reported as invalid input (error 4) rather than thrown.
			update_eclipse_site_url = ShellSupport.URLEncodePath(UPDATE_ECLIPSE_SITE_URL,ENC);
		}
		catch(Exception e){
			set_error(iaproxy, 4, "Error converting \"" + UPDATE_ECLIPSE_SITE_URL + "\" into a URL.");
			e.printStackTrace(update_eclipse_log);
			return false;
		}

		return true;
	}
	
	/**
	 * A missing file yields an empty Properties, so callers see zero features; a file that exists
	 * but cannot be read is fatal. Keys are used as feature ids and values as versions.
	 */
	private Properties load_regfile(String rf) throws InstallException {
		
		File f;
		
		try {
			f = new File(rf);
		}
		catch (NullPointerException e) {
			e.printStackTrace(update_eclipse_log);
			throw new FatalInstallException("new File (regfile=" + rf + "):"
					+ e.getMessage());
		}
		
		if (!f.exists()) {
			return new Properties();
		}
		
		try (FileInputStream fis = new FileInputStream (rf)) {
			Properties reg_info = new Properties ();
			reg_info.load(fis);			

			return reg_info;
		}
		catch (Exception e) {
			e.printStackTrace(update_eclipse_log);
			throw new FatalInstallException("Properties.load(" +
					rf + "):" + e.getMessage());
		}
	}
	
	/**
	 * Builds a fresh vector each call, so callers can append their own -command arguments. The
	 * order is JVM, -Xms40m, -Xmx256m, non-empty VM args, -jar launcher, -noSplash, optional
	 * -debug and -consolelog, then the application id.
	 */
	private Vector<String> call_standaloneUpdate() {
		Vector<String> cmd = new Vector<String> ();

		cmd.add(eclipse_jvm);
		
		cmd.add("-Xms40m");
		cmd.add("-Xmx256m");

		for(int a=0;a<UPDATE_ECLIPSE_VM_ARG.length;a++) {
			if (!UPDATE_ECLIPSE_VM_ARG[a].equals("")) {
				cmd.add(UPDATE_ECLIPSE_VM_ARG[a]);
			}
		}

		cmd.add("-jar");
		cmd.add(eclipse_jar);
		cmd.add("-noSplash");
		if (!eclipse_debug.equals("")) {
			cmd.add(eclipse_debug);			
		}
		if (!eclipse_console_log.equals("")) {
			cmd.add(eclipse_console_log);			
		}
		cmd.add("-application");
		cmd.add("org.eclipse.update.core.standaloneUpdate");

		return cmd;		
	}

	/**
	 * Repeats passes over the registry, re-reading it each time, so the number of passes depends
	 * on what the file holds after the previous pass's commands. Each feature is disabled, then
	 * uninstalled only if disabling exited with 0.
	 */
	private boolean uninstall_add_ons(IAProxy iaproxy) throws InstallException {
		String[] cmd;
		int npf_key;
		int npf;
		int npf_removed = 0;

		// Read how many features are initially present.
		npf = load_regfile(eclipse_regfile).size();
		// npf keeps the starting count for progress messages and the error 7 check; npf_key is
		// refreshed on every pass.
		npf_key = npf;

		// Keep looping while there are features to uninstall,
		// unless something fails.
		while(npf_key != 0) {
			int disable_failures = 0;
			int uninstall_failures = 0;
			Properties reg_info = load_regfile(eclipse_regfile);
		
			// The empty array only fixes the element type for toArray, which allocates a
			// right-sized array of its own.
			cmd = new String[0];
			
			npf_key = reg_info.size();
			
			if(npf_key == 0) {
				break;
			}

			Enumeration<?> keys = reg_info.propertyNames();
			
			while(keys.hasMoreElements()){
				
				String key = (String)keys.nextElement();
				String value = reg_info.getProperty(key);
				String cmd_mode = "disable";

				Vector<String> disable_cmd = call_standaloneUpdate();
				disable_cmd.add("-command");
				disable_cmd.add(cmd_mode);
				disable_cmd.add("-featureId");
				disable_cmd.add(key);
				disable_cmd.add("-version");
				disable_cmd.add(value);
				
				Vector<String> uninstall_cmd = new Vector<String> (disable_cmd);
				// The uninstall command is the disable command with the first "disable" element
				// replaced, so both carry identical other arguments.
				uninstall_cmd.setElementAt("uninstall",uninstall_cmd.indexOf(cmd_mode));
				
				Log("disable_cmd = " +
						Arrays.deepToString(disable_cmd.toArray(cmd)));
				Log("uninstall_cmd = " +
						Arrays.deepToString(uninstall_cmd.toArray(cmd)));
				
				try{
					ProgramRunnerOutput prt = ProgramRunner.exec(
							disable_cmd.toArray(cmd),
							cs_env.toArray(cmd),
							600, false);
					
					Log("Disabling feature:");
					Log(prt.toString());
					
					// A run that threw counts as a failure even when its exit code is 0, and the
					// uninstall below still runs in that case.
					if(prt.threw() || prt.get_exitcode() != 0) {
						if(prt.threw()){
							Log("Exceptions during disable (no throw): " +
									Arrays.deepToString(prt.get_exceptions()));
						}
						disable_failures++;
					}
					
					if(prt.get_exitcode() == 0){
						try {
							ProgramRunnerOutput prt_u = ProgramRunner.exec(
									uninstall_cmd.toArray(cmd),
									cs_env.toArray(cmd),
									600, false);
							
							Log("Uninstalling feature:");
							Log(prt_u.toString());
							
							if(prt_u.threw() || prt_u.get_exitcode() != 0) {
								if(prt_u.threw()){
									Log("Exceptions during uninstall (no throw): " +
											Arrays.deepToString(prt_u.get_exceptions()));
								}
								uninstall_failures++;
							}
							// Only an exit code of 0 counts the feature as removed.
							if(prt_u.get_exitcode() == 0){
								npf_removed++;
								Log("Uninstalled " + String.valueOf(npf_removed) +
										"/" + String.valueOf(npf) + " add-ons");
							}
						}
						catch (Exception e_uninst) {
							Log ("Exception duing uninstall: " + e_uninst.getMessage());
							e_uninst.printStackTrace(update_eclipse_log);
							uninstall_failures++;
						}
					}
				}
				catch(Exception e_disable) {
					Log("Exception during disable: " + e_disable.getMessage());
					e_disable.printStackTrace(update_eclipse_log);
					disable_failures++;
				}		
			}
			// A pass with at least one success loops again; only a pass where every feature failed to
			// disable or to uninstall stops here.
			if(uninstall_failures  >= reg_info.size()) {
				Log("Failed to uninstall any features. Stopping.");
				break;
				
			}
			if(disable_failures >= reg_info.size()) {
				Log("Failed to disable any features. Stopping.");
				break;
			}
			// Combined check: with 3 features, 1 disable failure and 2 uninstall failures, neither
			// count alone reaches 3 but their sum does, so the loop stops.
			if(disable_failures + uninstall_failures >= reg_info.size()) {
				Log("Failed to remove any features. Stopping.");
				break;
			}
			// More removals than features first present means the registry grew between passes;
			// this is the only exit with a non-zero code.
			if (npf_removed > npf) {
				set_error(iaproxy, 7);
				return false;
			}
		}
		
		// Success is reported even after a stop on failures; leftovers stay in the registry, and
		// step 3 lists them.
		set_error(iaproxy, 0);
		return true;
	}
	
	/**
	 * Sets UPDATE_ECLIPSE_ADD_ONS to "1" when the registry lists any feature and "0" when it is
	 * empty or missing.
	 */
	private void check_for_add_ons(IAProxy iaproxy) throws InstallException {
		String var_UPDATE_ECLIPSE_ADD_ONS = "UPDATE_ECLIPSE_ADD_ONS";

		Properties reg_info = load_regfile(eclipse_regfile);
		
		if(reg_info.size() > 0) {
			iaproxy.setVariable(var_UPDATE_ECLIPSE_ADD_ONS,"1");
		} else {
			iaproxy.setVariable(var_UPDATE_ECLIPSE_ADD_ONS,"0");
		}
		
		set_error(iaproxy, 0);
		return;
	}
	
	/**
	 * Runs the search command and returns its stdout lines, each ending in "\n". Only an exception
	 * reported by the runner makes it throw; a non-zero exit code still returns the output.
	 */
	private String search_site(String site) throws Exception {
		
		String cmd_mode = "search";
		Vector<String> s_cmd = call_standaloneUpdate();
		
		s_cmd.add("-command");
		s_cmd.add(cmd_mode);
		s_cmd.add("-from");
		s_cmd.add(site);
		
		String[] cmd = new String[0];
		String[] search_ret;
		
		try {
			
			Log("cmd = " + Arrays.deepToString(s_cmd.toArray(cmd)));
			Log("cs_env = " + Arrays.deepToString(cs_env.toArray(cmd)));
			ProgramRunnerOutput s_prt = ProgramRunner.exec(
					s_cmd.toArray(cmd), cs_env.toArray(cmd), 600, false);
			Log("Executed.");
			
			search_ret = s_prt.get_stdout();
			
			Log("Searching site:");
			Log(s_prt.toString());
			
			if(s_prt.threw()) {

				throw new Exception("Exception during site search.");
			}
		}
		catch(Exception e_search){
			Log("Exception during site search: "+e_search.getMessage());
			e_search.printStackTrace(update_eclipse_log);
			throw e_search;
		}

		StringBuilder sb = new StringBuilder();
		for(int s=0; s<search_ret.length;s++){
			sb.append(search_ret[s] + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * UPDATE_ECLIPSE_VALIDATE carries the outcome: the portal's message on a portal error, a
	 * failure text when the search fails, or 1 on success. Error code 9 is set only for login
	 * errors that are not PortalException; the other paths report 0.
	 */
	public void validate_input(IAProxy iaproxy) throws InstallException {
		
		try {
			SGXXPortalConnection sgpc = new SGXXPortalConnection();
			sgpc.login(PORTAL_USERNAME, PORTAL_PASSWORD);
		}
		catch(Exception e_login) {
			if (e_login instanceof PortalException) {
				// The password is written as asterisks so it never reaches the log.
				Log("Login(" + PORTAL_USERNAME + ",********" +
						") returned: " + e_login.getMessage());
				e_login.printStackTrace(update_eclipse_log);
				iaproxy.setVariable("UPDATE_ECLIPSE_VALIDATE",e_login.getMessage());
				set_error(iaproxy,0);
				return;
			} else {
				set_error (iaproxy, 9, e_login.getMessage());
				return;
			}
		}
		
		// Login succeeded, so search the site for new add-on versions.
		String search_ret;
		
		try {
			search_ret = search_site(update_eclipse_site_url);
		} catch (Exception e_search) {
			Log("Exception during authorization: " + e_search.getMessage());
			e_search.printStackTrace(update_eclipse_log);
			iaproxy.setVariable("UPDATE_ECLIPSE_VALIDATE",
					"Sourcery G++ Portal authorization failed.");
			set_error(iaproxy,0);
			return;			
		}
		
		// Stores the raw search text so step 3 can map feature ids to display names for add-ons
		// that were not reinstalled.
		iaproxy.setVariable("UPDATE_ECLIPSE_SEARCH",search_ret);
		iaproxy.setVariable("UPDATE_ECLIPSE_VALIDATE",1);
		
		set_error(iaproxy,0);
		return;
	}

	/**
	 * Copies the registry byte for byte over any previous backup. A missing registry makes the
	 * open fail, so error 11 is set and step 2 stops before anything is uninstalled.
	 */
	public boolean record_add_ons(IAProxy iaproxy) throws InstallException {
		
		File inputFile = new File(eclipse_regfile);
		File outputFile = new File(eclipse_regfile_backup);
		
		try (InputStream in = new FileInputStream(inputFile);
			 OutputStream out = new FileOutputStream (outputFile)) {
			byte[] buf = new byte[2048];
			
			int len;
			
			// read returns -1 at end of stream, which ends the copy.
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
		}
		catch (Exception e_rec){
			Log("Error while recording add-ons: " + e_rec.getMessage());
			e_rec.printStackTrace(update_eclipse_log);
			set_error(iaproxy,11,e_rec.getMessage());
			return false;
		}
		
		set_error(iaproxy,0);
		return true;
	}

	/**
	 * Maps feature id to {name, version}. For the line "My Tool" com.x.tool 1.2 the name is My
	 * Tool, the id com.x.tool and the version 1.2. Any exception ends the parse, and the entries
	 * gathered so far are returned.
	 */
	private HashMap<String, String[]> parse_search(String data){
		Log("Parsing search data:");
		int idStart;
		int idEnd;
		
		HashMap<String, String[]> site_info = new HashMap<String, String[]>();
		
		try {
			/* Feature lines look like:
			 *  "<name (with spaces)>" <featureID> <featureVersion>
			 */
			String delim = "\"";
			
			StringReader dataReader = new StringReader(data);
			BufferedReader in = new BufferedReader(dataReader);
			String line;
			
			while ( (line = in.readLine()) != null ){
				
				line = line.trim();
				
				if(line.startsWith(delim)){
					idStart = line.indexOf(delim);
					// lastIndexOf lets the name contain quotes; the name runs to the final quote
					// on the line.
					idEnd = line.lastIndexOf(delim);
					
					if(idStart != -1 && idEnd != -1){
						String fname = line.substring(idStart+1, idEnd);
						
						// Remove name from line.
						line = line.substring(idEnd+1);
						line = line.trim();
					
						// Limit 2 keeps everything after the id, spaces included, as the version.
						String[] tokens = line.split("[\\s]+",2);
						String fid = tokens[0];
						String fver = tokens[1];
					
						Log("Name = " + fname);
						Log("Feature ID = " + fid);
						Log("Feature version = " + fver);
	
						String[] info = new String[2];	
						
						info[SITE_FNAME] = fname;
						info[SITE_FVER]  = fver;
						
						// A later line with the same id replaces the earlier entry.
						site_info.put(fid, info);
					}
				}	
			}
		}
		catch(Exception e){
			Log("Error while parsing site search: " + e.getMessage());
			e.printStackTrace(update_eclipse_log);
		}
		Log("Done parsing search data.");

		return site_info;
	}
	
	/**
	 * Reinstalls each feature recorded in the backup, preferring the version found in a fresh site
	 * search over UPDATE_ECLIPSE_VERSION. Passes repeat until one installs nothing or the registry
	 * holds as many entries as were recorded, then a summary is written to UPDATE_ECLIPSE_SUMMARY.
	 */
	public void install_add_ons(IAProxy iaproxy) throws InstallException {
		String[] cmd;
		Properties rfiltered;
		HashMap<String, String[]> search_info;
		Properties reg_info;
		int npf;
		int c_npf;

		try {
			search_info = parse_search(search_site(update_eclipse_site_url));
		}
		catch(Exception e) {
			Log("Warning: Failed to parse the site search.");
			e.printStackTrace(update_eclipse_log);
			search_info = new HashMap<String, String[]>();
		}

		// A missing backup gives npf 0, so no install runs and the summary reports success with no
		// lists.
		reg_info = load_regfile(eclipse_regfile_backup);
		// Read before any install, so it holds exactly the features the uninstall step left
		// behind.
		Properties rcurrent = load_regfile(eclipse_regfile);
		rfiltered = new Properties();

		npf = reg_info.size();
		c_npf = 0;
		
		// Keep looping over the recorded add-ons until we can't install any
		// more, or the registry holds as many as were recorded.
		while (c_npf < npf) {

			int installed_this_pass = 0;
			Enumeration<?> keys = reg_info.propertyNames();

			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				
				/* This is to filter out features that we have already
				 * installed.
				 */
				if (rfiltered.getProperty(key) != null) {
					continue;
				}
				
				String value;

				String[] info = search_info.get(key);
				
				if(info != null) {
					// Use the updated version found in the update site.
					value = info[SITE_FVER];
					Log("Using parsed version: "+value);
				}
				else {
					// Just use the version specified by the installer.
					value = UPDATE_ECLIPSE_VERSION;
					Log("Using default version: "+value);
				}

				String cmd_mode = "install";

				Vector<String> install_cmd = call_standaloneUpdate();
				install_cmd.add("-command");
				install_cmd.add(cmd_mode);
				install_cmd.add("-featureId");
				install_cmd.add(key);
				install_cmd.add("-version");
				install_cmd.add(value);
				install_cmd.add("-from");
				install_cmd.add(update_eclipse_site_url);

				cmd = new String[0];

				Log("cmd = " + Arrays.deepToString(install_cmd.toArray(cmd)));

				try {
					ProgramRunnerOutput prt = ProgramRunner.exec(
							install_cmd.toArray(cmd), cs_env.toArray(cmd),
							600, false);
					Log("Installing feature:");
					Log(prt.toString());
					if (prt.threw()) {
						Log("ProgramRunner Exceptions: " +
						Arrays.deepToString(prt.get_exceptions()));
					}
					// Success is judged by the exit code alone; exceptions the runner reports are
					// only logged.
					if (prt.get_exitcode() == 0) {

						rfiltered.setProperty(key,value);
						installed_this_pass++;
						Log("Installed " + String.valueOf(installed_this_pass + c_npf) + "/"
								+ String.valueOf(npf) + " add-ons");
					}
				}
				catch (Exception e_inst) {
					Log("Exception during install: " + e_inst.getMessage());

					e_inst.printStackTrace(update_eclipse_log);
				}
			}
			if (installed_this_pass == 0) {
				break;
			}

			// Progress is measured by registry size, not by rfiltered: with 3 recorded and 2
			// installed in the first pass, c_npf is 2 and a second pass retries the third.
			c_npf = load_regfile(eclipse_regfile).size();
		}

		Properties rnotinstalled = new Properties();
		
		// Get add-ons that had errors while installing (not in site,
		// session failed, etc').
		Enumeration<?> keys = reg_info.propertyNames();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if(rfiltered.getProperty(key) != null) {
				continue;
			}
			
			rnotinstalled.setProperty(key,reg_info.getProperty(key));
		}
		
		// Craft the dynamic summary screen.
		int al=1;
		StringBuilder sb = new StringBuilder();
		// The error heading appears only when nothing installed and something failed; a partial
		// success gets the success heading followed by both lists.
		if (rfiltered.size() == 0 && rnotinstalled.size() > 0) {
			sb.append("An error occurred while updating your Sourcery G++ add-ons.\n");
		} else {
			sb.append("Your Sourcery G++ add-ons were successfully updated.\n");
		}

		// List of added add-ons.
		if(rfiltered.size() > 0) {
			sb.append("---\n");
			sb.append("The following add-ons were upgraded:\n");
			keys = rfiltered.propertyNames();
			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				String value = rfiltered.getProperty(key);
				String[] info= search_info.get(key);
				if(info != null) {
					sb.append(al + ". " + info[SITE_FNAME] + " (" + value + ")\n");
				} else {
					sb.append(al + ". " + key + " (" + value + ")\n");
				}
				al++;
			}
		}

		// Parse the site search stored during validation.
		HashMap<String,String[]> removed_info;
		// Names for features not reinstalled come from the search saved in step 1, since the fresh
		// search may not list them.
		removed_info = parse_search(UPDATE_ECLIPSE_SEARCH);

		// List of removed add-ons.
		if(rnotinstalled.size() > 0){
			sb.append("---\n");
			sb.append("The following add-ons were not upgraded:\n");
			al=1;

			keys=rnotinstalled.propertyNames();

			while(keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				String value = rnotinstalled.getProperty(key);
				String[] info = removed_info.get(key);
				if(info != null) {
					sb.append(al + ". " + info[SITE_FNAME] + " (" + value + ")\n");
				} else {
					sb.append(al + ". " + key + " (" + value + ")\n");
				}
				al++;
			}

			sb.append("You will need to re-install these add-ons manually.\n");
		}

		// List of add-ons that failed to be uninstalled.
		if(rcurrent.size() > 0) {
			sb.append("---\n");
			sb.append("The following add-ons failed to be removed:\n");
			al=1;

			keys=rcurrent.propertyNames();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				String value = rcurrent.getProperty(key);
				String[] info = removed_info.get(key);
				if(info != null) {
					sb.append(al + ". " + info[SITE_FNAME] + " (" + value + ")\n");
				} else {
					sb.append(al + ". " + key + " (" + value + ")\n");
				}
				al++;
			}

			sb.append("You will need to remove these add-ons manually.\n");
		}

		Log("UPDATE_ECLIPSE_SUMMARY = "+sb.toString());
		iaproxy.setVariable("UPDATE_ECLIPSE_SUMMARY", sb.toString());
		
		set_error(iaproxy, 0);
		return;
	}
	
	/**
	 * The log is closed on every return path. The step must parse as an integer; "2 " with a
	 * trailing space fails parsing and gives error 10.
	 */
	public void install(InstallerProxy iaproxy) throws InstallException {
		
		if(!init_variables(iaproxy)) {
			LogClose();
			return;
		}
		
		Log("*Install*");

		int step;

		try {
			step = Integer.parseInt(UPDATE_ECLIPSE_STEP);
		}
		catch (NumberFormatException e) {
			set_error(iaproxy,10,"UPDATE_ECLIPSE_STEP="+UPDATE_ECLIPSE_STEP);
			e.printStackTrace(update_eclipse_log);
			LogClose();
			return;
		}
		
		switch(step){
			case 0:
				Log("Step 0:");
				check_for_add_ons(iaproxy);
				break;
			case 1:
				Log("Step 1:");
				validate_input(iaproxy);
				break;
			case 2:
				Log("Step 2:");
				// The backup must succeed before uninstalling, so step 3 can read back what was
				// removed.
				if(!record_add_ons(iaproxy)){
					LogClose();
					return;
				}
				uninstall_add_ons(iaproxy);
				break;
			case 3:
				Log("Step 3:");
				install_add_ons(iaproxy);
				break;
		default:
			set_error(iaproxy,10,"UPDATE_ECLIPSE_STEP="+UPDATE_ECLIPSE_STEP);
			break;
		}

		LogClose();
	}

	/**
	 * Runs only the uninstall loop; no backup is written on this path.
	 */
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {

		if(!init_variables(uninstallerProxy)) {
			LogClose();
			return;
		}
		
		Log("*Uninstall*");
		
		uninstall_add_ons(uninstallerProxy);
		LogClose();
	}	
}
