/*
 * Holds the list of child conditions shared by the operator subclasses and keeps it free of nulls:
 * the constructor and setConditions both go through add, which drops them. getConditions hands out
 * an array copy, and clone rebuilds the list from child clones. toString joins the children with
 * the subclass's operator word.
 */
package jvx.rad.model.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition that combines other conditions with an operator.
 */
public abstract class OperatorCondition implements ICondition
{
	/** the combined conditions. */
	private List<ICondition> conditions = new ArrayList<ICondition>();

	/**
	 * Creates a condition of other conditions; <code>null</code> conditions are skipped.
	 * 
	 * @param pConditions the conditions
	 */
	protected OperatorCondition(ICondition... pConditions)
	{
		setConditions(pConditions);
	}

	/**
	 * Gets the combined conditions.
	 * 
	 * @return the conditions
	 */
	public ICondition[] getConditions()
	{
		// Returns a new array, so changing it leaves the internal list untouched.
		return conditions.toArray(new ICondition[conditions.size()]);
	}

	/**
	 * Replaces the combined conditions; <code>null</code> conditions are skipped.
	 * 
	 * @param pConditions the conditions
	 */
	public void setConditions(ICondition[] pConditions)
	{
		// Clears first so the call replaces rather than appends; a null array leaves the list
		// empty.
		conditions.clear();
		
		if (pConditions != null)
		{
			for (ICondition cond : pConditions)
			{
				add(cond);
			}
		}
	}

	/**
	 * Adds a condition.
	 * 
	 * @param pCondition the condition, <code>null</code> is skipped
	 */
	protected void add(ICondition pCondition)
	{
		if (pCondition != null)
		{
			conditions.add(pCondition);
		}
	}

	/**
	 * Gets the operator text for {@link #toString()}.
	 * 
	 * @return the operator
	 */
	protected abstract String getOperator();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OperatorCondition clone()
	{
		try
		{
			OperatorCondition cond = (OperatorCondition)super.clone();
			
			// A fresh list is needed because Object.clone copies only the reference; sharing it
			// would let the copy and the original change each other.
			cond.conditions = new ArrayList<ICondition>();
			
			for (ICondition sub : conditions)
			{
				cond.conditions.add(sub.clone());
			}
			
			return cond;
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
		StringBuilder sb = new StringBuilder();
		
		for (ICondition cond : conditions)
		{
			if (sb.length() > 0)
			{
				sb.append(' ');
				sb.append(getOperator());
				sb.append(' ');
			}
			
			// Nested operator conditions are bracketed: an Or of x and an Or of y and z prints as
			// x or (y or z).
			if (cond instanceof OperatorCondition)
			{
				sb.append('(');
				sb.append(cond);
				sb.append(')');
			}
			else
			{
				sb.append(cond);
			}
		}
		
		return sb.toString();
	}

}	// OperatorCondition
