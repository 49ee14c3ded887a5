/*
 * Builds a preview screen in which the morph panel holds an overview of the inherited dataBook and
 * a details view. The overview is a filter, a menu button and a New button above a navigation
 * table. The details view shows FIRST_NAME, LAST_NAME and BIRTHDAY editors over a second
 * navigation table bound to dataBookDetail. The constructor defers to the superclass and then runs
 * initLayout, which configures every field-created widget and then nests them from the inner
 * groups outward.
 */
package com.obnodor.visionx.uigenerator.preview;

public class UniversalTableFormUIPreviewCols1TopTableWorkScreen extends AbstractPreviewWorkScreen
{
	/** private variable declaration */
	private jvx.rad.genui.control.UIEditor firstNameEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.control.UIEditor lastNameEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.control.UIEditor birthdayEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.container.UIGroupPanel detailsPanel = new jvx.rad.genui.container.UIGroupPanel();
	private jvx.rad.genui.container.UIGroupPanel todosPanel = new jvx.rad.genui.container.UIGroupPanel();
	private jvx.rad.genui.layout.UIFormLayout groupsLayout = new jvx.rad.genui.layout.UIFormLayout();
	private jvx.rad.genui.layout.UIFormLayout todosLayout = new jvx.rad.genui.layout.UIFormLayout();
	private com.obnodor.apps.components.NavigationTable navigationTable = new com.obnodor.apps.components.NavigationTable();
	private com.obnodor.apps.components.NavigationTable todosTable = new com.obnodor.apps.components.NavigationTable();
	private com.obnodor.apps.components.web.InsertButton newButton = new com.obnodor.apps.components.web.InsertButton();
	private com.obnodor.apps.components.web.TableMenuButton tableMenuButton = new com.obnodor.apps.components.web.TableMenuButton();
	private com.obnodor.apps.components.FilterEditor filterEditor = new com.obnodor.apps.components.FilterEditor();
	private com.obnodor.apps.components.layout.AdvancedFormLayout toolbarLayout = new com.obnodor.apps.components.layout.AdvancedFormLayout();
	private com.obnodor.apps.components.layout.AdvancedFormLayout detailsLayout = new com.obnodor.apps.components.layout.AdvancedFormLayout();
	private jvx.rad.genui.container.UIPanel overviewPanel = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel toolbarPanel = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel detailsTab = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel groupsPanel = new jvx.rad.genui.container.UIPanel();
	private com.obnodor.apps.components.MorphPanel morphPanel = new com.obnodor.apps.components.MorphPanel();
	private jvx.rad.genui.layout.UIBorderLayout screenLayout = new jvx.rad.genui.layout.UIBorderLayout();
	private jvx.rad.genui.layout.UIBorderLayout overviewBorderLayout = new jvx.rad.genui.layout.UIBorderLayout();
	private jvx.rad.genui.layout.UIBorderLayout detailsBorderLayout = new jvx.rad.genui.layout.UIBorderLayout();
	
	/** constructors */
	public UniversalTableFormUIPreviewCols1TopTableWorkScreen(jvx.rad.application.IWorkScreenApplication application, jvx.rad.remote.AbstractConnection connection, java.util.Map<String, Object> initValues) throws Throwable
	{
		// The superclass must run first because initLayout binds widgets to the inherited dataBook
		// and dataBookDetail.
		super(application, connection, initValues);
		initSampleData();
		initLayout();
	}

	/** sample data init method */
	private void initSampleData() throws Throwable
	{
			
	}
	
