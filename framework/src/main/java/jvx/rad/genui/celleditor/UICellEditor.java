/*
 * Base wrapper for cell editors that forwards handler creation to the platform cell editor,
 * together with static lookups that choose the editor for a column. The column lookup tries three
 * sources in order: the data type's own editor, then a registered default choice editor whose
 * allowed values match the column's, then the factory's default for the value class. The IEditor
 * and data-row variants reduce to that column lookup. removeAllDefaultCellEditors clears the
 * per-class defaults held by DataType.
 */
package jvx.rad.genui.celleditor;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIResource;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.DataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.control.IEditor;

/**
 * The <code>UICellEditor</code> is the base of all generic cell editors. It wraps the platform cell
 * editor, which creates the editor handlers of editors and tables, and finds the cell editor of a column.
 *
 * @param <C> the type of the platform cell editor
 */
public class UICellEditor<C extends ICellEditor> extends UIResource<C> implements ICellEditor
{
	/** The value classes of the data types, whose default cell editors can be removed. */
	private static final Class<?>[] TYPE_CLASSES = {String.class, java.math.BigDecimal.class, Long.class, byte[].class, Boolean.class,
			java.sql.Timestamp.class, Object.class};

	/**
	 * Creates a new <code>UICellEditor</code>.
	 *
	 * @param pCellEditor the platform cell editor
	 */
	protected UICellEditor(C pCellEditor)
	{
		super(pCellEditor);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return uiResource.createCellEditorHandler(pCellEditorListener, pDataRow, pColumnName);
	}

	/**
	 * Gets the cell editor of a column: the cell editor of its data type, else the registered default choice
	 * cell editor with the column's allowed values, else the default cell editor of the factory for the value
	 * class.
	 *
	 * @param pColumnDefinition the column definition
	 * @return the cell editor or <code>null</code>
	 */
	public static ICellEditor getCellEditor(ColumnDefinition pColumnDefinition)
	{
		if (pColumnDefinition == null)
		{
			return null;
		}

		IDataType dataType = pColumnDefinition.getDataType();

		// The data type's own editor takes priority over both fallbacks.
		ICellEditor cellEditor = dataType.getCellEditor();

		if (cellEditor == null)
		{
			// The match uses the column's allowed values, so only a choice editor registered with
			// exactly those values is picked.
			cellEditor = UIChoiceCellEditor.getDefaultChoiceCellEditor(pColumnDefinition.getAllowedValues());
		}

		if (cellEditor == null)
		{
			IFactory factory = UIFactoryManager.getFactory();

			// Without a factory the result stays null.
			if (factory != null)
			{
				cellEditor = factory.getDefaultCellEditor(dataType.getTypeClass());
			}
		}

		return cellEditor;
	}

	/**
	 * Gets the cell editor of a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @return the cell editor or <code>null</code>
	 * @throws ModelException if the column does not exist
	 */
	public static ICellEditor getCellEditor(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		if (pDataRow == null || pColumnName == null)
		{
			return null;
		}

		// An unknown column name makes getColumnDefinition throw a ModelException instead of
		// returning null.
		return getCellEditor(pDataRow.getRowDefinition().getColumnDefinition(pColumnName));
	}

	/**
	 * Gets the cell editor an editor uses: its own cell editor or the cell editor of its column.
	 *
	 * @param pEditor the editor
	 * @return the cell editor or <code>null</code>
	 * @throws ModelException if the column does not exist
	 */
	public static ICellEditor getCellEditor(IEditor pEditor) throws ModelException
	{
		// An editor's own cell editor overrides the one derived from its column.
		ICellEditor cellEditor = pEditor.getCellEditor();

		if (cellEditor == null)
		{
			cellEditor = getCellEditor(pEditor.getDataRow(), pEditor.getColumnName());
		}

		return cellEditor;
	}

	/**
	 * Removes the default cell editors of all value classes, so that the factory defaults are used.
	 */
	public static void removeAllDefaultCellEditors()
	{
		// Only the classes listed in TYPE_CLASSES get a null default; every other class keeps its
		// default.
		for (Class<?> clazz : TYPE_CLASSES)
		{
			DataType.setDefaultCellEditor(clazz, null);
		}
	}
}
