/*
 * Hosts a previewed application inside a Vaadin UI. It works out which application to run from the
 * "/app/web/ui/<name>" part of the request URI and binds launching, work-screen loading and UI
 * access to that application's class loader from AppManager. Launch settings are merged from three
 * sources, in order of priority: launch parameters, the VaadinUI servlet entry of the
 * application's web.xml, and the stored application record. Each UI registers itself in a shared
 * weak map in init and leaves it in destroy, so the static reload and reloadCss can reach the live
 * UIs of one application. AppManager build events are wired to reopen changed work screens or to
 * restart the launcher.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.vaadin.web.WebApplicationSetup;
import com.obnodor.rad.model.remote.RemoteDataSource.MetaDataCacheRole;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.HttpContext;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI.VaadinUILauncher;
import com.obnodor.util.ObjectCacheInstance;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.VaadinUISettingsStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.object.ResourceAccess;
import com.vaadin.annotations.Push;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIImage;
import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.IBean;

// Pushes what reload and reloadCss change outside a request; the page's own requests stay XHR, which register the factory.
@Push(transport = Transport.WEBSOCKET_XHR)
public class VaadinPreviewUI extends VaadinUI implements IWorkScreenLoader
{
	/**
	 * Request parameter read in createApplication; when present, its value becomes the ProjX
	 * language.
	 */
	public static final String PARAM_LANGUAGE = "language";
	
	/**
	 * Maps each live UI to its application name: filled in init, cleared in destroy, and scanned
	 * by reload and reloadCss. All access synchronizes on the map itself because WeakHashMap is
	 * not thread-safe, and the weak keys keep the map from holding UIs alive.
	 */
	private static transient WeakHashMap<VaadinPreviewUI, String> uiApplicationNames = new WeakHashMap<VaadinPreviewUI, String>();
	
	/** The argument cache. */
	static transient ObjectCacheInstance argumentCache = new ObjectCacheInstance();
	
	/** Lock for synchronizing of {@link #getLauncher()}. */
	private transient Object lock = new Object();

	/** The application name found in http request. */
	private String applicationName;
	
	/**
	 * Cookie path prefix such as "/app/web/ui/demo", set in init; it stays null when no request
	 * URI is available, and configureCookie then uses the superclass behaviour.
	 */
	private String uiPath;
	
	/**
	 * This and the next three fields snapshot only the first createLauncher call; the null check
	 * on this field keeps later launches from overwriting them.
	 */
	String launchAppName;

	String launchRequestPath;
	
	/**
	 * Copy of the first launch parameters; getCachedParameter reads from it.
	 */
	HashMap<String, String> launchParameters;
	
	Hashtable<String, String> launchProperties;
	
	/**
	 * Suppresses restart of application, {@link #doRestartApplication(CompiledClass, Boolean)}.
	 */
	boolean restartSuppressed = false;
	
	/**
	 * Loads a work screen with the application's class loader.
	 */
	public IWorkScreen loadWorkScreen(IApplication pApplication, String pClassName,
			AbstractConnection pConnection, Map<String, Object> pParams) throws Throwable
	{
		// When the application runs embedded in another one, the meta data cache is switched off
		// on the work screen's connection before loading.
		if (UIUtil.isEmbedded())
		{
			//meta data cache nicht erlaubt, wenn Applikation in einer anderen geladen wird!!!
			pConnection.setProperty("server.client.metadatacache_option", MetaDataCacheOption.Off.toString());
		}
		
		// The application must be a ProjX, otherwise the cast fails; the screen class is resolved
		// with the application's own class loader.
		return ((ProjX)pApplication).loadWorkScreen(getApplicationClassLoader(),
				pClassName, pApplication, pConnection, pParams);
	}
	
	/**
	 * @see com.obnodor.apps.projx.IWorkScreenLoader#getWorkScreenClassLoader(jvx.rad.application.IApplication)
	 */
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
	{
		// Same loader as loadWorkScreen uses, so screens and their callers see the same classes.
		return getApplicationClassLoader();
	}
	
	@Override
	public void init(VaadinRequest request)
	{
		//building needs to be triggered at this point, since it is the first possible origin
		//that has the UI is available (through a servlet or through a running server context) 
		AppManager am = AppManager.getInstance(resolveApplicationName());
		// The build is requested before any launcher exists, which is why the name is resolved
		// from the request here.
		am.build();
		
		String uri = getRequestUri();
		
		if (uri != null)
		{
			// Example: URI "/ctx/app/web/ui/demo/x" gives idx 4 and i2 20, so uiPath is
			// "/app/web/ui/demo"; without a slash after the name, the path runs to the end of the
			// URI.
			int idx = uri.indexOf("/app/web/ui/");
			
			int i2 = uri.indexOf("/", idx + 12);
			
			if (i2 == -1)
			{
				i2 = uri.length();
			}
			
			uiPath = uri.substring(idx, i2);
		}
		
		// Registration uses the manager's application name and happens before super.init, under
		// the map's lock shared with reload, reloadCss and destroy.
		synchronized(uiApplicationNames)
		{
			VaadinPreviewUI.uiApplicationNames.put(this, am.getApplicationName());
		}

		super.init(request);
	}
	
	@Override
	protected IApplication createApplication(UILauncher launcher, String applicationName) throws Throwable 
	{
		/*
		 * Security check: Is HTML5 supported?
		 */
		LicenseAccess licenseAccess = LicenseAccess.getInstance();

		// Application creation continues only with a development license or a licensed Html5
		// feature.
		if (!licenseAccess.isDevelopment() && !licenseAccess.hasFeature(ProductFeature.Html5))
		{
			LicenseAccess.throwSecurityException("Feature is not available with your license!");
		}
		
		//resolve application name
		AppManager manager = AppManager.getInstance(resolveApplicationName());
		
		// Both the thread context loader and ResourceUtil's thread loader are set to the
		// application's loader, so classes looked up later during creation resolve from the
		// application.
		ClassLoader cl = getApplicationClassLoader();
			
		Thread.currentThread().setContextClassLoader(cl);
		
		//set current class loader for beandictionary
		ResourceUtil.setThreadClassLoader(cl);
		
		//in embedded mode only server should store the meta data information
		if (UIUtil.isEmbedded())
		{
			// Embedded applications get the DataSource role, so the meta data cache role is taken
			// by the data source side.
			launcher.setParameter("RemoteDataSource.MetaDataCacheRole", 
					          MetaDataCacheRole.DataSource.toString().toUpperCase());
		}
		//reset defaults
		UIImage.setDefaults();
		
		//provide default parameters
		try
		{
			// Reads web.xml once and narrows it to the VaadinUI servlet entry, which every
			// parameter lookup below searches.
			XmlWorker worker = new XmlWorker();
			File file = VaadinUISettingsStorage.getWebXmlFile(manager);
			XmlNode node = worker.read(file);
			
			node = VaadinUISettingsStorage.findServletNode(node, "VaadinUI");
			
			String[] paramNames = new String[] {
					"Application.mode",
					"Application.Menu.position",
					"Application.navigation",
					"Application.navigation.tabset",
					"Application.Menu.corporation.classname",
					"Application.Login.corporation.classname",
					"Application.WelcomeScreen",
					"Application.Login.mode",
					"Application.responsive",
					"Application.responsive.small.width",
					"Application.responsive.mini.width",
					"Application.responsive.MorphPanel.displayMode.Mini",
					"Application.responsive.MorphPanel.displayMode.Small",
					"Application.responsive.MorphPanel.tabHeaderVisible.Mini",
					"Application.responsive.MorphPanel.tabHeaderVisible.Small",
					"Application.responsive.AdvancedFormLayout.labelPosition.Mini",
					"Application.responsive.AdvancedFormLayout.labelPosition.Small",
					"Application.responsive.AdvancedFormLayout.layoutMode.Mini",
					"Application.responsive.AdvancedFormLayout.layoutMode.Small",
					"Application.connection.timeout",
					"Application.subconnection.timeout",
					"Application.connectionClass"
					};
			
			// Each key found in web.xml is applied as a default only, so a value already given as
			// a launch parameter wins.
			for (String key : paramNames)
			{
				XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, key);
				
				if (paramNode != null)
				{
					setDefaultParameter(launcher, key, paramNode.getNodeValue("param-value"));
				}
			}
			
			XmlNode setupNode = VaadinUISettingsStorage.findParamNode(node, "Application.setup.classname");

			// A setup class that loads through the application loader and is a proper subclass of
			// WebApplicationSetup overrides any launch value. A class that fails to load, is not a
			// subclass, or is WebApplicationSetup itself is applied only as a default.
			if (setupNode != null)
			{
				String setupClassname = setupNode.getNodeValue("param-value");

				boolean set = false;
				
				try
				{
					ClassLoader sysClassLoader = getApplicationClassLoader();

					// Both classes come from the same loader, so isAssignableFrom compares them
					// within the application's class space.
					Class<?> webApplicationSetup = sysClassLoader.loadClass(WebApplicationSetup.class.getName());
					Class<?> classSetup = sysClassLoader.loadClass(setupClassname);

					if (webApplicationSetup != classSetup && webApplicationSetup.isAssignableFrom(classSetup))
					{
						setParameterIfAbsent(launcher, "Application.setup.classname", setupClassname, true);
						
						set = true;
					}
				}
				catch (Exception e)
				{
					LoggerFactory.getInstance(VaadinPreviewUI.class).debug(e);
				}
				
				if (!set)
				{
					setDefaultParameter(launcher, "Application.setup.classname", setupClassname);
				}
			}
		}
		catch (Exception e)
		{
			// A failure reading web.xml is logged and creation continues with the parameters
			// applied so far.
			LoggerFactory.getInstance(VaadinPreviewUI.class).error(e);
		}
		
		// check if a connect and open components arguments cache entry exists
		String sRefId = launcher.getParameter("refid");
		
		Object[] alArguments = null;

		if (!StringUtil.isEmpty(sRefId))
		{
			// The last character of the refid is dropped before the lookup, e.g. "abc1" becomes
			// key "abc". remove makes the cached arguments usable by one launch only.
			sRefId = sRefId.substring(0, sRefId.length() - 1);
			
			alArguments = (Object[])argumentCache.remove(sRefId);
		}
		
		IApplication app = super.createApplication(launcher, applicationName);
		
		
		if (app instanceof ProjX)
		{
			// The language is read from the current Vaadin request, so this relies on creation
			// happening inside a servlet request.
			String language = ((VaadinServletRequest)VaadinService.getCurrentRequest()).getParameter(PARAM_LANGUAGE);
			
			if (language != null)
			{
				ProjX proj = (ProjX)app;
				proj.setLanguage(language);
			}
			
			// apply apps update automatically.
			manager.eventBuilt().addListener(this, "doReopenWorkScreen");
			
			((ProjX)app).setAutoCloseScreen(true);

			((ProjX)app).setOpenSingleInstanceScreenWithDelay(false);
			
			((ProjX)app).setWorkScreenLoader(this);

			// trick way to get the proper help server.
			String sHelpUrl = launcher.getParameter("Application.serverbase");
			
			// Example: a serverbase of "/ctx/app/web/ui/demo" is cut to "/ctx", gets
			// "/app/help/ui/" appended and then the application name, giving
			// "/ctx/app/help/ui/demo".
			int idx = sHelpUrl.indexOf("/app/web/ui/");
			
			if (idx >= 0)
			{
				sHelpUrl = sHelpUrl.substring(0, idx);
			}
			
			// The check avoids a doubled slash when the server base already ends with one.
			if (sHelpUrl.endsWith("/"))
			{
				sHelpUrl += "app/help/ui/";
			}
			else
			{
				sHelpUrl += "/app/help/ui/";
			}
			sHelpUrl += resolveApplicationName();
			
			launcher.setParameter("Application.Help.url", sHelpUrl);
			
			// The menu is customized once now; the listener registered next repeats this each time
			// the menu is configured again.
			doConfigureAppMenu((ProjX)app, ((ProjX)app).getMenu());
			
			// customize the menu again whenever it is configured.
			((ProjX)app).eventAfterConfigureMenu().addListener(this, "doConfigureAppMenu");			
			
			if (alArguments != null)
			{
				// Only created when the refid lookup above found cached arguments.
				new AutoLoginListener((ProjX)app, alArguments);
			}
		}
		else
		{
			//app could be starter
			manager.eventBuilt().addListener(this, "doRestartApplication");
		}
		
		return app;
	}
	
	/**
	 * Merges the launch settings in place into pInitialParameters and returns the root class and
	 * config. Priority runs from launch parameters, to web.xml, to the stored application record,
	 * and any exception is rethrown as RuntimeException.
	 */
	protected ApplicationConfig getApplicationConfig(HashMap<String, String> pInitialParameters)
	{
		try
		{
			ApplicationStorage storage = new ApplicationStorage();
			
			// The storage is opened before the inner try so the finally below closes it on every
			// path, including the early "<undefined>" return.
			storage.open();
			
			try
			{
				String applicationName = resolveApplicationName();
				
				AppManager manager = AppManager.getInstance(applicationName);
			
				XmlWorker worker = new XmlWorker();
				File file = VaadinUISettingsStorage.getWebXmlFile(manager);
				XmlNode node = worker.read(file);
				
				node = VaadinUISettingsStorage.findServletNode(node, "VaadinUI");

				// Example: a web.xml value of "../../css/app.css" loses each leading "../" and
				// becomes the static file location plus "/PUBLICAREA/css/app.css". An empty value
				// is stored unchanged.
				if (pInitialParameters.get("externalCss") == null)
				{
					XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, "externalCss");
					
					if (paramNode != null)
					{
						String url = paramNode.getNodeValue("param-value");
						
						if (!StringUtil.isEmpty(url))
						{
							while (url.startsWith("../"))
							{
								url = url.substring(3);
							}
							url = VaadinService.getCurrent().getStaticFileLocation(VaadinService.getCurrentRequest()) + "/PUBLICAREA/" + url;
						}
						
						pInitialParameters.put("externalCss", url);
					}
				}
				
				String rootClass = pInitialParameters.get("main");
				String config = pInitialParameters.get("config");
				
				// Empty launch values are treated as not given, so the web.xml and storage
				// fallbacks apply to them.
				if (StringUtil.isEmpty(rootClass))
				{
					rootClass = null;
				}
				
				if (StringUtil.isEmpty(config))
				{
					config = null;
				}
				
				// The config value is read from web.xml only when main was given as a launch parameter;
				// otherwise both fall back to the stored application record.
				if (rootClass == null)
				{
					XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, "main");
					
					if (paramNode != null)
					{
						rootClass = paramNode.getNodeValue("param-value");
					}
				}
				else if (config == null)
				{
					XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, "config");
					
					if (paramNode != null)
					{
						config = paramNode.getNodeValue("param-value");
					}
				}
				
				// Storage is consulted only if a value is still missing; it is looked up by the
				// application name as ID.
				if (rootClass == null || config == null)
				{
					IBean bApp = storage.fetchBean(new Equals("ID", applicationName));
					
					if (bApp == null)
					{
						// With no stored record, both values become "<undefined>" even if one was
						// already found.
						return new ApplicationConfig(this, "<undefined>", "<undefined>");
					}
					
					if (rootClass == null)
					{
						rootClass = (String)bApp.get("APPCLASSNAME");
					}
					
					if (config == null)
					{
						config = (String)bApp.get("CONFIG");
					}
				}
				
				// Here an empty launch value is replaced from web.xml; the impl keys below are
				// filled only when the launch value is null.
				if (StringUtil.isEmpty(pInitialParameters.get("Launcher.uifactory")))
				{
					XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, "Launcher.uifactory");
					
					if (paramNode != null)
					{
						pInitialParameters.put("Launcher.uifactory", paramNode.getNodeValue("param-value"));
					}
				}
				
				String[] implNames = new String[] {
						"chartImpl",
	                    "layoutImpl",
	                    "mapImpl",
	                    "tableImpl",
	                    "treeImpl"
						};
				
				// Launch values win: web.xml only fills impl keys that were not passed in at all.
				for (String key : implNames)
				{
					XmlNode paramNode = VaadinUISettingsStorage.findParamNode(node, key);
					
					if (paramNode != null)
					{
						String value = paramNode.getNodeValue("param-value");
						
						if (pInitialParameters.get(key) == null)
						{
							pInitialParameters.put(key, value);
						}
					}
				}
				
				return new ApplicationConfig(this, rootClass, config);
			}
			finally
			{
				storage.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void notifyBeforeUI()
	{
		// After the superclass work, the current thread is bound to the application's class
		// loader, the same way as during application creation.
		super.notifyBeforeUI();
		
		ClassLoader cl = getApplicationClassLoader();
			
		Thread.currentThread().setContextClassLoader(cl);
		
		//set current class loader for beandictionary
		ResourceUtil.setThreadClassLoader(cl);
	}
	
	/**
	 * Gets the application's {@link ClassLoader}.
	 * 
	 * @return the class loader
	 */
	protected ClassLoader getApplicationClassLoader()
	{
		// Without a current UI, for example when a build listener runs outside a request, this UI
		// is made current for the lookup. The previous instances are restored in the finally
		// block.
		boolean resetCurrent = false;
		
		Map<Class<?>, CurrentInstance> currentMap = null;
		try
		{
			if (UI.getCurrent() == null)
			{
				currentMap = CurrentInstance.setCurrent(this);
				
				resetCurrent = true;
			}
			
			AppManager manager = AppManager.getInstance(resolveApplicationName());
			
			return manager.getClientServerClassLoader();
		}
		finally
		{
			if (resetCurrent)
			{
				CurrentInstance.restoreInstances(currentMap);
			}
		}
	}
	
	@Override
	public void destroy()
	{
		AppManager manager = null;
		
		// The manager is looked up only when a launcher exists, and under the same lock named for
		// getLauncher.
		synchronized(lock)
		{
			if (getLauncher() != null)
			{
				manager = AppManager.getInstance(resolveApplicationName());
			}
		}
		
		synchronized(uiApplicationNames)
		{
			uiApplicationNames.remove(this);
		}
		
		try
		{
			// The finally below detaches this UI from the build event even when the superclass
			// destroy throws.
			super.destroy();
		}
		finally
		{
			if (manager != null)
			{
				manager.eventBuilt().removeListener(this);
			}
		}
	}
	
	@Override
	protected VaadinUILauncher createLauncher(String appName, String requestPath, HashMap<String, String> parameters, Hashtable<String, String> properties)
	{
		// The snapshot copies the maps, so later changes to the passed maps do not alter it.
		if (this.launchAppName == null)
		{
			this.launchAppName = appName;
			this.launchRequestPath = requestPath;
			this.launchParameters = new HashMap<String, String>(parameters);
			this.launchProperties = new Hashtable<String, String>(properties);
		}
		
		// The launcher is always created for the resolved name, not the passed appName.
		return super.createLauncher(resolveApplicationName(), requestPath, parameters, properties);
	}
	
	@Override
	protected String createCssIdentifier(String url)
	{
		AppManager appManager = AppManager.getInstance(resolveApplicationName());
		
		String path = "/PUBLICAREA/";
		// For a URL like ".../PUBLICAREA/css/a.css", the file "<zone>/WebContent/css/a.css" is
		// checked. Its modification time becomes the identifier, so editing the file changes it.
		int idx = url.indexOf(path);
		if (idx >= 0)
		{
			String relativePath = url.substring(idx + path.length());
			File file = new File(appManager.getApplicationZone().getDirectory(), "/WebContent/" + relativePath);
			if (file.exists())
			{
				return file.lastModified() + "";
			}
		}
		
		return super.createCssIdentifier(url);
	}
	
	@Override
	protected void configureCookie(Cookie cookie)
	{
		// Scopes cookies to this application's UI path, so preview applications on one server do
		// not share them.
		if (uiPath != null)
		{
			cookie.setPath(uiPath);
		}
		else
		{
			super.configureCookie(cookie);
		}
	}
	
	/**
	 * Gets the request URI.
	 * 
	 * @return the request URI
	 */
	static String getRequestUri()
	{
		// Falls back to the HttpContext request when no Vaadin request is current; returns null if
		// neither gives an HTTP request.
		VaadinServletRequest request = (VaadinServletRequest)VaadinService.getCurrentRequest();
		
		if (request == null)
		{
			HttpContext context = HttpContext.getCurrentInstance();
			
			if (context != null && context.getRequest() instanceof HttpServletRequest)
			{
				return ((HttpServletRequest)context.getRequest()).getRequestURI();
			}
			else
			{
				return null;
			}
		}
		
		return request.getRequestURI();
	}
	
	static String getRequestApplicationName()
	{
		String uri = VaadinPreviewUI.getRequestUri();
		
		if (uri != null)
		{
			// Takes the segment after "/app/web/ui/", e.g. "demo" from "/ctx/app/web/ui/demo/x".
			// It throws SecurityException when no URI exists, when the name is not a configured
			// application, or when it names VisionX itself.
			int idx = uri.indexOf("/app/web/ui/");
			
			int i2 = uri.indexOf("/", idx + 12);
			
			if (i2 == -1)
			{
				i2 = uri.length();
			}
							
			String applicationName = uri.substring(idx + 12, i2);
							
			if (!Configuration.isApplication(applicationName) || AppManager.isVisionX(applicationName))
			{
				throw new SecurityException("Invalid application name! " + applicationName);
			}
			else
			{
				return applicationName;
			}
		}
		else
		{
			throw new SecurityException("Application name was not found!");
		}
	}
	
	String resolveApplicationName()
	{
		//already resolved
		if (applicationName != null)
		{
			return applicationName;
		}
		
		String appName = null;
		
		VaadinUILauncher launcher = getLauncher(); 
		
		if (launcher != null)
		{
			appName = UIUtil.getApplicationName(launcher);
		}
		
		if (appName == null)
		{
			// Falls back to the request URI when there is no launcher yet or it yields no name;
			// this can throw SecurityException.
			appName = getRequestApplicationName();
		}
		
		applicationName = appName;
		
		return applicationName;
	}
	
	/**
	 * Customizes the application menu. By default, we hide a menu item "Help/Create...".
	 * 
	 * @param projx ProjX
	 * @param menu Menu
	 */
	public void doConfigureAppMenu(ProjX projx, Menu menu)
	{
		// Public because it is also registered by name as a listener on the menu configuration
		// event.
		menu.removeItem("Help/Create");
	}
	
	/**
	 * Reopens all currently open work screens.
	 * 
	 * @param pCompiledClass the compiled class
	 * @param pIsWS if <code>true</code>, nothing happens
	 * @throws Throwable if an exception occurs
	 */
	public void doReopenWorkScreen(CompiledClass pCompiledClass, Boolean pIsWS) throws Throwable
	{
		// pIsWS is unboxed, so it must not be null.
		if (pIsWS)
		{
			return;
		}
		
		// The application can opt out of reopening through its ignore option.
		if (ResourceAccess.isIgnoreOption(resolveApplicationName(), "IGNORE_OPTION_REOPEN"))
		{
			return;
		}
		
		ProjX projx = (ProjX)getApplication();
		
		// Nothing is reopened while disconnected or while another screen is being opened.
		if (projx.isConnected() && !projx.isOpeningWorkScreen())
		{
			IWorkScreen[] workScreens = projx.getOpenWorkScreens(pCompiledClass.getClassName());
			// The reopening is only scheduled, through the UI factory's invokeLater, and only when
			// the rebuilt class is currently open as a work screen.
			if (workScreens != null && workScreens.length > 0)
			{
				((VaadinUI)getUI()).getFactory().invokeLater(new WorkScreenOpener(this, projx, pCompiledClass));
			}
		}
	}
	
	/**
	 * Restarts the application after update.
	 * 
	 * @param pCompiledClass the compiled class
	 * @param pIsWS if <code>true</code>, nothing happens
	 */
	public void doRestartApplication(CompiledClass pCompiledClass, Boolean pIsWS)
	{
		// The flag lets a restart be suppressed regardless of what was rebuilt.
		if (restartSuppressed)
		{
			return;
		}
		
		// For rebuilds where pIsWS is false, the restart is then scheduled through the UI
		// factory's invokeLater with a LauncherRestarter.
		if (pIsWS)
		{
			return;
		}

		((VaadinUI)getUI()).getFactory().invokeLater(new LauncherRestarter(this));
	}
	
	private void setDefaultParameter(UILauncher launcher, String key, String value)
	{
		setParameterIfAbsent(launcher, key, value, false);
	}

	private void setParameterIfAbsent(UILauncher launcher, String key, String value, boolean set)
	{
		// With set true the value always overwrites; with false it is written only when the
		// launcher has no value for the key.
		if (set || launcher.getParameter(key) == null)
		{
			launcher.setParameter(key, value);
		}
	}

	public String getCachedParameter(String name)
	{
		String value = null;
		
		if (launchParameters != null)
		{
			// Reads the first launch's parameters; returns null before any launcher was created or
			// when the name is unknown.
			value = launchParameters.get(name);
		}
		
		return value;
	}
	
	public static void reloadCss(String applicationName)
	{
		// The connector is notified first; then each registered UI of the same application that
		// has an externalCss parameter gets a stylesheet reload scheduled.
		ServerConnector.sendReloadVaadinUICss(applicationName);
		synchronized (uiApplicationNames)
		{
			for (Entry<VaadinPreviewUI, String> entry : VaadinPreviewUI.uiApplicationNames.entrySet())
			{
				VaadinPreviewUI ui = entry.getKey();
				// UIs of other applications are skipped; only keys that are still present are
				// used.
				if (ui != null && entry.getValue().equals(applicationName))
				{
					String externalCss = ((ILauncher)ui.getLauncher()).getParameter("externalCss");
					
					if (!StringUtil.isEmpty(externalCss))
					{
						ui.getFactory().invokeLater(new LiveReloadStylesheet(externalCss, applicationName, ui));
					}
				}
			}
		}
	}
	
	public static void reload(String applicationName)
	{
		// After the connector is notified, each registered UI of the application gets a page
		// location update scheduled through its factory.
		ServerConnector.sendReloadVaadinUI(applicationName);

		synchronized (uiApplicationNames)
		{
			for (Entry<VaadinPreviewUI, String> entry : VaadinPreviewUI.uiApplicationNames.entrySet())
			{
				VaadinPreviewUI ui = entry.getKey();
				if (ui != null && entry.getValue().equals(applicationName))
				{
					ui.getFactory().invokeLater(new PageLocationUpdater(ui));
				}
			}
		}
	}
}
