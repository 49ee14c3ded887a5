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

public class WebTableFormUIPreviewCols2TopTableWorkScreen extends AbstractPreviewWorkScreen
{
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	private UIGroupPanel detailsGroup = new UIGroupPanel();
	private UIGroupPanel todosGroup = new UIGroupPanel();
	private UIFormLayout groupLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();
	private NavigationTable navigationTable = new NavigationTable();
	private NavigationTable todosTable = new NavigationTable();
	private InsertButton newButton = new InsertButton();
	private TableMenuButton tableMenuButton = new TableMenuButton();
	private FilterEditor filterEditor = new FilterEditor();
	private AdvancedFormLayout topFormLayout = new AdvancedFormLayout();
	private AdvancedFormLayout detailsFormLayout = new AdvancedFormLayout();
	private UIPanel overviewPanel = new UIPanel();
	private UIPanel toolbarPanel = new UIPanel();
	private UIPanel detailsTabPanel = new UIPanel();
	private UIPanel groupsPanel = new UIPanel();
	private MorphPanel morphPanel = new MorphPanel();
	private UIBorderLayout rootLayout = new UIBorderLayout();
	private UIBorderLayout overviewLayout = new UIBorderLayout();
	private UIBorderLayout detailsTabLayout = new UIBorderLayout();

/**
 * The base constructor runs first because buildLayout reads the inherited dataBook and
 * dataBookDetail. Any Throwable stops construction.
 */
public WebTableFormUIPreviewCols2TopTableWorkScreen(IWorkScreenApplication pApplication,
                                                    AbstractConnection pConnection,
                                                    Map<String, Object> pParameter) throws Throwable
	{
		super(pApplication, pConnection, pParameter);
		initSampleData();
		buildLayout();
	}

	private void initSampleData() throws Throwable
	{
	}

	private void buildLayout() throws Throwable
	{
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
		detailsTabLayout.setMargins(new UIInsets(5, 5, 5, 5));
		groupsPanel.setLayout(groupLayout);
		groupsPanel.add(detailsGroup, groupLayout.getConstraints(0, 0, -1, 0));
		groupsPanel.add(todosGroup, groupLayout.getConstraints(0, 1, -1, -1));
		topFormLayout.setMargins(new UIInsets(5, 2, 10, 2));
		topFormLayout.setAnchorConfiguration("r-3=-20");
		detailsFormLayout.setLabelPosition(LabelPosition.Top);
		filterEditor.setDataRow(dataBook);
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
		newButton.setText("New");
		newButton.setTabsetPanel(morphPanel);
		newButton.setImage(UIImage.getImage("ADD_SMALL"));
		newButton.setDataBook(dataBook);
		// The person table's own toolbar is hidden since the toolbar panel already carries the
		// filter, menu and New controls.
		navigationTable.setToolBarVisible(false);
		navigationTable.setMaximumSize(new UIDimension(450, 350));
		navigationTable.setDataBook(dataBook);
		todosTable.setMaximumSize(new UIDimension(450, 350));
		todosTable.setDataBook(dataBookDetail);
		todosTable.setAutoResize(false);
		groupLayout.setMargins(new UIInsets(0, 0, 0, 0));
		todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
		todosGroup.setText("Todos");
		todosGroup.setLayout(todosLayout);
		// The table spans from cell (0,0) to the last column and row, filling the whole group.
		todosGroup.add(todosTable, todosLayout.getConstraints(0, 0, -1, -1));
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		detailsGroup.setText("Details");
		detailsGroup.setLayout(detailsFormLayout);
		// Cells (0,0), (1,0) and (0,1) put first and last name side by side and the birthday alone
		// on the second row: two columns.
		detailsGroup.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0));
		detailsGroup.add(lastNameEditor, detailsFormLayout.getConstraints(1, 0));
		detailsGroup.add(birthdayEditor, detailsFormLayout.getConstraints(0, 1));
		toolbarPanel.setLayout(topFormLayout);
		// The filter editor ends at column -3 so the menu and New buttons can take the last two
		// columns.
		toolbarPanel.add(filterEditor, topFormLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, topFormLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(newButton, topFormLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(toolbarPanel, "North");
		overviewPanel.add(navigationTable, "Center");
		detailsTabPanel.setLayout(detailsTabLayout);
		detailsTabPanel.add(groupsPanel, "Center");
		// The morph panel is fully configured before its two views are added, and the views are
		// added in the order Overview, then Details.
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Inline);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsTabPanel, "Details");
		// The morph panel fills the center of the screen's border layout, and the screen carries
		// the nopadding style.
		setLayout(rootLayout);
		setStyle(new Style(new String[] { "nopadding" }));
		add(morphPanel, "Center");
	}

}
