/*
 * Defines the contract for row filters: isFulfilled tests one row, and the default and/or methods
 * build a new And or Or that holds this condition and the argument, so calls can be chained.
 * Implementations must return a deep copy from clone.
 */
package jvx.rad.model.condition;

import java.io.Serializable;

import jvx.rad.model.IDataRow;

/**
 * A condition on the values of a row, used to filter and search rows.
 */
public interface ICondition extends Cloneable, Serializable
{
	/**
	 * Gets whether a row fulfils the condition.
	 * 
	 * @param pDataRow the row
	 * @return <code>true</code> if the row fulfils the condition
	 */
	public boolean isFulfilled(IDataRow pDataRow);

	/**
	 * Combines this condition and another one; both have to be fulfilled.
	 * 
	 * @param pCondition the other condition
	 * @return the combined condition
	 */
	public default And and(ICondition pCondition)
	{
		// Creates a new And on every call rather than reusing an existing one.
		return new And(this, pCondition);
	}

	/**
	 * Combines this condition or another one; one has to be fulfilled.
	 * 
	 * @param pCondition the other condition
	 * @return the combined condition
	 */
	public default Or or(ICondition pCondition)
	{
		// Or overrides this to add to itself, so on an Or instance this default is never used.
		return new Or(this, pCondition);
	}

	/**
	 * Creates a deep copy.
	 * 
	 * @return the copy
	 */
	public ICondition clone();

}	// ICondition
