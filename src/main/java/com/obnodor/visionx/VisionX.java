package com.obnodor.visionx;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.projx.ILogin;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.remote.net.NetServer;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.FileViewer;
import com.obnodor.util.IdentityKeyValueList;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.Reflective;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.net.ProtocolException;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.api.event.IVisionXListener;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.SearchBox;
import com.obnodor.visionx.components.SyntaxTextArea;
import com.obnodor.visionx.components.overlay.OverlayContent;
import com.obnodor.visionx.components.overlay.OverlayControls;
import com.obnodor.visionx.designer.DesignPanel;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.loader.DirectSecurityManager;
import com.obnodor.visionx.screens.AddOnsWorkScreen;
import com.obnodor.visionx.screens.DataTypesWorkScreen;
import com.obnodor.visionx.screens.StoreManagerWorkScreen;
import com.obnodor.visionx.screens.UserDataSourceWorkScreen;
import com.obnodor.visionx.util.CertificateInstaller;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;
import com.obnodor.visionx.wizard.NoWizardPageException;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.DeleteApplicationWizard;
import com.obnodor.visionx.wizards.DeploymentWizard;
import com.obnodor.visionx.wizards.ExportWizard;
import com.obnodor.visionx.wizards.ImportWizard;
import com.obnodor.visionx.wizards.LicenseSetupWizard;
import com.obnodor.visionx.wizards.LicenseWizard;
import com.obnodor.visionx.wizards.LivePreviewWizard;
import com.obnodor.visionx.wizards.NewApplicationWizard;
import com.obnodor.visionx.wizards.OpenShiftWizard;
import com.obnodor.visionx.wizards.SaaSVerificationWizard;
import com.obnodor.visionx.wizards.SettingsWizard;
import com.obnodor.visionx.wizards.SetupWizard;
import com.obnodor.visionx.wizards.UpdateApplicationWizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.beans.Beans;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import jvx.rad.application.IApplication;
import jvx.rad.application.IContent;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.component.AbstractUIButton;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICustomComponent;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ContainsIgnoreCase;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Or;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The <code>VisionX</code> client application which lists and starts the available applications.
 */
public class VisionX extends AbstractVisionX implements IVisionXClient
{

	/** the parameter client listener class. */
	public static final String PARAM_LISTENER_CLASS = "Application.listenerClass";

	/** the admin role. */
	public static final String ROLE_ADMINISTRATOR = "Administrator";

	/** the developer role. */
	public static final String ROLE_DEVELOPER = "Developer";

	/** cache key for externally defined jvxtranslation files for workscreens. */
	public static final String OBJECTNAME_EXTERNAL_TRANSLATION = "#external_translation#";

	/** cache key identifying if runtime debugging is activated. */
	public static final String OBJECTNAME_RUNTIME_DEBUG = "#runtime_debug#";

	/** translationmap to be used. */
	public static final String OBJECTNAME_TRANSLATION_MAP = "#translation_map#";

	/** image for ok check small in gray. */
	public static final String IMAGE_CHECK_YES_SMALL_GRAY = "IMAGE_CHECK_YES_SMALL_GRAY";
	/** image for check small in gray. */
	public static final String IMAGE_CHECK_SMALL_GRAY = "IMAGE_CHECK_SMALL_GRAY";

	/** the invalid image. */
	public static final String IMAGE_INVALID = "IMAGE_INVALID";

	/** the test image. */
	public static final String IMAGE_TEST = "IMAGE_TEST";

	/** color for the selectable application labels. */
	public static final UIColor COLOR_APP = new UIColor(93, 115, 129);

	/** color for selectable by mouse over application labels. */
	public static final UIColor COLOR_APP_OVER = new UIColor(128, 169, 194);

	/** color for not selectable application labels. */
	public static final UIColor COLOR_NO_APP = new UIColor(188, 200, 208);

	/** the font used for application labels. */
	public static final UIFont FONT_18BOLD = new UIFont("dialog", Font.BOLD, 18);

	/** the font used for application labels. */
	public static final UIFont FONT_14 = new UIFont("dialog", Font.PLAIN, 15);

	/** the font used for application pagination labels. */
	public static final UIFont FONT_8 = new UIFont("dialog", Font.PLAIN, 9);

	/** the active page image. */
	private static UIImage pageActiveImage;

	/** the inactive page image. */
	private static UIImage pageInactiveImage;

	/** the inactive page mouse over image. */
	private static UIImage pageInactiveOverImage;

	/** the delete button image. */
	private static UIImage deleteImage;

	/** the delete button over image, clicking allows to delete the application. */
	private static UIImage deleteOverImage;

	/** the locked start button image. */
	private static UIImage startLockImage;

	/** the start button image, clicking allows to start the application. */
	private static UIImage startImage;

	/** the start button over image. */
	private static UIImage startOverImage;

	/** the locked stop button image. */
	private static UIImage stopLockImage;

	/** the stop button image, clicking allows to show the update dialog. */
	private static UIImage stopImage;

	/** the stop button over image. */
	private static UIImage stopOverImage;

	/** the app placeholder image. */
	private static UIImage placeholderActiveImage;

	/** the app placeholder border image. */
	private static UIImage placeholderBorderImage;

	/** the app placeholder image. */
	private static UIImage placeholderImage;

	/** the new application button image. */
	private static UIImage newButtonImage;

	/** image for the new application button on mouse over. */
	private static UIImage newButtonSelectedImage;

	/** the coder button image. */
	private static UIImage coderImage;

	/** the coder button over image. */
	private static UIImage coderOverImage;

	/**
	 * The global key event dispatcher.
	 */
	private KeyEventDispatcher keyDispatcher;

	/**
	 * The content used for overlaying.
	 */
	private OverlayContent overlayContent;

	/**
	 * The controls rendered always on top of everything.
	 */
	private OverlayControls overlayControls;

	/**
	 * The script recorder.
	 */
	Recorder recorder = null;

	/**
	 * Timer used for scrolling pages of applications.
	 */
	Timer scrollTimer;

	/**
	 * Admin panel for development purposes.
	 */
	private FoldPanel foldPanel;

	/**
	 * Connection used for the setup.
	 */
	private MasterConnection masterConnection = null;

	/**
	 * Holds information from all network interfaces.
	 */
	private MemDataBook networkInterfaceBook;

	/**
	 * The currently running application.
	 */
	EmbeddedApplication currentApplication = null;

	/**
	 * Saved menu bar if foreign application is started.
	 */
	private IMenuBar savedMenuBar;

	/**
	 * Saved toolbars if foreign application is started.
	 */
	private IToolBar[] savedToolBars;

	/**
	 * The content panel.
	 */
	private UIPanel contentPanel;

	/**
	 * The application panel.
	 */
	private UIPanel applicationPanel;

	/**
	 * Contains information about the network interfaces.
	 */
	private UIPanel extendedViewPanel;

	/**
	 * The layout of the application list panel.
	 */
	private UIFormLayout headerLayout;

	/**
	 * The layout of page buttons.
	 */
	private UIFormLayout pageButtonLayout;

	/**
	 * The panel with the application list.
	 */
	private UIPanel headerPanel;

	/**
	 * A panel to replace the application list panel.
	 */
	private UIPanel alternatePanel;

	/**
	 * The panel to add apps.
	 */
	UIPanel appGridPanel;

	/**
	 * The panel used for paging buttons.
	 */
	UIPanel pageButtonPanel;

	/**
	 * Toggle Button to enable delete rendering.
	 */
	UIToggleButton deleteToggle;

	/**
	 * Button to create a new application.
	 */
	AbstractUIButton newAppButton;

	/**
	 * Toggle button for the solution store.
	 */
	private UIToggleButton marketplaceToggle;

	/**
	 * Button to configure the logging.
	 */
	private UIButton loggingButton;

	/**
	 * Button to open the JSON formatting dialog.
	 */
	private UIButton jsonButton;

	/**
	 * The search bar of the application list.
	 */
	private SearchBox searchBox;

	/**
	 * The currently selected page button.
	 */
	WeakReference<UIButton> selectedPageButton;

	/**
	 * The list of all currently opened screens.
	 */
	private List<IWorkScreen> openedScreens = null;

	/**
	 * The used application ids.
	 */
	private List<Object> filteredAppIds = null;

	/**
	 * The {@link IMouseListener} to handle hovering events over the application buttons.
	 */
	private IMouseListener thumbnailHoverListener = null;

	/**
	 * The current startup step if VisionX enabled setup.
	 */
	private StartupStep setupMode = null;

	/**
	 * The current store manager.
	 */
	MarketplaceController storeManager;

	/**
	 * The E-Plug connector.
	 */
	private EPlugConnector ePlugConnector;

	/**
	 * The E-Plug connector, if the action button was used to release an application class loader.
	 */
	private EPlugConnector ePlugReleaseConnector;

	/**
	 * The internal socket server.
	 */
	private NetServer socketServer;

	/**
	 * The LifeCycleName.
	 */
	private String lifeCycleName = null;

	/**
	 * The ClientConfiguration.
	 */
	private String clientConfiguration = null;

	/**
	 * The listener providing client callbacks.
	 */
	private IVisionXListener listener;

	/**
	 * The id of the last started application.
	 */
	private Object lastStartedAppId;

	/**
	 * The drop manager, responsible for allowed drag and drop targets.
	 */
	private DropManager dropManager;

	/**
	 * The push client.
	 */
	private Object pushClient;

	/**
	 * Counts the rows which may be rendered on the applist UI.
	 */
	private int appRows = 0;

	/**
	 * Counts the columns which may be rendered on the applist UI.
	 */
	private int appColumns = 0;

	/**
	 * The scroll start position.
	 */
	int scrollFrom;

	/**
	 * The scroll animation distance.
	 */
	int scrollDistance;

	/**
	 * The scroll target position.
	 */
	int scrollTo;

	/**
	 * The total scroll animation distance.
	 */
	int scrollTotal;

	/**
	 * Start time for scrolling.
	 */
	long scrollStartTime;

	/**
	 * Marker, while logout or an applist update is processed.
	 */
	private boolean logoutInProgress = false;

	/**
	 * Checks if applist update is allowed.
	 */
	private boolean applistUpdateAllowed = true;

	/**
	 * Checks if pages must be animated.
	 */
	private boolean animatePages = true;

	/**
	 * Marker to avoid useless applist refreshes.
	 */
	private boolean applistRefreshed = false;
	
	/**
	 * Flag if VisionXCoder is available to edit applications.
	 */
	private boolean coderAvailable = false;

	/**
	 * Flag enabling the extended view.
	 */
	private boolean extendedViewEnabled = false;

	/**
	 * Configures a new <code>VisionX</code> instance.
	 *
	 * @param plauncher the <code>ILauncher</code>.
	 * @throws Throwable if the application can't be instantiated due any exception.
	 */
	public VisionX(UILauncher plauncher) throws Throwable
	{
		super(plauncher);

		SharedUtil.setVisionXClient(this);

		UIDesignPanel.register(SwingFactory.class, DesignPanel.class);

		try
		{
			UIDesignPanel.register((Class)Class.forName("com.obnodor.rad.ui.web.impl.WebFactory"), 
								   (Class)Class.forName("com.obnodor.visionx.designer.WebDesignPanel"));
		}
		catch (Exception e)
		{
			// optional
		}

		plauncher.setParameter("Application.version", "6.0.351");

		plauncher.setParameter("Company.url", "https://www.vendor.example");

		try
		{
			// Installing the security manager may be refused by the runtime. That is ignored, and
			// the client runs without it.
			System.setSecurityManager(new DirectSecurityManager());
		}
		catch (Throwable e)
		{
			//do nothing
		}

		try
		{
			CertificateInstaller.getInstance().install();
        }
		catch (Exception e)
		{
			error(e);
		}
		
		try
		{
			// The coder button is offered only if the coder class can be loaded.
			Class.forName("com.obnodor.visionx.coder.CoderApplication");
			
			coderAvailable = true;
		}
		catch (Exception e)
		{
			coderAvailable = false;
		}
		
		if (SharedUtil.isIDEMode())
		{
			//start internal socket server
			try
			{
				// The internal server takes a free port between 50000 and 50100. If it fails to
				// start, this is only logged.
				socketServer = new NetServer("localhost", CommonUtil.getFreePort(50000, 50100));
				socketServer.start();
				
				info("Internal socket server listening on port ", socketServer.getPort());
			}
			catch (Exception e)
			{
				debug(e);
			}
		}

		setPreferredSize((new UIDimension(1024, 768)));
		setAutomaticSaveOnDeactivate(false);

		try
		{
			IWorkScreenLoader wsl = new ExternalWorkScreenLoader(this);

			setWorkScreenLoader(wsl);

			ResourceUtil.setDefaultClassLoader(wsl.getWorkScreenClassLoader(this));
		}
		catch (IllegalStateException e)
		{
			// ignore
		}

		contentPanel.setLayout(new UIBorderLayout());

		contentPanel.add(getBaseDesktopPane());

		storeManager = new MarketplaceController(this);

		storeManager.eventStarted().addListener(this, "doConnectStore");
		storeManager.eventReloaded().addListener(this, "doConnectedStore");
		storeManager.eventStopped().addListener(this, "doDisconnectStore");

		initRecorder();

		try
		{
			pushClient = Reflective.construct("com.obnodor.visionx.PushClient", this);

			Reflective.call(pushClient, "connect");
		}
		catch (Throwable t)
		{
			debug(t);
		}
	}

	/**
	 * Builds up the application panel.
	 *
	 * @throws Throwable if something does wrong
	 */
	private void buildApplicationPanel() throws Throwable
	{
		UIFormLayout oFormLayout = new UIFormLayout();

		oFormLayout.setMargins(10, 10, 20, 10);

		applicationPanel = new UIPanel(oFormLayout);
		applicationPanel.setBackground(null);
		applicationPanel.eventComponentResized().addListener(this, "notifyUpdateApplist");

		headerLayout = new UIFormLayout();
		headerLayout.setMargins(10, 10, 5, 10);
		headerLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		headerLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		UIColor oColor = UIColor.createColor(UIImage.getImageMapping("COLOR_APPS_BACKGROUND"));

		headerPanel = new UIPanel(headerLayout);
		headerPanel.setBackground(oColor);

		alternatePanel = new UIPanel();
		alternatePanel.setBackground(oColor);
		alternatePanel.setVisible(false);

		appGridPanel = null;
		pageButtonPanel = null;

		UIIcon lefttop = new UIIcon();
		lefttop.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/left_top.png"));
		lefttop.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		lefttop.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		UIIcon rightTop = new UIIcon();
		rightTop.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/right_top.png"));
		rightTop.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		rightTop.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		UIIcon rightBottom = new UIIcon();
		rightBottom.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/right_bottom.png"));
		rightBottom.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		rightBottom.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);

