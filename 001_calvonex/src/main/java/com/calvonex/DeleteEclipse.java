/*
 * Installer custom action that, on install, removes the Eclipse tree under the user install
 * directory unless EclipseUtils.upgrading reports an upgrade in progress; uninstall does nothing.
 * install resolves the path with ip.substitute. deleteEclipse then removes only the named Eclipse
 * files and folders, using deleteDirectory to empty each folder depth first.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/** Deletes the bundled copy of Eclipse from the installation
 *  directory again, unless an upgrade is in progress.
 */
public class DeleteEclipse extends CustomCodeAction
{
    private static final String DESTINATION = "$USER_INSTALL_DIR$$/$eclipse";

    public String getInstallStatusMessage()
    {
	return "Cleaning up the Sourcery G++ IDE...";
    }

    public String getUninstallStatusMessage()
    {
	return "Cleaning up the Sourcery G++ IDE...";
    }

    private void deleteDirectory (File dir)
    {
	// Children go first because File.delete cannot remove a directory that still has entries.
	for (File f : dir.listFiles())
	{
	    if (f.isDirectory())
		deleteDirectory(f);
	    else
		f.delete();
	}
	dir.delete();
    }

    private void deleteEclipse (File dir)
    {
	// Entries with other names stay, so the final dir.delete() succeeds only when nothing else was
	// left; its false result is ignored.
	for (File f : dir.listFiles())
	{
	    if (f.getName().equals ("eclipse.ini"))
		f.delete();
	    else if (f.getName().equals ("artifacts.xml"))
		f.delete();
	    else if (f.getName().equals ("p2")
		     || f.getName().equals ("configuration"))
		deleteDirectory (f);
	    else if (f.getName().equals ("features")
		     || f.getName().equals ("plugins")
		     || f.getName().equals ("dropins"))
		deleteDirectory (f);
	}
	dir.delete();
    }

    public void install (InstallerProxy ip) throws InstallException
    {
	if (EclipseUtils.upgrading(ip))
	    return;
	File dir = new File(ip.substitute(DESTINATION));
	deleteEclipse(dir);
    }

    public void uninstall (UninstallerProxy up) throws InstallException
    {
    }
}
