/*
 * Uses one JTextField as both the resource and the text component and sizes it to DEFAULT_COLUMNS
 * at creation; a subclass can pass its own JTextField, such as a password field.
 */
package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JTextField;

/**
 * The Swing implementation of {@link jvx.rad.ui.component.ITextField}, backed by a {@link JTextField}.
 */
public class SwingTextField extends AbstractSwingTextField<JTextField, JTextField>
{
	/** the number of columns of a new text field: a Swing text field without columns is only as wide as its text. */
	public static final int DEFAULT_COLUMNS = 10;

	/**
	 * Creates a text field.
	 */
	public SwingTextField()
	{
		this(new JTextField());
	}

	/**
	 * Creates a text field for a Swing text field, with {@link #DEFAULT_COLUMNS} columns.
	 *
	 * @param pTextField the Swing text field
	 */
	protected SwingTextField(JTextField pTextField)
	{
		super(pTextField, pTextField);

		pTextField.setColumns(DEFAULT_COLUMNS);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return resource.getColumns();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		resource.setColumns(pColumns);
		// Revalidation lets the layout pick up the width changed by the new column count.
		revalidate();
	}
}