		UIIcon leftbottom = new UIIcon();
		leftbottom.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/left_bottom.png"));
		leftbottom.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		leftbottom.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);

		UIIcon top = new UIIcon();
		top.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/top.png"));
		top.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		top.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		UIIcon bottom = new UIIcon();
		bottom.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/bottom.png"));
		bottom.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		bottom.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);

		UIIcon left = new UIIcon();
		left.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/left.png"));
		left.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		left.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		UIIcon right = new UIIcon();
		right.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/right.png"));
		right.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		right.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		//BEGIN TOP PANEL
		pageButtonLayout = new UIFormLayout();
		pageButtonLayout.setHorizontalGap(12);
		pageButtonLayout.setNewlineCount(50);
		pageButtonLayout.setMargins(0, 0, 0, 0);
		pageButtonLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

		pageButtonPanel = new UIPanel(pageButtonLayout);
		pageButtonPanel.setBackground(null);

		UILabel lblApplications = new UILabel("Applications");
		lblApplications.setFont(new UIFont("dialog", Font.BOLD, 32));
		lblApplications.setForeground(new UIColor(87, 87, 87));

		searchBox = new SearchBox(rdbApplications, "NAME", "TITLE", "DESCRIPTION");
		searchBox.setAutoSearch(false);
		searchBox.setSavingImmediate(true);
		searchBox.eventFilterValueChanged().addListener(new VisionXDataRowListener(this));

		UIIcon logo = new UIIcon();
		logo.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/visionx.png"));
		logo.eventMouseClicked().addListener(this, "doQuickConfigureLogging");

		UIIcon beta = VisionXUtil.createBetaIcon();

		//deleteToggle
		deleteToggle = new UIToggleButton("Delete");
		deleteToggle.eventAction().addListener(this, "updateApplist");
		deleteToggle.setFocusable(false);
		deleteToggle.setFont(new UIFont("Arial", Font.BOLD, 12));
		deleteToggle.setBorderOnMouseEntered(true);
		deleteToggle.setMargins(3, 5, 3, 5);
		deleteToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/delete_fontawesome.png"));
		//END TOP PANEL

		UIFlowLayout oFlowLayout = new UIFlowLayout();
		oFlowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		oFlowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		oFlowLayout.setOrientation(UIFlowLayout.VERTICAL);
		oFlowLayout.setAutoWrap(true);
		oFlowLayout.setVerticalGap(20);
		oFlowLayout.setHorizontalGap(38);

		appGridPanel = new UIPanel(oFlowLayout);
		appGridPanel.setBackground(null);
		appGridPanel.setPreferredSize(0, 0);
		appGridPanel.setMinimumSize(450, 80);

		UIIcon rightFade = new UIIcon();
		rightFade.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/fade_right.png"));
		rightFade.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
		rightFade.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);

		headerPanel.add(lblApplications, headerLayout.getConstraints(0, 0, -2, 0));
		headerPanel.add(searchBox, headerLayout.getVCenterConstraints(0, -1));
		headerPanel.add(logo, headerLayout.getConstraints(-1, 0));

		headerPanel.add(pageButtonPanel, headerLayout.getHCenterConstraints(0, -1, -1, -1));

		headerPanel.add(deleteToggle, headerLayout.getBottomAlignedConstraints(-1, -1));

		headerPanel.add(appGridPanel, headerLayout.getConstraints(0, 1, -1, -2), isWrongAddOrder() ? 0 : -1);

		headerPanel.add(rightFade, headerLayout.getConstraints(-1, 2, -1, -2), isWrongAddOrder() ? 0 : -1);

		IFormLayout.IConstraints kConstraints = headerLayout.getConstraints(appGridPanel);

		kConstraints.getTopAnchor().setPosition(30);
		kConstraints.getBottomAnchor().setPosition(-10);
		kConstraints.setLeftAnchor(headerLayout.createAnchor(headerLayout.getLeftMarginAnchor(), 5));

		IFormLayout.IConstraints lc = headerLayout.getConstraints(searchBox);

		lc.setBottomAnchor(null);
		lc.getTopAnchor().setAutoSize(false);

		if (SwingFactory.isMacLaF())
		{
			lc.getTopAnchor().setPosition(13);
		}
		else if (SwingFactory.isMacOS())
		{
			lc.getTopAnchor().setPosition(7);
		}
		else
		{
			lc.getTopAnchor().setPosition(8);
		}

		lc.getRightAnchor().setAutoSize(false);
		lc.getRightAnchor().setPosition(200);

		//beta
		IFormLayout.IConstraints  oLogoConstraints = headerLayout.getConstraints(logo);
		oLogoConstraints.setLeftAnchor(null);

		headerPanel.add(beta,
			headerLayout.getConstraints(
				headerLayout.createAnchor(oLogoConstraints.getTopAnchor(), 29),
				headerLayout.createAnchor(oLogoConstraints.getLeftAnchor(), 20),
				null,
				null
			),
			isWrongAddOrder() ? 0 : -1);

		oFormLayout.setVerticalGap(0);
		oFormLayout.setHorizontalGap(0);

		applicationPanel.add(lefttop, oFormLayout.getConstraints(0, 0));
		applicationPanel.add(top, oFormLayout.getConstraints(1, 0, -2, 0));
		applicationPanel.add(left, oFormLayout.getConstraints(0, 1, 0, -3));

		applicationPanel.add(rightTop, oFormLayout.getConstraints(-1, 0));
		applicationPanel.add(right, oFormLayout.getConstraints(-1, 1, -1, -3));

		applicationPanel.add(leftbottom, oFormLayout.getConstraints(0, -2));
		applicationPanel.add(bottom, oFormLayout.getConstraints(1, -2, -2, -2));
		applicationPanel.add(rightBottom, oFormLayout.getConstraints(-1, -2));

		applicationPanel.add(headerPanel, oFormLayout.getConstraints(1, 1, -2, -3), isWrongAddOrder() ? 3 : -1);

		applicationPanel.add(alternatePanel, oFormLayout.getConstraints(1, 1, -2, -3), isWrongAddOrder() ? 4 : -1);

		// -- start page buttons panel

		// Buttons below the application list.

		// New application.
		newAppButton = createNavButton("Custom Application", "doNewCustomApplication", "/com/obnodor/visionx/images/new_app.png", false);

		// Solution Store.
		marketplaceToggle = (UIToggleButton)createNavButton("Marketplace", "doSolutionStore", "/com/obnodor/visionx/images/store.png", true);

		UIFormLayout oEnterLayout = new UIFormLayout();
		oEnterLayout.setHorizontalGap(15);
		oEnterLayout.setVerticalGap(0);
		oEnterLayout.setMargins(25, 0, 0, 0);

		UIPanel oContentButtonPanel = new UIPanel(oEnterLayout);
		oContentButtonPanel.setBackground(null);

		UIFormLayout pagingLayout = new UIFormLayout();
		pagingLayout.setMargins(25, 0, 0, 6);

		UIPanel pagingPanel = new UIPanel(pagingLayout);
		pagingPanel.setBackground(null);

		oContentButtonPanel.add(newAppButton, oEnterLayout.getConstraints(0, 0));
		oContentButtonPanel.add(marketplaceToggle, oEnterLayout.getConstraints(1, 0));

		applicationPanel.add(oContentButtonPanel, oFormLayout.getHCenterConstraints(0, -1, -1, -1));
		applicationPanel.add(pagingPanel, oFormLayout.getConstraints(-1, -1, -1, -1));

		IFormLayout.IConstraints oPaggingConstraints = oFormLayout.getConstraints(pagingPanel);
		oPaggingConstraints.setLeftAnchor(null);

		UIColor foreColor = new UIColor(18, 18, 18);

		loggingButton = new UIButton("Logging...");
		loggingButton.setForeground(foreColor);
		loggingButton.setVisible(false);
		loggingButton.setImage(UIFontAwesome.getImage("FontAwesome.gear"));
		loggingButton.setBorderOnMouseEntered(true);
		loggingButton.setBorderPainted(false);
		loggingButton.setFocusable(false);
		loggingButton.eventAction().addListener(this, "doConfigureLogging");

		jsonButton = new UIButton("JSON");
		jsonButton.setForeground(foreColor);
		jsonButton.setVisible(false);
		jsonButton.setImageTextGap(6);
		jsonButton.setImage(UIFontAwesome.getImage("FontAwesome.file-text-o"));
		jsonButton.setBorderOnMouseEntered(true);
		jsonButton.setBorderPainted(false);
		jsonButton.setFocusable(false);
		jsonButton.eventAction().addListener(this, "doJsonFormat");

		UIButton updateButton = new UIButton();
		updateButton.setForeground(foreColor);
		updateButton.setImage(UIFontAwesome.getImage("FontAwesome.refresh"));
		updateButton.setBorderOnMouseEntered(true);
		updateButton.setBorderPainted(false);
		updateButton.setFocusable(false);

		updateButton.eventAction().addListener(this, "doReloadNetworkInterfaces");

		UITable nwifacesTable = new UITable();
		nwifacesTable.setShowSelection(false);
		nwifacesTable.setShowFocusRect(false);
		nwifacesTable.setEditable(false);
		nwifacesTable.setFocusable(false);
		nwifacesTable.setBackground(new UIColor(255, 255, 255, 120));
		nwifacesTable.setTableHeaderVisible(false);
		nwifacesTable.setDataBook(networkInterfaceBook);

		if (isDesktopEnvironment())
		{
			((JVxTable)nwifacesTable.getResource()).setOpaque(true);
			((JVxTable)nwifacesTable.getResource()).setBorder(new EmptyBorder(0, 0, 0, 0));
		}

		//extendedViewPanel
		UIFormLayout extendedLayout = new UIFormLayout();
		extendedLayout.setMargins(3, 3, 3, 3);

		extendedViewPanel = new UIPanel(extendedLayout);
		extendedViewPanel.setFocusable(false);
		extendedViewPanel.setVisible(false);
		extendedViewPanel.setBackground(new UIColor(128, 128, 128, 80));

		if (isDesktopEnvironment())
		{
			((JPanel)extendedViewPanel.getResource()).setOpaque(true);
		}

		UIFlowLayout oButtonHeaderLayout = new UIFlowLayout();
		oButtonHeaderLayout.setHorizontalGap(2);
		oButtonHeaderLayout.setMargins(0, 0, 0, 0);
		oButtonHeaderLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		UIPanel buttonHeaderPanel = new UIPanel(oButtonHeaderLayout);
		buttonHeaderPanel.setBackground(new UIColor(255, 255, 255, 120));

		if (isDesktopEnvironment())
		{
			((JPanel)buttonHeaderPanel.getResource()).setOpaque(true);
		}
		buttonHeaderPanel.setFocusable(false);

		buttonHeaderPanel.add(updateButton);
		buttonHeaderPanel.add(loggingButton);
		buttonHeaderPanel.add(jsonButton);

		UIFlowLayout portLayout = new UIFlowLayout();
		portLayout.setHorizontalGap(0);
		portLayout.setMargins(0, 2, 0, 2);
		portLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

		UIPanel portPanel = new UIPanel(portLayout);
		portPanel.setBackground(new UIColor(255, 255, 255, 120));

		if (isDesktopEnvironment())
		{
			((JPanel)portPanel.getResource()).setOpaque(true);
		}

		portPanel.add(new UILabel("Ports: "));
		portPanel.add(new UILabel(HeadlessUtil.getEmbeddedServerPort() + ""));
		portPanel.add(new UILabel(", "));
		portPanel.add(new UILabel(HeadlessUtil.getEmbeddedSSLServerPort() + ""));

		if (HeadlessUtil.getDatabasePort() > 0)
		{
			portPanel.add(new UILabel(", "));
			portPanel.add(new UILabel(HeadlessUtil.getDatabasePort() + ""));
		}

		extendedViewPanel.add(buttonHeaderPanel, extendedLayout.getConstraints(0, 0, -1, 0));
		extendedViewPanel.add(nwifacesTable, extendedLayout.getConstraints(0, 1, -1, -2));

		if (HeadlessUtil.getEmbeddedServerPort() > 0)
		{
			extendedViewPanel.add(portPanel, extendedLayout.getConstraints(0, -1, -1, -1));
		}

		applicationPanel.add(extendedViewPanel, oFormLayout.getConstraints(oFormLayout.getConstraints(oContentButtonPanel).getTopAnchor(),
																		   oFormLayout.createAnchor(oFormLayout.getConstraints(left).getLeftAnchor(), 7),
																		   oFormLayout.createAnchor(oFormLayout.getBottomAnchor(), -5),
																		   null));

		//end paging panel section

		IDesktopPanel desktopPane = getBaseDesktopPane();
		UIFormLayout l = (UIFormLayout)desktopPane.getLayout();
		desktopPane.add(applicationPanel, l.getConstraints(0, 0, -1, -1), isWrongAddOrder() ? 0 : -1);

		updateApplist();

		getMenu().setItemEnabled("Tools/Product", false);

		if (isDesktopEnvironment())
		{
			// mouse wheel navigation for the application panel
			((JPanel)applicationPanel.getResource()).addMouseWheelListener(new ApplicationWheelNavigator(this));
		}
	}

	/**
	 * Initializes the listener on client side.
	 */
	private void initClientListeners()
	{
		if (listener == null)
		{
			try
			{
				String sListener = getLauncher().getParameter(PARAM_LISTENER_CLASS);

				if (StringUtil.isEmpty(sListener))
				{
					sListener = (String)getConnection().getProperty("client.listenerClass");
				}

				if (!StringUtil.isEmpty(sListener))
				{
					try
					{
						listener = (IVisionXListener) Class.forName(sListener).getConstructor().newInstance();

						listener.startup(this);
					}
					catch (Throwable t)
					{
						debug(t);
					}
				}
			}
			catch (Throwable e)
			{
				error(e);
			}
		}

		// Any dispatcher from an earlier login is removed first, so at most one stays registered.
		if (isDesktopEnvironment())
		{
			if (keyDispatcher != null)
			{
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
			}

			keyDispatcher = new VisionXKeyDispatcher(this);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		}
	}

	/**
	 * Initializes the recorder.
	 */
	private void initRecorder()
	{
		if (HeadlessUtil.getEmbeddedServerURL() != null && isDesktopEnvironment())
		{
			recorder = new Recorder(this);
		}
	}

	/**
	 * Gets the current EmbeddedApplication running in the VisionX viewer.
	 *
	 * @return the application or <code>null</code> if no application is visible
	 */
	@Override
	public EmbeddedApplication getCurrentApplication()
	{
		return currentApplication;
	}

	/**
	 * Gets the ID off the recently started application.
	 *
	 * @return the recently started application id or <code>null</code> if no application has been started yet
	 */
	@Override
	public Object getLastStartedAppId()
	{
		return lastStartedAppId;
	}

	/**
	 * Gets the current selected value from search control.
	 *
	 * @return the value
	 */
	@Override
	public String getApplicationSearchValue()
	{
		if (searchBox.isVisible())
		{
			try
			{
				return (String)searchBox.getValue();
			}
			catch (IllegalStateException e)
			{
				debug(e);
			}
		}

		return null;
	}

	/**
	 * Connects to E-Plug and sends release of class loader message. Will use the existing
	 * E-Plug connection or create a new one, when E-Plug is not yet active.
	 *
	 * @param pappName the name of the application which needs to be released
	 */
	@Override
	public void sendEPlugReleaseClassLoader(String pappName)
	{
		try
		{
			if (ePlugConnector != null)
			{
				if (!ePlugConnector.isConnected())
				{
					debug("E-Plug not available!");
				}
				else
				{
					ePlugConnector.releaseClassLoader(pappName, false);
				}
			}
			else
			{
				// Without E-Plug running, a temporary connector is opened, but only for a
				// connected, licensed client. It is dropped again if it cannot connect.
				if (isConnected())
				{
					if (ePlugReleaseConnector == null)
					{
						ePlugReleaseConnector = new EPlugConnector(this);
						ePlugReleaseConnector.start();

						if (!ePlugReleaseConnector.isConnected())
						{
							ePlugReleaseConnector = null;

							debug("E-Plug not available!");

							return;
						}
					}

					ePlugReleaseConnector.releaseClassLoader(pappName, true);
				}
				else
				{
					error("Can't release application via E-Plug without valid license!");
				}
			}
		}
		catch (Throwable e)
		{
			error(e);
		}
	}

	/**
	 * Sets up some default values.
	 */
	@Override
	protected void configureDefaults()
	{
		super.configureDefaults();

		deleteImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/delete.png");
		deleteOverImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/delete_over.png");

		startImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/start.png");
		startLockImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/start_lock.png");
		startOverImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/start_over.png");

		stopLockImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/stop_lock.png");
		stopImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/stop.png");
		stopOverImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/stop_over.png");

		placeholderImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder.png");
		placeholderActiveImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_active.png");
		placeholderBorderImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/app_placeholder_border.png");

		newButtonImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/button_new.png");
		newButtonSelectedImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/button_new_selected.png");

		coderImage = UIImage.getImage("/com/obnodor/visionx/images/coder.png");
		coderOverImage = UIImage.getImage("/com/obnodor/visionx/images/coder_over.png");

		pageInactiveImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/page_inactive.png");
		pageActiveImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/page_active.png");
		pageInactiveOverImage = UIImage.getImage("/com/obnodor/visionx/images/appselection/page_inactive_over.png");
	}

	/**
	 * Configures & manages an internal application {@link RemoteDataBook}.
	 *
	 * @param prdbData the application {@link RemoteDataBook} to setup, must not be <code>null</code>.
	 */
	@Override
	protected void configureApplicationsDataBook(RemoteDataBook prdbData)
	{
		super.configureApplicationsDataBook(prdbData);

		// Reset the Delete-Toggle-Button after Reload.
		prdbData.eventAfterReload().addListener(this, "doResetDelete");
		prdbData.eventAfterInserted().addListener(this, "doResetDelete");
		prdbData.eventAfterUpdated().addListener(this, "doResetDelete");

		// Update the applist after relevant events.
		prdbData.eventAfterReload().addListener(this, "notifyUpdateApplistAndSearch");
		prdbData.eventAfterInserted().addListener(this, "notifyUpdateApplistAndSearch");
		prdbData.eventAfterUpdated().addListener(this, "notifyUpdateApplistAndSearch");
		prdbData.eventAfterDeleted().addListener(this, "notifyUpdateApplistAndSearch");
		prdbData.eventAfterRestore().addListener(this, "notifyUpdateApplistAndSearch");
	}

	/**
	 * Configures the {@link WizardManager} before some actions are done on it.
	 *
	 * @param pwizardManager the {@link WizardManager} to configure, must not be <code>null</code>.
	 */
	@Override
	protected void configureWizardManager(WizardManager pwizardManager)
	{
		// The drag and drop target areas are removed when a wizard opens.
		pwizardManager.eventBeforeWizardFrameShow().addListener(this, "doRemoveDropTargets");

		// When a wizard is closed, the drag and drop target areas are configured again.
		pwizardManager.eventWizardFrameClosed().addListener(this, "doConfigureDropTargets");
	}

	/**
	 * Initializes some intermediates fields of a VisionX object.
	 */
	@Override
	protected void initSetup()
	{
		super.initSetup();

		animatePages = isDesktopEnvironment();
	}

	/**
	 * Hides menu and toolbars of framed VisionX.
	 *
	 * @param pmenu the {@link Menu} to configure, must not be <code>null</code>.
	 */
	@Override
	protected void configureMenu(Menu pmenu)
	{
		super.configureMenu(pmenu);

		ILauncher launcher = getLauncher();

		savedMenuBar = launcher.getMenuBar();

		// The menu bar and toolbars are saved and removed, so updateMenu can put them back once
		// the user is connected.
		savedToolBars = new IToolBar[launcher.getToolBarCount()];

		for (int lindex = 0; lindex < savedToolBars.length; lindex++)
		{
			savedToolBars[lindex] = launcher.getToolBar(lindex);
		}

		launcher.setMenuBar(null);
		launcher.removeAllToolBars();

		getMenu().setVisible(false);
	}

	/**
	 * Creates a custom {@link ILogin} object. Using a {@link TabLogin} in this case.
	 *
	 * @return the {@link ILogin} instance
	 */
	protected ILogin createLogin()
	{
		TabLogin tabLogin = new TabLogin();

		SharedUtil.setStatusBar(tabLogin);

		return tabLogin;
	}

	/**
	 * Creates a custom {@link Menu} object. Using a {@link TabMenu} in this case.
	 *
	 * @return the {@link Menu} instance
	 */
	protected Menu createMenu()
	{
		return new TabMenu(this);
	}

	/**
	 * Sets up the application error handling.
	 *
	 * @return an instance of {@link Error} representing the error
	 * @throws Throwable the exception
	 */
	@Override
	protected com.obnodor.rad.application.Error createError() throws Throwable
	{
		return super.createError();
	}

	/**
	 * Configures the main desktop pane and adds all the decorations to it.
	 *
	 * @param pdesktop the {@link UIDesktopPanel} to configure, must not be <code>null</code>.
	 */
	protected void configureDesktopPane(UIDesktopPanel pdesktop)
	{
		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);

		pdesktop.setLayout(layout);

		UIIcon iconBackground = new UIIcon();
		iconBackground.setImage(UIImage.getImage("/com/obnodor/visionx/images/background.png"));
		iconBackground.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		iconBackground.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		iconBackground.setPreferredSize(0, 0);
		pdesktop.add(iconBackground, layout.getConstraints(0, 0, -1, -1));
	}

	/**
	 * Restores menu states from saved states while connecting.
	 *
	 * @param pmenu the {@link Menu} to construct.
	 */
	@Override
	protected void updateMenu(Menu pmenu)
	{
		super.updateMenu(pmenu);

		boolean bConnected = isConnected();

		if (bConnected)
		{
			ILauncher launcher = getLauncher();

			if (savedMenuBar != null)
			{
				launcher.setMenuBar(savedMenuBar);
			}

			if (savedToolBars != null)
			{
				for (int lindex = 0; lindex < savedToolBars.length; lindex++)
				{
					launcher.addToolBar(savedToolBars[lindex]);
				}
			}

			// The saved bars are restored only once. Clearing them keeps later updates from adding
			// the toolbars twice.
			savedMenuBar = null;
			savedToolBars = null;
		}

		pmenu.setVisible(bConnected);
	}

	/**
	 * This method will be called, when the menu will be generated/created after the login or when
	 * the language of the whole client will be changed. This method calls the super implementation
	 * and will afterwards update the license menu (enabled/disabled status of the menu items).
	 *
	 * @throws Throwable if the menu could not be loaded/build
	 */
	@Override
	public void reloadMenu() throws Throwable
	{
		if (!isDestroying())
		{
			super.reloadMenu();

			updateLicenseMenu();
		}
	}

	/**
	 * Gets the main content area.
	 *
	 * @return the main content area.
	 */
	@Override
	public IContainer getContentPane()
	{
		if (contentPanel == null)
		{
			contentPanel = new UIPanel();
		}
		return contentPanel;
	}

	/**
	 * Gets the desktop of the current application, if available, or the own desktop.
	 *
	 * @return the desktop.
	 */
	@Override
	public UIDesktopPanel getDesktopPane()
	{
		if (currentApplication != null)
		{
			IApplication application = currentApplication.getApplication();

			if (application instanceof ProjX)
			{
				return ((ProjX)application).getDesktopPane();
			}
		}

		return super.getDesktopPane();
	}

	/**
	 * This method allows configuration of instances of {@link UIComponent}. If
	 * <code>null</code> as translation will be returned, the translation of the visionx will be used.
	 *
	 * @param pcomponent the window to configure.
	 */
	@Override
	public void configureFrame(IFrame pcomponent)
	{
		super.configureFrame(pcomponent);

		if (pcomponent instanceof UIComponent)
		{
			if (((UIComponent)pcomponent).getTranslation() == null)
			{
				((UIComponent)pcomponent).setTranslation(getLauncher().getTranslation());
			}
		}
	}

	/**
	 * Informs the VisionX object about a lost connection or about the fact that the server reported an error but is still connected.
	 * This implementation reports the error and closes the open recorder.
	 *
	 * @param pcommunicationException the server exception
	 */
	@Override
	protected void handleCommunicationException(CommunicationException pcommunicationException)
	{
		//boolean initially connected?
		boolean bConnected = isConnected();

		super.handleCommunicationException(pcommunicationException);

		// The recorder is shut down only when this exception caused the transition from connected
		// to disconnected.
		if (bConnected && !isConnected() && recorder != null)
		{
			// Terminates the running recorder when VisionX loses connection to the server.
			recorder.setVisible(false);

			ObjectCache.remove("visionx$recorder");
		}
	}

	/**
	 * Auto login was executed.
	 *
	 * @param pmessageList the messages sent from the server before authentication
	 */
	@Override
	protected void processAutoLogin(List<String> pmessageList)
	{
		super.processAutoLogin(pmessageList);

		if (isAutomaticAuthenticated())
		{
			try
			{
				TabLogin tablogin = (TabLogin)getLogin(); // Cast is ok cause a VisionX has always a TabLogin.

				SharedUtil.setStatusBar(tablogin);
				tablogin.setStatus("Loading applications");
				createApplicationsDataBook();
				rdbApplications.fetchAll();
				tablogin.setStatus("Done");
			}
			catch (Exception e)
			{
				error(e);
			}
			finally
			{
				SharedUtil.setStatusBar(null);
			}
		}
	}

	/**
	 * After the login.
	 */
	@Override
	protected void afterLogin()
	{
		super.afterLogin();

		SharedUtil.setStatusBar(null);

		if (isConnected())
		{
			((TabLogin)getLogin()).setSetupVisible(false);

			//initialization
			lifeCycleName = null;
			clientConfiguration = null;

			setupMode = null;

			try
			{
				initializeModel();

				startNetworkInterfaceRefresh();

				buildApplicationPanel();

				doConfigureDropTargets();
			}
			catch (Throwable t)
			{
				ExceptionHandler.raise(t);
			}

			updateLicenseMenu();

			initClientListeners();

			new WelcomeGuide(this, this, "firstStart").start();

			notifyAfterLogin();
		}

		updateDebugPanel();
	}

	/**
	 * Performs the logout.
	 */
	@Override
	protected void logout()
	{
		// Blocks list rebuilds until the logout is done. The flag is always cleared in the finally
		// block.
		logoutInProgress = true;

		try
		{
			notifyBeforeLogout();

			AbstractConnection connection = getConnection();

			if (connection != null)
			{
				connection.removeConnectionListener(this);
			}

			if (currentApplication != null)
			{
				currentApplication.dispose();
			}

			if (overlayContent != null)
			{
				overlayContent.setVisible(false);
			}
			if (overlayControls != null)
			{
				overlayControls.setVisible(false);
			}

			doRemoveDropTargets();

			resetExtendedAppView();

			if (wizardManager != null)
			{
				wizardManager.eventWizardFrameClosed().removeListener(this, "doConfigureDropTargets");
			}

			// Forces all wizards closed after the listener is removed, so closing them does not
			// add the drop targets again.
			closeAllWizards(true); // Forcibly close all wizards.

			wizardManager = null;

			openedScreens = null;

			try
			{
				storeManager.disconnect();
			}
			catch (Throwable e)
			{
				error(e);
			}

			releaseResourceAccess();

			if (networkInterfaceBook != null)
			{
				networkInterfaceBook.close();

				networkInterfaceBook = null;
			}

			filteredAppIds = null;

			super.logout();
		}
		finally
		{
			logoutInProgress = false;
		}
	}

	/**
	 * This method is called after an user has been logged out.
	 */
	@Override
	protected void afterLogout()
	{
		if (applicationPanel != null)
		{
			getBaseDesktopPane().remove(applicationPanel);

			applicationPanel = null;
		}

		try
		{
			super.afterLogout();
		}
		finally
		{
			updateDebugPanel();
			clearLicenseInformation();
		}
	}

	/**
	 * Destroys this VisionX instance as well as the current application.
	 */
	@Override
	public void notifyDestroy()
	{
		if (socketServer != null)
		{
			try
			{
				socketServer.stop();
			}
			catch (Throwable e)
			{
				//ignore
			}

			socketServer = null;
		}

		CommonUtil.close(pushClient);

		if (ePlugReleaseConnector != null)
		{
			try
			{
				ePlugReleaseConnector.stop();
			}
			catch (Throwable e)
			{
				// ignore
			}

			ePlugReleaseConnector = null;
		}

		if (ePlugConnector != null)
		{
			try
			{
				ePlugConnector.stop();
			}
			catch (Throwable e)
			{
				// ignore
			}

			ePlugConnector = null;
		}

		if (currentApplication != null)
		{
			try
			{
				currentApplication.getApplication().notifyDestroy();
			}
			catch (Throwable e)
			{
				// ignore
			}
		}

		if (keyDispatcher != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		}

		storeManager.cancelLoading();

		super.notifyDestroy();

		if (listener != null)
		{
			listener.destroy(this);
		}
	}

	/**
	 * Configures a master connection.
	 *
	 * @param pconnection the connection to configure.
	 * @throws Throwable if connection configuration fails.
	 */
	@Override
	protected void configureMasterConnection(MasterConnection pconnection) throws Throwable
	{
		super.configureMasterConnection(pconnection);

		// -1 turns off the timeout and the alive ping for the master connection.
		pconnection.setTimeout(-1);
		pconnection.setAliveInterval(-1L);
	}

	/**
	 * Configures a sub connection.
	 *
	 * @param pconnection the connection to configure.
	 * @throws Throwable if connection configuration fails.
	 */
	@Override
	protected void configureSubConnection(SubConnection pconnection) throws Throwable
	{
		super.configureSubConnection(pconnection);

		pconnection.setTimeout(-1);
	}

	/**
	 * Set the language of the client. (e.g. new UI-Language)
	 *
	 * @param plangCode the 2 digit language code, according to ISO 639-1 (e.g.: en)
	 */
	@Override
	public void setLanguage(String plangCode)
	{
		super.setLanguage(plangCode);

		if (currentApplication != null)
		{
			currentApplication.applyTranslation();
		}
	}

	/**
	 * Gets the current connection as master connection. The setup connection is returned while it is open.
	 *
	 * @return the current connection as master connection.
	 */
	@Override
	public MasterConnection getConnection()
	{
		// The setup connection takes priority as long as it is open, so wizards started during
		// setup talk over it.
		if (masterConnection != null && masterConnection.isOpen())
		{
			return masterConnection;
		}

		return super.getConnection();
	}

	/**
	 * Checks whether the client is connected to a server.
	 *
	 * @return <code>true</code> if a connection exist and a user is logged in.
	 */
	@Override
	public boolean isConnected()
	{
		// While the setup connection is open, the client counts as not connected, even though
		// getConnection then returns that setup connection.
		if (masterConnection != null && masterConnection.isOpen())
		{
			return false;
		}

		return super.isConnected();
	}

	/**
	 * Log-out of application if a violation is detected.
	 *
	 * @param pthrowable the communication or other exception
	 */
	@Override
	public void handleException(Throwable pthrowable)
	{
		logoutOnLicenseViolation(pthrowable);

		if (handleAnonymousException(pthrowable) == false)
		{
			super.handleException(pthrowable);
		}
	}

	/**
	 * Handles exceptions which occure while sending auto login.
	 *
	 * @param pconnection the connection used for login
	 * @param pexception the exception occured
	 * @return <code>true</code> if the exception was handled
	 */
	@Override
	public boolean handleAutoLoginException(MasterConnection pconnection, Throwable pexception)
	{
		if (pconnection != null)
		{
			return !handleAnonymousException(pexception);
		}
		else
		{
			return super.handleAutoLoginException(pconnection, pexception);
		}
	}

	/**
	 * Shows the error dialog for unhandled exception.
	 */
	@Override
	public void showErrorDialog()
	{
		try
		{
			if (currentApplication != null)
			{
				com.obnodor.rad.application.Error error = getError();

				if (error != null && wizardManager != null && wizardManager.isWizardOpen())
				{
					WizardFrame wizardFrame = wizardManager.getCurrentWizardFrame();

					if (wizardFrame != null)
					{
						TranslationMap translation = wizardFrame.getTranslation();

						UIDesigner designer = currentApplication.getDesigner();
						
						if (translation != null && designer != null && translation == designer.getTranslation())
						{
							error.setTranslation(translation);
						}
					}
				}
			}
		}
		catch (Throwable e)
		{
			error(e);
		}
		finally
		{
			super.showErrorDialog();
		}
	}

	/**
	 * Opens a content.
	 *
	 * @param pparent the parent component
	 * @param ptitle the window title (or <code>null</code> if ignored)
	 * @param pmodal <code>true</code> to prevent the parent component from getting input while the content is visible;
	 * 				 <code>false</code> otherwise
	 * @param pcontent the content
	 * @throws Throwable the exception
	 */
	@Override
	public void openContent(IComponent pparent, String ptitle, boolean pmodal, IContent pcontent) throws Throwable
	{
		super.openContent(pparent, ptitle, pmodal, pcontent);

	}

	/**
	 * Opens a container. Containers appear on top of the current application.
	 *
	 * @param pcontainer the container to open.
	 * @param pcfg the content.
	 */
	@Override
	public void openContainer(IContainer pcontainer, IContent pcfg)
	{
		setOverlayControlsEnabled(false);

		super.openContainer(pcontainer, pcfg);
	}

	/**
	 * Destroys a content and enables the overlay controls again.
	 *
	 * @param pcomponent the content
	 * @param pclosing the closing flag
	 */
	@Override
	protected void destroyContent(IContent pcomponent, boolean pclosing)
	{
		super.destroyContent(pcomponent, pclosing);

		setOverlayControlsEnabled(true);
	}

	/**
	 * Opens a WorkScreen, which is based on another connection.
	 *
	 * @param psreenName the unique name of the WorkScreen inside the application
	 * @param pmodality the modality
	 * @param pconnection the connection
	 * @param pcfg the (optionally) configuration object
	 * @param pkeepAlive the keep alive flag
	 * @return the work screen instance
	 * @throws Throwable if the work screen can't be open
	 */
	@Override
	public IWorkScreen openWorkScreen(String psreenName, IWorkScreenApplication.Modality pmodality, AbstractConnection pconnection, Map<String, Object> pcfg, boolean pkeepAlive) throws Throwable
	{
		// In case an application is opened, take its designer to handle the design-mode.
		EmbeddedApplication localApplication = getCurrentApplication();
		if (localApplication != null)
		{
			UIDesigner designer = localApplication.getDesigner();
			if (designer != null)
			{
				designer.finishConfiguration();
			}
		}

		// Hides all droptarget areas.
		doRemoveDropTargets();

		// Current modality.
		IWorkScreenApplication.Modality modality = pmodality;

		// While an embedded application runs, every screen is forced to open modal.
		if (currentApplication != null)
		{
			// In case a start application is open, makes all worksreens modal.
			modality = IWorkScreenApplication.Modality.Modal;
		}

		boolean designTime = Beans.isDesignTime();

		// Modal screens are not opened in design time.
		if (modality == IWorkScreenApplication.Modality.Modal)
		{
			Beans.setDesignTime(false);
		}

		// Saves the current state of the ProjX-Instance.
		boolean bridgedExceptionHandling = false;

		if (currentApplication != null)
		{
			bridgedExceptionHandling = currentApplication.isBridgedExceptionHandling();
		}

		IWorkScreen worksreen = null;

		try
		{
			TranslationMap externalTranslation = loadExternalTranslation(psreenName);
			Map<String, Object> cfg = null;

			// An external translation is put into a copy of the configuration, so the map passed
			// in by the caller is never changed.
			if (externalTranslation != null)
			{
				externalTranslation.setParent(getLauncher().getTranslation());

				cfg = new HashMap<String, Object>();

				if (pcfg != null)
				{
					cfg.putAll(pcfg);
				}

				cfg.put(OBJECTNAME_TRANSLATION_MAP, externalTranslation);
			}

			worksreen = super.openWorkScreen(psreenName, modality, pconnection, cfg != null ? cfg : pcfg, pkeepAlive);

			IContainer container = getContainer(worksreen);

			if (externalTranslation != null && container instanceof UIComponent)
			{
				TranslationMap parent = ((UIComponent)container).getTranslation();

				if (parent == null)
				{
					parent = getLauncher().getTranslation();
				}

				externalTranslation.setParent(parent);

				((UIComponent)container).setTranslation(externalTranslation);

				((UIComponent)container).putObject(OBJECTNAME_EXTERNAL_TRANSLATION, psreenName);
			}
		}
		catch (Throwable t)
		{
			// Restores the exception handling mode of the current application.
			if (currentApplication != null && bridgedExceptionHandling != currentApplication.isBridgedExceptionHandling())
			{
				final boolean finalBridgedExceptionHandling = bridgedExceptionHandling;

				UIComponent.invokeLater(new BridgedExceptionTask(this, finalBridgedExceptionHandling));
			}

			// Restores the design time flag if no work screen is open.
			if (getWorkScreens().length == 0)
			{
				Beans.setDesignTime(designTime);
			}

			throw t;
		}

		// For a running application, adapts its WorkScreen-Array.
		if (currentApplication != null)
		{
			// Only screens opened while an app runs are tracked here, so doRestored can close them
			// when the app ends.
			if (openedScreens == null)
			{
				openedScreens = new ArrayUtil();
			}

			openedScreens.add(worksreen);
		}

		doResetDelete();

		return worksreen;
	}

	/**
	 * Notifies that a <code>IInternalFrame</code> was closed.
	 *
	 * @param pworkScreen the <code>IWorkScreen</code> that was closed
	 */
	@Override
	protected void notifyCloseWorkScreen(IWorkScreen pworkScreen)
	{
		// Handles removal from the array, because the screen no longer exists.
		if (openedScreens != null && pworkScreen != null)
		{
			openedScreens.remove(pworkScreen);
		}

		// When application closed set designTime again to "real" value.
		if (currentApplication != null && getWorkScreens().length == 0)
		{
			Beans.setDesignTime(currentApplication.getDesigner() != null && currentApplication.getDesigner().isDesignMode());
		}

		try
		{
			// After a screen was closed, reactivates the drag and drop target areas.
			doConfigureDropTargets();
		}
		finally
		{
			super.notifyCloseWorkScreen(pworkScreen);
		}
	}

	/**
	 * Handles the error window closing event.
	 *
	 * @param pwindowEvent the window event
	 */
	@Override
	public void doErrorClosed(UIWindowEvent pwindowEvent)
	{
		super.doErrorClosed(pwindowEvent);

		doConfigureDropTargets();
	}

	/**
	 * Reload whole applist and clear resource cache.
	 *
	 * @throws Throwable if something does wrong.
	 */
	@Override
	public void doReload() throws Throwable
	{
		if (!storeManager.isActive() && isConnected())
		{
			try
			{
				getConnection().call("resourceAccess", "cleanupConfiguration");
			}
			catch (Throwable t)
			{
				debug(t);
			}
		}

		super.doReload();
	}

	/**
	 * The reload action.
	 *
	 * @throws Throwable if the reload can't be processed
	 */
	@Override
	public void reload() throws Throwable
	{
		if (storeManager.isActive())
		{
			storeManager.reload();
		}
		else
		{
			getDataSource().reloadAllDataBooks();
		}

		super.reload();
	}

	/**
	 * The save action.
	 *
	 * @throws Throwable if the save can't be processed
	 */
	@Override
	public void save() throws Throwable
	{
		doResetDelete();

		getDataSource().saveAllDataBooks();

		super.save();
	}

	/**
	 * Opens about dialog.
	 *
	 * @param pe the {@link UIActionEvent}
	 * @throws Throwable if dialog can't be opened
	 */
	public void doAbout(UIActionEvent pe) throws Throwable
	{
		openContent(this, null, true, "com.obnodor.visionx.About", new Object[]{this});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void changePassword() throws Throwable
	{
		TabLogin tablogin = (TabLogin)getLogin();

		if (tablogin.isOnlineOptionSelected())
		{
			getConnection().callAction("changeSaaSPassword", tablogin.getPassword(), tablogin.getNewPassword());
		}
		else
		{
			super.changePassword();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInternalListener(Object plistener)
	{
		if (super.isInternalListener(plistener))
		{
			return true;
		}

		if (plistener != null && pushClient != null)
		{
			if (plistener.equals(pushClient))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isShowErrorDetails()
	{
		boolean showDetails = super.isShowErrorDetails();

		if (!showDetails)
		{
			return VisionXUtil.isRuntimeDebugEnabled(this);
		}

		return showDetails;
	}

	/**
	 * Creates a navigation button.
	 *
	 * @param ptext the button text
	 * @param psnActionListener the action method name
	 * @param pimage the image name
	 * @param ptoggle the toggle flag
	 * @return the created button
	 */
	private AbstractUIButton createNavButton(String ptext, String psnActionListener, String pimage, boolean ptoggle)
	{
		return createNavButtonWithImage(ptext, psnActionListener, UIImage.getImage(pimage), ptoggle);
	}

	/**
	 * Creates a navigation button.
	 *
	 * @param ptext the button text
	 * @param psnActionListener the action method name
	 * @param pimage the button image
	 * @param ptoggle the toggle flag
	 * @return the created button
	 */
	private AbstractUIButton createNavButtonWithImage(String ptext, String psnActionListener, IImage pimage, boolean ptoggle)
	{
		AbstractUIButton btnApps;

		if (ptoggle)
		{
			btnApps = new UIToggleButton(ptext);
		}
		else
		{
			btnApps = new UIButton(ptext);
		}

		btnApps.setMargins(5, 5, 5, 5);
		btnApps.setImage(pimage);
		btnApps.setFont(new UIFont("Arial", Font.BOLD, 12));
		btnApps.setPreferredSize(160, 120);
		btnApps.setBackground(null);
		btnApps.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
		btnApps.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
		btnApps.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
		btnApps.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		btnApps.setImageTextGap(8);
		btnApps.setFocusable(false);
		btnApps.eventAction().addListener(this, psnActionListener);

		return btnApps;
	}

	/**
	 * Notification that something in the applist has changed so which need a reload of the applications.
	 */
	public void notifyUpdateApplist()
	{
		if (applistUpdateAllowed && !logoutInProgress)
		{
			// Only one invokeLater is queued at a time. updateApplist re-arms this flag when it
			// runs.
			applistUpdateAllowed = false;
			applistRefreshed = false;

			invokeLater(this, "updateApplist");
		}
	}

	/**
	 * Notification that something in the applist has changed so which need a reload of the applications.
	 *
	 * @throws ModelException if the filter can't be checked.
	 */
	public void notifyUpdateApplistAndSearch() throws ModelException
	{
		// The filter is taken from the search box only while it is visible. Otherwise the previous
		// filter list stays as it is.
		if (searchBox.isVisible() == true)
		{
			Object filter = searchBox.getValue();

			if (filter == null)
			{
				filteredAppIds = null;
			}
			else
			{
				if (filteredAppIds ==  null)
				{
					filteredAppIds = new ArrayUtil();
				}
				else
				{
					filteredAppIds.clear();
				}

				int currRow = -1;

				Or condition = new ContainsIgnoreCase("NAME", filter)
									.or(new ContainsIgnoreCase("TITLE", filter))
									.or(new ContainsIgnoreCase("DESCRIPTION", filter));

				// searchNext returns -1 when nothing more matches, and that ends the loop.
				// Starting at currRow + 1 keeps the same row from being found again.
				while ((currRow = rdbApplications.searchNext(condition, currRow + 1)) >= 0)
				{
					filteredAppIds.add(rdbApplications.getDataRow(currRow).getValue("ID"));
				}
			}
		}

		notifyUpdateApplist();
	}

	/**
	 * Loads all available applications from DBAccess, creates pagination and the applist panel.
	 */
	public void updateApplist()
	{
		if (!isConnected())
		{
			return;
		}
		else
		{
			// Re-arms notifyUpdateApplist, so later notifications can queue a new rebuild.
			applistUpdateAllowed = true;
		}

		// Was panel created?
		if (headerPanel.isVisible() == false)
		{
			return;
		}

		if (currentApplication != null)
		{
			return;
		}

		// Check if a logout or another update is running.
		if (logoutInProgress)
		{
			return;
		}

		// logoutInProgress doubles as a reentrancy lock for list rebuilds. It is always released
		// in the finally block.
		logoutInProgress = true;
		applistRefreshed = true;

		try
		{
			int iSelectedPage = 0;

			if (selectedPageButton != null)
			{
				UIButton btn = selectedPageButton.get();

				if (btn != null)
				{
					iSelectedPage = Integer.valueOf(btn.getActionCommand());
				}
			}

			// Remembers the first app slot of the page that was selected before the rebuild, so
			// the same page can be selected again afterwards. Example: page 1 with 3 rows and 2
			// columns gives 1 * 3 * 2 = 6.
			int iMinimumSelectedIndex = iSelectedPage * appRows * appColumns;

			IDimension dimension = appGridPanel.getSize();
			int width = dimension.getWidth();
			int height = dimension.getHeight();

			appGridPanel.removeAll();

			//min width: 450 height: 80

			int appheight = 100;
			int appwidth = 488;

			//In case of "Desktop"-Panel isn't visible jet, we assume a default width to count pages right.
			if (width == 0 || height == 0)
			{
				// When the panel has no size yet, the desktop client returns and waits for the
				// resize event. Other clients assume a 3 x 2 grid so the page count still comes
				// out right.
				if (isDesktopEnvironment())
				{
					return;
				}

				height = 3 * appheight;
				width = 2 * appwidth;
			}

			pageButtonPanel.removeAll();

			rdbApplications.fetchAll();

			int applistSize = (filteredAppIds != null) ? filteredAppIds.size() : rdbApplications.getRowCount();

			// Whole rows of 100 pixels fit into the panel height. Example: a height of 390 gives 3
			// rows, and since 3 * 100 + 80 = 380 <= 390 a fourth, smaller row is added.
			appRows = height / appheight;

			// Checks if the 80 pixel min free space will fit on background image also.
			if (appRows * appheight + 80 <= height)
			{
				appRows++;
			}

			// Whole columns of 488 pixels fit into the panel width. Example: a width of 1000 gives
			// 2 columns, and since 2 * 488 + 450 = 1426 > 1000 no third column is added.
			appColumns = width / appwidth;

			// Checks if the 450 pixel min width of another column fits.
			if (appColumns * appwidth + 450 <= width)
			{
				appColumns++;
			}

			// When there are more apps than slots on one page, the element count is raised to the
			// app count so the page count covers every app.
			int pageElements = appRows * appColumns;

			if (pageElements < applistSize)
			{
				pageElements = applistSize;
			}

			// This is a ceiling division. The guard keeps a zero-sized grid from dividing by zero.
			// Example: 14 apps with 6 per page give 14 / 6 = 2, and the check below raises it to
			// 3.
			int pageCount = (appRows * appColumns) > 0 ? pageElements / (appRows * appColumns) : 0;

			if (pageCount * (appRows * appColumns) < pageElements)
			{
				pageCount++;
			}

			// Keeps the real number of filled pages. Only these page labels are underlined, while
			// the padding pages up to the minimum of three stay gray.
			int pageCountTest = pageCount;

			// set minimum of page count to show unused pagenumbers
			if (pageCount < 3)
			{
				pageCount = 3;
			}

			// Additional placeholder entries.
			int systemApplications = appRows;

			pageElements = (pageCount * (appRows * appColumns)) + systemApplications;

			UIColor enabledColor = UIColor.lightGray;
			UIColor appHighlightedBackground = VisionXUtil.COLOR_APP_THUMBNAIL_BACKGROUND;
			int iPageToSelect = 0;

			if (thumbnailHoverListener == null)
			{
				thumbnailHoverListener = new AppLabelMouseListener(this);
			}

			int iRows = 0;
			int iCount = rdbApplications.getRowCount();

			// Loops over at least every data row, so that filtered-out rows are skipped while the
			// rendered tiles are counted in iRows.
			int iMaxElements = Math.max(pageElements, iCount);

			for (int i = 0; i < iMaxElements; i++)
			{
				// iRows counts only tiles that really show an app. Placeholders are created as
				// long as this count stays below pageElements.
				if (iRows < pageElements)
				{
					UIFormLayout oAppLayout;
					UIIcon oAppIcon;
					UILabel oAppName;
					UILabel oAppDescription;
					UIPanel oContentPanel;
					UIImage oAppIconImage = null;
					IDataRow dataRow;
					boolean bApplicationSaved = false;
					boolean bOldApp = false;

					oAppLayout = new UIFormLayout();
					oAppLayout.setMargins(0, 0, 0, 0);
					oAppLayout.setVerticalGap(10);
					oAppLayout.setHorizontalGap(10);
					oAppLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

					oContentPanel = new UIPanel(oAppLayout);
					oContentPanel.setBackground(null);
					oContentPanel.setPreferredSize(450, 80);
					oContentPanel.setMinimumSize(0, 0);

					oAppIcon = new UIIcon();
					oAppIcon.setBackground(appHighlightedBackground);
					oAppIcon.setPreferredSize(80, 80);
					oAppIcon.setMinimumSize(80, 80);
					oAppIcon.setMaximumSize(80, 80);

					oAppName = new UILabel();
					oAppName.setFont(FONT_18BOLD);

					oAppDescription = new UILabel();
					oAppDescription.setFont(FONT_14);

					if (i < iCount)
					{
						dataRow = rdbApplications.getDataRow(i);

						if (filteredAppIds != null)
						{
							// Rows outside the current filter become placeholders. They do not
							// advance iRows, so the shown apps move to the front.
							if (filteredAppIds.contains(dataRow.getValue("ID")) == false)
							{
								dataRow = null;
							}
							else
							{
								iRows++;
							}
						}
						else
						{
							iRows++;
						}
					}
					else
					{
						dataRow = null;
					}

					bApplicationSaved = dataRow != null;

					boolean bFurtherActionsBtn =  false;

					if (bApplicationSaved)
					{
						UIButton oAppButton = new UIButton();
						oAppButton.setActionCommand(dataRow.getValueAsString("ID"));
						oAppButton.setFocusable(false);
						oAppButton.setMargins(0, 0, 0, 0);
						oAppButton.setBackground(null);
						oAppButton.setBorderPainted(false);
						oAppButton.setPreferredSize(80, 80);

						oAppButton.eventMouseEntered().addListener(thumbnailHoverListener);
						oAppButton.eventMouseExited().addListener(thumbnailHoverListener);

						//deleteToggle
						//catch locked application
						if (deleteToggle.isSelected())
						{
							// Locked apps (any LOCKED value other than "N") get no delete action
							// and no hover listener. They only show a lock image for their start
							// state.
							if ("N".equals(dataRow.getValueAsString("LOCKED")))
							{
								// UnLocked
								oAppButton.eventAction().addListener(this, "doDeleteApplication");
								oAppButton.setImage(deleteImage);
								oAppButton.setMouseOverImage(deleteOverImage);
								oAppButton.setPressedImage(deleteOverImage);
							}
							else
							{
								oAppButton.eventMouseEntered().removeListener(thumbnailHoverListener);
								oAppButton.eventMouseExited().removeListener(thumbnailHoverListener);

								if ("Y".equals(dataRow.getValueAsString("ALLOW_START")))
								{
									// Allow start
									oAppButton.setImage(startLockImage);
									oAppButton.setMouseOverImage(startLockImage);
									oAppButton.setPressedImage(startLockImage);
								}
								else
								{
									// Disallow start
									oAppButton.setImage(VisionX.stopLockImage);
									oAppButton.setMouseOverImage(VisionX.stopLockImage);
									oAppButton.setPressedImage(VisionX.stopLockImage);
									oAppButton.setToolTipText("Application is not up-to-date!");

									bOldApp = true;
								}
							}
						}
						else
						{
							if ("Y".equals(dataRow.getValueAsString("ALLOW_START")))
							{
								// Allow start
								oAppButton.eventAction().addListener(this, "doStartApplication");
								oAppButton.setImage(startImage);
								oAppButton.setMouseOverImage(startOverImage);
								oAppButton.setPressedImage(startOverImage);
							}
							else
							{
								// Deny start
								oAppButton.eventAction().addListener(this, "doUpdateApplication");
								oAppButton.setImage(stopImage);
								oAppButton.setMouseOverImage(stopOverImage);
								oAppButton.setPressedImage(stopOverImage);
								oAppButton.setToolTipText("Application is not up-to-date!");

								bOldApp = true;
							}
						}

						//Add ActionButton
						oContentPanel.add(oAppButton, oAppLayout.getConstraints(0, 0, 0, -1));

						oAppIconImage = (UIImage)dataRow.getValue("UIIMAGE");

						if (oAppIconImage != null)
						{
							oAppIcon.setImage(oAppIconImage);
						}
						else if (dataRow.getValue("THUMBNAIL") != null)
						{
							oAppIconImage = new UIImage(dataRow.getValueAsString("ID") + "_app_thumbnail.png", (byte[])dataRow.getValue("THUMBNAIL"));

							// The thumbnail bytes are turned into an image once and stored in the
							// UIIMAGE column, so later list rebuilds can take the cached image.
							// The selected row is moved for this and always put back in the
							// finally block.
							int iSelectedRow = rdbApplications.getSelectedRow();

							try
							{
								rdbApplications.setSelectedRow(i);

								boolean bWasChanged = rdbApplications.isChanged();

								rdbApplications.setValue("UIIMAGE", oAppIconImage);

								// The row is saved only if it had no pending changes before. A row
								// that was already changed keeps the user's unsaved edits and is
								// not stored here.
								if (bWasChanged == false)
								{
									rdbApplications.saveSelectedRow();
								}
							}
							finally
							{
								rdbApplications.setSelectedRow(iSelectedRow);
							}

							oAppIcon.setImage(oAppIconImage);
						}
						else
						{
							oAppIcon.setImage(placeholderActiveImage);
						}

						oAppName.setText(dataRow.getValueAsString("TITLE"));

						// The hover and click listeners for the title are copied only if the
						// button still has them. Locked apps lost theirs above, so their title
						// stays passive too.
						if (oAppButton.eventMouseEntered().getListenerCount() > 0)
						{
							oAppName.eventMouseEntered().addListener(thumbnailHoverListener);
							oAppName.eventMouseExited().addListener(thumbnailHoverListener);
						}

						if (oAppButton.eventAction().getListenerCount() > 0)
						{
							oAppName.eventMouseClicked().addListener(thumbnailHoverListener);
						}

						// Outdated apps get the "(OLD)" suffix on their component name so that
						// listeners working on the name can tell them apart.
						if (bOldApp)
						{
							oAppName.setName(dataRow.getValueAsString("ID") + "(OLD)");
						}
						else
						{
							oAppName.setName(dataRow.getValueAsString("ID"));
						}

						oAppName.setToolTipText(oAppButton.getToolTipText());
						oAppName.setForeground(COLOR_APP);

						oAppDescription.setText(StringUtil.replace(StringUtil.replace(dataRow.getValueAsString("DESCRIPTION"), "\n", " "), "\t", " "));
						oAppDescription.setForeground(COLOR_APP);
						oAppDescription.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);

						UIFlowLayout oFurtherActionsPanelLayout = new UIFlowLayout();
						oFurtherActionsPanelLayout.setHorizontalGap(2);
						oFurtherActionsPanelLayout.setMargins(0, 2, 0, 0);

						UIPanel furtherActionsPanel = new UIPanel(oFurtherActionsPanelLayout);
						furtherActionsPanel.setBackground(null);

						if (coderAvailable)
						{
							// action button: coder
							UIButton oFurtherActionsButton = new UIButton();

							oFurtherActionsButton.setImage(coderImage);
							oFurtherActionsButton.setBackground(null);
							oFurtherActionsButton.setPreferredSize(24, 24);
							oFurtherActionsButton.setMouseOverImage(coderOverImage);
							oFurtherActionsButton.setToolTipText("Start Coder");
							oFurtherActionsButton.setMargins(0, 0, 0, 0);
							oFurtherActionsButton.setFocusable(false);
							oFurtherActionsButton.setBorderPainted(false);
							oFurtherActionsButton.setActionCommand(dataRow.getValueAsString("ID"));
							oFurtherActionsButton.eventAction().addListener(this, "doStartCoder");

							oFurtherActionsButton.eventMouseEntered().addListener(thumbnailHoverListener);
							oFurtherActionsButton.eventMouseExited().addListener(thumbnailHoverListener);

							furtherActionsPanel.add(oFurtherActionsButton);
						}

						boolean bModuleUpdateRequired = "Y".equals(dataRow.getValueAsString("MODULE_UPDATE_REQUIRED"));

						if (bModuleUpdateRequired)
						{
							oContentPanel.add(new UIIcon("MaterialDesign.PROGRESS_ALERT;size=36;color=#00000055;"), oAppLayout.getConstraints(-1, 0), isWrongAddOrder() ? -1 : 0);

							oContentPanel.add(new UIIcon("/com/obnodor/visionx/images/appselection/stripes.png"),
								oAppLayout.getConstraints(null, oAppLayout.getLeftAnchor(),
								oAppLayout.getBottomAnchor(), null),
								isWrongAddOrder() ? -1 : 0);
						}

						if (extendedViewEnabled)
						{
							if (HeadlessUtil.getConfDirectory() != null)
							{
								UIButton oFurtherActionsButton = new UIButton();

								oFurtherActionsButton.setImage(UIFontAwesome.getImage("FontAwesome.folder-open-o", COLOR_APP));
								oFurtherActionsButton.setBackground(null);
								oFurtherActionsButton.setPreferredSize(24, 24);
								oFurtherActionsButton.setMouseOverImage(UIFontAwesome.getImage("FontAwesome.folder-open-o", COLOR_APP_OVER));
								oFurtherActionsButton.setToolTipText("Show in filesystem");
								oFurtherActionsButton.setMargins(0, 0, 0, 0);
								oFurtherActionsButton.setFocusable(false);
								oFurtherActionsButton.setBorderPainted(false);
								oFurtherActionsButton.setActionCommand(dataRow.getValueAsString("ID"));
								oFurtherActionsButton.eventAction().addListener(this, "doShowFileSystem");

								oFurtherActionsButton.eventMouseEntered().addListener(thumbnailHoverListener);
								oFurtherActionsButton.eventMouseExited().addListener(thumbnailHoverListener);

								furtherActionsPanel.add(oFurtherActionsButton);
							}

							if (ePlugConnector != null)
							{
								UIButton oFurtherActionsButton = new UIButton();

								oFurtherActionsButton.setImage(UIFontAwesome.getImage("FontAwesome.code", COLOR_APP));
								oFurtherActionsButton.setBackground(null);
								oFurtherActionsButton.setPreferredSize(24, 24);
								oFurtherActionsButton.setMouseOverImage(UIFontAwesome.getImage("FontAwesome.code", COLOR_APP_OVER));
								oFurtherActionsButton.setToolTipText("Import in Eclipse");
								oFurtherActionsButton.setMargins(0, 0, 0, 0);
								oFurtherActionsButton.setFocusable(false);
								oFurtherActionsButton.setBorderPainted(false);
								oFurtherActionsButton.setActionCommand(dataRow.getValueAsString("ID"));
								oFurtherActionsButton.eventAction().addListener(this, "doEPlugImport");

								oFurtherActionsButton.eventMouseEntered().addListener(thumbnailHoverListener);
								oFurtherActionsButton.eventMouseExited().addListener(thumbnailHoverListener);

								furtherActionsPanel.add(oFurtherActionsButton);
							}
						}

						if (furtherActionsPanel.getComponentCount() > 0)
						{
							bFurtherActionsBtn = true;

							// With the module-update badge in the last column, the action buttons
							// move one column to the left.
							oContentPanel.add(furtherActionsPanel, oAppLayout.getConstraints(bModuleUpdateRequired ? -2 : -1, 0));
						}
					}
					else
					{
						oAppIcon.setImage(placeholderImage);

						oAppName.setText("Application name");
						oAppName.setForeground(COLOR_NO_APP);
						oAppDescription.setText("Description");
						oAppDescription.setForeground(COLOR_NO_APP);
						oAppDescription.setVerticalAlignment(IAlignmentConstants.ALIGN_BOTTOM);

						if (deleteToggle.isSelected() == false)
						{
							UIButton oDeployButton = new UIButton();
							oDeployButton.setName("NEWAPP");
							oDeployButton.eventAction().addListener(this, "doNewCustomApplication");
							oDeployButton.setFocusable(false);
							oDeployButton.setBackground(null);
							oDeployButton.setBorderPainted(false);
							oDeployButton.setPreferredSize(35, 35);
							oDeployButton.setMargins(0, 0, 0, 0);

							oDeployButton.setImage(newButtonImage);
							oDeployButton.setMouseOverImage(newButtonSelectedImage);
							oDeployButton.setPressedImage(newButtonSelectedImage);

							oContentPanel.add(
								oDeployButton,
								oAppLayout.getConstraints(
									null,
									oAppLayout.createAnchor(oAppLayout.getLeftAnchor(), 2),
									oAppLayout.createAnchor(oAppLayout.getBottomAnchor(), -2),
									null),
								isWrongAddOrder() ? -1 : 0);
						}
					}

					if (oAppIconImage != null)
					{
						UIIcon oAppIconBorder = new UIIcon();
						oAppIconBorder.setImage(placeholderBorderImage);
						oContentPanel.add(oAppIconBorder, oAppLayout.getConstraints(0, 0, 0, -1), isWrongAddOrder() ? -1 : 0);
					}

					// Default icon render position
					oContentPanel.add(oAppIcon, oAppLayout.getConstraints(0, 0, 0, -1), isWrongAddOrder() ? -1 : 0);

					if (bApplicationSaved == false || bFurtherActionsBtn == false)
					{
						oContentPanel.add(oAppName, oAppLayout.getConstraints(1, 0, -1, 0));
					}
					else
					{
						oContentPanel.add(oAppName, oAppLayout.getConstraints(1, 0, -2, 0));
					}

					oContentPanel.add(oAppDescription, oAppLayout.getConstraints(1, 1, -1, -1));

					IFormLayout.IConstraints oAppNameConstraints =oAppLayout.getConstraints(oAppName);

					oAppNameConstraints.setTopAnchor(oAppLayout.createAnchor(oAppLayout.getTopMarginAnchor(), 4));
					oAppNameConstraints.setBottomAnchor(null);

					IFormLayout.IConstraints oAppDescriptionConstraints =oAppLayout.getConstraints(oAppDescription);

					oAppDescriptionConstraints.setBottomAnchor(oAppLayout.createAnchor(oAppLayout.getBottomMarginAnchor(), -7));

					// While filtering, matching apps are inserted at position iRows - 1, ahead of
					// the placeholders already added. This keeps found apps in front.
					if (filteredAppIds != null)
					{
						if (bApplicationSaved)
						{
							appGridPanel.add(oContentPanel, iRows - 1);
						}
						else
						{
							appGridPanel.add(oContentPanel);
						}
					}
					else
					{
						appGridPanel.add(oContentPanel);
					}

					// The tile at the slot remembered earlier decides which page is selected
					// again. The page is limited to the last one in case the list got shorter.
					if (iRows == iMinimumSelectedIndex)
					{
						iPageToSelect = iRows / (appRows * appColumns);

						//reset page to the last one if element count overlay additional page
						if (iPageToSelect >= pageCount)
						{
							iPageToSelect = pageCount - 1;
						}
					}
				}
			}

			//PAGE BUTTONS
			for (int i = 0; i < pageCount; i++)
			{
				UIButton oPageButton = new UIButton();

				if (i != iPageToSelect)
				{
					oPageButton.setImage(pageInactiveImage);
					oPageButton.setPressedImage(pageActiveImage);
					oPageButton.setMouseOverImage(pageInactiveOverImage);
				}
				else
				{
					oPageButton.setImage(pageActiveImage);
					oPageButton.setPressedImage(pageActiveImage);
					oPageButton.setMouseOverImage(pageActiveImage);

					selectedPageButton = new WeakReference<UIButton>(oPageButton);
				}

				oPageButton.setActionCommand(i + "");
				oPageButton.setMargins(0, 0, 0, 0);
				oPageButton.setFocusable(false);
				oPageButton.setBorderPainted(false);
				oPageButton.eventAction().addListener(this, "doChangeApplicationPage");

				UILabel oPageTextLabel = new UILabel();

				if (i < pageCountTest)
				{
					oPageTextLabel.setText("<html><u>" + (i + 1) + "</u></html>");
					oPageTextLabel.setForeground(COLOR_APP);
				}
				else
				{
					oPageTextLabel.setText((i + 1) + "");
					oPageTextLabel.setForeground(enabledColor);
				}

				oPageTextLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
				oPageTextLabel.setFont(FONT_8);
				pageButtonPanel.add(oPageButton);

				IFormLayout.IConstraints oButtonConstraints =pageButtonLayout.getConstraints(oPageButton);

				pageButtonPanel.add(
					oPageTextLabel,
					pageButtonLayout.getConstraints(
						pageButtonLayout.createAnchor(oButtonConstraints.getBottomAnchor(), -2),
						pageButtonLayout.createAnchor(oButtonConstraints.getLeftAnchor(), -2),
						null,
						oButtonConstraints.getRightAnchor()
					),
					0
				);
			}

			// Scrolls to the selected page.
			appGridPanel.getLayout().setMargins(new UIInsets(0, -(iPageToSelect * appColumns * appwidth), 0, 0));

			updateNewAppButtonVisibility(iPageToSelect);

			if (applicationPanel != null && applicationPanel.getResource() instanceof Component)
			{
				((Component)applicationPanel.getResource()).validate();
				((Component)applicationPanel.getResource()).repaint();
			}

			// The search box is hidden only when no filter is active and there are at most five
			// apps. Otherwise it is shown and gets the focus.
			if ((filteredAppIds == null && applistSize <= 5) == false)
			{
				searchBox.setVisible(true);
				searchBox.requestFocus();
			}
			else
			{
				searchBox.setVisible(false);
			}
		}
		catch (ModelException e)
		{
			ExceptionHandler.show(e);
		}
		finally
		{
			logoutInProgress = false;
		}
	}

	/**
	 * Adjust the new application button to be placed on a empty frame of the current page.
	 *
	 * @param piPage the page index.
	 */
	private void updateNewAppButtonVisibility(int piPage)
	{
		int iCount = piPage * appRows * appColumns;

		boolean bNewButtonRendered = true;

		for (int iIndex = 0, iSize = appGridPanel.getComponentCount(); iIndex < iSize; iIndex++)
		{
			UIComponent genUi = appGridPanel.getComponent(iIndex);

			if (genUi instanceof IContainer)
			{
				IContainer oCompound = (IContainer)genUi;

				IComponent oCmpButton = oCompound.getComponent(0);

				// This compares references, not contents. It matches because the placeholder
				// button is given this same literal as its name.
				if (oCmpButton.getName() == "NEWAPP")
				{
					// Only the first new-app placeholder at or after the first slot of the page is
					// shown. All others stay hidden, so at most one appears.
					if (bNewButtonRendered && iIndex >= iCount)
					{
						oCmpButton.setVisible(true);
						bNewButtonRendered = false;
					}
					else
					{
						oCmpButton.setVisible(false);
					}
				}
			}
		}
	}

	/**
	 * Start an existing application.
	 *
	 * @param twApplicationId the application identifier
	 * @return the embedded application
	 * @throws Throwable if something does wrong.
	 */
	public EmbeddedApplication startApplication(String twApplicationId) throws Throwable
	{
		return startApplication(twApplicationId, false);
	}

	/**
	 * Start an existing application.
	 *
	 * @param twApplicationId the application identifier
	 * @param pbForceReload forces a complete reload of the application
	 * @return the embedded application
	 * @throws Throwable if something does wrong.
	 */
	public EmbeddedApplication startApplication(String twApplicationId, boolean pbForceReload) throws Throwable
	{
		// Only one embedded app runs at a time. The one running now is disposed before the new one
		// is built.
		if (currentApplication != null)
		{
			currentApplication.dispose();

			currentApplication = null;

			getLauncher().putObject("#client.application", null);
		}

		doRemoveDropTargets();
		doResetDelete();
		resetExtendedAppView();

		AbstractConnection connection = getConnection();

		connection.callAction("validateDBAccess");

		// If the ID is not found, -1 is selected. Then the first value read below is null, and the
		// method throws.
		int iRow = rdbApplications.searchNext(new Equals("ID", twApplicationId));

		rdbApplications.setSelectedRow(iRow);

		String[] sApplication = rdbApplications.getValuesAsString(new String[]{"ID", "APPCLASSNAME", "CONFIG", "LANG_CODE"});

		if (sApplication[0] != null)
		{
			currentApplication = new EmbeddedApplication(this,
														 sApplication[0], //twApplicationId
														 sApplication[1], //twApplicationClassName
														 sApplication[2],
														 sApplication[3]); //twApplicationLanguage

			try
			{
				if (overlayControls != null)
				{
					overlayControls.setVisible(false);
				}

				if (listener != null)
				{
					listener.beforeStartApplication(this, twApplicationId, currentApplication);
				}

				try
				{
					currentApplication.start(pbForceReload);
				}
				finally
				{
					// The destroy listener is registered even when start fails, so closing the app
					// always restores the list.
					currentApplication.eventDestroyed().addListener(this, "doRestored");
				}

				if (listener != null)
				{
					listener.afterStartApplication(this, twApplicationId, currentApplication);
				}

				getLauncher().putObject("#client.application", twApplicationId);

				lastStartedAppId = twApplicationId;

				return currentApplication;
			}
			catch (Throwable t)
			{
				// On failure the list view is restored. Errors during that restore are swallowed,
				// so the original error is the one thrown.
				try
				{
					doRestored();
				}
				catch (Throwable th)
				{
					// ignore by purpose
				}

				throw t;
			}
		}

		lastStartedAppId = null;

		throw new InvalidParameterException("Application is not selected!");
	}

	/**
	 * This method will execute a deletion of the specified application.
	 *
	 * @param twApplicationId the ID of the application to delete.
	 * @throws Throwable If the deletion of the application fails.
	 */
	public void deleteApplication(String twApplicationId) throws Throwable
	{
		int iRow = rdbApplications.searchNext(new Equals("ID", twApplicationId));

		rdbApplications.setSelectedRow(iRow);

		WizardFrame oWizardFrame = wizardManager.showWizardKeepOverlay(DeleteApplicationWizard.class);

		oWizardFrame.eventWizardFrameClosed().addListener(new WizardCloseListener(this));
	}

	/**
	 * Update an existing application.
	 *
	 * @param twApplicationId the application identifier
	 * @throws Throwable if something does wrong.
	 */
	public void updateApplication(String twApplicationId) throws Throwable
	{
		int iRow = rdbApplications.searchNext(new Equals("ID", twApplicationId));

		rdbApplications.setSelectedRow(iRow);

		wizardManager.showWizard(UpdateApplicationWizard.class);
	}

	/**
	 * Gets the desktop of the super implementation.
	 *
	 * @return the desktop.
	 */
	private IDesktopPanel getBaseDesktopPane()
	{
		return super.getDesktopPane();
	}

	/**
	 * Closes all wizards.
	 *
	 * @param pforceClose indicates if the close should be forced
	 */
	private void closeAllWizards(boolean pforceClose)
	{
		if (wizardManager != null)
		{
			wizardManager.closeAllWizardFrames(pforceClose);
		}
	}

	/**
	 * Handles license and setup related exceptions.
	 *
	 * @param pthrowable the exception
	 * @return <code>true</code> if the exception could be handled, <code>false</code> else
	 */
	public final boolean handleAnonymousException(Throwable pthrowable)
	{
		if (pthrowable != null)
		{
			Throwable t = pthrowable;

			// Walks the cause chain. The first AnonymousException found decides the result, and
			// the remaining causes are not looked at.
			do
			{
				if (t instanceof AnonymousException)
				{
					info(t);

					// Setup handling runs only when there is no wizard manager or the user is
					// still connected. Otherwise the stack trace is cleared and the exception is
					// reported as not handled.
					if (wizardManager == null || isConnected())
					{
						StackTraceElement[] elements = t.getStackTrace();

						if (elements != null && elements.length > 0)
						{
							// The class and method names of the top stack frame carry the
							// life-cycle name and the client configuration that the setup
							// connection needs.
							lifeCycleName = elements[0].getClassName();
							clientConfiguration = elements[0].getMethodName();
						}
						else
						{
							lifeCycleName = null;
							clientConfiguration = null;
						}

						boolean bLocked = false;

						// The login is locked during the forced logout only for exception types
						// that go on into a setup wizard, and it is unlocked again in the finally
						// block.
						if (clientConfiguration != null)
						{
							if (t instanceof SaaSVerificationException
								|| t instanceof LicenseSetupException
								|| t instanceof SetupException
								|| t instanceof ChangeLicenseException
								|| t instanceof LicenseException)
							{
								bLocked = true;
							}
						}

						if (bLocked)
						{
							((TabLogin)getLogin()).setLocked(true);
						}

						try
						{
							logout();
						}
						finally
						{
							if (bLocked)
							{
								((TabLogin)getLogin()).setLocked(false);
							}
						}

						if (t instanceof SaaSVerificationException)
						{
							setupMode = StartupStep.SaaSCheck;

							doSetup();

							return true;
						}
						else if (t instanceof LicenseSetupException)
						{
							setupMode = StartupStep.Complete;

							doSetup();

							return true;
						}
						else if (t instanceof SetupException)
						{
							setupMode = StartupStep.Config;

							doSetup();

							return true;
						}
						else if (t instanceof ChangeLicenseException)
						{
							setupMode = StartupStep.ChangeLicense;

							doSetup();

							return true;
						}
						else if (t instanceof LicenseException)
						{
							setupMode = StartupStep.License;

							doSetup();

							return true;
						}
						else if (t instanceof TrialExpiredException)
						{
							try
							{
								showInformation(this, t.getMessage() + "\n\nPlease contact your sales partner.");
								
								((TabLogin)getLogin()).setSetupVisible(false);
								
								return true;
							}
							catch (Throwable tmex)
							{
								return false;
							}
						}
						else if (t instanceof FloatingLicenseException)
						{
							try
							{
								showInformation(this, t.getMessage());
								
								((TabLogin)getLogin()).setSetupVisible(false);
								
								return true;
							}
							catch (Throwable tmex)
							{
								return false;
							}
						}
					}
					else
					{
						t.setStackTrace(new StackTraceElement[0]);

						return false;
					}
				}

				// The next cause is checked only when this exception was not an
				// AnonymousException, or was one of a kind that none of the branches above
				// handles.
				t = t.getCause();

			} while (t != null);
		}

		return false;
	}

	/**
	 * Returns whether the logged in user has the administrator role.
	 *
	 * @return <code>true</code> if user is admin, <code>false</code> otherwise
	 */
	public boolean isAdministrator()
	{
		return hasRole(ROLE_ADMINISTRATOR);
	}

	/**
	 * Checks if this VisionX is in setup mode.
	 *
	 * @return <code>true</code> if setup mode is active, <code>false</code> otherwise
	 */
	public final boolean isSetup()
	{
		return setupMode != null;
	}

	/**
	 * Releases all resources which were acquired from resource provider.
	 */
	private void releaseResourceAccess()
	{
		LaunchMode launchMode = VisionXUtil.getLaunchMode(this);

		String action;

		if (launchMode != LaunchMode.Desktop && launchMode != LaunchMode.Direct)
		{
			action = "closeTunnels";
		}
		else
		{
			action = "release";
		}

		try
		{
			AbstractConnection connection = getConnection();

			// After the logout there is no connection and no resources to release anymore.
			if (connection != null)
			{
				connection.call(new EmptyCallBackListener(this), "resourceAccess", action);
			}
		}
		catch (Throwable e)
		{
			debug(e);
		}
	}

	/**
	 * Changes the application list to show the page with the given application.
	 *
	 * @param psApplicationId the application id to scroll to
	 */
	public void scrollToApplication(String psApplicationId)
	{
		try
		{
			notifyUpdateApplistAndSearch();

			int iRow = -1;

			if (filteredAppIds != null)
			{
				iRow = filteredAppIds.indexOf(psApplicationId);
			}
			else
			{
				iRow = rdbApplications.searchNext(new Equals("ID", psApplicationId));
			}

			if (iRow >= 0)
			{
				int iElements = appColumns * appRows;

				if (iElements > 0)
				{
					// The page index comes from the app's position in the filtered list or in the
					// data book. Example: position 7 with 6 slots per page is page 1.
					int iSelectedPage = iRow / iElements;

					String sPageLabel = "" + iSelectedPage;

					for (int i = 0, cnt = pageButtonPanel.getComponentCount(); i < cnt; i++)
					{
						if (pageButtonPanel.getComponent(i) instanceof IButton)
						{
							IButton btnPage = (IButton)pageButtonPanel.getComponent(i);

							if (sPageLabel.equals(btnPage.getActionCommand()))
							{
								doChangeApplicationPage(new UIActionEvent(
															btnPage, // source
															UIActionEvent.ACTION_PERFORMED, //id
															System.currentTimeMillis(), //when
															0, // Modifiers.
															btnPage.getActionCommand())
														);
							}
						}
					}
				}
			}
		}
		catch (ModelException e)
		{
			debug(e);
		}
	}

	/**
	 * The application reloads all its open screens.
	 * It prevents closing the connections if they are still needed.
	 *
	 * @param pbKeepConnections flag for keeping the connections
	 */
	protected void reopenScreens(boolean pbKeepConnections)
	{
		ProjX app;

		if (currentApplication != null)
		{
			if (currentApplication.getApplication() instanceof ProjX)
			{
				app = (ProjX)currentApplication.getApplication();
			}
			else
			{
				app = null;
			}
		}
		else
		{
			app = this;
		}

		if (app == null)
		{
			return;
		}

		int iActiveIndex = -1;

		IWorkScreen[] screens = app.getWorkScreens();

		Hashtable<String, Integer> htSelectedRows = new Hashtable<String, Integer>();

		// Data book names per screen, masters first.
		ArrayUtil alMasterFirst = new ArrayUtil();

		IPoint[] poa = new IPoint[screens.length];
		IDimension[] da = new IDimension[screens.length];
		String[] classNames = new String[screens.length];
		AbstractConnection[] connections = new AbstractConnection[screens.length];
		boolean[] maximized = new boolean[screens.length];

		// Finds the active frame.
		for (int i = 0; i < screens.length; i++)
		{
			IInternalFrame activeContainer = (IInternalFrame)app.getContainer(screens[i]);

			if (activeContainer.isActive())
			{
				iActiveIndex = i;
			}
		}

		for (int i = 0; i < screens.length; i++)
		{
			IInternalFrame internal = (IInternalFrame)app.getContainer(screens[i]);

			// Calculates the array for dimension and location.
			da[i] = internal.getSize();
			poa[i] = internal.getLocation();
			classNames[i] = app.getClassName(screens[i]);
			connections[i] = ((RemoteWorkScreen)screens[i]).getConnection();

			// A maximized frame is reopened maximized instead of at its old position and size.
			maximized[i] = internal.getState() == IWindow.MAXIMIZED_BOTH;

			ArrayUtil alTemp = new ArrayUtil();

			/*
			 * First sets the master DataBooks and then the details. If that does not happen
			 * a Detail may jump to row 0 while changing to another Master-Row
			 */
			for (IDataBook book : (Set<IDataBook>)(Set)VisionXUtil.getUsedDataBooks(screens[i]).keySet())
			{
				String sName = book.getName();

				// Books whose name contains ".subStorages." are skipped, so their selected rows
				// are neither saved nor restored.
				if (sName.indexOf(".subStorages.") < 0)
				{
					try
					{
						// Saves the selected rows to restore them after reopening.
						htSelectedRows.put(classNames[i] + "." + sName, book.getSelectedRow());

						if (book.getMasterReference() == null)
						{
							alTemp.add(0, sName);
						}
						else
						{
							alTemp.add(sName);
						}
					}
					catch (Exception e)
					{
						debug(e);
					}
				}
			}

			alMasterFirst.add(alTemp);

			((DataSourceWorkScreen)screens[i]).setManualSaveAndReload(true);

			// Closes the screen.
			app.close(screens[i], true);

			// Unless the connections are kept, they are closed and set to null, so the screens
			// reopen on new connections.
			if (pbKeepConnections == false)
			{
				try
				{
					connections[i].close();
				}
				catch (Throwable t)
				{
					// ignore
				}
				finally
				{
					connections[i] = null;
				}
			}
		}

		IInternalFrame activeFrame = null;

		for (int i = 0; i < classNames.length; i++)
		{
			try
			{
				IWorkScreen worksSreen = app.openWorkScreen(classNames[i], IWorkScreenApplication.Modality.WorkScreen, connections[i]);
				IInternalFrame internal = (IInternalFrame)app.getContainer(worksSreen);

				// Prepares the current to be active again.
				if (i == iActiveIndex)
				{
					activeFrame = internal;
				}

				if (maximized[i] == false)
				{
					// Puts the frames to their last location and dimension.
					internal.setLocation(new UIPoint(poa[i].getX(), poa[i].getY()));
					internal.setSize(new UIDimension(da[i].getWidth(), da[i].getHeight()));
				}
				else
				{
					internal.setState(IWindow.MAXIMIZED_BOTH);
				}

				IdentityKeyValueList usedDataBooks = VisionXUtil.getUsedDataBooks(worksSreen);

				// Adjusts the selected rows.
				for (String sBookName : (ArrayUtil<String>)alMasterFirst.get(i))
				{
					for (IDataBook resetDataBook : (Set<IDataBook>)usedDataBooks.keySet())
					{
						if (resetDataBook.getName().equals(sBookName))
						{
							// Puts back the recorded selected row.
							Integer selectedRow = htSelectedRows.get(classNames[i] + "." + sBookName);

							if (selectedRow != null)
							{
								// A row is restored only when the reopened book has at least that
								// many rows.
								if (resetDataBook.getRowCount() >= selectedRow)
								{
									resetDataBook.setSelectedRow(selectedRow);
								}
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				debug(t);
			}
		}

		if (activeFrame != null)
		{
			activeFrame.toFront(); // Prepare most active frame to set the containerstack and focus.
		}
	}

	/**
	 * Checks if the network interface worker shall be startet.
	 */
	private void startNetworkInterfaceRefresh()
	{
		if (HeadlessUtil.getEmbeddedServerURL() != null || VisionXUtil.getLaunchMode(this) == LaunchMode.Direct || SharedUtil.isIDEMode())
		{
			// first load
			if (networkInterfaceBook == null)
			{
				(new Thread(new NetworkInterfaceReloadTask(this))).start();
			}
			else
			{
				getWizardManager().addDataBook(networkInterfaceBook);
			}
		}
	}

	/**
	 * Opens the license document from the server.
	 *
	 * @throws Throwable if the document can't be shown
	 */
	private void showLicenseDocument() throws Throwable
	{
		ILauncher launcher = getLauncher();

		launcher.showDocument(launcher.getParameter("Application.serverbase") + "/License.pdf", null, "License");
	}

	/**
	 * Updates the debug panel.
	 */
	private void updateDebugPanel()
	{
		try
		{
			boolean bClearPanel = false;

			if (isDebugFeatureEnabled() == true)
			{
				if (isConnected())
				{
					try
					{
						if ("Development".equals(getConnection().getProperty("server.VisionX.type")) &&
								SharedUtil.getExternalResourceLoader() == null)
						{
							boolean bDebugConf = Boolean.parseBoolean(getLauncher().getParameter("debugconf"));

							if (bDebugConf)
							{
								File conf = new File(new File("").getAbsolutePath(), "/debug/conf");

								HeadlessUtil.setConfDirectory(conf.getAbsolutePath());

								File lib = new File(conf, "/lib");

								FileSearch search = new FileSearch();
								search.search(lib, true, new String[] {"!*/.*", "*.jar"});

								List<URL> urls = new ArrayUtil<URL>();

								for (String file : (List<String>)(List)search.getFoundFiles())
								{
									File libFile = new File(file);

									try
									{
										urls.add(libFile.toURI().toURL());
									}
									catch (Exception e)
									{
										//ignore
									}
								}

								SharedUtil.setExternalResourceLoader(new URLClassLoader(urls.toArray(new URL[urls.size()]), VisionX.class.getClassLoader()));
							}
						}
					}
					catch (Throwable t)
					{
						error(t);
					}

					try
					{
						foldPanel = new FoldPanel();
						foldPanel.setResizable(true);
						foldPanel.setBackground(TabMenu.COL_BACKGROUND);

						StackPanel stackPanel = new StackPanel();

						ClientPanel pnlClient = new ClientPanel(wizardManager);
						pnlClient.setPreferredSize(200, 0);

						ServerPanel pnlServer = new ServerPanel(wizardManager);
						pnlServer.setPreferredSize(200, 0);

						DBPanel pnlDB = new DBPanel(wizardManager);
						pnlDB.setPreferredSize(200, 0);

						UITable tblCompiler = new UITable();
						tblCompiler.setDataBook(wizardManager.getDataBook("errors"));
						tblCompiler.setAutoResize(false);

						stackPanel.setBackground(UIColor.white);
						stackPanel.setMinimumSize(200, 0);
						stackPanel.add(pnlClient, "Client");
						stackPanel.add(pnlServer, "Server");
						stackPanel.add(pnlDB, "DB");
						stackPanel.add(tblCompiler, "Compiler");
						stackPanel.setIconAt(0, UIImage.getImage("/com/obnodor/visionx/images/stack/devbar/client.png"));
						stackPanel.setIconAt(1, UIImage.getImage("/com/obnodor/visionx/images/stack/devbar/server.png"));
						stackPanel.setIconAt(2, UIImage.getImage("/com/obnodor/visionx/images/stack/devbar/database.png"));
						stackPanel.setIconAt(3, UIImage.getImage("MESSAGE_WARNING_SMALL"));

						UIButton btnTabButton = new UIButton();
						btnTabButton.eventAction().addListener(new ApplistPanelSwapAction(this, btnTabButton, stackPanel));

						foldPanel.setFirstComponent(stackPanel);
						foldPanel.setSecondComponent(getBaseDesktopPane());
						foldPanel.setFolded(true);
						getContentPane().add(foldPanel, BorderLayout.CENTER);
					}
					catch (Throwable t)
					{
						debug(t);
					}
				}
				else
				{
					bClearPanel = true;
				}
			}
			else
			{
				bClearPanel = true;
			}

			if (bClearPanel && foldPanel != null)
			{
				IContainer pnlContent = getContentPane();

				pnlContent.remove(foldPanel);
				pnlContent.add(foldPanel.getSecondComponent(), BorderLayout.CENTER);

				foldPanel = null;
			}
		}
		catch (SecurityException e)
		{
			// ignore
		}

		putObject(VisionX.OBJECTNAME_RUNTIME_DEBUG, VisionXUtil.isRuntimeDebugEnabled(this));
	}

	/**
	 * Switches between the application list panel and the alternate panel.
	 *
	 * @param pbTake <code>true</code> if page should be changed to alternate panel, <code>false</code> if the alternate panel should be put back
	 */
	void showAlternatePanel(boolean pbTake)
	{
		headerPanel.setVisible(!pbTake);
		alternatePanel.setVisible(pbTake);
	}

	/**
	 * Gets the alternate panel.
	 *
	 * @return the alternate panel
	 */
	UIPanel getAlternatePanel()
	{
		return alternatePanel;
	}

	/**
	 * Puts the wizard frame to the screen.
	 *
	 * @param pwizardPageType the type of the first wizard page; <code>null</code> if invalid
	 * @return the wizard frame
	 * @throws Throwable if an error occurred
	 */
	private WizardFrame showWizardFrame(Class<?> pwizardPageType) throws Throwable
	{
		return showWizardFrameWithData(pwizardPageType, null);
	}

	/**
	 * Puts the wizard frame to the screen.
	 *
	 * @param pwizardPageType the type of the first wizard page; <code>null</code> if invalid
	 * @param pwizardData the wizard data
	 * @return the wizard frame
	 * @throws Throwable if an error occurred
	 */
	WizardFrame showWizardFrameWithData(Class<?> pwizardPageType, HashMap<String, Object> pwizardData) throws Throwable
	{
		WizardFrame wizardFrame = wizardManager.showWizardKeepOverlay(pwizardPageType, pwizardData);

		wizardFrame.eventWizardFrameClosed().addListener(this, "doExitStore");

		return wizardFrame;
	}

	/**
	 * Responsible for selecting a page button and set its image.
	 *
	 * @param pabstractButton the button to select
	 */
	private void selectApplicationPage(UIButton pabstractButton)
	{
		int iPage = Integer.valueOf(pabstractButton.getActionCommand());

		if (animatePages)
		{
			// Stops a slide that is still running before a new one starts, so two timers never
			// move the margin at once.
			if (scrollTimer != null)
			{
				scrollTimer.stop();
			}

			scrollFrom = appGridPanel.getLayout().getMargins().getLeft();
			// 488 is the same column width as appwidth in updateApplist. The two values must stay
			// equal, or pages will slide to the wrong offset.
			scrollTo = -iPage * appColumns * 488;

			// The distance is the gap between the current margin and the target. Example: from
			// -976 to page 0 gives |-976 + 0| = 976.
			scrollDistance = Math.abs(scrollFrom + iPage * appColumns * 488);
			scrollTotal = scrollDistance;

			// A tick every 15 ms drives the slide animation. The timer is only started after the
			// old page button has been reset.
			scrollTimer = new Timer(15, new ApplistSlideTimerListener(this));
		}
		else
		{
			appGridPanel.getLayout().setMargins(new UIInsets(0, -(iPage * appColumns * 488), 0, 0));

			if (isDesktopEnvironment())
			{
				((JPanel)appGridPanel.getResource()).doLayout();
			}
		}

		// Reset old buttons image.
		if (selectedPageButton != null)
		{
			UIButton btn = selectedPageButton.get();

			if (btn != null)
			{
				btn.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_inactive.png"));
				btn.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_active.png"));
				btn.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_inactive_over.png"));
			}
		}

		if (animatePages)
		{
			scrollTimer.start();
		}

		// Sets clicked buttons new image.
		updateNewAppButtonVisibility(iPage);
		pabstractButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_active.png"));
		pabstractButton.setPressedImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_active.png"));
		pabstractButton.setMouseOverImage(UIImage.getImage("/com/obnodor/visionx/images/appselection/page_active.png"));

		// Save current selected button.
		selectedPageButton = new WeakReference<UIButton>(pabstractButton);
	}

	/**
	 * Enables or disables menu items based on available product licenses.
	 */
	private void updateLicenseMenu()
	{
		LicenseInfo licenseInfo = getLicenseInformation();
		Menu menu = getMenu();

		if (isAdministrator())
		{
			if (licenseInfo.hasFeature(ProductFeature.PdfReporting) ||
					licenseInfo.hasFeature(ProductFeature.Debug) ||
					licenseInfo.isFloating())
			{
				menu.addItem(
					"Admin/Settings",
					"doSettings",
					null,
					getGroupName(UserDataSourceWorkScreen.class.getName()),
					null,
					null,
					"Settings",
					"/com/obnodor/visionx/images/menu/admin/settings.png",
					false,
					"Settings",
					"/com/obnodor/visionx/images/menu/admin/settings.png",
					null,
					null,
					false
				);
			}

			if (licenseInfo.hasFeature(ProductFeature.StoreManager) ||
					licenseInfo.hasFeature(ProductFeature.StoreSolutionManager))
			{
				addScreenMapping(StoreManagerWorkScreen.class.getName(), null, null, "Solution Manager",
						"/com/obnodor/visionx/images/menu/admin/storemanager.png");

				menu.addItem(
					"Admin/Store Manager",
					"doSolutionStoreManager",
					null,
					getGroupName(UserDataSourceWorkScreen.class.getName()),
					null,
					null,
					"Solution Manager",
					"/com/obnodor/visionx/images/menu/admin/storemanager.png",
					true,
					"Solution Manager",
					"/com/obnodor/visionx/images/menu/admin/storemanager.png",
					null,
					null,
					false
				);

				menu.setItemVisible("Admin/Store Manager", false);
			}
		}

		// Shows or hides the 'Installation' feature.
		menu.setItemVisible("Tools/Installation",
			licenseInfo.hasFeature(ProductFeature.Installation) ||
			licenseInfo.hasFeature(ProductFeature.WebServices) ||
			licenseInfo.hasFeature(ProductFeature.Desktop) ||
			licenseInfo.hasFeature(ProductFeature.IoT) ||
			licenseInfo.hasFeature(ProductFeature.LimitInstallation)
		);

		// Shows or hides the 'Data Types' feature.
		menu.setItemVisible(DataTypesWorkScreen.class.getName(),
			licenseInfo.hasFeature(ProductFeature.Development) ||
			licenseInfo.hasFeature(ProductFeature.Debug)
		);

		// Shows or hides the 'Export Application' feature.
		menu.setItemVisible("Tools/Export",
			licenseInfo.hasFeature(ProductFeature.ApplicationExport)
		);

		// Shows or hides the 'Import Application' feature.
		menu.setItemVisible("Tools/Import",
			licenseInfo.hasFeature(ProductFeature.ApplicationImport)
		);

		// Any temporary release connector is stopped on each menu update. The permanent connector
		// is created at most once.
		if (ePlugReleaseConnector != null)
		{
			try
			{
				ePlugReleaseConnector.stop();
			}
			catch (Throwable e)
			{
				// ignore
			}

			ePlugReleaseConnector = null;
		}

		if (licenseInfo.hasFeature(ProductFeature.Development) &&
				licenseInfo.hasFeature(ProductFeature.EPlug) && ePlugConnector == null && isDesktopEnvironment())
		{
			ePlugConnector = new EPlugConnector(this);

			try
			{
				ePlugConnector.start();
			}
			catch (ProtocolException e)
			{
				ExceptionHandler.raise(e);
			}
		}
	}

	/**
	 * Gets the E-Plug connector.
	 *
	 * @return the connector
	 */
	public EPlugConnector getEPlugConnector()
	{
		return ePlugConnector;
	}

	/**
	 * Triggers a change of the currently used license.
	 */
	void triggerLicenseChange()
	{
		handleAnonymousException(new ChangeLicenseException());
	}

	/**
	 * Gets the {@link OverlayContent} used to add components during an active application.
	 *
	 * @return the overlay content instance
	 */
	OverlayContent getOverlayContent()
	{
		if (overlayContent == null)
		{
			overlayContent = new OverlayContent(this);
			overlayContent.eventShow().addListener(this, "doRemoveDropTargets");
			overlayContent.eventHide().addListener(this, "doConfigureDropTargets");
		}

		return overlayContent;
	}

	/**
	 * Gets the overlay controls.
	 *
	 * @return the overlay components
	 */
	OverlayControls getOverlayControls()
	{
		if (overlayControls == null)
		{
			overlayControls = new OverlayControls(this);
		}

		return overlayControls;
	}

	/**
	 * Resets the overlay components.
	 */
	public void resetOverlayControls()
	{
		if (overlayControls != null)
		{
			overlayControls.setVisible(false);
		}
	}

	/**
	 * Gets whether overlay components are enabled.
	 *
	 * @return <code>true</code> if overlay components are enabled, <code>false</code> if not
	 */
	public boolean isOverlayControlsEnabled()
	{
		return overlayControls != null && overlayControls.isEnabled();
	}

	/**
	 * Sets whether overlay components are enabled.
	 *
	 * @param penabled <code>true</code> if overlay components may be rendered or <code>false</code> if they can't or shall be hidden
	 */
	public void setOverlayControlsEnabled(boolean penabled)
	{
		if (overlayControls != null)
		{
			overlayControls.setEnabled(penabled);
		}
	}

	/**
	 * Gets whether overlay components are visible.
	 *
	 * @return <code>true</code> if overlay components are visible, <code>false</code> if not
	 */
	public boolean isOverlayControlsVisible()
	{
		return overlayControls != null && overlayControls.isVisible();
	}

	/**
	 * Sets whether one or more overlay components are visible.
	 *
	 * @param pvisible <code>true</code> if one or more overlay components shall be visible, <code>false</code> if they shall be invisible.
	 */
	public void setOverlayControlsVisible(boolean pvisible)
	{
		if (overlayControls != null)
		{
			overlayControls.setVisible(pvisible);
		}
	}

	/**
	 * Gets the {@link DropManager}, creates it if necessary.
	 *
	 * @return the instance
	 */
	public DropManager getDropManager()
	{
		if (dropManager == null)
		{
			dropManager = new DropManager(this);
		}

		return dropManager;
	}

	/**
	 * Removes all drag and drop target areas on the frame.
	 */
	public void doRemoveDropTargets()
	{
		if (dropManager != null)
		{
			dropManager.removeAllTargets();
		}
	}

	/**
	 * Adds a drag and drop target area depending on the current application state.
	 */
	public void doConfigureDropTargets()
	{
		// The file drop target is offered only on the list view, with no app running and no error
		// showing.
		if (currentApplication == null && getError() == null)
		{
			getDropManager().addTarget(getLauncher(), this, "doDropFile");
		}
	}

	/**
	 * Checks whether a preloader is available for the restart.
	 *
	 * @return <code>true</code> if VisionX can be restarted
	 */
	public boolean canRestartVisionX()
	{
		return getLauncher().getObject("PRELOADER") != null;
	}

	/**
	 * Activates the extended app view panel, which is only shown with runtime debugging or the development product feature.
	 * @param penabled flag if the view shall be enabled
	 */
	public void setExtendedApplicationViewEnabled(boolean penabled)
	{
		extendedViewEnabled = penabled;

		LicenseInfo licenseInfo = getLicenseInformation();

		boolean bEnabled = VisionXUtil.isRuntimeDebugEnabled(this);

		// The panel and the debug buttons change only with runtime debugging or the development
		// feature. The flag itself is always stored.
		if (bEnabled || licenseInfo.hasFeature(ProductFeature.Development))
		{
			extendedViewPanel.setVisible(extendedViewEnabled);
			loggingButton.setVisible(bEnabled);
			jsonButton.setVisible(bEnabled);
		}

		updateApplist();
	}

	/**
	 * Checks if the extended view is active.
	 * @return <code>true</code> if active, <code>false</code> otherwise
	 */
	public boolean isExtendedApplicationViewEnabled()
	{
		return extendedViewEnabled;
	}

	/**
	 * Resets the extended app view.
	 */
	private void resetExtendedAppView()
	{
		ObjectCache.remove("visionx$extendedAppView.pressed");
		ObjectCache.remove("visionx$extendedAppView");

		boolean bOldState = extendedViewEnabled;

		extendedViewEnabled = false;

		// The list is rebuilt only if the extended view was on before.
		if (bOldState)
		{
			extendedViewPanel.setVisible(false);

			updateApplist();
		}
	}

	/**
	 * Gets the version of VisionX.
	 *
	 * @return the version
	 */
	public String getVersion()
	{
		return "6.0.351";
	}

	//****************************************************************
	// User interface event handling methods
	//****************************************************************


	/**
	 * Executes when clicking on apps start button.
	 *
	 * @param pae the {@link UIActionEvent}
	 * @throws Throwable if something does wrong.
	 */
	public void doStartApplication(UIActionEvent pae) throws Throwable
	{
		try
		{
			startApplication(pae.getActionCommand());
		}
		catch (Exception e)
		{
			if (currentApplication != null)
			{
				try
				{
					currentApplication.dispose();
				}
				catch (Throwable e1)
				{
					error(e1);
				}
			}

			ExceptionHandler.show(e);
		}
	}

	/**
	 * Executes when clicking on apps coder button.
	 *
	 * @param pae the {@link UIActionEvent}
	 * @throws Throwable if something does wrong.
	 */
	public void doStartCoder(UIActionEvent pae) throws Throwable
	{
		String sURL = HeadlessUtil.getEmbeddedServerURL();

		if (StringUtil.isEmpty(sURL))
		{
			sURL = getLauncher().getParameter("Application.serverbase");
		}

		getLauncher().showDocument(sURL + "/coder_all.html?app=" + pae.getActionCommand(), null, "coder_popup");
	}

	/**
	 * Executes when clicking on apps update button.
	 *
	 * @param pae the {@link UIActionEvent}
	 * @throws Throwable if something does wrong.
	 */
	public void doUpdateApplication(UIActionEvent pae) throws Throwable
	{
		updateApplication(pae.getActionCommand());
	}

	/**
	 * Returns to normal application handling after VisionX' delete functionality.
	 */
	public void doResetDelete()
	{
		if (deleteToggle.isSelected())
		{
			deleteToggle.setSelected(false);

			notifyUpdateApplist();
		}
	}

	/**
	 * Execute when clicking on apps delete button.
	 *
	 * @param pae the {@link UIActionEvent}
	 * @throws Throwable if something does wrong.
	 */
	public void doDeleteApplication(UIActionEvent pae) throws Throwable
	{
		deleteApplication(pae.getActionCommand());
	}

	/**
	 * Executes when clicking on apps page button.
	 *
	 * @param pae the {@link UIActionEvent}
	 */
	public void doChangeApplicationPage(UIActionEvent pae)
	{
		if (selectedPageButton != null && selectedPageButton.get() == pae.getSource())
		{
			//selected page No new action is necessary
		}
		else
		{
			selectApplicationPage((UIButton)pae.getSource());
		}
	}

	/**
	 * Executes when dropping something on the application panel.
	 *
	 * @param phandle the handle to drop on, must not be <code>null</code>.
	 * @throws Throwable if something does wrong.
	 */
	public void doDropFile(FileHandle phandle) throws Throwable
	{
		if ("zip".equalsIgnoreCase(FileUtil.getExtension(phandle.getFileName())))
		{
			String sType = (String)getConnection().call("repository", "getArchiveType", phandle);

			if ("APP".equals(sType))
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("EXTERNAL_FILEHANDLE", phandle);

				showWizardFrameWithData(ImportWizard.class, map);
			}
			else if ("AO".equals(sType))
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("EXTERNAL_FILEHANDLE", phandle);

				openWorkScreen(AddOnsWorkScreen.class.getName(), map);
			}
			else
			{
				showInformation(this, "Archive can't be installed by Drag and Drop!");
			}
		}
		else
		{
			Boolean bResult = (Boolean)getConnection().call("resourceAccess", "addExternalApplication", phandle.getFile().getAbsolutePath());

			if (bResult != null)
			{
				if (bResult.booleanValue())
				{
					showInformation(this, "Application successfully added!");

					rdbApplications.reload();
				}
				else
				{
					showWarning(this, "Application not added!");
				}
			}
		}
	}

	/**
	 * Executes when clicking on the Add App button.
	 * Opens a dialog to deploy some custom apps.
	 *
	 * @throws Throwable if something does wrong.
	 */
	public void doNewCustomApplication() throws Throwable
	{
		if (deleteToggle.isSelected())
		{
			deleteToggle.setSelected(false);

			updateApplist();
		}

		showWizardFrame(NewApplicationWizard.class);
	}

	/**
	 * Opens the solution store and selects the add-ons category.
	 */
	public void doOpenSolutionStoreAddOns()
	{
		marketplaceToggle.setSelected(true);

		if (storeManager.isActive())
		{
			storeManager.selectAddOnsCategory();
		}
		else
		{
			ListenerDetachTask detachTask = new ListenerDetachTask(this);

			storeManager.eventReloaded().addListener(detachTask, "run");
			storeManager.eventStopped().addListener(detachTask, "run");

			doSolutionStore();
		}
	}

	/**
	 * Executes when clicking on Solution Store button.
	 */
	public void doSolutionStore()
	{
		doResetDelete();

		marketplaceToggle.setEnabled(false);

		if (marketplaceToggle.isSelected())
		{
			doRemoveDropTargets();
			setOverlayControlsVisible(false);
			storeManager.connect();
		}
		else
		{
			storeManager.disconnect();
			doConfigureDropTargets();
			setOverlayControlsVisible(true);
		}
	}

	/**
	 * Executes when clicking on Solution Store Manager menu button.
	 *
	 * @param pae the action event
	 */
	public void doSolutionStoreManager(UIActionEvent pae)
	{
		doResetDelete();

		storeManager.openStoreManager();
	}

	/**
	 * Executes when clicking on Export button.
	 *
	 * @throws Throwable the exception
	 */
	public void doExportApplication() throws Throwable
	{
		doResetDelete();

		wizardManager.showWizard(ExportWizard.class);
	}

	/**
	 * Executes when clicking import button.
	 *
	 * @throws Throwable if opening of the import wizard fails.
	 */
	public void doImportApplication() throws Throwable
	{
		doResetDelete();
		showWizardFrame(ImportWizard.class);
	}

	/**
	 * Opens form configuration menu.
	 *
	 * @throws Throwable the exception
	 */
	public void doFormsConfig() throws Throwable
	{
		doResetDelete();

		wizardManager.showWizardKeepOverlay("com.obnodor.visionx.wizards.OracleFormsConfigWizard");
	}

	/**
	 * Opens the settings dialog.
	 *
	 * @throws Throwable if something does wrong.
	 */
	public void doSettings() throws Throwable
	{
		doResetDelete();

		wizardManager.showWizardKeepOverlay(SettingsWizard.class);
	}

	/**
	 * Executes when clicking on the "OpenShift" button.
	 *
	 * @throws Throwable the exception
	 */
	public void doOpenShift() throws Throwable
	{
		doResetDelete();

		wizardManager.showWizardKeepOverlay(OpenShiftWizard.class);
	}

	/**
	 * Executes when clicking on the "Live Preview" button.
	 *
	 * @throws Throwable the exception
	 */
	public void doLivePreview() throws Throwable
	{
		doResetDelete();

		wizardManager.showWizardKeepOverlay(LivePreviewWizard.class);
	}

	/**
	 * Executes when clicking on the "install button".
	 *
	 * @throws Throwable the exception
	 */
	public void doInstall() throws Throwable
	{
		doResetDelete();

		try
		{
			wizardManager.showWizardKeepOverlay(DeploymentWizard.class);
		}
		catch (NoWizardPageException e)
		{
			showMessage(this, new Message(
					getDesktopPane(),
					0,
					4,
					"No deployment option available!\n\nPlease install an AddOn from the 'Marketplace'.",
					"doOpenSolutionStoreAddOns",
					null
			));
		}
	}

	/**
	 * Restore application.
	 */
	public void doRestored()
	{
		if (openedScreens != null)
		{
			// Iterates over a copy because close removes the screens from openedScreens through
			// notifyCloseWorkScreen.
			Iterator<IWorkScreen> iterator = new ArrayUtil<IWorkScreen>(openedScreens).iterator();

			while (iterator.hasNext())
			{
				close(iterator.next(), true);
			}

			openedScreens = null;
		}

		doRemoveDropTargets();

		boolean bBackRequest = false;
		boolean bNew = false;

		if (currentApplication != null)
		{
			bBackRequest = currentApplication.isBackRequested();
			bNew = currentApplication.isNew();
		}

		currentApplication = null;

		getLauncher().putObject("#client.application", null);

		// The list is rebuilt only if no refresh has happened since the last notification.
		if (!applistRefreshed)
		{
			updateApplist();
		}

		doConfigureDropTargets();

		if (bBackRequest)
		{
			new FurtherStepsGuide(this, this, "afterExitApplication", bNew).start();
		}
	}

	/**
	 * Starts the setup wizard.
	 */
	public void doSetup()
	{
		if (clientConfiguration == null)
		{
			((TabLogin)getLogin()).setSetupVisible(false);
		}
		else
		{
			try
			{
				// Opens a separate master connection that carries the client configuration and
				// life-cycle name taken from the exception. isConnected reports false while it is
				// open.
				masterConnection = new MasterConnection(createConnection());
				setAdditionalConnectionProperties(masterConnection);

				masterConnection.setApplicationName(getLauncher().getParameter("Application.Login.application"));

				masterConnection.setProperty("client.configuration", clientConfiguration);
				masterConnection.setLifeCycleName(lifeCycleName);
				masterConnection.setTimeout(-1);

				setAdditionalConnectionProperties(masterConnection);
				masterConnection.open();

				wizardManager = new WizardManager(this);

				WizardFrame wizard;

				// The switch uses the enum ordinal, so the order of the StartupStep constants must
				// match these cases.
				switch (setupMode.ordinal())
				{
					case 0:
						wizard = wizardManager.showWizard(LicenseSetupWizard.class);
						break;
					case 1:
						wizard = wizardManager.showWizard(SetupWizard.class);
						break;
					case 2:
					{
						HashMap<String, Object> config = new HashMap<String, Object>();
						config.put("WELCOME", Boolean.FALSE);
						config.put("LICENSE_SHOWERROR", Boolean.TRUE);

						wizard = wizardManager.showWizard(LicenseWizard.class, config);
						break;
					}
					case 3:
						wizard = wizardManager.showWizard(LicenseWizard.class);
						break;
					case 4:
						wizard = wizardManager.showWizard(SaaSVerificationWizard.class);
						break;
					default:
						throw new IllegalArgumentException("Setup mode: '" + setupMode + "' is unknown!");
				}

				wizard.eventWizardFrameClosed().addListener(this, "doFinishSetup");

				((TabLogin)getLogin()).setSetupVisible(setupMode != StartupStep.ChangeLicense);
			}
			catch (Throwable t)
			{
				debug(t);

				lifeCycleName = null;
				clientConfiguration = null;

				setupMode = null;

				TabLogin login = (TabLogin)getLogin();

				login.setSetupVisible(false);

				if (login.isVisible())
				{
					login.setMode(ILogin.LoginMode.Manual);
					setLoginVisible(true);
				}

				// The error is shown only if the connection got far enough to have the
				// configuration property, or if reading that property failed.
				if (masterConnection != null)
				{
					try
					{
						if (masterConnection.getProperty("client.configuration") != null)
						{
							ExceptionHandler.show(t);
						}
					}
					catch (Throwable tmpT)
					{
						ExceptionHandler.show(t);
					}
				}
				else
				{
					ExceptionHandler.show(t);
				}

				closeAllWizards(false);

				wizardManager = null;

				if (masterConnection != null)
				{
					try
					{
						masterConnection.close();
					}
					catch (Throwable tmpT)
					{
						// ignore
					}
				}

				masterConnection = null;

				if (!login.isVisible())
				{
					super.notifyVisible();
				}
			}
		}
	}

	/**
	 * Finish setup wizard.
	 *
	 * @param pwizardFrame the wizard frame
	 * @param ptype the close type
	 */
	public void doFinishSetup(WizardFrame pwizardFrame, CloseType ptype)
	{
		// The data must be read before wizardManager is set to null below.
		Boolean bInstallError = (Boolean)wizardManager.getWizardData("LICENSE_INSTALLERROR");

		wizardManager = null;

		if (masterConnection != null)
		{
			try
			{
				masterConnection.close();
			}
			catch (Throwable th)
			{
				//ignore
			}
		}

		masterConnection = null;

		// Clear the license information for resetting the extension permissions
		clearLicenseInformation();

		// The normal start resumes only if the license install did not fail and the login is
		// hidden or the wizard finished normally.
		if ((bInstallError == null || !bInstallError.booleanValue()) &&
				(getLogin().isVisible() == false ||
				ptype == CloseType.FINISH))
		{
			((TabLogin)getLogin()).setSetupVisible(false);

			super.notifyVisible();
		}
	}

	/**
	 * An easy approach for PDF display.
	 *
	 * @throws Throwable if something does wrong.
	 */
	public void doShowLicense() throws Throwable
	{
		try
		{
			File fDir = new File(ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(TabLogin.class))).getParentFile();

			File fLicense = new File(fDir, translate("License.pdf"));

			if (fLicense.exists() == false || fLicense.canRead() == false)
			{
				fLicense = new File(fDir, "License.pdf");
			}

			if (fLicense.exists() && fLicense.canRead())
			{
				getLauncher().showDocument(fLicense.getAbsolutePath(), null, "License");
			}
			else
			{
				showLicenseDocument();
			}
		}
		catch (Exception e)
		{
			showLicenseDocument();
		}
	}

	/**
	 * Opens the VisionX user documentation page.
	 *
	 * @throws Throwable if something goes wrong
	 */
	public void doShowDocumentation() throws Throwable
	{
		getLauncher().showDocument("https://docs.vendor.example/", null, "blank");
	}

	/**
	 * The store is being connected.
	 */
	public void doConnectStore()
	{
		marketplaceToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/store_exit.png"));
		marketplaceToggle.setText("Go Back");

		getMenu().setItemVisible("Admin/Store Manager", true);
	}

	/**
	 * The connection to the online store has been established.
	 */
	public void doConnectedStore()
	{
		marketplaceToggle.setEnabled(true);
	}

	/**
	 * The store has been left, so we reactivate the applist again.
	 */
	public void doDisconnectStore()
	{
		marketplaceToggle.setSelected(false);

		marketplaceToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/store.png"));
		marketplaceToggle.setText("Marketplace");

		marketplaceToggle.setEnabled(true);

		getMenu().setItemVisible("Admin/Store Manager", false);

		notifyUpdateApplist();
	}

	/**
	 * The special store wizard has ended.
	 *
	 * @param pwizardFrame the current {@link WizardFrame}
	 * @param pcloseType the manner in which the {@link WizardFrame} was finished
	 */
	public void doExitStore(WizardFrame pwizardFrame, CloseType pcloseType)
	{
		if (pcloseType == CloseType.FINISH)
		{
			storeManager.disconnect();
		}
	}

	/**
	 * Reload network interfaces.
	 */
	public void doReloadNetworkInterfaces()
	{
		try
		{
			if (networkInterfaceBook == null)
			{
				RowDefinition rowDef = new RowDefinition();
				rowDef.addColumnDefinition(new ColumnDefinition("NAME"));
				rowDef.addColumnDefinition(new ColumnDefinition("HOST"));
				rowDef.addColumnDefinition(new ColumnDefinition("ADDRESS"));

				rowDef.getColumnView(ITableControl.class).setColumnNames(new String[] {"HOST", "ADDRESS"});

				networkInterfaceBook = new MemDataBook(rowDef);
				networkInterfaceBook.setName("networkinterfaces");

				getWizardManager().addDataBook(networkInterfaceBook);
			}
			else
			{
				networkInterfaceBook.close();

				networkInterfaceBook.setInsertEnabled(true);
				networkInterfaceBook.setUpdateEnabled(true);
				networkInterfaceBook.setDeleteEnabled(true);
			}

			networkInterfaceBook.open();

			Enumeration<NetworkInterface> interfaces;
			InetAddress addr;
			NetworkInterface intf;

			// Only site-local, non-loopback addresses are listed. Failures on one interface skip
			// only that interface.
			try
			{
				interfaces = NetworkInterface.getNetworkInterfaces();

				while (interfaces.hasMoreElements())
				{
					intf = interfaces.nextElement();

					try
					{
						Enumeration<InetAddress> addresses = intf.getInetAddresses();

						while (addresses.hasMoreElements())
						{
							addr = addresses.nextElement();

							// site local addresses only
							if (addr.isLoopbackAddress() == false && addr.isSiteLocalAddress())
							{
								networkInterfaceBook.insert(false);
								networkInterfaceBook.setValues(
									new String[] {"NAME", "HOST", "ADDRESS"},
									new Object[] {
										intf.getDisplayName(),
										addr.getHostName(),
										addr.getHostAddress()
									}
								);
							}
						}
					}
					catch (Throwable t)
					{
						debug(t);
					}
				}
			}
			catch (Throwable t)
			{
				debug(t);
			}

			networkInterfaceBook.saveAllRows();
			networkInterfaceBook.setSort(new SortDefinition(new String[] {"ADDRESS", "HOST"}));

			// The book is read-only after filling. A reload opens editing again before it inserts.
			networkInterfaceBook.setInsertEnabled(false);
			networkInterfaceBook.setUpdateEnabled(false);
			networkInterfaceBook.setDeleteEnabled(false);

			networkInterfaceBook.setSelectedRow(-1);
		}
		catch (Throwable t)
		{
			error(t);
		}
	}

	/**
	 * Restarts VisionX through the preloader.
	 */
	public void doRestartVisionX()
	{
		Object preloader = getLauncher().getObject("PRELOADER");

		if (preloader != null)
		{
			try
			{
				getConnection().callAction("prepareRestart");
			}
			catch (Throwable th)
			{
				debug(th);
			}

			try
			{
				Reflective.call(preloader, "restart");
			}
			catch (Throwable th)
			{
				error(th);
			}
		}
		else
		{
			throw new RuntimeException("Can't restart VisionX because Preloader isn't available!");
		}
	}

	/**
	 * Show the file system for this application.
	 *
	 * @param pae the {@link UIActionEvent}, must not be <code>null</code>.
	 * @throws Throwable if something does wrong.
	 */
	public void doShowFileSystem(UIActionEvent pae) throws Throwable
	{
		FileViewer.open((String)getConnection().call("resourceAccess", "getApplicationDirectory", pae.getActionCommand()));
	}

	/**
	 * Imports the application through E-Plug.
	 *
	 * @param pae the {@link UIActionEvent}, must not be <code>null</code>.
	 * @throws Throwable if something does wrong.
	 */
	public void doEPlugImport(UIActionEvent pae) throws Throwable
	{
		if (ePlugConnector != null)
		{
			String sAppDir = (String)getConnection().call("resourceAccess", "getApplicationDirectory", pae.getActionCommand());

			ePlugConnector.importProject(sAppDir);
		}
	}

	/**
	 * Configures the logging activities (double click into panel).
	 *
	 * @param pmouseEvent the mouse event
	 * @throws Throwable if the pane can't be shown
	 */
	public void doQuickConfigureLogging(UIMouseEvent pmouseEvent) throws Throwable
	{
		// Reacts only to a double click within the right-most 60 pixels of the logo.
		if (pmouseEvent.getClickCount() == 2 && pmouseEvent.getX() >= pmouseEvent.getSource().getSize().getWidth() - 60)
		{
			doConfigureLogging();
		}
	}

	/**
	 * Configures the logging activities.
	 *
	 * @throws Throwable if there can't be shown a dialog
	 */
	public void doConfigureLogging() throws Throwable
	{
		if (!VisionXUtil.isRuntimeDebugEnabled(this))
		{
			return;
		}

		boolean currentTime = Beans.isDesignTime();

		// Design time is switched off while the dialog is built and switched back on in the
		// finally block.
		if (currentTime)
		{
			Beans.setDesignTime(false);
		}

		try
		{
			UIBorderLayout border = new UIBorderLayout();
			border.setMargins(5, 5, 5, 5);

			UIPanel pnlContent = new UIPanel(border);

			MemDataBook dbLoggers = new MemDataBook();
			dbLoggers.setName("debugLog");
			dbLoggers.getRowDefinition().addColumnDefinition(new ColumnDefinition("CHECK", new BooleanDataType()));
			dbLoggers.getRowDefinition().addColumnDefinition(new ColumnDefinition("LABEL"));
			dbLoggers.getRowDefinition().addColumnDefinition(new ColumnDefinition("LOGGER", new ObjectDataType()));
			dbLoggers.getRowDefinition().addColumnDefinition(new ColumnDefinition("LEVEL", new ObjectDataType()));
			dbLoggers.open();

			dbLoggers.getRowDefinition().getColumnDefinition("CHECK").getDataType().setCellEditor(ProjXUtil.TRUEFALSE_CHECKBOX);
			dbLoggers.getRowDefinition().getColumnDefinition("CHECK").setLabel("");

			dbLoggers.insert(false);
			dbLoggers.setValues(new String[] {"LABEL", "LOGGER"}, new Object[] {"Database Access", new String[] {"com.obnodor.rad.persist.jdbc.DBAccess"}});
			dbLoggers.insert(false);
			dbLoggers.setValues(new String[] {"LABEL", "LOGGER"}, new Object[] {"Build Management", new String[] {"com.obnodor.visionx.server.ant.AntRunner"}});
			dbLoggers.insert(false);
			dbLoggers.setValues(new String[] {"LABEL", "LOGGER"}, new Object[] {"REST", new String[] {"com.obnodor.rad.server.http.rest.SecurityManagerVerifier",
																									  "com.obnodor.rad.server.http.rest.service",
																									  "com.obnodor.rad.server.http.rest.security",
																									  "com.obnodor.apps.persist.rest",
																									  "com.obnodor.visionx.server.http.PreviewWebSocket"}});
			dbLoggers.insert(false);
			dbLoggers.setValues(new String[] {"LABEL", "LOGGER", "LEVEL"}, new Object[] {"Application", new String[] {"com.obnodor.apps.projx.ProjX", "com.obnodor.visionx.VisionX"}, ILogger.LogLevel.INFO});

			if (getLicenseInformation().hasFeature(ProductFeature.Mobile))
			{
				dbLoggers.insert(false);
				dbLoggers.setValues(new String[] {"LABEL", "LOGGER"}, new Object[] {"Mobile", new String[] {"com.obnodor.rad.server.http.rest.ApplicationResource"}});
			}

			dbLoggers.saveAllRows();

			for (int i = 0, cnt = dbLoggers.getRowCount(); i < cnt; i++)
			{
				dbLoggers.setSelectedRow(i);

				String[] loggers = (String[])dbLoggers.getValue("LOGGER");

				boolean bFound = false;

				for (int k = 0; k < loggers.length && !bFound; k++)
				{
					ILogger.LogLevel level = LoggerFactory.getLevel(loggers[k]);

					// A group counts as enabled as soon as any of its loggers logs above ERROR.
					if (!(ILogger.LogLevel.OFF.equals(level) || ILogger.LogLevel.ERROR.equals(level)))
					{
						dbLoggers.setValue("CHECK", Boolean.TRUE);

						bFound = true;
					}
				}
			}

			dbLoggers.setSelectedRow(0);

			UIFormLayout form = new UIFormLayout();
			form.setMargins(2, 0, 0, 0);

			LabelControl labelCtrl = new LabelControl(dbLoggers, "LABEL");

			ComponentTable tblUI = new ComponentTable();
			tblUI.setDataBook(dbLoggers);
			tblUI.setLayout(form);
			tblUI.add(new UIEditor(dbLoggers, "CHECK"));
			tblUI.add(labelCtrl);

			pnlContent.add(tblUI, BorderLayout.CENTER);

			Dialog dlg = new Dialog(pnlContent);
			dlg.setPreferredSize(280, 180);
			dlg.setButtonMode(ButtonMode.OkCancel);

			dlg.eventOk().addListener(new LogLevelDialogOkListener(this, dbLoggers));

			openContent(this, "Configure logging", true, dlg);
		}
		finally
		{
			if (currentTime)
			{
				Beans.setDesignTime(currentTime);
			}
		}
	}

	/**
	 * Opens the JSON formatting dialog.
	 * @throws Throwable if dialog can't be opened
	 */
	public void doJsonFormat() throws Throwable
	{
		if (!VisionXUtil.isRuntimeDebugEnabled(this))
		{
			return;
		}

		UIBorderLayout border = new UIBorderLayout();
		border.setMargins(5, 5, 5, 5);

		UIPanel pnlContent = new UIPanel(border);

		RSyntaxTextArea textArea = new SyntaxTextArea(20, 60);
		textArea.setSyntaxEditingStyle("text/json");
		textArea.setAutoIndentEnabled(true);
		textArea.setBracketMatchingEnabled(true);
		textArea.setCaretPosition(0);
		textArea.setClearWhitespaceLinesEnabled(false);
		textArea.setCloseCurlyBraces(true);
		textArea.setLineWrap(false);
		textArea.setEditable(true);
		textArea.setMarkOccurrences(false);
		textArea.setTabSize(4);
		textArea.setWhitespaceVisible(false);
		textArea.setCodeFoldingEnabled(true);

		RTextScrollPane scrollPane = new RTextScrollPane(textArea, true);
		scrollPane.setBorder(null);

		UICustomComponent guiPanel = new UICustomComponent(scrollPane);

		pnlContent.add(guiPanel, BorderLayout.CENTER);

		UIButton format = new UIButton("Format");
		format.setImage(UIImage.getImage("PASTE_SMALL"));
		format.eventAction().addListener(new JsonFormatActionListener(this, textArea));

		Dialog dlg = new Dialog(pnlContent);
		dlg.setButtonMode(ButtonMode.Custom);
		dlg.addLeftButton(format);
		dlg.addRightButton(dlg.getOkButton());
		dlg.setPreferredSize(900, 500);

		openContent(this, "JSON handling", true, dlg);
	}

	/**
	 * The <code>ExternalWorkScreenLoader</code> can load a <code>IWorkScreen</code> from external path (from
	 * a custom {@link ClassLoader}).
	 */
	public static class ExternalWorkScreenLoader implements IWorkScreenLoader
	{
	    /** The VisionX application object to register the screen. */
	    private VisionX visionX;
    
	    /** The external class loader to be used in for the loaded screen. */
	    private ClassLoader classLoader;
    
	    /**
	     * Creates a new <code>ExternalWorkScreenLoader</code>.
	     * 
	     * @param pVisionX the VisionX application instance to create the screen.
	     * @throws IllegalStateException if the <code>classloader</code> to use is not set.
	     * @see SharedUtil
	     */
	    public ExternalWorkScreenLoader(VisionX pVisionX) throws IllegalStateException
	    {
	        visionX = pVisionX;
        
	        classLoader = SharedUtil.getExternalResourceLoader();
        
	        if (classLoader == null)
	        {
	            throw new IllegalStateException("Can't use the loader because external resource loader is not set!");
	        }
	    }
    
	    /**
	     * Loads a external workscreen, instantiates and returns the result.
	     * 
	     * @param pApp the current application instance
	     * @param pClassName the class name of the WorkScreen
	     * @param pConnection the current connection to handle
	     * @param pSettingsMap the generation settings (containing startup-parameters)
	     * @return the new instance of the WorkScreen
	     * @throws Throwable if the instantiation fails
	     */
	    public IWorkScreen loadWorkScreen(IApplication pApp,            
	                                      String pClassName, 
	                                      AbstractConnection pConnection,
	                                      Map<String, Object> pSettingsMap) throws Throwable
	    {
	        return visionX.loadWorkScreen(classLoader, pClassName, pApp, pConnection, pSettingsMap);
	    }

	    /**
	     * Gets the <code>classloader</code> to use.
	     * 
	     * @param pApp The current application instance
	     * @return the <code>classloader</code>
	     */
	    @Override
	    public ClassLoader getWorkScreenClassLoader(IApplication pApp)
	    {
	        return classLoader;
	    }
    
	}	// ExternalWorkScreenLoader

}
