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

public class UniversalTableFormUIPreviewCols2LeftTableWorkScreen extends AbstractPreviewWorkScreen
{
	//## FIELD_BEGIN ## 	
	private UIEditor firstNameEditor = new UIEditor();
	private UIEditor lastNameEditor = new UIEditor();
	private UIEditor birthdayEditor = new UIEditor();
	private UIGroupPanel detailsPanel = new UIGroupPanel();
	private UIGroupPanel todosPanel = new UIGroupPanel();
	private UIFormLayout rowLayout = new UIFormLayout();
	private UIFormLayout todosLayout = new UIFormLayout();
	/**
	 * Master grid bound to dataBook. Its own toolbar is switched off, which leaves the toolbar
	 * panel above it as the place for the filter, menu and insert controls.
	 */
	private NavigationTable mainTable = new NavigationTable();
	private NavigationTable detailTable = new NavigationTable();
	private InsertButton insertButton = new InsertButton();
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
	
	public UniversalTableFormUIPreviewCols2LeftTableWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
	{
		// initLayout reads the inherited dataBook and dataBookDetail fields, so it depends on what
		// the superclass constructor leaves in them. The empty sample-data hook runs before it.
		super(pApplication, pConnection, pParameters);
		initSampleData();
		initLayout();
	}
	
	/**
	 * Empty hook: nothing is loaded or changed before the layout is built.
	 */
	private void initSampleData() throws Throwable
	{
	}
	
	//## INIT_BEGIN ## 	
	private void initLayout() throws Throwable
	{
		overviewLayout.setMargins(new UIInsets(5, 5, 5, 5));
		detailsLayout.setMargins(new UIInsets(5, 5, 5, 5));
		sectionPanel.setLayout(rowLayout);
		sectionPanel.add(detailsPanel, rowLayout.getConstraints(0, 0, -1, 0));
		sectionPanel.add(todosPanel, rowLayout.getConstraints(0, 1, -1, -1));
		// Insets run top, left, bottom, right: 5 above the toolbar row, 10 below it, and 2 at each
		// side.
		toolbarLayout.setMargins(new UIInsets(5, 2, 10, 2));
		toolbarLayout.setAnchorConfiguration("r-3=-20");
		// Top labels are requested only through the mini label-position setter of the details
		// form.
		detailsFormLayout.setLabelPositionMini(LabelPosition.Top);
		filterEditor.setDataRow(dataBook);
		// The menu button is given the MorphPanel as its tabset panel and dataBook as its data,
		// the same pairing the insert button gets below.
		tableMenuButton.setTabsetPanel(morphPanel);
		tableMenuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		tableMenuButton.setFont(new UIFont("Lucida Grande", 0, 11));
		tableMenuButton.setDataBook(dataBook);
		insertButton.setText("New");
		insertButton.setTabsetPanel(morphPanel);
		insertButton.setImage(UIImage.getImage("ADD_SMALL"));
		insertButton.setDataBook(dataBook);
		mainTable.setToolBarVisible(false);
		// Both grids are capped at a maximum width of 450 and height of 350.
		mainTable.setMaximumSize(new UIDimension(450, 350));
		mainTable.setDataBook(dataBook);
		detailTable.setMaximumSize(new UIDimension(450, 350));
		detailTable.setDataBook(dataBookDetail);
		// Auto-resize is turned off only for the detail grid; the master grid keeps its default.
		detailTable.setAutoResize(false);
		rowLayout.setMargins(new UIInsets(0, 0, 0, 0));
		todosLayout.setMargins(new UIInsets(10, 0, 0, 0));
		todosPanel.setText("Todos");
		todosPanel.setLayout(todosLayout);
		todosPanel.add(detailTable, todosLayout.getConstraints(0, 0, -1, -1));
		firstNameEditor.setDataRow(dataBook);
		firstNameEditor.setColumnName("FIRST_NAME");
		lastNameEditor.setDataRow(dataBook);
		lastNameEditor.setColumnName("LAST_NAME");
		birthdayEditor.setDataRow(dataBook);
		birthdayEditor.setColumnName("BIRTHDAY");
		detailsPanel.setText("Details");
		detailsPanel.setLayout(detailsFormLayout);
		// In the details form, first and last name share row 0 in columns 0 and 1, and birthday
		// sits alone in column 0 of row 1.
		detailsPanel.add(firstNameEditor, detailsFormLayout.getConstraints(0, 0));
		detailsPanel.add(lastNameEditor, detailsFormLayout.getConstraints(1, 0));
		detailsPanel.add(birthdayEditor, detailsFormLayout.getConstraints(0, 1));
		toolbarPanel.setLayout(toolbarLayout);
		// The filter editor spans from column 0 to the third column from the right (-3). The menu
		// and insert buttons take the last two columns (-2 and -1), vertically centred, so the
		// buttons stay at the right edge.
		toolbarPanel.add(filterEditor, toolbarLayout.getConstraints(0, 0, -3, 0));
		toolbarPanel.add(tableMenuButton, toolbarLayout.getVCenterConstraints(-2, 0));
		toolbarPanel.add(insertButton, toolbarLayout.getVCenterConstraints(-1, 0));
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(toolbarPanel, "North");
		overviewPanel.add(mainTable, "Center");
		detailsContainer.setLayout(detailsLayout);
		detailsContainer.add(sectionPanel, "Center");
		// The tab header is hidden, navigation is set to single click and split display mode is
		// chosen before the two views are added under the names Overview and Details.
		morphPanel.setTabHeaderVisible(false);
		morphPanel.setNavigationPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.setInlineAndPopupNavigationMode(NavigationMode.SingleClick);
		morphPanel.setDisplayMode(DisplayMode.Split);
		morphPanel.setButtonPanelVisible(true);
		morphPanel.setButtonPanelMargins(new UIInsets(5, 5, 5, 5));
		morphPanel.add(overviewPanel, "Overview");
		morphPanel.add(detailsContainer, "Details");
		// The MorphPanel fills the centre of the screen's border layout, and the nopadding style
		// is set on the screen itself.
		setLayout(mainLayout);
		setStyle(new Style(new String[] {"nopadding"}));
		add(morphPanel, "Center");
	}
	//## INIT_END ##
	
}
