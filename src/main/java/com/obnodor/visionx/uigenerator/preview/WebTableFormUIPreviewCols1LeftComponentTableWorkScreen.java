package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;

import java.util.Map;

import javax.swing.SwingConstants;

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
 * The todos are shown in a component table, the detail labels use the top position in mini mode.
 */
public class WebTableFormUIPreviewCols1LeftComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/**
	 * Every field is assigned once in the constructor and configured once in initComponents;
	 * nothing in this class reassigns any of them afterwards.
	 */
	private DeleteButton deleteButton;
	private ComponentTable componentTable;
	private UIEditor firstNameEditor;
	private UIEditor lastNameEditor;
	private UIEditor birthdayEditor;
	private UIEditor todoEditor;
	private UIGroupPanel detailsPanel;
	private UIGroupPanel todosPanel;
	private UIFormLayout overviewFormLayout;
	private UIFormLayout todosFormLayout;
	private UIFormLayout tableFormLayout;
	private NavigationTable navigationTable;
	private InsertButton insertButton;
	private InsertButton addTodoButton;
	private TableMenuButton tableMenuButton;
	private FilterEditor filterEditor;
	private AdvancedFormLayout topFormLayout;
	private AdvancedFormLayout detailsFormLayout;
	private UIPanel overviewPanel;
	private UIPanel topPanel;
	private UIPanel detailsPage;
	private UIPanel formPanel;
	/**
	 * The insert and table menu buttons receive this morph panel before it has any pages, so both
	 * hold a reference to the same instance that later receives the Overview and Details pages.
	 */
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
	public WebTableFormUIPreviewCols1LeftComponentTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
	{
		// The superclass must run first: dataBook and dataBookDetail are not declared in this
		// class, so they come from it, and initComponents reads both.
		super(pApplication, pConnection, pParameters);
		
		// Each component and layout is created before initComponents runs, because that method
		// dereferences every field; moving a creation below the call would throw a
		// NullPointerException.
		deleteButton = new DeleteButton();
		componentTable = new ComponentTable();
		firstNameEditor = new UIEditor();
		lastNameEditor = new UIEditor();
		birthdayEditor = new UIEditor();
		todoEditor = new UIEditor();
		detailsPanel = new UIGroupPanel();
		todosPanel = new UIGroupPanel();
		overviewFormLayout = new UIFormLayout();
		todosFormLayout = new UIFormLayout();
		tableFormLayout = new UIFormLayout();
		navigationTable = new NavigationTable();
		insertButton = new InsertButton();
		addTodoButton = new InsertButton();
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
		
		// initSampleData has an empty body, so calling it first changes nothing before the
		// components are wired.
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
		// The anchor configuration is set on topFormLayout before the filter editor and buttons
		// are added to topPanel with constraints taken from this same layout.
		topFormLayout.setAnchorConfiguration("r-3=-20");
		// Details Panel: Label position
		detailsFormLayout.setLabelPositionMini(LabelPosition.Top);
		
		// Component Initialization
		filterEditor.setDataRow(dataBook);
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		// The menu button works on dataBook, the same book that the filter editor and the
		// navigation table use.
		tableMenuButton.setDataBook(dataBook);
		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
		addTodoButton.setText("Add Todos");
		addTodoButton.setMargins(new UIInsets(2, 2, 2, 2));
		addTodoButton.setImage(UIImage.getImage("ADD_SMALL"));
		addTodoButton.setHorizontalAlignment(SwingConstants.CENTER);
		addTodoButton.setDataBook(dataBookDetail);
		addTodoButton.setBorderPainted(false);
		addTodoButton.setBorderOnMouseEntered(true);
		navigationTable.setToolBarVisible(false);
		// The overview table is capped at 450 by 350 and hides its own toolbar, while the top
		// panel carries the filter, menu and New controls.
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);
		// No margins for the form panel
		overviewFormLayout.setMargins(new UIInsets(0, 0, 0, 0));
		// Disable the responsive layout for the component table rows
		tableFormLayout.setResponsive(Boolean.FALSE);
		// Reduce tableForm margins
		tableFormLayout.setMargins(new UIInsets(2, 0, 3, 0));
		// Configure the table form component table
		componentTable.setLayout(tableFormLayout);
		componentTable.setDataBook(dataBookDetail);
		todoEditor.setDataRow(dataBookDetail);
		todoEditor.setColumnName("TODO");
		componentTable.add(todoEditor, tableFormLayout.getConstraints(0, 0));
		// The empty text leaves only the image on the delete button, and its border is drawn only
		// when the mouse enters it.
		deleteButton.setText("");
		deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBookDetail);
		deleteButton.setBorderPainted(false);
		deleteButton.setBorderOnMouseEntered(true);
		componentTable.add(deleteButton, tableFormLayout.getVCenterConstraints(1, 0));
		// TodosPanel: Set the componentTable as first component
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosFormLayout);
		todosPanel.add(componentTable, todosFormLayout.getConstraints(0, 0, -1, 0));
		todosPanel.add(addTodoButton, todosFormLayout.getConstraints(0, 1));
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		// todoEditor was configured previously with componentTable.
		// DetailsPanel: the name and birthday editors
		detailsPanel.setText("Details");
		detailsPanel.setLayout(detailsFormLayout);
		// Each editor gets its own row, 0 to 2, and spans columns 0 to -1, so the three fields
		// stack vertically at full width.
		detailsPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));
		detailsPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));
		detailsPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));
		topPanel.setLayout(topFormLayout);
		// The filter editor takes columns 0 through -3, and the two buttons take -2 and -1 in row
		// 0, so inserting another control changes these indices.
		topPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		topPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		topPanel.add(insertButton, topFormLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		// The top panel goes North and the navigation table goes Center, so the table takes the
		// remaining height of the overview page.
		overviewPanel.add(topPanel, "North");
		overviewPanel.add(navigationTable, "Center");
		detailsPage.setLayout(detailsLayout);
		formPanel.setLayout(overviewFormLayout);
		formPanel.add(detailsPanel, overviewFormLayout.getConstraints(0, 0, -1, 0));
		formPanel.add(todosPanel, overviewFormLayout.getConstraints(0, 1, -1, 1));
		detailsPage.add(formPanel, "Center");
		// Morphpanel Configurations
		morphPanel.setTabHeaderVisible(false);
		// The morph panel's navigation, display mode and button panel are all set before its two
		// pages are added.
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		// Overview is added before Details, so it is the morph panel's first page.
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsPage, "Details");
		// The screen gets its own border layout and the nopadding style; the morph panel is added
		// to its Center last, after every nested panel is already built.
		setLayout(screenLayout);
		setStyle(new Style("nopadding"));
		// Work Screen: Add the morphPanel
		add(morphPanel, "Center");
	}
}
