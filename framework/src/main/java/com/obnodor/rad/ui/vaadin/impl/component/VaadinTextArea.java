/*
 * A multi-line text field. Rows and word wrap pass straight to the Vaadin text area, while text,
 * columns, border and alignment handling come from VaadinTextField.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.vaadin.ui.TextArea;

import jvx.rad.ui.component.ITextArea;

/**
 * The Vaadin implementation of {@link ITextArea}: a Vaadin {@link TextArea}.
 */
public class VaadinTextArea extends VaadinTextField<TextArea> implements ITextArea
{
	/**
	 * Creates a new text area.
	 */
	public VaadinTextArea()
	{
		super(new TextArea());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return resource.getRows();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		// Rows set the visible height; the width still follows the columns applied by the
		// superclass.
		resource.setRows(pRows);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setWordWrap(boolean pWordWrap)
	{
		resource.setWordWrap(pWordWrap);
	}

}	// VaadinTextArea
