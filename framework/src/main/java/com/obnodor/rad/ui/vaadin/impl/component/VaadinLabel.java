/*
 * Shows plain text in a Vaadin label styled jvxlabel. Text reads and writes the label value. Each
 * alignment setter swaps one CSS class named after the alignment number, removing the class for
 * the old value first.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.Label;

import jvx.rad.ui.component.ILabel;

/**
 * The Vaadin implementation of {@link ILabel}: a Vaadin {@link Label} with plain text. The alignments
 * become the CSS classes <code>jvxalign-h&lt;n&gt;</code> and <code>jvxalign-v&lt;n&gt;</code>.
 */
public class VaadinLabel extends VaadinComponent<Label> implements ILabel
{
	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_LEFT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/**
	 * Creates a new label.
	 */
	public VaadinLabel()
	{
		super(new Label());

		// An undefined size lets the label shrink to its text instead of taking the width a layout
		// would give it.
		resource.setSizeUndefined();
		resource.addStyleName("jvxlabel");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setValue(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		// The removal must use the old field value, so it runs before the assignment; reversed,
		// the stale class would stay on the label.
		resource.removeStyleName("jvxalign-h" + horizontalAlignment);
		horizontalAlignment = pHorizontalAlignment;
		resource.addStyleName("jvxalign-h" + horizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		// Same ordering for the vertical class.
		resource.removeStyleName("jvxalign-v" + verticalAlignment);
		verticalAlignment = pVerticalAlignment;
		resource.addStyleName("jvxalign-v" + verticalAlignment);
	}

}	// VaadinLabel
