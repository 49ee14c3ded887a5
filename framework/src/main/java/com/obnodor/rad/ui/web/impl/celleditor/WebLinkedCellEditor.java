/*
 * Keeps the configuration of a link cell editor as named properties and adds the logic that turns
 * the client's typed text into a filter for the referenced book. getSearchCondition builds that
 * filter from the text, the column view and the additional condition, and getSearchColumn chooses
 * the single column to search when not all columns are searched. selectedRowWhenPossible works the
 * other way round: it reads the key values of the edited row through the link reference and moves
 * the referenced book's selection to the row holding them. Neither helper stores state; both read
 * only the properties set through the setters.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.condition.Or;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * A cell editor of the web UI that selects the value from a referenced data book (link reference). The client
 * searches in the referenced book: {@link #getSearchCondition(IDataRow, String, Object)} builds the filter and
 * {@link #selectedRowWhenPossible(IDataRow, String, IDataBook)} selects the row of the current value.
 */
public class WebLinkedCellEditor extends AbstractWebCellEditor implements ILinkedCellEditor
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public ReferenceDefinition getLinkReference()
	{
		return (ReferenceDefinition)getProperty("linkReference", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLinkReference(ReferenceDefinition pLinkReference)
	{
		setProperty("linkReference", pLinkReference);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		return (ColumnView)getProperty("columnView", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		setProperty("columnView", pColumnView);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICondition getAdditionalCondition()
	{
		return (ICondition)getProperty("additionalCondition", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAdditionalCondition(ICondition pAdditionalCondition)
	{
		setProperty("additionalCondition", pAdditionalCondition);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ColumnMapping getSearchColumnMapping()
	{
		return (ColumnMapping)getProperty("searchColumnMapping", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSearchColumnMapping(ColumnMapping pSearchColumnMapping)
	{
		setProperty("searchColumnMapping", pSearchColumnMapping);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getDisplayReferencedColumnName()
	{
		return (String)getProperty("displayReferencedColumnName", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDisplayReferencedColumnName(String pDisplayReferencedColumnName)
	{
		setProperty("displayReferencedColumnName", pDisplayReferencedColumnName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getDisplayConcatMask()
	{
		return (String)getProperty("displayConcatMask", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDisplayConcatMask(String pDisplayConcatMask)
	{
		setProperty("displayConcatMask", pDisplayConcatMask);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getDoNotClearColumnNames()
	{
		return (String[])getProperty("doNotClearColumnNames", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDoNotClearColumnNames(String[] pDoNotClearColumnNames)
	{
		setProperty("doNotClearColumnNames", pDoNotClearColumnNames);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getPreferredEditorMode()
	{
		// -1 is only the default handed to getInt; this class attaches no meaning to the mode.
		return getInt("preferredEditorMode", -1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPreferredEditorMode(int pPreferredEditorMode)
	{
		setProperty("preferredEditorMode", pPreferredEditorMode);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSearchInAllTableColumns()
	{
		return getBoolean("searchInAllTableColumns", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSearchInAllTableColumns(boolean pSearchInAllTableColumns)
	{
		setProperty("searchInAllTableColumns", pSearchInAllTableColumns);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSearchTextAnywhere()
	{
		return getBoolean("searchTextAnywhere", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSearchTextAnywhere(boolean pSearchTextAnywhere)
	{
		setProperty("searchTextAnywhere", pSearchTextAnywhere);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isSortByColumnName()
	{
		return getBoolean("sortByColumnName", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSortByColumnName(boolean pSortByColumnName)
	{
		setProperty("sortByColumnName", pSortByColumnName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isTableHeaderVisible()
	{
		return getBoolean("tableHeaderVisible", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTableHeaderVisible(boolean pTableHeaderVisible)
	{
		setProperty("tableHeaderVisible", pTableHeaderVisible);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isTableReadonly()
	{
		return getBoolean("tableReadonly", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTableReadonly(boolean pTableReadonly)
	{
		setProperty("tableReadonly", pTableReadonly);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isValidationEnabled()
	{
		// Unlike the other flags here, validation is on unless switched off, because true is the
		// default passed.
		return getBoolean("validationEnabled", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setValidationEnabled(boolean pValidationEnabled)
	{
		setProperty("validationEnabled", pValidationEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDimension getPopupSize()
	{
		return (IDimension)getProperty("popupSize", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPopupSize(IDimension pPopupSize)
	{
		setProperty("popupSize", pPopupSize);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoOpenPopup()
	{
		return getBoolean("autoOpenPopup", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		setProperty("autoOpenPopup", pAutoOpenPopup);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return getInt("horizontalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_DEFAULT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the condition that searches the text of the client in the referenced data book: the value is
	 * searched (ignoring the case) at the start of the displayed column, or anywhere with
	 * {@link #isSearchTextAnywhere()}, or in all columns of the column view with
	 * {@link #isSearchInAllTableColumns()}. The additional condition is added.
	 * 
	 * @param pDataRow the edited data row
	 * @param pColumnName the edited column
	 * @param pValue the searched text
	 * @return the condition or <code>null</code> if there is no text and no additional condition
	 */
	public Object getSearchCondition(IDataRow pDataRow, String pColumnName, Object pValue)
	{
		// Stays null unless text or an additional condition is present.
		ICondition cond = null;
		
		// Text whose toString is empty counts as no text. For null or "", the result is only the
		// additional condition, or null if there is none.
		if (pValue != null && pValue.toString().length() > 0)
		{
			// The text always gets a trailing wildcard and gets a leading one only with
			// searchTextAnywhere: typing ab gives "ab*" or "*ab*". Concatenation calls toString on
			// non-String values, so the number 12 becomes "12*".
			String sPattern = (isSearchTextAnywhere() ? "*" : "") + pValue + "*";
			
			ColumnView view = getColumnView();
			
			// Searching all columns needs a column view with at least one column. With no view, an
			// empty view or the flag off, the else branch searches a single column instead.
			if (isSearchInAllTableColumns() && view != null && view.getColumnNames().length > 0)
			{
				String[] sColumns = view.getColumnNames();
				ICondition[] conds = new ICondition[sColumns.length];
				
				for (int i = 0; i < sColumns.length; i++)
				{
					// Every column gets the same pattern and the Or joins them. For example,
					// columns NAME and CITY with text ab give Or(LikeIgnoreCase(NAME, "ab*"),
					// LikeIgnoreCase(CITY, "ab*")).
					conds[i] = new LikeIgnoreCase(sColumns[i], sPattern);
				}
				
				cond = new Or(conds);
			}
			else
			{
				// Only one column is searched in this branch, and getSearchColumn chooses which.
				cond = new LikeIgnoreCase(getSearchColumn(pColumnName), sPattern);
			}
		}
		
		ICondition condAdditional = getAdditionalCondition();
		
		if (condAdditional != null)
		{
			// The additional condition applies with or without text. It is used alone when there
			// is no text condition; otherwise it is joined with and, so text ab and additional
			// condition A give (NAME like "ab*") and A.
			cond = cond == null ? condAdditional : cond.and(condAdditional);
		}
		
		return cond;
	}
	
	/**
	 * Selects the row of the referenced data book that holds the current value of the edited row, if the
	 * (filtered) book has such a row.
	 * 
	 * @param pDataRow the edited data row
	 * @param pColumnName the edited column
	 * @param pDataBook the referenced data book
	 * @throws ModelException if the search or selection fails
	 */
	public void selectedRowWhenPossible(IDataRow pDataRow, String pColumnName, IDataBook pDataBook) throws ModelException
	{
		// Without a link reference, edited row or referenced book there is nothing to match, so
		// the method returns and the book's selection stays as it was.
		ReferenceDefinition ref = getLinkReference();
		
		if (ref == null || pDataRow == null || pDataBook == null)
		{
			return;
		}
		
		// The local key columns of the edited row and the key columns of the referenced book are
		// paired by index below.
		String[] sColumns = ref.getColumnNames();
		String[] sRefColumns = ref.getReferencedColumnNames();
		
		// Null column arrays end the method the same way, without touching the selection.
		if (sColumns == null || sRefColumns == null)
		{
			return;
		}
		
		ICondition cond = null;
		
		// The loop stops at the shorter array, so an extra local or referenced column is ignored.
		for (int i = 0; i < sColumns.length && i < sRefColumns.length; i++)
		{
			Object oValue = pDataRow.getValue(sColumns[i]);
			
			if (oValue == null)
			{
				// without the key value there is no row to select
				return;
			}
			
			// Each pair adds one Equals, and the pairs are joined with and. For example, columns
			// {CUST_ID} to {ID} with CUST_ID = 7 give ID = 7, and a two-column key gives (A = x)
			// and (B = y).
			ICondition condColumn = new Equals(sRefColumns[i], oValue);
			
			cond = cond == null ? condColumn : cond.and(condColumn);
		}
		
		// cond is still null only when either array is empty; then nothing is searched.
		if (cond != null)
		{
			// A negative index is taken as no match, and the selection is left unchanged. In the
			// example above, a match at index 3 makes row 3 the selected row.
			int iRow = pDataBook.searchNext(cond);
			
			if (iRow >= 0)
			{
				pDataBook.setSelectedRow(iRow);
			}
		}
	}
	
	/**
	 * Gets the column of the referenced book that the client searches: the displayed column or the
	 * referenced column of the edited column.
	 * 
	 * @param pColumnName the edited column
	 * @return the search column
	 */
	private String getSearchColumn(String pColumnName)
	{
		// The display column wins if set. Otherwise the link reference is asked for the column
		// that belongs to pColumnName; if that also gives null, or there is no reference, the
		// edited column name itself is searched.
		String sColumn = getDisplayReferencedColumnName();
		
		if (sColumn == null)
		{
			ReferenceDefinition ref = getLinkReference();
			
			if (ref != null)
			{
				sColumn = ref.getReferencedColumnName(pColumnName);
			}
		}
		
		return sColumn != null ? sColumn : pColumnName;
	}
	
}	// WebLinkedCellEditor
