package com.obnodor.visionx;

import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.IWorkScreenManager;
import com.obnodor.apps.projx.InternalFrameWorkScreenManager;
import com.obnodor.apps.projx.Login;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.IMenuListener;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.remote.AbstractSerializedConnection;
import com.obnodor.rad.remote.NoCallBackListener;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.ICloseable;
import com.obnodor.util.Memory;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.Reflective;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.api.embed.IOptionButton;
import com.obnodor.visionx.api.embed.ISettingsButton;
import com.obnodor.visionx.auth.ApplicationAuthenticator;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.TransferableImage;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.loader.DirectClassLoader;
import com.obnodor.visionx.loader.ZipResourceArchive;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.MenuWorkScreen;
import com.obnodor.visionx.screens.MobileApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.ModulesWorkScreen;
import com.obnodor.visionx.screens.ReactUIApplicationSettingsWorkScreen;
import com.obnodor.visionx.screens.VaadinUIApplicationSettingsWorkScreen;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.CreateSpecificationWizard;
import com.obnodor.visionx.wizards.HelpGenerationWizard;
import com.obnodor.visionx.wizards.LivePreviewWizard;
import com.obnodor.visionx.wizards.NewWorkScreenWizard;
import com.obnodor.visionx.wizards.NextApplicationStepsWizard;
import com.obnodor.visionx.wizards.RESTServicesWizard;
import com.obnodor.visionx.wizards.ReportWizard;
import com.obnodor.visionx.wizards.SwitchUserWizard;
import com.obnodor.visionx.wizards.preview.PreviewMode;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TimeZone;
import java.util.UUID;

import javax.swing.JDesktopPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import jvx.rad.application.IApplication;
import jvx.rad.application.IConnectable;
import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.IWorkScreenApplication.Modality;
import jvx.rad.application.genui.IApplicationSetup;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.genui.component.AbstractUIActionComponent;
import jvx.rad.genui.component.AbstractUIButton;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UIPopupMenuButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UIToolBar;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.AbstractUIMenuItem;
import jvx.rad.genui.menu.UICheckBoxMenuItem;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.ClosedDataSourceException;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.remote.event.ICallBackListener;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.component.IComponentResizedListener;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;
import jvx.rad.ui.layout.IFormLayout.IAnchor;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.util.CallableHandler;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.IRunnable;
import jvx.rad.util.TranslationMap;
import jvx.rad.util.event.IExceptionListener;

/**
 * Embeds an ApplicationX application into another application.
 * 
 */
