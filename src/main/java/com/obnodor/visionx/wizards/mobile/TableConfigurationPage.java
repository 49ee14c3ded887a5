/*
 * Wizard page where the user orders and shows or hides the columns of each table's table view and
 * overview form, and picks which action buttons apply to each table. On each activation it
 * rebuilds three in-memory databooks from the wizard data: one row per table, plus column rows for
 * the table view and for the overview, each tied to the selected table through a master reference.
 * One CopiedButtonMapping per button holds the checkbox state per table; the row selection
 * listener stores the state for the table left and loads it for the table entered. On finish, the
 * visible columns become column views on each table's real databook, and the button choices are
 * written onto the original buttons.
 */
package com.obnodor.visionx.wizards.mobile;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.mobile.api.IMobileTableOverview;
import com.obnodor.mobile.api.legacy.ClientUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.component.IButton;

/**
 * The <code>TableConfigurationPage</code> takes care of selecting the visible columns for tables.
 * 
 */
public class TableConfigurationPage extends WizardPage
{

	/** The list of actual checkbox->button mappings. */
	private List<CopiedButtonMapping> buttonMappings = new ArrayList<CopiedButtonMapping>();
	
	/** The table databook. */
	private IDataBook tableBook = new MemDataBook();

	/** The column databook. */
	private IDataBook columnBook = new MemDataBook();

	/** The overview column databook. */
	private IDataBook overviewBook = new MemDataBook();

	/** label: Tablename */
	private UILabel tableNameLabel = new UILabel();

	/** textfield: tablename */
	private UITextField tableNameField = new UITextField();

	/** panel: buttons */
	private UIScrollPanel actionsScrollPanel = new UIScrollPanel();

	/** layout: buttons */
	private UIFormLayout actionsLayout = new UIFormLayout();

	/** layout: detail panel */
	private UIBorderLayout detailLayout = new UIBorderLayout();
	
	/** panel: table name */
	private UIPanel tableNamePanel = new UIPanel();
	
	/** panel: master data settings - tab in complete mode */
	private UIPanel tableTabPanel = new UIPanel();

	/** panel: table list */
	private UIPanel tablePanel = new UIPanel();

	/** panel: overview settings - tab in complete mode */
	private UIPanel overviewTabPanel = new UIPanel();

	/** panel: tabset */
	private UIPanel detailPanel = new UIPanel();

	/** panel: split panel */
	private UISplitPanel splitPanel = new UISplitPanel();

	/** navigation: master data */
	private NavigationTable tableNavigation = new NavigationTable();

	/** navigation: overview */
	private NavigationTable overviewNavigation = new NavigationTable();

	/** tabset panel - for the complete mode */
	private UITabsetPanel tabsetPanel = new UITabsetPanel();

	/** table: tables */
	private UITable dataTable = new UITable();

	/** 
	 * Create the page.
	 * @param pWizard the owning wizard
	 * @throws Exception if the initialization fails
	 */
	public TableConfigurationPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		setName("Visible Columns");

