package com.obnodor.rad.server.http.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.SerializerFactory;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.event.CommandEvent;
import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.rad.server.http.rest.event.InitEvent;
import com.obnodor.rad.server.http.rest.event.LauncherEvent;
import com.obnodor.rad.server.http.rest.event.ResponseEvent;
import com.obnodor.rad.server.http.rest.json.mixin.WebResourceMixin;
import com.obnodor.rad.server.http.rest.json.serializer.DataRowSerializer;
import com.obnodor.rad.server.http.rest.json.serializer.IgnoreSerializer;
import com.obnodor.rad.server.http.rest.json.serializer.KeySerializer;
import com.obnodor.rad.server.http.rest.json.serializer.WebBeanSerializerModifier;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.WebContext;
import com.obnodor.rad.ui.web.impl.WebFactory;
import com.obnodor.rad.ui.web.impl.WebResource;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.util.WeakIdentityHashMap;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceLoader;
import com.obnodor.util.type.ResourceLoaderContext;
import com.obnodor.util.type.StringUtil;

import java.io.Serializable;
import java.util.List;

import jvx.rad.application.genui.UILauncher;
import jvx.rad.model.IDataRow;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.event.Key;

import org.restlet.Request;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.ServerResource;

/**
 * The <code>ApplicationResource</code> is the basis for all generated application-resources.
 */
public class ApplicationResource extends ServerResource
{
    /** the logger. */
    private ILogger logger;

    /** container of the client properties for a request. */
    private static WeakIdentityHashMap<Request, ClientProperties> wihmProps = 
        new WeakIdentityHashMap<Request, ClientProperties>();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationAdapter getApplication()
    {
        // The cast assumes this resource is always attached to an ApplicationAdapter; any other
        // application type makes every helper here fail with a ClassCastException.
        return (ApplicationAdapter)super.getApplication();
    }
    
    /**
     * Creates a resource-loader context for a resource.
     *
     * @param pLauncher the mobile-launcher
     * @return the resource loader context
     */
    protected ResourceLoaderContext createResourceLoaderContext(MobileLauncher pLauncher)
    {
        ResourceLoaderContext ctxt;

        if (pLauncher != null)
        {
            // The loader is kept on the launcher under "#context#resourceLoader" between requests.
            // Clearing the slot right after reading hands the stored object out once, until
            // releaseResourceLoaderContext puts a context back.
            ctxt = new ResourceLoaderContext((ResourceLoader)pLauncher.getObject("#context#resourceLoader"));
            pLauncher.putObject("#context#resourceLoader", null);
        }
        else
        {
            // Without a launcher there is nothing to reuse, so each call gets a fresh context.
            ctxt = new ResourceLoaderContext();
        }
        
        return ctxt;
    }
    
    /**
     * Releases/closes the given resource-loader context.
     *
     * @param pLauncher the mobile launcher, used to store the ressource-loader context
     * @param pContext the resource-loader context
     */
    protected void releaseResourceLoaderContext(MobileLauncher pLauncher, ResourceLoaderContext pContext)
    {
        // The context is released first and only then stored on the launcher. Passing null stores
        // null, which empties the slot.
        if (pContext != null)
        {
            pContext.release();
        }
        
        if (pLauncher != null)
        {
            pLauncher.putObject("#context#resourceLoader", pContext);
        }
    }
    
    /**
     * Configures the web-context.
     * 
     * @param pContext the web-context
     * @param pLauncher the mobile-launcher
     */
    public void configure(WebContext pContext, MobileLauncher pLauncher)
    {
        if (pContext != null && pLauncher != null)
        {
            // The event source must be a UILauncher, or this cast throws. Without a
            // "#client.application" value, the image prefix is left unchanged.
            String sAppName = (String)((UILauncher)pLauncher.getEventSource()).getObject("#client.application");
           
            if (sAppName != null)
            {
                // For example, the application name "demo" gives the prefix "/app:demo".
                pContext.setImagePrefix("/app:" + sAppName);
            }
        }        
    }
    
