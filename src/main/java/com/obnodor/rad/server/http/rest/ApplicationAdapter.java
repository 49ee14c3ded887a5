/*
 * A Restlet application that builds the URL routes for command, download, upload and resource
 * requests and answers configuration queries from a name-value parameter map. The map is filled
 * through setParameter. Several getters build an object or value from it on first successful use
 * and cache it (phase controller, analyzer factory, session handler, default timeout, pretty-print
 * flag), so later parameter changes do not reach those cached results. Class names given as
 * parameters are instantiated by reflection, using the thread class loader when one exists.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.rad.server.http.rest.event.ResourcePhaseEvent;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.IAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.full.CommandRouterFull;
import com.obnodor.rad.server.http.rest.transfer.partial.CommandRouter;
import com.obnodor.rad.server.http.rest.transfer.partial.UploadRouter;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.IPartialAnalyzerFactory;
import com.obnodor.rad.server.http.rest.transfer.partial.analyze.PartialAnalyzerFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Parameter;
import org.restlet.engine.application.CorsFilter;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.routing.Variable;
import org.restlet.util.Series;

/**
 * The <code>ApplicationAdapter</code> is the base class for an REST application.
 */
public class ApplicationAdapter extends Application 
{
    
    /**
     * Keys with the prefixes "command:" and "replace:" are interpreted specially by getCommands,
     * getCommandClassName and getAnalyzerClassName. All other keys are looked up directly.
     */
    private HashMap<String, String> hmpParameters = new HashMap<String, String>();
    
    /**
     * Set once the configured controller class has been instantiated. Until then, each call to
     * getResourcePhaseController tries again.
     */
    private IResourcePhaseController controller;
    private IResourcePhaseController ctrlSecured;
    /**
     * factoryUser holds the configured factory and factoryDefault the fallback. Once the fallback
     * exists, the configured class is never tried again.
     */
    private IPartialAnalyzerFactory factoryUser;
    private IPartialAnalyzerFactory factoryDefault;
    
    private ISessionHandler sessionHandler;
    
    /** session timeout. */
    private Integer iSessionTimeout;
    
    /** Pretty print or not */
    private Boolean bJsonPrettyPrint;
    

    /**
     * {@inheritDoc}
     */
    public synchronized Restlet createInboundRoot() 
    {
        // A new router, and possibly a new CORS filter, is built on each call.
        Context ctxt = getContext();

        Router routerCommands = new Router(ctxt);
        
        // TYPE_ALL lets COMMAND span slashes, so "/api/a/b" yields the command "a/b".
        TemplateRoute route = routerCommands.attach("/api/{COMMAND}", CommandRouter.class);
        Map routeVariables = route.getTemplate().getVariables();
        routeVariables.put("COMMAND", new Variable(Variable.TYPE_ALL));
        
        // The download and upload routes map to the same routers under both the plain and the
        // "/v2" prefix; only the command route differs between the two.
        routerCommands.attach("/download", DownloadRouter.class);
        routerCommands.attach("/upload", UploadRouter.class);
        
        route = routerCommands.attach("/v2/api/{COMMAND}", CommandRouterFull.class);
        routeVariables = route.getTemplate().getVariables();
        routeVariables.put("COMMAND", new Variable(Variable.TYPE_ALL));
        
        routerCommands.attach("/v2/download", DownloadRouter.class);
        routerCommands.attach("/v2/upload", UploadRouter.class);
        
        // APPNAME keeps the default single-segment variable type while RESOURCE takes the
        // remainder. For example, "/resource/demo/images/logo.png" gives APPNAME "demo" and
        // RESOURCE "images/logo.png".
        route = routerCommands.attach("/resource/{APPNAME}/{RESOURCE}", ResourceRouter.class);
        routeVariables = route.getTemplate().getVariables();
        routeVariables.put("RESOURCE", new Variable(Variable.TYPE_ALL));
        
        // Cross Origin Resource Sharing?

        Series<Parameter> serParam = ctxt.getParameters();

        // CORS is read from the Restlet context parameters, not from hmpParameters, and it is
        // enabled only when "cors.origin" is non-empty.
        String sCorsOrigin = getConfig(serParam, "cors.origin", null);

        if (!StringUtil.isEmpty(sCorsOrigin))
        {
            CorsFilter cfCommand = new CorsFilter(ctxt, routerCommands);

            // The comma-separated origins become the allowed set. Credentials are permitted, and
            // the filter answers OPTIONS preflight requests itself without invoking the routed
            // resource.
            cfCommand.setAllowedOrigins(new HashSet<String>(StringUtil.separateList(sCorsOrigin, ",", true)));
            cfCommand.setAllowedCredentials(true);
            cfCommand.setSkippingResourceForCorsOptions(true);
            
            return cfCommand;
        }

        return routerCommands;
    }
    
