/*
 * Routes POST requests that carry JSON to command classes, which are registered under URL keys
 * while the resource is initialised and cannot change afterwards. doInit fills the
 * URL-to-class-name table and loads ICommandManager instances, some found by ServiceLoader and one
 * optionally named by the application. process resolves the COMMAND attribute and deserialises an
 * ApplicationRequest. It then locks on the client's launcher, builds the command by reflection,
 * lets the managers wrap it and drives it through updateUI and addResponse with the subclass hooks
 * around each step. Errors become response objects, the launcher is cleaned up, and the response
 * list is returned as a JSON representation.
 */
package com.obnodor.rad.server.http.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.control.BadClient;
import com.obnodor.rad.server.http.rest.bean.response.api.control.Restart;
import com.obnodor.rad.server.http.rest.bean.response.api.message.SessionExpired;
import com.obnodor.rad.server.http.rest.event.ICommandManager;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.LauncherParameterAnalyzer;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.debug.ApplicationStatus;
import com.obnodor.rad.ui.web.impl.WebContext;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceLoaderContext;
import com.obnodor.util.type.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import jvx.rad.model.ModelException;
import jvx.rad.remote.SessionExpiredException;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.SilentAbortException;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * The {@link AbstractCommandRouter} provides methods to handle and process JSON request.
 */
public abstract class AbstractCommandRouter extends ApplicationResource
{
	
	/** the name of the attribute to save the router class name */
	private static final String OBJECT_CLASSNAME = "#CommandRouter#className";

	/** request parameter name */
	public static final String PARAM_COMMAND = "COMMAND";
	
	/** the list of available commands */
	private Hashtable<String, String> htCommands = new Hashtable<String, String>();

	/** the command manager list */
	private List<ICommandManager> liManager = null;
	
	/** whether commands can be added or removed */
	private boolean bInitializing;
	
	/**
	 * Initializes the commands.
	 */
	protected abstract void initCommands();
	
	/**
	 * Is called before the {@link AbstractCommand#addResponse(List)} is called.
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the {@link AbstractCommand#addResponse(List)} should not be called
	 */
	protected abstract void beforeAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable;
	
	/**
	 * Is called after the {@link AbstractCommand#addResponse(List)} is finished.
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the processing failed
	 */
	protected abstract void afterAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable;
	
	/**
	 * Is called in the finally block. 
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the processing failed
	 */
	protected abstract void afterResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable;
	
	/**
	 * Is called after the command was destroyed and before the response is sent to the client.  
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the processing failed
	 */
	protected abstract void optimizeResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable;


    //****************************************************************
    // Subclass definition
    //****************************************************************
	
	/**
	 * The {@link FactoryJacksonRepresentation} is a {@link JacksonRepresentation} with the
	 * ability to set a {@link WebContext} to each thread that writes the result.
	 */
	static final class FactoryJacksonRepresentation extends JacksonRepresentation<List<ApplicationResponse>> 
	{
		
		/** the launcher for the context */
		private MobileLauncher launcher;

		/**
		 * Creates a new instance of {@link FactoryJacksonRepresentation}.
		 * @param pLauncher the {@link MobileLauncher} for passing the {@link WebContext} to other threads
		 * @param pObject the object
		 */
		private FactoryJacksonRepresentation(MobileLauncher pLauncher, List<ApplicationResponse> pObject) 
		{
			super(pObject);
			// The launcher may be null; write then skips notifyBeforeUI but still calls the static
			// WebLauncher.notifyAfterUI.
			launcher = pLauncher;
		}
		
