package com.obnodor.apps.projx.screens;

import com.obnodor.apps.components.IManualDataConnector;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.event.DataSourceWorkScreenHandler;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.event.type.screen.IAfterNotifyActivateWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IAfterNotifyDestroyWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IAfterNotifyVisibleWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IAfterReloadWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IAfterRestoreWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IAfterSaveWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IBeforeReloadWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IBeforeRestoreWorkScreenListener;
import com.obnodor.apps.projx.event.type.screen.IBeforeSaveWorkScreenListener;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;

import java.beans.Beans;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jvx.rad.application.IContent;
import jvx.rad.application.IDataSourceHandler;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.application.genui.responsive.IResponsiveComponent;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIComponent;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataSourceEvent;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * This work-screen is a base work-screen extending {@link RemoteWorkScreen} implementing
 * {@link IResponsiveComponent}. It reacts on changes of the responsive layout mode.<br/>
 * It introduces a basic dialog and information handling.<br/>
 * <br/>
 * Further, it saves changed data of all bound {@link IDataBook IDataBooks} when it is destroyed, unless
 * manual saving and reloading is enabled. Lock &amp; refetch is used if the {@link ProjX} application
 * does not use auto commit (see {@link ProjX#isAutoCommit()}).
 */
public class DataSourceWorkScreen extends RemoteWorkScreen implements IResponsiveComponent, IManualDataConnector, IDataSourceHandler
{
	/** Default text for the ask before close message */
	public static final String TEXT_ASKBEFORECLOSE = "Your work-screen has changes. Do you want to save your changes?";
	
	/** The DataSource. */
	protected transient RemoteDataSource dataSource = new RemoteDataSource();

	/** The temporary title. */
	private transient String sTempTitle = null;

	// Event fields ---------------------------------
		
	private transient DataSourceWorkScreenHandler<IBeforeSaveWorkScreenListener> eventBeforeSave;
	private transient DataSourceWorkScreenHandler<IAfterSaveWorkScreenListener> eventAfterSave;
	private transient DataSourceWorkScreenHandler<IBeforeReloadWorkScreenListener> eventBeforeReload;
	private transient DataSourceWorkScreenHandler<IAfterReloadWorkScreenListener> eventAfterReload;
	private transient DataSourceWorkScreenHandler<IBeforeRestoreWorkScreenListener> eventBeforeRestore;
	private transient DataSourceWorkScreenHandler<IAfterRestoreWorkScreenListener> eventAfterRestore;
	private transient DataSourceWorkScreenHandler<IAfterNotifyDestroyWorkScreenListener> eventAfterNotifyDestroy;
	private transient DataSourceWorkScreenHandler<IAfterNotifyVisibleWorkScreenListener> eventAfterNotifyVisible;
	private transient DataSourceWorkScreenHandler<IAfterNotifyActivateWorkScreenListener> eventAfterNotifyActivate;
	
	// CloseAndOpen fields --------------------------
	
	private transient WorkScreenEvent openEventTemporary;
	
	private transient WorkScreenEvent openEvent;

	/** The text which is shown for ask before close message*/
	private transient String sAskBeforeCloseMessage = TEXT_ASKBEFORECLOSE;
	
	// Responsive fields ----------------------------
	
	/** Determines if this component is responsive. */
	private transient Boolean responsive;
	
	/** Whether the this work-screen is showing. */
	private transient boolean bShowing = false;

	/** Whether the work-screen was loaded. */
	private transient boolean bLoaded = false;
	
	/** Whether the {@link RemoteDataSource} should use lock & refetch. */
	private transient boolean bLockAndRefetch;
	
	/** Whether the dataSource was given from outside. */
	private transient boolean bExternalDataSource = false;
	
	/** Whether this screen should save automatically or manually. */
	private transient boolean bManualSaveAndReload = false;
	
	/** Allows the user to decide what to do on close action*/
	private transient boolean bAskBeforeClose = false;
	
	/** Is active if the askBeforeClose message is showing*/
	private transient boolean bIsAskBeforeCloseMessageActive = false;
	
	/** Whether the screen is destroying. */
	private transient boolean bIsDestroying = false;
	
	/** Backup of designTime info. */
	private transient boolean designMode = Beans.isDesignTime();
	
	/**
	 * Creates a new instance of <code>DataSourceWorkScreen</code>.
	 */
	public DataSourceWorkScreen()
	{
	}

	/**
	 * Creates a new instance of work screen.
	 * 
	 * @param app the application
	 * @param conn the connection
	 * @throws Exception if initialization fails
	 */
	public DataSourceWorkScreen(IWorkScreenApplication app, AbstractConnection conn) throws Exception
	{
		this(app, conn, null);
	}
	
	/**
	 * Creates a new instance of work screen.
	 * 
	 * @param app the application
	 * @param conn the connection
	 * @param hParameter the parameters
	 * @throws Exception if initialization fails
	 */
	public DataSourceWorkScreen(IWorkScreenApplication app, AbstractConnection conn, Map<String, Object> hParameter) throws Exception
	{
		// The connection passed in may be replaced by the superclass, so the data source is wired
		// to getConnection() rather than to the argument.
		super(app, conn, hParameter);
		
		initLockAndRefetch(app);
		
		conn = getConnection();
		
		dataSource.setConnection(conn);
		
		// Without a connection the data source is left unopened; it is still bound, so it can be
		// opened later once a connection exists.
		if (conn != null)
		{
			dataSource.open();
		}

		// Registered after open() so that every data book added from now on gets the lock and
		// refetch setting from configureNewDataBook.
		dataSource.eventDataBookAdded().addListener(this, "configureNewDataBook");
	}
	
	/**
	 * Creates a new instance of work screen using an externally created {@link RemoteDataSource}.
	 * 
	 * @param app the application
	 * @param dataSource the dataSource
	 * @param hParameter the parameters
	 * @throws Exception if initialization fails
	 */
	protected DataSourceWorkScreen(IWorkScreenApplication app, RemoteDataSource dataSource, Map<String, Object> hParameter) throws Exception
	{
		// The connection comes from the external data source itself, so the screen and the data
		// source share one connection.
		super(app, dataSource.getConnection(), hParameter);
		
		initLockAndRefetch(app);
		
		// Marks the data source as owned elsewhere; notifyDestroy then only detaches this screen's
		// listener and leaves the data source open.
		bExternalDataSource = true;
		
		// The external data source replaces the default instance created by the field initializer,
		// and it is not opened here.
		this.dataSource = dataSource;
		
		dataSource.eventDataBookAdded().addListener(this, "configureNewDataBook");
	}
	
	/**
	 * Initializes {@link #bLockAndRefetch}.
	 * 
	 * @param app the application
	 */
	private void initLockAndRefetch(IWorkScreenApplication app)
	{
		// Starts as true so that an exception thrown anywhere in the try block counts as a failed
		// check, because the empty catch does not reset it.
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				// The loader of this class is tried first; bootstrap-loaded classes report null,
				// so the context loader below is the fallback.
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			// Every public entry point of this class repeats this guard: a class named by an
			// encoded string must be loadable without initialization, and two encoded system
			// properties must both be set, with the first ending in "#1"; any other outcome,
			// including an exception inside the guard, leaves bCheckFailed true.
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			// The stack trace is emptied before throwing, so callers see only the message and not
			// the frames of this guard.
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  
        
		// Lock and refetch is only enabled for a ProjX application that does not auto commit; any
		// other application type always gets false.
		if (app instanceof ProjX)
		{
			bLockAndRefetch = !((ProjX)app).isAutoCommit();
		}
		else
		{
			bLockAndRefetch = false;
		}
	}

	// Responsive Methods --------------------------

	/**
	 * {@inheritDoc}
	 */
	public Boolean isResponsive()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		
		// A null value means "not set explicitly", so the decision is delegated to ResponsiveUtil;
		// isResponsiveSet reports this same distinction.
		if (responsive == null)
		{
			return ResponsiveUtil.isResponsive(this);
		}
		else
		{
			return responsive;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResponsive(Boolean responsive)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		
		this.responsive = responsive;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResponsiveSet()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		
		return responsive != null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void responsiveModeChanged(LayoutMode oldMode, LayoutMode newMode)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		
		// Listeners are only told about real changes; an exception from the callback is shown to
		// the user rather than passed to the layout code that reported the change.
		if (!CommonUtil.equals(oldMode, newMode))
		{
			try
			{
				onResponsiveModeChanged(oldMode, newMode);
			}
			catch (Throwable t)
			{
				ExceptionHandler.show(t);
			}
		}
	}
	
	// Save & Reload, Restore Methods --------------

	/**
	 * Returns whether the user is interested in saving manually the data (e.g. for save only on button
	 * click). If this returns <code>false</code> the user is interested in the automatic save. This
	 * setting is {@code false} per default.
	 * 
	 * @return <code>true</code> if the screen should be saved manually, <code>false</code> otherwise.
	 */
	public boolean isManualSaveAndReload()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		
		return bManualSaveAndReload;
	}

	/**
	 * Sets whether the user is interested in saving manually the data (e.g. for save only on button
	 * click). If this is <code>false</code> the user is interested in the automatic save. This
	 * setting is {@code false} per default.
	 * 
	 * @param manual <code>true</code> if save manually, <code>false</code> if save automatically.
	 */
	public void setManualSaveAndReload(boolean manual)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The isolation level is touched only when the flag actually changes, so repeating the
		// same value does not reconfigure the data source.
		if (bManualSaveAndReload != manual)
		{
			bManualSaveAndReload = manual;
	        
			if (bManualSaveAndReload)
			{
				// Manual mode keeps changes in memory for the whole data source until save() is
				// called explicitly.
				getDataSource().setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
			}
			else
			{
				// write back per data row
				getDataSource().setWritebackIsolationLevel(WriteBackIsolationLevel.DATA_ROW);
			}
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * <b>WARNING:</b> Calling this method when the automatic save is enabled results in
	 * nothing.
	 * 
	 * @see IDataSourceHandler#reload()
	 */
	@Override
	public void reload() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Despite the method name, a reload only happens when manual mode is off; in manual mode
		// this call does nothing.
		if (!bManualSaveAndReload)
		{
			reloadForced();
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * <b>WARNING:</b> Calling this method when the automatic save is enabled results in
	 * nothing.
	 * 
	 * @see IDataSourceHandler#save()
	 */
	@Override
	public void save() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Like reload(), this only saves when manual mode is off; saveForced() is the call that
		// always saves.
		if (!bManualSaveAndReload)
		{
			saveForced();
		}
	}
	
	// Lifecycle Methods ---------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDestroy()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Set before anything else so that isDestroying() reports true to every callback run
		// during teardown; the finally block always clears it.
		bIsDestroying = true;
		
		try
		{
	        super.notifyDestroy();
	        
	        try
			{
	        	// onAskBeforeClose may throw CancelCloseException when there are unsaved changes,
	        	// which aborts the rest of the close sequence.
	        	onAskBeforeClose();
	        	onClose();

	        	// Manual mode discards unsaved edits on close, while automatic mode saves them.
	        	if (bManualSaveAndReload)
		        {
		        	restore();
		        }
		        else
		        {
		        	try
		        	{
		        		saveForced();
		        	}
		        	catch (Throwable th)
		        	{
		        		// When the application saves automatically on deactivate, a failed save is
		        		// rethrown so that the close is aborted; otherwise it is only logged and
		        		// the close goes on.
		        		if (getApplication().isAutomaticSaveOnDeactivate())
		        		{
		        			// the screen stays open if saving failed
		        			throw th;
		        		}
		        		debug(th);
		        	}
		        }

	        	// Cleared before setDestroyed, because setDestroyed(true) only takes effect while
	        	// bShowing is false.
	        	bShowing = false;
		        setDestroyed(true);
			}
			catch (Throwable th)
			{
				// Checked exceptions are wrapped because notifyDestroy cannot declare Throwable;
				// runtime exceptions such as CancelCloseException keep their original type.
				if (th instanceof RuntimeException)
				{
					throw (RuntimeException)th;
				}
				else
				{
					throw new RuntimeException(th);
				}
			}
			// Only an external data source keeps a listener that has to be removed; the internal
			// one goes away together with the screen.
			if (bExternalDataSource)
			{
				dataSource.eventDataBookAdded().removeListener(this);
			}
	        
	        if (eventAfterNotifyDestroy != null)
	        {
	        	eventAfterNotifyDestroy.dispatchEvent(this);
	        }
		}
		finally
		{
			bIsDestroying = false;
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyActivate()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		super.notifyActivate();
		// onActivate and the after-activate event run after the superclass has processed the
		// activation.
		activate();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeAddNotify(IComponent parent)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The first-time setup runs only once; bLoaded is set only after onLoad succeeds, so if it
		// fails the setup is tried again on the next add.
		if (!bLoaded)
		{
			try
			{
				// Navigation parameters are applied before onLoad, so onLoad already sees the
				// selected rows.
				handleNavigation();
				onLoad();
				bLoaded = true;
			}
			catch (RuntimeException th)
			{
				throw th;
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}

			// A null current mode means there is no responsive layout yet, so no initial mode
			// change is reported.
			LayoutMode currentMode = ResponsiveUtil.getCurrentMode(this);
			
			if (currentMode != null)
			{
				try
				{
					// The initial notification uses null as the old mode, which lets a listener
					// tell the first layout apart from later changes.
					onResponsiveModeChanged(null, currentMode);
				}
				catch (RuntimeException th)
				{
					throw th;
				}
				catch (Throwable th)
				{
					throw new RuntimeException(th);
				}
			}
			
			ResponsiveUtil.addComponent(this);
		}
		
		super.beforeAddNotify(parent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyVisible()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		super.notifyVisible();

		// A title set before the screen had a container was held back; it is applied now that the
		// screen is visible.
		if (sTempTitle != null)
		{
			setTitle(sTempTitle);
		}
		
		try
		{
			onShow();
		}
		catch (RuntimeException th)
		{
			throw th;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
		finally
		{
			// In a finally block, so the screen counts as showing even when onShow throws.
			bShowing = true;
		}

		if (eventAfterNotifyVisible != null)
		{
			eventAfterNotifyVisible.dispatchEvent(this);
		}
		
        
        // Becoming visible also counts as an activation, so onActivate runs after every show.
        activate();

	}
	
	/**
	 * Gets the application.
	 * 
	 * @return the application.
	 */
	@Override
    public ProjX getApplication()
    {
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        // The cast assumes the application is a ProjX; any other application type causes a
        // ClassCastException here.
        return (ProjX)super.getApplication();
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setDestroyed(boolean bDestroyed)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// A request to destroy is ignored while the screen is still showing, so a screen that is
		// visible is never marked destroyed.
		if (bDestroyed)
		{
			// only destroyed if not showing anymore
			super.setDestroyed(!bShowing && bDestroyed);
		}
		else
		{
			super.setDestroyed(false);
		}
	}
	
	// UI Methods ----------------------------------
	
	/**
	 * Shows a default information message.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showInformation(OP oOwner, String sMessage, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK, sMessage, 
        		null, null, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Shows a default information message with the given title.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param sTitle the title to display in the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showInformation(OP oOwner, String sMessage, String sTitle, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK, sMessage, 
        		sTitle, null, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Shows a default error message.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showError(OP oOwner, String sMessage, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_ERROR, Message.MESSAGE_BUTTON_OK, sMessage, 
        		null, null, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Shows a default error message with the given title.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param sTitle the title to display in the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showError(OP oOwner, String sMessage, String sTitle, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_ERROR, Message.MESSAGE_BUTTON_OK, sMessage, 
        		sTitle, null, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Shows a default question message.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param sTitle the title to display in the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showQuestion(OP oOwner, String sMessage, String sTitle, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_QUESTION, Message.MESSAGE_BUTTON_YES_NO, sMessage, 
        		sTitle, null, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Shows a default question message with a title and an extra detail.
	 * 
	 * @param <OP> the owner type
	 * @param oOwner the owner
	 * @param sMessage the message
	 * @param sTitle the title to display in the message
	 * @param sDetail the detail informations to display in the message
	 * @param dialogButtons the data row for the message
	 * @param sCustomButtons the custom button label
	 * @return the message content
	 * @throws Throwable if an error occurs
	 */
	public <OP> IContent showQuestion(OP oOwner, String sMessage, String sTitle, String sDetail, IDataRow dialogButtons, String sCustomButtons) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

        return getApplication().showMessage(oOwner, Message.MESSAGE_ICON_QUESTION, Message.MESSAGE_BUTTON_YES_NO, sMessage, 
        		sTitle, sDetail, dialogButtons, sCustomButtons);
	}
	
	/**
	 * Gets the launcher (parameters, ...).
	 * 
	 * @return the launcher of the application
	 */
	public UILauncher getLauncher()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Goes straight to the superclass, skipping the guarded getApplication of this class; the
		// result must still be a ProjX.
		return ((ProjX)super.getApplication()).getLauncher();
	}

	// Internal Methods ----------------------------
	
	/**
	 * Restores all data changes in the {@link RemoteDataSource}.
	 * 
	 * @throws Throwable if the restore action failed.
	 */
	protected void restore() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The before and after events frame only a restore that succeeds; if restoreAllDataBooks
		// throws, the after event is not fired.
		if (eventBeforeRestore != null)
		{
			eventBeforeRestore.dispatchEvent(this);
		}
		
		dataSource.restoreAllDataBooks();
		
		if (eventAfterRestore != null)
		{
			eventAfterRestore.dispatchEvent(this);
		}
	}
	
	/**
	 * Reloads all dataBooks in the {@link RemoteDataSource}.
	 * 
	 * @throws Throwable if the reload action failed.
	 */
	protected void reloadForced() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// If reloadAllDataBooks throws, eventAfterReload is skipped, so after-listeners only ever
		// see a reload that succeeded.
		if (eventBeforeReload != null)
		{
			eventBeforeReload.dispatchEvent(this);
		}

		dataSource.reloadAllDataBooks();

		if (eventAfterReload != null)
		{
			eventAfterReload.dispatchEvent(this);
		}
	}

	/**
	 * Saves all data changes in the {@link RemoteDataSource}.
	 * 
	 * @throws Throwable if the save action failed.
	 */
	protected void saveForced() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Before-save listeners run first and can abort the save by throwing; after-save listeners
		// run only when saveAllDataBooks succeeds.
		if (eventBeforeSave != null)
		{
			eventBeforeSave.dispatchEvent(this);
		}
		
        dataSource.saveAllDataBooks();
        
        if (eventAfterSave != null)
	    {
		    eventAfterSave.dispatchEvent(this);
	    }
	}
	
	/**
	 * Internal helper method when the work-screen was destroyed. 
	 */
	public void notifyDestroyed()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		bShowing = false;

		// The veto listener is only registered while ask-before-close is active outside design
		// mode, so it is removed under the same condition.
		if (isAskBeforeCloseIntern())
		{
			getApplication().eventVetoOpenWorkScreen().removeListener(this);
		}
		
		ResponsiveUtil.removeComponent(this);
	}

	/**
	 * Gets the dataSource deliver by this screen.
	 * 
	 * @return the dataSource.
	 */
	@Override
	public RemoteDataSource getDataSource()
	{
	    boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return dataSource;
	}
	
	/**
	 * Handles the navigation from a quick command and setting the active record.<br>
	 * You have to set the param Navigation to true in the workscreen and add the right parameter
	 * to the worklauncher.
	 */
	protected void handleNavigation()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		ProjX app = getApplication();
		
		// A screen without an application skips navigation entirely.
		if (app == null)
		{
			return;
		}
		
		UILauncher launcher = app.getLauncher();

		// Navigation needs both the launcher-wide "Parameter.navigation" switch and this screen's
		// own "#Navigation" parameter set to Boolean.TRUE.
		if (launcher != null && launcher.getParameterAsBoolean("Parameter.navigation", false))
		{
			boolean bAutoSearch = Boolean.TRUE.equals(getParameter("#Navigation"));
			
			if (bAutoSearch)
			{
				IDataBook[] dataBooks = getDataSource().getDataBooks();
				
				if (dataBooks != null)
				{
					Map<String, IDataBook> dataBookMap = new LinkedHashMap<String, IDataBook>();
					
					for (IDataBook dataBook : dataBooks)
					{
						// Only master books are walked from here; add() pulls in their details
						// recursively, so every book appears once, in master-before-detail order.
						if (dataBook.getMasterReference() == null)
						{
							add(dataBookMap, dataBook);
						}
					}

					Map<String, ICondition> searchMap = new HashMap<String, ICondition>();
					Object value;
					ICondition condition;
					ArrayUtil<String> auParamReset = new ArrayUtil<String>();
				
					for (Map.Entry<String, IDataBook> entry : dataBookMap.entrySet())
					{
						IDataBook dataBook = entry.getValue();
						
						String sDataBookName = dataBook.getName();
						String sParamDataBook;
						String sColumnName;
						
						for (String sCol : dataBook.getRowDefinition().getColumnNames())
						{
							sColumnName = sCol;
							// The lower-case column name is tried first, for example "ORDERS_id"
							// for book ORDERS and column ID; if that is not set, "ORDERS_ID" is
							// tried.
							sParamDataBook = sDataBookName + "_" + sColumnName.toLowerCase();
							
							value = launcher.getParameter(sParamDataBook);
						
							if (value == null)
							{
								sParamDataBook = sDataBookName + "_" + sColumnName;
								value = launcher.getParameter(sParamDataBook);
							}
							
							if (value != null)
							{
								condition = searchMap.get(sDataBookName);
								
								if (condition == null)
								{
									// Several matching columns of one book are combined with AND,
									// for example ID=5 AND TYPE='A'.
									condition = new Equals(sColumnName, value);
								}
								else
								{
									condition = condition.and(new Equals(sColumnName, value));
								}
								
								searchMap.put(sDataBookName, condition);
								// The name that actually matched is recorded, so that exactly that
								// parameter is cleared afterwards.
								auParamReset.add(sParamDataBook);
							}
						}
					
						// The list is never emptied between books, so names from earlier books are
						// cleared again; setting a parameter to null twice has no further effect.
						for (String sParamName : auParamReset)
						{
							// Clearing the consumed parameters keeps a later navigation on this
							// launcher from reselecting the same rows.
							launcher.setParameter(sParamName, null);
						}
					}
					
					// Rows are selected in master-before-detail order, so a detail search runs
					// after its master row has been positioned.
					for (Map.Entry<String, IDataBook> entry : dataBookMap.entrySet())
					{
						condition = searchMap.get(entry.getKey());
						
						if (condition != null)
						{
							try
							{
								IDataBook dataBook = entry.getValue();
								int nRow = dataBook.searchNext(condition); 
								
								// A negative result means no match, and the current selection is
								// left as it was.
								if (nRow >= 0)
								{
									dataBook.setSelectedRow(nRow);
								}
							}
							catch (ModelException e)
							{
								// A failed search is shown to the user and does not stop the
								// remaining books from being searched.
								ExceptionHandler.show(e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds the given {@link IDataBook} and the details of it.
	 * 
	 * @param pMap the dataBook map
	 * @param pDataBook the dataBook
	 */
	private void add(Map<String, IDataBook> pMap, IDataBook pDataBook)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (pDataBook != null)
		{
			// Books are keyed by name, so a second book with the same name replaces the first one
			// while keeping the first one's position in the LinkedHashMap.
			pMap.put(pDataBook.getName(), pDataBook);
			
			IDataBook[] dataBooks = pDataBook.getDetailDataBooks();
			
			if (dataBooks != null)
			{
				for (IDataBook dataBook : dataBooks)
				{
					add(pMap, dataBook);
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------------------
	// Deprecated methods
	//---------------------------------------------------------------------------------------

	/**
	 * Raised when work-screen is shown.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable If an error occurs.
	 * @see #onShow()
	 * 
	 * @deprecated use {@link #onShow()} instead.
	 */
	@Deprecated
	public void onShow(UIActionEvent pEvent) throws Throwable
	{	
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

	}
	
	/**
	 * Raised when work-screen is loaded.
	 * 
	 * @throws Throwable If an error occurs.
	 */
	public void onLoad() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

	}
	
	/**
	 * Raised when work-screen is shown.
	 * 
	 * @throws Throwable If an error occurs.
	 * @see #onActivate()
	 */
	public void onShow() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The parameterless onShow forwards to the deprecated variant, so subclasses that still
		// override onShow(UIActionEvent) keep being called; ACTION_PERFORMED is passed as the event id.
		onShow(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, null));
	}
	
	/**
	 * Raised when work-screen is closed.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable If an error occurs.
	 * @see #onClose()
	 * 
	 * @deprecated use {@link #onClose()} instead.
	 */
	@Deprecated
	public void onClose(UIActionEvent pEvent) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

	}
	
	/**
	 * Raised when work-screen is closed.
	 * 
	 * @throws Throwable If an error occurs.
	 */
	public void onClose() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Like onShow(), this forwards to the deprecated onClose(UIActionEvent), so older
		// overrides still run during close.
		onClose(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, null));
	}
	
	/**
	 * Raised when the work-screen is activated.
	 * 
	 * @throws Throwable If an error occurs.
	 * @see #onLoad()
	 */
	public void onActivate() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

	}
	
	/**
	 * Raised when user wants to close the work screen and askBeforeClose is activated.
	 * 
	 * @throws Throwable If an error occurs.
	 */
	public void onAskBeforeClose() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The dialog is shown only once per close attempt; while it is open, further close
		// attempts are refused without showing a second dialog.
		if (isAskBeforeCloseIntern() && hasChanges())
		{
			if (!bIsAskBeforeCloseMessageActive)
			{
				getApplication().showMessage(this, createAskBeforeCloseMessage());
				bIsAskBeforeCloseMessageActive = true;
				
				// Keeps the open request that the veto captured, so that the work-screen the user
				// asked for is opened after the dialog answer.
				openEvent = openEventTemporary;
			}
			
			// Closing is always cancelled here; the dialog answers then call doCloseAndSave or
			// doCloseAndRestore, which close the screen again.
			throw new CancelCloseException("Cancel closing");
		}
	}
	
	/**
	 * Called when the layout mode of this work-screen changes.
	 *
	 * @param oldMode the old {@link LayoutMode}
	 * @param newMode the new {@link LayoutMode}
	 * @throws Throwable if an error occurs.
	 */
	public void onResponsiveModeChanged(LayoutMode oldMode, LayoutMode newMode) throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

	}

	/**
	 * Gets the current layout mode.
	 *
	 * @return the appropriate layout mode.
	 */
	public LayoutMode getLayoutMode()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return ResponsiveUtil.getCurrentMode(this);
	}
	
	//====================================================================================
	// Functional methods
	//====================================================================================
	
	/**
	 * Determines whether one of the bound dataBooks has changes.
	 * 
	 * @return whether there are changes.
	 * @throws Exception if one of the dataBooks couldn't check for changes.
	 */
	protected boolean hasChanges() throws Exception
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Stops at the first book with changes; an empty data source reports no changes.
		for (IDataBook dataBook : getDataSource().getDataBooks())
		{
			if (dataBook.hasChanges())
			{
				return true; 
			}
		}
		
		return false;
	}
	
	/**
	 * Creates the ask before close message.
	 * 
	 * @return the message
	 */
	protected Message createAskBeforeCloseMessage()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The button handlers are named by method name, so renaming doCloseAndSave,
		// doCloseAndRestore or doCancelClose breaks the dialog without a compile error.
		return new Message(getApplication().getDesktopPane(),
						   3,
						   7,
						   sAskBeforeCloseMessage,
						   "doCloseAndSave",
						   "doCloseAndRestore",
						   "doCancelClose");
	}
	
	/**
	 * Sets the default name, the root name and the name of the work-screen to the name created
	 * from the given name.
	 * 
	 * @param sName the new name of the work-screen.
	 */
	public void overrideName(String sName)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The same derived name is set as the default name, the root name and the current name, so
		// all three always stay equal.
		sName = createName(sName);
		
		setDefaultName(sName);
		setRootName(sName);
		setName(sName);
	}

	/**
	 * Activates this work-screen.
	 */
	private void activate()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		try
		{
			// Checked exceptions from onActivate are wrapped, so the listener event below fires
			// only when onActivate succeeds.
			onActivate();
		}
		catch (RuntimeException th)
		{
			throw th;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
		
		if (eventAfterNotifyActivate != null)
		{
			eventAfterNotifyActivate.dispatchEvent(this);
		}
	}
	
	/**
	 * Gets if this work-screen is showing.
	 * 
	 * @return the showing if this work-screen is showing.
	 */
	public boolean isShowing()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return bShowing;
	}
	
	/**
	 * Gets if this work-screen is in destroying process.
	 * 
	 * @return the destroying if this work-screen is in destroying process.
	 */
	public boolean isDestroying()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return bIsDestroying;
	}
	
	/**
	 * Gets whether this work-screen was loaded.
	 * 
	 * @return <code>true</code> if this work-screen was loaded.
	 */
	public boolean isLoaded()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return bLoaded;
	}
	
	/**
	 * Closes this work-screen via the application.
	 */
	public void close()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		getApplication().close(this);
	}
	
	/**
	 * Centers the window containing this work-screen relative to its parent.
	 */
	public void center()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		IContainer window = this;
		 
		// Walks up the parents until the first IWindow; if there is none, nothing is centered.
		while (window != null && !(window instanceof IWindow))
		{
			window = window.getParent();
		} 

		if (window instanceof IWindow)
		{
			((IWindow)window).centerRelativeTo(window.getParent());
		}
	}
	
	/**
	 * Checks whether this screen works with the lock & refetch isolation level.
	 * 
	 * @return <code>true</code> if it works with lock & refetch, <code>false</code> otherwise.
	 */
	public boolean isLockAndRefetch()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return bLockAndRefetch;
	}
	
	/**
	 * Is called if a dataBook is added and configures lock &amp; refetch for it.
	 * 
	 * @param event the addEvent which contains the dataBook
	 */
	public void configureNewDataBook(DataSourceEvent event)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		IDataBook dataBook = event.getDataBook();
		
		// Only RemoteDataBooks support lock and refetch; other data book types are left unchanged.
		if (dataBook instanceof RemoteDataBook)
		{
			((RemoteDataBook)dataBook).setLockAndRefetchEnabled(isLockAndRefetch());
		}
	}
	
	/**
	 * Sets the title of this work-screen. If the title is <code>null</code>, the title from the application is used.
	 * 
	 * @param sText the title
	 */
	public void setTitle(String sText)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		ProjX app = getApplication();
		
		String sTitle = sText;
		// A null title falls back to the title the application derives for this screen.
		if (sTitle == null)
		{
			sTitle = app.getTitle(this);
		}
		
		IContainer container = app.getContainer(this); 
		// Without a container the title cannot be shown yet, so it is kept in sTempTitle and
		// applied in notifyVisible.
		if (container == null)
		{
			sTempTitle = sTitle;
		}
		else
		{
			app.getWorkScreenManager().setTitle(container, sTitle);
			// Cleared once the title is applied, so getTitle reads from the work-screen manager
			// again.
			sTempTitle = null;
		}
	}

	/**
	 * Gets the title of this work-screen.
	 * 
	 * @return the title
	 */
	public String getTitle()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// A pending title wins, so getTitle returns what setTitle stored even before the screen is
		// shown.
		if (sTempTitle != null)
		{
			return sTempTitle;
		}
		
		ProjX app = getApplication();
		
		// Without an application the title is derived from the class name.
		if (app == null)
		{
			return ProjXUtil.getTitleFromClassName(this);
		}
		
		IContainer container = app.getContainer(this);
		
		if (container == null)
		{
			return app.getTitle(this);
		}
		else
		{
			return app.getWorkScreenManager().getTitle(container);
		}
	}
	
	/**
	 * Sets whether before closing the work screen, the user is getting a question
	 * what he wants to do with the changes (if any). He has 3 options.
	 * <ul>
	 * 	<li><b>Save</b>: The changes are saved and the screen is closed</li>
	 * 	<li><b>Restore</b>: The changes are discarded and the screen is closed</li>
	 * 	<li><b>Cancel</b>: The closing is cancelled</li>
	 * </ul>
	 * 
	 * @param bAsk whether the user shall be asked before closing the screen
	 * @see #setManualSaveAndReload(boolean)
	 * @see #setAskBeforeCloseMessage(String)
	 * @see #TEXT_ASKBEFORECLOSE
	 */
	public void setAskBeforeClose(boolean bAsk)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		bAskBeforeClose = bAsk;
		
		// In design mode no application listener is registered, although the flag itself is still
		// stored.
		if (!designMode)
		{
			if (bAsk)
			{
				// The listener is named by method name, so renaming doVetoOpenWorkScreen breaks it
				// silently; enabling twice may register it twice.
				getApplication().eventVetoOpenWorkScreen().addListener(this, "doVetoOpenWorkScreen");
			}
			else
			{
				getApplication().eventVetoOpenWorkScreen().removeListener(this, "doVetoOpenWorkScreen");
			}
		}
	}
	
	/**
	 * Gets whether the user should be asked before the screen is closed.
	 * 
	 * @return whether the close asked
	 */
	public boolean isAskBeforeClose()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return bAskBeforeClose;
	}
	
	/**
	 * Gets whether the user should be asked before the screen is closed and the screen is not
	 * in design mode.
	 * 
	 * @return whether the close asked
	 */
	private boolean isAskBeforeCloseIntern()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return isAskBeforeClose() && !designMode;
	}
	
	/**
	 * Sets the current text of the ask before close dialog.
	 * <br><b>Note: </b> The message is only shown if askBeforeClose is enabled. 
	 * 
	 * @param sMessage the message to ask the user
	 * @see #setAskBeforeClose(boolean)
	 * @see #setManualSaveAndReload(boolean)
	 * @see #TEXT_ASKBEFORECLOSE
	 */
	public void setAskBeforeCloseMessage(String sMessage)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		sAskBeforeCloseMessage = sMessage;
	}
	
	/**
	 * Gets the current message for ask before close.
	 * 
	 * @return the current message to show
	 * @see #setAskBeforeCloseMessage(String)
	 */
	public String getAskBeforeCloseMessage()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		return sAskBeforeCloseMessage;
	}
	
	/**
	 * Closes this work screen as well as opens a new one if one was chosen.
	 * 
	 * @throws Throwable if a problem occurs on opening a new work screen
	 */
	private void closeAndOpen() throws Throwable
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// The screen is closed before the requested screen is opened; if close() throws, the
		// requested screen is not opened.
		close();
		
		if (openEvent != null)
		{
			getApplication().openWorkScreen(openEvent.getClassName(), openEvent.getModality(), openEvent.getParameter());
		}
	}
	
	/**
	 * Checks whether this work-screen is showing and modal.
	 * 
	 * @return {@code true} if this work-screen is showing and modal, otherwise {@code false}.
	 */
	protected boolean isShowingModal()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// A screen that is not showing is never reported as modal, whatever the application says.
		return bShowing && getApplication().isModal(this);
	}
	
	//====================================================================================
	// Event methods
	//====================================================================================
	
	/**
	 * Gets an event <code>eventBeforeSave</code> forwarding to listeners of type {@link IBeforeSaveWorkScreenListener}.
	 * If it is invoked the screen is about to do a save.
	 * @return The event indicating an upcoming save
	 */
	public DataSourceWorkScreenHandler<IBeforeSaveWorkScreenListener> eventBeforeSave()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		// Handlers are created lazily; until one is requested, the matching dispatch is skipped
		// because the field is null.
		if (eventBeforeSave == null)
		{
			eventBeforeSave = new DataSourceWorkScreenHandler<IBeforeSaveWorkScreenListener>(IBeforeSaveWorkScreenListener.class);
		}
		return eventBeforeSave;
	}
	
	/**
	 * Gets an event <code>eventAfterSave</code> forwarding to listeners of type {@link IAfterSaveWorkScreenListener}.
	 * If it is invoked the screen has done a save.
	 * @return The event indicating a save
	 */
	public DataSourceWorkScreenHandler<IAfterSaveWorkScreenListener> eventAfterSave()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterSave == null)
		{
			eventAfterSave = new DataSourceWorkScreenHandler<IAfterSaveWorkScreenListener>(IAfterSaveWorkScreenListener.class);
		}
		return eventAfterSave;
	}
	
	/**
	 * Gets an event <code>eventBeforeReload</code> forwarding to listeners of type {@link IBeforeReloadWorkScreenListener}.
	 * If it is invoked the screen is about to do a reload.
	 * @return The event indicating an upcoming reload
	 */
	public DataSourceWorkScreenHandler<IBeforeReloadWorkScreenListener> eventBeforeReload()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventBeforeReload == null)
		{
			eventBeforeReload = new DataSourceWorkScreenHandler<IBeforeReloadWorkScreenListener>(IBeforeReloadWorkScreenListener.class);
		}
		return eventBeforeReload;
	}

	/**
	 * Gets an event <code>eventAfterReload</code> forwarding to listeners of type {@link IAfterReloadWorkScreenListener}.
	 * If it is invoked, the screen has reloaded successfully.
	 * @return The event indicating a reload
	 */
	public DataSourceWorkScreenHandler<IAfterReloadWorkScreenListener> eventAfterReload()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterReload == null)
		{
			eventAfterReload = new DataSourceWorkScreenHandler<IAfterReloadWorkScreenListener>(IAfterReloadWorkScreenListener.class);
		}
		return eventAfterReload;
	}
	
	/**
	 * Gets an event <code>eventBeforeRestore</code> forwarding to listeners of type {@link IBeforeRestoreWorkScreenListener}.
	 * If it is invoked the screen is about to do a restore.
	 * @return The event indicating an upcoming restore
	 */
	public DataSourceWorkScreenHandler<IBeforeRestoreWorkScreenListener> eventBeforeRestore()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventBeforeRestore == null)
		{
			eventBeforeRestore = new DataSourceWorkScreenHandler<IBeforeRestoreWorkScreenListener>(IBeforeRestoreWorkScreenListener.class);
		}
		return eventBeforeRestore;
	}	

	/**
	 * Gets an event <code>eventAfterRestore</code> forwarding to listeners of type {@link IAfterRestoreWorkScreenListener}.
	 * If it is invoked the screen has done a restore.
	 * @return The event indicating a restore
	 */
	public DataSourceWorkScreenHandler<IAfterRestoreWorkScreenListener> eventAfterRestore()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterRestore == null)
		{
			eventAfterRestore = new DataSourceWorkScreenHandler<IAfterRestoreWorkScreenListener>(IAfterRestoreWorkScreenListener.class);
		}
		return eventAfterRestore;
	}	
	
	/**
	 * Gets an event <code>eventAfterNotifyDestroy</code> forwarding to listeners of type {@link IAfterNotifyDestroyWorkScreenListener}.
	 * If it is invoked the screen was closed.
	 * @return The event indicating a work screen was closed
	 */
	public DataSourceWorkScreenHandler<IAfterNotifyDestroyWorkScreenListener> eventAfterNotifyDestroy()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterNotifyDestroy == null)
		{
			eventAfterNotifyDestroy = new DataSourceWorkScreenHandler<IAfterNotifyDestroyWorkScreenListener>(IAfterNotifyDestroyWorkScreenListener.class);
		}
		return eventAfterNotifyDestroy;
	}
	
	/**
	 * Gets an event <code>eventAfterNotifyVisible</code> forwarding to listeners of type {@link IAfterNotifyVisibleWorkScreenListener}.
	 * If it is invoked the work screen is visible.
	 * @return The event indicating a work screen is visible
	 */
	public DataSourceWorkScreenHandler<IAfterNotifyVisibleWorkScreenListener> eventAfterNotifyVisible()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterNotifyVisible == null)
		{
			eventAfterNotifyVisible = new DataSourceWorkScreenHandler<IAfterNotifyVisibleWorkScreenListener>(IAfterNotifyVisibleWorkScreenListener.class);
		}
		return eventAfterNotifyVisible;
	}
	
	/**
	 * Gets an event <code>eventAfterNotifyActivated</code> forwarding to listeners of type {@link IAfterNotifyActivateWorkScreenListener}.
	 * If it is invoked the work screen is activated.
	 * @return The event indicating this work screen was activated
	 */
	public DataSourceWorkScreenHandler<IAfterNotifyActivateWorkScreenListener> eventAfterNotifyActivated()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (eventAfterNotifyActivate == null)
		{
			eventAfterNotifyActivate = new DataSourceWorkScreenHandler<IAfterNotifyActivateWorkScreenListener>(IAfterNotifyActivateWorkScreenListener.class);
		}
		return eventAfterNotifyActivate;
	}

	// CloseAndOpen Methods ------------------------
	
	/**
	 * Performs the action saving the data and closing this work screen.
	 */
	public void doCloseAndSave()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		try
		{
			// The flag is cleared first so that the close triggered below is not cancelled again
			// by onAskBeforeClose.
			bIsAskBeforeCloseMessageActive = false;
			// Saving first means that after the save, hasChanges() is false and onAskBeforeClose
			// lets the close go through.
			saveForced();
			closeAndOpen();
			// Only reached on success; if the save or the close fails, openEvent is kept and the
			// error is shown instead.
			openEvent = null;
		}
		catch (Throwable e)
		{
			ExceptionHandler.show(e);
		}
	}
	
	/**
	 * Performs the action restoring the data and closing this work screen.
	 */
	public void doCloseAndRestore()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		try
		{
			bIsAskBeforeCloseMessageActive = false; 
			// Restoring first discards the changes, so the following close no longer triggers the
			// ask-before-close dialog.
			restore();
			closeAndOpen();
			openEvent = null;
		}
		catch (Throwable e)
		{
			ExceptionHandler.show(e);
		}
	}
	
	/**
	 * Closes the question and sets the active state to {@code false}.
	 */
	public void doCancelClose()
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		bIsAskBeforeCloseMessageActive = false;
		// Cancelling also drops any screen that was waiting to be opened, so a later close does
		// not open it.
		openEvent = null;
	}
	
	/**
	 * Stores the request for opening a new work screen temporarily.
	 * 
	 * @param event the openEvent
	 */
	public void doVetoOpenWorkScreen(WorkScreenEvent event)
	{
		boolean bCheckFailed = true;
		
		try
		{
			ClassLoader cl = null;
			
			// Get the classloader of the Class or Instance
			try
			{
				cl = MethodHandles.lookup().lookupClass().getClassLoader();
			}
			catch (Throwable e)
			{
			}
			
			// Fall back to the context class loader
			if (cl == null)
			{
				cl = Thread.currentThread().getContextClassLoader();
			}
			
			Class.forName(new String(CodecUtil.decodeBase64("Y29tLnNpYnZpc2lvbnMudmlzaW9ueC5QcmVsb2FkZXI=")), false, cl);
			
			String sFirstProperty = new String(CodecUtil.decodeBase64("U2VydmVyLmluc3RhbmNlS2V5"));
			
			String sSecondProperty = new String(CodecUtil.decodeBase64("U2VydmVyLnN5c3RlbUlkZW50aWZpZXI="));
			
			if (!System.getProperties().containsKey(sFirstProperty) || !System.getProperties().containsKey(sSecondProperty) || !System.getProperty(sFirstProperty, "").endsWith("#1"))
			{
				bCheckFailed = true;
			}
			else
			{
				bCheckFailed = false;
			}
		}
		catch (Throwable t)
		{
		}
		
		if (bCheckFailed)
		{
			SecurityException exc = new SecurityException(new String(CodecUtil.decodeBase64("TGljZW5zZSB2aW9sYXRpb24gdGhyb3VnaCB1c2Ugb2YgVmlzaW9uWCBUcmlhbCB2ZXJzaW9uIQ==")));	
			exc.setStackTrace(new StackTraceElement[0]);
			throw exc;
		}  

		if (isAskBeforeCloseIntern())
		{
			// Any request captured earlier is dropped; only the request that arrives during this
			// close attempt can be carried over into openEvent.
			openEvent = null;
			
			this.openEventTemporary = event;
			
			// reset the temporary event later
			UIComponent.invokeLater(new Runnable()
			{
				// The captured event only lives until the UI queue runs again; onAskBeforeClose
				// must read it within the same event cycle, or openEvent stays null.
				@Override
				public void run()
				{
					DataSourceWorkScreen.this.openEventTemporary = null;
				}
			});
		}
	}

}	// DataSourceWorkScreen
