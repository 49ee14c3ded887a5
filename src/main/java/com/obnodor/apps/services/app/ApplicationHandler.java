/*
 * Runs a ProjX application inside the service process and drives it step by step for one request.
 * The constructor builds the launcher from the application zone, an optional services.xml and
 * fixed client settings. login, openScreen, callImport and callSave then act on the launcher's
 * application, with the import file passed through the launcher. checkError turns an error
 * recorded in the application into an exception and closes the application, while destroy disposes
 * the launcher. All steps log through the owning service, so they share its trace id.
 */
package com.obnodor.apps.services.app;

import com.obnodor.apps.components.ValidationResult;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.services.AbstractService;
import com.obnodor.apps.services.MultiMessageException;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Reflective;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.IApplicationSetup;
import jvx.rad.io.FileHandle;
import jvx.rad.remote.SessionExpiredException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The application handler allows access to a {@link ProjX} application.
 */
public class ApplicationHandler
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the underlying service launcher. */
    private ServiceLauncher launcher;
    
    /** the service. */
    private AbstractService service;
    
    //****************************************************************************************************
    //Initialization
    //****************************************************************************************************
    
    /**
     * Creates a new instance of <code>ApplicationHandler</code>.    
     * 
     * @param pService the service
     * @param pAppName the application name
     * @throws Exception if the application can't be started
     */
    public ApplicationHandler(AbstractService pService, String pAppName) throws Exception
    {
        service = pService;
        
        service.info("Startup application: '", pAppName, "'");
        
        // Looks up the application's zone by name; services.xml in its directory may override the
        // main class and the configuration name passed to the launcher.
        ApplicationZone appZone = Configuration.getApplicationZone(pAppName);

        File                fiXML = new File(appZone.getDirectory(), "services.xml");
        String              sMain   = null;
        String              sConfig = null;
        
        // Without services.xml both values stay null: the main class then falls back to ProjX and
        // the launcher gets a null configuration name.
        if (fiXML.exists())
        {
            XmlNode config = new XmlWorker().read(fiXML);
            
            sMain   = config.getNodeValue("/services/main");
            sConfig = config.getNodeValue("/services/config");
        }
        
        // An empty /services/main node counts as missing too, so the launcher always gets a main
        // class. Whatever class is named, login, openScreen and checkError cast the application to
        // ProjX.
        if (StringUtil.isEmpty(sMain))
        {
            sMain = ProjX.class.getName();
        }        
        
        Hashtable<String, String> htSettings      = new Hashtable<String, String>(); 
         
        // The setup class is passed by name, not instantiated here; its apply turns off the login
        // thread on the ProjX client before login() is used.
        htSettings.put("Application.setup.classname", ApplicationSetup.class.getName());
        // DirectServerConnection is the connection class, keep-alive and timeout are switched off,
        // and autologin is off, so the only login is the explicit one in login().
        htSettings.put("Application.connectionClass", DirectServerConnection.class.getName());
        htSettings.put("Application.connection.alive", Boolean.FALSE.toString());
        htSettings.put("Application.connection.timeout", Boolean.FALSE.toString());
        // The login targets the same application name that selected the zone above.
        htSettings.put("Application.Login.application", pAppName);
        htSettings.put("Application.Login.autologin", "false");
        htSettings.put("Application.language", "en");
        htSettings.put("Application.authenticator", "");

        // The last argument is null; the launcher is created once per handler and every later
        // method works through it.
        launcher = new ServiceLauncher(service, sMain, sConfig, htSettings, null); 
    }
    
    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * Directly logins without touching UI threads.
     * 
     * @param pUserName the user name
     * @param pPassword the password
     * @return <code>true</code> if login succeeded, <code>false</code> otherwise
     */
    public boolean login(String pUserName, String pPassword)
    {
        service.info("Login User: '", pUserName, "'");
        
        // The cast requires the configured main class to produce a ProjX application.
        ProjX app = (ProjX)launcher.getApplication();
        
        // no one sees the login of the service: a failed login is the error that checkError reports
        app.setLoginVisible(false);
        app.loginImmediate(pUserName, pPassword);
        
        // Success is judged only by isConnected after the call; false tells the caller to skip the
        // screen steps.
        if (!app.isConnected())
        {
            service.info("Authentication failed!");
            return false;
        }
        
        return true;
    } //login
    
    /**
     * Opens the given screen name.
     * 
     * @param pScreenName the screen name
     * @return the work screen, <code>null</code> otherwise
     * @throws Throwable if screen can't be found or error during opening of screen or in @open method
     */
    public IWorkScreen openScreen(String pScreenName) throws Throwable
    {
        service.info("Open screen: '", pScreenName, "'");
        
        ProjX           app  = (ProjX)launcher.getApplication();
        // The returned work screen is what callImport and callSave later receive as pClass.
        return app.openWorkScreen(pScreenName, true);
    } //openScreen

    /**
     * Calls the import method with the given file.
     * 
     * @param pClass the work screen
     * @param pImportMethod the import method name
     * @param pFileName the file name
     * @param pFileStream the file contents
     * @throws Throwable if there was an error
     */
    public void callImport(IWorkScreen pClass, String pImportMethod, String pFileName, InputStream pFileStream) throws Throwable
    {
        service.info("Call import action: '", pImportMethod, "' with file '" + pFileName + "'");
        
        // The file is set on the launcher before the action runs, so a file request the action
        // makes through ServiceLauncher.getFileHandle receives this handle.
        launcher.setImportFile(new FileHandle(pFileName, pFileStream));
        
        try
        {
            // First tries the action-listener signature with one event parameter, passing null as
            // the event; the cast to UIActionEvent selects that parameter type.
            Reflective.call(pClass, pImportMethod, (UIActionEvent)null);
        }
        catch (NoSuchMethodException nsme)
        {
            // Only when no such method exists does it fall back to a no-argument method of the
            // same name; a NoSuchMethodException from here propagates to the caller.
            Reflective.call(pClass, pImportMethod, new Object[] {});
        }
    } //callImport
    
    /**
     * Calls the save method.
     * 
     * @param pClass the work screen
     * @param pSaveMethod the save method name
     * @throws Throwable if there was an error
     */
    public void callSave(IWorkScreen pClass, String pSaveMethod) throws Throwable
    {
        service.info("Call save action: '", pSaveMethod, "'");
        
        try
        {
            Reflective.call(pClass, pSaveMethod, (UIActionEvent)null);
        }
        catch (NoSuchMethodException nsme)
        {
            Reflective.call(pClass, pSaveMethod, new Object[] {});
        }

        // Runs after the save returns, so validation messages shown on the screen become an
        // exception even when the save method itself did not throw.
        checkValidationResults(pClass, pSaveMethod);
    } //callSave
        
    /**
     * Properly destroy the application.
     */
    public void destroy()
    {
        service.info("Destroy application");
        
        try
        {
            launcher.dispose();
        }
        catch (Throwable th)
        {
            // Failures while disposing are logged at DEBUG and swallowed, so destroy never throws
            // from a finally block and cannot replace an earlier outcome.
            service.debug(th);
        }        
    } //destroy

    /**
     * Checks if errors occurred and throws an exception.
     * 
     * @throws Exception if errors occurred
     */
    public void checkError() throws Exception
    {
        ProjX app = (ProjX)launcher.getApplication();
                
        com.obnodor.rad.application.Error error = app.getError();
        
        // If no error is recorded, nothing is thrown and the application is left open.
        if (error != null)
        {
            try
            {
                Throwable[] th = error.getErrors();
                
                // An error whose array is empty is still treated as a failure, with a generic
                // message.
                if (th.length > 0)
                {
                    String sMessage = error.getMessage();
                    
                    // The top-level message is lower-cased and matched against the pattern first;
                    // the individual throwables are checked only if it does not match.
                    boolean bSessionExpired = sMessage != null && StringUtil.like(sMessage.toLowerCase(), "session expired '*'");
                    
                    if (!bSessionExpired)
                    {
                        // The loop stops at the first throwable that is a SessionExpiredException
                        // or whose lower-cased message matches the same pattern.
                        for (int i = 0; i < th.length && !bSessionExpired; i++)
                        {
                            if (   th[i] instanceof SessionExpiredException
                                || (th[i].getMessage() != null && StringUtil.like(th[i].getMessage().toLowerCase(), "session expired '*'")))
                            {
                                bSessionExpired = true;
                            }
                        }
                    }
                    
                    if (bSessionExpired)
                    {
                        throw new SessionExpiredException("Session expired!");
                    }
                    
                    // Otherwise the translated top-level message becomes the text, and only the
                    // first throwable, prepared by the security manager, becomes the cause.
                    throw new Exception(error.translate(sMessage), AbstractSecurityManager.prepareException(th[0], true));
                }
                else
                {
                    throw new Exception("Invalid application state!");
                }
            }
            finally
            {
                // The application is closed with the error in every branch, including when one of
                // the exceptions above is thrown.
                app.close(error);
            }
        }
    } //checkError
    
    /**
     * Checks all panels for <code>ValidationResults</code>.
     * 
     * @param pClass the work screen
     * @param pSaveMethod the save method
     * @throws Exception if validation failed
     */
    public void checkValidationResults(IWorkScreen pClass, String pSaveMethod) throws Exception
    {
        // Collects ValidationResult components from the screen's whole component tree, so the
        // screen must be an IContainer. Every result with a message array adds all its messages,
        // in traversal order, to one MultiMessageException.
        List<ValidationResult> liValidationResult = new ArrayUtil<ValidationResult>();
        
        searchValidationResults((IContainer)pClass, liValidationResult);
        
        MultiMessageException mmex = null;
        
        boolean bValidation = false;

        for (ValidationResult valResult : liValidationResult)
        {
            String sMessage[] = valResult.getMessages();
            
            // A null array means the component has nothing to report. A non-null but empty array
            // still fails the check and throws an exception that has no messages.
            if (sMessage != null)
            {
                bValidation = true;
                
                if (mmex == null)
                {
                    mmex = new MultiMessageException();
                }
                
                for (String sMsg : sMessage)
                {
                    mmex.addMessage(sMsg);
                }
            }
        }
        
        if (bValidation)
        {
            if (mmex != null)
            {
                throw mmex;
            }
            else
            {
                throw new Exception("Validation failed!");
            }
        }
    } //checkValidationResults
    
    //****************************************************************************************************
    //Private methods
    //****************************************************************************************************
    
    /**
     * Search all {@link ValidationResult}s and adds them to the given list. 
     * 
     * @param pContainer the container
     * @param pList the list
     */
    private void searchValidationResults(IContainer pContainer, List<ValidationResult> pList)
    {
        // Depth-first walk: a child container is fully searched before its later siblings. A
        // component that is a container is only descended into, never added itself, even if it is
        // also a ValidationResult.
        int iCount = pContainer.getComponentCount();
        
        for (int i = 0; i < iCount; i++)
        {
            IComponent cmp = pContainer.getComponent(i);
            
            if (cmp instanceof IContainer)
            {
                searchValidationResults((IContainer)cmp, pList);
            }
            else if (cmp instanceof ValidationResult)
            {
                pList.add((ValidationResult)cmp);
            }
        }
    } //searchValidationResults
    
    //****************************************************************************************************
    //Inner classes
    //****************************************************************************************************
    
    /**
     * The <code>ApplicationHandler.ApplicationSetup</code> allows to make some changes
     * in the client.
     */
    public static final class ApplicationSetup implements IApplicationSetup
    {
        /**
         * Constructor for <code>ApplicationSetup</code>.
         * IApplicationSetup must have a constructor without arguments.
         */
        public ApplicationSetup()
        {
        }

        /**
         * Gets called with the generated client object.
         * 
         * @param pInterface The client object.
         */
        public void apply(IApplication pInterface)
        { 
            // Any other IApplication type is left unchanged.
            if (pInterface instanceof ProjX)
            {
                //login directly, without a separate login thread
                ((ProjX)pInterface).setUseLoginThread(false);
            }
        }
    } //ApplicationSetup
    
} //ApplicationHandler
