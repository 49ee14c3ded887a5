/*
 * Repeats a row of template components once per data book row, stacking the rows in a form layout
 * inside a border layout panel. rebuild clones every template through its no-argument constructor,
 * binds editor copies to a separate DataRow created from each book row and listens for value
 * changes on it. doRowChanged writes an edited row back by selecting its index in the book, while
 * notifyRepaint pushes book values into the existing rows or rebuilds when the row count changed.
 * A shared updating flag stops those two directions from triggering each other.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.model.mem.DataRow;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.container.IPanel;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>ComponentTable</code> repeats a row of components for every row of its data book. The
 * added components are the template: for every row, a copy of each component is created (with its
 * no-argument constructor) and bound to the same column of that row. Changes in a row are written
 * into the data book.
 */
public class ComponentTable extends UIComponent<IPanel> implements ITableControl
{
	/** The data book. */
	private transient IDataBook dataBook;

	/** The panel with the rows. */
	private transient UIPanel panRows;

	/** The layout of the rows. */
	private transient UIFormLayout flRows = new UIFormLayout();

	/** The layout of the template. */
	private transient ILayout<?> templateLayout;

	/** The template components. */
	private transient List<IComponent> templates = new ArrayList<IComponent>();

	/** The constraints of the template components. */
	private transient List<Object> templateConstraints = new ArrayList<Object>();

	/** The row components. */
	private transient List<UIPanel> rowComponents = new ArrayList<UIPanel>();

	/** The row copies of the shown rows. */
	private transient List<DataRow> rowCopies = new ArrayList<DataRow>();

	/** The maximum number of shown rows, 0 for all rows. */
	private int repeatCount = 0;

	/** The color of the lines and the border. */
	private transient IColor lineColor = UIColor.lightGray;

	/** Whether lines are shown between the rows. */
	private boolean showHorizontalLines = true;

	/** Whether a border is shown around the rows. */
	private boolean showBorder = true;

	/** Whether the rows are written back. */
	private transient boolean updating = false;

	/**
	 * Creates a new instance of <code>ComponentTable</code>.
	 */
	public ComponentTable()
	{
		// The rows panel sits at NORTH of a border layout, so the rows stay at the top at their
		// preferred height and do not stretch.
		super(new UIPanel(new UIBorderLayout()));

		panRows = new UIPanel(flRows);

		((UIPanel)uiResource).add(panRows, UIBorderLayout.NORTH);

		// Applies the initial gap, margin and background so lines and border show before any
		// setter is called.
		updateLines();

		setUIComponent((UIPanel)uiResource);
	}

	/**
	 * Sets the layout of the template row.
	 *
	 * @param pLayout the layout
	 */
	public void setLayout(ILayout<?> pLayout)
	{
		templateLayout = pLayout;

		// Every layout change or added template rebuilds all rows, so adding n templates rebuilds
		// n times.
		rebuild();
	}

	/**
	 * Gets the layout of the template row.
	 *
	 * @return the layout
	 */
	public ILayout<?> getLayout()
	{
		return templateLayout;
	}

	/**
	 * Adds a template component.
	 *
	 * @param pComponent the component
	 */
	public void add(IComponent pComponent)
	{
		add(pComponent, null);
	}

	/**
	 * Adds a template component with constraints of the template layout.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 */
	public void add(IComponent pComponent, Object pConstraints)
	{
		templates.add(pComponent);
		templateConstraints.add(pConstraints);

		rebuild();
	}

	/**
	 * Gets the number of row components.
	 *
	 * @return the number of rows
	 */
	public int getRowComponentCount()
	{
		return rowComponents.size();
	}

	/**
	 * Gets the row component at the index.
	 *
	 * @param pIndex the index
	 * @return the row component
	 */
	public IComponent getRowComponent(int pIndex)
	{
		return rowComponents.get(pIndex);
	}

	/**
	 * Creates the layout of a row: a layout of the class of the template layout for layouts with
	 * reusable constraints, otherwise a flow layout.
	 *
	 * @return the layout
	 */
	private ILayout<?> createRowLayout()
	{
		// Only border layout constraints are reused for each row; any other template layout gives
		// a left-aligned flow layout, and the constraints are dropped when adding (see rebuild).
		if (templateLayout instanceof UIBorderLayout)
		{
			return new UIBorderLayout();
		}

		UIFlowLayout layout = new UIFlowLayout();
		layout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);

