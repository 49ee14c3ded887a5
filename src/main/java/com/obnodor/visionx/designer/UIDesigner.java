package com.obnodor.visionx.designer;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.FoldPanel.FoldDirection;
import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.RowCounter;
import com.obnodor.apps.components.SelectionButton;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.Validator;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.net.ProtocolException;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.beans.LockInfo;
import com.obnodor.visionx.components.SearchField;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.designer.customizer.AbstractCustomizer;
import com.obnodor.visionx.designer.customizer.CustomizerFrame;
import com.obnodor.visionx.designer.customizer.TextCustomizer;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.designer.event.DesignerHandler;
import com.obnodor.visionx.designer.generator.IDataControlGenerator;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.IWizardFrameListener.CloseType;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.DeleteTableWizard;
import com.obnodor.visionx.wizards.DeleteWorkScreenWizard;
import com.obnodor.visionx.wizards.EditStorageWizard;
import com.obnodor.visionx.wizards.EditTableDocumentationWizard;
import com.obnodor.visionx.wizards.MobileSettingsWizard;
import com.obnodor.visionx.wizards.WorkScreenDataEditWizardNew;
import com.obnodor.visionx.wizards.WorkScreenDataSelectionWizardNew;
import com.obnodor.visionx.wizards.customizer.EditActionsPage.Action;
import com.obnodor.visionx.wizards.customizer.EditActionsPage;
import com.obnodor.visionx.wizards.workscreen.AbstractWorkScreenDataPage;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.type.bean.BeanType;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IGroupPanel;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.ui.layout.IFormLayout.IConstraints;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.ui.layout.IGridLayout.IGridConstraints;
import jvx.rad.ui.layout.IGridLayout;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.IObjectStore;
import jvx.rad.util.IRunnable;
import jvx.rad.util.RunnableWrapper;
import jvx.rad.util.TranslationMap;

/**
 * Designer work-screen panel. It hosts the design panel, the clipboard and tool stack, the table
 * browser and the customizer popups. It also applies customizer results back to the model and the
 * source, with undo backup.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{

	/** Maximum number of editors. */
	public static final int MAX_EDITORS = 30;

	/** The maximum table view size. */
	public static final UIDimension MAX_TABLE_SIZE = new UIDimension(450, 350);

	/** Component name properties. */
	private static final String[] sComponentName = new String[] {
		"name",
		"title",
		"class",
		"generator",
		"text",
		"label",
		""
	};

	/** Module tables. */
	private static final String[] sModuleTable = new String[] {"element"};

	/** The default key. */
	private static final String KEY_DEFAULT = null;

	/** Dark gray color. */
	private static final UIColor CLR_DISABLED_BACKGROUND = UIColor.darkGray;

	/** Fully transparent color. */
	private static final UIColor CLR_DISABLED_BORDER = new UIColor(0, true);

	/** The darker panel gray color. */
	private static final UIColor CLR_TRANSLUCENT_GLASS = VisionXUtil.COLOR_PANELGRAY_DARKER;

	/** Properties not to be written for the default property settings. */
	private static final String[] sRemoveDefaultProps = new String[] {
		"PARENT_NAME",
		"CONSTRAINTS",
		"SORT"
	};

	/** Internal property names. */
	private static final String[] sAllowedDefaults = new String[] {
		"fieldName", "TRIGGERS", "DESIGN_TIME", "dividerPosition", "additionalLayoutSize", "preferredLayoutSize",
		"minimumLayoutSize", "ignorerecreate", "ignoreMinimumSize", "ignoreBackground", "replacedEditor", "recreate",
		"ignoreMouseEvents", "temporary"
	};

	/** The designer handler. */
	private DesignerHandler designerHandler;

	/** Mapping the border layout constraints. */
	private static HashMap<String, String> borderConstraintNames = new HashMap<String, String>();

	/** The free form layout assistant. */
	private static FreeFormLayoutAssistant freeFormAssistant = new FreeFormLayoutAssistant();

	/** Cached list of class names. */
	private static List<String> archiveClassList = null;

	/** Cache for xml nodes. */
	private HashMap<String, XmlNode> xmlNodeCache = new HashMap<String, XmlNode>();

	// GUI components..
	/** Main layout manager. */
	private UIFormLayout mainFormLayout = new UIFormLayout();
	/** Vertical flow layout. */
	private UIFlowLayout flowLayout = new UIFlowLayout();
	/** Border layout for design panel. */
	private UIBorderLayout designBorderLayout = new UIBorderLayout();

	/** The main panel with layout. */
	UIDesignPanel designPanel = new UIDesignPanel();
	/** The left fold panel. */
	FoldPanel leftFoldPanel = new FoldPanel(FoldDirection.Left);
	/** Border layout of the design mode panel. */
	private UIBorderLayout borderLayout = new UIBorderLayout();

	/** The design mode panel. */
	private UIPanel designModePanel = new UIPanel();

	/** The hierarchy layout. */
	private UIFlowLayout hierarchyFlowLayout = new UIFlowLayout();
	/** Panel to house the hierarchy breadcrumbs. */
	private UIPanel hierarchyPanel = new UIPanel();
	/** Border layout of the hierarchy host panel. */
	private UIBorderLayout hierarchyBorderLayout = new UIBorderLayout();
	/** The panel that hosts the hierarchy bar. */
	private UIPanel hiddenDesignablePanel = new UIPanel();
	/** Panel that hosts the stack panel. */
	private UIPanel clipboardHostPanel = new UIPanel();

	// Design Controls
	/** A stack for different design tools. */
	private StackPanel stackPanel = new StackPanel();
	/** Clipboard panel of the stack panel. */
	private UIPanel clipboardPanel = new UIPanel();

	// clipboard controls
	/** Button to create a new table. */
	private UIButton editButton = new UIButton();
	/** Button to edit the storages. */
	private UIButton deleteButton = new UIButton();
	/** Button to show the source code in Eclipse. */
	private UIButton eplugButton = new UIButton();
	/** Panel of the new table tab. */
	private UIPanel newTablePanel = new UIPanel();
	/** Panel to show model data errors. */
	private UIPanel errorHintPanel = new UIPanel();
	/** Panel for the storage buttons. */
	private UIPanel contentPanel = new UIPanel();

	/** This tabpane contains all storage tabs and the new table tab. */
	UITabsetPanel tabsetPanel = new UITabsetPanel();
	/** The fold panel for the table browser. */
	private FoldPanel foldPanel = new FoldPanel(FoldDirection.Down);

	/** The dot icon. */
	private UIIcon dotIcon;
	/** The storage top icon. */
	private UIIcon collapseIcon;

	/** The wizard manager. */
	WizardManager wizardManager = null;

	/** Undo redo manager over the design time. */
	private UndoRedoManager undoRedoManager = new UndoRedoManager();

	/** The applications book. */
	private IDataBook applicationsBook = null;
	/** The screen book. */
	private IDataBook screenDataBook = null;
	/** The component book. */
	private IDataBook componentBook = null;
	/** The property book. */
	private IDataBook propertyBook = null;
	/** The event book. */
	private IDataBook eventBook = null;
	/** The action book. */
	private IDataBook actionBook = null;
	/** The import book. */
	private IDataBook importBook = null;

	/** The translation map. */
	private TranslationMap extendedTranslation = null;

	/** Associated root container. */
	private IContainer rootContainer = null;

	/** Map from objects to their tree paths. */
	private IdentityHashMap<Object, TreePathFinder> treePaths = new IdentityHashMap<Object, TreePathFinder>();

	/** Saved stack index. */
	private int savedStackIndex;
	/** Button size for storage editing. */	
	private int buttonSize;
	/** The active work screen. */
	IWorkScreen activeWorkScreen = null;
	/** The work screens. */
	private List<IWorkScreen> workScreens = new ArrayList<IWorkScreen>();
	/** The text customizer. */
	private TextCustomizer textCustomizer = null;
	/** The customizer frame for the designpanel. */
	CustomizerFrame customizerFrame = null;
	/** The component customizer. */
	private UniversalComponentCustomizer componentCustomizer = null;

	/** Whether the customized component was changed. */
	private boolean modified = false;
	/** Whether a refresh may be scheduled. */
	boolean refreshPending = true;

	/** Binding disabled flag. */
	private boolean bindingDisabled = false;
	/** Skip backup flag. */
	private boolean skipBackup = false;
	/** Data control suppressed flag. */
	private boolean dataControlSuppressed = false;

	/** The designer configuration. */
	private XmlNode designerXml = null;

	/** Names pending for cleanup. */
	private List<String> pendingCleanupNames = new ArrayList<String>();
	/** Worker to perform the cleanup. */
	private TaskWorker cleanupTaskWorker;

	/** The java source. */
	private SimpleJavaSource javaSource = new SimpleJavaSource();

	/** The xml configuration of components. */
	private Map<IComponent, XmlNode> componentConfigs = new IdentityHashMap<IComponent, XmlNode>();

	/** Ignored values. */
	private Map<String, Object> ignoredValues = new HashMap<String, Object>();

	/** Component replacements. */
	private Map<IComponent, IComponent> componentReplacements = new IdentityHashMap<IComponent, IComponent>();
	/** Original components. */
	private Map<IComponent, IComponent> componentOriginals = new IdentityHashMap<IComponent, IComponent>();
	/** Component copies. */
	private Map<IComponent, IComponent> componentCopies = new IdentityHashMap<IComponent, IComponent>();
	/** Component snapshots. */
	private Map<IComponent, List<List<Object[]>>> componentSnapshots = new WeakHashMap<IComponent, List<List<Object[]>>>();

	/** The component that currently stands in place of another one. */
	private IComponent replacedComponent = null;

	/** The component that was put aside and is restored when the replacement is hidden. */
	private IComponent lastSelectedComponent = null;

	/** A second work screen reference. */
	private IWorkScreen activeWorkScreen2 = null;

	/** Center on open flag. */
	private boolean centerOnOpen = false;
	/** Sync enabled. */
	private boolean enableSelectionSync = true;
	/** Cleanup finished flag. */
	private boolean cleanupFinished = true;
	/** Merge enabled flag. */
	private boolean enableMerge = true;
	/** Data control tab kept flag. */
	private boolean dataControlTabKept = false;
	/** Design mode flag. */
	private boolean designMode = false;

	/** Whether width data is written. */
	private boolean writeWidthData = false;

	/** Additional state flags. */
	private boolean autoLayout;
	private boolean gridSnap;
	private boolean confirmDelete;
	private boolean developmentEnabled;
	private boolean eplugEnabled;
	

	// initialization of class variables................................................................
	static
	{
		// Maps the string constraints passed to UIBorderLayout, as in add(c, "North"), to the
		// constant expression text. For example, "North" becomes "UIBorderLayout.NORTH".
		borderConstraintNames.put("Center", "UIBorderLayout.CENTER");
		borderConstraintNames.put("North", "UIBorderLayout.NORTH");
		borderConstraintNames.put("South", "UIBorderLayout.SOUTH");
		borderConstraintNames.put("West", "UIBorderLayout.WEST");
		borderConstraintNames.put("East", "UIBorderLayout.EAST");
	}

	// initialization of instance variables............................................................

	/** Constructs this object. */
	public UIDesigner()
	{
		// The Mac look and feel gets 26 pixel tool buttons and everything else gets 23. Every
		// storage and new-table button uses this value for its preferred size.
		if (SwingFactory.isMacLaF())
		{
			buttonSize = 26;
		}
		else
		{
			buttonSize = 23;
		}
		flowLayout.setOrientation(UIFlowLayout.VERTICAL);
		flowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		flowLayout.setComponentAlignment(IAlignmentConstants.ALIGN_STRETCH);
		flowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		flowLayout.setMargins(5, 0, 5, 0);
		flowLayout.setVerticalGap(0);

		// clipboard
		UIFlowLayout clipboardLayout = new UIFlowLayout();
		clipboardLayout.setOrientation(UIFlowLayout.VERTICAL);
		clipboardLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		clipboardLayout.setComponentAlignment(IAlignmentConstants.ALIGN_STRETCH);
		clipboardLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		clipboardLayout.setMargins(5, 2, 5, 2);
		clipboardLayout.setVerticalGap(0);
		clipboardPanel.setLayout(clipboardLayout);
		clipboardPanel.setBackground(null);
		clipboardPanel.setPreferredSize(200, 150);
		stackPanel.add(clipboardPanel, "Clipboard");
		// Index getComponentCount() - 1 is the clipboard panel added on the line before, so the
		// icon must be set right after that add.
		stackPanel.setIconAt(stackPanel.getComponentCount() - 1,
				UIImage.getImage("/com/obnodor/visionx/images/stack/designbar/clipboard.png"));
		stackPanel.setSelectedIndex(0);

		SearchField searchField = new SearchField();
		searchField.eventValueChanged().addListener(new SearchValueChangedListener(this));
		UIBorderLayout searchLayout = new UIBorderLayout();
		searchLayout.setMargins(4, 2, 4, 2);
		UIPanel searchPanel = new UIPanel(searchLayout);
		searchPanel.setBackground(UIColor.white);
		searchPanel.add(searchField, "Center");

		clipboardHostPanel.setLayout(new UIBorderLayout());
		clipboardHostPanel.add(stackPanel, "Center");
		leftFoldPanel.setFirstComponent(clipboardHostPanel);
		leftFoldPanel.setSecondComponent(foldPanel);

		// A 1 pixel high gray strip with no layout. It serves as a separator line above the fold
		// panel.
		UIPanel separatorPanel = new UIPanel((ILayout)null);
		separatorPanel.setBackground(new UIColor(150, 150, 150));
		separatorPanel.setPreferredSize(1, 1);
		designModePanel.setLayout(borderLayout);
		designModePanel.add(separatorPanel, "North");
		designModePanel.add(leftFoldPanel, "Center");

		// new table
		editButton.setToolTipText("Create New table");
		// The listener is bound by method name, so renaming doNewTable breaks the button without a
		// compile error. The same applies to the other name-bound listeners below.
		editButton.eventAction().addListener(this, "doNewTable");
		editButton.setName(getClass().getSimpleName() + ".Control");
		editButton.setImage(UIImage.getImage("ADD_SMALL"));
		editButton.setPreferredSize(buttonSize, buttonSize);
		editButton.setMinimumSize(0, 0);
		editButton.setBorderOnMouseEntered(true);
		editButton.setFocusable(false);

		UIFormLayout newTableLayout = new UIFormLayout();
		newTableLayout.setMargins(0, 0, 0, 0);
		newTableLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		newTableLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
		newTablePanel.setLayout(newTableLayout);
		newTablePanel.setBackground(null);
		newTablePanel.setPreferredSize(150, 107);
		newTablePanel.add(editButton, newTableLayout.getConstraints(newTableLayout.createAnchor(newTableLayout.getTopAnchor(), 4),
				newTableLayout.createAnchor(newTableLayout.getLeftAnchor()), null, null));
		newTablePanel.add(createBackgroundIcon(2), newTableLayout.getConstraints(0, 0, 0, -1));

		tabsetPanel.setName(".Ignore");
		tabsetPanel.setTabLayoutPolicy(UITabsetPanel.TAB_LAYOUT_SCROLL);
		tabsetPanel.add(newTablePanel, "NEW table");
		// Freezes the preferred size measured while only the new-table tab exists. Tabs added
		// later then do not change the tabset's preferred size.
		tabsetPanel.setPreferredSize(tabsetPanel.getPreferredSize());
		// Tab titles such as "NEW table" are shown as given and are not looked up in the
		// translation.
		tabsetPanel.setTranslationEnabled(false);
		// Index 0 is the new-table tab, because it is the first tab added.
		tabsetPanel.setIconAt(0, UIImage.getImage("/com/obnodor/visionx/designer/images/table_new.png"));

		// model errors
		UIIcon warningIcon = new UIIcon();
		warningIcon.setImage(UIImage.getImage("MESSAGE_WARNING_SMALL"));
		UILabel warningLabel = new UILabel();
		warningLabel.setText("There are references to columns or tables that no longer exist or have been renamed.");
		UIButton fixButton = new UIButton();
		fixButton.setName(".Control");
		fixButton.setText("Fix References");
		fixButton.setFocusable(false);
		fixButton.eventAction().addListener(this, "doCleanupModelErrors");

		UIFormLayout errorLayout = new UIFormLayout();
		errorLayout.setResponsive(Boolean.FALSE);
		errorLayout.setMargins(1, 0, 1, 0);
		errorLayout.setHorizontalGap(5);
		errorHintPanel.setLayout(errorLayout);
		errorHintPanel.setBackground(null);
		// Hidden until model reference errors are found. The Fix References button calls
		// doCleanupModelErrors by name.
		errorHintPanel.setVisible(false);
		errorHintPanel.add(warningIcon, errorLayout.getConstraints(0, 0));
		errorHintPanel.add(warningLabel, errorLayout.getConstraints(1, 0, -2, 0));
		errorHintPanel.add(fixButton, errorLayout.getVCenterConstraints(-1, 0));

		// storage buttons
		deleteButton.setToolTipText("Edit storages");
		deleteButton.eventAction().addListener(this, "doEditStorages");
		deleteButton.setName(getClass().getSimpleName() + ".Control");
		deleteButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/storage.png"));
		deleteButton.setPreferredSize(buttonSize, buttonSize);
		deleteButton.setMinimumSize(0, 0);
		deleteButton.setBorderOnMouseEntered(true);
		deleteButton.setFocusable(false);

		eplugButton.setToolTipText("Show source code");
		eplugButton.eventAction().addListener(this, "doShowDataBookInEclipse");
		eplugButton.setName(getClass().getSimpleName() + ".Control");
		eplugButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/eclipse.png"));
		eplugButton.setPreferredSize(buttonSize, buttonSize);
		eplugButton.setMinimumSize(0, 0);
		eplugButton.setMargins(2, 1, 1, 1);
		eplugButton.setBorderOnMouseEntered(true);
		eplugButton.setFocusable(false);

		UIFormLayout buttonLayout = new UIFormLayout();
		buttonLayout.setMargins(0, 0, 0, 1);
		contentPanel.setLayout(buttonLayout);
		contentPanel.add(deleteButton, buttonLayout.getConstraints(buttonLayout.createAnchor(buttonLayout.getTopAnchor(), 4),
				buttonLayout.createAnchor(buttonLayout.getLeftAnchor(), 2), null, null));
		// The eclipse button's top is anchored 2 pixels below the delete button's bottom, so the
		// two stack vertically. This needs the delete button to be added first, because its
		// constraints are read here.
		contentPanel.add(eplugButton, buttonLayout.getConstraints(buttonLayout.createAnchor(buttonLayout.getConstraints(deleteButton)
				.getBottomAnchor(), 2), buttonLayout.createAnchor(buttonLayout.getLeftAnchor(), 2), null, null));
		contentPanel.add(createBackgroundIcon(0), buttonLayout.getConstraints(0, 0, 0, -1));

		UIFormLayout tableLayout = new UIFormLayout(0, 0);
		tableLayout.setResponsive(Boolean.FALSE);
		tableLayout.setMargins(0, 2, 0, 0);
		UIPanel tablePanel = new UIPanel(tableLayout);
		tablePanel.setBackground(null);
		tablePanel.setMinimumSize(0, 0);
		// Negative indices count from the last column or row. The error hint sits in row 0 and the
		// tabset fills rows 1 to the end. Both stop one column before contentPanel, which takes
		// the last column over all rows.
		tablePanel.add(errorHintPanel, tableLayout.getConstraints(0, 0, -2, 0));
		tablePanel.add(tabsetPanel, tableLayout.getConstraints(0, 1, -2, -1));
		tablePanel.add(contentPanel, tableLayout.getConstraints(-1, 0, -1, -1));

		// hierarchy
		hierarchyFlowLayout.setHorizontalGap(0);
		hierarchyFlowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		hierarchyPanel.setLayout(hierarchyFlowLayout);
		hierarchyPanel.setPreferredSize(100, 16);
		hierarchyPanel.setBackground(UIColor.white);
		addNothingSelectedLabel();

		UIFormLayout hierarchyLayout = new UIFormLayout();
		hierarchyLayout.setMargins(0, 0, 0, 0);
		hierarchyLayout.setHorizontalGap(0);
		UIPanel hierarchyBarPanel = new UIPanel(hierarchyLayout);
		hierarchyBarPanel.add(new UIIcon("/com/obnodor/visionx/designer/images/hierarchy_start.png"),
				hierarchyLayout.getConstraints(0, 0));
		hierarchyBarPanel.add(new UIIcon("/com/obnodor/visionx/designer/images/hierarchy_panelend.png"),
				hierarchyLayout.getConstraints(-1, 0));
		hierarchyBarPanel.add(hierarchyPanel, hierarchyLayout.getConstraints(1, 0, -2, 0));
		hiddenDesignablePanel.setLayout(hierarchyBorderLayout);
		hiddenDesignablePanel.add(hierarchyBarPanel, "North");

		foldPanel.setFirstComponent(hiddenDesignablePanel);
		foldPanel.setSecondComponent(tablePanel);

		UIFormLayout foldLayout = (UIFormLayout)foldPanel.getLayout();

		dotIcon = new UIIcon();
		dotIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/dot.png"));
		dotIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		dotIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		// Copies the default background of a plain UIPanel so the dot icon blends with ordinary
		// panels.
		dotIcon.setBackground(new UIPanel().getBackground());

		collapseIcon = new UIIcon();
		collapseIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/storage_top.png"));
		collapseIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		collapseIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);

		// The collapse and dot icons are placed relative to the top anchor of the fold panel's
		// fourth child. They are offset from the right edge by contentPanel's preferred width, so
		// they line up with the storage button column. This must run after contentPanel has its
		// buttons; otherwise the measured width would be too small.
		IConstraints foldConstraints = foldLayout.getConstraints(foldPanel.getComponent(3));
		// The collapse icon sits 6 pixels further left than the dot icon and 1 pixel lower.
		foldPanel.addCustomComponent(collapseIcon,
				foldLayout.getConstraints(foldLayout.createAnchor(foldConstraints.getTopAnchor(), 1),
				foldLayout.createAnchor(foldLayout.getRightAnchor(), -contentPanel.getPreferredSize().getWidth() - 6), null, null), -1);
		foldPanel.addCustomComponent(dotIcon,
				foldLayout.getConstraints(foldConstraints.getTopAnchor(),
				foldLayout.createAnchor(foldLayout.getRightAnchor(), -contentPanel.getPreferredSize().getWidth()),
				foldLayout.getBottomAnchor(), foldLayout.getRightAnchor()), -1);

		// design panel
		designPanel.setLayout(designBorderLayout);
		designPanel.setDesignPanelListener(this);
		designPanel.setGridEnabled(false);

		mainFormLayout.setMargins(0, 0, 0, 0);
		setLayout(mainFormLayout);
		add(designPanel, mainFormLayout.getConstraints(0, 0, -1, -1));
		// Bound by method name, so componentResized must keep that exact name.
		eventComponentResized().addListener(this, "componentResized");
	}

	/**
	 * Puts the original component back in place of its replacement.
	 */
	public void hideReplacedComponent()
	{
		hideReplacedComponent(null);
	}

	/**
	 * Puts the original component back in place of its replacement and selects it.
	 * 
	 * @param pReturnComponent the component to return, if there is no replacedComponent
	 * @return fresh hosted and selected component
	 */
	protected IComponent hideReplacedComponent(IComponent pReturnComponent)
	{
		// If no replacement is active, or the replacement has no parent, the given component is
		// returned unchanged.
		IComponent newComp = pReturnComponent;
		if (replacedComponent != null)
		{
			// delete replaced
			IContainer parent = replacedComponent.getParent();
			if (parent != null)
			{
				// Index and constraint are read before the swap, because they belong to the
				// replacement and are lost once it is removed.
				int index = parent.indexOf(replacedComponent);
				Object constraint = null;
				if (parent.getLayout() != null)
				{
					constraint = parent.getLayout().getConstraints(replacedComponent);
					// Clears the label that AdvancedFormLayout keeps for the replacement before it
					// leaves the container.
					if (parent.getLayout() instanceof AdvancedFormLayout)
					{
						((AdvancedFormLayout)parent.getLayout()).setLabelText(replacedComponent, null);
					}
				}
				((UIComponent)parent).putObject("ignorerecreate", Boolean.TRUE);
				// The original is added at the replacement's index, which pushes the replacement
				// one slot back, and the replacement is then removed. The parent carries
				// "ignorerecreate" only during the swap and it is cleared right after.
				parent.add(lastSelectedComponent, constraint, index);
				parent.remove(replacedComponent);
				((UIComponent)parent).putObject("ignorerecreate", null);
				// Gives the original the replacement's bounds so it appears in the same place
				// before the next layout pass.
				lastSelectedComponent.setBounds(replacedComponent.getBounds());
				designPanel.setSelectedComponent(lastSelectedComponent);
				newComp = lastSelectedComponent;
			}
		}
		return newComp;
	}

	/**
	 * Opens the customizer for the currently selected component.
	 */
	public void openCustomizer()
	{
		configureComponentFull(designPanel.getSelectedComponent());
	}

	/**
	 * Opens the customizer for the given component.
	 * 
	 * @param pComponent the component to customize
	 */
	@Override
	public void configureComponentFull(IComponent pComponent)
	{
		// Screens whose LOCK value is set are never customized. A ModelException while reading
		// LOCK is ignored, and customizing goes ahead.
		try
		{
			// a locked screen is not customized
			if (screenDataBook.getValue("LOCK") != null)
			{
				return;
			}
		}
		catch (ModelException et)
		{
			// ignore
		}
		finishConfiguration();
		// The bounds are read before hideReplacedComponent swaps components, so the popup is
		// positioned next to what was selected when the call was made.
		IRectangle popupOriginalBounds = designPanel.getSelectedComponentBounds();
		try
		{
			// delete replaced
			pComponent = hideReplacedComponent(pComponent);
			if (componentCustomizer == null)
			{
				// else reuse the componentCustomizer
				componentCustomizer = new UniversalComponentCustomizer(wizardManager);
			}
			// If the target is still the replacement, the customizer edits the original component
			// it stands for.
			if (pComponent == replacedComponent)
			{
				componentCustomizer.setComponent(lastSelectedComponent);
			}
			else
			{
				componentCustomizer.setComponent(pComponent);
			}
			componentCustomizer.setCustomizerListener(this);

			customizerFrame = new CustomizerFrame();
			customizerFrame.setTranslation(this.getTranslation());
			customizerFrame.setCustomizer(componentCustomizer);

			IRectangle clipShape = designPanel.getClippingBounds();
			IDimension screenSize = designPanel.getSize();
			designPanel.addOverlayComponent(customizerFrame);

			// Clears any fixed size so getPreferredSize reflects the customizer content.
			customizerFrame.setSize(null);
			IDimension popupSize = customizerFrame.getPreferredSize();

			// Keeps the popup inside the design panel. With an 800x600 panel and a 900x700
			// preferred size, the popup becomes 750x575.
			if (popupSize.getWidth() > screenSize.getWidth() - 50)
			{
				popupSize.setWidth(screenSize.getWidth() - 50);
			}
			if (popupSize.getHeight() > screenSize.getHeight() - 25)
			{
				popupSize.setHeight(screenSize.getHeight() - 25);
			}
			customizerFrame.setSize(popupSize);
			/*
			 * Calculate the location.
			 */
			int xPos = Math.max(0, Math.max(clipShape.getX() + 2, popupOriginalBounds.getX()) - popupSize.getWidth() + 2);
			// Aims 27 pixels above the component's top, moves up if the bottom would leave the
			// panel, and never goes above the clip top. With the component at y 200, height 300,
			// panel height 600 and clip y 0, this gives min(173, 300), so 173.
			int yPos = Math.max(clipShape.getY(), Math.min(popupOriginalBounds.getY() - 27, designPanel.getBounds().getHeight() - popupSize.getHeight()));
			customizerFrame.setLocation(xPos, yPos);
		}
		catch (Exception e)
		{
			// Any failure while opening discards the half-built customizer before the error is
			// reported.
			customizeCanceled();
			error(e);
		}
	}

	/**
	 * Selects the given component in Eclipse.
	 * 
	 * @param pComponent the component
	 */
	@Override
	public void callEclipse(IComponent pComponent)
	{
		try
		{
			String instanceName = null;
			SimpleJavaSource js = getWorkScreenInstances();
			IComponent lChangedComponent = pComponent;
			// A replacement is resolved to its original. A frame is resolved to the work screen
			// instance held in the "this" field, so the field name sent to Eclipse is the screen's
			// own name.
			if (lChangedComponent == replacedComponent)
			{
				lChangedComponent = lastSelectedComponent;
			}
			else if (pComponent instanceof IFrame)
			{
				lChangedComponent = (IComponent)js.getFieldValue("this");
			}
			instanceName = js.getFieldName(lChangedComponent);
			// Selection in Eclipse happens only when the running instance is VisionX and an EPlug
			// connector exists; otherwise the call does nothing.
			if (getWizardManager().getVisionX() instanceof VisionX)
			{
				EPlugConnector plugConnector = ((VisionX)getWizardManager().getVisionX())
						.getEPlugConnector();
				if (plugConnector != null)
				{
					plugConnector.select(applicationsBook.getValueAsString("ID"),
							screenDataBook.getValueAsString("CLASSNAME"),
							instanceName, "");
				}
			}
		}
		catch (ModelException e)
		{
			error(e);
		}
		catch (ProtocolException e)
		{
			// Protocol failures go to the global exception handler, while model failures are
			// reported through error.
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Called when the customized component has changed.
	 */
	@Override
	public void componentChanged()
	{
		// Set the modified flag, so that the changes are applied when customizing is finished.
		modified = true;
		// The frame is modified on every change, but only the first change queues a layout pass.
		// While refreshPending is false, further changes do not queue another PopupLayoutRunnable.
		if (customizerFrame != null && refreshPending == true)
		{
			refreshPending = false;
			invokeLater(new PopupLayoutRunnable(this));
		}
	}

	/**
	 * @return the writeWidthData
	 */
	public boolean isWriteWidthData()
	{
		return writeWidthData;
	}

	/**
	 * @param pWriteWidthData the writeWidthData to set
	 */
	public void setWriteWidthData(boolean pWriteWidthData)
	{
		writeWidthData = pWriteWidthData;
	}

	/**
	 * Wrapper to set the dividerposition and to save it in a component property called "dividerPosition".
	 * 
	 * @param pDivider the component to set the divider position
	 * @param pPosition the position to set
	 */
	public static void updateDividerPosition(ISplitPanel pDivider, int pPosition)
	{
		pDivider.setDividerPosition(pPosition);
		if (pDivider instanceof UIComponent)
		{
			// A negative position removes the stored "dividerPosition" property instead of saving
			// the value. Split panels that are not UIComponents get the position but no stored
			// property.
			if (pPosition < 0)
			{
				((UIComponent)pDivider).putObject("dividerPosition", null);
			}
			else
			{
				((UIComponent)pDivider).putObject("dividerPosition", pPosition);
			}
		}
	}

	/**
	 * Gets the designer configuration.
	 * 
	 * @return the designer configuration
	 */
	public XmlNode getDesignerConfig()
	{
		return designerXml;
	}

	/**
	 * Gets whether a customizer is open.
	 * 
	 * @return {@code true} if a text customizer or a customizer frame is open
	 */
	public boolean isCustomizing()
	{
		// True while either kind of customizer is open.
		return textCustomizer != null || customizerFrame != null;
	}

	/**
	 * Gets the component customizer.
	 * 
	 * @return the component customizer
	 */
	public AbstractCustomizer getCustomizer()
	{
		return componentCustomizer;
	}

	/**
	 * Applies the changes of the finished customizing.
	 */
	@Override
	public void customizeFinished()
	{
		IComponent comp2Backup = null;
		if (textCustomizer != null)
		{
			comp2Backup = textCustomizer.getComponent();
		}
		// If both customizers are open, the frame's component takes precedence over the text
		// customizer's.
		if (customizerFrame != null)
		{
			comp2Backup = customizerFrame.getCustomizer().getComponent();
		}
		try
		{
			// Frames are always merged into the source, whether or not modified is set. Other
			// components are applied only when a change was reported.
			if (comp2Backup instanceof IFrame)
			{
				UILauncher launcher = getWizardManager().getVisionX().getLauncher();
				// True only if no wait cursor was showing already. Only then is the cursor reset
				// at the end, so an outer wait cursor stays in place.
				boolean waitCursor = launcher.getCursor().getType() != UICursor.WAIT_CURSOR;
				launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
				try
				{
					SimpleJavaSource js = getWorkScreenInstances();
					doSynchronizeModelSelection(comp2Backup, false);
					mergeProperties((IComponent)js.getFieldValue("this"), js);
					// Backs up only after the merge has succeeded. Any Throwable instead restores
					// the undo state with that error.
					undoRedoManager.backup(comp2Backup);
				}
				catch (Throwable et)
				{
					undoRedoManager.restore(et);
				}
				finally
				{
					if (waitCursor)
					{
						launcher.setCursor(null);
					}
				}
			}
			else if (comp2Backup != null && modified)
			{
				UILauncher launcher = wizardManager.getVisionX().getLauncher();
				boolean waitCursor = launcher.getCursor().getType() != UICursor.WAIT_CURSOR;
				launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
				try
				{
					rebindDataBooks(comp2Backup);
					// The component is refreshed using the tree path of its parent's model
					// selection.
					refreshComponent(doSynchronizeModelSelection(comp2Backup.getParent(), true), comp2Backup);

					// The children of a tabset are refreshed as well, each against the tabset's
					// own tree path.
					if (comp2Backup instanceof ITabsetPanel)
					{
						ITabsetPanel tab = (ITabsetPanel)comp2Backup;
						TreePathFinder tpf = doSynchronizeModelSelection(tab, true);
						for (int index = 0; index < tab.getComponentCount(); index++)
						{
							refreshComponent(tpf, tab.getComponent(index));
						}
					}

					undoRedoManager.backup(comp2Backup);
					cancelAllEditing(getWorkScreenInstances());
					// Parents are told to recreate only after the backup and the editing cancel
					// have run.
					designPanel.sendRecreateToAllParents(comp2Backup.getParent());
					designPanel.checkToFront();
				}
				catch (Throwable et)
				{
					if (wizardManager != null)
					{
						undoRedoManager.restore(et);
					}
				}
				finally
				{
					if (waitCursor)
					{
						launcher.setCursor(null);
					}
				}
			}
		}
		finally
		{
			// Always closes the customizer state, whether or not applying the changes succeeded.
			customizeCanceled();
		}
	}

	/**
	 * For searching labels.
	 */
	private static final String[] labelAttributeNames = {"name", "title", "class", "generator", "text", "label", ""};

	/**
	 * A string constant without value.
	 */
	private static final String nullString = null;

	/**
	 * The color of the current component label in the hierarchy panel.
	 */
	private static final UIColor darkGrayColor = UIColor.darkGray;

	/**
	 * A transparent color.
	 */
	private static final UIColor transparentColor = new UIColor(0, true);

	/**
	 * Finds the start position of a keyword.
	 * 
	 * @param pCode The code.
	 * @param pKeyword The keyword.
	 * @param pStart The start index.
	 * @return The index or -1 if the keyword is not found.
	 */
	public int indexOfKeyword(String pCode, String pKeyword, int pStart)
	{
		boolean beforeOk = false;
		boolean afterOk = false;
		int index;
		
		if (pCode != null && pKeyword != null)
		{
			// The next search resumes after the end of the rejected match, so overlapping
			// occurrences are not tried. A null code or keyword falls through to -1.
			for (index = pCode.indexOf(pKeyword, pStart); index >= 0; index = pCode.indexOf(pKeyword, index + pKeyword.length()))
			{
				// The match counts only as a whole identifier. Both neighbouring characters must
				// be non-identifier characters or the string bounds, so searching "btn" rejects
				// "myBtn2" style hits such as "abtn" or "btnOk".
				if (index == 0 || !Character.isJavaIdentifierPart(pCode.charAt(index - 1))) 
				{
					beforeOk = true;
				}
				else
				{
					beforeOk = false;
				}
				if (index == pCode.length() - pKeyword.length() 
						|| !Character.isJavaIdentifierPart(pCode.charAt(index + pKeyword.length())))
				{
					afterOk = true;
				}
				else
				{
					afterOk = false;
				}
				// Counts the double quotes before the match. An odd count means the match sits
				// inside a string literal and is skipped. For example, in `s = "btn"; btn.go()`
				// the first "btn" follows one quote and is passed over, while the second follows
				// two and is returned.
				if (beforeOk && afterOk && StringUtil.countCharacter(pCode.substring(0, index), '"') % 2 == 0)
				{
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Called when a text customizer has been canceled. The text customizer will be removed
	 * from the design panel.
	 */
	@Override
	public void customizeCanceled()
	{
		if (replacedComponent != null)
		{
			if (lastSelectedComponent == null)
			{
				error(new Object[] {"Replaced component is null!\nSelected component: ", designPanel.getSelectedComponent()});
			}
			else
			{
				// The container is only non-null when the real editor is back in the tree, as
				// after a text customizer swapped it in. A fresh symbolic editor is then built so
				// it reflects the edited state, and it takes the editor's place again.
				IContainer container = lastSelectedComponent.getParent();
				if (container != null)
				{
					if (lastSelectedComponent instanceof IEditor)
					{
						try
						{
							replacedComponent = createSymbolicEditor((IEditor) lastSelectedComponent);
							replacedComponent.setPreferredSize(lastSelectedComponent.getPreferredSize());
							replacedComponent.setMinimumSize(lastSelectedComponent.getMinimumSize());
							replacedComponent.setMaximumSize(lastSelectedComponent.getMaximumSize());
							replacedComponent.setBounds(lastSelectedComponent.getBounds());
							replacedComponent.setTabIndex(lastSelectedComponent.getTabIndex());
						}
						catch (ModelException e)
						{
							error(new Object[] { e });
						}
					}
					// Index, constraints and form label must be read before the editor is removed
					// from the container, because they cannot be read from it afterwards.
					ILayout layout = container.getLayout();
					int index = container.indexOf(lastSelectedComponent);
					Object constraints = null;
					String layoutLabel = null;

					if (layout != null)
					{
						constraints = layout.getConstraints(lastSelectedComponent);
						if (layout instanceof AdvancedFormLayout)
						{
							UILabel label = ((AdvancedFormLayout) layout).getLabel(lastSelectedComponent);
							if (label != null)
							{
								layoutLabel = label.getText();
							}
						}
					}
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					// Adding first at the same index and then removing keeps the position in the
					// layout.
					container.add(replacedComponent, constraints, index);
					container.remove(lastSelectedComponent);
					if (layoutLabel != null && layout != null)
					{
						((AdvancedFormLayout) layout).setLabelText(replacedComponent, layoutLabel);
					}
					((UIComponent) container).putObject("ignorerecreate", null);
					replacedComponent.setBounds(lastSelectedComponent.getBounds());
					
					// The selection moves to the symbolic editor only if the real editor was the
					// selected one.
					if (designPanel.getSelectedComponent() == lastSelectedComponent)
					{
						designPanel.setSelectedComponent(replacedComponent);
					}
				}
			}
		}
		if (textCustomizer != null)
		{
			designPanel.removeOverlayComponent(textCustomizer);
			textCustomizer = null;
		}
		if (customizerFrame != null)
		{
			designPanel.removeOverlayComponent(customizerFrame);
			customizerFrame = null;
		}
		// The selection is refreshed only when flagged, and the flag is always reset so it never
		// carries over to the next customizer.
		if (modified)
		{
			doSelectComponent(designPanel.getSelectedComponent());
		}
		modified = false;
	}

	/**
	 * Gets the currently selected UI component.
	 * 
	 * @return the component
	 */
	public IComponent getSelectedComponent()
	{
		IComponent component = designPanel.getSelectedComponent();
		if (component == replacedComponent)
		{
			// if a component is replaced for configuration
			// the replacing component must not be returned
			return lastSelectedComponent;
		}
		return component;
	}
	
	/**
	 * Makes an UI component selected.
	 * 
	 * @param pComponent the UI component
	 */
	public void setSelectedComponent(IComponent pComponent)
	{
		designPanel.setSelectedComponent(pComponent);
	}
	
	/**
	 * Finishes all customizers.
	 */
	@Override
	public void finishConfiguration()
	{
		if (textCustomizer != null)
		{
			// The model selection is synchronised before finishing, so the edit applies to the
			// right component.
			doSynchronizeModelSelection(textCustomizer.getComponent(), false);
			textCustomizer.finishCustomizing();
		}
		if (customizerFrame != null)
		{
			doSynchronizeModelSelection(customizerFrame.getCustomizer().getComponent(), false);
			customizerFrame.finishCustomizing();
		}
	}

	/**
	 * Cancels the current component configuration.
	 */
	@Override
	public void cancelConfiguration()
	{
		// Cancelling is skipped while a wizard frame is open.
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			if (textCustomizer != null)
			{
				textCustomizer.cancelCustomizing();
			}
			if (customizerFrame != null)
			{
				customizerFrame.cancelCustomizing();
			}
			designPanel.validate();
		}
	}

	/**
	 * Shows a text customizer for the component in the design panel.
	 * 
	 * @param pComponent a component
	 */
	@Override
	public void configureComponent(IComponent pComponent)
	{
		// Any running customizer is finished first, so at most one text customizer is shown.
		finishConfiguration();
		try
		{
			IComponent component = hideReplacedComponent(pComponent);
			IRectangle selectionBounds = designPanel.getSelectedComponentBounds();
			IRectangle textBounds = designPanel.getTextBounds(component);
			
			textCustomizer = new TextCustomizer(wizardManager);
			textCustomizer.setComponent(component);
			textCustomizer.setCustomizerListener(this);
			IDimension preferredSize = textCustomizer.getPreferredSize();
			
			if (textBounds != null)
			{
				int shiftX = 6;
				// Centres the customizer vertically on the text and moves it 6 pixels left. With a
				// preferred height of 24 and a text height of 16, shiftY is 4, so the customizer
				// starts 4 pixels above the text.
				int shiftY = (preferredSize.getHeight() - textBounds.getHeight()) / 2;
				
				int destX = selectionBounds.getX() + textBounds.getX() - shiftX;
				int destY = selectionBounds.getY() + textBounds.getY() - shiftY;
				
				// The width is at least 20, at least the preferred width plus 2, and never
				// narrower than the text. Text 50 wide with preferred width 80 gives 82.
				int width = Math.max(textBounds.getWidth(), Math.max(20, preferredSize.getWidth() + 2));
				int height = Math.max(preferredSize.getHeight(), textBounds.getHeight());
				textCustomizer.setBounds(new UIRectangle(destX, destY, width, height));
				designPanel.addOverlayComponent(textCustomizer);
				textCustomizer.requestFocus();
			}
			else
			{
				// Thrown so that the same catch clears textCustomizer. Such a failure is only
				// logged at debug level.
				throw new Exception("No text bounds found!");
			}
		}
		catch (Exception e)
		{
			textCustomizer = null;
			debug(new Object[] { e });
		}
	}
	
	/**
	 * Starts the wizard to configure the properties for mobile environment.
	 * 
	 * @param pComponent a component
	 */
	@Override
	public void configureMobile(IComponent pComponent)
	{
		try
		{
			finishConfiguration();
			
			IComponent component = getSelectedComponent();
			
			List<NavigationTable> navigationTables = new ArrayList<NavigationTable>();
			
			// Collects at most one NavigationTable per data book.
			for (IDataBook dataBook : getAllDataBooks())
			{
				for (IControl control : dataBook.getControls())
				{
					if (control instanceof NavigationTable)
					{
						navigationTables.add((NavigationTable)control);
						break;
					}
				}
			}
			
			List<UIButton> buttons = new ArrayList<UIButton>();
			SimpleJavaSource source = getWorkScreenInstances();
			for (String fieldName : source.getFieldNames())
			{
				Object field = source.getFieldValue(fieldName);
				
				if (field instanceof UIButton)
				{
					buttons.add((UIButton)field);
				}
			}
			
			HashMap<String, Object> mapParameter = new HashMap<String, Object>();
			mapParameter.put("NAVIGATIONTABLES", navigationTables);
			mapParameter.put("BUTTONS", buttons);
			
			if (component instanceof NavigationTable)
			{
				mapParameter.put("CURRENT_NAVIGATIONTABLE", component);
			}
			else if (component instanceof UIInternalFrame)
			{
				// For an internal frame, a table is preselected only when there is exactly one.
				if (navigationTables.size() == 1)
				{
					mapParameter.put("CURRENT_NAVIGATIONTABLE", navigationTables.get(0));
				}
			}
			
			// The close listener is named by a string, so renaming doOnMobileSettingsWizardClosed
			// breaks it.
			getWizardManager().showWizard(MobileSettingsWizard.class, mapParameter).eventWizardFrameClosed().addListener(this, "doOnMobileSettingsWizardClosed");
		}
		catch (Throwable th)
		{
			error(new Object[] { th });
		}
	}
	
	/**
	 * Checks if a component supports mobile configurations.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if it can be configured by the mobile wizard, <code>false</code> otherwise
	 */
	@Override
	public boolean isMobileConfigurationAvailable(IComponent pComponent)
	{
		return pComponent instanceof NavigationTable || pComponent instanceof UIInternalFrame;
	}

	/**
	 * Determines the clipboard panel as the garbage container.
	 * 
	 * @return the {@link IContainer} representing the garbage container
	 */
	@Override
	public IContainer getGarbageContainer()
	{
		return clipboardPanel;
	}
	
	/**
	 * Allowed components are in the design panel, customized components and components from the palette.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if the component may be selected, <code>false</code> otherwise
	 */
	@Override
	public boolean isSelectComponentAllowed(IComponent pComponent)
	{
		// Work screens and components whose parent is a fold, split or tabset panel cannot be
		// selected, even when they are in the tree.
		if (isExistingComponent(pComponent))
		{
			if (pComponent instanceof IWorkScreen)
			{
				return false;
			}
			if (pComponent.getParent() instanceof FoldPanel)
			{
				return false;
			}
			if (pComponent.getParent() instanceof ISplitPanel)
			{
				return false;
			}
			if (pComponent.getParent() instanceof ITabsetPanel)
			{
				return false;
			}
			return true;
		}
		// Palette entries, originals and replacements are selectable although they are not in the
		// tree.
		if (componentConfigs.get(pComponent) != null)
		{
			return true;
		}
		if (componentOriginals.get(pComponent) != null)
		{
			return true;
		}
		if (componentReplacements.get(pComponent) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether a component exists.
	 * 
	 * @param pComponent a component
	 * @return <code>true</code> if the component exists, <code>false</code> otherwise
	 */
	@Override
	public boolean isExistingComponent(IComponent pComponent)
	{
		// The symbolic editor counts as existing although it has no tree path.
		return pComponent == replacedComponent || containsTreePath(pComponent);
	}
	
	/**
	 * The labels in the hierarchy panel are underlined for links. 
	 * An underline attribute indicates the state.
	 * 
	 * @param pEvent The underline event.
	 */
	public void doUnderline(UIMouseEvent pEvent)
	{
		UILabel label = (UILabel)pEvent.getSource();
		String text = label.getText();
		// mouse entered
		if (pEvent.getId() == UIMouseEvent.MOUSE_ENTERED)
		{
			// Underlines only labels wrapped in html. Exiting strips every underline tag.
			text = text.replace("<html>", "<html><u>").replace("</html>", "</u></html>");
			label.setForeground(VisionXUtil.COLOR_LINK_HOVER);
		}
		else
		{
			text = text.replace("<u>", "").replace("</u>", "");
			label.setForeground(VisionXUtil.COLOR_LINK);
		}
		label.setText(text);
	}
	
	/**
	 * Called when the user clicks on one of the labels in the hierarchy panel.
	 * 
	 * @param pEvent The panel event.
	 */
	public void doSelectComponent(UIMouseEvent pEvent)
	{
		// Only link labels are mapped; clicks on the current component's label are ignored.
		IComponent component = componentCopies.get(pEvent.getSource());
		if (component != null)
		{
			doSelectComponent(component);
		}
	}
	
	/**
	 * Initializes the property panel for a new selected component.
	 * 
	 * @param pComponent The newly selected component.
	 * @return the symbolic editor that replaces a selected editor, or <code>null</code>
	 */
	@Override
	public IComponent selectComponent(IComponent pComponent)
	{
		finishConfiguration();

		// Moving the selection anywhere else reverses the swap and puts the real editor back in
		// the symbolic editor's slot. Clicking the symbolic editor itself is treated as selecting
		// the real editor.
		if (replacedComponent != null)
		{
			if (pComponent == replacedComponent)
			{
				pComponent = lastSelectedComponent;
			}
			else
			{
				IContainer container = replacedComponent.getParent();
				if (container != null)
				{
					int index = container.indexOf(replacedComponent);
					Object constraints = null;
					if (container.getLayout() != null)
					{
						constraints = container.getLayout().getConstraints(replacedComponent);
						// Clears the form label on the symbolic editor before it is removed, so
						// the label can be shown again for the real editor.
						if (container.getLayout() instanceof AdvancedFormLayout)
						{
							((AdvancedFormLayout) container.getLayout()).setLabelText(replacedComponent, null);
						}
					}
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					container.add(lastSelectedComponent, constraints, index);
					container.remove(replacedComponent);
					((UIComponent) container).putObject("ignorerecreate", null);
					lastSelectedComponent.setBounds(replacedComponent.getBounds());
					// Both fields are cleared together, and only once the real editor is back in a
					// container.
					replacedComponent = null;
					lastSelectedComponent = null;
				}
			}
		}

		if (doSynchronizeModelSelection(pComponent, false) != null)
		{
			try
			{
				SimpleJavaSource source = getWorkScreenInstances();
				if (source != null)
				{
					// Select the data control related to the active work screen.
					if (activeWorkScreen != source.getFieldValue("this"))
					{
						doUpdateDataControls();
					}
					else
					{
						if (!dataControlSuppressed)
						{
							invokeLater(this, "selectCurrentDataControl");
						}
					}
					undoRedoManager.updateSelectedComponent(pComponent);
				}
			}
			catch (ModelException e)
			{
				error(new Object[] { e });
			}
			// The hierarchy is rebuilt on every selection. componentCopies is cleared with it so
			// old labels cannot redirect clicks.
			hierarchyPanel.removeAll();
			componentCopies.clear();
			IComponent component = pComponent;
			// Walks up from the selected component to the root. Each label is inserted at index 0,
			// so the outermost container appears first. The first label created is the selected
			// component itself, shown in dark gray and not clickable. Every ancestor becomes a
			// link with a hierarchy icon in front, e.g. "Screen > Panel > Name".
			while (component != null && component != rootContainer)
			{
				if (!(component instanceof IWorkScreen) && isSelectComponentAllowed(component))
				{
					UILabel label = new UILabel();
					label.setTranslationEnabled(false);
					String baseName = null;
					if (component instanceof IFrame)
					{
						baseName = "Screen";
					}
					else
					{
						// Derives a display name from the class, e.g. "UITabsetPanel" becomes
						// "TabsetPanel" and then "Tabset". Any class name containing "Table"
						// becomes "Table".
						baseName = component.getClass().getSimpleName();
						if (baseName.startsWith("UI"))
						{
							baseName = baseName.substring(2);
						}
						if (baseName.equals("TabsetPanel"))
						{
							baseName = "Tabset";
						}
						else if (baseName.equals("MorphPanel"))
						{
							baseName = "Editing Panel";
						}
						else if (baseName.equals("SplitPanel"))
						{
							baseName = "Split";
						}
						else if (baseName.contains("Table"))
						{
							baseName = "Table";
						}
						baseName = StringUtil.convertMethodNameToText(baseName);
					}
					if (hierarchyPanel.getComponentCount() > 0)
					{
						label.setText("<html>" + translate(baseName) + "</html>");
						label.setName(".Control");
						label.eventMouseEntered().addListener(this, "doUnderline");
						label.eventMouseExited().addListener(this, "doUnderline");
						label.eventMousePressed().addListener(this, "doSelectComponent");
						label.setForeground(VisionXUtil.COLOR_LINK);
						componentCopies.put(label, component);
						hierarchyPanel.add(new UIIcon("/com/obnodor/visionx/designer/images/hierarchy.png"), 0);
					}
					else
					{
						try
						{
							// Drops the first and last character of the display label and turns
							// line breaks into spaces before stripping tags. Any failure, such as
							// a missing field name, falls back to the translated type name.
							baseName = getFullDisplayLabelForField(getWorkScreenInstances().getFieldName(component));
							baseName = baseName.substring(1, baseName.length() - 1);
							baseName = StringUtil.stripTags(baseName.replace("<br>", " "));
							label.setText("<html>" + baseName + "</html>");
						}
						catch (Exception e)
						{
							label.setText("<html>" + translate(baseName) + "</html>");
						}
						label.setForeground(darkGrayColor);
					}
					hierarchyPanel.add(label, 0);
				}
				// The real editor is out of the tree while swapped, so the walk continues from the
				// symbolic editor's parent.
				if (component == lastSelectedComponent && replacedComponent != null)
				{
					component = replacedComponent.getParent();
				}
				else
				{
					component = component.getParent();
				}
			}
			// If no label could be created, the hierarchy panel falls back to its initial content.
			if (hierarchyPanel.getComponentCount() == 0)
			{
				addNothingSelectedLabel();
			}
			// Selecting an editor swaps in a symbolic editor at the same index, with the same
			// constraints and form-layout label. It is returned so the design panel selects it,
			// while lastSelectedComponent keeps the real editor out of the tree.
			if (replacedComponent == null && pComponent instanceof UIEditor)
			{
				UIEditor editor = (UIEditor) pComponent;
				try
				{
					lastSelectedComponent = editor;
					replacedComponent = createSymbolicEditor(editor);
					replacedComponent.setPreferredSize(editor.getPreferredSize());
					replacedComponent.setMinimumSize(editor.getMinimumSize());
					replacedComponent.setMaximumSize(editor.getMaximumSize());
					replacedComponent.setBounds(editor.getBounds());
					replacedComponent.setTabIndex(editor.getTabIndex());
					IContainer container = lastSelectedComponent.getParent();
					if (container == null)
						return null;
					ILayout layout = container.getLayout();
					int index = container.indexOf(lastSelectedComponent);
					Object constraints = null;
					String layoutLabel = null;

					if (layout != null)
					{
						constraints = layout.getConstraints(lastSelectedComponent);
						if (layout instanceof AdvancedFormLayout)
						{
							UILabel label = ((AdvancedFormLayout) layout).getLabel(lastSelectedComponent);
							if (label != null)
							{
								layoutLabel = label.getText();
							}
						}
					}
					
					((UIComponent) container).putObject("ignorerecreate", Boolean.TRUE);
					// The symbolic editor is added before the editor is removed, so the index read
					// above still points at the editor's slot. The ignorerecreate flag set just
					// above is cleared once the swap ends.
					container.add(replacedComponent, constraints, index);
					container.remove(lastSelectedComponent);
					// layoutLabel is only non-null when the layout is an AdvancedFormLayout, so
					// the cast cannot fail here.
					if (layoutLabel != null)
					{
						((AdvancedFormLayout) container.getLayout()).setLabelText(replacedComponent, layoutLabel);
					}
					((UIComponent) container).putObject("ignorerecreate", null);
					replacedComponent.setBounds(replacedComponent.getBounds());
					
					return replacedComponent;
				}
				catch (ModelException e)
				{
					error(new Object[] { e });
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Handles the process of starting dragging a component from the palette or hits
	 * of user interface components in the design panel.
	 *
	 * @param pComponent The dragged component.
	 * @param pCopy if the component should be copied, <code>false</code> if the component should be moved
	 * @return A new or deleted component to drag or <code>null</code> if there is no component to drag.
	 */
	@Override
	public IComponent startDraggingComponent(IComponent pComponent, boolean pCopy)
	{
		IComponent component = null;
		// Reset so that a stack page index from an earlier drag is not reused.
		savedStackIndex = -1;

		if (isExistingComponent(pComponent))
		{
			component = hideReplacedComponent(null);
			replacedComponent = null;
			// Only in dragging mode 4, and never for internal frames, the clipboard is unfolded. A
			// copy is placed in the clipboard at the original's preferred size; a move just shows
			// the clipboard page.
			if (!(pComponent instanceof UIInternalFrame) && designPanel.getDraggingMode() == UIDesignPanel.MOVE)
			{
				savedStackIndex = stackPanel.getSelectedIndex();
				if (leftFoldPanel.isFolded())
				{
					leftFoldPanel.setFolded(false);
				}
				if (pCopy)
				{
					// If no hidden component was returned, the dragged component itself is copied.
					if (component == null)
					{
						component = pComponent;
					}
					IDimension preferredSize = component.getPreferredSize();
					component = copyComponentTree(component);
					component.setSize(preferredSize);
					addToClipboard(component);
				}
				else
				{
					stackPanel.setSelectedIndex(stackPanel.indexOf(clipboardPanel));
				}
			}
		}
		else
		{
			XmlNode node = componentConfigs.get(pComponent);
			if (componentConfigs.get(pComponent) != null)
			{
				UIComponent uiComponent = null;
				try
				{
					uiComponent = createComponent(node);
					IDimension preferredSize = getPreferredSize(uiComponent);
					
					if (uiComponent instanceof IContainer)
					{
						// New palette containers get at least 128x128 so there is room to drop
						// into them. Other components get at least 14 in a zero dimension, e.g.
						// 0x20 becomes 14x20.
						preferredSize.setWidth(Math.max(128, preferredSize.getWidth()));
						preferredSize.setHeight(Math.max(128, preferredSize.getHeight()));
					}
					else
					{
						if (preferredSize.getWidth() == 0 || preferredSize.getHeight() == 0)
						{
							preferredSize.setWidth(Math.max(14, preferredSize.getWidth()));
							preferredSize.setHeight(Math.max(14, preferredSize.getHeight()));
						}
					}
					uiComponent.setSize(preferredSize);
				}
				catch (Exception e)
				{
					// If creation fails, a red placeholder label is dragged instead, so the drag
					// still has a component.
					error(new Object[] { e });
					uiComponent = new UILabel(translate("Component not available!"));
					uiComponent.setBackground(UIColor.red);
					uiComponent.setSize(uiComponent.getPreferredSize());
				}
				component = uiComponent;
			}
			else
			{
				// An original is removed from the map and from its current parent, so it can be
				// taken out only once.
				component = componentOriginals.remove(pComponent);
				if (component != null)
				{
					pComponent.getParent().remove(pComponent);
				}
				else
				{
					// For a replacement, the preferred size is clamped into min..max before
					// dragging. Preferred 300x10 with min 50x20 and max 200x100 gives 200x20.
					// Unlike originals, the map entry is kept.
					component = componentReplacements.get(pComponent);
					if (component != null)
					{
						IDimension min = component.getMinimumSize();
						IDimension max = component.getMaximumSize();
						IDimension preferred = component.getPreferredSize();
						
						if (preferred.getWidth() < min.getWidth())
						{
							preferred.setWidth(min.getWidth());
						}
						if (preferred.getHeight() < min.getHeight())
						{
							preferred.setHeight(min.getHeight());
						}
						if (preferred.getWidth() > max.getWidth())
						{
							preferred.setWidth(max.getWidth());
						}
						if (preferred.getHeight() > max.getHeight())
						{
							preferred.setHeight(max.getHeight());
						}
						component.setSize(preferred);
					}
				}
			}
		}
		return component;
	}

	/**
	 * Determines if the drop target is allowed.
	 * 
	 * @param pContainer The container where the component is dropped.
	 * @return Returns <code>true</code>, if this component drop is allowed.
	 */
	@Override
	public boolean isDropComponentAllowed(IContainer pContainer)
	{
		TreePathFinder dropTarget = getTreePath(pContainer);

		if (dropTarget != null)
		{
			// The frame itself never accepts drops.
			if (pContainer instanceof IFrame)
			{
				return false;
			}
			try
			{
				// When the selection is part of the tree, drops are allowed only into containers
				// under the currently selected screen row. A ModelException refuses the drop.
				return !containsTreePath(designPanel.getSelectedComponent()) || 
					screenDataBook.getSelectedRow() == dropTarget.getParentWithDataBook(screenDataBook).getIndexOfPrimaryKey();
			}
			catch (ModelException pException)
			{
				return false;
			}
		}
		// Containers outside the tree are accepted when they are the content of a split panel, a
		// tabset or a border layout whose owner is in the tree, or when they are the clipboard.
		if (pContainer.getParent() instanceof ISplitPanel && containsTreePath(pContainer.getParent()))
		{
			return true;
		}
		if (pContainer.getParent() instanceof ITabsetPanel && containsTreePath(pContainer.getParent()))
		{
			return true;
		}
		if (pContainer.getParent() != null && pContainer.getParent().getLayout() instanceof IBorderLayout &&	(containsTreePath(pContainer.getParent()) || containsTreePath(pContainer.getParent().getParent())))
		{
			return true;
		}
		if (pContainer == clipboardPanel)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the main string contains the keyword.
	 * 
	 * @param pText The main string to be searched.
	 * @param pKeyword The keyword to be found.
	 * @return Returns <code>true</code>, if the main string contains the keyword.
	 */
	public boolean containsKeyword(String pText, String pKeyword)
	{
		return indexOfKeyword(pText, pKeyword, 0) >= 0;
	}

	/**
	 * Finds the start position of a keyword starting at index 0.
	 * 
	 * @param pCode The code.
	 * @param pKeyword The keyword.
	 * @return The index of the keyword or -1, if the keyword cannot be found.
	 */
	public int indexOfKeyword(String pCode, String pKeyword)
	{
		return indexOfKeyword(pCode, pKeyword, 0);
	}
	
	/**
	 * Shows a simple Yes/No Question.
	 * 
	 * @param pParentWindow The parent window to be used.
	 * @param pMessage The question message.
	 * @param pYesText The Yes option button text.
	 * @param pNoText The No option button text.
	 * @throws Throwable if showing the question fails.
	 */
	@Override
	public void showQuestion(Object pParentWindow, String pMessage, String pYesText, String pNoText) throws Throwable
	{
		getWizardManager().getVisionX().showQuestion(pParentWindow, pMessage, pYesText, pNoText);
	}
	
	/**
	 * Determines if the passed component, or one of its children, is used in the source of an action
	 * that is not an init method.
	 * 
	 * @param pComponent The component to be checked.
	 * @return Returns <code>true</code>, if the component is used in an action source.
	 */
	@Override
	public boolean isComponentUsedInAction(IComponent pComponent)
	{
		try
		{
			// The symbolic editor has no field of its own, so the real editor is checked instead.
			if (pComponent == replacedComponent)
			{
				pComponent = lastSelectedComponent;
			}
			String controlName = getWorkScreenInstances().getFieldName(pComponent);
			String source;

			// All rows are fetched so that the row count covers every action.
			actionBook.fetchAll();
			int count = actionBook.getRowCount();
			for (int i = 0; i < count; i++)
			{
				IDataRow row = actionBook.getDataRow(i);
				// Only rows marked "N" for INIT_METHOD are searched, so use in init methods does
				// not count.
				if ("N".equals(row.getValue("INIT_METHOD")))
				{
					source = row.getValueAsString("SOURCE");
					if (containsKeyword(source, controlName))
					{
						return true;
					}
				}
			}
			// Children are checked recursively; one use anywhere marks the whole container as
			// used.
			if (pComponent instanceof IContainer)
			{
				IContainer container = (IContainer) pComponent;
				int componentCount = container.getComponentCount();
				for (int i = 0; i < componentCount; i++)
				{
					if (isComponentUsedInAction(container.getComponent(i)))
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (Throwable t)
		{
			// Any error is logged and reported as not used.
			error(new Object[] { t });
			return false;
		}
	}
	
	/**
	 * Shows the wizard for deleting the work screen.
	 * 
	 * @param pFrame The root frame.
	 */
	@Override
	public void deleteFrame(IFrame pFrame)
	{
		try
		{
			wizardManager.showWizard(DeleteWorkScreenWizard.class);
		}
		catch (Throwable th)
		{
			error(new Object[] { th });
		}
	}


	/** the names of the single element keys. */
	private static final String[] elementKeys = new String[] { "element" };

	/**
	 * Remembers the divider positions of all split panels and resets them.
	 *
	 * @param container
	 *            the container to search recursively
	 * @param dividerDatas
	 *            the map to put the divider positions into
	 */
	private void saveAndResetDividers(IContainer container,
			HashMap<ISplitPanel, Integer> dividerDatas) {
		if (container instanceof ISplitPanel) {
			dividerDatas.put((ISplitPanel) container,
					((ISplitPanel) container).getDividerPosition());
			((ISplitPanel) container).setDividerPosition(-1);
		}

		for (int i = 0, size = container.getComponentCount(); i < size; i++) {
			IComponent component = container.getComponent(i);

			if (component instanceof IContainer) {
				saveAndResetDividers((IContainer) component, dividerDatas);
			}
		}
	}

	/**
	 * Updates the model after a component was dragged and stores an undo entry.
	 *
	 * @param component
	 *            the dragged Component
	 * @return <code>null</code> for most cases or the Component-Screenshot if the component should
	 *         be stored in the clipboard.
	 */
	@Override
	public IComponent endDraggingComponent(IComponent component) {
		UILauncher launcher = getWizardManager().getVisionX().getLauncher();

		// Only a call that switched the cursor to WAIT resets it in the finally block, so a wait
		// cursor set by an outer caller stays in place.
		boolean cursorChanged = launcher.getCursor().getType() != UICursor.WAIT_CURSOR;
		launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

		try {
			if (replacedComponent != null) {
				error("Replace component is not null!\nEnd dragging component: ", component,
						"\nReplaced Component: ", lastSelectedComponent);
			} else {
				lastSelectedComponent = null;
			}

			// A locked screen ignores the drop; the finally block still restores the cursor.
			if (screenDataBook.getValue("LOCK") != null) {
				// locked -> ignore
				return null;
			}

			SimpleJavaSource workScreenInstances = getWorkScreenInstances();

			if (component instanceof UIInternalFrame) {
				Object workscreen = workScreenInstances.getFieldValue("this");

				if (workscreen instanceof DataSourceWorkScreen) {
					// a screen with its default name gets the simple class name
					DataSourceWorkScreen current = (DataSourceWorkScreen) workscreen;

					// Only a screen still carrying its default name is renamed. For CLASSNAME
					// "a.b.OrderScreen" the new name is "OrderScreen"; with no dot, lastIndexOf
					// gives -1 and the whole class name is used.
					if (current.getDefaultName().equals(current.getName())) {
						String className = screenDataBook.getValueAsString("CLASSNAME");
						// The rename happens while the screen is detached, and addNotify attaches
						// it again under the new name.
						current.removeNotify();
						current.overrideName(className.substring(className.lastIndexOf('.') + 1));
						current.addNotify();
					}
				}

				return null;
			} else if (component instanceof IWorkScreen) {
				// This exception is caught below and handed to undoRedoManager.restore.
				throw new IllegalArgumentException(
						"Workscreen class itself cannot be changed!");
			}

			IContainer oldParent = component.getParent();
			UIPanel dataWrapper = null;
			Object oldConstraints;

			// A non-null finder means the dragged component was found in the model; this call also
			// selects it.
			TreePathFinder oldParentFinder = doSynchronizeModelSelection(
					component, false);
			boolean addedToModel = oldParentFinder != null;

			// a component removed from the model goes to the clipboard
			if (addedToModel && oldParent == null && !bindingDisabled) {
				oldParent = clipboardPanel; // internally used parent
			}

			if (oldParent == clipboardPanel) {
				// create clipboard entry with image
				IDimension currentSize = component.getSize();

				// The original is taken out of the clipboard; a screenshot wrapper takes its place
				// at index 0, so the newest entry comes first.
				clipboardPanel.remove(component);
				HashMap<ISplitPanel, Integer> dividerDatas = new HashMap<ISplitPanel, Integer>();
				IDimension dimens = getPreferredSize(component);

				if (component instanceof IContainer) {
					// Dividers go to their default position for the capture and are put back after
					// it.
					saveAndResetDividers((IContainer) component, dividerDatas);

					// Containers are sized to at least 105x70, the capture size. Other components
					// only get a minimum of 10 when a dimension is 0, so the capture is never
					// empty.
					dimens.setWidth(Math.max(105, dimens.getWidth()));
					dimens.setHeight(Math.max(70, dimens.getHeight()));
				} else if (dimens.getWidth() == 0 || dimens.getHeight() == 0) {
					dimens.setWidth(Math.max(10, dimens.getWidth()));
					dimens.setHeight(Math.max(10, dimens.getHeight()));
				}

				component.setSize(dimens);

				// Null colours are set only for the capture and are reset to null afterwards.
				// Explicit colours are left untouched.
				boolean imageBck = component.getBackground() == null;
				boolean imageFrg = component.getForeground() == null;

				if (imageBck) {
					component.setBackground(transparentColor);
				}
				if (imageFrg) {
					component.setForeground(UIColor.black);
				}

				UIBorderLayout borderLayoutClipboard = new UIBorderLayout();

				borderLayoutClipboard.setMargins(4, 4, 4, 4);

				UIPanel panelClipboard = new UIPanel(borderLayoutClipboard);

				panelClipboard.setBackground(null);
				panelClipboard.add(new UIIcon(component.capture(105, 70)), UIBorderLayout.CENTER);

				if (imageBck) {
					component.setBackground(null);
				}
				if (imageFrg) {
					component.setForeground(null);
				}

				component.setSize(currentSize);

				for (Map.Entry<ISplitPanel, Integer> externalDivider : dividerDatas.entrySet()) {
					externalDivider.getKey().setDividerPosition(externalDivider.getValue());
				}

				dataWrapper = panelClipboard;

				clipboardPanel.add(dataWrapper, 0);
				((Container) clipboardPanel.getResource()).validate();
				// The identity map links the screenshot wrapper to the real component it stands
				// for.
				componentOriginals.put(dataWrapper, component);

				if (addedToModel) {
					// Only components taken from the model have server objects to restore later.
					backupServerObjects(component);
				}
			}

			String dblayoutname = null;

			if (addedToModel) {
				// Read while the dragged component is still selected; later selection calls move
				// to other components. This is the field name of the old parent container.
				dblayoutname = componentBook.getValueAsString("PARENT_NAME");
			}

			// When the old parent, or its parent, is in the model, that node is selected first and
			// the component's data books are rebound.
			if (containsTreePath(oldParent)
					|| (oldParent != null && containsTreePath(oldParent.getParent()))) {
				if (containsTreePath(oldParent)) {
					doSynchronizeModelSelection(oldParent, true);
				} else {
					doSynchronizeModelSelection(oldParent.getParent(), true);
				}

				rebindDataBooks(component);
			}

			// Insert into new parent
			TreePathFinder currentFinder = doSynchronizeModelSelection(oldParent,
					true);

			IContainer newParent = oldParent;
			IComponent newComponent = component;
			IComponent movedComponent = null;

			// A parent that is not in the model, with a grandparent that is not either, is treated
			// as the dropped component. The original roles are restored further down.
			if (newParent != null && currentFinder == null && !containsTreePath(newParent.getParent())) {
				// the parent is not in the model: handle the parent as the dropped component
				movedComponent = newComponent;
				newComponent = newParent;
				newParent = newParent.getParent();
				currentFinder = doSynchronizeModelSelection(newParent,
						true);
			}

			if (newParent != null && newParent.getParent() instanceof ITabsetPanel) {
				ITabsetPanel tabParent = (ITabsetPanel) newParent.getParent();

				if (currentFinder == null) {
					// A new panel was added and could now be added to a tab
					currentFinder = doSynchronizeModelSelection(tabParent, true);

					if (currentFinder != null) {
						int pos = tabParent.indexOf(newParent);

						// Set new title (workscreen with tab)
						String tabName = null;

						if (addedToModel) {
							// An old container that was a tab page and is now empty hands its tab
							// title on to the new tab.
							IContainer parent = (IContainer) workScreenInstances.getFieldValue(dblayoutname);

							if (parent.getParent() instanceof ITabsetPanel
									&& parent.getComponentCount() == 0) {
								tabName = ((ITabsetPanel) parent.getParent()).getTextAt(parent.getParent().indexOf(parent));
							}
						}

						if (tabName == null) {
							if (newComponent instanceof IGroupPanel) {
								tabName = ((IGroupPanel) newComponent).getText();
							} else if (newComponent instanceof ITableControl) {
								tabName = translate("Overview "
										+ getDisplayLabelForObject(newComponent));
							} else {
								// pos is zero-based, so the first tab gets "Tab 1".
								tabName = translate("Tab " + (pos + 1));
							}
						}

						tabParent.setTextAt(pos, tabName);

						// The component is taken out so that the new panel is inserted into the
						// model alone. It is then added back with its old constraints and inserted
						// on its own later.
						oldConstraints = newParent.getLayout().getConstraints(newComponent);
						newParent.remove(newComponent);

						insertComponent(currentFinder, newParent);

						newParent.add(newComponent, oldConstraints);

						currentFinder = doSynchronizeModelSelection(newParent, true);
					}
				} else if (newParent.getComponentCount() == 1) {
					// Panel was empty and is now filled -> tab gets default name
					int pos = tabParent.indexOf(newParent);
					String tabName = tabParent.getTextAt(pos);

					// Both the plain and the translated placeholder count as an unnamed tab. Any
					// other title is written back unchanged.
					if ("- New Tab -".equals(tabName) || translate("- New Tab -").equals(tabName)) {
						tabName = null;

						if (addedToModel) {
							IContainer parent = (IContainer) workScreenInstances.getFieldValue(dblayoutname);

							if (parent.getParent() instanceof ITabsetPanel
									&& parent.getComponentCount() == 0) {
								tabName = ((ITabsetPanel) parent.getParent()).getTextAt(parent.getParent().indexOf(parent));
							}
						}

						if (tabName == null) {
							// Set new title (no tab title binding)
							if (newComponent instanceof IGroupPanel) {
								tabName = ((IGroupPanel) newComponent).getText();
							} else if (newComponent instanceof ITableControl) {
								tabName = translate("Overview "
										+ getDisplayLabelForObject(newComponent));
							} else {
								tabName = translate("Tab " + (pos + 1));
							}
						}
					}

					tabParent.setTextAt(pos, tabName);

					refreshComponent(doSynchronizeModelSelection(newParent, false).getParent(), newParent);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			} else if (currentFinder == null && newParent != null
					&& newParent.getParent() instanceof ISplitPanel) {

				// Same as the tabset case: a new panel inside a split panel is registered without
				// its child.
				currentFinder = doSynchronizeModelSelection((ISplitPanel) newParent.getParent(),
						true);

				if (currentFinder != null) {
					// Add the sub panel to the model without its active component
					oldConstraints = newParent.getLayout().getConstraints(newComponent);
					newParent.remove(newComponent);

					insertComponent(currentFinder, newParent);

					newParent.add(newComponent, oldConstraints);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			}

			// Restore the dropped component and its parent
			if (movedComponent != null) {
				newParent = (IContainer) newComponent;
				newComponent = movedComponent;

				currentFinder = doSynchronizeModelSelection(newParent, true);
			}

			// Last try: the parent's parent in the model takes the new panel.
			if (newParent != null && currentFinder == null) {
				currentFinder = doSynchronizeModelSelection(newParent.getParent(), true);

				if (currentFinder != null) {
					// Add the sub panel to the model without its active component
					oldConstraints = newParent.getLayout().getConstraints(newComponent);
					newParent.remove(newComponent);

					insertComponent(currentFinder, newParent);
					newParent.add(newComponent, oldConstraints);

					currentFinder = doSynchronizeModelSelection(newParent, true);
				}
			}

			if (currentFinder != null) {
				if (addedToModel) {
					// Component was moved within the model
					refreshComponent(currentFinder, newComponent);

					if (addedToModel) {
						IContainer oldContainer = (IContainer) workScreenInstances.getFieldValue(dblayoutname);

						applyDesignDefaults(oldContainer);

						if (oldContainer.getParent() instanceof ITabsetPanel
								&& oldContainer.getComponentCount() == 0) {
							// The only tab of a tabset is refreshed instead of removed, so the
							// tabset keeps at least one tab.
							if (oldContainer.getParent().getComponentCount() == 1) {
								// last tab got empty
								refreshComponent(
										doSynchronizeModelSelection(oldContainer, false).getParent(),
										oldContainer);
							} else {
								// select the empty tab panel first, then remove it
								doSynchronizeModelSelection(oldContainer, false);
								oldContainer.getParent().remove(oldContainer);
								unregisterObject(oldContainer);

								// Tab reference is not valid anymore
								oldParentFinder = null;
							}
						}
					}
				} else {

					// AdvancedFormLayout manages label texts itself. Elsewhere a label takes the
					// column label of the editor right after it.
					if (newComponent instanceof UILabel
							&& !(newParent.getLayout() instanceof AdvancedFormLayout)) {
						// a label takes the column label of the editor that follows it
						int i = newParent.indexOf(newComponent);
						if (i + 1 < newParent.getComponentCount()) {
							IComponent otherComp = newParent.getComponent(i + 1);
							if (otherComp instanceof FilterEditor) {
								FilterEditor searchfield = (FilterEditor) otherComp;
								try {
									((UILabel) newComponent).setText(searchfield.getDataRow().getRowDefinition().getColumnDefinition(searchfield.getColumnName()).getLabel());
								} catch (Exception e) {
									((UILabel) newComponent).setText(translate("Search"));
								}
							} else
							if (otherComp instanceof UIEditor) {
								UIEditor editor = (UIEditor) otherComp;
								try {
									((UILabel) newComponent).setText(editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel());
								} catch (Exception e) {
									// label text stays unchanged
								}
							}
						}
					}

					// New component was added to the workscreen
					insertComponent(currentFinder, newComponent);

					doUpdateDataControls();
				}
			} else if (addedToModel) {
				// Component was removed
				unregisterObject(newComponent);

				if (addedToModel) {
					IContainer oldContainer = (IContainer) workScreenInstances.getFieldValue(dblayoutname);
					applyDesignDefaults(oldContainer);

					if (oldContainer != null && oldContainer.getParent() instanceof ITabsetPanel
							&& oldContainer.getComponentCount() == 0) {

						if (oldContainer.getParent().getComponentCount() == 1) {
							// last tab got empty
							refreshComponent(
									doSynchronizeModelSelection(oldContainer, false).getParent(),
									oldContainer);
						} else if (!bindingDisabled) {
							// select the empty tab panel first, then remove it
							doSynchronizeModelSelection(oldContainer, false);
							oldContainer.getParent().remove(oldContainer);
							unregisterObject(oldContainer);

							// Tab reference is not valid anymore
							oldParentFinder = null;
						}
					}
				}

				doUpdateDataControls();
			} else {
				doUpdateDataControls();
			}

			if (oldParentFinder != null) {
				// A component marked "ignorerecreate" skips the correction of its old parent.
				if (!(newComponent instanceof UIComponent)
						|| ((UIComponent) newComponent).getObject("ignorerecreate") == null) {
					// correct the other components of the old parent
					TreePathFinder pathFinder = oldParentFinder.getParent();

					IContainer panel = (IContainer) workScreenInstances.getFieldValue(dblayoutname);

					// When the old parent is also the destination, the loop below does the
					// correction.
					if (panel != newParent) {
						pathFinder.getChild(null).selectTreePath();

						debug( "---- Old Parent: Correct constraints of other components");
						long startUp = System.currentTimeMillis();

						for (int i = 0; i < panel.getComponentCount(); i++) {
							// Only the first child gets the flag true.
							updateComponent(pathFinder, panel.getComponent(i), i == 0);
						}

						debug( "---- Correction time ",
									   System.currentTimeMillis() - startUp);
					}
				}
			}

			if (currentFinder != null) {
				currentFinder.getChild(null).selectTreePath();

				debug( "---- Destination Parent: Correct constraints of other components");
				long startUp = System.currentTimeMillis();

				for (int i = 0; i < newParent.getComponentCount(); i++) {
					IComponent child = newParent.getComponent(i);
					// The dropped component itself was already inserted or refreshed above.
					if (child != newComponent) {
						updateComponent(currentFinder, child, i == 0);
					}
				}

				debug( "---- Correction time ",
							   System.currentTimeMillis() - startUp);
			}

			// Setting the current sort again reloads the book. The listener is detached so this
			// reload does not trigger doReloadAllWorkScreens.
			componentBook.eventBeforeReload().removeListener(this);
			componentBook.setSort(componentBook.getSort());
			componentBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");

			doSynchronizeModelSelection(newComponent, false);

			// Restore stack index if clipboard content was dragged
			if (addedToModel && savedStackIndex >= 0) {
				// The stack returns to its saved index only while the clipboard is still the page
				// shown.
				if (stackPanel.getSelectedIndex() == stackPanel.indexOf(clipboardPanel)) {
					stackPanel.setSelectedIndex(savedStackIndex);
				}
			}

			// store a backup for undo
			if (!skipBackup) {
				undoRedoManager.backup(newComponent);
			}

			// The caller stores this screenshot as the clipboard entry; in every other case null
			// is returned.
			if (dataWrapper != null) {
				// add a screenshot as clipboard content
				return dataWrapper;
			}
		} catch (Throwable th) {
			// Any failure, including the rejected workscreen drag, goes to
			// undoRedoManager.restore, and the method returns null.
			undoRedoManager.restore(th);
		} finally {
			if (cursorChanged) {
				launcher.setCursor(null);
			}
		}

		return null;
	}

	/**
	 * Will be called when dragging a component is cancelled.
	 *
	 * @param oldComp
	 *            the older Component
	 * @param transparentComp
	 *            the transparent Component of the drag image
	 */
	@Override
	public void cancelDraggingComponent(IComponent oldComp, IComponent transparentComp) {
		IContainer parent = transparentComp.getParent();

		// The transparent drag image now stands for the original in the clipboard.
		if (parent == clipboardPanel) {
			// clipboard content was dragged
			componentOriginals.put(transparentComp, oldComp);
		} else if (lastSelectedComponent != null) {
			// The previous placeholder is removed. "ignorerecreate" is set on the parent only for
			// the duration of that removal.
			if (lastSelectedComponent != oldComp) {
				((UIComponent) parent).putObject("ignorerecreate", Boolean.TRUE);
				lastSelectedComponent.getParent().remove(lastSelectedComponent);
				((UIComponent) parent).putObject("ignorerecreate", null);
			}

			lastSelectedComponent = oldComp;
			// endDraggingComponent reports an error while this field is non-null.
			replacedComponent = transparentComp;

			if (parent.getLayout() != null) {
				if (parent.getLayout() instanceof AdvancedFormLayout) {
					// The placeholder gets the same form label as the component it replaces.
					String label = ((AdvancedFormLayout) parent.getLayout()).getLabelText(lastSelectedComponent);

					if (label != null) {
						((AdvancedFormLayout) parent.getLayout()).setLabelText(replacedComponent, label);
					}
				}
			}
		}

		// Restore stack index if a model component was dragged
		if (containsTreePath(oldComp) && savedStackIndex >= 0) {
			if (stackPanel.getSelectedIndex() == stackPanel.indexOf(clipboardPanel)) {
				stackPanel.setSelectedIndex(savedStackIndex);
			}
		}

		designPanel.checkToFront();
	}

	/**
	 * Registers the listeners at the application.
	 */
	@Override
	public void addNotify() {
		// getParent() must be non-null here. The name is set before super.addNotify runs.
		designPanel.setName(getParent().getName());

		super.addNotify();

		// Listeners are bound by method name, so renaming these methods breaks the binding
		// silently. removeNotify detaches the same six events.
		if (wizardManager.getApplication() instanceof ProjX) {
			((ProjX) wizardManager.getApplication()).eventBeforeCloseWorkScreen()
					.addListener(this, "doUnlockAndFinishConfiguration");
			((ProjX) wizardManager.getApplication()).eventBeforeOpenWorkScreen().addListener(this,
					"showDataTabset");
			((ProjX) wizardManager.getApplication()).eventAfterOpenWorkScreen().addListener(this,
					"doSetTitleAndCheckToFront");
			((ProjX) wizardManager.getApplication()).eventAfterCloseWorkScreen().addListener(this,
					"doCheckToFront");
			((ProjX) wizardManager.getApplication()).eventAfterConfigureMenu().addListener(this,
					"doConfigureMenu");
			((ProjX) wizardManager.getApplication()).eventBeforeSave().addListener(this,
					"finishConfiguration");
		}
	}

	/**
	 * Removes the listeners from the application.
	 */
	@Override
	public void removeNotify() {
		super.removeNotify();

		if (wizardManager.getApplication() instanceof ProjX) {
			((ProjX) wizardManager.getApplication()).eventBeforeCloseWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventBeforeOpenWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterOpenWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterCloseWorkScreen().removeListener(
					this);
			((ProjX) wizardManager.getApplication()).eventAfterConfigureMenu().removeListener(this);
			((ProjX) wizardManager.getApplication()).eventBeforeSave().removeListener(this);
		}
	}

	/**
	 * Puts the data book and its root and master data books into a list.
	 *
	 * @param data
	 *            the main data book to use
	 * @param dataBooks
	 *            the list to put the data books into
	 */
	private void collectDataBooks(IDataBook data, ArrayUtil<IDataBook> dataBooks) {
		if (data != null) {
			// Root and master books are added before the book itself, so masters precede their
			// details. A book that references itself does not recurse.
			if (data.getRootReference() != null
					&& data.getRootReference().getReferencedDataBook() != data) {
				collectDataBooks(data.getRootReference().getReferencedDataBook(), dataBooks);
			}

			if (data.getMasterReference() != null
					&& data.getMasterReference().getReferencedDataBook() != data) {
				collectDataBooks(data.getMasterReference().getReferencedDataBook(), dataBooks);
			}

			// Reference check: a book shared by several controls appears only once.
			if (!dataBooks.containsReference(data)) {
				dataBooks.add(data);
			}
		}
	}

	/**
	 * Collects all data-books from the given component and its children.
	 *
	 * @param component
	 *            component to collect the data books for
	 * @param dataBooks
	 *            the list to put the data books into
	 */
	private void collectComponentDataBooks(IComponent component, ArrayUtil<IDataBook> dataBooks) {
		if (component instanceof ITableControl) {
			collectDataBooks(((ITableControl) component).getDataBook(), dataBooks);
		} else if (component instanceof IEditorControl) {
			// Editors only count when their data row is a data book.
			if (((IEditorControl) component).getDataRow() instanceof IDataBook) {
				collectDataBooks((IDataBook) ((IEditorControl) component).getDataRow(), dataBooks);
			}
		} else if (component instanceof ITreeControl) {
			IDataBook[] books = ((ITreeControl) component).getDataBooks();

			if (books != null) {
				for (IDataBook book : books) {
					collectDataBooks(book, dataBooks);
				}
			}
		}

		// Children are visited for every container, whether or not it is a control itself.
		if (component instanceof IContainer) {
			for (int i = 0, size = ((IContainer) component).getComponentCount(); i < size; i++) {
				IComponent child = ((IContainer) component).getComponent(i);

				collectComponentDataBooks(child, dataBooks);
			}
		}
	}

	/**
	 * Backs up the server objects and their properties for all data books used by the given
	 * component.
	 *
	 * @param component
	 *            the component being dragged
	 */
	private void backupServerObjects(IComponent component) {
		ArrayUtil<IDataBook> dataBooks = new ArrayUtil<IDataBook>();

		collectComponentDataBooks(component, dataBooks);

		if (dataBooks.size() > 0) {
			IDataBook objects = wizardManager.getDataBook("serverObjects");
			IDataBook properties = wizardManager.getDataBook("serverObjectProperties");

			List<List<Object[]>> snapshots = new ArrayList<List<Object[]>>();

			for (int i = 0, size = dataBooks.size(); i < size; i++) {
				IDataBook data = dataBooks.get(i);

				try {
					// Synchronizing selects the book's server object; when no row is selected, the
					// book is skipped.
					doSynchronizeServerModel(data);

					// snapshot of the selected server object and its properties
					if (objects.getSelectedRow() >= 0) {
						List<Object[]> snapshot = new ArrayList<Object[]>();

						// Entry 0 holds the object columns and each following entry holds one
						// property. An object with 2 properties gives 3 arrays.
						snapshot.add(objects.getValues(new String[] { "NAME", "TYPE", "DESCRIPTION", "INITIALIZER" }));

						// fetchAll makes sure getRowCount covers every property row.
						properties.fetchAll();

						for (int j = 0, rowCount = properties.getRowCount(); j < rowCount; j++) {
							snapshot.add(properties.getDataRow(j).getValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2" }));
						}

						snapshots.add(snapshot);
					}
				} catch (ModelException me) {
					// data book is skipped
				}
			}

			// The weak map drops the snapshot once the component is no longer referenced. An empty
			// list is stored too.
			componentSnapshots.put(component, snapshots);
		}
	}

	/**
	 * Recreates the backed up server objects of the given component that no longer exist and
	 * reopens the connection of the work-screen.
	 *
	 * @param component
	 *            the component that was readded on canvas
	 * @throws ModelException
	 *             if the server objects could not be synchronized or saved
	 */
	private void restoreServerObjects(IComponent component) throws ModelException {
		// Removing the entry means a snapshot is restored at most once.
		List<List<Object[]>> snapshots = componentSnapshots.remove(component);

		if (snapshots != null) {
			IDataBook objects = wizardManager.getDataBook("serverObjects");
			IDataBook properties = wizardManager.getDataBook("serverObjectProperties");

			doSynchronizeServer();

			boolean foundNew = false;

			for (int i = 0; i < snapshots.size(); i++) {
				List<Object[]> snapshot = snapshots.get(i);
				Object[] snapshotValues = snapshot.get(0);

				// Only objects whose NAME is no longer found are recreated; existing ones stay as
				// they are.
				if (objects.searchNext(new Equals("NAME", snapshotValues[0])) < 0) {
					objects.insert(false);
					objects.setValues(new String[] { "NAME", "TYPE", "DESCRIPTION", "INITIALIZER" }, snapshotValues);
					objects.saveSelectedRow();

					// Index 0 held the object values, so properties start at 1.
					for (int j = 1; j < snapshot.size(); j++) {
						properties.insert(false);
						properties.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2" }, snapshot.get(j));
						properties.saveSelectedRow();
					}

					foundNew = true;
				}
			}

			// The connection is reopened only when something was recreated. A failure there is
			// logged, not thrown.
			if (foundNew) {
				RemoteWorkScreen workscreen = (RemoteWorkScreen) getWorkScreenInstances().getFieldValue("this");

				try {
					workscreen.getConnection().reopen();
				} catch (Throwable th) {
					error(th);
				}
			}
		}
	}


	/**
	 * Creates a clone of the {@link IDataBook} based on the given {@link DataSourceWorkScreen},
	 * meant for use by the Designer.
	 * 
	 * @param pWorkScreen the {@link DataSourceWorkScreen} to create a {@link IDataBook} clone for
	 * @param pBook the {@link IDataBook} to be cloned
	 * @return the clone of the {@link IDataBook}
	 */
	private IDataBook cloneBookForScreen(DataSourceWorkScreen pWorkScreen, IDataBook pBook) throws ModelException
	{
		// The clone is configured below and opened here. Its row definition is replaced before
		// open, so the source book's row definition is only read.
		IDataBook book = (IDataBook)BeanType.getBeanType(pBook.getClass()).clone(pBook);

		IRowDefinition rowDefinition = book.getRowDefinition(),
			           newRowDefinition;

		// A RemoteDataBook clone starts with an empty RowDefinition. Other books get a new
		// definition built from the source's column names.
		if (pBook instanceof RemoteDataBook)
		{
			newRowDefinition = new RowDefinition();
		}
		else
		{
			newRowDefinition = rowDefinition.createRowDefinition(rowDefinition.getColumnNames());
		}

		// Data source and row definition must both be set before open().
		book.setDataSource(pWorkScreen.getDataSource());
		book.setRowDefinition(newRowDefinition);
		book.open();

		// If the source book never had its writeback isolation level set explicitly, the clone's
		// level is cleared to null.
		if (pBook instanceof MemDataBook && !((MemDataBook)pBook).isWritebackIsolationLevelSet())
		{
			((MemDataBook)book).setWritebackIsolationLevel(null);
		}

		for (Class<?> column : rowDefinition.getColumnViewClasses())
		{
			newRowDefinition.setColumnView(column, rowDefinition.getColumnView(column));
		}

		// Labels, read-only flags, widths and explicit editors/renderers are copied per column. A
		// column that fails, for example one missing from the new definition, is skipped silently
		// and does not abort the clone.
		for (String column : rowDefinition.getColumnNames())
		{
			try
			{
				ColumnDefinition cd = rowDefinition.getColumnDefinition(column);
	
				ColumnDefinition cdDefine = newRowDefinition.getColumnDefinition(column);
	
				cdDefine.setLabel(cd.getLabel());
				cdDefine.setReadOnly(cd.isReadOnly());
				cdDefine.setWidth(cd.getWidth());
	
				IDataType type = cd.getDataType();
	
				IDataType typeDefine = cdDefine.getDataType();
	
				// The editor is copied only when the type has one and no default editor. The same
				// rule applies to the renderer below.
				if (type.getCellEditor() != null && type.getDefaultCellEditor() == null)
				{
					typeDefine.setCellEditor(type.getCellEditor());
				}
	
				if (type.getCellRenderer() != null && type.getDefaultCellRenderer() == null)
				{
					typeDefine.setCellRenderer(type.getCellRenderer());
				}
			}
			catch (Exception ex)
			{
				//ignore errors of single columns
			}
		}

		return book;
	}

	/**
	 * Copies the {@link IComponent} state to the target one by just copying the {@link BeanType}
	 * properties.
	 * 
	 * @param pBeanType the {@link BeanType} whose state to copy to the target {@link IComponent}
	 * @param pSource the {@link IComponent} whose state is copied by this method
	 * @param pTarget the target {@link IComponent} to whom the state is applied by this method
	 */
	private void copyComponentState(BeanType pBeanType, IComponent pSource, IComponent pTarget)
	{
		String[] names = pBeanType.getPropertyNames();
		int count = pBeanType.getPropertyCount();

		for (int idx = 0; idx < count; idx++)
		{
			Object obj;

			obj = pBeanType.get(pSource, idx);

			// IPopupMenu values are always copied. Other component- or layout-valued properties
			// are skipped because copyComponentTree rebuilds children and layouts itself.
			// focusable, size, location and bounds are never copied.
			if (obj instanceof IPopupMenu
				|| !(obj instanceof IComponent) && !(obj instanceof ILayout)
				&& !"focusable".equals(names[idx]) && !"size".equals(names[idx])
				&& !"location".equals(names[idx]) && !"bounds".equals(names[idx]))
			{
				try
				{
					// Properties that reject the value are ignored one by one, so the remaining
					// properties are still copied.
					pBeanType.put(pTarget, idx, obj);
				}
				catch (Throwable ex)
				{
					//ignore properties that can't be set
				}
			}
		}

		if (pSource instanceof UIComponent && pTarget instanceof UIComponent)
		{
			((UIComponent)pTarget).putObject("ignoreBackground", ((UIComponent)pSource).getObject("ignoreBackground"));
			((UIComponent)pTarget).putObject("ignoreMinimumSize", ((UIComponent)pSource).getObject("ignoreMinimumSize"));
		}

		// clear properties that were not explicitly set on the source
		if (!pSource.isBackgroundSet())
		{
			pTarget.setBackground(null);
		}

		if (!pSource.isForegroundSet())
		{
			pTarget.setForeground(null);
		}

		if (!pSource.isFontSet())
		{
			pTarget.setFont(null);
		}

		if (!pSource.isCursorSet())
		{
			pTarget.setCursor(null);
		}

		if (!pSource.isMinimumSizeSet())
		{
			pTarget.setMinimumSize(null);
		}

		if (!pSource.isPreferredSizeSet())
		{
			pTarget.setPreferredSize(null);
		}

		if (!pSource.isMaximumSizeSet())
		{
			pTarget.setMaximumSize(null);
		}

		// don't keep the default name
		if (!(pSource instanceof UIComponent)
			|| pSource.getName() != null && pSource.getName().equals(((UIComponent)pSource).getDefaultName()))
		{
			pTarget.setName(null);
		}

		// drop a column view that equals the data book's table column view
		if (pTarget instanceof ITable && ((ITable)pTarget).getDataBook() != null &&
			(((ITable)pTarget).getColumnView() == ((ITable)pTarget).getDataBook().getRowDefinition().getColumnView(ITableControl.class)))
		{
			((ITable)pTarget).setColumnView(null);
		}

		// Design-time listeners are not bean properties, so they are re-attached to the target one
		// by one.
		for (DesigntimeListenerInfo listener : DesigntimeListenerInfo.getDesigntimeListenerInfo(pSource))
		{
			DesigntimeListenerInfo.attachEvent(pTarget, listener.getEvent(), listener.getAction(), listener.getDescription(),
											   listener.getParameters(), listener.getSource(), listener.getException(), listener.getImports());
		}
	}

	/**
	 * Puts a component into the clipboard as its newest entry and shows the clipboard page.
	 * 
	 * @param pComponent the component, e.g. a copy of a designed component
	 */
	private void addToClipboard(IComponent pComponent)
	{
		clipboardPanel.add(pComponent, 0);
		stackPanel.setSelectedIndex(stackPanel.indexOf(clipboardPanel));
	}

	/**
	 * Creates a deep copy of a single {@link IComponent}, through {@link IContainer}s.
	 * 
	 * @param pComponent the {@link IComponent} to replicate
	 * @return a deep copy of the given {@link IComponent}
	 */
	private IComponent copyComponentTree(IComponent pComponent)
	{
		BeanType beanType = BeanType.getBeanType(pComponent.getClass());
		// The component is instantiated fresh rather than cloned. Its state comes from
		// copyComponentState only after the layout and children exist.
		IComponent nComponent = (IComponent)beanType.newInstance();

		if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent,
					   nContainer = (IContainer)nComponent;

			ILayout oLayout = container.getLayout(),
					nLayout;

			FreeFormLayoutAssistant src = null, dst = null;

			if (oLayout == null)
			{
				nLayout = null;
			}
			else
			{
				BeanType layoutBeanType = BeanType.getBeanType(oLayout.getClass());
				nLayout = (ILayout)layoutBeanType.clone(oLayout);

				// Form constraints belong to their own layout, so they cannot be reused. Two
				// assistants convert each child's constraints from the old form layout into the
				// new one.
				if (nLayout instanceof UIFormLayout && oLayout instanceof UIFormLayout)
				{
					src = new FreeFormLayoutAssistant();
					dst = new FreeFormLayoutAssistant();

					src.initialize(container);
					dst.initialize(nLayout);
				}
			}

			// The layout must be set before children are added so their constraints apply to it.
			nContainer.setLayout(nLayout);

			for (int i=0, max=container.getComponentCount(); i < max; ++i)
			{
				IComponent nChild = container.getComponent(i);
				IComponent copy = copyComponentTree(nChild);
				Object constraints = null;

				// For tabset panels the constraint is the tab text at the same index.
				if (container instanceof ITabsetPanel)
				{
					constraints = ((ITabsetPanel)container).getTextAt(i);
				}
				else
				if (oLayout instanceof IBorderLayout)
				{
					constraints = oLayout.getConstraints(nChild);
				}
				else
				if (oLayout instanceof IFormLayout)
				{
					// src and dst are non-null only when both layouts are UIFormLayout.
					constraints = dst.getConstraints(src.getConvertedConstraints(nChild));
				}
				else
				if (oLayout instanceof IGridLayout)
				{
					// Grid constraints are rebuilt through the new layout from the old position,
					// span and insets.
					IGridConstraints gridC = (IGridConstraints)oLayout.getConstraints(nChild);

					constraints = ((IGridLayout)nLayout).getConstraints(gridC.getGridX(),
																		gridC.getGridY(),
																		gridC.getGridWidth(),
																		gridC.getGridHeight(),
																		gridC.getInsets());
				}
				// Layouts not handled above get null constraints.
				nContainer.add(copy, constraints);

				// The icon is set after add() because the tab at index i exists only then.
				if (nContainer instanceof ITabsetPanel && container instanceof ITabsetPanel)
				{
					((ITabsetPanel)nContainer).setIconAt(i, ((ITabsetPanel)container).getIconAt(i));
				}
			}
		}

		// Copy generic component state
		copyComponentState(beanType, pComponent, nComponent);

		return nComponent;
	}

	/**
	 * Saves changes applied to the given {@link IComponent}.
	 * 
	 * @param pComponent the {@link IComponent} to save
	 */
	public void saveComponentChanges(IComponent pComponent)
	{
		// bindingDisabled is true only while endDraggingComponent runs, and is reset even when it
		// throws.
		bindingDisabled = true;

		try
		{
			endDraggingComponent(pComponent);
		}
		finally
		{
			bindingDisabled = false;
		}
	}

	/**
	 * Saves changes applied to the given {@link IComponent} without backing up.
	 * 
	 * @param pComponent the {@link IComponent} to save
	 */
	public void saveComponentChangesWithoutBackup(IComponent pComponent)
	{
		// skipBackup is true only for this nested save and is reset in finally.
		skipBackup = true;

		try
		{
			saveComponentChanges(pComponent);
		}
		finally
		{
			skipBackup = false;
		}
	}

	/**
	 * Gets the default {@link SimpleJavaSource} for this designer.
	 * 
	 * @return the default {@link SimpleJavaSource} for this designer
	 */
	public SimpleJavaSource getDefaultSimpleJavaSource()
	{
		if (wizardManager != null)
		{
			// The class loader is refreshed on every call so it matches the current wizard
			// manager.
			javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
		}

		return javaSource;
	}

	/**
	 * Returns the {@link UndoRedoManager}.
	 * 
	 * @return the {@link UndoRedoManager}
	 */
	public UndoRedoManager getUndoRedoManager()
	{
		return undoRedoManager;
	}

	/**
	 * Gets the {@link WizardManager}.
	 * 
	 * @return the {@link WizardManager}
	 */
	public WizardManager getWizardManager()
	{
		return wizardManager;
	}

	/**
	 * Sets the {@link WizardManager} to manage the designer.
	 * 
	 * @param pWizardManager the {@link WizardManager} to manage the designer
	 */
	public void setWizardManager(WizardManager pWizardManager)
	{
		int idx = -1;

		if (wizardManager != null)
		{
			if (wizardManager == pWizardManager)
			{
				// The palette selection is kept only when the same manager is set again. Otherwise
				// idx stays -1.
				idx = stackPanel.getSelectedIndex();
			}

			try
			{
				// The books of the old manager are reloaded before their references are dropped.
				// Reload failures are ignored so the switch always completes.
				screenDataBook.reload();
				componentBook.reload();
				propertyBook.reload();

				eventBook.reload();
				actionBook.reload();

				importBook.reload();
			}
			catch (Exception ex)
			{
				// Ignore reload errors
			}

			applicationsBook = null;
			screenDataBook   = null;
			componentBook    = null;
			propertyBook     = null;
			eventBook        = null;
			listenerBook     = null;
			actionBook       = null;
			importBook       = null;

			freeFormAssistant.uninitialize();

			// Every palette group except the last stack entry is removed. New groups are inserted
			// in front of that last entry.
			while(stackPanel.getComponentCount() > 1)
			{
				stackPanel.remove(0);
			}

			//Hide all builtin components
			contentPanel.setVisible(false);
			dotIcon.setVisible(false);
			collapseIcon.setVisible(false);

			eplugButton.setVisible(false);
		}

		wizardManager = pWizardManager;

		xmlNodeCache.clear();

		undoRedoManager.setWizardManager(wizardManager);

		// These flags are reset so a null manager leaves every licensed feature off.
		developmentEnabled = false;
		confirmDelete = false;
		autoLayout = false;
		gridSnap = false;

		if (wizardManager != null)
		{
			tabsetPanel.setTextAt(tabsetPanel.indexOf(newTablePanel), wizardManager.getVisionX().getLauncher().getTranslation().translate("NEW table"));

			LicenseInfo lic = wizardManager.getVisionX().getLicenseInformation();

			designPanel.setFeatures(lic.getFeatures());

			developmentEnabled = lic.hasFeature(ProductFeature.OracleForms);
			autoLayout = lic.hasFeature(ProductFeature.Html5);
			gridSnap = lic.hasFeature(ProductFeature.Mobile);
			confirmDelete = lic.hasFeature(ProductFeature.Development);
			// eplugEnabled needs the Development feature, which also sets confirmDelete, plus
			// EPlug.
			eplugEnabled = confirmDelete && lic.hasFeature(ProductFeature.EPlug);

			applicationsBook = wizardManager.getDataBook("applications");
			screenDataBook   = wizardManager.getDataBook("workScreens");
			componentBook    = wizardManager.getDataBook("workScreenMembers");
			propertyBook     = wizardManager.getDataBook("workScreenMemberProperties");

			eventBook        = wizardManager.getDataBook("workScreenMemberEvents");
			listenerBook     = eventBook;
			actionBook       = wizardManager.getDataBook("workScreenActions");

			importBook       = wizardManager.getDataBook("workScreenImports");

			loadTranslations();

			designerXml = loadXml("/com/obnodor/visionx/designer/designer.xml");
			loadArchiveClassList();

			List<XmlNode> imports = designerXml.getNodes("/designer/import"),
						  groups  = designerXml.getNodes("/designer/elementgroup");

			// A missing import or elementgroup node list is treated as empty.
			for (int i=0; imports != null && i < imports.size(); i++)
			{
				javaSource.addImport(imports.get(i).getValue());
			}

			componentConfigs.clear();
			ignoredValues.clear();

			for (int i=0; groups != null && i < groups.size(); ++i)
			{
				XmlNode group = groups.get(i);
				String groupname = group.getNodeValue("text");
				String groupimage = group.getNodeValue("image");

				UIPanel panel = new UIPanel();

				panel.setLayout(flowLayout);
				panel.setBackground(null);
				panel.setPreferredSize(200, 150);

				List<XmlNode> cfgNodes = group.getNodes("element");
				XmlNode cfgNode;

				for (int j=0; cfgNodes != null && j < cfgNodes.size(); ++j)
				{
					cfgNode = cfgNodes.get(j);

					final String labeltext = cfgNode.getNodeValue("text"),
							     imagename = cfgNode.getNodeValue("image");

					try
					{
						UIComponent item = createComponent(cfgNode);

						// The license checks throw so that the catch below skips the element. It
						// is then missing from the palette, and the reason is only logged through
						// debug().
						if (!developmentEnabled && !autoLayout && item instanceof ComponentTable)
						{
							throw new IllegalArgumentException("ComponentTable is only available with forms or html5 license!");
						}

						if (!developmentEnabled && (item instanceof SelectionButton))
						{
							throw new IllegalArgumentException("SelectionButton is only available with forms license!");
						}

						if (!gridSnap && item.getClass().getName().startsWith("com.obnodor.apps.components.mobile"))
						{
							throw new IllegalArgumentException("Mobile component " + item.getClass().getName() + " is only available with mobile license!");
						}

						final UIBorderLayout layout = new UIBorderLayout();
						layout.setMargins(3, 10, 3, 5);
						layout.setHorizontalGap(8);
						final UIPanel palettePanel = new UIPanel(layout);
						palettePanel.setBackground(null);
						palettePanel.add(new UIIcon(imagename), "West");
						palettePanel.add(new UILabel(labeltext), "Center");
						panel.add(palettePanel);

						// The identity map ties each palette entry to its XML element config.
						componentConfigs.put(palettePanel, cfgNode);
					}
					catch (Exception e)
					{
						debug(e);
					}
				}

				// Groups with no usable element are not added to the stack.
				if (panel.getComponentCount() > 0)
				{
					// Inserting at count-1 keeps the last stack entry at the end. After insertion
					// the new group sits at count-2, which is where its icon goes.
					stackPanel.add(panel, groupname, stackPanel.getComponentCount()-1);

					stackPanel.setIconAt(stackPanel.getComponentCount()-2, UIImage.getImage(groupimage));
				}
			}

			contentPanel.setVisible(confirmDelete || developmentEnabled);
			dotIcon.setVisible(confirmDelete || developmentEnabled);
			collapseIcon.setVisible(confirmDelete || developmentEnabled);

			eplugButton.setVisible(eplugEnabled);

			// Index 0 is not restored because setTemporaryDesignMode selects it anyway.
			if (idx > 0)
			{
				stackPanel.setSelectedIndex(idx);
			}
		}
	}


	/**
	 * Returns if the designer is in design mode.
	 * 
	 * @return {@code true} if the designer is in design mode, {@code false} else
	 */
	public boolean isDesignMode()
	{
		return designMode;
	}

	/**
	 * Sets the designmode of this designer.
	 *
	 * @param isDesignMode the designmode state
	 */
	public void setDesignMode(boolean isDesignMode)
	{
		// Any pending configuration is finished before the mode flag changes.
		finishConfiguration();

		designMode = isDesignMode;
		if (designMode)
		{
			ProjXUtil.IMAGE_VIEWER.setDefaultImageName("/com/obnodor/visionx/designer/images/noimage.png");
			Validator.setDefaultUncheckedImage(UIImage.getImage("/com/obnodor/visionx/designer/images/unbound.png"));
		}
		else
		{
			// If we are currently open with a WorkScreen -> revert to the default one (null)
			if (activeWorkScreen != null)
			{
				activeWorkScreen = null;
				try
				{
					fireWorkScreenChanged((String)null, (IWorkScreen)null);
				}
				catch (Throwable ex)
				{
					error(ex);
				}
			}

			ProjXUtil.IMAGE_VIEWER.setDefaultImageName(null);
			Validator.setDefaultUncheckedImage(null);

			replacedComponent = null;
			lastSelectedComponent = null;
			designPanel.setSelectedComponent(null);
		}

		setTemporaryDesignMode(isDesignMode);

		designPanel.setDesignMode(isDesignMode);

		// This sets the JVM-wide design-time flag of java.beans.Beans, not just this panel's.
		Beans.setDesignTime(isDesignMode);

		// wizardManager must be set before the design mode changes.
		EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
		if (app == null)
		{
			setFoldAreaShown(false);
		}
		else
		{
			if (app.getApplication() instanceof ProjX)
			{
				ProjX pApplication = (ProjX)app.getApplication();

				Menu menu = pApplication.getMenu();

				menu.setItemVisible("Edit/Undo", isDesignMode);
				menu.setItemVisible("Edit/Redo", isDesignMode);

				// Undo and Redo always start disabled, whatever the mode.
				menu.setItemEnabled("Edit/Undo", false);
				menu.setItemEnabled("Edit/Redo", false);

				IComponent[] mis = menu.get("Edit/Redo");
				if (mis != null && mis.length > 0)
				{
					((IActionComponent)mis[0]).setAccelerator(Key.getKey('Y', UIKeyEvent.CTRL_MASK));
				}
				mis = menu.get("Edit/Undo");
				if (mis != null && mis.length > 0)
				{
					((IActionComponent)mis[0]).setAccelerator(Key.getKey('Z', UIKeyEvent.CTRL_MASK));
				}

				if (isDesignMode)
				{
					// The undo/redo listeners are attached only while in design mode.
					// removeListener(this) detaches every listener of this designer from the
					// event.
					pApplication.eventBeforeUndo().addListener(this, "doUndo");
					pApplication.eventBeforeRedo().addListener(this, "doRedo");
				}
				else
				{
					pApplication.eventBeforeUndo().removeListener(this);
					pApplication.eventBeforeRedo().removeListener(this);
				}
			}

			if (isDesignMode)
			{
				hierarchyPanel.removeAll();

				componentCopies.clear();
				componentCustomizer = null;

				addNothingSelectedLabel();
				remapTreePaths();

				ProjX pApplication = (ProjX)app.getApplication();

				//Hide foldPanel if the current application has no internal frames
				if (pApplication.getDesktopPane().getComponentCount() == 0 || !(pApplication.getDesktopPane().getComponent(0) instanceof IInternalFrame))
				{
					setFoldAreaShown(false);
				}
			}
		}
	}

	/**
	 * Does an Undo.
	 * 
	 * @throws Throwable if the Undo fails for some reason
	 */
	public void doUndo() throws Throwable
	{
		//Only if no wizard frame is open
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			// Pending configuration is cancelled first so it does not interfere with the restored
			// state.
			cancelConfiguration();

			undoRedoManager.doUndo();
		}
	}


	/**
	 * Does a Redo.
	 * 
	 * @throws Throwable if the Redo fails for some reason
	 */
	public void doRedo() throws Throwable
	{
		//Only if no wizard frame is open
		if (wizardManager.getCurrentWizardFrame() == null)
		{
			cancelConfiguration();

			undoRedoManager.doRedo();
		}
	}

	/**
	 * Sets the temporary designmode of this designer.
	 * <p>
	 * Moves the designable between the design panel and the hidden panel and registers
	 * or removes the reload listeners.
	 *
	 * @param isDesignMode the designmode state
	 */
	public void setTemporaryDesignMode(boolean isDesignMode)
	{
		if (isDesignMode)
		{
			// Entering design mode always selects the first palette group.
			stackPanel.setSelectedIndex(0);

			if (rootContainer != null)
			{
				// The designable is parked in the hidden panel while the design-mode panel takes
				// the center.
				designPanel.remove(rootContainer);
				hiddenDesignablePanel.add(rootContainer, "Center");
			}

			designPanel.add(designModePanel, "Center");

			updateDataControls(null);

			// The data books must be set, which means a wizard manager is present, before entering
			// design mode.
			screenDataBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			componentBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			propertyBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
			importBook.eventBeforeReload().addListener(this, "doReloadAllWorkScreens");
		}
		else
		{
			screenDataBook.eventBeforeReload().removeListener(this);
			componentBook.eventBeforeReload().removeListener(this);
			propertyBook.eventBeforeReload().removeListener(this);
			importBook.eventBeforeReload().removeListener(this);

			designPanel.remove(designModePanel);

			if (rootContainer != null)
			{
				hiddenDesignablePanel.remove(rootContainer);
				designPanel.add(rootContainer, "Center");
			}
		}

		designPanel.getResource().setDesignMode(isDesignMode);
	}

	/**
	 * Adds a root-container to the designer: This is the reference WorkScreen (or standard GUI) which
	 * should be edited.
	 * 
	 * @param table the root-container to add to the designer
	 */
	public void addDesignable(IContainer table)
	{
		if (rootContainer != null)
		{
			// The previous root is detached from whichever panel currently holds it.
			rootContainer.getParent().remove(rootContainer);
		}

		rootContainer = table;

		if (isDesignMode())
		{
			foldPanel.setFirstComponent(rootContainer);
		}
		else
		{
			designPanel.add(rootContainer, "Center");
		}
	}

	/**
	 * Removes the given root-container from the designer.
	 * 
	 * @param pDesignable the root-container to remove from the designer
	 */
	public void removeDesignable(IContainer pDesignable)
	{
		// Only the design panel is searched. rootContainer is cleared regardless.
		designPanel.remove(pDesignable);

		rootContainer = null;
	}

	/**
	 * Creates a {@link RemoteWorkScreen} in the context of an application
	 * and a screenClassName that identifies the remote Class of the Screen.
	 *
	 * @param pApplication the application
	 * @param pScreenClassName the remote ClassName
	 * @param pConnection the connection to be used to load metadata
	 * @param pMetaData optional metadata for proper initialization
	 * @return the createdInstance of the {@link IWorkScreen}
	 * @throws Throwable if opening the work screen fails
	 */
	@Override
	public RemoteWorkScreen loadWorkScreen(IApplication pApplication, String pScreenClassName,
					  					   AbstractConnection pConnection, Map<String, Object> pMetaData) throws Throwable
	{
		int idx;

		// The screen row is found by CLASSNAME. An unknown class fails with
		// ClassNotFoundException.
		idx = screenDataBook.searchNext(new Equals("CLASSNAME", pScreenClassName));
		if (idx < 0)
		{
			throw new ClassNotFoundException("WorkScreen " + pScreenClassName + " not found in Application " + applicationsBook.getValue("NAME") + "!");
		}

		// Set selected row in designer
		screenDataBook.setSelectedRow(idx);

		// The metadata cache is disabled for this connection.
		EmbeddedApplication.setMetaDataCacheOptionEnabled(pConnection, false);

		// A null lock means the screen was locked. The undo history is reset and an initial backup
		// taken only then. If that fails, the lock turns into a message string.
		Object lock = undoRedoManager.lockWorkScreen();
		if (lock == null)
		{
			// Reset the undo history only if the screen could be locked
			try
			{
				undoRedoManager.resetUndoRedo(pScreenClassName);

				undoRedoManager.backup(null);
			}
			catch (Throwable ex)
			{
				debug(ex);

				lock = "the screen contains errors";
			}
		}

		// Set connection and lock to be current while opening edited WorkScreen
		screenDataBook.setValue("CONNECTION", pConnection);
		// The connection and lock are stored in the selected row for the work screen being opened.
		screenDataBook.setValue("LOCK", lock);

		// Save the row without writing it back
		((RemoteDataBook)screenDataBook).setWritebackEnabled(false);
		// With writeback disabled, saveSelectedRow keeps CONNECTION and LOCK in the row without
		// writing them to the server.
		screenDataBook.saveSelectedRow();
		((RemoteDataBook)screenDataBook).setWritebackEnabled(true);

		// Create remoteWorkScreen and return it
		RemoteWorkScreen ws = createWorkScreenInstance();

		// This marks that the next opened screen should be centered.
		centerOnOpen = true;

		return ws;
	}

	/**
	 * Gets the classloader of this designer.
	 * 
	 * @param pApplication the application to edit
	 * @return the application's classloader
	 */
	@Override
	public ClassLoader getWorkScreenClassLoader(IApplication pApplication)
	{
		return wizardManager.getApplicationClassLoader();
	}

	
	private IDataBook listenerBook = null;
    
    private List<String> loadArchiveClassList()
    {
        if (archiveClassList == null)
        {
            try
	        {
	            archiveClassList = (List<String>)((AbstractConnection)wizardManager.getVisionX().getConnection()).
	                call("resourceAccess", "getArchiveClassList", new Object[] {(String)applicationsBook.getValue("ID")});
	        }
	        catch (Throwable th)
	        {
	            error(new Object[] {th});
	            // On failure an empty list is cached, so later calls do not retry the remote call.
	            archiveClassList = new ArrayList<String>();
	        }
        }

        // Runs on every call, also when the list is cached, so javaSource always gets the shared
        // list.
        javaSource.setArchiveClassList(archiveClassList);

	    return archiveClassList;
    }
	
	/**
	 * Creates the work screen instance with all its components.
	 */
    public RemoteWorkScreen createWorkScreenInstance() throws Exception
	{
	    Object fieldInstance = null;

	    SimpleJavaSource screenInstances = new SimpleJavaSource();
	    
	    //set initial screen instances
        screenDataBook.setValue("INSTANCES", screenInstances);

        //save instances in remote data book without writeback
        ((RemoteDataBook)screenDataBook).setWritebackEnabled(false);
        
        // Stores the fresh instances object in the screen row without sending it to the server;
        // writeback is switched on again right after.
        screenDataBook.saveSelectedRow();
        
        ((RemoteDataBook)screenDataBook).setWritebackEnabled(true);
            
        //set the wizard class loader in screen instances 
        screenInstances.setClassLoader(wizardManager.getApplicationClassLoader());
        
        //set the wizard class loader in java source
        javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
        
        //set default classes with constants
        screenInstances.addClassWithConstants(ProjX.class);
        screenInstances.addClassWithConstants(ProjXUtil.class);
        screenInstances.addClassWithConstants(UIColor.class);
        screenInstances.addClassWithConstants(FilterEditor.class);
        
        //set archives in java source
        screenInstances.setArchiveClassList(loadArchiveClassList());
        
        // Each class definition lists properties whose setter failures are logged as info instead
        // of errors; a class that cannot be loaded is skipped after a debug log.
        List<XmlNode> xmlNodeList = designerXml.getNodes("/designer/ignoreproperties/classdefinition");
        
        if (xmlNodeList != null)
        {
            for (XmlNode classdefinition : xmlNodeList)
            {
                try
                {
                    // Loaded through the screen's class loader so that classes of the edited
                    // application resolve.
                    Class<?> clazz = Class.forName(classdefinition.getNodeValue("class"), true, screenInstances.getClassLoader());
                    List<String> propertyNames = new ArrayList<String>();
                    
                    for (XmlNode property : classdefinition.getNodes("property"))
                    {
                        propertyNames.add(property.getValue());
                    }
                    
                    screenInstances.setIgnorePropertyDefinition(clazz, propertyNames);
                }
                catch (Exception e)
                {
                    debug(new Object[] {e});
                }
            }
        }
        
        //add all imports to java source
        refreshImportsInInstances();

		// The order below matters: instances first, then phase 2 (non-UI objects such as data
		// books), then open data sources and books, then phase 1 (non-UI objects still missing and
		// row definitions), then phase 0 (UI components), so each phase can use objects from the
		// previous ones.
		TreePathFinder screenTreePath = new TreePathFinder(applicationsBook).getChild(screenDataBook);

		//get all fields for current screen
		IDataPage screenComponents = componentBook.getDataPageWithRootRow(screenDataBook);

		//instantiate all fields
		createInstances(screenComponents, screenInstances, screenTreePath);
                                        
		//set up components, phase 2
        configureComponents(screenComponents, screenInstances, screenTreePath, 2);

		//open all data sources and books
        openDataSourcesAndBooks(screenComponents, screenInstances);
                                        
		//set up components, phase 1
        configureComponents(screenComponents, screenInstances, screenTreePath, 1);

        //set up components, phase 0
        configureComponents(screenComponents, screenInstances, screenTreePath, 0);

        //the work screen instance
        RemoteWorkScreen workScreen = ((RemoteWorkScreen)screenInstances.getFieldValue("this"));

        // The "this" row could not be turned into a screen instance, so there is nothing to show.
        if (workScreen == null)
        {
            throw new IllegalStateException("No source available!");
        }
        
        // Selects the screen's rows, so that getDataPage(componentBook) below returns the screen's
        // children.
        getTreePath(workScreen).selectTreePath();
                                        
		//add all child components to work screen
		addChildComponents(workScreen, componentBook.getDataPage(componentBook), screenInstances);
		
		//add all child components to menu
		for (String fieldName : screenInstances.getFieldNames())
		{
			fieldInstance = screenInstances.getFieldValue(fieldName);

			// Popup menus are not added to the screen as children, so their items are added here;
			// a menu without a stored tree path is skipped.
			if (fieldInstance instanceof IPopupMenu)
			{
				TreePathFinder treePathFinder = getTreePath(fieldInstance);
				
				if (treePathFinder != null)
				{
        		    treePathFinder.selectTreePath();
        		    addChildComponents((IPopupMenu)fieldInstance, componentBook.getDataPage(componentBook), screenInstances);
				}
			}
		}

		debug(new Object[] {"create new ", workScreen.hashCode(), "  ", hashCode(), "  ", treePaths.size()});

		return workScreen;
	}

    /**
     * Rebuilds the imports from scratch, so a removed import row no longer stays in the instances;
     * class, super class and interface names are refreshed at the same time.
     */
    public void refreshImportsInInstances() throws ModelException
    {
        SimpleJavaSource instances = getWorkScreenInstances();

        //Empty imports from instances. 
        instances.removeAllImports();

        instances.setInterfaceNames(screenDataBook.getValueAsString("INTERFACES"));
        instances.setSuperClassName(screenDataBook.getValueAsString("SUPERCLASS"));
        instances.setClassName(screenDataBook.getValueAsString("CLASSNAME"));

        //now set the imports in instances again.
        importBook.fetchAll();

        int rows = importBook.getRowCount();

        for (int i = 0; i < rows; i++)
        {
            IDataRow row = importBook.getDataRow(i);

            instances.addImport(row.getValueAsString("IMPORT"));
            debug(new Object[] {"import: ", row.getValueAsString("IMPORT")});
        }
    }
    
    /**
     * Creates all instances.
     */
    private void createInstances(IDataPage componentPage, SimpleJavaSource screenInstances, TreePathFinder parentTreePath) throws Exception
    {
        IChangeableDataRow row = null;
        TreePathFinder treePathFinder;
        String fieldName;
        String method;
        String constructor;
        String initializer;

        Object fieldInstance = null;
        
        componentPage.fetchAll();
        
        //fetch all component for current UI
        int rowCount = componentPage.getRowCount();
        
        //iterate all components
        for (int i = 0; i < rowCount; i++) 
        {
            row = componentPage.getDataRow(i);

            treePathFinder = parentTreePath.getChild(row);

            //read instruction fields
            fieldName = row.getValueAsString("NAME");

            method = row.getValueAsString("METHOD");

            constructor = row.getValueAsString("CONSTRUCTOR");

            initializer = row.getValueAsString("INITIALIZER");

            try 
            {
                // The screen is built from its super class, trying the constructor with a
                // parameter map, then the one without it, then DataSourceWorkScreen as the last
                // resort.
                if ("this".equals(fieldName))
                {
                	SubConnection connection = ((SubConnection)screenDataBook.getValue("CONNECTION"));
                	String superClassName = screenDataBook.getValueAsString("SUPERCLASS");
                	
                	//get instance of super class
                	try
                	{
                	    Class<?> key = Class.forName(superClassName, true, screenInstances.getClassLoader());
                	    try
                	    {
                	        fieldInstance = 
                	            key.getConstructor(IWorkScreenApplication.class, AbstractConnection.class, Map.class).
                	                newInstance(wizardManager.getApplication(), connection, null);
                	    }
                	    catch (Exception e)
                	    {
                	        //fall back to the constructor without parameter map
                	        fieldInstance = 
                                key.getConstructor(IWorkScreenApplication.class, AbstractConnection.class).
                                    newInstance(wizardManager.getApplication(), connection);
                	    }
                	}
                	catch (Exception e)
                	{
                		error(new Object[] {"New instance for super class " + superClassName + 
                		                        " failed, " + DataSourceWorkScreen.class.getName() + " will be used instead!", e});
                		fieldInstance = new DataSourceWorkScreen(wizardManager.getApplication(), connection);
                	}

                	if (fieldInstance instanceof DataSourceWorkScreen)
                	{
                		// Uses the simple name, e.g. "com.app.OrderScreen" gives "OrderScreen"; a
                		// name without a dot is used whole.
                		String className = screenDataBook.getValueAsString("CLASSNAME");
                		((DataSourceWorkScreen)fieldInstance).overrideName(className.substring(className.lastIndexOf('.') + 1));
                	}
                }
                else
                {
                    if ((constructor != null) && (initializer == null))
                    {
                        try
                        {
                            // A constructor that throws leaves the field null instead of stopping
                            // the build.
                            fieldInstance = screenInstances.execute(constructor);
                            
                            addIgnoreValues(fieldInstance);
                        }
                        catch (Throwable e)
                        {
                            fieldInstance = null;
                        }
                    }
                    else
                    {
                        fieldInstance = null;        	                    
                    }
                }

                // The field is registered even when null, so later phases can find and fill it.
                screenInstances.setFieldValue(fieldName, fieldInstance);

                if (fieldInstance != null)
                { 
                    setCompleteName(fieldInstance, getCompleteName(method, fieldName));
                    
                    //the tree path is only stored for the screen itself or if the screen is not locked
                    if ("this".equals(fieldName) || screenDataBook.getValue("LOCK") == null)
                    {
                        putTreePath(fieldInstance, treePathFinder);
                    }
                }
                
                //get the child component for current component 
                createInstances(componentBook.getDataPage(row), screenInstances, treePathFinder);
            }
            catch (Throwable th)
            {
                error(new Object[] {th});
            }
        }
    }
    
    /**
     * The name is kept under "fieldName" in the object store; objects that are not IObjectStore
     * are ignored, and getCompleteName returns null for them.
     */
    public void setCompleteName(Object component, String completeName)
    {
        if (component instanceof IObjectStore)
        {
            ((IObjectStore)component).putObject("fieldName", completeName);
        }
    }
    
    public String getCompleteName(Object component)
    {
        if (component instanceof IObjectStore)
        {
            return (String)((IObjectStore)component).getObject("fieldName");
        }
        
        return null;
    }

	/**
   	 * @param componentPage the data page of all components. 
	 *   
   	 * @param screenInstances the work screen fields.
     *
   	 * @param treePathFinder the data book path relations.
   	 *
   	 * @param p the configuration phase.
  	 * @throws Exception if a component can't be configured
   	 */
   	private void configureComponents(IDataPage componentPage, SimpleJavaSource screenInstances, TreePathFinder treePathFinder, int p) throws Exception
    {
    	Object fieldInstance = null;
    	
        IChangeableDataRow row = null;
        
        String fieldName;
        
        String name;
        
        String parentName; 
        
        String method;
        
        String constructor;
        
        String initializer;
            
        int rowCount = componentPage.getRowCount();
		
        //iterate all components 
        for (int i = 0; i < rowCount; i++)
		{
			row = componentPage.getDataRow(i);

            TreePathFinder childTreePath = treePathFinder.getChild(row); 
			
			//read instruction fields  
			name = row.getValueAsString("NAME");
            fieldName = name;

            method = row.getValueAsString("METHOD");

			constructor = row.getValueAsString("CONSTRUCTOR");
			
			initializer = row.getValueAsString("INITIALIZER");
			
			// Anonymous "new ..." components are keyed under their parent, e.g. parent "panelMain"
			// and name "new UILabel()" give "panelMain.new UILabel()"; tabs and line breaks count
			// as spaces, so "new\tUILabel()" also matches.
			if (fieldName.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').startsWith("new "))
			{
				parentName = row.getValueAsString("PARENT_NAME");
				
                fieldName = parentName + "." + fieldName;
			}

			fieldInstance = screenInstances.getFieldValue(fieldName);
			
			//non ui element
			if ((!"UI".equals(row.getValue("FIELD_TYPE")) && (fieldInstance == null) && (p == 2)))
			{
			    try
			    {
			        if (initializer != null)
			        {
			            fieldInstance = screenInstances.execute(initializer);
			        }
			        else
			        {
			            fieldInstance = screenInstances.execute(name);
			        }
			        
	                screenInstances.setFieldValue(fieldName, fieldInstance);

	                setCompleteName(fieldInstance, getCompleteName(method, fieldName));
	                
	                if (fieldInstance != null && screenDataBook.getValue("LOCK") == null)
	                {
	                    putTreePath(fieldInstance, childTreePath);
	                }
			    }
			    catch (Throwable th)
			    {
			    }
			}
            else if (!"UI".equals(row.getValue("FIELD_TYPE")) && (p == 2) && (fieldInstance instanceof ColumnDefinition))
			{
                parentName = row.getValueAsString("PARENT_NAME");
                String pMethod = row.getValueAsString("PARENT_METHOD");
                
                if (screenInstances.getFieldValue(parentName) == null)
                {
                    try
                    {
                        Object pFieldInstance = screenInstances.execute(parentName);
                        
                        screenInstances.setFieldValue(parentName, pFieldInstance);

                        setCompleteName(pFieldInstance, getCompleteName(pMethod, parentName));
                        
                        if (pFieldInstance != null && screenDataBook.getValue("LOCK") == null)
                        {
                            putTreePath(pFieldInstance, treePathFinder);
                        }
                    }
                    catch (Throwable th)
                    {
                    }
                }
			}
			
			// Properties and listeners are applied in phase 0 to UI rows and rows whose parent is
			// a container, in phase 2 to non-UI rows that have an instance, and in phase 1 to
			// non-UI rows still missing or holding a row definition; a row definition therefore
			// matches both phase 2 and phase 1 and is configured twice.
			if (((("UI".equals(row.getValue("FIELD_TYPE"))) || (screenInstances.getFieldValue(row.getValueAsString("PARENT_NAME")) instanceof IContainer)) && (p == 0)) || 
				((!"UI".equals(row.getValue("FIELD_TYPE"))) && (fieldInstance != null) && (p == 2)) ||  
				((!"UI".equals(row.getValue("FIELD_TYPE"))) && ((fieldInstance == null) || (fieldInstance instanceof IRowDefinition)) && (p == 1)))
			{
				//instantiate components
				if ((fieldInstance == null))
				{
				    try
					{
				        // Order of choice: the name as an expression when nothing else is given,
				        // else the constructor before the initializer.
				        if ((initializer == null) && (constructor == null))
				        {
                            fieldInstance = screenInstances.execute(name);
				        }
 				        else if (constructor != null)
				        {
				            fieldInstance = screenInstances.execute(constructor);
						}
				        else
				        {
                            fieldInstance = screenInstances.execute(initializer);
				        }
				        
						screenInstances.setFieldValue(fieldName, fieldInstance);

		                setCompleteName(fieldInstance, getCompleteName(method, fieldName));
		                
	                    if (fieldInstance != null && screenDataBook.getValue("LOCK") == null)
	                    {
	                        putTreePath(fieldInstance, childTreePath);
	                    }
				    }
					catch (Throwable e)
					{
					    // The failure is recorded against every data book whose field name appears
					    // as a whole identifier in the component name.
					    searchDataBookAndAddFieldToErrorList(screenInstances, name, fieldInstance);

						error(new Object[] {"##### ERROR ##### ", name, "  ", initializer, "\n", row, "\n", screenInstances.getImports(), e});
					}
				}


				//fetch all properties for current component
				if (fieldInstance != null)
				{
    				IDataPage properties = propertyBook.getDataPage(row);

    				properties.fetchAll();

					int propertyRowCount = properties.getRowCount();

					//iterate all properties and set the values
					for (int j = 0; j < propertyRowCount; j++) 
					{
						IDataRow propertyRow = properties.getDataRow(j);

						//property name
						String propertyName = propertyRow.getValueAsString("PROPERTY_NAME");
                        
                        //property value
						String cmd = propertyRow.getValueAsString("PROPERTY_VALUE1");

						//evaluate the property value
						try
						{			
                            //add imports for geometry classes used in the value
                            if (null != cmd)
                            {
                                // Only the first geometry class found in the value is imported,
                                // tested in this order.
                                if (cmd.contains("UIInsets"))
                                {
                                    screenInstances.addImport(UIInsets.class.getName());
                                }
                                else if (cmd.contains("UIRectangle"))
                                {
                                    screenInstances.addImport(UIRectangle.class.getName());
                                }
                                else if (cmd.contains("UIDimension"))
                                {
                                    screenInstances.addImport(UIDimension.class.getName());
                                }
                                else if (cmd.contains("UIPoint"))
                                {
                                    screenInstances.addImport(UIPoint.class.getName());
                                }
                            }
                            
                            Object value = screenInstances.execute(cmd);
                            
                            // Two-argument properties take their second argument from
                            // PROPERTY_VALUE2; a column view is applied only when the row
                            // definition is already used by at least one data book.
                            if (fieldInstance instanceof IRowDefinition && "columnView".equals(propertyName) &&
                                (value instanceof Class || value == null))
                            {
                                IRowDefinition rowDefinition = (IRowDefinition)fieldInstance;
                                
                                if (rowDefinition.getDataBooks().length > 0)
                                {
                                    Object view = screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                    
                                    rowDefinition.setColumnView((Class<?>)value, (ColumnView)view);
                                }
                            }
                            else if (fieldInstance instanceof IObjectStore && "putObject".equals(propertyName))
                            {
                                Object object = screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((IObjectStore)fieldInstance).putObject((String)value, object);
                            }
                            else if (fieldInstance instanceof AdvancedFormLayout && "labelText".equals(propertyName))
                            {
                                String label = (String)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((AdvancedFormLayout)fieldInstance).setLabelText((IComponent)value, label);
                            }
                            else if (fieldInstance instanceof AdvancedFormLayout && "labelToolTipText".equals(propertyName))
                            {
                                String labelToolTipText = (String)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((AdvancedFormLayout)fieldInstance).setLabelToolTipText((IComponent)value, labelToolTipText);
                            }
                            else if (fieldInstance instanceof ITabsetPanel && "iconAt".equals(propertyName))
                            {
                                IImage image = (IImage)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((ITabsetPanel)fieldInstance).setIconAt(((Number)value).intValue(), image);
                            }
                            else
                            {
                                // A single column name is wrapped into a one-element array, e.g.
                                // "ID" becomes {"ID"}.
                                if ("columnNames".equals(propertyName) && value instanceof String)
                                {
                                    value = new String[] {(String)value};
                                }

                                //put the property value
                                BeanType.getBeanType(fieldInstance).put(fieldInstance, propertyName, value);
                                
                                if ("dividerPosition".equals(propertyName) && fieldInstance instanceof ISplitPanel)
                                {
                                	updateDividerPosition((ISplitPanel)fieldInstance, ((ISplitPanel)fieldInstance).getDividerPosition());
                                }
                            }
						}
                        catch (Throwable th)
                        {
                            // Setter failures listed under ignoreproperties are only logged as
                            // info; any other failure is recorded against matching data books and
                            // logged as an error.
                            if (screenInstances.isPropertyIgnored(fieldInstance, propertyName))
                            {
                                info(new Object[] {row.getValue("NAME"), "  ", row.getValue("CONSTRUCTOR"), "  ",
                                                   propertyRow.getValueAsString("PROPERTY_NAME"), "  ", propertyRow.getValueAsString("PROPERTY_VALUE1"),
                                                   th.getMessage()}); 
                            }
                            else
                            {
                                searchDataBookAndAddFieldToErrorList(screenInstances, name, fieldInstance);

                                error(new Object[] {row.getValue("NAME"), "  ", row.getValue("CONSTRUCTOR"), "  ",
                                                    propertyRow.getValueAsString("PROPERTY_NAME"), "  ", propertyRow.getValueAsString("PROPERTY_VALUE1"),
                                                    th});
                            }
                        }
					}

		            //ColumnDefinition
                    if (fieldInstance instanceof ColumnDefinition)
                    {
    					// Added only after all its properties are set, and only when the parent
    					// resolves to a row definition.
    					Object parentInstance = screenInstances.getFieldValue(row.getValueAsString("PARENT_NAME")); 
                        
                        if (parentInstance instanceof IRowDefinition)
                        {
                            try
                            {
                                ((IRowDefinition)parentInstance).addColumnDefinition((ColumnDefinition)fieldInstance); 
                            }
                            catch (Throwable th)
                            {
                                error(new Object[] {row.getValue("PARENT_NAME"), " addColumnDefinition ", row.getValue("NAME"), th});
                            }
                        }
                    }
                    else if (fieldInstance instanceof ColumnView)
                    {
                        // The column view is checked against each data book named as a whole
                        // identifier in the row name; expressions that go through
                        // getReferencedDataBook() are skipped. Only the first occurrence of the
                        // name is tested, e.g. "rdbOrder" inside "rdbOrders.x" is rejected because
                        // "s" follows.
                        for (String varName : screenInstances.getFieldNames())
                        {
                            Object var = screenInstances.getFieldValue(varName);
                            
                            if (var instanceof IDataBook)
                            {
                                int iPos = name.indexOf(varName);
                                
                                if (!name.contains(".getReferencedDataBook()") && iPos >= 0 && 
                                    (iPos == 0 || !Character.isJavaIdentifierPart(name.charAt(iPos - 1))) &&  
                                    (iPos + varName.length() == name.length() || !Character.isJavaIdentifierPart(name.charAt(iPos + varName.length()))))
                                {
                                    if (!ArrayUtil.containsAll(((IDataBook)var).getRowDefinition().getColumnNames(), 
                                                               ((ColumnView)fieldInstance).getColumnNames()))
                                    {
                                        addFieldToDataBookErrorList(screenInstances, varName, fieldInstance);

                                        error(new Object[] {"##### ERROR ##### ", varName, "\n  ", ((IDataBook)var).getRowDefinition().getColumnNames(),
                                                            "\ncolumnView  ", ((ColumnView)fieldInstance).getColumnNames()});
                                    }
                                }
	                        }
	                    }
                    }
                    else if (fieldInstance instanceof IEditor)
                    {
                        IDataRow referencedDataRow = ((IEditor)fieldInstance).getDataRow();

                        // An editor whose column is missing from its data row's definition is
                        // recorded against the field that holds that data row.
                        if  (null != ((IEditor)fieldInstance).getColumnName() && referencedDataRow != null && 
                             referencedDataRow.getRowDefinition().getColumnDefinitionIndex(((IEditor)fieldInstance).getColumnName()) < 0)
                        {
                            addFieldToDataBookErrorList(screenInstances, screenInstances.getFieldName(referencedDataRow), fieldInstance);

                            error(new Object[] {"##### ERROR ##### ", name, " column ", ((IEditor)fieldInstance).getColumnName(), 
                                                "\ndatabook columns ", referencedDataRow.getRowDefinition().getColumnNames()});
                        }
                    }

					//fetch all listeners for current component
					IDataPage eventHandlers = listenerBook.getDataPage(row);
					
					eventHandlers.fetchAll();
		
					//iterate all handler definitions of current component
					int eventCount = eventHandlers.getRowCount();
					
					for (int k = 0; k < eventCount; k++)
					{
						IDataRow eventRow = eventHandlers.getDataRow(k);
			
						String eventId = eventRow.getValueAsString("EVENT");
				        
						//the action definition
						String actionId = eventRow.getValueAsString("ACTION");

						//the evaluated action name
						String actionName = (String)screenInstances.execute(actionId); 
   
						//get source code of current action
						String description = null;

						String parameters = null;
						
						String source = null;
						
						String exception = null;
						
						// When no action row has the evaluated name, the event is attached with
						// null description, parameters, source and exception.
						IDataRow actionRow = actionBook.getDataRow(actionBook.searchNext(new Equals("NAME", actionName)));
						
						if (actionRow != null)
						{
                            description = actionRow.getValueAsString("DESCRIPTION");
							parameters = actionRow.getValueAsString("PARAMETERS");
                            source = actionRow.getValueAsString("SOURCE");
                            exception = actionRow.getValueAsString("EXCEPTION");
						}

                        DesigntimeListenerInfo.attachEvent(fieldInstance, eventId, actionId, description, parameters, source, exception, screenInstances.getImports());
					}
				}
			}
            //get the child component for current component
            configureComponents(componentBook.getDataPage(row), screenInstances, childTreePath, p);
		}
	}

	/**
	 * Records the instance against every data book field whose name appears in the source as a
	 * whole identifier, i.e. not preceded or followed by a Java identifier character; only the
	 * first occurrence of each name is tested.
	 */
	protected void searchDataBookAndAddFieldToErrorList(SimpleJavaSource screenInstances, String source, Object instance)
	{
        for (String varName : screenInstances.getFieldNames())
        {
            Object var = screenInstances.getFieldValue(varName);
            
            if (var instanceof IDataBook)
            {
                int iPos = source.indexOf(varName);
                
                if (iPos >= 0 && (iPos == 0 || !Character.isJavaIdentifierPart(source.charAt(iPos - 1))) &&  
                    (iPos + varName.length() == source.length() || !Character.isJavaIdentifierPart(source.charAt(iPos + varName.length()))))
                {
                    addFieldToDataBookErrorList(screenInstances, varName, instance);
                }
            }
        }
	}

    protected void addFieldToDataBookErrorList(SimpleJavaSource screenInstances, String varName, Object instance)
    {
        // The error list is stored as a field whose name is the data book name prefixed with "-",
        // e.g. "-rdbOrders", which cannot clash with a Java field name.
        String varPos = "-" + varName;
        
        List<Object> instanceList = ((List<Object>)screenInstances.getFieldValue(varPos));
        
        if (instanceList == null)
        {
            instanceList = new ArrayList<Object>();
            
            screenInstances.setFieldValue(varPos, instanceList);
        }
        
        // Each instance is kept at most once per data book, compared with equals().
        if (!instanceList.contains(instance))
        {
            instanceList.add(instance);
        }
    }


	/** Background applied to empty components in design mode. */
	private static final UIColor panelGrayDarkerColor = VisionXUtil.COLOR_PANELGRAY_DARKER;

	// ------------------------------------------
	// static internal utils
	// ------------------------------------------

	/**
	 * Removes the given identifier from the Java source's error list.
	 * @param source the Java source containing the data source or data book.
	 * @param fieldName the data source or data book field name.
	 * @param value the identifier, or null to clear the whole list.
	 */
	protected void removeFieldFromDataBookErrorList(SimpleJavaSource source, String fieldName, Object value)
	{
		// The error list is stored in the source as a field named after the book with a leading
		// dash, e.g. "orders" -> "-orders". The field is removed once the list is empty, so an
		// empty list is never kept.
		String errorListName = "-" + fieldName;
		List errorList = (List)source.getFieldValue(errorListName);
		if (errorList != null)
		{
			if (value == null)
				errorList.clear();
			else
				errorList.remove(value);

			if (errorList.size() == 0)
				source.removeField(errorListName);
		}
	}

	/**
	 * Gets the error list of the Java source for the given {@link IDataSource} field name.
	 * @param source the Java source containing the data source or data book.
	 * @param fieldName the data source or data book field name.
	 * @return the current error list.
	 */
	protected List<Object> getDataBookErrorList(SimpleJavaSource source, String fieldName)
	{
		// Returns null when nothing was recorded, because an emptied list is removed rather than
		// kept.
		return (List<Object>)source.getFieldValue("-" + fieldName);
	}

	/**
	 * "ignoreBackground" holds {design color, original background}. The original is null when no
	 * background was set, and index 1 is what gets restored. While the entry exists, further
	 * design calls do nothing, so the original is never overwritten by the design color.
	 */
	private void applyDesignBackground(UIComponent component, boolean design)
	{
		IColor[] ignoreBackground = (IColor[])component.getObject("ignoreBackground");
		if (design)
		{
			if (ignoreBackground == null)
			{
				// To become visible on screen a default background is applied in design mode. 
				// Store original background.
				// Ignore component background changed by user.
				IColor background = component.isBackgroundSet() ? component.getBackground() : null;
				// Only an unset background, or one equal to a fresh UIPanel's default, is
				// replaced; a color chosen by the user stays visible.
				if (background == null || new UIPanel().getBackground().equals(background))
				{
					component.setBackground(panelGrayDarkerColor);
					component.putObject("ignoreBackground", new IColor[] {panelGrayDarkerColor, background});
				}
			}
		}
		else if (ignoreBackground != null)
		{
			// Restores the stored original, which may be null, i.e. back to no background.
			component.setBackground(ignoreBackground[1]);
			component.putObject("ignoreBackground", null);
		}
	}
	
	/**
	 * Applies design defaults (background and minimum size) so that empty components stay visible.
	 * @param component the component.
	 */
	private void applyDesignDefaults(IComponent component)
	{
		// Tabset panels get neither a design background nor a minimum size.
		if (component instanceof UITabsetPanel)
		{
			// do nothing
		}
		else if (component instanceof UIContainer)
		{
			UIContainer container = (UIContainer)component;
			
			// The design background applies only while the container is empty. A later call with
			// children restores the original background.
			applyDesignBackground(container, container.getComponentCount() == 0);

			if (!container.isMinimumSizeSet())
			{
				// A 20x20 minimum is set only when none is set. It is kept under
				// "ignoreMinimumSize" so it can be told apart from a size set by the user.
				UIDimension minimumSize = new UIDimension(20, 20);
				container.setMinimumSize(minimumSize);
				container.putObject("ignoreMinimumSize", minimumSize);
			}
		}
		else if (component instanceof UIComponent)
		{
			UIComponent uiComponent = (UIComponent)component;
			
			if (component instanceof UILabel)
			{
				applyDesignBackground(uiComponent, StringUtil.isEmpty(((UILabel)component).getText()));
			}
			else if (component instanceof UIIcon)
			{
				applyDesignBackground(uiComponent, ((UIIcon)component).getImage() == null);
			}
			
			if (!uiComponent.isMinimumSizeSet())
			{
				// Plain components get a smaller 16x16 minimum under the same rule and key.
				UIDimension minimumSize = new UIDimension(16, 16);
				uiComponent.setMinimumSize(minimumSize);
				uiComponent.putObject("ignoreMinimumSize", minimumSize);
			}
		}
	}

	/**
	 * Adds the newly created child components into the given container.
	 * @param container the current container.
	 * @param componentsPage the child components.
	 * @param source the source code model.
	 * @throws Exception if the child components can't be read.
	 */
	private void addChildComponents(IContainer container, IDataPage componentsPage, SimpleJavaSource source) throws Exception
	{
		int componentCount = componentsPage.getRowCount();
		for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
		{
			IDataRow componentAction = componentsPage.getDataRow(componentIndex);
			String componentName = componentAction.getValueAsString("NAME");
			String parentName = componentAction.getValueAsString("PARENT_NAME");
			String constraints = componentAction.getValueAsString("CONSTRAINTS");
			String sbFieldName = componentName;

			// Anonymous components ("new ...") are stored under their parent's name
			if (sbFieldName.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').startsWith("new "))
			{
				sbFieldName = componentAction.getValueAsString("PARENT_NAME") + "." + sbFieldName;
			}

			Object componentOrTag = source.getFieldValue(sbFieldName);
			// Rows whose field value is not a component, including null, are skipped together with
			// their whole subtree.
			if (componentOrTag instanceof IComponent)
			{
				IComponent item = (IComponent)componentOrTag;
				if (item instanceof IContainer)
				{
					IDataPage childPage = componentBook.getDataPage(componentAction);

					// Children are added to the item before the item gets its design defaults and
					// is added itself. This lets getComponentCount() in applyDesignDefaults see
					// the real children, so a filled container is not painted as empty.
					addChildComponents((IContainer)item, childPage, source);
				}
				
				// Correct some component attributes for visibility
				applyDesignDefaults(item);
				
				try
				{
					// The constraints text is evaluated as an expression in the source. If
					// evaluation or add fails, the error is logged, the item stays out of the
					// container, and the remaining siblings are still added.
					container.add(item, source.execute(constraints));
				}
				catch (Throwable e1)
				{
					error(parentName, ".add(", componentName, ", ", constraints, ")\n", e1);
				}
			}
		}
	}

	/**
	 * Opens IDataBook and checks the current sort definition.
	 * @param dataBook the IDataBook.
	 * @param source the source code model.
	 * @throws Exception if opening is not possible.
	 */
	private void openBookWithReferences(IDataBook dataBook, SimpleJavaSource source) throws Exception
	{
		// The master chain is opened first, depth first, so a detail book never opens before its
		// master. The masterBook != dataBook check stops a book that references itself from
		// recursing.
		ReferenceDefinition reference = dataBook.getMasterReference();
		if (reference != null)
		{
			IDataBook masterBook = reference.getReferencedDataBook();
			if (masterBook != null && masterBook != dataBook && !masterBook.isOpen())
			{
				openBookWithReferences(masterBook, source);
				debug("---------- implicit ", source.getFieldName(masterBook), ".open()");
			}
		}
		SortDefinition sortDefinition = dataBook.getSort();
		SelectionMode selectionMode = dataBook.getSelectionMode();
		// The book is opened without its sort and with FIRST_ROW selection, so a sort the model
		// can no longer apply cannot stop the open itself. The sort is then set again, and
		// getDataRow(0) forces a fetch with it. If that fails, the sort is dropped and recorded in
		// the error list. The saved selection mode is restored on both paths.
		dataBook.setSort(null);
		dataBook.setSelectionMode(SelectionMode.FIRST_ROW);
		dataBook.open();
		if (sortDefinition != null)
		{
			try
			{
				dataBook.setSort(sortDefinition);
				dataBook.getDataRow(0);
			}
			catch (Throwable e)
			{
				dataBook.setSort(null);
				addFieldToDataBookErrorList(source, source.getFieldName(dataBook), sortDefinition);
				error(e);
			}
		}
		dataBook.setSelectionMode(selectionMode);
	}
	
	// ------------------------------------------
	// DataBook opening
	// ------------------------------------------

	/**
	 * Opens DataSources and DataBooks.
	 * @param componentsPage the child components.
	 * @param source the source code model.
	 * @throws Exception if the components can't be read.
	 */
	private void openDataSourcesAndBooks(IDataPage componentsPage, SimpleJavaSource source) throws Exception
	{
		int componentCount = componentsPage.getRowCount();
		for (int componentIndex = 0; componentIndex < componentCount; componentIndex++)
		{
			IDataRow componentAction = componentsPage.getDataRow(componentIndex);
			String componentName = componentAction.getValueAsString("NAME");

			Object dataSourceOrBook = source.getFieldValue(componentName);

			try
			{
				if (dataSourceOrBook instanceof IDataSource)
				{
					IDataSource dataSource = (IDataSource)dataSourceOrBook;
					if (!dataSource.isOpen())
					{
						dataSource.open();
					}

					debug("---------- ", componentName, ".open()");
				}
				else if (dataSourceOrBook instanceof IDataBook)
				{
					IDataBook dataBook = (IDataBook)dataSourceOrBook;
					if (!dataBook.isOpen())
					{
						IDataSource dataSource = dataBook.getDataSource();
						if (dataSource != null)
						{
							// Open the data source of the book first.
							if (!dataSource.isOpen())
							{
								dataSource.open();
								debug("---------- implicit ", source.getFieldName(dataSource), ".open()");
							}
						}
						// Also open master dataBook, if any.
						openBookWithReferences(dataBook, source);
					}
					debug("---------- ", componentName, ".open()");
				}
			}
			catch (Throwable e)
			{
				error(componentName, "  ", componentAction.getValue("CONSTRUCTOR"), "  ", e);
			}

			IDataPage childPage = componentBook.getDataPage(componentAction);
			// Children are processed even when opening this component failed, because the error is
			// caught per row above.
			openDataSourcesAndBooks(childPage, source);
		}
	}
	
	// ------------------------------------------
	// TreePaths
	// ------------------------------------------

	/**
	 * Puts a new TreePath. See {@link IdentityHashMap#put(Object, Object)}.
	 * @param key any container or component instance. 
	 * @param path the representing TreePath.
	 * @return the previous TreePath or null.
	 */
	public TreePathFinder putTreePath(Object key, TreePathFinder path)
	{
		return treePaths.put(key, path);
	}

	/**
	 * Removes an existing TreePath. See {@link IdentityHashMap#remove(Object)}.
	 * @param key any container or component instance. 
	 * @return the previous TreePath or null.
	 */
	public TreePathFinder removeTreePath(Object key)
	{
		return treePaths.remove(key);
	}

	/**
	 * Gets an existing TreePath. See {@link IdentityHashMap#get(Object)}.
	 * @param key any container or component instance. 
	 * @return the existing TreePath or null.
	 */
	public TreePathFinder getTreePath(Object key)
	{
		return treePaths.get(key);
	}

	/**
	 * Checks, if a TreePath exists for that key. See {@link IdentityHashMap#containsKey(Object)}.
	 * @param key any container or component instance. 
	 * @return true if the key has a representing TreePath.
	 */
	public boolean containsTreePath(Object key)
	{
		return treePaths.containsKey(key);
	}

	/**
	 * Rebuilds the TreePaths so that only the containers and field instances of the current
	 * work screens keep their TreePaths.
	 */
	private void remapTreePaths()
	{
		// Clone, then clear, so only the containers and field values of the work screens still in
		// workScreens keep their paths. Entries of closed screens are dropped. A key with no old
		// path is stored with a null value, so containsTreePath is true for it while getTreePath
		// returns null.
		IdentityHashMap<Object, TreePathFinder> oldTreePaths = (IdentityHashMap<Object, TreePathFinder>)treePaths.clone();
		treePaths.clear();

		ProjX context = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
		IWorkScreen workScreen;
		for (int workScreenIndex = 0; workScreenIndex < workScreens.size(); workScreenIndex++)
		{
			workScreen = workScreens.get(workScreenIndex);

			try
			{
				String className = context.getClassName(workScreen);
				if (className != null)
				{
					IDataRow screenAction = screenDataBook.getDataRow(screenDataBook.searchNext(new Equals("CLASSNAME", className)));
					SimpleJavaSource source = (SimpleJavaSource)screenAction.getValue("INSTANCES");
					if (source != null)
					{
						IContainer container = context.getContainer(workScreen);
						putTreePath(container, oldTreePaths.get(container));

						String[] fieldNames = source.getFieldNames();
						for (String fieldName : fieldNames)
						{
							Object fieldValue = source.getFieldValue(fieldName);
							putTreePath(fieldValue, oldTreePaths.get(fieldValue));
						}
					}
				}
			}
			catch (Exception e)
			{
				error(e);
			}
		}
	}

	/**
	 * Selects the ModelTree element representing the given view object.
	 * @param view the container or component.
	 * @param selectChild true to select the child path returned by {@link TreePathFinder#getChild(Object)} with null.
	 * @return the TreePath of the view, or null if nothing was selected.
	 */
	public TreePathFinder doSynchronizeModelSelection(Object view, boolean selectChild)
	{
		// A null view, a view without a path, or an exception gives null; exceptions are only
		// logged.
		if (view != null)
		{
			try
			{
				// Lookup is by identity, so two equal but distinct components each have their own
				// path.
				TreePathFinder finder = getTreePath(view);
				if (finder == null)
				{
					// Can't select the Model element.
					return null;
				}
				else if (selectChild)
				{
					// On success the view's own path is returned, not the child path that was
					// selected.
					TreePathFinder child = finder.getChild(null);
					if (child.selectTreePath())
						return finder;
					return null;
				}
				else
				{
					if (!finder.selectTreePath())
						return null;
					return finder;
				}
			}
			catch (Exception e)
			{
				error("#### Do synchronize Modelselection\n", e);
			}
		}
		return null;
	}

	/**
	 * Selects the life cycle object of the currently selected work screen.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer() throws ModelException
	{
		doSynchronizeServer(false);
	}

	/**
	 * Selects the life cycle object of the currently selected work screen.
	 * The data source selection is not changed.
	 * @param dataSourceSelection not used.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(boolean dataSourceSelection) throws ModelException
	{
		doSynchronizeServer(screenDataBook.getValueAsString("CLASSNAME"), false);
	}

	/**
	 * Selects the life cycle object of the work screen with the given className.
	 * @param className the work screen class name.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(String className) throws ModelException
	{
		doSynchronizeServer(className, false);
	}

	/**
	 * Selects the life cycle object of the work screen with the given className and optionally
	 * selects the security manager's data source.
	 * @param className the work screen class name.
	 * @param dataSourceSelection true to select the security manager's data source.
	 * @throws ModelException if something went wrong during selection.
	 */
	public void doSynchronizeServer(String className, boolean dataSourceSelection) throws ModelException
	{
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		IDataBook dbWorkScreensBook = wizardManager.getDataBook("dBWorkScreens");
		IDataBook lifeCycleObjectsBook = wizardManager.getDataBook("lifeCycleObjects");
		
		// The security manager's data source row is always the one searched below; it is only made
		// the selected row when dataSourceSelection is true.
		int recentDSSelection = dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
		if (dataSourceSelection && recentDSSelection != dataSourcesBook.getSelectedRow())
		{
			dataSourcesBook.setSelectedRow(recentDSSelection);
		}

		// Search the work screen of the security manager's data source for the className.
		IDataRow lifeCycleAction = dbWorkScreensBook.getDataRow(dbWorkScreensBook.getDataPage(dataSourcesBook.getDataRow(recentDSSelection)).searchNext(new Equals("CLASSNAME", className)));
		String lifeCycleClassName;
		if (lifeCycleAction == null)
		{
			lifeCycleClassName = null;
		}
		else
		{
			// Set the LifeCycleClass name from the workScreen metadata.
			lifeCycleClassName = lifeCycleAction.getValueAsString("LIFECYCLENAME");
		}
		if (lifeCycleClassName == null)
		{
			// Falls back to the class name without its work screen suffix when no metadata row
			// exists or LIFECYCLENAME is null.
			lifeCycleClassName = VisionXUtil.removeWorkScreenSuffix(className);
		}
		// A miss gives -1 from searchNext, which leaves no life cycle object selected.
		lifeCycleObjectsBook.setSelectedRow(lifeCycleObjectsBook.searchNext(new Equals("CLASSNAME", lifeCycleClassName)));
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModel(dataBook.getName());
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String memberName) throws ModelException
	{
		return doSynchronizeServerModel(screenDataBook.getValueAsString("CLASSNAME"), memberName);
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param className the work screen class name.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String className, IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModel(className, dataBook.getName());
	}

	/**
	 * Selects the server object with the given name and the data source of its dBAccess property.
	 * @param className the work screen class name.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if a serverobject could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModel(String className, String memberName) throws ModelException
	{
		IDataBook databooksBook = wizardManager.getDataBook("serverObjects");
		IDataBook propertiesBook = wizardManager.getDataBook("serverObjectProperties");
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		doSynchronizeServer(className);
		// Fetches all rows first, so getRowCount covers every server object and not only the
		// loaded ones.
		databooksBook.fetchAll();
		String property;

		// Reset dataBook selection for multiple selection changes.
		databooksBook.setSelectedRow(-1);
		// Walks from the last row backwards, so with duplicate names the row with the highest
		// index is selected.
		for (int databookIndex = databooksBook.getRowCount() - 1; databookIndex >= 0; databookIndex--)
		{
			if (memberName != null && memberName.equals(databooksBook.getDataRow(databookIndex).getValue("NAME")))
			{
				databooksBook.setSelectedRow(databookIndex);
				property = null;
				int propertyCount = propertiesBook.getRowCount();
				for (int propertyIndex = 0; property == null && propertyIndex < propertyCount; propertyIndex++)
				{
					IDataRow propertyAction = propertiesBook.getDataRow(propertyIndex);
					Object name = propertyAction.getValue("PROPERTY_NAME");
					String value = propertyAction.getValueAsString("PROPERTY_VALUE1");
					if ("dBAccess".equals(name))
					{
						// Stops at the first dBAccess property whose data source resolves to
						// non-null.
						property = VisionXUtil.getDataSource(getWizardManager(), value.trim());
					}
				}
				// An empty data source name selects the security manager's data source. With no
				// dBAccess property, the lookup runs with a null NAME.
				if ("".equals(property))
				{
					dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
				}
				else
				{
					dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("NAME", property)));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModelAndTable(dataBook.getName());
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String memberName) throws ModelException
	{
		return doSynchronizeServerModelAndTable(screenDataBook.getValueAsString("CLASSNAME"), memberName);
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param className the work screen class name.
	 * @param dataBook the data book whose name is the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String className, IDataBook dataBook) throws ModelException
	{
		return doSynchronizeServerModelAndTable(className, dataBook.getName());
	}

	/**
	 * Selects the server object with the given name, its data source and the table of its
	 * writebackTable property.
	 * @param className the work screen class name.
	 * @param memberName the server object name.
	 * @throws ModelException if something went wrong during selection.
	 * @return true if the serverobject and the table could be found and selected, false otherwise.
	 */
	public boolean doSynchronizeServerModelAndTable(String className, String memberName) throws ModelException
	{
		IDataBook propertiesBook = wizardManager.getDataBook("serverObjectProperties");
		IDataBook dataSourcesBook = wizardManager.getDataBook("dataSources");
		IDataBook tablesBook = wizardManager.getDataBook("tables");
		if (doSynchronizeServerModel(className, memberName))
		{
			propertiesBook.fetchAll();
			String property = null;
			int propertyCount = propertiesBook.getRowCount();
			for (int propertyIndex = 0; property == null && propertyIndex < propertyCount; propertyIndex++)
			{
				IDataRow propertyAction = propertiesBook.getDataRow(propertyIndex);
				Object name = propertyAction.getValue("PROPERTY_NAME");
				String value = propertyAction.getValueAsString("PROPERTY_VALUE1");
				if ("writebackTable".equals(name))
				{
					// Surrounding quotes are stripped, e.g. "\"hr.employees\"" -> hr.employees.
					property = value.trim();
					if (property.startsWith("\"") && property.endsWith("\""))
					{
						property = property.substring(1, property.length() - 1);
					}
				}
			}
			// A table is searched only when the server object has a writebackTable property and a
			// data source is selected.
			if (property != null && dataSourcesBook.getSelectedRow() >= 0)
			{
				// split an optional schema prefix from the table name
				int dot = property.indexOf('.');
				String schema;
				if (dot < 0)
				{
					schema = null; // use the default schema
				}
				else
				{
					schema = property.substring(0, dot);
					property = property.substring(dot + 1);
				}

				if (schema == null)
				{
					// An exact match is tried first; the case-insensitive match below is used only
					// if that selects nothing.
					tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("NAME", property).and(new Equals("ISDEFAULTSCHEMA", "Y"))));
				}
				else
				{
					tablesBook.setSelectedRow(tablesBook.searchNext(new Equals("NAME", property).and(new Equals("SCHEMA", schema))));
				}
				if (tablesBook.getSelectedRow() < 0)
				{
					if (schema == null)
					{
						tablesBook.setSelectedRow(tablesBook.searchNext(new LikeIgnoreCase("NAME", property).and(new Equals("ISDEFAULTSCHEMA", "Y"))));
					}
					else
					{
						tablesBook.setSelectedRow(tablesBook.searchNext(new LikeIgnoreCase("NAME", property).and(new LikeIgnoreCase("SCHEMA", schema))));
					}
				}
				// True only when a table row ended up selected, not just the server object.
				return tablesBook.getSelectedRow() >= 0;
			}
		}
		return false;
	}
	
	/**
	 * Gets the names of all parameters created with <code>new Parameter(</code> in the
	 * non-init methods of all work screens.
	 * @return a List of all distinct parameter names.
	 * @throws ModelException if something went wrong while reading the work screens.
	 */
	public List<String> getAvailableParameter() throws ModelException
	{
		// Retrieve class instances of all workScreens in IDataBook
		SimpleJavaSource screenInstances = getWorkScreenInstances();
		
		List<String> availableParameter = new ArrayList<String>();
		// For each anchor, the text from after "new Parameter(" up to the next comma is evaluated
		// against the screen instances. For example, new Parameter("id", x) evaluates "id" to id.
		// Names are kept once each, in order of first appearance. An expression that fails, or
		// returns a non-String, is only logged.
		String paramAnchor = "new Parameter(";
		screenDataBook.fetchAll();
		for (int workScreenIndex = 0, count = screenDataBook.getRowCount(); workScreenIndex < count; workScreenIndex++)
		{
			IDataPage actionPage = this.actionBook.getDataPage(screenDataBook.getDataRow(workScreenIndex));
			actionPage.fetchAll();
			for (int methodIndex = 0, methodCount = actionPage.getRowCount(); methodIndex < methodCount; methodIndex++)
			{
				// Only methods other than the init method are scanned
				IDataRow actionData = actionPage.getDataRow(methodIndex);
				// Only rows whose INIT_METHOD is exactly "N" are scanned.
				if ("N".equals(actionData.getValue("INIT_METHOD")))
				{
					String sourceCode = actionData.getValueAsString("SOURCE");

					int anchor = indexOfKeyword(sourceCode, paramAnchor);
					while (anchor >= 0)
					{
						anchor += paramAnchor.length();

						int endIdx = sourceCode.indexOf(',', anchor);
						// otherwise the parameter is incomplete
						if (endIdx >= 0)
						{
							String name;
							try
							{
								// Evaluate the parameter name expression.
								name = (String)screenInstances.execute(sourceCode.substring(anchor, endIdx));
								if (!availableParameter.contains(name))
								{
									// Add the new available parameter
									availableParameter.add(name);
								}
							}
							catch (Exception failure)
							{
								// Invalid parameter name expression, only logged for debugging.
								debug(failure);
							}
						}
						// The search resumes after the previous anchor, even when that anchor had
						// no comma, so the loop always moves forward.
						anchor = indexOfKeyword(sourceCode, paramAnchor, anchor);
					}
				}
			}
		}

		return availableParameter;
	}

	/**
	 * Applies to a single registration only; rebindDataBooks and createOrUpdateModel reset it in
	 * their finally blocks.
	 */
	private boolean reusePending = false;

	/**
	 * Builds an in-memory "reports" book with one row for each lifeCycleObjectActions entry whose
	 * return type ends with FileHandle.
	 */
	public MemDataBook getAvailableReports() throws ModelException
	{
		IDataBook dataBook = wizardManager.getDataBook("lifeCycleObjectActions");

		MemDataBook result = new MemDataBook();
		result.setName("reports");
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("REPORT"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERMETHOD"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERPARAMETER"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLIENTMETHOD"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("CALLPARAMETER"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("FILENAME"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("EXTENSION"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("STORAGES"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("ACTIONS"));
		result.getRowDefinition().addColumnDefinition(new ColumnDefinition("VALID"));
		result.open();

		doSynchronizeServer();

		SimpleJavaSource constructorInstances = getWorkScreenInstances();

		IDataBook[] allDataBooks = getAllDataBooks(constructorInstances);

		String[] databooks = new String[allDataBooks.length];
		for (int i = 0; i < allDataBooks.length; i++)
		{
			databooks[i] = allDataBooks[i].getName();
		}

		// Fetches all rows so the row count covers the whole book, not just the rows fetched so
		// far.
		dataBook.fetchAll();

		for (int i = 0, cnt = dataBook.getRowCount(); i < cnt; i++)
		{
			IDataRow dataRow = dataBook.getDataRow(i);
			String returnType = dataRow.getValueAsString("RETURN");
			if (returnType != null && returnType.endsWith("FileHandle"))
			{
				result.insert(false);

				String source = dataRow.getValueAsString("SOURCE");
				String servermethod = dataRow.getValueAsString("NAME");
				String serverparameter = dataRow.getValueAsString("PARAMETERS");
				String filename = extractFileName(source);
				String listOfGetter = extractGetterNames(source);
				boolean isPdf = source.indexOf("PdfConverter") >= 0;

				// check databooks
				String srcTxt = "Y";
				List storages = StringUtil.separateList(listOfGetter, ",", true);
				// Stops at the first storage name that is not a databook of the screen. Names
				// starting with "<" are never checked, and an empty list leaves the report valid
				// ("Y").
				for (int j = 0; "Y".equals(srcTxt) && j < storages.size(); j++)
				{
					String current = (String)storages.get(j);
					if (!current.startsWith("<") && !ArrayUtil.contains(databooks, current))
					{
						srcTxt = "N";
					}
				}

				String clientmethod = null;
				String callparameter = null;
				// The server method name in quotes, as it appears in a client call. The call
				// parameter is the text between that name and the next ");" with one leading comma
				// removed, e.g. ..."createList", a, b); gives "a, b".
				String methodCall = "\"" + servermethod + "\"";

				// search method to call data
				actionBook.fetchAll();
				for (int j = 0, cnt2 = actionBook.getRowCount(); j < cnt2; j++)
				{
					IDataRow row = actionBook.getDataRow(j);
					String type = row.getValueAsString("RETURN");
					String line = row.getValueAsString("SOURCE");

					// Only non-init actions returning a FileHandle are matched; the loop does not
					// break, so the last matching row sets the client method.
					if ("N".equals(row.getValue("INIT_METHOD"))
						&& type != null
						&& type.endsWith("FileHandle")
						&& line != null)
					{
						int pos = line.indexOf(methodCall);
						if (pos >= 0)
						{
							clientmethod = row.getValueAsString("NAME");
							int p = line.indexOf(");", pos + methodCall.length());
							if (p >= 0)
							{
								callparameter = line.substring(pos
									+ methodCall.length(), p).trim();
								if (callparameter.startsWith(","))
								{
									callparameter = callparameter.substring(1).trim();
								}
							}
						}
					}
				}

				// search actions
				StringBuilder actions = new StringBuilder();
				if (clientmethod != null)
				{
					// Collects, comma-separated, the names of all non-init actions whose source
					// calls the client method with no arguments.
					for (int j = 0, cnt2 = actionBook.getRowCount(); j < cnt2; j++)
					{
						IDataRow row = actionBook.getDataRow(j);
						String line = row.getValueAsString("SOURCE");
						if ("N".equals(row.getValue("INIT_METHOD"))
							&& line != null
							&& line.contains(clientmethod + "()"))
						{
							if (actions.length() > 0)
							{
								actions.append(",");
							}
							actions.append(row.getValue("NAME"));
						}
					}
				}

				String extension = FileUtil.getExtension(filename);
				if (extension != null)
				{
					extension = extension.toLowerCase();
				}
				if (isPdf)
				{
					extension += "pdf";
				}

				result.setValue("REPORT",
							StringUtil.convertMethodNameToText(translate(servermethod)));
				result.setValue("SERVERMETHOD", servermethod);
				result.setValue("SERVERPARAMETER", serverparameter);
				result.setValue("CLIENTMETHOD", clientmethod);
				result.setValue("CALLPARAMETER", callparameter);
				result.setValue("FILENAME", filename);
				result.setValue("EXTENSION", extension);
				result.setValue("STORAGES", listOfGetter);
				result.setValue("ACTIONS", actions.toString());
				result.setValue("VALID", srcTxt);
			}
		}

		// Clears the selection left on the last inserted row.
		result.setSelectedRow(-1);
		return result;
	}

	private String extractFileName(String source)
	{
		int pos1 = source.indexOf("new FileInputStream(");

		if (pos1 >= 0)
		{
			// Skips the 20 characters of "new FileInputStream(". A name is returned only when a
			// quoted literal opens and closes before the next ';', e.g. new
			// FileInputStream("list.xls"); gives list.xls; anything else gives null.
			int pos2 = source.indexOf(';', pos1 + 20);
			int pos3 = source.indexOf('"', pos1 + 20);
			int pos4 = source.indexOf('"', pos3 + 1);

			if (pos3 >= 0 && pos4 > pos3 && pos4 < pos2)
			{
				return source.substring(pos3 + 1, pos4);
			}
		}

		return null;
	}

	private String extractGetterNames(String source)
	{
		StringBuilder result = new StringBuilder();

		int pos1 = source.indexOf("Node(");
		boolean first = true;
		int pos2;

		while (pos1 >= 0)
		{
			pos2 = source.indexOf(';', pos1);
			// Skips the 5 characters of "Node(". A getter counts only if "get" is followed by at
			// least one character and then "()" before the statement's ';'. Node(getCustomers())
			// gives "customers", with "get" dropped and the first letter lowercased.
			int pos3 = source.indexOf("get", pos1 + 5);
			int pos4 = source.indexOf("()", pos3 + 1);

			if (pos3 >= 0 && pos4 > pos3 + 3 && pos4 < pos2)
			{
				String getter = source.substring(pos3 + 3, pos3 + 4).toLowerCase()
								+ source.substring(pos3 + 4, pos4);

				if (first)
				{
					first = false;
				}
				else
				{
					result.append(',');
				}

				result.append(getter);
			}
			// Resumes after the ';' of the current statement, so each statement contributes at
			// most one getter.
			pos1 = source.indexOf("Node(", pos2 + 1);
		}

		return result.toString();
	}

	/**
	 * Creates a new instance of {@link UIComponent} by xml node.
	 *
	 * @param aComponentNode The component node.
	 * @return The new {@link UIComponent}.
	 * @throws Exception if the component could not be created.
	 */
	public UIComponent<?> createComponent(XmlNode aComponentNode) throws Exception
	{
		// Set before every execution so constructor and property expressions resolve classes
		// through the application's class loader.
		javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
		String constructor = aComponentNode.getNodeValue("constructor");

		debug("Execute: ", constructor);
		UIComponent<?> newComponent = (UIComponent<?>)javaSource.execute(constructor);
		TranslationMap translation = getTranslation();

		try
		{
			// "this" and the translation are bound only while this component's property
			// expressions run; the finally block removes them, even on failure.
			javaSource.setFieldValue("this", newComponent);
			newComponent.setTranslation(translation);

			List<XmlNode> propertyList = aComponentNode.getNodes("property");
			for (int i = 0; propertyList != null && i < propertyList.size(); i++)
			{
				XmlNode node = propertyList.get(i);
				String name = node.getNodeValue("name");
				// The value is applied and also recorded, and the ignore flag is removed from the
				// node.
				boolean ignore = Boolean.parseBoolean(node.getNodeValue("ignore"));
				String value = node.getValue();
				Object result = javaSource.execute(value);

				debug("Property: ", name, " = ", value);

				BeanType.getBeanType(newComponent).put(newComponent, name, result);
				if (ignore)
				{
					node.removeNode("ignore");
					addIgnoreValue(newComponent, name, result);
				}
			}
		}
		finally
		{
			javaSource.removeField("this");
			newComponent.setTranslation(null);
		}

		if (newComponent instanceof IContainer)
		{
			IContainer ctr = (IContainer)newComponent;
			List<XmlNode> elementList = aComponentNode.getNodes("element");
			for (int i = 0; elementList != null && i < elementList.size(); i++)
			{
				XmlNode node = elementList.get(i);
				String constraints = node.getNodeValue("constraints");
				// Created before "this" is rebound to the container, because the recursive call
				// binds and then removes "this" itself.
				UIComponent<?> child = createComponent(node);

				try
				{
					debug("Constraints: ", constraints);
					javaSource.setFieldValue("this", ctr);
					newComponent.setTranslation(translation);

					ctr.add(child, javaSource.execute(constraints));
				}
				finally
				{
					javaSource.removeField("this");
					newComponent.setTranslation(null);
				}
			}
		}

		return newComponent;
	}

	public void addIgnoreValue(Object component, String name, Object value)
	{
		ignoredValues.put(component.getClass().getName() + "." + name, value);
	}

	public boolean isIgnoreValue(Object component, String name)
	{
		Object ignoredValue = ignoredValues.get(component.getClass().getName() + "." + name);
		// True only when a value was recorded and it equals the current property value; a null
		// recording never matches.
		if (ignoredValue != null
			&& ignoredValue.equals(BeanType.getBeanType(component).get(component, name)))
		{
			return true;
		}
		return false;
	}

	public void addIgnoreValues(Object component)
	{
		String componentName = component.getClass().getName() + ".";
		BeanType beanType = null;
		String key;

		// Applies every recorded value whose key carries exactly this class name.
		for (Iterator<String> iterator = ignoredValues.keySet().iterator(); iterator.hasNext();)
		{
			key = iterator.next();
			if (key.startsWith(componentName))
			{
				String propertyName = key.substring(componentName.length());

				if (beanType == null)
				{
					beanType = BeanType.getBeanType(component.getClass());
				}

				beanType.put(component, propertyName, ignoredValues.get(key));
			}
		}
	}

	/**
	 * Rebinds the screen and component bindings for databooks which the given component uses.
	 *
	 * @param aComponent the component to rebind
	 */
	private void rebindDataBooks(IComponent aComponent)
	{
		// All databooks used by the component, while componentDatabooks holds only those it is
		// bound to directly.
		ArrayUtil<IDataBook> databooks = new ArrayUtil<IDataBook>();
		collectComponentDataBooks(aComponent, databooks);
		IDataBook[] componentDatabooks;

		// the control to repaint after rebinding
		Object control = null;
		componentDatabooks = null;
		if (aComponent instanceof ITableControl)
		{
			control = (ITableControl)aComponent;
			componentDatabooks = new IDataBook[] {((ITableControl)aComponent).getDataBook()};
		}
		else if (aComponent instanceof IEditorControl)
		{
			Object dataRow = ((IEditorControl)aComponent).getDataRow();
			if (dataRow instanceof IDataBook)
			{
				control = (IEditorControl)aComponent;
				componentDatabooks = new IDataBook[] {(IDataBook)((IEditorControl)aComponent).getDataRow()};

			}
		}
		else if (aComponent instanceof IValidator)
		{
			Object dataRow = ((IValidator)aComponent).getDataRow();
			if (dataRow instanceof IDataBook)
			{
				componentDatabooks = new IDataBook[] {(IDataBook)((IValidator)aComponent).getDataRow()};
			}
		}
		else if (aComponent instanceof ITreeControl)
		{
			control = (ITreeControl)aComponent;
			componentDatabooks = ((ITreeControl)aComponent).getDataBooks();
		}

		try
		{
			restoreServerObjects(aComponent);

			SimpleJavaSource constructor = getWorkScreenInstances();

			if (constructor != null)
			{
				IDataBook newDb;

				for (Iterator<IDataBook> iterator = databooks.iterator(); iterator.hasNext();)
				{
					IDataBook databook = iterator.next();

					if (databook == null)
					{
						continue;
					}

					// Compared by reference; an index of 0 or more means the component is bound
					// directly to this book.
					int dbIndex = ArrayUtil.indexOfReference(componentDatabooks, databook);

					// Only books not yet mapped to a screen field are replaced: first by a field
					// book of the same name, otherwise by a clone for the screen.
					if (constructor.getFieldName(databook) == null && !bindingDisabled)
					{
						newDb = null;

						// reuse a databook with the same name that is already mapped to a field
						String[] fieldNames = constructor.getFieldNames();
						Object value;

						for (int i = 0; i < fieldNames.length && newDb == null; i++)
						{
							value = constructor.getFieldValue(fieldNames[i]);

							if (value instanceof IDataBook &&
								databook.getName().equals(((IDataBook)value).getName()))
							{
								newDb = (IDataBook)value;
							}
						}

						if (newDb == null)
						{
							newDb = cloneBookForScreen((DataSourceWorkScreen)constructor.getFieldValue("this"), databook);
						}

						if (newDb != null)
						{
							// look for references between the data books and update them if the book was replaced
							for (Iterator<IDataBook> iterator1 = databooks.iterator(); iterator1.hasNext();)
							{
								IDataBook databook2 = iterator1.next();
								ReferenceDefinition refDef = databook2.getMasterReference();

								if (refDef != null)
								{
									if (refDef.getReferencedDataBook() == databook)
									{
										databook2.close();
										databook2.setMasterReference(new ReferenceDefinition(refDef.getColumnNames(),
																							 newDb,
																							 refDef.getReferencedColumnNames()));
										databook2.open();
									}
								}

								refDef = databook2.getRootReference();

								if (refDef != null)
								{
									if (refDef.getReferencedDataBook() == databook)
									{
										databook2.close();
										databook2.setRootReference(new ReferenceDefinition(refDef.getColumnNames(),
																						   newDb,
																						   refDef.getReferencedColumnNames()));
										databook2.open();
									}
								}
							}

							// replace the databook of the component(s)
							if (dbIndex >= 0)
							{
								componentDatabooks[dbIndex] = newDb;

								if (aComponent instanceof ITableControl)
								{
									((ITableControl)aComponent).setDataBook(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof IEditorControl)
								{
									((IEditorControl)aComponent).setDataRow(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof IValidator)
								{
									((IValidator)aComponent).setDataRow(componentDatabooks[dbIndex]);
								}
								else if (aComponent instanceof ITreeControl)
								{
									((ITreeControl)aComponent).setDataBooks(componentDatabooks);
								}
							}

							databook = newDb;
						}
					}

					// The reuse flag is passed only for books the component is bound to directly.
					registerDataBook(databook, reusePending && dbIndex >= 0);

					if (control != null)
					{
						((IControl)control).notifyRepaint();
					}
				}
			}
		}
		catch (ModelException e)
		{
			debug(e);
			// Model errors are rethrown unchecked; the finally block still clears the reuse flag.
			throw new RuntimeException("---------------- Source Save Error!!!", e);
		}
		finally
		{
			reusePending = false;
		}
	}

	/**
	 * Registers the given databook with the screen model and backs up the current state for undo,
	 * unless the screen is locked.
	 *
	 * @param aDataBook the databook to create or update the model for
	 */
	public void createOrUpdateModel(IDataBook aDataBook)
	{
		UILauncher uiDesktop = getWizardManager().getVisionX().getLauncher();
		// 3 is the wait cursor
		boolean resetCursor = uiDesktop.getCursor().getType() != UICursor.WAIT_CURSOR;
		uiDesktop.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

		try
		{
			//-- create or update the model
			if (screenDataBook.getValue("LOCK") != null)
			{
				// the screen is locked, no model changes are possible
				return;
			}

			registerDataBook(aDataBook, reusePending);

			// backup
			undoRedoManager.backup(designPanel.getSelectedComponent());
		}
		catch (Throwable e)
		{
			// Any failure, including one from the backup, is handed to the undo manager instead of
			// being propagated.
			undoRedoManager.restore(e);
		}
		finally
		{
			reusePending = false;

			if (resetCursor)
			{
				uiDesktop.setCursor(null);
			}
		}
	}


    //-------------------------------------------------------------------------
	// helper methods
	//-------------------------------------------------------------------------

    /**
     * Registers the passed {@link IDataBook} in the model Design panel 
     * and the componentBook.
     * 
     * @param pDataBook DataBook to be analyzed and register.
     * @param pMergeAllProperties true to merge all properties of the column definitions,
     *                            false to update only the width of visible columns
     */
    private void registerDataBook(IDataBook pDataBook, boolean pMergeAllProperties) 
    {
        try
        {
        	String lFieldName, lDataSourceExp;
	        TreePathFinder lRootFinderPath;
        	int i, lRow, lColumnCount, lColumnDefinitionIndex;

			SimpleJavaSource lSimpleJavaSource = getWorkScreenInstances();
            
            lSimpleJavaSource.setClassLoader(wizardManager.getApplicationClassLoader());
            javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
            
            lFieldName = lSimpleJavaSource.getFieldName(pDataBook);
            
            if (lFieldName == null) // add the new IDataBook
            {
            	// Root and master books are registered before this book, so that their fields
            	// exist when this book's constructor source refers to them.
            	if (pDataBook.getRootReference() != null && pDataBook.getRootReference().getReferencedDataBook() != null)
            	{
            		IDataBook lRootDataBook = pDataBook.getRootReference().getReferencedDataBook();
            		
            		if (lSimpleJavaSource.getFieldName(lRootDataBook) == null)
            		{
            			createOrUpdateModel(lRootDataBook);
            		}
            	}
            	
            	if (pDataBook.getMasterReference() != null && pDataBook.getMasterReference().getReferencedDataBook() != null)
            	{
            		IDataBook lMasterDataBook = pDataBook.getMasterReference().getReferencedDataBook();
            		
            		if (lSimpleJavaSource.getFieldName(lMasterDataBook) == null)
            		{
            			createOrUpdateModel(lMasterDataBook);
            		}
            	}
            	
            	// The data source becomes a component row of its own in initializeModel. Its tree
            	// node is placed next to the screen node, not below it.
            	if (lSimpleJavaSource.getFieldName(pDataBook.getDataSource()) == null) // add IDataSource
                {
            		lRootFinderPath = doSynchronizeModelSelection((DataSourceWorkScreen)lSimpleJavaSource.getFieldValue("this"), false);
            		lDataSourceExp = "getDataSource()";
                	
                	componentBook.insert(false);
                	componentBook.setValue("NAME", lDataSourceExp);
                	componentBook.setValue("METHOD", "initializeModel");
                	componentBook.setValue("FIELD_TYPE", "OTHER");
                	
                	((RemoteDataBook)componentBook).setWritebackEnabled(false);
                	componentBook.saveSelectedRow();
                	((RemoteDataBook)componentBook).setWritebackEnabled(true);
                	
                	debug(new Object[] {"Create new IDataSource: ", componentBook.createDataRow(null)});
                	
                	putTreePath(pDataBook.getDataSource(), lRootFinderPath.getParent().getChild(componentBook));
                	
                	lSimpleJavaSource.setFieldValue(lDataSourceExp, pDataBook.getDataSource());
                }

            	// A book without a data source goes under the parent of the screen node. Otherwise
            	// it goes under the data source node.
            	if (pDataBook.getDataSource() == null)
            	{
            		lRootFinderPath = doSynchronizeModelSelection(lSimpleJavaSource.getFieldValue("this"), false).getParent();
            	}
            	else
            	{
            		lRootFinderPath = doSynchronizeModelSelection(pDataBook.getDataSource(), true);
            	}
            	
            	// Selecting the last row before insert(false) appends the new row at the end of
            	// the book. The same pattern is used for every insert below.
            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
            	componentBook.insert(false);
            	
            	lFieldName = createFieldName(pDataBook, lSimpleJavaSource);
            	componentBook.setValue("NAME", lFieldName);
				componentBook.setValue("TYPE", pDataBook.getClass().getName());
				componentBook.setValue("FIELD_TYPE", "DATA");
				componentBook.setValue("DESCRIPTION", "Remote databook " + pDataBook.getName() + ".");
				componentBook.setValue("CONSTRUCTOR", lSimpleJavaSource.getConstructorSource(pDataBook));

				mergeImports(lSimpleJavaSource);

	        	componentBook.saveSelectedRow();
	            
	        	debug(new Object[] {"Create new IDataBook: ", componentBook.createDataRow(null)});

	            putTreePath(pDataBook, lRootFinderPath.getChild(componentBook));
	            
	            lSimpleJavaSource.setFieldValue(lFieldName, pDataBook);
            }
            else
            {
            	doSynchronizeModelSelection(pDataBook, false);
            	
            	debug(new Object[] {"Select IDataBook: ", componentBook.createDataRow(null)});
            	
            	if (lSimpleJavaSource.getFieldName(pDataBook.getDataSource()) == null) // add IDataSource
                {
            		lSimpleJavaSource.setFieldValue("getDataSource()", pDataBook.getDataSource());
                }
            }

            // merge IDataBook property changes and remove or insert property value for sub-objects
            mergeProperties(pDataBook, lSimpleJavaSource);
            
            // Read before the selection moves on. The value becomes METHOD for every row created
            // below.
            String lMethodName = propertyBook.getValueAsString("PROPERTY_METHOD");
            lRootFinderPath = doSynchronizeModelSelection(pDataBook, true);
            IRowDefinition lRowDefinition = pDataBook.getRowDefinition();

            // Loads every row, so that searchNext and getRowCount see the whole book and not only
            // the fetched part.
            componentBook.fetchAll();
            
            // Check at first if column view already exists
            String lColumnViewName = "columnView";
            String lColumnViewExp = lFieldName + ".getRowDefinition().getColumnView(ITableControl.class)";
            int lComponentRowIndex = componentBook.searchNext(new Equals("NAME", lColumnViewExp));
            
            // An existing column view row is rebuilt from scratch, unless the columnView property
            // is ignored for this row definition. Its property rows are deleted first, then the
            // component row and the source field.
            if (lComponentRowIndex >= 0 && !lSimpleJavaSource.isPropertyIgnored(lRowDefinition, lColumnViewName))
            {
            	// remove existing columnView
            	componentBook.setSelectedRow(lComponentRowIndex);

            	debug(new Object[] {"Delete old ColumnView: ", componentBook.createDataRow(null)});

            	propertyBook.deleteAllRows();
            	propertyBook.saveAllRows();
            	
            	componentBook.delete();
            	
				((RemoteDataBook)componentBook).setWritebackEnabled(false);
				componentBook.saveSelectedRow();
				((RemoteDataBook)componentBook).setWritebackEnabled(true);
				
				lSimpleJavaSource.removeField(lColumnViewExp);
            	
				ColumnView lColumnView = lRowDefinition.getColumnView(ITableControl.class);
				
				// A view that lists exactly the default column names is stored as null, so the row
				// definition falls back to its default view.
				if (lRowDefinition instanceof RowDefinition 
					&& Arrays.equals(lColumnView.getColumnNames(), ((RowDefinition)lRowDefinition).getDefaultColumnView().getColumnNames()))
				{
					lColumnView = null;
				}

				lRowDefinition.setColumnView(ITableControl.class, lColumnView);
            }

            // check if rowDefinition already exists
            String lRowDefinitionExp = lFieldName + ".getRowDefinition()";
            IRowDefinition lObject = (IRowDefinition)lSimpleJavaSource.getFieldValue(lRowDefinitionExp);
	        
            lRow = componentBook.searchNext(new Equals("NAME", lRowDefinitionExp));
            
            if (lRow < 0)
            {
	            componentBook.setSelectedRow(componentBook.getRowCount() - 1);
	            componentBook.insert(false);
	            
	            componentBook.setValue("NAME", lRowDefinitionExp);
	            componentBook.setValue("METHOD", lMethodName);
	            componentBook.setValue("FIELD_TYPE", "DATA");
	                        
	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
	        	componentBook.saveSelectedRow();
	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
	        	
	        	debug(new Object[] {"Create RowDefinition: ", componentBook.createDataRow(null)});

	            // sync between the component book and the tree
	            putTreePath(lRowDefinition, lRootFinderPath.getChild(componentBook));
	            
	            lSimpleJavaSource.setFieldValue(lRowDefinitionExp, lRowDefinition);
            }
            else 
            {
            	componentBook.setSelectedRow(lRow);

            	// The stored row definition may be an older instance. The tree path and the field
            	// are then rebound to the current instance.
            	if (lObject != null
            		&& lRowDefinition != lObject)
            	{
        	        putTreePath(lRowDefinition, lRootFinderPath.getChild(componentBook));

        	        lSimpleJavaSource.setFieldValue(lRowDefinitionExp, lRowDefinition);
            	}
        
            	debug(new Object[] {"Select RowDefinition: ", componentBook.createDataRow(null)});
            }
            
	        doSynchronizeModelSelection(lRowDefinition, true);

	        String[] lColumnNames = lRowDefinition.getColumnNames();
	        
	        for (i = 0; i < lColumnNames.length; i++) 
	        {
	        	ColumnDefinition lColDef = lRowDefinition.getColumnDefinition(lColumnNames[i]);
	        	
	        	if ("$SELECT_INTERN".equals(lColDef.getName()) == false)
	        	{
		            String lColFieldName = lSimpleJavaSource.getFieldName(lColDef);

		            // A new row definition instance may still carry a column of the same name that
		            // already has a field. In that case the field name and tree path move over to
		            // the new column instance instead of creating a second entry.
		            if (lColFieldName == null && lObject != null && lObject != lRowDefinition)
		            {
		            	lColumnDefinitionIndex = lObject.getColumnDefinitionIndex(lColDef.getName());
		            	
		            	if (lColumnDefinitionIndex >= 0)
		            	{
			            	ColumnDefinition lOldColDef = lObject.getColumnDefinition(lColDef.getName());

			            	lColFieldName = lSimpleJavaSource.getFieldName(lOldColDef);
			            
			            	if (lColFieldName != null)
			            	{
			            	    putTreePath(lColDef, getTreePath(lOldColDef));
			            	    lSimpleJavaSource.setFieldValue(lColFieldName, lColDef);
			            	}
		            	}
		            }
	
		            // Read-only columns that have no field yet get their own component row. Its
		            // SORT is the last row's SORT plus one, or 0 when the last row has no SORT.
		            // Example: a last SORT of 7 gives 8.
		            if (!lColDef.isWritable() && lColFieldName == null)
		            {
		            	lDataSourceExp = lSimpleJavaSource.getValueSource(lColDef);
		
		                lRow = componentBook.getRowCount() - 1;
		                componentBook.setSelectedRow(lRow);
		                
		                if (componentBook.getValue("SORT") != null)
		                {
		                	lRow = ((BigDecimal)componentBook.getValue("SORT")).intValue();
		                }
		                else
		                {
		                	lRow = -1;
		                }
		                
		            	componentBook.insert(false);
		            	
		            	componentBook.setValue("NAME", lDataSourceExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	componentBook.setValue("SORT", BigDecimal.valueOf(lRow + 1));
		
	    				mergeImports(lSimpleJavaSource);

	                	componentBook.saveSelectedRow();

	                	// The field name is built from NAME as read back after the save.
	                	String lColDefExpName = lFieldName + ".getRowDefinition()." + (String)componentBook.getValue("NAME");
	        			
	                	debug(new Object[] {"Create Memory ColumnDefinition: ", componentBook.createDataRow(null)});
	
	                	putTreePath(lColDef, lRootFinderPath.getChild(componentBook));
	
	                	lSimpleJavaSource.setFieldValue(lColDefExpName, lColDef);
		            }
	        	}
	        }
	        
	        // remove memory ColumnDefinitions that no longer exist in the row definition
	        for (i = componentBook.getRowCount() - 1; i >= 0; i--)
            {
            	componentBook.setSelectedRow(i);
            	
            	lDataSourceExp = componentBook.getValueAsString("NAME");
            	
            	Object lColDefObj = lSimpleJavaSource.getFieldValue(lDataSourceExp);
            	if (lColDefObj instanceof ColumnDefinition) 
            	{
            		if (lRowDefinition.getColumnDefinitionIndex(((ColumnDefinition)lColDefObj).getName()) < 0)
            		{
                		componentBook.delete();

	        			debug(new Object[] {"Remove Memory ColumnDefinition: ", componentBook.createDataRow(null)});

            			removeTreePath(lColDefObj);
                		lSimpleJavaSource.removeField(lDataSourceExp);
            		}
            	}
            }
            
            componentBook.saveAllRows();
            
            doSynchronizeModelSelection(lRowDefinition, false);
            
            /*************************** Property columnView  ******************************/
            if (!lSimpleJavaSource.isPropertyIgnored(lRowDefinition, lColumnViewName))
            {
            	// Keeps the table view before all views are cleared. After clearing,
            	// getColumnView(null) gives the default view. When both list the same names, the
            	// table view is reset to null so it keeps following the default.
            	ColumnView lDefaultColumnView = lRowDefinition.getColumnView(ITableControl.class); // initiate ColumnView for property editing
            	
	            lRowDefinition.setColumnView(null, null);
	            
	            ColumnView lColumnView = lRowDefinition.getColumnView(null); // null -> default ColumnView or column names of rowDefinition
	            
            	if (Arrays.equals(lDefaultColumnView.getColumnNames(), lColumnView.getColumnNames()))
            	{
	            	lRowDefinition.setColumnView(ITableControl.class, null); // set default ColumnView
            	}
            	else
            	{
		            lRowDefinition.setColumnView(ITableControl.class, lDefaultColumnView);// set ColumnView of UITable
            	}
	
	            Class<?>[] lColumnViewClasses = lRowDefinition.getColumnViewClasses();
	            propertyBook.fetchAll();
	        	
	            // Drops columnView property rows whose class literal no longer names a column view
	            // class of the row definition.
	            for (i = propertyBook.getRowCount() - 1; i >= 0; i--)
	            {
	                propertyBook.setSelectedRow(i);
	                Object lClass = lSimpleJavaSource.execute(propertyBook.getValueAsString("PROPERTY_VALUE1")); 
	                
	                if (!ArrayUtil.contains(lColumnViewClasses, lClass))
	                {
	                    debug(new Object[] {"Delete ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});

	                    propertyBook.delete();
	                }
	            }
	            
	            for (i = 0; i < lColumnViewClasses.length; i++)
	            {
	            	Class<?> clazz = lColumnViewClasses[i];
	                lDataSourceExp = clazz.getSimpleName() + ".class";
	                
	                // Matches both the simple and the fully qualified class literal, so rows
	                // written either way are found.
	                lRow = propertyBook.searchNext(new Equals("PROPERTY_NAME", lColumnViewName).and(new Equals("PROPERTY_VALUE1", lDataSourceExp).or(new Equals("PROPERTY_VALUE1", clazz.getName() + ".class"))));
	                
	                if (lRow < 0)
	                {
	                	lSimpleJavaSource.addImport(clazz.getName());

	                	propertyBook.setSelectedRow(propertyBook.getRowCount() - 1);
	                    propertyBook.insert(false);
	                    
	                    propertyBook.setValue("PROPERTY_NAME", lColumnViewName);
	                    propertyBook.setValue("PROPERTY_VALUE1", lDataSourceExp);
	                    
	                    debug(new Object[] {"Insert ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});
	                }
	                else
	                {
	                	propertyBook.setSelectedRow(lRow);
	                    debug(new Object[] {"Select ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});
	                }
	                
	                ColumnView lClsView = lRowDefinition.getColumnView(clazz);
	                String[] lClsColumnNames = lClsView.getColumnNames();
	                // $SELECT_INTERN is taken out only while the source is generated, so the
	                // stored column view never lists it. The full names are put back right after.
	                lClsView.removeColumnNames(new String[] {"$SELECT_INTERN"});
	                
	                lDataSourceExp = lSimpleJavaSource.getValueSource(lRowDefinition.getColumnView(clazz));
	                
	                lClsView.setColumnNames(lClsColumnNames);
	                
	                // Whitespace is ignored when comparing, so only a real change in the statement
	                // rewrites PROPERTY_VALUE2.
	                if (!removeWhiteSpaceInStatement(lDataSourceExp).equals(removeWhiteSpaceInStatement((String)propertyBook.getValue("PROPERTY_VALUE2"))))
	                {
	                    propertyBook.setValue("PROPERTY_VALUE2", lDataSourceExp);
	                }
	            }
	            
	            // insert imports
	            mergeImports(lSimpleJavaSource);
	            
	            propertyBook.saveAllRows();
            }
            
            /*************************** Property columnDefinition ******************************/
            for (i = 0; i < lColumnNames.length; i++)
	        {
            	String lColDefExp = lRowDefinitionExp + ".getColumnDefinition(\"" + lColumnNames[i] + "\")";
            	ColumnDefinition lColDef = lRowDefinition.getColumnDefinition(lColumnNames[i]);
	        	
            	if ("$SELECT_INTERN".equals(lColDef.getName()) == false)
            	{
		            lComponentRowIndex = componentBook.searchNext(new Equals("NAME", lColDefExp));
		            
		            if (lComponentRowIndex < 0)
		            {
		            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
		            	componentBook.insert(false);
		            	componentBook.setValue("NAME", lColDefExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	
		            	((RemoteDataBook)componentBook).setWritebackEnabled(false);
		            	componentBook.saveSelectedRow();
		            	((RemoteDataBook)componentBook).setWritebackEnabled(true);
		            	
			        	debug(new Object[] {"Create ColumnDefinition: ", componentBook.createDataRow(null)});
		            	
		                putTreePath(lColDef, lRootFinderPath.getChild(componentBook));
		                
		            	lSimpleJavaSource.setFieldValue(lColDefExp, lColDef);
		            }
		            else 
		            {
		            	componentBook.setSelectedRow(lComponentRowIndex);

			        	debug(new Object[] {"Select ColumnDefinition: ", componentBook.createDataRow(null)});
		            }
		            
		            // When false, a column shown in the table view only updates its width. A
		            // hidden column gets width 0 and a full merge.
		            if (pMergeAllProperties)
		            {
			            mergeProperties(lColDef, lSimpleJavaSource);
		            }
		            else
		            {
		            	int lColIndex = lRowDefinition.getColumnView(ITableControl.class).getColumnNameIndex(lColumnNames[i]);
		            	
		            	if (lColIndex >= 0)
		            	{
		    				updateDesignSource(lColDef, lSimpleJavaSource, "width");		            		
		            	}
		            	else
		            	{
		        			lColDef.setWidth(0);
				            
				            mergeProperties(lColDef, lSimpleJavaSource);
		            	}
		            }
		            
		            lDataSourceExp = lColDefExp + ".getDataType()";
		            IDataType lDataType = lColDef.getDataType();
		            int lNewRow = componentBook.searchNext(new Equals("NAME", lDataSourceExp));
		            
		            if (lNewRow < 0)
		            {
		            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
		            	componentBook.insert(false);
		            	componentBook.setValue("NAME", lDataSourceExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	
		            	((RemoteDataBook)componentBook).setWritebackEnabled(false);
		            	componentBook.saveSelectedRow();
		            	((RemoteDataBook)componentBook).setWritebackEnabled(true);
		            	
			        	debug(new Object[] {"Create DataType: ", componentBook.createDataRow(null)});
		            	
		            	putTreePath(lDataType, lRootFinderPath.getChild(componentBook));
		            	
		            	lSimpleJavaSource.setFieldValue(lDataSourceExp, lDataType);
		            }
		            else 
		            {
		            	componentBook.setSelectedRow(lNewRow);
			        	debug(new Object[] {"Select DataType: ", componentBook.createDataRow(null)});
		            }
		            
		            mergeProperties(lDataType, lSimpleJavaSource);
		            
		            String lCellEditorExp = lDataSourceExp + ".getCellEditor()";
		            String lLinkedCellEditorExp = "((ILinkedCellEditor)" + lCellEditorExp + ")";
		            ICellEditor lCellEditor = lDataType.getCellEditor();
		            int lCellEditorRowIndex = componentBook.searchNext(new Equals("NAME", lLinkedCellEditorExp));
		            
		            // A linked cell editor gets its own component row. If merging leaves it with
		            // no property row, the row and its field are removed again, so no source refers
		            // to the cast in its name. Otherwise the ILinkedCellEditor import is added for it.
		            if (lCellEditor instanceof ILinkedCellEditor)
		            {
			        	if (lCellEditorRowIndex < 0)
			            {
			        		componentBook.setSelectedRow(componentBook.getRowCount() - 1);
			        		componentBook.insert(false);
			        		componentBook.setValue("NAME", lLinkedCellEditorExp);
			        		componentBook.setValue("METHOD", lMethodName);
			        		componentBook.setValue("FIELD_TYPE", "DATA");
			        		
			        		((RemoteDataBook)componentBook).setWritebackEnabled(false);
			        		componentBook.saveSelectedRow();
			        		((RemoteDataBook)componentBook).setWritebackEnabled(true);
			        		
			        		debug(new Object[] {"Create CellEditor: ", componentBook.createDataRow(null)});
			        		
			        		putTreePath(lCellEditor, lRootFinderPath.getChild(componentBook));
			        		
			        		lSimpleJavaSource.setFieldValue(lLinkedCellEditorExp, lCellEditor);
			            }
			            else 
			            {
			            	componentBook.setSelectedRow(lCellEditorRowIndex);
		
				        	debug(new Object[] {"Select CellEditor: ", componentBook.createDataRow(null)});
			            }
		
			        	mergeProperties(lCellEditor, lSimpleJavaSource);
		
	                    if (propertyBook.getDataRow(0) != null)
	                    {
	                        lSimpleJavaSource.addImport(ILinkedCellEditor.class.getName());
	                    }
	                    else
	                    {
				        	debug(new Object[] {"Remove CellEditor: ", componentBook.createDataRow(null)});
	
				        	lSimpleJavaSource.removeField(lLinkedCellEditorExp);
	                        propertyBook.deleteAllRows();
	                        propertyBook.saveAllRows();
	                        
	        	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
	        	        	componentBook.delete();
	        	        	componentBook.saveSelectedRow();
	        	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
	        	        	
	                    }
		            }
		            else if (lCellEditorRowIndex >= 0)
                    {
		            	componentBook.setSelectedRow(lCellEditorRowIndex);

			        	debug(new Object[] {"Remove CellEditor: ", componentBook.createDataRow(null)});

                        propertyBook.deleteAllRows();
                        propertyBook.saveAllRows();
                        
        	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
        	        	componentBook.delete();
        	        	componentBook.saveSelectedRow();
        	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }
            	}
	        }
            
            // remove ColumnDefinition entries whose column no longer exists in the row definition
            for (i = componentBook.getRowCount() - 1; i >= 0; i--)
            {
            	componentBook.setSelectedRow(i);
            	
            	lDataSourceExp = componentBook.getValueAsString("NAME");
            	String lColDefPrefix = lRowDefinitionExp + ".getColumnDefinition(\"";
            	
            	lRow = lDataSourceExp.indexOf(lColDefPrefix);
            	
            	if (lRow >= 0) // is a ColumnDefinition
            	{
            		// Looks for the closing quote after the prefix. If there is none, indexOf
            		// gives -1 and the check below skips the row. Example: for NAME
            		// book.getRowDefinition().getColumnDefinition("ID").getDataType(), the text
            		// between the prefix and the next quote is "ID".
            		lColumnCount = lDataSourceExp.indexOf("\"", lRow + lColDefPrefix.length());

            		if (lColumnCount >= lRow) 
            		{
                		lColumnDefinitionIndex = lRowDefinition.getColumnDefinitionIndex(lDataSourceExp.substring(lRow + lColDefPrefix.length(), lColumnCount));
                		
                		if (lColumnDefinitionIndex < 0)
                		{
                    		propertyBook.deleteAllRows();
                    		propertyBook.saveAllRows();
        	        		componentBook.delete();
        	        		
        	        		((RemoteDataBook)componentBook).setWritebackEnabled(false);
        	        		componentBook.saveSelectedRow();
        	        		((RemoteDataBook)componentBook).setWritebackEnabled(true);
                		}
            		}
            	}
            }
            
            // lookup for errorListener
			List<Object> lErrorList = getDataBookErrorList(lSimpleJavaSource, lFieldName);
            
            // Only IEditor entries are kept in the book's error listener list. Every other
            // listener is removed from the source.
            if (lErrorList != null) 
            {
            	Object[] lErrorListeners = lErrorList.toArray();
            	Object lErrorListener;
            	
            	for (i = 0; i < lErrorListeners.length; i++)
            	{
            		lErrorListener = lErrorListeners[i];
            		
            		if (lErrorListener instanceof IEditor == false)
            		{
            			removeFieldFromDataBookErrorList(lSimpleJavaSource, lFieldName, lErrorListener);
            		}
            	}
            }
        } 
        catch (ModelException e) 
        {
        	// Any model failure while syncing is rethrown unchecked, so callers do not have to
        	// declare ModelException.
        	throw new RuntimeException("---------------- Source Save Error!!!", e);
        }
    }

	/**
	 * Removes model from memory and list if user selects an item inside of tree.
	 * 
	 * @param pDataBook the data book to remove
	 */
    public void removeModel(IDataBook pDataBook)
    {
    	UILauncher lLauncher = getWizardManager().getVisionX().getLauncher();
    	// The cursor is restored only if this call switched it to the wait cursor, so an outer
    	// wait cursor stays in place.
    	boolean lCursorChanged = lLauncher.getCursor().getType() != Cursor.WAIT_CURSOR;
    	
    	lLauncher.setCursor(UICursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	
    	try
    	{
            // While the screen is locked nothing is removed. The finally block still restores the
            // cursor.
            if (screenDataBook.getValue("LOCK") != null)
    		{
            	return;
    		}

            doSynchronizeModelSelection(pDataBook, false);
            
            unregisterObject(pDataBook);
            
            // A backup is taken after the change. Any failure in this block is passed to restore
            // instead of being thrown.
            undoRedoManager.backup(designPanel.getSelectedComponent());
            
            doUpdateDataControls();
    	}
    	catch (Throwable th)
    	{
    		undoRedoManager.restore(th);
    	}
    	finally
    	{
    		if (lCursorChanged)
    		{
    			lLauncher.setCursor(null);
    		}
    	}
    }

    /**
     * Removes an object out of the java source.
     * 
     * @param pObject the object to be removed
     */
    private void unregisterObject(Object pObject)
    {
    	removeDesignObject(pObject, false);
    }


    /**
     * Columns whose change means the component moved or was re-constrained and must be written to
     * the source.
     */
    private static final String[] comparedColumns = new String[] {"PARENT_NAME", "CONSTRAINTS", "SORT"};

    //~ Methods ---------------------------------------------------------------

    /**
     * Removes a model object from the application builder.
     * 
     * @param aoModelObject
     *            a model object
     * @param releasing
     *            whether the object is removed as part of its parent
     */
    private void removeDesignObject(Object aoModelObject, boolean releasing) {
        try {
            if (aoModelObject instanceof IContainer) {
                IContainer loContainer = (IContainer)aoModelObject;

                for (int i = 0; i < loContainer.getComponentCount(); i++) {
                    IComponent loComponent = loContainer.getComponent(i);

                    // Each child is removed with releasing set, so its parent's layout is not
                    // touched per child.
                    if (doSynchronizeModelSelection(loComponent, false) != null) {
                        removeDesignObject(loComponent, true);
                    }
                }

                // The container's layout field goes with it, after its children.
                ILayout objLayout = loContainer.getLayout();
                if (doSynchronizeModelSelection(objLayout, false) != null) {
                    removeDesignObject(objLayout, true);
                }
            }
            else if (aoModelObject instanceof IDataBook) {
                IDataBook loDataBook = (IDataBook)aoModelObject;

                IDataBook[] loDetails = loDataBook.getDetailDataBooks();
                for (int i = 0; i < loDetails.length; i++) {
                    IDataBook loDetail = loDetails[i];
                    if (doSynchronizeModelSelection(loDetail, false) != null) {
                        removeDesignObject(loDetail, true);
                    }
                }

                // Selects the data book's own node and walks its child rows. Each is deleted with
                // its properties and without writeback, so the source is not rewritten per row.
                // The loop ends when row 0 no longer exists.
                doSynchronizeModelSelection(aoModelObject, true);
                componentBook.setSelectedRow(0);

                // Property rows are deleted and saved before their component row is deleted.
                while (componentBook.getSelectedRow() >= 0) {
                    propertyBook.deleteAllRows();
                    propertyBook.saveAllRows();

                    componentBook.delete();

                    ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    componentBook.saveSelectedRow();
                    ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    componentBook.setSelectedRow(0);
                }
            }

            // Re-selects the object's own row, which the loops above moved away from.
            doSynchronizeModelSelection(aoModelObject, false);

            SimpleJavaSource sourceEditor = getWorkScreenInstances();

            String lsName = sourceEditor.getFieldName(aoModelObject);

            listenerBook.fetchAll();
            int sortCount = listenerBook.getRowCount();
            for (int i = 0; i < sortCount; i++) {
                IDataRow loDataRow = (IDataRow)listenerBook.getDataRow(i);
                String lsActionName = loDataRow.getValueAsString("ACTION");
                // The listener's ACTION is resolved through the source editor before it is matched
                // against the action NAME.
                int actionRow = actionBook.searchNext(new Equals("NAME", sourceEditor.execute(lsActionName)));

                if (actionRow >= 0) {
                    List lstUsedListener = DesigntimeListenerInfo.getDesigntimeListenerInfo(sourceEditor, lsActionName);

                    // the action is only removed if no other listener uses it
                    if (lstUsedListener.size() == 1) {
                        actionBook.setSelectedRow(actionRow);
                        actionBook.delete();
                        actionBook.saveSelectedRow();
                    }
                }
            }

            actionBook.fetchAll();
            int actionCount = actionBook.getRowCount();
            for (int i = 0; i < actionCount; i++) {
                IDataRow loDataRow = (IDataRow)actionBook.getDataRow(i);
                String lsSource = loDataRow.getValueAsString("SOURCE");

                // Only non-init actions whose source mentions the removed field are rewritten.
                if ("N".equals(loDataRow.getValue("INIT_METHOD")) && containsKeyword(lsSource, lsName)) {
                    EditActionsPage aoEditActionsPage = new EditActionsPage(new Wizard(getWizardManager()));
                    aoEditActionsPage.parseSource(lsSource);

                    // Backwards, so deleting an action does not shift the ones still to be
                    // checked.
                    for (int j = aoEditActionsPage.getActionCount() - 1; j >= 0; j--) {
                        Action loAction = aoEditActionsPage.getAction(j);
                        if (containsKeyword(loAction.getSource(), lsName)) {
                            aoEditActionsPage.deleteAction(loAction);
                        }
                    }

                    lsSource = aoEditActionsPage.generateSource();

                    actionBook.setSelectedRow(i);
                    actionBook.setValue("SOURCE", lsSource);
                    actionBook.saveSelectedRow();

                    // Listeners bound to this action get the rewritten source as well, so they
                    // match the saved row.
                    List loDesigntimeListenerInfoList = DesigntimeListenerInfo.getDesigntimeListenerInfo(
                        sourceEditor,
                        sourceEditor.getValueSource(loDataRow.getValueAsString("NAME")));

                    for (Iterator iter = loDesigntimeListenerInfoList.iterator(); iter.hasNext();) {
                        DesigntimeListenerInfo info = (DesigntimeListenerInfo)iter.next();
                        info.setSource(lsSource);
                    }

                }
            }

            // Read before the row is deleted; only components have a parent whose layout may hold
            // a label for them.
            String lsParentName = null;
            if (aoModelObject instanceof IComponent) {
                lsParentName = componentBook.getValueAsString("PARENT_NAME");
            }

            int lnSort;
            // A row without SORT has no place in an ordering, so -1 skips the renumbering below.
            if (componentBook.getValue("SORT") != null) {
                lnSort = ((BigDecimal)componentBook.getValue("SORT")).intValue();
            }
            else {
                lnSort = -1;
            }

            // Captured before the delete, because the delete changes the selection.
            int lnSelectedRow = componentBook.getSelectedRow();
            componentBook.delete();
            componentBook.saveSelectedRow();

            if (lnSort >= 0) {
                int lnCurrentRow = componentBook.getSelectedRow();

                ((RemoteDataBook)componentBook).setWritebackEnabled(false);

                // After the delete the following rows moved up one index, so they are renumbered
                // consecutively from the deleted row's SORT. Example: row 2 with SORT 3 deleted
                // and 4 rows left: rows 2 and 3 get SORT 3 and 4.
                int lnLength = componentBook.getRowCount() - lnSelectedRow;
                for (int x = 0; x < lnLength; x++) {
                    componentBook.setSelectedRow(lnSelectedRow + x);
                    componentBook.setValue("SORT", lnSort + x);
                    componentBook.saveSelectedRow();
                }

                ((RemoteDataBook)componentBook).setWritebackEnabled(true);

                componentBook.setSelectedRow(lnCurrentRow);
            }

            removeTreePath(aoModelObject);
            sourceEditor.removeField(lsName);

            // A removed data book is also dropped from the error list and closed. A removed editor
            // drops the error entry for the data row it is bound to, and the data controls are
            // refreshed.
            if (aoModelObject instanceof IDataBook) {
                removeFieldFromDataBookErrorList(sourceEditor, lsName, null);

                ((IDataBook)aoModelObject).close();
            }
            else if (aoModelObject instanceof IEditor) {
                removeFieldFromDataBookErrorList(sourceEditor, sourceEditor.getFieldName(((IEditor)aoModelObject).getDataRow()),
                    aoModelObject);

                doUpdateDataControls();
            }

            // Only for a top-level removal; children removed with their parent (releasing) leave
            // the parent layout alone. The label an AdvancedFormLayout keeps for the component is
            // cleared and the layout rewritten.
            if (!releasing && lsParentName != null) {
                Object objLayout = sourceEditor.getFieldValue(lsParentName);
                if (objLayout instanceof IContainer) {
                    ILayout loParentLayout = ((IContainer)objLayout).getLayout();

                    if (loParentLayout instanceof AdvancedFormLayout) {

                        if (doSynchronizeModelSelection(loParentLayout, false) != null) {
                            ((AdvancedFormLayout)loParentLayout).setLabelText((IComponent)aoModelObject, null);
                            mergeProperties(loParentLayout, sourceEditor);
                        }
                    }
                }
            }
        }
        catch (ModelException leME) {
            // ModelException is rethrown unchecked, so callers need no checked handling.
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * A new field (component, layout) will be inserted into the source.
     * 
     * @param aModelObjectFinder
     *            tree node of the source field, which will be inserted
     * @param aModelObject
     *            the new field, which will be inserted
     */
    private void insertComponent(TreePathFinder aModelObjectFinder, IComponent aModelObject) {
        // Position of the component among its parent's children; it becomes the SORT value.
        IContainer loParent = aModelObject.getParent();
        int lnSort = loParent.indexOf(aModelObject);

        applyDesignDefaults(aModelObject);
        applyDesignDefaults(loParent);

        try {
            SimpleJavaSource sourceEditor = getWorkScreenInstances();
            String lsName;

            ILayout loLayout = loParent.getLayout();

            // If row 0 of the parent is already a layout field, the component rows start at row 1.
            // Selecting row lnSort makes the new row land at lnSort + 1.
            IDataRow dataRow = (IDataRow)componentBook.getDataRow(0);

            if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                componentBook.setSelectedRow(0);
                mergeProperties(loLayout, sourceEditor);

                componentBook.setSelectedRow(lnSort);
            }
            else if (loLayout == null) {
                componentBook.setSelectedRow(lnSort - 1);
            }
            else {
                boolean exists;

                // The layout has no row yet. With no row selected, the layout row is inserted so
                // that it ends up as row 0, which the layout checks on row 0 rely on.
                componentBook.setSelectedRow(-1);
                componentBook.insert(false);

                lsName = sourceEditor.getFieldName(loLayout);

                if (lsName != null) {
                    debug("-------- Add existing Layout: ", lsName);
                    exists = true;
                }
                else {
                    lsName = createFieldName(loLayout, sourceEditor);
                    debug("-------- New Layout: ", lsName);
                    exists = false;
                }

                componentBook.setValue("NAME", lsName);
                componentBook.setValue("TYPE", loLayout.getClass().getName());
                componentBook.setValue("FIELD_TYPE", "UI");
                componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loLayout));
                componentBook.setValue("DESCRIPTION", lsName + ".");

                mergeImports(sourceEditor);

                // If the layout is already a field in the source, saving must not write it again,
                // so writeback is off for this save only.
                if (exists) {
                    ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                }

                componentBook.saveSelectedRow();

                if (exists) {
                    ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                }

                mergeProperties(loLayout, sourceEditor);

                putTreePath(loLayout, aModelObjectFinder.getChild(componentBook));
                sourceEditor.setFieldValue(lsName, loLayout);

                // With the parent's node selected, the parent's properties are merged so its
                // layout assignment is written. The child node is then selected again.
                if (aModelObjectFinder.selectTreePath()) {
                    mergeProperties(loParent, sourceEditor);

                    aModelObjectFinder.getChild(null).selectTreePath();
                }

                componentBook.setSelectedRow(lnSort);
            }

            // Shifts SORT of every row after the insert position up by one, from the last row
            // down, so SORT values stay unique. Example: current row 2 and 5 rows: rows 4 and 3
            // get lnSort + 2 and lnSort + 1.
            int lnCurrent = componentBook.getSelectedRow();

            ((RemoteDataBook)componentBook).setWritebackEnabled(false);

            int lnLength = componentBook.getRowCount() - lnCurrent;
            for (int x = lnLength - 1; x >= 1; x--) {
                componentBook.setSelectedRow(lnCurrent + x);
                componentBook.setValue("SORT", lnSort + x);
                componentBook.saveSelectedRow();
            }

            ((RemoteDataBook)componentBook).setWritebackEnabled(true);

            componentBook.setSelectedRow(lnCurrent);

            // The new row goes after the selected row, so it takes index lnSort among the
            // component rows.
            componentBook.insert(false);

            lsName = createComponentFieldName(loParent,
                componentBook.getValueAsString("PARENT_NAME"),
                aModelObject,
                sourceEditor);

            String lsConstraint = getComponentConstraintSource(loParent, aModelObject);

            debug("-------- New field: ", lsName, "  ", lsConstraint, "  ", lnSort);

            componentBook.setValue("NAME", lsName);
            componentBook.setValue("TYPE", aModelObject.getClass().getName());
            componentBook.setValue("FIELD_TYPE", "UI");
            componentBook.setValue("CONSTRAINTS", lsConstraint);
            componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(aModelObject));
            componentBook.setValue("DESCRIPTION", lsName + ".");
            componentBook.setValue("SORT", lnSort);

            mergeImports(sourceEditor);

            componentBook.saveSelectedRow();

            putTreePath(aModelObject, aModelObjectFinder.getChild(componentBook));
            sourceEditor.setFieldValue(lsName, aModelObject);

            setCompleteName(aModelObject, lsName);

            mergeProperties(aModelObject, sourceEditor);

            // A container inserted with children: each child is inserted recursively. The parent's
            // node is selected again before each child, because the recursive insert moves the
            // selection.
            if (aModelObject instanceof IContainer) {
                IContainer parent = (IContainer)aModelObject;

                if (parent.getComponentCount() > 0) {
                    for (int i = 0; i < parent.getComponentCount(); i++) {
                        IComponent loComponent = parent.getComponent(i);
                        rebindDataBooks(loComponent);

                        TreePathFinder loTree = doSynchronizeModelSelection(parent, true);
                        if (loTree != null) {
                            insertComponent(loTree, loComponent);
                        }
                    }
                }

                // Leaves the selection on the inserted container's own row.
                doSynchronizeModelSelection(aModelObject, false);
            }

        }
        catch (ModelException leME) {
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * Update that also checks the parent's layout row.
     */
    private void refreshComponent(TreePathFinder aModelObjectFinder, IComponent aModelObject) {
        updateComponent(aModelObjectFinder, aModelObject, true);
    }

    /**
     * Updates an existing field in the source.
     * 
     * @param aoModelObjectFinder
     *            tree node of the source field, which will be updated
     * @param aoModelObject
     *            the new field, which will be updated
     * @param lbChildRefresh
     *            whether the layout of the parent is synchronized too
     */
    private void updateComponent(TreePathFinder aoModelObjectFinder, IComponent aoModelObject, boolean lbChildRefresh) {
        IContainer loParent = aoModelObject.getParent();

        // New position in the parent; it becomes SORT.
        int lnSort = loParent.indexOf(aoModelObject);

        applyDesignDefaults(aoModelObject);
        applyDesignDefaults(loParent);

        try {
            SimpleJavaSource sourceEditor = getWorkScreenInstances();

            if (lbChildRefresh) {
                ILayout loConLayout = loParent.getLayout();

                IDataRow dataRow = (IDataRow)componentBook.getDataRow(0);

                // An existing layout row in the parent: only its properties are merged. A layout
                // that has no row yet gets one inserted, as on insert.
                if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                    componentBook.setSelectedRow(0);
                    mergeProperties(sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")), sourceEditor);
                }
                else if (loConLayout != null) {
                    boolean exists;
                    String lsName;

                    componentBook.setSelectedRow(-1);
                    componentBook.insert(false);

                    lsName = sourceEditor.getFieldName(loConLayout);

                    if (lsName != null) {
                        debug("-------- Add existing Layout: ", lsName);
                        exists = true;
                    }
                    else {
                        lsName = createFieldName(loConLayout, sourceEditor);
                        debug("-------- New Layout: ", lsName);
                        exists = false;
                    }

                    componentBook.setValue("NAME", lsName);
                    componentBook.setValue("TYPE", loConLayout.getClass().getName());
                    componentBook.setValue("FIELD_TYPE", "UI");
                    componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loConLayout));
                    componentBook.setValue("DESCRIPTION", lsName + ".");

                    mergeImports(sourceEditor);

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    }

                    componentBook.saveSelectedRow();

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }

                    mergeProperties(loConLayout, sourceEditor);

                    putTreePath(loConLayout, aoModelObjectFinder.getChild(componentBook));
                    sourceEditor.setFieldValue(lsName, loConLayout);

                    if (aoModelObjectFinder.selectTreePath()) {
                        mergeProperties(loParent, sourceEditor);
                    }
                }
            }

            // A container's own layout row is checked the same way, but within the container's
            // node.
            if (aoModelObject instanceof IContainer) {

                TreePathFinder loTree = doSynchronizeModelSelection(aoModelObject, true);

                ILayout loLayout = ((IContainer)aoModelObject).getLayout();
                IDataRow dataRow = componentBook.getDataRow(0);

                if (dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout) {
                    componentBook.setSelectedRow(0);
                    mergeProperties(sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")), sourceEditor);
                }
                else if (loLayout != null) {
                    boolean exists;
                    String lsName;

                    componentBook.setSelectedRow(-1);
                    componentBook.insert(false);

                    lsName = sourceEditor.getFieldName(loLayout);

                    if (lsName != null) {
                        debug("-------- Add existing Layout: ", lsName);
                        exists = true;
                    }
                    else {
                        lsName = createFieldName(loLayout, sourceEditor);
                        debug("-------- New Layout: ", lsName);
                        exists = false;
                    }

                    componentBook.setValue("NAME", lsName);
                    componentBook.setValue("TYPE", loLayout.getClass().getName());
                    componentBook.setValue("FIELD_TYPE", "UI");
                    componentBook.setValue("CONSTRUCTOR", sourceEditor.getConstructorSource(loLayout));
                    componentBook.setValue("DESCRIPTION", lsName + ".");

                    mergeImports(sourceEditor);

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                    }

                    componentBook.saveSelectedRow();

                    if (exists) {
                        ((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }

                    mergeProperties(loLayout, sourceEditor);

                    putTreePath(loLayout, loTree.getChild(componentBook));
                    sourceEditor.setFieldValue(lsName, loLayout);

                    if (loTree.selectTreePath()) {
                        mergeProperties(loParent, sourceEditor);
                    }
                }
            }

            doSynchronizeModelSelection(aoModelObject, false);

            // true if the component stays in the same parent
            boolean lbOnly = getCompleteName((String)componentBook.getValue("PARENT_METHOD"),
                (String)componentBook.getValue("PARENT_NAME")).equals(getCompleteName(loParent));

            int lnSelectedRow = componentBook.getSelectedRow();

            ((RemoteDataBook)componentBook).setWritebackEnabled(false);

            try {
                if (lbOnly) {
                    boolean lbHasLayout = loParent.getLayout() != null;
                    int lnMinSorter = lnSort + (lbHasLayout ? 1 : 0); // 1 für Layout

                    // Target row of the move, clamped to the last row; with a layout row the
                    // component at index n sits on row n + 1 (e.g. index 2 is row 3).
                    int lnLength = Math.min(lnMinSorter, componentBook.getRowCount() - 1);

                    // Moved up: rows from the target row down to just above the old row each get
                    // SORT one higher, from the bottom up. Example with a layout, old row 4, new
                    // index 1: rows 3 and 2 get SORT 3 and 2, and the moved row gets 1 below.
                    if (lnSelectedRow > lnLength) {
                        for (int x = lnSelectedRow - 1; x >= lnLength; x--) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", BigDecimal.valueOf(x + 1 - (lbHasLayout ? 1 : 0)));
                            componentBook.saveSelectedRow();
                        }
                    }
                    else {
                        // Moved down: rows after the old row up to the target each get SORT one
                        // lower, closing the gap the moved row leaves.
                        for (int x = lnSelectedRow + 1; x <= lnLength; x++) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", BigDecimal.valueOf(x - 1 - (lbHasLayout ? 1 : 0)));
                            componentBook.saveSelectedRow();
                        }
                    }
                }
                else {
                    IDataRow dataRow = componentBook.getDataRow(0);
                    boolean lbEqual = dataRow != null && sourceEditor.getFieldValue(dataRow.getValueAsString("NAME")) instanceof ILayout
                        ? true
                        : false;

                    // Moved to another parent: rows after it in the old parent shift up by one.
                    // The layout offset is taken from whether row 0 of the old parent is a layout
                    // field.
                    for (int x = lnSelectedRow + 1, lnRows = componentBook.getRowCount(); x < lnRows; x++) {
                        componentBook.setSelectedRow(x);
                        componentBook.setValue("SORT", BigDecimal.valueOf(x - 1 - (lbEqual ? 1 : 0)));
                        componentBook.saveSelectedRow();
                    }

                    // Selecting the new parent's tree path switches componentBook to the new
                    // parent's rows, so the loop below renumbers there.
                    aoModelObjectFinder.getChild(null).selectTreePath();

                    // Makes room at lnSort in the new parent by raising every SORT at or above it
                    // by one; rows without SORT are left alone.
                    for (int x = componentBook.getRowCount() - 1; x >= 0; x--) {
                        componentBook.setSelectedRow(x);

                        BigDecimal loValue = (BigDecimal)componentBook.getValue("SORT");

                        if (loValue != null && loValue.intValue() >= lnSort) {
                            componentBook.setSelectedRow(x);
                            componentBook.setValue("SORT", (loValue.intValue()) + 1);
                            componentBook.saveSelectedRow();
                        }
                    }
                }
            }
            finally {
                ((RemoteDataBook)componentBook).setWritebackEnabled(true);
            }

            doSynchronizeModelSelection(aoModelObject, false);

            String lsConstraint = getComponentConstraintSource(loParent, aoModelObject);

            // Row now points to the parent the component currently sits in.
            componentBook.setValue("PARENT_NAME", getFieldName(getCompleteName(loParent)));
            componentBook.setValue("PARENT_METHOD", getMethodName(getCompleteName(loParent)));
            componentBook.setValue("CONSTRAINTS", lsConstraint);
            componentBook.setValue("SORT", lnSort);

            // If PARENT_NAME, CONSTRAINTS and SORT equal the original row, only properties
            // changed. The row is saved without writeback and only the properties are merged;
            // otherwise the row is written and the tree paths below it are rebuilt.
            if (componentBook.equals(componentBook.getOriginalDataRow(), comparedColumns)) {
                debug("-------- Internal Update field: ",
                    componentBook.getValue("NAME"),
                    "  ",
                    lsConstraint,
                    "  ",
                    lnSort);

                ((RemoteDataBook)componentBook).setWritebackEnabled(false);
                componentBook.saveSelectedRow();
                ((RemoteDataBook)componentBook).setWritebackEnabled(true);

                mergeProperties(aoModelObject, sourceEditor);
            }
            else {
                debug("-------- Update field: ",
                    componentBook.getValue("NAME"),
                    "  ",
                    lsConstraint,
                    "  ",
                    lnSort);

                mergeImports(sourceEditor);

                putTreePath(aoModelObject, aoModelObjectFinder.getChild(componentBook));

                componentBook.saveSelectedRow();
                doSynchronizeModelSelection(aoModelObject, false);

                mergeProperties(aoModelObject, sourceEditor);

                // The tree path of this row changed, so every descendant field registered with a
                // tree path gets its new path.
                updateChildFields(aoModelObjectFinder.getChild(componentBook),
                    componentBook.getDataPage(componentBook),
                    sourceEditor);
            }

        }
        catch (ModelException leME) {
            throw new RuntimeException("---------------- Source Save Error!!!", leME);
        }
    }

    /**
     * Walks the detail pages depth-first. Only objects that already have a tree path get a new
     * one; the rest are left unregistered.
     */
    private void updateChildFields(TreePathFinder aoTreePathFinder, IDataPage aoDataPage, SimpleJavaSource aoSource)
      throws ModelException {
        aoDataPage.fetchAll();

        for (int i = 0, lnRows = aoDataPage.getRowCount(); i < lnRows; i++) {
            IChangeableDataRow loDataRow = aoDataPage.getDataRow(i);

            TreePathFinder loTempTreePathFinder = aoTreePathFinder.getChild(loDataRow);

            Object loModelObject = aoSource.getFieldValue(loDataRow.getValueAsString("NAME"));

            if (containsTreePath(loModelObject)) {
                putTreePath(loModelObject, loTempTreePathFinder);
            }

            updateChildFields(loTempTreePathFinder, componentBook.getDataPage(loDataRow), aoSource);
        }
    }

    private String createComponentFieldName(IContainer aoParent,
        String asParentFieldName,
        IComponent aoComponent,
        SimpleJavaSource aoWorkScreenSourceWriter)
      throws ModelException {
        // Children of a split panel, tabsets excepted, are named after the parent field plus First
        // or Second by index. Example: parent splitMain gives splitMainFirst for index 0 and
        // splitMainSecond otherwise.
        if (aoParent instanceof ISplitPanel && !(aoParent instanceof ITabsetPanel)) {
            if (aoParent.indexOf(aoComponent) == 0) {
                setCompleteName(aoComponent, asParentFieldName + "First");
            }
            else {
                setCompleteName(aoComponent, asParentFieldName + "Second");
            }
        }

        return createFieldName(aoComponent, aoWorkScreenSourceWriter);
    }

	
	
	/**
	 * Creates a field name for the given object. Enumerates the type name, eg. 'UITextField' to
	 * 'textField' to 'textField1'.
	 * 
	 * @param pObj
	 *            Object to retrieve field name.
	 * @param pSource
	 *            class to add field.
	 * @return Name of added field.
	 */
	public String createFieldName(Object pObj, SimpleJavaSource pSource) throws ModelException
	{
		String name = null;
		String nameBase;

		int num = 1;
		boolean forceNumber = false;
		boolean valid = false;

		name = getFieldName(getCompleteName(pObj));

		if (name == null)
		{
			if (pObj instanceof IComponent)
			{
				try
				{
					if (pObj instanceof IValidator)
					{
						name = StringUtil.convertToMethodName("validate", ((Validator)pObj).getColumnName());
					}
					else if (pObj instanceof IEditorControl)
					{
						String prefix;
						if (pObj.getClass().getSimpleName().toLowerCase().contains("filter"))
						{
							prefix = "filter";
						}
						else
						{
							prefix = "edit";
						}
						IEditorControl editor = (IEditorControl)pObj;
						name = StringUtil.convertToMethodName(prefix, ((IDataBook)editor.getDataRow()).getName());
						if (editor.getColumnName() != null)
						{
							name = StringUtil.convertToMethodName(name, editor.getColumnName());
						}
					}
					else if (pObj instanceof ITableControl)
					{
						String prefix;
						String cn = pObj.getClass().getSimpleName().toLowerCase();
						if (cn.contains("chart"))
						{
							prefix = "chart";
						}
						else if (cn.contains("filter"))
						{
							prefix = "filter";
						}
						else
						{
							prefix = "table";
						}
						name = StringUtil.convertToMethodName(prefix, ((ITableControl)pObj).getDataBook().getName());
					}
				}
				catch (Exception e1)
				{
					// exception -> no column name
				}
			}
			else if (pObj instanceof IDataBook)
			{
				name = StringUtil.convertToMethodName(pObj instanceof RemoteDataBook ? "rdb" : "mdb", ((IDataBook)pObj).getName());
			}
		}

		// Any exception while deriving a name leaves it null, so this class-name fallback also
		// covers unbound editors and tables.
		if (name == null)
		{
			name = pObj.getClass().getSimpleName();

			if (pObj instanceof IComponent && ((IComponent)pObj).getParent() instanceof IWorkScreen)
			{
				// The component placed directly on the work screen is named e.g. "panelMain" and
				// is not numbered.
				name += "Main";
			}
			else if (pObj instanceof ILabel && !StringUtil.isEmpty(((ILabel)pObj).getText()))
			{
				name = StringUtil.convertToMethodName(name, ((ILabel)pObj).getText());
			}
			else
			{
				// A bare class name always gets a number, e.g. "UIButton" becomes "button1" and
				// never plain "button".
				forceNumber = true;
			}
		}

		//is 'UIButtonPanel' & co
		if (name.startsWith("UI"))
		{
			nameBase = StringUtil.formatMemberName(name.substring(2));
		}
		else
		{
			nameBase = StringUtil.formatMemberName(name);
		}

		nameBase = StringUtil.convertToName(nameBase);
		name = nameBase;

		Object fieldObj = pSource.getFieldValue(name);

		// A field holding pObj itself is no clash; numbering starts only for another object or a
		// forced number.
		if (forceNumber || (fieldObj != null && fieldObj != pObj))
		{
			//field exists => increase number
			valid = false;

			// Trailing digits are stripped before numbering, so a clash on "edit2" tries "edit1",
			// "edit2", … instead of "edit21", "edit22".
			int nameBaseLength = nameBase.length();
			while (nameBaseLength > 0)
			{
				if (Character.isDigit(nameBase.charAt(nameBaseLength - 1)))
				{
					nameBaseLength--;
				}
				else
				{
					break;
				}
			}
			nameBase = nameBase.substring(0, nameBaseLength);

			while (!valid)
			{
				name = nameBase + (num++);
				fieldObj = pSource.getFieldValue(name);
				// A field that already holds this same object counts as free, so renaming an
				// existing component can keep its current name.
				valid = fieldObj == null || fieldObj == pObj;
			}
		}
		return name;
	}
	
	/**
	 * Returns a nice label for the given object.
	 * 
	 * @param pObj
	 *            Object to get label for.
	 * @return the label.
	 */
	public String getDisplayLabelForObject(Object pObj)
	{
		String label = null;
		try
		{
			if (pObj instanceof ILabel)
			{
				String str = ((ILabel)pObj).getText();
				// 6 and 7 are the lengths of "<html>" and "</html>".
				if (str.startsWith("<html>"))
				{
					str = str.substring(6);
				}
				if (str.endsWith("</html>"))
				{
					str = str.substring(0, str.length() - 7);
				}
				// Texts over 30 chars keep the first 30, then "...", then the tail from max(33,
				// length - 6): a 40-char text keeps chars 34..39, a 35-char text only chars
				// 33..34.
				if (str.length() > 30)
				{
					str = str.substring(0, 30).trim()
								+ "..." + str.substring(Math.min(str.length(), Math.max(33, str.length() - 6))).trim();
				}
				if (!StringUtil.isEmpty(str))
				{
					return str;
				}
			}

			if (pObj instanceof IDataBook)
			{
				IDataBook dbk = (IDataBook)pObj;

				label = dbk.getName();
				// Same-named data books are counted in getAllDataBooks order up to this one; the
				// first keeps the plain label, the second gets "(2)". A book missing from that
				// list counts every same-named book.
				int num = 1;
				IDataBook[] allDataBooks = getAllDataBooks();
				for (int i = 0; i < allDataBooks.length; i++)
				{
					if (allDataBooks[i] != pObj)
					{
						if (label.equals(allDataBooks[i].getName()))
						{
							num++;
						}
					}
					else
					{
						break;
					}
				}

				label = label.replace(".subStorages.", " - ");
				label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(label));
				if (num > 1)
				{
					label += "(" + num + ")";
				}
				return label;
			}
			else if (pObj instanceof IEditorControl && !(pObj instanceof IValidator))
			{
				IEditorControl editor = (IEditorControl)pObj;

				label = getDisplayLabelForObject(editor.getDataRow()); 

				if (editor.getColumnName() == null)
				{
					// Without a column only a FilterEditor gets a label, e.g. "Customer.*"; other
					// editors yield null.
					if (pObj instanceof FilterEditor)
					{
						return label + ".*";
					}
					return null;
				}
				else
				{
					try
					{
						return label + "." + editor.getDataRow().getRowDefinition().getColumnDefinition(editor.getColumnName()).getLabel();
					}
					catch (ModelException e1)
					{
						// If the column definition cannot be read, the raw column name stands in
						// for its label.
						return label + "." + editor.getColumnName();
					}
				}
			}
			else if (pObj instanceof ITableControl)
			{
				return getDisplayLabelForObject(((ITable)pObj).getDataBook());
			}
			else if (pObj instanceof ITreeControl)
			{
				IDataBook[] dbs = ((ITreeControl)pObj).getDataBooks();
				if (dbs != null && dbs.length > 0)
				{
					label = getDisplayLabelForObject(dbs[0]);
					for (int i = 1; i < dbs.length; i++)
					{
						label += '|'+ getDisplayLabelForObject(dbs[i]);
					}
				}
				return label;
			}
			else if (pObj instanceof ILayout)
			{
				// A layout is labelled by the name of the field whose container uses it; with no
				// match the null label is returned.
				SimpleJavaSource source = getWorkScreenInstances();
				String[] fieldNames = source.getFieldNames();
				for (String name : fieldNames)
				{
					Object fieldValue = source.getFieldValue(name);
					if (fieldValue instanceof IContainer && ((IContainer)fieldValue).getLayout() == pObj )
					{
						return name;
					}
				}
			}
			else
			{
				return label;
			}
		}
		catch (Exception e)
		{
			//no dispLabel e.g. chart.setDataBook(null)
		}
		return label;
	}
	
	/**
	 * Returns a nice full label for the given field name.
	 * 
	 * @param pFieldName The field name
	 * @return the nice label
	 */
	public String getFullDisplayLabelForField(String pFieldName) throws ModelException
	{
		Object pObj = getWorkScreenInstances().getFieldValue(pFieldName);
		
		if (pObj == null)
		{
			// Unknown field names are rejected rather than given an empty label.
			throw new IllegalArgumentException("Field " + pFieldName + " does not exist!");
		}
		
		String label = pObj.getClass().getSimpleName();

		if (label.startsWith("UI"))
		{
			label = label.substring(2);
		}

		label = StringUtil.convertMethodNameToText(label);
		String lbl = getDisplayLabelForObject(pObj);
		
		if (lbl == null)
		{
			// Objects without a display label fall back to their field name.
			lbl = pFieldName;
		}
		try
		{
			// FilterEditor is checked before IEditor so it reads "Search" and not "Editor";
			// validators keep their class-derived text.
			if (pObj instanceof FilterEditor)
			{
				label = "Search";
			}
			else if (pObj instanceof IEditor)
			{
				if (pObj instanceof LabelControl)
				{
					label = "Label Control";
				}
				else if (pObj instanceof RowCounter)
				{
					label = "Record Counter";
				}
				else if (!(pObj instanceof IValidator))
				{
					label = "Editor";
				}
			}
			else if (pObj instanceof ITable)
			{
				label = "TableView";
			}
			else if (pObj instanceof IGroupPanel)
			{
				label = "Group Panel";
			}
			else if (pObj instanceof ITabsetPanel)
			{
				if (pObj instanceof MorphPanel)
				{
					label = "Editing Panel";
				}
				else
				{
					label = "Tabset";
				}
			}
			else if (pObj instanceof ISplitPanel)
			{
				label = "Split";
			}
			else if (pObj instanceof IDataBook)
			{
				label = "Table"; 
			}
		}
		catch (Exception e1)
		{
		}
			
		// The type is translated alone first, then the whole bracketed text, e.g. "[Editor:
		// Customer.Name]".
		label = "[" + translate(label) + ": " + lbl + "]";

		return wizardManager.getVisionX().translate(label);
	}
	
	/**
	 * Merges a components properties into a source.
	 * 
	 * @param pObject Component to eval properties.
	 * @param pSource Java source to update.
	 * @throws ModelException If an error occurs.
	 */
	public void mergeProperties(Object pObject, SimpleJavaSource pSource) throws ModelException
	{
		updateDesignSource(pObject, pSource, null);
	}
	
	/**
	 * Removes all whitespaces in the statement besides the whitespaces in quotes.
	 * 
	 * @param pStatement The statement
	 * @return the formatted statement
	 */
	public static String removeWhiteSpaceInStatement(String pStatement)
	{
		if (pStatement == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(pStatement.length());
		// Boundaries come in start/end pairs; text between pairs loses its whitespace, quoted
		// parts are copied unchanged, so a = "x y" ; becomes a="x y";.
		int[] bndry = StringUtil.getQuotedBoundaries(pStatement);
		int offset = 0;
		
		for (int i = 0; i < bndry.length; i+=2)
		{
			sb.append(StringUtil.removeWhitespaces(pStatement.substring(offset, bndry[i])));
			sb.append(pStatement.substring(bndry[i], bndry[i + 1]));
			offset = bndry[i + 1];
		}
		
		sb.append(StringUtil.removeWhitespaces(pStatement.substring(offset)));
		
		return sb.toString();
	}

	/** the property names that may hold a name. */
	private static final String[] namePropertyNames = {"name", "title", "class", "generator", "text", "label", ""};
	
	/** object store names that are used by the designer and are not stored in the design. */
	private static final String[] designPropertyNames = {"fieldName", "TRIGGERS", "DESIGN_TIME", "dividerPosition",
			"additionalLayoutSize", "preferredLayoutSize", "minimumLayoutSize", "ignorerecreate", "ignoreMinimumSize",
			"ignoreBackground", "replacedEditor", "recreate", "ignoreMouseEvents", "temporary"};
 
	/**
	 * Merges imports from source into designer.
	 * 
	 * @param pSource the source of the current edited design file
	 * @exception ModelException if SELECT, INSERT, UPDATE or DELETE on imports book failed
	 */
	public void mergeImports(SimpleJavaSource pSource) throws ModelException
	{
		List         lImportsInSource = pSource.getImports();
		List         lImportsInDesign;
		String       lImport;
		
		importBook.fetchAll();
		lImportsInDesign = new ArrayUtil(lImportsInSource);
		
		// This runs bottom to top so a delete does not shift rows still to visit.
		for (int i = importBook.getRowCount() - 1; i >= 0; i--)
		{
			importBook.setSelectedRow(i);
			lImport = importBook.getValueAsString("IMPORT");
			if (lImportsInSource.contains(lImport))
			{
				// Only one occurrence is removed, so an import listed twice in the source stays in
				// the list and is inserted.
				lImportsInDesign.remove(lImport);
			}
			else // import not found in source -> delete from design
			{
				debug("Delete import ", lImport);
				importBook.delete();
			}
		}
		
		// What remains are source imports that have no design row yet.
		for (int i = 0; i < lImportsInDesign.size(); i++)
		{
			lImport = (String)lImportsInDesign.get(i);
			debug("Insert import ", lImport);
			importBook.insert(false);
			importBook.setValue("IMPORT", lImport);
		}
		// All inserts and deletes are saved in one call at the end.
		importBook.saveAllRows();
	}
	
	/**
	 * Gets the complete name of a component, prefix + . + name.
	 * 
	 * @param pPrefix specifies the prefix
	 * @param pName specifies the name of a component within pPrefix
	 * @return complete name, pName if pPrefix is <code>null</code> and concatenation of both otherwise
	 */
	public String getCompleteName(String pPrefix, String pName)
	{
		// A null prefix returns pName unchanged; for example, ("panel", "button") gives
		// "panel.button".
		if (pPrefix == null)
		{
			return pName;
		}
		else
		{
			return pPrefix + "." + pName;
		}
	}
	
	/**
	 * Calculate the field name from complete name.
	 * 
	 * @param pFieldCompleteName the complete name, field name or complete method name
	 * @return field name or <code>null</code> if pFieldCompleteName is <code>null</code>
	 */
	public String getFieldName(String pFieldCompleteName)
	{
		int lDot;
		
		if (pFieldCompleteName == null)
		{
			return null;
		}
		
		// The last segment is taken; for example, "a.b.c" gives "c" and "button" gives "button".
		lDot = pFieldCompleteName.lastIndexOf('.');
		if (lDot < 0)
		{
			return pFieldCompleteName;
		}
		else
		{
			return pFieldCompleteName.substring(lDot + 1);
		}
	}
	
	/**
	 * Calculate the method from complete method name.
	 * 
	 * @param pFieldCompleteName the complete name, field name or complete method name
	 * @return method name or <code>null</code> if pFieldCompleteName is <code>null</code> or method name not present
	 */
	public String getMethodName(String pFieldCompleteName)
	{
		if (pFieldCompleteName == null)
		{
			return null;
		}
		
		// The text before the first dot is taken; for example, "a.b.c" gives "a", and a name
		// without a dot gives null.
		int lFirstDot = pFieldCompleteName.indexOf('.');
		if (lFirstDot < 0)
		{
			return null;
		}
		else
		{
			return pFieldCompleteName.substring(0, lFirstDot);
		}
	}

	/**
	 * Updates the design data of the specified object.
	 * <p>
	 * Compare properties in design with that of specified object. 
	 * Add, delete and change properties in design where appropriate.
	 * 
	 * @param pDesignObject the design object
	 * @param pSource the source of the object or some other sources
	 * @param pCompleteName if pSource specifies more than one source, pCompleteName is the field name of the source of the design object
	 * @exception ModelException if accessing the design books failed
	 */
	private void updateDesignSource(Object pDesignObject, SimpleJavaSource pSource, String pCompleteName) throws ModelException
	{
		List               lChangedProperties;        
		String             lPropertyName;
		String             lPropertyValueSource;
		String             lPropertyValueSavedInDesign;
		
		lChangedProperties = pSource.getChangedPropertyNames(pDesignObject);
		// "name" is kept as a property only for data books, data rows and UIComponents. For every
		// other type it is dropped from the changed list.
		if ((pDesignObject instanceof IDataBook) || (pDesignObject instanceof IDataRow) || (pDesignObject instanceof UIComponent))
		{
			// IDataRow always has cell editor -> no name property for this class
			// IDataBook for IBean, always instance of IDataBook but handled as IBean -> no name property for this class
		}
		else
		{
			lChangedProperties.remove("name");
		}
		
		if (pDesignObject instanceof IComponent)
		{
			IComponent lDesignComponent = (IComponent)pDesignObject;
			IContainer lParent = lDesignComponent.getParent();
			
			// bounds are stored for components in containers without layout manager
			if ( (lParent != null) && !(lParent instanceof ISplitPanel) && !(lParent instanceof ITabsetPanel) && !(lParent instanceof IPopupMenu) && !(lParent instanceof IMenu) && (lParent.getLayout() == null))
			{
				// Bounds are stored only when the parent has no layout and is not a split, tabset,
				// popup menu or menu.
				lChangedProperties.add("bounds");
			}
			
			// erase "minimumSize" from changed properties if "minimumSize" has same value like the ignored "minimumSize"
			if (lDesignComponent.isMinimumSizeSet() && lDesignComponent instanceof UIComponent)
			{
				IDimension lMinimumSize = lDesignComponent.getMinimumSize();
				IDimension lIgnoreMinimumSize = (IDimension)((UIComponent)lDesignComponent).getObject("ignoreMinimumSize");
				// A minimum size equal to the stored ignore marker is treated as unchanged. Any
				// other size clears the marker, so the size is stored from then on.
				if ( lIgnoreMinimumSize != null && lMinimumSize.getWidth() == lIgnoreMinimumSize.getWidth() && lMinimumSize.getHeight() == lIgnoreMinimumSize.getHeight())
				{
					lChangedProperties.remove("minimumSize");
				}
				else
				{
					// the minimum size was modified, don't ignore modified size
					((UIComponent)lDesignComponent).putObject("ignoreMinimumSize", null);
				}
			}
			
			if (lDesignComponent.isBackgroundSet() && lDesignComponent instanceof UIComponent)
			{
				IColor lBackground = lDesignComponent.getBackground();
				IColor[] lIgnoreBackground = (IColor[])((UIComponent)lDesignComponent).getObject("ignoreBackground");
				
				// Only the first element of the ignoreBackground array is compared with the
				// current background.
				if (lIgnoreBackground != null && lIgnoreBackground[0].equals(lBackground))
				{
					lChangedProperties.remove("background");
				}
				else
				{
					((UIComponent)lDesignComponent).putObject("ignoreBackground", null);
				}
			}
		}
		
		// update changed properties and delete designer properties that are not in source anymore
		propertyBook.fetchAll();
		for (int i = propertyBook.getRowCount() - 1; i >= 0; i--) // browse from bottom to top that delete is working
		{
			propertyBook.setSelectedRow(i);
			lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
			
			// The row named after the object itself is skipped here and in the insert loop.
			if (!lPropertyName.equals(pCompleteName))
			{
				if (pSource.isPropertyIgnored(pDesignObject, lPropertyName))
				{
					// ignore property setting
				}
				else
				{
					// The remove call runs before the ignore check, so a changed property whose
					// value is ignored is still taken out of the list. It then falls through to
					// the branches below and, unless it has a special name, its design row is
					// deleted.
					if (lChangedProperties.remove(lPropertyName) && !(isIgnoreValue(pDesignObject, lPropertyName)))
					{
						// get the changed value
						try
						{
							lPropertyValueSource = pSource.getPropertyValueSource(pDesignObject, lPropertyName);
							lPropertyValueSavedInDesign = (String)propertyBook.getValue("PROPERTY_VALUE1");
							
							// The comparison ignores whitespace, so a formatting-only difference
							// does not rewrite the stored value.
							if (!removeWhiteSpaceInStatement(lPropertyValueSource).equals(removeWhiteSpaceInStatement(lPropertyValueSavedInDesign)))
							{
								// property value changed, synchronize with source
								debug("Update ", lPropertyName, " from ", lPropertyValueSavedInDesign, " to ", lPropertyValueSource);
								propertyBook.setValue("PROPERTY_VALUE1", lPropertyValueSource);
							}
						}
						catch (RuntimeException pEx)
						{
							error(pEx);
						}
					}
					else if (lPropertyName.equals("putObject") || lPropertyName.equals("labelText") || lPropertyName.equals("labelToolTipText") || lPropertyName.equals("iconAt"))
					{
						// special name for named object storage, checked explicitly below
						// or label text for named component
						// or label tool tip text for named component
						// or icon image of tab index
					}
					else // no changed property with that name
					{
						// designer property not used anymore
						debug("Delete ", lPropertyName);
						propertyBook.delete();
					}
				}
			}
		}

		// insert the remaining changed properties into the design
		for (int i = 0; i < lChangedProperties.size(); i++)
		{
			lPropertyName = (String)lChangedProperties.get(i);
			if (!lPropertyName.equals(pCompleteName))
			{
				if (pSource.isPropertyIgnored(pDesignObject, lPropertyName) || isIgnoreValue(pDesignObject, lPropertyName))
				{
					// ignore property setting
				}
				else // changed property with unknown name, add to property book
				{
					try
					{
						lPropertyValueSource = pSource.getPropertyValueSource(pDesignObject, lPropertyName);
						debug("Insert ", lPropertyName, " is ", lPropertyValueSource);
						propertyBook.insert(false);
						propertyBook.setValue("PROPERTY_NAME", lPropertyName);
						propertyBook.setValue("PROPERTY_VALUE1", lPropertyValueSource);
					}
					catch (RuntimeException pEx)
					{
						error(pEx);
					}
				}
			}
		}
		
		// special handling for object storage
		if (pDesignObject instanceof IObjectStore)
		{
			IObjectStore lObjectStore = (IObjectStore)pDesignObject;
			String       lName;
			String       lQuotedName;
			String       lObjectSourceValue;
			Object       lValue;
			IObjectStore lDefaultObjectStore;
			boolean      lSetToDefaultValue;
			
			// get default value instance
			Class lDesignObjectClass = lObjectStore.getClass();
			// Walk up the superclasses while the default instance is an IBean, so defaults are
			// compared against a plain instance. If no object store is found, no value counts as a
			// default.
			Object lDefaultDesignSourceObject = SimpleJavaSource.getDefaultInstance(lDesignObjectClass);
			while (lDefaultDesignSourceObject instanceof IBean)
			{
				lDesignObjectClass = lDesignObjectClass.getSuperclass();
				lDefaultDesignSourceObject = SimpleJavaSource.getDefaultInstance(lDesignObjectClass);
			}
			if (lDefaultDesignSourceObject instanceof IObjectStore)
			{
				lDefaultObjectStore = (IObjectStore)lDefaultDesignSourceObject;
			}
			else
			{
				lDefaultObjectStore = null;
			}
			
			// add and change missing or modified object store items
			for (Iterator i = lObjectStore.getObjectNames().iterator(); i.hasNext();)
			{
				lName = (String)i.next();
				lValue = lObjectStore.getObject(lName);
				// Without a default store, no value is treated as a default.
				lSetToDefaultValue = lDefaultObjectStore == null ? false : lValue.equals(lDefaultObjectStore.getObject(lName));
				// Designer-internal names, names starting with # and values equal to the default
				// are never written to the design.
				if (ArrayUtil.contains(designPropertyNames, lName) || lName.startsWith("#") || lSetToDefaultValue)   // skip designer properties, #name and default values
				{
				}
				else
				{
					// For the name foo this gives "foo" with the quotes included.
					lQuotedName = "\"" + lName + "\"";
					lObjectSourceValue = pSource.getValueSource(lName);
					// An existing putObject row matches when PROPERTY_VALUE1 holds either the
					// quoted literal name or the value source of the name, so both spellings are
					// recognised.
					int lRow = propertyBook.searchNext(new Equals("PROPERTY_NAME", "putObject").and(new Equals("PROPERTY_VALUE1", lQuotedName).or(new Equals("PROPERTY_VALUE1", lObjectSourceValue))));
					lPropertyValueSource = pSource.getValueSource(lValue);
					if (lRow < 0) // missing object store property, add change to design file
					{
						debug("Insert putObject ", lObjectSourceValue, ", ", lPropertyValueSource);
						propertyBook.insert(false);
						propertyBook.setValue("PROPERTY_NAME", "putObject");
						propertyBook.setValue("PROPERTY_VALUE1", lObjectSourceValue);
						propertyBook.setValue("PROPERTY_VALUE2", lPropertyValueSource);
					}
					else
					{
						propertyBook.setSelectedRow(lRow);
						if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lObjectSourceValue)) &&
									CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lPropertyValueSource)))
						{
							// no update required if same value
						}
						else
						{
							debug("Update putObject ", lObjectSourceValue, ", ", lPropertyValueSource);
							// Only the value is rewritten. PROPERTY_VALUE1 keeps whichever name
							// spelling the row was matched by.
							propertyBook.setValue("PROPERTY_VALUE2", lPropertyValueSource);
						}
					}
				}
			}
			
			// remove missing object store items
			for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
			{
				propertyBook.setSelectedRow(i);
				lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
				if (lPropertyName.equals("putObject"))
				{
					// PROPERTY_VALUE1 holds a source expression, so it is executed to get the
					// object name back before the store is checked.
					lName = (String)pSource.execute(propertyBook.getValueAsString("PROPERTY_VALUE1"));
					lValue = lObjectStore.getObject(lName);
					// True only when the value is non-null, a default store exists and the value
					// equals its default. Rows inserted above have non-default values and survive
					// this pass.
					lSetToDefaultValue = !(lValue == null || lDefaultObjectStore == null || !lValue.equals(lDefaultObjectStore.getObject(lName)));
					if (lValue == null || lSetToDefaultValue) // delete name if value no more present in source or set to default
					{
						debug("Delete putObject ", lName);
						propertyBook.delete();
					}
				}
			}
		}
		
		// process label text and label tool tip text values of AdvancedFormLayout
		if (pDesignObject instanceof AdvancedFormLayout)
		{
			AdvancedFormLayout lLayout = (AdvancedFormLayout)pDesignObject;
			IComponent lComponent;
			String     lFieldName;
			And        lSearch;
			String     lValue;
			int        lRow;
			Collection lComponents;
			
        	// update and add missing label texts to design file
        	lComponents = lLayout.getLabelTextComponents();
        	for (Iterator i = lComponents.iterator(); i.hasNext();)
        	{
        		lComponent = (IComponent)i.next();
        		
        		// a replaced component is stored with the name of the last selected component
        		lFieldName = pSource.getFieldName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		if (lFieldName == null)
        		{
        			// This is the fallback name when the source has no field for the component.
        			lFieldName = getCompleteName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		}
        		
        		// A component without a name cannot be keyed in the design, so its label text is
        		// not stored.
        		if (lFieldName == null) // no check of label text if component not part of design file
        		{
        		}
        		else
        		{
        			lSearch = new Equals("PROPERTY_NAME", "labelText").and(new Equals("PROPERTY_VALUE1", lFieldName));
        			lRow = propertyBook.searchNext(lSearch);
        			lValue = pSource.getValueSource(lLayout.getLabelText(lComponent));
        			if (lRow < 0) // missing label text entry in design file, insert and update design file
        			{
        				debug("Insert AdvancedFormLayout.setLabelText ", lFieldName, ", ", lValue);
        				propertyBook.insert(false);
        				propertyBook.setValue("PROPERTY_NAME", "labelText");
        				propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        				propertyBook.setValue("PROPERTY_VALUE2", lValue);
        			}
        			else // check for updates
        			{
        				propertyBook.setSelectedRow(lRow);
        				// The field name already matched the search, so in practice only a change
        				// in the label value triggers the update.
        				if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lFieldName)) &&
	                                	CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
        				{
        					// no update required if same value
        				}
        				else
        				{
        					debug("Update AdvancedFormLayout.setLabelText ", lFieldName, ", ", lValue);
        					propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        					propertyBook.setValue("PROPERTY_VALUE2", lValue);
        				}
        			}
        		}
        	}
        	
        	// delete missing label texts
        	for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
        	{
        		propertyBook.setSelectedRow(i);
        		lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
        		if (lPropertyName.equals("labelText"))
        		{
        			lFieldName = propertyBook.getValueAsString("PROPERTY_VALUE1");
        			lComponent = (IComponent)pSource.getFieldValue(lFieldName);
        			
        			if (lComponent == null || lLayout.getLabelText(lComponent) == null)
        			{
        				debug("Delete AdvancedFormLayout.setLabelText ", lFieldName);
        				propertyBook.delete();
        			}
        		}
        	}
        	
        	// update and add missing label tool tip texts to design file
        	lComponents = lLayout.getLabelToolTipTextComponents();
        	for (Iterator i = lComponents.iterator(); i.hasNext();)
        	{
        		lComponent = (IComponent)i.next();
        		
        		// a replaced component is stored with the name of the last selected component
        		lFieldName = pSource.getFieldName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		if (lFieldName == null)
        		{
        			lFieldName = getCompleteName(lComponent == replacedComponent ? lastSelectedComponent : lComponent);
        		}
        		
        		if (lFieldName == null) // no check of label tool tip text if component not part of design file
        		{
        		}
        		else
        		{
        			lSearch = new Equals("PROPERTY_NAME", "labelToolTipText").and(new Equals("PROPERTY_VALUE1", lFieldName));
        			lRow = propertyBook.searchNext(lSearch);
        			lValue = pSource.getValueSource(lLayout.getLabelToolTipText(lComponent));
        			if (lRow < 0) // missing label tool tip text entry in design file, insert and update design file
        			{
        				debug("Insert AdvancedFormLayout.setLabelToolTipText ", lFieldName, ", ", lValue);
        				propertyBook.insert(false);
        				propertyBook.setValue("PROPERTY_NAME", "labelToolTipText");
        				propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        				propertyBook.setValue("PROPERTY_VALUE2", lValue);
        			}
        			else // check for updates
        			{
        				propertyBook.setSelectedRow(lRow);
        				if (CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE1")), removeWhiteSpaceInStatement(lFieldName)) &&
	                                	CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
        				{
        					// no update required if same value
        				}
        				else
        				{
        					debug("Update AdvancedFormLayout.setLabelToolTipText ", lFieldName, ", ", lValue);
        					propertyBook.setValue("PROPERTY_VALUE1", lFieldName);
        					propertyBook.setValue("PROPERTY_VALUE2", lValue);
        				}
        			}
        		}
        	}
        	
        	// delete missing label tool tip texts
        	for (int i = propertyBook.getRowCount() - 1; i >= 0; i--)
        	{
        		propertyBook.setSelectedRow(i);
        		lPropertyName = propertyBook.getValueAsString("PROPERTY_NAME");
        		if (lPropertyName.equals("labelToolTipText"))
        		{
        			lFieldName = propertyBook.getValueAsString("PROPERTY_VALUE1");
        			lComponent = (IComponent)pSource.getFieldValue(lFieldName);
        			
        			if (lComponent == null || lLayout.getLabelToolTipText(lComponent) == null)
        			{
        				debug("Delete AdvancedFormLayout.setLabelToolTipText ", lFieldName);
        				propertyBook.delete();
        			}
        		}
        	}
		}
		
	   if (pDesignObject instanceof ITabsetPanel)
	   {
         ITabsetPanel lTabset = (ITabsetPanel)pDesignObject;
         IImage lImage;
         String lIndex;
         String lValue;
         int    lRow;
         
         // examine all tab entries, add or delete store entries
         for (int i = 0; i < lTabset.getComponentCount(); i++)
         {
         	lImage = lTabset.getIconAt(i);
         	// The tab index is the key in PROPERTY_VALUE1; for example, tab 2 is stored as "2".
         	lIndex = String.valueOf(i);
         	lValue = pSource.getValueSource(lImage);
         	And lSearch = new Equals("PROPERTY_NAME", "iconAt").and(new Equals("PROPERTY_VALUE1", lIndex));
         	lRow = propertyBook.searchNext(lSearch);
         	// A row is inserted only for a tab that has an icon. An existing row for a tab without
         	// an icon is deleted below.
         	if (lRow < 0 && lImage != null)
         	{
         		debug("Insert ITabsetPanel.setIconAt ", lIndex, ", ", lValue);
         		propertyBook.insert(false);
         		propertyBook.setValue("PROPERTY_NAME", "iconAt");
         		propertyBook.setValue("PROPERTY_VALUE1", lIndex);
         		propertyBook.setValue("PROPERTY_VALUE2", lValue);
         	}
         	else if (lRow >= 0)
         	{
         		propertyBook.setSelectedRow(lRow);
         		if (lImage == null)
         		{
             		debug("Delete ITabsetPanel.setIconAt ", lIndex);
         			propertyBook.delete();
         		}
         		else if (!CommonUtil.equals(removeWhiteSpaceInStatement(propertyBook.getValueAsString("PROPERTY_VALUE2")), removeWhiteSpaceInStatement(lValue)))
         		{
         			debug("Update ITabsetPanel.setIconAt ", lIndex, ", ", lValue);
         			propertyBook.setValue("PROPERTY_VALUE2", lValue);
         		}
         	}
         }
	   }
	   
		// Any failure while syncing events and actions is logged only, so imports are still merged
		// and all books are still saved.
		try
		{
	      // find all designer listeners of pDesignObject
	      List lDesignerListeners;
	      List lChangedListeners;
	      
	      lDesignerListeners = DesigntimeListenerInfo.getDesigntimeListenerInfo(pDesignObject);      
	      
	      lChangedListeners = new ArrayList();
	      
	      // delete events without listener, collect the listeners of the remaining events
	      eventBook.fetchAll();
	      // Listeners that match an event row are moved from lDesignerListeners to
	      // lChangedListeners. Whatever is left in lDesignerListeners has no event row yet and is
	      // inserted below.
	      for (int i = eventBook.getRowCount() - 1; i >= 0; i--)
	      {
	         eventBook.setSelectedRow(i);
	         DesigntimeListenerInfo lExternalListener = DesigntimeListenerInfo.getDesigntimeListenerInfo(lDesignerListeners, eventBook.getValueAsString("EVENT"), eventBook.getValueAsString("ACTION"));
	         if (lExternalListener == null)
	         {
	         	debug("Delete event ", eventBook.getValueAsString("EVENT"), ", ", eventBook.getValueAsString("ACTION"));
	         	eventBook.delete();
	         }
	         else
	         {
	            lChangedListeners.add(lExternalListener);
	            lDesignerListeners.remove(lExternalListener);
	         }
	      }
	      
	      // insert events for the listeners that are not in the design
	      Iterator lIteratorListeners = lDesignerListeners.iterator();
	      while (lIteratorListeners.hasNext())
	      {
	         DesigntimeListenerInfo lExternalListener = (DesigntimeListenerInfo)lIteratorListeners.next();
	         lChangedListeners.add(lExternalListener);
	         String lObjectName = pSource.getFieldName(pDesignObject);
	         String lEvent = lExternalListener.getEvent();
	         String lMethodName;
	         if (pDesignObject instanceof ITabsetPanel)
	         {
	            // For tabsets and data rows the event is part of the method name, so several
	            // events on one object get distinct actions.
	            lMethodName = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", lObjectName), lEvent);
	         }
	         else if (pDesignObject instanceof IDataRow)
	         {
	            // The "rdb" prefix is stripped before the method name is built. For example,
	            // rdbOrders uses Orders.
	            if (lObjectName.startsWith("rdb"))
	            {
	               lObjectName = lObjectName.substring(3);
	            }
	            lMethodName = StringUtil.formatMethodName(StringUtil.convertToMethodName("do", lObjectName), lEvent);
	         }
	         else
	         {
	            lMethodName = StringUtil.convertToMethodName("do", lObjectName);
	         }
	         // The action is stored as a value source; it is executed back into a method name in
	         // the next loop.
	         lExternalListener.setAction(pSource.getValueSource(lMethodName));
         	debug("Insert event ", lExternalListener.getEvent(), ", ", lExternalListener.getAction());
	         eventBook.insert(false);
	         eventBook.setValue("EVENT", lExternalListener.getEvent());
	         eventBook.setValue("ACTION", lExternalListener.getAction());
	      }
	      
	      lIteratorListeners = lChangedListeners.iterator();
	      while (lIteratorListeners.hasNext())
	      {
	         DesigntimeListenerInfo lExternalListener = (DesigntimeListenerInfo)lIteratorListeners.next();
	         String lMethodName = (String)pSource.execute(lExternalListener.getAction());
	         String lDescription = lExternalListener.getDescription();
	         String lParameters = lExternalListener.getParameters();
	         String lSource = DesigntimeListenerInfo.getSourceInsideBlock(lExternalListener.getSource());
	         String lException = lExternalListener.getException();
	         List   lImports = lExternalListener.getImports();
	         
	         int lRow = actionBook.searchNext(new Equals("NAME", lMethodName));
	         if (lRow < 0)
	         {
	            // insert new action
         		debug("Insert action ", lMethodName);
	            actionBook.insert(false);
	            actionBook.setValue("NAME", lMethodName);
	         }
	         else // update existing action
	         {
	            actionBook.setSelectedRow(lRow);
	            String lSourceInside = DesigntimeListenerInfo.getSourceInsideBlock(actionBook.getValueAsString("SOURCE"));
	            if (CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("DESCRIPTION")), removeWhiteSpaceInStatement(lDescription)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("PARAMETERS")), removeWhiteSpaceInStatement(lParameters)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(lSourceInside), removeWhiteSpaceInStatement(lSource)) &&
	                CommonUtil.equals(removeWhiteSpaceInStatement(actionBook.getValueAsString("EXCEPTION")), removeWhiteSpaceInStatement(lException)))
	            {
	            	// no update required if same value
	            	continue;
	            }
	            else
	            {
	            	debug("Update action ", lMethodName);
	            }
	         }
	         
	         // merge imports if required
	         if (lImports != null)
	         {
	            Iterator lIteratorImports = lImports.iterator();
	            while (lIteratorImports.hasNext())
	            {
	               String lImportLine = (String)lIteratorImports.next();               
	               // Listener imports are added to the source, not to the import book.
	               // mergeImports copies them across later.
	               pSource.addImport(lImportLine);
	            }
	         }
	         
	         actionBook.setValue("DESCRIPTION", lDescription);
	         actionBook.setValue("PARAMETERS", lParameters);
	         actionBook.setValue("SOURCE", lSource);
	         actionBook.setValue("EXCEPTION", lException);
	      }
		}
	   catch (Throwable pEx)
	   {
	   	error(pEx);
	   }
		
	   // This must run after the event loop, because listener imports are added to pSource there
	   // and only reach the import book here. mergeImports saves the import book itself.
	   mergeImports(pSource);
		debug("Merge imports done");
		
		// Property, event and action rows are saved only after every pass has finished.
		propertyBook.saveAllRows();
		eventBook.saveAllRows();
		actionBook.saveAllRows();
	}


	/**
	 * Configures the menu of the embedded application, while the designer is active.
	 */
	public void doConfigureMenu()
	{
		if (isDesignMode())
		{
			ProjX proj = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
			
			Menu menu = proj.getMenu();
			
			// Undo and redo are made visible but start disabled; checkToFront enables them once a
			// frame is selected.
			menu.setItemVisible("Edit/Undo", true);
			menu.setItemVisible("Edit/Redo", true);
			
			menu.setItemEnabled("Edit/Undo", false);
			menu.setItemEnabled("Edit/Redo", false);
		}
	}


	/**
	 * This method returns the code for the constraint used in adding the control to its parent
	 * container.
	 * 
	 * @param container the container
	 * @param control the control
	 * @return the constraint
	 * @throws ModelException if the work screen instances can't be read
	 */
	private String getComponentConstraintSource(IContainer container, IComponent control) throws ModelException
	{
		int i;
		
		String constraintName = null;
		
		if (container instanceof ITabsetPanel)
		{
			i = container.indexOf(control);
			constraintName = ((ITabsetPanel)container).getTextAt(i);
			
			// A tab without text yields null. Otherwise the text is returned as a quoted Java
			// string literal.
			if (constraintName == null)
			{
				return constraintName;
			}
			else
			{
				return "\"" + constraintName + "\"";
			}
		}
		else if (container instanceof ISplitPanel)
		{
			// Every child not at index 0 is treated as the second component.
			if (container.indexOf(control) == 0)
			{
				constraintName = "UISplitPanel.FIRST_COMPONENT";
			}
			else
			{
				constraintName = "UISplitPanel.SECOND_COMPONENT";
			}
			
			return constraintName;
		}
		else
		{
			ILayout layout = container.getLayout();

			if (layout instanceof IBorderLayout)
			{
				Object value = layout.getConstraints(control);
				
				return borderConstraintNames.get(value);
			}
			else if (layout instanceof IFormLayout)
			{
				SimpleJavaSource instances = getWorkScreenInstances();

				// freeFormAssistant is static and shared. The finally block uninitializes it even
				// when building the source fails, so it is never left bound to this container.
				freeFormAssistant.initialize(container);

				try
				{
					return instances.getFieldName(layout) + freeFormAssistant.getConstraintSource(control);
				}
				finally
				{
					freeFormAssistant.uninitialize();
				}
			}
			else if (layout instanceof IGridLayout)
			{
				SimpleJavaSource instances = getWorkScreenInstances();

				// Grid constraints are written positionally: x and y always; width and height when
				// either differs from 1 or any inset is set; insets last. For example, x 1, y 2,
				// width 1, height 1 with no insets gives "1, 2". Width 2 gives "1, 2, 2, 1".
				IGridConstraints ct = (IGridConstraints)layout.getConstraints(control);

				StringBuilder sbConstraints = new StringBuilder();
				sbConstraints.append(ct.getGridX());
				sbConstraints.append(", ");
				sbConstraints.append(ct.getGridY());

				IInsets insets = ct.getInsets();

				if (ct.getGridWidth() != 1 || ct.getGridHeight() != 1 || insets.getTop() != 0 || insets.getLeft() != 0 || insets.getBottom() != 0 || insets.getRight() != 0)
				{
					sbConstraints.append(", ");
					sbConstraints.append(ct.getGridWidth());
					sbConstraints.append(", ");
					sbConstraints.append(ct.getGridHeight());
				}

				if (insets.getTop() != 0 || insets.getLeft() != 0 || insets.getBottom() != 0 || insets.getRight() != 0)
				{
					sbConstraints.append(", ");
					sbConstraints.append(instances.getValueSource(ct.getInsets()));
				}

				return instances.getFieldName(container.getLayout()) + ".getConstraints(" + sbConstraints + ")";
			}
		}
		
		// Containers with other layouts get no constraint source.
		return null;
	}


	/**
	 * @return the stack panel
	 */
	public StackPanel getStackPanel()
	{
		return stackPanel;
	}

	/**
	 * @return the hierarchy panel
	 */
	public UIPanel getHierarchyPanel()
	{
		return this.hierarchyPanel;
	}
	
	
	public void componentResized()
	{
		if (isDesignMode())
		{
			designPanel.validate();
		}
	}

	
	/**
	 * Finishes the configuration and shows the fold area with the data books.
	 */
	public void showDataTabset()
	{
		if (isDesignMode())
		{
			finishConfiguration();
			
			// The resource is revalidated only when the fold area actually changes to visible.
			if (isFoldAreaVisible() == false)
			{
				setFoldAreaShown(true);
				designPanel.getResource().validate();
			}
		}
	}


	/**
	 * Finishes the configuration and selects the tree path of the work screen. If the
	 * path was selected, the work screen will be unlocked.
	 * 
	 * @param event the event
	 * @throws Throwable if the selection or unlocking fails
	 */
	public void doUnlockAndFinishConfiguration(WorkScreenEvent event) throws Throwable
	{
		finishConfiguration();

		IWorkScreen workScreen = event.getWorkScreen();

		TreePathFinder pathWS = getTreePath(workScreen);
		
		if (pathWS != null && wizardManager != null)
		{
			TreePathFinder path = pathWS.getParent();

			// While the screen data book is being updated, the node of screenDataBook under the
			// grandparent is selected instead of the parent.
			if (screenDataBook.isUpdating())
			{
				path = path.getParent().getChild(screenDataBook);
			}

			// The screen is unlocked only if the tree path could actually be selected.
			if (path.selectTreePath())
			{
				undoRedoManager.unlockWorkScreen();
			}
		}
	}


	/**
	 * Marks the frame of the work screen as readonly, if the screen is locked, and
	 * maps the frame to the tree path of the work screen.
	 * 
	 * @param application the application
	 * @param workScreen the work screen
	 * @throws ModelException if the lock can't be read
	 */
	private void markReadonlyScreen(ProjX application, IWorkScreen workScreen) throws ModelException
	{
		TreePathFinder pathWS = getTreePath(workScreen);
		
		if (pathWS != null)
		{
			IInternalFrame wsFrame = (IInternalFrame)application.getContainer(workScreen);
					
			// A non-null LOCK value means another holder owns the screen. The frame is retitled,
			// named READONLY and its work screen tree path is removed.
			Object lockValue = screenDataBook.getValue("LOCK");
			if (lockValue != null)
			{
				String title;
					
				if (lockValue instanceof LockInfo)
				{
					LockInfo info = (LockInfo)lockValue;
						
					title = wsFrame.getTitle() + " (Readonly, locked by '" + info.getUserName() + "')";
				}
				else
				{
					title = wsFrame.getTitle() + " (Readonly, " + lockValue + "!)";
				}
						
				wsFrame.setTitle(translate(title));
				wsFrame.setName("READONLY");
				
				removeTreePath(workScreen);
			}
			
			// The frame is mapped to the tree path even when the screen is read-only.
			putTreePath(wsFrame, pathWS);
		}
	}


	/**
	 * Marks the opened work screen, centers it if needed and schedules {@link #checkToFront()}.
	 * 
	 * @param event the event
	 * @throws ModelException if the lock can't be read
	 */
	public void doSetTitleAndCheckToFront(WorkScreenEvent event) throws ModelException
	{
		IWorkScreen workScreen = event.getWorkScreen();

		// Falls vorher etwas selektiert war, so wird dies hier deselektiert.
		setSelectedComponent(null);
		
		if (enableMerge == false)
		{
			workScreens.add(workScreen);
		}

		ProjX application = event.getApplication();

		markReadonlyScreen(application, workScreen);
		
		// Falls dies hier gleich das erste Fenster ist, wird es innerhalb der Application
		// zentriert.
		if (centerOnOpen)
		{
			// The flag is consumed by the first opened screen even when the screen is not centered
			// because others are already open.
			this.centerOnOpen = false;
			
			int worksceenCount = application.getWorkScreens().length;
			
			if (worksceenCount == 1)
			{
				IInternalFrame frameWindow;
					
				frameWindow = (IInternalFrame)application.getContainer(workScreen);
				frameWindow.centerRelativeTo(application.getDesktopPane());
			}
		}

		if (enableSelectionSync && enableMerge)
		{
			// The flag coalesces repeated events into a single pending checkToFront. checkToFront
			// sets it back to true first.
			enableSelectionSync = false;

			this.invokeLater(this, "checkToFront");
		}		
	}
	
	
	/**
	 * Schedules {@link #checkToFront()} for the time the wizard is closed and resets the
	 * overlay controls.
	 */
	public void doCheckToFront()
	{
		if (enableSelectionSync && enableMerge)
		{
			enableSelectionSync = false;

			wizardManager.executeWhenWizardClosed(this, "checkToFront");
		}
		
		if (wizardManager.getVisionX() instanceof VisionX)
		{
			((VisionX)wizardManager.getVisionX()).resetOverlayControls();
		}
	}
	
	
	/**
	 * Schedules {@link #updateDataControlsForScreen()} for the time the wizard is closed.
	 */
	public void doUpdateDataControls()
	{
		if (cleanupFinished)
		{
			// At most one updateDataControlsForScreen is pending. It sets cleanupFinished back to
			// true when it runs.
			cleanupFinished = false;
			
			wizardManager.executeWhenWizardClosed(this, "updateDataControlsForScreen");
		}
	}
	
	
	/**
	 * Selects the frame of the active work screen in the designer, or resets the designer
	 * if there is no such frame.
	 */
	public void checkToFront()
	{
		this.enableSelectionSync = true;

		if (wizardManager != null)
		{
			EmbeddedApplication emb = wizardManager.getVisionX().getCurrentApplication();

			if (emb != null && isDesignMode())
			{
				designPanel.resetSelection();
				
				ProjX application = (ProjX)emb.getApplication();
				
				IFrame activeFrame = null;
				UIComponent compFrame;
				
				int cnt = application.getDesktopPane().getComponentCount();
				
				// The first desktop child that is an existing frame is taken, in desktop pane
				// component order.
				for (int i = 0; activeFrame == null && i < cnt; i++)
				{
					compFrame = application.getDesktopPane().getComponent(i);
					
					if (compFrame instanceof IFrame && isExistingComponent(compFrame))
					{
						activeFrame = (IFrame)compFrame;
					}
				}
				
				if (activeFrame != null)
				{
					debug("select: ", activeFrame.getTitle());

					doSelectComponent(activeFrame);
					
					// Undo/redo state and data control updates are best effort. Their failures
					// must not stop the selection.
					try
					{
						undoRedoManager.setUndoRedoEnabled();
					}
					catch (Exception e)
					{
						// Egal ...
					}

					// If an update is already pending, it is not repeated here; the scheduled call
					// will do it.
					if (cleanupFinished)
					{
						try
						{
							updateDataControlsForScreen();
						}
						catch (Exception e)
						{
							// Egal ...
						}
					}
					
					debug(designPanel.getSelectedComponent());
				}
				else
				{
					// With no frame left, the designer returns to its empty state: no data
					// controls, a hidden fold area, a hint label and undo/redo disabled.
					this.activeWorkScreen = null;

					updateDataControls(null);

					setFoldAreaShown(false);

					hierarchyPanel.removeAll();

					this.componentCopies.clear();
					
					addNothingSelectedLabel();
					
					ProjX proj = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
					
					Menu menu = proj.getMenu();
					
					menu.setItemEnabled("Edit/Undo", false);
					menu.setItemEnabled("Edit/Redo", false);
				}

				designPanel.getResource().setDesignMode(true);
			}
		}
	}

	
	/**
	 * Gets whether the fold area is visible.
	 * 
	 * @return true if the fold area is visible
	 */
	private boolean isFoldAreaVisible()
	{
		return foldPanel.isFoldAreaVisible();
	}
	
	
	/**
	 * Shows the content of the fold area.
	 * 
	 * @param shown True if the content should be shown, otherwise false
	 */
	private void setFoldAreaShown(boolean shown)
	{
		foldPanel.setFoldAreaVisible(shown);
		
		// The icons are shown only when the content panel is visible and the fold area is shown.
		dotIcon.setVisible(contentPanel.isVisible() && shown);
		collapseIcon.setVisible(contentPanel.isVisible() && shown);
	}

	
	/**
	 * Shows a hint on {@link #hierarchyPanel}, that nothing was selected.
	 */
	private void addNothingSelectedLabel()
	{
		UILabel label = new UILabel();
		
		label.setText("<html>" + translate("Nothing selected") + "</html>");
		label.setTranslationEnabled(false);
		label.setForeground(darkGrayColor);

		hierarchyPanel.add(label);
	}

	
	/**
	 * Selects a component in the {@link #designPanel} 
	 * 
	 * @param component the component which should be selected
	 */
	public void doSelectComponent(IComponent component)
	{
		if (isDesignMode())
		{
			// A component that has been replaced is redirected to its replacement, so the design
			// panel selects the substitute.
			if (component == lastSelectedComponent)
			{
				designPanel.doSelectComponent(replacedComponent);
			}
			else
			{
				designPanel.doSelectComponent(component);
			}
		}
	}
	
	
	/**
	 * Selects a component without changing the data control.
	 * 
	 * @param component the component which should be selected
	 */
	public void doSelectComponentWithoutDataControl(IComponent component)
	{
		this.dataControlSuppressed = true;
		
		try
		{
			this.doSelectComponent(component);
		}
		finally
		{
			// This is restored in finally so that a failing selection cannot leave data control
			// updates suppressed.
			this.dataControlSuppressed = false;
		}
	}
	
	
	/**
	 * Finds the counterpart of <tt>child</tt> in <tt>parent</tt>.
	 * The returned list contains one or more integer values:
	 * <ul>
	 *   <li>The first integer in the list is either the index of the last found node
	 *       with the same name and the same identifying value or, if none was found, a negative
	 *       value. Negated and reduced by one, it is the index where <tt>child</tt> can be
	 *       inserted. 
	 *   <li>All subsequent integers in the list are the indexes of all nodes named
	 *       like <tt>child</tt>, whether the identifying value matches or not.
	 * </ul>
	 *      
	 * @param parent The parent node where <tt>child</tt> is searched.
	 * @param child The node which might be inserted. 
	 * @return the list of indexes
	 */
	private static List<Integer> getMergeIndexes(XmlNode parent, XmlNode child)
	{
		// The first entry holds the merge result: the index of the last same-named node whose
		// identifying value matches, or (-insertIndex - 1) when nothing matches. The remaining
		// entries are the indexes of every same-named node. For example, if same-named nodes sit
		// at 1 and 4 and neither matches, the list is [-6, 1, 4], which means insert at 5.
		String name = child.getName();
		
		// Lies das identifizierende Attribut des Elements raus.
		String labelValue = null;
		String labelAttribute = null;
		
		if (child.getType() == XmlNode.TYPE_NODE)
		{
			// The first attribute in labelAttributeNames that has a value on the child decides the
			// identity. If none has a value, labelValue stays null and every same-named node
			// counts as a match.
			for (int i = 0; labelValue == null && i < labelAttributeNames.length; i++)
			{
				labelAttribute = labelAttributeNames[i];
				
				labelValue = child.getNodeValue(labelAttribute);
			}
		}
		
		int unmatchedIndex = 0;
		int rowIndex = -1;
		
		List nodes = parent.getNodes();

		List<Integer> mergeIndexes = new ArrayList<Integer>();

		int size = nodes.size();
		for (int i = 0; i < size; i++)
		{
			XmlNode nodeChild = (XmlNode)nodes.get(i);

			if (nodeChild.getType() == child.getType())
			{
				if (name.equals(nodeChild.getName()))
				{
					mergeIndexes.add(Integer.valueOf(i));

					// Jetzt checken, ob das gelabelte Element gefunden wurde.
					if (labelValue != null)
					{
						String value = nodeChild.getNodeValue(labelAttribute);
						
						if (labelValue.equals(value))
						{
							rowIndex = i;
						}
						else
						{
							// Insertion goes after the last same-named node that did not match, so
							// new elements are grouped with their siblings.
							unmatchedIndex = i + 1;
						}
					}
					else
					{
						// Without an identifying value the last same-named node wins, so repeated
						// unlabelled elements always merge into the final one.
						rowIndex = i;
					}
				}
			}
			else if (nodeChild.getType() == XmlNode.TYPE_ATTRIBUTE)
			{
				// Knoten vom Typ 2 bleiben vor der Einfuegeposition.
				unmatchedIndex = i + 1;
			}
		}
		
		if (rowIndex < 0)
		{
			// Subtracting one keeps the code negative even when the insert index is 0 (0 becomes
			// -1), so callers can tell "not found" from a match at index 0.
			mergeIndexes.add(0, Integer.valueOf(-unmatchedIndex - 1));
		}
		else
		{
			mergeIndexes.add(0, Integer.valueOf(rowIndex));
		}
		
		return mergeIndexes;
	}
	
	
	/**
	 * Merges the child elements of <code>system</code> into <code>project</code>.
	 * Elements with the attribute <code>remove</code> set to true are removed, new elements are
	 * inserted at the index given by their <code>position</code> attribute, if possible.
	 * 
	 * @param system the node to merge
	 * @param project the node which receives the merged nodes
	 */
	private static void mergeNodes(XmlNode system, XmlNode project)
	{
		for (XmlNode nSSystem : system.getNodes(XmlNode.TYPE_NODE))
		{
			// Indexes are recomputed for every system node, because earlier inserts and removes in
			// this loop shift the project's children.
			List mergeIndexes = getMergeIndexes(project, nSSystem);
			
			// This removes the result code, so mergeIndexes afterwards holds only the same-named
			// indexes that position refers to.
			int rowIndex = ((Integer)mergeIndexes.remove(0)).intValue();
			
			boolean bRemove = Boolean.parseBoolean(nSSystem.getNodeValue("remove"));
			
			if (rowIndex < 0)
			{
				// Im Projekt wurde kein passendes Element gefunden.
				if (!bRemove)
				{
					try
					{
						// The position attribute counts among the same-named nodes, not among all
						// children. With same-named nodes at 2 and 5, position 1 inserts at 5. A
						// missing, non-numeric or out-of-range position throws, which selects the
						// fallback below.
						rowIndex =  ((Integer)mergeIndexes.get(Integer.parseInt(nSSystem.getNodeValue("position")))).intValue();
					}
					catch (Exception e)
					{
						// Ohne gueltige Position wird an der ermittelten Stelle eingefuegt.
						rowIndex = -rowIndex - 1;
					}

					project.insert(rowIndex, nSSystem);
				}
			}
			else
			{
				// A remove flag on a node that matches nothing in the project is ignored.
				if (bRemove)
				{
					project.remove(rowIndex);
				}
				else
				{
					// Knoten wurden gefunden, das Element existiert in beiden Sichten.
					XmlNode nSProject = project.get(rowIndex);
					
					// Nodes named in elementKeys replace the project node outright, with no
					// attribute or child merge.
					if (ArrayUtil.contains(elementKeys, nSSystem.getName()))
					{
						project.remove(rowIndex);
						project.insert(rowIndex, nSSystem);
					}
					else
					{
						// Zuerst die Knoten vom Typ 2 mergen.
						for (XmlNode nSSAttribute : nSSystem.getNodes(XmlNode.TYPE_ATTRIBUTE))
						{
							mergeIndexes = getMergeIndexes(nSProject, nSSAttribute);
							
							rowIndex = ((Integer)mergeIndexes.remove(0)).intValue();
							
							if (rowIndex < 0)
							{
								nSProject.insert(-rowIndex - 1, nSSAttribute);
							}
							else
							{
								nSProject.get(rowIndex).setValue(nSSAttribute.getValue());
							}
						}
						
						// Rekursiv das ganze selbe nocheinmal mit den darunterliegenden Elementen.
						mergeNodes(nSSystem, nSProject);
					}
				}
			}
		}
	}
	
	
	/**
	 * Merges the given xml into another xml.
	 * 
	 * @param system the xml to merge
	 * @param application the xml to merge into, or null
	 * @return the merged xml, or <code>system</code> if <code>application</code> is null
	 */
	public static XmlNode mergeXml(XmlNode system, XmlNode application)
	{
		XmlNode result;
		
		if (application == null)
		{
			// If application is null, the overlay itself becomes the result, so a missing base
			// file still yields the overlay content.
			result = system;
		}
		else
		{
			result = application;
			
			// The application node is changed in place and returned; system nodes are inserted
			// into it as they are.
			mergeNodes(system, result);
		}

		return result;
	}


	/**
	 * Laedt eine Xml Konfiguration ohne die Ressourcen der Anwendung.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @return Die geladene Xml Datei.
	 */
	public static XmlNode loadXmlWithoutApplication(String xmlPath)
	{
		return loadXmlResource(xmlPath, true);
	}


	/**
	 * Laedt das uebergebene XML und mischt die Overlay-Dateien darueber.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @param andResources ob auch gleichnamige Ressourcen gemischt werden
	 * @return Die geladene Xml Datei. 
	 */
	private static XmlNode loadXmlResource(String xmlPath, boolean andResources)
	{
		XmlNode node = null;

		try
		{
			// The steps below apply in increasing priority: classpath resource, conf file at the
			// full path, conf file by plain name, then (optionally) every classpath resource with
			// that name. Each one is merged over the result so far. A failing source is logged and
			// skipped.
			node = (new XmlWorker()).readAndClose(ResourceUtil.getResourceAsStream(xmlPath));
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(UIDesigner.class).error(e);
		}
		
		String confDir = HeadlessUtil.getConfDirectory();
		if (confDir != null)
		{
			// Boot-Overlay
			try
			{
				File bootOverlay = new File(confDir, xmlPath); 
				
				if (bootOverlay.exists())
				{
					XmlNode xmlOverlay = (new XmlWorker()).readAndClose(new FileInputStream(bootOverlay));
					
					node = mergeXml(xmlOverlay, node);
				}
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(UIDesigner.class).error(e);
			}

			// Boot-Overlay
			try
			{
				File bootOverlay = new File(confDir, FileUtil.getName(xmlPath)); 
				
				if (bootOverlay.exists())
				{
					XmlNode xmlOverlay = (new XmlWorker()).readAndClose(new FileInputStream(bootOverlay));
					
					node = mergeXml(xmlOverlay, node);
				}
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(UIDesigner.class).error(e);
			}
		}
		
		if (andResources)
		{
			Enumeration<URL> enumeration = ResourceUtil.getResources(FileUtil.getName(xmlPath));
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(enumeration.nextElement().openStream());
					
					node = mergeXml(xmlNew, node);
				}
				catch (Exception e)
				{
					LoggerFactory.getInstance(UIDesigner.class).error(e);
				}
			}
		}
		
		return node;
	}

	
	/**
	 * Caching XmlNode-Loader.
	 * 
	 * @param xmlOverlay the path.
	 * @return the loaded xml node.
	 */
	private XmlNode getCachedXml(String xmlOverlay)
	{
		if (this.xmlNodeCache.containsKey(xmlOverlay) == false)
		{
			// Because containsKey is checked rather than a null value, a path that loaded as null
			// is cached too and is not reloaded.
			xmlNodeCache.put(xmlOverlay, loadXml(xmlOverlay));
		}
		
		return xmlNodeCache.get(xmlOverlay);
	}


	/**
	 * Laedt das uebergebene XML und mischt die Overlay-Dateien der aktuellen Anwendung darueber.
	 * 
	 * @param xmlPath Der Pfad wo die Datei liegt.
	 * @return Die geladene Xml Datei.
	 */
	public XmlNode loadXml(String xmlPath)
	{
		XmlNode node = loadXmlResource(xmlPath, false);
		
		String path = FileUtil.getName(xmlPath);

		// Ich lese alle Overlay-Dateien aus dem ClassLoader der aktuellen Application ein.
		try
		{
			// This needs wizardManager and a current application. Only IOException is caught here,
			// so any other failure propagates to the caller.
			Enumeration<URL> enumeration = wizardManager.getVisionX().getCurrentApplication().getApplicationClassLoader().getResources(path);
			
			// Several class loader paths can report the same URL. The LinkedHashSet drops
			// duplicates but keeps the loader's order, so no overlay is merged twice.
			LinkedHashSet<URL> uniqueEntries = new LinkedHashSet<URL>();
			
			while (enumeration.hasMoreElements())
			{
				uniqueEntries.add(enumeration.nextElement());
			}

			// Durch das LinkedHashSet ist sichergestellt, dass alle Ressourcen nur einmal
			// durchlaufen werden.
			for (URL uri : uniqueEntries)
			{
				try
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(uri.openStream());
					
					node = mergeXml(xmlNew, node);
				}
				catch (Exception e)
				{
					error(e);
				}
			}
		}
		catch (IOException e)
		{
			error(e);
		}
		
		// Nun hole ich mir auch noch die allenfalls benoetigten Overlay-Dateien aus dem applicationsBook.
		try
		{
			// Overlay contents from applicationsBook are keyed by plain file name and merged last,
			// so they take priority over the class loader overlays.
			HashMap fileNames = (HashMap)applicationsBook.getValue("LOAD_XML");
			
			if (fileNames != null)
			{
				byte[] dateiInhalt = (byte[])fileNames.get(path);
				
				if (dateiInhalt != null)
				{
					XmlNode xmlNew = (new XmlWorker()).readAndClose(new ByteArrayInputStream(dateiInhalt));
					
					node = mergeXml(xmlNew, node);
				}
			}
		}
		catch (Exception e)
		{
			error(e);
		}
		
		return node;
	}

	
	/**
	 * Laedt die Translation-Files der Anwendung und setzt sie als erweiterte Translation.
	 */
	private void loadTranslations()
	{
		try
		{
			Properties properties = new Properties();
			
			Enumeration<URL> enumeration = wizardManager.getApplicationClassLoader().getResources("translation.xml");
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					properties.loadFromXML(enumeration.nextElement().openStream());
				}
				catch (Exception e)
				{
					error(e);
				}
			}

			// Zusaetzlich nun noch die Sprach-Dateien.
			enumeration = wizardManager.getApplicationClassLoader().getResources("translation_" + getWizardManager().getVisionX().getLanguage() + ".xml");
			
			while (enumeration.hasMoreElements())
			{
				try
				{
					properties.loadFromXML(enumeration.nextElement().openStream());
				}
				catch (Exception e)
				{
					error(e);
				}
			}

			if (properties.size() > 0)
			{
				this.extendedTranslation = new TranslationMap();
				extendedTranslation.setAsProperties(properties);
				extendedTranslation.setResourcePath("#extended#");
				
				TranslationMap translation = getTranslation();
				
				// If the current translation is already an extended map, its parent is used
				// instead. Otherwise reloading would chain extended maps onto each other.
				if (translation != null && "#extended#".equals(translation.getResourcePath()))
				{
					translation = translation.getParent();
				}
				
				extendedTranslation.setParent(translation);
				
				// super is called directly because the overridden setTranslation would set
				// extendedTranslation as its own parent.
				super.setTranslation(extendedTranslation);
			}
		}
		catch (IOException e)
		{
			error(e);
		}
	}
	
	
	@Override
	public void setTranslation(TranslationMap translationMap)
	{
		// Once application translations are loaded, they stay on top. An incoming map only becomes
		// their parent.
		if (extendedTranslation != null)
		{
			extendedTranslation.setParent(translationMap);
			
			super.setTranslation(extendedTranslation);
		}
		else
		{
			super.setTranslation(translationMap);
		}
	}

	
	/**
	 * Gibt den SimpleJavaSource-WS.
	 * 
	 * @return der SimpleJavaSource dieses WorkScreens.
	 * @throws ModelException
	 */
	public SimpleJavaSource getWorkScreenInstances() throws ModelException
	{
		// Without a screen data book there is no source, and callers get null.
		if (screenDataBook != null)
		{
			return (SimpleJavaSource)screenDataBook.getValue("INSTANCES");
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * Holt sich den {@link SimpleJavaSource} des aktuellen {@link IWorkScreen}s.
	 * 
	 * @throws ModelException Falls der {@link SimpleJavaSource} nicht geholt werden konnte.
	 */
	public void updateDataControlsForScreen() throws ModelException
	{
		this.cleanupFinished = true;

		updateDataControls(getWorkScreenInstances());
	}

	
	/**
	 * @return alle verwendeten {@link IDataBook}s.
	 * @throws ModelException
	 */
	public IDataBook[] getAllDataBooks() throws ModelException
	{
		SimpleJavaSource ssource = getWorkScreenInstances();
		
		if (ssource == null)
		{
			return new IDataBook[0];
		}
		else
		{
			return getAllDataBooks(ssource);
		}
	}
	
	
	/**
	 * 
	 * @param simpleJavaSource .
	 * @return alle verwendeten {@link IDataBook}s zu einem bestimmten
	 *         {@link SimpleJavaSource}.
	 */
	public IDataBook[] getAllDataBooks(SimpleJavaSource simpleJavaSource)
	{
		// The data source's books come first, but only those bound to a field. Further IDataBook
		// field values follow in field order, skipping any already present by reference.
		IDataBook[] nBooks = ((IDataSource)((DataSourceWorkScreen)simpleJavaSource.getFieldValue("this")).getDataSource()).getDataBooks();
		
		ArrayUtil util = new ArrayUtil();
		
		for (int i = 0; i < nBooks.length; i++)
		{
			if (simpleJavaSource.getFieldName(nBooks[i]) != null)
			{
				util.add(nBooks[i]);
			}
		}

		String[] attributeNames = simpleJavaSource.getFieldNames();
		Object value;
		for (int i = 0; i < attributeNames.length; i++)
		{
			value = simpleJavaSource.getFieldValue(attributeNames[i]);
			
			if (value instanceof IDataBook && !util.containsReference(value))
			{
				util.add((IDataBook)value);
			}
		}
		
		return (IDataBook[])util.toArray(new IDataBook[util.size()]);
	}
	

	/**
	 * This method selects the data book of the currently selected component in the
	 * tabset panel.
	 * 
	 * @return true, if the selection worked.
	 */
	public boolean selectCurrentDataControl()
	{
		// Die Selektion wird einmalig unterdrueckt, wenn dataControlTabKept gesetzt ist.
		boolean select = wizardManager != null && !dataControlTabKept; 
		
		// This is a one-shot flag. It is cleared on every call, including calls that select
		// nothing.
		dataControlTabKept = false;

		if (select)
		{
			try
			{
				IDataBook[] dataBooks = getAllDataBooks();

				IComponent selectedComponent = designPanel.getSelectedComponent();

				// Falls eine Komponente ersetzt wurde, wird die zuletzt selektierte verwendet.
				if (replacedComponent != null)
				{
					selectedComponent = lastSelectedComponent;
				}

				IDataBook dataBook = null;
				
				if (selectedComponent instanceof IEditorControl)
				{
					IEditorControl editorControl = (IEditorControl)selectedComponent;

					if (editorControl.getDataRow() instanceof IDataBook)
					{
						dataBook = (IDataBook)editorControl.getDataRow();
					}
				}
				else if (selectedComponent instanceof ITableControl)
				{
					ITableControl tableControl = (ITableControl)selectedComponent;

					dataBook = tableControl.getDataBook();
				}

				int isElementIndex = ArrayUtil.indexOfReference(dataBooks, dataBook);
				
				// Falls kein Element gefunden wurde, wird nichts selektiert.
				if (isElementIndex < 0)
				{
					return false;
				}
				
				// This relies on the tab order matching the order returned by getAllDataBooks.
				tabsetPanel.setSelectedIndex(isElementIndex);
				
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		
		return false;
	}

	private static final String[] propertyNames = { "name", "title", "class", "generator", "text", "label", "" };

	private static final String[] internalPropertyNames = { "fieldName", "TRIGGERS", "DESIGN_TIME", "dividerPosition",
			"additionalLayoutSize", "preferredLayoutSize", "minimumLayoutSize", "ignorerecreate", "ignoreMinimumSize",
			"ignoreBackground", "replacedEditor", "recreate", "ignoreMouseEvents", "temporary" };

	private static HashMap<String, String> nameMapping = new HashMap<>();

	private static FreeFormLayoutAssistant layoutAssistant = new FreeFormLayoutAssistant();

	private IWorkScreen overviewWorkScreen = null;

	/**
	 * Recreates the data control tabs for all data books of the given source.
	 * 
	 * @param source the source code object or {@code null} if no work screen is active.
	 */
	public void updateDataControls(SimpleJavaSource source)
	{
		// Saved before the tabs are rebuilt so it can be restored when the same work screen is
		// shown again. The index may then point at a different data book if the books changed.
		int currentTabIndex = tabsetPanel.getSelectedIndex();

		// Select the last tab before removing the others, because the loop below keeps only that
		// last component.
		tabsetPanel.setSelectedIndex(tabsetPanel.getComponentCount() - 1);

		// delete all buttons. That has to occur every time because the tables can change.
		while (tabsetPanel.getComponentCount() > 1)
		{
			// Always remove index 0, so every tab except the last is dropped and the kept tab ends
			// up at index 0.
			tabsetPanel.remove(0);
		}

		// forget componentReplacements from the last dataControl generation.
		componentReplacements.clear();
		// Hidden here and shown again only if some data book below has errors or is not open.
		errorHintPanel.setVisible(false);

		try
		{
			if (source != null)
			{
				boolean lockEditing = false;

				try
				{
					// Any failure while reading LOCK, including a missing screenDataBook, counts
					// as locked. Editing is disabled rather than allowed.
					lockEditing = screenDataBook.getValue("LOCK") != null;
				}
				catch (Exception e)
				{
					lockEditing = true;
				}

				editButton.setEnabled(!lockEditing);
				deleteButton.setEnabled(!lockEditing);

				DataSourceWorkScreen workScreen = (DataSourceWorkScreen) source.getFieldValue("this");

				workScreen.eventComponentResized().addListener(new WorkScreenResizeHandler(this, workScreen));

				IDataBook[] dataBooks = getAllDataBooks(source);
				int buttonCount = 0;

				// Vertical gap between the stacked table buttons, which is 2 pixels and 0 under
				// the Mac look and feel.
				int dist = 2;

				if (SwingFactory.isMacLaF())
				{
					dist = 0;
				}

				for (int i = 0; i < dataBooks.length; i++)
				{
					IDataBook dataBook = dataBooks[i];

					String tableName = source.getFieldName(dataBook);

					// Skips fields the source has no name for, unnamed data books, and data books
					// of sub storages.
					if ((tableName != null) && dataBook.getName() != null && !dataBook.getName().contains(".subStorages."))
					{
						doSynchronizeServerModel(dataBook);

						IDataBook serverObjects = wizardManager.getDataBook("serverObjects");

						Class editWizardClass = getEditWizardClass(serverObjects.getValueAsString("TYPE"));

						UIButton editTableButton = new UIButton();
						editTableButton.setToolTipText("Edit table");
						editTableButton.eventAction().addListener(this, "doEditTable");
						editTableButton.setActionCommand(tableName);
						editTableButton.setName(getClass().getSimpleName() + ".Control");
						editTableButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/pencil.png"));
						editTableButton.setPreferredSize(buttonSize, buttonSize);
						editTableButton.setMinimumSize(0, 0);
						editTableButton.setBorderOnMouseEntered(true);
						editTableButton.setFocusable(false);
						// Enabled only when editing is not locked and a wizard class exists for
						// the TYPE of the server object.
						editTableButton.setEnabled(!lockEditing && editWizardClass != null);

						UIButton descriptionButton = null;

						// The documentation button exists only for DB storage types. The delete
						// button anchors to whichever button is lowest.
						if (isDBStorage(serverObjects.getValueAsString("TYPE")))
						{
							descriptionButton = new UIButton();
							descriptionButton.setToolTipText("Edit documentation");
							descriptionButton.eventAction().addListener(this, "doEditTableDocumentation");
							descriptionButton.setActionCommand(tableName);
							descriptionButton.setName(getClass().getSimpleName() + ".Control");
							descriptionButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/docu.png"));
							descriptionButton.setPreferredSize(buttonSize, buttonSize);
							descriptionButton.setMinimumSize(0, 0);
							descriptionButton.setBorderOnMouseEntered(true);
							descriptionButton.setFocusable(false);
							descriptionButton.setEnabled(!lockEditing);
						}

						Class deleteWizardClass = getDeleteWizardClass(serverObjects.getValueAsString("TYPE"));

						UIButton deleteTableButton = new UIButton();
						deleteTableButton.setToolTipText("Delete table");
						deleteTableButton.eventAction().addListener(this, "doDeleteTable");
						deleteTableButton.setActionCommand(tableName);
						deleteTableButton.setName(getClass().getSimpleName() + ".Control");
						deleteTableButton.setImage(UIImage.getImage("REMOVE_SMALL"));
						deleteTableButton.setPreferredSize(buttonSize, buttonSize);
						deleteTableButton.setMinimumSize(0, 0);
						deleteTableButton.setBorderOnMouseEntered(true);
						deleteTableButton.setFocusable(false);
						deleteTableButton.setEnabled(!lockEditing && deleteWizardClass != null);

						UIFormLayout buttonPanelLayout = new UIFormLayout();
						buttonPanelLayout.setMargins(0, 0, 0, 0);
						buttonPanelLayout.setVerticalGap(0);

						UIPanel buttonPanel = new UIPanel(buttonPanelLayout);
						buttonPanel.setBackground(null);
						buttonPanel.putObject("DATABOOK", dataBook);

						if (getDataBookErrorList(source, tableName) != null || !dataBook.isOpen())
						{
							buttonPanel.setForeground(UIColor.red);
							buttonPanel.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
							errorHintPanel.setVisible(true);
						}

						UIFormLayout controlLayout = new UIFormLayout();
						controlLayout.setMargins(3, 1, 3, 9);
						controlLayout.setHorizontalGap(0);

						UIPanel controlPanel = new UIPanel();
						controlPanel.setLayout(controlLayout);
						controlPanel.setBackground(null);

						// The edit button sits 4 pixels below the top. Each following button is
						// anchored to the bottom of the previous one with the gap dist.
						buttonPanel
							.add(editTableButton,
									buttonPanelLayout.getConstraints(
											buttonPanelLayout.createAnchor(buttonPanelLayout.getTopAnchor(), 4),
											buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));

						if (descriptionButton != null)
						{
							buttonPanel
								.add(descriptionButton,
										buttonPanelLayout
											.getConstraints(
													buttonPanelLayout.createAnchor(
															buttonPanelLayout.getConstraints(editTableButton).getBottomAnchor(),
															dist),
													buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));
						}

						buttonPanel
							.add(deleteTableButton,
									buttonPanelLayout.getConstraints(
											buttonPanelLayout
												.createAnchor(
														buttonPanelLayout.getConstraints(
																descriptionButton != null ? descriptionButton : editTableButton).getBottomAnchor(),
														dist),
											buttonPanelLayout.createAnchor(buttonPanelLayout.getLeftAnchor()), null, null));

						// The background icon fills column 0 over the full height, and the
						// generated controls fill from column 1 to the right edge.
						buttonPanel.add(createBackgroundIcon(2), buttonPanelLayout.getConstraints(0, 0, 0, -1));
						buttonPanel.add(controlPanel, buttonPanelLayout.getConstraints(1, 0, -1, -1));

						List<XmlNode> controlElements = designerXml.getNodes("/designer/datacontrol/element");
						int controlIndex = 0;

						if (controlElements != null)
						{
							ClassLoader cl = wizardManager.getApplicationClassLoader();

							for (int j = 0, size = controlElements.size(); j < size; j++)
							{
								XmlNode element = controlElements.get(j);
								String elementText = element.getNodeValue("text");
								String elementImageName = element.getNodeValue("image");
								String generator = element.getNodeValue("generator");

								try
								{
									// Each generator class is loaded through the application class
									// loader and needs a public no-argument constructor.
									IDataControlGenerator generatorInstance = (IDataControlGenerator) Class.forName(generator, true, cl)
										.getConstructor()
										.newInstance();

									IComponent c = generatorInstance.generate(this, source, dataBook, lockEditing,
											componentReplacements, elementText, elementImageName);

									if (c != null)
									{
										// Every control but the last takes exactly one column. The
										// last one stretches to the right edge (-1). If the last
										// generator returns null or fails, none of the added
										// controls stretches.
										if (j < size - 1)
										{
											controlPanel.add(c, controlLayout.getConstraints(controlIndex, 0, controlIndex, -1));
										}
										else
										{
											controlPanel.add(c, controlLayout.getConstraints(controlIndex, 0, -1, -1));
										}

										// Only advances for added controls, so a generator that
										// returns nothing leaves no empty column.
										controlIndex++;
									}
								}
								catch (Throwable th)
								{
									// A failing generator is reported and skipped, and the
									// remaining generators still run for this data book.
									error(new Object[] { th });
								}
							}
						}

						// Inserted at buttonCount, so tabs follow the data book order and stay in
						// front of the tab kept from before.
						tabsetPanel.add(buttonPanel, getDisplayLabelForObject(dataBook), buttonCount);

						// Data books without a master reference get the table icon; detail data
						// books get the detail icon.
						if (dataBook.getMasterReference() == null)
						{
							tabsetPanel.setIconAt(buttonCount, UIImage.getImage("/com/obnodor/visionx/designer/images/table.png"));
						}
						else
						{
							tabsetPanel.setIconAt(buttonCount, UIImage.getImage("/com/obnodor/visionx/designer/images/table_detail.png"));
						}

						buttonCount++;
					}
				}

				// The same work screen keeps its tab unless the current data control can be
				// selected. A different screen falls back to the first tab and fires a change
				// event.
				if (activeWorkScreen == workScreen)
				{
					// restore previous tab.
					if (!selectCurrentDataControl())
					{
						tabsetPanel.setSelectedIndex(currentTabIndex);
					}
				}
				else
				{
					if (!selectCurrentDataControl())
					{
						// reset to main tab
						tabsetPanel.setSelectedIndex(0);
					}

					activeWorkScreen = workScreen;

					fireWorkScreenChanged(screenDataBook.getValueAsString("CLASSNAME"), activeWorkScreen);
				}
			}
			else if (activeWorkScreen != null)
			{
				activeWorkScreen = null;

				fireWorkScreenChanged((String) null, (IWorkScreen) null);
			}

			// The guide is queued only when the requested screen became the active one during this
			// call.
			if (overviewWorkScreen != null && activeWorkScreen == overviewWorkScreen)
			{
				UIComponent.invokeLater(new OverviewGuideRunnable(this));
			}
		}
		catch (Throwable th)
		{
			// Every error is reported here and never propagated to the caller.
			error(new Object[] { th });
		}
		finally
		{
			// Runs even on failure, so a guide requested through showOverviewGuide applies only to
			// this one refresh.
			overviewWorkScreen = null;
		}
	}

	/**
	 * Updates the undo/redo state and notifies the designer handler about the changed work screen.
	 * 
	 * @param workScreenClass the class name of the work screen.
	 * @param newWorkScreen the new work screen.
	 * @throws Throwable if the notification fails.
	 */
	private void fireWorkScreenChanged(String workScreenClass, IWorkScreen newWorkScreen) throws Throwable
	{
		// The undo/redo state is updated before listeners hear about the new screen. The handler
		// is optional.
		undoRedoManager.setUndoRedoEnabled();

		if (designerHandler != null)
		{
			designerHandler.dispatchEvent(new Object[] { workScreenClass, newWorkScreen });
		}
	}

	/**
	 * Returns the active work screen.
	 * 
	 * @return the active work screen.
	 */
	public IWorkScreen getActiveWorkScreen()
	{
		return activeWorkScreen;
	}

	/**
	 * deselects a selected component.<br/>
	 * e.g. for CopyAction, cut action, etc.
	 */
	protected void deselectReplacedComponent()
	{
		// Does nothing when no component was replaced. Otherwise selecting the parent moves the
		// selection off the replaced component.
		if (replacedComponent != null)
		{
			doSelectComponent(replacedComponent.getParent());
		}
	}

	/**
	 * Cancels all editing components.
	 * 
	 * @param source the source code object.
	 */
	private void cancelAllEditing(SimpleJavaSource source)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			if (obj instanceof IDataBook)
			{
				IControl[] controls = ((IDataBook) obj).getControls();

				for (int o = 0; o < controls.length; o++)
				{
					IControl control = controls[o];

					// Only controls that are both editor controls and Runnable are run; all other
					// controls are left alone.
					if (control instanceof IEditorControl && control instanceof Runnable)
					{
						((Runnable) control).run();
					}
				}
			}
		}

		if (lastSelectedComponent instanceof IEditorControl)
		{
			((IEditorControl) lastSelectedComponent).cancelEditing();
		}
	}

	/**
	 * Checks if the table is already added.
	 * 
	 * @param source the source code object.
	 * @param dataBook the databook.
	 * 
	 * @return {@code true} if the dataBook exists, {@code false} otherwise.
	 */
	public boolean existsTable(SimpleJavaSource source, IDataBook dataBook)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			// Data books are compared by identity, and only UITable fields count.
			if (obj instanceof UITable && ((UITable) obj).getDataBook() == dataBook)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets all editable column names.
	 * 
	 * @param rowDefinition the row definition.
	 * @return all column names that are visible.
	 * @throws ModelException if the column names cannot be determined.
	 */
	public String[] getEditorColumnNames(IRowDefinition rowDefinition) throws ModelException
	{
		// The cast requires a RowDefinition, and any other IRowDefinition implementation throws
		// ClassCastException.
		String[] names = ((RowDefinition) rowDefinition).getDefaultColumnView().getColumnNames();
		String[] allColumnNames = rowDefinition.getColumnNames();
		ArrayList<String> list = new ArrayList<String>();

		for (int i = 0; i < allColumnNames.length; i++)
		{
			// A column counts if it is in the default view, or if it is binary and has a cell
			// editor even when not in the view. The result follows the row definition order.
			if (ArrayUtil.contains(names, allColumnNames[i])
				|| (rowDefinition.getColumnDefinition(allColumnNames[i]).getDataType() instanceof BinaryDataType
					&& rowDefinition.getColumnDefinition(allColumnNames[i]).getDataType().getCellEditor() != null))
			{
				list.add(allColumnNames[i]);
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Checks if the editor for this dataRow already exist. This function also needs to be called if
	 * contains a masterReference value, because the id of the row can be changed. That is relevant
	 * for editors.
	 * 
	 * @param source the source code object.
	 * @param dataRow the dataRow.
	 * @param columnName the column name of the editor or {@code null} for none
	 * 
	 * @return {@code true} if the editor exists, {@code false} otherwise.
	 */
	public boolean existsEditor(SimpleJavaSource source, IDataRow dataRow, String columnName)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			// Counts only UIComponent editors that are notified or are the last selected
			// component. FilterEditors never count and the data row must be the same instance.
			if (obj instanceof IEditorControl
				&& !(obj instanceof FilterEditor)
				&& !(!(obj instanceof UIComponent)
						|| (!((UIComponent) obj).isNotified() && obj != lastSelectedComponent))
				&& ((IEditorControl) obj).getDataRow() == dataRow)
			{
				// A null column name matches an editor for any column of the row.
				if (columnName == null || columnName.equals(((IEditorControl) obj).getColumnName()))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if the filter editor (FilterEditor) for this dataRow already exist.
	 * 
	 * @param source the source code object.
	 * @param dataRow the dataRow.
	 * 
	 * @return {@code true} if the filter editor exists, {@code false} otherwise.
	 */
	public boolean existsSearch(SimpleJavaSource source, IDataRow dataRow)
	{
		String[] fields = source.getFieldNames();

		for (int i = 0; i < fields.length; i++)
		{
			Object obj = source.getFieldValue(fields[i]);

			if (obj instanceof FilterEditor)
			{
				if (((FilterEditor) obj).getDataRow() == dataRow)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a background icon to symbolize the size of the next edit controls.
	 * 
	 * @param alignment the horizontal alignment of the icon.
	 * @return the background icon.
	 */
	public IComponent createBackgroundIcon(int alignment)
	{
		UIIcon grid = new UIIcon(UIImage.getImage("/com/obnodor/visionx/designer/images/dot.png"));
		grid.setBackground(new UIPanel().getBackground());
		grid.setHorizontalAlignment(alignment);
		grid.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
		// Two pixels wider than a table button and one pixel high, so it only reserves width.
		grid.setPreferredSize(buttonSize + 2, 1);
		return grid;
	}

	/**
	 * Returns the correct label of a column.
	 * 
	 * @param cd the column definition.
	 * @return the column label or the column name if no label is specified.
	 */
	public static String getColumnLabel(ColumnDefinition cd)
	{
		String columnLabel = cd.getLabel();

		// A null or empty label falls back to the column name.
		if (StringUtil.isEmpty(columnLabel))
		{
			return cd.getName();
		}

		return columnLabel;
	}

	/**
	 * Creates a panel to symbolize the editor for design time.
	 * 
	 * @param editor the editor controller.
	 * @return the symbolic editor panel.
	 * @throws ModelException if the {@link IRowDefinition} or the {@link ColumnDefinition} can't
	 *           be obtained.
	 */
	public IComponent createSymbolicEditor(IEditor editor) throws ModelException
	{
		IDataRow dataRow = editor.getDataRow();
		String columnName = editor.getColumnName();

		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(0, 2, 0, 2);
		layout.setHorizontalGap(2);

		ColumnDefinition cd = null;

		try
		{
			// A failed lookup leaves cd null, which is shown below as a missing column with a
			// warning icon and the raw name in black.
			cd = dataRow.getRowDefinition().getColumnDefinition(columnName);
		}
		catch (Exception ex)
		{
			// maybe not found.
		}

		UIPanel headPanel = new UIPanel(layout);

		UIColor panelColor = UIColor.white;

		// Filter editors may have no column, so only other editors get the invalid background.
		if ((cd == null || columnName == null) && !(editor instanceof FilterEditor))
		{
			panelColor = UIColor.invalidEditorBackground;
		}

		UIBorderLayout panelLayout = new UIBorderLayout();
		panelLayout.setMargins(1, 1, 1, 1);

		UIPanel panel = new SymbolicEditorPanel(this, panelLayout, headPanel, panelColor);

		// The symbolic panel keeps a link to the editor it stands for under this key.
		panel.putObject("replacedEditor", editor);
		panel.setBackground(null);
		panel.setMinimumSize(45, 0);

		UIIcon imageLabel = new UIIcon();

		// select the image for the editor symbol.
		if (editor instanceof FilterEditor)
		{
			// search field
			imageLabel.setImage(UIImage.getImage("SEARCH_SMALL"));
		}
		else if (cd == null)
		{
			// missing column definition
			imageLabel.setImage(UIImage.getImage("MESSAGE_WARNING_SMALL"));
		}
		else if (cd.getDataType().getCellEditor() instanceof ICheckBoxCellEditor
					|| cd.getDataType().getCellEditor() instanceof IChoiceCellEditor)
		{
			// check box and choice editors
			imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/checkbox.png"));
		}
		else if (cd.getDataType() instanceof StringDataType)
		{
			// String types
			if (cd.getDataType().getCellEditor() instanceof ITextCellEditor)
			{
				ITextCellEditor textCellEditor = (ITextCellEditor) cd.getDataType().getCellEditor();

				if ("text/plain;password".equals(textCellEditor.getContentType()))
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/password.png"));
				}
				else if ("text/plain;singleline".equals(textCellEditor.getContentType()))
				{
					// Short single-line strings (size below 64) get the text icon; longer ones get
					// the long text icon.
					if (((StringDataType) cd.getDataType()).getSize() < 64)
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text.png"));
					}
					else
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text_long.png"));
					}
				}
				else if (((StringDataType) cd.getDataType()).getSize() > 2000)
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/textarea_big.png"));
				}
				else
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/textarea.png"));
				}
			}
			else if (((StringDataType) cd.getDataType()).getSize() < 64)
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text.png"));
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/text_long.png"));
			}
		}
		else if (cd.getDataType() instanceof BigDecimalDataType)
		{
			// number types
			imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/number.png"));
		}
		else if (cd.getDataType() instanceof TimestampDataType)
		{
			// date/time types
			if (cd.getDataType().getCellEditor() instanceof IDateCellEditor)
			{
				String datePattern = ((IDateCellEditor) cd.getDataType().getCellEditor()).getDateFormat();

				// Case matters: "M" is month and "m" is minute. "dd.MM.yyyy HH:mm" gives date and
				// time, "dd.MM.yyyy" only date, "HH:mm" only time.
				if (datePattern.contains("y") || datePattern.contains("M") || datePattern.contains("d"))
				{
					if (datePattern.contains("H") || datePattern.contains("h") || datePattern.contains("m") || datePattern.contains("s"))
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date_time.png"));
					}
					else
					{
						imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date.png"));
					}
				}
				else
				{
					imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/time.png"));
				}
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/date.png"));
			}
		}
		else if (cd.getDataType() instanceof BinaryDataType)
		{
			// binary types
			if (cd.getDataType().getCellEditor() instanceof IImageViewer)
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/image.png"));
			}
			else
			{
				imageLabel.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/binary.png"));
			}
		}

		UILabel label = new UILabel();
		// The label height is capped at 17 so the symbol stays one line high.
		label.setMaximumSize(Integer.MAX_VALUE, 17);
		label.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);

		if (cd == null && columnName != null)
		{
			// no column definition exists.
			label.setForeground(UIColor.black);
			label.setText(columnName);
		}
		else
		{
			label.setForeground(UIColor.gray);

			String text = null;

			if (editor instanceof FilterEditor)
			{
				String tableLabel = getDisplayLabelForObject(dataRow);

				if (cd == null)
				{
					text = tableLabel + ".*";
				}
				else
				{
					text = tableLabel + "." + cd.getLabel();
				}
			}
			else if (cd != null)
			{
				text = getColumnLabel(cd);
			}

			label.setText(text);
		}

		// The tooltip repeats the label so a truncated text can still be read.
		panel.setToolTipText(label.getText());

		UIIcon arrowLabel = new UIIcon();
		arrowLabel.setMaximumSize(20, 16);

		// Linked editors and timestamp columns get a drop-down arrow to look like their runtime
		// editor.
		if (cd != null
				&& (cd.getDataType().getCellEditor() instanceof ILinkedCellEditor || (cd.getDataType() instanceof TimestampDataType)))
		{
			// a combobox or date editor is selected.
			arrowLabel.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/combobox_arrow.png"));
		}
		else
		{
			// no combobox or date editor is selected.
			arrowLabel.setImage(UIImage.getImage(nullString));
		}

		headPanel.add(imageLabel, BorderLayout.WEST);
		headPanel.add(label, BorderLayout.CENTER);
		headPanel.add(arrowLabel, BorderLayout.EAST);

		panel.add(headPanel, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Opens the designer overview guide.
	 */
	final void openDesignerOverview()
	{
		// The guide starts only when a wizard manager exists and it belongs to a VisionX instance.
		if (wizardManager != null && wizardManager.getVisionX() instanceof VisionX)
		{
			new DesignerGuide(this, (VisionX) wizardManager.getVisionX(), "designerOverview").start();
		}
	}

	/**
	 * Sets the work screen for which the overview guide should be shown.
	 * 
	 * @param workScreen the workScreen.
	 */
	public void showOverviewGuide(IWorkScreen workScreen)
	{
		// Used only by the next updateDataControls call, which clears it again.
		overviewWorkScreen = workScreen;
	}


	private static final String[] identifierAttributes = {"name", "title", "class", "generator", "text", "label", ""};

	private static final String[] elementTags = {"element"};
	
	/**
	 * To call {@link #reloadAllWorkScreens()} instead of closing and opening all work screens one by one.
	 */
	
	@SuppressWarnings("unchecked")
	public void doReloadAllWorkScreens()
	{
		// enableMerge blocks a second reload request until reloadAllWorkScreens runs and sets it
		// back to true, and it stays false while model cleanup runs. The reload itself is deferred
		// until the open wizard closes.
		if(enableMerge && !undoRedoManager.isTemporaryLoadWorkScreen())
		{
			cancelConfiguration();
			enableMerge = false;
			// Clearing the keep-open list means the deferred reload closes and reopens every work
			// screen.
			workScreens.clear();
			wizardManager.executeWhenWizardClosed(this, "reloadAllWorkScreens");
		}
	}
	
	/** keep DataControlTab when leaving edit documentation wizard */
	public void keepDataControlTab()
	{
		dataControlTabKept = true;
	}	

	/**
	 * Reload all work screens
	 * @throws Throwable
	 */
	public void reloadAllWorkScreens() throws Throwable
	{
		// Reset first, so a new reload can be requested even if this call returns early or fails.
		enableMerge = true;
		if(wizardManager == null) return;
		archiveClassList = null;
		((ProjX)this.wizardManager.getApplication()).eventBeforeOpenWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterOpenWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterCloseWorkScreen().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventAfterConfigureMenu().removeListener(this);
		((ProjX)this.wizardManager.getApplication()).eventBeforeSave().removeListener(this);
		// The flag is saved and forced to true for the whole reload, then restored after the catch
		// block. This lets a nested reload see that a temporary load is already in progress.
		boolean isTemporaryLoadWorkScreen = undoRedoManager.isTemporaryLoadWorkScreen();
		undoRedoManager.setTemporaryLoadWorkScreen(true);
		try{
			// The selection is remembered by its field name, because the component instances are
			// replaced when the screens reopen.
			String name = getCompleteName(getSelectedComponent());
			remapTreePaths();
			replacedComponent = null;
			lastSelectedComponent = null;
			ProjX projX = (ProjX)wizardManager.getVisionX().getCurrentApplication().getApplication();
			IWorkScreen[] workScreens = projX.getWorkScreens();
			String[] classNames = new String[workScreens.length];
			IRectangle[] bounds = new IRectangle[workScreens.length];
			boolean[] maximized = new boolean[workScreens.length];
			AbstractConnection[] con = new AbstractConnection[workScreens.length];
			int selectedIndex = -1;
			// Save state of all work screens (state 6 = maximized)
			for(int i = 0; i < workScreens.length; i++)
			{
				IInternalFrame intFrame = (IInternalFrame)projX.getContainer(workScreens[i]);
				bounds[i] = intFrame.getBounds();
				maximized[i] = intFrame.getState() == IFrame.MAXIMIZED_BOTH;
				classNames[i] = projX.getClassName(workScreens[i]);
				con[i] = ((RemoteWorkScreen)workScreens[i]).getConnection();				
				// Connections are reopened only when this is not a nested temporary load, and only
				// for screens that are about to be closed.
				if (!isTemporaryLoadWorkScreen && !this.workScreens.contains(workScreens[i]))
				{
					con[i].reopen();
				}							
				if(intFrame.isActive()) selectedIndex = i;
			}			
			// Automatic connection closing is switched off while closing, so the connections kept
			// in con stay usable for reopening. The previous setting is restored right after.
			boolean doCloseConnections = projX.isCloseScreenConnection();
			if(doCloseConnections)projX.setCloseScreenConnection(false);
			for(int i = 0; i < workScreens.length; i++)
			{
				// the screens of the keep-open list are closed too, as all are opened again below
				projX.close(workScreens[i]);
			}
			if(doCloseConnections)projX.setCloseScreenConnection(true); 
			this.workScreens.clear();
			// Open all work screens again, the active one last
			IWorkScreen openedScreen = null;
			// Inactive screens are opened first and the previously active one last, so that it
			// ends up as the active frame. If no frame was active, selectedIndex stays -1 and
			// every screen opens in this loop.
			for(int i = 0; i < classNames.length; i++)
			{
				if(i != selectedIndex)
				{
					openedScreen = projX.openWorkScreen(classNames[i], IWorkScreenApplication.Modality.NotModal, con[i]);
					IInternalFrame intFrame = (IInternalFrame)projX.getContainer(openedScreen);
					markReadonlyScreen(projX, openedScreen);
					// Restore state
					if(maximized[i]) 
					{
						intFrame.setState(IFrame.MAXIMIZED_BOTH);
					}
					else
					{
						// The normal state is set before the bounds, so the saved bounds apply to
						// a frame that is not maximized.
						intFrame.setState(IFrame.NORMAL);
						intFrame.setBounds(bounds[i]);
					}
				}
			}
			if(selectedIndex >= 0)
			{
				openedScreen = projX.openWorkScreen(classNames[selectedIndex], IWorkScreenApplication.Modality.NotModal, con[selectedIndex]);
				IInternalFrame intFrame = (IInternalFrame)projX.getContainer(openedScreen);
				markReadonlyScreen(projX, openedScreen);
				// Restore state
				if(maximized[selectedIndex]) 
				{
					intFrame.setState(IFrame.MAXIMIZED_BOTH);
				}
				else
				{
					intFrame.setState(IFrame.NORMAL);
					intFrame.setBounds(bounds[selectedIndex]);
				}
			}
			if(enableSelectionSync) 
			{
				checkToFront();
				SimpleJavaSource workScreenInstances = getWorkScreenInstances();
				// Restore component selection
				if (workScreenInstances != null && name != null)
				{
					IComponent component = (IComponent)workScreenInstances.getFieldValue(name);
					if (component != null) doSelectComponent(component);
				}
			}
			// openedScreen is the screen opened last, which here is the previously active one.
			// Without an active frame, activeWorkScreen keeps its old value.
			if(selectedIndex >= 0) activeWorkScreen = openedScreen;
		}
		catch(Throwable th)
		{
			// A failed reload still brings the current screen to front, and the failure is only
			// logged at debug level.
			checkToFront();
			debug(th);
		}			
		undoRedoManager.setTemporaryLoadWorkScreen(isTemporaryLoadWorkScreen);
		((ProjX)this.wizardManager.getApplication()).eventBeforeOpenWorkScreen().addListener(this, "showDataTabset");
		((ProjX)this.wizardManager.getApplication()).eventAfterOpenWorkScreen().addListener(this, "doSetTitleAndCheckToFront");
		((ProjX)this.wizardManager.getApplication()).eventAfterCloseWorkScreen().addListener(this, "doCheckToFront");
		((ProjX)this.wizardManager.getApplication()).eventAfterConfigureMenu().addListener(this, "doConfigureMenu");
		((ProjX)this.wizardManager.getApplication()).eventBeforeSave().addListener(this, "finishConfiguration");
	}

	/**
	 * Event handler, executed when the "New Table" button was pressed.
	 * 
	 * @param aEvent
	 *            The event
	 * @throws Throwable 
	 */
	public void doNewTable(UIActionEvent aEvent) throws Throwable 
	{
		doSynchronizeServer();
		wizardManager.showWizard(WorkScreenDataSelectionWizardNew.class);
	}

	/**
	 * Edit the storages
	 *
	 * @param aEvent The event
	 */
	public void doEditStorages(final UIActionEvent aEvent) throws Throwable
	{
		doSynchronizeServer();
		IDataBook aOrigDataBook = null;
		// Without a selected tab, the wizard receives a null DATABOOK.
		if (tabsetPanel.getSelectedIndex() >= 0) {
			aOrigDataBook = (IDataBook) tabsetPanel.getComponent(tabsetPanel.getSelectedIndex()).getObject("DATABOOK");
		}

		HashMap aWizardSettings = new HashMap();
		aWizardSettings.put("DATABOOK", aOrigDataBook);
		wizardManager.showWizard(EditStorageWizard.class, aWizardSettings);
	}
	
	public void doShowDataBookInEclipse(UIActionEvent event) throws Throwable
	{
		IDataBook[] dataBooks = getAllDataBooks();
		int index = tabsetPanel.getSelectedIndex();
		// Tab positions are taken to match the order of getAllDataBooks. An out-of-range tab does
		// nothing.
		if (index < 0 || dataBooks.length <= index) return;
		
		IDataBook origDataBook = dataBooks[index];
		String name = getWorkScreenInstances().getFieldName(origDataBook);
		
		if (!StringUtil.isEmpty(name) && getWizardManager().getVisionX() instanceof VisionX)
		{
			EPlugConnector eplugConnector = ((VisionX)getWizardManager().getVisionX()).getEPlugConnector();
			if (eplugConnector != null)
			{
				eplugConnector.select(applicationsBook.getValueAsString("ID"), screenDataBook.getValueAsString("CLASSNAME"), name, "setName");
			}
		}
	}

	/**
	 * Get the edit wizard class for a datasource.
	 *
	 * @param aDataSourceName The name of the datasource
	 * @return The name of the class which should be instantiated.
	 */
	private Class getEditWizardClass(String aDataSourceName) {
		/*
		 * 1. check if serverModelClass is instanceof DBStorage -> WorkScreenDataEditWizardNew
		 */
		if (isServerClassInstanceOfDBStorage(aDataSourceName))
			return WorkScreenDataEditWizardNew.class;

		/*
		 * 2. screengenerator.xml declares the edit wizard class
		 */
		XmlNode aXml = loadXml("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		if (aXml != null) {
			List aList = aXml.getNodes("/generator/datasource/entry");
			XmlNode aNode = null;
			if (aList != null && aDataSourceName != null) 
			{
				WizardManager wm = getWizardManager();
				for (Iterator it = aList.iterator(); it.hasNext();) 
				{
					aNode = (XmlNode) it.next();
					try 
					{
						// The first entry with a matching editType and a non-empty editClass wins.
						// An entry whose class cannot be loaded is logged and skipped, and the
						// search goes on.
						if (aDataSourceName.equals(aNode.getNodeValue("/editType")))
						{
							if (!StringUtil.isEmpty(aNode.getNodeValue("/editClass")))
								return Class.forName(aNode.getNodeValue("/editClass"), true, wm.getApplicationClassLoader());
						}
					}
					catch (Throwable t) 
					{
						error(t);
					}
				}
			}
		}
		// null makes the caller show "Edit wizard is not configured!".
		return null;
	}

	/**
	 * Get the delete wizard class for a datasource.
	 *
	 * @param aDataSourceName The name of the datasource
	 * @return The name of the class which should be instantiated.
	 */
	private Class getDeleteWizardClass(String aDataSourceName) {
		// Without a type, neither the XML lookup nor the DBStorage fallback is tried.
		if (aDataSourceName == null)
			return null;

		/*
		 * screengenerator.xml declares the <delete> wizard class or if not existing the <edit> wizard class
		 */
		XmlNode aXml = loadXml("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		String sRes = null;
		if (aXml != null) {
			List aList = aXml.getNodes("/generator/datasource/entry");
			XmlNode aNode = null;
			if (aList != null) {
				WizardManager wm = getWizardManager();

				for (Iterator it = aList.iterator(); it.hasNext();) {
					aNode = (XmlNode) it.next();
					try {
						sRes = aNode.getNodeValue("/deleteType");
						// An entry without deleteType is matched by its editType instead.
						if (StringUtil.isEmpty(sRes)) {
							sRes = aNode.getNodeValue("/editType");
						}
						if (aDataSourceName.equals(sRes)) {
							if (!StringUtil.isEmpty(aNode.getNodeValue("/deleteClass"))) {
								return Class.forName(aNode.getNodeValue("/deleteClass"), true,
										wm.getApplicationClassLoader());
							}
						}
					} catch (Throwable t) {
						error(t);
					}
				}
			}
		}

		/*
		 * otherwise check if serverModelClass is instanceof DBStorage -> DeleteTableWizard
		 */
		if (isServerClassInstanceOfDBStorage(aDataSourceName))
			return DeleteTableWizard.class;
		else
			return null;
	}

	/**
	 * Check if given type is type of <code>com.obnodor.rad.persist.jdbc.DBStorage</code>.
	 * 
	 * @param aType
	 *            type to check
	 * @return <code>true</code> if classname of given type is exactly
	 *         <code>com.obnodor.rad.persist.jdbc.DBStorage</code>
	 */
	public boolean isDBStorage(String aType) {
		return "com.obnodor.rad.persist.jdbc.DBStorage".equals(aType);
	}

	/**
	 * Check if given classname of the metadata is instanceof the given class.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @param aCheckClassName
	 *            instance of classname to check
	 * @return <code>true</code> if the class is an instance of the given class, or if the check class
	 *         is <code>null</code> or equal to the classname
	 */
	public boolean isServerClassInstanceOf(String aApplClassName, String aCheckClassName) {
		// A null check class or an identical name counts as a match without calling the server.
		if (aCheckClassName == null || aCheckClassName.equals(aApplClassName))
			return true;

		try {
			AbstractConnection connection = (AbstractConnection) wizardManager.getVisionX().getConnection();
			Boolean result = (Boolean) connection.call("resourceAccess", "isServerClassInstanceOf",
					new Object[] { screenDataBook.getValue("APPL_ID"), aApplClassName, aCheckClassName });
			// A null answer from the server counts as false, and a failed call also yields false.
			return result != null && result.booleanValue();
		} catch (Throwable t) {
			debug(t);
			return false;
		}
	}

	/**
	 * Check if given classname of the metadata is instanceof the
	 * <code>com.obnodor.rad.persist.jdbc.DBStorage</code> class.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @return <code>true</code> if the class is an instance of
	 *         <code>com.obnodor.rad.persist.jdbc.DBStorage</code>
	 */
	public boolean isServerClassInstanceOfDBStorage(String aApplClassName) {
		return isServerClassInstanceOf(aApplClassName, "com.obnodor.rad.persist.jdbc.DBStorage");
	}

	/**
	 * Check if given classname of the metadata is instanceof the
	 * <code>jvx.rad.persist.ISubStorage</code> interface.
	 * 
	 * @param aApplClassName
	 *            classname to check
	 * @return <code>true</code> if the class is an instance of
	 *         <code>jvx.rad.persist.ISubStorage</code>
	 */
	public boolean isServerClassInstanceOfISubStorage(String aApplClassName) {
		return isServerClassInstanceOf(aApplClassName, "jvx.rad.persist.ISubStorage");
	}

	/**
	 * Edit the databook of a table like a common workscreen.
	 *
	 * @param aEvent The event
	 */
	public void doEditTable(final UIActionEvent aEvent) throws Throwable {
		finishConfiguration();

		IComponent selectedComp = getSelectedComponent();
		// The action command holds the field name of the databook in the work screen source.
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(aEvent.getActionCommand());
		doSynchronizeServerModel(aOrigDataBook);
		String moClass = wizardManager.getDataBook("serverObjects").getValueAsString("TYPE");

		Class wizardClass = getEditWizardClass(moClass);
		if (wizardClass != null) {
			HashMap aWizardSettings = new HashMap();
			aWizardSettings.put("DATABOOK", aOrigDataBook);
			if (selectedComp instanceof IEditor) {
				String sColumnName = ((IEditor)selectedComp).getColumnName();
				aWizardSettings.put("COLUMNNAME", sColumnName);
			}
			wizardManager.showWizard(wizardClass, aWizardSettings);
		} else {
			wizardManager.getVisionX().showError(this, "Edit wizard is not configured!");
		}
	}
	
	/**
	 * Go through all tables without valid base storage and check for errors in references (relations)
	 *
	 * @param aEvent The event
	 */
	@SuppressWarnings("unchecked")
	public void doCleanupModelErrors(final UIActionEvent aEvent) throws Throwable {
		SimpleJavaSource sourceCode = getWorkScreenInstances();
		cleanupTaskWorker = new TaskWorker(getWizardManager());
		UIPanel panel;
		String tableName, buttonFieldName;
		
		for(int i = 0, cnt = tabsetPanel.getComponents().length; i < cnt; i++)
		{
			panel = (UIPanel)tabsetPanel.getComponent(i);
			// Each tab's first component must be a UIButton whose action command names the
			// databook field. Tabs without a command, or without reference errors, are skipped.
			buttonFieldName = ((UIButton)panel.getComponent(0)).getActionCommand();
			tableName = tabsetPanel.getTextAt(i);

			if(buttonFieldName != null && getDataBookErrorList(sourceCode, buttonFieldName) != null)
			{
				pendingCleanupNames.add(buttonFieldName);
			}
			else continue;
			
			// One task is queued per queued name, so every task run consumes exactly one name. The
			// intersection cast makes the method reference Serializable.
			cleanupTaskWorker.addTask(new Task("Fix References of " + tableName, new RunnableWrapper((IRunnable & Serializable) this::doCleanUpTask)));
		}
		// The worker starts only when something was queued. Reload merging stays disabled until
		// the last task triggers the reload.
		if(pendingCleanupNames.size() > 0)
		{
			enableMerge = false;
			cleanupFinished = false;
			cleanupTaskWorker.start();
		}
	}

	/**
	 * Go through all tables without valid base storage and check for errors in references
	 * (relations between tables)
	 * @throws Throwable
	 */
	protected void doCleanUpTask() throws Throwable
	{
		SimpleJavaSource sourceCode = getWorkScreenInstances();
		IDataBook dataBook;
		// Names are taken in queue order. A databook that is not open is skipped but still uses up
		// its name.
		dataBook = (IDataBook)sourceCode.getFieldValue(pendingCleanupNames.remove(0));
		try
		{
			if(dataBook.isOpen())
			{
				AbstractWorkScreenDataPage.reloadRemoteDataBook(dataBook, dataBook.getMasterReference(), null);
				AbstractWorkScreenDataPage.cleanupEditors(dataBook, null, sourceCode, this);
				createOrUpdateModel(dataBook);
			}
		}
		finally
		{
			// The queue is checked in finally, so the last task triggers the reload even if its
			// cleanup threw.
			if(pendingCleanupNames.size() == 0)
			{
				cleanupFinished = true;
				reloadAllWorkScreens();
			}
		}
	}
	
	/**
	 * Edit the documentation of the databook of a table.
	 *
	 * @param aEvent The event
	 */
	public void doEditTableDocumentation(final UIActionEvent aEvent) throws Throwable {
		String actionCommand = aEvent.getActionCommand();
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(actionCommand);
		doSynchronizeServerModelAndTable(aOrigDataBook);

		HashMap wizardSettings = new HashMap();
		wizardSettings.put("DATABOOK", aOrigDataBook);
		IComponent selectedComp = getSelectedComponent();
		if (selectedComp instanceof IEditor)
		{
			wizardSettings.put("COLUMNNAME", ((IEditor)selectedComp).getColumnName());
		}
		wizardManager.showWizard(EditTableDocumentationWizard.class, wizardSettings);
	}

	/**
	 * Delete a table from the server.
	 *
	 * @param aEvent The event
	 */
	public void doDeleteTable(final UIActionEvent aEvent) throws Throwable {
		finishConfiguration();
		IDataBook aOrigDataBook = (IDataBook) getWorkScreenInstances().getFieldValue(aEvent.getActionCommand());
		doSynchronizeServerModel(aOrigDataBook);
		String moClass = wizardManager.getDataBook("serverObjects").getValueAsString("TYPE");

		Class wizardClass = getDeleteWizardClass(moClass);
		if (wizardClass != null) {
			HashMap aWizardSettings = new HashMap();
			aWizardSettings.put("DATABOOK", aOrigDataBook);
			wizardManager.showWizard(wizardClass, aWizardSettings);
		} else {
			wizardManager.getVisionX().showError(this, "Delete wizard is not configured!");
		}
	}

	/**
	 * Saves the changed navigation tables and buttons when the mobile settings wizard was finished.
	 * 
	 * @param aWizard
	 *            the wizard instance.
	 * @param aCloseType
	 *            the type which closed the wizard.
	 */
	public void doOnMobileSettingsWizardClosed(WizardFrame aWizard, CloseType aCloseType) {
		// Only FINISH stores the changes. Cancelling leaves the navigation tables and buttons
		// unsaved.
		if (aCloseType == CloseType.FINISH) {
			for (NavigationTable table : (List<NavigationTable>) aWizard.getCurrentWizardPage().getWizardData(
					"NAVIGATIONTABLES")) {
				saveComponentChanges(table);
			}
			for (UIButton button : (List<UIButton>) aWizard.getCurrentWizardPage().getWizardData("BUTTONS")) {
				saveComponentChanges(button);
			}
			doSynchronizeModelSelection(getSelectedComponent(), false);
		}
	}

	/**
	 * Returns an {@link DesignerHandler} when the active WorkScreen has changed.
	 */
	public DesignerHandler eventActiveWorkScreenChanged() {
		// A single handler is created lazily and shared by all callers.
		if (designerHandler == null) {
			designerHandler = new DesignerHandler("activeWorkScreenChanged");
		}

		return designerHandler;
	}

	/**
	 * Returns the preferred size of a component, even if the font was <code>null</code>.
	 *
	 * @param aComp the component
	 * @return The dimension
	 */
	public static IDimension getPreferredSize(IComponent aComp) {
		boolean bClearFont = aComp.getFont() == null;

		// Temporarily set the default font if no font is set, and clear it again in the end.
		if (bClearFont) {
			aComp.setFont(UIFont.getDefaultFont());
		}

		try {
			return aComp.getPreferredSize();
		} finally {
			// The null font is restored in finally, even if getPreferredSize throws.
			if (bClearFont) {
				aComp.setFont(null);
			}
		}
	}

	/**
	 * Get the width of the option button.
	 *
	 * @return The width of the option button
	 */
	public final int getOptionButtonWidth() {
		return buttonSize;
	}

	/**
	 * Get the design panel.
	 * 
	 * @return The design panel
	 */
	public UIDesignPanel getDesignPanel() {
		return designPanel;
	}

	/**
	 * Filters the components by label.
	 *
	 * @param aFilterText the filter text
	 */
	final void filterComponentsByLabel(String aFilterText) {
		boolean showall = StringUtil.isEmpty(aFilterText);
		if (!showall) {
			// Both the filter and the label texts are lowercased, so matching ignores case. An
			// empty or null filter shows everything.
			aFilterText = aFilterText.toLowerCase();
		}
		int selectedIndex = stackPanel.getSelectedIndex();

		IComponent oldSelectedPanel = null;
		if (selectedIndex >= 0) {
			oldSelectedPanel = stackPanel.getAddedComponent(selectedIndex);
		}

		int panelCount, matchCount, childCount;

		boolean searchPanelShown = true;

		// The last component of the stack panel is excluded from filtering.
		panelCount = stackPanel.getComponentCount() - 1;

		for (int i = 0; i < panelCount; i++) {
			IContainer contPanel = (IContainer) stackPanel.getAddedComponent(i);

			// filter new panel
			matchCount = 0;
			for (int j = 0, cnt2 = contPanel.getComponentCount(); j < cnt2; j++) {
				IComponent comp = contPanel.getComponent(j);

				if (comp instanceof IPanel) {
					childCount = ((IPanel) comp).getComponentCount();

					for (int k = 0; k < childCount; k++) {
						IComponent compPanelComp = ((IPanel) comp).getComponent(k);
						if (compPanelComp instanceof UILabel) {
							UILabel label = ((UILabel) compPanelComp);
							String labelText = label.translate(label.getText());
							// Labels are compared after translation, so the filter matches the
							// displayed text.
							if (showall || labelText.toLowerCase().contains(aFilterText)) {
								comp.setVisible(true);
								matchCount++;
							} else {
								comp.setVisible(false);
							}
						}
					}
				}
			}

			// A stack entry is hidden when none of its panels has a matching label.
			stackPanel.getComponent(i).setVisible(matchCount > 0);

			if (contPanel == oldSelectedPanel && matchCount <= 0) {
				searchPanelShown = false;
			}
		}

		// find first visible panel if old selection is invisible
		if (!searchPanelShown) {
			// If the previously selected entry became empty, the first visible one is selected. If
			// none is visible, the selection stays unchanged.
			int newSelectedIndex = 0, cnt2 = stackPanel.getComponentCount() - 1;

			for (int i = 0; i < cnt2; i++) {
				if (stackPanel.getComponent(i).isVisible()) {
					stackPanel.setSelectedIndex(newSelectedIndex);
					break;
				}
				newSelectedIndex++;
			}
		}
	}

}
