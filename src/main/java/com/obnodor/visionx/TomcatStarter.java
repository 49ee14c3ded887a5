/*
 * Starts an embedded Tomcat for the VisionX server on a localhost HTTP port and an optional HTTPS
 * port, then keeps the process alive until a stop is requested. main fills the directory, port and
 * debug fields from seven positional arguments and calls startServer. startServer resolves the
 * web.xml and context.xml defaults, configures the root context, starts Tomcat and the
 * command-reading thread, then waits on this instance's monitor. stopServer stops the threads and
 * Tomcat and wakes that wait, after which the process exits. handleCommand decodes one command
 * name and parameter map from a stream, dispatches it to the matching server subsystem, and always
 * answers "OK" on stdout.
 */
package com.obnodor.visionx;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.http.rest.MobileMenuCache;
import com.obnodor.rad.server.http.rest.service.AdminService;
import com.obnodor.util.FileWatchdog;
import com.obnodor.util.ObjectCacheInstance;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.http.OnlineHelpPreviewUI;
import com.obnodor.visionx.server.http.PreviewWebSocket;
import com.obnodor.visionx.server.http.ReactUIDesignerUploadDelegate;
import com.obnodor.visionx.server.http.TranslationPreviewSystemMessagesProvider;
import com.obnodor.visionx.server.http.UIUtil;
import com.obnodor.visionx.server.http.VaadinPreviewUI;
import com.obnodor.visionx.server.http.VisionXWebSocket;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;
import com.obnodor.visionx.server.object.Database;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.object.ResourceAccess;
import com.obnodor.visionx.util.LibraryUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import jvx.rad.genui.UIImage;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.websocket.server.WsContextListener;

/**
 * This class starts the embedded tomcat server.
 */
public final class TomcatStarter
{

    private static final ILogger logger = LoggerFactory.getInstance(DesktopLauncher.class);
    
    /**
     * Holds short-lived "INIT: <app>" markers that CINAPP puts and the built-event command checks
     * and removes, so a build event is still handled for an application whose AppManager instance
     * does not exist yet.
     */
    private ObjectCacheInstance objectCache = new ObjectCacheInstance();
    
    /** the tomcat server. */
    private Tomcat tomcat;

    /** the thread which reads the commands from stdin. */
    Thread webappThread;
    
    /** the monitoring thread. */
    Thread monitorThread;

    /** The serializer for decoding the commands. */
    private UniversalSerializer serializer;

    /** the directory of tomcat. */
    private String baseDir;
  
    /**
     * Second directory that supplies conf and installation copies of web.xml and context.xml when
     * configDir lacks them.
     */
    private String fallbackDir;

    /** the directory where the configurations are stored for the server. */
    private String configDir;

    String workPath;

    /** whether the tomcat output follows the log level. */
    private boolean debugMode;

    /** the port for tomcat. */
    private int httpPort;
    
    /** the secure https port for tomcat. */
    private int httpsPort;
    
    /**
     * Main start method. 
     * 
     * @param args arguments
     * @throws Exception main exception
     */
    public static void main(String[] args) throws Exception
    {
        // Arguments are positional and all seven are required: base dir, fallback dir, config dir,
        // work path, HTTP port, HTTPS port and debug flag. Fewer than seven causes an
        // ArrayIndexOutOfBoundsException here.
        TomcatStarter tomcatStarter = new TomcatStarter();
        tomcatStarter.baseDir = args[0];
        tomcatStarter.fallbackDir = args[1];
        tomcatStarter.configDir = args[2];
        tomcatStarter.workPath  = args[3];

        // For example, "8080" and "8443" give httpPort 8080 and httpsPort 8443. A non-numeric
        // value throws NumberFormatException before anything has started.
        tomcatStarter.httpPort  = Integer.parseInt(args[4]);
        tomcatStarter.httpsPort = Integer.parseInt(args[5]);    
        
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // such as "yes", leaves debugMode false.
        tomcatStarter.debugMode = Boolean.parseBoolean(args[6]);

        tomcatStarter.startServer();
    }

    /**
     * Creates a new instance of <code>TomcatStarter</code>.
     */
    protected TomcatStarter()
    {
        // These are static switches on shared classes, so they apply to the whole JVM, not just to
        // this instance.
        FileWatchdog.setEnabled(false);
        tomcat = new Tomcat();
        LibraryUtil.setEnabled(true);
        UIUtil.setEmbedded(true);
        AppManager.setCheckLastBuildTime(true);
    }

