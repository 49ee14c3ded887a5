package com.obnodor.apps.util;

import com.obnodor.rad.genui.celleditor.UIDynamicCellEditor;
import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePath;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Like;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.BeanType;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * Utility methods for data books and data rows.
 * 
 */
public class DataBookUtil
{
	/** Reference to the {@link DataBookUtil} object */
	private static DataBookUtil instance = null;

	/** Storage for storing data book selections. Will be cleared during the next event dispatch. */ 
	private static IdentityHashMap<IDataBook, TreePathFinder> storedSelections = null;

	/** Storage for storing data book filters. Will be cleared during the next event dispatch. */
	private static IdentityHashMap<IDataBook, ICondition> storedFilter = null;
	
	/** Storage for temporary storing data book selections */
	private static IdentityHashMap<IDataBook, List<Object>> storedSelectionsQueue = null;	

	/**
	 * Creates a new Object of type {@link DataBookUtil}.
	 */
	protected DataBookUtil()
	{
	}

	/**
	 * Select a row in a data book having the given value.
	 * 
	 * @param pVariable variable.
	 * @param pValue value.
	 * @throws ModelException If the row couldn't be selected. 
	 */
	public static void selectRowHavingValue(Var pVariable, Object pValue) throws ModelException
	{
		if (pVariable.getDataRow() instanceof IDataBook)
		{
			((IDataBook)pVariable.getDataRow()).setSelectedRow(((IDataBook)pVariable.getDataRow()).searchNext(new Equals(pVariable.getColumnName(), pValue)));
		}
	}	

	/**
	 * Selects the last inserted row. It is expected that the databook has just been fetched a
	 * all data was fetched.
	 * <p>
	 * Note: When it comes to multi user editing the last inserted row may not be the row that is
	 * searched by this function.
	 * 
	 * @param pDataBook the data book receiving the last inserted row.
	 * @throws ModelException if the search fails.
	 */
	public static void selectLastInsertedRow(final IDataBook pDataBook) throws ModelException
	{
		// The sort and selection mode are put back only when no exception occurs. The finally
		// block restores just the event dispatch flag.
		SortDefinition sdOld = pDataBook.getSort();
		IDataBook.SelectionMode smOld = pDataBook.getSelectionMode();
		
		boolean bDispatchEventsEnabled = pDataBook.isDispatchEventsEnabled();

		try
		{
			pDataBook.setDispatchEventsEnabled(false);
			
			pDataBook.setSelectionMode(IDataBook.SelectionMode.CURRENT_ROW);
			// The sort is not ascending on the primary key columns, so row 0 holds the highest key
			// value, which is taken as the last inserted row.
			pDataBook.setSort(new SortDefinition(false, pDataBook.getRowDefinition().getPrimaryKeyColumnNames()));
	
			pDataBook.setSelectedRow(0);
	
			pDataBook.setSort(sdOld);
			pDataBook.setSelectionMode(smOld);
		}
		finally
		{
			pDataBook.setDispatchEventsEnabled(bDispatchEventsEnabled);
		}
	}

	/**
	 * Removes a column from the column view so the column won't be shown in a table view.
	 * 
	 * @param pVariable The binding variable.
	 * @throws ModelException If the column couldn't be removed.
	 */
	public static void hideColumn(Var pVariable) throws ModelException
	{
		pVariable.getDataRow().getRowDefinition().getColumnView(ITableControl.class).removeColumnNames(new String[]{pVariable.getColumnName()});
	}

	/**
	 * Adds a column to the column view so the column will be visible in a table view. 
	 * 
	 * @param pVariable The binding variable.
	 * @throws ModelException If the column couldn't be added.
	 */
	public static void showColumn(Var pVariable) throws ModelException
	{
		// The existence check keeps the column from being listed twice. hideColumn needs no check
		// because removal of an absent name is not guarded either.
		if (pVariable.getDataRow().getRowDefinition().getColumnView(ITableControl.class).getColumnNameIndex(pVariable.getColumnName()) < 0)
		{
			pVariable.getDataRow().getRowDefinition().getColumnView(ITableControl.class).addColumnNames(new String[]{pVariable.getColumnName()});
		}
	}

	/**
	 * Sets a column to read-only.
	 * 
	 * @param pVariable the binding variable.
	 * @throws ModelException if the column couldn't be set to read-only.
	 */
	public static void setColumnReadOnly(Var pVariable) throws ModelException
	{
		pVariable.getDataRow().getRowDefinition().getColumnDefinition(pVariable.getColumnName()).setReadOnly(true);
	}

	/**
	 * Sets a column to editable.
	 * 
	 * @param pVariable the binding variable.
	 * @throws ModelException if the column couldn't be set to editable.
	 */
	public static void setColumnEditable(Var pVariable) throws ModelException
	{
		pVariable.getDataRow().getRowDefinition().getColumnDefinition(pVariable.getColumnName()).setReadOnly(false);
	}

	/**
	 * Stores the current selection of the given data book.
	 * 
	 * @param pDataBook The data book.
	 * @throws ModelException If the selection couldn't be stored.
	 */
	public static void storeSelection(IDataBook pDataBook) throws ModelException
	{
		// The map is created lazily, and one clearing callback is scheduled per creation, so
		// stored selections live only until the next event dispatch.
		if (storedSelections == null)
		{
			storedSelections = new IdentityHashMap<IDataBook, TreePathFinder>();
			
			// Reset storedSelections during next event dispatch
			UIComponent.invokeLater(getInstance(), "doClearStoredSelections");
		}

		// IdentityHashMap keys by instance, so two books that compare equal still keep separate
		// entries. Storing again for the same book replaces the earlier entry.
		storedSelections.put(pDataBook, new TreePathFinder(pDataBook));
	}

	/**
	 * Restores the current selection of the given data book.
	 * 
	 * @param pDataBook The data book.
	 * @throws ModelException If the selection couldn't be restored.
	 */
	public static void restoreSelection(IDataBook pDataBook) throws ModelException
	{
		// Once cleared, or if nothing was stored for this book, the restore does nothing.
		if (storedSelections != null)
		{
			TreePathFinder treePath = storedSelections.get(pDataBook);
			if (treePath != null)
			{
				treePath.selectTreePath();
			}
		}
	}
	
	/**
	 * Pushes the current selection of the given data book onto its selection queue.
	 * 
	 * @param pDataBook The data book.
	 * @throws ModelException If the selection couldn't be stored.
	 */
	private static void storeSelectionInQueue(IDataBook pDataBook) throws ModelException
	{
		List<Object> liQueue = null;
		
		if (storedSelectionsQueue == null)
		{
			storedSelectionsQueue = new IdentityHashMap<IDataBook, List<Object>>();

			// Reset storedSelectionsQueue during next event dispatch
			UIComponent.invokeLater(new Runnable()
			{
				public void run()
				{
					storedSelectionsQueue = null;
				}
			});
		}
		else
		{
			liQueue = (ArrayUtil)storedSelectionsQueue.get(pDataBook);
		}
		
		// Each book has its own stack, so nested loops over the same book restore in reverse
		// order.
		if (liQueue == null)
		{
			liQueue = new ArrayUtil();
			storedSelectionsQueue.put(pDataBook, liQueue);
		}
		
		String[] sPKs = pDataBook.getRowDefinition().getPrimaryKeyColumnNames();
		// Without primary key columns there is no key path to find the row again, so only the row
		// index is stored.
		if (sPKs == null || sPKs.length <= 0)
		{
			liQueue.add(Integer.valueOf(pDataBook.getSelectedRow()));
		}
		else
		{
			liQueue.add(new TreePathFinder(pDataBook));
		}
	}
	
