package com.obnodor.report.persist.jdbc;

/**
 * The definition for a where condition by using jdbc.
 */
public class Where 
{
	/**
	 * Defines all possible operator that will be used for a jdbc where clausel.
	 */
    public enum Operator
    {
    	/**
    	 * Smaller comparison.
    	 */
    	Smaller,
    	
    	/**
    	 * Smaller or equals comparison.
    	 */
    	SmallerOrEqual,
    	
    	/**
    	 * Greater comparison.
    	 */
    	Greater,
    	
    	/**
    	 * Greater or equals comparison.
    	 */
    	GreaterOrEqual,
    	
    	/**
    	 * Like comparison.
    	 */
    	Like,
    	
    	/**
    	 * Equals comparison or in clausel.
    	 */
    	Equal   	
    }
    
    /**
     * where column
     */
    private String sColumn;
    
    /**
     * where value
     */
    private Object value;
    
    /**
     * the operator
     */
    private Operator operator;
    
    /**
     * Creates a new <code>Where</code>.
     * 
     * @param pColumn the jdbc column
     * @param pValue the comparison value
     * @param pOperator the operator that will be used for comparison
     */
    public Where(String pColumn, Object pValue, final Operator pOperator)
    {
        // The column is raw SQL text placed before the operator. The value may be a DynamicValue
        // resolved at initialize; with Equal, a List or array becomes IN and null becomes IS NULL.
        // A null operator makes SqlNode throw a NullPointerException.
        sColumn = pColumn;
        value = pValue;
        operator = pOperator;
    }
    
    /**
     * Gets the jdbc column name.
     * 
     * @return the jdbc column name
     */
    public String getColumn()
    {
        return sColumn;
    }
    
    /**
     * Gets the comparison value.
     * 
     * @return the comparison value
     */
    public Object getValue()
    {
        return value;
    }
    
    /**
     * Gets the used operator.
     * 
     * @return the used operator
     */
    public Operator getOperator()
    {
        return operator;
    }
    
}
