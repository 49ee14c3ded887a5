package jvx.rad.ui.celleditor;

import jvx.rad.model.ColumnView;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The <code>ILinkedCellEditor</code> edits a value by choosing a row of a referenced data book in a popup table; the reference copies the columns of the chosen row.
 */
public interface ILinkedCellEditor extends IComboCellEditor
{
	/**
	 * Gets the reference to the data book the values are chosen from.
	 * 
	 * @return the reference to the data book the values are chosen from
	 */
	public ReferenceDefinition getLinkReference();

	/**
	 * Sets the reference to the data book the values are chosen from.
	 * 
	 * @param pLinkReference the link reference
	 */
	public void setLinkReference(ReferenceDefinition pLinkReference);

	/**
	 * Gets the columns shown in the popup table (<code>null</code> for the column view of the referenced data book).
	 * 
	 * @return the columns shown in the popup table (<code>null</code> for the column view of the referenced data book)
	 */
	public ColumnView getColumnView();

	/**
	 * Sets the columns shown in the popup table (<code>null</code> for the column view of the referenced data book).
	 * 
	 * @param pColumnView the column view
	 */
	public void setColumnView(ColumnView pColumnView);

	/**
	 * Gets the condition that limits the rows that can be chosen.
	 * 
	 * @return the condition that limits the rows that can be chosen
	 */
	public ICondition getAdditionalCondition();

	/**
	 * Sets the condition that limits the rows that can be chosen.
	 * 
	 * @param pCondition the condition
	 */
	public void setAdditionalCondition(ICondition pCondition);

	/**
	 * Gets the mapping of columns of the edited row that limit the rows that can be chosen to the rows with the same values.
	 * 
	 * @return the mapping of columns of the edited row that limit the rows that can be chosen to the rows with the same values
	 */
	public ColumnMapping getSearchColumnMapping();

	/**
	 * Sets the mapping of columns of the edited row that limit the rows that can be chosen to the rows with the same values.
	 * 
	 * @param pSearchColumnMapping the search column mapping
	 */
	public void setSearchColumnMapping(ColumnMapping pSearchColumnMapping);

	/**
	 * Gets the column of the referenced data book that is shown instead of the value (<code>null</code> to show the value).
	 * 
	 * @return the column of the referenced data book that is shown instead of the value (<code>null</code> to show the value)
	 */
	public String getDisplayReferencedColumnName();

	/**
	 * Sets the column of the referenced data book that is shown instead of the value (<code>null</code> to show the value).
	 * 
	 * @param pDisplayReferencedColumnName the display referenced column name
	 */
	public void setDisplayReferencedColumnName(String pDisplayReferencedColumnName);

	/**
	 * Gets the mask that joins the values of the shown columns of the referenced row into the displayed text (<code>null</code> to show the value).
	 * 
	 * @return the mask that joins the values of the shown columns of the referenced row into the displayed text (<code>null</code> to show the value)
	 */
	public String getDisplayConcatMask();

	/**
	 * Sets the mask that joins the values of the shown columns of the referenced row into the displayed text (<code>null</code> to show the value).
	 * 
	 * @param pDisplayConcatMask the display concat mask
	 */
	public void setDisplayConcatMask(String pDisplayConcatMask);

	/**
	 * Gets the columns of the edited row that are kept when the value is cleared.
	 * 
	 * @return the columns of the edited row that are kept when the value is cleared
	 */
	public String[] getDoNotClearColumnNames();

	/**
	 * Sets the columns of the edited row that are kept when the value is cleared.
	 * 
	 * @param pColumnNames the column names
	 */
	public void setDoNotClearColumnNames(String[] pColumnNames);

	/**
	 * Gets how editing starts in a table: 0 on double click, 1 on single click.
	 * 
	 * @return how editing starts in a table: 0 on double click, 1 on single click
	 */
	public int getPreferredEditorMode();

	/**
	 * Sets how editing starts in a table: 0 on double click, 1 on single click.
	 * 
	 * @param pPreferredEditorMode the preferred editor mode
	 */
	public void setPreferredEditorMode(int pPreferredEditorMode);

	/**
	 * Tells whether the entered text is searched in all shown columns of the popup table instead of the referenced column only.
	 * 
	 * @return whether the entered text is searched in all shown columns of the popup table instead of the referenced column only
	 */
	public boolean isSearchInAllTableColumns();

	/**
	 * Sets whether the entered text is searched in all shown columns of the popup table instead of the referenced column only.
	 * 
	 * @param pSearchInAllTableColumns the search in all table columns
	 */
	public void setSearchInAllTableColumns(boolean pSearchInAllTableColumns);

	/**
	 * Tells whether the entered text may occur anywhere in a value instead of at its start.
	 * 
	 * @return whether the entered text may occur anywhere in a value instead of at its start
	 */
	public boolean isSearchTextAnywhere();

	/**
	 * Sets whether the entered text may occur anywhere in a value instead of at its start.
	 * 
	 * @param pSearchTextAnywhere the search text anywhere
	 */
	public void setSearchTextAnywhere(boolean pSearchTextAnywhere);

	/**
	 * Tells whether the rows in the popup are sorted by the edited column.
	 * 
	 * @return whether the rows in the popup are sorted by the edited column
	 */
	public boolean isSortByColumnName();

	/**
	 * Sets whether the rows in the popup are sorted by the edited column.
	 * 
	 * @param pSortByColumnName the sort by column name
	 */
	public void setSortByColumnName(boolean pSortByColumnName);

	/**
	 * Tells whether the popup table shows column headers.
	 * 
	 * @return whether the popup table shows column headers
	 */
	public boolean isTableHeaderVisible();

	/**
	 * Sets whether the popup table shows column headers.
	 * 
	 * @param pTableHeaderVisible the table header visible
	 */
	public void setTableHeaderVisible(boolean pTableHeaderVisible);

	/**
	 * Tells whether the popup table is read-only.
	 * 
	 * @return whether the popup table is read-only
	 */
	public boolean isTableReadonly();

	/**
	 * Sets whether the popup table is read-only.
	 * 
	 * @param pTableReadonly the table readonly
	 */
	public void setTableReadonly(boolean pTableReadonly);

	/**
	 * Tells whether an entered value must be one of the referenced values.
	 * 
	 * @return whether an entered value must be one of the referenced values
	 */
	public boolean isValidationEnabled();

	/**
	 * Sets whether an entered value must be one of the referenced values.
	 * 
	 * @param pValidationEnabled the validation enabled
	 */
	public void setValidationEnabled(boolean pValidationEnabled);
}