    /**
     * Starts the server. After start, the server listens on <code>STDIN</code>.
     * 
     * @throws Exception if the server is not started or cannot be stopped
     */
    void startServer() throws Exception
    {
        // Set first, so code that runs later in this JVM already sees the configuration directory.
        System.setProperty("Configuration.basedir", configDir);

        // now register the shutdown
        TomcatServerThread tomcatServerThread = new TomcatServerThread(this);
        // As a JVM shutdown hook, this thread runs when the process ends, including through the
        // System.exit at the end of startServer.
        Runtime.getRuntime().addShutdownHook(tomcatServerThread);

        // listen on std in
        webappThread = new Thread(new TomcatStdinReader(this));

        // The monitor thread starts before Tomcat is configured. The stdin thread created above is
        // started only after tomcat.start has been attempted.
        monitorThread = new Thread(new TomcatRestartWatcher(this));
        monitorThread.start();
        
        ThreadHandler.add(monitorThread);
           
        // now set the tomcat attributes
        tomcat.setHostname("localhost");
        tomcat.setBaseDir(baseDir);
        // In debug mode Tomcat output is silenced unless this logger has DEBUG enabled; outside
        // debug mode Tomcat is never silenced.
        if(debugMode)
        {
        	tomcat.setSilent(!logger.isEnabled(LogLevel.DEBUG));
        }
        else
        {
        	tomcat.setSilent(false);        
        }
        tomcat.setPort(httpPort);
        
        // Resolution order: if configDir has neither file, both paths move to fallbackDir/conf.
        // Each file still missing then falls back on its own to fallbackDir/installation. For
        // example, if configDir has only context.xml, that file is used and web.xml comes from
        // fallbackDir/installation/web.xml.
        File webXmlFile = new File(configDir, "/conf/web.xml");
        File contextXmlFile = new File(configDir, "/conf/context.xml");
        
        if (!webXmlFile.exists() && !contextXmlFile.exists())
        {
            webXmlFile = new File(fallbackDir, "/conf/web.xml");
            contextXmlFile = new File(fallbackDir, "/conf/context.xml");
        }
        
        if (!webXmlFile.exists())
        {
            webXmlFile = new File(fallbackDir, "/installation/web.xml");         
        }
        
        if (!contextXmlFile.exists())
        {
            contextXmlFile = new File(fallbackDir, "/installation/context.xml");         
        }
        
        if (!debugMode)
        {
            logger.debug("Use web.xml: ", webXmlFile.getAbsolutePath());
            logger.debug("Use context.xml: ", contextXmlFile.getAbsolutePath());
        }

        // add webapp with empty context, this is the context '/'
        Context context = tomcat.addWebapp("", baseDir);
        // Clears the default web.xml on every ContextConfig listener that addWebapp attached. The
        // context-level defaults are then set from the resolved files below.
        LifecycleListener[] listeners = context.findLifecycleListeners();
        for (int i = 0; i < listeners.length; i++)
        {
        	if (listeners[i] instanceof ContextConfig)
        	{
        		((ContextConfig)listeners[i]).setDefaultWebXml(null);
        	}
        }

        // The "*" pattern matches every jar name, so no jar is scanned for pluggability or TLDs.
        StandardJarScanFilter filter = new StandardJarScanFilter();
        filter.setPluggabilitySkip("*");
        filter.setTldSkip("*");

        ((StandardContext)context).setDefaultContextXml(contextXmlFile.getAbsolutePath());        
        ((StandardContext)context).setDefaultWebXml(webXmlFile.getAbsolutePath());
        // Reloading is off, so class or resource changes do not restart the context.
        context.setReloadable(false);
        context.getJarScanner().setJarScanFilter(filter);
        
        // Added by class name, so Tomcat instantiates the public static nested listener class
        // itself when the context starts.
        context.addApplicationListener(WebserviceContextListener.class.getName());

        // activate compression
        Connector connector = tomcat.getConnector();
        // The HTTPS connector below is given the same three compression settings, so both ports
        // compress the same MIME types above the same 2048 size threshold.
        connector.setProperty("compression", "");
        connector.setProperty("compressionMinSize", "2048"); 
        connector.setProperty("compressableMimeType", "text/html,text/css,text/xml,application/json,application/javascript");          

        try
        {
            // The whole HTTPS setup is inside the try. Any failure here is only logged, and the
            // server still starts with the HTTP connector alone.
            Connector httpsConnector = new Connector();
            httpsConnector.setPort(httpsPort);
            httpsConnector.setSecure(true);
            httpsConnector.setScheme("https");
            httpsConnector.setProperty("keyAlias", AppManager.decode(""));
            httpsConnector.setProperty("keystorePass", AppManager.decode(""));

            // The keystore is looked up beside the resolved context.xml, wherever that came from.
            // keystoreFile is set only when this file exists.
            File keyStoreFile = new File(contextXmlFile.getParentFile(), "tc_visionx_keystore");
            if (keyStoreFile.exists())
            {            
                httpsConnector.setProperty("keystoreFile", keyStoreFile.getAbsolutePath());
            }
            
            httpsConnector.setProperty("clientAuth", "false");
            httpsConnector.setProperty("sslProtocol", "TLS");
            httpsConnector.setProperty("SSLEnabled", "true");   
                        
            httpsConnector.setProperty("compression", "");
            httpsConnector.setProperty("compressionMinSize", "2048"); 
            httpsConnector.setProperty("compressableMimeType", "text/html,text/css,text/xml,application/json,application/javascript");          
            
            tomcat.getService().addConnector(httpsConnector);
        }
        catch (Throwable t)
        {
        	logger.error(t);
        }
        
        try
        {                                
            // Start failures are printed and tolerated. The finally block still starts the stdin
            // thread and waits, so the process stays alive for an EXIT command.
            tomcat.start();        
        }
        catch (Throwable tolerate)
        {
            tolerate.printStackTrace();
        }
        finally
        {
            if (webappThread != null)
            {
                webappThread.start();
                ThreadHandler.add(webappThread);
                
                // Blocks the main thread on this object's monitor until stopServer calls
                // notifyAll.
                synchronized (this)
                {
                    wait();            
                }
            }
        }
        
        // Reached after the wait ends. Exiting runs the registered shutdown hook.
        System.exit(0);
    }    

