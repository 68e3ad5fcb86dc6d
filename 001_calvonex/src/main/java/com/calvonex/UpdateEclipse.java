package com.calvonex;

import com.calvonex.portal.PortalException;
import com.calvonex.portal.SGXXPortalConnection;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Installer custom action that removes and reinstalls IDE add-ons in separate steps. Results go
 * back through installer variables such as UPDATE_ECLIPSE_ERROR rather than exceptions. Only
 * unknown error codes and unreadable files throw.
 */
public class UpdateEclipse extends CustomCodeAction

{
  private static final String ENC = "UTF-8";

  private static final String REG_PREFIX = "registry-";
  private static final String REG_BACKUP = "-backup";
  private static final String REG_POSTFIX = ".properties";
  private static final String REG_DIR = "uninstall";


  private static final String P2_PATH =
    "$USER_INSTALL_DIR$$/$eclipse$/$p2";


  private static int E_COL = 0;
  private static int EM_COL = 1;
  /**
   * Each row is {code, message}. set_error matches codes as strings, and any code not listed here,
   * such as 5, is fatal.
   */
  private static String[][] errors =
  {
    {"0", "Success"},
    {"1", "Failed to load properties file."},
    {"2", "Failed to search update site."},
    {"3", "Empty username or password."},
    {"4", "Input IA variable invalid."},
    {"6", "Failed to remove Sourcery G++ add-ons."},
    {"7", "Uninstalled more features than originally present."},
    {"8", "Failed to locate IDE startup jar."},
    {"9", "Failed to authenticate user."},
    {"10", "Invalid step number."},
    {"11", "Failed to backup properties file."},
  };

  private String USER_INSTALL_DIR;
  private String ECLIPSE_TARGET;
  private String UPDATE_ECLIPSE_STEP;
  private String UPDATE_ECLIPSE_SITE_URL;
  private String UPDATE_ECLIPSE_LOG;
  private String UPDATE_ECLIPSE_VERSION;
  private String UPDATE_ECLIPSE_SEARCH;
  private String UPDATE_ECLIPSE_JAR;
  private String PORTAL_USERNAME;
  private String PORTAL_PASSWORD;

  private String eclipse_dir;
  private String eclipse_jar;
  private String eclipse_jvm;
  private String eclipse_regfile;
  private String eclipse_regfile_backup;
  private boolean enable_debug = false;
  private PrintStream update_eclipse_log = new PrintStream(OutputStream.nullOutputStream());
  private String update_eclipse_site_url;
  private boolean useP2;

  private EclipseUtils utils;

  @Override
  public String getInstallStatusMessage()
  { return "Updating Sourcery G++ Add-Ons..."; }

  @Override
  public String getUninstallStatusMessage()
  { return "Updating Sourcery G++ Add-Ons..."; }

  /**
   * Looks up ret in the errors table and sets UPDATE_ECLIPSE_ERROR and UPDATE_ECLIPSE_EMSG. A
   * non-empty msg is appended after a space, for example (4, "X") gives "Input IA variable
   * invalid. X"; a null msg, such as an exception's missing message, adds nothing. A code missing
   * from the table throws FatalInstallException.
   */
  private void set_error(IAProxy ia, int ret,
                         String msg) throws InstallException
  {
    for (int i = 0; i < errors.length; i++) {
      if (errors[i][E_COL].equals(String.valueOf(ret))) {
        ia.setVariable("UPDATE_ECLIPSE_ERROR", errors[i][E_COL]);
        String new_msg = errors[i][EM_COL];
        if (msg != null && !msg.equals("")) {
          new_msg = new_msg + " " + msg;
        }
        ia.setVariable("UPDATE_ECLIPSE_EMSG", new_msg);
        Log("Return " + errors[i][E_COL] + ": " + new_msg);
        return;
      }
    }
    throw new FatalInstallException("Invalid error number.");
  }

  private void set_error(IAProxy ia, int ret)throws InstallException
  { set_error(ia, ret, ""); }

  /**
   * Flushes after every line so the log is complete even if the installer stops. Until
   * init_variables opens update_eclipse_log, messages are discarded.
   */
  private void Log(String msg)
  {
    update_eclipse_log.println(msg);
    if (enable_debug)
      System.out.println(msg);
    update_eclipse_log.flush();
  }

  private void LogTime()
  {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Log(sdf.format(cal.getTime()));
  }

  private void LogClose()
  { update_eclipse_log.close(); }

