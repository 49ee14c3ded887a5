package com.obnodor.apps.util;

import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.MailUtil;
import com.obnodor.util.type.NumberUtil;
import com.obnodor.util.type.StringUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

/**
 * Logical functions are used to compare variables.
 */
public class Logical
{
    
    /** The internal number util. */
    private static final NumberUtil NUMBER_UTIL = new NumberUtil(null, Locale.ENGLISH);
    
    /** The internal date util. */
    private static final DateUtil DATE_UTIL = new DateUtil("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
    
    /**
     * Protected constructor because all methods are static.
     */
    protected Logical()
    {
    }
    
    /**
     * Check if the email is valid.
     * 
     * @param pEmail the email, may be {@code null}
     * @return true if the email is valid, false otherwise
     */
    public static boolean isValidEmail(String pEmail)
    {
        return MailUtil.isValidEmail(pEmail);
    }
    
    /**
     * Check if the two objects are equals.
     * 
     * @param pObject1 The first object.
     * @param pObject2 The second object.
     * @return true if the two objects are equals, otherwise false.
     */
    public static boolean equals(Object pObject1, Object pObject2)
    {
        // An empty string counts as null here, so "" equals null and "" equals "" through the
        // identity check below.
        if ("".equals(pObject1))
        {
            pObject1 = null;
        }
        if ("".equals(pObject2))
        {
            pObject2 = null;
        }

        // Catches two nulls and the same instance before any conversion work.
        if (pObject1 == pObject2)
        {
            return true;
        }
        
        // Exactly one side is null at this point, so the values differ.
        if (pObject1 == null || pObject2 == null)
        {
            return false;
        }
        
        Object obj1 = null;
        Object obj2 = null;
        
        // compare dates?
        if (pObject1 instanceof Date || pObject2 instanceof Date)
        {
            // If either side is a Date the other is parsed with the "yyyy-MM-dd HH:mm:ss.S"
            // pattern; a parse failure leaves null and drops to the number check.
            obj1 = Logical.convertToDate(pObject1);
            obj2 = Logical.convertToDate(pObject2);
        }
        
        // Any null from the date conversion falls through to numbers, then to strings.
        if (obj1 == null || obj2 == null)
        {
            // compare numbers?
            if (pObject1 instanceof Number || pObject2 instanceof Number)
            {
                // Parsing uses the English locale, so "1.5" equals a BigDecimal of 1.5 but "1,5"
                // may not parse to the same value.
                obj1 = Logical.convertToNumber(pObject1);
                obj2 = Logical.convertToNumber(pObject2);
            }
            
            // Both sides are non-null here, so the string conversion below never yields null and
            // the final equals cannot throw.
            if (obj1 == null || obj2 == null)
            {
                // compare strings
                obj1 = Logical.convertToString(pObject1);
                obj2 = Logical.convertToString(pObject2);
            }
        }

        // compareTo ignores scale, so 1.0 and 1.00 match; a mix such as Integer 1 against
        // BigDecimal 1 is left to equals and differs.
        if ((obj1 instanceof BigDecimal) && (obj2 instanceof BigDecimal))
        {
            // if the scale of number is not equal, then "equals" method will return false
            return (((BigDecimal)obj1).compareTo(((BigDecimal)obj2)) == 0);
        }
        
        return obj1.equals(obj2);
    }
    
    /**
     * Check if the object is equals {@code null}.
     * 
     * @param pObject The object, which should be equal {@code null}.
     * @param bIgnoreWhitespace {@code true} if this method should be treat whitespaces as empty too and return true in such cases, {@code false} otherwise.
     * @return {@code true} if the object is equals {@code null}, otherwise {@code false}.
     */
    public static boolean isEmpty(Object pObject, boolean bIgnoreWhitespace)
    {
        // Only "" passes without the whitespace flag; "  " is not empty unless bIgnoreWhitespace
        // is set.
        if ("".equals(pObject))
        {
            return true;
        }
        
        if (bIgnoreWhitespace)
        {
            if (StringUtil.isEmpty(Logical.convertToString(pObject)))
            {
                return true;
            }
        }

        return pObject == null;
    }
    
    /**
     * Check if first object is greater than the second one.
     * 
     * @param pObject1 The first object.
     * @param pObject2 The second object.
     * @return {@code true} if the first object is greater than the second one, otherwise {@code false}.
     */
    public static boolean greater(Object pObject1, Object pObject2)
    {
        // An empty string on either side makes every ordering test false, the same as null.
        if ("".equals(pObject1))
        {
            pObject1 = null;
        }
        if ("".equals(pObject2))
        {
            pObject2 = null;
        }
        
        if (pObject1 == null || pObject2 == null)
        {
            return false;
        }
        
        // A failed date parse does not decide the result; the number test and then the string test
        // are tried next.
        if (pObject1 instanceof Date || pObject2 instanceof Date)
        {
            Date dtV1 = Logical.convertToDate(pObject1);
            Date dtV2 = Logical.convertToDate(pObject2);
            
            if (dtV1 != null && dtV2 != null)
            {
                return dtV1.compareTo(dtV2) > 0;
            }
        }

        if (pObject1 instanceof Number || pObject2 instanceof Number)
        {
            Number nV1 = Logical.convertToNumber(pObject1);
            Number nV2 = Logical.convertToNumber(pObject2);
            
            // Exact comparison when both values are BigDecimal; any other pair is compared as
            // doubles, so long values above 2^53 can lose precision.
            if (nV1 instanceof BigDecimal && nV2 instanceof BigDecimal)
            {
                return ((BigDecimal)nV1).compareTo((BigDecimal)nV2) > 0;
            }
            else
            {
                if (nV1 != null && nV2 != null)
                {
                    return nV1.doubleValue() > nV2.doubleValue();
                }
            }
        }
        
        // Strings compare by UTF-16 code unit, so "10" is smaller than "9" and upper case sorts
        // before lower case.
        String sV1 = Logical.convertToString(pObject1);
        String sV2 = Logical.convertToString(pObject2);
        
        return sV1.compareTo(sV2) > 0;
    }
    
    /**
     * Check if first object is greater or equal than the second one.
     * 
     * @param pObject1 The first object.
     * @param pObject2 The second object.
     * @return {@code true} if the first object is greater or equal than the second one,
     *          otherwise {@code false}.
     */
    public static boolean greaterOrEqual(Object pObject1, Object pObject2)
    {
        // Same conversion order as greater: date first, then number, then string.
        if ("".equals(pObject1))
        {
            pObject1 = null;
        }
        if ("".equals(pObject2))
        {
            pObject2 = null;
        }
        
        if (pObject1 == null || pObject2 == null)
        {
            return false;
        }
        
        if (pObject1 instanceof Date || pObject2 instanceof Date)
        {
            Date dtV1 = Logical.convertToDate(pObject1);
            Date dtV2 = Logical.convertToDate(pObject2);

            if (dtV1 != null && dtV2 != null)
            {
                return dtV1.compareTo(dtV2) >= 0;
            }
        }

        if (pObject1 instanceof Number || pObject2 instanceof Number)
        {
            Number nV1 = Logical.convertToNumber(pObject1);
            Number nV2 = Logical.convertToNumber(pObject2);
            
            if (nV1 instanceof BigDecimal && nV2 instanceof BigDecimal)
            {
                return ((BigDecimal)nV1).compareTo((BigDecimal)nV2) >= 0;
            }
            else
            {
                if (nV1 != null && nV2 != null)
                {
                    return nV1.doubleValue() >= nV2.doubleValue();
                }
            }
        }
        
        String sV1 = Logical.convertToString(pObject1);
        String sV2 = Logical.convertToString(pObject2);
        
        return sV1.compareTo(sV2) >= 0;
    }
    
    /**
     * Check if first object is less than the second one.
     * 
     * @param pObject1 The first object.
     * @param pObject2 The second object.
     * @return true, if the first object is less than the second one, otherwise false.
     */
    public static boolean smaller(Object pObject1, Object pObject2)
    {
        // Same conversion order as greater: date first, then number, then string.
        if ("".equals(pObject1))
        {
            pObject1 = null;
        }
        if ("".equals(pObject2))
        {
            pObject2 = null;
        }
        
        if ((pObject1 == null) || (pObject2 == null))
        {
            return false;
        }
        
        if (pObject1 instanceof Date || pObject2 instanceof Date)
        {
            Date dtV1 = Logical.convertToDate(pObject1);
            Date dtV2 = Logical.convertToDate(pObject2);
            
            if (dtV1 != null && dtV2 != null)
            {
                return dtV1.compareTo(dtV2) < 0;
            }
        }

        if (pObject1 instanceof Number || pObject2 instanceof Number)
        {
            Number nV1 = Logical.convertToNumber(pObject1);
            Number nV2 = Logical.convertToNumber(pObject2);
            
            if (nV1 instanceof BigDecimal && nV2 instanceof BigDecimal)
            {
                return ((BigDecimal)nV1).compareTo((BigDecimal)nV2) < 0;
            }
            else
            {
                if (nV1 != null && nV2 != null)
                {
                    return nV1.doubleValue() < nV2.doubleValue();
                }
            }
        }
        
        String sV1 = Logical.convertToString(pObject1);
        String sV2 = Logical.convertToString(pObject2);
        
        return sV1.compareTo(sV2) < 0;
    }
    
    /**
     * Check if first object is less or equals than the second one.
     * 
     * @param pObject1 The first object.
     * @param pObject2 The second object.
     * @return true, if the first object is less or equals than the second one, otherwise false.
     */
    public static boolean smallerOrEqual(Object pObject1, Object pObject2)
    {
        // Same conversion order as greater: date first, then number, then string.
        if ("".equals(pObject1))
        {
            pObject1 = null;
        }
        if ("".equals(pObject2))
        {
            pObject2 = null;
        }
        
        if (pObject1 == null || pObject2 == null)
        {
            return false;
        }
        
        if (pObject1 instanceof Date || pObject2 instanceof Date)
        {
            Date dtV1 = Logical.convertToDate(pObject1);
            Date dtV2 = Logical.convertToDate(pObject2);
            
            if (dtV1 != null && dtV2 != null)
            {
                return dtV1.compareTo(dtV2) <= 0;
            }
        }

        if (pObject1 instanceof Number || pObject2 instanceof Number)
        {
            Number nV1 = Logical.convertToNumber(pObject1);
            Number nV2 = Logical.convertToNumber(pObject2);
            
            if (nV1 instanceof BigDecimal && nV2 instanceof BigDecimal)
            {
                return ((BigDecimal)nV1).compareTo((BigDecimal)nV2) <= 0;
            }
            else
            {
                if (nV1 != null && nV2 != null)
                {
                    return nV1.doubleValue() <= nV2.doubleValue();
                }
            }
        }
        
        String sV1 = Logical.convertToString(pObject1);
        String sV2 = Logical.convertToString(pObject2);
        
        return sV1.compareTo(sV2) <= 0;
    }
    
    /**
     * The object is between the two objects. If pObject1 is equals pObject2 or pObject3 this
     * function is also true.
     * 
     * @param pObject1 The object to check.
     * @param pObject2 The first object.
     * @param pObject3 The second object.
     * @return true if the object is between pObject2 and pObject3, otherwise false.
     */
    public static boolean between(Object pObject1, Object pObject2, Object pObject3)
    {
        // Both bounds are inclusive and pObject2 must be the lower one; swapped bounds always give
        // false.
        return Logical.greaterOrEqual(pObject1, pObject2) && Logical.smallerOrEqual(pObject1, pObject3);
    }
    
    /**
     * Converts the parsed object to a number.
     * 
     * @param pObject the object to convert
     * @return the number or {@code null}
     */
    public static Number convertToNumber(Object pObject)
    {
        // BigDecimal is returned unchanged, and every other value, other Number types included, is
        // reparsed from its toString text.
        if (pObject instanceof BigDecimal)
        {
            return (Number)pObject;
        }
        
        try
        {
            // A null argument throws NullPointerException here, which is caught and gives null.
            return NUMBER_UTIL.parse(pObject.toString());
        }
        catch (Exception e) 
        {
            return null;
        }
    }
    
    /**
     * Converts the parsed object to a date.
     * 
     * @param pObject the object to convert
     * @return the date or {@code null}
     */
    public static Date convertToDate(Object pObject)
    {
        if (pObject instanceof Date)
        {
            // Subclasses such as java.sql.Timestamp become a plain Date, so Date.equals and
            // compareTo see only the millisecond value.
            if (pObject.getClass() == Date.class)
            {
                return (Date)pObject;
            }
            
            return new Date(((Date)pObject).getTime());
        }
        
        try
        {
            // Only text in the fixed "yyyy-MM-dd HH:mm:ss.S" pattern parses; anything else gives
            // null.
            return DATE_UTIL.parse(pObject.toString());
        }
        catch (Exception e) 
        {
            return null;
        }
    }
    
    /**
     * Converts the parsed object to a string.
     * 
     * @param pObject the object to convert
     * @return the string or {@code null}
     */
    public static String convertToString(Object pObject)
    {
        if (pObject == null)
        {
            return null;
        }
        
        if (pObject instanceof String)
        {
            return (String)pObject;
        }
        
        if (pObject instanceof Number)
        {
            // Numbers and dates use the same fixed formatters as parsing, so a formatted value can
            // be parsed back to the same value.
            return NUMBER_UTIL.format((Number)pObject);
        }
        
        if (pObject instanceof Date)
        {
            return DATE_UTIL.format((Date)pObject);
        }
        
        return pObject.toString();
    }
}
