/*
 * Wraps one condition and inverts its result for each row; a missing inner condition makes every
 * row pass. Cloning copies the inner condition too, so the copy can be changed separately.
 */
package jvx.rad.model.condition;

import jvx.rad.model.IDataRow;

/**
 * Negates a condition.
 */
public class Not implements ICondition
{
	/** the negated condition. */
	private ICondition condition;

	/**
	 * Creates the negation of a condition.
	 * 
	 * @param pCondition the condition
	 */
	public Not(ICondition pCondition)
	{
		condition = pCondition;
	}

	/**
	 * Gets the negated condition.
	 * 
	 * @return the condition
	 */
	public ICondition getCondition()
	{
		return condition;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFulfilled(IDataRow pDataRow)
	{
		// A null inner condition yields true for every row rather than throwing.
		return condition == null || !condition.isFulfilled(pDataRow);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Not clone()
	{
		try
		{
			Not not = (Not)super.clone();
			
			if (condition != null)
			{
				not.condition = condition.clone();
			}
			
			return not;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "not (" + condition + ")";
	}

}	// Not
