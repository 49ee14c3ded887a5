package com.obnodor.visionx.server.ant;

import com.obnodor.addons.ant.SecureSign;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.KeystoreStorage;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.IBean;

import org.apache.tools.ant.BuildException;

/**
 * The SecureSignApp Task signs a jar or war application with a local keystore configured for this application.
 */
public class AppSecureSign extends SecureSign
{

    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Creates a new instance of AppSecureSign.
	 */
	public AppSecureSign()
	{
	}
	
    //-----------------------------------------------------------------------------------------------------------------
    // Interface implementation
    //-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute()
	{
		// The application name is required to look up the keystore.
		if (StringUtil.isEmpty(appName))
		{
			throw new BuildException("Property 'appName' must be set!", getLocation());
		}

		// Without a default keystore the task does nothing and nothing is signed, with no error.
		IBean beanKeystore = KeystoreStorage.getDefaultKeystore(appName);
		
		if (beanKeystore != null)
		{
			// The alias, store password and keystore from the stored bean replace whatever the
			// build file configured.
			setAlias((String)beanKeystore.get("ALIAS"));
			setStorepass((String)beanKeystore.get("STOREPASS"));
			setKeystore((String)beanKeystore.get("KEYSTORE"));
			
			try
			{
				// The application title becomes the signing name. If the lookup fails, the raw
				// appName is used instead.
				ApplicationStorage appStorage = new ApplicationStorage();
				appStorage.open();
				IBean beanApp = appStorage.fetchBean(new Equals("ID", appName));
				appStorage.close();
				
				setApplicationName((String)beanApp.get("TITLE"));
			}
			catch (ModelException ex)
			{
				//Kein Name vorhanden. Obwohl alles vorhanden sein müsste!
				setApplicationName(appName);
			}

			//SignApp-Task aufrufen.
			super.execute();
		}
	}
	
    //-----------------------------------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------------------------------
	
	/** The name of application from which to read the keystore... */
	private String appName;

    //-----------------------------------------------------------------------------------------------------------------
    // Getter & Setter
    //-----------------------------------------------------------------------------------------------------------------
	
    /**
     * Set the name of the application from which to read the keystore....
     *
     * @param pAppName name of the application from which to read the keystore... 
     */
    public void setAppName(String pAppName) 
    {
    	appName = pAppName;
    }
	
}
