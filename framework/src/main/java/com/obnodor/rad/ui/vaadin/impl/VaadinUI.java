package com.obnodor.rad.ui.vaadin.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obnodor.rad.ui.vaadin.ext.ui.extension.CssExtension;
import com.obnodor.rad.ui.vaadin.ext.ui.extension.UIExtension;
import com.obnodor.util.log.LoggerFactory;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import jvx.rad.application.IApplication;
import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.util.TranslationMap;

/**
 * The <code>VaadinUI</code> is the browser window of a web application. On the first request it
 * collects the launch parameters (request parameters first, then the init parameters of the
 * servlet; application class, configuration and UI factory only from the init parameters, an
 * external style sheet from the request only inside the application),
 * creates the {@link VaadinUILauncher} and with it the application. The
 * application's UI factory comes from the parameter <code>Launcher.uifactory</code>.
 * <p>
 * The UI registers its factory for the request threads ({@link #notifyBeforeUI()},
 * {@link #notifyAfterUI()}) and destroys the application when the UI is closed.
 */
public class VaadinUI extends UI
{
	/** the parameter with the class name of the UI factory. */
	public static final String PARAM_UIFACTORY = "Launcher.uifactory";

	/** the parameter with the application class. */
	public static final String PARAM_MAIN = "main";

	/** the parameter with the application configuration. */
	public static final String PARAM_CONFIG = "config";

	/** the parameter with an external style sheet. */
	public static final String PARAM_EXTERNALCSS = "externalCss";

	/** the start time of the server, the default css identifier. */
	private static final long START_TIME = System.currentTimeMillis();

	/** the cached resources by name. */
	private static final Map<String, byte[]> RESOURCE_CACHE = new ConcurrentHashMap<String, byte[]>();

	/** the launcher. */
	private VaadinUILauncher launcher;

	/** the ui factory. */
	private transient IFactory factory;

	/** the ui extension. */
	private UIExtension extension;

	/** whether {@link #init(VaadinRequest)} is done. */
	private boolean initDone;

	/** whether the factory is registered for the current thread. */
	private transient ThreadLocal<Boolean> registered = new ThreadLocal<Boolean>();

	/**
	 * Creates the launcher and the application for the first request.
	 *
	 * @param pRequest the request
	 */
	@Override
	public void init(VaadinRequest pRequest)
	{
		extension = new UIExtension(this);

		HashMap<String, String> parameters = new HashMap<String, String>();

		for (Map.Entry<String, String[]> entry : pRequest.getParameterMap().entrySet())
		{
			if (entry.getValue() != null && entry.getValue().length > 0
				&& !PARAM_MAIN.equals(entry.getKey()) && !PARAM_CONFIG.equals(entry.getKey()) && !PARAM_UIFACTORY.equals(entry.getKey())
				&& (!PARAM_EXTERNALCSS.equals(entry.getKey()) || isApplicationUrl(pRequest, entry.getValue()[0])))
			{
				parameters.put(entry.getKey(), entry.getValue()[0]);
			}
		}

		Hashtable<String, String> properties = new Hashtable<String, String>();

		if (getSession() != null && getSession().getConfiguration() != null)
		{
			for (Map.Entry<Object, Object> entry : getSession().getConfiguration().getInitParameters().entrySet())
			{
				if (entry.getKey() != null && entry.getValue() != null)
				{
					properties.put(entry.getKey().toString(), entry.getValue().toString());
				}
			}
		}

		String sRequestPath = createServerBase(pRequest);

		properties.put("Application.serverbase", sRequestPath);

		String sAppName = properties.get("Application.name");

		if (sAppName == null)
		{
			sAppName = pRequest.getContextPath();

			if (sAppName != null && sAppName.startsWith("/"))
			{
				sAppName = sAppName.substring(1);
			}
		}

		notifyBeforeUI();

		try
		{
			setLauncher(createLauncher(sAppName, sRequestPath, parameters, properties));
		}
		catch (RuntimeException re)
		{
			LoggerFactory.getInstance(VaadinUI.class).error(re);

			Label label = new Label(re.getMessage() != null ? re.getMessage() : re.getClass().getName());
			label.addStyleName("jvxerror");

			setContent(label);
		}
		finally
		{
			notifyAfterUI();
		}

		initDone = true;
	}

	/**
	 * Gets the address of the UI without parameters, the server base of the application.
	 *
	 * @param pRequest the request
	 * @return the address, e.g. <code>http://host:8080/app/web/ui</code>
	 */
	private static String createServerBase(VaadinRequest pRequest)
	{
		if (pRequest instanceof VaadinServletRequest)
		{
			VaadinServletRequest request = (VaadinServletRequest)pRequest;

			StringBuilder sb = new StringBuilder(request.getRequestURL());

			String sPathInfo = request.getPathInfo();

			if (sPathInfo != null && sPathInfo.length() > 1 && sb.toString().endsWith(sPathInfo))
			{
				sb.setLength(sb.length() - sPathInfo.length());
			}

			while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/')
			{
				sb.setLength(sb.length() - 1);
			}

			return sb.toString();
		}

		return pRequest.getContextPath();
	}

