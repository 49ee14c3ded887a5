/*
 * Tests a row against a list of alternatives and stops at the first one that passes; with no
 * alternatives, every row passes.
 */
package jvx.rad.model.condition;

import jvx.rad.model.IDataRow;

/**
 * One of the combined conditions has to be fulfilled; an empty Or is always fulfilled.
 */
public class Or extends OperatorCondition
{
	/**
	 * Creates an Or of conditions.
	 * 
	 * @param pConditions the conditions
	 */
	public Or(ICondition... pConditions)
	{
		super(pConditions);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFulfilled(IDataRow pDataRow)
	{
		ICondition[] conds = getConditions();
		
		if (conds.length == 0)
		{
			// With no children the result is true, as for new Or() or an Or built only from nulls.
			return true;
		}
		
		for (ICondition cond : conds)
		{
			if (cond.isFulfilled(pDataRow))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Adds a condition to this Or.
	 * 
	 * @param pCondition the condition
	 * @return this Or
	 */
	@Override
	public Or or(ICondition pCondition)
	{
		// Unlike the default in ICondition, this changes and returns the same Or, so chained or
		// calls extend one flat list.
		add(pCondition);
		
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getOperator()
	{
		return "or";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Or clone()
	{
		return (Or)super.clone();
	}

}	// Or
