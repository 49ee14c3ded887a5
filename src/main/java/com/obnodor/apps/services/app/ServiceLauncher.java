/*
 * Web launcher used by ApplicationHandler to host an application without a browser. Besides naming
 * its environment, it answers an application's file request with the handle set through
 * setImportFile, so an import action receives the file sent with the web-service call. Errors
 * raised while the receiver handles the file are rethrown, except silent aborts, which are only
 * logged.
 */
package com.obnodor.apps.services.app;

import com.obnodor.apps.services.AbstractService;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import java.util.Hashtable;

import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.io.IFileHandle;
import jvx.rad.util.EventHandler;
import jvx.rad.util.SilentAbortException;

/**
 * Same as the {@link WebLauncher}, but provides custom exception handling.
 */
public class ServiceLauncher extends WebLauncher
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the constant for the environment (used for event tracking). */
    public static final String ENVIRONMENT_APPSERVICES = "APPSERVICES";
    
    /** the service (for logging). */
    private AbstractService service;
    
    /** the file to import. */
    private IFileHandle fhImport;
    
    //****************************************************************************************************
    //Initialization
    //****************************************************************************************************
    
    /**
     * The main constructor for <code>ServiceLauncher</code> for all child class of <code>ModuleLauncher</code>.
     *
     * @param pService the service
     * @param pMain The implementation class of ILauncher.
     * @param psName The path name of a properties file. ILauncher should get load this properties file.
     * @param phtSettings The hashtable object with additional key value properties. It overwrites the settings of properties file.
     * @param psAppFullSessionAttributeName Session attribute name of webstart application or full session name.
     */
    public ServiceLauncher(AbstractService pService, String pMain, String psName, 
                            Hashtable<String, String> phtSettings, 
                            Hashtable<String, String> psAppFullSessionAttributeName)
	{
        // All launch parameters go straight to WebLauncher; the service is kept only for DEBUG
        // logging of swallowed aborts.
        super(pMain, psName, phtSettings, psAppFullSessionAttributeName);        
	 
        service = pService;
	}

    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************

    /**
     * Gets the component name.
     *
     * @return Launcher name.
     */
    public String getComponentName()
    {
        return "Launcher";
    } //getComponentName

	/**
	 * Returns the environment name. The environment name is used for 
	 * tracking and statistic data. It characterises base on what
	 * environment, desktop, tablet, mobile phone or others, an application was started.
	 * 
	 * @return The environment name.
	 */
	public String getEnvironmentName()
	{
	    // Returns a fixed environment name, so tracking data from this launcher is told apart from
	    // other environments.
	    return ENVIRONMENT_APPSERVICES;
	} //getEnvironmentName
	
    /**
     * Passes the file to import to the given receiver.
     *
     * @param pFileHandleReceiver Interface for async receiving of a IFileHandle.
     * @param psExtension The extension used to associate a file handle with the application look and behavior.
     * @throws Throwable in cases of any errors or if no file to import is set
     */
	public void getFileHandle(IFileHandleReceiver pFileHandleReceiver, String psExtension) throws Throwable
    {
	    // Without a prior setImportFile call, every file request fails at once with a
	    // RuntimeException instead of delivering anything.
	    if (fhImport != null)
	    {
	        try
	        {
	            pFileHandleReceiver.receiveFileHandle(fhImport);
	        }
	        catch (Throwable th)
	        {
	            //silent aborts are ignored, all other errors are thrown
                Throwable wrapped = EventHandler.getWrappedExceptionAllowSilent(th);
                
                // The throwable is unwrapped first. A SilentAbortException found there is only
                // logged at DEBUG; anything else is rethrown as the unwrapped throwable, not the
                // original th.
                if (!(wrapped instanceof SilentAbortException))
                {
                    throw wrapped; 
                }
                else
                {
                    service.debug(th);
                }
	        }
	    }
	    else
	    {
	        throw new RuntimeException("No data available!");    
	    }
    } //getFileHandle
    
    /**
     * Sets the file to import.
     * 
     * @param pFileHandle the import file
     */
    /* package-private */ void setImportFile(IFileHandle pFileHandle)
    {
        // The handle is kept until replaced, so later file requests receive the same handle. It is
        // package-private, so only code in this package, such as ApplicationHandler.callImport,
        // sets it.
        fhImport = pFileHandle;
    } //setImportFile
	
} //ServiceLauncher