  /*
   * Reads the Install Anywhere variables used by this action, opens the
   * log file and derives the launcher, registry file and update site paths.
   * @param ia
   * @return true if successfull, false otherwise
   */
  @SuppressWarnings("deprecation")
  private boolean init_variables(IAProxy ia) throws InstallException
  {
    RunDirector.setTempDir(ia);

    utils = new EclipseUtils();
    utils.initVariables(ia);

    String SEP = File.separator;

    USER_INSTALL_DIR = ia.substitute("$USER_INSTALL_DIR$");
    ECLIPSE_TARGET =
      ia.substitute("$ECLIPSE_TARGET$");
    UPDATE_ECLIPSE_STEP =
      ia.substitute("$UPDATE_ECLIPSE_STEP$");
    UPDATE_ECLIPSE_SITE_URL =
      ia.substitute("$UPDATE_ECLIPSE_SITE_URL$");
    UPDATE_ECLIPSE_JAR =
      ia.substitute("$UPDATE_ECLIPSE_JAR$");
    UPDATE_ECLIPSE_LOG =
      ia.substitute("$UPDATE_ECLIPSE_LOG$");
    UPDATE_ECLIPSE_VERSION =
      ia.substitute("$UPDATE_ECLIPSE_VERSION$");
    UPDATE_ECLIPSE_SEARCH =
      ia.substitute("$UPDATE_ECLIPSE_SEARCH$");
    PORTAL_USERNAME = ia.substitute("$PORTAL_USERNAME$");
    PORTAL_PASSWORD = ia.substitute("$PORTAL_PASSWORD$");

    if (UPDATE_ECLIPSE_LOG.equals("")) {
      set_error(ia, 4, "UPDATE_ECLIPSE_LOG=" + UPDATE_ECLIPSE_LOG);
      return false;
    }

    try {
      // Append to the end of the file.
      File f = new File(UPDATE_ECLIPSE_LOG);
      // Opened in append mode so each step's run adds to the same log.
      FileOutputStream fos = new FileOutputStream(f, true);
      update_eclipse_log = new PrintStream(fos);

    } catch (Exception e) {
      throw new FatalInstallException("Creating log file: " +
                                      UPDATE_ECLIPSE_LOG + ":"
                                      + e.getMessage());
    }

    LogTime();
    Log("*Initialize Variables*");

    for (String _env : utils.extraEnv) {
      Log("UPDATE_ECLIPSE_ENV: " + _env);
    }


    if (USER_INSTALL_DIR.equals("") || ECLIPSE_TARGET.equals("")) {
      set_error(ia, 4,
                "USER_INSTALL_DIR=" + USER_INSTALL_DIR
                + ", ECLIPSE_TARGET=" + ECLIPSE_TARGET);
      return false;
    }

    if (utils.debugEclipse)
      enable_debug = true;

    eclipse_jvm = EclipseUtils.findJava(ia);
    if(eclipse_jvm == null) {
      set_error(ia, 4, "JVM does not exist.");
      return false;
    }

    eclipse_dir = USER_INSTALL_DIR + SEP + "eclipse";

    // A non-empty UPDATE_ECLIPSE_JAR overrides the launcher search.
    if (!UPDATE_ECLIPSE_JAR.equals("")) {
      eclipse_jar = UPDATE_ECLIPSE_JAR;
    } else {
      eclipse_jar = EclipseUtils.findEclipseLauncher(eclipse_dir);
      if (eclipse_jar == null) {
        set_error(ia, 8,
                  "No launchers found in " + eclipse_dir + ".");
        return false;
      }
    }

    if (enable_debug) {
      Log("Launcher = " + eclipse_jar);
    }

    // For ECLIPSE_TARGET "x" this is <install>/uninstall/registry-x.properties, and the backup is
    // registry-x-backup.properties. Each entry maps a feature id to its version.
    eclipse_regfile = USER_INSTALL_DIR
      + SEP + REG_DIR
      + SEP + REG_PREFIX + ECLIPSE_TARGET + REG_POSTFIX;

    eclipse_regfile_backup = USER_INSTALL_DIR
      + SEP + REG_DIR
      + SEP + REG_PREFIX + ECLIPSE_TARGET
      + REG_BACKUP + REG_POSTFIX;

    try {
      if (UPDATE_ECLIPSE_SITE_URL.startsWith("portal:")) {
        SGXXPortalConnection conn = new SGXXPortalConnection();
        String portal_url = conn.getURIAsString();
        // The rest of UPDATE_ECLIPSE_SITE_URL is the relative path.
        String relative_path = UPDATE_ECLIPSE_SITE_URL.substring(7);
        update_eclipse_site_url = portal_url + relative_path;
      } else if (UPDATE_ECLIPSE_SITE_URL.startsWith("file:")) {
        // Encode path components.
        update_eclipse_site_url =
          ShellSupport.URLEncodePath(UPDATE_ECLIPSE_SITE_URL, ENC);
      } else {
        // Assume already encoded.
        update_eclipse_site_url = UPDATE_ECLIPSE_SITE_URL;
      }
    } catch (Exception e) {
      set_error(ia, 4,
                "Error converting \"" + UPDATE_ECLIPSE_SITE_URL
                + "\" into a URL.");
      e.printStackTrace(update_eclipse_log);
      return false;
    }

    // The existence of the p2 path under the install directory decides whether the p2 commands or
    // the standalone updater are used.
    String p2_file = ia.substitute(P2_PATH);
    if (new File(p2_file).exists()) {
      useP2 = true;
    } else {
      useP2 = false;
    }

    return true;
  }