		/**
         * {@inheritDoc}
         */
		@Override
        public void write(OutputStream pStream) throws IOException
        {
		    // The writing thread gets its own WebContext for the time serialisation runs, and the
		    // outer finally releases it even when the write fails.
		    WebContext ctxtweb = new WebContext();
		    try
		    {
		        if (launcher != null)
		        {
        		    launcher.notifyBeforeUI();
		        }

		        try
		        {
		            super.write(pStream);
		        }
		        finally
		        {
                    // Runs whether super.write succeeds or throws, so the after-UI notification
                    // always follows a write attempt.
                    WebLauncher.notifyAfterUI();
		        }
		    }
		    finally
		    {
    		    ctxtweb.release();
		    }
        }
	}
	

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void doInit()
    {
        // Base initialisation runs first, and the steps below read the application and its
        // configuration through the inherited accessors.
        super.doInit();
        
        // addCommand and removeCommand only accept changes while this flag is true. The finally
        // resets it even when a hook throws, so the table is frozen afterwards in every case.
        bInitializing = true;
        
        try
        {
            notifyBeforeInit();
            
            // Subclass commands are registered before configured ones. Because the Hashtable put
            // overwrites, a configured entry with the same URL replaces the subclass entry.
            initCommands();
            
            initConfiguredCommands();

            // check if configuration is available
            if (Boolean.parseBoolean(getConfig("service.appstatus.enabled", "false")))
            {
                // parseBoolean enables this only for the text "true" in any case; the default
                // "false" leaves the command out. It is added last, so it replaces any earlier
                // mapping for "applicationStatus".
                addCommand("applicationStatus", ApplicationStatus.class);
            }
            
            // check if not already done by an overriding method
            if (liManager == null)
            {
                // The thread class loader, when there is one, is used both for ServiceLoader
                // discovery and for loading the configured manager class, so both see the same
                // classes.
                ClassLoader loader = ResourceUtil.getThreadClassLoader();
                
                try
                {
                    Iterator<ICommandManager> iter;
                    
                    if (loader == null)
                    {
                        iter = ServiceLoader.load(ICommandManager.class).iterator();
                    }
                    else
                    {
                        iter = ServiceLoader.load(ICommandManager.class, loader).iterator();
                    }
                    
                    ICommandManager cmng;
                    // Holds the class names already taken, so a provider class found more than
                    // once yields only one instance. For example, two discovered entries of the
                    // same class keep only the first.
                    Set<String> set = new HashSet<String>();
                    
                    while (iter.hasNext())
                    {
                        cmng = iter.next();
                        if (!set.contains(cmng.getClass().getName()))
                        {
                            if (liManager == null)
                            {
                                // The list is created lazily and stays null when no manager is
                                // found, and later code checks for null to skip every manager
                                // loop.
                                liManager = new ArrayUtil<ICommandManager>();
                            }
                            liManager.add(cmng);
                            
                            set.add(cmng.getClass().getName());
                        }
                    }
                }
                catch (Throwable th)
                {
                    // A discovery failure is only logged at debug level; managers added before the
                    // failure stay in the list and initialisation goes on.
                    debug("Loading command manager with ServiceLoader failed!", th);
                }
                
                // The application may name one more manager class. Unlike the discovered ones, it
                // is not checked against the name set before being added.
                String sManager = getApplication().getCommandManager();

                if (sManager != null)
                {
                    try
                    {
                        Class<?> clazz;

                        if (loader == null)
                        {
                            clazz = Class.forName(sManager);
                        }
                        else
                        {
                            // The class is loaded without initialisation here; it is initialised
                            // when the constructor below runs.
                            clazz = Class.forName(sManager, false, loader);
                        }

                        // Needs a no-argument constructor; any failure, including a failed cast,
                        // is only logged at debug level and the manager is left out.
                        ICommandManager cmng = (ICommandManager) clazz.getDeclaredConstructor().newInstance();

                        if (liManager == null)
                        {
                            liManager = new ArrayUtil<ICommandManager>();
                        }
                        liManager.add(cmng);
                    }
                    catch (Throwable th)
                    {
                        debug("Loading command manager failed!", th);
                    }
                }
                
                if (liManager != null)
                {
                    int cnt = liManager.size();
                    for (int i = 0; i < cnt; i++)
                    {
                        // Each manager gets init(this) exactly once per router initialisation, in
                        // list order: discovered managers first, then the configured one.
                        liManager.get(i).init(this);
                    }
                }
            }
            
            // Only reached when every step above returned normally; a throwing hook or command
            // registration skips it.
            notifyAfterInit();
        }
        finally
        {
            bInitializing = false;
        }
    }
	
	//****************************************************************
	// Request handling
	//****************************************************************
    
