package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import com.obnodor.rad.server.http.rest.bean.AbstractBean;
import com.obnodor.util.type.StringUtil;

/**
 * The <code>FilterCondition</code> is a differential POJO for a datasource filter condition.
 * 
 */
public class FilterCondition extends AbstractBean
{

    /**
     * Enums for logical operator types.
     */
    public static enum OperatorType
    {
        
        /** And operator. */
        And,
        
        /** Or operator. */
        Or
        
    }

    /**
     * Enums for compare types.
     */
    public static enum CompareType
    {
        
        /** Equals condition. */
        Equals,
        
        /** Like condition. */
        Like,
        
        /** LikeIgnoreCase condition. */
        LikeIgnoreCase,
        
        /** LikeReverse condition. */
        LikeReverse,
        
        /** LikeReverseIgnoreCase condition. */
        LikeReverseIgnoreCase,
        
        /** Less condition. */
        Less,
        
        /** LessEquals condition. */
        LessEquals,
        
        /** Greater condition. */
        Greater,
        
        /** GreaterEquals condition. */
        GreaterEquals,
        
        /** ContainsIgnoreCase condition. */
        ContainsIgnoreCase,
        
        /** StartsWithIgnoreCase condition. */
        StartsWithIgnoreCase,
        
        /** EndsWithIgnoreCase condition. */
        EndsWithIgnoreCase;
        
    }
    
    /**
     * Creates an empty <code>FilterCondition</code> instance.
     */
    public FilterCondition()
    {
    }
    
    /**
     * Creates a <code>FilterCondition</code> instance.
     * 
     * @param pColumnName
     *            the column name
     * @param pValue
     *            the value
     */
    public FilterCondition(String pColumnName, Object pValue)
    {
        // setValue with null removes the key, so getValue returns null both when unset and when
        // set to null.
        setColumnName(pColumnName);
        setValue(pValue);
    }
   
    /**
     * Sets the column name.
     * 
     * @param pName
     *            the column name
     */
    public void setColumnName(String pName)
    {
        put("columnName", pName);
    }
    
    /**
     * Gets the column name.
     * 
     * @return the column name
     */
    public String getColumnName()
    {
        return getString("columnName");
    }
   
    /**
     * Sets the value.
     * 
     * @param pValue
     *            the value
     */
    public void setValue(Object pValue)
    {
        put("value", pValue);
    }
    
    /**
     * Gets the value.
     * 
     * @return the value
     */
    public Object getValue()
    {
        return get("value");
    }

    /**
     * Sets the compare type.
     * 
     * @param pType
     *            the compare type
     */
    public void setCompareType(CompareType pType)
    {
        // Stored as the enum name with a lower-case first letter, e.g. LikeIgnoreCase becomes
        // "likeIgnoreCase". Null removes the key.
        put("compareType", pType == null ? null : StringUtil.firstCharLower(pType.toString()));
    }
    
    /**
     * Gets the compare type.
     * 
     * @return the compare type
     */
    public CompareType getCompareType()
    {
        // A non-String value throws ClassCastException. A name matching no constant throws
        // IllegalArgumentException from valueOf.
        String sType = (String)get("compareType");
        
        if (sType == null)
        {
            return null;
        }
        
        return CompareType.valueOf(StringUtil.firstCharUpper(sType));
    }

    /**
     * Sets the operator type.
     * 
     * @param pType
     *            the operator type
     */
    public void setOperatorType(OperatorType pType)
    {
        // Stored fully lower case, as "and" or "or". Reading upper-cases only the first letter,
        // which works because both names have a single capital.
        put("operatorType", pType == null ? null : pType.toString().toLowerCase());
    }
    
    /**
     * Gets the operator type.
     * 
     * @return the operator type
     */
    public OperatorType getOperatorType()
    {
        String sType = (String)get("operatorType");
        
        if (sType == null)
        {
            return null;
        }
        
        // "and" becomes "And". Unknown text such as "xor" throws IllegalArgumentException.
        return OperatorType.valueOf(StringUtil.firstCharUpper(sType));
    }

    /**
     * Sets the not property.
     * 
     * @param pNot
     *            <code>true</code> if the filter condition is negated, <code>false</code> otherwise
     */
    public void setNot(boolean pNot)
    {
        // Always stored, so false stays present. An absent key reads as false.
        put("not", pNot);
    }
    
    /**
     * Gets whether it is negated.
     * 
     * @return <code>true</code> if the filter condition is negated, <code>false</code> otherwise
     */
    public boolean isNot()
    {
        return getBoolean("not");
    }

    /**
     * Sets the filter condition.
     * 
     * @param pCondition
     *            the filter condition
     */
    public void setCondition(FilterCondition pCondition)
    {
        put("condition", pCondition);
    }
    
    /**
     * Gets the filter condition.
     * 
     * @return the filter condition
     */
    public FilterCondition getCondition()
    {
        // A map value is turned into a FilterCondition on first access and stored back under
        // "condition".
        return get(FilterCondition.class, "condition");
    }

    /**
     * Sets the filter conditions.
     * 
     * @param pConditions
     *            the filter conditions
     */
    public void setConditions(FilterCondition[] pConditions)
    {
        put("conditions", pConditions);
    }
    
    /**
     * Gets the filter conditions.
     * 
     * @return the filter conditions
     */
    public FilterCondition[] getConditions()
    {
        // An array is returned as stored. A List is converted element by element and a new array
        // is built on each call.
        return getArray(FilterCondition.class, "conditions");
    }

}   // FilterCondition
