/*
 * Adapts a JVxEditor subclass to the editor interface, forwarding the data row, column, cell
 * editor, saving and repaint calls to it. The row, column and cell editor setters, and the border
 * and alignment setters, all end by calling updateBorder. It reapplies border visibility and
 * horizontal alignment to whatever cell editor component is current at that moment. Default cell
 * editors come from the factory through the nested DefaultingEditor and its back-reference to this
 * object.
 */
package com.obnodor.rad.ui.swing.impl.control;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;

/**
 * The Swing implementation of {@link IEditor}, backed by a {@link JVxEditor}; a column without cell editor
 * uses the factory's default cell editor for its value class.
 */
public class SwingEditor extends SwingComponent<JVxEditor> implements IEditor
{
	/** the cell formatter. */
	private ICellFormatter cellFormatter;

	/** whether the border of the editor component is shown. */
	private boolean borderVisible = true;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_DEFAULT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_DEFAULT;

	/**
	 * Creates an editor.
	 */
	public SwingEditor()
	{
		// The back-reference is set only after super returns; until then getDefaultCellEditor
		// returns null.
		super(new DefaultingEditor());

		((DefaultingEditor)resource).owner = this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Component getEventComponent()
	{
		// Returns the JVxEditor itself as the component whose events the base class uses.
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditor getCellEditor()
	{
		return resource.getCellEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellEditor(ICellEditor pCellEditor) throws ModelException
	{
		resource.setCellEditor(pCellEditor);
		updateBorder();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSavingImmediate()
	{
		return resource.isSavingImmediate();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		resource.setSavingImmediate(pSavingImmediate);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return borderVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		borderVisible = pVisible;
		updateBorder();
	}

	/**
	 * Applies the border visibility and the horizontal alignment to the editor component.
	 */
	private void updateBorder()
	{
		// The handler is null before a cell editor is bound; comp then stays null and nothing is
		// changed.
		Object comp = resource.getCellEditorHandler() == null ? null : resource.getCellEditorHandler().getCellEditorComponent();

		// Only text fields take the alignment, and ALIGN_DEFAULT leaves the field's own alignment
		// as it is.
		if (comp instanceof javax.swing.JTextField && horizontalAlignment != ALIGN_DEFAULT)
		{
			((javax.swing.JTextField)comp).setHorizontalAlignment(com.obnodor.rad.ui.swing.impl.SwingUtil.toSwingHorizontal(horizontalAlignment));
		}

		if (comp instanceof JComponent)
		{
			JComponent jcomp = (JComponent)comp;

			// The component's own border is kept in a client property while the border is hidden,
			// so it can be put back later.
			Border original = (Border)jcomp.getClientProperty("jvx.originalBorder");

			if (!borderVisible)
			{
				// Saved only once, so a second hide does not store the empty border as the
				// original.
				if (original == null && jcomp.getBorder() != null)
				{
					jcomp.putClientProperty("jvx.originalBorder", jcomp.getBorder());
				}

				// An empty 2-pixel border takes the place of the hidden one and keeps the content
				// off the edges.
				jcomp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			}
			else if (original != null)
			{
				// Puts back the saved border and clears the property, so a later hide saves the
				// border afresh.
				jcomp.setBorder(original);
				jcomp.putClientProperty("jvx.originalBorder", null);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return resource.getDataRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		resource.setDataRow(pDataRow);
		updateBorder();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return resource.getColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		resource.setColumnName(pColumnName);
		updateBorder();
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
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
		updateBorder();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	/**
	 * The editor that asks the factory for default cell editors.
	 */
	private static final class DefaultingEditor extends JVxEditor
	{
		/** the owning editor. */
		private SwingEditor owner;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected ICellEditor getDefaultCellEditor(Class<?> pClass)
		{
			// Asks the owning editor's factory for the default editor of a value class; with no
			// owner yet, it returns null.
			return owner == null ? null : owner.getFactory().getDefaultCellEditor(pClass);
		}
	}
}
