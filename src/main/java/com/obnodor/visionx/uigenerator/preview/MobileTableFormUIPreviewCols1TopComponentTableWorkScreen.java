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

public class MobileTableFormUIPreviewCols1TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/* ********************************************************************* */
	/* ************************* START Component Definition **************** */
	/* ********************************************************************* */

	private DeleteButton deleteButton = new DeleteButton();
	private ComponentTable componentTable = new ComponentTable();

	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	private UIEditor todoEditor = new UIEditor();

	private UIGroupPanel detailsGroupPanel = new UIGroupPanel();
	private UIGroupPanel todosGroupPanel = new UIGroupPanel();

	private UIFormLayout groupsFormLayout = new UIFormLayout();
	private UIFormLayout todosFormLayout = new UIFormLayout();
	private UIFormLayout tableFormLayout = new UIFormLayout();
	private NavigationTable navigationTable = new NavigationTable();

	private InsertButton insertButton = new InsertButton();
	private InsertButton addTodoButton = new InsertButton();

	private TableMenuButton tableMenuButton = new TableMenuButton();

	private FilterEditor filterEditor = new FilterEditor();

	private AdvancedFormLayout topFormLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();

	private UIPanel overviewPanel = new UIPanel();
	private UIPanel toolbarPanel = new UIPanel();
	private UIPanel detailsPanel = new UIPanel();
	private UIPanel groupsPanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsLayout = new UIBorderLayout();
	
	/* ********************************************************************* */
	/* ************************** END Component Definition ***************** */
	/* ********************************************************************* */

	public MobileTableFormUIPreviewCols1TopComponentTableWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);

		initSampleData();
		// Java has already run the field initializers once super returns, so every component used
		// by buildUi is set.
		buildUi();
	}
	
	private void initSampleData() throws Throwable
	{
		//Please implement your sample data here
	}

	private void buildUi() throws Throwable
	{
		
		overviewLayout.setMargins(new UIInsets(5,5,5,5));
		detailsLayout.setMargins(new UIInsets(5,5,5,5));

		groupsPanel.setLayout(groupsFormLayout);
		groupsPanel.add(detailsGroupPanel, groupsFormLayout.getConstraints(0, 0, -1, 0));
		groupsPanel.add(todosGroupPanel, groupsFormLayout.getConstraints(0, 1, -1, 1));

		topFormLayout.setMargins(new UIInsets(5,2,10,2));
		// This anchor configuration refers to column -3, where the filter editor's span ends in
		// the toolbar below. If the toolbar's columns change, this string must change with them.
		topFormLayout.setAnchorConfiguration("r-3=-20");

		detailsFormLayout.setLabelPosition(LabelPosition.Top);

		filterEditor.setDataRow(dataBook);

		// The menu and New buttons receive the morphPanel field before that panel gets its pages
		// at the end of this method. It is the same object that is filled later.
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);

		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);

		addTodoButton.setText("Add Todos");
		addTodoButton.setMargins(new UIInsets(2,2,2,2));
		addTodoButton.setImage(UIImage.getImage("ADD_SMALL"));
		addTodoButton.setHorizontalAlignment(0);
		addTodoButton.setDataBook(dataBookDetail);
		addTodoButton.setBorderPainted(false);
		addTodoButton.setBorderOnMouseEntered(true);

		// The table's own toolbar is hidden. Filtering, the menu and inserting go through the
		// toolbar panel placed North of the table.
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);

		groupsFormLayout.setMargins(new UIInsets(0,0,0,0));

		tableFormLayout.setResponsive(Boolean.FALSE);
		tableFormLayout.setMargins(new UIInsets(2,0,3,0));

		componentTable.setLayout(tableFormLayout);
		componentTable.setDataBook(dataBookDetail);
		componentTable.add(todoEditor, tableFormLayout.getConstraints(0, 0));
		componentTable.add(deleteButton, tableFormLayout.getVCenterConstraints(1, 0));

		todosGroupPanel.setText("Todos");
		todosGroupPanel.setLayout(todosFormLayout);
		todosGroupPanel.add(componentTable, todosFormLayout.getConstraints(0, 0, -1, 0));
		todosGroupPanel.add(addTodoButton, todosFormLayout.getConstraints(0, 1));

		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");

		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");

		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		todoEditor.setDataRow(dataBookDetail);
		todoEditor.setColumnName("TODO");

		// The delete button has empty text, so only its image is shown.
		deleteButton.setText("");
		deleteButton.setMargins(new UIInsets(2,2,2,2));
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBookDetail);
		deleteButton.setBorderPainted(false);
		deleteButton.setBorderOnMouseEntered(true);

		detailsGroupPanel.setText("Details");
		detailsGroupPanel.setLayout(detailsFormLayout);
		detailsGroupPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));
		detailsGroupPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));
		detailsGroupPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));

		toolbarPanel.setLayout(topFormLayout);
		// The filter editor spans from column 0 to -3. That leaves column -2 for the menu button
		// and -1, the last column, for New, and both buttons are vertically centered.
		toolbarPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(insertButton, topFormLayout.getVCenterConstraints(-1, 0));

		overviewPanel.setLayout(overviewLayout);
		// With the toolbar North and the table Center, the table takes all height left under the
		// toolbar.
		overviewPanel.add(toolbarPanel, "North");
		overviewPanel.add(navigationTable, "Center");

		detailsPanel.setLayout(detailsLayout);
		detailsPanel.add(groupsPanel, "Center");

		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5,5,5,5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		// Inline display and single-click navigation are set before the pages are added. The
		// navigation and button panels each get margins of 5 on all sides.
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5,5,5,5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsPanel, "Details");

		setLayout(rootLayout);
		// The nopadding style is set on the screen itself and the morph panel fills its Center.
		// Spacing comes from the layout margins set at the start of buildUi.
		setStyle(new Style("nopadding"));
		add(morphPanel, "Center");
	}
	
}
