/*
 * Wizard step that collects administrator connection data and checks it through the server's
 * install service. Only when the account reports admin rights does it publish the URL, the
 * credentials and the user list as shared wizard data for later pages.
 */
package com.obnodor.visionx.wizards.setup;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.Bean;

public class AdminUserPage extends NewDataSourcePage
{
  public AdminUserPage(Wizard pWizard) throws Exception
  {
    super(pWizard);
    
    setName("Administrator data");
    
    setNameVisible(false);
    setAdminCredentialsVisible(true);
    setCredentialsVisible(false);
  }
  
  public void checkConnection() throws Throwable 
  {
    // Clears the user list first, so a failed or rejected check leaves no stale list behind;
    // DemoApplicationPage treats a null list as "no list" and blocks moving forward.
    setWizardData("SETUP_USERLIST", null);
    
    AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();

    String[] columnValues = getDataRow().getValuesAsString(new String[] { "URL", "USERNAME_ADMIN", "PASSWORD_ADMIN"});   
    
    // The row's URL and admin credentials are passed in that order; the returned bean carries the
    // admin flag and the existing user names.
    Bean userBean = (Bean)adapter.call("install", "testConnection", new Object[] { columnValues[0], columnValues[1], columnValues[2], null, Boolean.FALSE });
    
    Boolean bAdmin = (Boolean)userBean.get("ISADMIN");
    
    if (!bAdmin)
    {
      throw new Exception("The user does not have Administrator privileges.");
    }
    
    setWizardData("SETUP_ADMIN_URL", columnValues[0]);
    setWizardData("SETUP_ADMIN_USERNAME", columnValues[1]);
    setWizardData("SETUP_ADMIN_PASSWORD", columnValues[2]);
    
    // Published last, only after the privilege check passed, so listeners see a list only for a
    // verified admin connection.
    setWizardData("SETUP_USERLIST", userBean.get("USERS"));
  }
}
