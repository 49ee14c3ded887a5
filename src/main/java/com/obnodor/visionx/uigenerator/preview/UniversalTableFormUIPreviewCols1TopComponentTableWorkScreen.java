package com.obnodor.visionx.uigenerator.preview;

public class UniversalTableFormUIPreviewCols1TopComponentTableWorkScreen extends AbstractPreviewWorkScreen
{
	/** private variable declaration */
	private com.obnodor.apps.components.web.DeleteButton deleteButton = new com.obnodor.apps.components.web.DeleteButton();
	private com.obnodor.apps.components.ComponentTable todoTable = new com.obnodor.apps.components.ComponentTable();
	private jvx.rad.genui.control.UIEditor firstNameEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.control.UIEditor lastNameEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.control.UIEditor birthdayEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.control.UIEditor todoEditor = new jvx.rad.genui.control.UIEditor();
	private jvx.rad.genui.container.UIGroupPanel detailsPanel = new jvx.rad.genui.container.UIGroupPanel();
	private jvx.rad.genui.container.UIGroupPanel todosPanel = new jvx.rad.genui.container.UIGroupPanel();
	private jvx.rad.genui.layout.UIFormLayout groupsLayout = new jvx.rad.genui.layout.UIFormLayout();
	private jvx.rad.genui.layout.UIFormLayout todosLayout = new jvx.rad.genui.layout.UIFormLayout();
	private jvx.rad.genui.layout.UIFormLayout todoTableLayout = new jvx.rad.genui.layout.UIFormLayout();
	private com.obnodor.apps.components.NavigationTable navigationTable = new com.obnodor.apps.components.NavigationTable();
	private com.obnodor.apps.components.web.InsertButton newButton = new com.obnodor.apps.components.web.InsertButton();
	private com.obnodor.apps.components.web.InsertButton addTodoButton = new com.obnodor.apps.components.web.InsertButton();
	private com.obnodor.apps.components.web.TableMenuButton tableMenuButton = new com.obnodor.apps.components.web.TableMenuButton();
	private com.obnodor.apps.components.FilterEditor filterEditor = new com.obnodor.apps.components.FilterEditor();
	private com.obnodor.apps.components.layout.AdvancedFormLayout toolbarLayout = new com.obnodor.apps.components.layout.AdvancedFormLayout();
	private com.obnodor.apps.components.layout.AdvancedFormLayout detailsLayout = new com.obnodor.apps.components.layout.AdvancedFormLayout();
	private jvx.rad.genui.container.UIPanel overviewPanel = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel toolbarPanel = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel detailsTab = new jvx.rad.genui.container.UIPanel();
	private jvx.rad.genui.container.UIPanel groupsPanel = new jvx.rad.genui.container.UIPanel();
	/**
	 * Holds the overview and details views and is also handed to the New and menu buttons through
	 * setTabsetPanel, so all three refer to the same panel.
	 */
	private com.obnodor.apps.components.MorphPanel morphPanel = new com.obnodor.apps.components.MorphPanel();
	private jvx.rad.genui.layout.UIBorderLayout screenLayout = new jvx.rad.genui.layout.UIBorderLayout();
	private jvx.rad.genui.layout.UIBorderLayout overviewBorderLayout = new jvx.rad.genui.layout.UIBorderLayout();
	private jvx.rad.genui.layout.UIBorderLayout detailsBorderLayout = new jvx.rad.genui.layout.UIBorderLayout();
	
