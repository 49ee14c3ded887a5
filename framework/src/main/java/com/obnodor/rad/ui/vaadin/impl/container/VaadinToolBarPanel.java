/*
 * Stacks tool bars above a content area in a VerticalLayout. toolBarArea holds the tool bars, and
 * content receives the container's ordinary children through getContentContainer. The toolBars
 * list mirrors toolBarArea: every add and remove updates both at the same index, so list positions
 * match layout positions.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import java.util.ArrayList;
import java.util.List;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;

/**
 * The Vaadin implementation of {@link IToolBarPanel}: a Vaadin {@link VerticalLayout} with the tool bars
 * on top and the content below.
 */
public class VaadinToolBarPanel extends VaadinContainer<VerticalLayout> implements IToolBarPanel
{
	/** the tool bars. */
	private final List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/** the area of the tool bars. */
	private final CssLayout toolBarArea = new CssLayout();

	/** the content. */
	private final CssLayout content = new CssLayout();

	/**
	 * Creates a new tool bar panel.
	 */
	public VaadinToolBarPanel()
	{
		super(new VerticalLayout());

		resource.setMargin(false);
		resource.setSpacing(false);
		resource.addStyleName("jvxtoolbarpanel");

		toolBarArea.setWidth("100%");
		content.setSizeFull();

		resource.addComponent(toolBarArea);
		resource.addComponent(content);
		// The content takes all remaining height, while the tool bar area keeps its natural
		// height.
		resource.setExpandRatio(content, 1f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractComponent getContentContainer()
	{
		// Ordinary children are placed here, which keeps them apart from the tool bars in
		// toolBarArea.
		return content;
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
		// A negative or too-large index appends; for example, index 7 with 2 tool bars becomes 2.
		int iIndex = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(iIndex, pToolBar);
		toolBarArea.addComponent(VaadinComponent.getVaadinComponent(pToolBar), iIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		// The list removal returns the tool bar, and its Vaadin component is then taken out of the
		// area; an invalid index throws from the list before the layout changes.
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
		// Counting down keeps the remaining indices valid while items are removed.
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

}	// VaadinToolBarPanel
