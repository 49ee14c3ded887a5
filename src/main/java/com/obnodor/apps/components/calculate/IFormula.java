package com.obnodor.apps.components.calculate;

import java.math.BigDecimal;

import jvx.rad.model.ModelException;

/**
 * The <code>IFormula</code> is used within a {@link CalculatedField}.
 * <p>
 * The formula of the <code>IFormula</code> is used as a basis for calculating the
 * value of the <code>CalculatedField</code>. The calculation is delegated from the
 * <code>Calculated Field</code> to the registered <code>IFormula</code>.
 * <p>
 * The source of the value for the calculation is either the current
 * {@link IDataRow} or {@link IDataBook}, see {@link CalculatedField}. 
 */
public interface IFormula
{
	
	/**
	 * Called by the field before using it in calculation.
	 * 
	 * @param pStart  the start value for calculation. It can be <code>null</code>.
	 */
	public void init(BigDecimal pStart);
	
	/**
	 * The calculation method, called for each row of the {@link IDataBook} or
	 * once for the {@link IDataRow}.
	 * 
	 * @param pResult the running calculation.
	 * @param pValue the current value of the calculated {@link IDataRow} or {@link IDataBook}.
	 *               It can be <code>null</code>.
	 * @return <code>BigDecimal</code> the new running calculation.
	 * @throws ModelException if the calculation is not valid.
	 */
	public BigDecimal calculate(BigDecimal pResult, BigDecimal pValue) throws ModelException;
	
	/**
	 * Called to complete the calculation.
	 * 
	 * @param pResult the calculated result before completion, but after calculating.
	 * @return the completed result.
	 */
	public BigDecimal complete(BigDecimal pResult);
	
}