		// initDataBooks defines and opens the books before buildLayout binds the table and
		// navigation controls to them.
		initDataBooks();
		buildLayout();
	}

	/**
	 * tableBook is keyed by NAME and also carries the real databook (DATABOOK), its button set
	 * (BUTTONS) and an image path (TYPE) that the image viewer renders as the table icon.
	 */
	private void initDataBooks() throws ModelException
	{
		//init table databook
		tableBook.setName("TABLES");
		tableBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		tableBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("LABEL", new StringDataType()));
		tableBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE", new ObjectDataType()));
		tableBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));
		tableBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("BUTTONS", new ObjectDataType()));
		
		tableBook.getRowDefinition().getColumnDefinition("LABEL").setLabel("Table");
		tableBook.getRowDefinition().getColumnDefinition("LABEL").setNullable(false);
		tableBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
		tableBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(115);

		tableBook.getRowDefinition().getColumnDefinition("TYPE").getDataType().setCellEditor(ProjXUtil.IMAGE_VIEWER);
		tableBook.getRowDefinition().getColumnDefinition("TYPE").setLabel("");
		tableBook.getRowDefinition().getColumnDefinition("TYPE").setNullable(false);
		tableBook.getRowDefinition().getColumnDefinition("TYPE").setReadOnly(true);
		tableBook.getRowDefinition().getColumnDefinition("TYPE").setWidth(24);

		// The default view shows only the icon and label, so NAME, DATABOOK and BUTTONS stay
		// hidden from the user.
		tableBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"TYPE", "LABEL"}));
		tableBook.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"NAME"});

		tableBook.open();
		
		//init table column databook
		columnBook.setName("COLUMNS");
		columnBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TABLE_NAME", new StringDataType()));
		columnBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		columnBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("LABEL", new StringDataType()));
		columnBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("VISIBLE", new BooleanDataType()));
		columnBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));

		columnBook.getRowDefinition().getColumnDefinition("TABLE_NAME").setNullable(false);
		columnBook.getRowDefinition().getColumnDefinition("TABLE_NAME").setReadOnly(true);

		columnBook.getRowDefinition().getColumnDefinition("NAME").setNullable(false);
		columnBook.getRowDefinition().getColumnDefinition("NAME").setReadOnly(true);

		columnBook.getRowDefinition().getColumnDefinition("VISIBLE").getDataType().setCellEditor(ProjXUtil.TRUEFALSE_EDITOR);
		columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setLabel("Show");
		columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setNullable(false);
		
		columnBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"VISIBLE", "LABEL"}));
		columnBook.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"TABLE_NAME", "NAME"});

		// Ties column rows to the selected tableBook row by TABLE_NAME = NAME. fillColumnRows
		// never sets TABLE_NAME, which is not nullable, so inserted rows take it from the selected
		// table row through this reference.
		columnBook.setMasterReference(new ReferenceDefinition(new String[] {"TABLE_NAME"}, tableBook, new String[] {"NAME"}));
		
		columnBook.open();

		//init overview column databook
		overviewBook.setName("OVERVIEW_COLUMNS");
		overviewBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TABLE_NAME", new StringDataType()));
		overviewBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		overviewBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("LABEL", new StringDataType()));
		overviewBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("VISIBLE", new BooleanDataType()));
		overviewBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));

		overviewBook.getRowDefinition().getColumnDefinition("TABLE_NAME").setNullable(false);
		overviewBook.getRowDefinition().getColumnDefinition("TABLE_NAME").setReadOnly(true);

		overviewBook.getRowDefinition().getColumnDefinition("NAME").setNullable(false);
		overviewBook.getRowDefinition().getColumnDefinition("NAME").setReadOnly(true);

		overviewBook.getRowDefinition().getColumnDefinition("VISIBLE").getDataType().setCellEditor(ProjXUtil.TRUEFALSE_EDITOR);
		overviewBook.getRowDefinition().getColumnDefinition("VISIBLE").setLabel("Show");
		overviewBook.getRowDefinition().getColumnDefinition("VISIBLE").setNullable(false);
		
		overviewBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] {"VISIBLE", "LABEL"}));
		overviewBook.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"TABLE_NAME", "NAME"});

		// Same master link as columnBook, so both detail books follow the table selected in
		// tableBook.
		overviewBook.setMasterReference(new ReferenceDefinition(new String[] {"TABLE_NAME"}, tableBook, new String[] {"NAME"}));
		
		overviewBook.open();
	}

	/**
	 * Build the layout.
	 */
	private void buildLayout()
	{
		dataTable.setAutoResize(false);
		dataTable.setDataBook(tableBook);
		
		tableNavigation.setAutoResize(false);
		tableNavigation.setDataBook(columnBook);
		// With insert, edit, delete and export hidden on both navigations, the user can only
		// reorder rows with the move buttons, which work on SORT, and toggle VISIBLE.
		tableNavigation.setDeleteVisible(false);
		tableNavigation.setEditVisible(false);
		tableNavigation.setExportVisible(false);
		tableNavigation.setInsertVisible(false);
		tableNavigation.setMoveDownEnabled(true);
		tableNavigation.setMoveUpEnabled(true);
		tableNavigation.setSortOrderColumnName("SORT");
		tableNavigation.setToolBarArea(3);
		tableNavigation.setToolBarMovable(false);

		overviewNavigation.setAutoResize(false);
		overviewNavigation.setDataBook(overviewBook);
		overviewNavigation.setDeleteVisible(false);
		overviewNavigation.setEditVisible(false);
		overviewNavigation.setExportVisible(false);
		overviewNavigation.setInsertVisible(false);
		overviewNavigation.setMoveDownEnabled(true);
		overviewNavigation.setMoveUpEnabled(true);
		overviewNavigation.setSortOrderColumnName("SORT");
		overviewNavigation.setToolBarArea(3);
		overviewNavigation.setToolBarMovable(false);

		UIBorderLayout tablePanelLayout = new UIBorderLayout();
		tablePanelLayout.setMargins(0, 0, 0, 0);
		
		tablePanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		tablePanel.setLayout(tablePanelLayout);
		tablePanel.add(dataTable);
		
		UIBorderLayout tableTabPanelLayout = new UIBorderLayout();
		tableTabPanelLayout.setVerticalGap(10);
		tableTabPanelLayout.setMargins(5, 5, 5, 2);
		
		tableTabPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		tableTabPanel.setLayout(tableTabPanelLayout);
		tableTabPanel.add(new UILabel("Set the order and visibility of columns in tables."), "North");
		tableTabPanel.add(tableNavigation, "Center");
		
		UIBorderLayout overviewTabPanelLayout = new UIBorderLayout();
		overviewTabPanelLayout.setVerticalGap(10);
		overviewTabPanelLayout.setMargins(5, 5, 5, 2);
		
		overviewTabPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		overviewTabPanel.setLayout(overviewTabPanelLayout);
		overviewTabPanel.add(new UILabel("Set the order and visibility of columns in forms."), "North");
		overviewTabPanel.add(overviewNavigation, "Center");
		
		actionsLayout.setMargins(5, 5, 5, 2);

		actionsScrollPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		actionsScrollPanel.setLayout(actionsLayout);

		tabsetPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		tabsetPanel.add(tableTabPanel, "Table");
		tabsetPanel.add(overviewTabPanel, "Overview");
		
		tableNameLabel.setText("Tablename");
		
		tableNameField.setEditable(false);
		tableNameField.setColumns(20);
		
		UIFlowLayout tableNamePanelLayout = new UIFlowLayout();
		tableNamePanelLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
		tableNamePanelLayout.setMargins(0, 5, 10, 0);
		
		tableNamePanel.setLayout(tableNamePanelLayout);
		tableNamePanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		tableNamePanel.add(tableNameLabel);
		tableNamePanel.add(tableNameField);
		
		detailPanel.setLayout(detailLayout);
		detailPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		detailPanel.add(tableNamePanel, "North");
		detailPanel.add(tabsetPanel, "Center");

		splitPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		splitPanel.setDividerPosition(160);
		
		// Removes the border only when the split panel's underlying resource is a Swing component.
		if (splitPanel.getResource() instanceof JComponent)
		{
			((JComponent)splitPanel.getResource()).setBorder(null);
		}
		
		// Table list on the left and details on the right; updateLayout decides whether the split
		// panel or the detail panel alone fills the page.
		splitPanel.add(tablePanel, "FIRST_COMPONENT");
		splitPanel.add(detailPanel, "SECOND_COMPONENT");

		UIBorderLayout layout = new UIBorderLayout();
		layout.setMargins(5, 0, 5, 0);
		
		setLayout(layout);
		setBackground(VisionXUtil.COLOR_PANELGRAY_DARKER);
		add(splitPanel, "Center");
	}

	/**
	 * The order matters: the listener is removed while saveTableConfiguration deletes and
	 * reinserts rows, so those selection changes do not call toggleTable on old mappings.
	 * refreshButtons then rebuilds the mappings and updateLayout selects the starting row before
	 * the listener is added back.
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		tableBook.eventAfterRowSelected().removeListener(this, "doTablesAfterRowSelected");
		
		saveTableConfiguration();
		
		refreshButtons();
		
		updateLayout();

		tableBook.eventAfterRowSelected().addListener(this, "doTablesAfterRowSelected");
		
		// Because the starting row was selected while no listener was registered, the checkboxes
		// are set here by hand; with no table rows they keep their initial state.
		if (tableBook.getRowCount() > 0)
		{
			String tableName = tableBook.getValueAsString("NAME");
			
			for (CopiedButtonMapping buttonMapping : buttonMappings)
			{
				buttonMapping.refreshSelection(tableName, (Set<IButton>) tableBook.getValue("BUTTONS"));
			}
		}

		// Each activation starts on the Table tab.
		tabsetPanel.setSelectedIndex(0);
	}
	
	/**
	 * saveColumnViews selects every tableBook row in turn while the row selection listener is
	 * still registered, so each change stores the previous table's checkboxes. Every table that
	 * has a row is accessible, so applyTables only drops markers for tables absent from this
	 * wizard run.
	 */
	@Override
	public void finishPage() throws Throwable 
	{
		super.finishPage();
		
		saveColumnViews(columnBook, IMobileTableControl.class);
		saveColumnViews(overviewBook, IMobileTableOverview.class);

		List<String> accessibleTables = new ArrayList<String>();
		
		for (int i = 0, cnt = tableBook.getRowCount(); i < cnt; i++)
		{
			accessibleTables.add(tableBook.getDataRow(i).getValueAsString("NAME"));
		}

		if (tableBook.getRowCount() > 0)
		{
			String tableName = tableBook.getValueAsString("NAME");
			
			for (CopiedButtonMapping buttonMapping : buttonMappings)
			{
				// The table left selected at the end never fires a change, so its checkbox state
				// is stored here before it is applied.
				buttonMapping.toggleTable(tableName);
				buttonMapping.applyTables(accessibleTables);
			}
		}

		// Dropping the mappings and their components leaves nothing for the listener to act on
		// until refreshButtons runs on the next activation.
		buttonMappings.clear();
		
		actionsScrollPanel.removeAll();
	}
	
	/**
	 * Copies the buttons to the view and calls button data update.
	 */
	private void refreshButtons()
	{
		// Reset checkboxes and buttons
		buttonMappings.clear();
		// Row 0 holds the heading label; the buttons start at row 1.
		actionsScrollPanel.removeAll();
		actionsScrollPanel.add(new UILabel("Set the actions for the table."), actionsLayout.getConstraints(0, 0, -1, 0));
		
		List<UIButton> buttons = (List<UIButton>) getWizardData("BUTTONS");
		
		// Sorts the wizard's own list in place by button text, so the checkbox rows appear
		// alphabetically.
		Collections.sort(buttons, new ButtonTextComparator());
		
		// Create a checkbox and a copied button for each original button
		int rowCount = 1;
		actionsLayout.setHorizontalGap(8);
		actionsLayout.setVerticalGap(12);
		
		for (int i = 0, size = buttons.size(); i < size; i++)
		{
			UIButton originalButton = buttons.get(i);
			
			// The layout gap is a single setting, so it ends at 8 when there are two or more
			// buttons and stays at 12 with only one.
			if (i == 1)
			{
				actionsLayout.setVerticalGap(8);
			}
			
			CopiedButtonMapping mapping = new CopiedButtonMapping(originalButton);
			// The checkbox goes in grid column 1 and the copied button in column 2 of the same
			// row, so each checkbox sits beside the button it controls.
			actionsScrollPanel.add(mapping.getCheckBox(), actionsLayout.getConstraints(1, rowCount));
			actionsScrollPanel.add(mapping.getCopiedButton(), actionsLayout.getConstraints(2, rowCount, 2, rowCount));
			buttonMappings.add(mapping);
			rowCount++;
		}
		
		// The Actions tab is present only when the wizard supplies buttons; updateLayout also
		// hides the panel when no mappings exist.
		if (buttons.isEmpty())
		{
			tabsetPanel.remove(actionsScrollPanel);
		}
		else
		{
			tabsetPanel.add(actionsScrollPanel, "Actions");
		}
	}
	
	/**
	 * Reloads the table configuration list from the wizard data and saves it.
	 * 
	 * @throws ModelException if an error occurs accessing the model.
	 */
	private void saveTableConfiguration() throws ModelException
	{
		// Unlocks the books only for the rebuild; the finally block locks them again even when
		// loading fails, so the user can never add or delete table or column rows.
		tableBook.setReadOnly(false);
		columnBook.setInsertEnabled(true);
		columnBook.setDeleteEnabled(true);
		overviewBook.setInsertEnabled(true);
		overviewBook.setDeleteEnabled(true);

		try
		{
			//delete all data
			tableBook.deleteAllRows();
			columnBook.deleteAllRows();
			overviewBook.deleteAllRows();
			
			List<NavigationTable> navigationTables = (List<NavigationTable>) getWizardData("NAVIGATIONTABLES");
			
			//fill data
			for (NavigationTable navigation : navigationTables)
			{
				IDataBook databook = navigation.getDataBook();

				// Navigation tables without a databook get no row, so tableBook can have fewer
				// rows than the wizard's list.
				if (databook != null)
				{
					tableBook.insert(false);
					tableBook.setValue("NAME", databook.getName());
					tableBook.setValue("LABEL", StringUtil.formatInitCap(StringUtil.convertMemberNameToText(databook.getName())));

					// Tables with a master reference get the detail icon.
					if (databook.getMasterReference() == null)
					{
						tableBook.setValue("TYPE", "/com/obnodor/visionx/designer/images/table.png");
					}
					else
					{
						tableBook.setValue("TYPE", "/com/obnodor/visionx/designer/images/table_detail.png");
					}

					tableBook.setValue("DATABOOK", databook);

					// The found buttons are copied into a set that refreshSelection checks with
					// contains for every mapping.
					Set<?> allbuttons = new HashSet<>(ClientUtil.searchButtons(databook));
					tableBook.setValue("BUTTONS", allbuttons);
					
					RowDefinition rowDef = (RowDefinition)databook.getRowDefinition();

					// The view stored for IMobileTableControl gives the currently visible
					// table-view columns; fillColumnRows adds the hidden candidates after them.
					String[] columnNames = rowDef.getColumnView(IMobileTableControl.class).getColumnNames();
					fillColumnRows(columnBook, rowDef, columnNames);
					
					List<String> overviewColumns = ClientUtil.getOverviewColumns(databook);
					fillColumnRows(overviewBook, rowDef, overviewColumns.toArray(new String[overviewColumns.size()]));
				}
			}
			
			// LABEL stays read only, so the user can only change order and visibility.
			columnBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
			overviewBook.getRowDefinition().getColumnDefinition("LABEL").setReadOnly(true);
			
			//save the data books
			tableBook.saveAllRows();
			columnBook.saveAllRows();
			overviewBook.saveAllRows();
		}
		finally
		{
			tableBook.setReadOnly(true);
			columnBook.setInsertEnabled(false);
			columnBook.setDeleteEnabled(false);
			overviewBook.setInsertEnabled(false);
			overviewBook.setDeleteEnabled(false);
		}
	}
	
	/**
	 * Updates the layout. If no table is selected in tables, tableName, table and detail are hidden.
	 */
	private void updateLayout() throws ModelException
	{
		// Selects the row whose NAME matches the databook of the current navigation table, or the
		// first row when there is none.
		NavigationTable currentNavigationTable = (NavigationTable) getWizardData("CURRENT_NAVIGATIONTABLE");
		
		if (currentNavigationTable != null && currentNavigationTable.getDataBook() != null)
		{
			Equals condition = new Equals("NAME", currentNavigationTable.getDataBook().getName());
			
			int index = tableBook.searchNext(condition);
			
			tableBook.setSelectedRow(index);
		}
		else
		{
			tableBook.setSelectedRow(0);
		}
		
		columnBook.setSelectedRow(0);
		overviewBook.setSelectedRow(0);
		
		removeAll();
		
		// Reads as (a current table with a databook) or (no table rows): then only the detail
		// panel with the table name is shown, since the user works on one table; otherwise the
		// split panel shows the table list as well.
		if (currentNavigationTable != null && currentNavigationTable.getDataBook() != null || tableBook.getRowCount() == 0)
		{
			// Show details, hide databooks
			tableNameLabel.setVisible(true);
			tableNameField.setText(tableBook.getValueAsString("LABEL"));
			tableNameField.setVisible(true);
			tableNamePanel.setVisible(true);
			columnBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(350);
			columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setWidth(30);
			overviewBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(350);
			overviewBook.getRowDefinition().getColumnDefinition("VISIBLE").setWidth(30);

			detailLayout.setMargins(5, 0, 0, 0);
			
			add(detailPanel, "Center");
			setPreferredSize(500, 320);
		}
		else
		{
			tableNameLabel.setVisible(false);
			tableNameField.setText(null);
			tableNameField.setVisible(false);
			tableNamePanel.setVisible(false);
			// The other branch puts detailPanel directly on the page, so it is added back to the
			// split panel here before the split panel is shown.
			splitPanel.add(detailPanel, "SECOND_COMPONENT");
			columnBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(250);
			columnBook.getRowDefinition().getColumnDefinition("VISIBLE").setWidth(30);
			overviewBook.getRowDefinition().getColumnDefinition("LABEL").setWidth(250);
			overviewBook.getRowDefinition().getColumnDefinition("VISIBLE").setWidth(30);
			
			detailLayout.setMargins(-1, 0, -1, 0);
			
			add(splitPanel, "Center");
			setPreferredSize(560, 320);
		}
		
		// Hides the actions panel when refreshButtons created no mappings.
		actionsScrollPanel.setVisible(!buttonMappings.isEmpty());
	}
	
	/**
	 * Saves column information of a databook into the table databook.
	 * 
	 * @param pColumnBook the pColumnBook the databook containing saved settings.
	 * @param pType	the type that represents the column view.
	 * @throws ModelException if an error occurs accessing the model.
	 */
	private void saveColumnViews(IDataBook pColumnBook, Class<? extends IControl> pType) throws ModelException
	{
		// For each table, selecting its row narrows pColumnBook to that table's column rows, and
		// the names marked VISIBLE are gathered in their current row order. If they equal the
		// databook's default view, the view for pType is removed so the default applies; otherwise
		// a new view is set. With default [ID, NAME], visible [NAME] stores the view [NAME], while
		// [ID, NAME] clears it.
		for (int i = 0, cnt = tableBook.getRowCount(); i < cnt; i++)
		{
			tableBook.setSelectedRow(i);

			List<String> visibleColumns = new ArrayList<String>();

			for (int j = 0, colCount = pColumnBook.getRowCount(); j < colCount; j++)
			{
				pColumnBook.setSelectedRow(j);
				
				// VISIBLE is declared not nullable, and every row is given TRUE or FALSE on
				// insert.
				if ((Boolean)pColumnBook.getValue("VISIBLE"))
				{
					visibleColumns.add(pColumnBook.getValueAsString("NAME"));
				}
			}

			String[] columnNames = visibleColumns.toArray(new String[visibleColumns.size()]);

			IDataBook databook = (IDataBook)tableBook.getValue("DATABOOK");
			
			if (!Arrays.equals(((RowDefinition)databook.getRowDefinition()).getDefaultColumnView().getColumnNames(), columnNames))
			{
				databook.getRowDefinition().setColumnView(pType, new ColumnView(columnNames));
			}
			else
			{
				databook.getRowDefinition().setColumnView(pType, null);
			}
		}
	}

	/**
	 * Fills column view and over view of a table into corresponding data book.
	 * 
	 * @param pColumnBook the column book.
	 * @param pRowDefinition the row definition.
	 * @param pColumnNames all column names for prefill.
	 * @throws ModelException if an error occurs accessing the model.
	 */
	private void fillColumnRows(IDataBook pColumnBook, RowDefinition pRowDefinition, String[] pColumnNames) throws ModelException
	{
		// Inserts the given columns first, all visible, with SORT set to the new row's index. It
		// then appends hidden rows for any other column that is in the default view, or that shows
		// images and is neither a master link nor ignored. With pColumnNames [NAME], default view
		// [ID, NAME] and an image column PHOTO, the rows become NAME shown, ID hidden, PHOTO
		// hidden. Because the given names go first, saveColumnViews keeps their order.
		for (String columnName : pColumnNames)
		{
			ColumnDefinition columnDefinition = pRowDefinition.getColumnDefinition(columnName);
			
			pColumnBook.insert(false);
			pColumnBook.setValue("NAME", columnName);
			pColumnBook.setValue("LABEL", UIDesigner.getColumnLabel(columnDefinition));
			pColumnBook.setValue("VISIBLE", Boolean.TRUE);
			pColumnBook.setValue("SORT", pColumnBook.getRowIndex());
		}
		
		String[] defaultColumnNames = pRowDefinition.getDefaultColumnView().getColumnNames();

		for (String columnName : pRowDefinition.getColumnNames())
		{
			// Skips columns already added above, so no column appears twice for the same table.
			if (ArrayUtil.indexOf(pColumnNames, columnName) < 0 && 
				(ArrayUtil.indexOf(defaultColumnNames, columnName) >= 0 || 
				 (!pRowDefinition.isMasterLinkColumn(columnName)  && !RowDefinition.isColumnIgnored(columnName) &&
						 pRowDefinition.getColumnDefinition(columnName).getDataType().getCellEditor() instanceof IImageViewer)))
			{
				ColumnDefinition columnDefinition = pRowDefinition.getColumnDefinition(columnName);
				
				pColumnBook.insert(false);
				pColumnBook.setValue("NAME", columnName);
				pColumnBook.setValue("LABEL", columnDefinition.getLabel());
				pColumnBook.setValue("VISIBLE", Boolean.FALSE);
				pColumnBook.setValue("SORT", pColumnBook.getRowIndex());
			}
		}
	}

	/**
	 * Is called when a row in the table list is selected.
	 * 
	 * @param pEvent the databook event
	 * @throws ModelException if an error occurs accessing the model.
	 */
	public void doTablesAfterRowSelected(DataBookEvent pEvent) throws ModelException
	{
		// The event's original row is the row just left; storing its checkbox state before
		// refreshSelection loads the new table keeps each table's choices apart. On the first
		// selection there is no previous row, so nothing is stored.
		String lastTableName = null;

		if (pEvent.getOriginalDataRow() != null)
		{
			lastTableName = pEvent.getOriginalDataRow().getValueAsString("NAME");
		}
		
		String tableName = pEvent.getChangedDataBook().getValueAsString("NAME");
		
		for (CopiedButtonMapping buttonMapping : buttonMappings)
		{
			if (lastTableName != null)
			{
				buttonMapping.toggleTable(lastTableName);
			}
			
			buttonMapping.refreshSelection(tableName, (Set<IButton>) pEvent.getChangedDataBook().getValue("BUTTONS"));
		}
	}
}
