/*
 * Carries one block of rows of a data provider to the client under the name dal.fetch. The block
 * holds the column names, the records as value arrays in that column order, the row range from and
 * to, and whether all rows are fetched. It also says whether the client clears its rows first,
 * plus the selection, master row, tree path, sort and formats. Every setter writes one property
 * and the selection getters read the same keys. Unlike DataProviderChangedResponse, nothing is
 * merged, so a second call simply replaces the value.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.ReadOnlyFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.RecordFormat;
import com.obnodor.rad.server.http.rest.bean.application.ui.dal.SortDefinition;

import java.util.List;
import java.util.Map;

/**
 * A <code>FetchResponse</code> sends rows of a data provider: the column names, the records of
 * a range of rows, the selection and the formats of the cells.
 */
public class FetchResponse extends DataAccessLayerResponse
{
	/** the bean name of this object. */
	public static final String NAME = "dal.fetch";
	
	/**
	 * Initializes a new instance of <code>FetchResponse</code>.
	 */
	public FetchResponse()
	{
		super(NAME);
	}
	
	/**
	 * Sets the column names of the records.
	 * 
	 * @param pColumnNames the column names of the records
	 */
	public void setColumnNames(String[] pColumnNames)
	{
		put("columnNames", pColumnNames);
	}
	
	/**
	 * Sets the records (values in the order of the column names).
	 * 
	 * @param pRecords the records (values in the order of the column names)
	 */
	public void setRecords(List<Object[]> pRecords)
	{
		// Each Object[] must follow the order given to setColumnNames, and the bean does not check
		// their lengths against the names.
		put("records", pRecords);
	}
	
	/**
	 * Sets the index of the first sent row.
	 * 
	 * @param pFrom the index of the first sent row
	 */
	public void setFrom(int pFrom)
	{
		// from and to bound the rows in records, e.g. from 20 and to 39 describe twenty records.
		put("from", pFrom);
	}
	
	/**
	 * Sets the index of the last sent row.
	 * 
	 * @param pTo the index of the last sent row
	 */
	public void setTo(int pTo)
	{
		put("to", pTo);
	}
	
	/**
	 * Sets the whether all rows of the data provider are fetched.
	 * 
	 * @param pAllFetched the whether all rows of the data provider are fetched
	 */
	public void setAllFetched(boolean pAllFetched)
	{
		put("allFetched", pAllFetched);
	}
	
	/**
	 * Sets the whether the client removes its rows before it adds the records.
	 * 
	 * @param pClear the whether the client removes its rows before it adds the records
	 */
	public void setClear(boolean pClear)
	{
		put("clear", pClear);
	}
	
	/**
	 * Sets the selected row.
	 * 
	 * @param pSelectedRow the selected row
	 */
	public void setSelectedRow(int pSelectedRow)
	{
		// The keys selectedRow and selectedColumn are the same ones DataProviderChangedResponse
		// uses, so the selection has one shape in both responses.
		put("selectedRow", pSelectedRow);
	}
	
	/**
	 * Sets the selected column.
	 * 
	 * @param pSelectedColumnName the selected column
	 */
	public void setSelectedColumnName(String pSelectedColumnName)
	{
		put("selectedColumn", pSelectedColumnName);
	}
	
	/**
	 * Gets the selected column.
	 * 
	 * @return the selected column
	 */
	public String getSelectedColumnName()
	{
		return getString("selectedColumn");
	}
	
	/**
	 * Sets the values of the master row.
	 * 
	 * @param pMasterRow the values of the master row
	 */
	public void setMasterRow(Object[] pMasterRow)
	{
		// The master row is a single value array, not a list of records.
		put("masterRow", pMasterRow);
	}
	
	/**
	 * Sets the tree path of the selected node (self joined data books).
	 * 
	 * @param pTreePath the tree path of the selected node (self joined data books)
	 */
	public void setTreePath(int[] pTreePath)
	{
		put("treePath", pTreePath);
	}
	
	/**
	 * Sets the sort definition.
	 * 
	 * @param pSortDefinition the sort definition
	 */
	public void setSortDefinition(SortDefinition[] pSortDefinition)
	{
		put("sortDefinition", pSortDefinition);
	}
	
	/**
	 * Sets the record formats per component id.
	 * 
	 * @param pRecordFormat the record formats per component id
	 */
	public void setRecordFormat(Map<String, RecordFormat> pRecordFormat)
	{
		put("recordFormat", pRecordFormat);
	}
	
	/**
	 * Sets the read-only format of the cells.
	 * 
	 * @param pReadOnlyFormat the read-only format of the cells
	 */
	public void setReadOnlyFormat(ReadOnlyFormat pReadOnlyFormat)
	{
		put("readOnlyFormat", pReadOnlyFormat);
	}
	
	/**
	 * Gets the selected row.
	 * 
	 * @return the selected row, <code>-1</code> if no row is selected or the selection was not set
	 */
	public int getSelectedRow()
	{
		// -1 is the default handed to getInteger for an unset selectedRow.
		return getInteger("selectedRow", -1);
	}

}	// FetchResponse