	/**
	 * Pops the last stored selection of the given data book from its selection queue and selects it.
	 * 
	 * @param pDataBook The data book.
	 * @throws ModelException If the selection couldn't be restored.
	 */
	private static void restoreSelectionFromQueue(IDataBook pDataBook) throws ModelException
	{
		if (storedSelectionsQueue != null)
		{
			List<Object> liQueue = storedSelectionsQueue.get(pDataBook);
			
			if (liQueue != null && !liQueue.isEmpty())
			{
				// The last pushed entry is removed first. An empty or missing queue leaves the
				// selection as it is.
				Object oLast = liQueue.remove(liQueue.size() - 1);

				if (oLast instanceof TreePathFinder)
				{
					((TreePathFinder)oLast).selectTreePath();
				}
				else if (oLast instanceof Integer)
				{
					pDataBook.setSelectedRow(((Integer)oLast).intValue());
				}
			}
		}
	}
	

	/**
	 * Stores the current filter of the given data book.
	 * 
	 * @param pDataBook The data book.
	 */
	public static void storeFilter(IDataBook pDataBook)
	{
		if (storedFilter == null)
		{
			storedFilter = new IdentityHashMap<IDataBook, ICondition>();

			// Reset storedFilter during next event dispatch
			UIComponent.invokeLater(getInstance(), "doClearStoredFilter");
		}

		// A null filter is stored as well, but restoreFilter skips null, so a book stored without
		// a filter keeps whatever filter was set in the meantime.
		storedFilter.put(pDataBook, pDataBook.getFilter());
	}

	/**
	 * Restores the current filter of the given data book.
	 * 
	 * @param pDataBook The data book.
	 * @throws ModelException If the filter couldn't be restored.
	 */
	public static void restoreFilter(IDataBook pDataBook) throws ModelException
	{
		if (storedFilter != null)
		{
			ICondition filter = storedFilter.get(pDataBook);

			if (filter != null)
			{
				pDataBook.setFilter(filter);
			}
		}
	}

	/**
	 * Gets the reference to this instance. 
	 * 
	 * @return a reference to this <code>DataBookUtil</code> instance. 
	 */
	protected static DataBookUtil getInstance()
	{
		// A single lazily created instance serves as the target of the name-based invokeLater
		// callbacks.
		if (instance == null)
		{
			instance = new DataBookUtil();
		}

		return instance;
	}

	/**
	 * Clears the storedSelections-member. This method should
	 * only be used as a script callback.
	 */
	public void doClearStoredSelections()
	{
		storedSelections = null;
	}

	/**
	 * Clears the storedFilter-member. This method should
	 * only be used as a script callback.
	 */
	public void doClearStoredFilter()
	{
		storedFilter = null;
	}

	/**
	 * Sets the value of the binding variable.
	 * 
	 * @param pVariable The binding variable.
	 * @param pValue The value.
	 * @throws ModelException If the value couldn't be set.
	 */
	public static void set(Var pVariable, Object pValue) throws ModelException
	{
		if (pVariable != null)
		{
			setValue(pVariable.getDataRow(), pVariable.getColumnName(), pValue);
		}
	}

	/**
	 * Sets the file name and content to the columns of <code>pFileName</code> and <code>pContent</code>.
	 * 
	 * @param pFileName the variable representing the column where the file name is stored.
	 * @param pContent the variable representing the column where <code>pFileHandle</code> is stored.
	 * @param pFileHandle the file.
	 * @throws Throwable if the values couldn't be set.
	 */
	public static void set(Var pFileName, Var pContent, IFileHandle pFileHandle) throws Throwable
	{
		// we can't be sure if the binding level is set to DATABOOK when these lines are called.
		// therefore we need to save if there was an modification. 
		boolean restoreFileName = false;
		// Both rows are saved before the change so they can be saved again afterwards or restored
		// on failure. If that first save throws, the flag stays false and the row is neither saved
		// nor restored here.
		boolean restoreContent = false;

		if (pFileName != null && pFileName.getDataRow() instanceof IDataBook)
		{
			try
			{
				((IDataBook)pFileName.getDataRow()).saveSelectedRow();

				restoreFileName = true;
			}
			catch (Exception e)
			{
				// ignore. we ignore this exception, if there where something to save,
				// then the next exception would be thrown too.
			}
		}
		
		if (pContent != null && pContent.getDataRow() instanceof IDataBook)
		{
			try
			{
				((IDataBook)pContent.getDataRow()).saveSelectedRow();

				restoreContent = true;
			}
			catch (Exception e)
			{
				// ignore. we ignore this exception, if there where something to save,
				// then the next exception would be thrown too.
			}
		}

		try
		{
			if (pFileName != null)
			{
				// A null file handle clears both the file name and the content.
				pFileName.getDataRow().setValue(pFileName.getColumnName(), pFileHandle == null ? null : pFileHandle.getFileName());
			}
			
			if (pContent != null)
			{
				pContent.getDataRow().setValue(pContent.getColumnName(), pFileHandle);
			}
			
			if (restoreFileName && pFileName != null && pFileName.getDataRow() instanceof IDataBook)
			{
				((IDataBook)pFileName.getDataRow()).saveSelectedRow();
			}
			
			if (restoreContent && pContent != null && pContent.getDataRow() instanceof IDataBook)
			{
				((IDataBook)pContent.getDataRow()).saveSelectedRow();
			}
		}
		catch (Exception ex)
		{
			if (pFileName != null && pFileName.getDataRow() instanceof IDataBook && restoreFileName)
			{
				((IDataBook)pFileName.getDataRow()).restoreSelectedRow();
			}
			
			if (pContent != null && pContent.getDataRow() instanceof IDataBook && restoreContent)
			{
				((IDataBook)pContent.getDataRow()).restoreSelectedRow();
			}
			
			throw ex;
		}
	}

	/**
	 * Gets the value of the given column of the data row.
	 * 
	 * @param pVariable The binding variable.
	 * @return The value.
	 */
	public static Object val(Var pVariable) throws ModelException
	{
		return getValue(pVariable.getDataRow(), pVariable.getColumnName());
	}

	/**
	 * Gets the value of the given column of the data row. The returned value is of the 
	 * data type of the column definition. The value will not be converted into an
	 * alternative data type if a {@link ILinkedCellEditor} is defined.
	 * 
	 * @param pDataRow The data row.
	 * @param pColumnName The column name.
	 * @return The value.
	 */
	public static Object getValue(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		ICellEditor cellEditor = null;

		cellEditor = pDataRow.getRowDefinition().getColumnDefinition(pColumnName).getDataType().getCellEditor();

		// Values bound through a UIDynamicCellEditor are read through that editor instead of
		// straight from the row.
		if (cellEditor instanceof UIDynamicCellEditor)
		{
			// Gets the value as object.
			return UIDynamicCellEditor.getValue(pDataRow, pColumnName);
		}
		else
		{
			return pDataRow.getValue(pColumnName);
		}
	}

