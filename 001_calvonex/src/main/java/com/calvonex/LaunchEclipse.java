/*
 * Installer custom action that starts the program named by the ECLIPSE_LAUNCHER variable, using
 * LAUNCH_DIRECTORY as its working directory; uninstall does nothing.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

public class LaunchEclipse extends CustomCodeAction
{
    private static final String PROP_EXECUTABLE = "$ECLIPSE_LAUNCHER$";
    private static final String PROP_LAUNCH_DIRECTORY = "$LAUNCH_DIRECTORY$";

    public String getInstallStatusMessage()
    {
	return "Starting the Sourcery G++ IDE...";
    }

    public String getUninstallStatusMessage()
    {
	return "";
    }

    public void install (InstallerProxy ip) throws InstallException
    {
	String [] command = { ip.substitute (PROP_EXECUTABLE) };
	String directory = ip.substitute (PROP_LAUNCH_DIRECTORY);
	try
	{
	    // A null environment makes the child inherit the installer's environment. The process is
	    // not waited on, so installation continues while it runs.
	    Runtime.getRuntime().exec (command, null, new File (directory));
	}
	catch (IOException e)
	{
	    // A launch failure surfaces as NonfatalInstallException carrying the IOException's text.
	    throw new NonfatalInstallException (e.toString());
	}
    }

    public void uninstall (UninstallerProxy up) throws InstallException
    {
    }
}
