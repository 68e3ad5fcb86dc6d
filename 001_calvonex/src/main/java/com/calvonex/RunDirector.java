/*
 * Installs and uninstalls an Eclipse-based IDE from installer custom code by running the Eclipse
 * p2 director application in a child JVM. For install, extractResources writes a zipped director,
 * the IDE site zip and an optional add-on site zip into one static temp directory, then finds a
 * JVM and a launcher. doInstall then builds a single director command that reads the repositories
 * straight from inside those zips, logs diagnostics before and after the run, and checks the
 * installed layout. Uninstall instead uses a launcher found in the install destination and asks
 * the director to remove the same IUs that allIUs builds for install. The static command builders
 * take their -data workspace path from tempDir, which setTempDir fills.
 */
package com.calvonex;

import com.calvonex.util.ProgramRunnerOutput;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;
import com.zerog.ia.customcode.util.fileutils.OtherUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RunDirector extends CustomCodeAction
{
    private final static String UPDATE_SITE_RESOURCE =
        "sourcerygxx-ide-site.zip";
    private final static String ADDON_SITE_RESOURCE =
        "sourcerygxx-addons.zip";
    private final static String DIRECTOR_ZIP_RESOURCE =
        "p2-director.zip";
    /**
     * Prefix added to each resource name before it is passed to proxy.getResource.
     */
    private final static String RESOURCE_PREFIX = "$IA_PROJECT_DIR$/";
    /**
     * Folder under tempDir that is searched for the director launcher; since zip entries are
     * unpacked relative to tempDir, the director zip's entries must sit under this folder name.
     */
    private final static String DIRECTOR_DIR =
        "p2-director";
    /* This is the base name of the Eclipse feature that causes the
       Sourcery G++ IDE to be installed: */
    private final static String IDE_FEATURE = 
        "com.calvonex.$ECLIPSE_TARGET$.sourcerygxx.feature.group";
    /* This is the default installation directory: */
    private final static String DESTINATION =
        "$USER_INSTALL_DIR$$/$eclipse";
    /**
     * Installer variables, resolved with proxy.substitute, that supply the add-on IU list and the
     * p2 target os, window system and architecture.
     */
    private final static String ECLIPSE_ADDON_IUS = "$ECLIPSE_ADDON_IUS$";
    private final static String ECLIPSE_OS = "$ECLIPSE_OS$";
    private final static String ECLIPSE_WS = "$ECLIPSE_WS$";
    private final static String ECLIPSE_ARCH = "$ECLIPSE_ARCH$";

    /* Timeout passed to each director invocation: */
    static final int DIRECTOR_TIMEOUT = (60 * 60);

    /**
     * Shared by every instance and by the static command builders; setTempDir fills it once, so
     * every director run in the same process uses the same workspace directory under it.
     */
    static private File tempDir = null;
    
    /**
     * Absolute path of the extracted IDE site zip; set by extractResources and read by doInstall.
     */
    private String updateSiteZip;
    /**
     * Points into the unpacked director on install, but into the install destination on uninstall.
     */
    private String directorLauncher;
    private String jvmPath;
    /**
     * Null when the installer has no add-on site resource, which tells doInstall to leave the
     * second repository out.
     */
    private String addonSiteZip;
    /**
     * Created anew by each setup method and then used to build and run director commands.
     */
    private EclipseUtils utils;

    /* FatalInstallException that keeps the original exception as its
       cause. */
    private static class RethrownFatalInstallException
        extends FatalInstallException
    {
        private static final long serialVersionUID = 1;
        
        /**
         * initCause keeps the underlying exception so that install() can log its stack trace
         * through getCause before rethrowing.
         */
        public RethrownFatalInstallException(String message, Exception cause)
        {
            super (message);
            this.initCause(cause);
        }
    }
    
    public String getInstallStatusMessage()
    {
        return "Installing the Sourcery G++ IDE...";
    }
    
    public String getUninstallStatusMessage()
    {
        return "Uninstalling the Sourcery G++ IDE...";
    }

    /**
     * Fills tempDir lazily; after the first success later calls return at once, so the first
     * proxy's directory is kept for the rest of the process. An IOException becomes a fatal
     * install error that carries it as cause.
     */
    static public void setTempDir(IAProxy proxy)
           throws InstallException
    {
        if (null != tempDir)
        {
            return;
        }
        try
        {
            tempDir = proxy.getTempDirectory();
        }
        catch (IOException e)
        {
            throw new RethrownFatalInstallException("Could not create a temporary directory.",
                                                    e);
        }
    }

    /**
     * Prepares the fields doInstall reads: it unpacks the director zip into tempDir, copies the
     * IDE site zip and the optional add-on zip next to it, then resolves a JVM and a launcher
     * inside the unpacked director. Failed extraction is fatal and carries its IOException; a
     * missing JVM or launcher is fatal without a cause.
     */
    private void extractResources(InstallerProxy proxy)
            throws InstallException
    {   
        // tempDir must be set before any of the paths below are built from it.
        setTempDir(proxy);
        utils = new EclipseUtils();
        utils.initVariables(proxy);
        String fs = File.separator;

        String zipPath =
            tempDir.getAbsolutePath() + fs + DIRECTOR_ZIP_RESOURCE;
        String directorDir =
            tempDir.getAbsolutePath() + fs + DIRECTOR_DIR;
        
        URL p2DirectorUrl = proxy.getResource(RESOURCE_PREFIX +
                                              DIRECTOR_ZIP_RESOURCE);
        try
        {
            // The resource is copied to disk first because ZipFile opens a file path, not a URL.
            ExtractToFile.extractResource(p2DirectorUrl, zipPath);
            try (ZipFile directorZipFile = new ZipFile(zipPath))
            {
                Enumeration<? extends ZipEntry> zipEntries = directorZipFile.entries();
                while (zipEntries.hasMoreElements())
                {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    // Names are resolved against tempDir, not directorDir, so the archive's own
                    // top-level folder decides where files land.
                    File destFile = new File(tempDir, zipEntry.getName());
                    /* If we're dealing with a directory, then create it and
                       continue: */
                    if (zipEntry.isDirectory())
                    {
                        destFile.mkdirs();
                        continue;
                    }
                    /* If the parent director(y/ies) do(es) not yet exist, then
                       create them: */
                    if (!destFile.getParentFile().exists())
                    {                    
                        destFile.getParentFile().mkdirs();
                    }
                    /* Copy the source file to the destination file: */
                    OtherUtils.bufStreamCopy(directorZipFile.getInputStream(zipEntry),
                                             new FileOutputStream(destFile));
                    // Keeps the archive's timestamps on the extracted files.
                    destFile.setLastModified(zipEntry.getTime());
                }
            }
        }
        catch (IOException e)
        {
            throw new RethrownFatalInstallException("Could not extract p2-director.zip.",
                                                    e);
        }

        /* Extract the update site: */
        updateSiteZip = tempDir.getAbsolutePath() + fs + UPDATE_SITE_RESOURCE;
        URL siteResourceUrl = proxy.getResource(RESOURCE_PREFIX + UPDATE_SITE_RESOURCE);
        try
        {
            ExtractToFile.extractResource(siteResourceUrl, updateSiteZip);
        }
        catch (IOException e)
        {
            throw new RethrownFatalInstallException("Could not extract sourcerygxx-ide-site.zip.",
                                                    e);
        }

        /* Next, extract the add-on site, if any: */
        addonSiteZip = tempDir.getAbsolutePath() + fs + ADDON_SITE_RESOURCE;
        // A null URL from getResource means there is no add-on site; the field is then cleared so
        // doInstall adds no second repository.
        URL addonSiteUrl = proxy.getResource(RESOURCE_PREFIX + ADDON_SITE_RESOURCE);
        try
        {
            if (null != addonSiteUrl)
            {
                ExtractToFile.extractResource(addonSiteUrl, addonSiteZip);
            }
            /* If there's no add-on site... */
            else
            {
                addonSiteZip = null;
            }
        }
        catch (IOException e)
        {
            throw new RethrownFatalInstallException("Could not extract sourcerygxx-addons.zip.",
                                                    e);
        }
        /* Find a JVM to run the director: */
        jvmPath = EclipseUtils.findJava(proxy);
        if (null == jvmPath)
        {
            throw new FatalInstallException("Could not locate a JVM.");
        }
        /* Find the director launcher: */
        directorLauncher =
            EclipseUtils.findEclipseLauncher(directorDir);
        if (null == directorLauncher)
        {
            throw new FatalInstallException("No launchers found in " + directorDir + ".");
        }
    }

    /**
     * @return the required IUs for the IDE and add-ons, if any, as a
     * comma-separated list.
     */
    public String allIUs(IAProxy proxy)
    {
        // substitute also resolves the target placeholder inside the feature name.
        String ide = proxy.substitute(IDE_FEATURE);
        String addOns = proxy.substitute(ECLIPSE_ADDON_IUS);
        // Example: with the feature resolving to F and the add-on variable holding "A,B", the
        // result is "F,A,B"; an empty add-on variable gives just "F".
        if (0 < addOns.length())
        {
            return ide + "," + addOns;
        }
        return ide;
    }

    /**
     * @param eu An EclipseUtils object.
     * @param jvm Path to a JVM.
     * @param launcher Path to launcher, <b>without</b> the -vm flag and VM
     * path.
     * @param installIU Comma-separated list of IUs to install.
     * @param repository Path to the repository.
     * @return A Vector of (Java) Strings containing the command needed to
     * invoke the director.
     */
    static public Vector<String> runInstall(EclipseUtils eu,
                                  String jvm,
                                  String launcher,
                                  String installIU,
                                  String repository) {
        Vector<String> command = null;
        String subCmd[] = {"-application",
                           "org.eclipse.equinox.p2.director",
                           "-repository",
                           mangleURI(repository),
                           "-data", new File(tempDir, "workspace").getAbsolutePath(),
                           "-installIU", installIU};
        // The JVM and launcher prefix comes from eclipseCommand, and the director arguments are
        // appended after it; the repository passes through mangleURI first.
        command = eu.eclipseCommand(jvm, launcher);
        for (String s : subCmd) {
            command.add(s);
        }
        return command;
    }

    /**
     * Builds the same command as runInstall, except that it asks the director to list the
     * repository's IUs with -list instead of installing anything.
     */
    static public Vector<String> runList(EclipseUtils eu,
                               String jvm,
                               String launcher,
                               String repository) {
        Vector<String> command = null;
        String subCmd[] = {"-application",
                           "org.eclipse.equinox.p2.director",
                           "-repository",
                           mangleURI(repository),
                           "-data", new File(tempDir, "workspace").getAbsolutePath(),
                           "-list"};
        command = eu.eclipseCommand(jvm, launcher);
        for (String s : subCmd) {
            command.add(s);
        }
        return command;
    }

    /**
     * Rebuild a URI from its scheme, decoded scheme-specific part and
     * fragment.  If the string cannot be parsed or has no scheme,
     * return the original string.
     *
     * @param s A URI to be "mangled."
     *
     * @return The "mangled" URI.
     */
    static public String mangleURI(String s) {
        URI u = null;
        try {
            u = new URI(s);
        } catch (URISyntaxException e) {
            return s;
        }
        // Example: "file:/a%20b/site#x" has its scheme-specific part decoded to "/a b/site",
        // giving "file:/a b/site#x"; a string with no scheme, such as "/tmp/site", comes back
        // unchanged.
        String scheme = u.getScheme();
        String ssp = u.getSchemeSpecificPart();
        String fragment = u.getFragment();
        if (scheme == null) return s;
        s = scheme + ":" + ssp;
        if (fragment != null) {
            s += "#" + fragment;
        }
        return s;
    }

    /**
     * Writes one entry under the "Director Status: " heading to the installer log; doInstall uses
     * it for its diagnostic dumps.
     */
    private void logString(InstallerProxy proxy, String message)
    {
        CustomError customError =
          (CustomError) proxy.getService(CustomError.class);
    
        customError.setLogDescription("Director Status: ");
        customError.appendMessage(message);
        customError.log();
    }

    public void doInstall(InstallerProxy proxy) throws InstallException {
        extractResources(proxy);
        
        /* Convert the update-site path to a URI and build a jar: URL
         * pointing into the zipped repository: */
        File updateSiteF = new File(updateSiteZip);
        URI files = updateSiteF.toURI();

        // Example: a zip at /tmp/x/site.zip gives jar:file:/tmp/x/site.zip!/, so the director
        // reads the repository inside the archive without it being unpacked.
        String repositoryURL =
            "jar:file:" + files.getPath() + "!/";

        /* If there's an add-on site, then append that to the repository
           URL: */
        if (null != addonSiteZip) {
            File addOnSiteF = new File(addonSiteZip);
            URI addOnFiles = addOnSiteF.toURI();
            // The director's -repository option takes a comma-separated list, so the add-on zip is
            // appended after the IDE site.
            repositoryURL += ",jar:file:" + addOnFiles.getPath() + "!/";
        }

        String destination = proxy.substitute(DESTINATION);
        String os = proxy.substitute(ECLIPSE_OS);
        String ws = proxy.substitute(ECLIPSE_WS);
        String arch = proxy.substitute(ECLIPSE_ARCH);

        String allFeatures = allIUs(proxy);

        // Profile name and feature property are fixed; -p2.os, -p2.ws and -p2.arch come from
        // installer variables, so the target platform is chosen by the installer rather than taken
        // from the running JVM.
        String args[] = {"-application",
                         "org.eclipse.equinox.p2.director",
                         "-repository",
                         repositoryURL,
                         "-data",
                         new File(tempDir, "workspace").getAbsolutePath(),
                         "-installIU",
                         allFeatures,
                         "-destination",
                         destination,
                         "-profile",
                         "SGXXProfile",
                         "-profileProperties",
                         "org.eclipse.update.install.features=true",
                         "-roaming",
                         "-p2.os", os,
                         "-p2.ws", ws,
                         "-p2.arch", arch
        };

        // The prefix uses the launcher from the unpacked director, not anything in the
        // destination.
        Vector<String> command = utils.eclipseCommand(jvmPath,
                                                      directorLauncher);
        for (String s : args)
        {
            command.add(s);
        }

        // On Mac OS X, eclipse.ini is looked for inside Eclipse.app/Contents/MacOS under the
        // destination; elsewhere it is looked for directly in the destination.
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isMacOS = osName.startsWith("mac os x");
        File INI_DIR = new File(destination);
        if (isMacOS)
        {
          File INI_APP_DIR = new File (INI_DIR, "Eclipse.app");
          File INI_C_DIR = new File (INI_APP_DIR, "Contents");
          INI_DIR = new File (INI_C_DIR, "MacOS");
        }
        File INI_FILE = new File (INI_DIR, "eclipse.ini");

          // These pre-run checks only log existence and contents; read errors are swallowed and
          // nothing here changes the outcome.
          if (INI_FILE.exists())
          {
            logString(proxy, "File " + INI_FILE.getPath() + " does exist!");
            try {
              String ini_contents = "";
              String line;
              FileReader in = new FileReader(INI_FILE);
              BufferedReader din = new BufferedReader(in);
              while ((line = din.readLine()) != null) {
                ini_contents = ini_contents + line + "\n";
              }
              din.close();
              logString(proxy, "Contents: " + ini_contents);
            }
            catch (Exception e)
            {}
          }
          else
          {
            logString(proxy, "File " + INI_FILE.getPath() + " does not exist");
          }

          File p2_DIR = new File(destination, "p2");
          if (p2_DIR.exists())
          {
            logString(proxy, "File " + p2_DIR.getPath() + " does exist!");
          }
          else
          {
            logString(proxy, "File " + p2_DIR.getPath() + " does not exist");
          }

          ProgramRunnerOutput result;
          // Blocks until the director ends or DIRECTOR_TIMEOUT is reached.
          result = utils.runEclipse(command.toArray(new String[0]),
                                    DIRECTOR_TIMEOUT);
          // The director's workspace log in .metadata/.log is copied to the installer log before
          // the exit code is checked, so its messages are kept even when the run failed.
          File LOG_DIR = new File(tempDir, "workspace");
          File META_DIR = new File(LOG_DIR, ".metadata");
          File LOG_FILE = new File(META_DIR, ".log");
          if (LOG_FILE.exists()) {
            logString(proxy, "File " + LOG_FILE.getPath() +
            " does exist.");
            try {
              FileReader in = new FileReader(LOG_FILE);
              BufferedReader din = new BufferedReader(in);
              String line;
              String log_contents = "";
              while ((line = din.readLine()) != null) {
                log_contents = log_contents + line + '\n';
              }
              din.close();
              logString (proxy, "Contents: " + log_contents);
            }
            catch (Exception e) {
            }
          }

          // A nonzero exit is fatal at once; a zero exit still has to pass the layout checks
          // below.
          if (result.get_exitcode() != 0) {
              throw new FatalInstallException("Director invocation failed: " + result.toString());
          }
          CustomError customError =
              (CustomError) proxy.getService(CustomError.class);
          
          customError.setLogDescription("Invoke Director: ");
          customError.appendMessage(result.toString());
          customError.log();

          // Collects every failed check, so all problems are logged before a single fatal
          // exception is thrown at the end.
          boolean status = false;

          // A missing eclipse.ini counts as failure even when the director exited with 0.
          if (!INI_FILE.exists())
          {
            logString(proxy, "File " + INI_FILE.getPath() +
            " was not installed.");
            status = true;
          }
          else
          {
            /* Relative paths in eclipse.ini are treated as invalid, except
               for the plugins path used by the Mac OS X layout. */
            try {
              String ini_contents = "";
              String line;
              FileReader in = new FileReader(INI_FILE);
              BufferedReader din = new BufferedReader(in);
              while ((line = din.readLine()) != null) {
                // Example: on Linux a line "../plugins" fails; on Mac OS X "../../../plugins/x"
                // passes because the app-bundle layout reaches the plugins folder that way, while
                // "../other" still fails.
                if (line.startsWith("..") &&
                    (!isMacOS || !line.startsWith("../../../plugins")))
                {
                  logString(proxy, "eclipse.ini contains invalid path: " +
                  line);
                  status = true;
                }
                ini_contents = ini_contents + line + "\n";
              }
              din.close();
              logString(proxy, "Final eclipse.ini contents: " +
              ini_contents);
            }
            catch (Exception e)
            {}
          }

          // Either a file or folder named eclipse or an eclipse.exe must exist in the destination
          // for this check to pass.
          File eclipseDir = new File(destination, "eclipse");
          File eclipseExe = new File(destination, "eclipse.exe");

          if (!eclipseDir.exists() && !eclipseExe.exists())
          {
            logString(proxy, "Eclipse launcher executable was not installed.");
            status = true;
          }

          // Repeats the launcher search used during setup, this time against the destination;
          // uninstallResources later relies on that same search finding a launcher there.
          if (EclipseUtils.findEclipseLauncher(destination) == null)
          {
            logString(proxy, "Eclipse launcher JAR was not installed.");
            status = true;
          }

          if (status)
          {
            throw new FatalInstallException("Eclipse installation was unsuccessful.");
          }
    }

    /**
     * Uninstall setup extracts nothing: the director run uses the installed IDE's own launcher
     * under the substituted destination, so it fails fatally if that folder is gone or has no
     * launcher.
     */
    private void uninstallResources(UninstallerProxy proxy) throws InstallException
    {
        setTempDir(proxy);
        utils = new EclipseUtils();
        utils.initVariables(proxy);
        jvmPath = EclipseUtils.findJava(proxy);
        if (null == jvmPath)
        {
            throw new FatalInstallException("Could not locate a JVM.");
        }
        String basePath = proxy.substitute(DESTINATION);
        directorLauncher = EclipseUtils.findEclipseLauncher(basePath);
        if (null == directorLauncher)
        {
            throw new FatalInstallException("No launchers found in " + basePath + ".");
        }
    }

    /**
     * Unlike doInstall, this passes no -repository, -destination or -profile; only the workspace
     * and the IU list are given.
     */
    static public Vector<String> runUninstall(EclipseUtils eu,
                    String jvm,
                    String launcher,
                    String uninstallIUS)
    {
        Vector<String> command = null;

        String args[] = {"-application",
                         "org.eclipse.equinox.p2.director",
                         "-data",
                         new File(tempDir, "workspace").getAbsolutePath(),
                         "-uninstallIU",
                         uninstallIUS,};
        command = eu.eclipseCommand(jvm, launcher);
        for (String s : args)
        {
            command.add(s);   
        }
        return command;
    }

    public void doUninstall(UninstallerProxy proxy) throws InstallException
    {
        uninstallResources(proxy);
        String allIUs = allIUs(proxy);
        Vector<String> command = runUninstall(utils, jvmPath,
                                              directorLauncher,
                                              allIUs);
        ProgramRunnerOutput result;
        result =
            utils.runEclipse (command.toArray (new String[0]),
                              DIRECTOR_TIMEOUT);
        // Failure here is reported as nonfatal, unlike a failed director run during install.
        if (result.get_exitcode() != 0) {
            throw new NonfatalInstallException("Director invocation failed: " + result.toString());
        }
    }

    /* Log an exception together with its stack trace. */
    private void logException(IAProxy proxy,
                              Throwable exception)
    {
        CustomError customError =
            (CustomError) proxy.getService(CustomError.class);
        customError.setLogDescription("RunDirector: ");
        customError.appendError(exception.toString(), 96);
        // printStackTrace into a StringWriter turns the trace into text that can be appended to
        // the log entry.
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        customError.appendMessage(stringWriter.toString());
        customError.log();
    } //logException ()
    
    /**
     * Clears upgrade properties, then runs doInstall. Extraction failures are logged with their
     * original cause and rethrown; any unchecked exception is logged in full but replaced by a
     * generic fatal error. Other InstallExceptions, such as the failed-check errors from
     * doInstall, pass through without this extra logging.
     */
    public void install(InstallerProxy proxy) throws InstallException {
        EclipseUtils.removeUpgradeProperties(proxy);
        try
        {
            doInstall(proxy);
        }
        catch (RethrownFatalInstallException e)
        {
            logException(proxy, e.getCause());
            throw e;
        }
        catch (RuntimeException e)
        {
            logException(proxy, e);
            throw new FatalInstallException("An unexpected exception occurred.");
        }
     }


    /**
     * There is no wrapper here, so exceptions from doUninstall propagate without the logging that
     * install() adds.
     */
    public void uninstall(UninstallerProxy proxy) throws InstallException
    {
        doUninstall(proxy);
    }
}
