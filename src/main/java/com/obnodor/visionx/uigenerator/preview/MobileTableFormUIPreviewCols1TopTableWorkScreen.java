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

public class MobileTableFormUIPreviewCols1TopTableWorkScreen extends AbstractPreviewWorkScreen
{
	/* ********************************************************************* */
	/* ************************* START Component Definition **************** */
	/* ********************************************************************* */

	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();

	private UIGroupPanel detailsGroupPanel = new UIGroupPanel();
	private UIGroupPanel todosGroupPanel = new UIGroupPanel();

	private UIFormLayout containerFormLayout = new UIFormLayout();
	private UIFormLayout todosFormLayout = new UIFormLayout();
	private NavigationTable navigationTable = new NavigationTable();
	private NavigationTable detailTable = new NavigationTable();

	private InsertButton insertButton = new InsertButton();

	private TableMenuButton tableMenuButton = new TableMenuButton();

	private FilterEditor filterEditor = new FilterEditor();

	private AdvancedFormLayout topFormLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();

	private UIPanel overviewPanel = new UIPanel();
	private UIPanel topPanel = new UIPanel();
	private UIPanel detailsPanel = new UIPanel();
	private UIPanel groupsPanel = new UIPanel();

	private MorphPanel morphPanel = new MorphPanel();

	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsLayout = new UIBorderLayout();
	
	/* ********************************************************************* */
	/* ************************** END Component Definition ***************** */
	/* ********************************************************************* */

	public MobileTableFormUIPreviewCols1TopTableWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);

		initSampleData();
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

		groupsPanel.setLayout(containerFormLayout);
		groupsPanel.add(detailsGroupPanel, containerFormLayout.getConstraints(0, 0, -1, 0));
		groupsPanel.add(todosGroupPanel, containerFormLayout.getConstraints(0, 1, -1, -1));

		topFormLayout.setMargins(new UIInsets(5,2,10,2));
		// Column -3 in this anchor configuration is where the filter editor's span ends in the top
		// panel, so the two must change together.
		topFormLayout.setAnchorConfiguration("r-3=-20");

		detailsFormLayout.setLabelPosition(LabelPosition.Top);

		filterEditor.setDataRow(dataBook);

		// The buttons get the morphPanel field now, before its pages are added at the end of
		// buildUi. It is the same object either way.
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);

		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);

		// Only the overview table hides its toolbar; the top panel supplies filter, menu and New.
		// The detail table's toolbar setting is left untouched.
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);

		detailTable.setMaximumSize(new UIDimension(450, 350));
		detailTable.setDataBook(dataBookDetail);
		// Auto resize is turned off for the detail table only. It is capped at 450 by 350, like
		// the overview table.
		detailTable.setAutoResize(false);

		containerFormLayout.setMargins(new UIInsets(0,0,0,0));

		todosFormLayout.setMargins(new UIInsets(10,0,0,0));

		todosGroupPanel.setText("Todos");
		todosGroupPanel.setLayout(todosFormLayout);
		todosGroupPanel.add(detailTable, todosFormLayout.getConstraints(0, 0, -1, -1));

		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");

		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");

		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");

		detailsGroupPanel.setText("Details");
		detailsGroupPanel.setLayout(detailsFormLayout);
		// Each editor spans the full width on its own row, 0 to 2, and the layout's Top label
		// position places its label above it.
		detailsGroupPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0, -1, 0));
		detailsGroupPanel.add(lastNameEditor, detailsFormLayout.getConstraints(0, 1, -1, 1));
		detailsGroupPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 2, -1, 2));

		topPanel.setLayout(topFormLayout);
		// The filter editor runs from column 0 to -3. The menu button takes -2 and New the last
		// column, -1, and both are vertically centered.
		topPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		topPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		topPanel.add(insertButton, topFormLayout.getVCenterConstraints(-1, 0));

		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(topPanel, "North");
		// With the top panel North and the navigation table Center, the table gets all remaining
		// height.
		overviewPanel.add(navigationTable, "Center");

		detailsPanel.setLayout(detailsLayout);
		detailsPanel.add(groupsPanel, "Center");

		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5,5,5,5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		// Inline display and single-click navigation are chosen for the morph panel. Its
		// navigation and button panels each get margins of 5 on all sides.
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5,5,5,5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsPanel, "Details");

		setLayout(rootLayout);
		// The nopadding style is set on the screen, leaving spacing to the layout margins set at
		// the start of buildUi.
		setStyle(new Style("nopadding"));
		add(morphPanel, "Center");
	}
	
}
