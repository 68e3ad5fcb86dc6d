/*
 * Aborts the running installation whenever this action is reached: install asks the installer
 * proxy to stop with exit code 1, the status text shown meanwhile reads as exiting, and uninstall
 * does nothing and shows no message.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

//==============================================================================
public class ExitInstaller
  extends CustomCodeAction
{
//==============================================================================

//------------------------------------------------------------------------------
  public String getInstallStatusMessage()
    {
    return "Exiting installer...";
    }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public String getUninstallStatusMessage()
    {
    // An empty message, since uninstall performs no work to report.
    return "";
    }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  public void install(InstallerProxy ip)
       throws InstallException
    {
    // Ends the whole installation at this point, not just this action, and passes 1 as the abort
    // code. Any actions placed after this one do not run.
    ip.abortInstallation(1);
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
