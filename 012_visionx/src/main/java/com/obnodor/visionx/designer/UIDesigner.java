package com.obnodor.visionx.designer;

import com.obnodor.apps.components.FoldPanel;
import com.obnodor.apps.components.FoldPanel.FoldDirection;
import com.obnodor.apps.components.StackPanel;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.net.ProtocolException;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.SearchField;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.designer.customizer.AbstractCustomizer;
import com.obnodor.visionx.designer.customizer.CustomizerFrame;
import com.obnodor.visionx.designer.customizer.TextCustomizer;
import com.obnodor.visionx.designer.customizer.UniversalComponentCustomizer;
import com.obnodor.visionx.designer.event.DesignerHandler;
import com.obnodor.visionx.designer.layout.FreeFormLayoutAssistant;
import com.obnodor.visionx.eplug.EPlugConnector;
import com.obnodor.visionx.wizard.WizardManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.layout.IFormLayout.IConstraints;
import jvx.rad.util.ExceptionHandler;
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
	FoldPanel foldPanel2 = new FoldPanel(FoldDirection.Left);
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
	private boolean autoLayout, gridSnap, confirmDelete, developmentEnabled, eplugEnabled;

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
		flowLayout.setOrientation(1);
		flowLayout.setHorizontalAlignment(3);
		flowLayout.setComponentAlignment(3);
		flowLayout.setVerticalAlignment(0);
		flowLayout.setMargins(5, 0, 5, 0);
		flowLayout.setVerticalGap(0);

		// clipboard
		UIFlowLayout clipboardLayout = new UIFlowLayout();
		clipboardLayout.setOrientation(1);
		clipboardLayout.setHorizontalAlignment(3);
		clipboardLayout.setComponentAlignment(3);
		clipboardLayout.setVerticalAlignment(0);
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
		foldPanel2.setFirstComponent(clipboardHostPanel);
		foldPanel2.setSecondComponent(foldPanel);

		// A 1 pixel high gray strip with no layout. It serves as a separator line above the fold
		// panel.
		UIPanel separatorPanel = new UIPanel((ILayout)null);
		separatorPanel.setBackground(new UIColor(150, 150, 150));
		separatorPanel.setPreferredSize(1, 1);
		designModePanel.setLayout(borderLayout);
		designModePanel.add(separatorPanel, "North");
		designModePanel.add(foldPanel2, "Center");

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
		newTableLayout.setHorizontalAlignment(0);
		newTableLayout.setVerticalAlignment(0);
		newTablePanel.setLayout(newTableLayout);
		newTablePanel.setBackground(null);
		newTablePanel.setPreferredSize(150, 107);
		newTablePanel.add(editButton, newTableLayout.getConstraints(newTableLayout.createAnchor(newTableLayout.getTopAnchor(), 4),
				newTableLayout.createAnchor(newTableLayout.getLeftAnchor()), null, null));
		newTablePanel.add(createBackgroundIcon(2), newTableLayout.getConstraints(0, 0, 0, -1));

		tabsetPanel.setName(".Ignore");
		tabsetPanel.setTabLayoutPolicy(1);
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
		errorHintPanel.add(warningLabel, errorLayout.getConstraints(1, 0));
		errorHintPanel.add(fixButton, errorLayout.getVCenterConstraints(2, 0));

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
		contentPanel.add(eplugButton, buttonLayout.getConstraints(buttonLayout.createAnchor(((IConstraints)buttonLayout.getConstraints(deleteButton))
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
		hierarchyFlowLayout.setHorizontalAlignment(0);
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
		dotIcon.setHorizontalAlignment(0);
		dotIcon.setVerticalAlignment(3);
		// Copies the default background of a plain UIPanel so the dot icon blends with ordinary
		// panels.
		dotIcon.setBackground(new UIPanel().getBackground());

		collapseIcon = new UIIcon();
		collapseIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/storage_top.png"));
		collapseIcon.setHorizontalAlignment(0);
		collapseIcon.setVerticalAlignment(0);

		// The collapse and dot icons are placed relative to the top anchor of the fold panel's
		// fourth child. They are offset from the right edge by contentPanel's preferred width, so
		// they line up with the storage button column. This must run after contentPanel has its
		// buttons; otherwise the measured width would be too small.
		IConstraints foldConstraints = (IConstraints)foldLayout.getConstraints(foldPanel.getComponent(3));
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

}
