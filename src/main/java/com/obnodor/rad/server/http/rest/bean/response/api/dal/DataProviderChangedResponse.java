/*
 * Describes what changed in one data provider and merges several such descriptions into one. The
 * row state lives in the reload and deletedRow properties. updateReload and updateDeletedRow fold
 * each new change into them so that any conflicting row indexes collapse into a reload of all
 * rows. putAll sends incoming reload and deletedRow entries through these two methods, joins
 * changed column names together with their values, and overwrites every other property. The meta
 * data setters write the keys listed in META_DATA_KEYS, which hasMetaDataChanges checks, while
 * bSendData is a flag kept outside the property map.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ColumnDescription;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ReadOnlyFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.RecordFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.SortDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A <code>DataProviderChangedResponse</code> tells the client what changed in a data provider:
 * which rows it has to reload (<code>reload</code>: a row index, or <code>-1</code> for all rows),
 * which row was deleted, the new selection, changed values and changed meta data (read-only state,
 * insert/update/delete enabled, changed columns).
 * <p>
 * Responses collected for the same data provider are merged with {@link #putAll(Map)}: two
 * different rows to reload become a reload of all rows, changed column names are joined.
 */
public class DataProviderChangedResponse extends DataAccessLayerResponse
{
	/** the bean name of this object. */
	public static final String NAME = "dal.dataProviderChanged";
	
	/** the key of the row to reload. */
	private static final String KEY_RELOAD = "reload";
	
	/** the key of the deleted row. */
	private static final String KEY_DELETEDROW = "deletedRow";
	
	/** the key of the changed column names. */
	private static final String KEY_CHANGEDCOLUMNNAMES = "changedColumnNames";
	
	/** the keys of the meta data properties. */
	private static final List<String> META_DATA_KEYS = Arrays.asList("readOnly", "insertEnabled", "updateEnabled", "deleteEnabled",
	                                                                 "modelInsertEnabled", "modelUpdateEnabled", "modelDeleteEnabled",
	                                                                 "additionalRowVisible", "changedColumns");
	
	/** whether the server sends the data of the reloaded rows with the response. */
	private boolean bSendData;
	
	/**
	 * Initializes a new instance of <code>DataProviderChangedResponse</code>.
	 */
	public DataProviderChangedResponse()
	{
		// Every instance carries the fixed name dal.dataProviderChanged from the start, and the
		// data provider name is set separately.
		super(NAME);
	}
	
	/**
	 * Merges the properties of the given map into this response. The row to reload and the
	 * deleted row are merged with {@link #updateReload(int)} and {@link #updateDeletedRow(Integer)},
	 * changed column names are joined together with their changed values, all other properties
	 * are overwritten. If the given map is a
	 * <code>DataProviderChangedResponse</code> which sends data, this response sends data too.
	 * 
	 * @param pMap the properties to merge
	 */
	@Override
	public void putAll(Map<? extends String, ? extends Object> pMap)
	{
		// Entries are handled in the iteration order of pMap, and the order matters. A deletedRow
		// entry met after a reload entry is merged against that reload and becomes a reload of all
		// rows, while the opposite order keeps the deleted row.
		for (Map.Entry<? extends String, ? extends Object> entry : pMap.entrySet())
		{
			String sKey = entry.getKey();
			Object oValue = entry.getValue();
			
			if (KEY_RELOAD.equals(sKey))
			{
				// A reload value that is not a Number, including null, is skipped and leaves this
				// response's reload unchanged. Any Number is narrowed to int, so a Long 7 merges
				// as 7.
				if (oValue instanceof Number)
				{
					updateReload(((Number)oValue).intValue());
				}
			}
			else if (KEY_DELETEDROW.equals(sKey))
			{
				// Unlike reload, a non-numeric or null deletedRow is not skipped: it becomes null,
				// which updateDeletedRow answers with a reload of all rows.
				updateDeletedRow(oValue instanceof Number ? Integer.valueOf(((Number)oValue).intValue()) : null);
			}
			else if (KEY_CHANGEDCOLUMNNAMES.equals(sKey) && oValue instanceof String[])
			{
				// Old names, old values and the incoming values are all read before anything is
				// written, because setChangedValues and setChangedColumnNames overwrite the very
				// entries being merged.
				String[] saOldNames = getChangedColumnNames();
				Object oOldValues = get("changedValues");
				Object oNewValues = pMap.get("changedValues");
				// Example: old names {a, b} with values {1, 2} and new names {b, c} with values
				// {20, 30} join to {a, b, c} with values {1, 20, 30}, because the incoming value
				// wins for b.
				String[] saNames = join(saOldNames, (String[])oValue);
				
				// When neither side has an Object[] of values, changedValues is left as it was and
				// only the names are joined.
				if (oOldValues instanceof Object[] || oNewValues instanceof Object[])
				{
					setChangedValues(mergeValues(saNames, saOldNames, oOldValues instanceof Object[] ? (Object[])oOldValues : null,
					                             (String[])oValue, oNewValues instanceof Object[] ? (Object[])oNewValues : null));
				}
				
				setChangedColumnNames(saNames);
			}
			else if ("changedValues".equals(sKey) && pMap.get(KEY_CHANGEDCOLUMNNAMES) instanceof String[])
			{
				// merged together with the changed column names
			}
			else
			{
				// Every other key overwrites the current value, e.g. selectedRow or readOnly from
				// the merged-in map wins. This includes changedValues when it arrives without
				// String[] column names.
				put(sKey, oValue);
			}
		}
		
		// bSendData is not a property, so the loop does not carry it and it is copied here
		// instead. A merge only ever switches it on, never off.
		if (pMap instanceof DataProviderChangedResponse && ((DataProviderChangedResponse)pMap).bSendData)
		{
			bSendData = true;
		}
	}
	
