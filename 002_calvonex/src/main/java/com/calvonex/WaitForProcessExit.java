/*
 * Pauses an installation until a named process has started and then ended, or until a count of
 * one-second polls runs out. It reads the process name and the poll limit from installer
 * variables. Process presence is checked through a native library, which is extracted and loaded
 * once per JVM. The outcome is written back as an installer variable: the count of seconds waited,
 * TIMEOUT or ERROR. A second helper gives a yes-or-no check by reading the output of the tasklist
 * command.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

//==============================================================================
public class WaitForProcessExit
  extends CustomCodeAction
{
//==============================================================================
//------------------------------------------------------------------------------
  // Positive while the process is running, -1 on error.
  public static native int inTaskList(String process);

  /**
   * Resource name of the native library inside the installer, passed through the proxy's variable
   * substitution before lookup.
   */
  private static final String SOURCE_VAR_NAME = "processlist.dll";
  /**
   * Extraction target, resolved through the proxy's variable substitution before the library is
   * written there.
   */
  private static final String DEST_VAR_NAME = "$prop.user.dir$$/$processlist.dll";

//------------------------------------------------------------------------------

//------------------------------------------------------------------------------
  private static int libraryLoaded = 0;
//------------------------------------------------------------------------------
  static final int sleep_1s = 1000;

//------------------------------------------------------------------------------
  public String getInstallStatusMessage()
    {
    return "Waiting...";
    }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public String getUninstallStatusMessage()
    {
    return "";
    }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public boolean inTaskListProcess(String process)
    throws InstallException
  {
    try
    {
      // Runs tasklist and scans its output. Any line that contains the name as a substring counts
      // as a match.
      Process p = Runtime.getRuntime().exec("tasklist");
      InputStream in = p.getInputStream();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          if (line.indexOf(process) < 0) continue;
          // Returns on the first matching line. The finally block still destroys the child
          // process.
          return true;
        }
      }
      finally
      {
        p.destroy();
      }
    }
    catch (Exception e)
    {
      // Every failure, from starting the command to reading its output, is reported as this one
      // non-fatal exception.
      throw new NonfatalInstallException("Reading tasklist failed.");
    }
    return false;
  }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public void install(InstallerProxy ip)
       throws InstallException
    {
    // The process name and the poll limit both come from installer variables. The limit must parse
    // as an int.
    String process = ip.substitute("$WFPE_NAME$");
    String iterations = ip.substitute("$WFPE_TIMEOUT$");
    int it = 0;
    int n_it = 0;
    int running = 0;
    int max_it = 0;

    System.out.println("Process: " + process);

    if (libraryLoaded == 0)
    {
      URL srcURL = ip.getResource(ip.substitute(SOURCE_VAR_NAME));
      String dst = ip.substitute(DEST_VAR_NAME);
      try
      {
        ExtractToFile.extractResource(srcURL, dst);
        // Runs only after a successful extraction. An extraction error or a link error both go to
        // the catch below.
        System.loadLibrary("processlist");
      }
      catch (Exception | UnsatisfiedLinkError re)
      {
        System.out.println(re.getMessage());
        ip.setVariable("$WFPE_RESULT$", "ERROR");
        // Sets WFPE_RESULT to ERROR before throwing, so the variable is set even though the action
        // fails.
        throw new FatalInstallException("loadLibrary failed: " +
          re.getMessage());
      }
      libraryLoaded = 1;
    }

    try
    {
      max_it = Integer.parseInt(iterations);
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      ip.setVariable("$WFPE_RESULT$", "ERROR");
      throw new FatalInstallException("Converting $WFPE_TIMEOUT$ failed: " +
        e.getMessage());
    }

    System.out.println("Iterations: " +  Integer.toString(max_it));

    // Keeps looping while the process is present, and also while it has never been seen yet. So
    // the loop first waits for the process to appear and then waits for it to vanish. Example with
    // limit 10: present in polls 1 and 2, absent in poll 3, so the loop ends with it=2. A -1
    // result ends the loop only once the process has already been seen.
    while ((n_it = inTaskList(process)) > 0 || running == 0)
      {
      if (n_it > 0) running = 1;
      try
        {
        // An interrupted sleep is only printed. The poll still counts toward the limit.
        Thread.sleep(sleep_1s);
        }
      catch (Exception e)
        {
        System.out.println(e.getMessage());
        }
      it++;
      // With a limit of 0 or less, the first pass already meets it, so the action times out after
      // a single sleep.
      if (it >= max_it)
        {
        System.out.println("Timeout exceeded!");
        ip.setVariable("$WFPE_RESULT$", "TIMEOUT");
        return;
        }
      }

    System.out.println("Exited with iterations = " +
      Integer.toString(it));

    // n_it is -1 only when the native check failed after the process had been seen. Otherwise the
    // result is the number of polls counted.
    if (n_it == -1)
      ip.setVariable("$WFPE_RESULT$", "ERROR");
    else
      ip.setVariable("$WFPE_RESULT$", Integer.toString(it));
    }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public void uninstall(UninstallerProxy up)
       throws InstallException
    {
    }
//------------------------------------------------------------------------------

//==============================================================================
}
//==============================================================================
