/*
 * Wraps the linked cell editor that the factory creates and forwards the reference, search,
 * display, table and popup settings to it unchanged. Only the column view has logic here: an
 * explicitly set view wins, and otherwise the default column view is pushed to the platform
 * editor. The columnViewSet flag records which case holds, so setColumnView and
 * setDefaultColumnView can be called in any order and the platform editor still shows the right
 * view.
 */
package jvx.rad.genui.celleditor;

import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ColumnView;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * The <code>UILinkedCellEditor</code> edits a value by choosing a row of a referenced data book; the columns of the reference are copied.
 */
public class UILinkedCellEditor extends UICellEditor<ILinkedCellEditor> implements ILinkedCellEditor
{
	/** The column view that is used if no column view is set. */
	private ColumnView defaultColumnView;

	/** Whether a column view was set. */
	private boolean columnViewSet;

	/**
	 * Creates a new <code>UILinkedCellEditor</code>.
	 */
	public UILinkedCellEditor()
	{
		// The platform editor must exist before any setting, since every accessor below goes
		// straight to uiResource.
		super(UIFactoryManager.getFactory().createLinkedCellEditor());
	}

	/**
	 * Creates a new <code>UILinkedCellEditor</code> for a reference.
	 *
	 * @param pLinkReference the reference to the data book to choose from
	 */
	public UILinkedCellEditor(ReferenceDefinition pLinkReference)
	{
		this();

		// Setting the reference after this() means it lands on the platform editor the factory has
		// just made.
		setLinkReference(pLinkReference);
	}

	/**
	 * Sets the columns of the referenced data book that are shown in the popup.
	 *
	 * @param pColumnView the column view or <code>null</code> to use the default column view
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		// A null argument clears the flag, so later default changes reach the platform editor
		// again.
		columnViewSet = pColumnView != null;

		// Example: with default D, setColumnView(V) shows V, and setColumnView(null) then shows D
		// again, or null if no default was set.
		uiResource.setColumnView(pColumnView != null ? pColumnView : defaultColumnView);
	}

	/**
	 * Gets the column view that is used if no column view is set.
	 *
	 * @return the default column view or <code>null</code>
	 */
	public ColumnView getDefaultColumnView()
	{
		// Returns the stored field, which can differ from getColumnView while an explicit view is
		// active.
		return defaultColumnView;
	}

	/**
	 * Sets the column view that is used if no column view is set.
	 *
	 * @param pColumnView the default column view
	 */
	public void setDefaultColumnView(ColumnView pColumnView)
	{
		// The default is stored even while an explicit view is active, so it is ready when
		// setColumnView(null) falls back to it.
		defaultColumnView = pColumnView;

		// Without this check, a default set after setColumnView(V) would replace V on the platform
		// editor.
		if (!columnViewSet)
		{
			uiResource.setColumnView(pColumnView);
		}
	}

	/**
	 * Sets the size of the popup.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setPopupSize(int pWidth, int pHeight)
	{
		// Wraps the two numbers in a UIDimension and goes through setPopupSize(IDimension), so
		// (400, 300) becomes a popup 400 wide and 300 high.
		setPopupSize(new UIDimension(pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public ReferenceDefinition getLinkReference()
	{
		return uiResource.getLinkReference();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLinkReference(ReferenceDefinition pLinkReference)
	{
		uiResource.setLinkReference(pLinkReference);
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		// Read from the platform editor, so this is the explicit view if one is set, else the
		// default that was last pushed.
		return uiResource.getColumnView();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICondition getAdditionalCondition()
	{
		return uiResource.getAdditionalCondition();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAdditionalCondition(ICondition pCondition)
	{
		// The condition is forwarded as is; nothing here combines it with the link reference.
		uiResource.setAdditionalCondition(pCondition);
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnMapping getSearchColumnMapping()
	{
		return uiResource.getSearchColumnMapping();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSearchColumnMapping(ColumnMapping pSearchColumnMapping)
	{
		uiResource.setSearchColumnMapping(pSearchColumnMapping);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDisplayReferencedColumnName()
	{
		return uiResource.getDisplayReferencedColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDisplayReferencedColumnName(String pDisplayReferencedColumnName)
	{
		// Stored only on the platform editor; this wrapper keeps no copy of the display settings.
		uiResource.setDisplayReferencedColumnName(pDisplayReferencedColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDisplayConcatMask()
	{
		return uiResource.getDisplayConcatMask();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDisplayConcatMask(String pDisplayConcatMask)
	{
		uiResource.setDisplayConcatMask(pDisplayConcatMask);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getDoNotClearColumnNames()
	{
		// Returns whatever array the platform editor holds; nothing here copies it.
		return uiResource.getDoNotClearColumnNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDoNotClearColumnNames(String[] pColumnNames)
	{
		uiResource.setDoNotClearColumnNames(pColumnNames);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPreferredEditorMode()
	{
		return uiResource.getPreferredEditorMode();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreferredEditorMode(int pPreferredEditorMode)
	{
		// No range check is done here; the int goes to the platform editor as given.
		uiResource.setPreferredEditorMode(pPreferredEditorMode);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSearchInAllTableColumns()
	{
		return uiResource.isSearchInAllTableColumns();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSearchInAllTableColumns(boolean pSearchInAllTableColumns)
	{
		uiResource.setSearchInAllTableColumns(pSearchInAllTableColumns);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSearchTextAnywhere()
	{
		return uiResource.isSearchTextAnywhere();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSearchTextAnywhere(boolean pSearchTextAnywhere)
	{
		uiResource.setSearchTextAnywhere(pSearchTextAnywhere);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSortByColumnName()
	{
		return uiResource.isSortByColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSortByColumnName(boolean pSortByColumnName)
	{
		uiResource.setSortByColumnName(pSortByColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTableHeaderVisible()
	{
		return uiResource.isTableHeaderVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTableHeaderVisible(boolean pTableHeaderVisible)
	{
		uiResource.setTableHeaderVisible(pTableHeaderVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTableReadonly()
	{
		return uiResource.isTableReadonly();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTableReadonly(boolean pTableReadonly)
	{
		uiResource.setTableReadonly(pTableReadonly);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValidationEnabled()
	{
		return uiResource.isValidationEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValidationEnabled(boolean pValidationEnabled)
	{
		uiResource.setValidationEnabled(pValidationEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPopupSize()
	{
		return uiResource.getPopupSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPopupSize(IDimension pPopupSize)
	{
		// The int overload ends in this method, so overriding this one covers both ways of setting
		// the popup size.
		uiResource.setPopupSize(pPopupSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoOpenPopup()
	{
		return uiResource.isAutoOpenPopup();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		uiResource.setAutoOpenPopup(pAutoOpenPopup);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
