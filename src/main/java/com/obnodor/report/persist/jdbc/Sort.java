package com.obnodor.report.persist.jdbc;

/**
 * The definition for a sort order by using jdbc.
 */
public class Sort 
{
	/**
	 * The possible orders.
	 */
    public enum SortOrder
    {
    	/**
    	 * Ascending sorting.
    	 */
    	Ascending,
    	
    	/**
		 * Descending sorting.
		 */
    	Descending
    }
    
    /**
     * the sort column
     */
    private String sColumn;
    
    /**
     * the sort order
     */
    private SortOrder soOrder;
    
    /**
     * Creates a new <code>Sort</code> with a default sort order ({@link SortOrder#Ascending}).
     * 
     * @param pColumn the sort column
     */
    public Sort(String pColumn)
    {
        this(pColumn, SortOrder.Ascending);
    }
    
    /**
     * Creates a new <code>Sort</code>.
     * 
     * @param pColumn the sort column
     * @param pOrder the sort order
     */
    public Sort(String pColumn, SortOrder pOrder)
    {
        // The column is inserted verbatim into ORDER BY. The order is not checked; with null, the
        // switch in SqlNode throws a NullPointerException.
        sColumn = pColumn;
        soOrder = pOrder;
    }
    
    /**
     * Gets the sort column.
     * 
     * @return the sort column
     */
    public String getColumn()
    {
        return sColumn;
    }
    
    /**
     * Gets the sort order.
     * 
     * @return the sort order
     */
    public SortOrder getOrder()
    {
        return soOrder;
    }
    
}
