package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

/**
 * The <code>LengthBasedColumnDescription</code> is a length based column description.
 * 
 */
public class LengthBasedColumnDescription extends ColumnDescription
{

    /**
     * Creates an empty <code>LengthBasedColumnDescription</code> instance.
     */
    public LengthBasedColumnDescription()
    {
    }
    
    /**
     * Creates a <code>LengthBasedColumnDescription</code> instance.
     * 
     * @param pName
     *            the column name
     */
    public LengthBasedColumnDescription(String pName)
    {
        // Only sets the name, so length stays unset and reads as 0.
        super(pName);
    }
    
    /**
     * Sets the length.
     * 
     * @param pLength
     *            the length
     */
    public void setLength(int pLength)
    {
        // Stored under "length" in the same map as the inherited keys.
        put("length", pLength);
    }
    
    /**
     * Gets the length.
     * 
     * @return the length
     */
    public int getLength()
    {
        return getInteger("length");
    }
    
}   // LengthBasedColumnDescription
