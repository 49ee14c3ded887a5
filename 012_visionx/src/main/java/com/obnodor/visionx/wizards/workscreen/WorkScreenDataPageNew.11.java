package com.obnodor.visionx.wizards.workscreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;

/**
 * This class provides dialog for managing the data layer of an generated UI.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
	private UILabel label = new UILabel();
	private UIFormLayout formLayout = new UIFormLayout();
	private UIPanel panel = new UIPanel();
	private SimpleGroupPanel groupPanel = new SimpleGroupPanel();
	
	private IDataBook applicationBook;
	
	private IDataBook tableBook;
	
	private IDataBook columnBook3;
	private IDataBook constraintBook;
	
	MemDataBook columnBook;
	
	private UIDesigner designer;

	private String defaultSchema;
	
	private AbstractConnection connection;
	private AbstractConnection connection2;
	
	private boolean showVisibleFlagForEditors = false;
	private boolean databaseChangesAllowed = false;
	private boolean hideAlwaysLegend = false;
	
	public void createOrUpdateDataObjects() throws Throwable
	{
		RemoteDataBook first;
		RemoteDataBook dataBook;
		ArrayList calls;
		int size;
		
		String storageName;
		String tableName;
		String schemaName;
		String columnName;
		
		boolean deleteCascade;
		boolean doInsert;
		boolean doUpdate;
		boolean doDelete;
		boolean readonly;
		
		Map<String, String[]> mapColumn2Editor;

		Map<String, String> oldFieldNames2NewFieldNames;
		
		ReferenceDefinition referenceDefinition;
		
		int rows;
		int i;
		
		mapColumn2Editor = new HashMap< >();
		setWizardData("SCREENDATA_UI_PROPERTIES", mapColumn2Editor);
		
		columnBook.saveEditingControls();
		discardEmptyColumns();
		
		first = null;
		
		schemaName = null;
		
		final int maxColumnLength = SharedUtil.getMaxDBObjectNameLength(null);
		
		final ArrayList<BigDecimal> tmpTableSorts = new ArrayList< >();
		calls = tmpTableSorts;
		columnBook.setFilter(null);
								
		size = columnBook.getRowCount();
		for (i = 0; i < size; i++)
		{
			// Collects each distinct TABLE_SORT once, in first-seen row order; the loop below
			// processes one table per value, and the book built for value 0 becomes the master for
			// the later ones.
			if (!calls.contains(columnBook.getDataRow(i).getValue("TABLE_SORT")))
			{
				calls.add((BigDecimal)columnBook.getDataRow(i).getValue("TABLE_SORT"));
			}
		}
		
		for (final BigDecimal tableSort : tmpTableSorts)
		{
			try
			{
				// Drops any pending server-side changes from the previous table before this table
				// is processed; a failing rollback is ignored.
				connection2.callAction("doRollback");				
			}
			catch (final Throwable th)
			{
			}
			
			columnBook.setFilter(new Equals("TABLE_SORT", tableSort));
			columnBook.setSelectedRow(0);
			
			// Every row sharing one TABLE_SORT carries the same table-level values, so row 0 of
			// the filtered view is read for DATABOOK, flags, reference, storage and schema.
			dataBook = (RemoteDataBook)columnBook.getValue("DATABOOK");
			deleteCascade = "Y".equals(columnBook.getValue("DELETECASCADE"));
			doInsert = "Y".equals(columnBook.getValue("INSERTENABLED"));
			doUpdate = "Y".equals(columnBook.getValue("UPDATEENABLED"));
			doDelete = "Y".equals(columnBook.getValue("DELETEENABLED"));
			readonly = "Y".equals(columnBook.getValue("READONLY"));       
			
			referenceDefinition = (ReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
					
			// A detail table (TABLE_SORT above 0) whose first row is marked for deletion gets no
			// master reference, so the data book is built without a link to the first table.
			if (tableSort.intValue() > 0 && columnBook.isDeleting())
			{
				referenceDefinition = null;
			}       

			storageName = (String)columnBook.getValue("STORAGENAME");
			        
			schemaName = (String)columnBook.getValue("TABLESCHEMA");
			if (schemaName == null)
			{
				schemaName = defaultSchema;
			}
			
			oldFieldNames2NewFieldNames = new HashMap< >();
			
			tableName = (String)columnBook.getValue("TABLENAME");
			
			if (tableName != null)
			{
				// Names containing a space or parentheses are skipped for table, column and
				// constraint handling, so only plain identifiers get database changes; the storage
				// and links are still updated for them.
				if (tableName.indexOf(' ') < 0 && tableName.indexOf('(') < 0 && tableName.indexOf(')') < 0)
				{
					String shortTableName = getTableShortName(tableName);
					
					// Exact match first, then a case-insensitive match; a table is created only
					// when neither finds a row.
					tableBook.setSelectedRow(tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new Equals("NAME", tableName))));
					if (tableBook.getSelectedRow() < 0)
					{
						tableBook.setSelectedRow(tableBook.searchNext(new Equals("SCHEMA", schemaName).and(new LikeIgnoreCase("NAME", tableName))));
					}					
				
					if (tableBook.getSelectedRow() < 0)
					{
						tableName = formatIdentifier(tableName);
						
						tableBook.insert(false);
						tableBook.setValues(new String[] {"SCHEMA", "NAME", "TYPE"}, new Object[]{schemaName, tableName, "TABLE"});
						debug("Create table " + tableBook.createDataRow(null));
						tableBook.saveSelectedRow();
					}
					
					final List<String> visibleColumns = new ArrayList< >();
					rows = columnBook.getRowCount();
					// Starts at 1 because row 0 of each table group holds the table-level
					// settings, not a column.
					for (i = 1; i < rows; i++)
					{
						columnBook.setSelectedRow(i);
						columnName = (String)columnBook.getValue("COLUMNNAME");
						
						if ("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && "Y".equals(columnBook.getValue("VISIBLE")) && !columnBook.isDeleting())
						{                           
							visibleColumns.add(columnName);
						}    
						
						if("COLUMN".equals(columnBook.getValue("DISPLAYTYPE")) && !databaseChangesAllowed)
						{
							if (columnBook.isUpdating())
							{
								// Collects renamed fields as old name to new name so
								// createOrUpdateRemoteDataBook can carry the rename over.
								if (!columnName.equals(columnBook.getOriginalDataRow().getValue("COLUMNNAME")))
								{
									oldFieldNames2NewFieldNames.put((String)columnBook.getOriginalDataRow().getValue("COLUMNNAME"), columnName);
								}
							}
							
							if("Y".equals(columnBook.getValue("WRITABLE")))
							{         
								if (columnBook.isUpdating())
								{
									// The database column is found by its original name, because
									// the new name does not exist in the table yet.
									columnName = columnBook.getOriginalDataRow().getValueAsString("COLUMNNAME");
									
									int index = columnBook3.searchNext(new Equals("NAME", formatIdentifier(columnName)));
									// When the formatted name is not found, falls back to a
									// case-insensitive compare with backticks removed, stopping at
									// the first hit.
									if (index < 0)
									{
										columnName = columnName.toLowerCase();
										
										for (int j = 0, jsize = columnBook3.getRowCount(); j < jsize && index < 0; j++)
										{
											if (columnName.equals(StringUtil.removeQuotes(columnBook3.getDataRow(j).getValueAsString("NAME"), "`").toLowerCase()))
											{
												index = j;
											}
										}
									}
									
									if (index >= 0)
									{
										columnBook3.setSelectedRow(index);
										
										// Each changed aspect (name, nullability, data type) is
										// saved on its own, so a rename is stored even if a later
										// type change fails.
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"COLUMNNAME"}))
										{
											columnBook3.setValue("NAME", formatIdentifier((String)columnBook.getValue("COLUMNNAME")));
										
											debug("Change column name " + columnBook3.createDataRow(null));
											columnBook3.saveSelectedRow();
										}
										
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"NULLABLE"}))
										{
											columnBook3.setValue("NULLABLE", columnBook.getValue("NULLABLE"));
										
											debug("Change nullable " + columnBook3.createDataRow(null));
											columnBook3.saveSelectedRow();
										}
										
										if (!columnBook.equals(columnBook.getOriginalDataRow(), new String[]{"DATATYPE_DATATYPE", "DATATYPE_LENGTH", "DATATYPE_PRECISION_", "DATATYPE_SCALE", "DATATYPE_DEFAULT_VALUE"}))
										{
											columnBook3.setValues(new String[] 
											    {"TYPE", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, new Object[]
											    {columnBook.getValue("DATATYPE_DATATYPE"), 
		                                        columnBook.getValue("DATATYPE_LENGTH"),
		                                        columnBook.getValue("DATATYPE_PRECISION_"),
		                                        columnBook.getValue("DATATYPE_SCALE"),
		                                        columnBook.getValue("DATATYPE_DEFAULT_VALUE")});                                        
												
											debug("Change data type " + columnBook3.createDataRow(null));
											columnBook3.saveSelectedRow();
										}
									}
								} else if (columnBook.isInserting())
								{
									columnBook3.insert(false);
									columnBook3.setValues(new String[]               
									    {"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, new Object[]
									    {columnName,
                                        columnBook.getValue("DATATYPE_DATATYPE"), 
                                        columnBook.getValue("NULLABLE"),
                                        columnBook.getValue("PRIMARYKEY"),
                                        columnBook.getValue("DATATYPE_LENGTH"),
                                        columnBook.getValue("DATATYPE_PRECISION_"),
                                        columnBook.getValue("DATATYPE_SCALE"),
                                        columnBook.getValue("DATATYPE_DEFAULT_VALUE")});                                        
											
									debug("Add column " + columnBook3.createDataRow(null));
									columnBook3.saveSelectedRow();
									
									if ("Y".equals(columnBook.getValue("PRIMARYKEY")))
									{
										String primaryKeyName = formatIdentifier(shortTableName + "_PK");
										// Only one primary key per table: if a PK constraint
										// already exists it is only selected, and this column is
										// not added to it.
										int index = constraintBook.searchNext(new Equals("TYPE", "PK"));
										if (index < 0)
										{
											try
											{
												constraintBook.insert(false);
												constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnName});
												constraintBook.saveSelectedRow();
											} catch (ModelException me)
											{
												try
												{
													@SuppressWarnings("unchecked")
													List<String> pks = (List< String>)connection.call("database", "getPKs", new Object[] {applicationBook.getValue("URL"),
															                                                                               applicationBook.getValue("USERNAME"),
															                                                                               applicationBook.getValue("PASSWORD"),
															                                                                               schemaName});
													int version = 2;
													
													primaryKeyName = formatIdentifier(shortTableName + version + "_PK");
													while(pks.contains(primaryKeyName))
													{
														version++;
														primaryKeyName = formatIdentifier(shortTableName + version + "_PK");
													}
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnName});
													constraintBook.saveSelectedRow();
												} catch (Throwable th2)
												{
													debug(new Object[]{th2});
													throw new ModelException(th2);
												}
											}
										} else
										{
											constraintBook.setSelectedRow(index);
										}
										
										debug("Add primary key " + constraintBook.createDataRow(null));
									}
								} else if (columnBook.isDeleting())
								{
									int index = columnBook3.searchNext(new Equals("NAME", formatIdentifier((String)columnBook.getOriginalDataRow().getValue("COLUMNNAME"))));
									if (index >= 0)
									{
										columnBook3.setSelectedRow(index);
										debug("Delete column " + columnBook3.createDataRow(null));
										
										// Foreign keys whose column list contains this column's
										// name are dropped before the column, because the column
										// cannot be removed while a constraint uses it; the search
										// repeats until none is left.
										index = constraintBook.searchNext(new Equals("TYPE", "FK").and(new Like("COLUMNS", "*" + columnBook3.getValueAsString("NAME") + "*")));
										while (index >= 0)
										{
											constraintBook.setSelectedRow(index);
											debug("Delete foreign key " + constraintBook.createDataRow(null));
											
											constraintBook.delete();
											constraintBook.saveSelectedRow();
											
											index = constraintBook.searchNext(new Equals("TYPE", "FK").and(new Like("COLUMNS", "*" + columnBook3.getValueAsString("NAME") + "*")));
										}
										
										columnBook3.delete();
										columnBook3.saveSelectedRow();
									} else
									{
										debug("Delete failed " + columnBook3);
									}
								}
							}
						}
					}
					
					rows = columnBook.getRowCount();
					for (i = 1; i < rows; i++)
					{
						columnBook.setSelectedRow(i);
						
						if("COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")) && !databaseChangesAllowed)
						{
							if (columnBook.isDeleting())
							{
								String referencedTable = (String)columnBook.getValue("REFERENCED_TABLENAME");
								
								// "SCHEMA.TABLE" is split at the last dot; without a dot the
								// default schema is used.
								int j = referencedTable.lastIndexOf(".");
								
								String rSchema;
								String rTable;
								
								if (j < 0)
								{
									rSchema = defaultSchema;
									rTable = formatIdentifier(referencedTable);
								} else
								{
									rSchema = referencedTable.substring(0, j);
									rTable = formatIdentifier(referencedTable.substring(j + 1));
								}
																
								int rowIndex = -1;
								int lastMaxColumnMatch = 0;
								
								constraintBook.fetchAll();
								// Scans foreign keys from the last row backwards for one that
								// points at the referenced table and whose columns are all part of
								// this combobox's mapping; the loop ends at the first match.
								j = constraintBook.getRowCount() - 1;
								while (j >= 0 && rowIndex < 0)
								{
									IDataRow row = constraintBook.getDataRow(j);
									
									if (row.getValue("TYPE").equals("FK"))
									{
										if (row.getValue("REF_TABLE_SCHEMA").equals(rSchema) && row.getValue("REF_TABLE_NAME").equals(rTable))
										{
											String[] fkColumns = row.getValueAsString("COLUMNS").toUpperCase().split(",");
											String[] fkReferenceColumns = row.getValueAsString("REF_COLUMNS").toUpperCase().split(",");
											
											ColumnMapping columnMapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");
											if (ArrayUtil.containsAll(columnMapping.getColumnNames(), fkColumns) && 
											    ArrayUtil.containsAll(columnMapping.getReferencedColumnNames(), fkReferenceColumns))
											{
												if (fkColumns.length > lastMaxColumnMatch)
												{
													lastMaxColumnMatch = fkColumns.length;
													rowIndex = j;
												}
											}
										}
									}
									
									j--;
								}
								
								if (rowIndex >= 0)
								{
									constraintBook.setSelectedRow(rowIndex);
									
									constraintBook.delete();
									
									debug("delete foreign key " + constraintBook.createDataRow(null));
									constraintBook.saveSelectedRow();
								}
							} else if (columnBook.isInserting() && columnBook.getValue("ORIGINALROW") != null)
							{
								final StorageReferenceDefinition refDef = (StorageReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
								final MetaData refMetaData = (MetaData)columnBook.getValue("REFERENCED_METADATA");
								
								final String[] pkColumns = refMetaData.getPrimaryKeyColumnNames();									
								
								if (ArrayUtil.containsAll(refDef.getReferencedColumnNames(), pkColumns))
								{
									final String[] columns = new String[pkColumns.length];
									
									for (int j = 0; j < columns.length; j++)
									{
										// FK columns are listed in the order of the referenced
										// primary key, so COLUMNS and REF_COLUMNS line up position
										// by position.
										columns[j] = formatIdentifier(refDef.getColumnName(pkColumns[j]));
									}
									
									String referencedTable = (String)columnBook.getValue("REFERENCED_TABLENAME");
									
									// Bracketed names are skipped; no table or foreign key is
									// created for them.
									if (!referencedTable.startsWith("[") && !referencedTable.endsWith("]"))
									{
										int j = referencedTable.lastIndexOf(".");
										
										String rSchema;
										String rTable;
										
										if (j < 0)
										{
											rSchema = defaultSchema;
											rTable = formatIdentifier(referencedTable);
										} else
										{
											rSchema = referencedTable.substring(0, j);
											rTable = formatIdentifier(referencedTable.substring(j + 1));
										}
										
										int index = tableBook.searchNext(new Equals("SCHEMA", rSchema).and(new Equals("NAME", rTable)));
										if (index < 0)
										{
											// The tree selection is remembered here and restored
											// by selectTreePath after the referenced table, its
											// columns and keys are inserted, because those inserts
											// move the selection of tableBook.
											final TreePathFinder tpf = new TreePathFinder(tableBook);
											
											debug("before " + tableBook.createDataRow(null));
											
											tableBook.insert(false);
											tableBook.setValues(new String[] {"SCHEMA", "NAME", "TYPE"}, new Object[]{rSchema, rTable, "TABLE"});
											debug("Create referenced table " + tableBook.createDataRow(null));
											tableBook.saveSelectedRow();	      
	
											final String referencedShortTableName = getTableShortName(rTable);
											
											final ColumnMetaData[] columnMetaData = refMetaData.getColumnMetaData();
											for (j = 0; j < columnMetaData.length; j++)
											{
												final ColumnMetaData columnMetaDataItem = columnMetaData[j];
												
												final IDataRow row = searchDataType(columnMetaDataItem, null);
												
												columnBook3.insert(false);
												
												columnBook3.setValues(new String[]
													{"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"},
													new Object[]
													{columnMetaDataItem.getName(),
													 row.getValue("DATATYPE"),
													 columnMetaDataItem.isNullable() ? "Y" : "N",
													 columnMetaDataItem.isAutoIncrement() ? "Y" : "N",
													 row.getValue("LENGTH"),
													 row.getValue("PRECISION_"),
													 row.getValue("SCALE"),
													 row.getValue("DEFAULT_VALUE")
													});
													 
												debug("Add referenced column " + columnBook3.createDataRow(null));
												columnBook3.saveSelectedRow();
											}			
											
											String columnNames = Arrays.toString(refMetaData.getPrimaryKeyColumnNames());
											// Arrays.toString gives "[A, B]"; stripping the
											// brackets and ", " yields the comma list "A,B" stored
											// in COLUMNS.
											columnNames = columnNames.substring(1, columnNames.length() - 1).replace(", ", ",");
											
											String primaryKeyName = formatIdentifier(referencedShortTableName + "_PK");
											if (constraintBook.searchNext(new Equals("TYPE", "PK")) < 0)
											{
												try
												{
													constraintBook.insert(false);
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnNames});
													constraintBook.saveSelectedRow();
												} catch (ModelException me)
												{
													try
													{
														@SuppressWarnings("unchecked")
													    List<String> pks = (List< String>)connection.call("database", "getPKs", new Object[] {applicationBook.getValue("URL"),
																		                                                                       applicationBook.getValue("USERNAME"),
																		                                                                       applicationBook.getValue("PASSWORD"),
																		                                                                       schemaName});
														int version = 2;
														
														primaryKeyName = formatIdentifier(referencedShortTableName + version + "_PK");
														while(pks.contains(primaryKeyName))
														{
															version++;
															primaryKeyName = formatIdentifier(referencedShortTableName + version + "_PK");
														}
														constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{primaryKeyName, "PK", columnNames});
														constraintBook.saveSelectedRow();
													} catch (Throwable th2)
													{
														debug(new Object[]{th2});
														throw new ModelException(th2);
													}
												}
											} else
											{
												constraintBook.setSelectedRow(index);
											}
											
											debug("Add referenced primary key " + constraintBook.createDataRow(null));
											
											String representationNames = Arrays.toString(refMetaData.getRepresentationColumnNames());
											representationNames = representationNames.substring(1, representationNames.length() - 1).replace(", ", ",");
											
											boolean saved = false;
											Throwable saveThrowable = null;
											
											// Up to 20 names are tried: "<short>_UK",
											// "<short>2_UK", "<short>3_UK"… taken from the PK name
											// without its last three characters; a failed insert
											// is rolled back with restoreSelectedRow before the
											// next try.
											for (j = 0; !saved && j < 20; j++)
											{
												try
												{
													String cName = primaryKeyName.substring(0, primaryKeyName.length() - 3) + (j == 0 ? "" : ("" + (j + 1))) + formatIdentifier("_UK");
													
													constraintBook.insert(false);
													constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS"}, new Object[]{cName, "UK", representationNames});
													constraintBook.saveSelectedRow();
													
													saveThrowable = null;
													saved = true;
												} catch (Throwable th)
												{
													constraintBook.restoreSelectedRow();
													
													saveThrowable = th;
												}
											}
											
											// A missing unique key is only logged and does not
											// stop the wizard.
											if (saveThrowable != null)
											{
												debug(new Object[]{saveThrowable});
												debug("Unique Key could not be created!");
											}
	
											tpf.selectTreePath();
	
											debug("after " + tableBook.createDataRow(null));
										}
										
										String columnNames = Arrays.toString(columns);
										columnNames = columnNames.substring(1, columnNames.length() - 1).replace(", ", ",");
										
										String referencedColumns = Arrays.toString(pkColumns);
										referencedColumns = referencedColumns.substring(1, referencedColumns.length() - 1).replace(", ", ",");
										
										boolean saved = false;
										Throwable saveThrowable = null;
										
										for (j = 0; !saved && j < 20; j++)
										{
											try
											{
												// Example: short name EMP, columns "DEPT_ID" gives
												// "EMP_DEPT_FK", then "EMP2_DEPT_FK" on the second
												// try; names longer than the database limit are cut
												// to leave room for "_FK".
												String cName = shortTableName + (j == 0 ? "" : ("" + (j + 1))) + "_" + columnNames.replace("_ID", "").replace(",", "") + "_FK";
												
												if (cName.length() > maxColumnLength) 
												{
													cName = cName.substring(0, maxColumnLength - 3) + "_FK";
												}
												
												constraintBook.insert(false);
												constraintBook.setValues(new String[] {"CONSTRAINT_NAME", "TYPE", "COLUMNS", "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS"}, new Object[]{cName, "FK", columnNames, rTable, rSchema, referencedColumns});
												debug("create foreign key " + constraintBook.createDataRow(null));
												constraintBook.saveSelectedRow();
												
												saveThrowable = null;
												saved = true;
											} catch (Throwable th)
											{
												constraintBook.restoreSelectedRow();
												
												saveThrowable = th;
											}
										}
										
										// A foreign key that could not be created after 20 tries
										// is only logged.
										if (saveThrowable != null)
										{
											debug(new Object[]{saveThrowable});
										}
									}
								}
							}
						}
					}
					
					final String[] visibleColumnNames = (String[])visibleColumns.toArray(new String[visibleColumns.size()]);
					// Editors and visible columns use the same list of visible COLUMN rows not
					// marked for deletion.
					mapColumn2Editor.put(storageName + ".editors", visibleColumnNames);
					mapColumn2Editor.put(storageName + ".visible", visibleColumnNames);
					
					// Names without backticks are upper-cased before the storage is updated;
					// backticked names keep their case.
					if (!tableName.contains("`"))
					{
						tableName = tableName.toUpperCase();
					}
				}
			
				updateStorageAndLinks(storageName, schemaName, tableName);
			}
			
			// detail books without an explicit master reference the book of the first table
			if (referenceDefinition != null && referenceDefinition.getReferencedDataBook() == null)
			{
				referenceDefinition.setReferencedDataBook(first);
			}
						
			final RemoteDataBook oldRemoteDatabook = createOrUpdateRemoteDataBook(storageName, dataBook, referenceDefinition, deleteCascade, doInsert, doUpdate, doDelete, readonly, oldFieldNames2NewFieldNames);		
			// The book of TABLE_SORT 0 becomes the master assigned to later detail references
			// without their own master.
			if (tableSort.intValue() == 0)
			{
				first = oldRemoteDatabook;
			}
		}
	}
	
	public void processModifyDataObjects() throws Throwable
	{
		EmbeddedApplication currentApplication = getWizardManager().getVisionX().getCurrentApplication();
		if (currentApplication != null) 
		{
			currentApplication.clearGlobalMetaData();
		}
			
		// The metadata cache is cleared before the changes so createOrUpdateDataObjects reads
		// current table definitions, and again afterwards so the reopened screen sees the new
		// ones.
		connection.call("resourceAccess", "clearMetaDataCache", new Object[] {currentApplication.getApplicationName()});
			
		createOrUpdateDataObjects();
		
		connection.call("resourceAccess", "clearMetaDataCacheAndReopenScreen", new Object[] {currentApplication.getApplicationName(), rdbWorkScreens.getValueAsString("CLASSNAME")});
		
		designer.doReloadAllWorkScreens();
	}
	
	public boolean isShowVisibleFlagForEditors()
	{
		return showVisibleFlagForEditors;
	}

	public void setShowVisibleFlagForEditors(boolean showVisibleFlagForEditors)
	{
		this.showVisibleFlagForEditors = showVisibleFlagForEditors;
	}
  
	public boolean isHideAlwaysLegend()
	{
		return hideAlwaysLegend;
	}

	public void setHideAlwaysLegend(boolean hideAlwaysLegend)
	{
		this.hideAlwaysLegend = hideAlwaysLegend;
	}    
	
	/**
	 * @see com.obnodor.visionx.wizards.workscreen.AbstractWorkScreenDataPage#getDataBook()
	 */
	@Override
	public IDataBook getDataBook()
	{
		return columnBook;
	}
}
