/*
 * Stacks pages under full-width title buttons and shows only the selected page, directly below its
 * own button, filling the free height. The pages list and the buttons list are parallel: the same
 * index refers to a page and its button in both. selectedIndex is -1 only when nothing is
 * selected, and every add, remove and selection change calls rebuild. rebuild clears the panel and
 * lays everything out again from these lists. A click on a title button reaches doSelectPage,
 * which finds the button's index and selects that page.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.event.UIActionEvent;

/**
 * A <code>StackPanel</code> stacks pages under title buttons. Only the selected page is shown,
 * below its button; a click on a button selects its page.
 */
public class StackPanel extends UIComponent<IPanel>
{
	//****************************************************************
	// Members
	//****************************************************************

	/** The panel that shows the buttons and the selected page. */
	private transient UIPanel panMain;

	/** The layout of the panel. */
	private transient UIFormLayout flMain = new UIFormLayout();

	/** The pages. */
	private transient List<IComponent> pages = new ArrayList<IComponent>();

	/** The title buttons of the pages. */
	private transient List<UIButton> buttons = new ArrayList<UIButton>();

	/** The selected page index. */
	private int selectedIndex = -1;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>StackPanel</code>.
	 */
	public StackPanel()
	{
		super(new UIPanel());

		// uiResource is the UIPanel passed to super, so panMain is the panel this component shows.
		panMain = (UIPanel)uiResource;

		// Zero margins and zero vertical gap keep the buttons and the page touching each other.
		flMain.setMargins(0, 0, 0, 0);
		flMain.setVerticalGap(0);
		panMain.setLayout(flMain);

		setUIComponent(panMain);
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Adds a page with a title at the end.
	 *
	 * @param pComponent the page
	 * @param pTitle the title (a <code>String</code>)
	 */
	public void add(IComponent pComponent, Object pTitle)
	{
		add(pComponent, pTitle, -1);
	}

	/**
	 * Adds a page with a title at the index. The first page is selected.
	 *
	 * @param pComponent the page
	 * @param pTitle the title (a <code>String</code>)
	 * @param pIndex the index, -1 for the end
	 */
	public void add(IComponent pComponent, Object pTitle, int pIndex)
	{
		// An index of -1 or beyond the end appends: with 3 pages, pIndex 7 becomes 3.
		int index = pIndex < 0 || pIndex > pages.size() ? pages.size() : pIndex;

		UIButton button = new UIButton(pTitle == null ? null : pTitle.toString());
		button.setName("StackPanel.Control");
		button.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		button.setFocusable(false);
		// Clicks are routed by method name to doSelectPage, which must stay public.
		button.eventAction().addListener(this, "doSelectPage");

		// Page and button go in at the same index so the two lists stay parallel.
		pages.add(index, pComponent);
		buttons.add(index, button);

		// The first page added to an empty panel, including after all pages were removed, becomes
		// selected.
		if (selectedIndex < 0)
		{
			selectedIndex = 0;
		}
		else if (index <= selectedIndex && pages.size() > 1)
		{
			// Inserting at or before the selected index moves the selected page one place down, so
			// the index follows it: with page 1 selected, an insert at 0 makes it 2.
			selectedIndex++;
		}

		rebuild();
	}

	/**
	 * Removes the page at the index.
	 *
	 * @param pIndex the index
	 */
	public void remove(int pIndex)
	{
		// An invalid index throws from the list before any state changes.
		pages.remove(pIndex);
		buttons.remove(pIndex);

		if (pages.isEmpty())
		{
			selectedIndex = -1;
		}
		else if (pIndex < selectedIndex || selectedIndex >= pages.size())
		{
			selectedIndex--;
		}

		rebuild();
	}

	/**
	 * Removes a page.
	 *
	 * @param pComponent the page
	 */
	public void remove(IComponent pComponent)
	{
		int index = indexOf(pComponent);

		if (index >= 0)
		{
			remove(index);
		}
	}

	/**
	 * Gets the number of pages.
	 *
	 * @return the number of pages
	 */
	public int getComponentCount()
	{
		return pages.size();
	}

	/**
	 * Gets the page at the index.
	 *
	 * @param pIndex the index
	 * @return the page
	 */
	public IComponent getComponent(int pIndex)
	{
		return pages.get(pIndex);
	}

	/**
	 * Gets the page at the index, as it was added.
	 *
	 * @param pIndex the index
	 * @return the page
	 */
	public IComponent getAddedComponent(int pIndex)
	{
		return pages.get(pIndex);
	}

	/**
	 * Gets the index of a page.
	 *
	 * @param pComponent the page
	 * @return the index or -1
	 */
	public int indexOf(IComponent pComponent)
	{
		return pages.indexOf(pComponent);
	}

	/**
	 * Gets the index of the selected page.
	 *
	 * @return the index or -1 without pages
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * Selects the page at the index.
	 *
	 * @param pIndex the index
	 */
	public void setSelectedIndex(int pIndex)
	{
		// -1 is accepted and selects no page, so rebuild shows only the buttons; a rebuild runs
		// only when the index actually changes.
		if (pIndex < -1 || pIndex >= pages.size())
		{
			throw new IndexOutOfBoundsException("Index: " + pIndex + ", Size: " + pages.size());
		}

		if (pIndex != selectedIndex)
		{
			selectedIndex = pIndex;

			rebuild();
		}
	}

	/**
	 * Sets the icon of the title button at the index.
	 *
	 * @param pIndex the index
	 * @param pImage the icon
	 */
	public void setIconAt(int pIndex, IImage pImage)
	{
		// The icon is kept on the button object, so it survives rebuilds, which reuse the same
		// buttons.
		buttons.get(pIndex).setImage(pImage);
	}

	/**
	 * Gets the icon of the title button at the index.
	 *
	 * @param pIndex the index
	 * @return the icon
	 */
	public IImage getIconAt(int pIndex)
	{
		return buttons.get(pIndex).getImage();
	}

	/**
	 * Gets the title at the index.
	 *
	 * @param pIndex the index
	 * @return the title
	 */
	public String getTextAt(int pIndex)
	{
		return buttons.get(pIndex).getText();
	}

	/**
	 * Selects the page of the clicked title button.
	 *
	 * @param pEvent the action event
	 */
	public void doSelectPage(UIActionEvent pEvent)
	{
		for (int i = 0; i < buttons.size(); i++)
		{
			UIButton button = buttons.get(i);

			// The event source may be the button or its underlying UI resource, so both are
			// compared.
			if (button == pEvent.getSource() || button.getUIResource() == pEvent.getSource())
			{
				setSelectedIndex(i);

				return;
			}
		}
	}

	/**
	 * Lays out the buttons and the selected page: the buttons from top to bottom, the selected page
	 * below its button, filling the free space.
	 */
	private void rebuild()
	{
		// Everything is removed first because the rows of the following buttons depend on which
		// page is selected.
		panMain.removeAll();

		int row = 0;

		for (int i = 0; i < pages.size(); i++)
		{
			// Columns 0 to -1 make each button span the full width; buttons up to the selected one
			// take rows 0, 1, 2 and so on from the top.
			panMain.add(buttons.get(i), flMain.getConstraints(0, row, -1, row));
			row++;

			if (i == selectedIndex)
			{
				// the page takes the free space: the following buttons are aligned to the bottom
				int iButtonsBelow = pages.size() - i - 1;

				// Negative rows count from the bottom: with 4 pages and page 1 selected, the page
				// spans row 2 to -3, and buttons 2 and 3 take rows -2 and -1.
				panMain.add(pages.get(i), flMain.getConstraints(0, row, -1, -1 - iButtonsBelow));

				for (int j = i + 1; j < pages.size(); j++)
				{
					int rowFromBottom = -1 - (pages.size() - j - 1);

					panMain.add(buttons.get(j), flMain.getConstraints(0, rowFromBottom, -1, rowFromBottom));
				}

				// The buttons after the selected page are already placed, so the outer loop stops
				// here; with no selection it places all buttons at the top and no page.
				return;
			}
		}
	}
}