	/** layout init method */
	private void initLayout() throws Throwable
	{
	    this.overviewBorderLayout.setMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			this.detailsBorderLayout.setMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			this.groupsPanel.setLayout(groupsLayout);
			this.groupsPanel.add(this.detailsPanel, this.groupsLayout.getConstraints(0, 0, -1, 0));
			this.groupsPanel.add(this.todosPanel, this.groupsLayout.getConstraints(0, 1, -1, -1));
			this.toolbarLayout.setMargins(new jvx.rad.genui.UIInsets(5, 2, 10, 2));
			this.toolbarLayout.setAnchorConfiguration("r-3=-20");
			this.detailsLayout.setLabelPosition(com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition.Top);
			this.filterEditor.setDataRow(this.dataBook);
			// The menu button and the New button both receive the morph panel and dataBook.
			this.tableMenuButton.setTabsetPanel(this.morphPanel);
			this.tableMenuButton.setImage(jvx.rad.genui.UIImage.getImage("FontAwesome.bars"));
			this.tableMenuButton.setFont(new jvx.rad.genui.UIFont("Lucida Grande", 0, 11));
			this.tableMenuButton.setDataBook(this.dataBook);
			this.newButton.setText("New");
			this.newButton.setTabsetPanel(this.morphPanel);
			this.newButton.setImage(jvx.rad.genui.UIImage.getImage("ADD_SMALL"));
			this.newButton.setDataBook(this.dataBook);
			// The overview table hides its own toolbar because toolbarPanel supplies the filter
			// and buttons, and it is capped at 450 by 350.
			this.navigationTable.setToolBarVisible(false);
			this.navigationTable.setMaximumSize(new jvx.rad.genui.UIDimension(450, 350));
			this.navigationTable.setDataBook(this.dataBook);
			this.todosTable.setMaximumSize(new jvx.rad.genui.UIDimension(450, 350));
			this.todosTable.setDataBook(this.dataBookDetail);
			this.todosTable.setAutoResize(false);
			this.groupsLayout.setMargins(new jvx.rad.genui.UIInsets(0, 0, 0, 0));
			this.todosLayout.setMargins(new jvx.rad.genui.UIInsets(10, 0, 0, 0));
			this.todosPanel.setText("Todos");
			this.todosPanel.setLayout(todosLayout);
			this.todosPanel.add(this.todosTable, this.todosLayout.getConstraints(0, 0, -1, -1));
			this.firstNameEditor.setDataRow(this.dataBook);
			this.firstNameEditor.setColumnName("FIRST_NAME");
			this.lastNameEditor.setDataRow(this.dataBook);
			this.lastNameEditor.setColumnName("LAST_NAME");
			this.birthdayEditor.setDataRow(this.dataBook);
			this.birthdayEditor.setColumnName("BIRTHDAY");
			this.detailsPanel.setText("Details");
			this.detailsPanel.setLayout(detailsLayout);
			// Each detail editor is bound to dataBook and placed on its own full-width row; with
			// LabelPosition.Top, each label sits above its editor.
			this.detailsPanel.add(this.firstNameEditor, this.detailsLayout.getConstraints(0, 0, -1, 0));
			this.detailsPanel.add(this.lastNameEditor, this.detailsLayout.getConstraints(0, 1, -1, 1));
			this.detailsPanel.add(this.birthdayEditor, this.detailsLayout.getConstraints(0, 2, -1, 2));
			this.toolbarPanel.setLayout(toolbarLayout);
			// The filter editor spans columns 0 to -3. Negative indices count from the right, so
			// the menu and New buttons take the last two columns.
			this.toolbarPanel.add(this.filterEditor, this.toolbarLayout.getConstraints(0, 0, -3, 0));
			this.toolbarPanel.add(this.tableMenuButton, this.toolbarLayout.getVCenterConstraints(-2, 0));
			this.toolbarPanel.add(this.newButton, this.toolbarLayout.getVCenterConstraints(-1, 0));
			this.overviewPanel.setLayout(overviewBorderLayout);
			// The toolbar sits at the North edge above the overview table, which fills the centre.
			this.overviewPanel.add(this.toolbarPanel, "North");
			this.overviewPanel.add(this.navigationTable, "Center");
			this.detailsTab.setLayout(detailsBorderLayout);
			this.detailsTab.add(this.groupsPanel, "Center");
			this.morphPanel.setTabHeaderVisible(false);
			this.morphPanel.setNavigationPanelMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			this.morphPanel.setInlineAndPopupNavigationMode(com.obnodor.apps.components.MorphPanel.NavigationMode.SingleClick);
			// The morph panel's tab header is hidden, its display mode is Split, and navigation
			// responds to a single click.
			this.morphPanel.setDisplayMode(com.obnodor.apps.components.MorphPanel.DisplayMode.Split);
			this.morphPanel.setButtonPanelVisible(true);
			this.morphPanel.setButtonPanelMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			// The overview is added first and the details view second.
			this.morphPanel.add(this.overviewPanel, "Overview");
			this.morphPanel.add(this.detailsTab, "Details");
			this.setLayout(screenLayout);
			// The nopadding style and a centre-only border layout make the morph panel fill the
			// whole screen.
			this.setStyle(new jvx.rad.ui.Style("nopadding"));
			this.add(this.morphPanel, "Center");
  }
}
