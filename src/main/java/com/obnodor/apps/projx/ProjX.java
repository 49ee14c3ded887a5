/*
 * Runs the client frame of a database application on top of RemoteWorkScreenApplication. The
 * constructor reads launcher parameters and then builds the work screen manager, the desktop, a
 * hidden menu and the login. notifyVisible then logs in automatically or shows the login.
 * afterLogin reads the roles and allowed screens from the master connection, rebuilds the menu and
 * opens the start screens. Work screens are opened by class name and recorded in openScreens plus
 * the identity maps containers, modalities and classNames; only destroyContent and forget remove
 * those entries, which keeps the four in step. The flags loggingOut, destroying and closingAll
 * guard the re-entrant paths between logout, destroy, connection events and screen activation.
 */
package com.obnodor.apps.projx;

import com.obnodor.apps.auth.IAuthenticator;
import com.obnodor.apps.components.IManualDataConnector;
import com.obnodor.apps.projx.event.IProjXApplicationListener;
import com.obnodor.apps.projx.event.IProjXStateListener;
import com.obnodor.apps.projx.event.ProjXApplicationHandler;
import com.obnodor.apps.projx.event.type.app.IAfterCloseErrorListener;
import com.obnodor.apps.projx.event.type.app.IAfterCloseWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IAfterCommitProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterCommunicationExceptionListener;
import com.obnodor.apps.projx.event.type.app.IAfterConfigureMenuListener;
import com.obnodor.apps.projx.event.type.app.IAfterDestroyProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterDestroyWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IAfterInitUserProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterLoginVisibleListener;
import com.obnodor.apps.projx.event.type.app.IAfterNotifyVisibleListener;
import com.obnodor.apps.projx.event.type.app.IAfterOpenConnectionListener;
import com.obnodor.apps.projx.event.type.app.IAfterOpenWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IAfterRedoProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterReloadProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterRollbackProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterSaveProjXListener;
import com.obnodor.apps.projx.event.type.app.IAfterTabModeListener;
import com.obnodor.apps.projx.event.type.app.IAfterUndoProjXListener;
import com.obnodor.apps.projx.event.type.app.IAutoLoginExceptionListener;
import com.obnodor.apps.projx.event.type.app.IBeforeCloseWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IBeforeCommitProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeCommunicationExceptionListener;
import com.obnodor.apps.projx.event.type.app.IBeforeConfigureMenuListener;
import com.obnodor.apps.projx.event.type.app.IBeforeDestroyProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeDestroyWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IBeforeInitUserProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeLoginProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeLogoutProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeNotifyVisibleListener;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenConnectionListener;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenErrorListener;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IBeforeRedoProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeReloadProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeRollbackProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeSaveProjXListener;
import com.obnodor.apps.projx.event.type.app.IBeforeTabModeListener;
import com.obnodor.apps.projx.event.type.app.IBeforeUndoProjXListener;
import com.obnodor.apps.projx.event.type.app.IOpenContainerListener;
import com.obnodor.apps.projx.event.type.app.IOpenWorkScreenExceptionListener;
import com.obnodor.apps.projx.event.type.app.IPreOpenedWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.IUpdateLanguageListener;
import com.obnodor.apps.projx.event.type.app.IUpdateTimeZoneListener;
import com.obnodor.apps.projx.event.type.app.IVetoOpenWorkScreenListener;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.event.type.app.WorkScreenExceptionEvent;
import com.obnodor.apps.projx.themes.MaterialTheme;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Error;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.model.remote.RemoteDataSource;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TimeZone;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.IDataSourceHandler;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.IApplicationSetup;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.remote.event.CallErrorEvent;
import jvx.rad.remote.event.CallEvent;
import jvx.rad.remote.event.ConnectionEvent;
import jvx.rad.remote.event.IConnectionListener;
import jvx.rad.remote.event.PropertyEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.SilentAbortException;
import jvx.rad.type.bean.IBean;
import jvx.rad.util.TranslationMap;
import jvx.rad.util.event.IExceptionListener;

/**
 * The <code>ProjX</code> is the application frame of database applications. It shows a login
 * ({@link ILogin}), opens the master connection, builds the {@link Menu} from the work screens the
 * user may use, and opens, activates and closes work screens by class name through its
 * {@link IWorkScreenManager}. Save, reload, undo, redo, commit and rollback work on the open work
 * screens. Every step is announced to the listeners of its event handlers
 * (<code>eventBeforeXxx</code>, <code>eventAfterXxx</code>).
 */
public class ProjX extends RemoteWorkScreenApplication implements IConnectionListener
{
	//****************************************************************
	// Constants
	//****************************************************************

	/** The launcher parameter with the class name of the login. */
	public static final String PARAM_LOGIN_CLASSNAME = "Application.Login.classname";

	/** The launcher parameter with the class name of the menu. */
	public static final String PARAM_MENU_CLASSNAME = "Application.Menu.classname";

	/** The launcher parameter with the class name of the work screen manager. */
	public static final String PARAM_WORKSCREENMANAGER_CLASSNAME = "Application.workscreenmanager.classname";

	/** The launcher parameter with the welcome screen, opened after the login. */
	public static final String PARAM_WELCOMESCREEN = "Application.WelcomeScreen";

	/** The launcher parameter with the home screen, opened after the login. */
	public static final String PARAM_HOMESCREEN = "Application.HomeScreen";

	/** The launcher parameter with the language. */
	public static final String PARAM_LANGUAGE = "Application.language";

	/** The launcher parameter with the time zone. */
	public static final String PARAM_TIMEZONE = "Application.timeZone";

	/** The launcher parameter with the translation resource. */
	public static final String PARAM_TRANSLATION = "Application.translation";

	/** The launcher parameter with the title of the application. */
	public static final String PARAM_TITLE = "Application.title";

	/** The launcher parameter with the class name of an {@link IProjXApplicationListener}. */
	public static final String PARAM_LISTENERCLASS = "Application.listenerClass";

	/** The launcher parameter with the class name of an {@link IProjXStateListener}. */
	public static final String PARAM_STATELISTENERCLASS = "Application.stateListenerClass";

	/** The launcher parameter with the user name for the automatic login. */
	public static final String PARAM_LOGIN_USERNAME = "Application.Login.username";

	/** The launcher parameter with the password for the automatic login. */
	public static final String PARAM_LOGIN_PASSWORD = "Application.Login.password";

	/** The launcher parameter that offers to remember the login for the next automatic login. */
	public static final String PARAM_LOGIN_AUTOLOGIN = "Application.Login.autologin";

	/** The launcher parameter with the {@link IAuthenticator} classes of the automatic login (comma separated). */
	public static final String PARAM_AUTHENTICATOR = "Application.authenticator";

	/** The launcher parameter with the desktop background color. */
	public static final String PARAM_DESKTOP_BACKGROUND = "Application.Desktop.background";

	/** The launcher parameter with the desktop background image. */
	public static final String PARAM_DESKTOP_IMAGE = "Application.Desktop.image";

	/** The launcher parameter with the icon image of internal frames. */
	public static final String PARAM_INTERNALFRAME_IMAGE = "Application.InternalFrame.image";

	/** The launcher parameter that shows the menu. */
	public static final String PARAM_MENU_VISIBLE = "Application.Menu.visible";

	/** The connection property with the work screens of the user: <code>String[][]</code> of {caption, className, role...}. */
	public static final String PROP_WORKSCREENS = "workscreens";

	/** The connection property with the roles of the user: <code>String[]</code>. */
	public static final String PROP_ROLES = "roles";

	/** The connection property that tells the user to change the password. */
	public static final String PROP_CHANGEPASSWORD = "client.changepassword";

	/** The connection property with a published maintenance information: a bean with MESSAGE, DELAY (minutes) and ACTIVE. */
	public static final String PROP_CALLBACK_MAINTENANCE = "server.callback.MAINTENANCE";

	/** The connection property with the user information. */
	public static final String PROP_USERINFO = "userinfo";

	//****************************************************************
	// Class members
	//****************************************************************

	/** The master connection of the logged in user. */
	private transient MasterConnection masterConnection;

	/** The login. */
	private transient ILogin login;

	/** The login error that is being handled; it is shown in the login. */
	private transient Throwable loginError;

	/** The menu. */
	private transient Menu menu;

	/** The work screen manager. */
	private transient IWorkScreenManager workScreenManager;

	/** The work screen loader or <code>null</code> for the own class loader. */
	private transient IWorkScreenLoader workScreenLoader;

	/** The open work screens in the order they were opened. */
	private transient List<IWorkScreen> openScreens = new ArrayList<IWorkScreen>();

	/** The open contents (without work screens) in the order they were opened. */
	private transient List<IContent> openContents = new ArrayList<IContent>();

	/** The containers of the open contents and work screens. */
	private transient Map<IContent, IContainer> containers = new IdentityHashMap<IContent, IContainer>();

	/** The modality with which each work screen was opened. */
	private transient Map<IWorkScreen, Modality> modalities = new IdentityHashMap<IWorkScreen, Modality>();

	/** The class name with which each work screen was opened (a loader's screen need not be of the class). */
	private transient Map<IWorkScreen, String> classNames = new IdentityHashMap<IWorkScreen, String>();

	/** The active work screen. */
	private transient IWorkScreen activeScreen;

	/** The registered work screens: class name to its menu information. */
	private transient Map<String, ScreenInfo> screenInfos = new LinkedHashMap<String, ScreenInfo>();

	/** The dynamic contents of the application, by name. */
	private transient Map<String, Object> dynamicContents = new HashMap<String, Object>();

	/** The roles of the logged in user. */
	private transient String[] roles;

	/** The application setups that were applied. */
	private transient List<IApplicationSetup> applicationSetups;

	/** The shown error or <code>null</code>. */
	private transient Error error;

	/** The class name of the error or <code>null</code> for the default. */
	private transient String errorClassName;

	/** The data source of the application connection. */
	private transient RemoteDataSource dataSource;

	/** The listener for the exceptions of the exception handler. */
	private transient IExceptionListener exceptionListener;

	/** The maintenance information or <code>null</code>. */
	private transient Maintenance maintenance;

	/** The state listener or <code>null</code>. */
	private transient IProjXStateListener stateListener;

	/** The language. */
	private String language;

	/** The time zone id. */
	private String timeZoneId;

	/** Whether changes are committed automatically. */
	private boolean autoCommit = true;

	/** Whether a work screen is saved when another is activated. */
	private boolean automaticSaveOnDeactivate = true;

	/** Whether the own connection of a work screen is closed with the screen. */
	private boolean closeScreenConnection = true;

	/** Whether the login runs in its own thread. */
	private boolean useLoginThread = false;

	/** The thread of the running login in its own thread or <code>null</code>. */
	private transient volatile Thread loginThread;

	/** Whether the welcome screen is opened after login. */
	private Boolean openWelcomeScreenEnabled = Boolean.TRUE;

	/** Whether the home screen is opened after login. */
	private Boolean openHomeScreenEnabled = Boolean.TRUE;

	/** Whether open work screens are closed when another is opened. */
	private Boolean autoCloseScreen = Boolean.FALSE;

	/** Whether only one work screen is shown at once. */
	private boolean showOnlyOneScreen = false;

	/** Whether an open single instance screen is activated later instead of at once. */
	private boolean openSingleInstanceScreenWithDelay = true;

	/** Whether the work screens are shown as tabs. */
	private boolean tabMode = false;

	/** The modality for all work screens or <code>null</code> for the screen's own. */
	private Modality workScreenModality;

	/** Whether the meta data cache role of data sources may change. */
	private boolean allowMetaDataCacheRoleChange = true;

	/** Whether the user has to change the password. */
	private boolean forceChangePassword = false;

	/** Whether the user was authenticated automatically. */
	private boolean automaticAuthenticated = false;

	/** The credentials of the authenticator during the automatic login; its other keys are connection properties. */
	private transient Hashtable<String, Object> authCredentials;

	/** Whether the error details are shown. */
	private boolean showErrorDetails = true;

	/** Whether a logout is running. */
	private boolean loggingOut = false;

	/** Whether the application is destroying. */
	private boolean destroying = false;

	/** Whether the application is destroyed. */
	private boolean destroyed = false;

	/** The number of running work screen openings. */
	private int openingWorkScreen = 0;

	/** Whether all work screens are closing. */
	private boolean closingAll = false;

	/** Whether the application was initialized. */
	private boolean initialized = false;

	/** Whether the logged in user was initialized. */
	private boolean userInitialized = false;

	// Event handlers --------------------------------------------------

	/** before save. */
	private transient ProjXApplicationHandler<IBeforeSaveProjXListener> eventBeforeSave;
	/** after save. */
	private transient ProjXApplicationHandler<IAfterSaveProjXListener> eventAfterSave;
	/** before commit. */
	private transient ProjXApplicationHandler<IBeforeCommitProjXListener> eventBeforeCommit;
	/** after commit. */
	private transient ProjXApplicationHandler<IAfterCommitProjXListener> eventAfterCommit;
	/** before rollback. */
	private transient ProjXApplicationHandler<IBeforeRollbackProjXListener> eventBeforeRollback;
	/** after rollback. */
	private transient ProjXApplicationHandler<IAfterRollbackProjXListener> eventAfterRollback;
	/** before reload. */
	private transient ProjXApplicationHandler<IBeforeReloadProjXListener> eventBeforeReload;
	/** after reload. */
	private transient ProjXApplicationHandler<IAfterReloadProjXListener> eventAfterReload;
	/** before undo. */
	private transient ProjXApplicationHandler<IBeforeUndoProjXListener> eventBeforeUndo;
	/** after undo. */
	private transient ProjXApplicationHandler<IAfterUndoProjXListener> eventAfterUndo;
	/** before redo. */
	private transient ProjXApplicationHandler<IBeforeRedoProjXListener> eventBeforeRedo;
	/** after redo. */
	private transient ProjXApplicationHandler<IAfterRedoProjXListener> eventAfterRedo;
	/** veto open work screen. */
	private transient ProjXApplicationHandler<IVetoOpenWorkScreenListener> eventVetoOpenWorkScreen;
	/** before open work screen. */
	private transient ProjXApplicationHandler<IBeforeOpenWorkScreenListener> eventBeforeOpenWorkScreen;
	/** after open work screen. */
	private transient ProjXApplicationHandler<IAfterOpenWorkScreenListener> eventAfterOpenWorkScreen;
	/** before close work screen. */
	private transient ProjXApplicationHandler<IBeforeCloseWorkScreenListener> eventBeforeCloseWorkScreen;
	/** after close work screen. */
	private transient ProjXApplicationHandler<IAfterCloseWorkScreenListener> eventAfterCloseWorkScreen;
	/** before destroy work screen. */
	private transient ProjXApplicationHandler<IBeforeDestroyWorkScreenListener> eventBeforeDestroyWorkScreen;
	/** after destroy work screen. */
	private transient ProjXApplicationHandler<IAfterDestroyWorkScreenListener> eventAfterDestroyWorkScreen;
	/** open work screen exception. */
	private transient ProjXApplicationHandler<IOpenWorkScreenExceptionListener> eventOpenWorkScreenException;
	/** pre opened work screen. */
	private transient ProjXApplicationHandler<IPreOpenedWorkScreenListener> eventPreOpenedWorkScreen;
	/** before configure menu. */
	private transient ProjXApplicationHandler<IBeforeConfigureMenuListener> eventBeforeConfigureMenu;
	/** after configure menu. */
	private transient ProjXApplicationHandler<IAfterConfigureMenuListener> eventAfterConfigureMenu;
	/** before open connection. */
	private transient ProjXApplicationHandler<IBeforeOpenConnectionListener> eventBeforeOpenConnection;
	/** after open connection. */
	private transient ProjXApplicationHandler<IAfterOpenConnectionListener> eventAfterOpenConnection;
	/** auto login exception. */
	private transient ProjXApplicationHandler<IAutoLoginExceptionListener> eventAutoLoginException;
	/** before tab mode. */
	private transient ProjXApplicationHandler<IBeforeTabModeListener> eventBeforeTabMode;
	/** after tab mode. */
	private transient ProjXApplicationHandler<IAfterTabModeListener> eventAfterTabMode;
	/** before open error. */
	private transient ProjXApplicationHandler<IBeforeOpenErrorListener> eventBeforeOpenError;
	/** after close error. */
	private transient ProjXApplicationHandler<IAfterCloseErrorListener> eventAfterCloseError;
	/** update language. */
	private transient ProjXApplicationHandler<IUpdateLanguageListener> eventUpdateLanguage;
	/** update time zone. */
	private transient ProjXApplicationHandler<IUpdateTimeZoneListener> eventUpdateTimeZone;
	/** before login. */
	private transient ProjXApplicationHandler<IBeforeLoginProjXListener> eventBeforeLogin;
	/** before logout. */
	private transient ProjXApplicationHandler<IBeforeLogoutProjXListener> eventBeforeLogout;
	/** before communication exception. */
	private transient ProjXApplicationHandler<IBeforeCommunicationExceptionListener> eventBeforeCommunicationException;
	/** after communication exception. */
	private transient ProjXApplicationHandler<IAfterCommunicationExceptionListener> eventAfterCommunicationException;
	/** open container. */
	private transient ProjXApplicationHandler<IOpenContainerListener> eventOpenContainer;
	/** before notify visible. */
	private transient ProjXApplicationHandler<IBeforeNotifyVisibleListener> eventBeforeNotifyVisible;
	/** after notify visible. */
	private transient ProjXApplicationHandler<IAfterNotifyVisibleListener> eventAfterNotifyVisible;
	/** after login visible. */
	private transient ProjXApplicationHandler<IAfterLoginVisibleListener> eventAfterLoginVisible;
	/** before destroy. */
	private transient ProjXApplicationHandler<IBeforeDestroyProjXListener> eventBeforeDestroy;
	/** after destroy. */
	private transient ProjXApplicationHandler<IAfterDestroyProjXListener> eventAfterDestroy;
	/** before init user. */
	private transient ProjXApplicationHandler<IBeforeInitUserProjXListener> eventBeforeInitUser;
	/** after init user. */
	private transient ProjXApplicationHandler<IAfterInitUserProjXListener> eventAfterInitUser;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new <code>ProjX</code> application for a launcher and initializes it.
	 * 
	 * @param pLauncher the launcher
	 * @throws Throwable if the application can not be initialized
	 */
	public ProjX(UILauncher pLauncher) throws Throwable
	{
		super(pLauncher);

		// initApplication is protected and guarded by the initialized flag, so a subclass that
		// calls it again, before or after this call, still runs the setup only once.
		initApplication(pLauncher);
	}

	/**
	 * Initializes the application: the setup, the defaults, the language, the work screen manager,
	 * the desktop, the menu and the login.
	 * 
	 * @param pLauncher the launcher
	 * @throws Throwable if the initialization fails
	 */
	protected void initApplication(UILauncher pLauncher) throws Throwable
	{
		// The flag is set before any step runs, so a second call never retries an initialization
		// that failed halfway; the fields set up to the failure keep their values.
		if (initialized)
		{
			return;
		}

		initialized = true;

		// the name of the application component is the title of the application
		String title = pLauncher.getParameter(PARAM_TITLE);

		// A missing title falls back to the launcher's name parameter; with neither, the component
		// keeps its name and updateTitle later leaves the launcher title untouched as well.
		if (title == null)
		{
			title = pLauncher.getParameter(PARAM_NAME);
		}

		if (title != null)
		{
			setName(title);
		}

		String stateListenerClass = pLauncher.getParameter(PARAM_STATELISTENERCLASS);

		// A blank parameter counts as absent. The class is loaded through
		// getWorkScreenClassLoader, so a work screen loader set by then can provide it, and it
		// needs a public no-argument constructor.
		if (stateListenerClass != null && stateListenerClass.trim().length() > 0)
		{
			stateListener = (IProjXStateListener)createInstance(stateListenerClass.trim());
		}

		String listenerClass = pLauncher.getParameter(PARAM_LISTENERCLASS);

		if (listenerClass != null && listenerClass.trim().length() > 0)
		{
			// The application listener is registered before initSetup, so it already receives
			// every event dispatched during the rest of the initialization, such as the configure
			// menu events.
			addApplicationListener((IProjXApplicationListener)createInstance(listenerClass.trim()));
		}

		if (stateListener != null)
		{
			// The state listener hooks run in a fixed order: initSetup, beforeInit,
			// initWorkScreenManager, afterInit, beforeDesktop, afterDesktop, beforeMenu,
			// afterMenu, beforeLogin, afterLogin. Moving a phase changes what a hook can already
			// see on the application.
			stateListener.initSetup(this);
		}

		initSetup();

		if (stateListener != null)
		{
			stateListener.beforeInit(this);
		}

		// configureDefaults may switch autoCommit off. updateMenu reads that flag for the rollback
		// item, so it has to run before the menu is configured below.
		configureDefaults();

		String lang = pLauncher.getParameter(PARAM_LANGUAGE);

		// The language falls back to the launcher locale and then to the JVM default locale; e.g.
		// with no parameter and a launcher locale de_AT, the stored language code is de.
		if (lang == null || lang.trim().length() == 0)
		{
			Locale locale = pLauncher.getLocale();

			lang = locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage();
		}

		language = lang.trim();

		String tz = pLauncher.getParameter(PARAM_TIMEZONE);

		// A non-blank parameter is stored trimmed as given; otherwise the launcher's time zone id
		// is used, and then the JVM default zone's id.
		if (tz != null && tz.trim().length() > 0)
		{
			timeZoneId = tz.trim();
		}
		else
		{
			TimeZone zone = pLauncher.getTimeZone();

			timeZoneId = zone != null ? zone.getID() : TimeZone.getDefault().getID();
		}

		// The map is null when no resource exists for the language. The application then keeps no
		// translation, while the launcher always gets a map, an empty one if needed, so its
		// windows have one to use.
		TranslationMap translation = loadTranslationMap(language);

		setTranslation(translation);

		// the launcher holds the translation for the windows of the application, an empty one without translation
		getLauncher().setTranslation(translation != null ? translation : new TranslationMap());

		// The content pane is added only when it is a separate component that no container holds
		// yet, so running this again never adds it twice.
		if (getContentPane() != this && getContentPane().getParent() == null)
		{
			add(getContentPane(), UIBorderLayout.CENTER);
		}

		// The manager is created and initialized before the desktop and menu, because
		// openWorkScreen, isModal, activateWorkScreen and destroyContent all call into it.
		workScreenManager = createWorkScreenManager();

		workScreenManager.init(this);

		if (stateListener != null)
		{
			stateListener.initWorkScreenManager(this);
			stateListener.afterInit(this);
			stateListener.beforeDesktop(this);
		}

		// configureDesktopPane is an empty hook for subclasses; updateDesktop then applies the
		// background colour parameter on top of whatever the hook set.
		configureDesktopPane(getDesktopPane());

		updateDesktop();

		if (stateListener != null)
		{
			stateListener.afterDesktop(this, getDesktopPane());
			stateListener.beforeMenu(this);
		}

		// The menu is configured now with the standard items and any screens registered so far. It
		// stays hidden until afterLogin decides its visibility from PARAM_MENU_VISIBLE.
		menu = createMenu();

		configureMenuIntern();

		menu.setVisible(false);

		if (stateListener != null)
		{
			stateListener.afterMenu(this, menu);
			stateListener.beforeLogin(this);
		}

		// The login is created last, so its configure call already sees the finished desktop, menu
		// and translation of the application.
		login = createLogin();
		login.configure(this);

		if (stateListener != null)
		{
			stateListener.afterLogin(this, login);
		}

		// No one is logged in yet, so the title is the plain application title without a user
		// name.
		updateTitle();
	}

