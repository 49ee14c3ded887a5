/*
 * A panel for internal frames. Its overflow is set to auto so frames beyond its size can be
 * scrolled to, and the jvxdesktop class lets the theme style it.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import jvx.rad.ui.container.IDesktopPanel;

/**
 * The Vaadin implementation of {@link IDesktopPanel}: a scrolling panel that holds the internal frames
 * one below the other (CSS class <code>jvxdesktop</code>).
 */
public class VaadinDesktopPanel extends VaadinPanel implements IDesktopPanel
{
	/**
	 * Creates a new desktop panel.
	 */
	public VaadinDesktopPanel()
	{
		setOverflow("auto");
		resource.addStyleName("jvxdesktop");
	}

}	// VaadinDesktopPanel