  private Properties load_regfile(String regfile) throws InstallException
  {
    File f;

    try {
      f = new File(regfile);
    } catch (NullPointerException npe) {
      npe.printStackTrace(update_eclipse_log);
      throw new FatalInstallException("new File (regfile="
                                      + regfile
                                      + "):" + npe.getMessage());
    }

    // A missing registry means no add-ons and yields an empty Properties object, not an error.
    if (!f.exists())
      return new Properties();

    try (FileInputStream fis = new FileInputStream(regfile)) {
      Properties props = new Properties();
      props.load(fis);

      return props;
    } catch (Exception e) {
      e.printStackTrace(update_eclipse_log);
      throw new FatalInstallException("Properties.load(" +
                                      regfile + "):" + e.getMessage());
    }
  }

  /**
   * Calls the Eclipse JVM with the eclipse jar and application name.
   * @return A Vector containing the raw command line components.
   */
  private Vector<String> call_standaloneUpdate()
  {
    Vector<String> cmd = utils.eclipseCommand(eclipse_jvm, eclipse_jar);
    cmd.add("-application");
    cmd.add("org.eclipse.update.core.standaloneUpdate");
    return cmd;
  }

  private boolean p2_uninstall_add_ons(IAProxy ia) throws InstallException
  {
    Properties features = load_regfile(eclipse_regfile);
    // An empty or missing registry is success with nothing to remove.
    if (features.size() == 0) {
      set_error(ia, 0);
      return true;
    }

    String features_list = null;
    for (Enumeration<?> names = features.propertyNames();
        names.hasMoreElements(); ) {
      String name = (String)names.nextElement();
      if (name.endsWith(".patch1")) {
        // ".patch1" is seven characters, so "x.patch1" becomes "x". With ".feature.group" appended
        // this gives "x.feature.group", the form the p2 commands and p2_list_site use.
        name = name.substring(0, name.length() - 7);
      }

      if (features_list == null)
        features_list = name + ".feature.group";
      else
        features_list =
          features_list + "," + name + ".feature.group";
    }
    Log("Uninstalling: " + features_list);

    Vector<String> cmdvec =
      RunDirector.runUninstall(utils, eclipse_jvm,
                               eclipse_jar, features_list);

    String[] cmd = new String[0];
    Log("cmd = " + Arrays.deepToString(cmdvec.toArray(cmd)));
    // The p2 runs get the director's limit of an hour, where single-feature updater runs get 600.
    ProgramRunnerOutput output = utils.runEclipse(cmdvec.toArray(cmd), RunDirector.DIRECTOR_TIMEOUT);
    Log("output = " + output.toString());

    // On failure, the updater's stdout, stderr and exit code are appended to the error message.
    if (output == null
        || output.threw()
        || (output.get_exitcode() != 0)) {

      StringBuilder sb = new StringBuilder();

      if (output != null) {
        sb.append("\n");
        for (String msg : output.get_stdout()) {
          sb.append(msg + "\n");
        }

        for (String msg : output.get_stderr()) {
          sb.append(msg + "\n");
        }

        sb.append("*** EXITCODE = " + output.get_exitcode() + "\n");
      }

      set_error(ia, 6, sb.toString());
      return false;
    }

    set_error(ia, 0);
    return true;
  }

