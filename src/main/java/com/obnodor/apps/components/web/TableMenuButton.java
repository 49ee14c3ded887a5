/*
 * An icon button that opens a popup menu of row actions for its bound data book. The constructor
 * wires each menu item to a handler by method name. updateState enables the button for an open
 * book and enables each item from the book's state. Edit and insert end in showDetailPage, which
 * selects page index 1 of the tabset panel when navigation is on and the panel has at least two
 * pages; delete and reload act on the book directly.
 */
package com.obnodor.apps.components.web;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>TableMenuButton</code> shows a menu with the row actions of its data book: edit the
 * selected row (shows the detail page of the tabset panel), insert, delete and reload.
 */
public class TableMenuButton extends AbstractTableControlButton implements ITabsetNavigator
{
	/** The tabset panel with the overview page and the detail page. */
	private transient ITabsetPanel tabsetPanel;

	/** Whether the detail page is shown for edit and insert. */
	private boolean tabsetNavigationEnabled = true;

	/** The menu. */
	private transient UIPopupMenu menu = new UIPopupMenu();

	/** The edit item. */
	private transient UIMenuItem miEdit = new UIMenuItem("Edit");

	/** The insert item. */
	private transient UIMenuItem miInsert = new UIMenuItem("New");

	/** The delete item. */
	private transient UIMenuItem miDelete = new UIMenuItem("Delete");

	/** The reload item. */
	private transient UIMenuItem miReload = new UIMenuItem("Reload");

	/**
	 * Creates a new instance of <code>TableMenuButton</code>.
	 */
	public TableMenuButton()
	{
		// With a null text the button shows only its icon.
		super(null, UIImage.getImage("FontAwesome.bars"));

		// Each item is bound to its handler by method name, so doEdit, doInsert, doDelete and
		// doReload must keep these names.
		miEdit.eventAction().addListener(this, "doEdit");
		miInsert.eventAction().addListener(this, "doInsert");
		miDelete.eventAction().addListener(this, "doDelete");
		miReload.eventAction().addListener(this, "doReload");

		// The order of the add calls is the order of the menu, with reload placed after a
		// separator.
		menu.add(miEdit);
		menu.add(miInsert);
		menu.add(miDelete);
		menu.addSeparator();
		menu.add(miReload);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateState()
	{
		try
		{
			IDataBook book = getDataBook();
			boolean bOpen = book != null && book.isOpen();

			// The button itself only depends on whether the book is open. The items are refreshed
			// only for an open book, so a closed book leaves them as they were last set.
			setEnabledIntern(bOpen);

			if (bOpen)
			{
				// Edit needs a selected row and a tabset panel, since its only effect is switching
				// to the detail page.
				miEdit.setEnabled(book.getSelectedRow() >= 0 && tabsetPanel != null);
				miInsert.setEnabled(book.isInsertAllowed());
				// Delete needs a selected row (index zero or more) and a book that allows
				// deletion.
				miDelete.setEnabled(book.getSelectedRow() >= 0 && book.isDeleteAllowed());
			}
		}
		catch (Exception e)
		{
			setEnabledIntern(false);
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Shows the menu below the button.
	 *
	 * @param pActionEvent the action event
	 * @throws Exception if the menu can't be shown
	 */
	@Override
	public void doButtonAction(UIActionEvent pActionEvent) throws Exception
	{
		if (getDataBook() == null)
		{
			throw new Exception("There is no data book bound to this button!");
		}

		// The menu opens under the button: the y offset is the button's height, or 0 while the
		// button has no size.
		menu.show(this, 0, getSize() != null ? getSize().getHeight() : 0);
	}

	/**
	 * Shows the detail page for the selected row.
	 */
	public void doEdit()
	{
		showDetailPage();
	}

	/**
	 * Inserts a new row and shows the detail page.
	 *
	 * @throws Exception if the insert fails
	 */
	public void doInsert() throws Exception
	{
		// The row is inserted first and the page switched afterwards, so the detail page shows the
		// new row.
		getDataBook().insert(false);

		showDetailPage();
	}

	/**
	 * Deletes the selected row.
	 *
	 * @throws Exception if the delete fails
	 */
	public void doDelete() throws Exception
	{
		// Deletes whatever row is selected; updateState enables this item only when a row is
		// selected.
		getDataBook().delete();
	}

	/**
	 * Reloads the data book.
	 *
	 * @throws Exception if the reload fails
	 */
	public void doReload() throws Exception
	{
		getDataBook().reload();
	}

	/**
	 * Shows the detail page (index 1) of the tabset panel, if the navigation is enabled.
	 */
	private void showDetailPage()
	{
		// Does nothing when navigation is off, when there is no panel, or when the panel has fewer
		// than two pages.
		if (tabsetNavigationEnabled && tabsetPanel != null && tabsetPanel.getComponentCount() > 1)
		{
			tabsetPanel.setSelectedIndex(1);
		}
	}

	/**
	 * Sets the tabset panel whose detail page (index 1) is shown for edit and insert.
	 *
	 * @param pTabsetPanel the tabset panel
	 */
	public void setTabsetPanel(ITabsetPanel pTabsetPanel)
	{
		tabsetPanel = pTabsetPanel;
	}

	/**
	 * Gets the tabset panel.
	 *
	 * @return the tabset panel
	 */
	public ITabsetPanel getTabsetPanel()
	{
		return tabsetPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isTabsetNavigationEnabled()
	{
		return tabsetNavigationEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabsetNavigationEnabled(boolean pEnabled)
	{
		tabsetNavigationEnabled = pEnabled;
	}
}
