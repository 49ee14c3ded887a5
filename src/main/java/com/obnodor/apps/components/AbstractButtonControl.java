/*
 * Provides a base button that binds to a data row and derives its enabled state from two flags:
 * one set by the caller and one set by the row binding. setDataRow registers the button as a
 * control of the row, so the row calls notifyRepaint, which reruns updateState and in turn
 * setEnabledIntern. Subclasses must call init at the end of their constructors, because the
 * constructors never build the hierarchy or compute the state. The static findNearestDataBook
 * walks up from a component to find the closest table or editor control that has a data book or
 * data row.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.component.UIButton;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;

/**
 * An <code>AbstractButtonControl</code> is a button that acts on a data row. It is a control of its
 * data row, and its enabled state follows the data row (see {@link #updateState()}). Subclasses
 * call {@link #init()} at the end of their constructors.
 */
public abstract class AbstractButtonControl extends UIButton implements IControl
{
	/** The data row. */
	private transient IDataRow dataRow;

	/** The enabled state set by the user. */
	private boolean enabledByUser = true;

	/** The enabled state that follows the data row. */
	private boolean enabledIntern = true;

	/**
	 * Creates a new instance of <code>AbstractButtonControl</code>.
	 */
	public AbstractButtonControl()
	{
		this(null, null);
	}

	/**
	 * Creates a new instance of <code>AbstractButtonControl</code> with a text.
	 *
	 * @param pText the text
	 */
	public AbstractButtonControl(String pText)
	{
		this(pText, null);
	}

	/**
	 * Creates a new instance of <code>AbstractButtonControl</code> with a text and an image.
	 *
	 * @param pText the text
	 * @param pImage the image
	 */
	public AbstractButtonControl(String pText, IImage pImage)
	{
		super(pText);

		if (pImage != null)
		{
			setImage(pImage);
		}
	}

	/**
	 * Initializes the button: builds the toolkit hierarchy and updates the state.
	 */
	protected void init()
	{
		initHierarchy();

		// Runs after initHierarchy so the state is computed on the finished button; with no data
		// row at this point the button starts disabled.
		updateState();
	}

	/**
	 * Builds the toolkit hierarchy of the button: the border is shown when the mouse is over it.
	 */
	protected void initHierarchy()
	{
		setBorderOnMouseEntered(true);
	}

	/**
	 * Updates the enabled state from the data row: the button is enabled with a data row.
	 */
	protected void updateState()
	{
		// Subclasses override this for finer rules; the default only requires a bound row, so a
		// button with no row stays disabled even after setEnabled(true).
		setEnabledIntern(dataRow != null);
	}

	/**
	 * Updates the state immediately.
	 */
	protected void updateStateSync()
	{
		updateState();
	}

	/**
	 * Sets the enabled state that follows the data row, without changing the user's setting.
	 *
	 * @param pEnabled <code>true</code> if the data row allows the action
	 */
	protected void setEnabledIntern(boolean pEnabled)
	{
		enabledIntern = pEnabled;

		// The shown state is the AND of both flags, so the row binding can disable but never
		// re-enable a button the caller disabled; e.g. user true and row false gives disabled, and
		// a later row true gives enabled.
		super.setEnabled(enabledByUser && enabledIntern);
	}

	/**
	 * Sets whether the user enables the button.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	@Override
	public void setEnabled(boolean pEnabled)
	{
		enabledByUser = pEnabled;

		// Same combination as setEnabledIntern, so setEnabled(true) on a button without a data row
		// leaves it disabled until updateState sets the internal flag.
		super.setEnabled(enabledByUser && enabledIntern);
	}

	/**
	 * Updates the state when the button is shown.
	 */
	@Override
	public void addNotify()
	{
		super.addNotify();

		// Recomputes the state when the button is shown, which covers data row changes made
		// earlier, since setDataRow and notifyRepaint skip the update before the button is
		// notified.
		updateStateSync();
	}

	/**
	 * Gets the data row.
	 *
	 * @return the data row
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * Sets the data row. The button becomes a control of the data row.
	 *
	 * @param pDataRow the data row
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		if (dataRow != null)
		{
			// The old row is detached first so it stops calling notifyRepaint on this button;
			// passing the current row removes it and adds it again.
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		// Before the button is notified the update is left to addNotify, which performs it anyway.
		if (isNotified())
		{
			updateStateSync();
		}
	}

	/**
	 * Updates the state after the data row changed.
	 */
	public void notifyRepaint()
	{
		// Called by the data row this button is registered with as a control; the update waits
		// until the button is notified.
		if (isNotified())
		{
			updateStateSync();
		}
	}

	/**
	 * A button holds no edited value, so there is nothing to save.
	 *
	 * @throws ModelException never
	 */
	public void saveEditing() throws ModelException
	{
		// a button has no pending input
	}

	/**
	 * A button holds no edited value, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a button has no pending input
	}

	/**
	 * Creates the name of the button: the default name, with the name of the data book.
	 *
	 * @return the name
	 */
	@Override
	protected String createComponentName()
	{
		String sName = super.createComponentName();

		// Only a data book has a name; e.g. a default name X with a book named Y gives X_Y, while
		// a plain data row or an unnamed book keeps the default name.
		if (sName != null && dataRow instanceof IDataBook && ((IDataBook)dataRow).getName() != null)
		{
			sName = sName + "_" + ((IDataBook)dataRow).getName();
		}

		return sName;
	}

	/**
	 * Finds the data book (or data row) of the nearest control in the parents of a component: the
	 * siblings are searched first, then the siblings of the parent, and so on.
	 *
	 * @param pComponent the component
	 * @return the data row or <code>null</code>
	 */
	public static IDataRow findNearestDataBook(IComponent pComponent)
	{
		IComponent child = pComponent;
		IContainer parent = pComponent == null ? null : pComponent.getParent();

		while (parent != null)
		{
			// Each level scans the siblings in component order, descending into containers, and
			// skips the child it came from because that subtree was already searched one level
			// lower.
			for (int i = 0, cnt = parent.getComponentCount(); i < cnt; i++)
			{
				IComponent comp = parent.getComponent(i);

				if (comp != child)
				{
					IDataRow row = findDataRow(comp);

					if (row != null)
					{
						return row;
					}
				}
			}

			// Move one level up: the current parent becomes the child to skip next, and the loop
			// ends with null above the top container.
			child = parent;
			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Finds the data row of a control, or of the controls inside a container.
	 *
	 * @param pComponent the component
	 * @return the data row or <code>null</code>
	 */
	private static IDataRow findDataRow(IComponent pComponent)
	{
		// A table control's data book wins over an editor's data row; a control whose book or row
		// is null falls through and, if it is also a container, is searched inside.
		if (pComponent instanceof ITableControl && ((ITableControl)pComponent).getDataBook() != null)
		{
			return ((ITableControl)pComponent).getDataBook();
		}
		else if (pComponent instanceof IEditorControl && ((IEditorControl)pComponent).getDataRow() != null)
		{
			return ((IEditorControl)pComponent).getDataRow();
		}
		else if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent;

			// Depth-first: the first match inside the first child subtree is returned before later
			// children are looked at.
			for (int i = 0, cnt = container.getComponentCount(); i < cnt; i++)
			{
				IDataRow row = findDataRow(container.getComponent(i));

				if (row != null)
				{
					return row;
				}
			}
		}

		return null;
	}
}