	/**
	 * Sets the row to reload, <code>-1</code> to reload all rows. A row set before is replaced.
	 * 
	 * @param pRow the row index or <code>-1</code>
	 */
	public void setReload(int pRow)
	{
		put(KEY_RELOAD, pRow);
	}
	
	/**
	 * Gets the row to reload.
	 * 
	 * @return the row index, <code>-1</code> for all rows (also if no reload is set)
	 */
	public int getReload()
	{
		// The -1 default makes an unset reload read the same as reload all, so callers that must
		// tell the two apart use isReloadSet.
		return getInteger(KEY_RELOAD, -1);
	}
	
	/**
	 * Adds a row to reload. If no reload is set, the row is reloaded. If another row is already
	 * reloaded, all rows are reloaded (<code>-1</code>).
	 * 
	 * @param pRow the row index or <code>-1</code> for all rows
	 */
	public void updateReload(int pRow)
	{
		// Example: with nothing set, updateReload(3) stores 3. A later updateReload(3) keeps 3,
		// while updateReload(5) stores -1, and once -1 is stored it stays -1.
		if (!isReloadSet())
		{
			setReload(pRow);
		}
		else if (getReload() != pRow)
		{
			setReload(-1);
		}
	}
	
	/**
	 * Gets whether a reload is set.
	 * 
	 * @return <code>true</code> if rows have to be reloaded
	 */
	public boolean isReloadSet()
	{
		return containsKey(KEY_RELOAD);
	}
	
	/**
	 * Removes the reload.
	 */
	public void clearReload()
	{
		remove(KEY_RELOAD);
	}
	
	/**
	 * Adds a deleted row. If no row was deleted and no reload is set, the client removes the row.
	 * An unknown row (<code>null</code>), a second deleted row or a deletion after a reload is
	 * sent as reload of all rows, because the row indexes are no longer valid.
	 * 
	 * @param pRow the index of the deleted row or <code>null</code> if it is unknown
	 */
	public void updateDeletedRow(Integer pRow)
	{
		// An unknown row can not be tracked, so any earlier deleted row is dropped and all rows
		// are reloaded.
		if (pRow == null)
		{
			remove(KEY_DELETEDROW);
			setReload(-1);
		}
		else if (isDeletedRowSet() || isReloadSet())
		{
			// A second deletion, or a deletion while a reload is pending, becomes a reload of all
			// rows unless it repeats the same deleted row. Example: with deletedRow 4 set,
			// updateDeletedRow(4) changes nothing, while updateDeletedRow(6) removes deletedRow
			// and sets reload -1. With only reload 2 set, updateDeletedRow(2) also gives reload
			// -1, because no stored deletedRow equals 2.
			if (!pRow.equals(get(KEY_DELETEDROW)))
			{
				remove(KEY_DELETEDROW);
				setReload(-1);
			}
		}
		else
		{
			// This is reached only when neither a deleted row nor a reload is set, so the client
			// can remove just this one row.
			put(KEY_DELETEDROW, pRow);
		}
	}
	
