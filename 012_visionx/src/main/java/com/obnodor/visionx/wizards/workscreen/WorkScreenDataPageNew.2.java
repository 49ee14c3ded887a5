package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import java.math.BigDecimal;
import jvx.rad.genui.celleditor.UICheckBoxCellEditor;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.remote.AbstractConnection;

public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage 
{
	private UIBorderLayout		borderLayout	=	new UIBorderLayout();
	private UILabel				label			=	new UILabel();
	
	private NavigationTable		navigationTable	=	new NavigationTable();
	
	private UIToggleButton		moreButton				=	new UIToggleButton();
	private UIToggleButton		allowChangesToggle		=	new UIToggleButton();
	private UILabel				detailLabel				=	new UILabel();
	
	private SimpleGroupPanel	groupPanel2	=	new SimpleGroupPanel();
	
	private UIEditor			columnEditor	=	new UIEditor();
	
	
	
	// Internal DataBooks
	private IDataBook			applicationBook, tableBook, columnBook3, constraintBook, storageBook, dataSourceBook, propertyBook;
	
	// Work Screen DataBooks
	private MemDataBook			masterTableBook, referencedColumnDataBook, columnBook2, existingTableDataBook;
	/**
	 * Package visible, unlike the other books.
	 */
	MemDataBook					columnBook;
	
	// Other information
	private String				defaultSchema;
	
	/** AbstractConnection used for writeback information */
	private AbstractConnection connection2;
	/** EditMode of this data page */
	private DataPageEditMode mode = null;
	/** Indicates if the legend should be hidden */
	private boolean hideAlwaysLegend = false;

	/** RemoteDataBook used in previous initialization */
	private RemoteDataBook remoteDataBook = null;
	/** Datasource url, username and password used in previous initialization */
	private String dataSourceUrl = null, dataSourceUsername = null, dataSourcePassword = null;
	/** Screen text used in previous table name initialization */
	private String screenText = null;
	/** Storage name used in previous table name initialization */
	private String storageName = null;
	
	/**
	 * Creates all DataBooks used by this page.
	 */
	protected void initializeModel() throws ModelException
	{
		// The page's internal books are bound by name. The names must match the books provided by
		// the wizard.
		applicationBook		= getDataBook("dataSources");
		tableBook			= getDataBook("tables");
		columnBook3			= getDataBook("columns");
		constraintBook		= getDataBook("keys");
		dataSourceBook		= getDataBook("lifeCycleObjects");
		storageBook			= getDataBook("serverObjects");
		propertyBook		= getDataBook("serverObjectProperties");
		
		
		// General DataTypes =======================================================================
		
		StringDataType yesNoDataType = new StringDataType();
		yesNoDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"Y", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, null));
		
		StringDataType mandatoryDataType = new StringDataType();
		// The value order is reversed compared with yesNoDataType. A NULLABLE value of "N"
		// therefore shows the checked image, which matches the "Mandatory" label.
		mandatoryDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"N", "Y"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, null));
		
		StringDataType joinDataType = new StringDataType();
		// Each value is paired with the image at the same index. Values repeat, so the choice list
		// is longer than the set of distinct values, and some positions have no image.
		joinDataType.setCellEditor(new UIChoiceCellEditor(new Object[] {"Y", "N", "Y", "L", "N"}, new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", null, "FontAwesome.link", null}, null));
		
		StringDataType booleanDataType = new StringDataType();
		booleanDataType.setCellEditor(new UICheckBoxCellEditor("Y", "N"));
		
		
		// master table books
		RowDefinition masterTableDefinition = new RowDefinition();
		
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("HTMLLABEL"));
		masterTableDefinition.addColumnDefinition(new ColumnDefinition("REFERENCEDEFINITION", new ObjectDataType()));
		masterTableDefinition.setColumnView(null, new ColumnView(new String[] {"HTMLLABEL"}));
		
		masterTableBook = new MemDataBook(masterTableDefinition);
		masterTableBook.setName("masterTableInformation");
		// The book is opened empty and is filled later with the available master tables.
		masterTableBook.open();
		
		UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
		// Choosing a master entry copies its LABEL and REFERENCEDEFINITION into MASTER_LABEL and
		// REFERENCEDEFINITION of the edited row.
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, 
				masterTableBook, 
				new String[] {"LABEL", "REFERENCEDEFINITION"}));
		
		StringDataType masterLabelDataType = new StringDataType();
		masterLabelDataType.setCellEditor(linkedCellEditor);
		
		
		// search column filter
		RowDefinition searchColumnMappingDefinition = new RowDefinition();
		searchColumnMappingDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		searchColumnMappingDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE", new BigDecimalDataType()));
		searchColumnMappingDefinition.setColumnView(null, new ColumnView(new String[] {"COLUMNNAME"}));
		
		referencedColumnDataBook = new MemDataBook(searchColumnMappingDefinition);
		referencedColumnDataBook.setName("searchColumnMapping");
		referencedColumnDataBook.open();
		
		linkedCellEditor = new UILinkedCellEditor();
		// The referenced columns offered are filtered by the DATATYPE of the edited row, so only
		// columns with a matching type can be chosen.
		linkedCellEditor.setSearchColumnMapping(new ColumnMapping(new String[] {"DATATYPE"}));
		linkedCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"SEARCH_COLUMNNAME"}, 
				referencedColumnDataBook, 
				new String[] {"COLUMNNAME"}));
		
		
		// ComboBox
		RowDefinition comboBoxDefinition = new RowDefinition();
		
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("DATATYPE", new BigDecimalDataType()));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOINED_COLUMNNAME"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOINED_DATATYPE", new BigDecimalDataType()));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("JOIN", joinDataType));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("SEARCH_COLUMNNAME", new StringDataType(linkedCellEditor)));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("DEVELOPER"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("PRIMARYKEY"));
		comboBoxDefinition.addColumnDefinition(new ColumnDefinition("COLUMN_SORT", new BigDecimalDataType()));
		comboBoxDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"COLUMNNAME", "JOIN", "JOINED_COLUMNNAME"}));
		
		comboBoxDefinition.getColumnDefinition("LABEL").setWidth(100);
		comboBoxDefinition.getColumnDefinition("COLUMNNAME").setWidth(100);
		comboBoxDefinition.getColumnDefinition("JOINED_COLUMNNAME").setWidth(100);
		comboBoxDefinition.getColumnDefinition("SEARCH_COLUMNNAME").setLabel("Filter with Columnname");
		comboBoxDefinition.getColumnDefinition("JOIN").setWidth(15);
		
		// The book is attached later as a detail of columnBook in attachListeners.
		columnBook2 = new MemDataBook();
		columnBook2.setName("comboBoxInformation");
		columnBook2.setRowDefinition(comboBoxDefinition);
		// With DATASOURCE isolation, changes are written back only when the whole data source is
		// saved, not row by row.
		columnBook2.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		columnBook2.open();
		
		
		// tab table
		RowDefinition tableDefinition = new RowDefinition();
		
		tableDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("TABLESCHEMA"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
		tableDefinition.addColumnDefinition(new ColumnDefinition("JOIN", yesNoDataType));
		tableDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"LABEL", "TABLENAME", "JOIN"}));
		
		tableDefinition.getColumnDefinition("LABEL").setLabel("Subtable");
		tableDefinition.getColumnDefinition("LABEL").setReadOnly(true);
		tableDefinition.getColumnDefinition("TABLENAME").setReadOnly(true);
		tableDefinition.getColumnDefinition("JOIN").setLabel("Use");
		
		tableDefinition.getColumnDefinition("LABEL").setWidth(100);
		tableDefinition.getColumnDefinition("TABLENAME").setWidth(100);
		tableDefinition.getColumnDefinition("JOIN").setWidth(25);
		
		existingTableDataBook = new MemDataBook();
		existingTableDataBook.setName("subTableInformation");
		existingTableDataBook.setRowDefinition(tableDefinition);
		existingTableDataBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		existingTableDataBook.open();
			
		
		
		// tab column definition
		RowDefinition columnInforationDefinition = new RowDefinition();
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("LABEL"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));
		addDataTypeColumnDefinitions(columnInforationDefinition);
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("NULLABLE", mandatoryDataType));
		columnInforationDefinition.getColumnDefinition("NULLABLE").setLabel("Mandatory");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("HASNULLVALUES"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("VISIBLE", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("WRITABLE", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DEVELOPER", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("PRIMARYKEY", yesNoDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLESCHEMA"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLENAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLESHORTNAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("STORAGENAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DATABOOK", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DELETECASCADE", booleanDataType));
		columnInforationDefinition.getColumnDefinition("DELETECASCADE").setLabel("Delete Cascade");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("INSERTENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("INSERTENABLED").setLabel("New");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("UPDATEENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("UPDATEENABLED").setLabel("Update");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DELETEENABLED", booleanDataType));
		columnInforationDefinition.getColumnDefinition("DELETEENABLED").setLabel("Delete");
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("READONLY", booleanDataType));
		columnInforationDefinition.getColumnDefinition("READONLY").setLabel("Read-only");
		
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("MASTER_LABEL", masterLabelDataType));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCEDEFINITION", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_COLUMNNAME", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_METADATA", new ObjectDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("REFERENCED_TABLENAME"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("SEARCHCOLUMNMAPPING", new ObjectDataType()));
		
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("ORIGINALROW", new ObjectDataType()));
		
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("DISPLAYTYPE"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("EXPANDED"));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SORT", new BigDecimalDataType()));
		columnInforationDefinition.addColumnDefinition(new ColumnDefinition("COLUMN_SORT", new BigDecimalDataType()));
		columnInforationDefinition.setColumnView(ITableControl.class, new ColumnView(new String[] {"LABEL", "DATATYPE_NAME", "NULLABLE"}));
		// Rows are keyed by display type, table order and column order, so each combination of the
		// three must be unique within the book.
		columnInforationDefinition.setPrimaryKeyColumnNames(new String[] {"DISPLAYTYPE", "TABLE_SORT", "COLUMN_SORT"});
		
		
		
		columnBook = new MemDataBook();
		columnBook.setName("columnInformation");
		columnBook.setRowDefinition(columnInforationDefinition);
		columnBook.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
		columnBook.open();
		
		// These widths use DATATYPE_NAME, which must already exist. They therefore have to follow
		// addDataTypeColumnDefinitions.
		columnInforationDefinition.getColumnDefinition("LABEL").setWidth(150);
		columnInforationDefinition.getColumnDefinition("COLUMNNAME").setWidth(140);
		columnInforationDefinition.getColumnDefinition("DATATYPE_NAME").setWidth(135);
		columnInforationDefinition.getColumnDefinition("NULLABLE").setWidth(60);
		columnInforationDefinition.getColumnDefinition("VISIBLE").setWidth(60);
		
		
		
	}

	@Override
	protected void initDataTypes() throws ModelException
	{
		super.initDataTypes();
		
		// Update editor
		if (columnEditor != null)
		{
			// Setting the same column name again makes the editor rebuild its cell editor from the
			// data types that were just reinitialized.
			columnEditor.setColumnName(columnEditor.getColumnName());
		}
		
	}
	
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		setOptionPanelFullWidth(true);
		
		UIPanel optionPanel = getOptionPanel();
		// The option panel is shown only while the allow-changes toggle is visible.
		optionPanel.setVisible(allowChangesToggle.isVisible());
		
		UIFormLayout formLayout = (UIFormLayout)optionPanel.getLayout();
		
		//calculate minimum width for the toggle button
		int labelWidth = optionPanel.getParent().getComponent(0).getBounds().getWidth() 
						+ optionPanel.getParent().getComponent(1).getBounds().getWidth()
						+ 5;
		
		allowChangesToggle.setMinimumSize(labelWidth, 0);
		optionPanel.add(allowChangesToggle, formLayout.getConstraints(0, 0, 0, -1));
		optionPanel.add(detailLabel, formLayout.getConstraints(1, 0, -1, -1));
		
		// Initialization is only repeated when the source data book (compared by identity) or the
		// data source URL, user name or password differs from the values used last time. Otherwise
		// any edits already made on this page are kept.
		if (remoteDataBook != getWizardData("DATABOOK")
				|| !CommonUtil.equals(dataSourceUrl, getWizardData("DATASOURCE_URL"))
				|| !CommonUtil.equals(dataSourceUsername, getWizardData("DATASOURCE_USERNAME"))
				|| !CommonUtil.equals(dataSourcePassword, getWizardData("DATASOURCE_PASSWORD")))
		{
			initDataTableIntern();
		}
		else if (mode == DataPageEditMode.NEW
				&& CommonUtil.equals(storageName, columnBook.getDataRow(0).getValue("STORAGENAME"))
				&& !CommonUtil.equals(screenText, rdbWorkScreens.getValueAsString("TEXT")))
		{
			int selectedRow = columnBook.getSelectedRow();
			
			screenText = rdbWorkScreens.getValueAsString("TEXT");
			String tableName = screenText;
			
			if (tableName == null)
			{
				// If the work screen row has no text, the text is looked up in the "dBWorkScreens"
				// book by the current CLASSNAME.
				IDataBook screenBook = getDataBook("dBWorkScreens");
				tableName = screenBook.getDataRow(screenBook.searchNext(new Equals(rdbWorkScreens, "CLASSNAME"))).getValueAsString("TEXT");
			}
			
			tableName = StringUtil.convertToMemberName(tableName);
			String fullTableName = formatSQLName(tableName, "T");
			fullTableName = formatIdentifier(fullTableName);
			String schemaName = defaultSchema;
			
			// The suffix is appended to the already extended name, so it accumulates. For example
			// "Orders" becomes "Orders2", then "Orders23", until no table with that schema and
			// formatted name is found.
			int counter = 1;
			int tableRow = tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", fullTableName)));
			
			// the counter is appended to the previous name as long as the table exists
			while (tableRow >= 0)
			{
				counter++;
				tableName = tableName + counter;
				fullTableName = formatSQLName(tableName, "T");
				fullTableName = formatIdentifier(fullTableName);
				schemaName = defaultSchema;
				
				tableRow = tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", fullTableName)));
			}
			
			// Row 0 holds the master table entry. The current selection is restored afterwards so
			// the user's position is not lost.
			columnBook.setSelectedRow(0);
			columnBook.setValue("LABEL", StringUtil.formatInitCap(StringUtil.convertMemberNameToText(tableName)));
			columnBook.setValue("STORAGENAME", tableName);
			storageName = tableName;
			
			columnBook.setSelectedRow(selectedRow);
		}
		
		
		// The legend is hidden while the "more" view is selected or when hideAlwaysLegend is set.
		getWizardFrame().setLegendVisible(!moreButton.isSelected() && !hideAlwaysLegend);
		
		if (mode == DataPageEditMode.EXISTS)
		{
			label.setText("Choose an existing table you want to manage in this work-screen.");
			
			// Editing starts later, after the page is laid out and shown. Calling it directly
			// could act on a table that is not yet displayed.
			invokeLater(navigationTable, "startEditing");
		}
		else
		{
			label.setText("Choose or add all fields you want to manage in this work-screen.");
			
			if (mode == DataPageEditMode.NEW)
			{
				invokeLater(navigationTable, "startEditing");
			}
			else
			{
				invokeLater(navigationTable, "requestFocus");
			}
		}
	}
	
	@Override
	public boolean isForwardAllowed() throws Throwable 
	{
		// Moving forward or finishing is allowed only while no error message is present.
		return getErrorMessage() == null;
	}
	
	@Override
	public boolean isFinishAllowed() throws Throwable 
	{
		return isForwardAllowed();
	}
	
	@Override
	public void finishPage() throws Throwable 
	{
		// Pending editor values are saved into both books before the superclass finishes the page,
		// so they are included in the result.
		columnBook.saveEditingControls();
		columnBook2.saveEditingControls();
		
		super.finishPage();
		
		getWizardFrame().setLegendVisible(true);
	}
	
	@Override
	public void cancelPage() throws Throwable 
	{
		// Pending editor values are discarded in both books before the superclass cancels.
		columnBook.cancelEditingControls();
		columnBook2.cancelEditingControls();
		
		super.cancelPage();
		
		getWizardFrame().setLegendVisible(true);
	}
	
	/**
	 * Reverses attachListeners and re-enables update, delete and insert on columnBook, which other
	 * code may have switched off.
	 */
	private void detachListeners()
	{
		columnBook.removeDetailDataBook(columnBook2);
		columnBook.removeDetailDataBook(existingTableDataBook);
		columnBook.eventValuesChanged().removeListener(this);
		columnBook.eventAfterRowSelected().removeListener(this);
		columnBook.eventBeforeInserting().removeListener(this);
		columnBook.eventAfterInserting().removeListener(this);
		columnBook.eventBeforeRestore().removeListener(this);
		columnBook.eventBeforeDeleting().removeListener(this);
		columnBook.setUpdateEnabled(true);
		columnBook.setDeleteEnabled(true);
		columnBook.setInsertEnabled(true);
	}
	
	private void attachListeners()
	{
		// Listeners are registered before the detail books are attached.
		columnBook.eventValuesChanged().addListener(this, "doSetVisible");
		columnBook.eventAfterRowSelected().addListener(this, "doSetVisible");
		columnBook.eventBeforeInserting().addListener(this, "doSelectRowBeforeInsert");
		columnBook.eventAfterInserting().addListener(this, "doSetDefaultValues");
		columnBook.eventBeforeRestore().addListener(this, "doCheckComboBoxColumns");
		columnBook.eventBeforeDeleting().addListener(this, "doCheckComboBoxColumns");
		columnBook.addDetailDataBook(columnBook2);
		columnBook.addDetailDataBook(existingTableDataBook);
	}
	
	/**
	 * Converts a data row of the columnBook to a ColumnMetaData bean.
	 * 
	 * @param dataRow with column data
	 * @return ColumnMetaData with column information
	 * @throws ModelException if a value of the row can't be read
	 */
	private ColumnMetaData toColumnMetaData(IDataRow dataRow) throws ModelException
	{
		// Builds the bean only from the type related values of the row. DATATYPE_TYPE_IDENTIFIER
		// must be set, because it is unboxed without a null check.
		ColumnMetaData columnMetaData = new ColumnMetaData();
		
		columnMetaData.setName((String)dataRow.getValue("COLUMNNAME"));
		columnMetaData.setLabel((String)dataRow.getValue("LABEL"));
		columnMetaData.setTypeIdentifier(((BigDecimal)dataRow.getValue("DATATYPE_TYPE_IDENTIFIER")).intValue());
		// Only "Y" counts as nullable. Null or any other value means not nullable.
		columnMetaData.setNullable("Y".equals(dataRow.getValue("NULLABLE")));

		if (dataRow.getValue("DATATYPE_LENGTH") != null)
		{
			// Length and precision both end up as precision. If both are set, DATATYPE_PRECISION_
			// wins because it is applied second.
			columnMetaData.setPrecision(((BigDecimal)dataRow.getValue("DATATYPE_LENGTH")).intValue());
		}
		if (dataRow.getValue("DATATYPE_PRECISION_") != null)
		{
			columnMetaData.setPrecision(((BigDecimal)dataRow.getValue("DATATYPE_PRECISION_")).intValue());
		}
		if (dataRow.getValue("DATATYPE_SCALE") != null)
		{
			columnMetaData.setScale(((BigDecimal)dataRow.getValue("DATATYPE_SCALE")).intValue());
		}
		
		// Only "Y" counts as signed.
		columnMetaData.setSigned("Y".equals(dataRow.getValue("DATATYPE_SIGNED")));
		columnMetaData.setDefaultValue(dataRow.getValue("DATATYPE_DEFAULT_VALUE"));

		return columnMetaData;
	}
	
	/**
	 * Retrieves the writeback table from the RemoteDataBook specified by dataBookName and returns it
	 * as a tuple where the first value is the schema or null if none is specified and the second value the table name.
	 * 
	 * @param dataBookName name of the RemoteDataBook the writeback table should be retrieved from
	 * @return String array containing the schema and table name (first value is the schema), or null if
	 *         the RemoteDataBook doesn't provide a "getWritebackTable" method
	 * @throws Throwable if the call to "getWritebackTable" fails
	 */
	private String[] splitWritebackTable(String dataBookName) throws Throwable
	{
		//check if RemoteDataBook has a "getWritebackTable" method and use it to get the exact writeback table if it exists
		ArrayUtil au;
		try
		{
			// The "schema.table" result is split at the dot. A book without this server method is
			// reported by returning null.
			au = StringUtil.separateList((String)connection2.call(dataBookName, "getWritebackTable"), ".", true);
		}
		catch (NoSuchMethodException e)
		{
			//ignore error for not existing "getWritebackTable" method 
			debug(e);
			
			return null;
		}
		
		String schema = null;
		String table = null;
		
		// With two or more parts, the first is the schema and the second is the table, and any
		// further parts are ignored. With one part the schema stays null. With no parts both
		// values are null.
		if (au.size() > 1)
		{
			// Both double quotes and backticks are stripped, so quoted identifiers are compared by
			// their bare names.
			schema = StringUtil.removeQuotes(StringUtil.removeQuotes((String)au.get(0), "\""), "`");
			table = StringUtil.removeQuotes(StringUtil.removeQuotes((String)au.get(1), "\""), "`");
		}
		else if (au.size() == 1)
		{
			table = StringUtil.removeQuotes(StringUtil.removeQuotes((String)au.get(0), "\""), "`");
		}
			
		return new String[] {schema, table};
	}
	
}