    /**
     * Stops the server.
     * 
     * @throws Exception if the server cannot be stopped
     */
    void stopServer() throws Exception
    {
        // stopServer sets tomcat to null at the end, so a second call does nothing.
        if (tomcat != null)
        {
            try
            {
                // The threads are stopped first. Tomcat is stopped in the finally, so it still
                // shuts down if stopping a thread throws.
                webappThread = ThreadHandler.stop(webappThread);
                monitorThread = ThreadHandler.stop(monitorThread);
                
            }
            finally
            {
                try
                {
                    tomcat.stop();
                    tomcat.destroy();
                    tomcat = null;                    
                }
                finally
                {
                    // Done in the innermost finally, so the waiting startServer is released even
                    // when tomcat.stop or destroy throws.
                    synchronized (this)
                    {
                        notifyAll();
                    }
                }
            }
        }
    }
    
    /**
     * Each call reads exactly two serialized objects in order, the command String and then a
     * Hashtable of parameters. It runs at most one matching branch; an unknown command changes
     * nothing but still gets the "OK" reply.
     */
    final void handleCommand(InputStream stdin) throws Exception
    {
        if (serializer == null)
        {
            // Created on first use and reused for every later command.
            serializer = new UniversalSerializer();
        }
        
        DataInputStream din = new DataInputStream(stdin);
        try
        {
            // read the command
            String command = (String)serializer.read(din);
            
            // read the map
            Hashtable<String, Object> parameterMap = (Hashtable<String, Object>)serializer.read(din);            

            // exit the server
            if ("EXIT".equals(command))
            {
                // After this, startServer's wait ends and the process exits.
                stopServer();
            }
            else if ("RSMAN".equals(command))
            {
                // RSMAN and CMDAT accept a null map or a missing APP entry and then act on
                // everything. With an APP value they act only on that application.
                if (parameterMap == null)
                {
                    Database.releaseSecurityManager();              
                }
                else
                {
                    String appUuid = (String)parameterMap.get("APP");
                
                    if (appUuid == null)
                    {
                        Database.releaseSecurityManager();
                    }
                    else
                    {
                        Server.getInstance().getMonitoring().releaseSecurityManager(appUuid);
                    }
                    
                }
            }
            else if ("RMSMAN".equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                
                Server.getInstance().getMonitoring().removeSecurityManager(appUuid);
            }
            else if ("CLCON".equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                
                Server.getInstance().getMonitoring().closeConnections(appUuid);
            }
            else if ("RAM".equals(command))
            {
                // RAM and the delete command act only when an AppManager instance already exists
                // for the UUID; otherwise they do nothing.
                String appUuid = (String)parameterMap.get("APP");             
                if (AppManager.hasInstance(appUuid))
                {
                    AppManager.getInstance(appUuid).release();
                }
            }
            else if (ServerConnector.CMD_DESTROY_APPMANAGER.equals(command))
            {
                AppManager.destroy();
            }
            else if (ServerConnector.CMD_DELETE_APPMANAGER.equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                if (AppManager.hasInstance(appUuid))
                {
                    AppManager.getInstance(appUuid).markDeleted();
                }
            }
            else if ("DAPP".equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                AppManager.tryToDelete(appUuid);
            }
            else if ("NAPP".equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                AppManager.newApplication(appUuid);
            }
            else if ("CLIMG".equals(command))
            {
                // A mapping name that StringUtil.isEmpty treats as empty clears the whole image
                // cache. Otherwise only that one image is cleared.
                String mappingName = (String)parameterMap.get("MAPPING");
                if (StringUtil.isEmpty(mappingName))
                {
                    UIImage.clearImageCache();
                }
                else
                {
                    UIImage.clearImage(mappingName);
                }
            }
            else if (ServerConnector.CMD_RELEASE_VXLIB.equals(command))
            {
                LibraryUtil.release(new File((String)parameterMap.get("FILE")));
            }
            else if (ServerConnector.CMD_PREVIEW_SCREEN.equals(command))
            {
                MobileMenuCache.setCurrentScreen((String)parameterMap.get("APP"), (String)parameterMap.get("SCREEN"));
            }
            else if (ServerConnector.CMD_RESOURCE_CHANGED.equals(command))
            {
                PreviewResourcePhaseController.setChanged((String)parameterMap.get("APP"));
            }
            else if (ServerConnector.CMD_BUILT_EVENT.equals(command))
            {
                String appUuid = (String)parameterMap.get("APP");
                
                // Proceeds when the app already has an AppManager or a CINAPP marker is still
                // cached. The marker is removed so it is used only once.
                if (AppManager.hasInstance(appUuid) || objectCache.get("INIT: " + appUuid) != null)
                {
                    objectCache.remove("INIT: " + appUuid);
                    
                    AppManager amInstance = AppManager.getInstance(appUuid);

                    // Metadata is cleared and the event dispatched only if someone listens. PATH
                    // and CLASS build the CompiledClass, and HAS_ERROR is passed through as a
                    // Boolean.
                    if (amInstance.hasBuiltListener())
                    {
                        DBAccess.clearMetaData(appUuid);
                        
                        CompiledClass compliledClass = new CompiledClass((String)parameterMap.get("PATH"), (String)parameterMap.get("CLASS"));
                        amInstance.eventBuilt().dispatchEvent(compliledClass, (Boolean)parameterMap.get("HAS_ERROR"));
                    }
                }
            }
            else if (ServerConnector.CMD_LICENSE_CHANGED.equals(command))
            {
                LicenseAccess.getInstance().reload();
            }
            else if ("DELHIDX".equals(command))
            {
                OnlineHelpPreviewUI.deleteSearchIndex((String)parameterMap.get("APP"));
            }
            else if (ServerConnector.CMD_CLEAR_SYSMESSAGES.equals(command))
            {
                TranslationPreviewSystemMessagesProvider.clearCache((String)parameterMap.get("APP"));
            }
            else if ("CINAPP".equals(command))
            {
                // Stores the marker checked by the built-event branch, passing 15000L as the
                // object cache's third argument.
                objectCache.put("INIT: " + (String)parameterMap.get("APP"), Boolean.TRUE, 15000L);
            }
            else if ("CREVUICSS".equals(command))
            {
                VaadinPreviewUI.reloadCss((String)parameterMap.get("APP"));
            }
            else if ("CRELVUI".equals(command))
            {
                VaadinPreviewUI.reload((String)parameterMap.get("APP"));
            }
            else if ("CRELRUICSS".equals(command))
            {
                PreviewResourcePhaseController.reloadCss((String)parameterMap.get("APP"));
            }
            else if ("CRELMUI".equals(command))
            {
                PreviewResourcePhaseController.relaunch((String)parameterMap.get("APP"));
            }
            else if ("CRELMOMEN".equals(command))
            {
                PreviewResourcePhaseController.reloadMenu((String)parameterMap.get("APP"));
            }
            else if ("FLVAL".equals(command))
            {
                String ident = (String)parameterMap.get("IDENT");
                
                LicenseAccess.getInstance().loginClient(ident);
            }
            else if ("CILIBS".equals(command))
            {
                // LIBS is passed on as a raw List without checking its element types.
                AppManager.ignore((String)parameterMap.get("APP"),
                				  (List)parameterMap.get("LIBS"));
            }
            else if ("CIOPT".equals(command))
            {
                // IGNORE arrives as text. For example, "TRUE" gives true, while "1" or a missing
                // value gives false.
                ResourceAccess.setIgnoreOption((String)parameterMap.get("APP"),
                                               (String)parameterMap.get("OPTION"),
                                               Boolean.parseBoolean((String)parameterMap.get("IGNORE")));
            }
            else if (ServerConnector.CMD_LOG_LEVEL.equals(command))
            {
                // LOGLEVEL maps logger names to levels, and each entry is applied separately. A
                // missing map throws a NullPointerException in the loop, which still leads to the
                // "OK" reply.
                Map<String, LogLevel> levelMap = (Map)parameterMap.get("LOGLEVEL");
            
                for (Map.Entry<String, LogLevel> entry : levelMap.entrySet())
                {
                    LoggerFactory.setLevel(entry.getKey(), entry.getValue());
                }
            }
            else if ("CMDAT".equals(command))
            {
                // Same null handling as RSMAN: no map or no APP clears metadata for all
                // applications, otherwise only for the given one.
                if (parameterMap == null)
                {
                    DBAccess.clearMetaData();              
                }
                else
                {
                    String appUuid = (String)parameterMap.get("APP");
                
                    if (appUuid == null)
                    {
                        DBAccess.clearMetaData();
                    }
                    else
                    {
                        DBAccess.clearMetaData(appUuid);
                    }
                }
            }
        }
        finally
        {
            // Closing the DataInputStream also closes the stream passed in. "OK" is printed even
            // when reading or dispatching throws, so the reader always gets exactly one reply per
            // command.
            din.close();
            
            // notify the reader
            System.out.println("OK");
        }
    }
    
