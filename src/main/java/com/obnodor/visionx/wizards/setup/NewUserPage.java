package com.obnodor.visionx.wizards.setup;

import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.Bean;

/**
 * New User Page.
 *
 */
public class NewUserPage extends NewDataSourcePage
{
	/**
	 * Create new User Page.
	 * 
	 * @param pwizard {@link Wizard}
	 * @throws Exception if initialisation fails
	 */
	public NewUserPage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		
		setName("User data");
		setNameVisible(false);
		setAdminCredentialsVisible(true);
	}
	
	/**
	 * Try to login with credentials specified in fields of this wizard page. 
	 * Throw exception if it is not possible or the user is no administrator. 
	 */
	@Override
	public void checkConnection() throws Throwable
	{
		// The user list is cleared first so that a failed check never leaves the list from an
		// earlier successful check behind.
		setWizardData("SETUP_USERLIST", null);
		
		AbstractVisionX visionx = getWizardManager().getVisionX();
		
		AbstractConnection conn = visionx.getConnection();
		
		String[] credentials = getDataRow().getValuesAsString(new String[]{"URL", "USERNAME_ADMIN", "PASSWORD_ADMIN", "USERNAME"});
		
		// The last argument is passed as false here, while processConfigureVisionX passes true to
		// createVisionX.
		Bean result = (Bean)conn.call("install", "testConnection", new Object[]{credentials[0], credentials[1],
				                                                              credentials[2], credentials[3],
				                                                              false});
		
		// Unboxing throws a NullPointerException if the result carries no ISADMIN value.
		if (!((Boolean)result.get("ISADMIN")).booleanValue())
		{
			throw new Exception("The user does not have Administrator privileges.");
		}

		// The admin credentials are stored only after the privilege check has passed, so later
		// pages never see credentials of a non-admin.
		setWizardData("SETUP_ADMIN_URL", credentials[0]);
		setWizardData("SETUP_ADMIN_USERNAME", credentials[1]);
		setWizardData("SETUP_ADMIN_PASSWORD", credentials[2]);
		
		setWizardData("SETUP_USERLIST", result.get("USERS"));
	}
	
	/**
	 * Proceed following steps of wizard page: Creating VisionX definition files.
	 */
	public void processConfigureVisionX() throws Throwable
	{
		AbstractVisionX visionx = getWizardManager().getVisionX();
		
		AbstractConnection conn = visionx.getConnection();
		
		String[] credentials = getDataRow().getValuesAsString(new String[]{"URL", "USERNAME_ADMIN", "PASSWORD_ADMIN", "USERNAME", "PASSWORD"});
		
		// The fourth argument is null; the user name and password follow it as the fifth and sixth
		// arguments.
		conn.call("install", "createVisionX", new Object[]{credentials[0], credentials[1], credentials[2],
				                                                    null, credentials[3], credentials[4], true});
	}

}  //NewUserPage