    /**
     * Processing of the request. Depending on which URL the {@link AbstractCommand} is mapped to.
     * @param pRequest
     *            the {@link Representation} request for a {@link AbstractCommand}
     * @return JSON string as {@link Representation}
     */
    @Post
    public Representation process(Representation pRequest)
    {
        // provide web context for all web accesses, must be released after processing
        WebContext ctxtweb = new WebContext();
        // The outer try logs and rethrows RuntimeExceptions, and its finally releases the
        // WebContext on every return path, the early null returns included.
        try
        {
            // Logged at info level for each request, before any validation.
            info("COMMAND-URL: ", getRequest().getResourceRef());
            
            // request parameter stands as '/commit'
            ConcurrentMap<String, Object> cmpAttrib = getRequest().getAttributes();
            
            //****************************************************************
            // Collect command
            //****************************************************************
            String sCommand = (String) cmpAttrib.get(PARAM_COMMAND);
            // A missing COMMAND attribute gives status 400 with no body.
            if (sCommand == null)
            {
                error("Undefined command: ", getRequest().getResourceRef());
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                return null;
            }
            
            // get class name of requested command
            String sClassName = getCommand(sCommand);
            // A URL key that was never registered gives status 400 with no body.
            if (sClassName == null)
            {
                error("Undefined command: ", getRequest().getResourceRef());
                setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                return null;
            }
            
            // Stays null unless debug logging is on. In that case the body is read once into bytes
            // so it can be logged and then deserialised from the same bytes.
            byte[] byRequest = null;
            
            if (isLogEnabled(ILogger.LogLevel.DEBUG))
            {
                try
                {
                    if (pRequest.getCharacterSet() == null)
                    {
                        // Defaults the character set to UTF-8 only when the representation
                        // declares none.
                        pRequest.setCharacterSet(CharacterSet.UTF_8);
                    }
                    byRequest = FileUtil.getContent(pRequest.getStream());
                    // Password values are masked before the body reaches the log.
                    debug("REQUEST:\n", hidePassword(prettyJson(new String(byRequest))));
                }
                catch (Throwable th)
                {
                    // A read or logging failure is only logged. If reading failed, byRequest stays
                    // null, and the branch below deserialises from the representation instead.
                    error(th);
                }
            }
            
            //****************************************************************
            // Collect request
            //****************************************************************
            ApplicationRequest request;
            
            // try to deserialize JSON into ApplicationRequest
            try
            {
                // Taken so the deserialisation time can be logged at debug level.
                long lNow = System.currentTimeMillis();
    
                if (byRequest == null)
                {
                    request = JSONUtil.getObject(pRequest, ApplicationRequest.class);
                }
                else
                {
                    request = JSONUtil.getObject(byRequest, ApplicationRequest.class);
                }
    
                if (isLogEnabled(ILogger.LogLevel.DEBUG))
                {
                    debug("JSON deserialization time: ", System.currentTimeMillis() - lNow, "ms");
                }
                
                // A null result from deserialisation is treated as a bad request.
                if (request == null)
                {
                    error("Requested object is not available! - ", getRequest().getResourceRef());
                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                    return null;
                }
            }
            catch (IOException e)
            {
                // An IOException while deserialising gives status 500. Runtime exceptions reach
                // the outer catch and are rethrown.
                error(e, getRequest().getResourceRef());
                setStatus(Status.SERVER_ERROR_INTERNAL);
                return null;
            }
            
            // Filled only in debug mode, just before the launcher cleanup, and logged after the
            // response has been serialised.
            WebLauncher.ChangedComponents changedComponents = null;
            
          //****************************************************************
            // Creating execution context
            //****************************************************************
            MobileContext ctxtmobile = new MobileContext(this, request);
            
            // The finally releases the MobileContext on every exit from here, normal or
            // exceptional.
            try
            {
                try
                {
                    // When the client is not a valid application, client properties are simply
                    // left unset.
                    ctxtmobile.setClientProperties(getClientProperties(request.getClientId()));
                }
                catch (InvalidApplicationException ex)
                {
                    // ignore
                }
                
                //****************************************************************
                // Start up command
                //****************************************************************
                List<ApplicationResponse> liResponse = new ArrayUtil<ApplicationResponse>();
                // The same list is shared with the MobileContext, so code reached through the
                // context can add responses that end up in this reply.
                ctxtmobile.setResponseQueue(liResponse);
                
                ApplicationContainer cont = null;
                Object    oClientId = null;
                MobileLauncher launcher = null;
                AbstractCommand  cmd = null;
                
                // The lock object is the existing launcher when the client ID resolves to a
                // container, so concurrent requests of one client run one after another. For
                // example, two requests with the same ID lock the same launcher, while a request
                // without an ID locks a new private object and runs unsynchronised.
                Object sync = null;
                
                oClientId = request.getClientId();
                
                if (oClientId != null)
                {
                    try
                    {
                        cont = getContainer(oClientId);
                        
                        if (cont != null)
                        {
                            sync = cont.getLauncher();
                        }
                    }
                    catch (Throwable th)
                    {
                        // ignored
                    }
                }
                
                // A failed lookup or a missing client ID leaves sync null, and a new object is
                // used, so no other request shares this lock.
                if (sync == null)
                {
                    sync = new Object();
                }
                
                synchronized (sync)
                {
                    // Read by the finally below: cleanup and beforeCleanup run only when the
                    // command reported isUpdateUI. When a failure comes before that, the flag
                    // stays false.
                    boolean bUpdateUICmd = false;
                    
                    try
                    {
                        // Released in the finally below on every path, early returns included; it
                        // stays null when the request is rejected before creation.
                        ResourceLoaderContext ctxtLoader = null;
                        
                        try
                        {
                            //****************************************************************
                            // Get launcher
                            //****************************************************************
                            if (oClientId != null)
                            {
                                // Looked up again inside the lock, so a container removed while
                                // this request waited for the lock is detected here.
                                cont = getContainer(oClientId);
                                if (cont == null)
                                {
                                    error("No launcher available! ", "ID = ", oClientId, " - ", getRequest().getResourceRef());
                                    // Client IDs shorter than 32 characters get status 400. Longer
                                    // ones get a SessionExpired response body. For example, a
                                    // 10-character ID gives 400, while a 40-character ID gives a
                                    // JSON list holding one SessionExpired. In both cases the
                                    // finally blocks below still run, with launcher null and the
                                    // UI flag false.
                                    if (oClientId.toString().length() < 32)
                                    {
                                        setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                        return null;
                                    }
                                    else
                                    {
                                        liResponse.add(new SessionExpired());
                                        
                                        // Sent as a plain JacksonRepresentation that is built
                                        // directly from the list.
                                        Representation rep = new JacksonRepresentation<List<ApplicationResponse>>(liResponse);
                                        rep.setMediaType(MediaType.APPLICATION_JSON);
                                        if (isLogEnabled(ILogger.LogLevel.DEBUG))
                                        {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            rep.write(baos);
                                            debug("RESPONSE:\n", prettyJson(new String(baos.toByteArray())));
                                        }
                                        return rep;
                                    }
                                }
                                
                                launcher = cont.getLauncher();
                                
                                // A disposed launcher gives status 410 Gone.
                                if (launcher.isDisposed())
                                {
                                    setStatus(Status.CLIENT_ERROR_GONE);
                                    return null;
                                }
                                
                                // The router class name is stored on the launcher when a session
                                // starts without a client ID (see the putObject call further
                                // down). An ID whose launcher carries no name or another router's
                                // class name is refused with 400.
                                String sRouterClassName = (String)launcher.getObject(OBJECT_CLASSNAME);
                                
                                // if client ID is from different router, an attack is assumed
                                if (sRouterClassName == null || !sRouterClassName.equals(getClass().getName()))
                                {
                                    setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                    return null;
                                }
                                
                                // Binds the web context to this launcher before any command code
                                // runs.
                                configure(ctxtweb, launcher);
                                
                                ctxtLoader = createResourceLoaderContext(launcher);
                                
                                // The router hook runs first, then the launcher's own before-UI
                                // notification, which is paired with the static
                                // WebLauncher.notifyAfterUI in the finally.
                                notifyBeforeUI(request, launcher);
                                launcher.notifyBeforeUI();
                            }
                            else
                            {
                                // No launcher exists yet, so the loader context and the hook both
                                // get null.
                                ctxtLoader = createResourceLoaderContext(null);
                                
                                notifyBeforeUI(request, null);
                            }
                            
                            //****************************************************************
                            // Execute command
                            //****************************************************************
                            ClassLoader loader = ResourceUtil.getThreadClassLoader();
                            
                            Class<?> clsCmd;
                            
                            if (loader == null)
                            {
                                clsCmd = Class.forName(sClassName);
                            }
                            else
                            {
                                clsCmd = Class.forName(sClassName, false, loader);
                            }
                            
                            // Each command class needs a public constructor taking the router and
                            // the request. A missing constructor or a failing constructor is
                            // caught by the outer catch; constructor exceptions arrive wrapped in
                            // InvocationTargetException.
                            Constructor<?> consCmd = clsCmd.getConstructor(new Class[] {AbstractCommandRouter.class, ApplicationRequest.class});
                            
                            cmd = (AbstractCommand)consCmd.newInstance(new Object[] {this, request});
                            // The managers form a chain in which each init receives the previous
                            // result. The chain stops when one returns null, and the result is
                            // used only if the whole chain ran. For example, if manager 0 returns
                            // a wrapper W and manager 1 returns null, the original command is kept
                            // and W is dropped.
                            if (liManager != null)
                            {
                                AbstractCommand cmdInit = cmd;
                                int i = 0;
                                
                                int cnt = liManager.size();
                                
                                while (i < cnt && cmdInit != null)
                                {
                                    cmdInit = liManager.get(i).init(cmdInit);
                                    i++;
                                }
                                
                                if (cmdInit != null)
                                {
                                    cmd = cmdInit;
                                }
                            }
                            
                            // Measures from init through destroy, for the debug log in the
                            // finally.
                            long lNow = System.currentTimeMillis();
                            
                            // Called before the try, so when init throws, destroy in the finally
                            // below is not called.
                            cmd.init();

                            try
                            {
                                // Makes the final, possibly wrapped, command reachable through the
                                // MobileContext.
                                ctxtmobile.setCommand(cmd);
                                
                                // This flag decides whether the UI update, the response hooks,
                                // optimizeResponse and the launcher cleanup run. When it is false,
                                // only the two add-response notifications fire.
                                bUpdateUICmd = cmd.isUpdateUI();
                                
                                if (bUpdateUICmd)
                                {
                                    notifyBeforeUpdateUI(request, cmd);

                                    try
                                    {
                                        // A SilentAbortException goes to handleException, which
                                        // adds its error view. A ModelException is shown through
                                        // ExceptionHandler and logged. In both cases processing
                                        // continues to the status check.
                                        updateUI(launcher, cmd, liResponse);
                                    }
                                    catch (SilentAbortException se)
                                    {
                                        // means work is finished
                                        handleException(launcher, se, liResponse);
                                        debug(getRequest().getResourceRef(), se);
                                    }
                                    catch (ModelException me)
                                    {
                                        ExceptionHandler.show(me);
                                        error(getRequest().getResourceRef(), me);
                                    }
                                    
                                    // Any code that set a non-OK status during the update ends the
                                    // request with no body, after the finally blocks destroy the
                                    // command and release the contexts.
                                    if (!getStatus().equals(Status.SUCCESS_OK))
                                    {
                                        return null;
                                    }

                                    // this ensures that a context is available in the following methods independent of updateUI().
                                    configure(ctxtweb, launcher);   
                                }
                                
                                //****************************************************************
                                // Check for consistency of request
                                //****************************************************************
                                if (oClientId != null)
                                {
                                    // A request that arrived with a client ID must still carry the
                                    // same ID after the command ran; otherwise it gets status 400.
                                    if (!oClientId.equals(request.getClientId()))
                                    {
                                        error("Client ID changed! - ", getRequest().getResourceRef());
                                        setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                        return null;
                                    }
                                    
                                    // Checked again because the launcher may have been disposed
                                    // while the command ran; it then gives status 410.
                                    if (launcher.isDisposed())
                                    {
                                        setStatus(Status.CLIENT_ERROR_GONE);
                                        return null;
                                    }
                                }
                                else
                                {
                                    // For a request without an ID, the command is expected to have
                                    // set the client ID and created its container. When no
                                    // container exists for it, the request gets status 400.
                                    oClientId = request.getClientId();
                                
                                    cont = getContainer(oClientId);
                                    if (cont == null)
                                    {
                                        error("No launcher available! ", "ID = ", oClientId, " - ", getRequest().getResourceRef());
                                        setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
                                        return null;
                                    }
                                    
                                    launcher = cont.getLauncher();
                                    // Records the router class name that the check on later
                                    // requests with this ID compares against.
                                    launcher.putObject(OBJECT_CLASSNAME, getClass().getName());
                                    
                                    if (bUpdateUICmd)
                                    {
                                        // A new launcher only gets the before-UI notification when
                                        // the command updates the UI. Existing launchers already
                                        // received it before the command was built.
                                        launcher.notifyBeforeUI();
                                    }
                                }
                                
                                // allows to update values from updateUI method
                                if (liManager != null)
                                {
                                    AbstractCommand cmdInit = cmd;
                                    
                                    int cnt = liManager.size();
                                    
                                    // Each manager's update runs after updateUI, so it can pick up
                                    // values that the command's UI update produced.
                                    for (int i = 0; i < cnt && cmdInit != null; i++)
                                    {
                                        liManager.get(i).update(cmdInit);
                                    }
                                }
                                
                                //****************************************************************
                                // UI updating for current command
                                //****************************************************************
                                if (bUpdateUICmd)
                                {
                                    // The after-update notification precedes the two-argument
                                    // updateUI call for the command and launcher.
                                    notifyAfterUpdateUI(request, cmd);
                                    updateUI(cmd, launcher);
                                }
                                
                                //****************************************************************
                                // Collect responses
                                //****************************************************************
                                notifyBeforeAddResponse(request, cmd);
                                
                                if (bUpdateUICmd)
                                {
                                    // Called outside the inner try. If it throws, addResponse and
                                    // afterResponse are both skipped, and the error goes to the
                                    // outer catch.
                                    beforeAddResponse(request, cmd, liResponse);
                                    
                                    try
                                    {
                                        // A SilentAbortException from addResponse or from the
                                        // after hooks ends response collection quietly, and
                                        // afterResponse still runs in the finally.
                                        cmd.addResponse(liResponse);
                                    
                                        notifyAfterAddResponse(request, cmd);
                                        afterAddResponse(request, cmd, liResponse);
                                    }
                                    catch (SilentAbortException se)
                                    {
                                        // means work is finished
                                        debug(getRequest().getResourceRef(), se);
                                    }
                                    finally
                                    {
                                        afterResponse(request, cmd, liResponse);
                                    }
                                }
                                else
                                {
                                    notifyAfterAddResponse(request, cmd);
                                }
                            }
                            finally
                            {
                                try
                                {
                                    // A failing destroy is only logged, so it neither hides an
                                    // exception thrown by the command nor stops timing.
                                    cmd.destroy();
                                }
                                catch (Throwable th)
                                {
                                    error(getRequest().getResourceRef(), th);
                                }
                                
                                if (isLogEnabled(ILogger.LogLevel.DEBUG))
                                {
                                    debug("Command execution time: ", System.currentTimeMillis() - lNow, "ms");
                                }
                            }
                            
                            //****************************************************************
                            // Optimize response
                            //****************************************************************
                            if (bUpdateUICmd)
                            {
                                // Runs after the command was destroyed and only for UI-updating
                                // commands, as the last change to the list before error handling
                                // and cleanup.
                                optimizeResponse(request, cmd, liResponse);
                            }
                        }
                        finally
                        {
                            // Releases the loader context on every exit from the launcher and
                            // command phase, returns and exceptions included.
                            releaseResourceLoaderContext(launcher, ctxtLoader);
                        }
                    }
                    catch (Throwable th)
                    {
                        // Every failure becomes part of the response body, and the HTTP status
                        // stays as it was.
                        error(getRequest().getResourceRef(), th);
                        
                        Throwable thInner = th;
                        
                        // Only one level of reflective wrapping is removed, so errors thrown by a
                        // command constructor are classified by their real type.
                        if (th instanceof InvocationTargetException)
                        {
                            thInner = ((InvocationTargetException)th).getTargetException();
                        }
                        
                        if (thInner instanceof SessionExpiredException)
                        {
                            // Clears all responses collected so far, so the client gets only the
                            // SessionExpired marker.
                            liResponse.clear();
                            
                            liResponse.add(new SessionExpired());
                        }
                        else if (thInner instanceof IncompatibleVersionException)
                        {
                            // The exception message is passed to the client in a BadClient
                            // response, which replaces the responses collected so far.
                            BadClient badClient = new BadClient();
                            badClient.setInformation(thInner.getMessage());
                
                            liResponse.clear();
                
                            liResponse.add(badClient);
                        }
                        else if ((launcher != null && thInner instanceof InvalidApplicationException))
                        {
                            // Needs a launcher to translate the message. Without one, an
                            // InvalidApplicationException falls through to handleException like
                            // any other error.
                            Restart restart = new Restart();
                            restart.setInformation(Util.translate(launcher, thInner.getMessage()));
                
                            liResponse.clear();
                
                            liResponse.add(restart);
                        }
                        else
                        {
                            // Unlike the cases above, other errors are added after the responses
                            // already collected.
                            handleException(launcher, thInner, liResponse);
                        }
                    }
                    finally
                    {
                        try
                        {
                            // Pre-cleanup and cleanup run only when the command reached the point
                            // where it reported a UI update.
                            if (bUpdateUICmd)
                            {
                                //****************************************************************
                                // pre-cleanup
                                //****************************************************************
                                try
                                {
                                    // A beforeCleanup failure becomes an error response, and the
                                    // launcher cleanup still runs afterwards.
                                    beforeCleanup(launcher, request, cmd, liResponse);
                                }
                                catch (Throwable th)
                                {
                                    error(getRequest().getResourceRef(), th);
                                    handleException(launcher, th, liResponse);
                                }
                                
                                //****************************************************************
                                // cleanup
                                //****************************************************************
                                if (launcher  != null)
                                {
                                    try
                                    {
                                        if (isLogEnabled(ILogger.LogLevel.DEBUG))
                                        {
                                            // The changed components are read before cleanup, and
                                            // only when debug logging is on, so they can be logged
                                            // with the response.
                                            if (launcher.changedComponentsAvailable())
                                            {
                                                changedComponents = launcher.getChangedComponents();
                                            }
                                        }
                    
                                        // Cleanup failures are swallowed so that the notifications
                                        // and the reply still go ahead.
                                        launcher.cleanup();
                                    }
                                    catch (Throwable th)
                                    {
                                        // must be ignored
                                    }
                                }
                            }
                        }
                        finally
                        {
                            // Always runs, even on paths where no launcher got notifyBeforeUI,
                            // such as a rejected client ID.
                            WebLauncher.notifyAfterUI();
                        }
                        
                        // The router's after-UI hook gets the launcher, which may be null when no
                        // session was found or created.
                        notifyAfterUI(request, launcher);
                    }
                }
                
                // Runs only when a client ID is known, either from the request or set by the
                // command. A new-session request that failed before its ID was set skips both
                // hooks.
                if (oClientId != null)
                {
                    //allows to do something before sending the response to the client
                    notifyBeforeSendResponse(request, cmd, liResponse);
                    
                    // allows to do something before sending the response to the client
                    try
                    {
                        beforeSendResponse(launcher, request, cmd, liResponse);
                    }
                    catch (Throwable th)
                    {
                        error(getRequest().getResourceRef(), th);
                        // A failure in beforeSendResponse becomes an extra error response instead
                        // of aborting the reply.
                        handleException(launcher, th, liResponse);
                    }
                }
                
                //****************************************************************
                // Serialization
                //****************************************************************
                JacksonRepresentation<List<ApplicationResponse>> rep = new JacksonRepresentation<List<ApplicationResponse>>(liResponse);
                // The body is always the JSON list, even when it holds only error or control
                // responses.
                rep.setMediaType(MediaType.APPLICATION_JSON);
                
                // updateMapper receives the representation before it is written. The mapper it
                // returns is also used to serialise the UI changes for the debug log.
                ObjectMapper mapper = updateMapper(launcher, rep);
                
                if (isLogEnabled(ILogger.LogLevel.DEBUG))
                {
                    try
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // In debug mode the full response is serialised once into memory for the
                        // log, before Restlet writes it to the client.
                        rep.write(baos);
                        debug("RESPONSE:\n", prettyJson(new String(baos.toByteArray())));
                        if (changedComponents != null)
                        {
                            debug("UI CHANGES:\n", prettyJson(mapper.writeValueAsString(changedComponents.getChanges())));
                        }
                    }
                    catch (Throwable th)
                    {
                        // When logging the response fails, the UI changes are still tried on their
                        // own. A second failure is dropped, so logging never breaks the reply.
                        error(th);
                        if (changedComponents != null)
                        {
                            try
                            {
                                debug("UI CHANGES (ERROR):\n", prettyJson(mapper.writeValueAsString(changedComponents.getChanges())));
                            }
                            catch (Throwable th1)
                            {
                                // ignore - what else to do?
                            }
                        }
                    }
                }
                
                // Restlet writes the returned representation after this method ends, so the
                // finally blocks release the MobileContext and the WebContext before
                // serialisation.
                return rep;
            }
            finally
            {
                //****************************************************************
                // Destroy execution context
                //****************************************************************
                ctxtmobile.release();
            }
        }
        catch (RuntimeException re)
        {
            // Runtime exceptions are logged here and then rethrown; checked failures were already
            // turned into responses or status codes above.
            error(re);
            throw re;
        }
        finally
        {
            //****************************************************************
            // Destroy WebContext
            //****************************************************************
            ctxtweb.release();
        }
    }
	
	//****************************************************************
	// Command UI handling
	//****************************************************************
	
	/**
	 * Calls {@link AbstractCommand#updateUI()}.
	 * Override it to do something before the updateUI method of command is called.
	 * @param pLauncher the {@link MobileLauncher}
	 * @param pCommand the current {@link AbstractCommand}
     * @param pResponse the current list of responses
	 * @throws Throwable if the updateUI method of the command should not be executed
	 */
	protected void updateUI(MobileLauncher pLauncher, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
	    // The default just delegates to the command. Overrides can act before it, or throw to skip
	    // it, and exceptions reach the caller's SilentAbort and Model handlers.
	    pCommand.updateUI();
	}
	
	/**
	 * Is called before the cleanup of the launcher if a command has changed the UI.
	 * @param pLauncher the {@link MobileLauncher}
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the cleanup of the launcher should not be executed
	 */
	protected void beforeCleanup(MobileLauncher pLauncher, ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
	}
	
	/**
	 * Is called before the response is sent to the client, if a client id is available.
	 * @param pLauncher the {@link MobileLauncher}
	 * @param pRequest the {@link ApplicationRequest}
	 * @param pCommand the current {@link AbstractCommand}
	 * @param pResponse the current response
	 * @throws Throwable if the response should not be sent to the client
	 */
	protected void beforeSendResponse(MobileLauncher pLauncher, ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponse) throws Throwable
	{
		// we only need to do the analysis below if a launcher is available
		if (pLauncher != null && !pLauncher.isDisposed())
		{
            // The analysis runs only for a live launcher; a null or disposed launcher leaves the
            // responses unchanged.
            LauncherParameterAnalyzer lpa = getApplication().getAnalyzerFactory().createLauncherParameterAnalyzer(this, pRequest);
            lpa.analyze(pResponse);
		}
	}
	
	/**
	 * This method is called when an error was occurred. Here you can differentiate between the different exceptions 
	 * that can occur and you can add some {@link ApplicationResponse}s to inform the client about the process.
	 * @param pLauncher the {@link MobileLauncher} (can be <code>null</code>)
	 * @param pException the thrown {@link Throwable}
	 * @param pResponse the collection of responses
	 */
	protected void handleException(MobileLauncher pLauncher, Throwable pException, List<ApplicationResponse> pResponse)
	{
	    // Adds a single error view built from the launcher and the exception; earlier responses
	    // are kept.
	    pResponse.add(Util.createErrorView(pLauncher, pException));
	}
	
	//****************************************************************
	// Command handling
	//****************************************************************
	
	/**
	 * Adds the given command to the command router.
	 * @param pURL jax-rs url to execute the command
	 * @param pClass the command class
	 */
	public final void addCommand(String pURL, Class<?> pClass)
	{
	    // Only the class name is stored, and the class is loaded again by name for each request.
	    addCommand(pURL, pClass.getName());
	}

    /**
     * Adds the given command to the command router.
     * @param pURL jax-rs url to execute the command
     * @param pName the full command class name or resource name of the command
     */
    public final void addCommand(String pURL, String pName)
    {
        // Commands can only change while doInit runs; any other call throws IllegalStateException.
        if (!bInitializing)
        {
            throw new IllegalStateException("Can't add commands after initialization!");
        }
        
        // The application maps the given name to the class name. An existing URL entry is
        // overwritten, and as a Hashtable the table rejects null keys and values.
        htCommands.put(pURL, getApplication().getCommandClassName(pName));
    }
        
    /**
     * Remove the given command from the command router.
     * @param pURL jax-rs url to execute the command
     */
    public final void removeCommand(String pURL)
    {
        // Guarded by the same initialisation window as addCommand.
        if (!bInitializing)
        {
            throw new IllegalStateException("Can't remove commands after initialization!");
        }
        
        htCommands.remove(pURL);
    }
	
	/**
	 * Get the command class name for a jax-rs url. 
	 * @param pURL the jax-rs url of the command
	 * @return the full classname of the command
	 */
	protected String getCommand(String pURL)
	{
		// Returns null for an unknown URL, which process answers with status 400.
		return htCommands.get(pURL);
	}
	
	/**
	 * Formats the given JSON text, if pretty printing is enabled.
	 * @param pText the JSON text
	 * @return the formatted or unchanged text
	 */
	protected String prettyJson(String pText)
	{
	    // Applied to both request and response logging; when pretty printing is off, the text is
	    // returned unchanged.
	    if (getApplication().isJsonPrettyPrint())
	    {
	        return JSONUtil.prettyJson(pText);
	    }
	    
	    return pText;
	}
	
	//****************************************************************
	// Helpers
	//****************************************************************
	
	/**
	 * Replaces the values of all "password" properties with a mask.
	 * @param pJson the JSON text
	 * @return the text without password values
	 */
	private String hidePassword(String pJson)
	{
	    String sText = pJson;
	    
	    // Searches for the key together with its quotes, which makes 10 characters.
	    int iPos = sText.indexOf("\"password\"");
	    
	    int iStart;
	    int iEnd;
	    
	    while (iPos >= 0)
	    {
	        // The value is taken to lie between the next two quote characters after the key. For
	        // {"password":"abc"}, the key is at 1, iStart is 12 and iEnd is 16, which gives
	        // {"password":"***"}.
	        iStart = sText.indexOf("\"", iPos + 10);
	        
	        iEnd = sText.indexOf("\"", iStart + 1);
	        
	        // The value and its quotes are replaced by "***" in quotes, so the text shifts when
	        // the value is not three characters long. The key position does not move, because it
	        // lies before the change.
	        sText = sText.substring(0, iStart) + "\"***\"" + sText.substring(iEnd + 1);
	        
	        // The next search starts after the current key, so the same key is never matched
	        // twice, and the inserted mask holds no key.
	        iPos = sText.indexOf("\"password\"", iPos + 10);
	    }
	    
	    return sText;
	}
	
	/**
	 * Adds the commands configured for the application.
	 */
	protected void initConfiguredCommands()
	{
	    // Each entry is a pair: element 0 is the URL key and element 1 is the class or resource
	    // name. A null list adds nothing.
	    List<String[]> liCommands = getApplication().getCommands();
	    
	    if (liCommands != null)
	    {
	        for (String[] cmd : liCommands)
	        {
	            // Works only during doInit, where the initialisation flag is set; outside it,
	            // addCommand throws.
	            addCommand(cmd[0], cmd[1]);
	        }
	    }
	}
}
