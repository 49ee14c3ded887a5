/*
 * Shows a separator as a label holding an HTML horizontal rule. Inside a menu, addItem turns it
 * into a Vaadin separator and skips it at top level.
 */
package com.obnodor.rad.ui.vaadin.impl.menu;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.Label;

import jvx.rad.ui.menu.ISeparator;

/**
 * The Vaadin implementation of {@link ISeparator}: a menu shows it as separator, a tool bar or panel as a
 * thin line (a {@link Label} with the CSS class <code>jvxseparator</code>).
 */
public class VaadinSeparator extends VaadinComponent<Label> implements ISeparator
{
	/**
	 * Creates a new separator.
	 */
	public VaadinSeparator()
	{
		super(new Label("<hr/>", com.vaadin.shared.ui.ContentMode.HTML));

		resource.addStyleName("jvxseparator");
	}

}	// VaadinSeparator