  /**
   * Removes any Sourcery G++ add-ons.
   * Uses p2 when available, otherwise the standalone updater.
   * @param ia
   * @return
   * @throws InstallException
   */
  private boolean uninstall_add_ons(IAProxy ia) throws InstallException
  {
    if (useP2) {
      return p2_uninstall_add_ons(ia);
    }

    Properties p = load_regfile(eclipse_regfile);

    // Track the number of removed add-ons.
    int initial_size = p.size();
    int uninstalled = 0;
    // Seeding count with the starting size skips the loop entirely when the registry is missing or
    // empty.
    int count = p.size();

    /**
     * Loop through each installed feature.  For each feature: disable and
     * uninstall.  This requires two separate runs of the standalone updater.
     * In case of error, keep recording the number of successful uninstalls
     * and keep looping through until either: a) no more features to remove,
     * or b) every feature failed to disable or to uninstall in this iteration.
     */
    while (count != 0) {
      int disable_failures = 0;
      int uninstall_failures = 0;
      // The registry is re-read on every pass because the updater edits it. Features removed on
      // the last pass drop out, and count is the number still present at the start of this pass.
      p = load_regfile(eclipse_regfile);
      count = p.size();

      // Break out if we successfully removed all features.
      if (count == 0)
        break;

      // For each feature: create the "uninstall" and "disable" command.
      for (Enumeration<?> names = p.propertyNames();
           names.hasMoreElements();) {
        Vector<String> disable_cmd;
        Vector<String> uninstall_cmd;

        String feature_id = (String)names.nextElement();
        String feature_version = p.getProperty(feature_id);

        // Disable and uninstall use the same initial command.
        String disable_cmd_string = "disable";

        Vector<String> base =
          call_standaloneUpdate();
        base.add("-command");
        base.add(disable_cmd_string);
        base.add("-featureId");
        base.add(feature_id);
        base.add("-version");
        base.add(feature_version);

        // The only difference in the commands is the command name:
        // disable|uninstall
        disable_cmd = new Vector<String>(base);
        uninstall_cmd = new Vector<String>(base);
        // Both copies share the same prefix and arguments. indexOf returns the first element equal
        // to "disable", which is the -command value added ahead of the feature id and version, and
        // only that element is swapped for "uninstall".
        int index = uninstall_cmd.indexOf(disable_cmd_string);
        uninstall_cmd.setElementAt("uninstall", index);

        String[] string_array_type = new String[0];
        Log("disable_cmd = " +
            Arrays.deepToString(disable_cmd.toArray(string_array_type)));
        Log("uninstall_cmd = " +
            Arrays.deepToString(uninstall_cmd.toArray(string_array_type)));

        ProgramRunnerOutput pro;
        try {
          pro = utils.runEclipse(disable_cmd.toArray(string_array_type), 600);
          Log("Disabling feature:");
          Log(pro.toString());
          if (pro.threw()
              || (pro.get_exitcode() != 0)) {
            if (pro.threw()) {
              Log("Exceptions during disable (no throw): " +
                Arrays.deepToString(pro.get_exceptions()));
            }

            disable_failures++;
          }

          // Uninstall is attempted only after a disable that exited with 0.
          if (pro.get_exitcode() == 0) {
            try {
              pro = utils.runEclipse(uninstall_cmd.toArray(string_array_type), 600);
              Log("Uninstalling feature:");
              Log(pro.toString());
              if (pro.threw()
                  || (pro.get_exitcode() != 0)) {
                if (pro.threw()) {
                  Log("Exceptions during uninstall (no throw): " +
                    Arrays.deepToString(pro.get_exceptions()));
                }

                uninstall_failures++;
              }

              if (pro.get_exitcode() == 0) {
                uninstalled++;
                Log("Uninstalled " + uninstalled + "/"
                    + initial_size + " add-ons");
              }
            } catch (Exception e) {
              Log("Exception duing uninstall: " + e.getMessage());
              e.printStackTrace(update_eclipse_log);
              uninstall_failures++;
            }
          }

        } catch (Exception e) {
          Log("Exception during disable: " + e.getMessage());
          e.printStackTrace(update_eclipse_log);
          disable_failures++;
        }
      }

      // We failed to uninstall every feature.  Stop.
      if (uninstall_failures >= count) {
        Log("Failed to uninstall any features. Stopping.");
        break;
      }

      // We failed to disable every feature.  Stop.
      if (disable_failures >= count) {
        Log("Failed to disable any features. Stopping.");
        break;
      }

      // Every feature failed to disable or to uninstall.  Stop.
      if (disable_failures + uninstall_failures >= count) {
        Log("Failed to remove any features. Stopping.");
        break;
      }

      // Sanity check.
      if (uninstalled > initial_size) {
        set_error(ia, 7);
        return false;
      }
    }

    set_error(ia, 0);
    return true;
  }

  /**
   * Checks to see if the Eclipse registry file has any add-ons
   * installed.  Defines UPDATE_ECLIPSE_ADD_ONS to 1 if true; 0 otherwise.
   * @param ia
   * @throws InstallException
   */
  private void check_for_add_ons(IAProxy ia) throws InstallException
  {
    Properties p = load_regfile(eclipse_regfile);
    String varname = "UPDATE_ECLIPSE_ADD_ONS";
    if (p.size() > 0) {
      ia.setVariable(varname, "1");
    } else {
      ia.setVariable(varname, "0");
    }
    set_error(ia, 0);
  }

