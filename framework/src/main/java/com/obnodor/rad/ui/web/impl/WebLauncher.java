/*
 * Runs one web session as the root frame of the server-side component tree. The constructor builds
 * the session factory, copies parameters and registry, turns the configuration into parameters and
 * creates the application by reflection. Each request brackets its UI work with notifyBeforeUI and
 * notifyAfterUI, which put the launcher and its factory on the thread and later restore the
 * previous one. getChangedComponents walks the tree, drains each component's changes into
 * ChangeSets and names every data row shown, in a two-way name and row cache. Parameter, registry,
 * document, download and upload changes wait in queues until the request handler reads and clears
 * them.
 */
package com.obnodor.rad.ui.web.impl;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.rad.ui.web.impl.container.WebFrame;
import com.obnodor.rad.ui.web.impl.layout.WebBorderLayout;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.xml.XmlNode;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.IDataSourceHandler;
import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.control.IChart;
import jvx.rad.ui.control.IGauge;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * The launcher of a web session: the top level frame of the server-side UI model. It creates the
 * application with its {@link WebFactory}, holds the parameters and the registry of the session, and
 * collects for every request the changes of the components ({@link #getChangedComponents()}) together
 * with the data rows that the components show. Data rows are known to the client by name
 * ({@link #getDataRowName(IDataRow)}, {@link #getDataRowByName(String)}).
 * <p>
 * Files to show or save and files to upload are offered to the client as download, document and upload
 * parameters (URLs with a <code>KEY</code>), the files themselves wait in the {@link ObjectCache}.
 */
public class WebLauncher extends WebFrame implements ILauncher
{
	/** the environment name of a web launcher. */
	public static final String ENVIRONMENT_WEB = "WEB";
	
	/** how long a file for up- or download waits in the object cache (one hour). */
	private static final long FILE_TIMEOUT = 60 * 60 * 1000L;
	
	/** the launcher of the current thread. */
	private static final ThreadLocal<WebLauncher> CURRENT = new ThreadLocal<WebLauncher>();
	
	/** the counter for the unique names. */
	private static final AtomicLong NAME_COUNTER = new AtomicLong();
	
	/** the logger. */
	private static ILogger logger;
	
	/** the factory of the session. */
	private final WebFactory factory;
	
	/** the unique name of the session. */
	private final String uniqueName;
	
	/** the environment name. */
	private final String environment;
	
	/** the parameters. */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	
	/** the changed parameters that the client does not know. */
	private final Map<String, String> changedParameters = new LinkedHashMap<String, String>();
	
	/** the registry. */
	private final Map<String, String> registry = new LinkedHashMap<String, String>();
	
	/** the changed registry keys that the client does not know. */
	private final Map<String, String> changedRegistry = new LinkedHashMap<String, String>();
	
	/** the push handlers. */
	private final List<IPushHandler> pushHandlers = new ArrayList<IPushHandler>();
	
	/** the threads started for the session. */
	private final List<Thread> threads = new ArrayList<Thread>();
	
	/** the cached data rows by name. */
	private final HashMap<String, WeakReference<IDataRow>> cachedDataRows = new HashMap<String, WeakReference<IDataRow>>();
	
	/** the names of the cached data rows by row. */
	private final Map<IDataRow, String> dataRowNames = new IdentityHashMap<IDataRow, String>();
	
	/** the names of the rows that stay in the cache until they are removed explicitly. */
	private final Set<String> pinnedDataRows = new HashSet<String>();
	
	/** the controls of the data rows. */
	private final Map<IDataRow, List<IControl>> registeredControls = new IdentityHashMap<IDataRow, List<IControl>>();
	
	/** the components that the client shows on top of the others, e.g. popup menus. */
	private final List<WebComponent> overlays = new ArrayList<WebComponent>();
	
	/** the document URLs to show. */
	private final List<String> documentParameter = new ArrayList<String>();
	
	/** the download URLs. */
	private final List<String> downloadParameter = new ArrayList<String>();
	
	/** the upload URLs. */
	private final List<String> uploadParameter = new ArrayList<String>();
	
	/** the receivers of uploads by key. */
	private final Map<String, IFileHandleReceiver> uploadReceivers = new HashMap<String, IFileHandleReceiver>();
	
	/** the UI launcher that wraps this launcher for the application. */
	private UILauncher uiLauncher;
	
	/** the application. */
	private IApplication application;
	
	/** the locale. */
	private Locale locale = Locale.getDefault();
	
	/** the time zone. */
	private TimeZone timeZone = TimeZone.getDefault();
	
	/** the component that has the focus on the client. */
	private WebComponent focusOwner;
	
	/** the launcher of the thread before {@link #notifyBeforeUI()}. */
	private WebLauncher previousLauncher;
	
	/**
	 * Creates a new instance of <code>WebLauncher</code> for the web environment.
	 * 
	 * @param pApplicationClassName the class of the application
	 * @param pResourceName the configuration resource of the application, or <code>null</code>
	 * @param pParams the parameters, or <code>null</code>
	 * @param pRegistry the registry, or <code>null</code>
	 */
	public WebLauncher(String pApplicationClassName, String pResourceName, Hashtable<String, String> pParams, Hashtable<String, String> pRegistry)
	{
		// Delegates with the WEB environment and no initial size, so the frame keeps its default
		// size.
		this(pApplicationClassName, pResourceName, pParams, pRegistry, ENVIRONMENT_WEB, null);
	}
	
	/**
	 * Creates a new instance of <code>WebLauncher</code>. The parameters are set, the configuration is read,
	 * and the application is created and shown.
	 * 
	 * @param pApplicationClassName the class of the application
	 * @param pResourceName the configuration resource of the application, or <code>null</code>
	 * @param pParams the parameters, or <code>null</code>
	 * @param pRegistry the registry, or <code>null</code>
	 * @param pEnvironment the environment name, e.g. <code>WEB</code> or <code>MOBILE:react</code>
	 * @param pInitialSize the size of the client, or <code>null</code> if unknown
	 */
	public WebLauncher(String pApplicationClassName, String pResourceName, Hashtable<String, String> pParams, Hashtable<String, String> pRegistry, 
			           String pEnvironment, IDimension pInitialSize)
	{
		// The factory is created first because setFactory and notifyBeforeUI need it before any
		// layout or application component is built.
		factory = new WebFactory(this);
		
		setFactory(factory);
		
		// The current time in base 36 is joined with a process-wide counter, so sessions started
		// in the same millisecond still differ. Example: time 1000 and counter 5 give "webrs-5".
		uniqueName = "web" + Long.toString(System.currentTimeMillis(), 36) + "-" + NAME_COUNTER.incrementAndGet();
		// A null environment falls back to WEB; the name is fixed for the session's lifetime.
		environment = pEnvironment != null ? pEnvironment : ENVIRONMENT_WEB;
		
		// Given parameters are stored before the configuration is read, because readConfiguration
		// only fills names that are still unset. A given parameter therefore always wins over the
		// configuration.
		if (pParams != null)
		{
			parameters.putAll(pParams);
		}
		
		if (pRegistry != null)
		{
			registry.putAll(pRegistry);
		}
		
		setLayout(new WebBorderLayout());
		
		if (pInitialSize != null)
		{
			// Without an initial size, the frame keeps whatever size the frame class starts with.
			setSize(pInitialSize);
		}
		
		// From here this launcher and its factory are current on the thread. Components created by
		// the application are built in this session, and the finally block below may undo this.
		notifyBeforeUI();
		
		try
		{
			XmlNode config = null;
			
			// A configuration that cannot be read stops construction, wrapped with the resource
			// name; without a resource name there is nothing to read.
			if (pResourceName != null)
			{
				try
				{
					config = LauncherUtil.getConfig(pResourceName);
				}
				catch (Exception ex)
				{
					throw new RuntimeException("Configuration '" + pResourceName + "' can not be read!", ex);
				}
			}
			
			// Runs even without a configuration, because locale and time zone come from the given
			// parameters as well.
			updateConfiguration(config, pParams);
			
			// Application.title wins. Application.name is used only when no title is set. With
			// neither, the title is not set at all.
			String sTitle = getParameter("Application.title");
			
			if (sTitle == null)
			{
				sTitle = getParameter("Application.name");
			}
			
			if (sTitle != null)
			{
				setTitle(sTitle);
			}
			
			// Without an application class, the launcher is only shown empty.
			if (pApplicationClassName != null)
			{
				uiLauncher = createUILauncher(this);
				
				// The thread's context class loader is preferred; the launcher's own loader serves
				// when the thread has none.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				
				if (loader == null)
				{
					loader = WebLauncher.class.getClassLoader();
				}
				
				// Runtime exceptions pass through unchanged. Checked exceptions and errors,
				// including those unwrapped from the constructor, are wrapped with the class name.
				try
				{
					application = createApplication(uiLauncher, loader, pApplicationClassName);
				}
				catch (RuntimeException re)
				{
					throw re;
				}
				catch (Throwable th)
				{
					throw new RuntimeException("Application '" + pApplicationClassName + "' can not be created!", th);
				}
				
				// The application is added to the center of the UI launcher before the frame is
				// made visible. notifyVisible runs last, so the application is told only once it
				// is shown.
				uiLauncher.add(application, IBorderLayout.CENTER);
				
				setVisible(true);
				
				application.notifyVisible();
			}
			else
			{
				setVisible(true);
			}
		}
		finally
		{
			// the creating thread goes on with the new launcher, unless another one was current before
			if (previousLauncher != null)
			{
				// notifyAfterUI makes the earlier launcher and its factory current again. Creating
				// a session inside another session's request therefore leaves that request's
				// thread state as it was.
				notifyAfterUI();
			}
		}
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public String getParameter(String pName)
	{
		// The parameters lock also guards changedParameters, so a value and its queued change are
		// always updated together.
		synchronized (parameters)
		{
			return parameters.get(pName);
		}
	}
	
	/**
	 * Sets a parameter. The client gets the changed parameters with {@link #getChangedParameters()}.
	 * 
	 * @param pName the name
	 * @param pValue the value or <code>null</code> to remove the parameter
	 */
	public void setParameter(String pName, String pValue)
	{
		synchronized (parameters)
		{
			// put and remove both return the old value, so one expression both applies the change
			// and yields what to compare against.
			String sOld = pValue == null ? parameters.remove(pName) : parameters.put(pName, pValue);
			
			// A change is queued only when the value really differs. Example: setting x to "a"
			// twice queues it once, and removing an absent name queues nothing.
			if (sOld == null ? pValue != null : !sOld.equals(pValue))
			{
				// A later change of the same name overwrites the queued value, and the
				// LinkedHashMap keeps the name at its first position.
				changedParameters.put(pName, pValue);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getRegistryKey(String pKey)
	{
		synchronized (registry)
		{
			return registry.get(pKey);
		}
	}
	
	/**
	 * Sets a registry key. The registry of a web session lives on the client; the changes are sent with
	 * {@link #getRegistryChanges()}.
	 * 
	 * @param pKey the key
	 * @param pValue the value or <code>null</code> to remove the key
	 */
	public void setRegistryKey(String pKey, String pValue)
	{
		// The registry lock also guards changedRegistry.
		synchronized (registry)
		{
			if (pValue == null)
			{
				registry.remove(pKey);
			}
			else
			{
				registry.put(pKey, pValue);
			}
			
			// Unlike setParameter, every call is queued, even when the value is unchanged. A null
			// value is queued as a removal.
			changedRegistry.put(pKey, pValue);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getEnvironmentName()
	{
		return environment;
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
	@Override
	public Locale getLocale()
	{
		return locale;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		// A null locale means the JVM default, so getLocale never returns null.
		locale = pLocale != null ? pLocale : Locale.getDefault();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		return timeZone;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		// A null time zone means the JVM default, so getTimeZone never returns null.
		timeZone = pTimeZone != null ? pTimeZone : TimeZone.getDefault();
	}
	
	/**
	 * Interrupts the threads that the factory started for this session.
	 */
	public void cancelPendingThreads()
	{
		List<Thread> liThreads;
		
		synchronized (threads)
		{
			// The list is copied and cleared under the lock, and the threads are interrupted
			// outside it. Interrupting only asks a thread to stop; nothing here waits for it to
			// end.
			liThreads = new ArrayList<Thread>(threads);
			
			threads.clear();
		}
		
		for (Thread th : liThreads)
		{
			th.interrupt();
		}
	}
	
	/**
	 * Asks the client for a file: an upload parameter is offered, and the receiver gets the file when the
	 * upload is finished ({@link #uploadFinished(String)}).
	 * 
	 * @param pFileHandleReceiver the receiver of the file
	 * @param pExtension the allowed file extensions or <code>null</code>
	 * @throws Throwable if the upload can not be offered
	 */
	public void getFileHandle(IFileHandleReceiver pFileHandleReceiver, String pExtension) throws Throwable
	{
		// The empty handle goes into the object cache first, because its cache key becomes the
		// upload key that comes back with the finished upload.
		RemoteFileHandle handle = new RemoteFileHandle();
		
		String sKey = String.valueOf(ObjectCache.put(handle, FILE_TIMEOUT));
		
		handle.setObjectCacheKey(sKey);
		// The handle is given the same key and timeout as its cache entry, one hour.
		handle.setTimeout(FILE_TIMEOUT);
		
		// The receiver and the URL are registered together under the uploadParameter lock, which
		// uploadFinished and clearUploadParameter also take.
		synchronized (uploadParameter)
		{
			uploadReceivers.put(sKey, pFileHandleReceiver);
			
			// Example: key 42 and extension pdf give "upload?KEY=42;EXTENSION=pdf;", and no
			// extension gives "upload?KEY=42;". The semicolon after the key lets
			// clearUploadParameter match "KEY=42;" without also matching "KEY=420;".
			uploadParameter.add("upload?KEY=" + sKey + ";" + (pExtension != null ? "EXTENSION=" + pExtension + ";" : ""));
		}
	}
	
	/**
	 * Asks the client to show a document (URL).
	 * 
	 * @param pDocumentName the URL of the document
	 * @param pBounds the bounds of the window or <code>null</code>
	 * @param pTarget the target window or <code>null</code>
	 * @throws Throwable if the document can not be shown
	 */
	public void showDocument(String pDocumentName, IRectangle pBounds, String pTarget) throws Throwable
	{
		// A null document name queues nothing; any other name is queued as given.
		if (pDocumentName != null)
		{
			synchronized (documentParameter)
			{
				documentParameter.add(pDocumentName);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable
	{
		show(pFileHandle, pBounds, pTarget);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle) throws Throwable
	{
		show(pFileHandle, null, null);
	}
	
	/**
	 * Offers a file to the client for saving: a download parameter with the file name is added.
	 * 
	 * @param pFileHandle the file
	 * @param pFileName the file name that the client proposes, or <code>null</code> for the name of the file
	 * @throws Throwable if the download can not be offered
	 */
	public void saveFileHandle(IFileHandle pFileHandle, String pFileName) throws Throwable
	{
		// With a file name, the URL gets SAVEAS=name. The SAVE_FILE marker is always added.
		// Example: "download?KEY=7;FILENAME=a.txt;SAVEAS=b.txt;SAVE_FILE;".
		Map<String, String> mpParams = null;
		
		if (pFileName != null)
		{
			mpParams = new LinkedHashMap<String, String>();
			mpParams.put("SAVEAS", pFileName);
		}
		
		showFileHandle(pFileHandle, null, null, mpParams, new String[] {"SAVE_FILE"});
	}
	
	/**
	 * Hands an exception to the exception handler.
	 * 
	 * @param pThrowable the exception
	 */
	public void handleException(Throwable pThrowable)
	{
		ExceptionHandler.show(pThrowable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// A second dispose returns at once, so the application is notified of its end only once.
		if (isDisposed())
		{
			return;
		}
		
		// This is the launcher that was current before this call. The finally block uses it to
		// decide whether to undo notifyBeforeUI.
		WebLauncher launcherCurrent = CURRENT.get();
		
		// This launcher becomes current so that notifyDestroy and the disposal of the components
		// run against this session's factory.
		notifyBeforeUI();
		
		try
		{
			if (application != null)
			{
				try
				{
					// A failing notifyDestroy is only logged at debug level, so the threads are
					// still cancelled and the frame is still disposed.
					application.notifyDestroy();
				}
				catch (Throwable th)
				{
					debug(th);
				}
			}
			
			cancelPendingThreads();
			
			super.dispose();
		}
		finally
		{
			//a request that made this launcher current restores the launcher before it; otherwise the disposed launcher leaves the thread now
			if (launcherCurrent != this || previousLauncher == null)
			{
				// In the remaining case, this launcher was already current inside a request with a
				// stored predecessor, and that request's own notifyAfterUI restores it.
				notifyAfterUI();
			}
			
			// The cache cleanup holds the launcher's monitor, the same lock the synchronized
			// data-row methods use, so no analysis runs halfway through it.
			synchronized (this)
			{
				// Upload handles leave the object cache by their keys. Files offered for download
				// stay there until their one-hour timeout ends.
				for (String sKey : new ArrayList<String>(uploadReceivers.keySet()))
				{
					ObjectCache.remove(sKey);
				}
				
				uploadReceivers.clear();
				
				cachedDataRows.clear();
				dataRowNames.clear();
				pinnedDataRows.clear();
				registeredControls.clear();
			}
			
			synchronized (pushHandlers)
			{
				pushHandlers.clear();
			}
		}
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the launcher of the current thread (between {@link #notifyBeforeUI()} and {@link #notifyAfterUI()}).
	 * 
	 * @return the launcher or <code>null</code>
	 */
	public static WebLauncher getCurrentLauncher()
	{
		return CURRENT.get();
	}
	
	/**
	 * Makes this launcher and its factory the current ones of the thread. A request calls it before it
	 * touches the UI of the session and calls {@link #notifyAfterUI()} afterwards.
	 */
	public void notifyBeforeUI()
	{
		// Calling this again while already current keeps the stored predecessor. Example: with A
		// current, B.notifyBeforeUI stores A, and a second B.notifyBeforeUI still keeps A to
		// restore.
		WebLauncher launcher = CURRENT.get();
		
		if (launcher != this)
		{
			previousLauncher = launcher;
		}
		
		CURRENT.set(this);
		
		// The factory is registered for the thread as well, so UI objects created during the
		// request use this session's factory.
		UIFactoryManager.registerThreadFactoryInstance(factory);
	}
	
	/**
	 * Ends the UI access of the current thread: the launcher that was current before
	 * {@link #notifyBeforeUI()} is current again.
	 */
	public static void notifyAfterUI()
	{
		WebLauncher launcher = CURRENT.get();
		
		// Exactly one level is restored: the stored predecessor is cleared here, and the
		// predecessor's own stored launcher is used by the next call.
		WebLauncher launcherPrevious = launcher != null ? launcher.previousLauncher : null;
		
		if (launcher != null)
		{
			launcher.previousLauncher = null;
		}
		
		// A predecessor that was disposed in the meantime is not restored; the thread is then left
		// with no launcher and no factory.
		if (launcherPrevious != null && launcherPrevious != launcher && !launcherPrevious.isDisposed())
		{
			CURRENT.set(launcherPrevious);
			
			UIFactoryManager.registerThreadFactoryInstance(launcherPrevious.factory);
		}
		else
		{
			CURRENT.remove();
			
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}
	
	/**
	 * Gets the web resource of a resource: the resource itself or the resource of a wrapper.
	 * 
	 * @param pResource the resource
	 * @return the web resource or <code>null</code>
	 */
	public static WebResource getResource(Object pResource)
	{
		return WebResource.getWebResource(pResource);
	}
	
	/**
	 * Gets the prefix of the data row names of an application, work screen or content: the names of the
	 * application, screens and contents that contain the component, from the outside in, separated by
	 * <code>/</code>. An application is named by its class, a screen or content by its component id.
	 * 
	 * @param pComponent the application, screen or content
	 * @return the prefix
	 */
	public static String getPrefix(IComponent pComponent)
	{
		List<String> liParts = new ArrayList<String>();
		
		Set<IComponent> setVisited = Collections.newSetFromMap(new IdentityHashMap<IComponent, Boolean>());
		
		// Walks up through getParent, inserting each name at the front, so the result reads from
		// the outside in. The identity set ends the walk if the parents ever form a cycle.
		for (IComponent comp = pComponent; comp != null && setVisited.add(comp); comp = comp.getParent())
		{
			// The wrapper, where there is one, is what gets tested, so the checks see the
			// application, screen and content types rather than web components.
			IComponent source = comp.getEventSource() != null ? comp.getEventSource() : comp;
			
			String sPart = null;
			
			if (source instanceof IApplication)
			{
				sPart = source.getClass().getSimpleName();
			}
			else if (source instanceof IWorkScreen || source instanceof IContent)
			{
				WebComponent web = WebComponent.getWebComponent(source);
				
				// A screen or content is named by its web component id; without a web component,
				// its simple class name is used.
				sPart = web != null ? web.propertyName() : source.getClass().getSimpleName();
			}
			
			// A part equal to the one found just below it is skipped, so two consecutive levels
			// naming the same thing count once. Example: content C in screen S in application App
			// gives "App/S/C".
			if (sPart != null && (liParts.isEmpty() || !liParts.get(0).equals(sPart)))
			{
				liParts.add(0, sPart);
			}
		}
		
		if (liParts.isEmpty())
		{
			// Without any application, screen or content above, the component's own simple class
			// name is the prefix; null gives null.
			return pComponent == null ? null : pComponent.getClass().getSimpleName();
		}
		
		return String.join("/", liParts);
	}
	
	/**
	 * Gets the unique name of this session.
	 * 
	 * @return the unique name
	 */
	public String getUniqueName()
	{
		return uniqueName;
	}
	
	/**
	 * Gets the UI launcher that wraps this launcher for the application.
	 * 
	 * @return the UI launcher or <code>null</code> if there is no application
	 */
	public UILauncher getUILauncher()
	{
		return uiLauncher;
	}
	
	/**
	 * Gets the translation of the session: the translation of the UI launcher.
	 * 
	 * @return the translation or <code>null</code>
	 */
	public TranslationMap getTranslation()
	{
		// The translation belongs to the wrapper of this launcher; without a UIComponent wrapper
		// there is none.
		IComponent source = getEventSource();
		
		if (source instanceof UIComponent)
		{
			return ((UIComponent<?>)source).getTranslation();
		}
		
		return null;
	}
	
	/**
	 * Gets a boolean parameter.
	 * 
	 * @param pName the name
	 * @param pDefault the value if the parameter is not set
	 * @return <code>true</code> if the parameter is <code>true</code> (ignoring the case)
	 */
	public boolean getParameterAsBoolean(String pName, boolean pDefault)
	{
		String sValue = getParameter(pName);
		
		// Blank text counts as unset. Any other text is true only when it reads "true" ignoring
		// case, so "yes" gives false.
		if (sValue == null || sValue.trim().length() == 0)
		{
			return pDefault;
		}
		
		return Boolean.parseBoolean(sValue.trim());
	}
	
	/**
	 * Gets all parameters.
	 * 
	 * @return a copy of the parameters
	 */
	public Map<String, String> getParameters()
	{
		synchronized (parameters)
		{
			// A copy is returned, so callers can iterate without holding the lock.
			return new LinkedHashMap<String, String>(parameters);
		}
	}
	
	/**
	 * Gets the parameters that were changed since the last call, and forgets the changes.
	 * 
	 * @return the changed parameters (value <code>null</code> for removed ones), never <code>null</code>
	 */
	public List<Map.Entry<String, String>> getChangedParameters()
	{
		synchronized (parameters)
		{
			// Entries are copied into SimpleEntry objects before the queue is cleared, so the
			// returned list does not depend on the map it drains. Each call empties the queue, so
			// only one reader sees each change.
			List<Map.Entry<String, String>> liChanges = new ArrayList<Map.Entry<String, String>>();
			
			for (Map.Entry<String, String> entry : changedParameters.entrySet())
			{
				liChanges.add(new AbstractMap.SimpleEntry<String, String>(entry.getKey(), entry.getValue()));
			}
			
			changedParameters.clear();
			
			return liChanges;
		}
	}
	
	/**
	 * Gets the registry keys that were changed since the last call, and forgets the changes.
	 * 
	 * @return the changed keys (value <code>null</code> for removed ones), never <code>null</code>
	 */
	public List<Map.Entry<String, String>> getRegistryChanges()
	{
		synchronized (registry)
		{
			// Works like getChangedParameters, for the registry queue under the registry lock.
			List<Map.Entry<String, String>> liChanges = new ArrayList<Map.Entry<String, String>>();
			
			for (Map.Entry<String, String> entry : changedRegistry.entrySet())
			{
				liChanges.add(new AbstractMap.SimpleEntry<String, String>(entry.getKey(), entry.getValue()));
			}
			
			changedRegistry.clear();
			
			return liChanges;
		}
	}
	
	/**
	 * Adds a push handler of the session.
	 * 
	 * @param pHandler the handler
	 */
	public void addPushHandler(IPushHandler pHandler)
	{
		// Null handlers are ignored, and a handler already present by equals is not added twice.
		if (pHandler != null)
		{
			synchronized (pushHandlers)
			{
				if (!pushHandlers.contains(pHandler))
				{
					pushHandlers.add(pHandler);
				}
			}
		}
	}
	
	/**
	 * Removes a push handler of the session.
	 * 
	 * @param pHandler the handler
	 */
	public void removePushHandler(IPushHandler pHandler)
	{
		synchronized (pushHandlers)
		{
			pushHandlers.remove(pHandler);
		}
	}
	
	/**
	 * Gets the push handlers of the session.
	 * 
	 * @return the handlers, never <code>null</code>
	 */
	public IPushHandler[] getPushHandlers()
	{
		synchronized (pushHandlers)
		{
			// The array is a snapshot; handlers added or removed later do not change it.
			return pushHandlers.toArray(new IPushHandler[pushHandlers.size()]);
		}
	}
	
	/**
	 * Gets the component with the given id, or else the first component with the given name.
	 * 
	 * @param pName the component id or name
	 * @return the web component or <code>null</code>
	 */
	public WebComponent getComponentByName(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		// Ids are searched first over the whole tree, then names. When no id matches, the tree is
		// walked twice.
		WebComponent comp = getComponentById(pName);
		
		if (comp == null)
		{
			comp = findComponent(this, pName, false);
		}
		
		return comp;
	}
	
	/**
	 * Gets the first component with the given name in a container.
	 * 
	 * @param pContainer the container (or a wrapper)
	 * @param pName the name
	 * @return the web component or <code>null</code>
	 */
	public WebComponent getComponentByName(IContainer pContainer, String pName)
	{
		// The container is first resolved to its web component, so a UI wrapper can be passed as
		// well.
		WebComponent comp = WebComponent.getWebComponent(pContainer);
		
		if (comp == null || pName == null)
		{
			return null;
		}
		
		return findComponent(comp, pName, false);
	}
	
	/**
	 * Gets the component with the given id.
	 * 
	 * @param pId the id
	 * @return the web component or <code>null</code>
	 */
	public WebComponent getComponentById(String pId)
	{
		if (pId == null)
		{
			return null;
		}
		
		return findComponent(this, pId, true);
	}
	
	/**
	 * Gets the content (or work screen) whose data row prefix is the given name.
	 * 
	 * @param pName the prefix, see {@link #getPrefix(IComponent)}
	 * @return the content or <code>null</code>
	 */
	public IContent getContent(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		List<WebComponent> liComps = new ArrayList<WebComponent>();
		
		// All components, including additional ones such as overlays, are collected. The first one
		// in tree order whose wrapper is an IContent with a matching prefix wins.
		collectComponents(this, liComps, Collections.newSetFromMap(new IdentityHashMap<WebComponent, Boolean>()));
		
		for (WebComponent comp : liComps)
		{
			IComponent source = comp.getEventSource();
			
			if (source instanceof IContent && pName.equals(getPrefix(source)))
			{
				return (IContent)source;
			}
		}
		
		return null;
	}
	
	/**
	 * Forgets the data rows of a closed work screen.
	 * 
	 * @param pScreen the work screen
	 */
	public synchronized void removeReferences(IWorkScreen pScreen)
	{
		if (pScreen == null)
		{
			return;
		}
		
		// The trailing slash keeps screen "App/S" from removing the rows of "App/S2". A row named
		// exactly "App/S" is not removed.
		String sPrefix = getPrefix(pScreen) + "/";
		
		// The keys are copied because removing rows changes the map during the loop.
		for (String sName : new ArrayList<String>(cachedDataRows.keySet()))
		{
			if (sName.startsWith(sPrefix))
			{
				removeDataRowFromCache(sName);
			}
		}
	}
	
	/**
	 * Registers a control of a data row: a data row with controls is needed by the client.
	 * 
	 * @param pRow the data row
	 * @param pControl the control, or <code>null</code> to register the row only
	 */
	public synchronized void register(IDataRow pRow, IControl pControl)
	{
		if (pRow == null)
		{
			return;
		}
		
		// A row registered without a control still gets an empty list, which counts as registered.
		// The same control registered twice is kept once.
		List<IControl> liControls = registeredControls.get(pRow);
		
		if (liControls == null)
		{
			liControls = new ArrayList<IControl>();
			
			registeredControls.put(pRow, liControls);
		}
		
		if (pControl != null && !liControls.contains(pControl))
		{
			liControls.add(pControl);
		}
	}
	
	/**
	 * Unregisters a control of a data row. A row without controls is no longer registered.
	 * 
	 * @param pRow the data row
	 * @param pControl the control
	 */
	public synchronized void unregister(IDataRow pRow, IControl pControl)
	{
		// Removing the last control drops the row. A row registered only with a null control is
		// therefore dropped by any unregister call for it.
		List<IControl> liControls = registeredControls.get(pRow);
		
		if (liControls != null)
		{
			liControls.remove(pControl);
			
			if (liControls.isEmpty())
			{
				registeredControls.remove(pRow);
			}
		}
	}
	
	/**
	 * Gets whether a data row is registered.
	 * 
	 * @param pRow the data row
	 * @return <code>true</code> if the row is registered
	 */
	public synchronized boolean isRegistered(IDataRow pRow)
	{
		// Lookups compare rows by identity, not by equals, because the map is an IdentityHashMap.
		return pRow != null && registeredControls.containsKey(pRow);
	}
	
	/**
	 * Gets the name of a cached data row.
	 * 
	 * @param pRow the data row
	 * @return the name or <code>null</code> if the row is not cached
	 */
	public synchronized String getDataRowName(IDataRow pRow)
	{
		return pRow == null ? null : dataRowNames.get(pRow);
	}
	
	/**
	 * Gets a cached data row by name.
	 * 
	 * @param pName the name
	 * @return the data row or <code>null</code>
	 */
	public IDataRow getDataRowByName(String pName)
	{
		return getDataRowByNameIntern(pName);
	}
	
	/**
	 * Gets a cached data row by name, without any further checks.
	 * 
	 * @param pName the name
	 * @return the data row or <code>null</code>
	 */
	protected synchronized IDataRow getDataRowByNameIntern(String pName)
	{
		if (pName == null)
		{
			return null;
		}
		
		WeakReference<IDataRow> ref = cachedDataRows.get(pName);
		
		// A row already garbage collected gives null, although its name stays a key until
		// getChangedComponents or a removal clears it.
		return ref == null ? null : ref.get();
	}
	
	/**
	 * Gets the cache of the data rows.
	 * 
	 * @return the data rows by name (the cache itself)
	 */
	protected HashMap<String, WeakReference<IDataRow>> getCachedDataRows()
	{
		// The live map is returned. Changes made through it bypass dataRowNames and
		// pinnedDataRows, which putIntern and removeIntern keep in step.
		return cachedDataRows;
	}
	
	/**
	 * Gets the default name of a data row: the name that the application gave it (object <code>#name</code>
	 * of a data row) or the name of a data book, after the prefix.
	 * 
	 * @param pNamePrefix the prefix or <code>null</code>
	 * @param pRow the data row
	 * @return the name or <code>null</code> if the row has no name
	 */
	protected String getDefaultName(String pNamePrefix, IDataRow pRow)
	{
		String sName = null;
		
		// A name stored on a DataRow wins over the name of a data book.
		if (pRow instanceof DataRow)
		{
			Object oName = ((DataRow)pRow).getObject(DATAROW_NAME);
			
			if (oName instanceof String)
			{
				sName = (String)oName;
			}
		}
		
		if (sName == null && pRow instanceof IDataBook)
		{
			sName = ((IDataBook)pRow).getName();
		}
		
		if (sName == null)
		{
			return null;
		}
		
		// Example: prefix "App/S" and book name "orders" give "App/S/orders"; without a prefix,
		// the name stands alone.
		return pNamePrefix != null ? pNamePrefix + "/" + sName : sName;
	}
	
	/**
	 * Creates the name of a data row that is shown by a component: the default name, or for a row without
	 * name a name from the prefix, the component and the row identity.
	 * 
	 * @param pNamePrefix the prefix or <code>null</code>
	 * @param pDataRow the data row
	 * @param pComponent the component that shows the row
	 * @return the name
	 */
	protected String createDataRowName(String pNamePrefix, IDataRow pDataRow, IComponent pComponent)
	{
		String sName = getDefaultName(pNamePrefix, pDataRow);
		
		if (sName != null)
		{
			return sName;
		}
		
		// An unnamed row takes the name of the component that shows it. Without a component name,
		// the row's identity hash is used; example: hash 0x1a2b gives "row1a2b".
		String sComponent = pComponent != null ? pComponent.getName() : null;
		
		if (sComponent == null)
		{
			sComponent = "row" + Integer.toHexString(System.identityHashCode(pDataRow));
		}
		
		return pNamePrefix != null ? pNamePrefix + "/" + sComponent : sComponent;
	}
	
	/**
	 * Puts a data row to the data rows that were found by an analysis.
	 * 
	 * @param pNewDataRows the found data rows
	 * @param pName the name
	 * @param pDataRow the data row
	 */
	protected void putDataRowToCache(HashMap<String, WeakReference<IDataRow>> pNewDataRows, String pName, IDataRow pDataRow)
	{
		// A weak reference, so the analysis never keeps a row alive that the application has
		// dropped.
		pNewDataRows.put(pName, new WeakReference<IDataRow>(pDataRow));
	}
	
	/**
	 * Puts a data row to the cache. The row stays in the cache until it is removed explicitly.
	 * 
	 * @param pName the name
	 * @param pDataRow the data row
	 */
	protected synchronized void putDataRowToCurrentCache(String pName, IDataRow pDataRow)
	{
		// Pinning keeps the row through the cleanup in getChangedComponents, even when no
		// component shows it.
		putIntern(pName, pDataRow);
		
		pinnedDataRows.add(pName);
	}
	
	/**
	 * Removes a data row from the cache.
	 * 
	 * @param pRow the data row
	 * @return <code>true</code> if the row was cached
	 */
	protected synchronized boolean removeDataRowFromCache(IDataRow pRow)
	{
		// The name is looked up by identity. Only cached rows are removed, and false tells the
		// caller the row was unknown.
		String sName = pRow == null ? null : dataRowNames.get(pRow);
		
		if (sName == null)
		{
			return false;
		}
		
		removeIntern(sName);
		
		return true;
	}
	
	/**
	 * Removes the data row with the given name from the cache.
	 * 
	 * @param pName the name
	 */
	protected synchronized void removeDataRowFromCache(String pName)
	{
		removeIntern(pName);
	}
	
	/**
	 * Analyzes the application: finds its data rows (if it has a data source).
	 * 
	 * @param pComponent the web component of the application
	 * @param pApplication the application
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	protected void preAnalyzeApplication(WebComponent pComponent, IApplication pApplication, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                             HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		// Stores the application's class name as a property of its web component. This hook runs
		// for the application before its children are collected.
		pComponent.setProperty("application_className_", pApplication.getClass().getName());
	}
	
	/**
	 * Analyzes a work screen: finds its data rows (if it has a data source).
	 * 
	 * @param pComponent the web component of the screen
	 * @param pScreen the work screen
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	protected void preAnalyzeWorkScreen(WebComponent pComponent, IWorkScreen pScreen, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                            HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		// The screen's prefix becomes a property of its web component, matching the prefix used
		// for the screen's data row names.
		pComponent.setProperty("screen_prefix_", pNamePrefix);
	}
	
	/**
	 * Analyzes a content: finds its data rows (if it has a data source).
	 * 
	 * @param pComponent the web component of the content
	 * @param pContent the content
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	protected void preAnalyzeContent(WebComponent pComponent, IContent pContent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                         HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		// The content's prefix becomes a property of its web component, matching the prefix used
		// for the content's data row names.
		pComponent.setProperty("content_prefix_", pNamePrefix);
	}
	
	/**
	 * Handles the data books of a data source: every book gets a name and is used.
	 * 
	 * @param pDataSource the data source or <code>null</code>
	 * @param pComponent the component with the data source
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	protected void handleDataSource(IDataSource pDataSource, IComponent pComponent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                        HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		if (pDataSource != null)
		{
			IDataBook[] books = pDataSource.getDataBooks();
			
			// A data source without books adds nothing. Every book is named under the prefix and
			// marked as used.
			if (books != null)
			{
				for (IDataBook book : books)
				{
					handleDataRow(book, pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
				}
			}
		}
	}
	
	/**
	 * Handles a data row that a component shows: the row gets a name (the cached name if it has one) and is
	 * used; the master book of a detail book is handled as well.
	 * 
	 * @param pRow the data row or <code>null</code>
	 * @param pComponent the component
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	protected void handleDataRow(IDataRow pRow, IComponent pComponent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                     HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		if (pRow == null)
		{
			return;
		}
		
		String sName = null;
		
		// A row already found in this pass keeps the name it got then. The search is linear and
		// compares by identity.
		for (Map.Entry<String, WeakReference<IDataRow>> entry : pNewDataRows.entrySet())
		{
			if (entry.getValue().get() == pRow)
			{
				sName = entry.getKey();
				break;
			}
		}
		
		if (sName == null)
		{
			// Otherwise the cached name is reused, so the client keeps addressing the row by the
			// same name across requests. Only a row never cached gets a new name.
			sName = getDataRowName(pRow);
			
			if (sName == null)
			{
				sName = createDataRowName(pNamePrefix, pRow, pComponent);
			}
			
			if (sName == null)
			{
				return;
			}
			
			// another row has the name already: the name gets a number
			String sUnique = sName;
			
			// Example: if "App/orders" belongs to another row, the row becomes "App/orders#2",
			// then "#3" and so on. Both the rows of this pass and the cache are checked.
			for (int i = 2; isOtherRow(pNewDataRows, sUnique, pRow); i++)
			{
				sUnique = sName + "#" + i;
			}
			
			// The row goes into the pass map before the master recursion, so a cycle of master
			// references ends at the first row met again.
			putDataRowToCache(pNewDataRows, sUnique, pRow);
			
			sName = sUnique;
			
			// The master book of a detail book is named and marked as used as well. A failing
			// lookup is only logged, and the detail row still counts as used.
			if (pRow instanceof IDataBook && ((IDataBook)pRow).getMasterReference() != null)
			{
				try
				{
					IDataRow rowMaster = ((IDataBook)pRow).getMasterReference().getReferencedDataBook();
					
					if (rowMaster != null)
					{
						handleDataRow(rowMaster, pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
					}
				}
				catch (RuntimeException re)
				{
					debug(re);
				}
			}
		}
		
		// Rows found again in this pass are marked as used too, so every row a component shows is
		// listed once.
		pUsedDataRowNames.add(sName);
	}
	
	/**
	 * Gets the component whose properties are sent to the client for a component. By default, the
	 * component itself.
	 * 
	 * @param pComponent the component
	 * @return the component to send
	 */
	protected WebComponent getFillInComponent(WebComponent pComponent)
	{
		return pComponent;
	}
	
	/**
	 * Gets whether the children of a component are sent to the client: they are, for containers and
	 * components with additional components.
	 * 
	 * @param pComponent the component that is sent
	 * @return <code>true</code> if the children are sent
	 */
	protected boolean isFillInComponentHierarchy(WebComponent pComponent)
	{
		// Components without children and without additional components are sent alone, and the
		// walk ends there.
		return pComponent instanceof IWebContainer || !pComponent.getAdditionalComponents().isEmpty();
	}
	
	/**
	 * Updates the properties that the launcher computes for a component before its changes are collected:
	 * the class of the UI component, if it is not a class of the generic UI (a custom component).
	 * 
	 * @param pFillInComponent the component that is sent
	 * @param pComponent the component of the tree
	 */
	protected void updateChangedProperties(WebComponent pFillInComponent, WebComponent pComponent)
	{
		IComponent source = pComponent.getEventSource();
		
		// Classes outside the jvx.rad. packages, such as an application's own component class, are
		// reported by class name.
		if (source != null && !source.getClass().getName().startsWith("jvx.rad."))
		{
			pFillInComponent.setProperty("classNameEventSource", source.getClass().getName());
		}
	}
	
	/**
	 * Completes the properties of a component that the client does not know yet: the name of the UI
	 * component if the web component has none.
	 * 
	 * @param pProperties the properties that are sent
	 * @param pComponent the component
	 */
	protected void initProperties(Map<String, Object> pProperties, WebComponent pComponent)
	{
		IComponent source = pComponent.getEventSource();
		
		// A name set on the web component wins. Only when none is in the properties does the
		// wrapper's name fill in.
		if (!pProperties.containsKey(NAME) && source != null && source.getName() != null)
		{
			pProperties.put(NAME, source.getName());
		}
	}
	
	/**
	 * Marks a component as unknown to the client, so that all its properties are sent again.
	 * 
	 * @param pComponent the component
	 */
	protected void restateProperties(WebComponent pComponent)
	{
		pComponent.markNew();
	}
	
	/**
	 * The client starts again (e.g. after a reload of the page): all components are sent again.
	 */
	public synchronized void restate()
	{
		List<WebComponent> liComps = new ArrayList<WebComponent>();
		
		// Every component is marked new, invisible ones included, so the next getChangedComponents
		// sends their full state.
		collectComponents(this, liComps, Collections.newSetFromMap(new IdentityHashMap<WebComponent, Boolean>()));
		
		for (WebComponent comp : liComps)
		{
			restateProperties(comp);
		}
	}
	
	/**
	 * Updates the computed properties of all components, also of the invisible ones, without collecting the
	 * changes.
	 */
	public synchronized void updateComponents()
	{
		List<WebComponent> liComps = new ArrayList<WebComponent>();
		
		collectComponents(this, liComps, Collections.newSetFromMap(new IdentityHashMap<WebComponent, Boolean>()));
		
		// Runs the same property update as collectChanges, but clears and collects nothing, and
		// touches no data rows.
		for (WebComponent comp : liComps)
		{
			updateChangedProperties(getFillInComponent(comp), comp);
		}
	}
	
	/**
	 * Collects the changes of all components since the last call, and the data rows that the components
	 * show. Data rows that are no longer used and have no controls leave the cache.
	 * 
	 * @return the changed components
	 */
	public synchronized ChangedComponents getChangedComponents()
	{
		// Each call starts empty: rows and used names are found again from the current tree, so a
		// row no longer shown is missing from the new map.
		HashMap<String, WeakReference<IDataRow>> hmpNewDataRows = new HashMap<String, WeakReference<IDataRow>>();
		HashSet<String> hsUsedNames = new HashSet<String>();
		
		Map<String, ChangeSet> mpByName = new HashMap<String, ChangeSet>();
		
		// The visited set is shared by the whole walk, so a component reached twice, as a child
		// and as an additional component, is collected once.
		ChangeSet csRoot = collectChanges(this, null, hmpNewDataRows, hsUsedNames, mpByName, 
				                          Collections.newSetFromMap(new IdentityHashMap<WebComponent, Boolean>()));
		
		List<String> liChangedNames = new ArrayList<String>();
		
		for (Map.Entry<String, WeakReference<IDataRow>> entry : hmpNewDataRows.entrySet())
		{
			// A row collected during the walk is skipped here.
			IDataRow row = entry.getValue().get();
			
			if (row != null)
			{
				String sName = entry.getKey();
				
				// A name counts as changed when the cache held no row or another row under it.
				// Putting the row again also moves it from any older name.
				if (getDataRowByNameIntern(sName) != row)
				{
					liChangedNames.add(sName);
				}
				
				putIntern(sName, row);
			}
		}
		
		// rows that no component shows any more, that have no controls and were not put explicitly
		for (String sName : new ArrayList<String>(cachedDataRows.keySet()))
		{
			IDataRow row = getDataRowByNameIntern(sName);
			
			// A cleared reference always removes the name. Otherwise a row stays only if this pass
			// used it, it is pinned, or it has registered controls.
			if (row == null || (!hmpNewDataRows.containsKey(sName) && !pinnedDataRows.contains(sName) && !isRegistered(row)))
			{
				removeDataRowFromCache(sName);
			}
		}
		
		List<String> liUsed = new ArrayList<String>(hsUsedNames);
		
		// Both lists are sorted, so the output order does not depend on hash map iteration.
		Collections.sort(liUsed);
		Collections.sort(liChangedNames);
		
		// With nothing changed, the root set is null and an empty change list is returned instead.
		return new ChangedComponents(csRoot == null ? new ArrayList<Map<String, Object>>() : csRoot.getIncluded(), mpByName, 
				                     liChangedNames.toArray(new String[liChangedNames.size()]), liUsed.toArray(new String[liUsed.size()]));
	}
	
	/**
	 * Gets the document URLs that the client has to show.
	 * 
	 * @return the URLs or <code>null</code> if there are none
	 */
	public List<String> getDocumentParameter()
	{
		synchronized (documentParameter)
		{
			// Reading does not clear the queue, so callers clear it with clearDocumentParameter.
			// Empty gives null rather than an empty list.
			return documentParameter.isEmpty() ? null : new ArrayList<String>(documentParameter);
		}
	}
	
	/**
	 * Forgets the document URLs.
	 */
	public void clearDocumentParameter()
	{
		synchronized (documentParameter)
		{
			documentParameter.clear();
		}
	}
	
	/**
	 * Gets the download URLs.
	 * 
	 * @return the URLs or <code>null</code> if there are none
	 */
	public List<String> getDownloadParameter()
	{
		synchronized (downloadParameter)
		{
			// Reading does not clear the queue. Empty gives null; otherwise a copy.
			return downloadParameter.isEmpty() ? null : new ArrayList<String>(downloadParameter);
		}
	}
	
	/**
	 * Gets whether there are download URLs.
	 * 
	 * @return <code>true</code> if there are downloads
	 */
	public boolean hasDownloadParameter()
	{
		synchronized (downloadParameter)
		{
			return !downloadParameter.isEmpty();
		}
	}
	
	/**
	 * Forgets the download URLs (the files stay in the object cache until they expire).
	 */
	public void clearDownloadParameter()
	{
		synchronized (downloadParameter)
		{
			downloadParameter.clear();
		}
	}
	
	/**
	 * Gets the upload URLs.
	 * 
	 * @return the URLs or <code>null</code> if there are none
	 */
	public List<String> getUploadParameter()
	{
		synchronized (uploadParameter)
		{
			// Reading does not clear the queue; an upload URL stays until clearUploadParameter
			// removes it by key.
			return uploadParameter.isEmpty() ? null : new ArrayList<String>(uploadParameter);
		}
	}
	
	/**
	 * Gets whether there are upload URLs.
	 * 
	 * @return <code>true</code> if there are uploads
	 */
	public boolean hasUploadParameter()
	{
		synchronized (uploadParameter)
		{
			return !uploadParameter.isEmpty();
		}
	}
	
	/**
	 * Forgets the upload with the given key.
	 * 
	 * @param pKey the key
	 */
	public void clearUploadParameter(String pKey)
	{
		synchronized (uploadParameter)
		{
			// Removes the receiver and every URL containing "KEY=key;". The handle stays in the
			// object cache until its timeout ends.
			uploadReceivers.remove(pKey);
			
			String sMarker = "KEY=" + pKey + ";";
			
			// The loop runs backwards, so removing an entry does not shift the ones still to be
			// checked.
			for (int i = uploadParameter.size() - 1; i >= 0; i--)
			{
				if (uploadParameter.get(i).indexOf(sMarker) >= 0)
				{
					uploadParameter.remove(i);
				}
			}
		}
	}
	
	/**
	 * The client finished the upload with the given key: the receiver gets the uploaded file.
	 * 
	 * @param pKey the key
	 * @throws Throwable if the receiver fails
	 */
	public void uploadFinished(String pKey) throws Throwable
	{
		IFileHandleReceiver receiver;
		
		synchronized (uploadParameter)
		{
			// The receiver is taken out once, so a second uploadFinished for the same key does
			// nothing.
			receiver = uploadReceivers.remove(pKey);
		}
		
		// getFileHandle stored the handle under this key, and the upload URL carried the same key.
		// An expired entry or a non-file value means the receiver is not called.
		Object oHandle = ObjectCache.get(pKey);
		
		if (receiver != null && oHandle instanceof IFileHandle)
		{
			receiver.receiveFileHandle((IFileHandle)oHandle);
		}
	}
	
	/**
	 * Offers a file to the client to show it.
	 * 
	 * @param pFileHandle the file
	 * @param pBounds the bounds of the window or <code>null</code>
	 * @param pTarget the target window or <code>null</code>
	 * @throws Throwable if the file can not be offered
	 */
	protected void show(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable
	{
		showFileHandle(pFileHandle, pBounds, pTarget, null, null);
	}
	
	/**
	 * Offers a file to the client: the file waits in the object cache, and a download URL
	 * <code>download?KEY=key;FILENAME=name;param=value;...;marker;...</code> is added.
	 * 
	 * @param pFileHandle the file
	 * @param pBounds the bounds of the window or <code>null</code>
	 * @param pTarget the target window or <code>null</code>
	 * @param pParameters additional URL parameters or <code>null</code> (a <code>null</code> value adds the name only)
	 * @param pMarkers additional markers or <code>null</code>
	 * @throws Throwable if the file can not be offered
	 */
	protected void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget, Map<String, String> pParameters, String[] pMarkers) throws Throwable
	{
		if (pFileHandle == null)
		{
			// A null file fails before anything is cached or queued.
			throw new IllegalArgumentException("The file must not be null!");
		}
		
		// The file waits in the object cache for one hour under this key, which the download URL
		// carries.
		String sKey = String.valueOf(ObjectCache.put(pFileHandle, FILE_TIMEOUT));
		
		StringBuilder sbURL = new StringBuilder("download?KEY=");
		sbURL.append(sKey);
		sbURL.append(';');
		
		// Without a file name, the FILENAME part is left out of the URL.
		if (pFileHandle.getFileName() != null)
		{
			sbURL.append("FILENAME=");
			sbURL.append(pFileHandle.getFileName());
			sbURL.append(';');
		}
		
		if (pTarget != null)
		{
			sbURL.append("TARGET=");
			sbURL.append(pTarget);
			sbURL.append(';');
		}
		
		if (pParameters != null)
		{
			for (Map.Entry<String, String> entry : pParameters.entrySet())
			{
				// Parameters keep their map order. A null value adds only the name; example:
				// INLINE with null gives "INLINE;".
				sbURL.append(entry.getKey());
				
				if (entry.getValue() != null)
				{
					sbURL.append('=');
					sbURL.append(entry.getValue());
				}
				
				sbURL.append(';');
			}
		}
		
		if (pMarkers != null)
		{
			for (String sMarker : pMarkers)
			{
				sbURL.append(sMarker);
				sbURL.append(';');
			}
		}
		
		synchronized (downloadParameter)
		{
			downloadParameter.add(sbURL.toString());
		}
	}
	
	/**
	 * Applies the configuration of the application: its values are parameters unless a parameter is set
	 * already; the language and time zone of the given parameters set the locale and time zone.
	 * 
	 * @param pConfig the configuration or <code>null</code>
	 * @param pParams the parameters or <code>null</code>
	 */
	protected void updateConfiguration(XmlNode pConfig, Hashtable<String, String> pParams)
	{
		if (pConfig != null)
		{
			// The "/application" node is read when present; otherwise the whole configuration is
			// the root.
			XmlNode node = pConfig.getNode("/application");
			
			if (node == null)
			{
				node = pConfig;
			}
			
			// The root gets no prefix, so its own name never starts a parameter name.
			readConfiguration(node, null);
		}
		
		if (pParams != null)
		{
			// Language and time zone come only from the given parameters, not from the
			// configuration. Underscores become hyphens, so "de_AT" is read as the language tag
			// "de-AT".
			String sLanguage = pParams.get("Application.language");
			
			if (sLanguage != null && sLanguage.trim().length() > 0)
			{
				setLocale(Locale.forLanguageTag(sLanguage.trim().replace('_', '-')));
			}
			
			String sTimeZone = pParams.get("Application.timeZone");
			
			if (sTimeZone != null && sTimeZone.trim().length() > 0)
			{
				// TimeZone.getTimeZone yields GMT for an unknown id rather than failing.
				setTimeZone(TimeZone.getTimeZone(sTimeZone.trim()));
			}
		}
	}
	
	/**
	 * Creates the UI launcher that wraps this launcher for the application.
	 * 
	 * @param pLauncher the launcher
	 * @return the UI launcher
	 */
	protected UILauncher createUILauncher(ILauncher pLauncher)
	{
		return new UILauncher(pLauncher);
	}
	
	/**
	 * Creates the application with its constructor that takes the launcher.
	 * 
	 * @param pLauncher the UI launcher
	 * @param pClassLoader the class loader of the application
	 * @param pClassName the application class
	 * @return the application
	 * @throws Throwable if the application can not be created
	 */
	protected IApplication createApplication(ILauncher pLauncher, ClassLoader pClassLoader, String pClassName) throws Throwable
	{
		// Loading also initializes the class. The first public one-argument constructor whose
		// parameter accepts the launcher is used, in the order that getConstructors returns them.
		Class<?> clazz = Class.forName(pClassName, true, pClassLoader);
		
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
					// The constructor's own exception is unwrapped, so the application's failure
					// reaches the caller as it was thrown.
					throw ite.getCause();
				}
			}
		}
		
		throw new NoSuchMethodException(pClassName + " has no public constructor for " + pLauncher.getClass().getName());
	}
	
	/**
	 * Sets the component that has the focus on the client.
	 * 
	 * @param pComponent the component or <code>null</code>
	 */
	public void setFocusOwner(WebComponent pComponent)
	{
		focusOwner = pComponent;
	}
	
	/**
	 * Gets the component that has the focus on the client.
	 * 
	 * @return the component or <code>null</code>
	 */
	public WebComponent getFocusOwner()
	{
		return focusOwner;
	}
	
	/**
	 * Adds a component that the client shows on top of the others (e.g. a shown popup menu). It is sent
	 * with the launcher, until it is hidden.
	 * 
	 * @param pComponent the component
	 */
	public void addOverlay(WebComponent pComponent)
	{
		synchronized (overlays)
		{
			// An overlay already in the list is not added again, so it is sent only once per walk.
			if (!overlays.contains(pComponent))
			{
				overlays.add(pComponent);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WebComponent> getAdditionalComponents()
	{
		// The overlays come after the superclass's additional components, newest first, because
		// the loop runs backwards.
		List<WebComponent> liComps = new ArrayList<WebComponent>(super.getAdditionalComponents());
		
		synchronized (overlays)
		{
			// hidden overlays are sent once more (with the changed visibility) and then forgotten
			for (int i = overlays.size() - 1; i >= 0; i--)
			{
				WebComponent comp = overlays.get(i);
				
				liComps.add(comp);
				
				// getChangedComponents clears an overlay's changes when collecting them, so the
				// next call finds the hidden overlay unchanged and drops it. Other walks through
				// collectComponents call this method too and drop such overlays as well.
				if (!comp.isVisible() && !comp.isChanged())
				{
					overlays.remove(i);
				}
			}
		}
		
		return liComps;
	}
	
	/**
	 * Remembers a thread that the factory started for this session.
	 * 
	 * @param pThread the thread
	 */
	void addThread(Thread pThread)
	{
		synchronized (threads)
		{
			// The factory adds its threads here, so that cancelPendingThreads can interrupt them
			// when the session ends.
			threads.add(pThread);
		}
	}
	
	/**
	 * Forgets a finished thread.
	 * 
	 * @param pThread the thread
	 */
	void removeThread(Thread pThread)
	{
		synchronized (threads)
		{
			threads.remove(pThread);
		}
	}
	
	/**
	 * Logs debug information.
	 * 
	 * @param pInfo the information
	 */
	protected void debug(Object... pInfo)
	{
		getLogger().debug(pInfo);
	}
	
	/**
	 * Logs an error.
	 * 
	 * @param pInfo the information
	 */
	protected void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}
	
	/**
	 * Gets the logger.
	 * 
	 * @return the logger
	 */
	private static ILogger getLogger()
	{
		// The logger is created on first use and shared by all launchers.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(WebLauncher.class);
		}
		
		return logger;
	}
	
	/**
	 * Reads the parameters of a configuration node: every node without sub nodes is a parameter named by
	 * the node names below the root, joined by dots. Set parameters are kept.
	 * 
	 * @param pNode the node
	 * @param pPrefix the name of the node, <code>null</code> for the root
	 */
	private void readConfiguration(XmlNode pNode, String pPrefix)
	{
		// Example: <application><db><url>x</url></db></application> gives parameter "db.url" with
		// value "x". Only children of TYPE_NODE count as sub nodes.
		List<XmlNode> liNodes = pNode.getNodes();
		
		boolean bHasNodes = false;
		
		if (liNodes != null)
		{
			for (XmlNode node : liNodes)
			{
				if (node.getType() == XmlNode.TYPE_NODE)
				{
					bHasNodes = true;
					
					readConfiguration(node, pPrefix == null ? node.getName() : pPrefix + "." + node.getName());
				}
			}
		}
		
		if (!bHasNodes && pPrefix != null)
		{
			synchronized (parameters)
			{
				// A name that is already set keeps its value, so given parameters and values read
				// earlier win. A leaf without a value becomes an empty string.
				if (!parameters.containsKey(pPrefix))
				{
					String sValue = pNode.getValue();
					
					parameters.put(pPrefix, sValue == null ? "" : sValue.trim());
				}
			}
		}
	}
	
	/**
	 * Collects the changes of a component and its children, and analyzes the data rows.
	 * 
	 * @param pComponent the component
	 * @param pNamePrefix the prefix of the data row names
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pByName the change sets by component id
	 * @param pVisited the visited components
	 * @return the changes of the component and its children or <code>null</code> if there are none
	 */
	private ChangeSet collectChanges(WebComponent pComponent, String pNamePrefix, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                         HashSet<String> pUsedDataRowNames, Map<String, ChangeSet> pByName, Set<WebComponent> pVisited)
	{
		// Each component is handled once per walk; a null or already visited component adds
		// nothing.
		if (pComponent == null || !pVisited.add(pComponent))
		{
			return null;
		}
		
		String sPrefix = pNamePrefix;
		
		IComponent source = pComponent.getEventSource();
		
		// The prefix changes at each application, screen or content and is handed down to all
		// children; other components inherit the prefix from above.
		if (source instanceof IApplication)
		{
			sPrefix = getPrefix(source);
			
			preAnalyzeApplication(pComponent, (IApplication)source, pNewDataRows, pUsedDataRowNames, sPrefix);
		}
		
		if (source instanceof IWorkScreen)
		{
			sPrefix = getPrefix(source);
			
			preAnalyzeWorkScreen(pComponent, (IWorkScreen)source, pNewDataRows, pUsedDataRowNames, sPrefix);
		}
		else if (source instanceof IContent)
		{
			sPrefix = getPrefix(source);
			
			preAnalyzeContent(pComponent, (IContent)source, pNewDataRows, pUsedDataRowNames, sPrefix);
		}
		
		// Other data source handlers name their books here. The prefix used is the one inherited
		// or just set.
		if (source instanceof IDataSourceHandler && !(source instanceof IApplication || source instanceof IWorkScreen || source instanceof IContent))
		{
			handleDataSource(((IDataSourceHandler)source).getDataSource(), source, pNewDataRows, pUsedDataRowNames, sPrefix);
		}
		
		// A subclass can send another component in place of this one. Null falls back to the
		// component itself, and the substitute is marked visited so it is not walked again.
		WebComponent fill = getFillInComponent(pComponent);
		
		if (fill == null)
		{
			fill = pComponent;
		}
		
		if (fill != pComponent)
		{
			pVisited.add(fill);
		}
		
		// Data rows are handled before the properties are read, so rows named in this pass are
		// known when the changes are collected.
		handleControl(fill, pNewDataRows, pUsedDataRowNames, sPrefix);
		
		updateChangedProperties(fill, pComponent);
		
		ChangeSet set = new ChangeSet(fill.propertyName());
		
		// A new component gets its name filled in before its changes are cleared and added.
		boolean bNew = fill.isNewComponent();
		
		Map<String, Object> mpChanges = fill.getChanges();
		
		if (mpChanges != null)
		{
			if (bNew)
			{
				initProperties(mpChanges, fill);
			}
			
			fill.clearChanges();
			
			set.add(mpChanges);
		}
		
		if (fill instanceof WebContainer)
		{
			// Removed children are sent as maps with their id and REMOVE set to true. They come
			// after the component's own changes and before its children's.
			for (String sId : ((WebContainer)fill).removeRemovedComponents())
			{
				Map<String, Object> mpRemove = new LinkedHashMap<String, Object>();
				mpRemove.put(ID, sId);
				mpRemove.put(REMOVE, Boolean.TRUE);
				
				set.add(mpRemove);
			}
		}
		
		// Children are walked even when their parent has no changes of its own, so a change deep
		// in the tree still reaches the root set.
		if (isFillInComponentHierarchy(fill))
		{
			if (fill instanceof IWebContainer)
			{
				IWebContainer cont = (IWebContainer)fill;
				
				for (int i = 0, cnt = cont.getComponentCount(); i < cnt; i++)
				{
					set.add(collectChanges(WebComponent.getWebComponent(cont.getComponent(i)), sPrefix, pNewDataRows, pUsedDataRowNames, pByName, pVisited));
				}
			}
			
			for (WebComponent comp : fill.getAdditionalComponents())
			{
				set.add(collectChanges(comp, sPrefix, pNewDataRows, pUsedDataRowNames, pByName, pVisited));
			}
		}
		
		// An unchanged subtree gives null, which ChangeSet.add ignores, so it adds nothing to its
		// parent.
		if (set.isEmpty())
		{
			return null;
		}
		
		// The set is found under the sent component's id, and also under the original id when a
		// substitute was sent.
		pByName.put(fill.propertyName(), set);
		
		if (fill != pComponent)
		{
			pByName.put(pComponent.propertyName(), set);
		}
		
		return set;
	}
	
	/**
	 * Handles the data rows of a control and the data rows in the properties of a component.
	 * 
	 * @param pComponent the component
	 * @param pNewDataRows the found data rows
	 * @param pUsedDataRowNames the names of the used data rows
	 * @param pNamePrefix the prefix of the data row names
	 */
	private void handleControl(WebComponent pComponent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, 
			                   HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		// data rows that are properties (e.g. of custom controls) are sent as names, so they are cached
		for (String sName : pComponent.getPropertyNames())
		{
			// Every property of the component is checked. Null values are skipped by
			// handleDataRow.
			Object oValue = pComponent.getProperty(sName, null);
			
			if (oValue instanceof IDataRow)
			{
				handleDataRow((IDataRow)oValue, pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
			}
		}
		
		// Editor and gauge rows form one group, and table, chart and tree books another. A
		// component in both groups reports a row from each.
		if (pComponent instanceof IEditorControl)
		{
			handleDataRow(((IEditorControl)pComponent).getDataRow(), pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
		}
		else if (pComponent instanceof IGauge)
		{
			handleDataRow(((IGauge)pComponent).getDataRow(), pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
		}
		
		if (pComponent instanceof ITableControl)
		{
			handleDataRow(((ITableControl)pComponent).getDataBook(), pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
		}
		else if (pComponent instanceof IChart)
		{
			handleDataRow(((IChart)pComponent).getDataBook(), pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
		}
		else if (pComponent instanceof ITreeControl)
		{
			IDataBook[] books = ((ITreeControl)pComponent).getDataBooks();
			
			if (books != null)
			{
				for (IDataBook book : books)
				{
					handleDataRow(book, pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
				}
			}
		}
	}
	
	/**
	 * Gets whether another row than the given one has the name.
	 * 
	 * @param pNewDataRows the found data rows
	 * @param pName the name
	 * @param pRow the row
	 * @return <code>true</code> if the name belongs to another row
	 */
	private boolean isOtherRow(HashMap<String, WeakReference<IDataRow>> pNewDataRows, String pName, IDataRow pRow)
	{
		WeakReference<IDataRow> ref = pNewDataRows.get(pName);
		
		// A cleared reference or the row itself does not block the name. Both this pass and the
		// cache are checked, so a name held by a cached row is not given to another row.
		if (ref != null && ref.get() != null && ref.get() != pRow)
		{
			return true;
		}
		
		IDataRow rowCached = getDataRowByNameIntern(pName);
		
		return rowCached != null && rowCached != pRow;
	}
	
	/**
	 * Puts a row into the cache.
	 * 
	 * @param pName the name
	 * @param pRow the row
	 */
	private void putIntern(String pName, IDataRow pRow)
	{
		// Keeps the two maps inverse to each other. A different row under this name loses its
		// name. Example: row R cached as "a" and put as "b" drops "a", so R is known only as "b".
		IDataRow rowOld = getDataRowByNameIntern(pName);
		
		if (rowOld != null && rowOld != pRow)
		{
			dataRowNames.remove(rowOld);
		}
		
		String sOldName = dataRowNames.get(pRow);
		
		if (sOldName != null && !sOldName.equals(pName))
		{
			// The old name also loses its pin; the new name is not pinned here.
			cachedDataRows.remove(sOldName);
			pinnedDataRows.remove(sOldName);
		}
		
		cachedDataRows.put(pName, new WeakReference<IDataRow>(pRow));
		dataRowNames.put(pRow, pName);
		
		// A DataRow stores its cached name on itself as well.
		if (pRow instanceof DataRow)
		{
			((DataRow)pRow).putObject(DATAROW_NAME_CACHED, pName);
		}
	}
	
	/**
	 * Removes a row from the cache.
	 * 
	 * @param pName the name
	 */
	private void removeIntern(String pName)
	{
		WeakReference<IDataRow> ref = cachedDataRows.remove(pName);
		
		pinnedDataRows.remove(pName);
		
		IDataRow row = ref == null ? null : ref.get();
		
		// The row's name is removed only when it still points to this name, because putIntern may
		// already have moved the row to another name.
		if (row != null && pName.equals(dataRowNames.get(row)))
		{
			dataRowNames.remove(row);
		}
	}
	
	/**
	 * Finds a component by id or name in the tree below a component.
	 * 
	 * @param pComponent the component to start
	 * @param pName the id or name
	 * @param pById <code>true</code> to compare the id, <code>false</code> to compare the names
	 * @return the component or <code>null</code>
	 */
	private static WebComponent findComponent(WebComponent pComponent, String pName, boolean pById)
	{
		List<WebComponent> liComps = new ArrayList<WebComponent>();
		
		// The whole subtree is collected first, depth-first, children before additional
		// components, so the earliest match in that order wins.
		collectComponents(pComponent, liComps, Collections.newSetFromMap(new IdentityHashMap<WebComponent, Boolean>()));
		
		for (WebComponent comp : liComps)
		{
			if (pById)
			{
				if (pName.equals(comp.propertyName()))
				{
					return comp;
				}
			}
			else
			{
				IComponent source = comp.getEventSource();
				
				// A name matches either the web component's name or its wrapper's name.
				if (pName.equals(comp.getName()) || (source != null && pName.equals(source.getName())))
				{
					return comp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Collects a component and all components below it (children and additional components).
	 * 
	 * @param pComponent the component
	 * @param pComponents the collected components
	 * @param pVisited the visited components
	 */
	private static void collectComponents(WebComponent pComponent, List<WebComponent> pComponents, Set<WebComponent> pVisited)
	{
		// A null or already visited component is skipped, so shared or cyclic references add each
		// component once.
		if (pComponent == null || !pVisited.add(pComponent))
		{
			return;
		}
		
		pComponents.add(pComponent);
		
		if (pComponent instanceof IWebContainer)
		{
			IWebContainer cont = (IWebContainer)pComponent;
			
			for (int i = 0, cnt = cont.getComponentCount(); i < cnt; i++)
			{
				collectComponents(WebComponent.getWebComponent(cont.getComponent(i)), pComponents, pVisited);
			}
		}
		
		for (WebComponent comp : pComponent.getAdditionalComponents())
		{
			collectComponents(comp, pComponents, pVisited);
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The changes of a component and the components below it.
	 */
	public static final class ChangeSet
	{
		/** the id of the component. */
		private final String name;
		
		/** the changes: of the component first, then of the components below it, in tree order. */
		private final List<Map<String, Object>> included = new ArrayList<Map<String, Object>>();
		
		/**
		 * Creates a new instance of <code>ChangeSet</code>.
		 * 
		 * @param pName the id of the component
		 */
		ChangeSet(String pName)
		{
			name = pName;
		}
		
		/**
		 * Gets the id of the component.
		 * 
		 * @return the id
		 */
		public String getName()
		{
			return name;
		}
		
		/**
		 * Gets the changes of the component and of all components below it.
		 * 
		 * @return the changes
		 */
		public List<Map<String, Object>> getIncluded()
		{
			return included;
		}
		
		/**
		 * Adds the changes of one component.
		 * 
		 * @param pChanges the changes
		 */
		void add(Map<String, Object> pChanges)
		{
			// Adds the map itself, so the caller's map becomes part of the result.
			included.add(pChanges);
		}
		
		/**
		 * Adds the changes of a component below.
		 * 
		 * @param pSet the changes or <code>null</code>
		 */
		void add(ChangeSet pSet)
		{
			if (pSet != null)
			{
				// Nested sets are flattened into plain maps; the nested set's own name is not
				// kept.
				included.addAll(pSet.included);
			}
		}
		
		/**
		 * Gets whether there are no changes.
		 * 
		 * @return <code>true</code> if nothing changed
		 */
		boolean isEmpty()
		{
			return included.isEmpty();
		}
		
	}	// ChangeSet
	
	/**
	 * The changes of all components of a launcher and the data rows that they show.
	 */
	public static final class ChangedComponents
	{
		/** all changes in tree order. */
		private final List<Map<String, Object>> changes;
		
		/** the change sets by component id. */
		private final Map<String, ChangeSet> byName;
		
		/** the names of the data rows that are new in the cache. */
		private final String[] changedDataRowNames;
		
		/** the names of the data rows that the components use. */
		private final String[] usedDataRowNames;
		
		/**
		 * Creates a new instance of <code>ChangedComponents</code>.
		 * 
		 * @param pChanges all changes
		 * @param pByName the change sets by component id
		 * @param pChangedDataRowNames the names of the new data rows
		 * @param pUsedDataRowNames the names of the used data rows
		 */
		ChangedComponents(List<Map<String, Object>> pChanges, Map<String, ChangeSet> pByName, String[] pChangedDataRowNames, String[] pUsedDataRowNames)
		{
			// The lists, map and arrays are kept as given, not copied.
			changes = pChanges;
			byName = pByName;
			changedDataRowNames = pChangedDataRowNames;
			usedDataRowNames = pUsedDataRowNames;
		}
		
		/**
		 * Gets all changes in tree order.
		 * 
		 * @return the changes, never <code>null</code>
		 */
		public List<Map<String, Object>> getChanges()
		{
			return changes;
		}
		
		/**
		 * Gets the changes of a component and of the components below it.
		 * 
		 * @param pName the component id
		 * @return the changes or <code>null</code> if nothing changed there
		 */
		public ChangeSet getChangesByName(String pName)
		{
			// Components that sent a substitute can be found under both ids; components without
			// changes give null.
			return byName.get(pName);
		}
		
		/**
		 * Gets the names of the data rows that are new in the cache.
		 * 
		 * @return the names, never <code>null</code>
		 */
		public String[] getChangedDataRowNames()
		{
			return changedDataRowNames;
		}
		
		/**
		 * Gets the names of the data rows that the components use.
		 * 
		 * @return the names, never <code>null</code>
		 */
		public String[] getUsedDataRowNames()
		{
			return usedDataRowNames;
		}
		
	}	// ChangedComponents
	
}	// WebLauncher