    /**
     * Sets the parameter.
     * 
     * @param pName The name.
     * @param pValue The value.
     */
    void setParameter(String pName, String pValue)
    {
        hmpParameters.put(pName, pValue);
    }
    
    /**
     * Returns the parameter.
     * 
     * @param pName The name.
     * @return The value. 
     */
    String getParameter(String pName)
    {
        // Returns null for a name that was never set.
        return hmpParameters.get(pName);
    }
    
    /**
     * Gets the resource phase controller.
     * 
     * @return The resource phase controller.
     */
    public IResourcePhaseController getResourcePhaseController() 
    {
        if (controller != null)
        {
            return controller;
        }
        else
        {
            String sClassName = getParameter("resourcePhaseController");
            
            if (sClassName != null)
            {
                try
                {
                    ClassLoader loader = ResourceUtil.getThreadClassLoader();
                    
                    if (loader == null)
                    {
                        // Without a thread class loader, Class.forName uses the caller's loader.
                        // Otherwise the class is loaded without initialization through the given
                        // loader and is initialized when the constructor runs.
                        controller = (IResourcePhaseController)Class.forName(sClassName).getDeclaredConstructor().newInstance();
                    }
                    else
                    {
                        controller = (IResourcePhaseController)Class.forName(sClassName, false, loader).getDeclaredConstructor().newInstance();
                    }
                    
                    ctrlSecured = null;
                    
                    return controller;
                }
                catch (InvocationTargetException ite)
                {
                    Throwable thCause = ite.getCause();
                    
                    if (thCause instanceof SecurityException)
                    {
                        if (ctrlSecured == null)
                        {
                            ctrlSecured = new SecuredResourcePhaseController((SecurityException)thCause);
                        }
                        
                        return ctrlSecured;
                    }
                    else
                    {
                        // Any other constructor failure is logged and null is returned; the next
                        // call retries.
                        LoggerFactory.getInstance(ServerServlet.class.getPackage().getName()).error(ite); 
                        return null;
                    }
                }
                catch (Throwable th)
                {
                    LoggerFactory.getInstance(ServerServlet.class.getPackage().getName()).error(th); 
                    return null;
                }
            }
        }
        
        // Returns null when no controller class is configured.
        return null;
    }
    
    /**
     * Gets the analyzer factory.
     * @return {@link IAnalyzerFactory}
     */
    public IAnalyzerFactory getAnalyzerFactory()
    {
        if (factoryUser == null)
        {
            if (factoryDefault != null)
            {
                // Once the default exists, it is returned without looking at the "analyzerfactory"
                // parameter again.
                return factoryDefault;
            }
            
            String sAnalyzerFactory = getParameter("analyzerfactory");
            
            if (sAnalyzerFactory != null)
            {
                try
                {
                    ClassLoader loader = ResourceUtil.getThreadClassLoader();
                    
                    if (loader == null)
                    {
                        // The cast requires the configured class to be a PartialAnalyzerFactory or
                        // a subclass of it. A ClassCastException or any loading failure is caught
                        // below.
                        factoryUser = (PartialAnalyzerFactory)Class.forName(sAnalyzerFactory).getDeclaredConstructor().newInstance();
                    }
                    else
                    {
                        factoryUser = (PartialAnalyzerFactory)Class.forName(sAnalyzerFactory, false, loader).getDeclaredConstructor().newInstance();
                    }

                    return factoryUser;
                }
                catch (Throwable th)
                {
                    // After a failure is logged, control falls through to the default factory,
                    // which is then cached, so the configured class is not retried.
                    LoggerFactory.getInstance(ServerServlet.class.getPackage().getName()).error(th); 
                }
            }
            
            // Create default factory
            if (factoryDefault == null)
            {
                factoryDefault = new PartialAnalyzerFactory();
            }

            return factoryDefault;
        }
        else
        {
            return factoryUser;
        }
    }

