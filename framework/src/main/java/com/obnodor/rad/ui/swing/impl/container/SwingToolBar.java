/*
 * Wraps a JToolBar in the framework's container base and, at construction, pins it in place and
 * turns on rollover highlighting of its buttons.
 */
package com.obnodor.rad.ui.swing.impl.container;

import javax.swing.JToolBar;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.container.IToolBar;

/**
 * The Swing implementation of {@link IToolBar}, backed by a {@link JToolBar}.
 */
public class SwingToolBar extends SwingContainer<JToolBar> implements IToolBar
{
	/**
	 * Creates a tool bar.
	 */
	public SwingToolBar()
	{
		super(new JToolBar());

		resource.setFloatable(false);
		resource.setRollover(true);
	}
}
