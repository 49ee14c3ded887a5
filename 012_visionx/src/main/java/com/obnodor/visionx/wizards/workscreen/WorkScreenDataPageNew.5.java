package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.Not;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * The wizard page for the data of a work screen. It shows the tables, referenced tables and columns of a storage as tree.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage 
{
  private UIBorderLayout borderLayout = new UIBorderLayout();
  private NavigationTable navigationTable = new NavigationTable();

  private UIToggleButton moreButton = new UIToggleButton();
  private UIToggleButton allowChangesToggle = new UIToggleButton();
  private UILabel detailLabel = new UILabel();

  private UIFormLayout formLayout = new UIFormLayout();
  private UIFormLayout bottomLayout = new UIFormLayout();
  private UIPanel detailPanel = new UIPanel();
  private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();
  private SimpleGroupPanel databaseDetailsPanel = new SimpleGroupPanel();
  
  private UILabel filterLabel = new UILabel();
  private UIEditor filterEditor = new UIEditor();
  private UILabel joinLabel = new UILabel();
  private UIEditor joinEditor = new UIEditor();
  
  private IDataBook tableBook;
  private IDataBook storageBook;
  private IDataBook propertyBook;
  
  MemDataBook columnBook;
  private MemDataBook columnBook2;
  
  /** this book is needed for the join of an existing table */
  private MemDataBook existingTableDataBook;
  
  /** <code>true</code> if the  <code>WorkScreenDataPage</code> is inserting<code>AutoWorkScreen</code>*/
  private boolean inserting = false;
  
  private String defaultSchema;

  /** the connection */
  private AbstractConnection connection2;
  
  /** show a column visible in combo- and celleditors */
  private boolean showVisibleFlagForEditors = false;
  
  /** the mode of the datapage */
  private DataPageEditMode mode = null;
  
  /** <code>true</code> if database changes are allowed */
  private boolean changesAllowed = false;
  
  /** <code>true</code> if database changes will be applied */
  private boolean databaseChangesAllowed = false;
  
  /** <code>true</code> if automatically the legend panel will be hidden */
  private boolean hideAlwaysLegend = false;
  
  // ----------------------------------------------------------------------------------------------
  // Initialization
  // ----------------------------------------------------------------------------------------------
  
  /**
   * Add the row-definition for the table node.
   * @param pStorageName the storage name
   * @param pStorages map with all storages
   * @param pIndex the index of the table
   * @param pBook the book
   * @param pSchema the table-schema
   * @param pTable the table
   * @param pExpanded <code>true</code> if the node is expanded
   * @throws Throwable if an error occurred
   */
  private void addTableEntries(String pStorageName, Map<String, Object> pStorages, int pIndex, IDataBook pBook, String pSchema, String pTable, boolean pExpanded) throws Throwable
  {
    // A non-null book means the node describes an existing screen, so schema and table come from
    // the storage's writeback table and override the passed values; without a split result no node
    // is added.
    if (pBook != null)
    {
      String[] nameParts = splitWritebackTable(pStorageName);
      
      if (nameParts == null)
      {
        return;
      }
      
      pSchema = nameParts[0];
      pTable = nameParts[1];
    }
    
    columnBook.insert(false);
    columnBook.setValue("LABEL", 
        pTable == null ? 
            pStorageName : 
            StringUtil.formatInitCap(StringUtil.convertMemberNameToText(pStorageName)));
    columnBook.setValue("DISPLAYTYPE", "TABLE");
    columnBook.setValue("DELETECASCADE", "N");
    // The first table (index 0) is always expanded; other tables start collapsed unless pExpanded
    // is set.
    columnBook.setValue("EXPANDED", pIndex != 0 && !pExpanded ? "N" : "Y");
    columnBook.setValue("DEVELOPER", "N");
    columnBook.setValue("WRITABLE", "N");
    columnBook.setValue("TABLESCHEMA", pSchema);
    columnBook.setValue("TABLENAME", pTable);
    columnBook.setValue("STORAGENAME", pStorageName);
    columnBook.setValue("DATABOOK", pBook);
    
    if (pBook == null)
    {
      columnBook.setValue("INSERTENABLED", "Y");
      columnBook.setValue("UPDATEENABLED", "Y");
      columnBook.setValue("DELETEENABLED", "Y");
      columnBook.setValue("READONLY", "N");
    }
    else
    {
      columnBook.setValue("INSERTENABLED", pBook.isInsertEnabled() ? "Y" : "N");
      columnBook.setValue("UPDATEENABLED", pBook.isUpdateEnabled() ? "Y" : "N");
      columnBook.setValue("DELETEENABLED", pBook.isDeleteEnabled() ? "Y" : "N");
      columnBook.setValue("READONLY", pBook.isReadOnly() ? "Y" : "N");
    }
    columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
    columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(-1));
    
    // The null key of pStorages holds the metadata of the storage itself; referenced storages are
    // stored under their own name.
    MetaData metaData = (MetaData) pStorages.get(null);
    ColumnMetaData[] columnMetaData = metaData.getColumnMetaData();
    
    if (pBook != null)
    {
      columnBook.setValue("DELETECASCADE", pBook.isDeleteCascade() ? "Y" : "N");      
      
      fillReferenceDefinitions(metaData, pBook);
    }
    
    int index = 0;

    IRowDefinition rowDefinitionOfSelection = null;
    if (pBook != null)
    {
      rowDefinitionOfSelection = pBook.getRowDefinition();
    }
    
    // Column and combobox rows of a collapsed table get "H", which the developer-view filter
    // hides.
    String visible = "Y";
    
    if (pIndex != 0 && !pExpanded)
    {
      visible = "H";
    }
    
    boolean lastTableMember = false;
    String tablename; 
    String referencedTable;

    // Row 0 is assumed to be the first table node, so the name is always built from the first
    // table, not from pTable. A null part gives the text "null", never a null string.
    tablename = columnBook.getDataRow(0).getValueAsString("TABLESCHEMA") + "." + columnBook.getDataRow(0).getValueAsString("TABLENAME");
    
    // The default schema prefix is stripped so the name compares equal to a referenced table name
    // stripped the same way.
    if (tablename != null && tablename.startsWith(defaultSchema + "."))
    {
      tablename = tablename.substring(defaultSchema.length() + 1);
    }

    for (int i = 0; i < columnMetaData.length; i++)
    {
      String columnName = columnMetaData[i].getName();
      String label = rowDefinitionOfSelection != null ? 
          rowDefinitionOfSelection.getColumnDefinition(columnName).getLabel() : 
          columnMetaData[i].getLabel();
      String nullable = columnMetaData[i].isNullable() ? "Y" : "N";
          
      String developer = RowDefinition.isColumnIgnored(columnName) 
        ? "Y" 
        : "N";
          
      String visibleColumn;
      
      if (rowDefinitionOfSelection != null)
      {
        visibleColumn = rowDefinitionOfSelection.getColumnView(ITableControl.class).getColumnNameIndex(columnName) >= 0 ? "Y" : "N";
      }
      else
      {
        // Without a book, developer columns and columns with type identifier -2 start hidden.
        visibleColumn = "N".equals(developer) && columnMetaData[i].getTypeIdentifier() != -2 ? "Y" : "N";
      }
      
      String writable = columnMetaData[i].isWritable() ? "Y" : "N";
      String pkey = ArrayUtil.contains(metaData.getPrimaryKeyColumnNames(), columnName) ? "Y" : "N";
      
      StorageReferenceDefinition referencedDefinition = columnMetaData[i].getLinkReference(); 
      
      if (referencedDefinition != null)
      {
        int row;
        // One combobox node is shared by all columns of the same link reference within this table;
        // it is only created when none exists yet.
        row = columnBook.searchNext(new Equals("TABLE_SORT", BigDecimal.valueOf(pIndex)).and(
                new Equals("REFERENCEDEFINITION", referencedDefinition)));
        
        if (row < 0)
        {
          // The wrapper gives the definition its own identity, so rows can later be grouped by
          // reference comparison with ==.
          referencedDefinition = new ExtendedReferenceDefinition(referencedDefinition);

          columnBook.insert(false);
          
          String storageName = referencedDefinition.getReferencedStorage();
          // For a sub storage only the part after ".subStorages." is shown, e.g.
          // "order.subStorages.customer" gives the caption "customer".
          int dotIndex = storageName.indexOf(".subStorages.");
          String caption;
          
          if (dotIndex < 0)
          {
            caption = storageName;
          }
          else
          {
            caption = storageName.substring(dotIndex + ".subStorages.".length());
          }
          
          columnBook.setValue("LABEL", StringUtil.formatInitCap(
              StringUtil.convertMemberNameToText(caption)));
          columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
          columnBook.setValue("EXPANDED", visible);
          columnBook.setValue("DEVELOPER", "N");
          columnBook.setValue("WRITABLE", "N");
          columnBook.setValue("REFERENCEDEFINITION", referencedDefinition);
          columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
          columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(index));
          
          MetaData referencedMetaData = (MetaData) pStorages.get(storageName);
          
          referencedTable = (String) pStorages.get(storageName + ".writebackTable");
          
          if (referencedMetaData == null)
          {
            // The metadata is not in the map, so it is fetched from the server storage named by
            // concatenating the parent storage name and the referenced storage.
            String referencedStorage = pStorageName + storageName;
            try
            {
              Object[] result = connection2.call(
                  new String[]{referencedStorage, referencedStorage}, 
                  new String[]{"getMetaData", "getWritebackTable"});
              
              referencedMetaData = (MetaData) result[0];
              referencedTable = (String) result[1];
            }
            catch (NoSuchMethodException exc)
            {
              // A server without getWritebackTable still answers getMetaData; the referenced table
              // then stays as read from the map.
              debug(exc);
              
              referencedMetaData = (MetaData) connection2.call(referencedStorage, "getMetaData");
            }
            
            storageBook.setSelectedRow(storageBook.searchNext(new Equals("NAME", pStorageName)));
            
            if (storageBook.getSelectedRow() >= 0)
            {
              SimpleJavaSource source = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");
              
              propertyBook.fetchAll();
              IDataRow selectedRow;
              int propRowCount = propertyBook.getRowCount();
              for (int j = 0; j < propRowCount; j++)
              {
                selectedRow = propertyBook.getDataRow(j);
                if ("createAutomaticLinkReference".equals(selectedRow.getValue("PROPERTY_NAME")))
                {
                  // The property value is evaluated as Java source and must yield the same column
                  // names as the reference to count as a match.
                  if (Arrays.equals((String[]) source.execute((String) selectedRow.getValue("PROPERTY_VALUE1")), referencedDefinition.getColumnNames()))
                  {
                    String referencedTableName = (String) selectedRow.getValue("PROPERTY_VALUE2");
                    if (!referencedTableName.startsWith("\""))
                    {
                      int index2 = referencedTableName.indexOf(",");
                      if (index2 >= 0)
                      {
                        //Reference is a term, and therefore not a table reference (yet)
                        referencedTable = "[" + referencedTableName.substring(0, index2) + "]";
                      }
                    }
                  }
                }
              }
            }
          }
          
          if (referencedTable != null && referencedTable.startsWith(defaultSchema + "."))
          {
            referencedTable = referencedTable.substring(defaultSchema.length() + 1);
          }            
          
          // Set when the reference points back to the first table, so its linked columns are not
          // shown as visible.
          lastTableMember = CommonUtil.equals(tablename, referencedTable);
          
          columnBook.setValue("REFERENCED_METADATA", referencedMetaData);
          columnBook.setValue("REFERENCED_TABLENAME", referencedTable);
          
          index++;
        }
        else
        {
          columnBook.setSelectedRow(row);
          referencedDefinition = (StorageReferenceDefinition) columnBook.getValue("REFERENCEDEFINITION");
          
          // Moves the selection to the last row that belongs to this reference group, or stops at
          // the row of the same column, so the new column row is inserted after that group.
          IDataRow nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
          
          while (nextDataRow != null &&
                 referencedDefinition == nextDataRow.getValue("REFERENCEDEFINITION") &&
                 !columnMetaData[i].getName().equals(columnBook.getValue("COLUMNNAME")))
          {
            columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
            nextDataRow = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
          }
        }
      }

      // lastTableMember keeps the value of the last reference seen, so it can also apply to a
      // later column whose reference was found in the existing rows.
      if ("Y".equals(visibleColumn) && referencedDefinition != null && lastTableMember)
      {
        visibleColumn = "N";
      }

      columnBook.insert(false);
      columnBook.setValue("LABEL", label);
      columnBook.setValue("COLUMNNAME", columnName);
      columnBook.setValue("DISPLAYTYPE", "COLUMN");
      columnBook.setValue("NULLABLE", nullable);
      columnBook.setValue("VISIBLE", visibleColumn);
      columnBook.setValue("EXPANDED", visible);
      columnBook.setValue("DEVELOPER", developer);
      columnBook.setValue("WRITABLE", writable);
      columnBook.setValue("PRIMARYKEY", pkey);
      columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(pIndex));
      
      //fill the data type
      IDataRow dataRow;
      if (rowDefinitionOfSelection == null)
      {
        dataRow = searchDataType(columnMetaData[i], null);
      }
      else
      {
        dataRow = searchDataType(columnMetaData[i], 
            rowDefinitionOfSelection.getColumnDefinition(columnName).getDataType().getCellEditor(), false, true);
      }
      // DATATYPE_COLUMNS and REFERENCED_DATATYPE_COLUMNS must list the same number of columns in
      // matching order.
      columnBook.setValues(DATATYPE_COLUMNS, dataRow.getValues(REFERENCED_DATATYPE_COLUMNS));

      columnBook.setValue("REFERENCEDEFINITION", referencedDefinition);
      
      if (referencedDefinition != null)
      {
        columnBook.setValue("REFERENCED_COLUMNNAME", referencedDefinition.getReferencedColumnName(columnName));
      }
      
      columnBook.setValue("COLUMN_SORT", BigDecimal.valueOf(index));
      // Selecting the last row makes the next insert append after it, keeping the nodes in build
      // order.
      columnBook.setSelectedRow(columnBook.getRowCount() - 1);
      
      index++;
    }     
  }

  /**
   * {@inheritDoc}
   */
  public ICellFormat doFormatCellForTable(IDataBook pBook, IDataPage pPage, IDataRow pRow, String pColumnName,
      int pSelectedRow, int pSelectedColumn) throws Throwable
  {
    if (pBook == this.columnBook)
    {
      int index = 0;

      if (pRow.getRowDefinition().getColumnDefinitionIndex("TABLE_SORT") >= 0)
      {
        BigDecimal value = (BigDecimal) pRow.getValue("TABLE_SORT");
        if (value != null)
        {
          // The format arrays are indexed as 0 for the first table, then 1 and 2 alternating for
          // later tables (odd gives 1, even gives 2), plus 3 for inserting, 6 for deleting and 9
          // for updating rows. E.g. TABLE_SORT 4 while updating gives 2 + 9 = 11, so each array
          // needs 12 entries.
          index = value.intValue();
          if (index > 0)
          {
            index = 2 - (index % 2);
          }
          if (pRow instanceof IChangeableDataRow)
          {
            if (((IChangeableDataRow) pRow).isInserting())
            {
              index += 3;
            }
            else if (((IChangeableDataRow) pRow).isDeleting())
            {
              index += 6;
            }
            else if (((IChangeableDataRow) pRow).isUpdating())
            {
              index += 9;
            }
          }
        }
      }
      if ("COMBOBOX".equals(pRow.getValue("DISPLAYTYPE")))
      {
        if ("LABEL".equals(pColumnName))
        {
          return CELL_COMBOBOX[index];
        }
      }
      else if ("TABLE".equals(pRow.getValue("DISPLAYTYPE")))
      {
        if ("LABEL".equals(pColumnName))
        {
          if ("Y".equals(pRow.getValueAsString("EXPANDED")))
          {
            return CELL_TABLE_OPEN[index];
          }
          else
          {
            return CELL_TABLE_CLOSE[index];
          }
        }
      }
      else if ("LABEL".equals(pColumnName))
      {
        Object value = pRow.getValue("REFERENCEDEFINITION");
        if (value != null)
        {
          // pSelectedRow is used as the index of the formatted row; the reference group continues
          // if the next row shares the same reference instance.
          IDataRow nextRow = pBook.getDataRow(pSelectedRow + 1);
          
          if (nextRow != null && value == nextRow.getValue("REFERENCEDEFINITION"))
          {
            return CELL_INDENT_COMBOBOX_MID[index];
          }
          
          return CELL_INDENT_COMBOBOX_END[index];
        }

        return CELL_INDENT[index];
      }
      else if ("DATATYPE_NAME".equals(pColumnName))
      {
        if (pRow.getValue("DATATYPE_IMAGE") != null)
        {
          ICellFormat[] images = this.dataTypeImages.get(pRow.getValue("DATATYPE_IMAGE"));
          if (images != null)
          {
            return images[index];
          }
        }
      }

      return CELL[index];
    }
    else
    {
      if ("NAME".equals(pColumnName))
      {
        ICellFormat[] images = this.dataTypeImages.get(pRow.getValue("IMAGE"));
        if (images != null)
        {
          return images[0];
        }
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void doMouseClicked(UIMouseEvent pEvent) throws Throwable
  {
    if ("TABLE".equals(this.columnBook.getValue("DISPLAYTYPE"))
        && "LABEL".equals(this.columnBook.getSelectedColumn()))
    {
      // Only a click in the leftmost 20 pixels of the label cell, where the expand icon is drawn,
      // toggles the node.
      Rectangle rect = ((JVxTable) ((ITable) navigationTable.getUIResource()).getResource()).getJTable().getCellRect(
          this.columnBook.getSelectedRow(),
          navigationTable.getColumnView().getColumnNameIndex("LABEL"), false);
      rect.width = 20;

      AWTEvent event = EventQueue.getCurrentEvent();
      if (event instanceof MouseEvent)
      {
        MouseEvent mouseEvent = (MouseEvent) event;
        if (rect.contains(mouseEvent.getX(), mouseEvent.getY()))
        {
          toggleExpanded();
        }
      }
    }
  }

  /**
   * Expand or collapse the selected table node.
   * @throws ModelException if a non-tree-table-related model exception occurred
   */
  private void toggleExpanded() throws ModelException
  {
    // Listeners are detached so the stateless EXPANDED updates below trigger no change handling.
    detachListeners();
    TreePathFinder finder = new TreePathFinder(columnBook);

    // Remove the filter temporary
    ICondition filter = columnBook.getFilter();
    if (filter != null)
    {
      // The filter hides collapsed rows, so it is removed to reach every child row of the table
      // while walking forward.
      columnBook.setFilter(null);
    }

    finder.selectTreePath();
    
    String parentVisibility;
    String childVisibility;
    if ("Y".equals(this.columnBook.getValueAsString("EXPANDED")))
    {
      parentVisibility = "N";
      childVisibility = "H";
    }
    else
    {
      parentVisibility = "Y";
      childVisibility = "Y";
    }
    
    // Updates are enabled only for the walk and restored afterwards, so a read-only book can still
    // change its tree state.
    boolean updateEnabled = this.columnBook.isUpdateEnabled();
    columnBook.setUpdateEnabled(true);

    DataBookUtil.setValueStateless(columnBook, "EXPANDED", parentVisibility);
    
    // All rows following the table node with the same TABLE_SORT are its children; the walk ends
    // at the next table or the end of the book.
    Object table_sort = columnBook.getValue("TABLE_SORT");
    columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
    
    while (table_sort.equals(columnBook.getValue("TABLE_SORT")))
    {
      DataBookUtil.setValueStateless(columnBook, "EXPANDED", childVisibility);
      columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
    }

    columnBook.setUpdateEnabled(updateEnabled);
    
    attachListeners();
    
    // Restore the filter and the selection
    columnBook.setFilter(filter);
    finder.selectTreePath();
  }
  
  // ----------------------------------------------------------------------------------------------
  // Listening on changes and other events
  // ----------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void doDeveloperView() throws Throwable
  {
    // The tree path is captured before the filter changes so the same node can be selected again
    // afterwards.
    TreePathFinder finder = new TreePathFinder(columnBook);

    if (moreButton.isSelected())
    {
      moreButton.setText("Less...");
      formLayout.setMargins(10, 5, 10, 10);
      bottomLayout.setMargins(0, 5, 5, 5);

      getWizardFrame().setLegendVisible(false);

      if (showVisibleFlagForEditors && (mode == DataPageEditMode.EXISTS || mode == DataPageEditMode.NEW))
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "COLUMNNAME", "DATATYPE_NAME", "NULLABLE", "VISIBLE"}));
      }
      else
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "COLUMNNAME", "DATATYPE_NAME", "NULLABLE"}));
      }
      this.columnBook2.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
        {"COLUMNNAME", "JOIN", "JOINED_COLUMNNAME" }));
      
      this.existingTableDataBook.getRowDefinition()
          .setColumnView(ITableControl.class, 
              new ColumnView(new String[]{"LABEL", "TABLENAME", "JOIN"}));
     
      // The developer view shows developer columns too; only rows of collapsed tables stay hidden.
      this.columnBook.setFilter(new Not(new Equals("EXPANDED", "H")));
      this.columnBook2.setFilter(null);
    }
    else
    {
      formLayout.setMargins(10, 10, 10, 10);
      bottomLayout.setMargins(0, 10, 10, 10);

      moreButton.setText("More...");
      
      getWizardFrame().setLegendVisible(!this.hideAlwaysLegend);

      if (showVisibleFlagForEditors && (mode == DataPageEditMode.EXISTS || mode == DataPageEditMode.NEW))
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "DATATYPE_NAME", "NULLABLE", "VISIBLE"}));
      }
      else
      {
        this.columnBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
          {"LABEL", "DATATYPE_NAME", "NULLABLE"}));
      }
      this.columnBook2.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]
        {"LABEL", "JOIN" }));
      this.existingTableDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[]{"LABEL", "JOIN"}));
      
      this.columnBook.setFilter(new Not(new Equals("EXPANDED", "H")).and(new Equals("DEVELOPER", "N")));
      this.columnBook2.setFilter(new Equals("DEVELOPER", "N"));
    }

    finder.selectTreePath();
    if (this.columnBook.getSelectedRow() < 0)
    { // TreePathFinder may have messed with it 
      this.columnBook.setSelectedRow(0);
    }

    detailPanel.setVisible(moreButton.isSelected());
    groupPanel2.setVisible(moreButton.isSelected());
    databaseDetailsPanel.setVisible(moreButton.isSelected());
    joinLabel.setVisible(false);
    joinEditor.setVisible(false);
    filterLabel.setVisible(false);
    filterEditor.setVisible(false);
    
    // Called after every view change, so the toggle state and data type filter match the new view.
    doAllowDatabaseChanges();
    
    notifyRepaint();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void doAllowDatabaseChanges() throws Throwable
  {
    int selectedRow;
    boolean tableExists = false;
    // The first row is the table node of the main table; with an empty book the table is treated
    // as not existing.
    IDataRow selectedDataRow = this.columnBook.getDataRow(0);
    
    if (selectedDataRow != null)
    {
      String database_schema = selectedDataRow.getValueAsString("TABLESCHEMA");     
      if (database_schema == null)
      {
        database_schema = this.defaultSchema;
      }
      Object database_table = selectedDataRow.getValue("TABLENAME");      
      selectedRow = this.tableBook.searchNext(
          new Equals("SCHEMA", database_schema)
            .and(new LikeIgnoreCase("NAME", database_table)));
      
      // Only a matching entry of type TABLE counts; a view or another object with that name hides
      // the toggle.
      tableExists = selectedRow >= 0 && "TABLE".equals(this.tableBook.getDataRow(selectedRow).getValue("TYPE"));
    }

    allowChangesToggle.setVisible(mode != DataPageEditMode.NEW && this.changesAllowed
        && tableExists);

    getOptionPanel().setVisible(allowChangesToggle.isVisible());
    
    if (allowChangesToggle.isVisible())
    {
      // A selected toggle means unlocked, so changes are not applied while it is selected and
      // applied while it is not.
      databaseChangesAllowed = !allowChangesToggle.isSelected();

      // moreButton is only enabled while the toggle is not selected
      moreButton.setEnabled(databaseChangesAllowed);
      
      if (databaseChangesAllowed)
      {
        allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/lock.png"));
        allowChangesToggle.setFont(UIFont.getDefaultFont());
        if (this.columnBook.hasChanges())
        {
          // Changes have been made but will not be applied
          getWizardManager().getVisionX().showInformation(this, "Database changes will not be applied, if this button is not active!");
        }
      }
      else
      {
        allowChangesToggle.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/unlock.png"));
        allowChangesToggle.setFont(DEFAULT_FONT_BOLD);
        // the extended layout has to be shown while the toggle is selected
        if (!moreButton.isSelected())
        {
          // The unlocked state needs the extended layout; doDeveloperView calls this method again,
          // so the rest runs there.
          moreButton.setSelected(true);
          doDeveloperView();
          return;
        }        
      }
    }
    else
    {
      // the more button is always enabled without the toggle
      moreButton.setEnabled(true);
      // Without the toggle, changes are applied in every mode except NEW.
      databaseChangesAllowed = mode != DataPageEditMode.NEW;
    }
    
    moreButton.setForeground(moreButton.isEnabled() ? UIColor.black : UIColor.gray);
    
    this.detailLabel.setVisible(moreButton.isSelected());

    UILinkedCellEditor linkedCellEditor = (UILinkedCellEditor)this.columnBook.getRowDefinition().getColumnDefinition("DATATYPE_NAME").getDataType().getCellEditor();
    
    // filter the datatype-name if we have changes allowed    
    if (databaseChangesAllowed)
    {
      // While changes are applied, the data type choices are limited to those matching the row's
      // DATATYPE_DATATYPE.
      linkedCellEditor.setAdditionalCondition(
            new Equals(this.columnBook, "DATATYPE_DATATYPE", "DATATYPE"));
    }
    else
    {
      linkedCellEditor.setAdditionalCondition(null); 
    }
    
    this.doSetVisible();
    
    notifyRepaint();
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  public void doSetVisible() throws Throwable
  {
    // While inserting, visibility is not updated.
    if (!inserting)
    {
      doSetVisible(null);
    }
  }

}
