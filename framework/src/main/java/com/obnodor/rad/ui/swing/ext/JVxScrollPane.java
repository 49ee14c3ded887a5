/*
 * Creates a JScrollPane whose scroll bars move 16 pixels per unit step in both directions.
 * getViewportView gives direct access to the component in the viewport.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane that scrolls with a reasonable speed.
 */
public class JVxScrollPane extends JScrollPane
{
	/**
	 * Creates an empty scroll pane with scroll bars as needed.
	 */
	public JVxScrollPane()
	{
		this(null, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * Creates a scroll pane for a view with scroll bars as needed.
	 *
	 * @param pView the view
	 */
	public JVxScrollPane(Component pView)
	{
		this(pView, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * Creates a scroll pane for a view.
	 *
	 * @param pView the view
	 * @param pVerticalPolicy the vertical scroll bar policy
	 * @param pHorizontalPolicy the horizontal scroll bar policy
	 */
	public JVxScrollPane(Component pView, int pVerticalPolicy, int pHorizontalPolicy)
	{
		super(pView, pVerticalPolicy, pHorizontalPolicy);

		// The unit increment is the step for the arrow buttons and the mouse wheel. It is set
		// after super, once both scroll bars exist.
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
	}

	/**
	 * Gets the component in the viewport.
	 *
	 * @return the view or <code>null</code>
	 */
	public Component getViewportView()
	{
		// Returns null when no view is set.
		return getViewport().getView();
	}
}