    /**
     * Extends Tomcat's WebSocket context listener, so the server container exists before the
     * endpoints are added. It also registers the designer upload handler with AdminService for the
     * context's lifetime.
     */
    public static class WebserviceContextListener extends WsContextListener
    {
        /**
         * Static, so contextInitialized and contextDestroyed register and unregister the same
         * delegate object.
         */
        private static ReactUIDesignerUploadDelegate uploadDelegate = new ReactUIDesignerUploadDelegate();
        
        @Override
        public void contextInitialized(ServletContextEvent sce)
        {
            // Must run first: the parent sets up the WebSocket container that is read from the
            // servlet context below.
            super.contextInitialized(sce);
            
            try
            {                                            
                // A failed registration is logged and does not stop the WebSocket endpoints from
                // being added.
                AdminService.register("visionx", "reactUIDesignerUpload", uploadDelegate);
            }
            catch (Throwable e)
            {
                LoggerFactory.getInstance(TomcatStarter.class).error(e);
            }
                        
            // Reads the container through the standard JSR 356 servlet-context attribute.
            ServerContainer sc = (ServerContainer)sce.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
            
            try
            {
                // The two required endpoints turn a DeploymentException into a RuntimeException,
                // which fails context startup.
                sc.addEndpoint(PreviewWebSocket.class);
            } 
            catch (DeploymentException e)
            {
                throw new RuntimeException(e);
            }
            try
            {
                sc.addEndpoint(VisionXWebSocket.class);
            } 
            catch (DeploymentException e)
            {
                throw new RuntimeException(e);
            }
            // The third endpoint is loaded by name. If the class is absent it is skipped silently,
            // but if it exists and fails to deploy, startup fails like the others.
            try
            {
                //optional endpoint, only registered if the class is available
                Class<?> clazz = Class.forName("com.obnodor.rad.server.http.rest.WebSocketListener");
                
                sc.addEndpoint(clazz);
            } 
            catch (ClassNotFoundException cnfe)
            {
                //ignore                
            }
            catch (DeploymentException e)
            {
                throw new RuntimeException(e);
            } 
        }
        
        @Override
        public void contextDestroyed(ServletContextEvent sce)
        {
            try
            {                                            
                // Unregisters before the parent's cleanup, the reverse of the order used in
                // contextInitialized.
                AdminService.unregister("visionx", "reactUIDesignerUpload", uploadDelegate);
            }
            catch (Throwable e)
            {
                LoggerFactory.getInstance(TomcatStarter.class).error(e);
            }

            super.contextDestroyed(sce);
        }
    }
    
}	// TomcatStarter
