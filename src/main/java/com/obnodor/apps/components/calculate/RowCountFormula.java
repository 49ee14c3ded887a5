package com.obnodor.apps.components.calculate;

import java.math.BigDecimal;

import jvx.rad.model.ModelException;

/**
 * RowCountFormula is an implementation of the <code>IFormula</code> which is 
 * used as formula within a {@link CalculatedField}, and determines the row 
 * count of the underlaying {@link IDataBook}.  
 */
public class RowCountFormula implements IFormula
{
	
	/** row counter. */
	private long lCount;
	
	/**
	 * Creates a new instance of RowCountFormula.
	 */
	public RowCountFormula()
	{
	}
	
	/**
     * {@inheritDoc}
	 */
	public void init(BigDecimal pStart)
	{
	    // The start value is ignored. Only rows are counted.
	    lCount = 0;
	}
	
	/**
     * {@inheritDoc}
	 */
	public BigDecimal calculate(BigDecimal pResult, BigDecimal pValue) throws ModelException
	{
		// Every row is counted, including rows whose value is null or could not be converted. An
		// empty databook completes as 0.
		lCount++;
		
		// no intermediate result.
		return null;
	}
	
	/**
     * {@inheritDoc}
	 */
	public BigDecimal complete(BigDecimal pResult)
	{
		// the row count is the result.
		
		return BigDecimal.valueOf(lCount);
	}
	
}    // RowCountFormula
