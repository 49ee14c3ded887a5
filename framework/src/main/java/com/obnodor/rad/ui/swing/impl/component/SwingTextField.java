package com.obnodor.rad.ui.swing.impl.component;

import javax.swing.JTextField;

/**
 * The Swing implementation of {@link jvx.rad.ui.component.ITextField}, backed by a {@link JTextField}.
 */
public class SwingTextField extends AbstractSwingTextField<JTextField, JTextField>
{
	/**
	 * Creates a text field.
	 */
	public SwingTextField()
	{
		this(new JTextField());
	}

	/**
	 * Creates a text field for a Swing text field.
	 *
	 * @param pTextField the Swing text field
	 */
	protected SwingTextField(JTextField pTextField)
	{
		super(pTextField, pTextField);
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
		revalidate();
	}
}
