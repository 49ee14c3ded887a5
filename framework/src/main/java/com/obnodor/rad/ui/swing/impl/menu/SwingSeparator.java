/*
 * Wraps a JSeparator as a component; SwingMenu resets its preferred size when it is added to a
 * menu.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import javax.swing.JSeparator;

import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.ui.menu.ISeparator;

/**
 * The Swing implementation of {@link ISeparator}, backed by a {@link JSeparator}.
 */
public class SwingSeparator extends SwingComponent<JSeparator> implements ISeparator
{
	/**
	 * Creates a separator.
	 */
	public SwingSeparator()
	{
		super(new JSeparator());
	}
}
