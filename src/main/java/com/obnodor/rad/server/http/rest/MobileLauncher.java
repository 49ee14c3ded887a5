package com.obnodor.rad.server.http.rest;

import com.handinteractive.mobile.UAgentInfo;
import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.components.FileEditor;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.apps.components.web.StyledGroupPanel;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.server.http.HttpContext;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ColumnDescription;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.StartupRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.FetchRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataProviderChangedResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.util.UINavigator;
import com.obnodor.rad.ui.web.IPackageSetup;
import com.obnodor.rad.ui.web.impl.IPushHandler;
import com.obnodor.rad.ui.web.impl.IWebContainer;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebDimension;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.rad.ui.web.impl.celleditor.WebCheckBoxCellEditor;
import com.obnodor.rad.ui.web.impl.control.WebEditor;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.WeakIdentityHashMap;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.IDataSourceHandler;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIResource;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataBookHandler;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataBookListener;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ITranslator;
import jvx.rad.util.TranslationMap;
import jvx.rad.util.event.proxy.impl.AbstractListenerProxy;
import javax.servlet.http.HttpServletRequest;

/**
 * The <code>MobileLauncher</code> is a specialized {@link WebLauncher} for mobile devices. The properties
 * of components are transformed to a mobile specific API. Datarows can be subscribed to keep them in
 * cache (see {@link #isSubscribed(IDataRow)} and {@link #subscribe(IDataRow)}).  
 *
 * @see WebContainer#getChangedComponents()
 * @see WebContainer#restate()
 * @see Launcher
 */
public class MobileLauncher extends WebLauncher
{
	/**
	 * The component updates.
	 * 
	 * @see MobileLauncher#getChangedComponents()
	 */
	private ChangedComponents changes;
	
	/**
	 * The startup request (recall parameters).
	 * 
	 * @see MobileLauncher#getStartupRequest()
	 */
	private StartupRequest request;
	
	/** map with all navigation information of work screens. */
	private WeakHashMap<IWorkScreen, UINavigator> whmpNavigation = new WeakHashMap<IWorkScreen, UINavigator>();
	
	/** subscribed rows which are always kept in cache. */
	private HashMap<String, WeakReference<IDataRow>> hmpSubscriptions = new HashMap<String, WeakReference<IDataRow>>();
	
	/** listener for all {@link IDataRow DataRows} (as WeakReference) for lazy calculation of mobile properties. */
	private WeakIdentityHashMap<IDataRow, DataListener> whmpDataListener;
	
	/** datarow changed response. */
	private Map<IDataRow, DataProviderChangedResponse> hmpDataRowResponses = Collections.synchronizedMap(new WeakIdentityHashMap<IDataRow, DataProviderChangedResponse>());
	
	/** the next responses which will be send to the client. */
	private List<ApplicationResponse> liNextResponseQueue = new ArrayUtil<ApplicationResponse>();
	
	/** time of the last detection of a running mobile client application (only valid if {@link #bAutomaticRunDetection} is true, else the running state is always true). */
	private long lLastInvalidRunCheck = -1;
	
	/** time of the last activity by the user. */
	private long lLastUserActivityTime = System.currentTimeMillis();
	
	/** timeout in milliseconds where a mobile client app is accepted to be not running when its push channel is closed. */
	private long lRunTimeout;
	
	/** a deep analyzation was requested. */
	private boolean bDeepAnalyzation;
	
	/** a full analyzation was requested. */
	private boolean bFullAnalyzation;
	
	/** whether the running state is detected automatically via push channels. */
	private boolean bAutomaticRunDetection;
	
	/** indicates that the current request has a mobile browser user agent. */
	private boolean bRunningInMobileBrowser;
	
	/** check thread. */
	private static Thread thCheck;
	
	/** list with all created launchers. */
	private static ArrayUtil<WeakReference<MobileLauncher>> auLauncher;
	
	/**
	 * Creates a new instance of <code>MobileLauncher</code>.
	 *
	 * @param pRequest the mobile startup request
	 * @param pApplicationClassName the classname of the main class
	 * @param pResourceName the resource which should be created first
	 * @param pParams the special startup parameters
	 * @param pRegistry the special registry entry
	 */
	public MobileLauncher(StartupRequest pRequest, String pApplicationClassName, String pResourceName, Hashtable<String, String> pParams, Hashtable<String, String> pRegistry)
	{
		// All three static helpers reject a null request with a SecurityException before the
		// superclass is built, so a launcher never exists without a startup request.
		super(pApplicationClassName, pResourceName, prepareParameter(pRequest, pParams), pRegistry, detectEnvironment(pRequest), getInitialSize(pRequest));
		  
		request = pRequest;
		
		HttpContext htc = HttpContext.getCurrentInstance();
		if (htc != null)
		{
			Object oRequest = htc.getRequest();
			if (oRequest instanceof HttpServletRequest)
			{
				HttpServletRequest hsc = (HttpServletRequest)oRequest;
				
				// UAgentInfo classifies the request by its User-Agent and Accept headers. Only
				// phones and tier tablets count as mobile browsers, which turns automatic run
				// detection off in addPushHandler.
				UAgentInfo info = new UAgentInfo(hsc.getHeader("User-Agent"), hsc.getHeader("Accept"));
				
				bRunningInMobileBrowser = info.isMobilePhone || info.isTierTablet;
			}
		}
		
		// Mobile.runTimeout is read in milliseconds. An empty or unparsable value falls back to
		// 60000 (60 * 1000), i.e. one minute.
		String sRunTimeout = getParameter("Mobile.runTimeout");
		
		if (!StringUtil.isEmpty(sRunTimeout))
		{
			try
			{
				lRunTimeout = Long.parseLong(sRunTimeout);
			}
			catch (Throwable th)
			{
				lRunTimeout = 60 * 1000;
			}
		}
		else
		{
			lRunTimeout = 60 * 1000;
		}
		
		//mark launcher as active
		addLauncher(this);
	}
	
	/**
	 * Prepares the startup parameter for mobile launcher.
	 *  
	 * @param pRequest the startup request
	 * @param pParams the params
	 * @return the new parameter hashtable
	 */
	private static Hashtable<String, String> prepareParameter(StartupRequest pRequest, Hashtable<String, String> pParams)
	{
		if (pRequest == null)
		{
			throw new SecurityException("Initializing launcher without startup request isn't allowed!");
		}
		
		String sTech    = pRequest.getTechnology();
		String sDevMode = pRequest.getDeviceMode();
		
		// The environment becomes "MOBILE:<tech>(<mode>)" in lower case, e.g. technology
		// "FlutterWeb" with mode "Mobile" gives "MOBILE:flutterweb(mobile)". The passed table
		// itself is changed.
		if (!StringUtil.isEmpty(sTech) && !StringUtil.isEmpty(sDevMode))
		{
			pParams.put("Launcher.environment", "MOBILE:" + sTech.toLowerCase() + "(" + sDevMode.toLowerCase() + ")");
		}
		else if (!StringUtil.isEmpty(sTech))
		{
			pParams.put("Launcher.environment", "MOBILE:" + sTech.toLowerCase());
		}
		else
		{
			pParams.put("Launcher.environment", "MOBILE");
		}
		
		return pParams;
	}
	
	/**
	 * Returns the correct environment for the used technology.  
	 * 
	 * @param pRequest the startup request
	 * @return the environment
	 */
	private static String detectEnvironment(StartupRequest pRequest)
	{
		if (pRequest == null)
		{
			throw new SecurityException("Initializing launcher without startup request isn't allowed!");
		}
		
		String sTech = pRequest.getTechnology();
		
		// Only the exact lower-case "react" technology gets a WEB environment; every other
		// technology is treated as MOBILE.
		if ("react".equals(sTech))
		{
			return "WEB:" + sTech.toLowerCase();
		}
		else
		{
			if (!StringUtil.isEmpty(sTech))
			{
				return "MOBILE:" + sTech.toLowerCase();
			}
			else
			{
				return "MOBILE";
			}
		}
	}
	