@SuppressWarnings("deprecation")
public final class EmbeddedApplication extends UIPanel implements IWorkScreenLoader, IMenuListener, ILauncher, 
																  IComponentResizedListener
{
	
	/** the book names to reload after modifying the applicationx application. */
	public static final String[] RELOAD_BOOKS = new String[]{"workScreens", "workScreenMembers", 
		"workScreenMemberProperties", "workScreenMemberEvents", "workScreenActions", "workScreenImports",    
		"lifeCycleObjects", "lifeCycleObjectActions", "lifeCycleObjectImports",    
		"serverObjects", "serverObjectProperties"};
	
	/** the object key for the wrapped launcher. */
	public static final String PARAM_WRAPPEDLAUNCHER  = "WRAPPEDLAUNCHER";
	
	/** the design image name. */
	public static final String IMAGE_DESIGN   = "/com/obnodor/visionx/images/options/design.png";
	
	/** the runtime image name. */
	public static final String IMAGE_RUNTIME  = "/com/obnodor/visionx/images/options/runtime.png";
	
	/** the counter for codebase requests. */
	private static int codebaseCounter = 0;
	
	/** the default parameters. */
	private static HashMap<String, String> defaultParameters = null; 
	
	/** the <code>destroyedHandler</code> instance. */
	private CallableHandler destroyedHandler = null;
	
	/** the <code>windowOpenedHandler</code> instance. */
	private WindowHandler<IWindowOpenedListener> windowOpenedHandler = null;
	
	/** the <code>windowClosingHandler</code> instance. */
	private WindowHandler<IWindowClosingListener> windowClosingHandler = null;
	
	/** the <code>windowClosedHandler</code> instance. */
	private WindowHandler<IWindowClosedListener> windowClosedHandler = null;

	/** the <code>windowActivatedHandler</code> instance. */
	private WindowHandler<IWindowActivatedListener> windowActivatedHandler = null;
	
	/** the <code>windowDeactivatedHandler</code> instance. */
	private WindowHandler<IWindowDeactivatedListener> windowDeactivatedHandler = null;

	/** the <code>windowIconifiedHandler</code> instance. */
	private WindowHandler<IWindowIconifiedListener> windowIconifiedHandler = null;
	
	/** the <code>windowDeiconifiedHandler</code> instance. */
	private WindowHandler<IWindowDeiconifiedListener> windowDeiconifiedHandler = null;
	
	/** the static callback listener for async calls. */
	private static ICallBackListener callBackListener = new NoCallBackListener();
	
	/** the global key event dispatcher. */
	private KeyEventDispatcher keyEventDispatcher;
	
	/** the helper for picking frames of the desktop. */
	private ComponentPicker desktopFrameHelper = null;
	
	/** the visionX designer. */
	UIDesigner designer = null;
	
	/** the visionX application. */
	AbstractVisionX visionX;
	
	/** the launcher of the visionX application. */
	UILauncher launcher;
	
	/** the embedded ui launcher. */
	private UILauncher appLauncher;
	
	/** the application classloader. */
	private ClassLoader applicationClassLoader;
	
	/** the default classloader. */
	private ClassLoader defaultClassLoader;
	
	/** the parameters of the embedded application. */
	private HashMap<String, String> parameters = null;
	
	/** the name of the embedded application. */
	private String applicationName;
	
	/** the class of the embedded application. */
	private String applicationClass;
	
	/** the resource path of the embedded application. */
	private String resourcePath;
	
	/** the applicationX application. */
	IApplication application;

	/** the menubar of the visionX application. */
	private IMenuBar savedMenuBar;
	
	/** the local menubar of the applicationX application. */
	IMenuBar menuBar = null;
	
	/** the options menu. */
	private UIPopupMenu optionsMenu;
	
	/** the apply menu item. */
	private UIMenuItem applyChangesItem;
	
	/** the modules menu item. */
	private UIMenuItem modulesItem;
	
	/** the eplug selection menuitem. */
	UICheckBoxMenuItem ePlugAutoSelectItem;
	
	/** the menuitem for enabling the mobile preview. */
	private UICheckBoxMenuItem mobilePreviewItem;
	
	/** the menuitem for opening the live preview. */
	private UIMenuItem livePreviewItem;
	
	/** the live preview menu item for HTML5 only */
	private UIMenuItem html5PreviewItem;
	
	/** the screenshot menu item. */
	private UIMenuItem screenshotItem;

	/** the automatic translation menu item. */
	private UICheckBoxMenuItem automaticTranslationItem;
	
	/** the toolbars of the visionX application. */
	private IToolBar[] savedToolBars;
	
	/** the content of the visionX application. */
	private IComponent savedContent;
	
	/** the second component of the right sidebar of the visionX application. */
	private IComponent savedSecondComponent;
	
	/** the designtime button. */
	UIToggleButton designButton;
	
	/** the newscreen button. */
	UIButton newScreenButton;
	
	/** the menu button. */
	UIButton menuButton;
	
	/** the report button. */
	private UIButton reportButton;
	
	/** the settings button. */
	UIButton settingsButton;
	
	/** the documents button. */
	private UIButton documentsButton;
	
	/** the switch user button. */
	UIButton switchUserButton;
	
	/** the back button toolbar. */
	private IToolBar backToolBar;
	
	/** the visionX logo toolbar. */
	private UIToolBar visionXToolBar;
	
	/** the title of the visionX application. */
	private String savedTitle;
	
	/** the local title. */
	private String title;
	
	/** the class name of the screen that is opened. With this the error dialog can show the error for the right screen and only for normal opened screens. */
	private String openingScreenClass = null;
    
	/** the icon of the visionX application. */
	private IImage savedIcon = null;
	
	/** the background of the visionX content. **/
	private IColor savedBackground = null;
	
    /** the iconimage of the application. */
    protected IImage iiCurrent = null;
    
    /** the option panel. */
    private UIContainer optionPanel = null;
    
    /** the list of option components. */
    private IComponent[] optionComponents;
	
    /** the plain font. */
    private UIFont plainFont = UIFont.getDefaultFont();

    /** the bold font (for designtime button). */
	private UIFont boldFont = plainFont.deriveFont(UIFont.BOLD);
	
	/** the user icon of the visionX user. **/
	private UIIcon userIcon;
	
	/** the saved translation. */
	TranslationMap savedTranslation = null;
	
	/** the language of embedded app. */
	private String language;

	/** the index of the saved toolbar. */
	private int savedToolBarArea;
	
	/** <code>true</code> if the embedded application is disposed, <code>false</code> otherwise. */
	private boolean disposed = false;
	
	/** <code>true</code> if the back button was pressed, <code>false</code> otherwise. */
	private boolean backRequested = false;
	
	/** <code>true</code> if the embedded application is in reconnect, <code>false</code> otherwise. */
	private boolean inReconnect = false;
	
	/** <code>true</code> if the embedded application has been started newly, <code>false</code> otherwise. */
	private boolean newApplication;
	
	/** <code>true</code> if the next steps wizard was not shown since application start, <code>false</code> otherwise. */
	private boolean nextStepsPending = true;
	
	/** <code>true</code> if the embedded application is bridged exception handling, <code>false</code> otherwise. */
	private boolean bridged = false;
	
	/** <code>true</code> if the ePlugAutoSelectItem should ignore the next selection. */
	boolean ePlugAutoSelectIgnoreNext = false;
	
	/** <code>true</code> if the toolbar was movable before overtaking the toolbar, <code>false</code> otherwise. */
	private boolean savedToolBarMovable;
	
	/** <code>true</code> if a logout is already in progress, <code>false</code> otherwise. */
	private boolean loggingOut;
	
    /** <code>true</code> if the login thread should be used, <code>false</code> otherwise. */
    private boolean useLoginThread = false;
	
    /** the list of resourceUtil DB storage states */
    private boolean[] dbStorageStates = null;
    
    /** <code>true</code> if the flat designer style is used (not with the Mac look and feel). */
    private boolean designFlat;
    
    /** <code>true</code> if a work screen is currently opened, <code>false</code> otherwise. */
    private boolean openingWorkScreen = false;
    
	/** <code>true</code> if automatic translation is used, <code>false</code> otherwise. */
    boolean automaticTranslation = true;
    
	/**
	 * Create an embedded application.
	 * 
	 * @param visionX the current VisionX object
	 * @param applicationName the application name
	 * @param applicationClass the application class
	 * @param path the resource path of the application (=file name)
	 * @param languageCode the app language code
	 * @throws Throwable if the creation of the application or the initialization fails
	 */
	public EmbeddedApplication(AbstractVisionX visionX, 
							   String applicationName, 
							   String applicationClass, 
							   String path, 
							   String languageCode) throws Throwable
	{
		super();
		
		designFlat = !SwingFactory.isMacLaF();
		
		this.visionX = visionX;
		this.launcher = visionX.getLauncher();
		
		keyEventDispatcher = new EmbeddedKeyDispatcher(this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
                
		this.visionX.getLauncher().eventWindowDeactivated().addListener(this, "doWindowDeactivated");
		
		this.applicationName = applicationName;
		this.applicationClass = applicationClass;
		this.resourcePath = path;
		this.language = languageCode;
		
		if (this.applicationClass == null)
		{
			throw new InvalidParameterException("Application name is unset");
		}		
	}
	
	/**
	 * Starts the desktop frame helper, if frames are shown and no wizard or VisionX screen is open.
	 * 
	 * @return <code>true</code> if the helper was started, <code>false</code> otherwise
	 */
	final boolean startDesktopHelper() 
	{
		// The helper only starts for a ProjX application with no wizard and no VisionX screen
		// open, and a running helper is not replaced.
		if ((desktopFrameHelper == null || desktopFrameHelper.isDisposed()) && application instanceof ProjX && visionX.getWizardManager().getCurrentWizardFrame() == null && visionX.getWorkScreens().length == 0) 
		{
			Object resource = ((ProjX)application).getDesktopPane().getResource();
			if (resource instanceof JDesktopPane && !designer.isDesignMode()) 
			{
				JDesktopPane pane = (JDesktopPane) resource;
				if (pane.getAllFrames().length > 0) 
				{
					desktopFrameHelper = new ComponentPicker(this, pane);
					return true;
				}
			}		    
		}
		return false;
	}

	/**
	 * Stops the desktop frame helper.
	 * 
	 * @return <code>true</code> if a helper was stopped, <code>false</code> otherwise
	 */
	final boolean stopDesktopHelper() 
	{
		if (desktopFrameHelper != null) 
		{
			desktopFrameHelper.dispose();
			desktopFrameHelper = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Start the application.
	 * 
	 * @param newApplication if <code>true</code> a new application is created, <code>false</code> if it's an existing application
	 * @throws Throwable if the application cannot be created
	 */
	public void start(boolean newApplication) throws Throwable 
	{
        useLoginThread = visionX.isUseLoginThread();
        
		this.newApplication = newApplication;
		
		automaticTranslation = true;
		
		savedMenuBar = launcher.getMenuBar();
		savedToolBarArea = launcher.getToolBarArea();
		savedToolBars = new IToolBar[launcher.getToolBarCount()];
        
		for (int i = 0; i < savedToolBars.length; i++) 
		{
			savedToolBars[i] = launcher.getToolBar(i);
		}
		
		savedTitle = launcher.getTitle();
		savedIcon = launcher.getIconImage();
		savedToolBarMovable = launcher.isToolBarMovable();
		
		launcher.setMenuBar(null);
		launcher.removeAllToolBars();
		
		visionX.getMenu().setVisible(false);		
		
		if (visionX.getContentPane().getComponentCount() > 0) 
		{
			savedContent = visionX.getContentPane().getComponent(0);
		
			if (savedContent instanceof FoldPanel) 
			{
				savedBackground = savedContent.getBackground();
				savedContent.setBackground(new UIColor(240, 240, 240));
				
				savedSecondComponent = ((FoldPanel)savedContent).getSecondComponent();
			}
		}
		
		visionX.getContentPane().removeAll();		
		
		defaultClassLoader = ResourceUtil.getDefaultClassLoader();
		
		try 
		{
			// remember DB storage for later restore
			dbStorageStates = (boolean[])visionX.getConnection().call("resourceAccess", "getDBStorageStates");
		} 
		catch (Throwable th) 
		{
			error(th);
		}
		
		loadDefaultParameters();
		
		appLauncher = new EmbeddedLauncher(this, this);
		appLauncher.putObject(PARAM_WRAPPEDLAUNCHER, launcher);
		appLauncher.setLayout(new UIBorderLayout());

		// The VisionX exception listener is removed unless the internal no-exception-handler flag
		// is set; this listener takes over from the new application.
		if (!launcher.getParameterAsBoolean("Intern.noExceptionHandler", false))
		{
			ExceptionHandler.removeExceptionListener(visionX);
		}
		
		initApplication(null);
		
		optionPanel = createOptionPanel();
		appLauncher.add(optionPanel, "East");
		
		if (savedContent instanceof FoldPanel) 
		{
			((FoldPanel)savedContent).setSecondComponent(this);
			visionX.getContentPane().add(savedContent, "Center");
		}
		else 
		{
			visionX.getContentPane().add(this, "Center");
		}
		
		appLauncher.setName(getName());

		// packs the application (embedded)
	    appLauncher.pack();
		
	    // show the application (embedded)
        appLauncher.setVisible(true);
		
        if (windowOpenedHandler != null)
        {
            windowOpenedHandler.dispatchEvent(new UIWindowEvent(this, 200, System.currentTimeMillis(), 0));
        }

        
        if (visionX.isUseLoginThread())
        {
        	// With the login thread the application becomes visible later on the UI thread.
        	invokeLater(application, "notifyVisible");
        }
        else
        {
        	application.notifyVisible();
        }
        
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCursor(ICursor cursor) 
	{
		launcher.setCursor(cursor);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getCursor() 
	{
		return launcher.getCursor();
	}

	/**
	 * {@inheritDoc}
	 */
    public void add(IComponent component, Object constraints, int index)
    {
        this.uiResource.add(component, constraints, index);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void remove(int index)
    {
        this.uiResource.remove(index);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void remove(IComponent component)
    {
        this.uiResource.remove(component);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void removeAll()
    {
        this.uiResource.removeAll();
    }
    
	/**
	 * {@inheritDoc}
	 */
	public void cancelPendingThreads() 
	{
		launcher.cancelPendingThreads();
	}

	/**
	 * {@inheritDoc}
	 */
	public void getFileHandle(IFileHandleReceiver receiver, String url) throws Throwable 
	{
		launcher.getFileHandle(receiver, url);
	}

    /**
	 * {@inheritDoc}
	 */
    public void showDocument(String url, IRectangle size, String config) throws Throwable
    {
        launcher.showDocument(url, size, config);
    }
	
	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle fileHandle, IRectangle size, String config) throws Throwable 
	{
		launcher.showFileHandle(fileHandle, size, config);
	}

	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle fileHandle) throws Throwable 
	{
		launcher.showFileHandle(fileHandle);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParameter(String name, String value) 
	{
		parameters.put(name, value);
        if ("Application.language".equals(name)) 
        {
        	language = value;
        }
	}

	/**
	 * {@inheritDoc}
	 */
	public String getParameter(String name) 
	{
		// During a reconnect the authenticator parameter is hidden, so the restarted application
		// does not run its own authenticator again.
		if (inReconnect && "Application.authenticator".equals(name))
		{
			return null;
		}
		
		
        String value = parameters.get(name);
        if (value != null) 
        {
            // Stored parameters encode line breaks as a literal backslash n or as br tags; both
            // become real newlines before substitution.
            value = value.replace("\\n", "\n").replace("<br>", "\n");
        }
        
        return LauncherUtil.replaceParameter(value, this);
	}

    /**
	 * {@inheritDoc}
	 */
    public void setRegistryKey(String key, String value)
    {
        this.launcher.setRegistryKey(applicationName + "." + key, value);
    }
    
	/**
	 * {@inheritDoc}
	 */
    public String getRegistryKey(String key)
    {
        return launcher.getRegistryKey(applicationName + "." + key);
    }
    
    /**
	 * {@inheritDoc}
	 */
	public String getEnvironmentName() 
	{
		return launcher.getEnvironmentName();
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
		return visionX.getLauncher().getLocale();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale locale) 
	{
		visionX.getLauncher().setLocale(locale);
	}

	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone() 
	{
		return visionX.getLauncher().getTimeZone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone timeZone) 
	{
		visionX.getLauncher().setTimeZone(timeZone);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveFileHandle(IFileHandle currentFileHandle, String newName) throws Throwable 
	{
		launcher.saveFileHandle(currentFileHandle, newName);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMenuBar(IMenuBar menu) 
	{
		launcher.setMenuBar(menu);
		this.menuBar = menu;				
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar() 
	{
		return this.menuBar;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar toolBar) 
	{
		launcher.addToolBar(toolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar toolBar, int index) 
	{
		launcher.addToolBar(toolBar, index);
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int index) 
	{
		return launcher.getToolBar(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarArea() 
	{
		return launcher.getToolBarArea();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount() 
	{
		return launcher.getToolBarCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar tb) 
	{
		return launcher.indexOfToolBar(tb);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars() 
	{
		launcher.removeAllToolBars();
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int index) 
	{
		launcher.removeToolBar(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar tb) 
	{
		launcher.removeToolBar(tb);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setToolBarArea(int area) 
	{
		launcher.setToolBarArea(area);
	}
    
	/**
	 * {@inheritDoc}
	 */
    public String getTitle()
    {
        return this.title;
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void setTitle(String newTitle)
    {
        launcher.setTitle(newTitle);
        
		this.title = newTitle;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage im) 
	{
		this.iiCurrent = im;
		launcher.setIconImage(im);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage() 
	{
		return iiCurrent;
	}

	/**
	 * {@inheritDoc}
	 */
	public void dispose() 
	{
		// The disposed flag is set first, so a second dispose or one triggered from
		// handleException does nothing.
		if (!disposed)
		{
			this.disposed = true;
			
			try
			{
				try 
				{
                    application.notifyDestroy();
				}
				catch (Throwable th) 
				{
					error(th);
				}
                
		        if (this.windowClosedHandler != null)
		        {
		            this.windowClosedHandler.dispatchEvent(new UIWindowEvent(this, 202, System.currentTimeMillis(), 0));
		        }
			}
			finally
			{
				try
				{
					// The launcher state is restored even when notifyDestroy fails; a runtime
					// failure in restoring is logged and rethrown after the finally steps that
					// follow.
					restoreState();
				}
				catch (RuntimeException th)
				{
					error(th);
					throw th;
				}
				
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);   
				visionX.getLauncher().eventWindowDeactivated().removeListener(this, "doWindowDeactivated");
				
				IFrameHandler frameHandler = SharedUtil.getFrameHandler();
				if (frameHandler != null) 
				{
                    frameHandler.configureMenu(visionX, visionX.getMenu());
				}
			}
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
	 * {@inheritDoc}
	 */
	public void pack() 
	{
		// The current size is pinned as preferred size so packing does not resize the VisionX
		// window; the pin is removed again afterwards.
		launcher.setPreferredSize(launcher.getSize());
		launcher.pack();
		launcher.setPreferredSize(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setState(int state) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState() 
	{
        return -1;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean resizable) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable() 
	{
        return true;
	}

	/**
	 * {@inheritDoc} Always returns <code>true</code>.
	 */
	public boolean isActive() 
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void centerRelativeTo(IComponent component) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocationRelativeTo(IComponent comp) 
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocationRelativeTo(IComponent comp, IPoint offset) 
	{		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void toBack() 
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void toFront() 
	{
	}
	
	/**
	 * {@inheritDoc} If an {@link AnonymousException} is found in the {@link Throwable}'s causes, it is handled by VisionX. 
	 * If the applicationX application uses the {@link ProjX} class, the error chooser is told which screen was opening.
	 */
	public void handleException(Throwable th) 
	{
		visionX.logoutOnLicenseViolation(th);
		
		Throwable thCurrent = th;
		
		// A closed data source ends the embedded session, so the application is disposed and
		// VisionX handles the exception itself.
		ClosedDataSourceException cdse = ExceptionUtil.getThrowable(thCurrent, ClosedDataSourceException.class);
		
		if (cdse != null)
		{
			try 
			{
				dispose();
			} 
			catch (Throwable ex) 
			{
				// ignore
			} 
			visionX.handleException(cdse);
			return;
		}
		
		try 
		{
			// The cause chain is walked up to its root; an anonymous exception anywhere in it is
			// handed to VisionX and stops further handling.
			do 
			{
				if (thCurrent instanceof AnonymousException) 
				{
					if (!isDisposed())
					{ 
                        if (!bridged)
                        {
    						if (visionX instanceof VisionX)
    						{
    							((VisionX)visionX).handleAnonymousException(thCurrent);
    						}
                        }
					}
					return;
				}
				thCurrent = thCurrent.getCause();
			} while (thCurrent != null);
            
    		if (application instanceof ProjX) 
    		{			
    			com.obnodor.rad.application.Error error = ((ProjX)application).getError();
    			if (error == null)
    			{
        			if (!isDisposed() && !bridged)
        			{
    					visionX.error(th);
            	    }
    				return;
    			}
    			
    			if (error instanceof ErrorChooser && openingScreenClass != null) 
    			{
    			    ((ErrorChooser)error).setOpenWorkScreen(openingScreenClass);
    			}
    		}
		} 
		finally 
		{
		    // The opening screen class is cleared on every exit path, so a later error is never
		    // tied to a screen that already opened.
		    openingScreenClass = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		if (windowOpenedHandler == null)
		{
			windowOpenedHandler = new WindowHandler<IWindowOpenedListener>(IWindowOpenedListener.class);
		}
		
		return windowOpenedHandler;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing() 
	{
		if (windowClosingHandler == null)
		{
			windowClosingHandler = new WindowHandler<IWindowClosingListener>(IWindowClosingListener.class);
		}
		
		return windowClosingHandler;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed() 
	{
		if (windowClosedHandler == null)
		{
			windowClosedHandler = new WindowHandler<IWindowClosedListener>(IWindowClosedListener.class);
		}
		
		return windowClosedHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified() 
	{
		if (windowIconifiedHandler == null)
		{
			windowIconifiedHandler = new WindowHandler<IWindowIconifiedListener>(IWindowIconifiedListener.class);
		}
		
		return windowIconifiedHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified() 
	{
		if (windowDeiconifiedHandler == null)
		{
			windowDeiconifiedHandler = new WindowHandler<IWindowDeiconifiedListener>(IWindowDeiconifiedListener.class);
		}
		
		return windowDeiconifiedHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated() 
	{
		if (windowActivatedHandler == null)
		{
			windowActivatedHandler = new WindowHandler<IWindowActivatedListener>(IWindowActivatedListener.class);
		}
		
		return windowActivatedHandler;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated() 
	{
		if (windowDeactivatedHandler == null)
		{
			windowDeactivatedHandler = new WindowHandler<IWindowDeactivatedListener>(IWindowDeactivatedListener.class);
		}
		
		return windowDeactivatedHandler;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
    public IWorkScreen loadWorkScreen(IApplication pApplication, String pClassName, AbstractConnection pConnection, Map<String, Object> properties) throws Throwable
	{
		return ((ProjX)application).loadWorkScreen(applicationClassLoader, pClassName, pApplication, pConnection, properties);		  
	}
	
    /**
	 * {@inheritDoc}
	 */
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
    {
        return applicationClassLoader;
    }
    
    /** 
     * {@inheritDoc} Add or remove max property
     */
    public void componentResized(UIComponentEvent pEvent) throws Throwable
    {
        IComponent cComp = pEvent.getSource();
        
        if (cComp instanceof UIInternalFrame)
        {
            // Leaving the maximized state brings back the icon and window marker, entering it
            // drops them, so the two object markers always switch together.
            if (((IInternalFrame)cComp).getState() != IWindow.MAXIMIZED_BOTH)
            {
                if (((UIComponent)cComp).getObject("#designtime#max") != null)
                {
                    ((UIInternalFrame)cComp).setIconImage((IImage)((UIInternalFrame)cComp).getObject("#designtime#icon"));
                    ((UIComponent)cComp).putObject("#designtime#window", "");
                    ((UIComponent)cComp).putObject("#designtime#max", null);
                }
            }
            else
            {
                if (((UIComponent)cComp).getObject("#designtime#window") != null)
                {
                    ((UIInternalFrame)cComp).setIconImage(null);
                    ((UIComponent)cComp).putObject("#designtime#window", null);
                    ((UIComponent)cComp).putObject("#designtime#max", "");
                }
            }
        }
    }
    
	/**
	 * {@inheritDoc}
	 */
	public void menuItemAdd(Menu pMenu, String pMenuItemPath) throws Throwable 
	{  
		SharedUtil.getFrameHandler().configureMenu(application, pMenu);
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuItemRemove(Menu pMenu, String pMenuItemPath) throws Throwable 
	{
		SharedUtil.getFrameHandler().configureMenu(application, pMenu);
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuItemEnabled(Menu pMenu, String pMenuItemPath, boolean pEnabled) throws Throwable 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuItemVisible(Menu pMenu, String pMenuItemPath, boolean pVisible) throws Throwable 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void menuStandardCreate(Menu pMenu) throws Throwable 
	{
		SharedUtil.getFrameHandler().configureMenu(application, pMenu);
	}
	
	/**
	 * Initialize the applicationX application.
	 * 
     * @param pOldConnection the old connection
	 * @throws Throwable if the initialization fails
	 */
	private void initApplication(AbstractConnection pOldConnection) throws Throwable 
	{
		openingScreenClass = null;
		
		if (visionX.isConnected())
		{
			try 
			{
				ResourceUtil.removeAllResourceArchives();
			
				AbstractConnection connection = visionX.getConnection();
				ClassLoader apploader = null;

				if (!(connection.getConnection() instanceof AbstractSerializedConnection))
				{				
					try
					{
						apploader = (ClassLoader)connection.call("resourceAccess", "getSharedClassLoader", new Object[] {this.applicationName});
					}			
					catch (Throwable th)
					{
                        debug(th);
					}
				}

				if (apploader == null)
				{
					apploader = SharedUtil.getExternalResourceLoader(); 
			
					if (apploader == null)
					{
						apploader = visionX.getClass().getClassLoader();
					}
				}
				
			    try 
			    {
					DirectClassLoader dcl = new DirectClassLoader(apploader, applicationName);
					// The build, metadata cache update and tunnel opening go in one batched server
					// call; if any of them throws, the catch below switches to the quick-load
					// archive plus a codebase URL class loader.
					connection.call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess"}, new String[] {"build", "updateMetaDataCache", "openTunnel"}, new Object[][] {new Object[] {applicationName, Boolean.TRUE}, new Object[] {applicationName}, new Object[] {applicationName}});
					dcl.setConnection(connection);
					applicationClassLoader = dcl;
			    } 
			    catch (Exception e) 
			    {
			    	info(e);
					if (!visionX.isConnected())
					{
						return;
					}
										
					// The counter makes every fallback codebase URL unique, for example "all_1"
					// and then "all_2", so a restart never reuses a loader bound to an older URL
					// path.
					codebaseCounter++;

					Object[] quickLoad = visionX.getConnection().call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess"}, new String[] {"getQuickLoadArchive", "updateMetaDataCache", "openTunnel"}, new Object[][] {new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}});
					if (quickLoad != null && quickLoad[0] != null)
					{
						ResourceUtil.addResourceArchive(new ZipResourceArchive((byte[])quickLoad[0]));
					}
			        
			        String codeBase = launcher.getParameter("Application.serverbase") + "/app/codebase/all_" + codebaseCounter + "/" + applicationName +"/";
					
					try 
			        {
				        applicationClassLoader = new URLClassLoader(new URL[] {new URL(codeBase)}, apploader);
			        } 
			        catch (SecurityException se) 
			        {				
						applicationClassLoader = URLClassLoader.newInstance(new URL[] {new URL(codeBase)}, apploader);						
			        }
				}
		        // Parameters must be read through the new application class loader, so this call
		        // has to follow the loader choice above.
		        boolean customLoginConfig = loadApplicationParameters(resourcePath);

		        // The default class loader is switched before the application is constructed, so
		        // resources it loads while starting resolve against the application code;
		        // restoreState puts the saved loader back.
		        ResourceUtil.setDefaultClassLoader(applicationClassLoader);
		        
				application = (IApplication) Reflective.construct(applicationClassLoader, applicationClass, new Object[] {appLauncher});
				
				if (application instanceof ProjX) 
				{
					// The designer's work screen loader is only installed when the application
					// class did not come from the application loader itself; otherwise ProjX loads
					// its own screens.
					if (application.getClass().getClassLoader() != applicationClassLoader)
					{
						((ProjX)application).setWorkScreenLoader(this);
					}
					
					configureProjX((ProjX)application, customLoginConfig);
					
					// A null or anonymous old connection means a first start, so the plain
					// application name is the title; after a restart the user name is appended.
					if (pOldConnection == null || pOldConnection.getUserName() == null)
					{				
						appLauncher.setTitle(application.getName());
					}
					else
					{
                       if (Boolean.parseBoolean((String)pOldConnection.getProperty("client.visionx.byvisionx")))
                       {
                    	   try
                    	   {
		                       appLauncher.setTitle(application.getName() + " [" + pOldConnection.getUserName() + " " + visionX.translate("- by VisionX") + "]");
                    	   }
                    	   catch (Exception e)
                    	   {
                    		   appLauncher.setTitle(application.getName() + " [? " + visionX.translate("- by VisionX") + "]");
                    	   }
                       }
                       else
                       {
                           appLauncher.setTitle(application.getName() + " [" + pOldConnection.getUserName() + "]");
                       }
	                   
                       // The composed title is parked in a temporary parameter; restartApplication
                       // clears it again after the application is visible.
                       appLauncher.setParameter("Application.title.temp", appLauncher.getTitle());
					}
				}
				else 
				{
					addBackButton(application);
                    appLauncher.setTitle(application.getName());
				}
				
				appLauncher.add(application, "Center");
				
				if (!launcher.getParameterAsBoolean("Intern.noExceptionHandler", false))
				{
					// Removing before adding keeps this listener registered only once across
					// restarts.
					ExceptionHandler.removeExceptionListener(this);
					ExceptionHandler.addExceptionListener(this);
				}
			} 
			catch (Throwable th) 
			{
				// Any failure during initialization puts the VisionX launcher back into its saved
				// state before the exception is rethrown to the caller.
				error(th);
				restoreState();
				
				throw th;
			}
		} 
	}
	
	/**
	 * Apply a new translation, coming from the launcher.
	 */
	void applyTranslation()
	{
		TranslationMap map = launcher.getTranslation();
		
		if (application instanceof ProjX)
		{
			UIDesktopPanel pane = ((ProjX)application).getDesktopPane();
			Object component;
			for (int i = 0, cmpCount = pane.getComponentCount(); i < cmpCount; i++)
			{
				component = pane.getComponent(i);
				
				if (component instanceof UIComponent && ((UIComponent)component).getTranslation() != null)
				{
					((UIComponent)component).setTranslation(map);
				}
			}
		}
		
		if (designer != null)
		{
			designer.setTranslation(map);
			
			if (optionPanel != null)
			{
				optionPanel.setTranslation(designer.getTranslation());
			}
		}
		else if (optionPanel != null)
		{
			optionPanel.setTranslation(map);
		}
	}
	
	/**
	 * Configure a {@link ProjX} object.
	 * 
	 * @param projX the ProjX
	 * @param customLoginConfig <code>true</code> if application parameters were found, <code>false</code> otherwise
	 */
	private void configureProjX(ProjX projX, boolean customLoginConfig) 
	{
		if (!visionX.isUseLoginThread()) 
		{
			((ProjX)application).setUseLoginThread(false);
		}
		
		projX.setAllowMetaDataCacheRoleChange(false);
		
		projX.eventBeforeOpenConnection().addListener(this, "doBeforeOpenConnection");
		projX.eventAfterOpenConnection().addListener(this, "doAfterOpenConnection");
		
		projX.eventBeforeOpenWorkScreen().addListener(this, "doBeforeOpenWorkScreen");
		projX.eventAfterOpenWorkScreen().addListener(this, "doAfterOpenWorkScreen");
		projX.eventAfterCloseWorkScreen().addListener(this, "doAfterCloseWorkScreen");
		
		projX.eventAfterLogin().addListener(this, "doAfterLogin");
		projX.eventAfterLogout().addListener(this, "doAfterLogout");
		projX.eventAutoLoginException().addListener(this, "doAutoLoginException");
		projX.eventAfterCommunicationException().addListener(this, "doAfterCommunicationException");
		
		if (SharedUtil.getFrameHandler() != null)
		{
			Menu menu = projX.getMenu();
			menu.eventStandardCreate().addListener(this);
			menu.eventAdd().addListener(this);
			menu.eventRemove().addListener(this);
		}		

		if (designer == null)
		{			
			designer = new UIDesigner();
			designer.setTranslation(launcher.getTranslation());
			designer.setWizardManager(visionX.getWizardManager());
			designer.eventActiveWorkScreenChanged().addListener(this, "doDesignerWorkScreenChanged");
		}
		
		projX.eventAfterSave().addListener(this, "doSave");
		
		projX.eventBeforeConfigureMenu().addListener(this, "doBeforeConfigureAppMenu");
		projX.eventAfterConfigureMenu().addListener(this, "doConfigureAppMenu");
        		
        projX.setLanguage(CommonUtil.nvl(language, visionX.getLanguage()));
        
		doConfigureAppMenu(projX, projX.getMenu());
	}
	
	/**
	 * Add the 'back' button.
	 * 
	 * @param application the applicationX application
	 */
	private void addBackButton(IApplication application) 
	{
	    UIButton backButton = new UIButton("Back");
	    backButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/back.png"));
	    backButton.setTranslation(launcher.getTranslation());
	    backButton.setMinimumSize(new UIDimension(47,47));
	    backButton.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
	    backButton.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
	    backButton.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
	    backButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
	    backButton.setFont(new UIFont("Arial", UIFont.BOLD, 11));
	    backButton.setImageTextGap(2);
	    backButton.setFocusable(false);
	    backButton.setBorderOnMouseEntered(true);

	    backButton.eventAction().addListener(this, "doBack");
	    
	    UIToolBar backToolBar = new UIToolBar();
	    backToolBar.add(backButton);
	    
	    // The toolbar can be moved only when the application has toolbars of its own.
	    launcher.setToolBarMovable(application.getLauncher().getToolBarCount() > 0);
        launcher.addToolBar(backToolBar, 0);
	}

	/**
	 * Load the default parameters which are stored in the system default properties file. 
	 * 
	 * @throws Exception if the default parameters cannot be read
	 */
	private static void loadDefaultParameters() throws Exception 
	{
		if (defaultParameters == null) 
		{
            // Defaults are read once per process and shared by all embedded applications; a
            // missing file leaves an empty map.
            defaultParameters = readParameterMap(null, "/com/obnodor/visionx/application_embedded.xml");
            if (defaultParameters == null)
            {
                defaultParameters = new HashMap<String, String>();
            }
		}
	}

	/**
	 * Load the parameters of the applicationX application.
	 * 
	 * @param applicationPath the application path (file/resource)
	 * @return <code>true</code> if the application parameters were found, <code>false</code> otherwise
	 * @throws Throwable if the parameters cannot be loaded
	 */
	private boolean loadApplicationParameters(String applicationPath) throws Throwable 
	{
		boolean bCustomLoginConfig = false;

		// Parameters start as a copy of the shared defaults, so values from the application file
		// never change the static map.
		parameters = new HashMap<String, String>(defaultParameters);
		
		HashMap<String, String> applicationParameters = null;
		applicationParameters = readParameterMap(applicationClassLoader, applicationPath);

		if (applicationParameters != null) 
		{
			parameters.putAll(applicationParameters);
			bCustomLoginConfig = true; 
		}
		else
		{
			parameters.put("Application.Login.application", applicationName);		
			parameters.put("Application.title", StringUtil.formatInitCap(applicationName));
		}
		
		String serverBase = launcher.getParameter("Application.serverbase");
		parameters.put("Launcher.codebase", launcher.getParameter("Launcher.codebase"));
		parameters.put("Launcher.documentBase", launcher.getParameter("Launcher.documentBase"));
		
		parameters.put("Application.serverbase", serverBase);
		parameters.put("Application.connectionClass", launcher.getParameter("Application.connectionClass"));
		parameters.put("Application.Menu.exit.visible", "true");
		parameters.put("Application.Help.url", serverBase + "/app/help/ui/" + applicationName);
				
		String appAuthenticator = parameters.get("Application.authenticator");
		
		if (appAuthenticator == null)
		{
			appAuthenticator = ApplicationAuthenticator.class.getName();
		}
		else
		{
			// The application authenticator always comes first; an existing one is appended after
			// a comma.
			appAuthenticator = ApplicationAuthenticator.class.getName() + "," + appAuthenticator;
		}
		
		parameters.put("Application.authenticator", appAuthenticator);

		if (launcher.getParameterAsBoolean("Intern.noDefaults", false))
		{
			parameters.put("Intern.noDefaults", "true");
		}
		
		if (launcher.getParameterAsBoolean("Intern.noExceptionHandler", false))
		{
			parameters.put("Intern.noExceptionHandler", "true");
		}
		
		if (VisionXUtil.isWhiteStyle()) 
		{
			parameters.put("Application.iconstyle", "material");
		}
		
		return bCustomLoginConfig;
	}
		
	/**
	 * Read the parameters from the application node of the parameter file.
	 * 
	 * @param classLoader the classloader
	 * @param path the parameter file path
	 * @return the parameters map or <code>null</code> if the file was not found
	 * @throws Exception if the parameter file could not be read
	 */
	private static HashMap<String, String> readParameterMap(ClassLoader classLoader, String path) throws Exception 
	{
		HashMap<String, String> propertyMap = null;
		
		if (path != null) 
		{
			// A null class loader reads from the default class path; a missing file returns null.
			InputStream in = ResourceUtil.getResourceAsStream(classLoader, path);			
			
			if (in != null)
			{
			    propertyMap = new HashMap<String, String>();
			
			    try 
			    { 
				    XmlNode rootNode = new XmlWorker().read(in);
	
				    for (XmlNode propNode : rootNode.getNode("/application").getNodes())
				    {
				        propertyMap.put(propNode.getName(), propNode.getValue());
				    }
			    } 
			    finally
			    {
			    	if (in != null)
			    	{
			    		try 
			    		{
			    			in.close();
			    		}
			    		catch (IOException ioEx)
			    		{
			    			// ignore
			    		}
			    	}
			    }
			}
		}
		
		return propertyMap;
	}
	
	/**
	 * Restore the default state of the launcher. Called after the applicationX application is disposed.
	 */
	private synchronized void restoreState() 
	{
        try 
        {
        	// restore DB storage
        	visionX.getConnection().call("resourceAccess", "setDBStorageStates", new Object[] {dbStorageStates});
        } 
        catch (Throwable th)
        {
            error(th);
        }
        
        if (visionX instanceof VisionX)
        {
            ((VisionX)visionX).resetOverlayControls();
        }
        
        openingScreenClass = null;
        
		if (application instanceof ProjX)
		{
			ProjX paramProjX = ((ProjX)application);
		
			paramProjX.setWorkScreenLoader(null);
			
			if (designer != null)
			{
				UIDesktopPanel desktop = paramProjX.getDesktopPane();
							
				try 
				{
					designer.setDesignMode(false);
				}
				catch (Throwable th) 
				{
                    error(th);
				}
				designer.removeDesignable(desktop);
				
				if (designer.getParent() != null)
				{
					designer.getParent().remove(designer);
				}
								
				designer.setWizardManager(null);
				designer = null;
			}
		}
		
		ResourceUtil.removeAllResourceArchives();
		ResourceUtil.setDefaultClassLoader(defaultClassLoader);
		
		if (!launcher.getParameterAsBoolean("Intern.noExceptionHandler", false))
		{
			ExceptionHandler.addExceptionListener(visionX);
			ExceptionHandler.removeExceptionListener(this);
		}
		
		launcher.setMenuBar(savedMenuBar);
		
		backToolBar = null;
		launcher.removeAllToolBars();
        launcher.setToolBarArea(savedToolBarArea);
		launcher.setToolBarMovable(savedToolBarMovable);
		
		// The saved toolbars are added back in their original order.
		for (int i = 0; i < savedToolBars.length; i++) 
		{
			launcher.addToolBar(savedToolBars[i]);
		}
		
		visionX.updateMenu(visionX.getMenu());
		
		launcher.setTitle(savedTitle);
		launcher.setIconImage(savedIcon);

		visionX.getContentPane().removeAll();
		
		if (savedContent instanceof FoldPanel) 
		{
			((FoldPanel)savedContent).setSecondComponent(savedSecondComponent);
			savedContent.setBackground(savedBackground);
		}
		
		visionX.getContentPane().add(savedContent);
		
		// Image and cell editor defaults are reset unless no-defaults mode is set, so settings
		// from the embedded application do not stay in VisionX.
		if (!Boolean.parseBoolean(launcher.getParameter("Intern.noDefaults")))
		{
			resetImageDefaults();
			UICellEditor.removeAllDefaultCellEditors();
			visionX.configureDefaults();
		}
		
    	if (application instanceof ProjX)
		{
    		ProjX paramProjX = ((ProjX)application);
    		removeListeners(paramProjX);
    		paramProjX.destroy();    		
		}
    	
    	if (application != null) 
		{
			appLauncher.remove(application);
		}
    	
		application = null;
		
        if (destroyedHandler != null)
        {
            destroyedHandler.dispatchEvent();
        }
	}
	
	/**
	 * Reset all images.
	 */
	private void resetImageDefaults() 
	{
		UIImage.clearImageMappings();
	
		for (String key : UIImage.getImageNames())
		{
		    // Images from VisionX itself, keys starting with a hash and color keys are kept; all
		    // others are reset for the next application.
		    if (!key.contains("/obnodor/visionx/") && !key.startsWith("#") && !key.startsWith("COLOR_"))
		    {
		        UIImage.clearImage(key);
		    }
		}		
		
		UIImage.setDefaults();
	}

	/**
	 * Creates the option panel in the VisionX launcher.
	 * 
	 * @return the option panel
	 */
	private UIContainer createOptionPanel() 
	{
		UIFormLayout formLayout = new UIFormLayout();
		formLayout.setMargins(35, 13, 10, 0);
		
		UIIcon bgIcon = new UIIcon();
		bgIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/background.png"));
		bgIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		bgIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		bgIcon.setPreferredSize(0, 0);
		
		userIcon = new UIIcon();
		userIcon.setImage(UIImage.getImage("/com/obnodor/visionx/images/options/appuser.png"));
		userIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		userIcon.setPreferredSize(0, 90);
				
		UIPanel panel = new UIPanel(formLayout);
		
        panel.setTranslation(launcher.getTranslation());
		
		UIFormLayout buttonLayout = new UIFormLayout();
		buttonLayout.setMargins(0, 0, 0, 10);
		buttonLayout.setNewlineCount(1);
		buttonLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		UIScrollPanel buttonPanel = new UIScrollPanel(buttonLayout);
		buttonPanel.setBackground(null);
				
        designButton = createOptionButton(new UIToggleButton(), "Design", IMAGE_DESIGN, "doSwitchDesignMode");
	    newScreenButton = createOptionButton(new UIButton(), "New Screen", "/com/obnodor/visionx/images/options/newscreen.png", "doNewScreen");        	    
	    menuButton = createOptionButton(new UIButton(), "Menu", "/com/obnodor/visionx/images/options/menu.png", "doMenu");
	    settingsButton = createOptionButton(new UIButton(), "Settings", "/com/obnodor/visionx/images/options/settings.png", "doSettings");
	    
		LicenseInfo licenseInfo = visionX.getLicenseInformation();
		
		if (!licenseInfo.hasFeature(ProductFeature.LimitNoReports))
		{
		    reportButton = createOptionButton(new UIButton(), "Reports", "/com/obnodor/visionx/images/options/report.png", "doReport");
		}
		
	    UIMenuItem mobileSettings = null;
	    UIMenuItem webSettings = null;
	    UIMenuItem webSettingsReact = null;
	    
        if (licenseInfo.hasFeature(ProductFeature.Mobile)) 
        {
        	mobileSettings = new UIMenuItem("Mobile");
        	mobileSettings.eventAction().addListener(this, "doMobileSettings");
    		mobileSettings.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/mobile_ipad.png"));	    
        }
        
        if (licenseInfo.hasFeature(ProductFeature.Html5))
        {
    		webSettings = new UIMenuItem("Web");
			webSettings.eventAction().addListener(this, "doVaadinUISettings");
			webSettings.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/web.png"));	    
			
    		webSettingsReact = new UIMenuItem("Web (next generation)");
    		webSettingsReact.eventAction().addListener(this, "doReactUISettings");
    		webSettingsReact.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/react.png"));
        }
	    
        List<ISettingsButton> lstSettings = new ArrayUtil<ISettingsButton>();
        
        try 
        {
        	for (ISettingsButton comp : ServiceLoader.load(ISettingsButton.class, applicationClassLoader))
			{
				try
				{
					comp.setApplication(visionX);
					
					lstSettings.add(comp);
					
					info("Settings Button '", comp.getClass(), "' installation successful (ServiceLoader)!");
				}
				catch (Throwable th)
				{
					info("Settings button '", comp.getClass(), "'", th);
				}
			}
        	
        	Collections.sort(lstSettings, new SettingsButtonComparator(this));
        }
    	catch (Throwable th)
		{
        	debug("Loading Settings Button with ServiceLoader failed!", th);
		}
       
        
        if (getFactory() instanceof SwingFactory && (mobileSettings != null || webSettings != null || webSettingsReact != null || !lstSettings.isEmpty()))
        {
        	UIMenuItem defaultItem = new UIMenuItem("Desktop");
        	defaultItem.eventAction().addListener(this, "doSettings");
        	defaultItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/options/settings.png"));
        	
            UIPopupMenu popupMenu = new UIPopupMenu();
            popupMenu.setTranslation(launcher.getTranslation());
            
        	popupMenu.add(defaultItem);

        	if (webSettings != null) 
        	{
        		popupMenu.add(webSettings);
        	}

        	if (webSettingsReact != null) 
        	{
        		popupMenu.add(webSettingsReact);
        	}
        	
        	if (mobileSettings != null)
        	{
        		popupMenu.add(mobileSettings);
        	}
        	
        	for (ISettingsButton sBut : lstSettings)
        	{
        		UIMenuItem item = new UIMenuItem(sBut.getText());
        		item.setTranslation(designer != null ? designer.getTranslation() : launcher.getTranslation());
        			
        		if (sBut.getImage() != null)
        		{
        			item.setImage(UIImage.getImage(sBut.getImage()));
        		}
        			
        		if (sBut.getActionListener() != null)
        		{
        			item.eventAction().addListener(sBut.getActionListener());
        		}
        			
        		popupMenu.add(item);
        	}
        	
        	((JVxButton)settingsButton.getResource()).setPopupMenu((JPopupMenu)popupMenu.getResource());
        	((JVxButton)settingsButton.getResource()).setDefaultItem((JMenuItem) defaultItem.getResource());

        	popupMenu.addNotify();
        }
        
	    documentsButton = createOptionButton(new UIButton(), "Documents", "/com/obnodor/visionx/images/options/documentation.png", null);
	    
	    if (getFactory() instanceof SwingFactory) 
	    {
	        UIMenuItem helpItem = new UIMenuItem("Create help");
	        helpItem.setImage(UIImage.getImage("IMAGE_HELPCREATE"));
	        helpItem.eventAction().addListener(this, "doCreateHelp");
	        
	        UIMenuItem specItem = new UIMenuItem("Specification");
	        specItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/options/specification.png"));
	        specItem.eventAction().addListener(this, "doSpecification");
	        
	        UIMenuItem restItem = new UIMenuItem("REST services");
	        restItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/options/restservices.png"));
	        restItem.eventAction().addListener(this, "doRESTServices");
	        
            UIPopupMenu popupMenu = new UIPopupMenu();
            popupMenu.setTranslation(launcher.getTranslation());
            
        	popupMenu.add(helpItem);
        	popupMenu.add(specItem);
        	
        	if (licenseInfo.hasFeature(ProductFeature.Development)) 
        	{
        		popupMenu.add(restItem);
        	}
        	
        	((JVxButton)documentsButton.getResource()).setPopupMenu((JPopupMenu)popupMenu.getResource());
        	((JVxButton)documentsButton.getResource()).setDefaultItem((JMenuItem)specItem.getResource());
        	
        	popupMenu.addNotify();
	    }
	    switchUserButton = createOptionButton(new UIButton(), "Switch User", "/com/obnodor/visionx/images/options/switchuser.png", "doSwitchUser");
		
		UIIcon iconLineLeft = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/options/line_left.png"));
		iconLineLeft.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		iconLineLeft.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		UIIcon iconLogo = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/options/top_visionx.png"));
		iconLogo.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
        iconLogo.setPreferredSize(0, 29);
		iconLogo.eventMouseClicked().addListener(this, "doQuickConfigureLogging");
		
		UIIcon iconSeparator = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/options/separator_line.png"));
		iconSeparator.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		UIIcon iconSeparator2 = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/options/separator_line.png"));
		iconSeparator2.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		
		panel.add(iconLineLeft, formLayout.getConstraints(formLayout.createAnchor(formLayout.getTopAnchor(), 13), formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), null));
		panel.add(iconLogo, formLayout.getConstraints(formLayout.getTopAnchor(), formLayout.getLeftAnchor(), null, formLayout.getRightAnchor()));
		panel.add(buttonPanel, formLayout.getConstraints(0, 0, -1, -1));
		panel.add(userIcon, formLayout.getConstraints(null, formLayout.getLeftAnchor(), formLayout.getBottomAnchor(), formLayout.getRightAnchor()));
		// Depending on the add order, the background icon goes at the end or the start so it is
		// painted behind the other components.
		panel.add(bgIcon, formLayout.getMaximizedConstraints(), VisionX.isWrongAddOrder() ? -1 : 0);
		
		int row = 1;
		IComponent separatorTarget = designButton;
		
		buttonPanel.add(designButton, buttonLayout.getConstraints(0, row, -1, row++));		
		
		List<UIComponent> lstComp = new ArrayUtil<UIComponent>();
		List<IOptionButton> lstOptionButtons = new ArrayUtil<IOptionButton>();
		
		try
		{
			// Option buttons come from the application class path; a button that fails to
			// initialize is logged and skipped.
			for (IOptionButton comp : ServiceLoader.load(IOptionButton.class, applicationClassLoader))
			{
				try
				{
					comp.setApplication(visionX);
					
					lstOptionButtons.add(comp);
					
					info("Option Button '", comp.getClass(), "' installation successful (ServiceLoader)!");
				}
				catch (Throwable th)
				{
					info("Option button '", comp.getClass(), "'", th);
				}
			}
			
			Collections.sort(lstOptionButtons, new OptionButtonComparator(this));
						
			if (lstOptionButtons.size() > 0)
			{
				buttonLayout.setVerticalGap(10);
			}
			
			Map<String, List<IOptionButton>> mpGroup =  new OrderedHashtable<String, List<IOptionButton>>();
			
			for (IOptionButton comp : lstOptionButtons)
			{
				String group = comp.getGroup();
				
				if (group == null)
				{
					// Buttons without a group get a random key, so each becomes its own
					// single-entry group and a plain button.
					group = UUID.randomUUID().toString();
				}
				
				List<IOptionButton> lstGroup = mpGroup.get(group);
				
				if (lstGroup == null)
				{
					lstGroup = new ArrayUtil<IOptionButton>();
					mpGroup.put(group, lstGroup);
				}
				
				lstGroup.add(comp);
			}
			
			for (String curGroup : mpGroup.keySet())
			{
				List<IOptionButton> lstButtons = mpGroup.get(curGroup);
				
				if (lstButtons.size() == 1)
				{
					IOptionButton comp = lstButtons.get(0);
					
                	UIButton compButton = createOptionButton(new UIButton(), comp.getText(), comp.getImage(), null);
                    
                    if (comp.getActionListener() != null)
                    {
                        compButton.eventAction().addListener(comp.getActionListener());
                    }
                    
                    buttonPanel.add(compButton, buttonLayout.getConstraints(0, row, -1, row++));
                    
                    lstComp.add(compButton);
                    
                    separatorTarget = compButton;
				}
				else
				{
	                UIPopupMenu popupMenu = new UIPopupMenu();
	                
	                UIPopupMenuButton uiButton = new UIPopupMenuButton(curGroup);
	                uiButton.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
	                uiButton.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
	                uiButton.setMinimumSize(50,50);
	                uiButton.setMargins(2, 4, 2, 4);
	                uiButton.setBackground(null);
	                uiButton.setFocusable(false);
	                uiButton.setPopupMenu(popupMenu);
	                
	                for (IOptionButton comp : mpGroup.get(curGroup))
	                {
	                	if (uiButton.getImage() == null)
	                	{
	                	   uiButton.setImage(UIImage.getImage(comp.getGroupImage()));	
	                	}
	                	
	                	UIMenuItem groupItm = new UIMenuItem(comp.getText());
	                	if (comp.getImage() != null)
	                	{
	                	   groupItm.setImage(UIImage.getImage(comp.getImage()));
	                	}
	                	
	                    if (comp.getActionListener() != null)
	                    {
	                        groupItm.eventAction().addListener(comp.getActionListener());
	                    }	                	
	        	            
	                	popupMenu.add(groupItm);
	                }
	                
	                buttonPanel.add(uiButton, buttonLayout.getConstraints(0, row, -1, row++));
	                
	                lstComp.add(uiButton);
	                
	                separatorTarget = uiButton;
				}
			}
		}
		catch (Throwable th)
		{
			debug("Loading Option Button with ServiceLoader failed!", th);
		}
		
		// The gap before the new screen button and before the documents button is larger,
		// separating the button blocks.
		buttonLayout.setVerticalGap(26);
		buttonPanel.add(newScreenButton, buttonLayout.getConstraints(0, row, -1, row++));
		buttonLayout.setVerticalGap(10);
		
		if (reportButton != null)
		{
		    buttonPanel.add(reportButton, buttonLayout.getConstraints(0, row, -1, row++));
		}
		buttonPanel.add(menuButton, buttonLayout.getConstraints(0, row, -1, row++));
		buttonPanel.add(settingsButton, buttonLayout.getConstraints(0, row, -1, row++));
		buttonLayout.setVerticalGap(26);
		buttonPanel.add(documentsButton, buttonLayout.getConstraints(0, row, -1, row++));
		buttonLayout.setVerticalGap(10);
		buttonPanel.add(switchUserButton, buttonLayout.getConstraints(0, -1, -1, -1));
		
		IAnchor left = buttonLayout.createAnchor(buttonLayout.getLeftMarginAnchor(), -3);
        IAnchor right = buttonLayout.createAnchor(buttonLayout.getRightMarginAnchor(), 0);
        
		buttonPanel.add(iconSeparator, buttonLayout.getConstraints(buttonLayout.createAnchor(buttonLayout.getConstraints(separatorTarget).getBottomAnchor(), 13), left, null, right));
		buttonPanel.add(iconSeparator2, buttonLayout.getConstraints(buttonLayout.createAnchor(buttonLayout.getConstraints(settingsButton).getBottomAnchor(), 12), left, null, right));

		ArrayUtil<IComponent> arutilOptionComp = new ArrayUtil<IComponent>();
		arutilOptionComp.add(designButton);
		arutilOptionComp.addAll(lstComp);
		arutilOptionComp.add(newScreenButton);
		
		if (reportButton != null)
		{
	        arutilOptionComp.add(reportButton);
		}
		
		arutilOptionComp.add(menuButton);
		arutilOptionComp.add(documentsButton);
		arutilOptionComp.add(switchUserButton);
		
		if (mobileSettings != null) 
		{
			arutilOptionComp.add(mobileSettings);
		}
		
		if (webSettings != null) 
		{
			arutilOptionComp.add(webSettings);
		}
		
		if (webSettingsReact != null) 
		{
			arutilOptionComp.add(webSettingsReact);
		}
		
		optionComponents = arutilOptionComp.toArray(new IComponent[arutilOptionComp.size()]);
		
		// Option components stay disabled until login; doAfterLogin enables them and doAfterLogout
		// disables them again.
		for (IComponent comp : optionComponents) 
		{
			comp.setEnabled(false);
		}
		
		if (!(application instanceof ProjX))
		{
			// settings are only available for ProjX applications
			settingsButton.setEnabled(false);
		}
		
		userIcon.setVisible(false);
		
		if (designer != null)
		{
			panel.setTranslation(designer.getTranslation());
		}
		
		return panel;
	}

	/**
	 * Updates the option panel. In particular the user icon is updated and optionally made invisible. 
	 */
	public void updateOptionPanel()
	{
		userIcon.setVisible(!isVisionXLogin());
	}
	
    /**
     * Create an option button.
     * 
     * @param <T> the button type
     * @param button the button
     * @param text the text
     * @param image the regular image
     * @param action the name of the action method or <code>null</code> for no action
     * @return the button
     */
	@SuppressWarnings("unchecked")
	private <T extends AbstractUIButton<?>> T createOptionButton(T button, String text, String image, String action) 
	{
		button.setText(text);
        button.setImage(UIImage.getImage(image));
        button.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
        button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
        button.setMinimumSize(50,50);
        button.setMargins(2, 4, 2, 4);
        button.setBackground(null);
        button.setFocusable(false);

        if (action != null) 
        {
		    button.eventAction().addListener(this, action);
        }
        
        return button;
	}
	
	/**
	 * Marks the applicationX frame as the designtime version.
	 * 
	 * @param frame the internal frame
	 */
	private void markDesigntimeFrame(IInternalFrame frame)
	{
		// The original icon is stored so componentResized can restore it once the frame is no
		// longer maximized.
		if (frame instanceof UIComponent)
		{
			((UIComponent)frame).putObject("#designtime#icon", frame.getIconImage());
			((UIComponent)frame).putObject("#designtime#max", "");
		}
				
		frame.setIconifiable(false);
		frame.setIconImage(null);
		
		// maximized
		frame.setState(IWindow.MAXIMIZED_BOTH);
		
		frame.eventComponentResized().addListener(this);
	}
	
	/**
	 * Restarts the applicationX application. Used to make changes visible.
	 * 
	 * @throws Throwable if the application cannot be started
	 */
	final void restartApplication() throws Throwable 
	{
		AbstractConnection conn = null;
		
		if (application instanceof ProjX) 
		{
			ProjX pXApp = ((ProjX)application);
			removeListeners(pXApp);
			
			conn = pXApp.getConnection();
			if (conn != null)
			{
				conn.removeConnectionListener(pXApp);
				pXApp.setConnection(null);
			}
			
			pXApp.setWorkScreenLoader(null);
		}
		
		appLauncher.remove(application);
		// Its tool bars go too: the application started again adds its menu's, back and VisionX tool bars, as at the start.
		appLauncher.removeAllToolBars();
		
		try 
		{
            application.notifyDestroy();
		}
		catch (Throwable th) 
		{
			error(th);
		}
		
		if (conn instanceof MasterConnection) 
		{
			List<SubConnection> lstSubCons = ((MasterConnection)conn).getSubConnections();
		
			if (lstSubCons != null)
			{
				for (SubConnection scon : lstSubCons)
				{
					try
					{
						scon.close();
					}
					catch (Throwable th)
					{
						// void
					}
				}
			}
		}
		
		if (application instanceof ProjX)
		{
    		ProjX paramProjX = ((ProjX)application);
    		paramProjX.destroy();    		
		}
		
		initApplication(conn);
		
		// Disabling translation needs the flag set to true, so it is set briefly and the saved map
		// is put back, keeping the user's choice across a restart.
		if (automaticTranslation == false) 
		{
			TranslationMap tempMap = savedTranslation;
			automaticTranslation = true;
			try
			{
				disableAutomaticTranslation();
			}
			finally
			{
				automaticTranslation = false;
				savedTranslation = tempMap;
			}
		}
		
		if (application != null) 
		{
			boolean bAppWelcomeScreenEnabled = false;
			if (application instanceof ProjX)
			{
				ProjX pXApp = ((ProjX)application);
				if (conn != null) 
				{
					conn.addConnectionListener(pXApp);
					pXApp.setConnection(conn);
				}

				bAppWelcomeScreenEnabled = pXApp.isOpenWelcomeScreenEnabled();
				// The welcome screen is held off during the restart and its setting restored
				// afterwards, so a reload does not open it again.
				pXApp.setOpenWelcomeScreenEnabled(false);
			}
			try 
			{
				appLauncher.pack();

                application.notifyVisible();
			}
			finally 
			{				
				if (application instanceof ProjX) 
				{
					((ProjX)application).setOpenWelcomeScreenEnabled(bAppWelcomeScreenEnabled);
                    appLauncher.setParameter("Application.title.temp", null);
				}
			}
		}
	}
	
	/**
	 * Closes the (given) work screens of the applicationX application, runs the given task and reopens 
	 * the work screens with their previous bounds.
	 * 
	 * @param rect the offset for the bounds of the reopened screens
	 * @param runnable the task to run while the screens are closed
	 * @param classNames the class names of the screens to keep, or <code>null</code> for all screens
	 * @throws Throwable if an existing work screen could not be reopened
	 */
	private void keepWorkScreens(UIRectangle rect, IRunnable runnable, String[] classNames) throws Throwable 
	{
		IApplication oldApplication = this.application;
		
		if (application instanceof ProjX) 
		{
			ProjX resource = (ProjX)application;
			IInternalFrame frame = null;
			int frameListIndex = -1;
			IWorkScreen[] workScreens = resource.getWorkScreens();
			// With a non-empty class name filter only that many slots are reserved; the loop below
			// fills them from the end, so slots of screens that are not open stay null and are
			// skipped on reopen.
			int copyCount = classNames != null && classNames.length > 0 ? classNames.length : workScreens.length;
			IRectangle[] bounds = new IRectangle[copyCount];
			IRectangle[] rtBounds = new IRectangle[copyCount];
			String[] workClasses = new String[copyCount];
			AbstractConnection[] connections = new AbstractConnection[copyCount];
			boolean[] minimizedHiddenKeep = new boolean[copyCount];
			boolean[] isRtMax = new boolean[copyCount];
			
			if (resource != null)
			{
				resource.setAutomaticSaveOnDeactivate(true);
				
			    for (int i = 0; i < workScreens.length; i++)
			    {
			        IInternalFrame paramFrm = (IInternalFrame)resource.getContainer(workScreens[i]);
			    
			        if (paramFrm.isActive())
			        {
			            frame = paramFrm;
			            frameListIndex = i;
			        }
			    }
			    
			    boolean isCloseScreenConnection = resource.isCloseScreenConnection();
				if (isCloseScreenConnection) 
				{
					// Screen connections are kept open while the screens close, so the same
					// connections can be passed back when the screens reopen; the flag is restored
					// afterwards.
					resource.setCloseScreenConnection(false);
				}
	
				// The loop runs backwards over the screens and fills the arrays from the last
				// slot, so the kept screens are reopened in their original order.
				for (int i = workScreens.length - 1, counter = bounds.length - 1; i >= 0; i--) 
				{
					IInternalFrame paramFrm = (IInternalFrame)resource.getContainer(workScreens[i]);

					String className = resource.getClassName(workScreens[i]);
					if (classNames != null && classNames.length != 0 && !ArrayUtil.contains(classNames, className))
					{
						// Skipping any screen resets the index of the active frame, because slot
						// positions no longer match screen positions once a screen is filtered
						// out.
						frameListIndex = -1;
						continue;
					}
					
					if (paramFrm instanceof UIComponent)
					{
						rtBounds[counter] = (IRectangle)((UIComponent)paramFrm).getObject("#runtime#bounds");
						isRtMax[counter] = Boolean.TRUE.equals(((UIComponent)paramFrm).getObject("#runtime#maximized"));
					}
					
					bounds[counter] = paramFrm.getBounds();
					workClasses[counter] = className;
					connections[counter] = ((RemoteWorkScreen)workScreens[i]).getConnection();
					// Maximized frames are reopened by state rather than by their stored bounds.
					minimizedHiddenKeep[counter] = paramFrm.getState() == IWindow.MAXIMIZED_BOTH;

					counter--;
	        		
					resource.close(workScreens[i], true);
				}
				
				if (isCloseScreenConnection)
				{
					resource.setCloseScreenConnection(true);
				}
	        }

			if (runnable != null)
			{
				runnable.run();
			}
	        			
			ProjX projX = null;
			
			if (this.application instanceof ProjX)
			{
				projX = (ProjX)this.application;
			}
								
			if (projX != null)
			{
			    IDimension dim = projX.getDesktopPane().getSize();
			    int maxWidth = dim.getWidth();
			    int maxHeight = dim.getHeight();
			    
				setMetaDataCacheOptionEnabled(projX.getConnection(), true);
				
				// Only an active frame at index 0 is kept as the reference; any other index drops
				// it, and the reopen loop then picks the new frame at that index.
				if (frameListIndex > 0)
				{
				    frame = null;
				}				
				else if (frame != null && (frame.isClosed() || frame.isDisposed()))
				{
				    frame = null;
				}
				
				IWorkScreenManager manager = projX.getWorkScreenManager();
				if (!(manager instanceof InternalFrameWorkScreenManager))
				{
					manager = null;
				}
				
				try
				{
					for (int i = 0; i < workClasses.length; i++) 
					{
						if (workClasses[i] != null) 
						{
							// Connections are only reopened when the application instance is
							// unchanged; after a restart the old connections belong to a destroyed
							// application.
							if (oldApplication == this.application && connections[i].isOpen()) 
							{
								connections[i].reopen();
							}
							
							setMetaDataCacheOptionEnabled(connections[i], true);
							if (manager != null)
							{
								((InternalFrameWorkScreenManager)manager).setDefaultFrameBounds(null);
							}
							
	        				IRectangle keepBounds = null;
	        				if (!minimizedHiddenKeep[i])
	        				{
		        				// The offset moves the frame back by the designer panel sizes;
		        				// clamping then keeps it inside the desktop. For example x 900,
		        				// width 300 on a 1000 wide desktop gives x 700.
		        				bounds[i].setX(bounds[i].getX() + (rect != null ? rect.getX() : 0));
		        				bounds[i].setY(bounds[i].getY() + (rect != null ? rect.getY() : 0));
		        	        	
		        				// check bounds
		        				if (bounds[i].getX() + bounds[i].getWidth() > maxWidth) 
		        				{
		        					bounds[i].setX(maxWidth - bounds[i].getWidth());
		        				}
		        				if (bounds[i].getX() < 0) 
		        				{
		        					bounds[i].setX(0);
		        				}
		        				if (bounds[i].getX() + bounds[i].getWidth() > maxWidth) 
		        				{
		        					bounds[i].setWidth(maxWidth);
		        				}
		        				if (bounds[i].getY() + bounds[i].getHeight() > maxHeight) 
		        				{
		        					bounds[i].setY(maxHeight - bounds[i].getHeight());
		        				}
		        				if (bounds[i].getY() < 0) 
		        				{
		        					bounds[i].setY(0);
		        				}
		        				if (bounds[i].getY() + bounds[i].getHeight() > maxHeight) 
		        				{
		        					bounds[i].setHeight(maxHeight);
		        				}
		        				
	        					keepBounds = bounds[i];
								
								// With an internal frame manager the bounds are given as defaults
								// before opening, so setBounds after opening is skipped.
								if (manager != null)
								{
									((InternalFrameWorkScreenManager)manager).setDefaultFrameBounds(keepBounds);
									keepBounds = null;
								}
	        				}
							
	                        this.openingWorkScreen = true;

							IWorkScreen workScreen;
	                        
	                        try
	                        {
	                            workScreen = projX.openWorkScreen(workClasses[i], Modality.NotModal, connections[i]);
	                        } 
	                        finally
	                        {
	                            this.openingWorkScreen = false;	                                
	                        }
	                        
							IInternalFrame paramFrm = (IInternalFrame)projX.getContainer(workScreen);
							
							if (paramFrm != null)
							{
								if (frame == null && i == frameListIndex)
								{
	        	                    frame = paramFrm;
								}
								
		        				if (!minimizedHiddenKeep[i])
		        				{
		        					if (keepBounds != null)
		        					{
		        						paramFrm.setBounds(keepBounds);
		        					}
		        				}
		        				else
		        				{
		        					if (isDesignFlat() && paramFrm instanceof UIComponent)
		        					{
		        						if (isRtMax[i])
		        						{
		        							paramFrm.setState(IWindow.MAXIMIZED_BOTH);
		        						}
		        						else if (rtBounds[i] != null)
		        						{
		        							paramFrm.setBounds(rtBounds[i]);
		        						}
		        					}
		        					else
		        					{
		        						paramFrm.setState(IWindow.MAXIMIZED_BOTH);
		        					}
		        				}
							}
						}						
					}					
					
					// Bringing the active frame to the front only matters when more than one
					// screen was reopened.
					if (frame != null && workClasses.length > 1)
					{
						frame.toFront();
					}
				}
				finally
				{
					if (manager != null)
					{
						((InternalFrameWorkScreenManager)manager).setDefaultFrameBounds(null);
					}
				}
			}			
		}        
	}
	
	/**
	 * Rearranges the work screens, moved by the given offset.
	 * 
	 * @param rect the offset of the work screens
	 * @throws Throwable if an existing work screen could not be reopened
	 */
	private void rearrangeWorkScreens(UIRectangle rect) throws Throwable
	{
		keepWorkScreens(rect, new ApplicationRunnable(this), null);
	}
	
	/**
	 * Runs the given task and keeps all open work screens.
	 * 
	 * @param runnable the task
	 * @throws Throwable if the task fails or a work screen could not be reopened
	 */
	public void runKeepScreens(IRunnable runnable) throws Throwable
	{
		keepWorkScreens(null, runnable, null);
	}
	
	/**
	 * Runs the given task and keeps the work screens with the given class names.
	 * 
	 * @param runnable the task
	 * @param classNames the class names of the screens to keep
	 * @throws Throwable if the task fails or a work screen could not be reopened
	 */
	public void runKeepScreens(IRunnable runnable, String[] classNames) throws Throwable
	{
		keepWorkScreens(null, runnable, classNames);
	}
	
	/**
	 * Returns the applicationX application class loader.
	 * 
	 * @return the applicationX application class loader
	 */
	public ClassLoader getApplicationClassLoader() 
	{
		return applicationClassLoader;
	}
	
    /**
     * Save or restore all existing work screens of the applicationX application.
     */
    public void saveOrRestoreAllWorkScreens() 
    {
        if (this.application instanceof IWorkScreenApplication) 
        {
            IWorkScreen[] screens = ((IWorkScreenApplication)this.application).getWorkScreens();
            
            for (int i = 0; i < screens.length; i++)
            {
                IWorkScreen paramScrn = screens[i];
                
                try
                {
                	paramScrn.save();
                }
                catch (Throwable th)
                {
                	try 
                	{
	                	if (paramScrn instanceof DataSourceWorkScreen) 
	                    {
	                        ((DataSourceWorkScreen)paramScrn).getDataSource().restoreAllDataBooks();
	                    }
	                	else
	                	{
	                		paramScrn.reload();
	                	}
                	}
                	catch (Throwable ignore)
                	{
                		// ignore
                	}
                }
            }
        }
    }
        
	/**
     * Enters or leaves the design mode. All open work screens are reopened.
     * 
     * @param designMode true, if design mode is entered
     * @throws Throwable if the action could not be done
     */
    public void setDesignModeVisible(boolean designMode) throws Throwable 
    {
    	// The mode is only switched when it differs, so reopening the screens never runs twice.
    	if (designer.isDesignMode() == designMode)
    	{
    		return;
    	}
    	
    	if (visionX instanceof VisionX)
    	{
    		((VisionX)visionX).resetOverlayControls();
    	}
    	
    	// Open screens are saved before they close; if saving fails the data is restored or
    	// reloaded.
    	saveOrRestoreAllWorkScreens();
    	updateDesignButton(designMode);
    	setVisionXAsReloadTarget(designMode);
    	
        IDimension dimension;
        ProjX projX = null;
        int compOffset = 0;
        int windowOffset = 0;
    	
        if (application instanceof ProjX)
        {
            projX = (ProjX)application;
                        
        	if (backToolBar != null)
        	{
        		if (designMode)
        		{
        			launcher.addToolBar(backToolBar, 1);
        		}
        		else
        		{
                	launcher.removeToolBar(backToolBar);
        		}
        	}
            IDimension dim = projX.getDesktopPane().getSize();
            
            designer.setDesignMode(designMode);
		
            // The stack panel width plus 10 and the hierarchy height plus 1 are the space the
            // designer takes from the desktop; frames are shifted by these amounts.
            compOffset = designer.getStackPanel().getSize().getWidth() + 10;
            windowOffset = designer.getHierarchyPanel().getSize().getHeight() + 1;
        
            dimension = projX.getDesktopPane().getSize();
		
            // An unchanged desktop width means the layout has not yet shrunk for the designer, so
            // the expected size is computed by subtracting the offsets and 2 more pixels of
            // height.
            if (dimension.getWidth() == dim.getWidth())
            {
                dimension = new UIDimension(dimension.getWidth() - compOffset, dimension.getHeight() - 2 - windowOffset);
            }
        }
        else
        {
            projX = null;
        	designer.setDesignMode(designMode);                    
            dimension = null;

            compOffset = designer.getStackPanel().getSize().getWidth() + 10;
            windowOffset = designer.getHierarchyPanel().getSize().getHeight() + 1;            
        }
    		
		if (designMode)
		{
			if (projX != null)
			{
			    try
			    {
			        projX.save();
			    }
			    catch (Throwable th)
			    {
			        // ignore
			    }
                
                if (!projX.isAutoCommit())
                {
                    projX.getLauncher().setParameter("Application.Menu.rollback.visible", "false");
                    reloadMenu();
                }
			    
			    int selectedIndex = -1;
				        
			    projX.setWorkScreenModality(Modality.NotModal);
			    
			    projX.setTabMode(false);
                
				projX.getWorkScreenManager().setEnabled(false);
                
                projX.getMenu().setItemEnabled("Window/Frame", false);
                projX.getMenu().setItemEnabled("Window/Tabbed", false);
				            
				projX.setAutomaticSaveOnDeactivate(false);
				IWorkScreen[] windowArray = projX.getWorkScreens();
				IRectangle[] bounds = new IRectangle[windowArray.length];
				String[] workClasses = new String[windowArray.length];
				AbstractConnection[] connections = new AbstractConnection[windowArray.length];
				boolean[] minimizedHiddenKeep = new boolean[windowArray.length];
				
				for (int i = 0; i < windowArray.length; i++)
				{
				    if (((IInternalFrame)projX.getContainer(windowArray[i])).isActive())
				    {
				        selectedIndex = i;
				    }
				}
				
				boolean isCloseScreenConnection = projX.isCloseScreenConnection();
				if (isCloseScreenConnection) 
				{
					projX.setCloseScreenConnection(false);
				}
				
				for (int i = 0; i < windowArray.length; i++)
				{
					IInternalFrame paramFrm = (IInternalFrame)projX.getContainer(windowArray[i]);
					bounds[i] = paramFrm.getBounds();
					workClasses[i] = projX.getClassName(windowArray[i]);
                    connections[i] = ((RemoteWorkScreen)windowArray[i]).getConnection();
					minimizedHiddenKeep[i] = paramFrm.getState() == IWindow.MAXIMIZED_BOTH;
					
                    if (windowArray[i] instanceof DataSourceWorkScreen 
                    		&& ((DataSourceWorkScreen)windowArray[i]).isManualSaveAndReload())
                    {
                        ((DataSourceWorkScreen)windowArray[i]).getDataSource().restoreAllDataBooks();
                    }
                    
					projX.close(windowArray[i], true);
				}
				
				if (isCloseScreenConnection)
				{
					projX.setCloseScreenConnection(true);
				}
				
				projX.doCloseAllContainers(new UIActionEvent(this, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, Boolean.TRUE.toString()));
				projX.doCloseAllMessages();
				
				// While in design mode the designer loads work screens, so screens reopened below
				// are created for design.
				projX.setWorkScreenLoader(designer);
				
				setMetaDataCacheOptionEnabled(projX.getConnection(), false);
				
				int maxWidth = dimension.getWidth();
				int maxHeight = dimension.getHeight();
				
				IInternalFrame frame = null;
				IWorkScreen workScreen;
				
				for (int i = 0; i < workClasses.length; i++)
				{
					setMetaDataCacheOptionEnabled(connections[i], false);
					
                    // Veto events are off while screens reopen, so listeners cannot block a screen
                    // that was already open; they are re-enabled in the finally block.
                    projX.eventVetoOpenWorkScreen().setDispatchEventsEnabled(false);

					this.openingWorkScreen = true;
					
					try
					{
						workScreen = projX.openWorkScreen(workClasses[i], Modality.NotModal, connections[i]);
					} 
					finally
					{
						this.openingWorkScreen = false;
						
                        projX.eventVetoOpenWorkScreen().setDispatchEventsEnabled(true);
					}
					
					IInternalFrame uiFrm = (IInternalFrame)projX.getContainer(workScreen);
					
					if (uiFrm != null)
					{
						if (i == selectedIndex)
						{
							frame = uiFrm;
						}
						
						int x = bounds[i].getX();
						int y = bounds[i].getY();
						
						// Frames left of the stack panel are pinned to x 0; others move left by
						// the offset. For example x 150 with offset 110 gives x 40.
						if (x < compOffset) 
						{
							if (designMode) 
							{
								x = 0;
							}
						}
						else 
						{
							x -= compOffset;
						}
						
						if (y < 0) 
						{
							if (designMode) 
							{
								y = 0;
							}
						}
						else if (y >= windowOffset)
						{
							y -= windowOffset;
						}
						
						int width = bounds[i].getWidth();
						int height = bounds[i].getHeight() ;
						
						// A frame that would overflow is first shifted left, then narrowed. For
						// example x 500, width 700, max 1000 gives x 300 and keeps width 700.
						if (x + width > maxWidth)
						{
							if (designMode)
							{
								x -= ((x + width) - maxWidth);
								if (x < 0)
								{
									x = 0;
								}
								
								if (x + width > maxWidth)
								{
									width = maxWidth - x;
								}
							}
						}
						if (y + height > maxHeight)
						{
							if (designMode)
							{
								y -= ((y + height) - maxHeight);
								if (y < 0)
								{
									y = 0;
								}
								if (y + height > maxHeight)
								{
									height = maxHeight - y;
								}
							}
						}
						
						uiFrm.setBounds(new UIRectangle(x, y, width, height));
	
						if (isDesignFlat())
						{
							if (uiFrm instanceof UIComponent)
							{
								((UIComponent)uiFrm).putObject("#runtime#bounds", bounds[i]);
								((UIComponent)uiFrm).putObject("#runtime#maximized", Boolean.valueOf(minimizedHiddenKeep[i]));
							}
							markDesigntimeFrame(uiFrm);
						}
						else if (minimizedHiddenKeep[i]) 
		        		{
							// maximizing has to be done after setting the bounds
		        			uiFrm.setState(IWindow.MAXIMIZED_BOTH);
		        		}	
					}					
				}
                
				if (frame != null)
				{
					frame.toFront();
				}
                
				showWaitCursor();
			}						
		}
		else
		{
			// Leaving design mode reopens every screen shifted back by the designer offsets, so
			// frames return to their runtime positions.
			rearrangeWorkScreens(new UIRectangle(compOffset, windowOffset, 0, 0));
			
			if (projX != null)
			{
				projX.setWorkScreenModality(null);
			}
		}
        
        if (mobilePreviewItem != null)
        {
        	mobilePreviewItem.setEnabled(designMode);
        }
        
        // clean up
        Memory.gc();
    }

    /**
     * Returns <code>true</code> if the design mode is visible, <code>false</code> otherwise.
     * 
     * @return <code>true</code> if the design mode is visible, <code>false</code> otherwise
     */
    public boolean isDesignModeVisible() 
    {
    	return designer != null && designer.isDesignMode();
    }
    
    /**
     * Update the design mode button.
     * 
     * @param selected <code>true</code> if the designer button is selected, <code>false</code> for normal mode button
     */
    private void updateDesignButton(boolean selected) 
    {
    	designButton.setSelected(selected);
    	if (selected) 
    	{
            designButton.setImage(UIImage.getImage(IMAGE_RUNTIME));
		    designButton.setFont(boldFont);
    		designButton.setText("Finish");
    		
    	}
    	else 
    	{
            designButton.setImage(UIImage.getImage(IMAGE_DESIGN));
		    designButton.setFont(plainFont);
    		designButton.setText("Design");

    	}
    }
    
	/**
	 * Temporarily shows or hides the design mode, if the design mode is active.  
	 * 
	 * @param designMode if <code>true</code> design mode is shown, if <code>false</code> design mode is hidden 
	 */
	public void setTemporaryDesignModeVisible(boolean designMode) 
	{
		if (designer != null && designer.isDesignMode()) 
		{
			designer.setTemporaryDesignMode(designMode);
		}		
	}
	
	/**
	 * Sets the bridged exception handling. If set to bridged exception handling 
	 * all exceptions are propagated to VisionX. Otherwise exception are directly handled by 
	 * the application specific exception handler.
	 * 
	 * @param bridged if <code>true</code> exception handling is bridged
	 */
	public void setBridgedExceptionHandling(boolean bridged) 
	{
		if (launcher.getParameterAsBoolean("Intern.noExceptionHandler", false))
		{
			return;
		}
		
		if (bridged)
		{
			if (application instanceof IExceptionListener && !this.bridged) 
			{
				this.bridged = true;
				// In bridged mode VisionX handles all exceptions in place of this listener and the
				// application's own listener; unbridging puts the application listener first at
				// index 0.
				ExceptionHandler.addExceptionListener(visionX);
				ExceptionHandler.removeExceptionListener(this);
				ExceptionHandler.removeExceptionListener((IExceptionListener)application);
			}
		}
		else 
		{
			if (application instanceof IExceptionListener && this.bridged) 
			{				
				this.bridged = false;
				ExceptionHandler.addExceptionListener((IExceptionListener)application, 0);
				ExceptionHandler.addExceptionListener(this);
				ExceptionHandler.removeExceptionListener(visionX);
			}
		}
	}
	
	/**
	 * Checks if exception handling is bridged.
	 * 
	 * @return the bridged exception handling
	 */
	public boolean isBridgedExceptionHandling() 
	{
		return this.bridged;
	}
	
	/**
	 * Sets the visibility of the right sidebar option panel.
	 * 
	 * @param visible <code>true</code> if the option panel should be visible, <code>false</code> otherwise
	 */
	public void setOptionPanelVisible(boolean visible) 
	{
		optionPanel.setVisible(visible);
	}
	
	/**
	 * Checks if the right sidebar option panel is visible.
	 * 
	 * @return <code>true</code> if the option panel is visible, <code>false</code> otherwise
	 */
	public boolean isOptionPanelVisible() 
	{
		return optionPanel.isVisible();
	}
	
	/**
	 * Starts a designer guide after the first screen, if the designer overview guide was not done yet.
	 */
	final void startDesignerGuide() 
	{
		if (!Guide.isDone("designerOverview") && visionX instanceof VisionX) 
		{
			new NextStepsGuide(this, (VisionX)visionX, "afterFirstScreen").start();
		}
	}
	
	/**
	 * Starts the guide for a new applicationX application.
	 */
	private void startNewApplicationGuide() 
	{
		if (visionX instanceof VisionX) 
		{
			new MoreOptionsGuide(this, (VisionX)visionX, "afterNewApplication").start();
		}
	}
	
	/**
	 * Starts a configure applicationX application guide if the guide was not done yet and no wizard is running.
	 * Otherwise the guide for the second application start is started.
	 */
	private void startConfigureGuide() 
	{
		if (!isNew() && visionX.getWizardManager().getCurrentWizardFrame() == null && visionX instanceof VisionX) 
		{
			if (!Guide.isDone("configureApplication")) 
			{
				new GettingStartedGuide(this, (VisionX)visionX, "configureApplication").start();
			}
			else 
			{
				new MenuHelpGuide(this, (VisionX)visionX, "secondApplicationStart").start();
			}
		}
	}
	
	/**
	 * Shows the designer overview guide for the specified screen.
	 * 
	 * @param workScreen the active screen
	 */
	void showDesignerOverview(IWorkScreen workScreen) 
	{
		if (isDesignModeVisible())
		{
			getDesigner().showOverviewGuide(workScreen);
		}
	}
    
    /**
     * Gets the handler which is called after shutdown work is done.
     * 
     * @return the handler
     */
    public CallableHandler eventDestroyed()
    {
        if (destroyedHandler == null)
        {
            destroyedHandler = new CallableHandler();
        }
        
        return destroyedHandler;
    }
    
    /**
     * Rebuilds all resources of the application.
     * 
     * @throws Throwable if the resources could not be rebuilt
     */
    public void updateResources() throws Throwable 
    {
        visionX.getConnection().call("resourceAccess", "build", new Object[] {applicationName, Boolean.TRUE});    	
    }
	
    /**
     * Returns the designer instance.
     * 
     * @return the designer instance
     */
    public UIDesigner getDesigner() 
    {
		return designer;
	}
    
    /**
     * Hides the change password option, if auth is delegated to VisionX.
     * 
     * @param pProjX the underlying ProjX instance
     */
    private void hideChangePasswordItem(ProjX pProjX) 
    {
        try
        {
        	if (pProjX.isConnected() && Boolean.parseBoolean((String)pProjX.getConnection().getProperty("client.visionx.applogin"))) 
        	{
        		pProjX.getMenu().setItemVisible("File/ChangePwd", false);
        	}
        }
        catch (Throwable th)
        {
			// ignore
        }	
    }

    /**
     * Adds the PG admin menu item, if the security data source is a PostgreSQL database.
     * 
     * @param pProjX the underlying ProjX instance
     */
    private void addPGAdminItem(ProjX pProjX)
    {
		if (PgAdminConfigurator.isPgAdminInstalled()) 
		{
            try 
            {
	            if (pProjX.getMenu().get("Edit/PGAdmin") == null) 
		        { 
		            IDataBook dataSourceDb = visionX.getWizardManager().getDataBook("dataSources");
		            int securityRow = dataSourceDb.searchNext(new Equals("SECURITYMANAGER", "Y"));
		            if (securityRow >= 0) 
		            {
		                dataSourceDb.setSelectedRow(securityRow);
		                if (dataSourceDb.getValueAsString("URL").startsWith("jdbc:postgresql:")) 
		                {			
	                        pProjX.getMenu().addItem("Edit/PGAdmin", "doPGAdmin", null, this, "Edit/", null, null, "PG Admin", "/com/obnodor/visionx/images/16x16/pgadmin.png", true, null, null, null, null, false);
						}
		            }
			    }
            } 
            catch (Exception e) 
            {
            	debug(e);
			}
		}
    }
    
	/**
	 * Add the VisionX toolbar.
	 *  
     * @param pProjX the underlying ProjX instance
	 */
	private void addVisionXToolBar(ProjX pProjX) 
	{
        Menu menu = pProjX.getMenu();
        IToolBarPanel toolBarPanel = menu.getToolBarPanel();
        
        int toolBarItemCount = 0;
        
        for (int i = 0, toolBarCount = toolBarPanel.getToolBarCount(); i < toolBarCount; i++) 
        {
            IToolBar toolBar = toolBarPanel.getToolBar(i);
            // A toolbar already named VisionX means it was added before; it is not added twice.
            if ("VisionX".equals(toolBar.getName())) 
            {
            	return;
            }
            
            for (int j = 0, compCount = toolBar.getComponentCount(); j < compCount; j++)
            {
            	if (toolBar.getComponent(j).isVisible())
            	{
            		toolBarItemCount++;
            	}
            }
        }
		
    	UIButton visionXButton = menu.createToolBarButton(null, null, null, UIImage.getImage("/com/obnodor/visionx/images/visionx_snapin.png"));
		visionXButton.setMargins(3, 4, 2, 8);
		
        LicenseInfo paramInfo = visionX.getLicenseInformation();
        
        UIButton previewButton = null;
        if (paramInfo.hasFeature(ProductFeature.Html5))
        {
        	if (HeadlessUtil.getEmbeddedServerURL() != null)
        	{
        		previewButton = menu.createToolBarButton(null, null, "PREVIEW", UIImage.getImage(LivePreviewWizard.getBrowserIconPath().replace(".png", "_24.png")));
        		previewButton.eventAction().addListener(this, "doLivePreviewHtml5");
        		previewButton.setMargins(3, 4, 2, 3);
        	}
        }
		
		if (getFactory() instanceof SwingFactory) 
		{
			if (optionsMenu == null) 
			{
				applyChangesItem = new UIMenuItem("Apply external changes");
				applyChangesItem.setAccelerator(Key.getKey('A', UIEvent.SHIFT_MASK | UIEvent.CTRL_MASK));
				applyChangesItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/restart.png"));
				applyChangesItem.eventAction().addListener(this, "doApplyExternalChanges");

				modulesItem = new UIMenuItem("Modules");
				modulesItem.setAccelerator(Key.getKey('M', UIEvent.SHIFT_MASK | UIEvent.CTRL_MASK));
				modulesItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/modules.png"));
				modulesItem.eventAction().addListener(this, "doModules");

				livePreviewItem = new UIMenuItem("Live Preview");
				livePreviewItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/livepreview.png"));
				livePreviewItem.eventAction().addListener(this, "doLivePreview");
				
				optionsMenu = new UIPopupMenu();
				optionsMenu.setTranslation(launcher.getTranslation());
				
				optionsMenu.add(applyChangesItem);
				optionsMenu.add(modulesItem);
				
				screenshotItem = new UIMenuItem();
				screenshotItem.setText("Picture of current screen (to clipboard)");
				screenshotItem.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/camera.png"));
				screenshotItem.eventAction().addListener(this, "doScreenshot");
				
				automaticTranslationItem = new UICheckBoxMenuItem();
				automaticTranslationItem.setSelected(true);
				automaticTranslationItem.setText("Automatic translation");
				automaticTranslationItem.eventAction().addListener(this, "doToggleAutomaticTranslation");
				
				optionsMenu.add(screenshotItem);
				optionsMenu.add(automaticTranslationItem);
				
				optionsMenu.addSeparator();
				optionsMenu.add(livePreviewItem);
				if (paramInfo.hasFeature(ProductFeature.Html5))
				{
					html5PreviewItem = new UIMenuItem("HTML5 Preview");
					html5PreviewItem.setImage(UIImage.getImage(LivePreviewWizard.getBrowserIconPath().replace(".png", "_24.png")));
					html5PreviewItem.eventAction().addListener(this, "doLivePreviewHtml5");
				}
				if (paramInfo.hasFeature(ProductFeature.Development) && paramInfo.hasFeature(ProductFeature.EPlug)) 
				{
					ePlugAutoSelectItem = new UICheckBoxMenuItem();
					ePlugAutoSelectItem.eventAction().addListener(this, "doToggleEPlugAutoSelect");
					ePlugAutoSelectItem.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/eclipse_small.png"));
					ePlugAutoSelectItem.setText("Automatically show sourcecode");
					
					optionsMenu.addSeparator();
					optionsMenu.add(ePlugAutoSelectItem);
				}
				if (paramInfo.hasFeature(ProductFeature.Mobile)) 
				{
					mobilePreviewItem = new UICheckBoxMenuItem();
					mobilePreviewItem.setText("Always use active screen for mobile preview");
					mobilePreviewItem.eventAction().addListener(this, "doToggleMobileAutoPreview");
					mobilePreviewItem.setSelected(true);
					mobilePreviewItem.setEnabled(false);
					
					optionsMenu.addSeparator();
					optionsMenu.add(mobilePreviewItem);
				}
				
				optionsMenu.addNotify();
			}
			
			((JVxButton)visionXButton.getResource()).setPopupMenu((JPopupMenu)optionsMenu.getResource());
		}
		
        visionXToolBar = new UIToolBar();
        visionXToolBar.setName("VisionX");
        // The preview button is only added when the application toolbars hold at most 12 visible
        // items.
        if (toolBarItemCount <= 12)
        {
            if (previewButton != null)
            {
                visionXToolBar.add(previewButton);
                menu.put("$VisionX/PREVIEW", new IComponent[] {previewButton});
            }
        }
		visionXToolBar.add(visionXButton);
		
		menu.put("$VisionX/VISIONX", new IComponent[] {visionXButton});
        launcher.addToolBar(visionXToolBar);
        
        menu.put("$VisionX/", new IComponent[] {visionXToolBar});
    }
	
	/**
     * Refresh the VisionX Toolbar.
	 */
	private void refreshVisionXToolBar() 
	{
		if (visionXToolBar != null) 
		{
			launcher.removeToolBar(visionXToolBar);
			launcher.addToolBar(visionXToolBar);	
		}
	}
    
    /**
     * Reloads the menu of the embedded application.
     * @throws Throwable if the server reload fails
     */
    public void reloadMenu() throws Throwable 
    {
    	reloadMenuItems(true);
    }
    
    /**
     * Reloads the menu of the embedded application.
     * @param  pNotifyServer if the server should be notified
     * @throws Throwable if the server reload fails
     */
    private void reloadMenuItems(boolean pNotifyServer) throws Throwable
    {
        if (this.application instanceof ProjX)
        {
            ProjX projX = (ProjX)this.application;
            
            projX.reloadMenu();
           	
        	if (isDesignModeVisible())
        	{
        		projX.getMenu().setItemEnabled("Window/Frame", false);
        		projX.getMenu().setItemEnabled("Window/Tabbed", false);
        	}

        	if (pNotifyServer)
            {
            	visionX.getConnection().call(callBackListener, "resourceAccess", "reloadMenu", new Object[] {this.applicationName});
            }
        	
            refreshVisionXToolBar();
        }
    }
    
    /**
     * Change the reload target.
     * 
     * @param designMode true, if the design mode is enabled
     */
    public void setVisionXAsReloadTarget(boolean designMode) 
    {
    	Menu menu = ((ProjX)application).getMenu();
		IComponent[] comps = menu.get("Edit/Reload");
		
		if (comps != null) 
		{
			for (int i = 0; i < comps.length; i++) 
			{
				if (comps[i] instanceof IActionComponent) 
				{
					ActionHandler actionListener = ((IActionComponent)comps[i]).eventAction();
					actionListener.removeListener(application);
					actionListener.removeListener(visionX);
					actionListener.removeListener(this);
					actionListener.addListener(this, "doBeforeReload");
					if (designMode) 
					{
						actionListener.addListener(visionX, "doReload");
					}
					else if (application instanceof ProjX)
					{
						actionListener.addListener((ProjX)application, "doReload");
					}
				}
			}
		}
    }
    
	/**
	 * Sets the option flag for meta data cache of the connection.
	 *  
	 * @param connection the connection
	 * @param bEnable if the meta data cache needs to be enhanced
	 */
	public static void setMetaDataCacheOptionEnabled(AbstractConnection connection, boolean bEnable)
	{
		if (connection == null) 
		{
			return;
		}
				
		try 
		{					
			if (bEnable) 
			{
				connection.setProperty("server.client.metadatacache_option", MetaDataCacheOption.Default.toString());
			}
			else 
			{
				connection.setProperty("server.client.metadatacache_option", MetaDataCacheOption.Off.toString());
			}
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
        }
	}
	
	/**
	 * Clear the global meta data information.
	 */
	public void clearGlobalMetaData() 
	{
		if (application instanceof IConnectable)
		{
			RemoteDataSource.clearGlobalMetaData(((IConnectable)application).getConnection());
		}
		else
		{
			RemoteDataSource.clearGlobalMetaData(null);
		}
		
		if (application instanceof IWorkScreenApplication)
		{
			for (IWorkScreen curWorkScreen : ((IWorkScreenApplication)application).getWorkScreens())
			{
				if (curWorkScreen instanceof DataSourceWorkScreen)
				{
					if (((DataSourceWorkScreen)curWorkScreen).getDataSource() != null)
					{
						((DataSourceWorkScreen)curWorkScreen).getDataSource().clearMetaData(); 
					}
				}
			}
		}
	}
	
	/**
	 * Unregister internal listeners.
	 * 
	 * @param pProjX the underlying ProjX instance
	 */
	private void removeListeners(ProjX pProjX) 
	{
		pProjX.eventBeforeOpenConnection().removeListener(this);
		pProjX.eventAfterOpenConnection().removeListener(this);
		pProjX.eventBeforeOpenWorkScreen().removeListener(this);
		pProjX.eventAfterOpenWorkScreen().removeListener(this);
        pProjX.eventAfterLogin().removeListener(this);
        pProjX.eventAfterLogout().removeListener(this);
        pProjX.eventAutoLoginException().removeListener(this);
        pProjX.eventAfterSave().removeListener(this);
        pProjX.eventBeforeConfigureMenu().removeListener(this);
        pProjX.eventAfterConfigureMenu().removeListener(this);

        // Some listeners are removed later through invokeLater, after the events that are
        // currently being dispatched.
        invokeLater(new ListenerRemover(this, pProjX));
	    
        IComponent[] comps = pProjX.getMenu().get("File/Exit");
        
        if (comps != null) 
        {
            for (int i = 0; i < comps.length; i++) 
            {
                if (comps[i] instanceof AbstractUIActionComponent)
                {
                    ((AbstractUIActionComponent)comps[i]).setTranslation(null);
                	((IActionComponent)comps[i]).eventAction().removeListener(this);
                }
            }
        }
	}
	
	/**
	 * Returns if the applicationX application is logged in by the VisionX engine or using a custom authentication.
	 * 
	 * @return if using the login provided by the VisionX application engine
	 */
	public boolean isVisionXLogin() 
	{
		if (application instanceof IConnectable) 
		{
            AbstractConnection con = ((IConnectable)application).getConnection();
			try 
			{
				if (con != null && con.isOpen() && Boolean.parseBoolean((String)con.getProperty("client.visionx.applogin"))) 
				{
					return true;
				}
			}
			catch (Throwable e) 
			{
				error(e);
			}
		}
		return false;
	}

	/**
	 * Sets that the ePlug auto selection should ignore the next selection.
	 */
	public void setEPlugAutoSelectIgnoreNextSelect()
	{
		ePlugAutoSelectIgnoreNext = true;
	}

	/**
	 * Sets the screen for the mobile preview, if the screen is not excluded from the mobile environment.
	 * 
	 * @param className the screen class name or <code>null</code>
	 * @throws ModelException if the screen lookup fails
	 */
	private void setMobilePreviewScreen(String className) throws ModelException
	{
		String serverScreenClassName = className;
		
		if (serverScreenClassName != null)
		{
			IDataBook screenBook = visionX.getWizardManager().getDataBook("dBWorkScreens");
			screenBook.fetchAll();
			// Screens marked as excluded from the mobile environment are not sent to the mobile
			// preview.
			int rowFound = screenBook.searchNext(new Equals("CLASSNAME", serverScreenClassName).and(new Equals("ENV_MOBILE", "N")));		  
			if (rowFound >= 0)
			{
				serverScreenClassName = null;
			}
		}
		
		if (serverScreenClassName != null) 
		{
			try 
			{
	            visionX.getConnection().call(callBackListener, "resourceAccess", "setMobilePreviewScreen", 
	                    			  		 new Object[] {this.applicationName, className});
			}
			catch (Throwable th) 
			{
				info("Can't set temporary mobile preview screen!", th);
			}
		}
	}
	
	/**
	 * Gets the application name.
	 * @return the applicationName
	 */
	public final String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 * Returns if the back button was pressed.
	 * @return if the back button was pressed.
	 */
	boolean isBackRequested()
	{
		return backRequested;
	}
	
	/**
	 * Returns if the embedded application was just started newly.
	 * @return if the embedded application was just started newly.
	 */
	public boolean isNew()
	{
		return newApplication;
	}
	
	/**
	 * Count the non-module screens.
	 * 
	 * @return non-module screens count.
	 */
	private int countNonModuleScreens()
	{
		if (application instanceof ProjX)
		{
			String[] classNames = ((ProjX)application).getWorkScreenClassNames();
			for (int i = classNames.length - 1; i >= 0; --i)
			{
				if (VisionXUtil.isModuleClass(classNames[i]))
				{
					classNames = ArrayUtil.remove(classNames, i);
				}
			}
			return classNames.length;
		}
		
		return 0;
	}

	/**
	 * Returns if the flat designer style is used. 
	 * 
	 * @return <code>true</code> if the look and feel was not Mac, <code>false</code> otherwise
	 */
	public boolean isDesignFlat() 
	{
		return designFlat;
	}
	
	//#######################################################
	//################ ProjX Listeners ######################
	//#######################################################

	/**
	 * Configures the connection before it is opened.
	 * 
	 * @param source the application
	 * @param connection the connection
	 */
	public void doBeforeOpenConnection(ProjX source, final AbstractConnection connection)
	{
		try 
		{
	        connection.setProperty("client.visionx.embedded", "true");	    
        
	        // The embedded connection is tagged with the VisionX user and launch mode.
	        connection.setProperty("client.visionx.client.username", visionX.getConnection().getUserName());
            connection.setProperty("client.VisionX.launchMode", VisionXUtil.getLaunchMode(visionX).toString());
            
			if (connection instanceof MasterConnection) 
			{
                // Default timeouts are only restored for connections with a real user; an
                // anonymous login keeps the disabled values.
                if (connection.getUserName() != null)
                {
            		Object timeoutObj = connection.getProperty("defaultTimeoutInSeconds");
            		
            		if (timeoutObj != null)
            		{
            			connection.setProperty("server.session.timeoutSeconds", timeoutObj);
                		Object timeoutInMinutesObj = connection.getProperty("defaultTimeoutInMinutes");
                		connection.setProperty("server.session.timeout", timeoutInMinutesObj);
            		}
            		
                    Long aliveIntervalObj = (Long)connection.getProperty("defaultAliveInterval");
                    
                    if (aliveIntervalObj != null)
                    {
                        ((MasterConnection)connection).setAliveInterval(aliveIntervalObj.longValue());
                    }
                }
			}
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
		
		// The metadata cache is turned off in design mode, so design changes are seen at once.
		setMetaDataCacheOptionEnabled(connection, !isDesignModeVisible());
	}
	
	/**
	 * Remembers the default timeouts and disables timeouts for the application login.
	 * 
	 * @param source the application
	 * @param connection the opened connection
	 */
	public void doAfterOpenConnection(ProjX source, AbstractConnection connection) 
	{
		try
		{
		    AbstractConnection cn = connection;
		    
	        if (connection instanceof SubConnection) 
	        {
	            cn = ((SubConnection)connection).getMasterConnection();
	        }
	        else 
	        {
	            // Default timeouts are stored once on the master connection, so
	            // doBeforeOpenConnection can restore them for a real user.
	            if (cn.getProperty("defaultTimeoutInSeconds") == null) 
	            {
	            	cn.setProperty("defaultTimeoutInSeconds", cn.getProperty("server.session.timeoutSeconds"));
	            	cn.setProperty("defaultTimeoutInMinutes", cn.getProperty("server.session.timeout"));
	            }
	            if (cn.getProperty("defaultAliveInterval") == null) 
	            {
	            	cn.setProperty("defaultAliveInterval", ((MasterConnection)cn).getAliveInterval());
	            }
	        }
	        
	        if (cn.getUserName() == null && 
	            cn.getProperty("client.visionx.bypasslogin") == null && 
	            Boolean.TRUE.toString().equals(cn.getProperty("client.visionx.applogin")))
	        {
		        // An anonymous VisionX application login gets no timeout and no alive checks until
		        // a user logs in.
		        connection.setTimeout(-1);  
                
                if (cn instanceof MasterConnection)
                {
                    ((MasterConnection)cn).setAliveInterval(-1);
                }
	        }
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
	}

	/**
	 * Remembers the opening screen class and configures the meta data cache.
	 * 
	 * @param event the work screen event
	 */
	public void doBeforeOpenWorkScreen(WorkScreenEvent event) 
	{
		openingScreenClass = event.getClassName();
		
		setMetaDataCacheOptionEnabled(event.getConnection(), !isDesignModeVisible());
	}

	/**
     * Starts the follow-up tasks after a work screen was opened.
     * 
     * @param event the work screen event
	 */
	public void doAfterOpenWorkScreen(WorkScreenEvent event) 
	{
		// Before the first-screen guide is done and while a wizard is open, a different follow-up
		// task runs after the screen opens.
		if (!Guide.isDone("afterFirstScreen") && visionX.getWizardManager().getCurrentWizardFrame() != null)
		{
			UIComponent.invokeLater(new EmbeddedApplicationRunnable(this));
		}
		else
		{
			UIComponent.invokeLater(new WorkScreenOpenTask(this, event));		
		}
		
		openingScreenClass = null;
        
        if (screenshotItem != null) 
        {
        	screenshotItem.setEnabled(((ProjX)application).getOpenWorkScreenCount() > 0);
        }
        
        if (!openingWorkScreen && isDesignFlat() && isDesignModeVisible())
        {
	        IContainer cont = ((ProjX)application).getContainer(event.getWorkScreen());
        	if (cont instanceof IInternalFrame)
        	{
        		markDesigntimeFrame((IInternalFrame)cont);
        	}        	
        }
	}

    /**
     * Disables the screenshot item if the last work screen was closed.
     * 
     * @param event the work screen event
     */
    public void doAfterCloseWorkScreen(WorkScreenEvent event)
    {
        if (screenshotItem != null && application != null) 
        {
        	screenshotItem.setEnabled(((ProjX)application).getOpenWorkScreenCount() > 0);
        }
    }
    
	/**
	 * Installs the designer and enables the option components after login.
	 */
	public void doAfterLogin() 
	{
        try
        {
	        if (application instanceof ProjX)
	        {
	            ProjX paramProjX = (ProjX)application;
	        
	            hideChangePasswordItem(paramProjX);
	            
			    UIDesktopPanel desktop = paramProjX.getDesktopPane();
			    IContainer parent = desktop.getParent();
			    
				if (designer != null) 
	            {
					designer.addDesignable(desktop);
					parent.add(designer);
	            }
				
				paramProjX.setErrorClass(ErrorChooser.class.getName());
				
				if (useLoginThread)
				{
					showNextStepsWizard();
					startConfigureGuide();
				}
				
	            refreshVisionXToolBar();
	        }
	        
	        if (optionComponents != null) 
	        {
	            for (IComponent comp : optionComponents) 
	            {
	            	comp.setEnabled(true);
	    		}
	        }

			updateOptionPanel();
        }
        finally
        {
        	// The login thread flag is always cleared after the first login, so the next steps
        	// wizard and guides run only once.
        	useLoginThread = false;
        }
	}
	
	/**
	 * Forwards the login error of another application to the login of the applicationX application.
	 * 
	 * @param source the application
	 * @param connException the exception
	 */
	public void doAfterCommunicationException(ProjX source, CommunicationException connException) 
	{
		if (application != source && !source.isConnected()) 
		{
			ILogin login = source.getLogin();
			
			if (login instanceof Login)
			{
				String error = login.getError();
				
				if (application instanceof ProjX)
				{
					ILogin appLogin = ((ProjX)application).getLogin();
					
					if (appLogin instanceof Login)
					{
						appLogin.setError(error);
					}
				}
			}
		}
	}
	
	/**
	 * Leaves the applicationX application.
	 */
	public void doBack() 
	{
		backRequested = true;

		if (application instanceof ProjX)
		{
			((ProjX)application).doExit(null);
		}
		else
		{
			appLauncher.dispose();
		}
	}

	/**
	 * Invoked after a logout. Stops the designer and restarts the applicationX application, if it was in design mode.
	 */
	public synchronized void doAfterLogout() 
	{
		useLoginThread = false;
		
		if (visionX instanceof VisionX)
		{
			((VisionX)visionX).resetOverlayControls();
		}
		
		// A logout triggered while a logout is still running returns at once, which avoids a
		// restart loop.
		if (loggingOut)
		{
			return;
		}
		
		loggingOut = true;
		try
		{
			if (application == null)
			{
				return;
			}
			
			if (designer != null && application instanceof ProjX) 
			{
				UIDesktopPanel desktopPane = ((ProjX)application).getDesktopPane();
	            if (designer.isDesignMode())
	            {
					designer.setDesignMode(false);
					designer.removeDesignable(desktopPane);
	            }

				IContainer parent = designer.getParent();			
				if (parent != null) 
				{
					parent.removeAll();				
					parent.add(((ProjX)application).getDesktopPane());
				}
			}
			
			if (designButton.isSelected()) 
			{
				if (designer != null && designer.isDesignMode()) 
				{				
					designer.setDesignMode(false);
				}
				
				updateDesignButton(false); 
				
				// A logout in design mode restarts the application unless the user pressed back;
				// inReconnect hides the authenticator meanwhile.
				if (!backRequested)
				{
                    inReconnect = true;
                    
	                try
	                {
						restartApplication();
	                }
	                catch (Throwable th) 
	                {
						error(th);
				    }
	                finally
	                {
	                    inReconnect = false;
	                }
				}
			}
			
			if (optionComponents != null) 
			{
				for (IComponent comp : optionComponents) 
		        {
					comp.setEnabled(false);
		        }
			}
			
			if (application instanceof ProjX)
			{
				((ProjX)application).setErrorClass(null);
			}
			
			WizardManager manager = visionX.getWizardManager();
			if (manager != null)
			{
				manager.closeAllWizardFrames(true);
				
				try 
				{
					manager.restoreAllDataBooks();
				}
				catch (Throwable ignore) 
				{
					// ignore
				}
			}			
		}
		finally
		{
			loggingOut = false;
		}
	}
	
	/**
	 * Delegates auto login exceptions to VisionX.
	 * 
	 * @param source the application
	 * @param connection the connection
	 * @param th the exception
	 */
	public void doAutoLoginException(ProjX source, MasterConnection connection, Throwable th) 
	{
		if (!isDisposed() && !bridged)
		{  
			visionX.handleAutoLoginException(connection, th);
		}
	}
	
	/**
	 * Mobile menu item.
	 * 
	 * @throws Throwable if the configuration cannot be shown
	 */
	public void doMobileSettings() throws Throwable  
	{
		visionX.openWorkScreen(MobileApplicationSettingsWorkScreen.class.getName());
	}	
	
	/**
	 * Vaadin menu item.
	 * 
	 * @throws Throwable if the configuration cannot be shown
	 */
	public void doVaadinUISettings() throws Throwable  
	{
		visionX.openWorkScreen(VaadinUIApplicationSettingsWorkScreen.class.getName());
	}

	/**
	 * ReactUI menu item.
	 * 
	 * @throws Throwable if the configuration cannot be shown
	 */
	public void doReactUISettings() throws Throwable  
	{
		visionX.openWorkScreen(ReactUIApplicationSettingsWorkScreen.class.getName());
	}
	
	/**
	 * Enters the design mode after the design button was clicked.
	 * 
	 * @param pEvent the action event
	 */
	public void doSwitchDesignMode(UIActionEvent pEvent) 
	{
		stopDesktopHelper();
		
	    try
	    {
		    boolean designMode = ((UIToggleButton)pEvent.getSource()).isSelected();
		    
	        setDesignModeVisible(designMode);
	    }
	    catch (Throwable th)
	    {
			error(th);
	        try 
	        {
				doBack();
			}
	        catch (Throwable back)
	        {
				error(back);
	            ExceptionHandler.show(back);
			} 
	        finally 
	        {
	        	ExceptionHandler.show(th);
	        	// The failed design switch falls back to leaving the application; the back flag is
	        	// reset so later menu configuration still runs.
	        	backRequested = false;
	        }
	    }
	}
	
	/**
	 * Opens the settings window for the application.
	 * 
	 * @throws Throwable if the settings cannot be shown
	 */
	public void doSettings() throws Throwable 
	{
		visionX.openWorkScreen(ApplicationSettingsWorkScreen.class.getName()); 
	}	
	
    /**
     * Called before data is reloaded. Clears the server storage cache and the meta data in design mode.
     * 
     * @throws Throwable if the server caches cannot be cleared
     */
    public void doBeforeReload() throws Throwable 
    {
        if (designer != null && designer.isDesignMode()) 
        {
    		AbstractConnection connection = visionX.getConnection();
    		connection.call("resourceAccess", "clearStorageCache", new Object[] {applicationName});				        

    		clearGlobalMetaData();
        }
    }
    
    /**
     * Save the designer changes.
     * 
     * @throws Throwable the designer changes can't be saved
     */
    public void doSave() throws Throwable
    {
        if (designer != null && designer.isDesignMode()) 
        {
        	visionX.doSave();
        }
    }
    
    /**
     * Hides the rollback option in design mode.
     * 
     * @param source event source
     * @param menu menu
     */
    public void doBeforeConfigureAppMenu(ProjX source, Menu menu)
    {
        if (backRequested)
        {
            return;
        }
        
        // In design mode the rollback item is hidden, because changes are saved directly.
        if (isDesignModeVisible()) 
        {
            source.getLauncher().setParameter("Application.Menu.rollback.visible", "false");
        }
    }
	
	/**
	 * Replaces the exit items with back items and adds the VisionX items to the menu.
	 * 
	 * @param source event source
	 * @param menu menu
	 */
	public void doConfigureAppMenu(ProjX source, Menu menu) 
	{
        if (backRequested)
        {
            return;
        }
        
		IComponent[] comps = menu.get("File/Exit");
		String back = "Back";
		boolean isSmallToolbar = menu.isSmallToolBar();
	     
		if (comps != null) 
		{
			for (int i = 0; i < comps.length; i++) 
			{
			    if (comps[i] instanceof AbstractUIActionComponent)
			    {
			        if (isSmallToolbar && !(comps[i] instanceof AbstractUIMenuItem))
			        {
			            ((IActionComponent)comps[i]).setToolTipText(back);
			        }
			        else
			        {
			            ((IActionComponent)comps[i]).setText(back);
			        }
                    
			        ((IActionComponent)comps[i]).setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/back.png"));
			        ((AbstractUIActionComponent)comps[i]).setTranslation(launcher.getTranslation());
			        ((IActionComponent)comps[i]).eventAction().removeAllListeners();
			        ((IActionComponent)comps[i]).eventAction().addListener(this, "doBack");
			    }
			}
		}
        
		if (!menu.isToolBarVisible()) 
		{
			if (menu.get("File/Exit_2") == null) 
			{
			    UIButton backButton = menu.createExitButton();
			    backButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/back.png"));
			    if (!isSmallToolbar)
			    {
			        backButton.setText(back);
			    }
			    else
			    {
			        backButton.setToolTipText(back);
			    }
                
			    backButton.setTranslation(launcher.getTranslation());
			    backButton.eventAction().removeAllListeners();
			    backButton.eventAction().addListener(this, "doBack");
			    
		        UIToolBar backToolBar = new UIToolBar();
		        backToolBar.add(backButton);
		        
		        launcher.addToolBar(backToolBar, 0);
                
		        menu.put("File/Exit_2", new IComponent[] {backToolBar});
                
		        comps = menu.get("Edit/");
		        
		        this.backToolBar = new UIToolBar();
		        
		        for (int i = 0; i < comps.length; i++) 
		        {
		            if (comps[i] instanceof IToolBar) 
		            {
		                IToolBar toolBar = (IToolBar)comps[i];
		                
		                // append the toolbar items
		                while (toolBar.getComponentCount() > 0) 
		                {
		                	this.backToolBar.add(toolBar.getComponent(0));
		                }

		                if (isDesignModeVisible())
		                {
		                	launcher.addToolBar(this.backToolBar);
		                }
		            }
		        }
			}
		}
		else 
		{
			backToolBar = null;
		}
		
		// Help creation is removed from the application menu; the documents button offers it
		// instead.
		menu.removeItem("Help/Create");
		
		hideChangePasswordItem(source);
		addPGAdminItem(source);
        addVisionXToolBar(source);
        setVisionXAsReloadTarget(isDesignModeVisible());
	}
	
   /**
     * Opens the new screen wizard. 
     * 
     * @throws Throwable if the wizard could not be started
     */
    public void doNewScreen() throws Throwable 
    {   
        stopDesktopHelper();
        
        visionX.getWizardManager().showWizard(NewWorkScreenWizard.class).eventWizardFrameClosed().addListener(this, "doAfterNextStepsWizard");
    }

   /**
     * Opens the menu screen. 
     * 
     * @throws Throwable if the menu screen was not opened
     */
    public void doMenu() throws Throwable 
    {   
        stopDesktopHelper();
        
        visionX.openWorkScreen(MenuWorkScreen.class.getName());
    }
    
	/**
	 * Report menu item.
	 * 
	 * @throws Throwable if the wizard could not be started
	 */
	public void doReport() throws Throwable 
	{
		stopDesktopHelper();
		
		visionX.getWizardManager().showWizard(ReportWizard.class);
	}

	/**
	 * Specification menu item implementation.
	 * 
	 * @throws Throwable if the wizard could not be started
	 */
	public void doSpecification() throws Throwable 
	{
		stopDesktopHelper();

		visionX.getWizardManager().showWizard(CreateSpecificationWizard.class);
	}
    
    /**
     * Creates the applicationX application's help.
     * 
     * @throws Throwable if the help generation wizard could not be opened.
     */
    public void doCreateHelp() throws Throwable 
    {
        stopDesktopHelper();

        visionX.getWizardManager().showWizard(HelpGenerationWizard.class);
    }
    
    /**
     * Opens the RESTful services wizard.
     * 
     * @throws Throwable if there's a problem opening the wizard.
     */
    public void doRESTServices() throws Throwable 
    {
        stopDesktopHelper();

        visionX.getWizardManager().showWizard(RESTServicesWizard.class);
    }
	
	/**
	 * Opens the switch user wizard.
	 * 
	 * @throws Throwable if the wizard cannot be shown
	 */
	public void doSwitchUser() throws Throwable 
	{
		stopDesktopHelper();
		
	    visionX.getWizardManager().showWizard(SwitchUserWizard.class);
	}
	
	/**
     * PG Admin third-party tool integration.
     * 
     * @throws Throwable the PG admin tool could not be started
     */
    public void doPGAdmin() throws Throwable 
    {
    	stopDesktopHelper();

    	PgAdminConfigurator.configure(this);
    }
    
    /**
     * Restarts the application to make changes made externally visible.
     * 
     * @throws Throwable if the application cannot be started
     */
    public void doApplyExternalChanges() throws Throwable 
    {
    	doApplyExternalChanges(true);
    }
    
    /**
     * Applies changes made externally.
     * 
     * @param reloadApplication <code>true</code> if an restart should be executed, <code>false</code> if only the data should be reloaded
     * @throws Throwable if the application cannot be started
     */
    public void doApplyExternalChanges(boolean reloadApplication) throws Throwable 
    {
    	List<IApplicationSetup> lstSetups = null;
    	List<String> lstClosed = null;
    	List<String> lstKept = null;
    	
		if (application instanceof ProjX)
		{
			lstSetups = ((ProjX)application).getApplicationSetups();

			if (lstSetups != null)
			{
				// close the closeable setups
	        	List<IApplicationSetup> lstCurSetups = new ArrayUtil<IApplicationSetup>(lstSetups);
				lstClosed = new ArrayUtil<String>();
				lstKept = new ArrayUtil<String>();
				    
				for (IApplicationSetup curSetup : lstCurSetups)
				{
					String setupName = curSetup.getClass().getName();
					
					if (curSetup instanceof ICloseable)
					{
						((ICloseable)curSetup).close();

						// Closed setups are removed from the live list and applied again from the
						// service loader after the reload; setups not seen before are applied too.
						lstSetups.remove(curSetup);
					
						lstClosed.add(setupName);
						
						debug("Closed setup: ", setupName);
					}
					else
					{
						lstKept.add(setupName);
					}
				}
			}
		}
		
		clearGlobalMetaData();
		
		// A reopen of the web and mobile clients is only needed when a license for them exists and
		// a full reload is requested.
		boolean reopen = reloadApplication
					  && (visionX.getLicenseInformation().hasFeature(ProductFeature.Html5) 
						|| visionX.getLicenseInformation().hasFeature(ProductFeature.Mobile));
		
		if (reopen) 
		{
			try
			{
				visionX.getConnection().call("resourceAccess", "setIgnoreOption", new Object[] {applicationName, "IGNORE_OPTION_REOPEN", Boolean.TRUE});
			}
			catch (Throwable th)
			{
			    debug(th);
			}
		}
		
    	try
    	{
	        if (isDesignModeVisible())
	        {
	        	if (reloadApplication)
	        	{
	            	visionX.getConnection().call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess"}, 
	            			                     new String[] {"clearMetaDataCache", "renewApplication", "applyExternalChanges"}, 
	            		                         new Object[][] {new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}});
	        	}
	        	else
	        	{
	        		visionX.getConnection().call(new String[] {"resourceAccess", "resourceAccess"}, 
		                   			             new String[] {"clearStorageCache", "applyExternalChanges"}, 
		                   		                 new Object[][] {new Object[] {applicationName}, new Object[] {applicationName}});	        		
	        	}
	        	
		        if (application instanceof ProjX) 
		        {	
		        	AbstractConnection connection = ((ProjX)application).getConnection();
	                connection.reopen(buildReopenProperties(connection));
		        }
            
	        	if (reloadApplication)
	        	{
	        		visionX.reload();
	        	}
	        	else
	        	{
	        		WizardManager wizardManager = visionX.getWizardManager();
	        			
	        	    MemDataBook book = (MemDataBook)wizardManager.getDataBook("applications");
	        		    
	        	    book.setLockAndRefetchEnabled(true);
                    
	        	    book.update();
	        	    book.restoreSelectedRow();
	        		
	        	    book.setLockAndRefetchEnabled(false);
	        		
	        		for (String bookName : RELOAD_BOOKS) 
	        		{
	        			wizardManager.getDataBook(bookName).reload();
					}
	        	}
			    
	        	updateResources();
	        							    
			    if (reloadApplication && (application instanceof ProjX))
			    {
			    	// The server menu reload is only sent when no web reopen follows, because the
			    	// reopen reloads the clients anyway.
			    	reloadMenuItems(reopen == false);
			    }
	        }
	        else
	        {
	        	saveOrRestoreAllWorkScreens();
	        	
	        	if (reloadApplication)
	        	{
		        	visionX.getConnection().call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess", "resourceAccess", "resourceAccess"}, 
		        			                     new String[] {"clearMetaDataCache", "releaseApplication", "initApplication", "updateResources", "applyExternalChanges"}, 
		        		                         new Object[][] {new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}});
	        	}
	        	else
	        	{
	        		visionX.getConnection().call(new String[] {"resourceAccess", "resourceAccess", "resourceAccess"}, 
			                   			         new String[] {"clearStorageCache", "updateResources", "applyExternalChanges"}, 
			                   		             new Object[][] {new Object[] {applicationName}, new Object[] {applicationName}, new Object[] {applicationName}});
	        	}
		        
		        resetImageDefaults();
		        
		        if (application instanceof ProjX) 
		        {	
		        	AbstractConnection connection = ((ProjX)application).getConnection();
		        	
		        	if (connection != null && connection.isOpen()) 
		        	{
		        		connection.removeConnectionListener((ProjX)application);
			        	try 
			        	{
			        		connection.close();
			        		connection.setProperties(buildReopenProperties(connection));
			        		connection.open();
			        	}
			        	finally
			        	{
			        		connection.addConnectionListener((ProjX)application);
			        	}
		        	}
		        }
	        	
	        	rearrangeWorkScreens((UIRectangle)null);

	        	if (reloadApplication)
	        	{
	        		visionX.reload();
	        	}
	        	else
	        	{	
	        		WizardManager wizardManager = visionX.getWizardManager();
        			
	        	    MemDataBook book = (MemDataBook)wizardManager.getDataBook("applications");
	        		    
	        	    book.setLockAndRefetchEnabled(true);
                    
	        	    book.update();
	        	    book.restoreSelectedRow();
	        		
	        	    book.setLockAndRefetchEnabled(false);
	        		
	        		for (String bookName : RELOAD_BOOKS) 
	        		{
	        			wizardManager.getDataBook(bookName).reload();
					}	        		
	        	}
	        }	
	        
			if (application instanceof ProjX)
			{
				ProjX paramProjX = (ProjX)application;
				
				if (paramProjX.getApplicationSetups() == lstSetups && lstClosed != null)
				{
		        	try 
		        	{
		        		for (IApplicationSetup curSetup : ServiceLoader.load(IApplicationSetup.class, paramProjX.getWorkScreenClassLoader(paramProjX)))
		        		{
		        			String setupName = curSetup.getClass().getName();
		        			
		        			if (lstClosed.contains(setupName) || !lstKept.contains(setupName))
		        			{
		        				// apply closed and new setups again
			        			curSetup.apply(paramProjX);
			        			
			        			lstSetups.add(curSetup);
			        			
			        			debug("Applied setup: ", setupName);
		        			}
		        		}
		        	}
			    	catch (Throwable th)
					{
			            error("Loading Application setup with ServiceLoader failed!", th);
			        }
				}
			}	        	
	        
	        if (reopen) 
	        {
	        	visionX.getConnection().call(callBackListener, "resourceAccess", "reloadHtml5", new Object[] {applicationName});
	        }
    	}
    	finally
    	{
			// The reopen ignore option is always reset, even when the reload fails.
			if (reopen) 
			{
				try
				{
					visionX.getConnection().call("resourceAccess", "setIgnoreOption", new Object[] {applicationName, "IGNORE_OPTION_REOPEN", Boolean.FALSE});
				}
				catch (Throwable th)
				{
				    debug(th);
				}
    		}
    	}
    }
    
	/**
	 * Builds properties for reopening the application.
	 * @param connection the current connection
	 * @return the reopen properties
	 * @throws Throwable if something bad happened
	 */
	private Map<String, Object> buildReopenProperties(AbstractConnection connection) throws Throwable 
	{
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Anonymous connections reopen through the application login; connections with a user
		// bypass it with a fixed client password.
		if (connection.getUserName() == null) 
		{
			map.put("client.visionx.bypasslogin", null);
			map.put("client.visionx.applogin", Boolean.TRUE.toString());
		}
		else 
		{
			map.put("client.visionx.bypasslogin", Boolean.TRUE.toString());
			map.put("client.visionx.applogin", null);
			
			// the client password for the bypass login
			map.put("client.password", "VisionX");
		}
		
		return map;
	}
	
	/**
	 * Recreates the option panel.
	 */
	public void reloadOptions() 
	{
		if (optionPanel != null) 
		{
			appLauncher.remove(optionPanel);
			optionPanel = null;
		}
		
		optionPanel = createOptionPanel();
		updateDesignButton(designer.isDesignMode());
		appLauncher.add(optionPanel, "East");
		
		if (application instanceof IConnectable && ((IConnectable)application).isConnected()) 
		{
            for (IComponent comp : optionComponents) 
            {
            	comp.setEnabled(true);
    		}
		}

		updateOptionPanel();
	}

	/**
	 * Opens the Oracle Forms import wizard.
	 * 
	 * @throws Throwable if the wizard cannot be shown
	 */
	public void doImportForms() throws Throwable 
	{
		visionX.getWizardManager().showWizard("com.obnodor.visionx.wizards.OracleFormsImportWizard");
	}

	/**
	 * Shows the modules work screen.
	 * @throws Throwable if the modules can't be viewed
	 */
	public void doModules() throws Throwable 
	{
		visionX.openWorkScreen(ModulesWorkScreen.class.getName());
	}

	/**
	 * Toggles the ePlug auto-select function.
	 */
	public void doToggleEPlugAutoSelect()
	{
		IDataBook workScreenMemberBook = visionX.getWizardManager().getDataBook("workScreenMembers");
		if (ePlugAutoSelectItem.isSelected())
		{
			workScreenMemberBook.eventAfterRowSelected().addListener(this, "doSendSelectToEPlug");
		}
		else
		{
			workScreenMemberBook.eventAfterRowSelected().removeListener(this, "doSendSelectToEPlug");
		}
	}
	
	/**
	 * Toggles the auto mobile preview.
	 * 
	 * @throws ModelException if something bad happened
	 */
	public void doToggleMobileAutoPreview() throws ModelException
	{
		if (!mobilePreviewItem.isSelected()) 
		{
			setMobilePreviewScreen((String)null);
		}
		else 
		{
			IWorkScreen currentScreen = designer.getActiveWorkScreen();
			if (currentScreen != null)
			{
				setMobilePreviewScreen(currentScreen.getClass().getName());
			}
		}
	}
	
	/**
	 * Sends the selection to the ePlug.
	 * 
	 * @param event the event
	 */
	public void doSendSelectToEPlug(DataBookEvent event)
	{
		// The listener removes itself before the deferred task runs.
		event.getChangedDataBook().eventAfterRowSelected().removeListener(this, "doSendSelectToEPlug");
		UIComponent.invokeLater(new DataBookSelectionTask(this, event));
	}
	
	/**
	 * Handles automatic mobile preview of active work screen if mobile design time is enabled.
	 * 
	 * @param pWorkScreenName The work screen name.
	 * @param pWorkScreen The work screen.
	 * @throws ModelException if something bad happened
	 */
	public void doDesignerWorkScreenChanged(String pWorkScreenName, IWorkScreen pWorkScreen) throws ModelException
	{
		if (visionX.getLicenseInformation().hasFeature(ProductFeature.Mobile)
			&& mobilePreviewItem != null
			&& mobilePreviewItem.isSelected()
			&& application != null
			&& ((ProjX)application).isConnected())
		{
			setMobilePreviewScreen(pWorkScreenName);
		}
	}
	
	/**
	 * Starts the matching guide after a wizard was closed.
	 * 
	 * @param frame the wizard frame
	 * @param closing the closing type
	 */
	public void doAfterNextStepsWizard(WizardFrame frame, CloseType closing)
	{
		if (!loggingOut)
		{
			if (closing == CloseType.FINISH)
			{
				startDesignerGuide();
			}
			else
			if (closing == CloseType.CANCEL)
			{
				startNewApplicationGuide();
			}
		}
	}
	
    /**
     * Shows the next steps wizard once, if the application has no non-module screens.
     */
    private void showNextStepsWizard() 
    {
        if (nextStepsPending) 
        {
            if (countNonModuleScreens() == 0) 
            {
                try
                {
            	    visionX.getWizardManager().showWizard(NextApplicationStepsWizard.class).eventWizardFrameClosed().addListener(this, "doAfterNextStepsWizard");
            	    nextStepsPending = false;
                }
                catch (Throwable th)
                {
                	ExceptionHandler.show(th);
                }
            }
            else
            {
            	nextStepsPending = false;
            }
        }
    }
    
	/**
	 * Shows a wait cursor and runs the start task later, if the login thread is used.
	 */
	private void showWaitCursor() 
	{
	    if (visionX.isUseLoginThread())
        {
    		launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
    		UIComponent.invokeLater(new StartWizardRunnable(this));
    	}
	}
	
	/**
	 * Opens the live preview wizard.
	 * 
	 * @throws Throwable if the wizard cannot be shown
	 */
	public void doLivePreview() throws Throwable 
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("PREVIEW_HIDE_APPS", Boolean.TRUE);
		params.put("APPLICATION_ID", visionX.getLastStartedAppId());
		designer.getWizardManager().showWizard(LivePreviewWizard.class, params);
	}
	
	/**
	 * Opens the HTML5 live preview.
	 * 
	 * @throws Throwable if the preview cannot be shown
	 */
	public void doLivePreviewHtml5() throws Throwable 
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("PREVIEW_MODE", PreviewMode.Html5);
		params.put("APPLICATION_ID", visionX.getLastStartedAppId());
		designer.getWizardManager().showWizardKeepOverlay(LivePreviewWizard.class, params).finishWizard();
	}
	
	/**
	 * Copies a picture of the active screen to the clipboard or saves it, if the clipboard is not available.
	 * 
	 * @throws Throwable if the picture cannot be created
	 */
	public void doScreenshot() throws Throwable 
	{
		ProjX app = (ProjX)application;
		if (app != null) 
		{
			IInternalFrame frame = null;
			
			IWorkScreen[] openScreens = app.getWorkScreens();
			String screenName = null;
			for (int i = 0; i < openScreens.length && frame == null; i++) 
			{
				IInternalFrame fr = (IInternalFrame)app.getContainer(openScreens[i]);
	            
	            if (fr.isActive())
	            {
					screenName = openScreens[i].getClass().getSimpleName();
					frame = fr;	            	
	            }
			}
			
			if (frame != null) 
			{
				Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				
			    // Gaining and losing focus forces pending edits to be committed before the frame
			    // is captured.
			    permanentFocusOwner.dispatchEvent(new FocusEvent(permanentFocusOwner, FocusEvent.FOCUS_GAINED));
	            permanentFocusOwner.dispatchEvent(new FocusEvent(permanentFocusOwner, FocusEvent.FOCUS_LOST));
				
				try 
				{
				    IImage image = frame.capture(frame.getSize().getWidth(), frame.getSize().getHeight());					    
					TransferableImage transferable = new TransferableImage(image);
					try 
					{
						// When the system clipboard is not available the image is offered as a
						// file named after the screen class.
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, transferable);
					}
					catch (Exception ex) 
					{
						error(ex);
						try 
						{
							visionX.getLauncher().saveFileHandle(new FileHandle(screenName + ".png", transferable.getData()));
						}
						catch (Throwable th) 
						{
							visionX.handleException(th);
						}
					}					
				} 
				catch (IOException ioex) 
				{
					visionX.handleException(ioex);
				}
				finally
				{
				    if (permanentFocusOwner != null)
				    {
				        permanentFocusOwner.requestFocus();
				    }
				}
			}			
		}		
	}	

	/**
	 * Toggles automatic translation using saved translation.
	 */
	public void doToggleAutomaticTranslation() 
	{
		if (automaticTranslationItem.isSelected()) 
		{
			automaticTranslation = true;
			appLauncher.setTranslation(savedTranslation);
		}
		else 
		{
			disableAutomaticTranslation();
		}
	}	
	
	/**
	 * Disables automatic translation and saves the translation for later.
	 */
	private void disableAutomaticTranslation() 
	{
		if (appLauncher != null) 
		{
			TranslationMap currentActiveTranslation = savedTranslation != null ? savedTranslation : appLauncher.getTranslation(); 
			automaticTranslation = true;
			try 
			{
				TranslationMap newTranslation = new TranslationMap();
				String languageCode = savedTranslation != null ? savedTranslation.getLanguage() : null;
				newTranslation.setLanguage(languageCode);
				appLauncher.setTranslation(newTranslation);
			}
			finally 
			{
				automaticTranslation = false;
				savedTranslation = currentActiveTranslation;
			}
		}
	}

	/**
	 * Stops the desktop frame helper when the window was deactivated.
	 */
	public void doWindowDeactivated() 
	{
		stopDesktopHelper();
	}
	
    /**
     * Opens the configuration the logging only if the user double-clicked onto the VisionX logo.
     * 
     * @param event the mouse event
     * @throws Throwable if the action could not be performed
     */
    public void doQuickConfigureLogging(UIMouseEvent event) throws Throwable 
    {
        // Only a double click in the area 68 to 9 pixels from the right edge of the logo opens the
        // logging setup.
        if (event.getClickCount() == 2 && 
                event.getX() >= (event.getSource().getSize().getWidth() - 68) &&
                event.getX() <= (event.getSource().getSize().getWidth() - 9)) 
        {
            if (visionX instanceof VisionX)
            {
                ((VisionX)visionX).doConfigureLogging();
            }
        }
    }	
}