	/**
	 * Gets the string representation of the given value. Uses the
	 * <code>getValueAsString(String)</code> method of {@link IDataRow}, except
	 * for {@link Number} and {@link Date} values with a {@link ICellEditor}
	 * which is an instance of {@link INumberCellEditor} or
	 * {@link IDateCellEditor}. In this case the string representation is
	 * created with the specified formatting pattern.
	 * 
	 * @param pDataRow The data row.
	 * @param pColumnName The column name.
	 * @return The formatted value.
	 * @throws ModelException If getting the formatted value fails.
	 */
	public static String getValueAsString(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		Object value = pDataRow.getValue(pColumnName);
		// String values are returned unchanged, without formatting.
		if (value instanceof String)
		{
			return (String)value;
		}
		
		ICellEditor cellEditor = UICellEditor.getCellEditor(pDataRow, pColumnName);
		if (value instanceof Number && cellEditor instanceof INumberCellEditor)
		{
			NumberUtil numberUtil;
			if (pDataRow instanceof DataRow)
			{
				// The formatter is cached on the DataRow under a per-column key and reused across
				// calls. Its pattern is set again on every call, so a changed editor format takes
				// effect. Rows that are not DataRow instances get a new formatter on each call.
				String sId = "#DataBookUtil.numberUtil." + pColumnName;
				numberUtil = (NumberUtil)((DataRow)pDataRow).getObject(sId);
				if (numberUtil == null)
				{
					numberUtil = new NumberUtil();
					((DataRow)pDataRow).putObject(sId, numberUtil);
				}
			}
			else
			{
				numberUtil = new NumberUtil();
			}

			numberUtil.setNumberPattern(((INumberCellEditor)cellEditor).getNumberFormat());
			
			return numberUtil.format((Number)value);
		}
		else if (value instanceof Date && cellEditor instanceof IDateCellEditor)
		{
			DateUtil dateUtil;
			if (pDataRow instanceof DataRow)
			{
				String sId = "#DataBookUtil.dateUtil." + pColumnName;
				dateUtil = (DateUtil)((DataRow)pDataRow).getObject(sId);
				if (dateUtil == null)
				{
					dateUtil = new DateUtil();
					((DataRow)pDataRow).putObject(sId, dateUtil);
				}
			}
			else
			{
				dateUtil = new DateUtil();
			}

			dateUtil.setDatePattern(((IDateCellEditor)cellEditor).getDateFormat());
			
			return dateUtil.format((Date)value);
		}
		else
		{
			return pDataRow.getValueAsString(pColumnName);
		}
	}

	/**
	 * Gets the value(s) of the given column(s) of the data row.
	 * 
	 * @param pDataRow The data row.
	 * @param pColumnNames The column names or <code>null</code> if all column values of the data row should be fetched.
	 * @return The value(s).
	 */
	public static Object[] getValues(IDataRow pDataRow, String[] pColumnNames) throws ModelException
	{
		// Null means every column of the row definition, in definition order.
		if (pColumnNames == null)
		{
			pColumnNames = pDataRow.getRowDefinition().getColumnNames();
		}

		Object[] result = new Object[pColumnNames.length];
		for (int i = 0; i < pColumnNames.length; i++)
		{
			result[i] = getValue(pDataRow, pColumnNames[i]);
		}
		return result;
	}

	/**
	 * Sets the value of the given column of the data row.
	 * 
	 * @param pDataRow The data row.
	 * @param pColumnName The column name.
	 * @param pValue The value.
	 * @throws ModelException if the value couldn't be set.
	 */
	public static void setValue(IDataRow pDataRow, String pColumnName, Object pValue) throws ModelException
	{
		IDataType dataType = pDataRow.getRowDefinition().getColumnDefinition(pColumnName).getDataType();
		
		ICellEditor cellEditor = dataType.getCellEditor();

		// When the column's own editor is not linked, a linked default editor of the data type is
		// used instead, so lookup columns resolve even without an explicit editor.
		boolean isLinkedCellEditor = (cellEditor instanceof ILinkedCellEditor);
		if (!isLinkedCellEditor)
		{
			if (dataType.getDefaultCellEditor() instanceof ILinkedCellEditor)
			{
				isLinkedCellEditor = true;
				cellEditor = dataType.getDefaultCellEditor();
			}
		}
		
		// Reverse use of cell editor for supporting linked data sources.
		if (isLinkedCellEditor)
		{
			ILinkedCellEditor linkedCellEditor = (ILinkedCellEditor)cellEditor;
			ReferenceDefinition linkReference = linkedCellEditor.getLinkReference();
			
			IDataBook linkDataBook = linkReference.getReferencedDataBook();
			Object[] values;
			
			// A null value clears every column of the link reference, not only the given one.
			if (pValue == null)
			{
				values = new Object[linkReference.getReferencedColumnNames().length];
			}
			else
			{
				String linkColumnName = linkReference.getReferencedColumnName(pColumnName);
				Object searchValue;
				// The search value is converted to the type of the referenced column. If that
				// conversion throws, the raw value is used.
				try
				{
					searchValue = linkDataBook.getRowDefinition().getColumnDefinition(linkColumnName).getDataType().convertToTypeClass(pValue);
				}
				catch (Throwable ex)
				{
					searchValue = pValue;
				}
				
				ICondition condition = new Equals(linkColumnName, searchValue);

				if (linkedCellEditor.getAdditionalCondition() != null)
				{
					condition = condition.and(linkedCellEditor.getAdditionalCondition());
				}

				if (linkedCellEditor.getSearchColumnMapping() != null)
				{
					String[] searchColumns = linkedCellEditor.getSearchColumnMapping().getColumnNames();
					String[] referencedSearchColumns = linkedCellEditor.getSearchColumnMapping().getReferencedColumnNames();
					
					// Every other mapped search column must match the current row's value, so the
					// lookup stays within the same context. The column being set is skipped
					// because the first Equals already covers it.
					for (int k = 0; k < searchColumns.length; k++)
					{
						if (!pColumnName.equals(searchColumns[k]))
						{
							condition = condition.and(new Equals(pDataRow, searchColumns[k], referencedSearchColumns[k]));
						}
					}
				}
				
				values = null;
				
				// A remote book that does not filter in memory is searched through a separate book
				// with the same name, data source and master reference. That book is detached from
				// the data source under the source's lock and closed in the finally block, so the
				// linked book's own rows and selection are left alone.
				if (linkDataBook instanceof RemoteDataBook && !((RemoteDataBook)linkDataBook).isMemFilter())
				{
					RemoteDataBook searchBook = new RemoteDataBook();
					try
					{
						IDataSource dataSource = linkDataBook.getDataSource();
						searchBook.setDataSource(dataSource);
						searchBook.setName(linkDataBook.getName());
						searchBook.setMasterReference(linkDataBook.getMasterReference());
						searchBook.setFilter(condition);
						
						synchronized (dataSource)
						{
							searchBook.open();
							dataSource.removeDataBook(searchBook);
						}
						
						// The search book is opened with the condition as its filter, so a
						// selected row means a match was found.
						if (searchBook.getSelectedRow() >= 0)
						{
							values = searchBook.getValues(linkReference.getReferencedColumnNames());
						}
					}
					finally
					{
						CommonUtil.close(searchBook);
					}
				}
				else
				{
					boolean bDispatchEventsEnabled = linkDataBook.isDispatchEventsEnabled();
					ICondition filter = linkDataBook.getFilter();
					int selectedRow = -1;
	
					try
					{
						linkDataBook.setDispatchEventsEnabled(false);
	
						// An active filter could hide the matching row, so it is removed for the
						// search. The filter and the previous selection are put back only when
						// there was one.
						if (filter != null)
						{
							selectedRow = linkDataBook.getSelectedRow();
							linkDataBook.setFilter(null);
						}
	
						int index = linkDataBook.searchNext(condition);
						if (index >= 0)
						{
							values = linkDataBook.getDataRow(index).getValues(linkReference.getReferencedColumnNames());
						}
					}
					finally
					{
						if (filter != null)
						{
							linkDataBook.setFilter(filter);
							linkDataBook.setSelectedRow(selectedRow);
						}
						linkDataBook.setDispatchEventsEnabled(bDispatchEventsEnabled);
					}
				}
				
				// With validation on, a missing match raises an exception. Otherwise only the
				// column being set gets the value and the other reference columns become null.
				if (values == null)
				{
					if (linkedCellEditor.isValidationEnabled())
					{
						throw new ModelException("The value \"" + pValue + "\" for column [" + pColumnName + 
								"] does not exist in referenced data book [" + linkDataBook.getName() + "]!");
					}
					
					values = new Object[linkReference.getReferencedColumnNames().length];
					values[ArrayUtil.indexOf(linkReference.getColumnNames(), pColumnName)] = pValue;
				}
			}
			
			// values follows the order of the referenced column names but is written to the local
			// reference columns, so both lists are expected to have the same length and order.
			pDataRow.setValues(linkReference.getColumnNames(), values);
		}
		else if (cellEditor instanceof UIDynamicCellEditor)
		{
			// Sets the value as object.
			UIDynamicCellEditor.setValue(pDataRow, pColumnName, pValue);
		}
		else
		{
			pDataRow.setValue(pColumnName, pValue);
		}
	}