	/**
	 * Gets whether a deleted row is set.
	 * 
	 * @return <code>true</code> if the client has to remove a deleted row
	 */
	public boolean isDeletedRowSet()
	{
		return containsKey(KEY_DELETEDROW);
	}
	
	/**
	 * Sets whether the server sends the data of the reloaded rows, instead of the client fetching
	 * them. This is no property of the response itself.
	 * 
	 * @param pSendData <code>true</code> to send the data
	 */
	public void setSendData(boolean pSendData)
	{
		// The flag lives in a field, not in the property map, so keySet, hasProperties and the
		// entries putAll copies never see it. Only the final step of putAll transfers it.
		bSendData = pSendData;
	}
	
	/**
	 * Gets whether the server sends the data of the reloaded rows.
	 * 
	 * @return <code>true</code> to send the data
	 */
	public boolean isSendData()
	{
		return bSendData;
	}
	
	/**
	 * Gets whether the response contains changed meta data (read-only state, insert/update/delete
	 * enabled, additional row, changed columns).
	 * 
	 * @return <code>true</code> if meta data changed
	 */
	public boolean hasMetaDataChanges()
	{
		// changedColumnNames, changedValues, reload and the selection are not in META_DATA_KEYS,
		// so a response with only row changes gives false.
		for (String sKey : META_DATA_KEYS)
		{
			if (containsKey(sKey))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the selected row.
	 * 
	 * @param pRow the selected row
	 */
	public void setSelectedRow(int pRow)
	{
		put("selectedRow", pRow);
	}
	
	/**
	 * Gets the selected row.
	 * 
	 * @return the selected row, <code>-1</code> if no selection is set
	 */
	public int getSelectedRow()
	{
		return getInteger("selectedRow", -1);
	}
	
	/**
	 * Sets the selected column.
	 * 
	 * @param pColumnName the selected column name
	 */
	public void setSelectedColumnName(String pColumnName)
	{
		put("selectedColumn", pColumnName);
	}
	
	/**
	 * Gets the selected column.
	 * 
	 * @return the selected column name
	 */
	public String getSelectedColumnName()
	{
		return getString("selectedColumn");
	}
	
	/**
	 * Sets the tree path of the selected node (self joined data books).
	 * 
	 * @param pTreePath the tree path
	 */
	public void setTreePath(int[] pTreePath)
	{
		put("treePath", pTreePath);
	}
	
	/**
	 * Sets the sort definition.
	 * 
	 * @param pSort the sort definition
	 */
	public void setSortDefinition(SortDefinition[] pSort)
	{
		put("sortDefinition", pSort);
	}
	
	/**
	 * Sets whether the data provider is closed.
	 * 
	 * @param pClosed <code>true</code> if closed
	 */
	public void setClosed(boolean pClosed)
	{
		put("isClosed", pClosed);
	}
	
	/**
	 * Sets the names of the columns whose values changed.
	 * 
	 * @param pColumnNames the column names
	 */
	public void setChangedColumnNames(String[] pColumnNames)
	{
		put(KEY_CHANGEDCOLUMNNAMES, pColumnNames);
	}
	
	/**
	 * Gets the names of the columns whose values changed.
	 * 
	 * @return the column names or <code>null</code>
	 */
	public String[] getChangedColumnNames()
	{
		// The map value is cast to String[]. It is null when no names were set, which join treats
		// as an empty list.
		return (String[])get(KEY_CHANGEDCOLUMNNAMES);
	}
	
	/**
	 * Sets the changed values, in the order of the changed column names.
	 * 
	 * @param pValues the values
	 */
	public void setChangedValues(Object[] pValues)
	{
		// The values line up by position with changedColumnNames, which is why putAll merges the
		// two together.
		put("changedValues", pValues);
	}
	
	/**
	 * Sets the descriptions of changed columns.
	 * 
	 * @param pColumns the column descriptions
	 */
	public void setChangedColumns(ColumnDescription[] pColumns)
	{
		// This is stored under changedColumns, a meta data key, unlike changedColumnNames, which
		// names the columns whose values changed.
		put("changedColumns", pColumns);
	}
	
	/**
	 * Sets the read-only state of the data provider.
	 * 
	 * @param pReadOnly <code>true</code> if read-only
	 */
	public void setReadOnly(boolean pReadOnly)
	{
		put("readOnly", pReadOnly);
	}
	
	/**
	 * Sets whether the user may insert rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setInsertEnabled(boolean pEnabled)
	{
		put("insertEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the user may update rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setUpdateEnabled(boolean pEnabled)
	{
		put("updateEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the user may delete rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setDeleteEnabled(boolean pEnabled)
	{
		put("deleteEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the model allows inserting rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setModelInsertEnabled(boolean pEnabled)
	{
		put("modelInsertEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the model allows updating rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setModelUpdateEnabled(boolean pEnabled)
	{
		put("modelUpdateEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the model allows deleting rows.
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setModelDeleteEnabled(boolean pEnabled)
	{
		put("modelDeleteEnabled", pEnabled);
	}
	
	/**
	 * Sets whether the additional row is visible.
	 * 
	 * @param pVisible <code>true</code> if visible
	 */
	public void setAdditionalRowVisible(boolean pVisible)
	{
		put("additionalRowVisible", pVisible);
	}
	
	/**
	 * Sets the record formats of the selected row.
	 * 
	 * @param pFormat the record formats per component id
	 */
	public void setRecordFormat(Map<String, RecordFormat> pFormat)
	{
		put("recordFormat", pFormat);
	}
	
	/**
	 * Sets the read-only format of the selected row.
	 * 
	 * @param pFormat the read-only format
	 */
	public void setReadOnlyFormat(ReadOnlyFormat pFormat)
	{
		put("readOnlyFormat", pFormat);
	}
	
	/**
	 * Joins two lists of column names without duplicates, in the order of first occurrence.
	 * 
	 * @param pFirst the first names, may be <code>null</code>
	 * @param pSecond the second names, may be <code>null</code>
	 * @return the joined names
	 */
	private static String[] join(String[] pFirst, String[] pSecond)
	{
		List<String> liNames = new ArrayList<String>();
		
		// Both inputs are walked in turn, first then second, so each name keeps the position of
		// its first occurrence and a null array is skipped. Example: {a, b} and {b, c} give {a, b,
		// c}, and null and {c} give {c}.
		for (String[] names : new String[][] {pFirst, pSecond})
		{
			if (names != null)
			{
				for (String sName : names)
				{
					if (!liNames.contains(sName))
					{
						liNames.add(sName);
					}
				}
			}
		}
		
		return liNames.toArray(new String[liNames.size()]);
	}
	
	/**
	 * Gets the values for the given names, taken from the second values if the name is there,
	 * otherwise from the first values.
	 * 
	 * @param pNames the joined names
	 * @param pFirstNames the first names, may be <code>null</code>
	 * @param pFirstValues the first values, may be <code>null</code>
	 * @param pSecondNames the second names, may be <code>null</code>
	 * @param pSecondValues the second values, may be <code>null</code>
	 * @return the values in the order of the joined names
	 */
	private static Object[] mergeValues(String[] pNames, String[] pFirstNames, Object[] pFirstValues, String[] pSecondNames, Object[] pSecondValues)
	{
		Object[] oaValues = new Object[pNames.length];
		
		for (int i = 0; i < pNames.length; i++)
		{
			// The second names are searched first, so a value from the merged-in response takes
			// precedence over the current one.
			int iIndex = pSecondNames == null ? -1 : Arrays.asList(pSecondNames).indexOf(pNames[i]);
			
			// The length check covers a value array shorter than its names. Such a name falls back
			// to the first values.
			if (iIndex >= 0 && pSecondValues != null && iIndex < pSecondValues.length)
			{
				oaValues[i] = pSecondValues[iIndex];
			}
			else
			{
				iIndex = pFirstNames == null ? -1 : Arrays.asList(pFirstNames).indexOf(pNames[i]);
				
				if (iIndex >= 0 && pFirstValues != null && iIndex < pFirstValues.length)
				{
					oaValues[i] = pFirstValues[iIndex];
				}
			}
		}
		
		// Slots for names that have no value on either side stay null, e.g. names {a} with no
		// values at all give {null}.
		return oaValues;
	}
	
}	// DataProviderChangedResponse