	/**
	 * Gets whether an address, resolved against the address of the UI, lies inside the application:
	 * on the same server below the context path.
	 *
	 * @param pRequest the request
	 * @param pUrl the address
	 * @return <code>true</code> if the address lies inside the application
	 */
	private static boolean isApplicationUrl(VaadinRequest pRequest, String pUrl)
	{
		try
		{
			URI uriBase = new URI(createServerBase(pRequest) + "/");

			String sContextPath = pRequest.getContextPath() == null ? "" : pRequest.getContextPath();

			return uriBase.resolve(new URI(pUrl.trim())).normalize().toString().startsWith(uriBase.resolve(sContextPath + "/").toString());
		}
		catch (URISyntaxException use)
		{
			return false;
		}
	}

	/**
	 * Creates the launcher.
	 *
	 * @param pAppName the application name
	 * @param pRequestPath the address of the UI
	 * @param pParameters the request parameters
	 * @param pProperties the init parameters
	 * @return the launcher
	 */
	protected VaadinUILauncher createLauncher(String pAppName, String pRequestPath, HashMap<String, String> pParameters, Hashtable<String, String> pProperties)
	{
		return new VaadinUILauncher(this, pAppName, pRequestPath, pParameters, pProperties);
	}

	/**
	 * Gets the application class and configuration. The default takes the parameters
	 * <code>main</code> and <code>config</code>.
	 *
	 * @param pInitialParameters the launch parameters
	 * @return the configuration
	 */
	protected ApplicationConfig getApplicationConfig(HashMap<String, String> pInitialParameters)
	{
		return new ApplicationConfig(this, pInitialParameters.get(PARAM_MAIN), pInitialParameters.get(PARAM_CONFIG));
	}

	/**
	 * Creates the application with its constructor that takes the launcher.
	 *
	 * @param pLauncher the UI launcher
	 * @param pApplicationClassName the application class
	 * @return the application
	 * @throws Throwable if the application can not be created
	 */
	protected IApplication createApplication(UILauncher pLauncher, String pApplicationClassName) throws Throwable
	{
		if (pApplicationClassName == null || pApplicationClassName.trim().length() == 0)
		{
			throw new IllegalArgumentException("No application class set (parameter '" + PARAM_MAIN + "')!");
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = VaadinUI.class.getClassLoader();
		}

		Class<?> clazz = Class.forName(pApplicationClassName.trim(), true, loader);

		for (Constructor<?> constructor : clazz.getConstructors())
		{
			Class<?>[] types = constructor.getParameterTypes();

			if (types.length == 1 && types[0].isInstance(pLauncher))
			{
				try
				{
					return (IApplication)constructor.newInstance(pLauncher);
				}
				catch (InvocationTargetException ite)
				{
					throw ite.getCause();
				}
			}
		}

		throw new NoSuchMethodException(pApplicationClassName + " has no public constructor for " + pLauncher.getClass().getName());
	}

	/**
	 * Creates the UI factory of the application from the parameter <code>Launcher.uifactory</code>. Without
	 * the parameter the application wide factory is used.
	 *
	 * @param pClassName the factory class or <code>null</code>
	 * @return the factory
	 * @throws Exception if the factory can not be created
	 */
	protected IFactory createFactory(String pClassName) throws Exception
	{
		if (pClassName == null || pClassName.trim().length() == 0)
		{
			IFactory fac = UIFactoryManager.getFactory();

			if (fac == null)
			{
				throw new IllegalStateException("No UI factory set (parameter '" + PARAM_UIFACTORY + "')!");
			}

			return fac;
		}

		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = VaadinUI.class.getClassLoader();
		}

