/*
 * Builds a panel whose BorderLayout puts the strip of a ToolBarArea at the top and a null-layout
 * content panel in the center. The content panel is what getContentContainer hands out, so the
 * panel's content stays apart from the strip in the NORTH slot. Every tool bar method forwards
 * straight to the one ToolBarArea, which owns the list of bars and the strip's visibility.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.container.IToolBarPanel;

/**
 * The Swing implementation of {@link IToolBarPanel}: a panel with a tool bar area on top of its content.
 */
public class SwingToolBarPanel extends SwingContainer<JPanel> implements IToolBarPanel
{
	/** the tool bar area. */
	private final ToolBarArea toolBarArea = new ToolBarArea();

	/** the content panel. */
	private final JPanel content = new JPanel(null);

	/**
	 * Creates a tool bar panel.
	 */
	public SwingToolBarPanel()
	{
		super(new JPanel(new BorderLayout()));

		// Both panels are non-opaque, so the parent's background shows through them.
		resource.setOpaque(false);
		content.setOpaque(false);

		resource.add(toolBarArea.getPanel(), BorderLayout.NORTH);
		resource.add(content, BorderLayout.CENTER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Container getContentContainer()
	{
		// Returned as the container for this panel's content, keeping content out of the
		// BorderLayout slot that holds the tool bar strip.
		return content;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		// An index of -1 appends the bar at the end; ToolBarArea treats any out-of-range index the
		// same way.
		toolBarArea.addToolBar(pToolBar, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		toolBarArea.addToolBar(pToolBar, pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		toolBarArea.removeToolBar(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		toolBarArea.removeToolBar(pToolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		toolBarArea.removeAllToolBars();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return toolBarArea.getToolBarCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBarArea.getToolBar(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBarArea.indexOfToolBar(pToolBar);
	}
}
