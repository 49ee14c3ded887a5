package com.obnodor.visionx.action;

/**
 * The {@link SimpleValueParameter} uses the same editor as {@link ValueParameter}, but
 * disables the use of a {@link UILinkedCellEditor}.
 *
 */
public class SimpleValueParameter extends ValueParameter
{
	/**
	 * Constructs the {@link SimpleValueParameter} and configures the {@link ValueParameter} superclass
	 * to use a simple editor instead of a {@link UILinkedCellEditor}.
	 */
	public SimpleValueParameter()
	{
		// Passing false turns off the linked list editor, so the label is typed as free text.
		super(false);
	}

}
