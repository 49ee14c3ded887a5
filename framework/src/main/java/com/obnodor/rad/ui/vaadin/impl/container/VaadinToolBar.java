/*
 * Lays out tool bar components in one row on a Vaadin HorizontalLayout, with no outer margin,
 * spacing between the items and a CSS class for styling.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import com.obnodor.rad.ui.vaadin.impl.VaadinContainer;
import com.vaadin.ui.HorizontalLayout;

import jvx.rad.ui.container.IToolBar;

/**
 * The Vaadin implementation of {@link IToolBar}: a Vaadin {@link HorizontalLayout} with its components
 * side by side (CSS class <code>jvxtoolbar</code>).
 */
public class VaadinToolBar extends VaadinContainer<HorizontalLayout> implements IToolBar
{
	/**
	 * Creates a new tool bar.
	 */
	public VaadinToolBar()
	{
		super(new HorizontalLayout());

		resource.setMargin(false);
		resource.setSpacing(true);
		resource.addStyleName("jvxtoolbar");
	}

}	// VaadinToolBar