	/**
	 * Called first during the initialization; sets up global settings of the application.
	 */
	protected void initSetup()
	{
		// Any value other than a case-insensitive true, e.g. yes, turns the details off, since
		// Boolean.parseBoolean returns false for it; without the parameter the field keeps its
		// default true.
		String value = getLauncher().getParameter("Application.showErrorDetails");

		if (value != null)
		{
			showErrorDetails = Boolean.parseBoolean(value.trim());
		}
	}

	/**
	 * Configures the default settings (images, editors) of the application: the images of the
	 * {@link MaterialTheme}.
	 */
	protected void configureDefaults()
	{
		// The theme is applied on every initialization before the mode parameter is read, so later
		// settings can still override its images.
		new MaterialTheme().apply(this);

		String mode = getLauncher().getParameter("Application.mode");

		// Only the value manual (trimmed, case ignored) switches to manual commit; every other
		// mode and a missing parameter keep autoCommit true.
		if (mode != null && "manual".equalsIgnoreCase(mode.trim()))
		{
			autoCommit = false;
		}
	}

	/**
	 * Creates an instance of a class with its default constructor.
	 * 
	 * @param pClassName the class name
	 * @return the instance
	 * @throws Throwable if the class can not be created
	 */
	private Object createInstance(String pClassName) throws Throwable
	{
		ClassLoader loader = getWorkScreenClassLoader(this);

		try
		{
			// The class is initialized while it is loaded and then created through its public
			// no-argument constructor; a missing constructor reaches the caller as
			// NoSuchMethodException.
			return Class.forName(pClassName, true, loader).getConstructor().newInstance();
		}
		catch (InvocationTargetException ite)
		{
			// Unwrapping makes the constructor's own exception, not the reflection wrapper, reach
			// the caller and the error handling.
			throw ite.getCause();
		}
	}

	/**
	 * Creates an instance of a class with a constructor for the application, or its default
	 * constructor.
	 * 
	 * @param pClassName the class name
	 * @return the instance
	 * @throws Throwable if the class can not be created
	 */
	private Object createInstanceWithApplication(String pClassName) throws Throwable
	{
		Class<?> clazz = Class.forName(pClassName, true, getWorkScreenClassLoader(this));

		try
		{
			for (Constructor<?> cons : clazz.getConstructors())
			{
				Class<?>[] types = cons.getParameterTypes();

				// The first public constructor with a single parameter that accepts this
				// application wins, e.g. one taking ProjX or IApplication. getConstructors returns
				// them in no fixed order, so a class with several such constructors may get either
				// one.
				if (types.length == 1 && types[0].isInstance(this))
				{
					return cons.newInstance(this);
				}
			}

			// Without a matching single-argument constructor the no-argument constructor is used;
			// if neither exists, NoSuchMethodException reaches the caller.
			return clazz.getConstructor().newInstance();
		}
		catch (InvocationTargetException ite)
		{
			throw ite.getCause();
		}
	}

	/**
	 * Creates the work screen manager: the class of the launcher parameter
	 * {@link #PARAM_WORKSCREENMANAGER_CLASSNAME} or an {@link InternalFrameWorkScreenManager}.
	 * 
	 * @return the work screen manager
	 * @throws Throwable if the manager can not be created
	 */
	protected IWorkScreenManager createWorkScreenManager() throws Throwable
	{
		String className = getLauncher().getParameter(PARAM_WORKSCREENMANAGER_CLASSNAME);

		if (className != null && className.trim().length() > 0)
		{
			// A custom manager is created with its no-argument constructor and must implement
			// IWorkScreenManager, or the cast throws ClassCastException during initialization.
			return (IWorkScreenManager)createInstance(className.trim());
		}

		// Without the parameter every application uses internal frames on the desktop as
		// containers for its work screens.
		return new InternalFrameWorkScreenManager();
	}

	/**
	 * Creates the menu: the class of the launcher parameter {@link #PARAM_MENU_CLASSNAME} (with a
	 * constructor for the application) or a {@link Menu}.
	 * 
	 * @return the menu
	 * @throws Throwable if the menu can not be created
	 */
	protected Menu createMenu() throws Throwable
	{
		String className = getLauncher().getParameter(PARAM_MENU_CLASSNAME);

		if (className != null && className.trim().length() > 0)
		{
			// A custom menu class has to extend Menu; unlike the login and the manager, it may
			// receive the application through its constructor.
			return (Menu)createInstanceWithApplication(className.trim());
		}

		// The default menu is bound to this application through its constructor.
		return new Menu(this);
	}

	/**
	 * Creates the login: the class of the launcher parameter {@link #PARAM_LOGIN_CLASSNAME} or a
	 * {@link Login}. The caller configures it for this application.
	 * 
	 * @return the login
	 * @throws Throwable if the login can not be created
	 */
	protected ILogin createLogin() throws Throwable
	{
		String className = getLauncher().getParameter(PARAM_LOGIN_CLASSNAME);

		ILogin newLogin;

		if (className != null && className.trim().length() > 0)
		{
			// The login is only created here; initApplication calls configure on it afterwards,
			// whichever class it is.
			newLogin = (ILogin)createInstance(className.trim());
		}
		else
		{
			newLogin = new Login();
		}

		return newLogin;
	}

	/**
	 * Registers a listener for all application events.
	 * 
	 * @param pListener the listener
	 */
	private void addApplicationListener(IProjXApplicationListener pListener)
	{
		// Each getter call creates its handler on first use, so after this registration dispatch
		// finds a non-null handler for every event. The string names the method of pListener that
		// the handler calls, so it has to match the listener interface exactly.
		eventBeforeSave().addListener(pListener, "beforeSave");
		eventAfterSave().addListener(pListener, "afterSave");
		eventBeforeCommit().addListener(pListener, "beforeCommit");
		eventAfterCommit().addListener(pListener, "afterCommit");
		eventBeforeRollback().addListener(pListener, "beforeRollback");
		eventAfterRollback().addListener(pListener, "afterRollback");
		eventBeforeReload().addListener(pListener, "beforeReload");
		eventAfterReload().addListener(pListener, "afterReload");
		eventBeforeUndo().addListener(pListener, "beforeUndo");
		eventAfterUndo().addListener(pListener, "afterUndo");
		eventBeforeRedo().addListener(pListener, "beforeRedo");
		eventAfterRedo().addListener(pListener, "afterRedo");
		eventVetoOpenWorkScreen().addListener(pListener, "vetoOpenWorkScreen");
		eventBeforeOpenWorkScreen().addListener(pListener, "beforeOpenWorkScreen");
		eventAfterOpenWorkScreen().addListener(pListener, "afterOpenWorkScreen");
		eventBeforeCloseWorkScreen().addListener(pListener, "beforeCloseWorkScreen");
		eventAfterCloseWorkScreen().addListener(pListener, "afterCloseWorkScreen");
		eventBeforeDestroyWorkScreen().addListener(pListener, "beforeDestroyWorkScreen");
		eventAfterDestroyWorkScreen().addListener(pListener, "afterDestroyWorkScreen");
		eventBeforeConfigureMenu().addListener(pListener, "beforeConfigureMenu");
		eventAfterConfigureMenu().addListener(pListener, "afterConfigureMenu");
		eventBeforeOpenConnection().addListener(pListener, "beforeOpenConnection");
		eventAfterOpenConnection().addListener(pListener, "afterOpenConnection");
		eventAutoLoginException().addListener(pListener, "autoLoginException");
		eventBeforeTabMode().addListener(pListener, "beforeTabMode");
		eventAfterTabMode().addListener(pListener, "afterTabMode");
		eventBeforeOpenError().addListener(pListener, "beforeOpenError");
		eventAfterCloseError().addListener(pListener, "afterCloseError");
		eventUpdateLanguage().addListener(pListener, "updateLanguage");
		eventBeforeLogin().addListener(pListener, "beforeLogin");
		eventBeforeLogout().addListener(pListener, "beforeLogout");
		eventBeforeCommunicationException().addListener(pListener, "beforeCommunicationException");
		eventAfterCommunicationException().addListener(pListener, "afterCommunicationException");
		eventOpenContainer().addListener(pListener, "openContainer");
		eventOpenWorkScreenException().addListener(pListener, "openWorkScreenException");
		eventBeforeNotifyVisible().addListener(pListener, "beforeNotifyVisible");
		eventAfterNotifyVisible().addListener(pListener, "afterNotifyVisible");
		eventAfterLoginVisible().addListener(pListener, "afterLoginVisible");
		eventBeforeDestroy().addListener(pListener, "beforeDestroy");
		eventAfterDestroy().addListener(pListener, "afterDestroy");
		// The method name here is preOpenedScreen, while the handler is eventPreOpenedWorkScreen;
		// the string, not the handler name, decides which listener method runs.
		eventPreOpenedWorkScreen().addListener(pListener, "preOpenedScreen");
		eventBeforeInitUser().addListener(pListener, "beforeInitUser");
		eventAfterInitUser().addListener(pListener, "afterInitUser");
	}

	/**
	 * Dispatches an event, if the handler exists.
	 * 
	 * @param pHandler the handler or <code>null</code>
	 * @param pParameter the event parameters
	 */
	private static void dispatch(ProjXApplicationHandler<?> pHandler, Object... pParameter)
	{
		// dispatch reads the handler fields, not the getters, so an event that nobody registered
		// for creates no handler and is skipped silently.
		if (pHandler != null)
		{
			// The parameters are passed in the order given by each caller, e.g. the application
			// first and then the event's subject, such as the connection or the menu.
			pHandler.dispatchEvent(pParameter);
		}
	}

	//****************************************************************
	// Event handlers
	//****************************************************************

	/**
	 * Gets the event handler that is called before the work screens are saved.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeSaveProjXListener> eventBeforeSave()
	{
		// Each getter creates its handler on first call and keeps it from then on; until then the
		// field stays null, which dispatch treats as having no listeners.
		if (eventBeforeSave == null)
		{
			eventBeforeSave = new ProjXApplicationHandler<IBeforeSaveProjXListener>(IBeforeSaveProjXListener.class);
		}

		return eventBeforeSave;
	}

	/**
	 * Gets the event handler that is called after the work screens were saved.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterSaveProjXListener> eventAfterSave()
	{
		if (eventAfterSave == null)
		{
			eventAfterSave = new ProjXApplicationHandler<IAfterSaveProjXListener>(IAfterSaveProjXListener.class);
		}

		return eventAfterSave;
	}

	/**
	 * Gets the event handler that is called before the changes are committed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeCommitProjXListener> eventBeforeCommit()
	{
		if (eventBeforeCommit == null)
		{
			eventBeforeCommit = new ProjXApplicationHandler<IBeforeCommitProjXListener>(IBeforeCommitProjXListener.class);
		}

		return eventBeforeCommit;
	}

	/**
	 * Gets the event handler that is called after the changes were committed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterCommitProjXListener> eventAfterCommit()
	{
		if (eventAfterCommit == null)
		{
			eventAfterCommit = new ProjXApplicationHandler<IAfterCommitProjXListener>(IAfterCommitProjXListener.class);
		}

		return eventAfterCommit;
	}

	/**
	 * Gets the event handler that is called before the changes are rolled back.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeRollbackProjXListener> eventBeforeRollback()
	{
		if (eventBeforeRollback == null)
		{
			eventBeforeRollback = new ProjXApplicationHandler<IBeforeRollbackProjXListener>(IBeforeRollbackProjXListener.class);
		}

		return eventBeforeRollback;
	}

	/**
	 * Gets the event handler that is called after the changes were rolled back.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterRollbackProjXListener> eventAfterRollback()
	{
		if (eventAfterRollback == null)
		{
			eventAfterRollback = new ProjXApplicationHandler<IAfterRollbackProjXListener>(IAfterRollbackProjXListener.class);
		}

		return eventAfterRollback;
	}

	/**
	 * Gets the event handler that is called before the work screens are reloaded.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeReloadProjXListener> eventBeforeReload()
	{
		if (eventBeforeReload == null)
		{
			eventBeforeReload = new ProjXApplicationHandler<IBeforeReloadProjXListener>(IBeforeReloadProjXListener.class);
		}

		return eventBeforeReload;
	}

	/**
	 * Gets the event handler that is called after the work screens were reloaded.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterReloadProjXListener> eventAfterReload()
	{
		if (eventAfterReload == null)
		{
			eventAfterReload = new ProjXApplicationHandler<IAfterReloadProjXListener>(IAfterReloadProjXListener.class);
		}

		return eventAfterReload;
	}

	/**
	 * Gets the event handler that is called before an undo.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeUndoProjXListener> eventBeforeUndo()
	{
		if (eventBeforeUndo == null)
		{
			eventBeforeUndo = new ProjXApplicationHandler<IBeforeUndoProjXListener>(IBeforeUndoProjXListener.class);
		}

		return eventBeforeUndo;
	}

	/**
	 * Gets the event handler that is called after an undo.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterUndoProjXListener> eventAfterUndo()
	{
		if (eventAfterUndo == null)
		{
			eventAfterUndo = new ProjXApplicationHandler<IAfterUndoProjXListener>(IAfterUndoProjXListener.class);
		}

		return eventAfterUndo;
	}

	/**
	 * Gets the event handler that is called before a redo.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeRedoProjXListener> eventBeforeRedo()
	{
		if (eventBeforeRedo == null)
		{
			eventBeforeRedo = new ProjXApplicationHandler<IBeforeRedoProjXListener>(IBeforeRedoProjXListener.class);
		}

		return eventBeforeRedo;
	}

	/**
	 * Gets the event handler that is called after a redo.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterRedoProjXListener> eventAfterRedo()
	{
		if (eventAfterRedo == null)
		{
			eventAfterRedo = new ProjXApplicationHandler<IAfterRedoProjXListener>(IAfterRedoProjXListener.class);
		}

		return eventAfterRedo;
	}

	/**
	 * Gets the event handler that is called when a work screen should be opened; a listener vetoes with an exception.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IVetoOpenWorkScreenListener> eventVetoOpenWorkScreen()
	{
		// openWorkScreen dispatches this before closing any other screen or creating the new one,
		// so a throwing listener stops the opening with no screen to clean up; the exception
		// listeners are still told unless it is a SilentAbortException.
		if (eventVetoOpenWorkScreen == null)
		{
			eventVetoOpenWorkScreen = new ProjXApplicationHandler<IVetoOpenWorkScreenListener>(IVetoOpenWorkScreenListener.class);
		}

		return eventVetoOpenWorkScreen;
	}

	/**
	 * Gets the event handler that is called before a work screen is opened.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeOpenWorkScreenListener> eventBeforeOpenWorkScreen()
	{
		if (eventBeforeOpenWorkScreen == null)
		{
			eventBeforeOpenWorkScreen = new ProjXApplicationHandler<IBeforeOpenWorkScreenListener>(IBeforeOpenWorkScreenListener.class);
		}

		return eventBeforeOpenWorkScreen;
	}

	/**
	 * Gets the event handler that is called after a work screen was opened.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterOpenWorkScreenListener> eventAfterOpenWorkScreen()
	{
		if (eventAfterOpenWorkScreen == null)
		{
			eventAfterOpenWorkScreen = new ProjXApplicationHandler<IAfterOpenWorkScreenListener>(IAfterOpenWorkScreenListener.class);
		}

		return eventAfterOpenWorkScreen;
	}

	/**
	 * Gets the event handler that is called before a work screen is closed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeCloseWorkScreenListener> eventBeforeCloseWorkScreen()
	{
		if (eventBeforeCloseWorkScreen == null)
		{
			eventBeforeCloseWorkScreen = new ProjXApplicationHandler<IBeforeCloseWorkScreenListener>(IBeforeCloseWorkScreenListener.class);
		}

		return eventBeforeCloseWorkScreen;
	}

	/**
	 * Gets the event handler that is called after a work screen was closed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterCloseWorkScreenListener> eventAfterCloseWorkScreen()
	{
		if (eventAfterCloseWorkScreen == null)
		{
			eventAfterCloseWorkScreen = new ProjXApplicationHandler<IAfterCloseWorkScreenListener>(IAfterCloseWorkScreenListener.class);
		}

		return eventAfterCloseWorkScreen;
	}

	/**
	 * Gets the event handler that is called before a work screen is destroyed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeDestroyWorkScreenListener> eventBeforeDestroyWorkScreen()
	{
		if (eventBeforeDestroyWorkScreen == null)
		{
			eventBeforeDestroyWorkScreen = new ProjXApplicationHandler<IBeforeDestroyWorkScreenListener>(IBeforeDestroyWorkScreenListener.class);
		}

		return eventBeforeDestroyWorkScreen;
	}

	/**
	 * Gets the event handler that is called after a work screen was destroyed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterDestroyWorkScreenListener> eventAfterDestroyWorkScreen()
	{
		if (eventAfterDestroyWorkScreen == null)
		{
			eventAfterDestroyWorkScreen = new ProjXApplicationHandler<IAfterDestroyWorkScreenListener>(IAfterDestroyWorkScreenListener.class);
		}

		return eventAfterDestroyWorkScreen;
	}

	/**
	 * Gets the event handler that is called when opening a work screen failed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IOpenWorkScreenExceptionListener> eventOpenWorkScreenException()
	{
		if (eventOpenWorkScreenException == null)
		{
			eventOpenWorkScreenException = new ProjXApplicationHandler<IOpenWorkScreenExceptionListener>(IOpenWorkScreenExceptionListener.class);
		}

		return eventOpenWorkScreenException;
	}

	/**
	 * Gets the event handler that is called after a work screen was created and before it is shown.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IPreOpenedWorkScreenListener> eventPreOpenedWorkScreen()
	{
		// This is dispatched after the screen is created and its modal flag set, but before it is
		// added to openScreens or gets a container, so a listener can still close other screens
		// first.
		if (eventPreOpenedWorkScreen == null)
		{
			eventPreOpenedWorkScreen = new ProjXApplicationHandler<IPreOpenedWorkScreenListener>(IPreOpenedWorkScreenListener.class);
		}

		return eventPreOpenedWorkScreen;
	}

	/**
	 * Gets the event handler that is called before the menu is configured.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeConfigureMenuListener> eventBeforeConfigureMenu()
	{
		if (eventBeforeConfigureMenu == null)
		{
			eventBeforeConfigureMenu = new ProjXApplicationHandler<IBeforeConfigureMenuListener>(IBeforeConfigureMenuListener.class);
		}

		return eventBeforeConfigureMenu;
	}

	/**
	 * Gets the event handler that is called after the menu was configured.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterConfigureMenuListener> eventAfterConfigureMenu()
	{
		if (eventAfterConfigureMenu == null)
		{
			eventAfterConfigureMenu = new ProjXApplicationHandler<IAfterConfigureMenuListener>(IAfterConfigureMenuListener.class);
		}

		return eventAfterConfigureMenu;
	}

	/**
	 * Gets the event handler that is called before a connection is opened.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeOpenConnectionListener> eventBeforeOpenConnection()
	{
		if (eventBeforeOpenConnection == null)
		{
			eventBeforeOpenConnection = new ProjXApplicationHandler<IBeforeOpenConnectionListener>(IBeforeOpenConnectionListener.class);
		}

		return eventBeforeOpenConnection;
	}

	/**
	 * Gets the event handler that is called after a connection was opened.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterOpenConnectionListener> eventAfterOpenConnection()
	{
		if (eventAfterOpenConnection == null)
		{
			eventAfterOpenConnection = new ProjXApplicationHandler<IAfterOpenConnectionListener>(IAfterOpenConnectionListener.class);
		}

		return eventAfterOpenConnection;
	}

	/**
	 * Gets the event handler that is called when the automatic login failed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAutoLoginExceptionListener> eventAutoLoginException()
	{
		if (eventAutoLoginException == null)
		{
			eventAutoLoginException = new ProjXApplicationHandler<IAutoLoginExceptionListener>(IAutoLoginExceptionListener.class);
		}

		return eventAutoLoginException;
	}

	/**
	 * Gets the event handler that is called before the tab mode changes.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeTabModeListener> eventBeforeTabMode()
	{
		// setTabMode dispatches the before and after events only when the mode really changes;
		// setting the current value again sends nothing.
		if (eventBeforeTabMode == null)
		{
			eventBeforeTabMode = new ProjXApplicationHandler<IBeforeTabModeListener>(IBeforeTabModeListener.class);
		}

		return eventBeforeTabMode;
	}

	/**
	 * Gets the event handler that is called after the tab mode changed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterTabModeListener> eventAfterTabMode()
	{
		if (eventAfterTabMode == null)
		{
			eventAfterTabMode = new ProjXApplicationHandler<IAfterTabModeListener>(IAfterTabModeListener.class);
		}

		return eventAfterTabMode;
	}

	/**
	 * Gets the event handler that is called before the error is shown.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeOpenErrorListener> eventBeforeOpenError()
	{
		// This is dispatched only for the first error that opens the error dialog; later errors
		// added to an open dialog do not dispatch it again.
		if (eventBeforeOpenError == null)
		{
			eventBeforeOpenError = new ProjXApplicationHandler<IBeforeOpenErrorListener>(IBeforeOpenErrorListener.class);
		}

		return eventBeforeOpenError;
	}

	/**
	 * Gets the event handler that is called after the error was closed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterCloseErrorListener> eventAfterCloseError()
	{
		if (eventAfterCloseError == null)
		{
			eventAfterCloseError = new ProjXApplicationHandler<IAfterCloseErrorListener>(IAfterCloseErrorListener.class);
		}

		return eventAfterCloseError;
	}

	/**
	 * Gets the event handler that is called after the language changed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IUpdateLanguageListener> eventUpdateLanguage()
	{
		if (eventUpdateLanguage == null)
		{
			eventUpdateLanguage = new ProjXApplicationHandler<IUpdateLanguageListener>(IUpdateLanguageListener.class);
		}

		return eventUpdateLanguage;
	}

	/**
	 * Gets the event handler that is called after the time zone changed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IUpdateTimeZoneListener> eventUpdateTimeZone()
	{
		if (eventUpdateTimeZone == null)
		{
			eventUpdateTimeZone = new ProjXApplicationHandler<IUpdateTimeZoneListener>(IUpdateTimeZoneListener.class);
		}

		return eventUpdateTimeZone;
	}

	/**
	 * Gets the event handler that is called before the login.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeLoginProjXListener> eventBeforeLogin()
	{
		if (eventBeforeLogin == null)
		{
			eventBeforeLogin = new ProjXApplicationHandler<IBeforeLoginProjXListener>(IBeforeLoginProjXListener.class);
		}

		return eventBeforeLogin;
	}

	/**
	 * Gets the event handler that is called before the logout.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeLogoutProjXListener> eventBeforeLogout()
	{
		if (eventBeforeLogout == null)
		{
			eventBeforeLogout = new ProjXApplicationHandler<IBeforeLogoutProjXListener>(IBeforeLogoutProjXListener.class);
		}

		return eventBeforeLogout;
	}

	/**
	 * Gets the event handler that is called before a communication exception is handled.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeCommunicationExceptionListener> eventBeforeCommunicationException()
	{
		if (eventBeforeCommunicationException == null)
		{
			eventBeforeCommunicationException = new ProjXApplicationHandler<IBeforeCommunicationExceptionListener>(IBeforeCommunicationExceptionListener.class);
		}

		return eventBeforeCommunicationException;
	}

	/**
	 * Gets the event handler that is called after a communication exception was handled.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterCommunicationExceptionListener> eventAfterCommunicationException()
	{
		if (eventAfterCommunicationException == null)
		{
			eventAfterCommunicationException = new ProjXApplicationHandler<IAfterCommunicationExceptionListener>(IAfterCommunicationExceptionListener.class);
		}

		return eventAfterCommunicationException;
	}

	/**
	 * Gets the event handler that is called when the container of a content is opened.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IOpenContainerListener> eventOpenContainer()
	{
		// openContainer dispatches this before the container is made visible, so listeners can
		// still change size, position or decoration.
		if (eventOpenContainer == null)
		{
			eventOpenContainer = new ProjXApplicationHandler<IOpenContainerListener>(IOpenContainerListener.class);
		}

		return eventOpenContainer;
	}

	/**
	 * Gets the event handler that is called before the application becomes visible.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeNotifyVisibleListener> eventBeforeNotifyVisible()
	{
		if (eventBeforeNotifyVisible == null)
		{
			eventBeforeNotifyVisible = new ProjXApplicationHandler<IBeforeNotifyVisibleListener>(IBeforeNotifyVisibleListener.class);
		}

		return eventBeforeNotifyVisible;
	}

	/**
	 * Gets the event handler that is called after the application became visible.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterNotifyVisibleListener> eventAfterNotifyVisible()
	{
		if (eventAfterNotifyVisible == null)
		{
			eventAfterNotifyVisible = new ProjXApplicationHandler<IAfterNotifyVisibleListener>(IAfterNotifyVisibleListener.class);
		}

		return eventAfterNotifyVisible;
	}

	/**
	 * Gets the event handler that is called after the login was shown or hidden.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterLoginVisibleListener> eventAfterLoginVisible()
	{
		// setLoginVisible dispatches this on every show request, even if the login was already
		// visible, but on a hide only when the login was visible.
		if (eventAfterLoginVisible == null)
		{
			eventAfterLoginVisible = new ProjXApplicationHandler<IAfterLoginVisibleListener>(IAfterLoginVisibleListener.class);
		}

		return eventAfterLoginVisible;
	}

	/**
	 * Gets the event handler that is called before the application is destroyed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeDestroyProjXListener> eventBeforeDestroy()
	{
		if (eventBeforeDestroy == null)
		{
			eventBeforeDestroy = new ProjXApplicationHandler<IBeforeDestroyProjXListener>(IBeforeDestroyProjXListener.class);
		}

		return eventBeforeDestroy;
	}

	/**
	 * Gets the event handler that is called after the application was destroyed.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterDestroyProjXListener> eventAfterDestroy()
	{
		if (eventAfterDestroy == null)
		{
			eventAfterDestroy = new ProjXApplicationHandler<IAfterDestroyProjXListener>(IAfterDestroyProjXListener.class);
		}

		return eventAfterDestroy;
	}

	/**
	 * Gets the event handler that is called before the user is initialized.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IBeforeInitUserProjXListener> eventBeforeInitUser()
	{
		if (eventBeforeInitUser == null)
		{
			eventBeforeInitUser = new ProjXApplicationHandler<IBeforeInitUserProjXListener>(IBeforeInitUserProjXListener.class);
		}

		return eventBeforeInitUser;
	}

	/**
	 * Gets the event handler that is called after the user was initialized.
	 * 
	 * @return the event handler
	 */
	public ProjXApplicationHandler<IAfterInitUserProjXListener> eventAfterInitUser()
	{
		if (eventAfterInitUser == null)
		{
			eventAfterInitUser = new ProjXApplicationHandler<IAfterInitUserProjXListener>(IAfterInitUserProjXListener.class);
		}

		return eventAfterInitUser;
	}