	/** constructors */
	public UniversalTableFormUIPreviewCols1TopComponentTableWorkScreen(jvx.rad.application.IWorkScreenApplication application, jvx.rad.remote.AbstractConnection connection, java.util.Map<String, Object> initValues) throws Throwable
	{
		// The superclass must be constructed first because initLayout reads dataBook and
		// dataBookDetail, which this class never assigns.
		super(application, connection, initValues);
		initSampleData();
		// Field initializers have already run by this point, so every widget that initLayout
		// configures already exists.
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
			this.groupsPanel.add(this.todosPanel, this.groupsLayout.getConstraints(0, 1, -1, 1));
			this.toolbarLayout.setMargins(new jvx.rad.genui.UIInsets(5, 2, 10, 2));
			this.toolbarLayout.setAnchorConfiguration("r-3=-20");
			this.detailsLayout.setLabelPosition(com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition.Top);
			// The filter editor is bound to the same dataBook as the navigation table, the New and
			// menu buttons, and the three detail editors.
			this.filterEditor.setDataRow(this.dataBook);
			this.tableMenuButton.setTabsetPanel(this.morphPanel);
			this.tableMenuButton.setImage(jvx.rad.genui.UIImage.getImage("FontAwesome.bars"));
			this.tableMenuButton.setFont(new jvx.rad.genui.UIFont("Lucida Grande", 0, 11));
			this.tableMenuButton.setDataBook(this.dataBook);
			this.newButton.setText("New");
			// The New button gets both the morph panel and dataBook, the same pair that the menu
			// button receives just above.
			this.newButton.setTabsetPanel(this.morphPanel);
			this.newButton.setImage(jvx.rad.genui.UIImage.getImage("ADD_SMALL"));
			this.newButton.setDataBook(this.dataBook);
			this.addTodoButton.setText("Add Todos");
			this.addTodoButton.setMargins(new jvx.rad.genui.UIInsets(2, 2, 2, 2));
			this.addTodoButton.setImage(jvx.rad.genui.UIImage.getImage("ADD_SMALL"));
			this.addTodoButton.setHorizontalAlignment(0);
			this.addTodoButton.setDataBook(this.dataBookDetail);
			this.addTodoButton.setBorderPainted(false);
			this.addTodoButton.setBorderOnMouseEntered(true);
			this.navigationTable.setToolBarVisible(false);
			// Caps the overview table at 450 by 350; its own toolbar is hidden because
			// toolbarPanel provides the filter and buttons.
			this.navigationTable.setMaximumSize(new jvx.rad.genui.UIDimension(450, 350));
			this.navigationTable.setDataBook(this.dataBook);
			this.groupsLayout.setMargins(new jvx.rad.genui.UIInsets(0, 0, 0, 0));
			this.todoTableLayout.setResponsive(java.lang.Boolean.FALSE);
			this.todoTableLayout.setMargins(new jvx.rad.genui.UIInsets(2, 0, 3, 0));
			this.todoTable.setLayout(this.todoTableLayout);
			this.todoTable.setDataBook(this.dataBookDetail);
			this.todoTable.add(this.todoEditor, this.todoTableLayout.getConstraints(0, 0));
			this.todoTable.add(this.deleteButton, this.todoTableLayout
					.getVCenterConstraints(1, 0));
			this.todosPanel.setText("Todos");
			this.todosPanel.setLayout(this.todosLayout);
			this.todosPanel.add(this.todoTable, this.todosLayout.getConstraints(0, 0, -1, 0));
			this.todosPanel.add(this.addTodoButton, this.todosLayout.getConstraints(0, 1));
			this.firstNameEditor.setDataRow(this.dataBook);
			this.firstNameEditor.setColumnName("FIRST_NAME");
			this.lastNameEditor.setDataRow(this.dataBook);
			this.lastNameEditor.setColumnName("LAST_NAME");
			this.birthdayEditor.setDataRow(this.dataBook);
			this.birthdayEditor.setColumnName("BIRTHDAY");
			this.todoEditor.setDataRow(this.dataBookDetail);
			this.todoEditor.setColumnName("TODO");
			// An empty text leaves the delete button showing only its image.
			this.deleteButton.setText("");
			this.deleteButton.setMargins(new jvx.rad.genui.UIInsets(2, 2, 2, 2));
			this.deleteButton.setImage(jvx.rad.genui.UIImage.getImage("MESSAGE_ERROR_SMALL"));
			this.deleteButton.setDataBook(this.dataBookDetail);
			this.deleteButton.setBorderPainted(false);
			this.deleteButton.setBorderOnMouseEntered(true);
			this.detailsPanel.setText("Details");
			this.detailsPanel.setLayout(detailsLayout);
			// Each detail editor gets its own full-width row, numbered 0 to 2; the Top label
			// position set earlier puts each label above its editor.
			this.detailsPanel.add(this.firstNameEditor, this.detailsLayout.getConstraints(0, 0, -1, 0));
			this.detailsPanel.add(this.lastNameEditor, this.detailsLayout.getConstraints(0, 1, -1, 1));
			this.detailsPanel.add(this.birthdayEditor, this.detailsLayout.getConstraints(0, 2, -1, 2));
			this.toolbarPanel.setLayout(toolbarLayout);
			// The filter editor spans columns 0 through -3. Negative indices count back from the
			// right end, which leaves columns -2 and -1 for the menu and New buttons.
			this.toolbarPanel.add(this.filterEditor, this.toolbarLayout.getConstraints(0, 0, -3, 0));
			this.toolbarPanel.add(this.tableMenuButton, this.toolbarLayout.getVCenterConstraints(-2, 0));
			this.toolbarPanel.add(this.newButton, this.toolbarLayout.getVCenterConstraints(-1, 0));
			this.overviewPanel.setLayout(overviewBorderLayout);
			// The toolbar takes the North edge and the navigation table fills the rest of the
			// overview.
			this.overviewPanel.add(this.toolbarPanel, "North");
			this.overviewPanel.add(this.navigationTable, "Center");
			this.detailsTab.setLayout(detailsBorderLayout);
			this.detailsTab.add(this.groupsPanel, "Center");
			// The morph panel hides its tab header and uses Split display mode, with a visible
			// button panel and 5-pixel margins.
			this.morphPanel.setTabHeaderVisible(false);
			this.morphPanel.setNavigationPanelMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			this.morphPanel.setInlineAndPopupNavigationMode(com.obnodor.apps.components.MorphPanel.NavigationMode.SingleClick);
			this.morphPanel.setDisplayMode(com.obnodor.apps.components.MorphPanel.DisplayMode.Split);
			this.morphPanel.setButtonPanelVisible(true);
			this.morphPanel.setButtonPanelMargins(new jvx.rad.genui.UIInsets(5, 5, 5, 5));
			// Overview is added before Details, so it is the first child of the morph panel.
			this.morphPanel.add(this.overviewPanel, "Overview");
			this.morphPanel.add(this.detailsTab, "Details");
			this.setLayout(screenLayout);
			// The screen uses the nopadding style and a border layout whose only child is the
			// morph panel in the centre.
			this.setStyle(new jvx.rad.ui.Style("nopadding"));
			this.add(this.morphPanel, "Center");
  }
}
