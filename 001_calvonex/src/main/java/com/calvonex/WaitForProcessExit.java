/*
 * Installer action that waits until none of a colon-separated list of processes is running,
 * polling once a second up to a count taken from an installer variable, and stores the outcome in
 * $WFPE_RESULT$. The native inTaskList comes from a library that is extracted from the installer
 * resources into the temp directory and loaded on first use; the static flag keeps later runs in
 * the same JVM from loading it again.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;

import java.io.File;
import java.net.URL;

public class WaitForProcessExit extends CustomCodeAction {
	private static final String SOURCE_VAR_NAME = "processlist.dll";
	private static int libraryLoaded = 0;
	static final int sleep_1s = 1000;
	public String getInstallStatusMessage() {
   	    	return( "Waiting..." );
  	}

	public String getUninstallStatusMessage() {
   	    	return( "" );
        }

	public static native int inTaskList(String procName);

	/**
	 * Returns -1 as soon as any lookup reports an error, 1 if at least one name is running,
	 * otherwise 0; example: "a:b" with results 0 and 2 gives 1.
	 */
	public  int anyInTaskList(String processList) {
		String processNames [] = processList.split (":", 0);
		int out = 0;
		int ret;
		// assume all processes have exited
		for ( String processName : processNames) {
			ret = inTaskList(processName);
			if (ret < 0)
				return (-1);
			else if (ret > 0)
				out = 1;
		}
		return (out != 0 ? 1 : 0);
	}

	public void install(InstallerProxy proxy) throws InstallException {
		int cnt = 0;
		int maxCnt = 0;
		int processStatus;
		String processList = proxy.substitute("$WFPE_NAME$");
		String timeoutArg = proxy.substitute("$WFPE_TIMEOUT$");

		System.out.println("Process list: " + processList);
		if (libraryLoaded == 0) {
			String sourcelocationvariable = proxy.substitute(SOURCE_VAR_NAME);
			URL filesDllURL = proxy.getResource(sourcelocationvariable);
	  
			String nativeLibraryFileName = null;
			try {  
				File tmpDir = proxy.getTempDirectory();
				File tmpFile = new File(tmpDir,sourcelocationvariable);
				nativeLibraryFileName = tmpFile.getPath ();

				ExtractToFile.extractResource(filesDllURL, nativeLibraryFileName);
				System.load (nativeLibraryFileName);
				libraryLoaded = 1;
			} catch (Exception | UnsatisfiedLinkError e1) {
				System.out.println(e1.getMessage());
				proxy.setVariable("$WFPE_RESULT$", "ERROR");
				throw new FatalInstallException ("loading DLL failed: " + e1.getMessage());
				}
		}

		try {
			maxCnt = Integer.parseInt(timeoutArg);
		} catch (Exception e1) {
			System.out.println(e1.getMessage());
			proxy.setVariable("$WFPE_RESULT$", "ERROR");
			throw new FatalInstallException ("Converting $WFPE_TIMEOUT$ failed: " + e1.getMessage());
		}
		System.out.println("Iterations: " + Integer.toString(maxCnt));

		// Each pass sleeps one second and counts one iteration; when maxCnt is 0 or less, the
		// first pass already reaches the limit and gives TIMEOUT.
		for( ; (processStatus =anyInTaskList(processList)) > 0; )  {
			try { Thread.sleep ( sleep_1s );
			} catch (Exception e1) {System.out.println(e1.getMessage());};
			cnt++;
			if (cnt >= maxCnt) {
				System.out.println("Timeout exceeded!");
				proxy.setVariable("$WFPE_RESULT$", "TIMEOUT");
				return;
			}
		}
		System.out.println("Exited with iterations = " + Integer.toString(cnt));
		// On success the variable holds the number of one-second waits, for example "0" if nothing
		// was running at the start.
		if (processStatus == -1)
			proxy.setVariable("$WFPE_RESULT$", "ERROR");
		else
			proxy.setVariable("$WFPE_RESULT$", Integer.toString(cnt));
	}

	public void uninstall(UninstallerProxy proxy) throws InstallException {
		}
}
