/*
 * Keeps an ordered list of tool bars in step with a left-aligned, gapless FlowLayout panel whose
 * children are the bars' Swing resources. Adding and removing change the list and the panel at the
 * same index, then call update, which shows the panel only while it holds at least one bar. The
 * panel starts hidden because the list starts empty.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import jvx.rad.ui.container.IToolBar;

/**
 * The area above a content that holds tool bars side by side; it is hidden while it has no tool bar.
 */
public class ToolBarArea
{
	/** the panel that holds the tool bars. */
	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

	/** the tool bars. */
	private final List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/**
	 * Creates an empty tool bar area.
	 */
	public ToolBarArea()
	{
		panel.setOpaque(false);
		panel.setVisible(false);
	}

	/**
	 * Gets the panel that holds the tool bars.
	 *
	 * @return the panel
	 */
	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * Adds a tool bar.
	 *
	 * @param pToolBar the tool bar
	 * @param pIndex the index, -1 for the end
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		// Removing first turns re-adding a bar that is already present into a move rather than a
		// duplicate; the index is then applied to the shortened list.
		removeToolBar(pToolBar);

		// A negative or past-the-end index appends: with 2 bars, both -1 and 5 become 2.
		int index = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(index, pToolBar);
		panel.add((Component)pToolBar.getResource(), index);

		update();
	}

	/**
	 * Removes a tool bar.
	 *
	 * @param pIndex the index
	 */
	public void removeToolBar(int pIndex)
	{
		// A bad index throws IndexOutOfBoundsException from List.get before anything changes.
		removeToolBar(toolBars.get(pIndex));
	}

	/**
	 * Removes a tool bar.
	 *
	 * @param pToolBar the tool bar
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		// A bar that is not in the list leaves the panel untouched and skips the relayout.
		if (toolBars.remove(pToolBar))
		{
			panel.remove((Component)pToolBar.getResource());

			update();
		}
	}

	/**
	 * Removes all tool bars.
	 */
	public void removeAllToolBars()
	{
		toolBars.clear();
		panel.removeAll();

		update();
	}

	/**
	 * Gets the number of tool bars.
	 *
	 * @return the number
	 */
	public int getToolBarCount()
	{
		return toolBars.size();
	}

	/**
	 * Gets a tool bar.
	 *
	 * @param pIndex the index
	 * @return the tool bar
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBars.get(pIndex);
	}

	/**
	 * Gets the index of a tool bar.
	 *
	 * @param pToolBar the tool bar
	 * @return the index or -1
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBars.indexOf(pToolBar);
	}

	/**
	 * Shows the area if it has tool bars and lays it out again.
	 */
	private void update()
	{
		panel.setVisible(!toolBars.isEmpty());
		panel.revalidate();
		panel.repaint();
	}
}
