/*
 * Presents a frame as a Vaadin Window in the browser rather than as a panel on a desktop. The
 * constructor builds the window content as a vertical layout of a tool bar area and an expanding
 * content area; the menu bar is inserted on top later. setVisible attaches the window to the
 * current UI, and dispose closes it. The state, resizable, closable and modal settings go to the
 * superclass first and are then applied to the Window. Closing the window in the browser runs
 * dispose once.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The Vaadin implementation of {@link IFrame}: a Vaadin {@link Window} in the browser window, with the menu
 * bar and the tool bars above the content. Showing the frame adds the window to the UI that is current,
 * disposing it (or closing it in the browser) removes it.
 */
public class VaadinFrame extends VaadinInternalWindow implements IFrame
{
	/** the tool bars. */
	private final List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/** the root of the window: menu bar, tool bars and content. */
	private final VerticalLayout rootLayout = new VerticalLayout();

	/** the area of the tool bars. */
	private final CssLayout toolBarArea = new CssLayout();

	/** the content. */
	private final CssLayout content = new CssLayout();

	/** the menu bar. */
	private IMenuBar menuBar;

	/**
	 * Creates a new frame.
	 */
	public VaadinFrame()
	{
		// The superclass gets no desktop and, through its protected constructor, builds no layout;
		// this constructor builds the layout instead.
		super(new Window(), null);

		rootLayout.setMargin(false);
		rootLayout.setSpacing(false);
		rootLayout.setSizeFull();

		toolBarArea.setWidth("100%");
		content.setSizeFull();

		rootLayout.addComponent(toolBarArea);
		rootLayout.addComponent(content);
		// The content takes all the height left by the menu and tool bars.
		rootLayout.setExpandRatio(content, 1f);

		getWindow().setContent(rootLayout);
		getWindow().addStyleName("jvxframe");
		// By the time dispose closes the window, the disposed flag is already set, so this check
		// stops a second dispose. A browser close therefore reaches dispose exactly once.
		getWindow().addCloseListener(pEvent ->
		{
			if (!isDisposed())
			{
				dispose();
			}
		});
	}

	/**
	 * Gets the Vaadin window.
	 *
	 * @return the window
	 */
	private Window getWindow()
	{
		return (Window)resource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent getContentContainer()
	{
		// Children go into the frame's own content layout, because the superclass layout is never
		// created for a frame.
		return content;
	}

	/**
	 * Shows the frame as window of the current UI, or hides it.
	 *
	 * @param pVisible <code>true</code> to show the frame
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// The window is attached before it is made visible. Without a current UI it is not added,
		// and only the visibility changes.
		if (pVisible && getWindow().getParent() == null && UI.getCurrent() != null)
		{
			UI.getCurrent().addWindow(getWindow());
		}

		super.setVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setState(int pState)
	{
		super.setState(pState);

		// Only when both maximized bits are set does the window become maximized; any other state
		// shows it normal.
		getWindow().setWindowMode((pState & MAXIMIZED_BOTH) == MAXIMIZED_BOTH ? WindowMode.MAXIMIZED : WindowMode.NORMAL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setResizable(boolean pResizable)
	{
		super.setResizable(pResizable);

		getWindow().setResizable(pResizable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClosable(boolean pClosable)
	{
		super.setClosable(pClosable);

		getWindow().setClosable(pClosable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setModal(boolean pModal)
	{
		super.setModal(pModal);

		getWindow().setModal(pModal);
	}

	/**
	 * Centers the window in the browser window.
	 *
	 * @param pComponent unused, the browser window is the reference
	 */
	@Override
	public void centerRelativeTo(IComponent pComponent)
	{
		// The argument is ignored; the browser window is the reference.
		getWindow().center();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void toFront()
	{
		// bringToFront needs the window attached to a UI, so a frame that was never shown or was
		// closed is left alone.
		if (getWindow().getParent() != null)
		{
			getWindow().bringToFront();
		}
	}

	/**
	 * Disposes the frame and removes its window from the UI.
	 */
	@Override
	public void dispose()
	{
		if (!isDisposed())
		{
			// The superclass marks the frame disposed and sends the closing and closed events
			// before the window closes.
			super.dispose();

			if (getWindow().getParent() != null)
			{
				getWindow().close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Sets the menu bar: it is shown above the tool bars and the content.
	 *
	 * @param pMenuBar the menu bar or <code>null</code>
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		// The old menu bar is removed first, so at most one sits in the root layout.
		Component comp = getVaadinComponent(menuBar);

		if (comp != null)
		{
			rootLayout.removeComponent(comp);
		}

		menuBar = pMenuBar;

		comp = getVaadinComponent(pMenuBar);

		if (comp != null)
		{
			// Index 0 puts the menu bar above the tool bar area.
			rootLayout.addComponent(comp, 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		addToolBar(pToolBar, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		// An index below zero or past the end appends; for example, with two tool bars, 5 or -1
		// becomes 2. The list and the area keep the same order, so index i names the same bar in
		// both.
		int iIndex = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(iIndex, pToolBar);
		toolBarArea.addComponent(VaadinComponent.getVaadinComponent(pToolBar), iIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		toolBarArea.removeComponent(VaadinComponent.getVaadinComponent(toolBars.remove(pIndex)));
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		int iIndex = toolBars.indexOf(pToolBar);

		if (iIndex >= 0)
		{
			removeToolBar(iIndex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Removing from the end keeps the indices of the bars still to remove valid.
		for (int i = toolBars.size() - 1; i >= 0; i--)
		{
			removeToolBar(i);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return toolBars.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBars.get(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBars.indexOf(pToolBar);
	}

}	// VaadinFrame
