/*
 * Builds a list view for a data book: a search row with insert and delete buttons above a
 * navigation table. The constructor only assembles the layout. setDataBook connects the same book
 * to the search editor, the table and both buttons, and the data book is read back from the table.
 * The additional condition is kept in the search editor, and setting it filters the book again
 * right away.
 */
package com.obnodor.apps.components;

import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;

import jvx.rad.application.genui.Content;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>TableContent</code> is a content with a search field and a table for a data book. Its
 * structure: component 0 is the top panel, whose component 0 is the search panel (a label and the
 * {@link FilterEditor}) and whose component 1 is the button bar (insert and delete); component 1
 * is the {@link NavigationTable}.
 */
public class TableContent extends Content
{
	/** The top panel. */
	private transient UIPanel panTop;

	/** The search panel. */
	private transient UIPanel panSearch;

	/** The button bar. */
	private transient UIPanel panButtons;

	/** The search editor. */
	private transient FilterEditor feSearch = new FilterEditor();

	/** The table. */
	private transient NavigationTable navTable = new NavigationTable();

	/** The insert button. */
	private transient InsertButton butInsert = new InsertButton();

	/** The delete button. */
	private transient DeleteButton butDelete = new DeleteButton();

	/**
	 * Creates a new instance of <code>TableContent</code>.
	 */
	public TableContent()
	{
		super();

		UIBorderLayout layout = new UIBorderLayout();
		// The 5-pixel margins frame the whole content; the inner panels use zero margins so that
		// spacing is not added twice.
		layout.setMargins(5, 5, 5, 5);
		setLayout(layout);

		UIFormLayout flSearch = new UIFormLayout();
		flSearch.setMargins(0, 0, 0, 0);

		panSearch = new UIPanel(flSearch);
		panSearch.add(new UILabel("Search"), flSearch.getConstraints(0, 0));
		// The label sits in column 0 and the search editor spans from column 1 to the last column,
		// so the editor takes all remaining width.
		panSearch.add(feSearch, flSearch.getConstraints(1, 0, -1, 0));

		UIFlowLayout flButtons = new UIFlowLayout();
		flButtons.setMargins(0, 0, 0, 0);

		panButtons = new UIPanel(flButtons);
		panButtons.add(butInsert);
		panButtons.add(butDelete);

		UIBorderLayout blTop = new UIBorderLayout();
		// The bottom margin of 5 separates the top bar from the table.
		blTop.setMargins(0, 0, 5, 0);

		panTop = new UIPanel(blTop);
		// The search panel in the centre takes the width left over by the button bar, which keeps
		// its preferred size in the east.
		panTop.add(panSearch, UIBorderLayout.CENTER);
		panTop.add(panButtons, UIBorderLayout.EAST);

		feSearch.setAutoSearch(true);

		add(panTop, UIBorderLayout.NORTH);
		add(navTable, UIBorderLayout.CENTER);
	}

	/**
	 * Sets the data book of the search, the table and the buttons.
	 *
	 * @param pDataBook the data book
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// The book is passed to the search editor as its data row, and to each of the other parts
		// separately; the book is read back only from the table.
		feSearch.setDataRow(pDataBook);
		navTable.setDataBook(pDataBook);
		butInsert.setDataBook(pDataBook);
		butDelete.setDataBook(pDataBook);
	}

	/**
	 * Gets the data book.
	 *
	 * @return the data book
	 */
	public IDataBook getDataBook()
	{
		return navTable.getDataBook();
	}

	/**
	 * Sets an additional condition, which is always part of the filter, and filters the data book.
	 *
	 * @param pCondition the condition
	 */
	public void setAdditionalCondition(ICondition pCondition)
	{
		feSearch.setAdditionalCondition(pCondition);

		try
		{
			// The filter is applied at once so the new condition takes effect without a new
			// search; model errors are passed to ExceptionHandler and not thrown to the caller.
			feSearch.applyFilter();
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Gets the additional condition.
	 *
	 * @return the condition
	 */
	public ICondition getAdditionalCondition()
	{
		return feSearch.getAdditionalCondition();
	}

	/**
	 * Sets whether the button bar (insert and delete) is visible.
	 *
	 * @param pVisible <code>true</code> to show the button bar
	 */
	public void setButtonBarVisible(boolean pVisible)
	{
		// Only the insert and delete buttons are hidden; the search panel keeps the full width.
		panButtons.setVisible(pVisible);
	}

	/**
	 * Gets whether the button bar is visible.
	 *
	 * @return <code>true</code> if the button bar is shown
	 */
	public boolean isButtonBarVisible()
	{
		return panButtons.isVisible();
	}

	/**
	 * Sets whether the tool bars of the table are visible.
	 *
	 * @param pVisible <code>true</code> to show the tool bars
	 */
	public void setToolBarVisible(boolean pVisible)
	{
		// These are the table's own tool bars, separate from the insert and delete button bar
		// above.
		navTable.setToolBarVisible(pVisible);
	}

	/**
	 * Gets whether the tool bars of the table are visible.
	 *
	 * @return <code>true</code> if the tool bars are shown
	 */
	public boolean isToolBarVisible()
	{
		return navTable.isToolBarVisible();
	}
}
