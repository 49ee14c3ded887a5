package com.obnodor.visionx.wizards.workscreen;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.BeanUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.UIDesigner;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.ExceptionHandler;

/**
 * Data page of the work screen wizard.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{

	// Widgets === START
	private UIBorderLayout borderLayout = new UIBorderLayout();
	private UILabel label = new UILabel();
	private UIToggleButton moreButton = new UIToggleButton();
	private UIToggleButton allowChangesToggle = new UIToggleButton();
	private UILabel detailLabel = new UILabel();

	private UIPanel panel = new UIPanel();
	
	UIGroupPanel groupPanel = new UIGroupPanel();
	// Widgets === END

	// DataBooks === START
	private IDataBook applicationBook;

	private IDataBook tableBook;

	private IDataBook columnBook3;

	private IDataBook constraintBook;

	private IDataBook storageBook;

	private MemDataBook linkTableDataBook;

	MemDataBook columnBook;

	private UIDesigner designer;
	
	private boolean lowerCaseDatabase;
	
	private String defaultSchema;

	// DataBooks === END

	private AbstractConnection connection;
	private AbstractConnection connection2;
	private DataPageEditMode mode = null;
	private boolean changesAllowed = false;
	private boolean databaseChangesAllowed = false;
	private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();
	private RemoteDataBook remoteDataBook = null;
	private String dataSourceUrl = null;
	private String dataSourceUsername = null;
	private String dataSourcePassword = null;
	private String screenText = null;
	private String storageName = null;
	
	private UIEditor editor = new UIEditor();
	
	protected void initLinkTableStorages() throws ModelException
	{
		// Insert any link tables.
		storageBook.setSelectedRow(0);
		while (storageBook.getSelectedRow() >= 0)
		{
			// Database storages are always listed. Sub-storages are added only when a server data
			// book is being edited.
			if (designer.isServerClassInstanceOfDBStorage((String) storageBook.getValueAsString("TYPE"))
	         || remoteDataBook != null && designer.isServerClassInstanceOfISubStorage((String) storageBook.getValueAsString("TYPE")))
			{
				// The storage columns map onto the link table by position: CLASSNAME becomes
				// CONN_ID, TYPE becomes SCHEMA, and FIELD_TYPE becomes TYPE.
				linkTableDataBook.insert(false);
				linkTableDataBook.setValues(
						new String[] { "APPL_ID", "CONN_ID", "SCHEMA", "NAME", "TYPE", "COMMENT" },
						storageBook.getValues(new String[] { "APPL_ID", "CLASSNAME", "TYPE", "NAME", "FIELD_TYPE", "DESCRIPTION" }));
				linkTableDataBook.setValues(
						new String[] { "SORT", "LABEL", "PROJX" },
						new Object[] {"3", storageBook.getValue("NAME"), "4??" });
			}
			// Selecting the row after the last one ends the loop. This relies on the selection
			// becoming negative when the index is out of range.
			storageBook.setSelectedRow(storageBook.getSelectedRow() + 1);
		}
	}
	


	public void initDataTable() throws Throwable
	{
		tableBook.reload();
		columnBook3.reload();
		constraintBook.reload();
		getDataBook("dataTypes").reload();
		initDataTypes();
		initDataTableIntern();
	}

	protected void initDataTableIntern() throws Throwable
	{
		// Determine whether this is the first data page.
		if (getWizard().indexOfPage(this) != 0)
		{
			// It is not, so hide the additional components.
			moreButton.setSelected(false);
			getWizardFrame().setLegendVisible(true);
		}

		// Get the connections.
		connection = (AbstractConnection)getWizardManager().getVisionX().getConnection();
		connection2 = (AbstractConnection)rdbWorkScreens.getValue("CONNECTION");
		// Get the ui designer.
		designer = (UIDesigner)getWizardManager().getDesigner();
		
		remoteDataBook = (RemoteDataBook)getWizardData("DATABOOK");
		dataSourceUrl = (String)getWizardData("DATASOURCE_URL");
		dataSourceUsername = (String)getWizardData("DATASOURCE_USERNAME");
		dataSourcePassword = (String)getWizardData("DATASOURCE_PASSWORD");
		
		if (remoteDataBook != null)
		{
			designer.doSynchronizeServerModel(remoteDataBook);
		}
		else if (dataSourceUrl == null && dataSourceUsername == null && dataSourcePassword == null)
		{
			// Select the first applicaton that has an active security manager.
			int searchNext = applicationBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
			// The selection changes only when a matching application is found and it is not
			// already selected. This avoids a needless row change.
			if (searchNext >= 0)
			{
				if (applicationBook.getSelectedRow() != searchNext)
				{
					applicationBook.setSelectedRow(searchNext);
				}
			}
		}
		
		// Check whether the database is lowercase.
		lowerCaseDatabase = ((Boolean)connection.call("database", "isLowerCaseDatabase", new Object[] {
				applicationBook.getValue("URL"),
				applicationBook.getValue("USERNAME"),
				applicationBook.getValue("PASSWORD")
			})).booleanValue();
		
		try
		{
			// Get the default schema.
			defaultSchema = (String)connection.call("database", "getDefaultSchema", new Object[] {
					applicationBook.getValue("URL"),
					applicationBook.getValue("USERNAME"),
					applicationBook.getValue("PASSWORD")
				});
		}
		catch (Throwable t)
		{
			// A failing schema lookup is not fatal. The default schema stays null, and new tables
			// are then searched and created with a null schema.
			defaultSchema = null;
			debug(t);
		}
		
		// Detach the listeners.
		detachListeners();
		
		// Clear the column descriptor table.
		columnBook.setFilter(null);
		// Rows are deleted and saved before the sort is reset, so the book is empty before any new
		// descriptor rows are inserted.
		columnBook.deleteAllRows();
		columnBook.saveAllRows();
		columnBook.setSort(null);
		
		// Clear the label cell editor.
		columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(null);
		editor.setCellEditor(null);

		// Prepare all screen data.
		this.screenText = rdbWorkScreens.getValueAsString("TEXT");
		initLinkTables();
		if (!rdbWorkScreens.isInserting())
		{
			initLinkTableStorages();
		}
		detailLabel.setText("");
		
		// Determine whether this is an existing or new table.
		if (remoteDataBook == null)
		{
			// Check whether at least data source related variables are present.
			if (dataSourceUrl != null && dataSourceUsername != null && dataSourcePassword != null)
			{
				// This is an existing table.
				mode = DataPageEditMode.EXISTS;
				changesAllowed = !"N".equals(applicationBook.getValue("SECURITYMANAGER"));
				allowChangesToggle.setSelected(false);
				
				if (!changesAllowed)
				{
					detailLabel.setText("Only tables of main database connection may be changed.");
				}
				
				// Create a reference definition.
				ReferenceDefinition definition = new ReferenceDefinition(
						new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"},
						linkTableDataBook,
						new String[] {"LABEL", "NAME", "SCHEMA"});
				
				// Assign the cell editor to the column definition.
				UILinkedCellEditor editor = new UILinkedCellEditor(definition);
				columnBook.getRowDefinition().getColumnDefinition("LABEL").getDataType().setCellEditor(editor);
				this.editor.setCellEditor(editor);
				
				// Insert a dummy column descriptor.
				columnBook.insert(false);

				columnBook.setValue("DISPLAYTYPE", "TABLE");
				columnBook.setValue("DELETECASCADE", "N");
				columnBook.setValue("EXPANDED", "Y");
				columnBook.setValue("DEVELOPER", "N");
				columnBook.setValue("WRITABLE", "N");
				columnBook.setValue("DATABOOK", (String)null);
				columnBook.setValue("INSERTENABLED", "Y");
				columnBook.setValue("UPDATEENABLED", "Y");
				columnBook.setValue("DELETEENABLED", "Y");
				columnBook.setValue("READONLY", "N");
				columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
				columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
				columnBook.saveAllRows();

				// Load the sub tables.
				loadSubTables(null, null);
			}
			// This is a new main database table.
			else
			{
				mode = DataPageEditMode.NEW;
				
				// Determine whether there is a screen text (file title) defined.
				String string = screenText;
				if (string == null)
				{
					IDataBook dBWebdavshowcase = getDataBook("dBWorkScreens");
					// Used when the screen has no text: the title is read from the work screen row
					// with the same CLASSNAME. If nothing matches, searchNext returns -1, and
					// getDataRow(-1) then fails.
					string = (String)dBWebdavshowcase.getDataRow(dBWebdavshowcase.searchNext(new Equals(rdbWorkScreens, "CLASSNAME"))).getValueAsString("TEXT");
				}
				
				// Call utility method to add a table definition.
				addTableDefinition(StringUtil.convertToMemberName(string));
			}
		}
		else
		{
			// This is an existing server data book.
			mode = DataPageEditMode.EDIT;
			changesAllowed = !"N".equals(applicationBook.getValue("SECURITYMANAGER"));
			allowChangesToggle.setSelected(false);

			if (!changesAllowed)
			{
				detailLabel.setText("Only tables of main database connection may be changed.");
			}
			
			// Get the name of the server data book.
			String databookName = remoteDataBook.getName();
			
			// Fetch all required information from the server data book.
			Object[] result = (Object[])connection2.call(
					new String[] {databookName, databookName, databookName, databookName, databookName, databookName},
					new String[] {"getMetaData", "getWritebackTable", "close", "getQueryColumns", "getFromClause", "open"});
			
			// Determine the QueryColumns define in it and the From Clause.
			String table = (String)result[1];
			
			String[] referencedTables = (String[])result[3];
			String fromClause = (String)result[4];
			
			// Check whether changes to this table are generally allowed.
			if (changesAllowed)
			{
				// Changes stay allowed only for a plain single-table book: a writeback table, no
				// custom query columns and no custom from clause. Any one of these turns the flag
				// off even if the security manager allowed it.
				changesAllowed = table != null && referencedTables == null && fromClause == null;
				
				// If a detailed message is required..
				if (table == null)
				{
					detailLabel.setText("There is no table defined, that can be changed.");
				}
				else if (referencedTables != null)
				{
					detailLabel.setText("Table cannot be changed, due to custom query columns.");
				}
				else if (fromClause != null)
				{
					detailLabel.setText("Table cannot be changed, due to custom from clause.");
				}
			}
			
			// Determine the part values.
			Object part = result[0];
			
			Map oacParts = new HashMap();
			oacParts.put(null, part);
			// The same map is reused, with its single null key holding the current metadata. The
			// main book is added with index 0, and each detail book with its array index plus 1.
			addTableEntries(databookName, oacParts, 0, remoteDataBook, null, null, true);
			
			if (remoteDataBook != null)
			{
				// Get the assigned detail data books.
				IDataBook[] detailDataBooks = remoteDataBook.getDetailDataBooks();
				for (int a = 0; a < detailDataBooks.length; a++)
				{
					RemoteDataBook detailDataBook = (RemoteDataBook)detailDataBooks[a];
					
					if (detailDataBook != null)
					{
						String databookName2 = detailDataBook.getName();
						Object part2 = connection2.call(databookName2, "getMetaData");
					
						// Add the entries of the detail data book.
						oacParts.put(null, part2);
						addTableEntries(databookName2, oacParts, a+1, detailDataBook, null, null, false);
					}
				}
			}
			// Save all work book rows.
			columnBook.saveAllRows();
		}
		
		// Attach again the listeners.
		attachListeners();
		
		// Check the view settings
		doDeveloperView();
		
		// Remember the storage name.
		storageName = (String)columnBook.getDataRow(0).getValue("STORAGENAME");
		
		// Update the reference definition with an additional condition that assures
		// proper data type selection.
		UILinkedCellEditor cellEditor = (UILinkedCellEditor)columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").getDataType().getCellEditor();
		if (databaseChangesAllowed)
		{
			cellEditor.setAdditionalCondition(new Equals(columnBook, "DATATYPE_DATATYPE", "DATATYPE"));
		}
		else
		{
			cellEditor.setAdditionalCondition(null);
		}

		
		// Set the selected row at the last accessed column.
		int row = 0;
		// A column name passed to the wizard is used only in EDIT mode. If it is not found, row 0
		// is selected.
		if (mode == DataPageEditMode.EDIT && getWizardData("COLUMNNAME") != null)
		{
			int searchNext = columnBook.searchNext(new Equals("COLUMNNAME", getWizardData("COLUMNNAME")));
			if (searchNext >= 0)
			{
				row = searchNext;
			}
		}
		columnBook.setSelectedRow(row);
		
		// Check whether this is an existing or new table.
		if (mode == DataPageEditMode.EXISTS)
		{
			String title = (String)getWizardData("SCREEN_TITLE");
			if (StringUtil.isEmpty(title))
			{
				title = (String)getWizardData("SCREEN_NAME");
			}
			
			String tablename = (String)getWizardData("SCREEN_TABLENAME");
			
			// Set the table name of the dummy column.
			columnBook.setValue("TABLENAME", tablename);
			// If defined and existing, set a new table name.
			if (title != null)
			{
				// Update the dummy column.
				columnBook.setValue("LABEL", title);
			}
		}
		// Handle the configuration of newly created client screens.
		else if (mode == DataPageEditMode.NEW)
		{
			// Insert the first regular cell.
			columnBook.insert(false);
			
			// Acquire the table configuration.
			Object config = getWizardData("SCREEN_TABLECONFIGURATION");
			Object[] configs = null;
			if (config instanceof Object[])
			{
				configs = (Object[])config;
			}
			else if (config instanceof List)
			{
				configs = ((List<?>)config).toArray();
			}
			
			// Check whether any configuration is present.
			if (configs != null)
			{
				// Fetch the prompt and SQL type of all fields.
				for (Object obj : configs)
				{
					String[] array = null;
					if (obj instanceof String[])
					{
						array = (String[])obj;
					}
					else if (obj instanceof List)
					{
						// A list entry is copied into a String array. The cast fails if the list
						// holds anything other than strings.
						array = (String[])((List<?>)obj).toArray(new String[((List<?>)obj).size()]);
					}
					else
					{
						// Entries that are neither String[] nor List are skipped. An empty array
						// would fail at array[0].
						continue;
					}
					
					String name = array[0];
					String typeName = array.length > 1 ? array[1] : null;
					// A missing or empty third entry counts as "y", so the column is nullable by
					// default.
					String nullable = array.length > 2 && !StringUtil.isEmpty(array[2])
							? array[2].toLowerCase()
							: "y";
							
					// Do not add the primary key defined.
					if (!"primarykey".equalsIgnoreCase(typeName))
					{
						// Set the pseudo field to the name.
						mode = null;
						// The mode is cleared while the label is set and restored in the finally
						// block, so code that reacts to the label change sees no NEW mode for this
						// row, even if setting the label throws.
						try
						{
							columnBook.setValue("LABEL", name);
						}
						finally
						{
							mode = DataPageEditMode.NEW;
						}
						
						// Assign the nullable flag.
						columnBook.setValue("NULLABLE", nullable.equals("n") || (nullable.contains("not") && nullable.contains("null")) ? "N" : "Y");
						
						// Now, check whether a combo box VALUEDEFINITION was passed.
						if ("combobox".equalsIgnoreCase(typeName))
						{
							// Set by conversion of 'name' to combo box.
							doConvertToCombobox();
							
							// Select the column containing the combo box definitions.
							columnBook.setSelectedRow(columnBook.getRowCount() - 1);
						}
						else if (!StringUtil.isEmpty(typeName))
						{
							try
							{
								// Select the data type type.
								DataBookUtil.setValue(columnBook, "DATATYPE_NAME", (String)translate(typeName));
							}
							catch (Exception e)
							{
								// Ignored, in case the data type is not translate-able.
							}
						}
						
						// Insert a new row, if there was data.
						if (columnBook.getValue("LABEL") != null)
						{
							columnBook.insert(false);
						}
					}
				}
			}
		}
		else if (mode == DataPageEditMode.EDIT)
		{
			Object config = getWizardData("SCREEN_TABLECONFIGURATION");
			Object[] configs = null;
			if (config instanceof Object[])
			{
				configs = (Object[])config;
			}
			else if (config instanceof List)
			{
				configs = ((List<?>)config).toArray();
			}
			
			// Check whether any configuration is present.
			if (configs != null)
			{
				allowChangesToggle.setSelected(true);
				doAllowDatabaseChanges();
				
				Map<String, String[]> map = new HashMap<String, String[]>();
				
				// Fetch the prompt and SQL type of all fields.
				for (Object obj : configs)
				{
					String[] array = null;
					if (obj instanceof String[])
					{
						array = (String[])obj;
					}
					else if (obj instanceof List)
					{
						array = (String[])((List<?>)obj).toArray(new String[((List<?>)obj).size()]);
					}
					else
					{
						continue;
					}
					
					String name = array[0];
					String typeName = array.length > 1 ? array[1] : null;
					String nullable = array.length > 2 && !StringUtil.isEmpty(array[2])
							? array[2].toLowerCase()
							: "y";
					
					// Do not add the primary key defined.
					if (!"primarykey".equalsIgnoreCase(typeName))
					{
						// Add the array to the map.
						map.put(name.toLowerCase(), array);
						
						// The column is not nullable for "n" or for any text containing both "not"
						// and "null", for example "not null". Anything else, including a missing
						// entry, gives "Y".
						String notNull = nullable.equals("n") || (nullable.contains("not") && nullable.contains("null")) ? "N" : "Y";
							
						// The label is matched case-insensitively, so "name" from the
						// configuration selects an existing "Name" row instead of adding a second
						// one.
						int searchNext = columnBook.searchNext(new LikeIgnoreCase("LABEL", name));
						if (searchNext >= 0)
						{
							columnBook.setSelectedRow(searchNext);
						}
						else
						{
							columnBook.insert(false);
							columnBook.setValue("LABEL", name);
						}
						
						// Now, check whether a combo box VALUEDEFINITION was passed.
						if ("combobox".equalsIgnoreCase(typeName))
						{
							// A new combo box row is converted right away. An existing row is
							// rebuilt only when it is not already a combo box, so a matching combo
							// box keeps its current definition.
							if (searchNext < 0)
							{
								// Set by conversion of 'name' to combo box.
								doConvertToCombobox();
							}
							// Replace cell editor and value definitions.
							else if (!"COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")))
							{
								// Delete the existing cell.
								columnBook.delete();
								// Add new cell.
								columnBook.insert(false);
								// Set the label.
								columnBook.setValue("LABEL", name);
								// Make it a combo box.
								doConvertToCombobox();
							}
						}
						// Handle non-combo box data types.
						else if (!StringUtil.isEmpty(typeName))
						{
							try
							{
								// Select the data type type.
								DataBookUtil.setValue(columnBook, "DATATYPE_NAME", (String)translate(typeName));
							}
							catch (Exception e)
							{
								// Ignored, in case the data type is not translate-able.
							}

						}
					}
				}
				
				// Check for columns that might have been deleted.
				int rowCount = columnBook.getRowCount();
				for (int a = 0; a < rowCount; a++)
				{
					columnBook.setSelectedRow(a);
					
					String label = (String)columnBook.getValue("LABEL");
					String developer = (String)columnBook.getValue("DEVELOPER");
					String displayType = (String)columnBook.getValue("DISPLAYTYPE");
					BigDecimal tableIndex = (BigDecimal)columnBook.getValue("TABLE_SORT");
					Object referenceDefinition = columnBook.getValue("REFERENCEDEFINITION");
					
					boolean isCombobox = "COMBOBOX".equals(displayType);
					
					// A row is removed only when all of these hold: it has a label, the label
					// (lower-cased) is not in the passed configuration, it is not a developer row,
					// it belongs to the main table (TABLE_SORT 0), and it is a combo box or a
					// plain column without a reference definition.
					if (label != null
						&& !map.containsKey(label.toLowerCase())
						&& "N".equals(developer)
						&& BigDecimal.ZERO.equals(tableIndex)
						&& ("COMBOBOX".equals(displayType)
						 || "COLUMN".equals(displayType) && referenceDefinition == null))
					{
						// Delete the cell.
						System.out.println("DELETING COLUMN: " + label);
						// Deleting shifts the following rows up, yet the loop index still advances
						// and rowCount is not reduced. The row that moves into this slot is
						// therefore skipped, and the last iterations may select past the end.
						columnBook.delete();
						
						// If data is for combo box, also delete next column.
						if (isCombobox)
						{
							// Select next column.
							columnBook.setSelectedRow(++a);
							// Delete it also.
							columnBook.delete();
						}
					}
				}
			}
		}
	}


	
	private void addTableDefinition(String data_schema) throws Throwable
	{
		// Derive a name from the file title.
		String type = data_schema;
		String label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(type));
		
		// Convert to the table name.
		String tablename = formatIdentifier(formatSQLName(label, "T"));
		String schemaname = defaultSchema;
		
		// Check whether the name is unique.
		int searchNext = tableBook.searchNext(new Equals("SCHEMA", schemaname).and(new Equals("NAME", tablename)));
		// The counter starts at 1 and is incremented before use, so the first retry adds suffix 2,
		// for example "Orders" then "Orders2". The first name is built from the label, while
		// retries are built from the member name.
		int ct = 1;

		while (searchNext >= 0)
		{
			// Derive a new name with a counter.
			type = data_schema + (++ct);
			label = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(type));
			tablename = formatIdentifier(formatSQLName(type, "T"));
			schemaname = defaultSchema;
			
			// Test again.
			searchNext = tableBook.searchNext(new Equals("SCHEMA", schemaname).and(new Equals("NAME", tablename)));
		}

		// Insert a new regular cell.
		columnBook.insert(false);
		columnBook.setValue("LABEL", label);
		columnBook.setValue("DISPLAYTYPE", "TABLE");
		columnBook.setValue("DELETECASCADE", "N");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "N");
		columnBook.setValues(new String[] {"TABLESCHEMA", "TABLENAME"}, new Object[] {schemaname, tablename});
		columnBook.setValue("STORAGENAME", type);
		columnBook.setValue("DATABOOK", (String)null);
		columnBook.setValue("INSERTENABLED", "Y");
		columnBook.setValue("UPDATEENABLED", "Y");
		columnBook.setValue("DELETEENABLED", "Y");
		columnBook.setValue("READONLY", "N");
		columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));

		// Create a new regular cell.
		columnBook.insert(false);
		// Insert a new primary key cell.
		columnBook.setValue("LABEL", "Id");
		columnBook.setValue("COLUMNNAME", "ID");
		columnBook.setValue("DISPLAYTYPE", "COLUMN");
		columnBook.setValue("NULLABLE", "N");
		columnBook.setValue("VISIBLE", "N");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "Y");
		columnBook.setValue("WRITABLE", "Y");
		columnBook.setValue("PRIMARYKEY", "Y");
		columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));

		// Find the corresponding data type.
		ColumnMetaData columnMetaData = new ColumnMetaData("ID", 3);
		columnMetaData.setPrecision(16);
		columnMetaData.setScale(0);
		IDataRow findDataType = searchDataType(columnMetaData, null);
		columnBook.setValues(DATATYPE_COLUMNS, findDataType.getValues(REFERENCED_DATATYPE_COLUMNS));
		// Passing null values clears both columns, so the primary key row gets no master label and
		// no reference.
		columnBook.setValues(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, null);
		// The table row has COLUMN_SORT -1 and the primary key has 0, so the table row sorts
		// first.
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(0));
	}
	

	private void reloadTableDefinition(String tablescheme, String tablename) throws Throwable
	{
		// Detach any listeners.
		detachListeners();

		// Clear the column descriptor table.
		columnBook.setFilter(null);
		columnBook.deleteAllRows();
		columnBook.saveAllRows();
		columnBook.setSort(null);
		
		// Determine whether no existing table was selected.
		if (tablescheme == null && tablename == null)
		{
			// Insert a dummy column descriptor.
			columnBook.insert(false);

			columnBook.setValue("DISPLAYTYPE", "TABLE");
			columnBook.setValue("DELETECASCADE", "N");
			columnBook.setValue("EXPANDED", "Y");
			columnBook.setValue("DEVELOPER", "N");
			columnBook.setValue("WRITABLE", "N");
			columnBook.setValue("DATABOOK", (String)null);
			columnBook.setValue("INSERTENABLED", "Y");
			columnBook.setValue("UPDATEENABLED", "Y");
			columnBook.setValue("DELETEENABLED", "Y");
			columnBook.setValue("READONLY", "N");
			columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
			columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
		}
		// A client storage type was selected.
		else if (designer.isServerClassInstanceOfDBStorage(tablescheme))
		{
			String databookName = tablename;
			
			// Fetch all required information from the server data book.
			Object part = connection2.call(databookName, "getMetaData");
			// Determine the part values.
			Map oacParts = new HashMap();
			oacParts.put(null, part);
			int row = 0;
			addTableEntries(tablename, oacParts, row, null, null, null, true);
		}
		// Handle an existing main database table.
		else
		{
			try
			{
				// Fetch the meta data of the assigned table.
				Map oacParts = (Map)connection.call("tables", "getMetaData", new Object[] {
						applicationBook.getValue("APPL_ID"),
						applicationBook.getValue("NAME"),
						tablescheme,
						tablename,
						Boolean.TRUE
					});

				// Derive a name from the table name.
				String type = StringUtil.convertToMemberName(StringUtil.formatInitCap(tablename));
				
				if (!rdbWorkScreens.isInserting())
				{
					// Check whether a data book has already this name.
					List<String> allServerDataBooks = BeanUtil.toList(designer.getAllDataBooks(), "name");
					
					int ct = 1;
					String replacame = type;
					
					// The name is made unique only for screens that already exist. For example,
					// "Customer" becomes "Customer2", then "Customer3", until no server book uses
					// it.
					while (allServerDataBooks.contains(type))
					{
						ct++;
						type = replacame + ct;
					}
				}

				// Add the entries.
				addTableEntries(type, oacParts, 0, null, tablescheme, tablename, true);
			}
			catch (Throwable eInvocation)
			{
				// On failure the editor falls back to an empty dummy descriptor and then shows the
				// error. This recursive call already saves, loads the sub tables and reattaches
				// the listeners, and the outer call then does the same again.
				reloadTableDefinition(null, null);
				ExceptionHandler.show(eInvocation);
			}
		}
		
		// Save all work book rows.
		columnBook.saveAllRows();

		// Load the sub tables.
		loadSubTables(tablescheme, tablename);

		// Attach any listeners.
		attachListeners();

		// Check the view settings
		doDeveloperView();

		// Select the description row.
		columnBook.setSelectedRow(0);
	}

}
