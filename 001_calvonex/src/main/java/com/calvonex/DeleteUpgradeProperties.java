/*
 * Installer custom action whose install step deletes the upgrade properties file through
 * EclipseUtils.removeUpgradeProperties. Once it has run, EclipseUtils.upgrading returns false, so
 * it has to run after any action, such as DeleteEclipse, that checks for an upgrade.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

// Removes the upgrade properties file left behind by
// a Sourcery G++ upgrade.

public class DeleteUpgradeProperties extends CustomCodeAction
{
    public String getInstallStatusMessage()
    {
	return "Finishing removal of previous Sourcery G++...";
    }

    public String getUninstallStatusMessage()
    {
	return "Finishing removal of previous Sourcery G++...";
    }

    public void install (InstallerProxy ip) throws InstallException
    {
	EclipseUtils.removeUpgradeProperties (ip);
    }

    public void uninstall (UninstallerProxy up) throws InstallException
    {
    }
}
