/*
 * Shows the rows of a data book in a Vaadin grid whose items are only the row indices 0 to count -
 * 1, while each column computes its cell text from the book on demand. notifyRepaint rebuilds the
 * columns only when the list of column names changes, then resets the items and copies the book's
 * selected row into the grid. Selection flows both ways, and the filling flag keeps the grid from
 * passing back the selection that notifyRepaint itself sets. Choice, date and number columns take
 * their text from the column's cell editor.
 */
package com.obnodor.rad.ui.vaadin.impl.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Grid;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IResource;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ICellToolTip;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * The Vaadin implementation of {@link ITable}: a Vaadin {@link Grid} over the rows of a data book. The
 * items are the row indices, the cells the values of the columns as text. The table is a control of its
 * data book: each change of the book fills the grid anew, and the selected row of the grid is the
 * selected row of the book.
 */
public class VaadinTable extends VaadinComponent<Grid<Integer>> implements ITable
{
	/** the data book. */
	private IDataBook dataBook;

	/** the column view. */
	private ColumnView columnView;

	/** the translation. */
	private TranslationMap translation;

	/** the cell formatter. */
	private ICellFormatter cellFormatter;

	/** the shown columns. */
	private String[] shownColumns = new String[0];

	/** whether the table is editable. */
	private boolean editable = true;

	/** whether the table resizes its columns. */
	private boolean autoResize = true;

	/** whether horizontal lines are shown. */
	private boolean showHorizontalLines = true;

	/** whether vertical lines are shown. */
	private boolean showVerticalLines = true;

	/** whether the grid is being filled. */
	private boolean filling;

