/*
 * Combines conditions so that a row passes only when every one of them passes; they are checked in
 * order and the check stops at the first failure. Conditions come from the constructor or are
 * added one by one with and, which returns the same instance for chaining.
 */
package jvx.rad.model.condition;

import jvx.rad.model.IDataRow;

/**
 * All combined conditions have to be fulfilled; an empty And is always fulfilled.
 */
public class And extends OperatorCondition
{
	/**
	 * Creates an And of conditions.
	 * 
	 * @param pConditions the conditions
	 */
	public And(ICondition... pConditions)
	{
		super(pConditions);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFulfilled(IDataRow pDataRow)
	{
		for (ICondition cond : getConditions())
		{
			if (!cond.isFulfilled(pDataRow))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Adds a condition to this And.
	 * 
	 * @param pCondition the condition
	 * @return this And
	 */
	@Override
	public And and(ICondition pCondition)
	{
		add(pCondition);
		
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getOperator()
	{
		return "and";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public And clone()
	{
		return (And)super.clone();
	}

}	// And
