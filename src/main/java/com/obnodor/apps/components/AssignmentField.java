/*
 * Shows the items assigned through the assignment data book as a read-only, comma-separated text,
 * next to a button that opens a checkbox menu of all selectable items. doRepaintImmediate and
 * doShowSelection both walk the referenced data book of the selection reference and look each row
 * up in the assignment book with createAssignmentEqualsCondition. A menu entry carries its row
 * index as action command, and doToggleAssignment uses that index to delete the matching
 * assignment row or to insert a new one with the referenced values, then repaints.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UICheckBoxMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * An <code>AssignmentField</code> shows the assigned items of the assignment data book as text,
 * and offers all items of the selection list in a menu: checking an item assigns it, unchecking
 * removes the assignment.
 */
public class AssignmentField extends AbstractAssignmentControl
{
	/** The separator of the assigned items in the text. */
	private static final String SEPARATOR = ", ";

	/** The text with the assigned items. */
	private transient UITextField<?> tfAssigned = new UITextField();

	/** The button that shows the menu. */
	private transient UIButton butSelect = new UIButton();

	/** The menu with the items of the selection list. */
	private transient UIPopupMenu menu = new UIPopupMenu();

	/** The column view of the selection list items: the columns shown per item. */
	private transient ColumnView columnView;

	/**
	 * Creates a new instance of <code>AssignmentField</code>.
	 */
	public AssignmentField()
	{
		super();

		tfAssigned.setEditable(false);

		butSelect.setImage(UIImage.getImage("MOVE_DOWN_SMALL"));
		butSelect.setFocusable(false);
		// The listener is bound by method name, so doShowSelection must keep its name and stay
		// public.
		butSelect.eventAction().addListener(this, "doShowSelection");

		UIFormLayout layout = new UIFormLayout();
		layout.setMargins(0, 0, 0, 0);

		UIPanel panMain = new UIPanel(layout);
		// The text field spans up to the column before the button, which sits in the last column,
		// so the text takes the spare width.
		panMain.add(tfAssigned, layout.getConstraints(0, 0, -2, 0));
		panMain.add(butSelect, layout.getConstraints(-1, 0));

		((UIPanel)uiResource).add(panMain);
	}

	/**
	 * Gets the columns that are shown per item.
	 *
	 * @return the column view, <code>null</code> for the display column
	 */
	public ColumnView getColumnView()
	{
		return columnView;
	}

	/**
	 * Sets the columns that are shown per item.
	 *
	 * @param pColumnView the column view, <code>null</code> for the display column
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		columnView = pColumnView;

		// Repaints so the new columns show in the text at once.
		notifyRepaint();
	}

	/**
	 * Gets the text of an item of the selection list: the values of the column view, or of the
	 * display column.
	 *
	 * @param pDataRow the item
	 * @return the text
	 * @throws ModelException if the values can't be read
	 */
	private String getItemText(IDataRow pDataRow) throws ModelException
	{
		// Without a column view the single display column is used; null values are skipped and the
		// rest joined by spaces, e.g. Smith, null and Ann give Smith Ann.
		String[] columns = columnView != null ? columnView.getColumnNames() : new String[] {getSelectionDisplayColumn()};

		StringBuilder sb = new StringBuilder();

		for (String sColumn : columns)
		{
			String sValue = pDataRow.getValueAsString(sColumn);

			if (sValue != null)
			{
				if (sb.length() > 0)
				{
					sb.append(' ');
				}

				sb.append(sValue);
			}
		}

		return sb.toString();
	}