    /**
     * Gets the container for the requested client id.
     * 
     * @param pClientId the client id
     * @return the container
     * @see MobileLauncher
     */
    protected ApplicationContainer getContainer(Object pClientId)
    {
        // A missing client id is rejected outright instead of being looked up, so callers never
        // get a container for a null id.
        if (pClientId == null)
        {
            throw new SecurityException("No Client-ID!");
        }
        
        // The session handler may return null. Only a found container is checked against the
        // configuration.
        ApplicationContainer cont = getApplication().getSessionHandler().getContainer(this, pClientId);
        
        if (cont != null)
        {
            String sAppName = cont.launcher.getStartupRequest().getApplicationName();
            
            // A cached container whose application is no longer configured is refused with an
            // InvalidApplicationException instead of being returned.
            if (!Configuration.isApplication(sAppName))
            {
                throw new InvalidApplicationException(sAppName);
            }
        }
        
        return cont;
    }
    
    /**
     * Gets the launcher for the requested session/client.
     * 
     * @param pClientId the client id
     * @return the launcher bound to the session
     * @see MobileLauncher
     */
    public MobileLauncher getLauncher(Object pClientId)
    {
        // Unlike getContainer, this method never returns null. An unknown client is logged and
        // ends in a SecurityException.
        ApplicationContainer cont = getContainer(pClientId);
        
        if (cont != null)
        {
            // getLauncher also refreshes the container's last access time, so every lookup here
            // extends its timeout.
            return cont.getLauncher();
        }
       
        error("No launcher available! ", "ID = ", pClientId, " - ", getRequest().getResourceRef());
        
        throw new SecurityException("No launcher available!");
    }
    
    /**
     * Sets up a new launcher for this request.
     * 
     * @param pLauncher the launcher.
     * @return The client-id
     */
    public Object setLauncher(MobileLauncher pLauncher)
    {
        return getApplication().getSessionHandler().setLauncher(this, pLauncher);
    }
    
    /**
     * Removes a launcher from the cache for a session.
     * 
     * @param pClientId the client id
     * @return the launcher
     */
    public MobileLauncher removeLauncher(Object pClientId)
    {
        // Returns null when the id is unknown. No exception is thrown here, unlike getLauncher.
        ApplicationContainer cont = getApplication().getSessionHandler().removeContainer(this, pClientId);
        
        if (cont != null)
        {
            return cont.getLauncher();
        }
        
        return null;
    }
    
    /**
     * Gets the properties for a client.
     * 
     * @param pClientId the client id
     * @return the properties
     */
    public ClientProperties getClientProperties(Object pClientId)
    {
        // Properties of a known container win. Otherwise, including when the id is null or no
        // container exists, they are kept per request.
        ClientProperties props = null;
        
        if (pClientId != null)
        {
            // This call may throw a SecurityException or an InvalidApplicationException. It does
            // not fall back to per-request properties.
            ApplicationContainer cont = getContainer(pClientId);
            
            if (cont != null)
            {
                props = cont.getClientProperties();
                
                if (props == null)
                {
                    // Created lazily and stored on the container, so later calls for the same
                    // client share this instance.
                    props = new ClientProperties();
                    cont.setClientProperties(props);
                }
            }
        }
        
        if (props == null)
        {
            Request req = getRequest();
            
            // The map uses identity and weak keys, so each request object has its own entry, and
            // the entry can go once the request is no longer referenced.
            props = wihmProps.get(req);
            
            if (props == null)
            {
                props = new ClientProperties();
                
                wihmProps.put(req, props);
            }
        }
        
        return props;
    }
    
