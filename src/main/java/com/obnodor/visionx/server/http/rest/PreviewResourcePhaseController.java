/*
 * Tracks the web and mobile preview launchers and feeds the preview with the right application
 * code, reacting to each phase of a REST launch request. The constructor checks the license file
 * and required product features before anything else, then registers a listener for deleted
 * applications. During a launch, resourcePhaseChanged resolves the application name, switches the
 * thread class loader, records the launcher under its client id and restores earlier screens. The
 * static relaunch, reloadCss and reloadMenu methods walk that shared launcher map and push JSON
 * commands from sendCommand to every launcher showing the named application. The shared maps are
 * static, so all controller instances see the same launchers, changed flags and relaunch cache.
 */
package com.obnodor.visionx.server.http.rest;

import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ApplicationMetaData;
import com.obnodor.rad.server.http.rest.event.ApplicationEvent;
import com.obnodor.rad.server.http.rest.event.CommandEvent;
import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.rad.server.http.rest.event.LaunchParameterEvent;
import com.obnodor.rad.server.http.rest.event.LauncherEvent;
import com.obnodor.rad.server.http.rest.event.ResourcePhaseEvent;
import com.obnodor.rad.server.http.rest.event.ResponseEvent;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.ExitCommand;
import com.obnodor.rad.server.http.rest.transfer.base.command.LaunchCommand;
import com.obnodor.rad.ui.web.impl.IPushHandler;
import com.obnodor.rad.ui.web.impl.WebFactory;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ObjectCacheInstance;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.event.type.IDeletedListener;
import com.obnodor.visionx.server.http.UIUtil;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.remote.AbstractConnection;

import org.apache.commons.codec.binary.Base64;

/**
 * Special resource phase controller for the mobile/web preview.
 *
 */
public class PreviewResourcePhaseController implements IWorkScreenLoader, IResourcePhaseController
{
	/** weak list of launchers. */
	static WeakHashMap<Object, WebLauncher> webLaunchers = new WeakHashMap<Object, WebLauncher>();
	
	/** cache for relaunching applications, for not losing sessions/screens. */
	private static ObjectCacheInstance relaunchCache = new ObjectCacheInstance();

	/** applications with changed resources. */
	private static Hashtable<String, Boolean> changedApplications = new Hashtable<String, Boolean>();

	/**
	 * Shared by all instances; each constructor call adds this same listener to the deleted event
	 * of AppManager.
	 */
	private static IDeletedListener deletedListener = new DeletedApplicationListener();
	
	/**
	 * Holds the base URL of the first launch request seen in the init launcher phase; later
	 * launches never overwrite it.
	 */
	static String baseUrl;
	
