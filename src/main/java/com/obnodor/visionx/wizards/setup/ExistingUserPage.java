/*
 * Wizard step that tests the entered user against the server's install service and adapts the page
 * sequence. If the user lacks admin rights, an AdminUserPage is created once and inserted right
 * after this page. Otherwise this user's own connection data is stored as the admin data.
 * processConfigureVisionX then calls createVisionX with admin credentials from the inserted page
 * when it is present, or from this page's values otherwise.
 */
package com.obnodor.visionx.wizards.setup;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.Bean;

public class ExistingUserPage extends NewDataSourcePage
{
 /**
  * Created on the first non-admin result and reused afterwards, so values typed into it persist
  * across repeated checks.
  */
 private AdminUserPage adminUserPage;
 
 public ExistingUserPage(Wizard pWizard) throws Exception
 {
   super(pWizard);
   
   setName("User data");
   
   setNameVisible(false);
 }
 
 public void checkConnection() throws Throwable 
 {
   // Cleared at the start of every check, so only a successful check leaves a user list in the
   // wizard data.
   setWizardData("SETUP_USERLIST", null);
   
   try
   {
     AbstractConnection connection = (AbstractConnection)getWizardManager().getVisionX().getConnection();
     
     String[] columnValues = getDataRow().getValuesAsString(new String[] { "URL", "USERNAME", "PASSWORD"});
     
     Bean userBean = (Bean)connection.call("install", "testConnection", new Object[] { columnValues[0], columnValues[1], columnValues[2], null, Boolean.TRUE });

     boolean isAdmin = (Boolean)userBean.get("ISADMIN");
     
     Wizard wizard = getWizard();
     
     // Removing before deciding keeps a re-check from inserting the page twice, and drops it when
     // the user now has admin rights.
     wizard.removeWizardPage(adminUserPage);
     
     if (!isAdmin)
     {
       if (adminUserPage == null)
       {
         adminUserPage = new AdminUserPage(wizard);
         adminUserPage.initDataSource();
       }
       
       // Placed directly after this page, so the admin credentials are asked for next.
       wizard.addWizardPage(wizard.indexOfPage(this) + 1, adminUserPage);
     }
     else
     {
       setWizardData("SETUP_ADMIN_URL", columnValues[0]);
       setWizardData("SETUP_ADMIN_USERNAME", columnValues[1]);
       setWizardData("SETUP_ADMIN_PASSWORD", columnValues[2]);
     }
     
     setWizardData("SETUP_USERLIST", userBean.get("USERS"));
   }
   catch (Throwable th)
   {
     // On any failure the admin page is taken out again before rethrowing, so no stale step stays
     // in the sequence.
     getWizard().removeWizardPage(adminUserPage);
     
     throw th;
   }
 }
 
 public void processConfigureVisionX() throws Throwable
 {
   AbstractConnection adapter = (AbstractConnection)getWizardManager().getVisionX().getConnection();
   
   String[] columnValues = getDataRow().getValuesAsString(new String[] { "URL", "USERNAME", "PASSWORD" });
   
   // A non-negative index means the admin page is currently part of the wizard, so its credentials
   // serve as the admin connection.
   if (getWizard().indexOfPage(adminUserPage) >= 0)
   {
     String[] adminColumnValues = adminUserPage.getDataRow().getValuesAsString(new String[] { "URL", "USERNAME_ADMIN", "PASSWORD_ADMIN" });
     
     adapter.call("install", "createVisionX", new Object[] { 
         adminColumnValues[0], 
         adminColumnValues[1], 
         adminColumnValues[2], 
         columnValues[0], 
         columnValues[1], 
         columnValues[2], 
         Boolean.FALSE });
   }
   else
   {
     adapter.call("install", "createVisionX", new Object[] { 
         columnValues[0], 
         columnValues[1], 
         columnValues[2], 
         columnValues[0], 
         columnValues[1], 
         columnValues[2], 
         Boolean.FALSE });
   }
 }
}
