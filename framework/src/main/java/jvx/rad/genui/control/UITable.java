/*
 * Wraps a platform table created by the factory and forwards its properties, editing calls and
 * data book to it. The only logic of its own keeps the platform table's translation in step with
 * this component: whenever the translation is set or updated, the resolved translation is passed
 * down so that the platform can translate its column headers. Everything else is plain delegation,
 * and no state is kept here.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ICellToolTip;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.TranslationMap;

/**
 * The <code>UITable</code> is a generic table that shows and edits the rows of a data book.
 */
public class UITable extends UIComponent<ITable> implements ITable
{
	/**
	 * Creates a new <code>UITable</code>.
	 */
	public UITable()
	{
		super(UIFactoryManager.getFactory().createTable());
	}

	/**
	 * Creates a new <code>UITable</code> for a data book.
	 *
	 * @param pDataBook the data book
	 */
	public UITable(IDataBook pDataBook)
	{
		// The no-argument constructor runs first, so uiResource exists before the data book is
		// forwarded to it.
		this();

		setDataBook(pDataBook);
	}

	/**
	 * Sets the translation of this table; the platform table translates its column headers with it.
	 *
	 * @param pTranslation the translation or <code>null</code> to use the parent's translation
	 */
	@Override
	public void setTranslation(TranslationMap pTranslation)
	{
		super.setTranslation(pTranslation);

		// getTranslation() is passed rather than the argument, so whatever the superclass resolved
		// reaches the platform table, which can be an inherited translation when pTranslation is
		// null.
		uiResource.setTranslation(getTranslation());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// When translation is disabled the platform table gets null and shows untranslated
		// headers; otherwise it gets the current translation, which may have changed since
		// setTranslation was called.
		uiResource.setTranslation(isTranslationEnabled() ? getTranslation() : null);
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		return uiResource.getColumnView();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		uiResource.setColumnView(pColumnView);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellToolTip(ICellToolTip pCellToolTip)
	{
		uiResource.setCellToolTip(pCellToolTip);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoResize()
	{
		return uiResource.isAutoResize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoResize(boolean pAutoResize)
	{
		uiResource.setAutoResize(pAutoResize);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowHorizontalLines()
	{
		return uiResource.isShowHorizontalLines();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowHorizontalLines(boolean pShow)
	{
		uiResource.setShowHorizontalLines(pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowVerticalLines()
	{
		return uiResource.isShowVerticalLines();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowVerticalLines(boolean pShow)
	{
		uiResource.setShowVerticalLines(pShow);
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
	public void setTableHeaderVisible(boolean pVisible)
	{
		uiResource.setTableHeaderVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowFocusRect(boolean pShow)
	{
		uiResource.setShowFocusRect(pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowSelection(boolean pShow)
	{
		uiResource.setShowSelection(pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSortOnHeaderEnabled(boolean pEnabled)
	{
		uiResource.setSortOnHeaderEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startEditing()
	{
		uiResource.startEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return uiResource.getDataBook();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		uiResource.setDataBook(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		uiResource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		uiResource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		uiResource.cancelEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return uiResource.getCellFormatter();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		uiResource.setCellFormatter(pCellFormatter);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return uiResource.isEditable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		// Editability is set on the platform table directly; there is no fallback to setEnabled as
		// there is in UIEditor.
		uiResource.setEditable(pEditable);
	}
}
