/*
 * Turns a panel into a group panel by giving it a titled border whose title is the panel text.
 */
package com.obnodor.rad.ui.swing.impl.container;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

import jvx.rad.ui.container.IGroupPanel;

/**
 * The Swing implementation of {@link IGroupPanel}: a panel with a titled border.
 */
public class SwingGroupPanel extends SwingPanel implements IGroupPanel
{
	/** the titled border. */
	private final TitledBorder border;

	/**
	 * Creates a group panel.
	 */
	public SwingGroupPanel()
	{
		super();

		border = BorderFactory.createTitledBorder("");
		resource.setBorder(border);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return border.getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		border.setTitle(pText);
		// A new title can change the border's insets and width, so layout and painting are redone.
		resource.revalidate();
		resource.repaint();
	}
}