  /**
   * Runs the standalone updater's search command against a site.
   * @param url update site URL
   * @return the search output, one line per result line
   * @throws Exception
   */
  private String search_site(String url) throws Exception
  {
    String cmd_string = "search";
    Vector<String> cmd = call_standaloneUpdate();

    cmd.add("-command");
    cmd.add(cmd_string);
    cmd.add("-from");
    cmd.add(url);

    String[] stdout = null;
    String[] string_array_type = new String[0];

    try {
      Log("cmd = " +
          Arrays.deepToString(cmd.toArray(string_array_type)));
      ProgramRunnerOutput pro =
        utils.runEclipse(cmd.toArray(string_array_type), 600);
      Log("Executed.");
      stdout = pro.get_stdout();

      Log("Searching site:");
      Log(pro.toString());
      if (pro.threw())
        throw new Exception("Exception during site search.");

    } catch (Exception e) {
      Log("Exception during site search: " +
          e.getMessage());
      e.printStackTrace(update_eclipse_log);
      throw e;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < stdout.length; i++) {
      sb.append(stdout[i] + "\n");
    }

    // Lines are joined with "\n" so parse_search can read them back line by line.
    return sb.toString();
  }

  private HashSet<String> p2_list_site(String url)
  {
    Vector<String> cmdvec =
      RunDirector.runList(utils, eclipse_jvm, eclipse_jar, url);

    String[] cmd = new String[0];
    Log("cmd = " + Arrays.deepToString(cmdvec.toArray(cmd)));
    ProgramRunnerOutput pro = utils.runEclipse(cmdvec.toArray(cmd), RunDirector.DIRECTOR_TIMEOUT);
    Log("output = " + pro.toString());

    if (pro.threw()
        || (pro.get_exitcode() != 0))
      return null;

    String[] lines = pro.get_stdout();
    HashSet<String> set = new HashSet<String>();

    // Only p2 feature-group ids are kept. An empty result returns null, so the caller treats
    // "nothing listed" the same as a failed listing (error 2).
    for (int i = 0; i < lines.length; i++)
      if (lines[i].endsWith(".feature.group"))
        set.add(lines[i]);

    if (set.isEmpty())
      return null;

    return set;
  }

  /**
   * Validates the user input: logs in to the portal and, when
   * ECLIPSE_OS is not set, searches the update site.
   * @throws InstallException
   */
  public void validate_input(IAProxy ia) throws InstallException
  {
    boolean authorized = true;
    try {
      SGXXPortalConnection conn = new SGXXPortalConnection();
      conn.login(PORTAL_USERNAME, PORTAL_PASSWORD);

    } catch (Exception e) {
      // A PortalException is not treated as an error. Its message goes into
      // UPDATE_ECLIPSE_VALIDATE with code 0 so it can be shown to the user. Any other exception
      // becomes error 9.
      if (e instanceof PortalException) {
        // Tell user the error code.
        Log("Login(" + PORTAL_USERNAME + ") returned: " + e.getMessage());
        e.printStackTrace(update_eclipse_log);
        ia.setVariable("UPDATE_ECLIPSE_VALIDATE", e.getMessage());
        set_error(ia, 0);
      } else {
        set_error(ia, 9, e.getMessage());
      }
      return;
    }

    // The site search runs only when ECLIPSE_OS is empty. Otherwise authorized stays true and
    // UPDATE_ECLIPSE_SEARCH is left unchanged.
    if (ia.substitute("$ECLIPSE_OS$").equals("")) {
      String search = null;
      try {
        search = search_site(update_eclipse_site_url);
      } catch (Exception e) {
        authorized = false;
        Log("Exception during authorization: " +
            e.getMessage());
        e.printStackTrace(update_eclipse_log);
      }
      // Stays null if the search threw. Step 3 parses this stored text.
      ia.setVariable("UPDATE_ECLIPSE_SEARCH", search);
    }

    String varname = "UPDATE_ECLIPSE_VALIDATE";
    if (!authorized) {
      ia.setVariable(varname, "Sourcery G++ Portal authorization failed.");
      set_error(ia, 0);
      return;
    }

    // Success is the value 1; failure is a message string in the same variable.
    ia.setVariable(varname, 1);
    set_error(ia, 0);
    return;
  }

  /**
   * Copies the registry byte for byte over any earlier backup. A missing registry makes
   * FileInputStream throw, which becomes error 11.
   */
  public boolean record_add_ons(IAProxy ia) throws InstallException
  {
    File from = new File(eclipse_regfile);
    File to = new File(eclipse_regfile_backup);

    try (InputStream in = new FileInputStream(from);
         OutputStream out = new FileOutputStream(to)) {
      byte[] buf = new byte[2048];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } catch (Exception e) {
      Log("Error while recording add-ons: " + e.getMessage());
      e.printStackTrace(update_eclipse_log);
      set_error(ia, 11, e.getMessage());
      return false;
    }

    set_error(ia, 0);
    return true;
  }