	/**
	 * Shows the assigned items of the selection list as text.
	 *
	 * @throws Throwable if the data books can't be read
	 */
	@Override
	public void doRepaintImmediate() throws Throwable
	{
		ReferenceDefinition ref = getSelectionReference();
		IDataBook idbAssignment = getDataBook();

		// With no reference or no open assignment book there is nothing to show, so the text is
		// cleared and the button state is left as it is.
		if (ref == null || idbAssignment == null || !idbAssignment.isOpen())
		{
			tfAssigned.setText(null);

			return;
		}

		IDataBook idbReferenced = ref.getReferencedDataBook();
		// fetchAll makes getRowCount cover every row instead of only the rows fetched so far.
		idbReferenced.fetchAll();

		StringBuilder sb = new StringBuilder();

		for (int i = 0, cnt = idbReferenced.getRowCount(); i < cnt; i++)
		{
			IDataRow row = idbReferenced.getDataRow(i);

			// A row counts as assigned when the assignment book has a row matching it; the text
			// keeps the order of the referenced book.
			if (idbAssignment.searchNext(createAssignmentEqualsCondition(row)) >= 0)
			{
				if (sb.length() > 0)
				{
					sb.append(SEPARATOR);
				}

				sb.append(getItemText(row));
			}
		}

		tfAssigned.setText(sb.toString());
		// Choosing items needs a master reference on the assignment book; without one the button
		// is disabled.
		butSelect.setEnabled(isEnabled() && idbAssignment.getMasterReference() != null);
	}

	/**
	 * Shows the menu with all items of the selection list, the assigned items checked.
	 *
	 * @throws Throwable if the data books can't be read
	 */
	public void doShowSelection() throws Throwable
	{
		ReferenceDefinition ref = getSelectionReference();
		IDataBook idbAssignment = getDataBook();

		if (ref == null || idbAssignment == null)
		{
			return;
		}

		// The menu is rebuilt on every opening so its checks reflect the current assignments.
		menu.removeAll();

		IDataBook idbReferenced = ref.getReferencedDataBook();
		// The additional condition limits the items offered, and the row indexes used as action
		// commands refer to this filtered book.
		idbReferenced.setFilter(getAdditionalCondition());
		idbReferenced.fetchAll();

		for (int i = 0, cnt = idbReferenced.getRowCount(); i < cnt; i++)
		{
			IDataRow row = idbReferenced.getDataRow(i);

			UICheckBoxMenuItem item = new UICheckBoxMenuItem();
			item.setText(getItemText(row));
			item.setSelected(idbAssignment.searchNext(createAssignmentEqualsCondition(row)) >= 0);
			// doToggleAssignment parses this index back to find the row in the referenced book.
			item.setActionCommand(Integer.toString(i));
			item.eventAction().addListener(this, "doToggleAssignment");

			menu.add(item);
		}

		// Opens just below the text field; with no known size it opens at the field's top edge.
		menu.show(tfAssigned, 0, tfAssigned.getSize() != null ? tfAssigned.getSize().getHeight() : 0);
	}

	/**
	 * Assigns or removes the item of the clicked menu entry.
	 *
	 * @param pEvent the action event with the row index as action command
	 */
	public void doToggleAssignment(UIActionEvent pEvent)
	{
		try
		{
			// Sets the write-back isolation level before the assignment book is changed.
			doSetDatasourceWriteBackIsolationLevel();

			ReferenceDefinition ref = getSelectionReference();
			IDataBook idbAssignment = getDataBook();
			IDataRow row = ref.getReferencedDataBook().getDataRow(Integer.parseInt(pEvent.getActionCommand()));

			int iRow = idbAssignment.searchNext(createAssignmentEqualsCondition(row));

			// An existing assignment is selected and deleted; otherwise a new row gets the
			// referenced columns' values copied into the assignment columns and is saved at once.
			if (iRow >= 0)
			{
				idbAssignment.setSelectedRow(iRow);
				idbAssignment.delete();
			}
			else
			{
				idbAssignment.insert(false);
				idbAssignment.setValues(ref.getColumnNames(), row.getValues(ref.getReferencedColumnNames()));
				idbAssignment.saveSelectedRow();
			}
		}
		catch (ModelException me)
		{
			// Model errors are shown to the user or only logged, as isShowAssignmentExceptions
			// decides; the repaint below runs either way.
			if (isShowAssignmentExceptions())
			{
				ExceptionHandler.show(me);
			}
			else
			{
				debug(me);
			}
		}

		notifyRepaint();
	}
}