	/**
	 * Sets the value(s) of the given column(s) of the data row.
	 * 
	 * @param pDataRow The data row.
	 * @param pColumnNames The column names or <code>null</code> if all column values of the data row should be set.
	 * @param pValues The value(s).
	 */
	public static void setValues(IDataRow pDataRow, String[] pColumnNames, Object[] pValues) throws ModelException
	{
		if (pColumnNames == null)
		{
			pColumnNames = pDataRow.getRowDefinition().getColumnNames();
		}

		for (int i = 0; i < pColumnNames.length; i++)
		{
			// Missing values become null. Example: columns A, B, C with values {1} set A=1,
			// B=null, C=null.
			setValue(pDataRow, pColumnNames[i], pValues == null || i >= pValues.length ? null : pValues[i]);
		}
	}

	/**
	 * Create and set unique ID.
	 * 
	 * @param pDataRow data row.
	 * @param pColumnName column name.
	 * @throws ModelException if row could not be set.
	 */
	public static void createUniqueIdentifier(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		// A new random UUID string is written on every call, replacing any existing value.
		pDataRow.setValue(pColumnName, UUID.randomUUID().toString());
	}

	/**
	 * Create and set unique ID.
	 * 
	 * @param pVariable variable.
	 * @throws ModelException if row could not be set.
	 */
	public static void createUniqueIdentifier(Var pVariable) throws ModelException
	{
		createUniqueIdentifier(pVariable.getDataRow(), pVariable.getColumnName());
	}