    /**
     * Get an analyzer class name for a given type.
     * 
     * @param pClass The class to analyze.
     * @return A name of the analyzer class. 
     */
    public String getAnalyzerClassName(Class<?> pClass)
    {
        // The lookup key is "replace:" followed by the fully qualified class name, and the result
        // is null when no replacement is configured.
        return getParameter("replace:" + pClass.getName());
    }
    
    /**
     * Gets the command manager class name.
     * 
     * @return a command manager class name
     */
    public String getCommandManager()
    {
        return getParameter("commandManager");
    }
    
    /**
     * Returns the registered commands.
     * 
     * @return the registered commands
     */
    List<String[]> getCommands()
    {
        List<String[]> liCommands = null;
        
        for (Map.Entry<String, String> entry : hmpParameters.entrySet())
        {
            String sName = entry.getKey();
            
            // Each "command:" key becomes a pair of name and value. For example, "command:save"
            // mapped to X yields {"save", X}, because substring(8) strips the prefix before
            // trimming. The result is null when there is no such key, and the order follows the
            // HashMap and is unspecified.
            if (sName.startsWith("command:"))
            {
                if (liCommands == null)
                {
                    liCommands = new ArrayUtil();
                }
                
                liCommands.add(new String[] {sName.substring(8).trim(), entry.getValue()});
            }
        }
        
        return liCommands;
    }
    
    /**
     * Get a class command name for a given type.
     * 
     * @param pClassName The class name of the command object.
     * @return A name of the command class. 
     */
    public String getCommandClassName(String pClassName)
    {
        String sCommand = getParameter("replace:" + pClassName);
        
        if (sCommand == null)
        {
            // Without a replacement, the given class name is returned unchanged.
            return  pClassName;
        }
        else
        {
            return sCommand;
        }
    }
    
    /**
     * Gets the session handler for this application.
     *
     * @return The session handler for this application.
     */
    public ISessionHandler getSessionHandler()
    {
        if (sessionHandler == null) 
        {
            // Only the value "true", in any letter case, selects the internal session handler; an
            // absent or other value selects the HTTP session handler.
            if (Boolean.parseBoolean(getParameter("useInternSession")))
            { 
                sessionHandler = new InternSessionHandler();
            }
            else
            {
                sessionHandler = new HttpSessionHandler();
            }
        }
        
        return sessionHandler; 
    }       
    
    /**
     * Returns the session timeout of current client.
     *
     * @param pLauncher
     *          The mobile launcher.
     * @return
     *          The session timeout.
     */
    public int getSessionTimeout(MobileLauncher pLauncher)
    {
        if (pLauncher != null)
        {
            // The timeout is cached per launcher under "#session-timeout", so later parameter
            // changes do not affect a launcher that already has one.
            Integer iTimeout = (Integer)pLauncher.getObject("#session-timeout");
            
            if (iTimeout != null)
            {
                return iTimeout;
            }
            
            String sTechnology = pLauncher.getStartupRequest().getTechnology();
            
            if (sTechnology != null)
            {
                // A technology-specific key comes first. For example, technology "mobile" with
                // "session-timeout.mobile" set to "30" returns 30 and stores it on the launcher.
                String sTimeout = getParameter("session-timeout." + sTechnology);
                
                if (sTimeout != null)
                {
                    try
                    {
                        iTimeout = Integer.valueOf(sTimeout);
                        
                        pLauncher.putObject("#session-timeout", iTimeout);
                        
                        return iTimeout.intValue();
                    }
                    catch (Throwable th)
                    {
                        // An unparsable technology-specific value is logged, and the
                        // application-wide default is used instead.
                        LoggerFactory.getInstance(ApplicationAdapter.class.getPackage().getName()).error(th);
                    }
                }
            }
         
            int iDefaultTimeout = getDefaultSessionTimeout(); 
            
            // The default is cached on the launcher as well, so the technology-specific key is not
            // read again for it.
            pLauncher.putObject("#session-timeout", iDefaultTimeout);
            
            return iDefaultTimeout;
        }
        else
        {
            // Without a launcher there is nowhere to cache a per-client value, so the
            // application-wide default is returned directly.
            return getDefaultSessionTimeout();
        }
    }
    