		return layout;
	}

	/**
	 * Creates the copy of a template component for a row.
	 *
	 * @param pTemplate the template
	 * @param pRow the row copy
	 * @return the copy or <code>null</code> if the component can't be copied
	 * @throws Exception if the copy can't be created
	 */
	private IComponent createCopy(IComponent pTemplate, IDataRow pRow) throws Exception
	{
		// The template class needs a public no-argument constructor; otherwise this throws, and
		// rebuild stops building the remaining rows and raises the error.
		IComponent copy = pTemplate.getClass().getConstructor().newInstance();

		if (pTemplate instanceof IEditorControl)
		{
			IEditorControl edTemplate = (IEditorControl)pTemplate;

			// Identity check: an editor bound to the table's own data book is moved to this row's
			// DataRow, while an editor bound to some other row keeps that row. Both cases copy the
			// column name.
			if (edTemplate.getDataRow() == dataBook)
			{
				((IEditorControl)copy).setDataRow(pRow);
			}
			else
			{
				((IEditorControl)copy).setDataRow(edTemplate.getDataRow());
			}

			((IEditorControl)copy).setColumnName(edTemplate.getColumnName());
		}
		else if (pTemplate instanceof ILabel)
		{
			((ILabel)copy).setText(((ILabel)pTemplate).getText());
		}
		else if (pTemplate instanceof IActionComponent)
		{
			((IActionComponent)copy).setText(((IActionComponent)pTemplate).getText());
			((IActionComponent)copy).setImage(((IActionComponent)pTemplate).getImage());
		}

		// Enabled state, background and font are copied for every kind of component, not only
		// editors and labels.
		copy.setEnabled(pTemplate.isEnabled());
		copy.setBackground(pTemplate.getBackground());
		copy.setFont(pTemplate.getFont());

		return copy;
	}

	/**
	 * Creates one row component per row of the data book.
	 */
	private void rebuild()
	{
		// Everything is cleared first, so each early return below leaves an empty table rather
		// than stale rows.
		panRows.removeAll();
		rowComponents.clear();
		rowCopies.clear();

		// With no book, a closed book or no templates, the table shows nothing until a later
		// setter or repaint rebuilds it.
		if (dataBook == null || !dataBook.isOpen() || templates.isEmpty())
		{
			return;
		}

		try
		{
			int count = dataBook.getRowCount();

			if (repeatCount > 0)
			{
				// A positive repeat count caps the rows, e.g. 10 book rows and a repeat count of 3
				// show 3 rows; 0 shows all 10.
				count = Math.min(count, repeatCount);
			}

			boolean bUseConstraints = templateLayout instanceof UIBorderLayout;

			for (int i = 0; i < count; i++)
			{
				// Each shown row gets its own DataRow created from book row i; the cast requires
				// createDataRow to return a DataRow, because its value change event is used next.
				DataRow copyRow = (DataRow)dataBook.getDataRow(i).createDataRow(null);
				// Edits in this row's components fire this listener, which writes them to the book
				// through doRowChanged.
				copyRow.eventValuesChanged().addListener(this, "doRowChanged");

				UIPanel panRow = new UIPanel(createRowLayout());
				// A white row background covers the line color of the panel behind it everywhere
				// except in the gaps and margins, which is what draws the lines and border.
				panRow.setBackground(UIColor.white);

				for (int j = 0; j < templates.size(); j++)
				{
					IComponent copy = createCopy(templates.get(j), copyRow);

					panRow.add(copy, bUseConstraints ? templateConstraints.get(j) : null);
				}

				// Row i spans from the first to the last column of the form layout, one grid row
				// per data row.
				panRows.add(panRow, flRows.getConstraints(0, i, -1, i));

				rowComponents.add(panRow);
				// rowComponents and rowCopies are filled in the same order as the book rows, so a
				// list index equals the book row index.
				rowCopies.add(copyRow);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Writes the changed values of a row into the data book.
	 *
	 * @param pEvent the value change of a row copy
	 * @throws ModelException if the values can't be written
	 */
	public void doRowChanged(DataRowEvent pEvent) throws ModelException
	{
		// Ignores changes that notifyRepaint makes while copying book values into the rows, so
		// they are not written back.
		if (updating)
		{
			return;
		}

		// The position of the changed DataRow in rowCopies is its book row index; rows not in the
		// list, for example from an earlier build, are ignored.
		int index = rowCopies.indexOf(pEvent.getChangedDataRow());

		if (index >= 0)
		{
			// Writing to the book may trigger notifyRepaint, which returns early while this flag
			// is set instead of pushing values back into the rows.
			updating = true;

			try
			{
				String[] columns = pEvent.getChangedColumnNames();

				// The row is selected first because setValues on the book writes to the selected
				// row.
				dataBook.setSelectedRow(index);
				dataBook.setValues(columns, pEvent.getChangedDataRow().getValues(columns));
			}
			finally
			{
				updating = false;
			}
		}
	}

	/**
	 * Shows the lines and the border in the line color.
	 */
	private void updateLines()
	{
		// A 1 pixel gap between rows lets the line-colored rows panel show through as a horizontal
		// line; a 0 gap hides it.
		flRows.setVerticalGap(showHorizontalLines ? 1 : 0);

		// A 1 pixel margin on all sides exposes the line color around the rows as a border.
		int margin = showBorder ? 1 : 0;
		flRows.setMargins(margin, margin, margin, margin);

		panRows.setBackground(lineColor);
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
		// The control is taken off the old book so that book no longer sends repaint requests to
		// this table.
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			dataBook.addControl(this);
		}

		rebuild();
	}

	/**
	 * Shows the current rows of the data book: the row values are updated, or the rows are built
	 * again if the number of rows changed.
	 */
	public void notifyRepaint()
	{
		if (updating)
		{
			return;
		}

		try
		{
			// A missing or closed book counts as 0 rows, which rebuilds to an empty table if rows
			// were shown.
			int count = dataBook == null || !dataBook.isOpen() ? 0 : dataBook.getRowCount();

			if (repeatCount > 0)
			{
				count = Math.min(count, repeatCount);
			}

			// A changed row count means the rows no longer match, so all rows are rebuilt; an
			// equal count keeps the components and only refreshes their values.
			if (count != rowCopies.size())
			{
				rebuild();
			}
			else
			{
				updating = true;

				try
				{
					// Copies every column of book row i into DataRow i, with updating set so the
					// change events this causes are not written back.
					for (int i = 0; i < count; i++)
					{
						IDataRow row = dataBook.getDataRow(i);
						String[] columns = row.getRowDefinition().getColumnNames();

						rowCopies.get(i).setValues(columns, row.getValues(columns));
					}
				}
				finally
				{
					updating = false;
				}
			}
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * The rows write their values immediately, so there is nothing to save.
	 */
	public void saveEditing()
	{
		// the values are written on change
	}

	/**
	 * The rows write their values immediately, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// the values are written on change
	}

	/**
	 * Sets the maximum number of shown rows.
	 *
	 * @param pRepeatCount the number, 0 for all rows
	 */
	public void setRepeatCount(int pRepeatCount)
	{
		// Negative counts are clamped to 0, which means all rows.
		repeatCount = Math.max(0, pRepeatCount);

		rebuild();
	}

	/**
	 * Gets the maximum number of shown rows.
	 *
	 * @return the number, 0 for all rows
	 */
	public int getRepeatCount()
	{
		return repeatCount;
	}

	/**
	 * Sets the color of the lines and the border.
	 *
	 * @param pColor the color
	 */
	public void setLineColor(IColor pColor)
	{
		lineColor = pColor;

		updateLines();
	}

	/**
	 * Gets the color of the lines and the border.
	 *
	 * @return the color
	 */
	public IColor getLineColor()
	{
		return lineColor;
	}

	/**
	 * Sets whether lines are shown between the rows.
	 *
	 * @param pShow <code>true</code> to show the lines
	 */
	public void setShowHorizontalLines(boolean pShow)
	{
		showHorizontalLines = pShow;

		updateLines();
	}

	/**
	 * Gets whether lines are shown between the rows.
	 *
	 * @return <code>true</code> if the lines are shown
	 */
	public boolean isShowHorizontalLines()
	{
		return showHorizontalLines;
	}

	/**
	 * Sets whether a border is shown around the rows.
	 *
	 * @param pShow <code>true</code> to show the border
	 */
	public void setShowBorder(boolean pShow)
	{
		showBorder = pShow;

		updateLines();
	}

	/**
	 * Gets whether a border is shown around the rows.
	 *
	 * @return <code>true</code> if the border is shown
	 */
	public boolean isShowBorder()
	{
		return showBorder;
	}
}
