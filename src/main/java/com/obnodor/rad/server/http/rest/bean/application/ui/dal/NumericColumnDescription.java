package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

/**
 * The <code>NumericColumnDescription</code> is a number based column description.
 * 
 */
public class NumericColumnDescription extends LengthBasedColumnDescription
{

    /**
     * Creates an empty <code>NumericColumnDescription</code> instance.
     */
    public NumericColumnDescription()
    {
    }
    
    /**
     * Creates a <code>NumericColumnDescription</code> instance.
     * 
     * @param pName
     *            the column name
     */
    public NumericColumnDescription(String pName)
    {
        super(pName);
    }
    
    /**
     * Sets the precision.
     * 
     * @param pPrecision
     *            the precision
     */
    public void setPrecision(int pPrecision)
    {
        // Precision and scale live under "precision" and "scale" and read back as 0 when unset, so
        // unset cannot be told apart from an explicit 0.
        put("precision", pPrecision);
    }
    
    /**
     * Gets the precision.
     * 
     * @return the precision
     */
    public int getPrecision()
    {
        return getInteger("precision");
    }
    
    /**
     * Sets the scale.
     * 
     * @param pScale
     *            the scale
     */
    public void setScale(int pScale)
    {
        put("scale", pScale);
    }
    
    /**
     * Gets the scale.
     * 
     * @return the scale
     */
    public int getScale()
    {
        return getInteger("scale");
    }

    /**
     * Sets the signed property.
     * 
     * @param pSigned
     *            <code>true</code> if the column is a signed number, <code>false</code> otherwise
     */
    public void setSigned(boolean pSigned)
    {
        // Always stored as a Boolean. An absent "signed" key reads as false.
        put("signed", pSigned);
    }
    
    /**
     * Gets whether it is a signed number.
     * 
     * @return <code>true</code> if the column is a signed number, <code>false</code> otherwise
     */
    public boolean isSigned()
    {
        return getBoolean("signed");
    }
    
}   // NumericColumnDescription