	//****************************************************************
	// Connection, login and logout
	//****************************************************************

	/**
	 * Gets the master connection of the logged in user.
	 * 
	 * @return the connection or <code>null</code> if nobody is logged in
	 */
	@Override
	public MasterConnection getConnection()
	{
		// Holds null before the first login and again after logout, which clears the field before
		// it closes the connection.
		return masterConnection;
	}

	/**
	 * Sets the master connection, e.g. of an application that is embedded in another one.
	 * 
	 * @param pConnection the master connection or <code>null</code>
	 */
	public void setConnection(AbstractConnection pConnection)
	{
		// Any connection that is not a master connection is refused; null is accepted and clears
		// the connection.
		if (pConnection != null && !(pConnection instanceof MasterConnection))
		{
			throw new IllegalArgumentException("Only a master connection can be the connection of the application!");
		}

		masterConnection = (MasterConnection)pConnection;

		// A data source bound to another connection is closed and dropped, so the next
		// getDataSource creates one on the new connection.
		if (dataSource != null && dataSource.getConnection() != masterConnection)
		{
			dataSource.close();
			dataSource = null;
		}
	}

	/**
	 * Gets whether a user is logged in and the connection is open.
	 * 
	 * @return <code>true</code> if connected
	 */
	@Override
	public boolean isConnected()
	{
		// Both conditions matter: after the server closed the connection the field may still hold
		// it until logout runs.
		return masterConnection != null && masterConnection.isOpen();
	}

