package com.obnodor.apps.components.calculate;

import java.math.BigDecimal;

import jvx.rad.model.ModelException;

/**
 * SumFormula implements a formula <code>Sum</code>, needed for a 
 * {@link CalculatedField},
 * <p>
 * This fomula adds all non <code>null</code> values of given
 * {@link IDataBook} and result <code>sum(value)</code>. 
 * <p>
 * If a start value is set, it is added to the sum of the values.
 * If there are no values, the result is the start value or <code>0</code>.
 */
public class SumFormula implements IFormula
{

    /** The initial value. */
    private BigDecimal start;
    
	/**
	 * Creates a new instance of SumFormula.
	 */
	public SumFormula()
	{
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public void init(BigDecimal pStart)
	{
        start = pStart;
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public BigDecimal calculate(BigDecimal pResult, BigDecimal pValue) throws ModelException
	{
        // Null values are skipped. The running sum stays null until the first non-null value
        // arrives.
        if (pResult == null)
        {
            return pValue;
        }
        else if (pValue != null)
        {
            return pResult.add(pValue);
        }
        
        return pResult;
	}
	
	/**
     * {@inheritDoc}
	 */
	@Override
	public BigDecimal complete(BigDecimal pResult)
	{
        // Example: values 2, null and 3 with start 10 give 15. With no values the result is the
        // start value, or 0 if none is set.
        BigDecimal bdValue = pResult != null ? pResult : BigDecimal.ZERO;
        
        if (start != null)
        {
            bdValue = start.add(bdValue);
        }
        
        return bdValue;
	}
	
}    // SumFormula
