/*
 * Wraps a platform editor created by the factory and forwards almost every call to it through
 * uiResource, so application code can edit one column of a data row without depending on the
 * platform. The data row, column name and cell editor setters rethrow a ModelException as
 * IllegalArgumentException, so callers need no checked handling. The placeholder is kept
 * untranslated in this object and is pushed translated to the platform editor both when it is set
 * and when the translation changes. getCurrentCellEditor falls back to the cell editor of the
 * column's data type when no own cell editor is set.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.component.IEditable;
import jvx.rad.ui.component.IPlaceholder;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.EventHandler;

/**
 * The <code>UIEditor</code> is a generic editor for one column of a data row. It shows and edits the
 * value with its cell editor, or with the cell editor of the column's data type.
 */
public class UIEditor extends UIComponent<IEditor> implements IEditor, IPlaceholder
{
	/** The untranslated placeholder. */
	private String placeholder;

	/**
	 * Creates a new <code>UIEditor</code>.
	 */
	public UIEditor()
	{
		// The factory in use at construction time fixes the platform implementation; every later
		// call on this object is forwarded to that one editor.
		super(UIFactoryManager.getFactory().createEditor());
	}

	/**
	 * Creates a new <code>UIEditor</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 */
	public UIEditor(IDataRow pDataRow, String pColumnName)
	{
		this();

		// The data row is set before the column name, and each setter rethrows a ModelException as
		// IllegalArgumentException, so this constructor can fail with that exception.
		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return uiResource.getDataRow();
	}

	/**
	 * Sets the data row that is edited.
	 *
	 * @param pDataRow the data row
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		try
		{
			uiResource.setDataRow(pDataRow);
		}
		catch (ModelException me)
		{
			// The ModelException is kept as the cause and its message is reused, so callers still
			// see the model's reason without handling a checked exception.
			throw new IllegalArgumentException(me.getMessage(), me);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return uiResource.getColumnName();
	}

	/**
	 * Sets the name of the column that is edited.
	 *
	 * @param pColumnName the column name
	 */
	public void setColumnName(String pColumnName)
	{
		try
		{
			uiResource.setColumnName(pColumnName);
		}
		catch (ModelException me)
		{
			throw new IllegalArgumentException(me.getMessage(), me);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		return uiResource.getCellEditor();
	}

	/**
	 * Sets the cell editor. <code>null</code> uses the cell editor of the column's data type.
	 *
	 * @param pCellEditor the cell editor
	 */
	public void setCellEditor(ICellEditor pCellEditor)
	{
		try
		{
			uiResource.setCellEditor(pCellEditor);
		}
		catch (ModelException me)
		{
			throw new IllegalArgumentException(me.getMessage(), me);
		}
	}

	/**
	 * Gets the cell editor in use: the own cell editor, or the cell editor of the column's data type.
	 *
	 * @return the cell editor or <code>null</code> if the editor has no column yet
	 */
	public ICellEditor getCurrentCellEditor()
	{
		// An own cell editor always wins; the cell editor of the data type is looked up only when
		// none is set.
		ICellEditor cellEditor = getCellEditor();

		if (cellEditor == null)
		{
			IDataRow dataRow = getDataRow();
			String columnName = getColumnName();

			// Without both a data row and a column name there is nothing to look up, and the null
			// from getCellEditor is returned as is.
			if (dataRow != null && columnName != null)
			{
				try
				{
					ColumnDefinition column = dataRow.getRowDefinition().getColumnDefinition(columnName);

					cellEditor = column.getDataType().getCellEditor();
				}
				catch (ModelException me)
				{
					// A ModelException from the lookup yields null instead of propagating, so
					// callers must handle null even when a row and a column are set.
					return null;
				}
			}
		}

		return cellEditor;
	}

	/**
	 * Sets a cell formatter that calls the named method of an object.
	 *
	 * @param pObject the object
	 * @param pMethodName the method with the parameters of {@link ICellFormatter#getCellFormat}
	 */
	public void setCellFormatter(Object pObject, String pMethodName)
	{
		// EventHandler builds an ICellFormatter whose getCellFormat calls the named method on
		// pObject; that listener then goes through setCellFormatter(ICellFormatter) to the
		// platform editor.
		setCellFormatter(new EventHandler<ICellFormatter>(ICellFormatter.class).createListener(pObject, pMethodName));
	}

	/**
	 * Sets whether the value can be edited. A platform editor without an own editable state is
	 * enabled or disabled instead.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	public void setEditable(boolean pEditable)
	{
		// Platform editors that don't implement IEditable are switched with setEnabled instead, so
		// passing false disables the whole control on those platforms.
		if (uiResource instanceof IEditable)
		{
			((IEditable)uiResource).setEditable(pEditable);
		}
		else
		{
			uiResource.setEnabled(pEditable);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		return placeholder;
	}

	/**
	 * Sets the placeholder that is shown while the value is empty. It is shown translated.
	 *
	 * @param pPlaceholder the untranslated placeholder
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		// The raw text is stored so that updateTranslation can translate it again after a language
		// change; a platform editor without IPlaceholder never receives it.
		placeholder = pPlaceholder;

		if (uiResource instanceof IPlaceholder)
		{
			((IPlaceholder)uiResource).setPlaceholder(translate(pPlaceholder));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// A null placeholder is skipped here, so a translation change never pushes null to the
		// platform editor; only setPlaceholder forwards a null.
		if (placeholder != null && uiResource instanceof IPlaceholder)
		{
			((IPlaceholder)uiResource).setPlaceholder(translate(placeholder));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSavingImmediate()
	{
		return uiResource.isSavingImmediate();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		uiResource.setSavingImmediate(pSavingImmediate);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return uiResource.isBorderVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		uiResource.setBorderVisible(pVisible);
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
}
