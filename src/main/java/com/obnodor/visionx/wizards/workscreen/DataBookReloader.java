/*
 * Rebuilds an open data book's row definition while keeping what the user configured on it. The
 * book is closed, given a new row definition seeded only with the old non-writable columns, and
 * reopened. The master reference is then corrected through checkAndCorrectMasterReference. Labels,
 * flags, widths and cell editor options are copied from old columns of the same name. Finally the
 * sort is restored, the saved column views are remapped, and the data source's books are
 * re-registered. A closed book only gets the master reference; any ModelException ends up in
 * errors[0].
 */
package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * Reloads the data book to give it the correct row definition.
 */
class DataBookReloader implements Runnable
{
  final IDataBook book;

  final ReferenceDefinition referenceDefinition;

  /**
   * Maps old column names to new ones when column views are restored; it may be null, and its
   * values are cast to String.
   */
  final Map columnNameMap;

  /**
   * Element 0 receives the ModelException that aborted the reload.
   */
  final ModelException[] errors;
  
  DataBookReloader(IDataBook book, ReferenceDefinition referenceDefinition, Map columnNameMap, ModelException[] errors)
  {
    this.book = book;
    this.referenceDefinition = referenceDefinition;
    this.columnNameMap = columnNameMap;
    this.errors = errors;
  }

  
  public void run()
  {
    try
    {

      if (book.isOpen())
      {
        IDataSource ds = book.getDataSource();
        IDataBook[] dataBooks = ds.getDataBooks();

        RowDefinition rowDefinitionOld = (RowDefinition)book.getRowDefinition();
        Map columnViews = new HashMap();

        // The default view is saved under the null key only when it was customised, that is, when
        // its names differ from the default column view.
        if (!Arrays.equals(rowDefinitionOld.getDefaultColumnView().getColumnNames(),
            rowDefinitionOld.getColumnView(null).getColumnNames()))
        {
          columnViews.put(null, rowDefinitionOld.getColumnView(null));
        }
        // Every class-specific column view is saved, whatever its content.
        Class[] classes = rowDefinitionOld.getColumnViewClasses();
        for (int i = 0; i < classes.length; i++)
        {
          columnViews.put(classes[i], rowDefinitionOld.getColumnView(classes[i]));
        }

        ArrayList<ColumnDefinition> newColumnDefs = new ArrayList<ColumnDefinition>();

        int columnCount = rowDefinitionOld.getColumnCount();

        for (int i = 0; i < columnCount; i++)
        {
          ColumnDefinition colDef = rowDefinitionOld.getColumnDefinition(i);
          // Non-writable definitions are detached from the old row definition before they join the
          // new one; writable ones are dropped.
          if (!colDef.isWritable())
          {
            colDef.setRowDefinition(null);
            newColumnDefs.add(colDef);
          }
        }

        // The sort is remembered, cleared before closing and restored after reopening.
        SortDefinition sd = book.getSort();
        RowDefinition rowDefinition = new RowDefinition();
        Iterator<ColumnDefinition> it = newColumnDefs.iterator();
        while (it.hasNext())
        {
          rowDefinition.addColumnDefinition(it.next());
        }
        // Order matters: sort and master reference are cleared around close, so the book opens
        // with the new row definition and no reference.
        book.setSort(null);
        book.close();
        book.setMasterReference(null);
        book.setRowDefinition(rowDefinition);

        book.open();

        // The master reference is applied again only once the book is open.
        AbstractWorkScreenDataPage.checkAndCorrectMasterReference(book, referenceDefinition);

        int dataColumnCount = rowDefinition.getColumnCount();

        for (int i = 0; i < dataColumnCount; i++)
        {
          ColumnDefinition colDef = rowDefinition.getColumnDefinition(i);

          // Settings are copied only for columns whose name existed before; other columns keep
          // their defaults.
          int origColIndex = rowDefinitionOld.getColumnDefinitionIndex(colDef.getName());
          if (origColIndex >= 0)
          {
            ColumnDefinition origColDef = rowDefinitionOld.getColumnDefinition(origColIndex);

            colDef.setLabel(origColDef.getLabel());
            colDef.setFilterable(origColDef.isFilterable());
            colDef.setMovable(origColDef.isMovable());
            colDef.setReadOnly(origColDef.isReadOnly());
            colDef.setResizable(origColDef.isResizable());
            colDef.setSortable(origColDef.isSortable());
            colDef.setWidth(origColDef.getWidth());

            // Unless both columns use linked cell editors, the original editor is carried over
            // only when it differs from its data type's default.
            if (!(colDef.getDataType().getCellEditor() instanceof ILinkedCellEditor) ||
                !(origColDef.getDataType().getCellEditor() instanceof ILinkedCellEditor))
            {
              if (origColDef.getDataType().getCellEditor() != origColDef.getDataType().getDefaultCellEditor())
              {
                colDef.getDataType().setCellEditor(origColDef.getDataType().getCellEditor());
              }
            }
            else
            {
              // With both editors linked, the new editor keeps its own instance but takes over the
              // original's search, popup, display and column view options.
              ILinkedCellEditor origCellEditor = (ILinkedCellEditor)origColDef.getDataType().getCellEditor();
              ILinkedCellEditor newCellEditor = (ILinkedCellEditor)colDef.getDataType().getCellEditor();

              newCellEditor.setAdditionalCondition(origCellEditor.getAdditionalCondition());
              newCellEditor.setAutoOpenPopup(origCellEditor.isAutoOpenPopup());
              newCellEditor.setDisplayConcatMask(origCellEditor.getDisplayConcatMask());
              newCellEditor.setHorizontalAlignment(origCellEditor.getHorizontalAlignment());
              newCellEditor.setPopupSize(origCellEditor.getPopupSize());
              newCellEditor.setPreferredEditorMode(origCellEditor.getPreferredEditorMode());
              newCellEditor.setSearchInAllTableColumns(origCellEditor.isSearchInAllTableColumns());
              newCellEditor.setSearchTextAnywhere(origCellEditor.isSearchTextAnywhere());
              newCellEditor.setSortByColumnName(origCellEditor.isSortByColumnName());
              newCellEditor.setTableHeaderVisible(origCellEditor.isTableHeaderVisible());
              newCellEditor.setTableReadonly(origCellEditor.isTableReadonly());
              newCellEditor.setValidationEnabled(origCellEditor.isValidationEnabled());
              newCellEditor.setVerticalAlignment(origCellEditor.getVerticalAlignment());

              if (newCellEditor instanceof UILinkedCellEditor && origCellEditor instanceof UILinkedCellEditor)
                ((UILinkedCellEditor)newCellEditor).setDefaultColumnView(((UILinkedCellEditor)origCellEditor).getDefaultColumnView());
              
              newCellEditor.setColumnView(origCellEditor.getColumnView());
              newCellEditor.setDisplayReferencedColumnName(origCellEditor.getDisplayReferencedColumnName());
              newCellEditor.setDoNotClearColumnNames(origCellEditor.getDoNotClearColumnNames());
              newCellEditor.setSearchColumnMapping(origCellEditor.getSearchColumnMapping());
            }
          }
        }

        // Row 0 is read once unsorted and again after the sort is restored, so a sort that fails
        // on fetch is caught and dropped.
        book.getDataRow(0);

        if (sd != null)
        {
          try
          {
            book.setSort(sd);
            book.getDataRow(0);
          }
          catch (Throwable t)
          {
            book.setSort(null);
          }
        }

        Iterator it2 = columnViews.entrySet().iterator();

        while (it2.hasNext())
        {
          try
          {
            Map.Entry entry = (Map.Entry)it2.next();
            ColumnView cv = (ColumnView)entry.getValue();
            String[] columnNames = cv.getColumnNames();
            // The array is walked backwards so that removing an entry does not shift the ones
            // still to be visited. For example, [ID, OLD, GONE] with OLD mapped to NEW and GONE
            // absent from the new definition becomes [ID, NEW].
            for (int i = columnNames.length - 1; i >= 0; i--)
            {
              if (columnNameMap != null && (columnNameMap.get(columnNames[i]) != null))
              {
                columnNames[i] = (String)columnNameMap.get(columnNames[i]);
              }

              if (rowDefinition.getColumnDefinitionIndex(columnNames[i]) < 0)
              {
                columnNames = ArrayUtil.remove(columnNames, i);
              }
            }

            cv.setColumnNames(columnNames);
            // Each view goes back under its original key, where null means the default view; a
            // failing view is skipped and the others still get restored.
            rowDefinition.setColumnView((Class)entry.getKey(), cv);
          }
          catch (Throwable t)
          {
            // ignore
          }
        }

        // Every data book of the data source is removed and then added back in the same order.
        for (int i = 0; i < dataBooks.length; i++)
        {
          ds.removeDataBook(dataBooks[i]);
        }
        for (int i = 0; i < dataBooks.length; i++)
        {
          ds.addDataBook(dataBooks[i]);
        }
      }
      else
      {
        // A closed book is not reloaded; it only receives the reference definition.
        book.setMasterReference(referenceDefinition);
      }
    }
    catch (ModelException ex)
    {
      errors[0] = ex;
    }
  }
}
