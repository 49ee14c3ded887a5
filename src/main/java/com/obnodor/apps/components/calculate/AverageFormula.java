package com.obnodor.apps.components.calculate;

import java.math.BigDecimal;

import jvx.rad.model.ModelException;

/**
 * AverageFormula implements the formula <code>Average</code> for the
 * {@link CalculatedField}.
 * <p>
 * This formula adds all non <code>null</code> values of given
 * {@link IDataBook} and divides the sum by the number of rows. For a
 * {@link IDataRow} the formula is <code>sum(value)/rowcount</code>.
 * <p>
 * If a start value is set, it is added to the sum of the values before
 * the division. The row count is not changed by the start value.
 */
public class AverageFormula implements IFormula
{
    /** The initial value. */
    private BigDecimal start;
    
    /** The record count. */
    private long lCount;
    
    /** The scale for the division. */
    private int iScale = 3;
    
    /** The rounding mode for the division. */
    private int iRoundingMode = BigDecimal.ROUND_HALF_UP;
    
	/**
	 * Creates a new instance of AverageFormula.
	 */
	public AverageFormula()
	{
	}
	
    /**
     * Creates a new instance of <code>AverageFormula</code>.
     * 
     * @param pScale The scale for the division.
     * @param pRoundingMode The rounding mode for the division.
     */
    public AverageFormula(int pScale, int pRoundingMode)
    {
        iScale = pScale;
        iRoundingMode = pRoundingMode;
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(BigDecimal pStart)
	{
        start = pStart;
        lCount = 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigDecimal calculate(BigDecimal pResult, BigDecimal pValue) throws ModelException
	{
        // Every row is counted, even one whose value is null, so the divisor is the number of rows
        // and not the number of non-null values.
        lCount++;
        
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
        // A non-null result means calculate ran at least once, so lCount is at least 1 and the
        // division below never divides by zero. If every value is null, the result is null even
        // when a start value is set.
        if (pResult == null)
        {
            return null;
        }
        
        BigDecimal bdValue = pResult;
        
        if (start != null)
        {
            bdValue = bdValue != null ? start.add(bdValue) : start;
        }
        
        // Example: values 2, null and 4 with start 1 give (1 + 6) / 3 = 2.333 at scale 3 with
        // HALF_UP.
        return bdValue != null ? bdValue.divide(BigDecimal.valueOf(lCount), iScale, iRoundingMode) : null;
	}

}    // AverageFormula