    /**
     * Gets the session timeout.
     * 
     * @return the session timeout
     */
    private int getDefaultSessionTimeout()
    {
        // Computed once. A missing or unparsable "session-timeout" value leaves -1 cached.
        if (iSessionTimeout == null)
        {
            String sTimeout = getParameter("session-timeout");
            
            if (sTimeout != null)
            {
                try
                {
                    iSessionTimeout = Integer.valueOf(sTimeout);
                }
                catch (Throwable th)
                {
                    LoggerFactory.getInstance(ApplicationAdapter.class.getPackage().getName()).error(th);
                }
            }
            
            if (iSessionTimeout == null)
            {
                iSessionTimeout = -1;
            }
        }
        
        return iSessionTimeout;
    }
    
    /**
     * Is JSON pretty print enabled.
     * 
     * @return true if pretty print
     */
    public boolean isJsonPrettyPrint()
    {
        if (bJsonPrettyPrint == null)
        {
            // Boolean.valueOf yields false for null or any value other than "true" in any letter
            // case, and the result is cached.
            bJsonPrettyPrint = Boolean.valueOf(getParameter("json.prettyPrint"));
        }
        
        return bJsonPrettyPrint;
    }

    /**
     * Gets the configuration value from the given config. If none was set, default is returned.
     * 
     * @param pConfig The configuration.
     * @param pKey The key.
     * @param pDefault The default value.
     * 
     * @return Configuration value.
     */
    private String getConfig(Series<Parameter> pConfig, String pKey, String pDefault)
    {
        // Only the first value for the key is used, and an empty value counts as unset and returns
        // the default.
        String sValue = pConfig.getFirstValue(pKey);

        if (StringUtil.isEmpty(sValue))
        {
            return pDefault;
        }
        
        return sValue;
    }

    /**
     * Gets the default application name.
     * 
     * @return The default application name.
     */
    public String getDefaultApplicationName()
    {
        return getParameter("applicationName.default");
    }
    
    /**
     * If something has security errors, these are thrown via the <code>SecurityException</code> stored in this implementation.
     */
    public final class SecuredResourcePhaseController implements IResourcePhaseController
    {
        
        /**
         * The same exception instance is thrown on every matching phase event.
         */
        private SecurityException se;
        
        /**
         * Creates a new instance of <code>SecuredResourcePhaseController</code>.
         *
         * @param pException
         *          The security exception to throw
         */
        public SecuredResourcePhaseController(SecurityException pException)
        {
            se = pException;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resourcePhaseChanged(ResourcePhaseEvent pEvent) 
        {
            // the security exception is thrown only in these phases
            switch (pEvent.getPhase())
            {
                // Phases 1, 3, 5 and 6 throw the stored exception; events for every other phase
                // are ignored.
                case 1 :
                case 3 :
                case 5 :
                case 6 :
                {
                    throw se;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ClassLoader getResourceClassLoader(String pApplicationName) 
        {
            // Always null, so no application-specific resource class loader is offered.
            return null;
        }
        
    }   // SecuredResourcePhaseController
    
}   // ApplicationAdapter
