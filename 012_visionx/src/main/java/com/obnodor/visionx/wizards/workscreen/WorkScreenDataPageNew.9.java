package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.LikeReverseIgnoreCase;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.util.SilentAbortException;

/**
 * Wizard page for creating new tables.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
	/** Designer layout. */
	private UIBorderLayout borderLayout = new UIBorderLayout();
	
	/** Description label. */
	private UILabel label = new UILabel();
	
	/** Navigation table. */
	private NavigationTable navigationTable = new NavigationTable();
	
	/** Expand/collapse all button.*/
	private UIToggleButton moreButton = new UIToggleButton();
	
	/** Enable disable form toggle. */
	private UIToggleButton allowChangesToggle = new UIToggleButton();
	
	/** Form layout.*/
	private UIFormLayout formLayout = new UIFormLayout();
	
	/** Tools panel. */
	private UIPanel panel = new UIPanel();
	
	/** Simple group panel. */
	private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();
	
	/** Book for applications. */
	private IDataBook applicationBook;

	/** Book for tables. */
	private IDataBook tableBook;

	/** Book for columns. */
	MemDataBook columnBook;

	/** Sort for a new Table. */
	private BigDecimal tableSort;

	/** current Filter. */
	private ICondition filterCondition;

	/** Finder for the treeview entries. */
	private TreePathFinder treeFinder;

	/** Inserting row. */
	private boolean inserting = false;

	/** Lower case database capability. */
	private boolean lowerCaseDatabase;

	/** default schema. */
	private String defaultSchema;

	/** RAD connection. */
	private AbstractConnection connection;

	/** Enum for the mode we show this page with. */
	private DataPageEditMode mode = null;

	/**
	 * Convert a row to a table entry. Start a search for a matching table. In case of
	 * a match, import the returned table and search for a match column. Propose the column as
	 * master reference for the newly created table. User can override the placeholder for the master reference.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doConvertToTable() throws Throwable
	{
		// save editing controls
		columnBook.saveEditingControls();
		
		// save inserting row
		if (mode == DataPageEditMode.NEW)
		{
			if (!inserting)
			{
				try
				{
					// The flag is set around the insert so listeners and later steps can tell this
					// insert apart from a user edit; it is cleared on both paths so a failed
					// insert never leaves it set.
					inserting = true;
					columnBook.insert(false);
					inserting = false;
				}
				catch (Exception e)
				{
					inserting = false;
				}
			}
		}
		
		// Listeners stay detached while rows are rewritten, inserted and reselected below; they
		// are attached again only once the row becomes a table and its reference is set.
		detachListeners();
		
		// remember tree finder
		TreePathFinder nodeFinder = new TreePathFinder(columnBook);
		
		// Any filter is removed for the duration of the conversion so row indexes and searches
		// cover every row; the same condition is restored at the end.
		ICondition condition = columnBook.getFilter();
		
		if (condition != null)
		{
			columnBook.setFilter(null);
		}
		
		// ensure not to use a tree operation on the locked current row
		nodeFinder.selectTreePath();
		
		IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");

		IDataRow metaDataRow;
		
		// Without an original row, the current row's values are taken as the column meta data and
		// remembered as the original row, so a later conversion reuses them instead of creating
		// another copy.
		if (row == null)
		{
			if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
			{
				doSetDataType();
			}
			row = columnBook.createDataRow(null);
			columnBook.setValue("ORIGINALROW", row);
			metaDataRow = row;
		}
		else
		{
			if (columnBook.getValue("LABEL") != null && columnBook.getValue("COLUMNNAME") == null)
			{
				columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("LABEL"), "C"));
			}
			
			if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
			{
				doSetDataType();
			}
			metaDataRow = columnBook.createDataRow(null);
		}
		
		BigDecimal sort;
		
		// A row that is already a table keeps its table sort; any other row gets one above the
		// highest table sort in use.
		if ("TABLE".equals(columnBook.getValue("DISPLAYTYPE")))
		{
			sort = (BigDecimal)columnBook.getValue("TABLE_SORT");
		}
		else
		{
			sort = nextTableSort();
		}

		columnBook.setValue("DISPLAYTYPE", "TABLE");
		columnBook.setValue("TABLE_SORT", sort);
		// A column sort of -1 orders the table row ahead of all its columns, which start at 0 or
		// above.
		columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "N");
		columnBook.setValues(new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, null);
		
		// reset column name and data type name
		columnBook.setValue("COLUMNNAME", null);
		columnBook.setValue("DATATYPE_NAME", null);

		TreePathFinder nodeFinder2 = new TreePathFinder(columnBook);
		
		String label = (String)columnBook.getValue("LABEL");
		
		if (label == null)
		{
			// With no label there is nothing to name the table after, so the user is put into
			// editing on the label cell; this is skipped while the insert above is in progress.
			if (!inserting)
			{
				columnBook.setSelectedColumn("LABEL");
				invokeLater(navigationTable, "startEditing");
			}
		}
		else
		{
			String tableName = (String)columnBook.getValue("TABLENAME");
			String schema = (String)columnBook.getValue("TABLESCHEMA");
			
			if (tableName == null)
			{
				tableName = formatIdentifier(formatSQLName(label, "T"));
			}

			if (schema == null)
			{
				schema = defaultSchema;
			}

			// A row still being inserted is simply discarded; a stored row is deleted and saved so
			// it leaves the tree before the table entries are added.
			if (columnBook.isInserting())
			{
				columnBook.restoreSelectedRow();
			}
			else
			{
				columnBook.delete();
				columnBook.saveSelectedRow();			
			}
			
			// Looks up the table under the case the database uses; a negative result means no such
			// table exists yet and its meta data is built locally instead of fetched from the
			// server.
			int searchNext = tableBook.searchNext(new Equals("SCHEMA", schema).and(new Equals("NAME", formatIdentifier(tableName))));
			
			Map<String, Object> result;
			
			if (searchNext < 0)
			{
				// table does not exist yet: build meta data with an ID column and the label column
				ColumnMetaData idColumn = new ColumnMetaData("ID", 3);
				idColumn.setPrecision(16);
				idColumn.setScale(0);
				idColumn.setNullable(false);
				idColumn.setAutoIncrement(true);
				idColumn.setWritable(true);
				
				ColumnMetaData col = toColumnMetaData(metaDataRow);
				col.setNullable(false);
				col.setWritable(true);
				MetaData md = new MetaData();
				md.addColumnMetaData(idColumn);
				md.addColumnMetaData(col);
				md.setPrimaryKeyColumnNames(new String[] {"ID"});
				md.setRepresentationColumnNames(new String[] {col.getName()});
				
				result = new HashMap<String, Object>();
				// The null key holds the meta data of the table itself, as addTableEntries expects
				// it in the result map.
				result.put(null, md);
				
				// A newly built table always goes to the default schema, whatever schema the row
				// named.
				schema = defaultSchema;
			}
			else
			{
				result = (Map<String, Object>)connection.call("tables", "getMetaData", new Object[] {
					applicationBook.getValue("APPL_ID"), applicationBook.getValue("NAME"),                   
					schema, tableName, Boolean.TRUE
				});
			}
			
			String originName = StringUtil.convertToMemberName(label);

			// The new table entries are added behind the last row.
			columnBook.setSelectedRow(columnBook.getRowCount() - 1);
			addTableEntries(originName, result, sort.intValue(), null, schema, tableName, true);
			nodeFinder2.selectTreePath();
			columnBook.setValue("ORIGINALROW", row);
			ColumnMapping referenceDefinition = null;
			String referencedTable;

			referencedTable= (String)columnBook.getDataRow(0).getValue("TABLENAME");
			
			// Tables outside the default schema are named with a schema prefix, e.g. "HR" and
			// "EMP" give "HR.EMP", so they match REFERENCED_TABLENAME below.
			if (!defaultSchema.equals(columnBook.getDataRow(0).getValue("TABLESCHEMA")))
			{
				referencedTable= columnBook.getDataRow(0).getValue("TABLESCHEMA") + "." + referencedTable;
			}

			if (searchNext >= 0)
			{
				// For an existing table, the first row that already references the new table
				// supplies the master reference; every visited row is saved on the way.
				columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);

				while (columnBook.getSelectedRow() >= 0)
				{
					columnBook.saveSelectedRow();
					
					if (referenceDefinition == null && referencedTable.equals(columnBook.getValue("REFERENCED_TABLENAME")))
					{
						referenceDefinition = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
					}

					columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
				}
			}
			
			// With no such reference, a hidden column pointing at the table is added and converted
			// to a combobox, which creates the reference definition used as the proposal.
			if (referenceDefinition == null)
			{
				columnBook.setSelectedRow(columnBook.getRowCount() - 1);
				columnBook.insert(false);
				columnBook.setValue("LABEL", columnBook.getDataRow(0).getValue("LABEL"));
				columnBook.setValue("DISPLAYTYPE", "COLUMN");
				columnBook.setValue("NULLABLE", "Y");
				columnBook.setValue("VISIBLE", "N");
				columnBook.setValue("EXPANDED", "Y");
				columnBook.setValue("DEVELOPER", "N");
				columnBook.setValue("WRITABLE", "Y");
				columnBook.setValue("PRIMARYKEY", "N");
				
				columnBook.setValue("TABLE_SORT", sort);
				columnBook.setValue("COLUMN_SORT", nextColumnSort(sort));
				columnBook.setValue("REFERENCED_TABLENAME", columnBook.getDataRow(0).getValue("TABLENAME"));
									
				doSetVisible();
				doConvertToCombobox();
				
				// Converting to a combobox attaches the listeners again, so they are detached once
				// more until the end of the method.
				detachListeners();				
				referenceDefinition = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
			}

			nodeFinder2.selectTreePath();
			
			IDataBook book = (IDataBook)columnBook.getDataRow(0).getValue("DATABOOK");
			String tableLabel;
			
			if (book == null)
			{
				tableLabel = (String)columnBook.getDataRow(0).getValue("LABEL");
			}
			else
			{
				tableLabel = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(book.getName().replace(".subStorages.", " - ")));
			}
			
			// The label reads as table, then referenced columns, an arrow, then local columns,
			// e.g. "Customer (Id ⇦ Customer Id)".
			String masterColumnLabel = tableLabel + " (" + 
				StringUtil.formatInitCap(StringUtil.toString(referenceDefinition.getReferencedColumnNames())) + " \u21e6 " + 
				StringUtil.formatInitCap(StringUtil.toString(referenceDefinition.getColumnNames())) + ")";
			
			
			columnBook.setValues(
				new String[] {"MASTER_LABEL", "REFERENCEDEFINITION"}, 
				new Object[] {
					masterColumnLabel,
					new ReferenceDefinition(
						referenceDefinition.getColumnNames(),
						book,
						referenceDefinition.getReferencedColumnNames())});
		}
		
		attachListeners();

		if (condition != null)
		{
			columnBook.setFilter(condition);
		}
		
		// ensure not to use a tree operation on the locked current row
		nodeFinder2.selectTreePath();
		
		// Join flags are refreshed only after the filter and selection are restored, so they are
		// computed on the final tree.
		updateJoinFlags();
	}
	
	/**
	 * Sets data type.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSetDataType() throws Throwable
	{
		String label = (String)columnBook.getValue("LABEL");

		// Looks for a dictionary entry matching the label first one way and then the other way, so
		// either the label or the entry can be the wider pattern.
		int searchNext = rdbDictionary.searchNext(new LikeIgnoreCase("NAME", label));
		
		if (searchNext < 0)
		{
			searchNext = rdbDictionary.searchNext(new LikeReverseIgnoreCase("NAME", label));
		}
		
		// just ensure to have no filter for a check
		if (rdbDatatypes.getFilter() != null)
		{
			rdbDatatypes.setFilter(null);
		}

		// With no match, or a matching id that is not in the data type list, the first data type
		// is taken as the default.
		rdbDatatypes.setSelectedRow(-1);
		
		if (searchNext >= 0)
		{
			rdbDatatypes.setSelectedRow(rdbDatatypes.searchNext(new Equals("ID", rdbDictionary.getDataRow(searchNext).getValue("DATY_ID"))));
		}
		
		if (rdbDatatypes.getSelectedRow() < 0)
		{
			rdbDatatypes.setSelectedRow(0);
		}
		
		columnBook.setValues(DATATYPE_COLUMNS, rdbDatatypes.getValues(REFERENCED_DATATYPE_COLUMNS));
	}
	
	/**
	 * Select the row before inserting a new 
	 * Tree-Entry. If a row is already selected, select it.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSelectRowBeforeInsert() throws Throwable
	{
		tableSort = (BigDecimal)columnBook.getValue("TABLE_SORT");

		if (tableSort == null)
		{
			tableSort = BigDecimal.valueOf(0);
		}
		
		filterCondition = columnBook.getFilter();
		treeFinder= new TreePathFinder(columnBook);
		
		// The search stops at index 0 when nothing is found, so only a later table row is
		// expanded.
		int searchNext = columnBook.searchNext(new Equals("TABLE_SORT", tableSort));
		
		if (searchNext > 0)
		{
			columnBook.setSelectedRow(searchNext);
			
			// force selected table to be expanded to have a tree finder request
			if ("N".equals(columnBook.getValue("EXPANDED")))
			{
				toggleExpanded();
			}
		}
		
		if (filterCondition != null)
		{
			columnBook.setFilter(null);
			treeFinder.selectTreePath();
		}
		
		// The new entry goes directly before the next table, e.g. table sort 2 selects the last
		// row ahead of the row with sort 3, or the very last row when no next table exists.
		searchNext = columnBook.searchNext(new Equals("TABLE_SORT", BigDecimal.valueOf(tableSort.intValue() + 1)));
		
		if (searchNext < 0)
		{
			searchNext = columnBook.getRowCount() - 1;
		}
		else
		{
			searchNext--;
		}
		
		columnBook.setSelectedRow(searchNext);
		
		// When the row there still has no label, editing goes on in that row and the silent abort
		// stops the insert.
		if (columnBook.getValue("LABEL") == null)
		{
			if (filterCondition != null)
			{
				if (!inserting)
				{
					treeFinder= new TreePathFinder(columnBook);
				}
				
				columnBook.setFilter(filterCondition);
				treeFinder.selectTreePath();
				
				if (!inserting && isActivated())
				{
					invokeLater(navigationTable, "startEditing");
				}
			}
			
			throw new SilentAbortException();
		}		
	}
	
	/**
	 * Calculate next level 1 sort order.
	 * 
	 * @return sort
	 * @throws ModelException in case of an error
	 */
	private BigDecimal nextTableSort() throws ModelException
	{
		BigDecimal sort = null;
		IDataRow row;
		
		for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
		{
			row = columnBook.getDataRow(i);
			
			if ("TABLE".equals(row.getValue("DISPLAYTYPE")))
			{
				BigDecimal rowSort = (BigDecimal)row.getValue("TABLE_SORT");
				
				// A null sort on an earlier row is replaced by any later value, but a null on a
				// later row never replaces a value already found.
				if (sort == null || rowSort != null && rowSort.compareTo(sort) > 0)
				{
					sort = rowSort;
				}
			}
		}
		
		// This fails when no table row exists; the next sort is one above the highest, e.g. 3
		// after 2.
		return BigDecimal.valueOf(sort.intValue() + 1);
	}
	
	/**
	 * Calculate next level 2 sort order.
	 * 
	 * @param tableSort table sort
	 * @return sort
	 * @throws ModelException in case of an error
	 */
	private BigDecimal nextColumnSort(BigDecimal tableSort) throws ModelException
	{
		BigDecimal sort = null;
		IDataRow row;
		
		for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
		{
			row = columnBook.getDataRow(i);
			
			if (tableSort.equals(row.getValue("TABLE_SORT")))
			{
				BigDecimal rowSort = (BigDecimal)row.getValue("COLUMN_SORT");
				
				if (sort == null || rowSort != null && rowSort.compareTo(sort) > 0)
				{
					sort = rowSort;
				}
			}
		}
		
		// This fails when no row has the given table sort; it returns one above the highest column
		// sort in that table.
		return BigDecimal.valueOf(sort.intValue() + 1);
	}
	
	/**
	 * Sets default values.
	 * 
	 * @throws Throwable in case of an error
	 */
	public void doSetDefaultValues() throws Throwable
	{
		columnBook.setValue("DISPLAYTYPE", "COLUMN");
		columnBook.setValue("NULLABLE", "Y");
		columnBook.setValue("VISIBLE", "Y");
		columnBook.setValue("EXPANDED", "Y");
		columnBook.setValue("DEVELOPER", "N");
		columnBook.setValue("WRITABLE", "Y");
		columnBook.setValue("PRIMARYKEY", "N");
		
		columnBook.setValue("TABLE_SORT", tableSort);
		columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));

		// During a programmatic insert the finder from doSelectRowBeforeInsert is kept, so the
		// selection returns to the path captured before the insert.
		if (!inserting)
		{
			treeFinder= new TreePathFinder(columnBook);
		}

		if (filterCondition != null)
		{
			columnBook.setFilter(filterCondition);
		}
		
		treeFinder.selectTreePath();

		if (!inserting && isActivated())
		{
			invokeLater(navigationTable, "startEditing");
		}
	}

	/**
	 * Validate input.
	 * 
	 * @throws Throwable in case of an error
	 */
	private void validateEntries() throws Throwable
	{
		// Events are paused while rows are walked and HASNULLVALUES is written; the finally block
		// always restores filter, selection and events, whatever return is taken.
		columnBook.eventValuesChanged().setDispatchEventsEnabled(false);
		columnBook.eventAfterRowSelected().setDispatchEventsEnabled(false);
		
		TreePathFinder nodeFinder = new TreePathFinder(columnBook);
		
		ICondition condition = columnBook.getFilter();
		
		if (condition != null)
		{
			columnBook.setFilter(null);
		}
		
		try
		{
			Set<String> tables = new HashSet<String>();
			Map<String, String> columns = new HashMap<String, String>();
			IChangeableDataRow row;
			String type;
			boolean exists = false;
			String tableName, storageName, schemaName, label = null;
			String referencedTableName;
			ColumnMapping referenceDefinition;
			BigDecimal tableSort;
			IDataBook book = null;
			String name;
			Object nullValues;
			
			for (int i = 0, cnt = columnBook.getRowCount(); i < cnt; i++)
			{
				row = columnBook.getDataRow(i);
				type = (String)row.getValue("DISPLAYTYPE");
				
				if ("TABLE".equals(type))
				{
					// Column names are checked for duplicates only within the table that follows
					// each table row.
					columns.clear();
					
					tableName = (String)row.getValue("TABLENAME");
					storageName = (String)row.getValue("STORAGENAME");
					schemaName = (String)row.getValue("TABLESCHEMA");
					book = (IDataBook)row.getValue("DATABOOK");
					label = (String)row.getValue("LABEL");
					
					if (StringUtil.isEmpty(tableName) && StringUtil.isEmpty(storageName))
					{
						setErrorMessage("The Table name is empty.");
						
						return;
					}
					
					// New?
					if (mode == DataPageEditMode.NEW)
					{
						if (schemaName == null)
						{
							schemaName = defaultSchema;
						}
						
						if (tableName != null)
						{
							if (tables.contains(tableName))
							{
								setErrorMessage("Table '" + label + "' is already used.");
								
								return;
							}
							
							tables.add(tableName);
							
							tableSort = (BigDecimal)row.getValue("TABLE_SORT");
							
							// Only table sort 0, the table created on this page, is checked
							// against existing tables.
							if (BigDecimal.valueOf(0).equals(tableSort))
							{
								if (tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new LikeIgnoreCase("NAME", tableName))) >= 0)
								{
									setErrorMessage("Table '" + label + "' exists already.");
									
									return;
								}
							}
						}
					}
				}
				else if ("COLUMN".equals(type))
				{
					name = (String)row.getValue("COLUMNNAME");
					
					if (columns.put(name, name) != null)
					{
						setErrorMessage("The Column '" + name + "' in Table '" + label + "' exists already.");
						
						return;
					}
					
					// At least one labelled column that is not a developer column must belong to
					// the new table.
					if (BigDecimal.valueOf(0).equals(row.getValue("TABLE_SORT")))
					{
						if ("N".equals(row.getValue("DEVELOPER")) && row.getValue("LABEL") != null)
						{
							exists = true;
						}
					}
				
					if (book != null && row.isUpdating())
					{
						// A column that was nullable and is now mandatory is checked once for NULL
						// values; the result is cached in HASNULLVALUES, and a failed query counts
						// as no NULL values.
						if (!row.equals(row.getOriginalDataRow(), new String[] {"NULLABLE"}))
						{
							nullValues = row.getValue("HASNULLVALUES");
							
							if (nullValues == null)
							{
								if ("Y".equals(row.getOriginalDataRow().getValue("NULLABLE")))
								{
									RemoteDataBook bkTemp = new RemoteDataBook();
									
									try
									{
										bkTemp.setDataSource(book.getDataSource());
										bkTemp.setName(book.getName());
										bkTemp.setFilter(new Equals(name, null));
										bkTemp.open();
										
										nullValues = (bkTemp.getDataRow(0) == null ? "N" : "Y");
									}
									catch (Exception ex)
									{
										// ignore exception
										nullValues = "N";
									}
									finally
									{
										CommonUtil.close(bkTemp);
									}
								}
								else
								{
									nullValues = "N";
								}

								columnBook.setSelectedRow(i);
								
								columnBook.setValue("HASNULLVALUES", nullValues);
							}
							
							if ("N".equals(row.getValue("NULLABLE")) && "Y".equals(nullValues))
							{
								setErrorMessage("The Column '" + name + "' in Table '" + label + "' contains NULL values and cannot be mandatory.");
								
								return;
							}
						}
					}
				}
				else if ("COMBOBOX".equals(type))
				{
					referencedTableName = (String)row.getValue("REFERENCED_TABLENAME");
					referenceDefinition = (ColumnMapping)row.getValue("REFERENCEDEFINITION");
					
					if (referencedTableName == null)
					{
						setErrorMessage("A referenced table has to be selected for the combobox.");
						
						return;
					}
					
					// A combobox needs a reference whose first referenced column is set.
					if (referenceDefinition == null || 
						referenceDefinition.getReferencedColumnNames().length == 0 ||
						referenceDefinition.getReferencedColumnNames()[0] == null)
					{
						setErrorMessage("A matching referenced column does not exist!");
						
						return;
					}
				}
			}
			
			if (!exists && mode == DataPageEditMode.NEW)
			{
				setErrorMessage("The table should have at least one column!");
				
				return;
			}
			
			setErrorMessage(null);
		}
		finally
		{
			if (condition != null)
			{
				columnBook.setFilter(condition);
			}
			
			nodeFinder.selectTreePath();
			
			columnBook.eventValuesChanged().setDispatchEventsEnabled(true);
			columnBook.eventAfterRowSelected().setDispatchEventsEnabled(true);
		}
	}
	
	/**
	 * Format identifier.
	 * 
	 * @param identifier identifier to format
	 * @return formatted identifier
	 */
	private String formatIdentifier(String identifier)
	{
		if (identifier == null)
		{
			return null;
		}
		
		// Names with a backtick are quoted and keep their case.
		if (identifier.contains("`"))
		{
			return identifier;
		}
		
		// identifier is case insensitive
		if (lowerCaseDatabase)
		{
			return identifier.toLowerCase();
		}
		return identifier.toUpperCase();
	}
	
	/**
	 * Discard all empty columns.
	 * 
	 * @throws ModelException in case of an error
	 */
	private void discardEmptyColumns() throws ModelException
	{
		detachListeners();
		
		columnBook.setFilter(null);
		
		// Rows are walked from the end so restoring an inserted row does not shift the indexes
		// still to be visited.
		for (int i = columnBook.getRowCount() - 1; i >= 0; i--)
		{
			columnBook.setSelectedRow(i);
			
			if (columnBook.isInserting())
			{
				if ("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && columnBook.getValue("LABEL") == null)
				{
					columnBook.restoreSelectedRow();
				}
			}
		}
	}

}
