/*
 * A button that inserts a row into its bound data book and then can flip a tabset panel to its
 * second page. updateState enables it only for an open book that allows inserts. doButtonAction
 * inserts and, when navigation is on and the panel has at least two pages, selects index 1.
 * Without a panel set through setTabsetPanel the insert still happens and no page changes.
 */
package com.obnodor.apps.components.web;

import jvx.rad.genui.UIImage;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * An <code>InsertButton</code> inserts a new row into its data book, and shows the detail page of
 * its tabset panel.
 */
public class InsertButton extends AbstractTableControlButton implements ITabsetNavigator
{
	/** The tabset panel with the overview page and the detail page. */
	private transient ITabsetPanel tabsetPanel;

	/** Whether the detail page is shown after the insert. */
	private boolean tabsetNavigationEnabled = true;

	/**
	 * Creates a new instance of <code>InsertButton</code>.
	 */
	public InsertButton()
	{
		super("New", UIImage.getImage("ADD_SMALL"));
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

			// Unlike deleting, no selected row is needed; a missing or closed book, or one that
			// disallows inserts, disables the button.
			setEnabledIntern(book != null && book.isOpen() && book.isInsertAllowed());
		}
		catch (Exception e)
		{
			// The button is disabled before the exception is reported, so a failed check never
			// leaves it clickable.
			setEnabledIntern(false);
			ExceptionHandler.raise(e);
		}
	}

	/**
	 * Inserts a new row and shows the detail page.
	 *
	 * @param pActionEvent the action event
	 * @throws Exception if the insert fails
	 */
	@Override
	public void doButtonAction(UIActionEvent pActionEvent) throws Exception
	{
		IDataBook book = getDataBook();

		if (book == null)
		{
			throw new Exception("There is no data book bound to this button!");
		}

		// The row is inserted before the page is switched, so the detail page already has the new
		// row when it shows.
		book.insert(false);

		// The count check keeps index 1 from being selected on a panel with fewer than two pages;
		// for example, a panel with only the overview page stays where it is.
		if (tabsetNavigationEnabled && tabsetPanel != null && tabsetPanel.getComponentCount() > 1)
		{
			tabsetPanel.setSelectedIndex(1);
		}
	}

	/**
	 * Sets the tabset panel whose detail page (index 1) is shown after the insert.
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
