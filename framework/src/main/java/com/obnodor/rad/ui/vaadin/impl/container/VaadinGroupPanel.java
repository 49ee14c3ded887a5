/*
 * A panel marked with the jvxgrouppanel class whose text is the panel's Vaadin caption; the
 * surrounding layout decides whether and how the caption is drawn.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import jvx.rad.ui.container.IGroupPanel;

/**
 * The Vaadin implementation of {@link IGroupPanel}: a panel with the CSS class <code>jvxgrouppanel</code>
 * whose text is its caption, shown by the parent layout.
 */
public class VaadinGroupPanel extends VaadinPanel implements IGroupPanel
{
	/**
	 * Creates a new group panel.
	 */
	public VaadinGroupPanel()
	{
		resource.addStyleName("jvxgrouppanel");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setCaption(pText);
	}

}	// VaadinGroupPanel
