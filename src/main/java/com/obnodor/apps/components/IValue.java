package com.obnodor.apps.components;

import jvx.rad.model.ModelException;

/**
 * An <code>IValue</code> is a control with a value that can be set directly, e.g. a calculated
 * field.
 */
public interface IValue
{
	/**
	 * Sets the value.
	 *
	 * @param pValue the value
	 * @throws ModelException if the value can't be set
	 */
	public void setValue(Object pValue) throws ModelException;
}