	/**
	 * The constructor for the controller.
	 */
	@SuppressWarnings("resource")
	public PreviewResourcePhaseController()
	{
		// Any failure inside this block, including a missing node or a parse error, ends as a
		// LicenseException with the single message "Invalid license!", so the real cause is not
		// passed on.
		try
	    {
	        // The first candidate is license.xml in the directory of the "visionx" application
	        // zone.
	        ApplicationZone config = Configuration.getApplicationZone("visionx");
	        File licenseFile = new File(config.getDirectory(), "license.xml");
		    
            // The exception is created only to read the current call stack, not thrown unless the
            // stack is too short.
            Throwable t = new Exception();
            
            StackTraceElement ste[] = t.getStackTrace();
            
            if (ste == null || ste.length < 2)
            {
                throw t;
            }
            
            // The fallback locations are searched only when the top stack frame does not belong to
            // the named class.
            if (!"com.obnodor.visionx.SecurityChecks".equals(ste[0].getClassName()))
            {
                // Fallback order: the zone directory, then a folder under the user home, then the
                // path in the environment variable; each step runs only if the file found so far
                // does not exist.
                if (!licenseFile.exists())
                {
                    licenseFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
                }
                
                if (!licenseFile.exists())
                {
                	String sLicense = System.getenv("visionx_license");
                    
                	// A set but wrong environment path is not caught here; it fails at the
                	// existence check below.
                	if (sLicense != null)
                    {
                		licenseFile = new File(sLicense);
                    }
                }
            }
	        
		    // Reached with whichever candidate was chosen last; if none exists the license is
		    // rejected.
		    if (!licenseFile.exists())
			{
				throw new Exception();
			}
		    
			// Automatic decryption is switched on before reading, so the XML is read with
			// decryption applied.
			XmlWorker xmlLicense = new XmlWorker();
			//enable decryption
			xmlLicense.setAutomaticDecrypt(true);
			
			XmlNode root = xmlLicense.read(licenseFile);
			
			// The data node is Base64 decoded, deserialized into a string, decoded by AppManager
			// and parsed again as XML, giving a second copy of the information node.
			byte[] data = Base64.decodeBase64(root.getNode("/license/data").getValue());
			
			String license = AppManager.decode((String)new UniversalSerializer().read(new DataInputStream(new ByteArrayInputStream(data))));
			
			XmlNode nodeInformation = xmlLicense.read(new ByteArrayInputStream(license.getBytes("UTF-8"))).getNode("/information");
			XmlNode nodeSigned = root.getNode("/license/information");
			
			//Sign check!
			if (!nodeInformation.toString().equals(nodeSigned.toString()))
			{
				throw new Exception();
			}
			
			// Both values may list several entries separated by commas, each one a pattern for
			// StringUtil.like.
			String sVersion = nodeInformation.getNodeValue("/version");
			String sAllowed = nodeInformation.getNodeValue("/type");
			
			String curVersion = "6.0.351";
			String curAllowed = "Desktop";
			
			boolean bVersionOK = false;
			
			// The current version is accepted if it matches any one listed pattern; the loop stops
			// at the first match.
			List<String> versions = StringUtil.separateList(sVersion, ",", true);
			int i = 0, size = versions.size();
			
			for (; i < size && !bVersionOK; i++)
			{
				bVersionOK = StringUtil.like(curVersion, versions.get(i));
				if (bVersionOK)
				{
					break;
				}
			}
			
			if (!bVersionOK)
			{
				throw new Exception();
			}
			
			boolean bAllowedOK = false;
			
			// Types are compared in lower case, so an entry "desktop" or "DESKTOP" both match the
			// current type.
			List<String> allowedList = StringUtil.separateList(sAllowed, ",", true);
			i = 0;
			size = allowedList.size();
			
			for (; i < size && !bAllowedOK; i++)
			{
				bAllowedOK = StringUtil.like(curAllowed.toLowerCase(), ((String)allowedList.get(i)).toLowerCase());
			}
			
			if (!bAllowedOK)
			{
				throw new Exception();
			}
			
			// For the desktop type the servlet API, the embedded Tomcat class and the session
			// class must all be found, and the servlet and session classes must come from the same
			// directory.
			if ("Desktop".equalsIgnoreCase(curAllowed))
			{
				String serverPath = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
				
				if (serverPath == null)
				{
					throw new Exception();
				}
				
				// Only the directories are compared, so two different jar files in one folder pass
				// this check.
				serverPath = FileUtil.getDirectory(serverPath);
				
				if (ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class") == null)
				{
					throw new Exception();
				}
				
				String sessionPath = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
				
				if (sessionPath == null)
				{
					throw new Exception();
				}
				
				sessionPath = FileUtil.getDirectory(sessionPath);
				
				if (!sessionPath.equals(serverPath))
				{
					throw new Exception();
				}
			}
			
			// Hands the accepted file, its information and the embedded node to the shared
			// LicenseAccess for later feature checks.
			LicenseAccess.getInstance().setInformation(licenseFile, nodeInformation, root.getNode("/license/embedded")); 
			
	    }
	    catch (Throwable t)
	    {
	        throw new LicenseException("Invalid license!");
	    }
	    
	    // Runs outside the try block, so a missing feature surfaces with its own exception rather
	    // than "Invalid license!".
	    LicenseAccess.checkFeature(ProductFeature.Html5, ProductFeature.Mobile);
	    
	    AppManager.eventDeleted().addListener(deletedListener);
	}
	
	/**
	 * {@inheritDoc}
	 * Sets the class loaders of the application and keeps track of the launchers.
	 * 
	 * @see IResourcePhaseController#resourcePhaseChanged(com.obnodor.rad.server.http.rest.event.ResourcePhaseEvent)
	 */
	public void resourcePhaseChanged(ResourcePhaseEvent pEvent)
	{
		// Only runtime exceptions are handled below; each case casts the event to the subtype its
		// phase delivers.
		try
		{
			switch (pEvent.getPhase())
			{
				// Before the UI is built, the thread context loader and the ResourceUtil thread
				// loader are set to the application's client-server loader, so resources resolve
				// from the previewed application.
				case ResourcePhaseEvent.PHASE_BEFORE_UI:
				{
					MobileLauncher launcher = ((LauncherEvent)pEvent).getLauncher();
					
					if (launcher != null)
					{
						ClassLoader cl = getResourceClassLoader(UIUtil.getApplicationName(launcher));
						
						Thread.currentThread().setContextClassLoader(cl);
						ResourceUtil.setThreadClassLoader(cl);
					}
					
					break;
				}
				
				// For launch commands the application name is resolved in this order: the command
				// itself, the request URI, the router's default name, then the only visible
				// application.
				case ResourcePhaseEvent.PHASE_BEFORE_UPDATE_UI: 
				{
					AbstractCommand cmd = ((CommandEvent)pEvent).getCommand();
					
					if (cmd instanceof LaunchCommand)
					{
						String sAppName = ((LaunchCommand)cmd).getApplicationName();
						
						if (StringUtil.isEmpty(sAppName))
						{
							StartupRequest startupRequest = pEvent.getRequest().cast(StartupRequest.class);
							String sRequestUri = startupRequest.getRequestUri();
							
							if (!StringUtil.isEmpty(sRequestUri))
							{
								// The offsets are the lengths of the two URI prefixes, "/app/ui/"
								// with 8 characters and "/app/ui_dev/" with 12. Example:
								// "/x/app/ui/demo/index" gives idx 2, the name starts at 10, the
								// next slash is at 14, so the name is "demo".
								int iType = 8; 
								int idx = sRequestUri.indexOf("/app/ui/");
								
								if (idx < 0)
								{
									// dev mode...
									idx = sRequestUri.indexOf("/app/ui_dev/");
									iType = 12;
								}
								
								// When neither prefix exists idx is -1, and the check below
								// rejects it so no name is taken from the URI.
								int iAppEnd = sRequestUri.indexOf("/", idx+iType);
								
								// Without a trailing slash the name runs to the end, so
								// "/app/ui/demo" gives "demo".
								if (iAppEnd == -1)
								{
									iAppEnd = sRequestUri.length();
								}
								
								if (idx >= 0 && iAppEnd > idx)
								{
									sAppName = sRequestUri.substring(idx+iType, iAppEnd);
									// The resolved name is written back into the request so later
									// phases, such as the response phase, read the same name.
									startupRequest.setApplicationName(sAppName);
								}
							}
						
							if (StringUtil.isEmpty(sAppName))
							{
								// use the default application name or the only visible application
								String defAppName = cmd.getCommandRouter().getApplication().getDefaultApplicationName();
								
								if (!StringUtil.isEmpty(defAppName))
								{
									sAppName = defAppName;
									startupRequest.setApplicationName(sAppName);
								}
								else
								{
									// With zero or several visible applications no name is chosen
									// and sAppName stays empty.
									List<String> apps = AppManager.listApplicationNames(Configuration.ApplicationListOption.Visible);
									
									if (apps.size() == 1)
									{
										sAppName = apps.get(0);
										startupRequest.setApplicationName(sAppName);
									}
								}
							}
						}
						
						// The application is built before its loader is taken, so the loader sees
						// the current compiled classes.
						AppManager am = AppManager.getInstance(sAppName);
						am.build();
						
						ClassLoader cl = am.getClientServerClassLoader();
						
						Thread.currentThread().setContextClassLoader(cl);
						ResourceUtil.setThreadClassLoader(cl);
					}
					
					break;
				}
				
				// After a successful launch the launcher gets the preview listeners and is stored
				// under the request's client id, which is the key getLauncher and the reload
				// methods use.
				case ResourcePhaseEvent.PHASE_AFTER_UPDATE_UI:
				{
					AbstractCommand cmd = ((CommandEvent)pEvent).getCommand();
					
					if (cmd instanceof LaunchCommand)
					{
						MobileLauncher launcher = cmd.getLauncher();
						
						PreviewListener.attachListeners(launcher);
						
						synchronized (webLaunchers)
						{
							((WeakHashMap)webLaunchers).put(pEvent.getRequest().getClientId(), launcher);
						}
						
						// Runs after registration, so a relaunched client regains its screens on
						// the newly stored launcher.
						restoreScreens((LaunchCommand)cmd, launcher);
					}
					else if (cmd instanceof ExitCommand)
					{
						synchronized (webLaunchers)
						{
							webLaunchers.remove(pEvent.getRequest().getClientId());
						}
					}
					
					break;
				}
				
				case ResourcePhaseEvent.PHASE_INIT_LAUNCHER:
				{
					AbstractCommand cmd = ((CommandEvent)pEvent).getCommand();
					
					if (cmd instanceof LaunchCommand)
					{
						StartupRequest startupRequest = pEvent.getRequest().cast(StartupRequest.class);

						// A react client needs the Html5 feature; every other technology needs the
						// Mobile feature.
						if ("react".equals(startupRequest.getTechnology()))
						{
							LicenseAccess.checkFeature(ProductFeature.Html5);
						}
						else
						{
							LicenseAccess.checkFeature(ProductFeature.Mobile);
						}
						
						if (baseUrl == null)
						{
							baseUrl = startupRequest.getBaseUrl();
						}
					}
					
					// This runs for every command in this phase, not only for launch commands.
					Hashtable htParams = ((LaunchParameterEvent)pEvent).getParameter();
					
					if (UIUtil.isEmbedded())
					{
						// Embedded mode makes the data source the role for the metadata cache.
						htParams.put("RemoteDataSource.MetaDataCacheRole", RemoteDataSource.MetaDataCacheRole.DataSource.toString().toUpperCase());
					}
					
					// The web factory is registered only for this thread while UIImage.setDefaults
					// runs; the finally block removes it even if that call fails.
					UIFactoryManager.registerThreadFactoryInstance(new WebFactory(null));
					
                    try
                    {
                        UIImage.setDefaults();
                    }
                    finally
                    {
    					UIFactoryManager.unregisterThreadFactoryInstance();
                    }
					
					break;
				}
				
				case ResourcePhaseEvent.PHASE_SEND_RESPONSE:
				{
					AbstractCommand cmd = ((ResponseEvent)pEvent).getCommand();
					
					if (cmd instanceof LaunchCommand)
					{
						List<ApplicationResponse> responseList = ((ResponseEvent)pEvent).getResponse();
						
						if (responseList != null)
						{
							StartupRequest startupRequest = pEvent.getRequest().cast(StartupRequest.class);
							String appName = startupRequest.getApplicationName();
							
							for (ApplicationResponse resp : responseList)
							{
								if (resp instanceof ApplicationMetaData)
								{
									// remove both reads and clears the flag, so one setChanged
									// call marks only the next launch response as having live
									// resources. The identity test works because setChanged stores
									// the Boolean.TRUE constant and remove returns null for
									// unknown names.
									if (changedApplications.remove(appName) == Boolean.TRUE)
									{
										((ApplicationMetaData)resp).setLiveResources(true);
									}
								}
							}
						}
					}
				
					break;
				}
				
				case ResourcePhaseEvent.PHASE_CREATE_APPLICATION: 
				{
					// Makes this controller the work screen loader, so loadWorkScreen below is
					// used for the new application.
					ProjX projX = (ProjX)((ApplicationEvent)pEvent).getApplication();
					projX.setWorkScreenLoader(this);
					break;
				}
			}
		}
		catch (RuntimeException re)
		{
			String msg = re.getMessage();
			
			// Both invalid-application messages are logged in full and then rethrown as one
			// message; any other runtime exception passes through unchanged.
			if ("Invalid application!".equals(msg) || "Invalid application (configuration)!".equals(msg))
			{
				LoggerFactory.getInstance(PreviewResourcePhaseController.class).error(re);
				
				throw new RuntimeException("Invalid application!");
			}
			
			throw re;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IWorkScreen loadWorkScreen(IApplication pApplication, String pstrWorkScreenClassName, 
			AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
        // In embedded mode the metadata cache of the connection is switched off before the screen
        // is loaded.
        if (UIUtil.isEmbedded())
        {
        	pConnection.setProperty("server.client.metadatacache_option", MetaDataCacheOption.Off.toString());
        }

        // The class loader is the thread context loader set in the earlier phases, so screens come
        // from the previewed application.
        return ((ProjX)pApplication).loadWorkScreen(
        		getWorkScreenClassLoader(pApplication), pstrWorkScreenClassName, pApplication, pConnection, pParameter);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
	{
		// Depends on the phase handling above having set the context loader on this thread.
		return Thread.currentThread().getContextClassLoader();
	}

	/**
	 * {@inheritDoc}
	 */
	public ClassLoader getResourceClassLoader(String applicationName)
	{
		// Unlike the launch phase, this does not build the application first.
		return AppManager.getInstance(applicationName).getClientServerClassLoader();
	}

	/**
	 * Sets the application "changed" to get new resources.
	 * 
	 * @param applicationName the application's name
	 */
    public static void setChanged(String applicationName)
    {
    	// Read and cleared in the send response phase of the next launch of this application.
    	changedApplications.put(applicationName, Boolean.TRUE);
    }
    
	/**
	 * Gets the launcher instance equivalent to the response id of a {@link StartupRequest}.
	 * 
	 * @param responseId the response id
	 * @return the {@link WebLauncher} instance or null, if not found
	 */
	public static WebLauncher getLauncher(Object responseId)
	{
		// Synchronized on the map because WeakHashMap is not thread safe and the reload methods
		// iterate it.
		synchronized (webLaunchers)
		{
			return webLaunchers.get(responseId);
		}
	}
	
    /**
     * Sends a command to all launchers showing an application managed by {@link AppManager}.
     * 
     * @param applicationName the {@link AppManager} application name
     */
    public static void relaunch(String applicationName)
    {
    	// send reload command to UI client
    	ServerConnector.sendReloadMobileUI(applicationName);

    	// reload running client platform (web preview etc.)
    	synchronized (webLaunchers)
		{
	        // The map is locked for the whole loop, including command creation and pushing, so
	        // launches and exits wait until all pushes finish.
	        for (Map.Entry<Object, WebLauncher> entry : webLaunchers.entrySet())
	        {
	        	WebLauncher launcher = entry.getValue();
	        	
	        	if (launcher != null)
	        	{
	        		// Launchers are matched by their Application.name parameter; applicationName
	        		// must not be null because equals is called on it.
	        		String appName = launcher.getParameter("Application.name");
	        		
	        		if (applicationName.equals(appName))
		            {
		                try
		                {
		                	Object relaunchToken = null;

		                    IApplication application = launcher.getApplication();
		    				
		                    Object[] relaunchState = null;
		                    
		                    if (application instanceof IConnectable)
		                    {
		                    	IConnectable connectable = (IConnectable)application;
		                    	// State is saved only for connected applications: user name, a
		                    	// fixed label and, for ProjX, the screen class names.
		                    	if (connectable.isConnected())
		                    	{
		                    		relaunchState = new Object[3];
			            			relaunchState[0] = connectable.getConnection().getUserName();
				            		relaunchState[1] = "VisionX";
				            		
				            		if (application instanceof ProjX)
				            		{
				            			ProjX projX = (ProjX)application;
				            			
				            			StringBuilder screens = new StringBuilder();
				            			
				            			// Screen class names are joined with semicolons, e.g. two
				            			// screens give "a.B;c.D".
				            			for (IWorkScreen screen : projX.getWorkScreens())
				            			{
				            				if (screens.length() > 0)
				            				{
				            					screens.append(";");
				            				}
				            				
				            				screens.append(screen.getClass().getName());
				            			}
				            			
				            			relaunchState[2] = screens.toString();
				            		}
		                    	}
		                    }
		                    
		                    if (relaunchState != null)
		            		{
		            			// The cache returns a token for the state with a lifetime of
		            			// 20000; restoreScreens takes the state back by this token through
		            			// the relaunchId argument.
		            			relaunchToken = relaunchCache.put(relaunchState, 20000L);
		            		}

		                    Map<String, Object> args = new HashMap<String, Object>();
		                    
		                    if (relaunchToken != null)
		                    {
		                    	args.put("relaunchId", relaunchToken);
		                    }
		                    
		                    // The command carries relaunchId only when state was saved, so a
		                    // relaunch without connection starts a fresh session.
		                    byte[] responseData = sendCommand("dyn:relaunch", args);
		                    
		                    ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);
		                    if (logger.isEnabled(ILogger.LogLevel.DEBUG))
		                    {
		                    	logger.debug(new String(responseData));
		                    }
		                    
		                    // Each push handler reads its own stream over the same data, so every
		                    // handler gets the whole command.
		                    ByteArrayInputStream inputStream = new ByteArrayInputStream(responseData);
							IPushHandler[] pushHandlers = launcher.getPushHandlers();
							if (pushHandlers != null)
							{
		        	    		for (int i = 0; i < pushHandlers.length; i++)
		        	    		{
		        	    			try
		        	    			{
		        	    				// A failing handler is only logged at debug level, and the
		        	    				// remaining handlers still receive the command.
		        	    				pushHandlers[i].push(i == 0 ? inputStream : new ByteArrayInputStream(responseData));
		        	    			}
		        	    			catch (Throwable th)
		        	    			{
		        	    				logger.debug("Relaunching client failed!", th);
		        	    			}
		        	    		}
							}
		                }
		                catch (Exception exc)
		                {
		                	// An error for one launcher is logged and the loop goes on with the
		                	// next launcher.
		                	LoggerFactory.getInstance(PreviewResourcePhaseController.class).error(exc);
		                }
		            }
	        	}
	        }
		}
    }
    
    /**
     * Sends a command to all launchers showing an application managed by {@link AppManager}.
     * 
     * @param applicationName the {@link AppManager} application name
     */
    public static void reloadCss(String applicationName)
    {
    	ServerConnector.sendReloadReactUICss(applicationName);

    	// reload running client platform (web preview etc.)
    	synchronized (webLaunchers)
		{
	        for (Map.Entry<Object, WebLauncher> entry : webLaunchers.entrySet())
	        {
	        	WebLauncher launcher = entry.getValue();
	        	
	        	if (launcher != null)
	        	{
	        		String appName = launcher.getParameter("Application.name");
	        		
	        		if (applicationName.equals(appName))
		            {
		                try
		                {
		                	// A fresh random version per call lets the client tell this reload
		                	// apart from earlier ones.
		                	String version = UUID.randomUUID().toString();

		                    Map<String, Object> args = new HashMap<String, Object>();
		                    args.put("version", version);
							
		                    byte[] responseData = sendCommand("dyn:reloadCss", args);
		                    
		                    ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);
		                    if (logger.isEnabled(ILogger.LogLevel.DEBUG))
		                    {
		                    	logger.debug(new String(responseData));
		                    }
		                    
		                    // Handlers get the command the same way as in relaunch: the first
		                    // reuses this stream, each further one a new stream over the same
		                    // bytes.
		                    ByteArrayInputStream inputStream = new ByteArrayInputStream(responseData);
							IPushHandler[] pushHandlers = launcher.getPushHandlers();
							if (pushHandlers != null)
							{
		        	    		for (int i = 0; i < pushHandlers.length; i++)
		        	    		{
		        	    			try
		        	    			{
		        	    				pushHandlers[i].push(i == 0 ? inputStream : new ByteArrayInputStream(responseData));
		        	    			}
		        	    			catch (Throwable th)
		        	    			{
		        	    				logger.debug("Reloading css failed!", th);
		        	    			}
		        	    		}
							}
		                }
		                catch (Exception exc)
		                {
		                	LoggerFactory.getInstance(PreviewResourcePhaseController.class).error(exc);
		                }
            		}
	        	}
	        }
		}
    }
    
    /**
     * Sends a command to all launchers showing an application managed by {@link AppManager}.
     * 
     * @param applicationName the {@link AppManager} application name
     */
    public static void reloadMenu(String applicationName)
    {
		ServerConnector.sendReloadMobileMenu(applicationName);

		// reload running client platform (web preview etc.)
    	synchronized (webLaunchers)
		{
	        for (Map.Entry<Object, WebLauncher> entry : webLaunchers.entrySet())
	        {
	        	WebLauncher launcher = entry.getValue();
	        	
	        	if (launcher != null)
	        	{
	        		String appName = launcher.getParameter("Application.name");
	        		
	        		if (applicationName.equals(appName))
		            {
		                try
		                {
		                    // No arguments are passed, so the JSON holds only the command key.
		                    byte[] responseData = sendCommand("api/menu", null);
		                    
		                    ILogger logger = LoggerFactory.getInstance(PreviewResourcePhaseController.class);
		                    if (logger.isEnabled(ILogger.LogLevel.DEBUG))
		                    {
		                    	logger.debug(new String(responseData));
		                    }
		                    
		                    // Each further handler gets its own stream over the same bytes, as in
		                    // relaunch.
		                    ByteArrayInputStream inputStream = new ByteArrayInputStream(responseData);
							IPushHandler[] pushHandlers = launcher.getPushHandlers();
							if (pushHandlers != null)
							{
		        	    		for (int i = 0; i < pushHandlers.length; i++)
		        	    		{
		        	    			try
		        	    			{
		        	    				pushHandlers[i].push(i == 0 ? inputStream : new ByteArrayInputStream(responseData));
		        	    			}
		        	    			catch (Throwable th)
		        	    			{
		        	    				logger.debug("Reloading menu failed!", th);
		        	    			}
		        	    		}
							}
		                }
		                catch (Exception exc)
		                {
		                	LoggerFactory.getInstance(PreviewResourcePhaseController.class).error(exc);
		                }
		            }
	        	}
	        }
		}
    }
    
	/**
     * Creates the JSON data of a command.
     * 
     * @param command the command name
     * @param arguments the parameters of the command
     * @return the JSON data
     * @throws Exception if an error occurs
     */
    static byte[] sendCommand(String command, Map<String, Object> arguments) throws Exception
    {
		// Despite the name, nothing is sent here; the map is only serialized to JSON bytes for the
		// push handlers.
		Map<String, Object> hsh = new OrderedHashtable();
    	
		hsh.put("command", command);
		
		// With null arguments the arguments key is left out, e.g. {"command":"api/menu"}.
		if (arguments != null)
		{
			hsh.put("arguments", arguments);
		}
		
		LoggerFactory.getInstance(PreviewResourcePhaseController.class).info("Send command [", command, "] with parameters: ", hsh);

		// Uses the object mapper of JSONUtil, so the bytes follow the same JSON rules as the REST
		// responses.
		return JSONUtil.createObjectMapper().writeValueAsBytes(hsh);
    }
	
	/**
	 * Restores old screen states, if the session was switched.
	 * 
	 * @param cmd the launch command
	 * @param launcher the launcher instance
	 */
	private void restoreScreens(LaunchCommand cmd, ILauncher launcher)
	{
		// The relaunchId comes from the client's launch arguments, filled from the token that
		// relaunch pushed.
		Map<String, Object> args = (Map<String, Object>)cmd.getRequest().get("arguments");
		
		String oldLaunch = null;
		
		if (args != null)
		{
			oldLaunch = (String)args.get("relaunchId");
		}
		
		if (!StringUtil.isEmpty(oldLaunch))
		{
			OldSessionChecker checker = null;

			// remove takes the state out of the cache, so a token can be used once; an expired or
			// unknown token yields null and nothing is restored.
			Object[] relaunchState = (Object[])relaunchCache.remove(oldLaunch);
			
            if (relaunchState != null)
            {
            	IApplication application = launcher.getApplication();
            	
            	if (application instanceof ProjX)
            	{
            		checker = new OldSessionChecker((ProjX)application, relaunchState);
            	}
            }
		}
	}

	public void doReopenWorkScreen(CompiledClass pCompClass, Boolean pBFinal)
			throws Throwable
	{
	}

}    // PreviewResourcePhaseController