	/**
	 * If the event is a {@link DataRowEvent} or {@link DataBookEvent}, this method
	 * checks if the changed value is in the binding and returns <code>true</code>.
	 *  
	 * @param pEvent the event to check.
	 * @param pVariable the variable used in binding.
	 * @return <code>true</code> if the value of the given variable was changed.
	 * @throws ModelException if checking fails.
	 */
	public static boolean isChangedColumnName(Object pEvent, Var pVariable) throws ModelException
	{
		if (pEvent instanceof DataRowEvent)
		{
			return ((DataRowEvent)pEvent).isChangedColumnName(pVariable.getColumnName());
		}
		else if (pEvent instanceof DataBookEvent)
		{
			DataBookEvent dbEvent = (DataBookEvent)pEvent;
			// With no original row, the event counts as unchanged. Otherwise only the bound column
			// is compared.
			return dbEvent.getOriginalDataRow() != null && !dbEvent.getChangedDataBook().equals(dbEvent.getOriginalDataRow(), new String[]{pVariable.getColumnName()});
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Sets a value to a column without modifying the state of the data book.
	 * Example: Changing the column value in an onWillFetch on a not opened
	 * Databook, should not change the Databook state to inserting.
	 * 
	 * The only way is to check the state of the MasterDatabook before 
	 * memory or the datasource is changed (e.g. deletion in masterbook
	 * because of overhanging rows). 
	 * 
	 * A Problem is the fetching of the Databook. Because it is possible that
	 * new rows are inserted on fetch. There is the possibility to ignore all 
	 * onDataChange Events which happen by setValue. But this is not save, 
	 * the server is not really being prepared for that. 
	 * 
	 * @param pDataBook		the databook to change the value.
	 * @param pColumnName	the column to change the value.
	 * @param pValue        the new value.
	 * @throws ModelException
	 */
	public static void setValueStateless(IDataBook pDataBook, String pColumnName, Object pValue) throws ModelException 
	{
		setValuesStateless(pDataBook, new String[]{pColumnName}, new Object[]{pValue});
	}

	/**
	 * Sets a list of values to a column without modifying the state of the data book.
	 * Example: Changing the column value in an onWillFetch on a not opened
	 * Databook, should not change the Databook state to inserting.
	 * 
	 * The only way is to check the state of the MasterDatabook before 
	 * memory or the datasource is changed (e.g. deletion in masterbook
	 * because of overhanging rows). 
	 * 
	 * A Problem is the fetching of the Databook. Because it is possible that
	 * new rows are inserted on fetch. There is the possibility to ignore all 
	 * onDataChange Events which happen by setValue. But this is not save, 
	 * the server is not really being prepared for that. 
	 * 
	 * @param	pDataBook		the databook to change the value.
	 * @param	pColumnNames	the columns to change
	 * @param	pValues			the values to set
	 * 
	 */
	public static void setValuesStateless(IDataBook pDataBook, String[] pColumnNames, Object[] pValues) throws ModelException
	{
		// The whole change runs under the root data book's lock, so other threads using the same
		// master-detail tree wait until every flag below is put back.
		synchronized (pDataBook.getRootDataBook())
		{
			boolean deleting = pDataBook.isDeleting();
			boolean updating = pDataBook.isUpdating();
			boolean inserting = pDataBook.isInserting();
			boolean writeBackEnabled = ((pDataBook instanceof RemoteDataBook) && ((RemoteDataBook)pDataBook).isWritebackEnabled());
			boolean isReadOnly = pDataBook.isReadOnly();
			boolean isUpdateEnabled = pDataBook.isUpdateEnabled();
			
			boolean isSortDataRowOnSave = (pDataBook instanceof MemDataBook) && ((MemDataBook)pDataBook).isSortDataRowOnSave();
			
			boolean bDispatchEventsEnabled = pDataBook.isDispatchEventsEnabled();
			
			IDataBook[] detailDataBooks = pDataBook.getDetailDataBooks();
			
			// Detail books are detached for the duration and reattached in the finally block, so
			// they do not take part in the save of this row.
			for (IDataBook db : detailDataBooks)
			{
				pDataBook.removeDetailDataBook(db);
			}
			
			boolean isSelfJoined = pDataBook.isSelfJoined();

			try
			{
				pDataBook.setDispatchEventsEnabled(false);

				// A self-joined book references itself as master. The link is cut here and rebuilt
				// in the finally block with the same book.
				if (isSelfJoined)
				{
					pDataBook.getMasterReference().setUnconnected();
					pDataBook.getMasterReference().setReferencedDataBook(null);
				}
				
				// Read-only and update-disabled states would block setValues and saveSelectedRow,
				// so both are lifted here and reinstated in the finally block.
				if (isReadOnly)
				{
					pDataBook.setReadOnly(false);
				}
				
				if (!isUpdateEnabled)
				{
					pDataBook.setUpdateEnabled(true);
				}
	
				// Sorting on save is switched off so the saved row keeps its index while the
				// remaining steps address the selected row.
				if (isSortDataRowOnSave)
				{
					((MemDataBook)pDataBook).setSortDataRowOnSave(false);
				}
				
				// An unchanged or inserting row takes the values directly. Only an unchanged row
				// is saved at once; an inserting row stays inserting and keeps the values unsaved.
				if (!deleting && !updating)
				{
					pDataBook.setValues(pColumnNames, pValues);
					if (!inserting)
					{
						if (writeBackEnabled)
						{
							((RemoteDataBook)pDataBook).setWritebackEnabled(false);
						}
						try
						{
							pDataBook.saveSelectedRow();
						}
						finally
						{
							if (writeBackEnabled)
							{
								((RemoteDataBook)pDataBook).setWritebackEnabled(true);
							}
						}
					}
				}
				else
				{
					// An updating or deleting row has pending edits. The other columns' values are
					// taken first, the row is restored, only the requested columns are saved, and
					// then the pending edits are reapplied. Example: with columns ID, NAME, QTY
					// and an unsaved NAME, setting QTY saves only QTY and leaves NAME as a pending
					// change again.
					String[] columns  = ArrayUtil.removeAll(pDataBook.getRowDefinition().getColumnNames(), pColumnNames );
					Object[] values =  pDataBook.getValues(columns);
					
					pDataBook.restoreSelectedRow();
					
					pDataBook.setValues(pColumnNames, pValues);
					if (writeBackEnabled)
					{
						((RemoteDataBook)pDataBook).setWritebackEnabled(false);
					}
					
					try
					{
						pDataBook.saveSelectedRow();
					}
					finally
					{
						if (writeBackEnabled)
						{
							((RemoteDataBook)pDataBook).setWritebackEnabled(true);
						}
					}
					
					// Values were read from this same row before the restore, so failures while
					// reapplying them are ignored.
					for(int i = 0; i < columns.length; i++)
					{
						try
						{
							pDataBook.setValue(columns[i], values[i]);
						}
						catch (Throwable e)
						{
							// should never happen because otherwise this would have throwed an exception while restoring the value
						}
					}
					
					// The restore removed the delete mark, so a row that was being deleted is
					// marked for deletion again.
					if (deleting)
					{
						pDataBook.delete();
					}
				}
			}
			finally
			{
				// Flags are reinstated in the reverse order of being changed, and event
				// dispatching is switched back on last.
				if (isSortDataRowOnSave)
				{
					((MemDataBook)pDataBook).setSortDataRowOnSave(true);
				}
		
				if (isReadOnly)
				{
					pDataBook.setReadOnly(true);
				}
				
				if (!isUpdateEnabled)
				{
					pDataBook.setUpdateEnabled(false);
				}
				
				if (isSelfJoined)
				{
					pDataBook.getMasterReference().setReferencedDataBook(pDataBook);
					pDataBook.getMasterReference().setConnected();
				}
				
				for (IDataBook db : detailDataBooks)
				{
					pDataBook.addDetailDataBook(db);
				}
				
				pDataBook.setDispatchEventsEnabled(bDispatchEventsEnabled);
			}
		}
	}

	/**
	 * Returns a bean from the data row having the values of the specified columns.
	 * 
	 * @param pDataRow the data row.
	 * @param pColumnNames the names of the columns or <code>null</code> for all columns of the data row.
	 * @return the bean
	 * @throws ModelException if the bean could not be created.
	 */
	public static IBean getBean(IDataRow pDataRow, String ... pColumnNames) throws ModelException
	{
		// Null or no column names means all columns of the row definition.
		if (pColumnNames == null || pColumnNames.length == 0)
		{
			pColumnNames = pDataRow.getRowDefinition().getColumnNames();
		}

		BeanType type = new BeanType(pColumnNames);
	
		return new Bean(type, pDataRow.getValues(pColumnNames));
	}

	/**
	 * Sets the values of a bean to a data row.
	 * 
	 * @param pDataRow the data row.
	 * @param pBean the bean.
	 * @param pColumnNames the names of the columns to set.
	 * @throws ModelException if the values could not be set.
	 */
	public static void setBean(IDataRow pDataRow, IBean pBean, String ... pColumnNames) throws ModelException
	{
		if (pColumnNames == null || pColumnNames.length == 0)
		{
			pColumnNames = pDataRow.getRowDefinition().getColumnNames();
		}
		
		Object[] values = new Object[pColumnNames.length];
		
		// A null bean sets every given column to null.
		if (pBean != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				values[i] = pBean.get(pColumnNames[i]);
			}
		}

		pDataRow.setValues(pColumnNames, values);
	}
	
	/**
	 * Search a record in all loaded pages of a data book by the given condition.
	 * If a match is found the resulting {@link TreePath} is returned.
	 * 
	 * @param pBook The data book.
	 * @param pCondition The search condition.
	 * @return the treepath of the found element or <code>null</code>.
	 * @throws ModelException If the search failed.
	 */
	public static TreePath searchRow(IDataBook pBook, ICondition pCondition) throws ModelException
	{
		return searchRecursive(pBook, pCondition, TreePath.EMPTY);
	}
	
	/**
	 * Search a record in all loaded pages of a data book by the given condition and select it.
	 * 
	 * @param pBook The data book.
	 * @param pCondition The search condition.
	 * @return <code>true</code> if the record is found an selected and <code>false</code> if no record matches the condition and no row is selected.
	 * @throws ModelException If the search or selection failed.
	 */
	public static boolean searchAndSelectRow(IDataBook pBook, ICondition pCondition) throws ModelException
	{
		TreePath path = searchRow(pBook, pCondition);
		
		if (path != null)
		{
			// The tree path points to the row itself, so its parent selects the page and the last
			// index selects the row.
			pBook.setTreePath(path.getParentPath());
			pBook.setSelectedRow(path.getLast());
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Search a record in the given scope of a data book by the given condition.
	 * If a match is found the resulting {@link TreePath} is returned.
	 * 
	 * @param pBook The data book.
	 * @param pCondition The search condition.
	 * @param pTreePath The scope to search inside.
	 * @return the treepath of the found element or <code>null</code>.
	 * @throws ModelException If the search failed.
	 */
	private static TreePath searchRecursive(IDataBook pBook, ICondition pCondition, TreePath pTreePath) throws ModelException
	{
		// The whole page at this level is searched before any child page, so a match nearer the
		// root wins. Children are then searched depth-first in row order.
		IDataPage page = pBook.getDataPage(pTreePath);
		int iPos = page.searchNext(pCondition);
		
		if (iPos >= 0)
		{
			return pTreePath.getChildPath(new int[]{iPos});
		}
		else
		{
			int cnt = page.getRowCount();
			for (int i = 0; i < cnt; i++)
			{
				TreePath path = searchRecursive(pBook, pCondition, pTreePath.getChildPath(new int[]{i}));
				if (path != null)
				{
					return path;
				}
			}	
		}	
		
		return null;
	}

	/**
	 * Saves the selected row and inserts a copy of it without the primary key values.
	 * 
	 * @param pBook the data book.
	 * @throws ModelException if the row couldn't be copied.
	 */
	public static void copySelectedRow(IDataBook pBook) throws ModelException
	{
		if (pBook.getSelectedRow() < 0)
		{
			return;
		}
		
		// The row is saved first so the copy holds stored values and the book can start an insert.
		pBook.saveSelectedRow();
		
		IDataRow rowToCopy = pBook.createDataRow(null);
		IRowDefinition rowDefinition = pBook.getRowDefinition();
		String[] primaryKeyColumns = rowDefinition.getPrimaryKeyColumnNames();
		// Primary key values are cleared so the inserted copy does not carry the source row's key.
		rowToCopy.setValues(primaryKeyColumns, null);

		pBook.insert(false);
		pBook.setValues(null, rowToCopy.getValues(null));
	}
	
	/**
	 * Makes the value of the bound column unique within the data book by appending
	 * <code>" - n"</code> if the value already exists in another row.
	 * 
	 * @param pVariable the binding variable.
	 * @throws ModelException if the value couldn't be made unique.
	 */
	public static void makeValueUnique(Var pVariable) throws ModelException
	{
		IDataRow dataRow = pVariable.getDataRow();
		
		if (dataRow instanceof IDataBook)
		{
			String columnName = pVariable.getColumnName();
			
			IDataBook pBook = (IDataBook)dataRow;
				
			String currentValue = pBook.getValueAsString(columnName);
			
			if (currentValue != null)
			{
				String uniqueValueBase = currentValue;
	
				// A trailing " - n" with a numeric n is removed before the search. Example: "Order
				// - 3" gives base "Order"; "Order - x" stays whole.
				int copyIndex = uniqueValueBase.lastIndexOf(" - ");
				
				if (copyIndex >= 0)
				{
					// Remove extension if it is a number
					try
					{
						Integer.parseInt(uniqueValueBase.substring(copyIndex + 3));
						
						uniqueValueBase = uniqueValueBase.substring(0, copyIndex);
					}
					catch (Exception ex)
					{
						// Ignore
					}
				}
				
				HashSet<String> existingValues = new HashSet<String>();
					
				boolean valueExists = false;
				
				IRowDefinition rowDefinition = pBook.getRowDefinition();
				String[] primaryKeyColumns = rowDefinition.getPrimaryKeyColumnNames();
				ICondition filter = pBook.getFilter();
				
				// For a remote book, a temporary book with a Like filter on base plus "*" reads
				// candidates from the data source. The current row is skipped by primary key
				// unless it is inserting.
				if (pBook instanceof RemoteDataBook)
				{
					// Remote databook is open: read all existing values from database to find a unique value
	
					RemoteDataBook searchBook = new RemoteDataBook();
	
					try
					{
						IDataSource dataSource = pBook.getDataSource();
						searchBook.setDataSource(dataSource);
						searchBook.setName(pBook.getName());
						searchBook.setMasterReference(pBook.getMasterReference());
		
						searchBook.setFilter(new Like(columnName, uniqueValueBase + "*"));
		
						synchronized (dataSource)
						{
							searchBook.open();
							dataSource.removeDataBook(searchBook);
						}
		
						searchBook.fetchAll();
						
						int count = searchBook.getRowCount();
						
						for (int i = 0; i < count; i++)
						{
							IDataRow row = searchBook.getDataRow(i);
							
							if (pBook.isInserting() || !pBook.equals(row, primaryKeyColumns))
							{
								String value = row.getValueAsString(columnName);
								
								existingValues.add(value);
								
								if (currentValue.equals(value))
								{
									valueExists = true;
								}
							}
						}
					}
					finally
					{
						CommonUtil.close(searchBook);
					}
				}
				else
				{				
					if (filter == null)
					{
						// Databook has no filter: read all existing values to find a unique value
						int count = pBook.getRowCount();
						
						int selectedRow = pBook.getSelectedRow();
						
						for (int i = 0; i < count; i++)
						{
							// The selected row holds the value being checked, so it is excluded by
							// index.
							if (i != selectedRow)
							{
								String value = pBook.getDataRow(i).getValueAsString(columnName);
								
								if (value != null && value.startsWith(uniqueValueBase))
								{
									existingValues.add(value);
								}
								
								if (currentValue.equals(value))
								{
									valueExists = true;
								}
							}
						}					
					}
					else
					{
						// Filter is active: remove the filter temporarily. Read all existing values to find a unique value.
						
						IDataBook.WriteBackIsolationLevel writeBackIsolationLevel = pBook.getWritebackIsolationLevel();
						IDataBook.SelectionMode selectionMode = pBook.getSelectionMode();
						
						IDataRow currentRow = pBook.createDataRow(null);
						
						boolean isInserting = pBook.isInserting();
						
						boolean bDispatchEventsEnabled = pBook.isDispatchEventsEnabled();
						
						try
						{
							pBook.setDispatchEventsEnabled(false);
							
							// The selection mode is set to DESELECTED so removing the filter does
							// not move the selection. The current row is copied beforehand so it
							// can be found again afterwards.
							pBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
							pBook.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
							pBook.setFilter(null);
							
							int count = pBook.getRowCount();
						
							for (int i = 0; i < count; i++)
							{
								IChangeableDataRow row = pBook.getDataRow(i);
								
								// A row is skipped as "self" only if its inserting state and its
								// primary key both match the current row.
								if (isInserting != row.isInserting() || !currentRow.equals(row, primaryKeyColumns))
								{
									String value = row.getValueAsString(columnName);
									
									if (value != null && value.startsWith(uniqueValueBase))
									{
										existingValues.add(value);
									}
									
									if (currentValue.equals(value))
									{
										valueExists = true;
									}
								}
							}
							
							pBook.setFilter(filter);
							
							// After the filter is restored, the row equal to the copy in every
							// column and in inserting state is selected. If none matches that
							// state, the first equal row is used.
							ICondition currentRowFilter = Filter.createEqualsFilter(currentRow, rowDefinition.getColumnNames(), false);
							
							int firstRowNum = pBook.searchNext(currentRowFilter);
							int rowNum = firstRowNum;
							
							while (rowNum >= 0 && pBook.getDataRow(rowNum).isInserting() != isInserting)
							{
								rowNum = pBook.searchNext(currentRowFilter, rowNum + 1);
							}
							
							if (rowNum >= 0)
							{
								pBook.setSelectedRow(rowNum);
							}
							else
							{
								pBook.setSelectedRow(firstRowNum);
							}
						}
						finally
						{
							pBook.setSelectionMode(selectionMode);
							pBook.setWritebackIsolationLevel(writeBackIsolationLevel);
							pBook.setDispatchEventsEnabled(bDispatchEventsEnabled);
						}
					}
				}
				
				// The value changes only if the current value occurs in another row. The suffix
				// starts at 2 and counts up past every taken value. Example: with "Order" and
				// "Order - 2" present, the result is "Order - 3".
				if (valueExists)
				{
					int index = 2;
					
					String uniqueValue = uniqueValueBase + " - " + index;
					
					while (existingValues.contains(uniqueValue))
					{
						index++;
		
						uniqueValue = uniqueValueBase + " - " + index;
					}
		
					pBook.setValue(columnName, uniqueValue);
				}
			}
		}
	}
	
	/**
	 * Selects the first data row.
	 * 
	 * @param pBook to select the first row
	 * @throws ModelException
	 */
	public static void selectFirstRow(IDataBook pBook) throws ModelException
	{
		if (pBook == null)
		{
			return;
		}
		
		// Requesting row 0 fetches at least the first record, so the row count is not zero only
		// because nothing was fetched yet.
		pBook.getDataRow(0);
		
		if (pBook.getRowCount() > 0)
		{
			pBook.setSelectedRow(0);
		}
	}

	/**
	 * Selects the last row.
	 * 
	 * @param pBook to select the last row
	 * @param pOnlyFetched <code>true</code> if the row should be searched only in the fetched rows, otherwise <code>false</code>
	 * @throws ModelException
	 */
	public static void selectLastRow(IDataBook pBook, boolean pOnlyFetched) throws ModelException
	{
		if (pBook == null)
		{
			return;
		}

		if (!pOnlyFetched)
		{
			// Without fetchAll, the last row means the last row fetched so far.
			pBook.fetchAll();
		}
		
		if (pBook.getRowCount() > 0)
		{
			pBook.setSelectedRow(pBook.getRowCount() - 1);
		}
	}
	
	/**
	 * Selects the next row.
	 * 
	 * @param pBook to select the next row
	 * @param pCycle <code>true</code> if a cycle is allowed, otherwise <code>false</code>
	 * @throws ModelException
	 */
	public static void selectNextRow(IDataBook pBook, boolean pCycle) throws ModelException
	{
		if (pBook == null)
		{
			return;
		}
		
		int iRow = pBook.getSelectedRow();
		
		// With no selection, the next row is the first row.
		if (iRow < 0)
		{
			iRow = 0;
		}
		else
		{
			iRow++;
		}
		
		// Requesting the target row fetches up to it, so the following count includes it if it
		// exists.
		pBook.getDataRow(iRow);
		
		int iCount = pBook.getRowCount();
		if (iCount == 0)
		{
			// empty databook
			return;
		}
					
		// Past the end without cycling, the selection stays on the last row.
		if (iRow >= iCount)
		{
			// last row reached
			if (pCycle)
			{
				// first row
				pBook.setSelectedRow(0);
			}
		}
		else
		{
			// next row
			pBook.setSelectedRow(iRow);
		}
	}
	
	/**
	 * Selects the previous row.
	 * 
	 * @param pBook to select the previous row
	 * @param pCycle <code>true</code> if a cycle is allowed, otherwise <code>false</code>
	 * @param pOnlyFetched <code>true</code> if the rows of the cycle should be taken only from the loaded records, otherwise <code>false</code>
	 *
	 * @throws ModelException
	 */
	public static void selectPreviousRow(IDataBook pBook, boolean pCycle, boolean pOnlyFetched) throws ModelException
	{
		if (pBook == null)
		{
			return;
		}
		
		int iCount = pBook.getRowCount();
		if (iCount == 0)
		{
			return;
		}
		
		int iRow = pBook.getSelectedRow();
		if (iRow >= 0)
		{
			// positioned on a row
			iRow--;
		}
		else
		{
			// post last state.
			iRow++;
		}
		
		pBook.getDataRow(iRow >= 0 ? iRow : 0);
		
		// Going back from row 0 selects the last row when cycling; without cycling the selection
		// is left as is.
		if (iRow < 0)
		{
			// first row already selected
			if (pCycle)
			{								
				// last row
				if (!pOnlyFetched)
				{
					pBook.fetchAll();
				}

				pBook.setSelectedRow(pBook.getRowCount()-1);
			}
		}
		else
		{
			// previous row
			pBook.setSelectedRow(iRow);
		}
	}	
	
	/**
	 * Checks if the first row is selected.
	 * 
	 * @param pBook to check
	 * @return <code>true</code> first row is selected, <code>false</code> first row is not selected.
	 * @throws ModelException
	 */
	public static boolean isFirstRowSelected(IDataBook pBook) throws ModelException
	{	
		if (pBook == null)
		{
			return false;
		}
		
		pBook.getDataRow(0);
		
		return pBook.getSelectedRow() == 0;
	}
	
	/**
	 * Checks if the last row is selected.
	 * 
	 * @param pBook to check
	 * @param pOnlyFetched <code>true</code> if the comparison to the last row is taken only from the loaded records, otherwise <code>false</code>
	 * @return <code>true</code> last row is selected, <code>false</code> last row is not selected.
	 * @throws ModelException
	 */
	public static boolean isLastRowSelected(IDataBook pBook, boolean pOnlyFetched) throws ModelException
	{
		if (pBook == null)
		{
			return false;
		}

		if (!pOnlyFetched)
		{
			pBook.fetchAll();
		}
		
		// An empty book with no selected row also returns true, since -1 equals 0 - 1.
		return pBook.getSelectedRow() == pBook.getRowCount() - 1;
	}

	/**
	 * Checks if a {@link IDataBook} has records or not.
	 * 
	 * @param pBook to check
	 * @return <code>true</code> if records exist, otherwise <code>false</code>
	 * @throws ModelException 
	 */
	public static boolean hasRecords(IDataBook pBook) throws ModelException
	{		
		if (pBook == null)
		{
			return false;
		}	
		
		// fetch at least the first record
		pBook.getDataRow(0);
		
		return pBook.getRowCount() > 0;
	}
	
	/**
	 * Finds the controls of a specified class and column name bound to a {@link IDataRow}. 
	 * 
	 * @param pDataRow the data row to check.
	 * @param pClazz to find, if <code>null</code> all components are valid.
	 * @param pColumn to find, if <code>null</code> all columns are valid.
	 * @return a list of <em>pClazz</em> bound to the data row or an empty list, never <code>null</code>.
	 * @see IDataRow#getControls()
	 * @see IControl#getControlComponent()
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IControl> List<T> findControls(IDataRow pDataRow, Class<T> pClazz, String pColumn)
	{
		List<T> alControls = new ArrayList<T>();
		
		if (pDataRow != null)
		{
			IControl[] controls = pDataRow.getControls();
			if (controls != null)
			{
				for (IControl control : controls)
				{
					// When a column is given, only IEditorControl instances bound to that column
					// match, so controls without a column are left out.
					if ((pClazz == null || pClazz.isInstance(control))
						&& (pColumn == null 
								|| (control instanceof IEditorControl) 
									&& (pColumn.equals(((IEditorControl)control).getColumnName()))))
					{
						// With a null class filter, every control is returned unchecked as T.
						alControls.add((T)control);
					}
				}
			}
		}
		
		return alControls;
	}
	
	/**
	 * Finds the components of a specified class bound to a {@link IDataRow}. 
	 * 
	 * @param pDataRow the data row to check.
	 * @param pClazz to find, if <code>null</code> all components are valid.
	 * @return a list of <em>pClazz</em> bound to the data row or an empty list, never <code>null</code>.
	 * @see IDataRow#getControls()
	 * @see IControl#getControlComponent()
	 */
	public static <T extends IControl> List<T> findControls(IDataRow pDataRow, Class<T> pClazz)
	{
		return findControls(pDataRow, pClazz, null);
	}
	
	/**
	 * Begins a loop 'for each record' in this {@link IDataBook}. This method should be used together
	 * with {@link #loopValid(IDataBook)} and {@link #loopNext(IDataBook)}. This methods makes a backup
	 * of the current selected row and starts the iteration on 0.
	 * 
	 * <p>
	 * Example:
	 * <code><pre>
	 * DataBookUtil.loopInit(myBook);
	 * while (DataBookUtil.loopNext(myBook)
	 * {
	 *   // 'this' record is the current selected record.
	 * }
	 * </pre></code>
	 * 
	 * @param pDataBook to iterate over all records
	 * @throws ModelException
	 */
	public static void loopInit(IDataBook pDataBook) throws ModelException
	{
		loopInit(pDataBook, 0);
	}

	/**
	 * Begins a loop 'for each record' in this {@link IDataBook}. This method should be used together
	 * with {@link #loopValid(IDataBook)} and {@link #loopNext(IDataBook)}. This methods makes a backup
	 * of the current selected row and starts the iteration on the given row.
	 * 
	 * <p>
	 * Example:
	 * <code><pre>
	 * DataBookUtil.loopInit(myBook,1);
	 * while (DataBookUtil.loopNext(myBook)
	 * {
	 *   // 'this' record is the current selected record after second row (if there is one)
	 * }
	 * </pre></code>
	 * 
	 * @param pDataBook to iterate over all records
	 * @param pRow starting row position for the forneach
	 * @throws ModelException
	 */
	public static void loopInit(IDataBook pDataBook, int pRow) throws ModelException
	{
		// The current selection is pushed so loopValid can restore it when the loop runs past the
		// last row.
		storeSelectionInQueue(pDataBook);
		pDataBook.setSelectedRow(pRow);
	}
	
	/**
	 * Checks in a loop 'for each record' if the current selected row is a valid
	 * row. This method should be used together with {@link #loopInit(IDataBook)}
	 * and {@link #loopNext(IDataBook)}. This methods restores the backup of the
	 * current selected row if no more rows exists.
	 * 
	 * <p>
	 * Example:
	 * 
	 * <code><pre>
	 * DataBookUtil.loopInit(myBook);
	 * while (DataBookUtil.loopValid(myBook))
	 * {
	 *   //...
	 *   DataBookUtil.loopNext(myBook);
	 * }
	 * </pre></code>
	 * 
	 * @param pDataBook to iterate over all records
	 * @return <code>true</code> if a row is selected, otherwise <code>false</code>.
	 * @throws ModelException
	 */
	public static boolean loopValid(IDataBook pDataBook) throws ModelException
	{
		// A negative selection ends the loop and pops the stored selection once. loopNext never
		// restores it; an unpopped entry is dropped at the next event dispatch.
		boolean bNext = pDataBook.getSelectedRow() >= 0;

		if (!bNext)
		{
			restoreSelectionFromQueue(pDataBook);
		}
		
		return bNext;
	}
	
	/**
	 * Moves in a loop 'for each record' to the next row. This method
	 * should be used together with {@link #loopInit(IDataBook)} and
	 * {@link #loopValid(IDataBook)}.
	 * <p>
	 * Example:
	 * <code><pre>DataBookUtil.loopInit(myBook); while (DataBookUtil.loopNext(myBook)) { //... }</pre></code>
	 * @param pDataBook to iterate over all records
	 * @return <code>true</code> if a row is selected, otherwise <code>false</code>.
	 * @throws ModelException
	 */
	public static boolean loopNext(IDataBook pDataBook) throws ModelException
	{
		return loopNext(pDataBook, 1);
	}
	
	/**
	 * Moves in a loop 'for each record' the given count of rows forward. This method
	 * should be used together with {@link #loopInit(IDataBook)} and
	 * {@link #loopValid(IDataBook)}.
	 * <p>
	 * Example:
	 * <code><pre>
	 * DataBookUtil.loopInit(myBook);
	 * while (DataBookUtil.loopNext(myBook))
	 * {
	 *   //...
	 * }
	 * </pre></code>
	 * 
	 * @param pDataBook to iterate over all records
	 * @param pCount count of rows we step forward
	 * @return <code>true</code> if a row is selected, otherwise <code>false</code>.
	 * @throws ModelException
	 */
	public static boolean loopNext(IDataBook pDataBook, int pCount) throws ModelException
	{
		// The loop relies on selecting past the last row leaving no row selected.
		pDataBook.setSelectedRow(pDataBook.getSelectedRow() + pCount);
		
		return pDataBook.getSelectedRow() >= 0;
	}
	
	/**
	 * Continues a loop 'for each record' in this {@link IDataBook} at the current selected row.
	 * This method makes a backup of the current selected row.
	 * 
	 * @param pDataBook to iterate over all records
	 * @throws ModelException
	 */
	public static void loopContinue(IDataBook pDataBook) throws ModelException
	{
		loopContinue(pDataBook, 0);		
	}
	
	/**
	 * Continues a loop 'for each record' in this {@link IDataBook}. This method should be used together
	 * with {@link #loopValid(IDataBook)} and {@link #loopNext(IDataBook)}. This methods makes a backup
	 * of the current selected row and moves the selection by the given count.
	 * 
	 * @param pDataBook to iterate over all records 
	 * @param pCount count of rows we step forward (if 0 no moving is done)
	 * @throws ModelException
	 */
	public static void loopContinue(IDataBook pDataBook, int pCount) throws ModelException
	{
		storeSelectionInQueue(pDataBook);

		// A count of 0 or less keeps the current row as the first loop row.
		if (pCount > 0)
		{
			pDataBook.setSelectedRow(pDataBook.getSelectedRow() + pCount);
		}
	}
	
}
