/*
 * Shows a data book in a JVxTable and paints every cell through one shared renderer, which decides
 * per cell whether a plain label or the column editor's component shows it. The renderer reads the
 * cell formatter, the tool tip provider and the focus and selection flags at paint time, so their
 * setters only store the value and repaint. Most other calls pass straight to the JVxTable or its
 * inner JTable. For each cell, the renderer turns the view row and column into a data row and a
 * model column name, picks the component, and applies the cell format, tool tip and selection
 * colors. A component other than the label is wrapped in a reused panel.
 */
package com.obnodor.rad.ui.swing.impl.control;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IResource;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ICellToolTip;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.TranslationMap;

/**
 * The Swing implementation of {@link ITable}, backed by a {@link JVxTable}; cells are drawn as the cell renderer
 * of their column shows them, formatted by the cell formatter, and get their tool tips from the cell tool tip.
 */
public class SwingTable extends SwingComponent<JVxTable> implements ITable
{
	/** the cell formatter. */
	private ICellFormatter cellFormatter;

	/** the cell tool tip. */
	private ICellToolTip cellToolTip;

	/** whether the focused cell is marked. */
	private boolean showFocusRect = true;

	/** whether the selected row is marked. */
	private boolean showSelection = true;

	/**
	 * Creates a table.
	 */
	public SwingTable()
	{
		super(new JVxTable());

		JTable table = resource.getJTable();

		FormattingRenderer renderer = new FormattingRenderer();

		// One renderer is registered for Object, Number and Boolean. JTable keeps its own
		// renderers for Number and Boolean columns, and those would otherwise bypass the
		// formatting.
		table.setDefaultRenderer(Object.class, renderer);
		table.setDefaultRenderer(Number.class, renderer);
		table.setDefaultRenderer(Boolean.class, renderer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Component getEventComponent()
	{
		// The inner JTable, not the wrapping JVxTable, is given as the component that produces the
		// events.
		return resource.getJTable();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return resource.getDataBook();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		resource.setDataBook(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		resource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		resource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		resource.cancelEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		return resource.getColumnView();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		resource.setColumnView(pColumnView);
	}

	/**
	 * {@inheritDoc}
	 */
	public TranslationMap getTranslation()
	{
		return resource.getTranslation();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		resource.setTranslation(pTranslation);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellToolTip(ICellToolTip pCellToolTip)
	{
		// The tool tip provider is asked as each cell is next rendered; setting it triggers no
		// repaint.
		cellToolTip = pCellToolTip;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoResize()
	{
		// Every mode except AUTO_RESIZE_OFF counts as auto resize, so a table set to another
		// resize mode still reports true.
		return resource.getJTable().getAutoResizeMode() != JTable.AUTO_RESIZE_OFF;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoResize(boolean pAutoResize)
	{
		// Switching auto resize on always selects the subsequent columns mode.
		resource.getJTable().setAutoResizeMode(pAutoResize ? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS : JTable.AUTO_RESIZE_OFF);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowHorizontalLines()
	{
		return resource.getJTable().getShowHorizontalLines();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowHorizontalLines(boolean pShow)
	{
		resource.getJTable().setShowHorizontalLines(pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isShowVerticalLines()
	{
		return resource.getJTable().getShowVerticalLines();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowVerticalLines(boolean pShow)
	{
		resource.getJTable().setShowVerticalLines(pShow);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTableHeaderVisible()
	{
		// When there is no column header component, the header is reported as visible.
		return resource.getColumnHeader() == null || resource.getColumnHeader().isVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTableHeaderVisible(boolean pVisible)
	{
		if (resource.getColumnHeader() != null)
		{
			resource.getColumnHeader().setVisible(pVisible);
		}

		// Both the column header component (when there is one) and the JTable's own header are
		// switched. The revalidate call lets the layout reclaim or restore the header's space.
		resource.getJTable().getTableHeader().setVisible(pVisible);
		resource.revalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowFocusRect(boolean pShow)
	{
		showFocusRect = pShow;
		// The renderer reads this flag when it paints, so a repaint is enough to show the change.
		resource.getJTable().repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setShowSelection(boolean pShow)
	{
		showSelection = pShow;
		resource.getJTable().repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSortOnHeaderEnabled(boolean pEnabled)
	{
		resource.setSortOnHeaderEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public void startEditing()
	{
		resource.startEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return resource.isEditable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		resource.setEditable(pEditable);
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
		// The renderer asks the formatter on every paint, so repainting applies the new formats.
		resource.getJTable().repaint();
	}

	/**
	 * The renderer that draws a cell as the cell renderer of its column shows it and applies the cell format and
	 * tool tip.
	 */
	private final class FormattingRenderer extends DefaultTableCellRenderer
	{
		/** the panel that draws a cell with the component of its column's cell renderer. */
		private final JPanel rendererPanel = new JPanel(new BorderLayout());

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pSelected, boolean pFocus, int pRow, int pColumn)
		{
			// With selection display off, every cell is drawn as unselected; the focus border is
			// drawn only when showFocusRect is on.
			boolean selected = pSelected && showSelection;

			JLabel label = (JLabel)super.getTableCellRendererComponent(pTable, pValue, selected, pFocus && showFocusRect, pRow, pColumn);

			// One label is reused for every cell, so the previous cell's icon, tool tip and
			// alignment are cleared each time. Numbers are aligned right and everything else left.
			label.setIcon(null);
			label.setToolTipText(null);
			label.setHorizontalAlignment(pValue instanceof Number ? JLabel.RIGHT : JLabel.LEFT);

			// Unselected cells start from the table's own colors, which a cell format may override
			// below.
			if (!selected)
			{
				label.setBackground(pTable.getBackground());
				label.setForeground(pTable.getForeground());
			}

			IDataBook book = resource.getDataBook();

			Component renderer = label;

			if (book != null)
			{
				try
				{
					// Columns may be reordered in the view, while column names are indexed by
					// model column.
					int modelColumn = pTable.convertColumnIndexToModel(pColumn);
					String[] columns = resource.getColumnNames();
					// An index beyond the known names gives no column name. The cell then keeps
					// the label, and the formatter and tool tip are asked with a null name.
					String columnName = modelColumn < columns.length ? columns[modelColumn] : null;

					// The view row index is used directly as the row index in the data book.
					IDataRow row = book.getDataRow(pRow);

					if (row != null && columnName != null)
					{
						renderer = getRendererComponent(label, row, columnName);
					}

					if (cellFormatter != null)
					{
						ICellFormat format = cellFormatter.getCellFormat(book, book.getDataPage(), row, columnName, pRow, modelColumn);

						if (format != null)
						{
							// Format colors apply only to unselected cells, so the selection
							// highlight stays visible; font, image and indent apply either way.
							if (format.getBackground() != null && !selected)
							{
								label.setBackground(SwingUtil.toColor(format.getBackground()));
							}
							if (format.getForeground() != null && !selected)
							{
								label.setForeground(SwingUtil.toColor(format.getForeground()));
							}
							if (format.getFont() != null)
							{
								label.setFont((Font)format.getFont().getResource());
							}
							if (format.getImage() != null)
							{
								label.setIcon(SwingUtil.toIcon(format.getImage()));
							}
							if (format.getLeftIndent() > 0)
							{
								// The indent is added as an empty border inside the label's
								// current border; for example, an indent of 16 moves the content
								// 16 pixels to the right.
								label.setBorder(BorderFactory.createCompoundBorder(label.getBorder(),
														BorderFactory.createEmptyBorder(0, format.getLeftIndent(), 0, 0)));
							}
						}
					}

					if (cellToolTip != null)
					{
						label.setToolTipText(cellToolTip.getToolTipText(book, book.getDataPage(), row, columnName, pRow, modelColumn));
					}
				}
				catch (ModelException me)
				{
					// the row is no longer there: the cell is shown without format
				}
			}

			// A selected cell in a table without focus takes the look and feel's inactive
			// selection background, if one is defined.
			if (selected && !pTable.hasFocus())
			{
				Color inactive = UIManager.getColor("Table.selectionInactiveBackground");

				if (inactive != null)
				{
					label.setBackground(inactive);
				}
			}

			if (renderer != label)
			{
				// The panel is shared by all cells, so its previous child is removed first. The
				// label's background, border and tool tip are copied onto the panel, because the
				// label itself is not shown.
				rendererPanel.removeAll();
				rendererPanel.add(renderer, BorderLayout.CENTER);
				rendererPanel.setBackground(label.getBackground());
				rendererPanel.setBorder(label.getBorder());
				rendererPanel.setToolTipText(label.getToolTipText());

				return rendererPanel;
			}

			return label;
		}

		/**
		 * Gets the component that shows a cell as the cell renderer of its column does: the data type's cell
		 * renderer where one is set, else the cell editor of the column, which the table edits it with. An image
		 * viewer, a choice or a check box editor shows the cell with its editor component, a date or number
		 * editor gives the label the value in its format; other cells are shown by the label with their value as
		 * text of their data type, as a text editor shows it (a binary value as its UTF-8 text).
		 *
		 * @param pLabel the label of the cell
		 * @param pRow the row of the cell
		 * @param pColumnName the column of the cell
		 * @return the editor component or the label
		 * @throws ModelException if the column does not exist
		 */
		private Component getRendererComponent(JLabel pLabel, IDataRow pRow, String pColumnName) throws ModelException
		{
			IDataType type = pRow.getRowDefinition().getColumnDefinition(pColumnName).getDataType();

			// The data type's own cell renderer is used when it is an ICellEditor; otherwise the
			// editor that UICellEditor gives for the column is used.
			ICellEditor editor = type.getCellRenderer() instanceof ICellEditor ? (ICellEditor)type.getCellRenderer() : UICellEditor.getCellEditor(pRow, pColumnName);

			// Date and number editors only lend their formatted text to the label.
			boolean formatted = editor instanceof IDateCellEditor || editor instanceof INumberCellEditor;
			// an enum editor wraps a choice editor without being one
			boolean choice = editor instanceof IChoiceCellEditor || (editor instanceof IResource && ((IResource)editor).getResource() instanceof IChoiceCellEditor);

			// Any other editor, such as a plain text one, leaves the cell to the label with the
			// value's string form.
			if (!formatted && !(editor instanceof IImageViewer || choice || editor instanceof ICheckBoxCellEditor))
			{
				pLabel.setText(pRow.getValueAsString(pColumnName));

				return pLabel;
			}

			// A new editor handler is created for each painted cell, and its component is used as
			// it is.
			Component component = (Component)editor.createCellEditorHandler(null, pRow, pColumnName).getCellEditorComponent();

			if (formatted)
			{
				// The editor's formatted text is moved into the label, so the label's colors, font
				// and alignment still apply.
				pLabel.setText(((JTextComponent)component).getText());

				return pLabel;
			}

			// Enabled is forced on so the editor component is not painted greyed out.
			component.setEnabled(true);

			return component;
		}
	}

	/**
	 * Gets the renderer of the table cells.
	 *
	 * @return the renderer
	 */
	public TableCellRenderer getCellRenderer()
	{
		// This returns the shared FormattingRenderer that the constructor registered for Object.
		return resource.getJTable().getDefaultRenderer(Object.class);
	}
}