		return (IFactory)Class.forName(pClassName.trim(), true, loader).getDeclaredConstructor().newInstance();
	}

	/**
	 * Gets the launcher.
	 *
	 * @return the launcher or <code>null</code> before the launch
	 */
	public VaadinUILauncher getLauncher()
	{
		return launcher;
	}

	/**
	 * Sets the launcher.
	 *
	 * @param pLauncher the launcher
	 */
	public void setLauncher(VaadinUILauncher pLauncher)
	{
		launcher = pLauncher;

		if (launcher != null)
		{
			setContent(launcher.getRootLayout());
		}
	}

	/**
	 * Gets the application.
	 *
	 * @return the application or <code>null</code> before the launch
	 */
	public IApplication getApplication()
	{
		return launcher == null ? null : launcher.getApplication();
	}

	/**
	 * Gets the UI factory of the application.
	 *
	 * @return the factory or <code>null</code> before the launch
	 */
	public IFactory getFactory()
	{
		return factory;
	}

	/**
	 * Gets the ui extension that manages the style sheets.
	 *
	 * @return the extension
	 */
	public UIExtension getExtension()
	{
		return extension;
	}

	/**
	 * Gets whether the first request is handled.
	 *
	 * @return <code>true</code> if the launcher is created
	 */
	public boolean isInitDone()
	{
		return initDone;
	}

	/**
	 * Prepares the current thread for work with this UI: the UI's factory becomes the factory of the
	 * thread. Called before a request of this UI is handled.
	 */
	public void notifyBeforeUI()
	{
		if (registered == null)
		{
			registered = new ThreadLocal<Boolean>();
		}

		if (factory != null)
		{
			UIFactoryManager.registerThreadFactoryInstance(factory);
			registered.set(Boolean.TRUE);
		}
	}

	/**
	 * Releases the current thread after a request of this UI.
	 */
	public void notifyAfterUI()
	{
		if (registered != null && registered.get() != null)
		{
			registered.remove();
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}

	/**
	 * Destroys the application and the launcher. Called when the UI is detached.
	 */
	public void destroy()
	{
		VaadinUILauncher launch = launcher;

		if (launch != null && !launch.isDisposed())
		{
			notifyBeforeUI();

			try
			{
				launch.dispose();
			}
			finally
			{
				notifyAfterUI();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void detach()
	{
		try
		{
			destroy();
		}
		finally
		{
			super.detach();
		}
	}

	/**
	 * Configures a cookie of the launcher (registry keys): it is valid for the context path of the
	 * application and one year.
	 *
	 * @param pCookie the cookie
	 */
	protected void configureCookie(Cookie pCookie)
	{
		VaadinRequest request = VaadinService.getCurrentRequest();

		String sPath = request == null ? null : request.getContextPath();

		pCookie.setPath(sPath == null || sPath.length() == 0 ? "/" : sPath);
		pCookie.setMaxAge(365 * 24 * 60 * 60);
	}

	/**
	 * Creates the identifier of an external style sheet. The browser loads the style sheet again
	 * when the identifier changes. The default is the start time of the server.
	 *
	 * @param pUrl the address of the style sheet
	 * @return the identifier
	 */
	protected String createCssIdentifier(String pUrl)
	{
		return Long.toString(START_TIME);
	}

	/**
	 * Adds the external style sheet of the parameter <code>externalCss</code>.
	 *
	 * @param pUrl the address of the style sheet
	 */
	protected void addExternalCss(String pUrl)
	{
		if (pUrl != null && pUrl.trim().length() > 0 && extension != null)
		{
			String sUrl = pUrl.trim();

			extension.addStylesheet(PARAM_EXTERNALCSS, new ExternalResource(sUrl + (sUrl.indexOf('?') >= 0 ? "&" : "?") + "v=" + createCssIdentifier(sUrl)));
		}
	}

	/**
	 * Creates a resource whose content is kept in the resource cache under the given name. The
	 * browser gets the current cache content; {@link #cleanupResourceCache(String)} removes it.
	 *
	 * @param pName the name, also the file name for the browser
	 * @param pData the content
	 * @return the resource
	 */
	public Resource createCachedResource(String pName, byte[] pData)
	{
		RESOURCE_CACHE.put(pName, pData);

		StreamResource res = new StreamResource(new CachedSource(pName), pName);
		res.setCacheTime(0);

		return res;
	}

	/**
	 * Removes a resource from the resource cache.
	 *
	 * @param pName the name of the resource
	 */
	public static void cleanupResourceCache(String pName)
	{
		if (pName != null)
		{
			RESOURCE_CACHE.remove(pName);
		}
	}

	/**
	 * Asks the browser of the current UI to measure and lay out all components again.
	 */
	public static void forceLayout()
	{
		Page page = Page.getCurrent();

		if (page != null)
		{
			page.getJavaScript().execute("if (window.vaadin && vaadin.forceLayout) { vaadin.forceLayout(); }");
		}
	}

	/**
	 * Reads an XML configuration: every element with text below the root element is a parameter named by
	 * the element names from below the root, joined by dots.
	 *
	 * @param pConfig a class path resource or a file
	 * @param pParameters the parameters to fill
	 * @throws Exception if the configuration can not be read
	 */
	protected static void readConfiguration(String pConfig, Map<String, String> pParameters) throws Exception
	{
		String path = pConfig.startsWith("/") ? pConfig : "/" + pConfig;

		InputStream in = null;

		ClassLoader context = Thread.currentThread().getContextClassLoader();

		if (context != null)
		{
			in = context.getResourceAsStream(path.substring(1));
		}

		if (in == null)
		{
			in = VaadinUI.class.getResourceAsStream(path);
		}

		if (in == null)
		{
			File file = new File(pConfig);

			if (!file.exists())
			{
				throw new IOException("Configuration '" + pConfig + "' not found!");
			}

			in = new FileInputStream(file);
		}

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);

			Document doc = dbf.newDocumentBuilder().parse(in);

			readParameters(doc.getDocumentElement(), null, pParameters);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the parameters below an element.
	 *
	 * @param pElement the element
	 * @param pPrefix the name of the element, <code>null</code> for the root
	 * @param pParameters the parameters to fill
	 */
	private static void readParameters(Element pElement, String pPrefix, Map<String, String> pParameters)
	{
		NodeList children = pElement.getChildNodes();

		boolean hasElements = false;

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child instanceof Element)
			{
				hasElements = true;

				readParameters((Element)child, pPrefix == null ? child.getNodeName() : pPrefix + "." + child.getNodeName(), pParameters);
			}
		}

		if (!hasElements && pPrefix != null && !pParameters.containsKey(pPrefix))
		{
			pParameters.put(pPrefix, pElement.getTextContent().trim());
		}
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The application class and configuration of a UI.
	 */
	public static class ApplicationConfig
	{
		/** the UI. */
		private final VaadinUI ui;

		/** the application class. */
		private final String mainClass;

		/** the configuration. */
		private final String config;

		/**
		 * Creates a new configuration.
		 *
		 * @param pUI the UI
		 * @param pMainClass the application class
		 * @param pConfig the configuration (class path resource or file) or <code>null</code>
		 */
		public ApplicationConfig(VaadinUI pUI, String pMainClass, String pConfig)
		{
			ui = pUI;
			mainClass = pMainClass;
			config = pConfig;
		}

		/**
		 * Gets the UI.
		 *
		 * @return the UI
		 */
		public VaadinUI getUI()
		{
			return ui;
		}

		/**
		 * Gets the application class.
		 *
		 * @return the class name
		 */
		public String getMainClass()
		{
			return mainClass;
		}

		/**
		 * Gets the configuration.
		 *
		 * @return the configuration or <code>null</code>
		 */
		public String getConfig()
		{
			return config;
		}

	}	// ApplicationConfig

	/**
	 * Delivers the content of a cached resource.
	 */
	private static final class CachedSource implements StreamResource.StreamSource
	{
		/** the resource name. */
		private final String name;

		/**
		 * Creates a new source.
		 *
		 * @param pName the resource name
		 */
		private CachedSource(String pName)
		{
			name = pName;
		}

		/**
		 * {@inheritDoc}
		 */
		public InputStream getStream()
		{
			byte[] data = RESOURCE_CACHE.get(name);

			return data == null ? null : new ByteArrayInputStream(data);
		}

	}	// CachedSource

	/**
	 * The launcher of an application in a browser window: the resource is the {@link VaadinUI}. The
	 * parameters are the request parameters, then the parameters of the application configuration,
	 * then the init parameters of the servlet. Registry keys are cookies.
	 */
	public static class VaadinUILauncher extends VaadinContainer<VaadinUI> implements ILauncher
	{
		/** the root layout, the content of the UI: menu bar, tool bars and content, as the frame lays them out. */
		private final VerticalLayout rootLayout = new VerticalLayout();

		/** the area of the tool bars. */
		private final CssLayout toolBarLayout = new CssLayout();

		/** the content: the application. */
		private final CssLayout content = new CssLayout();

		/** the parameters. */
		private final Map<String, String> parameters = new HashMap<String, String>();

		/** the tool bars. */
		private final List<IToolBar> toolBars = new ArrayList<IToolBar>();

		/** the threads started for the application. */
		private final List<Thread> threads = new ArrayList<Thread>();

		/** the css extension of the UI. */
		private CssExtension cssExtension;

		/** the UI launcher. */
		private UILauncher uiLauncher;

		/** the application. */
		private IApplication application;

		/** the menu bar. */
		private IMenuBar menuBar;

		/** the title of the browser window. */
		private String title;

		/** the icon image. */
		private IImage iconImage;

		/** the time zone. */
		private TimeZone timeZone;

		/** the window state. */
		private int state;

		/** the tool bar area. */
		private int toolBarArea;

		/** whether the launcher is disposed. */
		private boolean disposed;

		/** the window opened handler. */
		private WindowHandler<IWindowOpenedListener> eventWindowOpened;

		/** the window closing handler. */
		private WindowHandler<IWindowClosingListener> eventWindowClosing;

		/** the window closed handler. */
		private WindowHandler<IWindowClosedListener> eventWindowClosed;

		/** the window iconified handler. */
		private WindowHandler<IWindowIconifiedListener> eventWindowIconified;

		/** the window deiconified handler. */
		private WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified;

		/** the window activated handler. */
		private WindowHandler<IWindowActivatedListener> eventWindowActivated;

		/** the window deactivated handler. */
		private WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated;

		/**
		 * Creates the launcher and the application.
		 *
		 * @param pUI the UI
		 * @param pAppName the application name
		 * @param pRequestPath the address of the UI
		 * @param pParameters the request parameters
		 * @param pProperties the init parameters
		 */
		public VaadinUILauncher(VaadinUI pUI, String pAppName, String pRequestPath, HashMap<String, String> pParameters, Hashtable<String, String> pProperties)
		{
			super(pUI);

			rootLayout.setMargin(false);
			rootLayout.setSpacing(false);
			rootLayout.setSizeFull();
			rootLayout.addStyleName("jvxlauncher");

			toolBarLayout.setWidth("100%");
			content.setSizeFull();

			rootLayout.addComponent(toolBarLayout);
			rootLayout.addComponent(content);
			rootLayout.setExpandRatio(content, 1f);

			HashMap<String, String> initial = new HashMap<String, String>();

			for (Enumeration<String> en = pProperties.keys(); en.hasMoreElements();)
			{
				String key = en.nextElement();
				initial.put(key, pProperties.get(key));
			}

			initial.putAll(pParameters);

			if (pAppName != null && !initial.containsKey("Application.name"))
			{
				initial.put("Application.name", pAppName);
			}

			initial.put("Application.serverbase", pRequestPath);

			if (!initial.containsKey("Launcher.uniqueIdentifier"))
			{
				initial.put("Launcher.uniqueIdentifier", java.util.UUID.randomUUID().toString());
			}

			ApplicationConfig config = pUI.getApplicationConfig(initial);

			parameters.putAll(pParameters);

			try
			{
				if (config.getConfig() != null && config.getConfig().trim().length() > 0)
				{
					readConfiguration(config.getConfig().trim(), parameters);
				}
			}
			catch (Exception ex)
			{
				throw new IllegalStateException("Configuration '" + config.getConfig() + "' can not be read!", ex);
			}

			for (Map.Entry<String, String> entry : initial.entrySet())
			{
				if (!parameters.containsKey(entry.getKey()))
				{
					parameters.put(entry.getKey(), entry.getValue());
				}
			}

			String sLanguage = getParameter("Application.language");

			if (sLanguage != null && sLanguage.length() > 0)
			{
				pUI.setLocale(Locale.forLanguageTag(sLanguage.replace('_', '-')));
			}

			String sTitle = getParameter("Application.title");

			if (sTitle == null)
			{
				sTitle = getParameter("Application.name");
			}

			if (sTitle != null)
			{
				setTitle(sTitle);
			}

			pUI.setLauncher(this);

			try
			{
				pUI.factory = pUI.createFactory(getParameter(PARAM_UIFACTORY));

				pUI.notifyBeforeUI();

				pUI.addExternalCss(getParameter(PARAM_EXTERNALCSS));

				uiLauncher = new UILauncher(this);

				application = pUI.createApplication(uiLauncher, config.getMainClass());

				uiLauncher.add(application, jvx.rad.ui.layout.IBorderLayout.CENTER);

				dispatchWindowEvent(eventWindowOpened, UIWindowEvent.WINDOW_OPENED);

				application.notifyVisible();
			}
			catch (RuntimeException re)
			{
				throw re;
			}
			catch (Throwable th)
			{
				throw new IllegalStateException("Application can not be created: " + th.getMessage(), th);
			}
		}

		/**
		 * Gets the root layout: the content of the UI with menu bar, tool bars and application.
		 *
		 * @return the root layout
		 */
		public VerticalLayout getRootLayout()
		{
			return rootLayout;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected com.vaadin.ui.AbstractComponent getContentContainer()
		{
			return content;
		}

		/**
		 * Gets the css extension of the UI.
		 *
		 * @return the css extension
		 */
		@Override
		public CssExtension getCssExtension()
		{
			if (cssExtension == null)
			{
				cssExtension = new CssExtension(resource);
			}

			return cssExtension;
		}

		/**
		 * Gets the UI factory of the application, the factory of the UI.
		 *
		 * @return the factory
		 */
		@Override
		public IFactory getFactory()
		{
			IFactory fac = resource.getFactory();

			return fac != null ? fac : super.getFactory();
		}

		/**
		 * Gets the UI launcher that wraps this launcher.
		 *
		 * @return the UI launcher
		 */
		public UILauncher getUILauncher()
		{
			return uiLauncher;
		}

		/**
		 * Gets the translation of the application: the translation of the UI launcher.
		 *
		 * @return the translation or <code>null</code>
		 */
		public TranslationMap getTranslation()
		{
			return uiLauncher != null ? uiLauncher.getTranslation() : null;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getParameter(String pName)
		{
			return parameters.get(pName);
		}

		/**
		 * {@inheritDoc}
		 */
		public void setParameter(String pName, String pValue)
		{
			if (pValue == null)
			{
				parameters.remove(pName);
			}
			else
			{
				parameters.put(pName, pValue);
			}
		}

		/**
		 * Gets a registry key from the cookies of the current request.
		 *
		 * @param pKey the key
		 * @return the value or <code>null</code>
		 */
		public String getRegistryKey(String pKey)
		{
			VaadinRequest request = VaadinService.getCurrentRequest();

			if (request != null && request.getCookies() != null)
			{
				String sName = toCookieName(pKey);

				for (Cookie cookie : request.getCookies())
				{
					if (sName.equals(cookie.getName()))
					{
						return decode(cookie.getValue());
					}
				}
			}

			return null;
		}

		/**
		 * Sets a registry key as cookie of the current response. <code>null</code> removes the cookie.
		 *
		 * @param pKey the key
		 * @param pValue the value
		 */
		public void setRegistryKey(String pKey, String pValue)
		{
			VaadinResponse response = VaadinService.getCurrentResponse();

			if (response != null)
			{
				Cookie cookie = new Cookie(toCookieName(pKey), pValue == null ? "" : encode(pValue));

				resource.configureCookie(cookie);

				if (pValue == null)
				{
					cookie.setMaxAge(0);
				}

				response.addCookie(cookie);
			}
		}

		/**
		 * Converts a registry key into a valid cookie name.
		 *
		 * @param pKey the key
		 * @return the cookie name
		 */
		private static String toCookieName(String pKey)
		{
			StringBuilder sb = new StringBuilder();

			for (char ch : pKey.toCharArray())
			{
				sb.append(Character.isLetterOrDigit(ch) || ch == '.' || ch == '_' || ch == '-' ? ch : '_');
			}

			return sb.toString();
		}

		/**
		 * Encodes a cookie value.
		 *
		 * @param pValue the value
		 * @return the encoded value
		 */
		private static String encode(String pValue)
		{
			try
			{
				return java.net.URLEncoder.encode(pValue, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException uee)
			{
				return pValue;
			}
		}

		/**
		 * Decodes a cookie value.
		 *
		 * @param pValue the encoded value
		 * @return the value
		 */
		private static String decode(String pValue)
		{
			try
			{
				return java.net.URLDecoder.decode(pValue, "UTF-8");
			}
			catch (Exception ex)
			{
				return pValue;
			}
		}

		/**
		 * Gets the environment: the parameter <code>Launcher.environment</code> or <code>WEB:vaadin</code>.
		 *
		 * @return the environment name
		 */
		public String getEnvironmentName()
		{
			String sName = getParameter("Launcher.environment");

			return sName != null ? sName : "WEB:vaadin";
		}

		/**
		 * {@inheritDoc}
		 */
		public IApplication getApplication()
		{
			return application;
		}

		/**
		 * {@inheritDoc}
		 */
		public Locale getLocale()
		{
			Locale locale = resource.getLocale();

			return locale == null ? Locale.getDefault() : locale;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLocale(Locale pLocale)
		{
			resource.setLocale(pLocale);
		}

		/**
		 * Gets the time zone: the set time zone or the time zone of the browser.
		 *
		 * @return the time zone
		 */
		public TimeZone getTimeZone()
		{
			if (timeZone != null)
			{
				return timeZone;
			}

			Page page = resource.getPage();

			if (page != null && page.getWebBrowser() != null && page.getWebBrowser().getTimeZoneId() != null)
			{
				return TimeZone.getTimeZone(page.getWebBrowser().getTimeZoneId());
			}

			return TimeZone.getDefault();
		}

		/**
		 * {@inheritDoc}
		 */
		public void setTimeZone(TimeZone pTimeZone)
		{
			timeZone = pTimeZone;
		}

		/**
		 * Starts a thread for the application; {@link #cancelPendingThreads()} interrupts it.
		 *
		 * @param pTask the task
		 * @return the started thread
		 */
		public Thread startThread(Runnable pTask)
		{
			Thread thread = new Thread(pTask, "VaadinUILauncher-" + threads.size());
			thread.setDaemon(true);

			synchronized (threads)
			{
				threads.add(thread);
			}

			thread.start();

			return thread;
		}

		/**
		 * Interrupts all threads started with {@link #startThread(Runnable)} that still run.
		 */
		public void cancelPendingThreads()
		{
			synchronized (threads)
			{
				for (Thread thread : threads)
				{
					if (thread.isAlive())
					{
						thread.interrupt();
					}
				}

				threads.clear();
			}
		}

		/**
		 * Opens an upload window. The uploaded file is handed to the receiver.
		 *
		 * @param pReceiver the receiver
		 * @param pConfig the title of the window or <code>null</code>
		 * @throws Throwable if the window can not be opened
		 */
		public void getFileHandle(final IFileHandleReceiver pReceiver, String pConfig) throws Throwable
		{
			final Window window = new Window(pConfig == null || pConfig.length() == 0 ? "Upload" : pConfig);
			window.setModal(true);
			window.addStyleName("jvxupload");

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final String[] fileName = new String[1];

			Upload upload = new Upload(null, new Upload.Receiver()
			{
				/**
				 * Collects the uploaded file in memory.
				 *
				 * @param pFileName the file name
				 * @param pMimeType the mime type
				 * @return the stream for the file content
				 */
				public OutputStream receiveUpload(String pFileName, String pMimeType)
				{
					fileName[0] = pFileName;
					out.reset();

					return out;
				}
			});

			upload.setImmediateMode(true);
			upload.addSucceededListener(new Upload.SucceededListener()
			{
				/**
				 * Closes the window and hands the file to the receiver.
				 *
				 * @param pEvent the upload event
				 */
				public void uploadSucceeded(Upload.SucceededEvent pEvent)
				{
					window.close();

					try
					{
						pReceiver.receiveFileHandle(new FileHandle(fileName[0], out.toByteArray()));
					}
					catch (Throwable th)
					{
						handleException(th);
					}
				}
			});

			CssLayout content = new CssLayout(upload);
			content.addStyleName("jvxuploadcontent");

			window.setContent(content);

			resource.addWindow(window);
			window.center();
		}

		/**
		 * Opens a document in the browser.
		 *
		 * @param pDocumentName the address of the document
		 * @param pBounds unused, the browser decides
		 * @param pTarget the browser window name, <code>null</code> for a new window
		 * @throws Throwable if the document can not be opened
		 */
		public void showDocument(String pDocumentName, IRectangle pBounds, String pTarget) throws Throwable
		{
			resource.getPage().open(pDocumentName, pTarget == null ? "_blank" : pTarget);
		}

		/**
		 * Shows a file in the browser.
		 *
		 * @param pFileHandle the file
		 * @param pBounds unused, the browser decides
		 * @param pTarget the browser window name, <code>null</code> for a new window
		 * @throws Throwable if the file can not be shown
		 */
		public void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable
		{
			resource.getPage().open(createFileResource(pFileHandle, null, false), pTarget == null ? "_blank" : pTarget, false);
		}

		/**
		 * {@inheritDoc}
		 */
		public void showFileHandle(IFileHandle pFileHandle) throws Throwable
		{
			showFileHandle(pFileHandle, null, null);
		}

		/**
		 * Offers a file for download.
		 *
		 * @param pFileHandle the file
		 * @param pFileName the file name, <code>null</code> uses the name of the file
		 * @throws Throwable if the file can not be offered
		 */
		public void saveFileHandle(IFileHandle pFileHandle, String pFileName) throws Throwable
		{
			resource.getPage().open(createFileResource(pFileHandle, pFileName, true), "_blank", false);
		}

		/**
		 * Creates the resource of a file.
		 *
		 * @param pFileHandle the file
		 * @param pFileName the file name or <code>null</code>
		 * @param pDownload <code>true</code> to download, <code>false</code> to show the file
		 * @return the resource
		 * @throws IOException if the file can not be read
		 */
		private static Resource createFileResource(IFileHandle pFileHandle, String pFileName, final boolean pDownload) throws IOException
		{
			String sName = pFileName != null ? pFileName : pFileHandle.getFileName();

			if (sName == null)
			{
				sName = "document";
			}
			else
			{
				sName = new File(sName).getName();
			}

			final byte[] data;

			try (InputStream in = pFileHandle.getInputStream())
			{
				data = in.readAllBytes();
			}

			final String sFileName = sName;

			StreamResource res = new StreamResource(new StreamResource.StreamSource()
			{
				/**
				 * Delivers the file content.
				 *
				 * @return the content
				 */
				public InputStream getStream()
				{
					return new ByteArrayInputStream(data);
				}
			}, sFileName)
			{
				/**
				 * Marks downloads as attachment.
				 *
				 * @return the stream
				 */
				@Override
				public DownloadStream getStream()
				{
					DownloadStream stream = super.getStream();

					if (stream != null && pDownload)
					{
						stream.setParameter("Content-Disposition", "attachment; filename=\"" + sFileName.replace("\"", "") + "\"");
					}

					return stream;
				}
			};

			res.setCacheTime(0);

			return res;
		}

		/**
		 * Shows the error as notification and logs it.
		 *
		 * @param pThrowable the error
		 */
		public void handleException(Throwable pThrowable)
		{
			LoggerFactory.getInstance(VaadinUILauncher.class).error(pThrowable);

			String sMessage = pThrowable.getMessage() != null ? pThrowable.getMessage() : pThrowable.getClass().getName();

			if (resource.getPage() != null)
			{
				new Notification("Error", sMessage, Notification.Type.ERROR_MESSAGE).show(resource.getPage());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public IMenuBar getMenuBar()
		{
			return menuBar;
		}

		/**
		 * Sets the menu bar: it is shown above the tool bars and the application.
		 *
		 * @param pMenuBar the menu bar or <code>null</code>
		 */
		public void setMenuBar(IMenuBar pMenuBar)
		{
			Component comp = getVaadinComponent(menuBar);

			if (comp != null)
			{
				rootLayout.removeComponent(comp);
			}

			menuBar = pMenuBar;

			comp = getVaadinComponent(pMenuBar);

			if (comp != null)
			{
				rootLayout.addComponent(comp, 0);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void addToolBar(IToolBar pToolBar)
		{
			addToolBar(pToolBar, -1);
		}

		/**
		 * Adds a tool bar below the menu bar.
		 *
		 * @param pToolBar the tool bar
		 * @param pIndex the position, <code>-1</code> to append
		 */
		public void addToolBar(IToolBar pToolBar, int pIndex)
		{
			int iIndex = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

			toolBars.add(iIndex, pToolBar);

			Component comp = getVaadinComponent(pToolBar);

			if (comp != null)
			{
				toolBarLayout.addComponent(comp, iIndex);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeToolBar(int pIndex)
		{
			IToolBar toolBar = toolBars.remove(pIndex);

			Component comp = getVaadinComponent(toolBar);

			if (comp != null)
			{
				toolBarLayout.removeComponent(comp);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeToolBar(IToolBar pToolBar)
		{
			int iIndex = toolBars.indexOf(pToolBar);

			if (iIndex >= 0)
			{
				removeToolBar(iIndex);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void removeAllToolBars()
		{
			for (int i = toolBars.size() - 1; i >= 0; i--)
			{
				removeToolBar(i);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public int getToolBarCount()
		{
			return toolBars.size();
		}

		/**
		 * {@inheritDoc}
		 */
		public IToolBar getToolBar(int pIndex)
		{
			return toolBars.get(pIndex);
		}

		/**
		 * {@inheritDoc}
		 */
		public int indexOfToolBar(IToolBar pToolBar)
		{
			return toolBars.indexOf(pToolBar);
		}

		/**
		 * Gets the tool bar area.
		 *
		 * @return the area
		 */
		public int getToolBarArea()
		{
			return toolBarArea;
		}

		/**
		 * Sets the tool bar area.
		 *
		 * @param pArea the area
		 */
		public void setToolBarArea(int pArea)
		{
			toolBarArea = pArea;
		}

		/**
		 * Gets the title of the browser window.
		 *
		 * @return the title
		 */
		public String getTitle()
		{
			return title;
		}

		/**
		 * Sets the title of the browser window.
		 *
		 * @param pTitle the title
		 */
		public void setTitle(String pTitle)
		{
			title = pTitle;

			if (resource.getPage() != null)
			{
				resource.getPage().setTitle(pTitle);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public IImage getIconImage()
		{
			return iconImage;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setIconImage(IImage pImage)
		{
			iconImage = pImage;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getState()
		{
			return state;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setState(int pState)
		{
			state = pState;
		}

		/**
		 * The browser window is always resizable.
		 *
		 * @return <code>true</code>
		 */
		public boolean isResizable()
		{
			return true;
		}

		/**
		 * The browser decides the size of its window; the setting is not used.
		 *
		 * @param pResizable ignored
		 */
		public void setResizable(boolean pResizable)
		{
			setParameter("Launcher.resizable", Boolean.toString(pResizable));
		}

		/**
		 * Lets the browser lay out the window again.
		 */
		public void pack()
		{
			forceLayout();
		}

		/**
		 * The browser window has a fixed place; the launcher content is already centered by the browser.
		 *
		 * @param pComponent ignored
		 */
		public void centerRelativeTo(IComponent pComponent)
		{
			forceLayout();
		}

		/**
		 * Gets whether the UI is attached to a browser window.
		 *
		 * @return <code>true</code> if the UI is attached and the launcher is not disposed
		 */
		public boolean isActive()
		{
			return !disposed && resource.isAttached();
		}

		/**
		 * Brings the browser window to front.
		 */
		public void toFront()
		{
			if (resource.getPage() != null)
			{
				resource.getPage().getJavaScript().execute("window.focus();");
			}
		}

		/**
		 * Destroys the application and closes the UI.
		 */
		public void dispose()
		{
			if (disposed)
			{
				return;
			}

			dispatchWindowEvent(eventWindowClosing, UIWindowEvent.WINDOW_CLOSING);

			disposed = true;

			if (application != null)
			{
				try
				{
					application.notifyDestroy();
				}
				catch (Throwable th)
				{
					LoggerFactory.getInstance(VaadinUILauncher.class).error(th);
				}
			}

			cancelPendingThreads();

			dispatchWindowEvent(eventWindowClosed, UIWindowEvent.WINDOW_CLOSED);

			if (resource.getLauncher() == this)
			{
				resource.setContent(null);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isDisposed()
		{
			return disposed;
		}

		/**
		 * Dispatches a window event.
		 *
		 * @param pHandler the handler or <code>null</code>
		 * @param pId the event id
		 */
		private void dispatchWindowEvent(WindowHandler<?> pHandler, int pId)
		{
			if (pHandler != null)
			{
				try
				{
					pHandler.dispatchEvent(new UIWindowEvent(getEventComponent(), pId, System.currentTimeMillis(), 0));
				}
				catch (Throwable th)
				{
					handleException(th);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowOpenedListener> eventWindowOpened()
		{
			if (eventWindowOpened == null)
			{
				eventWindowOpened = new WindowHandler<IWindowOpenedListener>(IWindowOpenedListener.class);
			}

			return eventWindowOpened;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowClosingListener> eventWindowClosing()
		{
			if (eventWindowClosing == null)
			{
				eventWindowClosing = new WindowHandler<IWindowClosingListener>(IWindowClosingListener.class);
			}

			return eventWindowClosing;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowClosedListener> eventWindowClosed()
		{
			if (eventWindowClosed == null)
			{
				eventWindowClosed = new WindowHandler<IWindowClosedListener>(IWindowClosedListener.class);
			}

			return eventWindowClosed;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowIconifiedListener> eventWindowIconified()
		{
			if (eventWindowIconified == null)
			{
				eventWindowIconified = new WindowHandler<IWindowIconifiedListener>(IWindowIconifiedListener.class);
			}

			return eventWindowIconified;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified()
		{
			if (eventWindowDeiconified == null)
			{
				eventWindowDeiconified = new WindowHandler<IWindowDeiconifiedListener>(IWindowDeiconifiedListener.class);
			}

			return eventWindowDeiconified;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowActivatedListener> eventWindowActivated()
		{
			if (eventWindowActivated == null)
			{
				eventWindowActivated = new WindowHandler<IWindowActivatedListener>(IWindowActivatedListener.class);
			}

			return eventWindowActivated;
		}

		/**
		 * {@inheritDoc}
		 */
		public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated()
		{
			if (eventWindowDeactivated == null)
			{
				eventWindowDeactivated = new WindowHandler<IWindowDeactivatedListener>(IWindowDeactivatedListener.class);
			}

			return eventWindowDeactivated;
		}

	}	// VaadinUILauncher

}	// VaadinUI