  private void p2_install_add_ons(IAProxy ia) throws InstallException
  {
    Properties features = load_regfile(eclipse_regfile_backup);
    String features_list = null;

    if (features.size() == 0) {
      set_error(ia, 0);
      return;
    }

    HashSet<String> avail = p2_list_site(update_eclipse_site_url);
    if (avail == null) {
      set_error(ia, 2);
      return;
    }

    // Backup features the site does not offer are not passed to the installer. They are reported
    // only as a count in the summary.
    HashSet<String> missing = new HashSet<String>();

    for (Enumeration<?> names = features.propertyNames();
        names.hasMoreElements(); ) {
      String name = (String)names.nextElement();
      if (name.endsWith(".patch1")) {
        name = name.substring(0, name.length() - 7);
      }
      name += ".feature.group";

      if (avail.contains(name)) {
        if (features_list == null)
          features_list = name;
        else
          features_list =
            features_list + "," + name;
      } else {
        missing.add(name);
      }
    }

    Log("Installing from " +
        update_eclipse_site_url + ": " + features_list);

    // With none of them offered, nothing is installed and only the missing count is reported.
    ProgramRunnerOutput output = null;
    if (features_list != null) {
      Vector<String> cmdvec =
        RunDirector.runInstall(utils, eclipse_jvm, eclipse_jar,
                               features_list, update_eclipse_site_url);

      String[] cmd = new String[0];
      Log("cmd = " + Arrays.deepToString(cmdvec.toArray(cmd)));
      output = utils.runEclipse(cmdvec.toArray(cmd), RunDirector.DIRECTOR_TIMEOUT);
      Log("output = " + output.toString());
    }

    StringBuilder sb = new StringBuilder();
    if (features_list != null
        && ((output == null)
            || output.threw()
            || (output.get_exitcode() != 0))) {

      sb.append("An error occurred while updating your Sourcery G++ add-ons.\n");
      sb.append("You will need to re-install your add-ons manually.\n");

      if (output != null) {
        sb.append("---\n");

        for (String msg : output.get_stdout()) {
          sb.append(msg + "\n");
        }

        for (String msg : output.get_stderr()) {
          sb.append(msg + "\n");
        }

        sb.append("*** EXITCODE = " + output.get_exitcode() + "\n");
      }

    } else {
      sb.append("Your Sourcery G++ add-ons were successfully updated.\n");
    }

    if (!missing.isEmpty()) {
      int fsize = missing.size();
      sb.append("\n");
      sb.append("Sourcery G++ could not re-install " + fsize + " add-ons.  ");
      sb.append("They have been removed (for example, they may have been " +
                "replaced by other add-ons).\n");
    }

    Log("UPDATE_ECLIPSE_SUMMARY = " + sb.toString());
    ia.setVariable("UPDATE_ECLIPSE_SUMMARY", sb.toString());

    // Error 0 is set even when the p2 install failed; the failure is carried in
    // UPDATE_ECLIPSE_SUMMARY.
    set_error(ia, 0);
  }

  private static int SITE_FNAME = 0;
  private static int SITE_FVER = 1;
  /**
   * Parses a shell search that returns results in a three column format:
   * 1. A quoted, pretty-name.
   * 2. The feature ID.
   * 3. The feature version.
   *
   * @param site_results
   * @return HashMap { <feature id>, [(pretty-name, feature version)] }
   * Example element:
   *   { org.eclipse.gi, [(Graphical Eclipse Interface, 0.7.1.v2007...)] }
   */
  private HashMap<String, String[]> parse_search(String site_results)
  {
    Log("Parsing search data:");

    HashMap<String, String[]> map = new HashMap<String, String[]>();
    String quote_char = "\"";
    try {
      StringReader strReader = new StringReader(site_results);
      BufferedReader bufReader = new BufferedReader(strReader);
      String line;

      while ((line = bufReader.readLine()) != null) {
        // Only lines whose first non-blank character is a quote are results. The pretty-name lies
        // between the first and last quote on the line. The remainder splits on whitespace into at
        // most two parts, so a version may contain spaces. For example, "\"Foo Tools\" org.foo
        // 1.0" maps org.foo to ["Foo Tools", "1.0"]. A repeated id keeps its last line.
        if (!line.trim().startsWith(quote_char))
          continue;

        int beg = line.indexOf(quote_char);
        int end = line.lastIndexOf(quote_char);

        if ((beg == -1) || (end == -1))
          continue;

        String pname = line.substring(beg + 1, end);
        String[] second_half =
          line.substring(end + 1).trim().split("[\\s]+", 2);
        String name = second_half[0];
        String version = second_half[1];
        Log("Name = " + pname);
        Log("Feature ID = " + name);
        Log("Feature version = " + version);

        String[] value = new String[2];
        value[SITE_FNAME] = pname;
        value[SITE_FVER] = version;
        map.put(name, value);
      }
    } catch (Exception e) {
      Log("Error while parsing site search: " + e.getMessage());
      e.printStackTrace(update_eclipse_log);
    }

    Log("Done parsing search data.");
    return map;
  }

