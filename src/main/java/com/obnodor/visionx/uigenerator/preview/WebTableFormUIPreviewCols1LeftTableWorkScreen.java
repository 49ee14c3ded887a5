package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.Style;

/**
 * Web table and form preview work screen with an overview table and a details page.
 * The todos are shown in a table, the detail labels use the top position in mini mode.
 */
public class WebTableFormUIPreviewCols1LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
	private UIEditor firstNameEditor;
	private UIEditor lastNameEditor;
	private UIEditor birthdayEditor;
	private UIGroupPanel detailsPanel;
	private UIGroupPanel todosPanel;
	private UIFormLayout overviewFormLayout;
	private UIFormLayout todosFormLayout;
	private NavigationTable navigationTable;
	private NavigationTable todosTable;
	private InsertButton insertButton;
	private TableMenuButton tableMenuButton;
	private FilterEditor filterEditor;
	private AdvancedFormLayout topFormLayout;
	private AdvancedFormLayout detailsFormLayout;
	private UIPanel overviewPanel;
	private UIPanel topPanel;
	private UIPanel detailsPage;
	private UIPanel formPanel;
	private MorphPanel morphPanel;
	private UIBorderLayout screenLayout;
	private UIBorderLayout overviewLayout;
	private UIBorderLayout detailsLayout;


	/**
	 * Creates a new instance.
	 * 
	 * @param pApplication the application.
	 * @param pConnection the connection.
	 * @param pParameters the parameters.
	 * @throws Throwable if an unexpected error occurs.
	 */
	public WebTableFormUIPreviewCols1LeftTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
	{
		// The superclass is built first, so dataBook and dataBookDetail are available before any
		// table or editor below binds to them.
		super(pApplication, pConnection, pParameters);
		
		firstNameEditor = new UIEditor();
		lastNameEditor = new UIEditor();
		birthdayEditor = new UIEditor();
		detailsPanel = new UIGroupPanel();
		todosPanel = new UIGroupPanel();
		overviewFormLayout = new UIFormLayout();
		todosFormLayout = new UIFormLayout();
		navigationTable = new NavigationTable();
		todosTable = new NavigationTable();
		insertButton = new InsertButton();
		tableMenuButton = new TableMenuButton();
		filterEditor = new FilterEditor();
		topFormLayout = new AdvancedFormLayout();
		detailsFormLayout = new AdvancedFormLayout();
		overviewPanel = new UIPanel();
		topPanel = new UIPanel();
		detailsPage = new UIPanel();
		formPanel = new UIPanel();
		morphPanel = new MorphPanel();
		screenLayout = new UIBorderLayout();
		overviewLayout = new UIBorderLayout();
		detailsLayout = new UIBorderLayout();
		
		initSampleData();
		initComponents();
	}

	/**
	 * Sample data initialization, this screen needs no sample data.
	 * 
	 * @throws Throwable if the sample data could not be initialized
	 */
	private void initSampleData() throws Throwable
	{
	}
	
	/**
	 * Initializes the screen components.
	 * 
	 * @throws Throwable if the screen components could not be initialized
	 */
	private void initComponents() throws Throwable
	{
		// Overview Page: Layout
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
		// Details Page: Layout
		detailsLayout.setMargins(new UIInsets(5, 5, 5, 5));
		// Top Panel: Layout and Anchor Layout Config
		topFormLayout.setMargins(new UIInsets(5, 2, 10, 2));
		// Anchor configuration adjusts the anchor r-3 by -20, leaving room between the filter
		// editor and the two buttons in the last two columns.
		topFormLayout.setAnchorConfiguration("r-3=-20");
		// Details Panel: Label position
		detailsFormLayout.setLabelPositionMini(LabelPosition.Top);
		
		// Component Initialization
		filterEditor.setDataRow(dataBook);
		// The menu button is tied to the morph panel so its actions can switch between the
		// overview and details pages.
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
		insertButton.setText("New");
		// Linking the insert button to the morph panel lets a new record open the details page.
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);
		// Todos table
		todosTable.setMaximumSize(new UIDimension(450, 350));
		todosTable.setDataBook(dataBookDetail);
		// Turn off auto resize for the todos table
		todosTable.setAutoResize(false);
		// No margins for the form panel
		overviewFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
		// Top margin for the todos panel
		todosFormLayout.setMargins(new UIInsets(10, 0, 0, 0));
		// Form configuration
		firstNameEditor.setDataRow(dataBook);
		// Each editor binds to one column of the master data book; the column names must exist in
		// that book.
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		detailsPanel.setText("Details");
		detailsPanel.setLayout(detailsFormLayout);
		detailsPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));
		detailsPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));
		detailsPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosFormLayout);
		todosPanel.add(todosTable, todosFormLayout.getConstraints(0, 0, -1, -1));
		topPanel.setLayout(topFormLayout);
		// The filter editor spans up to column -3, the last two columns hold the menu and insert
		// buttons.
		topPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		topPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		topPanel.add(insertButton, topFormLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(topPanel, "North");
		overviewPanel.add(navigationTable, "Center");
		detailsPage.setLayout(detailsLayout);
		formPanel.setLayout(overviewFormLayout);
		formPanel.add(detailsPanel, overviewFormLayout.getConstraints(0, 0, -1, 0));
		formPanel.add(todosPanel, overviewFormLayout.getConstraints(0, 1, -1, -1));
		detailsPage.add(formPanel, "Center");
		// Morphpanel Configurations
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		// Single click navigation opens the details page from the overview table with one click.
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		// Page order matters: the overview is added first and is shown first, details second.
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsPage, "Details");
		setLayout(screenLayout);
		// The nopadding style removes the work screen padding, the inner layouts provide their own
		// margins.
		setStyle(new Style("nopadding"));
		// Work Screen: Add the morphPanel
		add(morphPanel, "Center");
	}
}
