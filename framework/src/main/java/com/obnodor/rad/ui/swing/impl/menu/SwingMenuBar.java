/*
 * Wraps a JMenuBar as a plain container; adding and removing children use SwingContainer's
 * handling unchanged.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import javax.swing.JMenuBar;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.menu.IMenuBar;

/**
 * The Swing implementation of {@link IMenuBar}, backed by a {@link JMenuBar}.
 */
public class SwingMenuBar extends SwingContainer<JMenuBar> implements IMenuBar
{
	/**
	 * Creates a menu bar.
	 */
	public SwingMenuBar()
	{
		super(new JMenuBar());
	}
}