  public void install_add_ons(IAProxy ia) throws InstallException
  {
    if (useP2) {
      p2_install_add_ons(ia);
      return;
    }

    /**
     * Use the site search for the pretty-name and the correct version;
     * fall back to an empty result if the search fails.
     */
    HashMap<String, String[]> parsed_search =
      null;
    try {
      parsed_search =
        parse_search(search_site(update_eclipse_site_url));
    } catch (Exception e) {
      Log("Warning: Failed to parse the site search.");
      e.printStackTrace(update_eclipse_log);
      // A failed search is not fatal. Every feature then falls back to UPDATE_ECLIPSE_VERSION and
      // is listed by id instead of its pretty-name.
      parsed_search = new HashMap<String, String[]>();
      // Continue onwards...
    }

    Properties installed = new Properties();
    Properties save_regfile = load_regfile(eclipse_regfile_backup);
    // This snapshot is taken before any install runs, so it holds what step 2 failed to remove. It
    // feeds the "failed to be removed" list.
    Properties old_regfile = load_regfile(eclipse_regfile);

    int max = save_regfile.size();
    int installed_count = 0;

    /**
     * Do multiple passes of the loop until either:
     *   1. The current registry holds as many features as the saved one.
     *   2. No features were installed on the last pass through the feature
     *      list.
     */
    while (installed_count < max) {
      int pass_count = 0;
      // Iterate through the saved registry file.
      for (Enumeration<?> names = save_regfile.propertyNames();
           names.hasMoreElements();) {

        String name = (String)names.nextElement();

        // Feature is already installed.  Skip it.
        if (installed.getProperty(name) != null)
          continue;

        // Get the feature ID and feature version.
        String version;
        String[] parsed = parsed_search.get(name);
        if (parsed != null) {
          version = parsed[SITE_FVER];
          Log("Using parsed version: " + version);
        } else {
          // Used when the site search has no entry for this feature id, including when the search
          // failed and the map is empty.
          version = UPDATE_ECLIPSE_VERSION;
          Log("Using default version: " + version);
        }

        String cmd_string = "install";
        Vector<String> cmd = call_standaloneUpdate();

        // Build the command.
        cmd.add("-command");
        cmd.add(cmd_string);
        cmd.add("-featureId");
        cmd.add(name);
        cmd.add("-version");
        cmd.add(version);
        cmd.add("-from");
        cmd.add(update_eclipse_site_url);

        String[] string_array_type = new String[0];
        Log("cmd = " + Arrays.deepToString(cmd.toArray(string_array_type)));

        // Run the install command.
        // If command returns success, record feature as installed.
        ProgramRunnerOutput output;
        try {
          output =
            utils.runEclipse(cmd.toArray(string_array_type), 600);
          Log("Installing feature:");
          Log(output.toString());
          if (output.threw())
            Log("ProgramRunner Exceptions: " +
                Arrays.deepToString(output.get_exceptions()));

          // Success is judged by exit code alone; exceptions reported by the runner are only
          // logged. The recorded version is the one requested.
          if (output.get_exitcode() == 0) {
            // Record the feature as installed with it's actual version.
            installed.setProperty(name, version);
            ++pass_count;
            Log("Installed " + (pass_count + installed_count) + "/"
                + max + " add-ons");
          }
        } catch (Exception e) {
          Log("Exception during install: " +
              e.getMessage());
          e.printStackTrace(update_eclipse_log);
        }
      }

      // If no features were installed at all...
      if (pass_count == 0)
        break;

      // Re-read the current registry file before the next pass.
      installed_count = load_regfile(eclipse_regfile).size();
    }

    /**
     * Compute and show user the following information:
     *   1. Which features were successfully installed.
     *   2. Which features were not installed.
     *   3. Which features from the current registry file were not uninstalled.
     *      User needs to manually uninstall these features.
     */
    // Create a Properties object of not yet installed features.
    Properties notinstalled = new Properties();

    // Iterate through the saved registry file.
    for (Enumeration<?> names = save_regfile.propertyNames();
         names.hasMoreElements();) {
      String name = (String)names.nextElement();
      if (installed.getProperty(name) != null)
        continue;

      // This feature has not been installed.  Add it to the
      // Properties object.
      notinstalled.setProperty(name, save_regfile.getProperty(name));
    }

    // Record which features were installed and which were not.
    int count = 1;
    StringBuilder sb = new StringBuilder();
    if (installed.size() == 0 && notinstalled.size() > 0)
      sb.append("An error occurred while updating your Sourcery G++ add-ons.\n");
    else
      sb.append("Your Sourcery G++ add-ons were successfully updated.\n");

    if (installed.size() > 0) {
      sb.append("---\n");
      sb.append("The following add-ons were upgraded:\n");
      for (Enumeration<?> names = installed.propertyNames();
           names.hasMoreElements();) {
        String name = (String)names.nextElement();
        String version = installed.getProperty(name);

        String[] parsed = parsed_search.get(name);
        if (parsed != null) {
          sb.append(count + ". " + parsed[SITE_FNAME] + " (" +
              version + ")\n");
        } else {
          sb.append(count + ". " + name + " (" + version + ")\n");
        }

        count++;
      }
    }

    // Parse the stored site search.
    HashMap<String, String[]> parsed_uninstall =
      parse_search(UPDATE_ECLIPSE_SEARCH);

    if (notinstalled.size() > 0) {
      sb.append("---\n");
      sb.append("The following add-ons were not upgraded:\n");
      count = 1;
      for (Enumeration<?> names = notinstalled.propertyNames();
           names.hasMoreElements();) {
        String name = (String)names.nextElement();
        String version = notinstalled.getProperty(name);

        String[] parsed = parsed_uninstall.get(name);
        if (parsed != null) {
          sb.append(count + ". " + parsed[SITE_FNAME] + " (" +
              version + ")\n");
        } else {
          sb.append(count + ". " + name + " (" + version + ")\n");
        }

        count++;
      }

      sb.append("You will need to re-install these add-ons manually.\n");
    }

    // Search for any remaining features.
    if (old_regfile.size() > 0) {
      sb.append("---\n");
      sb.append("The following add-ons failed to be removed:\n");
      count = 1;
      for (Enumeration<?> names = old_regfile.propertyNames();
           names.hasMoreElements();) {
        String name = (String)names.nextElement();
        String version = old_regfile.getProperty(name);

        String[] parsed = parsed_uninstall.get(name);
        if (parsed != null) {
          sb.append(count + ". " + parsed[SITE_FNAME] + " (" +
              version + ")\n");
        } else {
          sb.append(count + ". " + name + " (" + version + ")\n");
        }

        count++;
      }

      sb.append("You will need to remove these add-ons manually.\n");
    }

    Log("UPDATE_ECLIPSE_SUMMARY = " + sb.toString());
    ia.setVariable("UPDATE_ECLIPSE_SUMMARY", sb.toString());
    set_error(ia, 0);
  }