	/**
	 * Gets the initial size.
	 * 
	 * @param pRequest the startup request
	 * @return the initial size or <code>null</code> if none provided
	 */
	private static IDimension getInitialSize(StartupRequest pRequest)
	{
		if (pRequest == null)
		{
			throw new SecurityException("Initializing launcher without startup request isn't allowed!");
		}
		
		int width = pRequest.getScreenWidth();
		int height = pRequest.getScreenHeight();
		
		// A size is only used when at least one dimension is positive; a single positive dimension
		// still produces a WebDimension, with the other value as given.
		if (width <= 0 && height <= 0)
		{
			return null;
		}
		
		return new WebDimension(width, height);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTitle(String pTitle)
	{
		setParameter("Application.title.web", pTitle);
		
		super.setTitle(pTitle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() 
	{
		// Push handlers are told about disposal first. The nested finally blocks make sure that
		// web components are disposed and the launcher leaves the static list even if a handler or
		// super.dispose fails.
		try
		{
			IPushHandler[] handlers = getPushHandlers();
			IMobilePushHandler push;

			if (handlers != null)
			{
				for (IPushHandler handler : handlers)
				{
					if (handler instanceof IMobilePushHandler)
					{
						push = (IMobilePushHandler)handler;
						push.pushDispose();
					}
				}
			}
		}
		finally
		{
			try
			{
				//dispose web components
				super.dispose();
			}
			finally
			{
				//remove launcher from internal list
				removeLauncher(this);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized ChangedComponents getChangedComponents()
	{
		return updateChanges();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void restate()
	{
		// Clearing the cached changes forces updateChanges to collect everything again. All
		// listeners are released before the map is cleared, so no row keeps a live listener.
		changes = null;
	    
	    for (DataListener listener : dataListener().values())
	    {
	    	listener.release();
	    }
	    
		//clear initial started parameter
		putObject("#initalized#parameters", null);
	    //remove cached controls
		dataListener().clear();
		hmpDataRowResponses.clear();
		liNextResponseQueue.clear();
		
		//clear cached informations
		HashMap<String, WeakReference<IDataRow>> hmp = getCachedDataRows();

		for (WeakReference<IDataRow> weakrow : hmp.values())
		{
			IDataRow row = weakrow.get();
			
			// Preload markers on cached rows are cleared so that metadata, data and controls are
			// sent again after restate.
			if (row instanceof DataRow)
			{
				//remove remembered properties for metadata, preload and controls
				((DataRow)row).putObject("#preload#metadata", null);
				((DataRow)row).putObject("#preload#data", null);
				((DataRow)row).putObject("#preload#nocontrols", null);
			}
		}
		
		super.restate();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restateProperties(WebComponent pComponent)
	{
		//don't cache content as initialized
		pComponent.putObject("#initalized#content", null);
		
		super.restateProperties(pComponent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateConfiguration(XmlNode pConfig, Hashtable<String, String> pParams)
	{
		Hashtable<String, String> htParams;

		// Parameters are copied so the caller's table stays unchanged. Mobile-supplied language,
		// time zone and connection timeouts are removed from the copy before configuration, so the
		// configuration step does not apply them; the language is kept as CUSTOM_LANGUAGE.
		if (pParams != null)
		{
			//clone the parameters correctly, to not modifying them...
			htParams = new Hashtable<String, String>(pParams);
			
			//special handling of language for mobile clients
			String sCustomLanguage = getParameter("Application.language");
			
			if (!StringUtil.isEmpty(sCustomLanguage))
			{
				htParams.remove("Application.language");
				putObject("CUSTOM_LANGUAGE", sCustomLanguage);
			}
			
			sCustomLanguage = getParameter("Application.timeZone");
			
			if (!StringUtil.isEmpty(sCustomLanguage))
			{
				htParams.remove("Application.timeZone");
			}

			sCustomLanguage = getParameter("Application.connection.timeout");
			
			if (!StringUtil.isEmpty(sCustomLanguage))
			{
				htParams.remove("Application.connection.timeout");
			}
			
			sCustomLanguage = getParameter("Application.subconnection.timeout");
			
			if (!StringUtil.isEmpty(sCustomLanguage))
			{
				htParams.remove("Application.subconnection.timeout");
			}
		}
		else
		{
			htParams = null;
		}
		
		super.updateConfiguration(pConfig, htParams);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected WebComponent getFillInComponent(WebComponent pComponent)
	{
		// In deep analysis, a UI component that is not sent as a full tree is replaced by its
		// resource, so complex components reach the client as their inner component.
		if (bDeepAnalyzation)
		{
			IComponent compSource = pComponent.getEventSource();
			
			if (compSource instanceof UIComponent && !isUseFullComponentTree(pComponent, compSource))
			{
				IComponent compUIResource = ((UIComponent)compSource).getUIResource();
				
				if (compUIResource != null)
				{
					WebComponent wc;
					
					//doubly check can be done, because if complex component (UIComponent consists of UIComponent) is requested
					if (compUIResource instanceof UIComponent)
					{
						wc = (WebComponent)((UIComponent)compUIResource).getUIResource();
					}
					else
					{
						wc = (WebComponent)compUIResource;
					}
					
					if (wc != pComponent)
					{
						// A resource without a parent is not placed in the tree; the component
						// resource is used instead, and when that is null the normal lookup
						// applies.
						if (wc.getParent() == null)
						{
							wc = (WebComponent)((UIComponent)compSource).getComponentUIResource();
							
							if (wc != null)
							{
								return wc;
							}
						}
						else
						{
							return wc;
						}
					}
						
				}
			}
		}
		
		return super.getFillInComponent(pComponent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateChangedProperties(WebComponent pFillInComponent, WebComponent pComponent)
	{
		// The main container always reports its class name as "Launcher" to the client.
		if (pComponent == this && pComponent.isChanged("className"))
		{
			//className is part of main container
			pFillInComponent.setProperty("className", "Launcher");
		}
		
		if (pFillInComponent instanceof ITable)
		{
			//table control
			ITable table = (ITable)pFillInComponent;
			
			//data book
			IDataBook book = table.getDataBook();
			//view of table or whole databook
			ColumnView cview = null;
			ColumnView cviewDefault = null;
			//databook definition
			IRowDefinition rowdef = null;
			
			if (book != null)
			{
				rowdef = book.getRowDefinition();

				//read designed view
				String sDeviceMode = getStartupRequest().getDeviceMode();
				
				// Mobile device modes use the column view designed for IMobileTableControl, while
				// desktop modes use the table view.
				if (!"desktop".equals(sDeviceMode) && !"mobileDesktop".equals(sDeviceMode))
				{
					cview = rowdef.getColumnView(IMobileTableControl.class);
				}
				else
				{
					cview = rowdef.getColumnView(ITableControl.class);
				}
				
				cviewDefault = rowdef.getColumnView(ITableControl.class);
			}
			
			ColumnView cviewTable = ((ITable)pFillInComponent).getColumnView();
			
			//the view isn't set directly - no columns have changed => check for default or (if no modification exists) for table view
			if (cview != null && cview == cviewDefault && cviewTable != null && cviewTable != cviewDefault)
			{
				cview = cviewTable;
			}
			
			if (cview == null)
			{
				cview = cviewTable;
			}

			//set available column names
			String[] sColumnNames = cview != null ? cview.getColumnNames() : new String[0];

			pFillInComponent.setProperty("columnNames", sColumnNames);
			
			//label = column name
			TranslationMap translationMap = table.getTranslation();
			
			//special handling of translated table, check back to UIComponent of table
			if (translationMap == null && table instanceof UIResource)
			{
				translationMap = ((ITable)((UIResource)table).getUIResource()).getTranslation();
			}

			if (translationMap == null)
			{
				translationMap = Util.getTranslationMap(this);
			}
			
			//translate and set column labels
			String[] sLabels = new String[sColumnNames.length];
			
			for (int i = 0; i < sColumnNames.length; i++)
			{
				//first take label from column definition
				if (rowdef != null)
				{
					try
					{
						// The label comes from the column definition. An unknown column falls back
						// to its name, and with no row definition the label stays null before
						// translation.
						sLabels[i] = rowdef.getColumnDefinition(sColumnNames[i]).getLabel();
					}
					catch (ModelException me)
					{
						LoggerFactory.getInstance(MobileLauncher.class).debug(me);
						
						sLabels[i] = sColumnNames[i];
					}
				}
				
				//translate the label if translation exists
				if (translationMap != null)
				{
					sLabels[i] = translationMap.translate(sLabels[i]);
				}
			}

			//set changed labels
			pFillInComponent.setProperty("columnLabels", sLabels);
		}
		else if (pFillInComponent instanceof WebEditor)
		{
			WebEditor editor = (WebEditor)pFillInComponent;
			
			ICellEditor ced = editor.propertyCellEditor();
			
			if (ced != null && ced instanceof WebCheckBoxCellEditor)
			{
				WebCheckBoxCellEditor cbce = (WebCheckBoxCellEditor)ced;
				
				try
				{
	                String sText = cbce.getText();
	                
	                // A checkbox without its own text shows the column label instead. A
	                // ModelException while reading it leaves the property unset.
	                pFillInComponent.setProperty("cellEditor_text_", sText == null ? editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel() : sText);
                }
                catch (ModelException e)
                {
    				//ignore
                }
			}
		}
		else
		{
			//fallback to web
			super.updateChangedProperties(pFillInComponent, pComponent);
		}
		
		IComponent compSource = pFillInComponent.getEventSource();
		
		if (compSource instanceof NavigationTable && isNavigationTableSupported())
		{
			pFillInComponent.setProperty("toolBarVisible", ((NavigationTable)compSource).isToolBarVisible());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initProperties(Map<String, Object> pProperties, WebComponent pComponent)
	{
		if (pComponent instanceof WebEditor)
		{
			WebEditor editor = (WebEditor)pComponent;
			
			ICellEditor ced = editor.propertyCellEditor();
			
			// For linked cell editors, a cell editor handler is created on the server for the
			// editor's row and column; any failure here is ignored.
			if (ced != null && ced instanceof ILinkedCellEditor)
			{
				//fetch data on server
				try
				{
					ced.createCellEditorHandler(null, editor.getDataRow(), editor.getColumnName());
				}
				catch (Exception e)
				{
					//ignore
				}
			}
		}
		else
		{
			//fallback to web
			super.initProperties(pProperties, pComponent);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createDataRowName(String pNamePrefix, IDataRow pDataRow, IComponent pComponent) 
	{
		// Editors bound to plain rows (not books) are named "<prefix>/<editor>[/<row name>]". An
		// editor without a name gets "comp<index in parent>"; without a parent it keeps the empty
		// name.
		if (!(pDataRow instanceof IDataBook) && pComponent != null && pComponent instanceof IEditor)
		{
			String sName;
			
			if (pDataRow instanceof DataRow)
			{
				sName = (String)((DataRow)pDataRow).getObject("#name");
			}
			else
			{
				sName = null;
			}
			
			IComponent compSource = pComponent.getEventSource();
			String sEditName = compSource.getName();
			
			if (StringUtil.isEmpty(sEditName))
			{
				IContainer conParent = compSource.getParent();
				
				error("Editor without name was found. Trying to set a generic name! [" + pNamePrefix + "/" + sName + "]");
				
				if (conParent != null)
				{
					sEditName = "comp" + conParent.indexOf(compSource);
				}
			}
			
			if (sName != null)
			{
				return pNamePrefix + "/" + sEditName + "/" + sName;
			}
			else
			{
				return pNamePrefix + "/" + sEditName;
			}
		}
		else
		{
			return super.createDataRowName(pNamePrefix, pDataRow, pComponent);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void preAnalyzeApplication(WebComponent pComponent, IApplication pApplication, HashMap<String, WeakReference<IDataRow>> pNewDataRows, HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		if (pApplication instanceof IDataSourceHandler)
		{
			// Data rows from a data source are marked with "#mark#application", "#mark#screen" or
			// "#mark#content", so their origin is known later.
			handleDataSource(((IDataSourceHandler)pApplication).getDataSource(), pApplication, pNewDataRows, pUsedDataRowNames, pNamePrefix, "#mark#application");
		}
		
		super.preAnalyzeApplication(pComponent, pApplication, pNewDataRows, pUsedDataRowNames, pNamePrefix);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void preAnalyzeWorkScreen(WebComponent pComponent, IWorkScreen pScreen, HashMap<String, WeakReference<IDataRow>> pNewDataRows, HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		if (pScreen instanceof IDataSourceHandler)
		{
			handleDataSource(((IDataSourceHandler)pScreen).getDataSource(), pScreen, pNewDataRows, pUsedDataRowNames, pNamePrefix, "#mark#screen");
			
			if (pScreen instanceof DataSourceWorkScreen)
			{
				pComponent.setProperty("screen_title_", ((DataSourceWorkScreen)pScreen).translate(((DataSourceWorkScreen)pScreen).getTitle()));
			}
		}
		
		String sNavigationName = null;
		
		if (pScreen instanceof UIComponent)
		{
			sNavigationName = (String)((UIComponent)pScreen).getObject("#navigationName");
		}
		
		if (StringUtil.isEmpty(sNavigationName))
		{
			sNavigationName = pScreen.getClass().getSimpleName();
		}
		
		pComponent.setProperty("screen_navigationName_", UINavigator.toNavigationName(sNavigationName));
		
		IApplication app = getApplication();
		
		if (app instanceof ProjX)
		{
			IContainer cont = ((ProjX)app).getContainer(pScreen);
			
			if (cont instanceof IInternalFrame)
			{
				IInternalFrame frame = (IInternalFrame)cont;
				
				pComponent.setProperty("screen_modal_", frame.isModal());
				
				IDimension dim = ((IInternalFrame)cont).getSize(); 
				
				if (dim.getWidth() > 0 && dim.getHeight() > 0)
				{
					pComponent.setProperty("screen_size_", dim);
				}
				
				pComponent.setProperty("screen_closable_", frame.isClosable());
				pComponent.setProperty("screen_resizable_", frame.isResizable());
				pComponent.setProperty("screen_iconfiable_", frame.isIconifiable());
				pComponent.setProperty("screen_maximizable_", frame.isMaximizable());
			}
		}
		else
		{
			pComponent.setProperty("screen_modal_", pScreen.isModal());
		}
		
		pComponent.setProperty("screen_className_", pScreen.getClass().getName());
		
		super.preAnalyzeWorkScreen(pComponent, pScreen, pNewDataRows, pUsedDataRowNames, pNamePrefix);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void preAnalyzeContent(WebComponent pComponent, IContent pContent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		IApplication app = getApplication();
		
		if (app instanceof ProjX)
		{
			IContainer cont = ((ProjX)app).getContainer(pContent);
			
			if (cont instanceof IInternalFrame)
			{
				IInternalFrame frame = (IInternalFrame)cont;
				
				if (cont instanceof ITranslator)
				{
					pComponent.setProperty("content_title_", ((ITranslator)cont).translate(((IInternalFrame)cont).getTitle()));
				}
				else
				{
					pComponent.setProperty("content_title_", ((IInternalFrame)cont).getTitle());
				}

				pComponent.setProperty("content_modal_", ((IInternalFrame)cont).isModal());
				
				IDimension dim = ((IInternalFrame)cont).getSize(); 
				
				if (dim.getWidth() > 0 && dim.getHeight() > 0)
				{
					pComponent.setProperty("content_size_", dim);
				}
				
				pComponent.setProperty("content_closable_", frame.isClosable());
				pComponent.setProperty("content_resizable_", frame.isResizable());
				pComponent.setProperty("content_iconfiable_", frame.isIconifiable());
				pComponent.setProperty("content_maximizable_", frame.isMaximizable());
			}
		}
		
		pComponent.setProperty("content_className_", pContent.getClass().getName());
		
		if (pContent instanceof IDataSourceHandler)
		{
			handleDataSource(((IDataSourceHandler)pContent).getDataSource(), pContent, pNewDataRows, pUsedDataRowNames, pNamePrefix, "#mark#content");
		}
		
		super.preAnalyzeContent(pComponent, pContent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void putDataRowToCache(HashMap<String, WeakReference<IDataRow>> pNewDataRows, String pName, IDataRow pDataRow)
	{
		super.putDataRowToCache(pNewDataRows, pName, pDataRow);
		
		applyListener(pDataRow);
	}
	
	/**
	 * Removes the internal listener of the old datarow.
	 * 
	 * @param pOld the old datarow
	 * @param pNew the new datarow
	 */
	protected void replaceDataRowInCache(IDataRow pOld, IDataRow pNew)
	{
		if (pOld != null)
		{
			removeListener(pOld);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void handleDataRow(IDataRow pRow, IComponent pComponent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, HashSet<String> pUsedDataRowNames, String pNamePrefix)
	{
		super.handleDataRow(pRow, pComponent, pNewDataRows, pUsedDataRowNames, pNamePrefix);
		
		applyListener(pRow);
	}
	
	/**
	 * Handles the datarows of the given datasource and marks each found datarow with the given marker.
	 * 
	 * @param pDataSource the datasource
	 * @param pComponent the component
	 * @param pNewDataRows the new datarows
	 * @param pUsedDataRowNames the used datarow names
	 * @param pNamePrefix the name prefix
	 * @param pMarker the marker object name
	 */
	protected void handleDataSource(IDataSource pDataSource, IComponent pComponent, HashMap<String, WeakReference<IDataRow>> pNewDataRows, HashSet<String> pUsedDataRowNames, String pNamePrefix, String pMarker)
	{
		//mark datarow with application, screen or content marker
		HashMap<String, WeakReference<IDataRow>> hmpNew = new HashMap<String, WeakReference<IDataRow>>();
		
		handleDataSource(pDataSource, pComponent, hmpNew, pUsedDataRowNames, pNamePrefix);
		
		for (Map.Entry<String, WeakReference<IDataRow>> entry : hmpNew.entrySet())
		{
			IDataRow row = entry.getValue().get();
			
			if (row instanceof DataRow)
			{
				((DataRow)row).putObject(pMarker, Boolean.TRUE);
			}
		}
		
		pNewDataRows.putAll(hmpNew);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean removeDataRowFromCache(IDataRow pRow)
	{
		removeListener(pRow);
		
		return super.removeDataRowFromCache(pRow);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeDataRowFromCache(String pName)
	{
		removeListener(getDataRowByNameIntern(pName));
		
		super.removeDataRowFromCache(pName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPushHandler(IPushHandler pHandler)
	{
		super.addPushHandler(pHandler);

		// Automatic run detection only applies to desktop clients; mobile device mode and mobile
		// browsers are always treated as running.
		if (!"mobile".equals(request.getDeviceMode()) && !isMobileBrowser())
		{
			//desktop client
			String sRunDetect = getParameter("Mobile.runDetection");
			
			if (!StringUtil.isEmpty(sRunDetect))
			{
				bAutomaticRunDetection = Boolean.parseBoolean(sRunDetect);
			}
			else
			{
				bAutomaticRunDetection = true;
			}
		}
		
		startCheckThread();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void register(IDataRow pRow, IControl pControl)
	{
		super.register(pRow, pControl);
		
		if (pControl != null)
		{
			//catch events from data model
			applyListener(pRow);
		}
	}

	/**
	 * Puts all subscribed datarows to the current cache and removes subscriptions of released datarows.
	 */
	protected void prepareDataRowCache()
	{
		// The loop works on a copy because entries of hmpSubscriptions are removed while
		// iterating.
		HashMap<String, WeakReference<IDataRow>> hmpClone = new HashMap<String, WeakReference<IDataRow>>(hmpSubscriptions);
		//move default names to the new map
		for (Map.Entry<String, WeakReference<IDataRow>> entry : hmpClone.entrySet())
		{
			IDataRow row = entry.getValue().get();
			
			if (row == null)
			{
				super.removeDataRowFromCache(row);
				
				hmpSubscriptions.remove(entry.getKey());
			}
			else
			{
				//always put the default names to the map (e.g. if the dataname was changed)
				super.putDataRowToCurrentCache(entry.getKey(), row);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void show(IFileHandle pFileHandle, IRectangle pBounds, String pTarget)
		throws Throwable
	{
		String sTech = request.getTechnology();
		
		if ("FlutterWeb".equals(sTech))
		{
			//modify parameters for flutter
			HashMap<String, String> hmpParams = new HashMap<String, String>();
			
			// FlutterWeb gets a "cdi" parameter mapped to null and the "SHOW_FILE" marker instead
			// of the default show behavior.
			hmpParams.put("cdi", null);
			
			showFileHandle(pFileHandle, pBounds, pTarget, hmpParams, new String[] {"SHOW_FILE"});
		}
		else
		{
			super.show(pFileHandle, pBounds, pTarget);
		}
	}

	/**
	 * Gets the unique component id, starting from the true root component which is used in applications. The
	 * {@link #getComponentId(IComponent) default id} doesn't requires the full component tree and is designed
	 * for down stream to client.  
	 * 
	 * @param pComponent the component
	 * @return the root component id
	 */
	public String getRootComponentId(IComponent pComponent)
	{
		if (pComponent instanceof UIComponent)
		{
			UIComponent uiComponent = (UIComponent)pComponent;
			
			IComponent uiResource = uiComponent.getUIResource();
			
			if (uiResource instanceof UIComponent)
			{
				//additional flat complex components
				uiResource = ((UIComponent)uiResource).getUIResource();
			}
			
			WebComponent compUIResource = (WebComponent)uiComponent.getComponentUIResource(); 
			
			// Reusable components such as screens or a NavigationTable are identified by their
			// full component tree, so the id stays the same wherever the component is reused.
			if (compUIResource != uiResource && isUseFullComponentTree(compUIResource, uiComponent))
			{
				//add full component tree if screens and important ui components are reusable (e.g. NavigationTable) 
				return Util.getComponentId(compUIResource);
			}
		}
		
		return Util.getComponentId(pComponent);
	}
	
	/**
	 * Applies events to automatically update the mobile properties. The listeners are only installed,
	 * if the row has controls.
	 *  
	 * @param pRow datarow for events
	 */
	private void applyListener(IDataRow pRow)
	{
		// Java binds && tighter than ||, so this reads as (DataRow with controls) or
		// (getControls() not empty). For a DataRow without controls the second check still runs.
		if (pRow instanceof DataRow && ((DataRow)pRow).hasControls() || pRow.getControls().length > 0)
		{
			applyListenerIntern(pRow);
		}
	}
	
	/**
	 * Automatically updates the mobile properties for the given datarow. May be used to ensure up to date
	 * mobile properties.
	 * 
	 * @param pRow datarow for listener
	 */
	private void applyListenerIntern(IDataRow pRow)
	{
		WeakIdentityHashMap<IDataRow, DataListener> listener = dataListener();
		
		// At most one listener per row identity. Adding a second one would register every model
		// event twice.
		if (!listener.containsKey(pRow))
		{
			listener.put(pRow, new DataListener(this, pRow));
		}
	}
	
	/**
	 * Removes the internal listener from the row.
	 * 
	 * @param pRow datarow
	 */
	private void removeListener(IDataRow pRow)
	{
		if (pRow != null)
		{
			// The listener must be released before it is dropped, otherwise its internal listeners
			// stay on the row and keep reporting changes.
			DataListener listener = dataListener().remove(pRow);
			
			if (listener != null)
			{
				listener.release();
			}
			
			// A pending response for a removed row is dropped as well, so nothing is sent for a
			// row whose name is gone.
			hmpDataRowResponses.remove(pRow);
		}
	}
	
	/**
	 * Subscribes the row for automatic updates. The datarow will stay in cache and internal listeners are added.
	 * 
	 * @param pRow datarow
	 */
	public synchronized void subscribe(IDataRow pRow)
	{
		// Subscriptions are keyed by the row's default name, so a row without one cannot be
		// subscribed. Subscribing again under the same name does nothing.
		String sName = getDefaultName(null, pRow);
		
		if (sName != null)
		{
			if (!hmpSubscriptions.containsKey(sName))
			{
				// The row is put into the current cache and gets its listener before the
				// subscription is recorded. prepareDataRowCache later re-adds every subscribed row
				// under its default name.
				super.putDataRowToCurrentCache(sName, pRow);
				
				applyListenerIntern(pRow);
				
				//prevent removal of datarow even if all controls are unregistered
				hmpSubscriptions.put(sName, new WeakReference<IDataRow>(pRow));
			}
		}
		else
		{
			throw new IllegalArgumentException("Can't subscribe datarow without default name!");
		}
	}
	
	/**
	 * Unsubscribes the datarow.
	 * 
	 * @param pRow datarow
	 */
	public synchronized void unsubscribe(IDataRow pRow)
	{
		String sName = getDefaultName(null, pRow);
		
		if (sName != null)
		{
			// The row leaves the cache and its listener is released before the subscription itself
			// is removed.
			removeDataRowFromCache(pRow);
			
			hmpSubscriptions.remove(sName);
		}
		else
		{
			throw new IllegalArgumentException("Can't unsubscribe datarow without default name!");
		}
	}
	
	/**
	 * Indicates that the row is subscribed.
	 * 
	 * @param pRow datarow
	 * @return <code>true</code> if the row is subscribed, otherwise <code>false</code>
	 */
	public synchronized boolean isSubscribed(IDataRow pRow)
	{
		return isSubscribed(getDefaultName(null, pRow));
	}
	
	/**
	 * Indicates that the row, which has the given name, is subscribed.
	 * 
	 * @param pName datarow name
	 * @return <code>true</code> if the row is subscribed, otherwise <code>false</code>
	 */
	public synchronized boolean isSubscribed(String pName)
	{
		return pName != null && hmpSubscriptions.containsKey(pName);
	}
	
	/**
	 * Sets the datarow events enabled. This will be used to suppress events from internal listeners.
	 * 
	 * @param pRow datarow
	 * @param pEnabled <code>true</code> to enable internal listener events, <code>false</code> otherwise
	 */
	public void setInternalEventsEnabled(IDataRow pRow, boolean pEnabled)
	{
		if (pRow != null)
		{
			DataListener listener = dataListener().get(pRow);
			
			if (listener != null)
			{
				listener.setEventsEnabled(pEnabled);
			}
		}
	}
	
	/**
	 * Indicates that datarow events are enabled.
	 * 
	 * @param pRow datarow
	 * @return <code>true</code> if internal listener events are enabled, <code>false</code> otherwise
	 */
	public boolean isInternalEventsEnabled(IDataRow pRow)
	{
		if (pRow != null)
		{
			DataListener listener = dataListener().get(pRow);
			
			if (listener != null)
			{
				return listener.isEventsEnabled();
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the read ahead limit for fetch returning the number of records fetched at the first time.
	 *
	 * @return the read ahead limit, or -2 if no positive limit was requested
	 */
	public int getReadAheadLimit()
	{
		// Non-positive limits become -2, which makes prefetch load only the first row.
		int iLimit = request.getReadAheadLimit();
		
		if (iLimit <= 0)
		{
			iLimit = -2;
		}
		
		return iLimit;
	}
	
	/**
	 * Gets the startup request which was used to create this launcher.
	 *
	 * @return the startup request
	 */
	public StartupRequest getStartupRequest()
	{
		return request;
	}
	
    /**
     * Gets the changed components. If not already done, the changes are collected and the
     * navigation is analyzed.
     * 
     * @return the changed components
     */
	private synchronized ChangedComponents updateChanges()
	{
		// Changes are collected once per cycle and cached until restate or cleanup sets changes
		// back to null. Navigation analysis must run after the collection, because it works on the
		// current component state.
		if (changes == null)
		{
			changes = super.getChangedComponents();

			analyze();
		}
		
		return changes;
	}
	
	/**
	 * Updates the appropriate ui. Based on the deep analyzation level, only visible components will
	 * be updated (if not in deep) or not visible components are included (if in deep).
	 */
	public void updateUI()
	{
		if (!isDeepAnalyzation())
		{
			updateChanges();
		}
		else
		{
			updateComponents();
		}
		
		getRegistryChanges();
	}
	
	/**
	 * Used to reset changes and download parameters.
	 */
	public synchronized void cleanup()
	{
		clearDownloadParameter();
		clearDocumentParameter();
		getRegistryChanges();
		clearAdditionalResponses();
		
		changes = null;
	}
	
	/**
	 * Analyze the application to be able to answer navigation queries. This method must be called
	 * after {@link #getChangedComponents()} is called.
	 */
	private void analyze()
	{
		IApplication app = getApplication();
		
		if (app != null && app instanceof IWorkScreenApplication)
		{
			IWorkScreen[] screens = ((IWorkScreenApplication)app).getWorkScreens();
			
			if (screens != null)
			{
				// Every known screen starts as a removal candidate; screens that are still open
				// are taken out of the list, and the rest lose their navigator.
				List<IWorkScreen> liRemove = new ArrayUtil<IWorkScreen>();
				
				for (IWorkScreen screen : whmpNavigation.keySet())
				{
					liRemove.add(screen);
				}
				
				for (IWorkScreen screen : screens)
				{
					//analyze this work screen
					liRemove.remove(screen);
					analyzeNavigation(screen);
				}

				for (IWorkScreen screen : liRemove)
				{
					//remove old work screens
					whmpNavigation.remove(screen);
				}
			}
		}
	}
	
	/**
	 * Analyzes a work screen for navigation information. A new navigator is only created
	 * if no old navigation information exists. 
	 * 
	 * @param pScreen the work screen to update
	 */
	private void analyzeNavigation(IWorkScreen pScreen)
	{
		if (pScreen instanceof IContainer)
		{
			UINavigator navigator = whmpNavigation.get(pScreen);
			
			// An existing navigator is reused so its state survives analysis; only new screens get
			// one.
			if (navigator == null)
			{
				navigator = new UINavigator(this, (IContainer)pScreen);
				whmpNavigation.put(pScreen, navigator);
			}
			
			navigator.analyze();
		}
	}
	
	/**
	 * Gets the navigator for the requested work screen.
	 * 
	 * @param pWorkScreenId the work screen id, where the navigator inside is requested
	 * @return the navigator
	 */
	public UINavigator getNavigator(String pWorkScreenId)
	{
		IComponent comp = Util.getWorkScreenById(this, pWorkScreenId, false);
		
		if (comp != null)
		{
			comp = comp.getEventSource();
			
			if (comp instanceof IWorkScreen)
			{
				// The navigator map is keyed by the work screen itself, so the event source is
				// looked up and not the UI component.
				return whmpNavigation.get(comp);
			}
		}
		else
		{
			LoggerFactory.getInstance(MobileLauncher.class).debug(new Object[] {"Can't find navigator for '", pWorkScreenId, "'"});
		}
		
		return null;
	}
	
	/**
	 * Resets all additional response entries. May be used to prevent side effects when
	 * entries are removed at client side only.
	 * 
	 * @return the additional responses in cache
	 */
	public final synchronized List<ApplicationResponse> resetAdditionalResponses()
	{
		// The list is collected first and both caches are cleared afterwards, so each response is
		// handed out exactly once.
		List<ApplicationResponse> liResult = getAdditionalResponses();
		
		clearAdditionalResponses();
		
		return liResult;
	}
	
	/**
	 * Gets the additional responses, which were generated by any subscribed datarow.
	 * 
	 * @return the response
	 */
	public synchronized List<ApplicationResponse> getAdditionalResponses()
	{
		// Both emptiness checks are made before the synchronized block. When both are empty, null
		// is returned instead of an empty list.
		boolean bNoDataRow = hmpDataRowResponses.isEmpty();
		boolean bNoExtra   = liNextResponseQueue.isEmpty();
		
		if (bNoDataRow && bNoExtra)
		{
			return null;
		}

		List<ApplicationResponse> liResult = new ArrayUtil<ApplicationResponse>();
		
		if (!bNoDataRow)
		{
			synchronized (hmpDataRowResponses)
			{
				for (Map.Entry<IDataRow, DataProviderChangedResponse> entry : hmpDataRowResponses.entrySet())
				{
					IDataRow row = entry.getKey();
					DataProviderChangedResponse dpc = entry.getValue();
					
					// Entries created before the row had a name are named now. A row that is still
					// unnamed but registered is skipped quietly; an unnamed, unregistered row is
					// logged and raises an exception.
					if (dpc.getDataProvider() == null)
					{
						String sName = getDataRowName(row);
						
						if (sName == null)
						{
							if (!isRegistered(row))
							{
								//log details about the datarow without name
								if (row instanceof IDataBook)
								{
									IDataBook book = (IDataBook)row;
									
									error(book.getName(), "\nisOpen = ", book.isOpen(), "\nunsync = ", book.isOutOfSync(), "\nidentity = ", System.identityHashCode(row));
								}
								else
								{
									error(row);
								}
								
								if (row instanceof DataRow)
								{
									throw new IllegalStateException("Name of dataProvider is null! (cache name: " + ((DataRow)row).getObject("#name#cached") + ")");
								}
								else
								{
									throw new IllegalStateException("Name of dataProvider is null!");
								}
							}
							
							dpc = null;
						}
						
						if (dpc != null)
						{
							dpc.setDataProvider(sName);
						}
					}
					
					if (dpc != null)
					{
						//only add changes
						liResult.add(dpc);
					}
				}
			}
		}
		
		if (!bNoExtra)
		{
			// Queued extra responses always come after the data row responses.
			liResult.addAll(liNextResponseQueue);
		}
		
		return liResult;
	}
	
	/**
	 * Adds a response to the queue.
	 * 
	 * @param pResponse the response which will be delivered to client
	 */
	public synchronized void addResponse(ApplicationResponse pResponse)
	{
		liNextResponseQueue.add(pResponse);
	}
	
	/**
	 * Adds the responses to the queue.
	 * 
	 * @param pResponses the responses which will be delivered to client
	 */
	public synchronized void addResponse(List<ApplicationResponse> pResponses)
	{
		liNextResponseQueue.addAll(pResponses);
	}
	
	/**
	 * Replaces the next responses.
	 * The objects inside pResponses must be instances of classes derived from ApplicationResponse.
	 * 
	 * @param pResponses the responses which will be delivered to client
	 */
	public synchronized void replaceResponse(List<ApplicationResponse> pResponses)
	{
		Util.replace(liNextResponseQueue, pResponses);
	}
	
	/**
	 * Clears internal additional response cache.
	 */
	private synchronized void clearAdditionalResponses()
	{
		hmpDataRowResponses.clear();
		liNextResponseQueue.clear();
	}
	
	/**
	 * Gets the datarows which are changed and added to response.
	 * 
	 * @return the map with changed datarows
	 */
	public Map<IDataRow, DataProviderChangedResponse> getDataRowResponses()
	{
		return hmpDataRowResponses;
	}
	
	/**
	 * Gets the response for the given datarow. If no response for the datarow exists, the response will be created. 
	 * 
	 * @param pRow the datarow for response
	 * @return the response for the given datarow
	 */
	public DataProviderChangedResponse getDataRowResponse(IDataRow pRow)
	{
		// Lookup and creation happen under the map lock so that two events for the same row share
		// one response entry.
		synchronized (hmpDataRowResponses)
		{
			DataProviderChangedResponse resp = hmpDataRowResponses.get(pRow);
			
			if (resp == null)
			{
				resp = new DataProviderChangedResponse();
				// The name may still be null here; getAdditionalResponses fills it in later, or
				// drops the entry.
				resp.setDataProvider(getDataRowName(pRow));
				
				hmpDataRowResponses.put(pRow, resp);
			}
			
			return resp;
		}
	}
	
	/**
	 * Detects that the component tree must be transferred as a full tree. This is necessary for screens or other reusable components
	 * (e.g. general editors like language). 
	 * 
	 * @param pComponent the ui component
	 * @param pEventSource the model component
	 * @return <code>true</code> if the complete component tree for this component must be transferred, <code>false</code> otherwise.
	 */
	private boolean isUseFullComponentTree(WebComponent pComponent, IComponent pEventSource)
	{
		// Component types that always get a full tree come first. The per-component
		// "MOBILE_FULLTREE" object is only consulted for other UI components.
		if (pEventSource instanceof StyledGroupPanel)
		{
			return true;
		}
		if (pEventSource instanceof ComboBoxEditor)
		{
			return true;
		}
		if (pEventSource instanceof PasswordEditor)
		{
			return true;
		}
		if (pEventSource instanceof FileEditor)
		{
			return true;
		}
		if (pEventSource instanceof NavigationTable)
		{
			return isNavigationTableSupported();
		}
		if (pEventSource instanceof IWorkScreen)
		{
			return true;
		}
		if (pEventSource instanceof IContent)
		{
			return true;
		}
		if (pEventSource instanceof UIComponent)
		{
			Object oFull = ((UIComponent)pEventSource).getObject("MOBILE_FULLTREE");
			
			if (oFull != null)
			{
				return Boolean.parseBoolean(oFull.toString());
			}
		}
		
		return false;
	}
	
	/**
	 * Checks whether a NavigationTable is supported by the corresponding technology or not.
	 * 
	 * @return if the technology of the application supports NavigationTable
	 */
	private boolean isNavigationTableSupported()
	{
		StartupRequest sr = getStartupRequest();
		String sTechnology = sr.getTechnology();
		
		// NavigationTable is only supported for react in desktop mode and for both Flutter
		// technologies; everywhere else it is treated like a plain table.
		if ("react".equals(sTechnology) && "desktop".equals(sr.getDeviceMode()))
		{
			return true;
		}
		else if ("FlutterMobile".equals(sTechnology) || "FlutterWeb".equals(sTechnology))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Enables or disables deep analyzation.
	 * 
	 * @param pDeepAnalyzation <code>true</code> to deeply analyze the application, <code>false</code> for a light weight analyzation
	 */
	public void setDeepAnalyzation(boolean pDeepAnalyzation)
	{
		bDeepAnalyzation = pDeepAnalyzation;
	}

	/**
	 * Indicates that a deep or full analyzation was requested.
	 * 
	 * @see #setDeepAnalyzation(boolean)
	 * @see #setFullAnalyzation(boolean)
	 * 
	 * @return <code>true</code> for a deep analyzation, <code>false</code> otherwise
	 */
	public boolean isDeepAnalyzation()
	{
		return bFullAnalyzation || bDeepAnalyzation;
	}
	
	/**
	 * Enables or disables full analyzation.
	 * 
	 * @param pFullAnalyzation <code>true</code> to fully analyze the application, <code>false</code> for a light weight analyzation
	 */
	public void setFullAnalyzation(boolean pFullAnalyzation)
	{
		bFullAnalyzation = pFullAnalyzation;
	}
	
	/**
	 * Indicates that the mobile client requested a full analyze.
	 * 
	 * @see #setFullAnalyzation(boolean)
	 * @see #isDeepAnalyzation()
	 * 
	 * @return <code>true</code> for a full analyzation, <code>false</code> otherwise
	 */
	public boolean isFullAnalyzation()
	{
		return bFullAnalyzation;
	}
	
	
	/**
	 * Gets whether the mobile client application is still running.
	 * 
	 * @return <code>true</code> if the client is running, <code>false</code> otherwise
	 */
	public boolean isRunning()
	{
		if (isDisposed())
		{
			return false;
		}
		
		if (bAutomaticRunDetection)
		{
			// With run detection, any open push channel means the client is running. Once none is
			// left, the first check starts a grace period of lRunTimeout milliseconds (60000 by
			// default); the client counts as running until that period is over, and a reconnect
			// resets it.
			if (getPushHandlers().length > 0)
			{
				lLastInvalidRunCheck = -1;
				
				return true;
			}
			else
			{
				// The start time is recorded only at the first check without a channel, so
				// repeated checks do not extend the timeout.
				if (lLastInvalidRunCheck > 0)
				{
					return lLastInvalidRunCheck + lRunTimeout > System.currentTimeMillis();
				}

				lLastInvalidRunCheck = System.currentTimeMillis();
				
				return true;
			}
		}
		else
		{
			lLastInvalidRunCheck = -1;
			
			return true;
		}
	}
	
	/**
	 * Updates the date and time of last user activity.
	 */
	public void updateUserActivityTime()
	{
		lLastUserActivityTime = System.currentTimeMillis();
	}
	
	/**
	 * Gets the date and time of last user activity.
	 * 
	 * @return time of last user activity
	 */
	public long lastUserActivityTime()
	{
		return lLastUserActivityTime;
	}
	
    /**
     * Stores a new instance of {@link WeakReference} for a newly started application. 
     *
     * @param pLauncher the launcher for this active application 
     */
    private static synchronized void addLauncher(MobileLauncher pLauncher)
    {
    	// Dead weak references are removed each time a launcher is added, and the same launcher is
    	// never listed twice.
    	if (auLauncher == null)
    	{
    		auLauncher = new ArrayUtil<WeakReference<MobileLauncher>>();
    	}
    	else
    	{
    		//clears all dead references
    		for (int i = auLauncher.size() - 1; i >= 0; i--)
    		{
    			if (auLauncher.get(i).get() == null)
    			{
    				auLauncher.remove(i);
    			}
    		}
    	}
    	
		if (auLauncher.indexOfReference(pLauncher) < 0)
		{
   			auLauncher.add(new WeakReference<MobileLauncher>(pLauncher));
		}
		
		// The check thread is also started from addPushHandler; startCheckThread only creates a
		// thread when none is running.
		startCheckThread();
    }
    
    /**
     * Removes {@link WeakReference} instances for the passed instance of an active application.
     *
     * @param pLauncher the launcher for the terminated application
     */
    private static synchronized void removeLauncher(MobileLauncher pLauncher)
    {
        if (auLauncher != null)
        {
        	for (int i = auLauncher.size() - 1; i >= 0; i--)
        	{
        		MobileLauncher launcher = auLauncher.get(i).get();
        		
        		if (launcher == null || launcher == pLauncher)
        		{
        			auLauncher.remove(i);
        		}
        	}
        }
    }
    
    /**
     * Starts the internal check thread. The thread is only started if it isn't already running.
     */
    private static synchronized void startCheckThread()
    {
		if (ThreadHandler.isStopped(thCheck))
		{
			thCheck = ThreadHandler.start(new Check());
		}
    }
    
    /**
     * Gets if the components were changed.
     *
     * @return <code>true</code>, if further updates are necessary
     */
    public boolean changedComponentsAvailable()
    {
    	return changes != null;
    }
    
    /**
     * Prepares the datarows for updating data in UI. This call ensures, that the latest data from server is updated correctly. 
     */
    public void prepareData()
    {
		IdentityHashMap<RemoteDataBook, RemoteDataBook> hmpBooks = new IdentityHashMap<RemoteDataBook, RemoteDataBook>();

		searchPrepareableDataBooks(hmpBooks, this);
		
		MobileContext ctxt = MobileContext.getCurrentInstance();
		
		if (ctxt != null)
		{
			ApplicationRequest ar = ctxt.getRequest();
			
			FetchRequest fr = (FetchRequest)ar.cast(FetchRequest.class);
			
			// A fetch for a specific row range prefetches the requested book itself, so it is
			// removed from the generic first-page prefetch below.
			if (fr.isFromRowSet())
			{
				//first fetch the request datarow
				String sProvider = fr.getDataProvider();
				
				if (sProvider != null)
				{
					IDataRow dataRow = getDataRowByName(sProvider);

					if (dataRow instanceof IDataBook)
					{
						IDataBook book = (IDataBook)dataRow;
						
						try
						{
							prefetch(DataAccessUtil.getCurrentDataPage(book, fr.getFilter()), fr.getFromRow(), DataAccessUtil.getRowCount(this, fr));
							
							hmpBooks.remove(dataRow);
						}
						catch (ModelException me)
						{
							debug(me);
						}
					}
				}
			}
		}
		
		// The raw read-ahead value is used here, not getReadAheadLimit, so values of zero or below
		// reach prefetch unchanged.
		int iReadAhead = request.getReadAheadLimit();
		
		for (Map.Entry<RemoteDataBook, RemoteDataBook> entry : hmpBooks.entrySet())
		{
			RemoteDataBook rdb = entry.getKey();
			
			// Books whose name contains ".subStorages." are not prefetched.
			if (rdb.getName().indexOf(".subStorages.") < 0)
			{
				//fetch the first number of datarows as requested
				prefetch(rdb, 0, iReadAhead);
			}
		}
    }
	
	/**
	 * Fetches the datarows depending on connection information, datasource options and fetch parameters.
	 * 
	 * @param pPage the data page
	 * @param pFrom the first row to fetch (normally equal to the fromRow for a table fetch)
	 * @param pTo the last row to fetch, -1 to fetch all rows or -2 to fetch only the first row
	 */
	private void prefetch(IDataPage pPage, int pFrom, int pTo)
	{
		try
		{
			if (!pPage.isAllFetched())
			{
				// -1 fetches all rows and -2 only the first row at pFrom. Pages that are already
				// complete are left alone.
				if (pTo == -1)
				{
					pPage.fetchAll();
				}
				else
				{
					// When the additional row is visible it takes index 0, so every requested
					// index moves by one.
					int additional = pPage instanceof IDataBook && ((IDataBook)pPage).isAdditionalDataRowVisible() ? 1 : 0;

					if (pTo == -2)
					{
						//return first row.
						pPage.getDataRow(pFrom + additional);
					}
					else
					{
						// Fetching up to index pFrom + additional + pTo - 1 loads pTo rows. Example: from 0, to 50, no
						// additional row gives index 49; to 0 gives max(0, -1) = 0, so at least
						// one row.
						int fetchTo = Math.max(pFrom + additional, pFrom + additional + pTo - 1);
						
						pPage.getDataRow(fetchTo);
					}
				}
			}
		}
		catch (ModelException me)
		{
			debug(me);
		}
	}
	
	/**
	 * Searches all components for {@link RemoteDataBook RemoteDataBooks} to perform a prefetch if these databooks must only be loaded once per page.
	 * 
	 * @param pBooks All {@link RemoteDataBook RemoteDataBooks} of the page
	 * @param pComponent The current {@link WebComponent}
	 */
	private synchronized void searchPrepareableDataBooks(IdentityHashMap<RemoteDataBook, RemoteDataBook> pBooks, WebComponent pComponent)
	{
		// The search follows the same fill-in component the client receives, so only books shown
		// by transferred components are prefetched.
		WebComponent compFillIn = getFillInComponent(pComponent); 
		
		if (compFillIn instanceof IControl)
		{
			if (compFillIn instanceof IEditorControl)
			{
				IDataRow row = ((IEditorControl)compFillIn).getDataRow();
				
				if (row instanceof RemoteDataBook)
				{
					pBooks.put((RemoteDataBook)row, (RemoteDataBook)row);
				}
			}
			
			if (compFillIn instanceof ITableControl)
			{
				IDataBook book = ((ITableControl)compFillIn).getDataBook();
				
				if (book instanceof RemoteDataBook)
				{
					pBooks.put((RemoteDataBook)book, (RemoteDataBook)book);
				}
			}
			else if (compFillIn instanceof ITreeControl)
			{
				IDataBook[] books = ((ITreeControl)compFillIn).getDataBooks();
				
				if (books != null)
				{
					for (IDataBook book : books)
					{
						if (book instanceof RemoteDataBook)
						{
							pBooks.put((RemoteDataBook)book, (RemoteDataBook)book);
						}
					}
				}
			}
		}

		if (isFillInComponentHierarchy(compFillIn))
		{
			if (compFillIn instanceof ITabsetPanel)
			{
				int iSelected = ((ITabsetPanel)compFillIn).getSelectedIndex();
				
				// Only the selected tab is searched, so books on hidden tabs are not fetched. A
				// selection that is out of range is skipped.
				if (iSelected >= 0 && iSelected < ((ITabsetPanel)compFillIn).getComponentCount())
				{
					searchPrepareableDataBooks(pBooks, Util.getComponent(((ITabsetPanel)compFillIn).getComponent(iSelected)));
				}
			}
			else if (compFillIn instanceof IWebContainer)
			{
				IWebContainer contFillIn = (IWebContainer)compFillIn;
				
				int cnt = contFillIn.getComponentCount();
				WebComponent comp;
				
				for (int i = 0; i < cnt; i++)
				{
					comp = (WebComponent)contFillIn.getComponent(i);
					
					// Invisible children are skipped, so books used only by hidden components are
					// not prefetched.
					if (comp.isVisible())
					{
						searchPrepareableDataBooks(pBooks, comp);
					}
				}
			}
			
			List<WebComponent> liAdditionalComps = compFillIn.getAdditionalComponents();
			int cnt = liAdditionalComps.size();
			
			for (int i = 0; i < cnt; i++)
			{
				searchPrepareableDataBooks(pBooks, liAdditionalComps.get(i));
			}
		}
	}
    
    /**
     * Gets the map with weak references to datarows and listeners. 
     * 
     * @return the weak datarow map
     */
	private WeakIdentityHashMap<IDataRow, DataListener> dataListener()
    {
    	// The map is created on first use, so every access must go through this method and never
    	// read the field directly.
    	if (whmpDataListener != null)
    	{
    		return whmpDataListener;
    	}
    	
    	whmpDataListener = new WeakIdentityHashMap<IDataRow, DataListener>();
    	
    	return whmpDataListener;
    }
    
    /**
     * Indicates that the current request has a mobile browser user agent header.
     *
     * @return <code>true</code> if the header indicating a mobile browser, <code>false</code> otherwise
     */
    protected boolean isMobileBrowser()
    {
    	return bRunningInMobileBrowser;
    }
	
    /**
	 * The DataListener is a special {@link IDataBookListener} and {@link IControl} to detect and internalize changes to a
	 * {@link IDataRow}. This class only handles the mobile specific properties which are necessary to send
	 * mobile specific properties to the client.
	 */
	public static final class DataListener implements IDataBookListener, IDataRowListener, IControl, Runnable
	{
		/** the base package of com.obnodor.rad.ui.web. */
		private static final String EVENTPACKAGE_WEB    = IPackageSetup.class.getPackage().getName() + ".";
		/** the base package of this. */
		private static final String EVENTPACKAGE_MOBILE = MobileLauncher.class.getPackage().getName() + ".";
		/** the base package of com.obnodor.apps.components. */
		private static final String EVENTPACKAGE_COMPS  = IValidator.class.getPackage().getName() + ".";
		
		/** the mobile launcher. */
		private MobileLauncher launcher;
		
		/** the datarow/databook. */
		private IDataRow datarow;

		/**
		 * <code>true</code> if this databook is readonly, <code>false</code>
		 * otherwise. 
		 */
		private boolean bReadOnly;
		/**
		 * <code>true</code> if a fetch was allowed, <code>false</code>
		 * otherwise. 
		 */
		private boolean bAllowFetch;
		/**
		 * <code>true</code> if this databook is insert enabled, <code>false</code>
		 * otherwise. 
		 */
		private boolean bInsertEnabled;
		/**
		 * <code>true</code> if this databook is update enabled, <code>false</code>
		 * otherwise. 
		 */
		private boolean bUpdateEnabled;
		/**
		 * <code>true</code> if this databook is delete enabled, <code>false</code>
		 * otherwise. 
		 */
		private boolean bDeleteEnabled;
		/**
		 * <code>true</code> if insert is allowed for this databook, <code>false</code>
		 * otherwise. 
		 */
		private boolean bInsertEnabledAllowed;
		/**
		 * <code>true</code> if update is allowed for this databook, <code>false</code>
		 * otherwise. 
		 */
		private boolean bUpdateEnabledAllowed;
		/**
		 * <code>true</code> if delete is allowed for this databook, <code>false</code>
		 * otherwise. 
		 */
		private boolean bDeleteEnabledAllowed;
		/**
		 * <code>true</code> if this databook has an additional datarow which is visible, <code>false</code>
		 * otherwise. 
		 */
		private boolean bAdditionalVisible;
		
		/** column definition cache to detect changes if {@link #run()} is called (detect property changes). */
		private HashMap<String, String> hmpColumnDefinitionCache = new HashMap<String, String>();
		
		/**
		 * Creates a new instance of <code>DataListener</code>.
		 * 
		 * @param pLauncher the mobile launcher
		 * @param pRow the datarow or databook
		 */
		private DataListener(MobileLauncher pLauncher, IDataRow pRow)
		{
			launcher = pLauncher;
			datarow = pRow;
			
			// Listeners are registered as internal listeners, so hasCustomEvent and user code
			// never see them as custom listeners. Every registration here must be mirrored in
			// release().
			datarow.eventValuesChanged().addInternalListener(this);
			
			if (datarow instanceof IDataBook)
			{
				IDataBook book = (IDataBook)datarow;
				
				book.eventBeforeDeleted().addInternalListener(this);
				book.eventBeforeRestore().addInternalListener(this);
				book.eventAfterDeleting().addInternalListener(this);
				book.eventAfterDeleted().addInternalListener(this);
				book.eventAfterInserting().addInternalListener(this);
				book.eventAfterInserted().addInternalListener(this);
				book.eventAfterUpdated().addInternalListener(this);
				book.eventAfterReload().addInternalListener(this);
				book.eventAfterRowSelected().addInternalListener(this);
				book.eventAfterColumnSelected().addInternalListener(this);
				book.eventAfterSortChanged().addInternalListener(this);
				book.eventOpened().addInternalListener(this);
				book.eventClosed().addInternalListener(this);
				
				// The listener is also added as a control of the book, so the book sends
				// notifyRepaint and this listener gets its deferred run() calls.
				book.addControl(this);
			}
			
			// The initial property snapshot is taken without fetching. Clearing bMarkChanged
			// afterwards ensures that registering the listener never queues a reload by itself.
			updateProperties(false);
			
			bMarkChanged = false;
		}
		
		/**
		 * Removes the listeners.
		 * 
		 * @see DataListener#DataListener(MobileLauncher, IDataRow)
		 */
		private void release()
		{
			// release() must remove exactly the listeners and control added in the constructor; a
			// missing removal would keep the launcher notified about a row it has forgotten.
			datarow.eventValuesChanged().removeInternalListener(this);
			
			if (datarow instanceof IDataBook)
			{
				IDataBook book = (IDataBook)datarow;
				
				book.eventBeforeDeleted().removeInternalListener(this);
				book.eventBeforeRestore().removeInternalListener(this);
				book.eventAfterDeleting().removeInternalListener(this);
				book.eventAfterDeleted().removeInternalListener(this);
				book.eventAfterInserting().removeInternalListener(this);
				book.eventAfterInserted().removeInternalListener(this);
				book.eventAfterUpdated().removeInternalListener(this);
				book.eventAfterReload().removeInternalListener(this);
				book.eventAfterRowSelected().removeInternalListener(this);
				book.eventAfterColumnSelected().removeInternalListener(this);
				book.eventAfterSortChanged().removeInternalListener(this);
				book.eventOpened().removeInternalListener(this);
				book.eventClosed().removeInternalListener(this);
				
				book.removeControl(this);
			}
			
			// Clearing the flag keeps a released listener from triggering a reload later.
			bMarkChanged = false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void dataBookChanged(DataBookEvent pEvent) throws Throwable
		{
			if (bEnabled)
			{
				Map<IDataRow, DataProviderChangedResponse> map = launcher.getDataRowResponses();
				
				if (map == null)
				{
					return;
				}
				
				IDataBook book = pEvent.getChangedDataBook();
	
				if (book instanceof DataRow)
				{
					// When the book has no controls the change is only remembered; run() later
					// turns it into a full reload instead of sending incremental changes.
					if (!((DataRow)book).hasControls()) 
					{
						//remember the change for a later reload
						bMarkChanged = true;
						
						return;
					}
					else if (Boolean.TRUE.equals(((DataRow)book).getObject("mobile:DATA_LAZYLOADING")))
					{
						//test before datarow name (performance) if data is requested
						if (!Boolean.TRUE.equals(((DataRow)book).getObject("#fetch#data")))
						{
							return;
						}
					}
				}
				
				// A book that is not (or no longer) known by name to the launcher cannot be
				// addressed on the client, so the event is dropped.
				String sDataRowName = launcher.getDataRowName(book);
				
				if (sDataRowName == null)
				{
					return;
				}
				
				// Changes are first collected in a separate response and then merged under the map
				// lock, which keeps the time spent holding the lock short.
				DataProviderChangedResponse dcrCopy = new DataProviderChangedResponse();
				dcrCopy.setDataProvider(sDataRowName);
				
				switch (pEvent.getChangedType())
				{
					case AFTER_INSERTING:
					case AFTER_INSERTED:
						//to notify the client that an insert has happened
						dcrCopy.updateReload(-1);
						
						break;
						
					case AFTER_UPDATED:
						dcrCopy.updateReload(pEvent.getNewSelectedRow());
						
						break;

					case BEFORE_RESTORE:
						//if inserting, we reload all
						if (book.isInserting())
						{
							dcrCopy.updateReload(-1);
						}
						else
						{
							dcrCopy.updateReload(book.getSelectedRow());
						}
						
						break;

					case BEFORE_DELETED:
						if (book instanceof DataRow)
						{
							//remember rownumber at time of deletion between deleting and deleted
							((DataRow)book).putObject("rownumber", book.getSelectedRow());
						}
						
						break;
						
					case AFTER_DELETING:
						// Only with DATASOURCE write-back isolation is the row reloaded right
						// after deleting; other levels are handled by AFTER_DELETED.
						if (book.getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATASOURCE)
						{
							dcrCopy.updateReload(book.getSelectedRow());
						}
						
						break;
						
					case AFTER_DELETED:
						// Custom delete listeners may change other rows, so a full reload is sent
						// instead of a single deleted-row update.
						if (hasCustomEvent(book.eventBeforeDeleting()) || hasCustomEvent(book.eventAfterDeleting()) 
						     || hasCustomEvent(book.eventBeforeDeleted()) || hasCustomEvent(book.eventAfterDeleted()))
						{
							dcrCopy.updateReload(-1);
						}
						else
						{
							if (book instanceof DataRow)
							{
								// The value stored in BEFORE_DELETED is taken back here. If
								// nothing was stored, the deleted-row update gets null.
								dcrCopy.updateDeletedRow((Integer)((DataRow)book).putObject("rownumber", null));
							}
						}
						
						break;
						
					case AFTER_RELOAD:
						//to notify that all rows are supposed to be overwritten in client cache
						dcrCopy.updateReload(-1);
						
						break;
						
					case AFTER_ROW_SELECTED:
						//update the new selected row
						dcrCopy.setSelectedRow(book.getSelectedRow());
						
						if (book.isSelfJoined())
						{
							// For self-joined books the tree path is sent with the selection, so
							// the client can show the selected node.
							dcrCopy.setTreePath(book.getTreePath().toArray());
						}
						
						//if selected row is changed => update formats of this row
						DataAccessUtil.applyFormat(launcher, dcrCopy);
						break;
						
					case AFTER_COLUMN_SELECTED:
						//update the new selected column
						dcrCopy.setSelectedColumnName(book.getSelectedColumn());
						
						break;
						
					case AFTER_SORT_CHANGED:
						dcrCopy.setSortDefinition(DataAccessUtil.toSortDefinition(book.getSort()));
						
						break;
						
					case OPENED:
						//update isClosed
						dcrCopy.setClosed(false);
						
						break;
						
					case CLOSED:
						//update isClosed
						dcrCopy.setClosed(true);
						
						break;
						
					default:
						break;
				}
				
				// The map lock must be held while getDataRowResponse creates or fetches the entry
				// and the copy is merged in, so that getAdditionalResponses never iterates over a
				// half-merged entry.
				synchronized (map)
				{
					DataProviderChangedResponse resp = launcher.getDataRowResponse(book);
					
					//copy the changed content
					resp.putAll(dcrCopy);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void valuesChanged(DataRowEvent pEvent) throws Throwable
		{
			if (bEnabled)
			{
				Map<IDataRow, DataProviderChangedResponse> map = launcher.getDataRowResponses();
				
				if (map == null)
				{
					return;
				}

				IDataRow row = pEvent.getChangedDataRow();

				if (row instanceof DataRow)
				{
					if (!((DataRow)row).hasControls()) 
					{
						//remember the change for a later reload
						bMarkChanged = true;
						
						return;
					}
					else if (Boolean.TRUE.equals(((DataRow)row).getObject("mobile:DATA_LAZYLOADING")))
					{
						if (!Boolean.TRUE.equals(((DataRow)row).getObject("#fetch#data")))
						{
							return;
						}
					}
				}
				
				DataProviderChangedResponse dcrCopy = new DataProviderChangedResponse();
				
				// The response is new, so merging with its changed column names yields only the
				// event's columns. The merge creates a separate array, leaving the event's array
				// untouched.
				String[] sColNames = ArrayUtil.merge(dcrCopy.getChangedColumnNames(), pEvent.getChangedColumnNames());
				dcrCopy.setChangedColumnNames(sColNames);
				
				if (!(row instanceof IDataBook))
				{
					// A plain data row has exactly one row, so row 0 is selected and only row 0 is
					// reloaded, together with the converted values.
					dcrCopy.setSelectedRow(0);
					dcrCopy.setReload(0);
					
					Object[] oValues = row.getValues(sColNames);
					
					IRowDefinition rowdef = row.getRowDefinition();
			        IDataType[] dataTypes = new IDataType[sColNames.length];

					for (int i = 0; i < sColNames.length; i++)
					{
			        	dataTypes[i] = rowdef.getColumnDefinition(sColNames[i]).getDataType();
					}
					
					StartupRequest.StartupOptions options = launcher.getStartupRequest().getOptions();

					for (int i = 0; i < oValues.length; i++)
					{
				        // Values are converted per column data type using the startup options, so
				        // the client receives them in its own representation.
				        oValues[i] = DataAccessUtil.convertValue(oValues[i], dataTypes[i], options);
					}
					
					dcrCopy.setChangedValues(oValues);
				}
				else
				{
					//if values changed, then selected row must be updated
					int iSelectedRow = ((IDataBook)row).getSelectedRow();
					
					dcrCopy.updateReload(iSelectedRow);
					dcrCopy.setSelectedRow(iSelectedRow);
					dcrCopy.setSelectedColumnName(((IDataBook)row).getSelectedColumn());
				}

				synchronized (map)
				{
					DataProviderChangedResponse resp = launcher.getDataRowResponse(row);

					//adds additional informations
					resp.putAll(dcrCopy);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void notifyRepaint()
		{
			// Only the first repaint notification schedules a run; later ones are absorbed until
			// run() resets the flag, so a burst of model changes produces one property comparison.
			if (bEnabled && bFirstNotifyRepaintCall)
			{
				bFirstNotifyRepaintCall = false;
				
				//delay to enable multiple changes before an update will be calculated
				launcher.getFactory().invokeLater(this);
			}
		}
		
		/**
		 * Dummy implementation for IControl.
		 */
		public void saveEditing() throws ModelException
		{
		    //ignore
		}

		/**
		 * Dummy implementation for IControl.
		 */
		public void cancelEditing()
		{
		    //ignore
		}

		/**
		 * Sets the translation.
		 * 
		 * @param pTranslation the translation
		 */
		public void setTranslation(TranslationMap pTranslation)
		{
		}

		/**
		 * Gets the translation.
		 * 
		 * @return null in any case
		 */
		public TranslationMap getTranslation()
		{
			return null;
		}

		/**
		 * Dummy method for IControl.
		 * 
		 * @param pEnabled not used
		 */
		public void setTranslationEnabled(boolean pEnabled)
		{
		}
		
		/**
		 * Gets if translation is enabled.
		 * 
		 * @return always <code>false</code>
		 */
		public boolean isTranslationEnabled()
		{
			return false;
		}
		
		/**
		 * Translate text. No translation is done.
		 * 
		 * @param pText text to translate
		 * @return original text
		 */
		public String translate(String pText)
		{
			return pText;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run()
		{
			// When events are disabled, run() does no comparison at all. Property changes made in
			// the meantime are only detected by the next enabled run, against the last recorded
			// values.
			if (bEnabled)
			{
				try
				{
					Map<IDataRow, DataProviderChangedResponse> map = launcher.getDataRowResponses();
					if (map == null)
					{
						return;
					}
					
					// Rows without a name cannot be addressed by the client, so nothing is
					// computed for them.
					String sDataRowName = launcher.getDataRowName(datarow);
					
					if (sDataRowName == null)
					{
						return;
					}
					
					DataProviderChangedResponse chresp = null;
					
					synchronized (map)
					{
						// Changes ignored while the row had no controls are turned into one full
						// reload here. For lazily loaded rows this only happens once data was
						// actually requested via "#fetch#data".
						if (bMarkChanged)
						{
							bMarkChanged = false;

							if (!(datarow instanceof DataRow))
							{
								chresp = launcher.getDataRowResponse(datarow);
								
								chresp.updateReload(-1);
							}
							else if (!Boolean.TRUE.equals(((DataRow)datarow).getObject("mobile:DATA_LAZYLOADING")))
							{
								chresp = launcher.getDataRowResponse(datarow);
								
								chresp.updateReload(-1);
							}
							else if (Boolean.TRUE.equals(((DataRow)datarow).getObject("#fetch#data")))
							{
								chresp = launcher.getDataRowResponse(datarow);
								
								chresp.updateReload(-1);
							}
						}
					}
					
					// The previous flag values are captured before updateProperties overwrites
					// them, so only the properties that actually changed end up in the response.
					boolean bOldAllowFetch = bAllowFetch;
					boolean bOldReadOnly = bReadOnly;
					boolean bOldInsertEnabled = bInsertEnabled;
					boolean bOldUpdateEnabled = bUpdateEnabled;
					boolean bOldDeleteEnabled = bDeleteEnabled;
					boolean bOldInsertEnabledAllowed = bInsertEnabledAllowed;
					boolean bOldUpdateEnabledAllowed = bUpdateEnabledAllowed;
					boolean bOldDeleteEnabledAllowed = bDeleteEnabledAllowed;
					boolean bOldAdditionalVisible = bAdditionalVisible;
					
					// This is a copy, not the live map, because updateProperties writes new
					// signatures into hmpColumnDefinitionCache and the comparison below needs the
					// old ones.
					HashMap<String, String> hmpOldDefCache = new HashMap<String, String>(hmpColumnDefinitionCache);

					updateProperties(true);
					
					IRowDefinition rowdef = datarow.getRowDefinition();
					
					synchronized (map)
					{
						DataProviderChangedResponse dpcresp = new DataProviderChangedResponse();
						
						// A change of the fetch permission forces all enabled and allowed flags to
						// be resent. The first run after construction compares against values
						// taken with fetching disabled, where each allowed flag only mirrored its
						// enabled flag.
						boolean bForce = bAllowFetch != bOldAllowFetch;
						
						if (bOldReadOnly != this.bReadOnly)
						{
							dpcresp.setReadOnly(this.bReadOnly);
						}

						if (bForce || bOldInsertEnabled != this.bInsertEnabled)
						{
							dpcresp.setModelInsertEnabled(this.bInsertEnabled);
						}
						
						if (bForce || bOldUpdateEnabled != this.bUpdateEnabled)
						{
							dpcresp.setModelUpdateEnabled(this.bUpdateEnabled);
						}
						
						if (bForce || bOldDeleteEnabled != this.bDeleteEnabled)
						{
							dpcresp.setModelDeleteEnabled(this.bDeleteEnabled);
						}

						if (bForce || bOldInsertEnabledAllowed != this.bInsertEnabledAllowed)
						{
							dpcresp.setInsertEnabled(this.bInsertEnabledAllowed);
						}
						
						if (bForce || bOldUpdateEnabledAllowed != this.bUpdateEnabledAllowed)
						{
							dpcresp.setUpdateEnabled(this.bUpdateEnabledAllowed);
						}
						
						if (bForce || bOldDeleteEnabledAllowed != this.bDeleteEnabledAllowed)
						{
							dpcresp.setDeleteEnabled(this.bDeleteEnabledAllowed);
						}
						
						if (bOldAdditionalVisible != this.bAdditionalVisible)
						{
							// When the visibility of the additional row changes, every row index
							// shifts by one, so a full reload (-1) is requested along with the new
							// visibility.
							dpcresp.setReload(-1);
							dpcresp.setAdditionalRowVisible(this.bAdditionalVisible);
						}
						
						List<ColumnDescription> liDef = null;
						
						for (Map.Entry<String, String> entry : hmpColumnDefinitionCache.entrySet())
						{
							String sOldValue = hmpOldDefCache.get(entry.getKey());
							
							// A missing old signature means the column is new, so it is sent just
							// like a column whose signature changed.
							if (sOldValue == null || !sOldValue.equals(entry.getValue()))
							{
								if (liDef == null)
								{
									liDef = new ArrayList<ColumnDescription>();
								}
								
								try
								{
									ColumnDefinition coldef = rowdef.getColumnDefinition(entry.getKey());
									
							        ColumnDescription col = new ColumnDescription(coldef.getName());
							        
							        col.setLabel(coldef.getLabel());
							        col.setReadOnly(coldef.isReadOnly());
							        col.setNullable(coldef.isNullable());
							        col.setMovable(coldef.isMovable());
							        col.setResizable(coldef.isResizable());
							        col.setSortable(coldef.isSortable());
							        col.setForcedStateless(coldef.isForcedStateless());
							        col.setWidth(coldef.getWidth());
							        
							        Util.setCellEditor(col, coldef.getDataType());
							        
							        liDef.add(col);
							        
							        ICellEditor ced = (ICellEditor)col.getCellEditor();
							        
							        if (ced instanceof ILinkedCellEditor)
							        {
							        	ReferenceDefinition refdef = ((ILinkedCellEditor)ced).getLinkReference();
							        	
							        	if (refdef != null)
							        	{
							        		IDataBook book = refdef.getReferencedDataBook();
							        		
							        		// A linked cell editor's referenced book that has no
							        		// name yet is put into the current cache under
							        		// "<row>/link/<column>/<book>", so the client can
							        		// address the book that feeds the link.
							        		if (book != null && launcher.getDataRowName(book) == null)
							        		{
							        			launcher.putDataRowToCurrentCache(sDataRowName + "/link/" + coldef.getName() + "/" + book.getName(), book);
							        		}
							        	}
							        }
								}
								catch (ModelException me)
								{
									// A column that is listed in the cache but can no longer be
									// resolved is raised as an unchecked exception. The finally
									// block still re-arms the repaint flag.
									throw new RuntimeException(me);
								}
							}
						}
						
						if (liDef != null)
						{
							dpcresp.setChangedColumns(liDef.toArray(new ColumnDescription[liDef.size()]));
						}

						// A response entry is only created when something changed, so an unchanged
						// row adds nothing to the outgoing responses.
						if (dpcresp.hasProperties())
						{
							if (chresp == null)
							{
								chresp = launcher.getDataRowResponse(datarow);
							}
							
							chresp.putAll(dpcresp);
						}
					}
				}
				finally
				{
					bFirstNotifyRepaintCall = true;
				}
			}

			// The flag is reset here as well as in the finally block, so a run that was skipped
			// because events were disabled does not block every later repaint request.
			bFirstNotifyRepaintCall = true;
		}
		
	    /**
	     * Check if a custom listener exists.
	     * 
	     * @param pHandler the DataBookHandler
	     * @return if a Custom databook event exists
	     */
	    private boolean hasCustomEvent(DataBookHandler pHandler)
	    {
    		// A listener counts as custom unless its class, or the class of the handler it
    		// proxies, lies in the web UI, mobile REST or components package. The first custom
    		// listener found ends the search.
    		if (pHandler.getListenerCount() > 0)
    		{
    			IDataBookListener[] list = pHandler.getListeners();
    			
    			for (int i = 0; i < list.length; i++)
    			{
    				String sClassName = null;
    				
    				// For a proxy, the wrapped handler decides. A plain InvocationHandler is
    				// identified by its toString, which names the interface and not the
    				// implementing class.
    				if (list[i] instanceof AbstractListenerProxy)
    				{
						Object oListener = ((AbstractListenerProxy)list[i]).getHandler();
						
						if (oListener instanceof IDataBookListener)
						{
							// The array from getListeners is only a local working copy here; this
							// assignment only affects the class name check below.
							list[i] = (IDataBookListener)oListener;

							sClassName = oListener.getClass().getName();
						}
						else if (oListener instanceof InvocationHandler)
						{
							//only for comparing interface but not implementing class
							sClassName = oListener.toString();
						}
    				}
    				else
    				{
    					sClassName = list[i].getClass().getName();
    				}
    				
    				// sClassName stays null for a proxy whose handler is neither a listener nor an
    				// InvocationHandler; such a listener counts as custom.
    				if (sClassName != null && (sClassName.startsWith(EVENTPACKAGE_WEB) || sClassName.startsWith(EVENTPACKAGE_MOBILE) 
    						|| sClassName.startsWith(EVENTPACKAGE_COMPS)))
    				{
    					//not a custom listener
    					continue;
    				}

					//it is an custom listener
					return true;
    			}
    		}
    		
    		return false;
	    }
		
		/**
		 * Updates the properties.
		 * 
		 * @param pAllowFetch <code>true</code> to allow a fetch for information, <code>false</code>
		 *        only if these information are already fetched from model.
		 */
		private void updateProperties(boolean pAllowFetch)
		{
			if (datarow instanceof IDataBook)
			{
				bAllowFetch = pAllowFetch;
				
				IDataBook book = (IDataBook)datarow;
				
				bReadOnly = book.isReadOnly();
				
				try
				{
				    bInsertEnabled = book.isInsertEnabled();
				}
				catch (RuntimeException me)
				{
					bInsertEnabled = false;
				}
				
				try
				{
				    bUpdateEnabled = book.isUpdateEnabled();
				}
				catch (RuntimeException me)
				{
					bUpdateEnabled = false;
				}

				try
				{
				    bDeleteEnabled = book.isDeleteEnabled();
				}
				catch (RuntimeException me)
				{
					bDeleteEnabled = false;
				}
				
				try
				{
				    // Without fetch permission the allowed flags only mirror the enabled flags, so
				    // the book is not queried for data here. A ModelException on any single flag
				    // counts as false and does not stop the others.
				    bInsertEnabledAllowed = pAllowFetch ? book.isInsertAllowed() : bInsertEnabled;
				}
				catch (ModelException me)
				{
					bInsertEnabledAllowed = false;
				}
				
				try
				{
				    bUpdateEnabledAllowed = pAllowFetch ? book.isUpdateAllowed() : bUpdateEnabled;
				}
				catch (ModelException me)
				{
					bUpdateEnabledAllowed = false;
				}
				
				try
				{
				    bDeleteEnabledAllowed = pAllowFetch ? book.isDeleteAllowed() : bDeleteEnabled;
				}
				catch (ModelException me)
				{
					bDeleteEnabledAllowed = false;
				}
				
				bAdditionalVisible = book.isAdditionalDataRowVisible();
			}
			
			// Each column gets a signature built from its label, flags, width and the identity of
			// the data type's cell editor. Replacing the editor instance changes the signature
			// even when every other property stays the same.
			IRowDefinition rowdef = datarow.getRowDefinition();
			StringBuilder sbColumn = new StringBuilder();
			
			int cnt = rowdef.getColumnCount();
			
			for (int i = 0; i < cnt; i++)
			{
				ColumnDefinition coldef = rowdef.getColumnDefinition(i);
				
				// The builder is never reset inside the loop, so each column's signature also
				// contains the signatures of all columns before it. A change to one column
				// therefore marks it and every later column as changed.
				sbColumn.append(coldef.getLabel());
				sbColumn.append(coldef.isReadOnly());
				sbColumn.append(coldef.isNullable());
				sbColumn.append(coldef.isMovable());
				sbColumn.append(coldef.isResizable());
				sbColumn.append(coldef.isSortable());
				sbColumn.append(coldef.isForcedStateless());
				sbColumn.append("" + coldef.getWidth());
				sbColumn.append(System.identityHashCode(coldef.getDataType().getCellEditor()));
				
				hmpColumnDefinitionCache.put(coldef.getName(), sbColumn.toString());
			}
		}
		
		/** value indicating if a new run call is necessary or not. */
		private boolean bFirstNotifyRepaintCall = true;
		
		/** indicates that events from models are enabled and transferred. */
		private boolean bEnabled = true;
		
		/**
		 * Gets if resending of data response is necessary. This flag
		 * is set if a change was ignored because the datarow had no controls. 
		 */
		private boolean bMarkChanged = false;
		
		/**
		 * Sets the datarow events enabled. This will be used to suppress events from internal listeners.
		 * 
		 * @param pEnabled <code>true</code> to enable internal listener events, <code>false</code> otherwise
		 */
		public void setEventsEnabled(boolean pEnabled)
		{
			bEnabled = pEnabled;
		}
		
		/**
		 * Indicates that datarow events are enabled.
		 * 
		 * @return <code>true</code> if internal listener events are enabled, <code>false</code> otherwise
		 */
		public boolean isEventsEnabled()
		{
			return bEnabled;
		}
	}

	/**
	 * The <code>Check</code> is the internal check thread which automatically disposes mobile launcher
	 * which are no longer running.
	 */
	private static class Check implements Runnable
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run()
		{
			try
			{
				// The loop runs until the handler marks the thread stopped. An interrupt during
				// sleep ends the loop, and finally clears thCheck so startCheckThread can start a
				// new thread.
				while (!ThreadHandler.isStopped(thCheck))
				{
					//check every 15 seconds if launchers are still running 
					Thread.sleep(15000);
					
					MobileLauncher launcher;
					List<WeakReference<MobileLauncher>> liLauncher;
					
					synchronized (MobileLauncher.class)
					{
						liLauncher = new ArrayList<WeakReference<MobileLauncher>>(auLauncher);
					}
					
					// Iterating over a copy lets dead references and disposed launchers be removed
					// from the shared list without skipping entries.
					for (int i = liLauncher.size() - 1; i >= 0; i--)
					{
						launcher = liLauncher.get(i).get();
						
						if (launcher == null)
						{
							removeLauncher(null);
						}
						else
						{
							// isRunning and dispose run inside the launcher's UI notification
							// bracket, so disposing from this background thread happens under the
							// same UI rules as a request.
							launcher.notifyBeforeUI();
							
							try
							{
								// A launcher whose client has not been seen within the run timeout
								// is disposed; dispose also removes it from auLauncher.
								if (!launcher.isRunning())
								{
									launcher.dispose();
								}
							}
							finally
							{
								notifyAfterUI();
							}
						}
					}
				}
			}
			catch (InterruptedException e)
			{
				//ignore
			}
			finally
			{	
				synchronized (MobileLauncher.class)
				{
					thCheck = ThreadHandler.stop(thCheck);
				}
			}
		}
	}
}
