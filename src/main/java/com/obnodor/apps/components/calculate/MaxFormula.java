package com.obnodor.apps.components.calculate;

import java.math.BigDecimal;

import jvx.rad.model.ModelException;

/**
 * MaxFormula implements the formula <code>Max</code> for the
 * {@link CalculatedField}.
 * <p>
 * This formula searches for the maximum value of all non <code>null</code> 
 * values of the given {@link IDataBook}.
 */
public class MaxFormula implements IFormula
{

	/**
	 * Creates a new instance of MaxFormula.
	 */
	public MaxFormula()
	{
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public void init(BigDecimal pStart)
	{
        // nothing to do.
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public BigDecimal calculate(BigDecimal pResult, BigDecimal pValue) throws ModelException
	{
		// Leading null values return null, so the first non-null value starts the search.
		if (pResult == null)
		{
		    return pValue;
		}
		
		if (pValue != null)
		{
			// On a tie the later value wins. compareTo ignores scale, so 2.0 followed by 2.00
			// returns 2.00. complete returns null if all values were null.
			if (pResult.compareTo(pValue) <= 0)
			{
				return pValue;
			}
		}
        
		return pResult;
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public BigDecimal complete(BigDecimal pResult)
	{
		return pResult;
	}
	
}    // MaxFormula