	/**
	 * Creates a new table.
	 */
	public VaadinTable()
	{
		super(new Grid<Integer>());

		resource.setSizeFull();
		resource.addStyleName("jvxtable");
		resource.setSelectionMode(Grid.SelectionMode.SINGLE);
		// Only user selections reach the book: while filling is true they are ignored, and a
		// deselection with no first item leaves the book's selected row unchanged.
		resource.addSelectionListener(pEvent ->
		{
			if (!filling && dataBook != null && pEvent.getFirstSelectedItem().isPresent())
			{
				try
				{
					dataBook.setSelectedRow(pEvent.getFirstSelectedItem().get().intValue());
				}
				catch (ModelException me)
				{
					ExceptionHandler.raise(me);
				}
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// Leaving the old book before joining the new one keeps the table a control of at most one
		// book.
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			dataBook.addControl(this);
		}

		notifyRepaint();
	}

	/**
	 * Gets the shown columns: those of the column view, of the book's column view for tables or all.
	 *
	 * @return the column names
	 */
	private String[] getColumnNames()
	{
		// The table's own column view wins, then the view the row definition keeps for ITable,
		// then every column of the row definition; without a book or definition no columns are
		// shown.
		if (columnView != null)
		{
			return columnView.getColumnNames();
		}

		if (dataBook != null && dataBook.getRowDefinition() != null)
		{
			ColumnView view = dataBook.getRowDefinition().getColumnView(ITable.class);

			return view != null ? view.getColumnNames() : dataBook.getRowDefinition().getColumnNames();
		}

		return new String[0];
	}

	/**
	 * Gets the label of a column, translated.
	 *
	 * @param pColumnName the column name
	 * @return the label
	 */
	private String getColumnLabel(String pColumnName)
	{
		// The column name is the fallback whenever the definition can't be read; a set label beats
		// the default label, and the result is translated when a translation is set.
		String sLabel = pColumnName;

		try
		{
			ColumnDefinition column = dataBook.getRowDefinition().getColumnDefinition(pColumnName);

			sLabel = column.getLabel() != null ? column.getLabel() : column.getDefaultLabel();
		}
		catch (Exception ex)
		{
			// the name is the label
		}

		return translation != null ? translation.translate(sLabel) : sLabel;
	}

	/**
	 * Gets the value of a cell as text.
	 *
	 * @param pRow the row index
	 * @param pColumnName the column name
	 * @return the text
	 */
	private String getCellText(Integer pRow, String pColumnName)
	{
		try
		{
			IDataRow row = dataBook.getDataRow(pRow.intValue());
			IDataType type = dataBook.getRowDefinition().getColumnDefinition(pColumnName).getDataType();
			ICellEditor editor = type.getCellEditor() != null ? type.getCellEditor() : getFactory().getDefaultCellEditor(type.getTypeClass());
			// a choice column shows its display values, as the choice editor does; an enum editor wraps a choice editor
			Object choice = editor instanceof IResource ? ((IResource)editor).getResource() : editor;
			// The value's position among the allowed values picks the display value: allowed Y, N
			// with display Yes, No shows No for N; a value not allowed gives -1 and the plain
			// string.
			int iIndex = choice instanceof IChoiceCellEditor ? Arrays.asList(((IChoiceCellEditor)choice).getAllowedValues()).indexOf(row.getValue(pColumnName)) : -1;
			String[] sDisplay = iIndex >= 0 ? ((IChoiceCellEditor)choice).getDisplayValues() : null;

			// A display array too short for the index falls back to the value as a string.
			String sValue = sDisplay != null && iIndex < sDisplay.length ? sDisplay[iIndex] : row.getValueAsString(pColumnName);

			// a date or number column shows its value in the format of its editor, as the form's editor does
			if (editor instanceof IDateCellEditor || editor instanceof INumberCellEditor)
			{
				// The editor's field is created for this row and column only to read its formatted
				// text.
				sValue = (String)((HasValue<?>)editor.createCellEditorHandler(null, row, pColumnName).getCellEditorComponent()).getValue();
			}

			return sValue == null ? "" : sValue;
		}
		catch (Exception ex)
		{
			// Any failure, such as a row index beyond the book's rows, shows an empty cell.
			return "";
		}
	}

	/**
	 * Fills the grid from the data book: the columns if they changed, the rows and the selection.
	 */
	public void notifyRepaint()
	{
		// Set before any grid change so the selection listener ignores the selections made here;
		// the finally block clears it even when filling fails.
		filling = true;

		try
		{
			String[] columns = getColumnNames();

			// Unchanged names keep the existing columns, so a repaint for changed rows doesn't
			// rebuild them.
			if (!Arrays.equals(columns, shownColumns))
			{
				shownColumns = columns;

				resource.removeAllColumns();

				for (String sColumn : columns)
				{
					// Each column keeps its name, asks getCellText for every row index and uses
					// the name as its id.
					resource.addColumn(pRow -> getCellText(pRow, sColumn)).setCaption(getColumnLabel(sColumn)).setId(sColumn);
				}
			}

			List<Integer> rows = new ArrayList<Integer>();

			// A missing or closed book gives zero rows, which empties the grid.
			int iCount = dataBook == null || !dataBook.isOpen() ? 0 : dataBook.getRowCount();

			for (int i = 0; i < iCount; i++)
			{
				rows.add(Integer.valueOf(i));
			}

			resource.setItems(rows);

			int iSelected = dataBook == null || !dataBook.isOpen() ? -1 : dataBook.getSelectedRow();

			// A selected row outside the listed rows, including -1 for none, clears the grid's
			// selection.
			if (iSelected >= 0 && iSelected < iCount)
			{
				resource.select(Integer.valueOf(iSelected));
			}
			else
			{
				resource.deselectAll();
			}
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
		finally
		{
			filling = false;
		}
	}

	/**
	 * The cells are not edited in place: there is nothing to save.
	 */
	public void saveEditing()
	{
		// values are edited in editors, not in the grid
	}

	/**
	 * The cells are not edited in place: there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// values are edited in editors, not in the grid
	}

	/**
	 * Scrolls to the selected row, where the row's editors take the input.
	 */
	public void startEditing()
	{
		if (dataBook != null && dataBook.getSelectedRow() >= 0)
		{
			// The item of a row is its index, so the grid scrolls to the book's selected row.
			resource.scrollTo(dataBook.getSelectedRow());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		return columnView;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		columnView = pColumnView;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public TranslationMap getTranslation()
	{
		return translation;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		translation = pTranslation;

		// Emptying shownColumns makes the next repaint rebuild the columns, so their captions take
		// the new translation even when the names are unchanged.
		shownColumns = new String[0];

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellToolTip(ICellToolTip pCellToolTip)
	{
		if (pCellToolTip == null)
		{
			resource.setDescriptionGenerator(null);
		}
		else
		{
			resource.setDescriptionGenerator(pRow ->
			{
				try
				{
					// The tooltip is asked per row, with no column name and column index -1, since
					// the generator works on whole rows; a model failure shows no tooltip.
					return pCellToolTip.getToolTipText(dataBook, dataBook.getDataPage(), dataBook.getDataRow(pRow.intValue()), null, pRow.intValue(), -1);
				}
				catch (ModelException me)
				{
					return null;
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoResize()
	{
		return autoResize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoResize(boolean pAutoResize)
	{
		autoResize = pAutoResize;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowHorizontalLines()
	{
		return showHorizontalLines;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowHorizontalLines(boolean pShow)
	{
		showHorizontalLines = pShow;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowVerticalLines()
	{
		return showVerticalLines;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowVerticalLines(boolean pShow)
	{
		showVerticalLines = pShow;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTableHeaderVisible()
	{
		return resource.isHeaderVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTableHeaderVisible(boolean pVisible)
	{
		resource.setHeaderVisible(pVisible);
	}

	/**
	 * Shows the focus of a cell: the grid always shows it.
	 *
	 * @param pShow ignored
	 */
	public void setShowFocusRect(boolean pShow)
	{
		// Hiding the focus rectangle adds jvxnofocusrect, and showing it removes the class.
		resource.setStyleName("jvxnofocusrect", !pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowSelection(boolean pShow)
	{
		resource.setStyleName("jvxnoselection", !pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSortOnHeaderEnabled(boolean pEnabled)
	{
		// The setting goes to each column the grid has at the time of the call.
		for (Grid.Column<Integer, ?> column : resource.getColumns())
		{
			column.setSortable(pEnabled);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return cellFormatter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		cellFormatter = pCellFormatter;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		editable = pEditable;
	}

}	// VaadinTable
