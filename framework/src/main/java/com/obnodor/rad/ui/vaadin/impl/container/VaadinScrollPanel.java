/*
 * Makes a panel whose content scrolls: it replaces the inherited hidden overflow with auto and
 * adds a CSS class for styling.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import jvx.rad.ui.container.IScrollPanel;

/**
 * The Vaadin implementation of {@link IScrollPanel}: a panel that scrolls its content
 * (CSS <code>overflow: auto</code>).
 */
public class VaadinScrollPanel extends VaadinPanel implements IScrollPanel
{
	/**
	 * Creates a new scroll panel.
	 */
	public VaadinScrollPanel()
	{
		setOverflow("auto");
		resource.addStyleName("jvxscrollpanel");
	}

}	// VaadinScrollPanel
