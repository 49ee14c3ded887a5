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

public class UniversalTableFormUIPreviewCols2TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	//## FIELD_BEGIN ## 	
	private DeleteButton deleteButton = new DeleteButton();
	private ComponentTable componentTable = new ComponentTable();
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	private UIEditor todoEditor = new UIEditor();
	private UIGroupPanel detailsPanel = new UIGroupPanel();
	private UIGroupPanel todosPanel = new UIGroupPanel();
	private UIFormLayout sectionLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();
	private UIFormLayout componentTableLayout = new UIFormLayout();
	private NavigationTable mainTable = new NavigationTable();
	private InsertButton insertButton = new InsertButton();
	/**
	 * Second insert button, bound to dataBookDetail rather than dataBook, and never given the
	 * MorphPanel as a tabset panel.
	 */
	private InsertButton addTodoButton = new InsertButton();
	private TableMenuButton tableMenuButton = new TableMenuButton();
	private FilterEditor filterEditor = new FilterEditor();
	private AdvancedFormLayout toolbarLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
	private UIPanel overviewPanel = new UIPanel();
	private UIPanel toolbarPanel = new UIPanel();
	private UIPanel detailsContainer = new UIPanel();
	private UIPanel sectionPanel = new UIPanel();
	private MorphPanel morphPanel = new MorphPanel();
	private UIBorderLayout mainLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsLayout = new UIBorderLayout();
	//## FIELD_END ##
	
	public UniversalTableFormUIPreviewCols2TopComponentTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
	{
		// initLayout reads the inherited dataBook and dataBookDetail fields, so it depends on what
		// the superclass constructor leaves in them. The empty sample-data hook runs first.
		super(pApplication, pConnection, pParameters);
		initSampleData();
		initLayout();
	}
	
	/**
	 * Empty hook: no data is prepared before the layout is built.
	 */
	private void initSampleData() throws Throwable
	{
	}
	
	//## INIT_BEGIN ## 	
	private void initLayout() throws Throwable
	{
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
		detailsLayout.setMargins(new UIInsets(5, 5, 5, 5));
		sectionPanel.setLayout(sectionLayout);
		sectionPanel.add(detailsPanel, sectionLayout.getConstraints(0, 0, -1, 0));
		sectionPanel.add(todosPanel, sectionLayout.getConstraints(0, 1, -1, 1));
		// Toolbar insets run top, left, bottom, right: 5 above, 10 below and 2 at each side.
		toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
		toolbarLayout.setAnchorConfiguration("r-3=-20");
		// Labels in the details form are placed above their editors.
		detailsFormLayout.setLabelPosition(LabelPosition.Top);
		filterEditor.setDataRow(dataBook);
		// The menu and insert buttons both act on dataBook and both are given the MorphPanel as
		// their tabset panel.
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
		addTodoButton.setText("Add Todos");
		addTodoButton.setMargins(new UIInsets(2, 2, 2, 2));
		addTodoButton.setImage(UIImage.getImage("ADD_SMALL"));
		addTodoButton.setHorizontalAlignment(0);
		addTodoButton.setDataBook(dataBookDetail);
		addTodoButton.setBorderPainted(false);
		addTodoButton.setBorderOnMouseEntered(true);
		mainTable.setToolBarVisible(false);
		// The master grid's own toolbar is off and its size is capped at a width of 450 and height
		// of 350.
		mainTable.setMaximumSize(new UIDimension(450, 350));
		mainTable.setDataBook(dataBook);
		sectionLayout.setMargins(new UIInsets(0, 0, 0, 0));
		// Responsive behaviour is switched off for the component table's layout. Its margins leave
		// 2 above and 3 below, with none at the sides.
		componentTableLayout.setResponsive(Boolean.FALSE);
		componentTableLayout.setMargins(new UIInsets(2, 0, 3, 0));
		componentTable.setLayout(componentTableLayout);
		componentTable.setDataBook(dataBookDetail);
		componentTable.add(todoEditor, componentTableLayout.getConstraints(0, 0));
		componentTable.add(deleteButton, componentTableLayout.getVCenterConstraints(1, 0));
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosLayout);
		todosPanel.add(componentTable, todosLayout.getConstraints(0, 0, -1, 0));
		todosPanel.add(addTodoButton, todosLayout.getConstraints(0, 1));
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		todoEditor.setDataRow(dataBookDetail);
		todoEditor.setColumnName("TODO");
		deleteButton.setText("");
		deleteButton.setMargins(new UIInsets(2, 2, 2, 2));
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBookDetail);
		deleteButton.setBorderPainted(false);
		deleteButton.setBorderOnMouseEntered(true);
		detailsPanel.setText("Details");
		detailsPanel.setLayout(detailsFormLayout);
		// First and last name share row 0 in columns 0 and 1. Birthday takes column 0 of row 1.
		detailsPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0));
		detailsPanel.add(lastNameEditor, detailsFormLayout.getConstraints(1, 0));
		detailsPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 1));
		toolbarPanel.setLayout(toolbarLayout);
		// The filter editor runs from column 0 to the third column from the right (-3), leaving
		// the last two columns (-2, -1) for the centred menu and insert buttons.
		toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(toolbarPanel, "North");
		overviewPanel.add(mainTable, "Center");
		detailsContainer.setLayout(detailsLayout);
		detailsContainer.add(sectionPanel, "Center");
		// The tab header is hidden, navigation is set to single click and split display is chosen
		// before the Overview and Details views are added.
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Split);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsContainer, "Details");
		// The MorphPanel fills the centre of the screen's border layout, and the nopadding style
		// is set on the screen.
		setLayout(mainLayout);
		setStyle(new Style(new String[] {"nopadding"}));
		add(morphPanel, "Center");
	}
	//## INIT_END ##
	
}