	/**
	 * Configures a new master connection: the settings of the launcher and the additional
	 * connection properties.
	 * 
	 * @param pConnection the connection
	 * @throws Throwable if the configuration fails
	 */
	@Override
	protected void configureMasterConnection(MasterConnection pConnection) throws Throwable
	{
		// The inherited settings come first, then the client properties, then the authenticator
		// values, so an authenticator key with the same name as a client property wins.
		super.configureMasterConnection(pConnection);

		setAdditionalConnectionProperties(pConnection);

		if (authCredentials != null)
		{
			// the credentials of the authenticator, other than user name and password, are connection properties
			for (Map.Entry<String, Object> entry : authCredentials.entrySet())
			{
				// Only keys other than the user name and password are forwarded; e.g. a credential
				// map with USERNAME, PASSWORD and a key named domain sets only domain as a
				// connection property.
				if (!IAuthenticator.USERNAME.equals(entry.getKey()) && !IAuthenticator.PASSWORD.equals(entry.getKey()))
				{
					pConnection.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Configures a new sub connection: the settings of the launcher and the additional connection
	 * properties.
	 * 
	 * @param pConnection the connection
	 * @throws Throwable if the configuration fails
	 */
	@Override
	protected void configureSubConnection(SubConnection pConnection) throws Throwable
	{
		// Sub connections get the same client language, time zone and environment as the master,
		// but never the authenticator values.
		super.configureSubConnection(pConnection);

		setAdditionalConnectionProperties(pConnection);
	}

	/**
	 * Sets the additional client properties of this application on a connection.
	 * 
	 * @param pConnection the connection
	 * @throws Throwable if the properties can not be set
	 */
	protected void setAdditionalConnectionProperties(AbstractConnection pConnection) throws Throwable
	{
		// Delegates with this application as the source of the settings; the two-argument form
		// lets another ProjX supply them.
		setAdditionalConnectionProperties(this, pConnection);
	}

	/**
	 * Sets the client properties of an application on a connection: the language, the time zone
	 * and the environment of its launcher.
	 * 
	 * @param pApp the application whose settings are sent
	 * @param pConnection the connection
	 * @throws Throwable if the properties can not be set
	 */
	protected void setAdditionalConnectionProperties(ProjX pApp, AbstractConnection pConnection) throws Throwable
	{
		// The language is always sent, even as null; the country is only sent when the launcher
		// has a locale.
		pConnection.setProperty("client.locale.language", pApp.getLanguage());

		Locale locale = pApp.getLauncher().getLocale();

		if (locale != null)
		{
			pConnection.setProperty("client.locale.country", locale.getCountry());
		}

		// The time zone id and the launcher environment name go with every new connection;
		// setLanguage and setTimeZoneId later update only the master connection.
		pConnection.setProperty("client.timezone", pApp.getTimeZoneId());
		pConnection.setProperty("client.environment", pApp.getLauncher().getEnvironmentName());
	}

	/**
	 * Creates the connection for a work screen: a new, not yet opened sub connection of the master
	 * connection, for the life-cycle object of the screen class.
	 * 
	 * @param pClassName the class name of the work screen
	 * @return the connection
	 * @throws Throwable if nobody is logged in or the connection can not be created
	 */
	public AbstractConnection createWorkScreenConnection(String pClassName) throws Throwable
	{
		// A screen connection needs a login, because sub connections are derived from the master
		// connection.
		if (masterConnection == null)
		{
			throw new IllegalStateException("Not connected!");
		}

		// The class name is passed as the life-cycle object name; the connection is configured but
		// not opened, so the caller or the screen opens it.
		SubConnection con = masterConnection.createSubConnection(pClassName);

		configureSubConnection(con);

		return con;
	}

	/**
	 * Creates and opens a sub connection of the master connection.
	 * 
	 * @param pLifeCycleName the life-cycle object of the sub connection
	 * @return the open connection
	 * @throws Throwable if nobody is logged in or the connection can not be opened
	 */
	@Override
	protected SubConnection createSubConnection(String pLifeCycleName) throws Throwable
	{
		// Unlike createWorkScreenConnection, this opens the connection before returning, so
		// callers such as createWorkScreen get a ready connection.
		SubConnection con = (SubConnection)createWorkScreenConnection(pLifeCycleName);

		con.open();

		return con;
	}

	/**
	 * Gets the data source of the application connection. It is created and opened on first use.
	 * 
	 * @return the data source
	 * @throws ModelException if the data source can not be opened
	 */
	public RemoteDataSource getDataSource() throws ModelException
	{
		// The data source is recreated when none exists or when the master connection changed
		// since it was made, e.g. after a new login. With no connection and an existing source,
		// the old one is kept.
		if (dataSource == null || (masterConnection != null && dataSource.getConnection() != masterConnection))
		{
			dataSource = createDataSource(masterConnection);
			// A failing open throws ModelException after the field has already been replaced, so
			// the next call sees a source on the current connection and does not recreate it.
			dataSource.open();
		}

		return dataSource;
	}

	/**
	 * Creates the data source for a connection.
	 * 
	 * @param pConnection the connection
	 * @return the data source
	 */
	protected RemoteDataSource createDataSource(AbstractConnection pConnection)
	{
		RemoteDataSource ds = new RemoteDataSource(pConnection);

		// The cache role is only forced when changes were forbidden through
		// setAllowMetaDataCacheRoleChange(false); otherwise the data source keeps its own default.
		if (!allowMetaDataCacheRoleChange)
		{
			ds.setMetaDataCacheRole(RemoteDataSource.MetaDataCacheRole.DataSource);
		}

		return ds;
	}

	/**
	 * Sets whether the meta data cache role of the data sources may change.
	 * 
	 * @param pAllow <code>true</code> to allow a change
	 */
	public void setAllowMetaDataCacheRoleChange(boolean pAllow)
	{
		allowMetaDataCacheRoleChange = pAllow;
	}

	/**
	 * Logs a user in. The master connection is created, configured and opened; listeners are told
	 * before the login and before and after the connection is opened. Then the user is
	 * initialized.
	 * 
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @throws Throwable if the login fails
	 */
	@Override
	public void login(String pUserName, String pPassword) throws Throwable
	{
		// Passes null as new password, so no password change property is sent.
		login(pUserName, pPassword, null);
	}

	/**
	 * Logs a user in, optionally with a new password.
	 * 
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @param pNewPassword the new password or <code>null</code>
	 * @throws Throwable if the login fails
	 */
	protected void login(String pUserName, String pPassword, String pNewPassword) throws Throwable
	{
		// An existing session is ended first, which force-closes all its work screens without
		// saving them.
		if (isConnected())
		{
			logout();
		}

		// Before login is dispatched even when the login fails later, so listeners must not assume
		// a session follows.
		dispatch(eventBeforeLogin, this);

		MasterConnection con = new MasterConnection(createConnection());

		// The login-specific application name wins over the general name parameter; with neither,
		// the connection keeps its own application name.
		String appName = getLauncher().getParameter("Application.Login.application");

		if (appName == null)
		{
			appName = getLauncher().getParameter(PARAM_NAME);
		}

		if (appName != null)
		{
			con.setApplicationName(appName);
		}

		con.setUserName(pUserName);
		con.setPassword(pPassword);

		if (pNewPassword != null)
		{
			// The new password travels as a connection property of the same open call, so a
			// changed password and the login succeed or fail together.
			con.setProperty("client.password.new", pNewPassword);
		}

		// Configuration runs before the before-open dispatch, so those listeners see the complete
		// property set and may still change it.
		configureMasterConnection(con);

		dispatch(eventBeforeOpenConnection, this, con);

		// If open throws, the connection is never stored and masterConnection stays null after the
		// logout above, so the user stays logged out.
		con.open();

		dispatch(eventAfterOpenConnection, this, con);

		// The connection is stored only after a successful open and after the after-open listeners
		// ran, so isConnected is still false while they run.
		masterConnection = con;

		// From now on connection events arrive here: connectionClosed schedules a logout and
		// propertyChanged takes new roles and maintenance messages.
		con.addConnectionListener(this);

		// The server may send the change flag as a Boolean or as the text true; any other value,
		// including TRUE in capitals, means no forced change.
		forceChangePassword = Boolean.TRUE.equals(con.getProperty(PROP_CHANGEPASSWORD))
							  || "true".equals(con.getProperty(PROP_CHANGEPASSWORD));

		// A login running on the thread from doLogin moves finishLogin to the UI thread with
		// invokeLater; a login on any other thread finishes at once.
		if (Thread.currentThread() == loginThread)
		{
			// the login thread leaves the user interface to the UI thread
			UIComponent.invokeLater(() -> finishLogin(pUserName));
		}
		else
		{
			finishLogin(pUserName);
		}
	}

	/**
	 * Shows the password change, if the user has to change the password, or finishes the login.
	 * 
	 * @param pUserName the user name
	 */
	private void finishLogin(String pUserName)
	{
		// With a forced password change afterLogin is postponed until doChangePasswordDone
		// succeeds, so the menu and start screens stay hidden until then.
		if (forceChangePassword)
		{
			showChangePassword(pUserName);
		}
		else
		{
			afterLogin();
		}
	}

	/**
	 * Logs a user in without asking the login: the user name and password are given. A failed
	 * login is shown in the login.
	 * 
	 * @param pUserName the user name
	 * @param pPassword the password
	 */
	public void loginImmediate(String pUserName, String pPassword)
	{
		// The login fields are filled first, so a failed login shows the tried credentials next to
		// the error message.
		if (login != null)
		{
			login.setUserName(pUserName);
			login.setPassword(pPassword);
		}

		try
		{
			login(pUserName, pPassword);
		}
		catch (Throwable th)
		{
			// Exceptions never leave this method; they go to showLoginError, which shows them in
			// the login while it is visible.
			showLoginError(th);
		}
	}

	/**
	 * Called after a successful login: the login is hidden, the user is initialized, the menu is
	 * built and the start screens are opened. Then the after login listeners are told.
	 */
	@Override
	protected void afterLogin()
	{
		// The flag is set first, so notifyVisible, which calls afterLogin for an injected
		// connection only while the flag is false, never runs it twice; it stays true even when a
		// later step fails.
		userInitialized = true;

		try
		{
			// A failure in any step of this block is handed to handleException but does not stop
			// the inherited after login handling or the start screens below.
			setLoginVisible(false);

			dispatch(eventBeforeInitUser, this);

			initUser();

			dispatch(eventAfterInitUser, this);

			// not the overridable reloadMenu: an application adds its own items after the login (e.g. VisionX.afterLogin)
			reloadMenuIntern();

			if (menu != null)
			{
				// The menu is shown unless the parameter equals false, case ignored; a missing
				// parameter shows it.
				menu.setVisible(!"false".equalsIgnoreCase(getLauncher().getParameter(PARAM_MENU_VISIBLE)));
			}

			updateTitle();
		}
		catch (Throwable th)
		{
			handleException(th);
		}

		// The inherited after login handling runs between the user setup and the start screens, so
		// it already sees the roles and the rebuilt menu.
		super.afterLogin();

		try
		{
			// Start screens open last; a failing screen is shown as an error but leaves the login
			// itself in place.
			openStartScreens();
		}
		catch (Throwable th)
		{
			handleException(th);
		}
	}

	/**
	 * Notifies the after login listeners.
	 */
	protected void notifyAfterLogin()
	{
		// Calls the inherited after login handling directly, skipping this class's user setup,
		// menu rebuild and start screens.
		super.afterLogin();
	}

	/**
	 * Initializes the logged in user: the roles and the work screens that the server allows.
	 * 
	 * @throws Throwable if the user can not be initialized
	 */
	protected void initUser() throws Throwable
	{
		// The connection is read once; without one, every property below is null, which leaves no
		// roles and adds no screens.
		MasterConnection con = masterConnection;

		Object oRoles = con != null ? con.getProperty(PROP_ROLES) : null;

		// Roles may come as an array or as a comma-separated string; the string is split without
		// trimming, so a, b gives a and " b", and hasRole("b") is then false.
		if (oRoles instanceof String[])
		{
			roles = (String[])oRoles;
		}
		else if (oRoles instanceof String)
		{
			roles = ((String)oRoles).split(",");
		}
		else
		{
			roles = new String[0];
		}

		Object oScreens = con != null ? con.getProperty(PROP_WORKSCREENS) : null;

		// Each row is read as caption and class name, and further entries are ignored; rows
		// shorter than two or without a class name are skipped. E.g. {"Admin/Users",
		// "x.UsersWorkScreen"} becomes the item Users in the group Admin/.
		if (oScreens instanceof String[][])
		{
			for (String[] screen : (String[][])oScreens)
			{
				if (screen != null && screen.length >= 2 && screen[1] != null)
				{
					// No group is passed, so addWorkScreen takes the group from a slash in the
					// caption; a caption without a slash registers a screen that can be opened but
					// has no menu item.
					addWorkScreen(screen[1], null, screen[0], null, null, null, null, null, null, null);
				}
			}
		}

		Object oUserInfo = con != null ? con.getProperty(PROP_USERINFO) : null;

		if (oUserInfo != null)
		{
			// The user information is kept under the key userInfo and is read through
			// getDynamicContent.
			dynamicContents.put("userInfo", oUserInfo);
		}
	}

	/**
	 * Opens the home and the welcome screen, if they are configured and enabled.
	 * 
	 * @throws Throwable if a screen can not be opened
	 */
	protected void openStartScreens() throws Throwable
	{
		// Only an explicit FALSE disables a start screen; null counts as enabled. The home screen
		// opens not modal and with keep alive, and isOpen skips it when a screen of that class is
		// already open.
		if (!Boolean.FALSE.equals(openHomeScreenEnabled))
		{
			String home = getLauncher().getParameter(PARAM_HOMESCREEN);

			if (home != null && home.trim().length() > 0 && !isOpen(home.trim()))
			{
				openWorkScreen(home.trim(), Modality.NotModal, null, null, true);
			}
		}

		if (!Boolean.FALSE.equals(openWelcomeScreenEnabled))
		{
			String welcome = getLauncher().getParameter(PARAM_WELCOMESCREEN);

			if (welcome != null && welcome.trim().length() > 0 && !isOpen(welcome.trim()))
			{
				// The welcome screen opens with the inherited one-argument openWorkScreen, after
				// the home screen, so it is the one active at the end.
				openWorkScreen(welcome.trim());
			}
		}
	}

	/**
	 * Sets whether the welcome screen is opened after the login.
	 * 
	 * @param pEnabled <code>true</code> to open it, <code>null</code> for the default (open)
	 */
	public void setOpenWelcomeScreenEnabled(Boolean pEnabled)
	{
		openWelcomeScreenEnabled = pEnabled;
	}

	/**
	 * Gets whether the welcome screen is opened after the login.
	 * 
	 * @return the setting
	 */
	public Boolean isOpenWelcomeScreenEnabled()
	{
		return openWelcomeScreenEnabled;
	}

	/**
	 * Sets whether the home screen is opened after the login.
	 * 
	 * @param pEnabled <code>true</code> to open it, <code>null</code> for the default (open)
	 */
	public void setOpenHomeScreenEnabled(Boolean pEnabled)
	{
		openHomeScreenEnabled = pEnabled;
	}

	/**
	 * Gets whether the home screen is opened after the login.
	 * 
	 * @return the setting
	 */
	public Boolean isOpenHomeScreenEnabled()
	{
		return openHomeScreenEnabled;
	}

	/**
	 * Logs the user in with the user name and password of the login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 * @throws Throwable if the login fails
	 */
	public void doLogin(UIActionEvent pEvent) throws Throwable
	{
		// Without a login there are no credentials to read, so the action does nothing.
		if (login == null)
		{
			return;
		}

		// The old error text is cleared before each attempt, so a stale message never stays next
		// to a new try.
		login.setError(null);

		final String user = login.getUserName();
		final String password = login.getPassword();

		// In the password change modes the same login action confirms the new password instead of
		// logging in.
		if (login.getMode() == ILogin.LoginMode.ChangePassword || login.getMode() == ILogin.LoginMode.ChangeOneTimePassword)
		{
			doChangePasswordDone(pEvent);

			return;
		}

		if (useLoginThread)
		{
			// With a login thread the old session is ended on the calling thread before the new
			// thread starts, so the login in that thread finds nothing left to log out.
			if (isConnected())
			{
				logout();
			}

			UIComponent.invokeInThread(new Runnable()
			{
				public void run()
				{
					// Recording the thread lets login recognise it and hand finishLogin to the UI
					// thread; the finally clears it again, also after a failure.
					loginThread = Thread.currentThread();

					try
					{
						login(user, password);
					}
					catch (Throwable th)
					{
						// The error is handed back to the UI thread, where showLoginError shows it
						// in the login.
						UIComponent.invokeLater(new LoginErrorTask(ProjX.this, th));
					}
					finally
					{
						loginThread = null;
					}
				}
			});
		}
		else
		{
			try
			{
				login(user, password);
			}
			catch (Throwable th)
			{
				// A failed login on the current thread is shown at once; the exception does not
				// reach the caller.
				showLoginError(th);
			}
		}
	}

	/**
	 * Shows the error of a failed login in the login.
	 * 
	 * @param pCause the cause of the failure
	 */
	void showLoginError(Throwable pCause)
	{
		// Every login failure is logged at debug level before it is shown, also when the
		// application's handling later ignores it.
		debug(pCause);

		// the application's exception handling sees the login error first (e.g. to start a setup);
		// what it leaves to this class is shown in the visible login
		loginError = login != null && login.isVisible() ? pCause : null;

		try
		{
			// handleException compares pCause with loginError by reference: only this exact
			// throwable, and only while the login is visible, ends up as the login's error text;
			// with the login hidden it goes to the error dialog or to the communication handling.
			handleException(pCause);
		}
		finally
		{
			// Cleared in finally, so a later unrelated exception is never mistaken for a login
			// error.
			loginError = null;
		}
	}

	/**
	 * Cancels the login: the login is reset to the manual mode; a connected user goes back to the
	 * application.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doCancelLogin(UIActionEvent pEvent)
	{
		// A connected user returns to the application with the login hidden; otherwise the login
		// stays visible and falls back to the manual mode without an error.
		if (isConnected())
		{
			setLoginVisible(false);
		}
		else if (login != null)
		{
			login.setMode(ILogin.LoginMode.Manual);
			login.setError(null);
		}
	}

	/**
	 * Hides the login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doHideLogin(UIActionEvent pEvent)
	{
		setLoginVisible(false);
	}

	/**
	 * Resets the login to the manual mode with empty input.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doResetLogin(UIActionEvent pEvent)
	{
		if (login != null)
		{
			// The user name is kept, so a reset only clears the secrets and the error.
			login.setMode(ILogin.LoginMode.Manual);
			login.setPassword(null);
			login.setNewPassword(null);
			login.setConfirmationCode(null);
			login.setError(null);
		}
	}

	/**
	 * Shows the login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doShowLogin(UIActionEvent pEvent)
	{
		if (login != null)
		{
			// Always shows the manual mode, even when the login was last in a password change or
			// lost password mode.
			login.setMode(ILogin.LoginMode.Manual);
		}

		setLoginVisible(true);
	}

	/**
	 * Shows the lost password request in the login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 * @throws Throwable if the request fails
	 */
	public void doLostPassword(UIActionEvent pEvent) throws Throwable
	{
		if (login == null)
		{
			return;
		}

		// The first call only switches the login to the lost password mode and shows it; a second
		// call, with the mode already set, sends the request.
		if (login.getMode() != ILogin.LoginMode.LostPassword)
		{
			login.setMode(ILogin.LoginMode.LostPassword);
			setLoginVisible(true);
		}
		else
		{
			// A separate connection carries the user name and the client.password.lost property,
			// but no password; it never becomes the master connection.
			MasterConnection con = new MasterConnection(createConnection());

			String appName = getLauncher().getParameter(PARAM_NAME);

			if (appName != null)
			{
				con.setApplicationName(appName);
			}

			con.setUserName(login.getUserName());
			con.setProperty("client.password.lost", Boolean.TRUE);

			configureMasterConnection(con);

			try
			{
				con.open();
			}
			finally
			{
				// The request connection is closed in every case where it got open, so no session
				// is left from the request.
				if (con.isOpen())
				{
					con.close();
				}
			}

			// Only reached when open did not throw; a failure propagates and leaves the login in
			// the lost password mode for another try.
			login.setMode(ILogin.LoginMode.Manual);
		}
	}

	/**
	 * Hides the lost password request and shows the manual login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doHideLostPassword(UIActionEvent pEvent)
	{
		if (login != null)
		{
			login.setMode(ILogin.LoginMode.Manual);
		}
	}

	/**
	 * Shows the password change of the logged in user.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 * @throws Throwable if the login can not be shown
	 */
	public void doShowChangePassword(UIActionEvent pEvent) throws Throwable
	{
		changePassword();
	}

	/**
	 * Shows the login for a password change.
	 * 
	 * @throws Throwable if the login can not be shown
	 */
	protected void changePassword() throws Throwable
	{
		// Uses the logged in user's name, or null when no one is logged in.
		showChangePassword(masterConnection != null ? masterConnection.getUserName() : null);
	}

	/**
	 * Shows the login in the change password mode.
	 * 
	 * @param pUserName the user name
	 */
	private void showChangePassword(String pUserName)
	{
		if (login != null)
		{
			// The login is switched to the change mode with the user name preset and both password
			// fields emptied.
			login.setMode(ILogin.LoginMode.ChangePassword);
			login.setUserName(pUserName);
			login.setPassword(null);
			login.setNewPassword(null);

			setLoginVisible(true);
		}
	}

	/**
	 * Hides the password change.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doHideChangePassword(UIActionEvent pEvent)
	{
		if (forceChangePassword)
		{
			// Cancelling a forced change logs the user out instead of entering the application;
			// the flag is cleared first, and logout clears it as well.
			forceChangePassword = false;

			logout();
		}
		else
		{
			// A voluntary change is cancelled by hiding the login and resetting it to the manual
			// mode, while the session goes on.
			setLoginVisible(false);

			if (login != null)
			{
				login.setMode(ILogin.LoginMode.Manual);
			}
		}
	}

	/**
	 * Changes the password to the new password of the login.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 * @throws Throwable if the password can not be changed
	 */
	public void doChangePasswordDone(UIActionEvent pEvent) throws Throwable
	{
		if (login == null || masterConnection == null)
		{
			return;
		}

		try
		{
			// The old password from the login and the new one are sent over the open master
			// connection; a failure is shown in the login and leaves the mode as it was.
			masterConnection.setNewPassword(login.getPassword(), login.getNewPassword());
		}
		catch (Throwable th)
		{
			showLoginError(th);

			return;
		}

		// After a successful change the login is reset and its password fields are cleared.
		login.setMode(ILogin.LoginMode.Manual);
		login.setPassword(null);
		login.setNewPassword(null);

		// A forced change completes the login now: afterLogin runs the user setup that finishLogin
		// had postponed.
		if (forceChangePassword)
		{
			forceChangePassword = false;

			afterLogin();
		}
		else
		{
			setLoginVisible(false);
		}
	}

	/**
	 * Gets whether the user has to change the password before working.
	 * 
	 * @return <code>true</code> if the password has to be changed
	 */
	public boolean isForceChangePassword()
	{
		return forceChangePassword;
	}

	/**
	 * Shows or hides the login; the listeners are told.
	 * 
	 * @param pVisible <code>true</code> to show the login
	 */
	public void setLoginVisible(boolean pVisible)
	{
		// A hide only happens, and is dispatched, when the login is visible; a show always calls
		// setVisible(true) and dispatches, even if the login is already visible.
		if (login != null && (login.isVisible() != pVisible || pVisible))
		{
			login.setVisible(pVisible);

			dispatch(eventAfterLoginVisible, this, login, Boolean.valueOf(pVisible));
		}
	}

	/**
	 * Gets the login.
	 * 
	 * @return the login
	 */
	public ILogin getLogin()
	{
		return login;
	}

	/**
	 * Gets whether the login runs in its own thread.
	 * 
	 * @return <code>true</code> if the login runs in its own thread
	 */
	public boolean isUseLoginThread()
	{
		return useLoginThread;
	}

	/**
	 * Sets whether the login runs in its own thread.
	 * 
	 * @param pUseLoginThread <code>true</code> to log in in its own thread
	 */
	public void setUseLoginThread(boolean pUseLoginThread)
	{
		useLoginThread = pUseLoginThread;
	}

	/**
	 * Logs the user in automatically with the credentials of the first authenticator of the launcher
	 * parameter {@link #PARAM_AUTHENTICATOR} that answers, or else with the user name and password of
	 * the launcher parameters. Without a user name the login is shown. Messages about the progress are
	 * added to the given list.
	 * 
	 * @param pMessageList the list for messages
	 */
	protected void processAutoLogin(List<String> pMessageList)
	{
		// The launcher parameters are only the fallback; credentials from an authenticator replace
		// both.
		String user = getLauncher().getParameter(PARAM_LOGIN_USERNAME);
		String password = getLauncher().getParameter(PARAM_LOGIN_PASSWORD);

		IAuthenticator authenticator = null;
		String authenticators = getLauncher().getParameter(PARAM_AUTHENTICATOR);

		// the first authenticator that answers gives the credentials
		for (String className : authenticators != null ? authenticators.split(",") : new String[0])
		{
			// The loop continues, but once an authenticator has answered, the null check skips
			// every later class. A class that throws or returns null leaves authCredentials null,
			// so the next is tried; e.g. for A,B where A throws and B answers, B's credentials are
			// used.
			if (authCredentials == null && className.trim().length() > 0)
			{
				try
				{
					authenticator = (IAuthenticator)createInstance(className.trim());
					authCredentials = authenticator.getCredentials(getLauncher());
				}
				catch (Throwable th)
				{
					// The untrimmed class name is logged and the failure does not stop the
					// automatic login; the next class or the launcher parameters are used.
					error("Authenticator '" + className + "' failed!", th);
				}
			}
		}

		// Without authenticator credentials and without a user name parameter, the manual login is
		// shown and nothing else happens.
		if (authCredentials != null)
		{
			user = (String)authCredentials.get(IAuthenticator.USERNAME);
			password = (String)authCredentials.get(IAuthenticator.PASSWORD);
		}
		else if (user == null)
		{
			setLoginVisible(true);

			return;
		}

		if (login != null)
		{
			// The login shows the automatic mode and the user name while the connection is being
			// opened.
			login.setMode(ILogin.LoginMode.Automatic);
			login.setUserName(user);
		}

		// The message list only collects progress text; notifyVisible passes a new list and does
		// not read it afterwards.
		pMessageList.add("Login as " + user);

		try
		{
			// The flag is set before login, so listeners running during the login already see an
			// automatic login; it is reset when the login fails.
			automaticAuthenticated = true;

			login(user, password);

			if (authCredentials != null)
			{
				// Only the authenticator whose credentials were used is told, together with the
				// new master connection.
				authenticator.setAuthenticated(getLauncher(), masterConnection);
			}
		}
		catch (Throwable th)
		{
			automaticAuthenticated = false;

			pMessageList.add(th.getMessage());

			// The shown handleAutoLoginException always returns true, so the manual login appears
			// with the translated message; a subclass can return false to keep the login hidden.
			if (handleAutoLoginException(masterConnection, th))
			{
				if (login != null)
				{
					login.setMode(ILogin.LoginMode.Manual);
					login.setError(translate(th.getMessage()));
				}

				setLoginVisible(true);
			}
		}
		finally
		{
			// The credentials are dropped in every case, so a later manual login's
			// configureMasterConnection does not forward them as connection properties.
			authCredentials = null;
		}
	}

	/**
	 * Handles an exception of the automatic login: the listeners are told.
	 * 
	 * @param pConnection the connection of the login or <code>null</code>
	 * @param pException the exception
	 * @return <code>true</code> to show the manual login
	 */
	public boolean handleAutoLoginException(MasterConnection pConnection, Throwable pException)
	{
		debug(pException);

		// Listeners get the connection, which is null when the login failed before a connection
		// was stored.
		dispatch(eventAutoLoginException, this, pConnection, pException);

		// Always true here, so the manual login is shown after every failed automatic login unless
		// a subclass returns false.
		return true;
	}

	/**
	 * Gets whether the user was authenticated automatically.
	 * 
	 * @return <code>true</code> if authenticated automatically
	 */
	public boolean isAutomaticAuthenticated()
	{
		// The flag goes back to false on a failed automatic login and on logout.
		return automaticAuthenticated;
	}

	/**
	 * Gets the user name of the logged in user.
	 * 
	 * @return the user name or <code>null</code>
	 */
	public String getUserName()
	{
		// The name comes from the master connection, so it is null before the login and after the
		// logout.
		return masterConnection != null ? masterConnection.getUserName() : null;
	}

	/**
	 * Gets the roles of the logged in user.
	 * 
	 * @return the roles
	 */
	public String[] getRoles()
	{
		// A copy is returned, so callers cannot change the stored roles; before the first login
		// the result is an empty array.
		return roles != null ? roles.clone() : new String[0];
	}

	/**
	 * Gets whether the logged in user has a role.
	 * 
	 * @param pRole the role
	 * @return <code>true</code> if the user has the role
	 */
	public boolean hasRole(String pRole)
	{
		// Roles are compared exactly and case-sensitively; a null role or no roles give false.
		if (roles != null && pRole != null)
		{
			for (String role : roles)
			{
				if (pRole.equals(role))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Logs the user out: the listeners are told, all work screens and contents are closed, the
	 * connection is closed and the login is shown.
	 */
	@Override
	protected void logout()
	{
		// logout is reached from doLogout, login, handleCommunicationException,
		// doHideChangePassword, notifyDestroy and connectionClosed; the flag makes a nested call,
		// e.g. a communication error while the screens close, return at once.
		if (loggingOut)
		{
			return;
		}

		loggingOut = true;

		try
		{
			// Listeners are told while the screens and the connection still exist.
			notifyBeforeLogout();

			// Work screens are force-closed, so their unsaved changes are not saved.
			closeAll(true);

			doCloseAllMessages();

			// A shown maintenance information is hidden and dropped, so the next session creates a
			// new one.
			if (maintenance != null)
			{
				maintenance.setVisible(false);

				maintenance = null;
			}

			MasterConnection con = masterConnection;

			// The field is cleared and the listener removed before the connection is closed, so
			// isConnected is already false and connectionClosed does not schedule another logout.
			masterConnection = null;

			if (con != null)
			{
				con.removeConnectionListener(this);

				if (con.isOpen())
				{
					try
					{
						// A failing close is only logged; the logout still finishes.
						con.close();
					}
					catch (Throwable th)
					{
						debug(th);
					}
				}
			}

			if (dataSource != null)
			{
				// The data source is bound to the old connection, so it is closed and dropped;
				// getDataSource creates a new one after the next login.
				dataSource.close();
				dataSource = null;
			}

			// Roles, the user flag and the screens registered for the user (inMenu) are reset, so
			// the next login starts empty; entries added by addScreenMapping stay.
			roles = null;
			userInitialized = false;

			// the work screens of the user are not available any more
			screenInfos.values().removeIf(info -> info.inMenu);
			automaticAuthenticated = false;
			forceChangePassword = false;

			// The inherited logout runs last, after the connection is already closed and cleared.
			super.logout();
		}
		finally
		{
			// Cleared in finally, so a failing step does not block every later logout.
			loggingOut = false;
		}
	}

	/**
	 * Tells the before logout listeners.
	 */
	protected void notifyBeforeLogout()
	{
		// Subclasses can override this to act before the screens are closed, or skip the dispatch.
		dispatch(eventBeforeLogout, this);
	}

	/**
	 * Called after the logout: the menu is updated to the logout and hidden, and the login is shown.
	 */
	@Override
	protected void afterLogout()
	{
		// The inherited handling runs first; the menu and the login are updated after it.
		super.afterLogout();

		// During notifyDestroy the menu and the login are left alone, so a destroyed application
		// does not show its login again.
		if (!destroying)
		{
			if (menu != null)
			{
				// masterConnection is already null, so updateMenu shows Login, hides Logout and
				// disables the edit items.
				updateMenu(menu);
				menu.setVisible(false);
			}

			if (login != null)
			{
				// Only the password is cleared; the user name stays for the next login.
				login.setMode(ILogin.LoginMode.Manual);
				login.setPassword(null);
			}

			setLoginVisible(true);
		}
	}

	/**
	 * Logs the user out with the action of the menu.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doLogout(UIActionEvent pEvent)
	{
		// Ends the session without asking for confirmation.
		logout();
	}

	/**
	 * Logs the user out at once, without asking.
	 */
	public void logoutImmediate()
	{
		// Also called by name through invokeLater from connectionClosed.
		logout();
	}

	/**
	 * Gets whether a logout is running.
	 * 
	 * @return <code>true</code> while logging out
	 */
	public boolean isLoggingOut()
	{
		return loggingOut;
	}

	//****************************************************************
	// Work screens
	//****************************************************************

	/**
	 * Gets the work screen manager.
	 * 
	 * @return the work screen manager
	 */
	public IWorkScreenManager getWorkScreenManager()
	{
		return workScreenManager;
	}

	/**
	 * Gets the work screen loader.
	 * 
	 * @return the loader or <code>null</code> if the application loads the screens itself
	 */
	public IWorkScreenLoader getWorkScreenLoader()
	{
		return workScreenLoader;
	}

	/**
	 * Sets the work screen loader.
	 * 
	 * @param pLoader the loader or <code>null</code> to load the screens with the own class loader
	 */
	public void setWorkScreenLoader(IWorkScreenLoader pLoader)
	{
		workScreenLoader = pLoader;
	}

	/**
	 * Gets the class loader for the work screens of an application: the one of the work screen
	 * loader, otherwise the context class loader or the loader of the application class.
	 * 
	 * @param pApplication the application
	 * @return the class loader
	 */
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
	{
		// A loader's own class loader wins; a loader that returns null falls through to the
		// context class loader.
		if (workScreenLoader != null)
		{
			ClassLoader loader = workScreenLoader.getWorkScreenClassLoader(pApplication);

			if (loader != null)
			{
				return loader;
			}
		}

		// A thread may have no context class loader; then the loader of the application's class is
		// used.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}

		return loader;
	}

	/**
	 * Loads a work screen class with a class loader and creates the screen with the constructor
	 * <code>(IWorkScreenApplication, AbstractConnection, Map)</code>,
	 * <code>(IWorkScreenApplication, AbstractConnection)</code>, <code>(IWorkScreenApplication)</code>
	 * or without parameters. Parameters that the constructor did not set are set on the screen.
	 * 
	 * @param pClassLoader the class loader
	 * @param pClassName the class name
	 * @param pApplication the application of the screen
	 * @param pConnection the connection or <code>null</code>
	 * @param pParameter the parameters or <code>null</code>
	 * @return the work screen
	 * @throws Throwable if the screen can not be created
	 */
	public IWorkScreen loadWorkScreen(ClassLoader pClassLoader, String pClassName, IApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		// A null class loader means the one from getWorkScreenClassLoader for the given
		// application.
		ClassLoader loader = pClassLoader != null ? pClassLoader : getWorkScreenClassLoader(pApplication);

		// The class is initialized while it is loaded.
		Class<?> clazz = Class.forName(pClassName, true, loader);

		IWorkScreen screen;

		try
		{
			// Constructors are tried from most to fewest parameters and must match these types
			// exactly, as getConstructor does; e.g. a public constructor (ProjX) is not found by
			// the IWorkScreenApplication lookup.
			Constructor<?> cons = findConstructor(clazz, IWorkScreenApplication.class, AbstractConnection.class, Map.class);

			if (cons != null)
			{
				screen = (IWorkScreen)cons.newInstance(pApplication, pConnection, pParameter);
			}
			else if ((cons = findConstructor(clazz, IWorkScreenApplication.class, AbstractConnection.class)) != null)
			{
				screen = (IWorkScreen)cons.newInstance(pApplication, pConnection);
			}
			else if ((cons = findConstructor(clazz, IWorkScreenApplication.class)) != null)
			{
				screen = (IWorkScreen)cons.newInstance(pApplication);
			}
			else
			{
				// The last fallback; a class without any of these constructors fails with
				// NoSuchMethodException.
				screen = (IWorkScreen)clazz.getConstructor().newInstance();
			}
		}
		catch (InvocationTargetException ite)
		{
			// The constructor's own exception is unwrapped, so openWorkScreen reports the real
			// cause.
			throw ite.getCause();
		}

		// Parameters the screen already has win; e.g. a constructor that set title keeps it even
		// when pParameter also has a title.
		if (pParameter != null)
		{
			for (Map.Entry<String, Object> entry : pParameter.entrySet())
			{
				if (!screen.isParameterSet(entry.getKey()))
				{
					screen.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		return screen;
	}

	/**
	 * Finds a public constructor with exactly the given parameter types.
	 * 
	 * @param pClass the class
	 * @param pTypes the parameter types
	 * @return the constructor or <code>null</code>
	 */
	private static Constructor<?> findConstructor(Class<?> pClass, Class<?>... pTypes)
	{
		try
		{
			// getConstructor finds only public constructors, so a non-public one counts as
			// missing.
			return pClass.getConstructor(pTypes);
		}
		catch (NoSuchMethodException nsme)
		{
			return null;
		}
	}

	/**
	 * Creates a work screen with the work screen loader or the own class loader.
	 * 
	 * @param pClassName the class name
	 * @param pConnection the connection or <code>null</code>
	 * @param pParameter the parameters or <code>null</code>
	 * @return the work screen
	 * @throws Throwable if the screen can not be created
	 */
	@Override
	protected IWorkScreen createWorkScreen(String pClassName, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		// With a loader the screen is created by the loader, which may return an object of another
		// class than the requested name.
		if (workScreenLoader != null)
		{
			// the loader's screen need not be of the class, so it gets the connection to the life-cycle object of the class
			AbstractConnection con = pConnection != null ? pConnection 
					                 : createSubConnection(pClassName.endsWith("WorkScreen") ? pClassName.substring(0, pClassName.length() - 10) : pClassName);
			
			// A missing connection is created and opened here, named after the class without the
			// WorkScreen suffix: e.g. x.CustomerWorkScreen gets x.Customer, and x.Customer stays
			// as it is; a given pConnection is passed unchanged.
			return workScreenLoader.loadWorkScreen(this, pClassName, con, pParameter);
		}

		// Without a loader, pConnection may stay null; the screen's constructor then decides how
		// it connects.
		return loadWorkScreen(getWorkScreenClassLoader(this), pClassName, this, pConnection, pParameter);
	}

	/**
	 * Opens a work screen. The veto listeners may stop the opening with an exception. Other screens
	 * are closed first if only one screen is shown. An open screen of the same class is activated
	 * instead of a new one, if <code>pKeepAlive</code> is set.
	 * 
	 * @param pClassName the class name
	 * @param pModality the modality
	 * @param pConnection the connection or <code>null</code> for an own connection of the screen
	 * @param pParameter the parameters or <code>null</code>
	 * @param pKeepAlive <code>true</code> to activate an open screen of the same class
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	@Override
	public IWorkScreen openWorkScreen(String pClassName, Modality pModality, AbstractConnection pConnection, Map<String, Object> pParameter, boolean pKeepAlive) throws Throwable
	{
		// Modality example: a global NotModal replaces a requested null or WorkScreen but not
		// Modal; with no global setting, null becomes WorkScreen and the screen's own flag decides
		// below.
		Modality modality = pModality;

		if (workScreenModality != null && (modality == null || modality == Modality.WorkScreen))
		{
			modality = workScreenModality;
		}

		if (modality == null)
		{
			modality = Modality.WorkScreen;
		}

		// A fresh map is used when none is given, so the events and the screen always see a
		// non-null map.
		Map<String, Object> parameter = pParameter != null ? pParameter : new HashMap<String, Object>();

		if (pKeepAlive)
		{
			// The first open screen of the class, in opening order, is reused; screens are matched
			// by the class name they were opened with.
			IWorkScreen[] open = getOpenWorkScreens(pClassName);

			if (open.length > 0)
			{
				final IWorkScreen screen = open[0];

				// On a reused screen the given parameters overwrite the existing ones, unlike a
				// new screen, where constructor-set values win.
				for (Map.Entry<String, Object> entry : parameter.entrySet())
				{
					screen.setParameter(entry.getKey(), entry.getValue());
				}

				// Delayed activation runs after the current event; ActivateTask checks again that
				// the screen is still open.
				if (openSingleInstanceScreenWithDelay)
				{
					UIComponent.invokeLater(new ActivateTask(this, screen));
				}
				else
				{
					activateWorkScreen(screen);
				}

				// A reused screen is returned without the open events and without changing the
				// opening counter.
				return screen;
			}
		}

		// The counter allows nested openings, e.g. a screen that opens another while it is being
		// created; the finally always decrements it.
		openingWorkScreen++;

		IWorkScreen screen = null;

		try
		{
			dispatch(eventVetoOpenWorkScreen, new WorkScreenEvent(this, pClassName, modality, parameter, pConnection, null));

			// A modal opening keeps the others open; otherwise every non-modal open screen is
			// closed with saving before the new one is created, and a failing save aborts the
			// opening through the catch with no screen yet.
			if (modality != Modality.Modal && (showOnlyOneScreen || Boolean.TRUE.equals(autoCloseScreen)))
			{
				for (IWorkScreen open : getWorkScreens())
				{
					if (!isModal(open))
					{
						close(open, false);
					}
				}
			}

			dispatch(eventBeforeOpenWorkScreen, new WorkScreenEvent(this, pClassName, modality, parameter, pConnection, null));

			// Creation may open a sub connection; a failure here leaves screen null, so the catch
			// only reports.
			screen = createWorkScreen(pClassName, pConnection, parameter);

			boolean modal;

			// Modal and NotModal force the flag; WorkScreen keeps the screen's own choice.
			if (modality == Modality.Modal)
			{
				modal = true;
			}
			else if (modality == Modality.NotModal)
			{
				modal = false;
			}
			else
			{
				modal = screen.isModal();
			}

			screen.setModal(modal);

			// the listeners may close other screens before the new screen is shown
			dispatch(eventPreOpenedWorkScreen, new PreOpenedWorkScreen(this, screen, modal));

			// From here the screen is in all maps; the catch uses openScreens to choose between a
			// full destroyContent and a bare notifyDestroy.
			openScreens.add(screen);
			modalities.put(screen, modality);
			classNames.put(screen, pClassName);

			// The manager builds the container for the resolved modality, not the requested one.
			IContainer container = workScreenManager.createContainer(screen, modality);

			containers.put(screen, container);

			// The container is shown before the screen is told it is visible.
			openContainer(container, screen);

			screen.notifyVisible();

			// Activation may save the previously active screen; a failing save sends the new
			// screen through the catch and destroys it.
			activateWorkScreen(screen);

			// The after event carries the created screen; the before event had null in its place.
			dispatch(eventAfterOpenWorkScreen, new WorkScreenEvent(this, pClassName, modality, parameter, pConnection, screen));

			return screen;
		}
		catch (Throwable th)
		{
			// Cleanup: a registered screen is fully destroyed with its container, while an
			// unregistered one only gets notifyDestroy.
			if (screen != null)
			{
				try
				{
					if (openScreens.contains(screen))
					{
						destroyContent(screen, true);
					}
					else
					{
						screen.notifyDestroy();
					}
				}
				catch (Throwable thDestroy)
				{
					debug(thDestroy);

					// If destroying fails too, forget drops the screen from all maps so no
					// half-open screen remains.
					forget(screen);
				}
			}

			// A SilentAbortException is not reported to the exception listeners but is still
			// rethrown.
			if (!(th instanceof SilentAbortException))
			{
				dispatch(eventOpenWorkScreenException, new WorkScreenExceptionEvent(this, pClassName, modality, parameter, pConnection, screen, th));
			}

			throw th;
		}
		finally
		{
			// The counter goes down whatever happened, so isOpeningWorkScreen cannot stay true
			// after a failure.
			openingWorkScreen--;
		}
	}

	/**
	 * Gets whether a work screen is being opened.
	 * 
	 * @return <code>true</code> while a work screen opens
	 */
	public boolean isOpeningWorkScreen()
	{
		// True while any opening, including a nested one, is running.
		return openingWorkScreen > 0;
	}

	/**
	 * Sets the modality for all work screens.
	 * 
	 * @param pModality the modality or <code>null</code> to use the modality of each screen
	 */
	public void setWorkScreenModality(Modality pModality)
	{
		workScreenModality = pModality;
	}

	/**
	 * Opens the container of a content: the listeners configure it, then it is shown.
	 * 
	 * @param pContainer the container
	 * @param pContent the content
	 */
	public void openContainer(IContainer pContainer, IContent pContent)
	{
		// Listeners run before the container is shown, so they can still change it.
		dispatch(eventOpenContainer, this, pContainer, pContent);

		if (pContainer instanceof IWindow)
		{
			IWindow window = (IWindow)pContainer;

			if (window instanceof IInternalFrame)
			{
				// Internal frames get the launcher's frame icon and the translation through the
				// IInternalFrame overload.
				configureFrame((IInternalFrame)window);
			}

			window.setVisible(true);
		}
		else if (pContainer != null)
		{
			// A container that is not a window is just made visible.
			pContainer.setVisible(true);
		}
	}

	/**
	 * Opens a content (e.g. a dialog) in an internal frame on the desktop.
	 * 
	 * @param pOpener the opener
	 * @param pTitle the title or <code>null</code>
	 * @param pModal <code>true</code> for a modal frame
	 * @param pContent the content
	 * @throws Throwable if the content can not be opened
	 */
	@Override
	public void openContent(IComponent pOpener, String pTitle, boolean pModal, IContent pContent) throws Throwable
	{
		// Only a content that is already shown in a window is recognised as open; it is brought to
		// the front and nothing is added again.
		IContainer container = containers.get(pContent);

		if (container instanceof IWindow)
		{
			((IWindow)container).toFront();

			return;
		}

		if (pContent instanceof IWindow)
		{
			// A content that is itself a window is its own container; a given title replaces its
			// title.
			container = (IWindow)pContent;

			if (pTitle != null)
			{
				((IWindow)pContent).setTitle(pTitle);
			}
		}
		else
		{
			// Any other content gets a closable, resizable internal frame on the desktop, modal as
			// requested.
			UIInternalFrame frame = new UIInternalFrame(getDesktopPane());
			frame.setLayout(new UIBorderLayout());
			frame.setTitle(pTitle);
			frame.setModal(pModal);
			frame.setClosable(true);
			frame.setResizable(true);
			frame.add(pContent, UIBorderLayout.CENTER);
			// Closing the frame runs ContentCloser.close, which goes through close and
			// destroyContent, unregistering the content and disposing the frame.
			frame.eventWindowClosing().addListener(new ContentCloser(this, pContent), "close");
			frame.pack();
			frame.centerRelativeTo(getDesktopPane());

			container = frame;
		}

		// The content is registered before it is shown, so openContainer listeners can already
		// find it through getContainer and getContent.
		openContents.add(pContent);
		containers.put(pContent, container);

		openContainer(container, pContent);

		// The content is told it is visible after its container is.
		pContent.notifyVisible();
	}

	/**
	 * Gets the container that shows a content or work screen.
	 * 
	 * @param pContent the content
	 * @return the container or <code>null</code> if the content is not open
	 */
	public IContainer getContainer(IContent pContent)
	{
		// Works for both work screens and other contents; the lookup is by identity.
		return containers.get(pContent);
	}

	/**
	 * Gets the content or work screen that a container shows.
	 * 
	 * @param pContainer the container
	 * @return the content or <code>null</code>
	 */
	public IContent getContent(IContainer pContainer)
	{
		for (Map.Entry<IContent, IContainer> entry : containers.entrySet())
		{
			// A container matches by identity or by the same event source, so another wrapper of
			// the same window, e.g. an event source, finds its content; with several matches the
			// first in map order wins.
			if (entry.getValue() == pContainer || (pContainer != null && entry.getValue() != null && entry.getValue().getEventSource() == pContainer.getEventSource()))
			{
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Gets the open contents (without the work screens).
	 * 
	 * @return the contents
	 */
	public IContent[] getContents()
	{
		// Returns a copy, so callers may close contents while iterating.
		return openContents.toArray(new IContent[openContents.size()]);
	}

	/**
	 * Gets the open work screens in the order they were opened.
	 * 
	 * @return the work screens
	 */
	@Override
	public IWorkScreen[] getWorkScreens()
	{
		// A copy in opening order; closing screens during iteration is allowed.
		return openScreens.toArray(new IWorkScreen[openScreens.size()]);
	}

	/**
	 * Gets the open work screens of a class.
	 * 
	 * @param pClassName the class name
	 * @return the work screens of the class
	 */
	public IWorkScreen[] getOpenWorkScreens(String pClassName)
	{
		List<IWorkScreen> result = new ArrayList<IWorkScreen>();

		for (IWorkScreen screen : openScreens)
		{
			// Uses getClassName, so screens from a loader match the name they were opened with;
			// pClassName must not be null.
			if (pClassName.equals(getClassName(screen)))
			{
				result.add(screen);
			}
		}

		return result.toArray(new IWorkScreen[result.size()]);
	}

	/**
	 * Gets the number of open work screens.
	 * 
	 * @return the number of open work screens
	 */
	public int getOpenWorkScreenCount()
	{
		return openScreens.size();
	}

	/**
	 * Gets whether a work screen of a class is open.
	 * 
	 * @param pClassName the class name
	 * @return <code>true</code> if a screen of the class is open
	 */
	public boolean isOpen(String pClassName)
	{
		// Counts only screens still in openScreens; closed screens do not count.
		return getOpenWorkScreens(pClassName).length > 0;
	}

	/**
	 * Gets the active work screen.
	 * 
	 * @return the active work screen or <code>null</code>
	 */
	@Override
	public IWorkScreen getActiveWorkScreen()
	{
		return activeScreen;
	}

	/**
	 * Gets whether a work screen is shown modal.
	 * 
	 * @param pWorkScreen the work screen
	 * @return <code>true</code> if it is open and modal
	 */
	@Override
	public boolean isModal(IWorkScreen pWorkScreen)
	{
		// A screen that is not open is never modal.
		if (!openScreens.contains(pWorkScreen))
		{
			return false;
		}

		IContainer container = containers.get(pWorkScreen);

		// The manager decides for its container first, e.g. a container it shows modally.
		if (container != null && workScreenManager != null && workScreenManager.isModal(container))
		{
			return true;
		}

		// Otherwise the screen's own flag counts unless it was opened explicitly NotModal; e.g. a
		// screen with isModal true opened as WorkScreen is modal, opened as NotModal it is not.
		return pWorkScreen.isModal() && modalities.get(pWorkScreen) != Modality.NotModal;
	}

	/**
	 * Makes a work screen the active one: the previous screen is saved, if automatic saving is
	 * enabled, the container is activated and the screen is notified.
	 * 
	 * @param pWorkScreen the work screen
	 * @throws Throwable if saving the previous screen fails
	 */
	protected void activateWorkScreen(IWorkScreen pWorkScreen) throws Throwable
	{
		// The previous screen is saved only when it is another, still open screen; a save that
		// throws leaves activeScreen unchanged and the new screen not activated.
		if (activeScreen != null && activeScreen != pWorkScreen && automaticSaveOnDeactivate && openScreens.contains(activeScreen))
		{
			activeScreen.save();
		}

		activeScreen = pWorkScreen;

		IContainer container = containers.get(pWorkScreen);

		if (container != null)
		{
			// The manager brings the container to the front or selects it; contents without a
			// container skip this.
			workScreenManager.activate(container);
		}

		// The screen is notified last, after it is active and its container is activated.
		pWorkScreen.notifyActivate();
	}

	/**
	 * Activates the work screen that is the source of the action event (a work screen or a
	 * container), or opens the screen named by the action command.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable if the screen can not be shown
	 */
	public void doShowWorkScreen(UIActionEvent pEvent) throws Throwable
	{
		Object source = pEvent != null ? pEvent.getSource() : null;

		IWorkScreen screen = null;

		// The event source may be the screen itself or a container; for a container its content is
		// looked up.
		if (source instanceof IWorkScreen)
		{
			screen = (IWorkScreen)source;
		}
		else if (source instanceof IContainer)
		{
			IContent content = getContent((IContainer)source);

			if (content instanceof IWorkScreen)
			{
				screen = (IWorkScreen)content;
			}
		}

		// Only an open screen is activated; otherwise the action command is taken as a class name
		// and opened with keep alive, so an open instance would be reused.
		if (screen != null && openScreens.contains(screen))
		{
			activateWorkScreen(screen);
		}
		else if (pEvent != null && pEvent.getActionCommand() != null)
		{
			openWorkScreen(pEvent.getActionCommand(), Modality.WorkScreen, null, null, true);
		}
	}

	/**
	 * Opens the work screen whose class name is the action command of the event.
	 * 
	 * @param pEvent the action event
	 * @throws Throwable if the screen can not be opened
	 */
	public void doOpenWorkScreen(UIActionEvent pEvent) throws Throwable
	{
		String className = pEvent != null ? pEvent.getActionCommand() : null;

		if (className != null)
		{
			// The command may be a simple class name; e.g. customerworkscreen resolves to the
			// registered x.CustomerWorkScreen, and an unknown name is opened as given.
			String found = findWorkScreen(className);

			openWorkScreen(found != null ? found : className);
		}
	}

	/**
	 * Closes a content or work screen; a work screen is saved first.
	 * 
	 * @param pContent the content
	 */
	@Override
	public void close(IContent pContent)
	{
		// Not forced, so a work screen is saved first.
		close(pContent, false);
	}

	/**
	 * Closes all open work screens of a class; each is saved first.
	 * 
	 * @param pClassName the class name of the work screens
	 */
	public void close(String pClassName)
	{
		// Iterates over a copied array, so closing screens during the loop is allowed.
		for (IWorkScreen screen : getOpenWorkScreens(pClassName))
		{
			close(screen);
		}
	}

	/**
	 * Closes a work screen.
	 * 
	 * @param pWorkScreen the work screen
	 * @param pForce <code>true</code> to close without saving
	 */
	@Override
	public void close(IWorkScreen pWorkScreen, boolean pForce)
	{
		// Routes to the content variant, which checks whether the screen is registered.
		close((IContent)pWorkScreen, pForce);
	}

	/**
	 * Closes a content or work screen. A work screen is saved first, unless forced (a screen that
	 * saves itself when it is destroyed discards its changes when forced); the listeners are told
	 * before and after. A screen that refuses to close (e.g. with a
	 * {@link com.obnodor.apps.projx.screens.CancelCloseException}) stays open.
	 * 
	 * @param pContent the content
	 * @param pForce <code>true</code> to close without saving
	 */
	@Override
	public void close(IContent pContent, boolean pForce)
	{
		// A null content is ignored.
		if (pContent == null)
		{
			return;
		}

		try
		{
			// Only a registered work screen takes the save and event path; an unregistered screen
			// or any other content goes straight to destroyContent.
			if (pContent instanceof IWorkScreen && openScreens.contains(pContent))
			{
				IWorkScreen screen = (IWorkScreen)pContent;

				// The event is built before destroyContent clears the maps, so it still carries
				// the modality.
				WorkScreenEvent event = createEvent(screen);

				dispatch(eventBeforeCloseWorkScreen, event);

				if (screen instanceof IManualDataConnector)
				{
					// the screen saves its changes itself when it is destroyed, unless it saves
					// manually: then the changes are discarded, which is what a forced close wants
					IManualDataConnector connector = (IManualDataConnector)screen;

					// Example: a forced close of a screen with manual save off sets it to true,
					// destroys the screen and restores false; the finally restores it even when
					// destroyContent throws.
					boolean manual = connector.isManualSaveAndReload();

					if (pForce)
					{
						connector.setManualSaveAndReload(true);
					}

					try
					{
						destroyContent(screen, true);
					}
					finally
					{
						if (pForce)
						{
							connector.setManualSaveAndReload(manual);
						}
					}
				}
				else
				{
					if (!pForce)
					{
						// Without force the save comes first; a failing save leaves the screen
						// open and reaches the caller wrapped.
						screen.save();
					}

					destroyContent(screen, true);
				}

				// The after event is sent only when the screen was really destroyed.
				dispatch(eventAfterCloseWorkScreen, event);
			}
			else
			{
				destroyContent(pContent, true);
			}
		}
		catch (RuntimeException re)
		{
			// Runtime exceptions and errors pass unchanged; checked ones are wrapped because this
			// method declares none.
			throw re;
		}
		catch (java.lang.Error e)
		{
			throw e;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
	}

	/**
	 * Creates the event for an open work screen.
	 * 
	 * @param pScreen the work screen
	 * @return the event
	 */
	private WorkScreenEvent createEvent(IWorkScreen pScreen)
	{
		// Only screens that implement IConnectable expose a connection; others give null.
		AbstractConnection con = pScreen instanceof jvx.rad.application.IConnectable ? ((jvx.rad.application.IConnectable)pScreen).getConnection() : null;

		// The event uses the runtime class name and the stored modality, which is null for a
		// screen not opened here.
		return new WorkScreenEvent(this, pScreen.getClass().getName(), modalities.get(pScreen), null, con, pScreen);
	}

	/**
	 * Destroys a content: it is notified (a work screen may refuse with an exception), its
	 * container is destroyed and it is forgotten. For a work screen, the destroy listeners are told
	 * and {@link #notifyCloseWorkScreen(IWorkScreen)} is called.
	 * 
	 * @param pContent the content
	 * @param pClosing <code>true</code> if the container has to be closed
	 */
	@Override
	protected void destroyContent(IContent pContent, boolean pClosing)
	{
		// The container is read before the maps are cleared.
		IContainer container = containers.get(pContent);

		if (pContent instanceof IWorkScreen && openScreens.contains(pContent))
		{
			IWorkScreen screen = (IWorkScreen)pContent;

			WorkScreenEvent event = createEvent(screen);

			// The before event is sent before notifyDestroy; if the screen refuses with an
			// exception, it stays registered with its container and the exception propagates.
			dispatch(eventBeforeDestroyWorkScreen, event);

			screen.notifyDestroy();

			// The screen leaves every map only after notifyDestroy succeeded.
			containers.remove(screen);
			openScreens.remove(screen);
			modalities.remove(screen);
			classNames.remove(screen);

			if (container != null && pClosing)
			{
				// The container is destroyed only when pClosing is true.
				workScreenManager.destroyContainer(container);
			}

			if (closeScreenConnection && screen instanceof jvx.rad.application.IConnectable)
			{
				AbstractConnection con = ((jvx.rad.application.IConnectable)screen).getConnection();

				// Only the screen's own open connection is closed; the master connection is never
				// closed here, and a failing close is only logged.
				if (con != null && con != masterConnection && con.isOpen())
				{
					try
					{
						con.close();
					}
					catch (Throwable th)
					{
						debug(th);
					}
				}
			}

			// activeScreen is cleared before notifyCloseWorkScreen, so that can choose a new
			// active screen.
			if (activeScreen == screen)
			{
				activeScreen = null;
			}

			dispatch(eventAfterDestroyWorkScreen, event);

			// May activate the last remaining screen, which then receives notifyActivate.
			notifyCloseWorkScreen(screen);
		}
		else
		{
			// Another content is notified first; an exception leaves it registered.
			pContent.notifyDestroy();

			containers.remove(pContent);
			openContents.remove(pContent);

			// The window is disposed only when closing and not yet disposed, e.g. not when it was
			// closed by the user already.
			if (container instanceof IWindow && pClosing && !((IWindow)container).isDisposed())
			{
				((IWindow)container).dispose();
			}

			// Destroying the error dialog clears it, so the next exception creates a new one and
			// the after close listeners are told.
			if (pContent == error)
			{
				error = null;

				dispatch(eventAfterCloseError, this);
			}
		}
	}

	/**
	 * Called after a work screen was closed: the last open screen becomes active.
	 * 
	 * @param pWorkScreen the closed work screen
	 */
	@Override
	protected void notifyCloseWorkScreen(IWorkScreen pWorkScreen)
	{
		// Reactivation happens only after the active screen closed, and not during closeAll or
		// destroy; the last-opened remaining screen wins, e.g. open A, B, C with active C closed
		// activates B.
		if (activeScreen == null && !openScreens.isEmpty() && !closingAll && !destroying)
		{
			try
			{
				activateWorkScreen(openScreens.get(openScreens.size() - 1));
			}
			catch (Throwable th)
			{
				// activeScreen is null here, so no save runs; a failure is shown, not thrown.
				handleException(th);
			}
		}
	}

	/**
	 * Closes all work screens and contents.
	 * 
	 * @param pForce <code>true</code> to close without saving
	 */
	private void closeAll(boolean pForce)
	{
		// The flag stops notifyCloseWorkScreen from activating, and with that saving, screens that
		// are about to close.
		closingAll = true;

		try
		{
			// Contents close first, from a copy; a failure is only logged.
			for (IContent content : getContents())
			{
				try
				{
					destroyContent(content, true);
				}
				catch (Throwable th)
				{
					debug(th);
				}
			}

			IWorkScreen[] screens = getWorkScreens();

			// Screens close in reverse opening order, the newest first.
			for (int i = screens.length - 1; i >= 0; i--)
			{
				if (pForce)
				{
					try
					{
						destroyContent(screens[i], true);
					}
					catch (Throwable th)
					{
						debug(th);

						// A screen that refuses a forced close is dropped from the maps anyway.
						forget(screens[i]);
					}
				}
				else
				{
					// Not forced: each screen is saved before it closes.
					close(screens[i], false);
				}
			}
		}
		finally
		{
			// Cleared in finally, so later closes can reactivate screens again.
			closingAll = false;
		}
	}

	/**
	 * Forgets a work screen that could not be destroyed; its container is destroyed.
	 * 
	 * @param pScreen the work screen
	 */
	private void forget(IWorkScreen pScreen)
	{
		// Removing from containers returns the container, which is destroyed even though the
		// screen was never destroyed.
		IContainer container = containers.remove(pScreen);

		openScreens.remove(pScreen);
		modalities.remove(pScreen);
		classNames.remove(pScreen);

		if (container != null)
		{
			workScreenManager.destroyContainer(container);
		}

		if (activeScreen == pScreen)
		{
			activeScreen = null;
		}
	}

	/**
	 * Gets whether all work screens are closing.
	 * 
	 * @return <code>true</code> while all screens close
	 */
	public boolean isClosingAll()
	{
		// True only while closeAll runs.
		return closingAll;
	}

	/**
	 * Closes all work screens (saving them first) and contents; the action command <code>true</code>
	 * closes them without saving.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doCloseAllContainers(UIActionEvent pEvent)
	{
		// Any command other than true (case ignored), or no event, closes with saving.
		closeAll(pEvent != null && Boolean.parseBoolean(pEvent.getActionCommand()));
	}

	/**
	 * Closes all open contents (dialogs and messages), but not the work screens.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doCloseAllContents(UIActionEvent pEvent)
	{
		for (IContent content : getContents())
		{
			// Each content is destroyed in opening order; the work screens stay.
			destroyContent(content, true);
		}

		// Messages are closed afterwards through the inherited doCloseAllMessages.
		doCloseAllMessages();
	}

	/**
	 * Closes a dialog.
	 * 
	 * @param pDialog the dialog
	 */
	public void doCloseDialog(Dialog pDialog)
	{
		// For a dialog the force flag makes no difference, as only work screens are saved.
		close(pDialog, true);
	}

	/**
	 * Sets whether the own connection of a work screen is closed with the screen.
	 * 
	 * @param pClose <code>true</code> to close the connection
	 */
	public void setCloseScreenConnection(boolean pClose)
	{
		// Read by destroyContent when a screen is closed; the master connection is never closed
		// whatever the setting.
		closeScreenConnection = pClose;
	}

	/**
	 * Gets whether the own connection of a work screen is closed with the screen.
	 * 
	 * @return <code>true</code> if the connection is closed
	 */
	@Override
	public boolean isCloseScreenConnection()
	{
		return closeScreenConnection;
	}

	/**
	 * Sets whether only one work screen is shown; other screens are closed when a screen opens.
	 * 
	 * @param pShowOnlyOne <code>true</code> to show only one screen
	 */
	public void setShowOnlyOneScreen(boolean pShowOnlyOne)
	{
		// Read by openWorkScreen, which closes the non-modal screens before a non-modal screen
		// opens.
		showOnlyOneScreen = pShowOnlyOne;
	}

	/**
	 * Sets whether the open work screens are closed automatically when another screen opens.
	 * 
	 * @param pAutoClose <code>true</code> to close the screens automatically
	 */
	public void setAutoCloseScreen(Boolean pAutoClose)
	{
		// Only Boolean.TRUE enables it; null and FALSE mean no automatic closing.
		autoCloseScreen = pAutoClose;
	}

	/**
	 * Gets whether the open work screens are closed automatically when another screen opens.
	 * 
	 * @return the setting
	 */
	public Boolean isAutoCloseScreen()
	{
		return autoCloseScreen;
	}

	/**
	 * Sets whether an open single instance screen is activated later (after the current event)
	 * instead of at once.
	 * 
	 * @param pDelay <code>true</code> to activate later
	 */
	public void setOpenSingleInstanceScreenWithDelay(boolean pDelay)
	{
		// Affects only a keep alive opening that finds an already open screen.
		openSingleInstanceScreenWithDelay = pDelay;
	}

	/**
	 * Sets whether a work screen is saved when another is activated.
	 * 
	 * @param pSave <code>true</code> to save automatically
	 */
	public void setAutomaticSaveOnDeactivate(boolean pSave)
	{
		// Read by activateWorkScreen on every change of the active screen.
		automaticSaveOnDeactivate = pSave;
	}

	/**
	 * Gets whether a work screen is saved when another is activated.
	 * 
	 * @return <code>true</code> if saved automatically
	 */
	public boolean isAutomaticSaveOnDeactivate()
	{
		return automaticSaveOnDeactivate;
	}

	/**
	 * Sets whether the work screens are shown as tabs; the listeners are told before and after.
	 * 
	 * @param pTabMode <code>true</code> for tabs
	 */
	public void setTabMode(boolean pTabMode)
	{
		// Only a real change sends the events and stores the mode.
		if (tabMode != pTabMode)
		{
			dispatch(eventBeforeTabMode, this, Boolean.valueOf(pTabMode));

			tabMode = pTabMode;

			dispatch(eventAfterTabMode, this, Boolean.valueOf(pTabMode));
		}
	}

	/**
	 * Gets the class name of a work screen: the class name with which it was opened.
	 * 
	 * @param pWorkScreen the work screen
	 * @return the class name or <code>null</code>
	 */
	public String getClassName(IWorkScreen pWorkScreen)
	{
		// containsKey is checked first, so closed screens fall back to their runtime class name.
		if (classNames.containsKey(pWorkScreen))
		{
			return classNames.get(pWorkScreen);
		}

		return pWorkScreen != null ? pWorkScreen.getClass().getName() : null;
	}

	/**
	 * Gets the title of a content: the title of the registered screen, the parameter
	 * <code>title</code> or the title made from the class name.
	 * 
	 * @param pContent the content
	 * @return the title
	 */
	public String getTitle(IContent pContent)
	{
		if (pContent instanceof IWorkScreen)
		{
			// A title parameter wins and is translated.
			Object title = ((IWorkScreen)pContent).getParameter("title");

			if (title != null)
			{
				return translate(title.toString());
			}
		}

		String className = pContent instanceof IWorkScreen ? getClassName((IWorkScreen)pContent) : pContent.getClass().getName();
		// Otherwise the registered text, found by the opened class name.
		ScreenInfo info = screenInfos.get(className);

		if (info != null && info.text != null)
		{
			return translate(info.text);
		}

		if (pContent instanceof IWorkScreen)
		{
			// A screen without either gets a title made from its class name.
			return translate(titleFromClassName(className));
		}

		// A non-screen content gets its untranslated simple class name.
		return pContent.getClass().getSimpleName();
	}

	//****************************************************************
	// Registered work screens and menu
	//****************************************************************

	/**
	 * Registers a work screen that the user may open and adds its menu item.
	 * 
	 * @param pClassName the class name
	 * @param pGroup the group (menu) of the item or <code>null</code>
	 * @param pText the text of the item or <code>null</code> for the title made from the class name
	 * @param pImage the image of the item or <code>null</code>
	 * @param pDescription the description or <code>null</code>
	 * @param pDefaultImage the image if <code>pImage</code> is not set, or <code>null</code>
	 * @param pToolBarImage the image of the tool bar button or <code>null</code>
	 * @param pToolBarDescription the text of the tool bar button or <code>null</code>
	 * @param pSubMenuLevel the sub menu path or <code>null</code>
	 * @param pSubMenuTitle the sub menu title or <code>null</code>
	 */
	protected void addWorkScreen(String pClassName, String pGroup, String pText, String pImage, String pDescription, String pDefaultImage,
								 String pToolBarImage, String pToolBarDescription, String pSubMenuLevel, String pSubMenuTitle)
	{
		// A null class name registers nothing.
		if (pClassName == null)
		{
			return;
		}

		String group = pGroup;
		String text = pText;

		// With no group, a slash in the text gives the group: Admin/Users becomes group Admin/ and
		// text Users, and A/B/C becomes group A/B/ and text C; a leading slash, as in /Users,
		// gives no group.
		if (group == null && text != null)
		{
			int pos = text.lastIndexOf('/');

			if (pos > 0)
			{
				// the group is the path of the menu, e.g. Admin/, as the menu keeps its standard menus
				group = text.substring(0, pos + 1);
				text = text.substring(pos + 1);
			}
		}

		// The default image is only used when no image is given.
		ScreenInfo info = new ScreenInfo(pClassName, group, text, pImage != null ? pImage : pDefaultImage, pDescription);
		info.inMenu = true;
		info.toolBarImage = pToolBarImage;
		info.toolBarDescription = pToolBarDescription;
		info.subMenuLevel = pSubMenuLevel;
		info.subMenuTitle = pSubMenuTitle;

		// Replaces any earlier entry, also one from addScreenMapping, and marks it as a menu
		// screen.
		screenInfos.put(pClassName, info);

		// Items are added at once while a menu exists; reloadMenu later clears the menu and adds
		// them all again.
		if (menu != null && initialized)
		{
			addMenuItem(menu, info);
		}
	}

	/**
	 * Registers the title, group and image of a work screen without a menu item.
	 * 
	 * @param pClassName the class name
	 * @param pGroup the group or <code>null</code>
	 * @param pDescription the description or <code>null</code>
	 * @param pText the title or <code>null</code>
	 * @param pImage the image or <code>null</code>
	 */
	protected void addScreenMapping(String pClassName, String pGroup, String pDescription, String pText, String pImage)
	{
		// A mapping only fills in details and never adds a menu item.
		ScreenInfo info = screenInfos.get(pClassName);

		if (info == null)
		{
			// A new mapping is not in the menu, so getWorkScreenClassNames and containsWorkScreen
			// skip it.
			screenInfos.put(pClassName, new ScreenInfo(pClassName, pGroup, pText, pImage, pDescription));
		}
		else
		{
			// Only given values replace those already stored; null keeps them.
			if (pGroup != null)
			{
				info.group = pGroup;
			}

			if (pText != null)
			{
				info.text = pText;
			}

			if (pImage != null)
			{
				info.image = pImage;
			}

			if (pDescription != null)
			{
				info.description = pDescription;
			}
		}
	}

	/**
	 * Gets the group of a registered work screen: the path of its menu, e.g. <code>Admin/</code>.
	 * 
	 * @param pClassName the class name
	 * @return the group or <code>null</code>
	 */
	public String getGroupName(String pClassName)
	{
		ScreenInfo info = screenInfos.get(pClassName);

		// Null for unregistered screens and for screens that have no group.
		return info != null ? info.group : null;
	}

	/**
	 * Gets the class names of the work screens that the user may open.
	 * 
	 * @return the class names
	 */
	public String[] getWorkScreenClassNames()
	{
		List<String> names = new ArrayList<String>();

		// In registration order, thanks to the LinkedHashMap.
		for (ScreenInfo info : screenInfos.values())
		{
			if (info.inMenu)
			{
				names.add(info.className);
			}
		}

		return names.toArray(new String[names.size()]);
	}

	/**
	 * Gets whether the user may open a work screen.
	 * 
	 * @param pClassName the class name
	 * @return <code>true</code> if the screen is registered
	 */
	public boolean containsWorkScreen(String pClassName)
	{
		ScreenInfo info = screenInfos.get(pClassName);

		// Only screens registered for the menu count; mappings do not.
		return info != null && info.inMenu;
	}

	/**
	 * Finds a registered work screen by its class name or its simple class name.
	 * 
	 * @param pName the class name or simple class name (case is ignored for the simple name)
	 * @return the class name or <code>null</code> if no registered screen has the name
	 */
	public String findWorkScreen(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		// An exact class name is checked first.
		if (screenInfos.containsKey(pName))
		{
			return pName;
		}

		for (String className : screenInfos.keySet())
		{
			// The simple name is what follows the last dot, so a nested class keeps its dollar
			// part, e.g. Outer$Inner; the first match in registration order wins, mappings
			// included.
			String simpleName = className.substring(className.lastIndexOf('.') + 1);

			if (simpleName.equalsIgnoreCase(pName))
			{
				return className;
			}
		}

		return null;
	}

	/**
	 * Gets the menu.
	 * 
	 * @return the menu
	 */
	public Menu getMenu()
	{
		return menu;
	}

	/**
	 * Configures the menu with the listeners told before and after.
	 */
	private void configureMenuIntern()
	{
		// Before and after events bracket configuration and state update, so listeners see the
		// complete menu afterwards.
		dispatch(eventBeforeConfigureMenu, this, menu);

		configureMenu(menu);

		updateMenu(menu);

		dispatch(eventAfterConfigureMenu, this, menu);
	}

	/**
	 * Configures the menu: the standard items and the items of the registered work screens.
	 * 
	 * @param pMenu the menu
	 */
	protected void configureMenu(Menu pMenu)
	{
		// Standard items come first, then the screen items in registration order.
		pMenu.createStandardMenu();

		for (ScreenInfo info : screenInfos.values())
		{
			if (info.inMenu)
			{
				addMenuItem(pMenu, info);
			}
		}
	}

	/**
	 * Adds the menu item of a registered work screen, under its class name. A work screen without a
	 * group (menu structure) is hidden: it has no menu item but may be opened.
	 * 
	 * @param pMenu the menu
	 * @param pInfo the work screen
	 */
	private void addMenuItem(Menu pMenu, ScreenInfo pInfo)
	{
		// A screen without a group gets no item but can still be opened by name.
		if (pInfo.group == null)
		{
			return;
		}
		
		// Missing text falls back to the title made from the class name.
		String text = pInfo.text != null ? pInfo.text : titleFromClassName(pInfo.className);

		// The item's id and action command are the class name, and its action is doOpenWorkScreen,
		// which opens the screen by that name.
		pMenu.addItem(pInfo.className, "doOpenWorkScreen", pInfo.className, pInfo.group, pInfo.image, pInfo.description, text, null,
					  false, pInfo.toolBarDescription, pInfo.toolBarImage, pInfo.subMenuLevel, pInfo.subMenuTitle, false);
	}

	/**
	 * Updates the menu for the current state: Logout instead of Login and the items for the logged in user are enabled while connected.
	 * 
	 * @param pMenu the menu
	 */
	protected void updateMenu(Menu pMenu)
	{
		// The menu state follows the connection: e.g. while logged out, Login is visible and Save,
		// Reload, Undo and Redo are disabled.
		boolean connected = isConnected();

		pMenu.setItemVisible("File/Login", !connected);
		pMenu.setItemVisible("File/Logout", connected);
		pMenu.setItemEnabled("File/Logout", connected);
		pMenu.setItemEnabled("File/ChangePwd", connected);
		pMenu.setItemEnabled("Edit/Save", connected);
		pMenu.setItemEnabled("Edit/Reload", connected);
		pMenu.setItemEnabled("Edit/Undo", connected);
		pMenu.setItemEnabled("Edit/Redo", connected);
		// Rollback shows only with manual commit, unless its parameter is false.
		pMenu.setItemVisible("Edit/Rollback", !autoCommit && !"false".equalsIgnoreCase(getLauncher().getParameter("Application.Menu.rollback.visible")));

		String exitVisible = getLauncher().getParameter("Application.Menu.exit.visible");

		// The exit, save and tool bar parameters only override when set.
		if (exitVisible != null)
		{
			pMenu.setItemVisible("File/Exit", Boolean.parseBoolean(exitVisible.trim()));
		}

		String saveVisible = getLauncher().getParameter("Application.Menu.save.visible");

		if (saveVisible != null)
		{
			pMenu.setItemVisible("Edit/Save", Boolean.parseBoolean(saveVisible.trim()));
		}

		String toolBarVisible = getLauncher().getParameter("Application.Menu.ToolBar.visible");

		if (toolBarVisible != null)
		{
			pMenu.setToolBarVisible(Boolean.parseBoolean(toolBarVisible.trim()));
		}
	}

	/**
	 * Builds the menu again: the work screens that the server named at the login are read from the
	 * server again, the items are removed and the menu is configured again.
	 * 
	 * @throws Throwable if the menu can not be built
	 */
	public void reloadMenu() throws Throwable
	{
		// Public entry that subclasses may override; afterLogin uses the private variant directly.
		reloadMenuIntern();
	}

	/**
	 * Builds the menu again, as {@link #reloadMenu()} does without its overrides.
	 * 
	 * @throws Throwable if the menu can not be built
	 */
	private void reloadMenuIntern() throws Throwable
	{
		if (menu != null)
		{
			// Screens are reloaded from the server only for an initialized user on an open
			// connection whose login sent a screen list.
			if (userInitialized && masterConnection != null && masterConnection.isOpen() && masterConnection.getProperty(PROP_WORKSCREENS) != null)
			{
				// the server checks the user's work screen classes with the calling thread's class loader
				Thread thread = Thread.currentThread();
				ClassLoader loader = thread.getContextClassLoader();
				// The context class loader is swapped for the server call and restored in the
				// finally.
				thread.setContextClassLoader(getWorkScreenClassLoader(this));
				
				try
				{
					// the server reads the work screens of the user again, e.g. after a screen was added
					masterConnection.call("workScreenAccess", "reload");
					
					// Menu screens are dropped only after the call succeeded, so a failed call
					// keeps those of the login.
					screenInfos.values().removeIf(info -> info.inMenu);
					
					// initUser reads roles and screens again from the connection properties.
					initUser();
				}
				catch (Throwable th)
				{
					// no work screen access on the server: the screens of the login stay
					debug(th);
				}
				finally
				{
					thread.setContextClassLoader(loader);
				}
			}
			
			// The menu is always cleared and rebuilt, whether or not the screens were reloaded.
			menu.clearComponents();

			configureMenuIntern();
		}
	}

	//****************************************************************
	// Save, reload, undo, redo, commit and rollback
	//****************************************************************

	/**
	 * Saves the open work screens, the active one first. The listeners are told before and after.
	 * 
	 * @throws Throwable if saving fails
	 */
	@Override
	public void save() throws Throwable
	{
		// Screens are saved active first; a failing screen stops the rest, and the after event is
		// not sent.
		dispatch(eventBeforeSave, this);

		for (IWorkScreen screen : getScreensActiveFirst())
		{
			screen.save();
		}

		dispatch(eventAfterSave, this);
	}

	/**
	 * Saves with the action of the menu.
	 * 
	 * @throws Throwable if saving fails
	 */
	public void doSave() throws Throwable
	{
		save();
	}

	/**
	 * Reloads the open work screens. The listeners are told before and after.
	 * 
	 * @throws Throwable if reloading fails
	 */
	@Override
	public void reload() throws Throwable
	{
		// Same order and failure behaviour as save.
		dispatch(eventBeforeReload, this);

		for (IWorkScreen screen : getScreensActiveFirst())
		{
			screen.reload();
		}

		dispatch(eventAfterReload, this);
	}

	/**
	 * Reloads with the action of the menu.
	 * 
	 * @throws Throwable if reloading fails
	 */
	public void doReload() throws Throwable
	{
		reload();
	}

	/**
	 * Undoes the changes of the selected rows in the active work screen. The listeners are told
	 * before and after; they may undo their own changes.
	 * 
	 * @throws Throwable if the undo fails
	 */
	public void undo() throws Throwable
	{
		dispatch(eventBeforeUndo, this);

		// Undo touches only the active screen; with none, getDataBooks gives an empty array.
		for (IDataBook book : getDataBooks(activeScreen))
		{
			// Only open books with a selected row are restored.
			if (book.isOpen() && book.getSelectedRow() >= 0)
			{
				book.restoreSelectedRow();
			}
		}

		dispatch(eventAfterUndo, this);
	}

	/**
	 * Undoes with the action of the menu.
	 * 
	 * @throws Throwable if the undo fails
	 */
	public void doUndo() throws Throwable
	{
		undo();
	}

	/**
	 * Redoes the last undone change. The application itself has no redo history; the listeners
	 * told before and after do the redo of their changes.
	 * 
	 * @throws Throwable if the redo fails
	 */
	public void redo() throws Throwable
	{
		// There is no redo of its own; only listeners act.
		dispatch(eventBeforeRedo, this);
		dispatch(eventAfterRedo, this);
	}

	/**
	 * Redoes with the action of the menu.
	 * 
	 * @throws Throwable if the redo fails
	 */
	public void doRedo() throws Throwable
	{
		redo();
	}

	/**
	 * Commits the changes: all work screens are saved. The listeners are told before and after.
	 * 
	 * @throws Throwable if the commit fails
	 */
	public void commit() throws Throwable
	{
		// Commit is save between its own events, so the save events are nested inside the commit
		// events.
		dispatch(eventBeforeCommit, this);

		save();

		dispatch(eventAfterCommit, this);
	}

	/**
	 * Rolls back the changes of all work screens that are not saved yet. The listeners are told
	 * before and after.
	 * 
	 * @throws Throwable if the rollback fails
	 */
	public void rollback() throws Throwable
	{
		dispatch(eventBeforeRollback, this);

		// Rollback restores all rows of every open book on every screen, active screen first.
		for (IWorkScreen screen : getScreensActiveFirst())
		{
			for (IDataBook book : getDataBooks(screen))
			{
				if (book.isOpen())
				{
					book.restoreAllRows();
				}
			}
		}

		dispatch(eventAfterRollback, this);
	}

	/**
	 * Rolls back with the action of the menu.
	 * 
	 * @throws Throwable if the rollback fails
	 */
	public void doRollback() throws Throwable
	{
		rollback();
	}

	/**
	 * Sets whether changes are committed automatically when saved.
	 * 
	 * @param pAutoCommit <code>true</code> for automatic commit
	 */
	public void setAutoCommit(boolean pAutoCommit)
	{
		// The menu is updated for the rollback item.
		autoCommit = pAutoCommit;

		if (menu != null)
		{
			updateMenu(menu);
		}
	}

	/**
	 * Gets whether changes are committed automatically when saved.
	 * 
	 * @return <code>true</code> for automatic commit
	 */
	public boolean isAutoCommit()
	{
		return autoCommit;
	}

	/**
	 * Gets the open work screens with the active one first.
	 * 
	 * @return the work screens
	 */
	private List<IWorkScreen> getScreensActiveFirst()
	{
		// Example: open A, B, C with B active gives B, A, C.
		List<IWorkScreen> screens = new ArrayList<IWorkScreen>(openScreens);

		if (activeScreen != null && screens.remove(activeScreen))
		{
			screens.add(0, activeScreen);
		}

		return screens;
	}

	/**
	 * Gets the data books of a work screen.
	 * 
	 * @param pScreen the work screen or <code>null</code>
	 * @return the data books
	 */
	private static IDataBook[] getDataBooks(IWorkScreen pScreen)
	{
		// Only a data source handler with a RemoteDataSource yields books; anything else gives an
		// empty array.
		if (pScreen instanceof IDataSourceHandler)
		{
			IDataSource source = ((IDataSourceHandler)pScreen).getDataSource();

			if (source instanceof RemoteDataSource)
			{
				return ((RemoteDataSource)source).getDataBooks();
			}
		}

		return new IDataBook[0];
	}

	//****************************************************************
	// Language, time zone and translation
	//****************************************************************

	/**
	 * Gets the language of the application.
	 * 
	 * @return the language code, e.g. <code>en</code>
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * Sets the language: the translation is loaded and applied, the connection is told and the
	 * listeners are told.
	 * 
	 * @param pLanguage the language code
	 */
	public void setLanguage(String pLanguage)
	{
		// Blank or null input is ignored.
		if (pLanguage == null || pLanguage.trim().length() == 0)
		{
			return;
		}

		language = pLanguage.trim();

		Locale current = getLauncher().getLocale();

		// The locale is only replaced when the language differs, and the country is dropped: with
		// de_AT, setting en gives en, while setting de keeps de_AT.
		if (current == null || !language.equals(current.getLanguage()))
		{
			getLauncher().setLocale(new Locale(language));
		}

		// The translation is loaded, set, passed to the launcher and applied, in that order.
		TranslationMap translation = loadTranslationMap(language);

		setTranslation(translation);

		getLauncher().setTranslation(translation != null ? translation : new TranslationMap());

		updateTranslation();

		if (masterConnection != null)
		{
			// Only the master connection is told; open sub connections keep the old value.
			masterConnection.setProperty("client.locale.language", language);
		}

		dispatch(eventUpdateLanguage, this);
	}

	/**
	 * Gets the resource of the current translation.
	 * 
	 * @return the resource path or <code>null</code> if there is no translation
	 */
	public String getLanguageResource()
	{
		// Null when no translation is loaded.
		TranslationMap map = getTranslation();

		return map != null ? map.getResourcePath() : null;
	}

	/**
	 * Gets the time zone id of the application.
	 * 
	 * @return the time zone id
	 */
	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	/**
	 * Sets the time zone: the launcher and the connection are told and the listeners are told.
	 * 
	 * @param pTimeZoneId the time zone id
	 */
	public void setTimeZoneId(String pTimeZoneId)
	{
		// Blank or null input is ignored.
		if (pTimeZoneId == null || pTimeZoneId.trim().length() == 0)
		{
			return;
		}

		timeZoneId = pTimeZoneId.trim();

		// An unknown id is stored as given, while TimeZone.getTimeZone gives the launcher GMT for
		// it.
		getLauncher().setTimeZone(TimeZone.getTimeZone(timeZoneId));

		if (masterConnection != null)
		{
			masterConnection.setProperty("client.timezone", timeZoneId);
		}

		dispatch(eventUpdateTimeZone, this);
	}

	/**
	 * Loads the translation of a language from the translation resource of the launcher parameter
	 * {@link #PARAM_TRANSLATION} (default <code>/translation.xml</code>).
	 * 
	 * @param pLanguage the language code
	 * @return the translation or <code>null</code> if there is none
	 */
	public TranslationMap loadTranslationMap(String pLanguage)
	{
		// The default resource is /translation.xml.
		String resource = getLauncher().getParameter(PARAM_TRANSLATION);

		if (resource == null || resource.trim().length() == 0)
		{
			resource = "/translation.xml";
		}

		return loadTranslationMap(resource.trim(), pLanguage, null);
	}

	/**
	 * Loads the translation of a language: the resource <code>name_language.xml</code> next to the
	 * given <code>name.xml</code> (for a language with country, the one of the language without
	 * country, too) as XML properties.
	 * 
	 * @param pResource the translation resource, e.g. <code>/com/company/translation.xml</code>
	 * @param pLanguage the language code
	 * @param pParent the translation that is used for texts without translation, or <code>null</code>
	 * @return the translation, <code>pParent</code> if there is no translation resource
	 */
	protected TranslationMap loadTranslationMap(String pResource, String pLanguage, TranslationMap pParent)
	{
		// Without a resource the parent is returned unchanged.
		if (pResource == null)
		{
			return pParent;
		}

		String base = pResource;
		String ext = ".xml";

		int dot = base.lastIndexOf('.');

		if (dot > base.lastIndexOf('/'))
		{
			ext = base.substring(dot);
			base = base.substring(0, dot);
		}

		List<String> candidates = new ArrayList<String>();

		if (pLanguage != null && pLanguage.length() > 0)
		{
			// Candidates: language de_AT on /translation.xml gives /translation_de_AT.xml, then
			// /translation_de.xml.
			candidates.add(base + "_" + pLanguage + ext);

			int sep = pLanguage.indexOf('_');

			if (sep > 0)
			{
				candidates.add(base + "_" + pLanguage.substring(0, sep) + ext);
			}
		}

		for (String candidate : candidates)
		{
			// The leading slash is stripped because ClassLoader resource names have none.
			InputStream stream = getWorkScreenClassLoader(this).getResourceAsStream(candidate.startsWith("/") ? candidate.substring(1) : candidate);

			if (stream != null)
			{
				try
				{
					Properties properties = new Properties();
					// The file is read as XML properties.
					properties.loadFromXML(stream);

					TranslationMap map = new TranslationMap();
					map.setAsProperties(properties);
					map.setLanguage(pLanguage);
					map.setResourcePath(candidate);

					if (pParent != null)
					{
						// Texts missing here fall back to the parent translation.
						map.setParent(pParent);
					}

					return map;
				}
				catch (Exception e)
				{
					// An unreadable candidate is logged, and the next one is tried.
					debug("Translation ", candidate, " can not be read: ", e);
				}
				finally
				{
					try
					{
						// The stream is closed in every case; a close failure is only logged.
						stream.close();
					}
					catch (Exception e)
					{
						debug(e);
					}
				}
			}
		}

		// With no readable candidate the parent is returned, which is null from the one-argument
		// loader.
		return pParent;
	}

	/**
	 * Applies the translation again to the application and all open contents, and updates the
	 * title.
	 */
	@Override
	public void updateTranslation()
	{
		// The inherited update runs first, then every open container other than the application
		// itself.
		super.updateTranslation();

		for (IContainer container : containers.values())
		{
			if (container instanceof UIComponent && container != this)
			{
				((UIComponent<?>)container).updateTranslation();
			}
		}

		// The title is translated again.
		updateTitle();
	}

	//****************************************************************
	// Errors and exceptions
	//****************************************************************

	/**
	 * Handles an exception: a communication problem is handled by
	 * {@link #handleCommunicationException(CommunicationException)}, other exceptions are shown in
	 * the error.
	 * 
	 * @param pThrowable the exception
	 */
	public void handleException(Throwable pThrowable)
	{
		// Null is ignored.
		if (pThrowable == null)
		{
			return;
		}

		// Only the exact login error while the login is visible ends up in the login: the causes
		// are followed while they have no message, e.g. a wrapper without message around one with
		// message shows the inner text.
		if (pThrowable == loginError && login != null && login.isVisible())
		{
			Throwable cause = pThrowable;

			while (cause.getCause() != null && cause.getMessage() == null)
			{
				cause = cause.getCause();
			}

			login.setError(translate(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName()));

			return;
		}

		Throwable cause = pThrowable;

		// Anywhere in the cause chain, a SilentAbortException is only logged and a
		// CommunicationException goes to its own handling.
		while (cause != null)
		{
			if (cause instanceof SilentAbortException)
			{
				debug(pThrowable);

				return;
			}
			else if (cause instanceof CommunicationException)
			{
				handleCommunicationException((CommunicationException)cause);

				return;
			}

			// A cause that is its own cause stops the walk.
			cause = cause.getCause() == cause ? null : cause.getCause();
		}

		// Every other error is logged before it is shown.
		error(pThrowable);

		try
		{
			// One dialog collects all errors: a new one is created and announced only when none is
			// open, later ones are added to it.
			boolean isNew = error == null;

			if (isNew)
			{
				error = createError();
			}

			error.addError(pThrowable);

			if (isNew)
			{
				dispatch(eventBeforeOpenError, this, error);

				showErrorDialog();
			}
		}
		catch (Throwable th)
		{
			// A failure while showing is only logged, so handling never throws.
			error(th);
		}
	}

	/**
	 * Handles a communication problem: the listeners are told; a closed connection logs the user
	 * out and the error is shown.
	 * 
	 * @param pException the communication exception
	 */
	protected void handleCommunicationException(CommunicationException pException)
	{
		dispatch(eventBeforeCommunicationException, this, pException);

		error(pException);

		// The user is logged out only when the master connection is closed and no logout is
		// running.
		if (masterConnection != null && !masterConnection.isOpen() && !loggingOut)
		{
			logout();
		}

		try
		{
			// Shown in the same shared error dialog as other errors.
			boolean isNew = error == null;

			if (isNew)
			{
				error = createError();
			}

			error.addError(pException);

			if (isNew)
			{
				dispatch(eventBeforeOpenError, this, error);

				showErrorDialog();
			}
		}
		catch (Throwable th)
		{
			error(th);
		}

		// The after event comes after the logout and the dialog.
		dispatch(eventAfterCommunicationException, this, pException);
	}

	/**
	 * Creates the error: the class set with {@link #setErrorClass(String)} (with a constructor for
	 * the desktop, or without parameters) or an {@link Error}.
	 * 
	 * @return the error
	 * @throws Throwable if the error can not be created
	 */
	protected Error createError() throws Throwable
	{
		// A custom class is loaded through the work screen class loader.
		if (errorClassName != null)
		{
			Class<?> clazz = Class.forName(errorClassName, true, getWorkScreenClassLoader(this));

			try
			{
				for (Constructor<?> cons : clazz.getConstructors())
				{
					Class<?>[] types = cons.getParameterTypes();

					// A constructor for the desktop is preferred; otherwise the no-argument one.
					if (types.length == 1 && types[0].isInstance(getDesktopPane()))
					{
						return (Error)cons.newInstance(getDesktopPane());
					}
				}

				return (Error)clazz.getConstructor().newInstance();
			}
			catch (InvocationTargetException ite)
			{
				throw ite.getCause();
			}
		}

		// The default error lives on the desktop.
		return new Error(getDesktopPane());
	}

	/**
	 * Sets the class of the error.
	 * 
	 * @param pClassName the class name or <code>null</code> for the default error
	 */
	public void setErrorClass(String pClassName)
	{
		errorClassName = pClassName;
	}

	/**
	 * Gets the shown error.
	 * 
	 * @return the error or <code>null</code>
	 */
	public Error getError()
	{
		return error;
	}

	/**
	 * Shows the error on the desktop.
	 */
	public void showErrorDialog()
	{
		Error err = error;

		// Not shown twice: an error already registered is skipped.
		if (err == null || containers.containsKey(err))
		{
			return;
		}

		err.setOpener(this);
		// doErrorClosed is called by name when the window closes.
		err.eventWindowClosed().addListener(this, "doErrorClosed");

		// The error is its own container and an open content, so closeAll and destroyContent also
		// close it.
		containers.put(err, err);
		openContents.add(err);

		configureFrame(err);

		err.pack();
		err.centerRelativeTo(getDesktopPane());
		// Shown centred on the desktop before it is notified.
		err.setVisible(true);
		err.notifyVisible();
	}

	/**
	 * Called when the error was closed: it is forgotten and the listeners are told.
	 * 
	 * @param pEvent the window event
	 */
	public void doErrorClosed(UIWindowEvent pEvent)
	{
		Error err = error;

		// Closing removes the error from the tracking and clears it, so the next exception creates
		// a new dialog.
		if (err != null)
		{
			containers.remove(err);
			openContents.remove(err);

			error = null;

			dispatch(eventAfterCloseError, this);
		}
	}

	/**
	 * Gets whether the details of errors are shown.
	 * 
	 * @return <code>true</code> to show the details
	 */
	public boolean isShowErrorDetails()
	{
		return showErrorDetails;
	}

	//****************************************************************
	// IConnectionListener
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void connectionOpened(ConnectionEvent pEvent)
	{
		debug("Connection opened: ", pEvent.getConnection());
	}

	/**
	 * {@inheritDoc}
	 */
	public void connectionReOpened(ConnectionEvent pEvent)
	{
		debug("Connection reopened: ", pEvent.getConnection());
	}

	/**
	 * The master connection was closed by the server: the user is logged out.
	 * 
	 * @param pEvent the event
	 */
	public void connectionClosed(ConnectionEvent pEvent)
	{
		// Only a closed master connection, outside logout and destroy, schedules a logout, by name
		// and later.
		if (pEvent.getConnection() == masterConnection && !loggingOut && !destroying)
		{
			UIComponent.invokeLater(this, "logoutImmediate");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionCalled(CallEvent pEvent)
	{
		debug("Action called: ", pEvent);
	}

	/**
	 * {@inheritDoc}
	 */
	public void objectCalled(CallEvent pEvent)
	{
		debug("Object called: ", pEvent);
	}

	/**
	 * A property of the master connection changed: new roles of the user are taken.
	 * 
	 * @param pEvent the event
	 */
	public void propertyChanged(PropertyEvent pEvent)
	{
		// Roles are taken only as an array here; a string value is ignored.
		if (PROP_ROLES.equals(pEvent.getPropertyName()) && pEvent.getNewValue() instanceof String[])
		{
			roles = (String[])pEvent.getNewValue();
		}
		else if (PROP_CALLBACK_MAINTENANCE.equals(pEvent.getPropertyName()) && pEvent.getNewValue() instanceof IBean)
		{
			IBean bean = (IBean)pEvent.getNewValue();

			// A non-number delay becomes 0; ACTIVE must be Boolean TRUE.
			Object delay = bean.get("DELAY");

			// The maintenance information is shown later through invokeLater.
			UIComponent.invokeLater(new MaintenanceTask(this, (String)bean.get("MESSAGE"), 
														delay instanceof Number ? ((Number)delay).intValue() : 0, 
														Boolean.TRUE.equals(bean.get("ACTIVE"))));
		}
	}

	/**
	 * Shows or hides the maintenance information.
	 * 
	 * @param pMessage the message
	 * @param pDelay the minutes until the user is logged out, 0 to log out at once
	 * @param pActive <code>true</code> to show the information, <code>false</code> to hide it
	 */
	void showMaintenance(String pMessage, int pDelay, boolean pActive)
	{
		if (pActive)
		{
			// The maintenance window is created once and reused; the state listener brackets its
			// creation.
			if (maintenance == null)
			{
				if (stateListener != null)
				{
					stateListener.beforeMaintenance(this);
				}

				maintenance = new Maintenance();
				maintenance.configure(this);

				if (stateListener != null)
				{
					stateListener.afterMaintenance(this, maintenance);
				}
			}

			maintenance.setMessage(pMessage);
			maintenance.setDelay(pDelay);
			maintenance.setVisible(true);
		}
		else if (maintenance != null)
		{
			// An inactive message only hides an existing window.
			maintenance.setVisible(false);
		}
	}

	/**
	 * A call of a connection failed: a communication problem is handled; other errors are left to the caller.
	 * 
	 * @param pEvent the event
	 */
	public void callError(CallErrorEvent pEvent)
	{
		Throwable cause = pEvent.getCause();

		// Other errors are left to the caller.
		if (cause instanceof CommunicationException)
		{
			handleCommunicationException((CommunicationException)cause);
		}
	}

	//****************************************************************
	// Life cycle
	//****************************************************************

	/**
	 * Notifies the application that it became visible: the application setups are applied and
	 * the automatic login runs or the login is shown. The listeners are told before and after.
	 */
	@Override
	public void notifyVisible()
	{
		// The before event is sent first, on every call.
		dispatch(eventBeforeNotifyVisible, this);

		if (exceptionListener == null)
		{
			// an application that is an exception listener itself is registered directly, so that
			// it can be removed and added again by its own reference
			exceptionListener = this instanceof IExceptionListener ? (IExceptionListener)this : new ExceptionListener(this);

			// Registered once; notifyDestroy removes it again.
			ExceptionHandler.addExceptionListener(exceptionListener);
		}

		super.notifyVisible();

		// The setups are loaded only once; a failure stops the rest, but applied setups stay in
		// the list.
		if (applicationSetups == null)
		{
			applicationSetups = new ArrayList<IApplicationSetup>();

			try
			{
				for (IApplicationSetup setup : ServiceLoader.load(IApplicationSetup.class, getWorkScreenClassLoader(this)))
				{
					setup.apply(this);

					applicationSetups.add(setup);
				}
			}
			catch (Throwable th)
			{
				error("Loading the application setups failed!", th);
			}
		}

		// A connection set from outside gets its user setup once; otherwise the automatic login
		// runs.
		if (isConnected())
		{
			// the connection was set before (e.g. by an embedding application)
			if (!userInitialized)
			{
				afterLogin();
			}
		}
		else
		{
			processAutoLogin(new ArrayList<String>());
		}

		dispatch(eventAfterNotifyVisible, this);
	}

	/**
	 * Gets the application setups that were applied.
	 * 
	 * @return the setups or <code>null</code> if the application was not visible yet
	 */
	public List<IApplicationSetup> getApplicationSetups()
	{
		return applicationSetups;
	}

	/**
	 * Notifies the application that it is destroyed: the listeners are told, the user is logged
	 * out and the work screen manager is destroyed.
	 */
	@Override
	public void notifyDestroy()
	{
		// Guards against a second destroy, also a nested one.
		if (destroyed || destroying)
		{
			return;
		}

		destroying = true;

		try
		{
			dispatch(eventBeforeDestroy, this);

			// Logs out also when the connection exists but is closed; without a connection only
			// the screens and contents are force-closed.
			if (isConnected() || masterConnection != null)
			{
				logout();
			}
			else
			{
				closeAll(true);
			}

			// The inherited destroy comes after the logout.
			super.notifyDestroy();

			if (workScreenManager != null)
			{
				// The manager is destroyed after all screens closed.
				workScreenManager.destroy();
			}

			if (exceptionListener != null)
			{
				// The exception listener is removed, so this application receives no more
				// exceptions.
				ExceptionHandler.removeExceptionListener(exceptionListener);

				exceptionListener = null;
			}

			// Set before the after event, so listeners see isDestroyed true.
			destroyed = true;

			dispatch(eventAfterDestroy, this);
		}
		finally
		{
			// Cleared in finally; after a failure destroyed stays false and a later call can
			// retry.
			destroying = false;
		}
	}

	/**
	 * Destroys the application.
	 */
	public void destroy()
	{
		notifyDestroy();
	}

	/**
	 * Gets whether the application is destroying.
	 * 
	 * @return <code>true</code> while destroying
	 */
	public boolean isDestroying()
	{
		return destroying;
	}

	/**
	 * Gets whether the application is destroyed.
	 * 
	 * @return <code>true</code> if destroyed
	 */
	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Exits the application: it is destroyed and the launcher is closed.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 */
	public void doExit(UIActionEvent pEvent)
	{
		notifyDestroy();

		// The launcher is disposed after the application is destroyed.
		getLauncher().dispose();
	}

	/**
	 * Shows the about dialog.
	 * 
	 * @param pEvent the action event or <code>null</code>
	 * @throws Throwable if the dialog can not be shown
	 */
	public void doAbout(UIActionEvent pEvent) throws Throwable
	{
		// About opens modally in an internal frame.
		openContent(this, translate("About"), true, new About(this));
	}

	//****************************************************************
	// Desktop and frames
	//****************************************************************

	/**
	 * Gets the pane of the application that holds the menu and the content pane.
	 * 
	 * @return the application pane
	 */
	public IContainer getApplicationPane()
	{
		// The application itself is the pane.
		return this;
	}

	/**
	 * Configures the desktop pane once while the application is initialized, before the menu and
	 * the login are created. Applications override it to set the desktop's layout and decorations;
	 * the plain desktop keeps its own layout.
	 * 
	 * @param pDesktop the desktop pane of the application
	 */
	protected void configureDesktopPane(UIDesktopPanel pDesktop)
	{
		// the plain desktop needs no decoration
	}

	/**
	 * Applies the desktop settings of the launcher parameters (background color).
	 */
	public void updateDesktop()
	{
		UIDesktopPanel desktop = getDesktopPane();

		String background = getLauncher().getParameter(PARAM_DESKTOP_BACKGROUND);

		if (background != null && background.trim().length() > 0)
		{
			try
			{
				// A colour that cannot be parsed is only logged.
				desktop.setBackground(jvx.rad.genui.UIColor.createColor(background.trim()));
			}
			catch (Exception e)
			{
				debug("Invalid desktop background: ", background, e);
			}
		}
	}

	/**
	 * Configures a frame of the application: it gets the icon and translation of the application.
	 * 
	 * @param pFrame the frame
	 */
	public void configureFrame(IFrame pFrame)
	{
		// The launcher's icon is copied only to other frames without an icon.
		if (pFrame != getLauncher() && getLauncher().getIconImage() != null && pFrame.getIconImage() == null)
		{
			pFrame.setIconImage(getLauncher().getIconImage());
		}

		configureTranslation(pFrame);
	}

	/**
	 * Configures an internal frame of the application: it gets the icon of the launcher parameter
	 * {@link #PARAM_INTERNALFRAME_IMAGE} and the translation of the application.
	 * 
	 * @param pFrame the internal frame
	 */
	public void configureFrame(IInternalFrame pFrame)
	{
		String image = getLauncher().getParameter(PARAM_INTERNALFRAME_IMAGE);

		// A non-blank parameter sets the icon only for internal frames without one.
		if (image != null && image.trim().length() > 0 && pFrame.getIconImage() == null)
		{
			pFrame.setIconImage(UIImage.getImage(image.trim()));
		}

		configureTranslation(pFrame);
	}

	/**
	 * Gives a window without own translation the translation of the application.
	 * 
	 * @param pWindow the window
	 */
	private void configureTranslation(IWindow pWindow)
	{
		// A window gets the application's translation only when it has none and the application
		// has one.
		if (pWindow instanceof UIComponent && ((UIComponent<?>)pWindow).getTranslation() == null && getTranslation() != null)
		{
			((UIComponent<?>)pWindow).setTranslation(getTranslation());
		}
	}

	/**
	 * Updates the title of the launcher: the application title and the logged in user.
	 */
	public void updateTitle()
	{
		String title = getLauncher().getParameter(PARAM_TITLE);

		if (title == null)
		{
			title = getLauncher().getParameter(PARAM_NAME);
		}

		if (title != null)
		{
			title = translate(title);

			String user = getUserName();

			// Example: title Orders with user admin gives Orders - admin; without a title
			// parameter or name, the launcher title is left as it is.
			getLauncher().setTitle(user != null ? title + " - " + user : title);
		}
	}

	/**
	 * Gets whether components are painted on top of the ones added after them, so that a component
	 * has to be added at index 0 to be in front. That is the case for the Swing UI.
	 * 
	 * @return <code>true</code> if a component has to be added first to be in front
	 */
	public static boolean isWrongAddOrder()
	{
		jvx.rad.ui.IFactory factory = jvx.rad.genui.UIFactoryManager.getFactory();

		// True only for a factory whose class name contains swing, case ignored.
		return factory != null && factory.getClass().getName().toLowerCase().contains("swing");
	}

	//****************************************************************
	// Messages, dynamic contents and logging
	//****************************************************************

	/**
	 * Shows a message with a title, details and an input field for a column of a data row.
	 * 
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pIconType the icon type ({@link Message#MESSAGE_ICON_INFO} ...)
	 * @param pButtonType the button type ({@link Message#MESSAGE_BUTTON_OK} ...)
	 * @param pMessage the text
	 * @param pTitle the title or <code>null</code>
	 * @param pDetails the details, shown below the text, or <code>null</code>
	 * @param pDataRow the data row of the input or <code>null</code>
	 * @param pColumnName the column of the input or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showMessage(OP pOpener, int pIconType, int pButtonType, String pMessage, String pTitle, String pDetails, IDataRow pDataRow, String pColumnName)
	{
		String text = pMessage;

		if (pDetails != null && pDetails.length() > 0)
		{
			// Details follow the text after a blank line, e.g. Saved and 3 rows give Saved, a
			// blank line, 3 rows; details alone become the text.
			text = text == null ? pDetails : text + "\n\n" + pDetails;
		}

		Message message = new Message(getDesktopPane(), pIconType, pButtonType, text, null, null);

		if (pTitle != null)
		{
			message.setTitle(pTitle);
		}

		if (pDataRow != null && pColumnName != null)
		{
			// The input is only added when both row and column are given.
			message.setInput(null, pDataRow, pColumnName);
		}

		// Shown through the inherited showMessage with the opener.
		return showMessage(pOpener, message);
	}

	/**
	 * Gets a dynamic content of the application, e.g. the user information.
	 * 
	 * @param pName the name
	 * @return the content or <code>null</code>
	 */
	public Object getDynamicContent(String pName)
	{
		// Holds userInfo after a login when the server sent it.
		return dynamicContents.get(pName);
	}

	/**
	 * Logs debug information.
	 * 
	 * @param pInfo the information
	 */
	@Override
	public void debug(Object... pInfo)
	{
		super.debug(pInfo);
	}

	/**
	 * Logs information.
	 * 
	 * @param pInfo the information
	 */
	@Override
	public void info(Object... pInfo)
	{
		super.info(pInfo);
	}

	/**
	 * Logs an error.
	 * 
	 * @param pInfo the information
	 */
	@Override
	public void error(Object... pInfo)
	{
		super.error(pInfo);
	}

	/**
	 * Gets a title made from a class name: the simple name without the ending
	 * <code>WorkScreen</code>, as text.
	 * 
	 * @param pClassName the class name
	 * @return the title
	 */
	private static String titleFromClassName(String pClassName)
	{
		// The name after the last dot or dollar: x.CustomerWorkScreen gives Customer, and
		// x.Outer$InnerWorkScreen gives Inner.
		String name = pClassName.substring(Math.max(pClassName.lastIndexOf('.'), pClassName.lastIndexOf('$')) + 1);

		// A name that is only WorkScreen keeps it, since it is not longer than 10.
		if (name.endsWith("WorkScreen") && name.length() > 10)
		{
			name = name.substring(0, name.length() - 10);
		}

		return com.obnodor.util.type.StringUtil.convertMemberNameToText(name);
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>PreOpenedWorkScreen</code> is the event of a work screen that was created and is
	 * about to be shown.
	 */
	public static class PreOpenedWorkScreen
	{
		/** The application. */
		private ProjX application;

		/** The work screen. */
		private IWorkScreen workScreen;

		/** Whether the screen is shown modal. */
		private boolean modal;

		/**
		 * Creates a new <code>PreOpenedWorkScreen</code>.
		 * 
		 * @param pApplication the application
		 * @param pWorkScreen the work screen
		 * @param pModal whether the screen is shown modal
		 */
		public PreOpenedWorkScreen(ProjX pApplication, IWorkScreen pWorkScreen, boolean pModal)
		{
			application = pApplication;
			workScreen = pWorkScreen;
			modal = pModal;
		}

		/**
		 * Gets the application.
		 * 
		 * @return the application
		 */
		public ProjX getApplication()
		{
			return application;
		}

		/**
		 * Gets the work screen.
		 * 
		 * @return the work screen
		 */
		public IWorkScreen getWorkScreen()
		{
			return workScreen;
		}

		/**
		 * Gets whether the screen is shown modal.
		 * 
		 * @return <code>true</code> if modal
		 */
		public boolean isModal()
		{
			return modal;
		}

		/**
		 * Gets whether the screen was destroyed (e.g. closed by a listener) before it was shown.
		 * 
		 * @return <code>true</code> if the screen is destroyed
		 */
		public boolean isDestroyed()
		{
			// Only a RemoteWorkScreen can report being destroyed; other screens always give false.
			return workScreen instanceof RemoteWorkScreen && ((RemoteWorkScreen)workScreen).isDestroyed();
		}

	}	// PreOpenedWorkScreen

	/**
	 * The information of a registered work screen.
	 */
	private static final class ScreenInfo
	{
		/** The class name. */
		private String className;

		/** The group. */
		private String group;

		/** The text. */
		private String text;

		/** The image. */
		private String image;

		/** The description. */
		private String description;

		/** The tool bar image. */
		private String toolBarImage;

		/** The tool bar description. */
		private String toolBarDescription;

		/** The sub menu path. */
		private String subMenuLevel;

		/** The sub menu title. */
		private String subMenuTitle;

		/** Whether the screen has a menu item. */
		private boolean inMenu;

		/**
		 * Creates a new <code>ScreenInfo</code>.
		 * 
		 * @param pClassName the class name
		 * @param pGroup the group
		 * @param pText the text
		 * @param pImage the image
		 * @param pDescription the description
		 */
		private ScreenInfo(String pClassName, String pGroup, String pText, String pImage, String pDescription)
		{
			className = pClassName;
			group = pGroup;
			text = pText;
			image = pImage;
			// inMenu starts false; addWorkScreen sets it.
			description = pDescription;
		}

	}	// ScreenInfo

	/**
	 * Activates an open work screen later.
	 */
	private static final class ActivateTask implements Runnable
	{
		/** The application. */
		private ProjX application;

		/** The work screen. */
		private IWorkScreen screen;

		/**
		 * Creates a new <code>ActivateTask</code>.
		 * 
		 * @param pApplication the application
		 * @param pScreen the work screen
		 */
		private ActivateTask(ProjX pApplication, IWorkScreen pScreen)
		{
			application = pApplication;
			screen = pScreen;
		}

		/**
		 * Activates the screen, if it is still open.
		 */
		public void run()
		{
			// A screen closed before the delayed task runs is skipped.
			if (application.openScreens.contains(screen))
			{
				try
				{
					application.activateWorkScreen(screen);
				}
				catch (Throwable th)
				{
					// Failures, e.g. a failing save of the previous screen, are shown, not thrown.
					application.handleException(th);
				}
			}
		}

	}	// ActivateTask

	/**
	 * Closes a content when its frame is closed by the user.
	 */
	public static final class ContentCloser
	{
		/** The application. */
		private ProjX application;

		/** The content. */
		private IContent content;

		/**
		 * Creates a new <code>ContentCloser</code>.
		 * 
		 * @param pApplication the application
		 * @param pContent the content
		 */
		private ContentCloser(ProjX pApplication, IContent pContent)
		{
			application = pApplication;
			content = pContent;
		}

		/**
		 * Closes the content.
		 */
		public void close()
		{
			// Not forced, so a work screen content would be saved first.
			application.close(content, false);
		}

	}	// ContentCloser

	/**
	 * Shows or hides the maintenance information later.
	 */
	private static final class MaintenanceTask implements Runnable
	{
		/** The application. */
		private ProjX application;

		/** The message. */
		private String message;

		/** The delay in minutes. */
		private int delay;

		/** Whether the maintenance is active. */
		private boolean active;

		/**
		 * Creates a new <code>MaintenanceTask</code>.
		 * 
		 * @param pApplication the application
		 * @param pMessage the message
		 * @param pDelay the delay in minutes
		 * @param pActive whether the maintenance is active
		 */
		private MaintenanceTask(ProjX pApplication, String pMessage, int pDelay, boolean pActive)
		{
			application = pApplication;
			message = pMessage;
			delay = pDelay;
			active = pActive;
		}

		/**
		 * Shows or hides the maintenance information.
		 */
		public void run()
		{
			// Runs with the values captured when the property changed.
			application.showMaintenance(message, delay, active);
		}

	}	// MaintenanceTask

	/**
	 * Hands the exceptions of the exception handler to the application.
	 */
	private static final class ExceptionListener implements IExceptionListener
	{
		/** The application. */
		private ProjX application;

		/**
		 * Creates a new <code>ExceptionListener</code>.
		 * 
		 * @param pApplication the application
		 */
		private ExceptionListener(ProjX pApplication)
		{
			application = pApplication;
		}

		/**
		 * {@inheritDoc}
		 */
		public void handleException(Throwable pThrowable)
		{
			// Hands every reported exception to the application's handling.
			application.handleException(pThrowable);
		}

	}	// ExceptionListener

	/**
	 * Shows the error of a login in its own thread.
	 */
	private static final class LoginErrorTask implements Runnable
	{
		/** The application. */
		private ProjX application;

		/** The error. */
		private Throwable cause;

		/**
		 * Creates a new <code>LoginErrorTask</code>.
		 * 
		 * @param pApplication the application
		 * @param pCause the error
		 */
		private LoginErrorTask(ProjX pApplication, Throwable pCause)
		{
			application = pApplication;
			cause = pCause;
		}

		/**
		 * Shows the error.
		 */
		public void run()
		{
			// Runs showLoginError with the captured cause.
			application.showLoginError(cause);
		}

	}	// LoginErrorTask

}	// ProjX