  public void install(InstallerProxy ia) throws InstallException
  {
    if (!init_variables(ia)) {
      LogClose();
      return;
    }
    Log("*Install*");

    // One step runs per invocation: 0 checks for add-ons, 1 validates, 2 backs up and removes, 3
    // reinstalls from the backup written in step 2. A non-numeric or unknown step gives error 10.
    int step = 0;
    try {
      step = Integer.parseInt(UPDATE_ECLIPSE_STEP);

    } catch (NumberFormatException nfe) {
      set_error(ia, 10, "UPDATE_ECLIPSE_STEP=" + UPDATE_ECLIPSE_STEP);
      nfe.printStackTrace(update_eclipse_log);
      LogClose();
      return;
    }

    switch (step) {
    case 0:
      Log("Step 0:");
      /**
       * Checks whether there are any existing add-ons.
       */
      check_for_add_ons(ia);
      break;
    case 1:
      Log("Step 1:");
      /**
       * Validate the input via:
       *   1. Attempt to login.
       *   2. Attempt to search the update site.
       */
      validate_input(ia);
      break;
    case 2:
      Log("Step 2:");
      /**
       * Back up the current registry file and remove all
       * add-ons from the current registry.
       */
      if (!record_add_ons(ia)) {
        LogClose();
        return;
      }
      uninstall_add_ons(ia);
      break;
    case 3:
      Log("Step 3:");
      /**
       * Re-install the current add-ons.
       */
      install_add_ons(ia);
      break;
    default:
      set_error(ia, 10, "UPDATE_ECLIPSE_STEP=" + UPDATE_ECLIPSE_STEP);
      break;

    }
    LogClose();
  }

  public void uninstall(UninstallerProxy ia) throws InstallException
  {
    // Uninstalling removes the add-ons without writing a backup first.
    if (!init_variables(ia)) {
      LogClose();
      return;
    }
    Log("*Uninstall*");
    // Only uninstall add-ons.
    uninstall_add_ons(ia);
    LogClose();
  }
}
