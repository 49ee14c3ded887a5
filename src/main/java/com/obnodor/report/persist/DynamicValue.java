/*
 * Carries only a parameter name, which the data nodes replace with a parameter's or the parent's
 * value.
 */
package com.obnodor.report.persist;

public class DynamicValue
{
    
    private String sParameterName;
    
    public DynamicValue(String pParameterName)
    {
        sParameterName = pParameterName;
    }
    
    public String getParameterName()
    {
        return sParameterName;
    }
      
}