    /**
     * Sets the client properties.
     * 
     * @param pClientId the client id
     * @param pProperties the client properties
     * @see ClientProperties
     */
    public void setClientProperties(Object pClientId, ClientProperties pProperties)
    {
        // Properties can be set once per container. Setting the same instance again does nothing.
        // A different instance is refused, and so is any call without an id or without a cached
        // container.
        if (pClientId == null)
        {
            throw new SecurityException("No Client-ID!");
        }
        
        ApplicationContainer cont = getContainer(pClientId);
        
        if (cont == null)
        {
            throw new SecurityException("No application container found in cache!");
        }
        
        ClientProperties prop = cont.getClientProperties();
        
        if (prop == null)
        {
            cont.setClientProperties(pProperties);
        }
        else if (prop != pProperties)
        {
            throw new SecurityException("Client properties are already set!");
        }
    }

    /**
     * Outputs the logging-message via error-level. 
     * 
     * @param pInfo logging-information
     */
    protected void error(Object... pInfo)
    {
        // All four logging helpers create the logger on first use, so the field may still be null
        // before any of them runs.
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(ApplicationResource.class.getName());
        }
        
        logger.error(pInfo);
    }

    /**
     * Outputs the logging-message via debug-level. 
     * 
     * @param pInfo logging-information
     */
    protected void debug(Object... pInfo)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(ApplicationResource.class.getName());
        }
        
        logger.debug(pInfo);
    }
    
    /**
     * Outputs the logging-message via info-level. 
     * 
     * @param pInfo logging-information
     */
    protected void info(Object... pInfo)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(ApplicationResource.class.getName());
        }
        
        logger.info(pInfo);
    }
    
    /**
     * Detects if a specific level of the logging is enabled.
     * 
     * @param pLevel the level
     * @return <code>true</code> the level is enabled.
     */
    protected boolean isLogEnabled(ILogger.LogLevel pLevel)
    {
        if (logger == null)
        {
            logger = LoggerFactory.getInstance(ApplicationResource.class.getName());
        }
        
        return logger.isEnabled(pLevel);
    }
    
    /**
     * Updates the UI when necessary.
     * 
     * @param pCommand the current command (can be <code>null</code> - but for prepareData)
     * @param pLauncher the mobile-launcher
     */
    protected void updateUI(AbstractCommand pCommand, MobileLauncher pLauncher)
    {
        // Locking on the launcher keeps concurrent requests for the same client from interleaving
        // queued work, data preparation and UI updates.
        synchronized (pLauncher)
        {
            WebFactory factory = pLauncher.getFactory();
            
            // With a null command the loop body runs exactly once and prepareData is skipped.
            boolean bHandleData = pCommand != null;
            
            do
            {
                // prepareData can queue new invokeLater entries. The loop therefore keeps going
                // until a pass leaves the queue empty.
                factory.performInvokeLater();
                
                if (bHandleData)
                {
                    //repeat until no more invokeLater entries are queued
                    pLauncher.prepareData();
                }
            } while (bHandleData && factory.hasInvokeLaterEntries());
            
            // The UI is built only after the queue has been drained, so it reflects all queued
            // changes.
            pLauncher.updateUI();
        }
    }
    
    /**
     * Sets the the correct Custom-Mapper.
     * 
     * @param pLauncher the mobile-launcher
     * @param pRepresentation the json-representation
     * @return the object-mapper
     */
    @SuppressWarnings("deprecation")
    protected ObjectMapper updateMapper(MobileLauncher pLauncher, JacksonRepresentation pRepresentation)
    {
        // A new modifier and serializer factory are created on every call. Both are set on the
        // representation's own mapper, so the changes apply only to that representation.
        WebBeanSerializerModifier modifier = new WebBeanSerializerModifier();

        SerializerFactory sfactory = BeanSerializerFactory.instance.withSerializerModifier(modifier);

        ObjectMapper mapper = pRepresentation.getObjectMapper();
        mapper.setSerializerFactory(sfactory);
        mapper.addMixInAnnotations(WebResource.class, WebResourceMixin.class);

        // Without a launcher, only the modifier and the WebResource mixin apply. Data rows and
        // keys then get no custom serializer.
        if (pLauncher != null)
        {
            // register additional serializers per default
            SimpleModule module = new SimpleModule();
            // The data-row serializer is bound to this launcher, so the module must be built per
            // launcher and not shared.
            module.addSerializer(IDataRow.class, new DataRowSerializer(pLauncher));
            module.addSerializer(Key.class, new KeySerializer());
            // Connections and Java sources are registered through IgnoreSerializer for their
            // types.
            module.addSerializer(new IgnoreSerializer(AbstractConnection.class));
            module.addSerializer(new IgnoreSerializer(SimpleJavaSource.class));
            
            mapper.registerModule(module);
        }
        
        return mapper;
    }
    
    /**
     * Get configuration from context. If none is set, the pDefault value will be used.
     * 
     * @param pKey The key
     * @param pDefault The default value, if no one is set
     * @return The configuration value.
     */
    protected String getConfig(String pKey, String pDefault)
    {
        // A missing parameter and an empty value are treated the same way: both yield pDefault.
        String sValue = getContext().getParameters().getFirstValue(pKey);
        
        if (StringUtil.isEmpty(sValue))
        {
            return pDefault;
        }
        
        return sValue;
    }
    
    /**
     * Notifies the called before creating a new mobile launcher.
     *
     * @param pRequest the request
     * @param pLauncher the mobile-launcher
     */
    protected void notifyBeforeUI(ApplicationRequest pRequest, MobileLauncher pLauncher)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            // Each event carries a numeric phase id: 1/2 around launcher creation, 3/4 around UI
            // updates, 5/6 around adding a response, 8 before sending, and -1/-2 around init.
            // Controllers rely on these ids. With no controller set, every notification is
            // skipped.
            ctrl.resourcePhaseChanged(new LauncherEvent(1, pRequest, pLauncher));
        }
    }

    /**
     * Notifies the called after creating a new mobile launcher and starting the application.
     *
     * @param pRequest the request
     * @param pLauncher the mobile-launcher
     */
    protected void notifyAfterUI(ApplicationRequest pRequest, MobileLauncher pLauncher)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new LauncherEvent(2, pRequest, pLauncher));
        }
        
    }
    
    /**
     * Notifies the called before updating the UI.
     *
     * @param pRequest the request
     * @param pCommand the current command
     */
    protected void notifyBeforeUpdateUI(ApplicationRequest pRequest, AbstractCommand pCommand)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new CommandEvent(3, pRequest, pCommand));
        }
    }

    /**
     * Notifies the called after updating the UI.
     *
     * @param pRequest the request
     * @param pCommand the current command
     */
    protected void notifyAfterUpdateUI(ApplicationRequest pRequest, AbstractCommand pCommand)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new CommandEvent(4, pRequest, pCommand));
        }
    }

    /**
     * Notifies the called before adding a response to a command.
     *
     * @param pRequest the request
     * @param pCommand the current command
     */
    protected void notifyBeforeAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new CommandEvent(5, pRequest, pCommand));
        }
    }

    /**
     * Notifies the called after adding a response to a command.
     *
     * @param pRequest the request
     * @param pCommand the current command
     */
    protected void notifyAfterAddResponse(ApplicationRequest pRequest, AbstractCommand pCommand)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new CommandEvent(6, pRequest, pCommand));
        }
    }
    
    /**
     * Notifies the called before sending the response.
     *
     * @param pRequest the request
     * @param pCommand the current command or <code>null</code> for initial response
     * @param pResponses the responses
     */
    protected void notifyBeforeSendResponse(ApplicationRequest pRequest, AbstractCommand pCommand, List<ApplicationResponse> pResponses)
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            // pCommand is null for the initial response, so controllers must accept a null command
            // in phase 8.
            ctrl.resourcePhaseChanged(new ResponseEvent(8, pRequest, pCommand, pResponses));
        }
    }

    /**
     * Notify the called before init.
     */
    protected void notifyBeforeInit()
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new InitEvent(-1, this));
        }
    }

    /**
     * Notify the called after init.
     */
    protected void notifyAfterInit()
    {
        IResourcePhaseController ctrl = getApplication().getResourcePhaseController();
        
        if (ctrl != null)
        {
            ctrl.resourcePhaseChanged(new InitEvent(-2, this));
        }
    }

    /**
     * The <code>ApplicationContainer</code> is only a container of managed application entities.
     */
    protected static class ApplicationContainer implements Serializable
    {
        /** the launcher. */
        transient MobileLauncher launcher;
        
        /** the client properties. */
        transient ClientProperties properties;
        
        /** the timeout. */
        transient long lTimeout = -1;
        
        /** the last access timestamp. */
        transient long lLastAccess = -1;
        
        /**
         * Creates a new instance of <code>ApplicationContainer</code>.
         * 
         * @param pLauncher the launcher
         */
        public ApplicationContainer(MobileLauncher pLauncher)
        {
            // The last access starts at creation, so a timeout counts from when the container was
            // made until the first getLauncher call.
            launcher = pLauncher;
            lLastAccess = System.currentTimeMillis();
        }

        /**
         * Gets the mobile-launcher.
         * 
         * @return the launcher
         * @see MobileLauncher
         */
        public MobileLauncher getLauncher()
        {
            // Reading the launcher counts as access. Plain validity checks do not touch the
            // timestamp.
            lLastAccess = System.currentTimeMillis();
            return launcher;
        }
        
        /**
         * Sets the client-properties.
         * 
         * @param pProperties the client-properties
         * @see ClientProperties
         */
        public void setClientProperties(ClientProperties pProperties)
        {
            properties = pProperties;
        }
        
        /**
         * Gets the client-properties.
         * 
         * @return the client-properties.
         * @see ClientProperties
         */
        public ClientProperties getClientProperties()
        {
            return properties;
        }

        /**
         * Sets the timeout.
         * 
         * @param pTimeout the time in milliseconds when the launcher gets removed
         */
        public void setTimeout(long pTimeout)
        {
            lTimeout = pTimeout;
        }
        
        /**
         * Gets the timeout. 0 is no timeout.
         * 
         * @return the timeout in milliseconds
         */
        public long getTimeout()
        {
            return lTimeout;
        }
        
        /**
         * Gets the last access time. 
         * 
         * @return the last access timestamp.
         */
        public long getLastAccessTime()
        {
            return lLastAccess;
        }
        
        /**
         * Determines if the application container is still valid.
         * 
         * @return <code>true</code> if the container is valid.
         */
        public boolean isValid()
        {
            // All fields are transient. After deserialization the launcher is null, so the
            // container is always invalid, whatever lTimeout holds.
            if (launcher == null)
            {
                return false;
            }
            
            // A timeout of zero or less, including the default -1, never expires. For example, a
            // last access of 1000 with a timeout of 60000 stays valid up to and including 61000.
            if (lTimeout > 0)
            {
                return lLastAccess + lTimeout >= System.currentTimeMillis();
            }
            
            return true;
        }
        
        /**
         * Determines if the application container is valid and the user was active within the timeout,
         * if idle applications should be closed.
         * 
         * @return <code>true</code> if the container is valid and active.
         */
        public boolean isActive()
        {
            if (isValid())
            {
                // A missing parameter parses as false. When the parameter is true, the timeout is
                // measured from the last user activity instead of the last access. Here a
                // non-positive timeout is not treated as unlimited.
                if (Boolean.parseBoolean(launcher.getParameter("Mobile.closeIdleApplication")))
                {
                    return launcher.lastUserActivityTime() + lTimeout >= System.currentTimeMillis();
                }
                
                return true;
            }
            
            return false;
        }
    }
}
