package com.obnodor.apps.util;

import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.NumberUtil;
import com.obnodor.util.type.StringUtil;

import java.util.Date;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * Text functions are used to manipulate text.
 */
public class Text
{
    /**
     * Protected constructor because all methods are static.
     */
    protected Text()
    {
    }
    
    /**
     * Sets the object data in the {@link Var}.
     * 
     * @param pVariable a variable, like {@code Var} or local object
     * @param pValue the new object
     * @throws ModelException if the set fails
     */
    public static void set(Var pVariable, Object pValue) throws ModelException
    {
        // A null variable is silently ignored.
        if (pVariable != null)
        {
            IDataRow dataRow = pVariable.getDataRow();
            String columnName = pVariable.getColumnName();
            DataBookUtil.setValue(dataRow, columnName, pValue);
        }
    }
    
    /**
     * Sets the Parameter in the current workscreen.
     * @param pWorkScreen the IWorkScreen to be used
     * @param pName the paramname
     * @param pValue the value to be used
     */
    public static void setParameter(IWorkScreen pWorkScreen, String pName, Object pValue)
    {
        pWorkScreen.setParameter(pName, pValue);
    }

    /**
     * Gets the value from the data row as source reference.
     * 
     * @param pVariable a variable, like {@code Var}
     * @return the value as string
     * @throws ModelException if the conversion fails
     */
    @SuppressWarnings("deprecation")
    public static String val(Var pVariable) throws ModelException
    {
        if (pVariable == null)
        {
            return "";
        }
        
        IDataRow dataRow = pVariable.getDataRow();
        String columnName = pVariable.getColumnName();
        
        Object value = dataRow.getValue(columnName);
        
        if (value == null)
        {
            return "";
        }
        
        // Used only when neither cell editor format applies below.
        IDataType dataType = dataRow.getRowDefinition().getColumnDefinition(columnName).getDataType();
        
        // dataType.convertToString() may deliver a wrong format where the
        // format of the cell editor should be applied, so the cell editor's
        // format is used for numbers and dates.
        ICellEditor cellEditor = UICellEditor.getCellEditor(dataRow, columnName);
        
        if ((value instanceof Number) && (cellEditor instanceof INumberCellEditor))
        {
            String numberFormat = ((INumberCellEditor)cellEditor).getNumberFormat();
            
            // A new formatter is built on every call from the editor's current pattern.
            return new NumberUtil(numberFormat).format((Number)value);
        }
        else
        {
            if ((value instanceof java.util.Date) && (cellEditor instanceof IDateCellEditor))
            {
                String dateFormat = ((IDateCellEditor)cellEditor).getDateFormat();
                
                return new DateUtil(dateFormat).format((java.util.Date)value);
            }
            
            return dataType.convertToString(value);
        }
    }
    
    /**
     * Left pad a String with spaces so that the total length is the length specified.
     * 
     * @param pText the text, may be {@code null}
     * @param pLength the length out to which to pad the text to
     * @return the String if the String is {@code null}, or a left padded String otherwise
     */
    public static String lpad(String pText, int pLength)
    {
        return StringUtil.lpad(pText, pLength);
    }
    
    /**
     * Left pad a String with a specified character so that the total length is the length specified.
     * 
     * @param pText the text, may be {@code null}
     * @param pLength the length out to which to pad the text to
     * @param pChar the character to pad the text with
     * @return the String if the String is {@code null}, or a left padded String otherwise
     */
    public static String lpad(String pText, int pLength, char pChar)
    {
        return StringUtil.lpad(pText, pLength, pChar);
    }
    
    /**
     * Right pad a String with spaces so that the total length is the length specified.
     * 
     * @param pText the text, may be {@code null}
     * @param pLength the length out to which to pad the text to
     * @return the String if the String is {@code null}, or a right padded String otherwise
     */
    public static String rpad(String pText, int pLength)
    {
        return StringUtil.rpad(pText, pLength);
    }
    
    /**
     * Right pad a String with a specified character so that the total length is the length specified.
     * 
     * @param pText the text, may be {@code null}
     * @param pLength the length out to which to pad the text to
     * @param pChar the character to pad the text with
     * @return the String if the String is {@code null}, or a right padded String otherwise
     */
    public static String rpad(String pText, int pLength, char pChar)
    {
        return StringUtil.rpad(pText, pLength, pChar);
    }
    
    /**
     * Remove whitespaces at the left side of a text.
     * 
     * @param pText the text to trim, may be {@code null}
     * @return a String without whitespaces in the left, {@code null} if pText was {@code null}
     */
    public static String ltrim(String pText)
    {
        return StringUtil.ltrim(pText);
    }
    
    /**
     * Remove whitespaces at the right side of a text.
     * 
     * @param pText the text to trim, may be {@code null}
     * @return a String without whitespaces in the right, {@code null} if pText was {@code null}
     */
    public static String rtrim(String pText)
    {
        return StringUtil.rtrim(pText);
    }
    
    /**
     * Remove whitespaces at both side of a text.
     * 
     * @param pText the text to trim, may be {@code null}
     * @return a String without whitespaces at both sides, {@code null} if pText was {@code null}
     */
    public static String trim(String pText)
    {
        // Null and "" are returned as they are; any other text goes through String.trim, which
        // removes only characters up to U+0020.
        if (pText == null || pText.length() == 0)
        {
            return pText;
        }
        
        return pText.trim();
    }
    
    /**
     * Returns a boolean, indicating whether a specified text is shorter in length then a specified value.
     * 
     * @param pVariable the variable to check its text length, is interpreted as source reference, may be {@code null}
     * @param pLength the length to compare
     * @return <code>true</code> if the text is shorter in length, <code>false</code> otherwise
     * @throws ModelException if the obtaining the value failed
     */
    public static boolean isShorter(Var pVariable, int pLength) throws ModelException
    {
        if (pVariable == null)
        {
            return false;
        }
        
        IDataRow dataRow = pVariable.getDataRow();
        String columnName = pVariable.getColumnName();
        
        // A null value counts as length 0, so isShorter(var, 1) is true for an empty column.
        String result = dataRow.getValueAsString(columnName);
        
        int iLen;
        
        if (result == null)
        {
            iLen = 0;
        }
        else
        {
            iLen = result.length();
        }
        
        return iLen < pLength;
    }
    
    /**
     * Returns a boolean, indicating whether a specified text is longer in length than a specified value.
     * 
     * @param pVariable the variable to check its text length, is interpreted as source reference, may be {@code null}
     * @param pLength the length to compare
     * @return <code>true</code> if the text is longer in length, <code>false</code> otherwise
     * @throws ModelException if the obtaining the value failed
     */
    public static boolean isLonger(Var pVariable, int pLength) throws ModelException
    {
        if (pVariable == null)
        {
            return false;
        }
        
        IDataRow dataRow = pVariable.getDataRow();
        String columnName = pVariable.getColumnName();
        
        String result = dataRow.getValueAsString(columnName);

        int iLen;
        
        if (result == null)
        {
            iLen = 0;
        }
        else
        {
            iLen = result.length();
        }
        
        // A null value counts as length 0, so this is never true for a negative length.
        return iLen > pLength;        
    }
    
    /**
     * Check if the value contains a specified text.
     * 
     * @param pValue a value, may be {@code null}
     * @param pSearch text to search for, may be {@code null}
     * @param pCaseSensitive {@code true} if the comparison should be done case sensitive, otherwise
     *           {@code false}
     * @return {@code true} if the value contains the specified text, otherwise {@code false}.
     */
    public static boolean contains(Object pValue, Object pSearch, boolean pCaseSensitive)
    {
        String sValue;
        String sSearch;
        
        // The null check happens before conversion, so "" as a search term still matches any
        // value.
        if (pValue == null || pSearch == null)
        {
            return false;
        }
        
        sValue = Logical.convertToString(pValue);
        sSearch = Logical.convertToString(pSearch);
        
        if (!pCaseSensitive)
        {
            sValue = StringUtil.lowerCase(sValue);
            sSearch = StringUtil.lowerCase(sSearch);
        }
        
        // The search is wrapped in "*" wildcards for StringUtil.like; any "*" the caller puts
        // inside the term also acts as a wildcard.
        if (!sSearch.startsWith("*"))
        {
            sSearch = "*" + sSearch;
        }
        
        if (!sSearch.endsWith("*"))
        {
            sSearch = sSearch + "*";
        }
        
        return StringUtil.like(sValue, sSearch);
    }
    
    /**
     * Check if <code>pValue</code> starts with <code>pPrefix</code>.
     * 
     * @param pValue The source string.
     * @param pPrefix The prefix to check, may be {@code null}.
     * @param pCaseSensitive <code>true</code>, if the comparison made case sensitive.
     * @return if the <code>pValue</code> starts with <code>pPrefix</code>, otherwise <code>false</code>.
     */
    public static boolean startsWith(Object pValue, Object pPrefix, boolean pCaseSensitive)
    {
        String sValue;
        String sPrefix;
        
        if (pValue == null || pPrefix == null)
        {
            return false;
        }
        
        sValue = Logical.convertToString(pValue);
        sPrefix = Logical.convertToString(pPrefix);
        
        if (!pCaseSensitive)
        {
            sValue = StringUtil.lowerCase(sValue);
            sPrefix = StringUtil.lowerCase(sPrefix);
        }
        
        return sValue.startsWith(sPrefix);
    }
    
    /**
     * Check if <code>pValue</code> ends with <code>pSuffix</code>.
     * 
     * @param pValue The source string.
     * @param pSuffix The suffix to check, may be {@code null}.
     * @param pCaseSensitive <code>true</code>, if the comparison made case sensitive.
     * @return if the <code>pValue</code> ends with <code>pSuffix</code>, otherwise <code>false</code>.
     */
    public static boolean endsWith(Object pValue, Object pSuffix, boolean pCaseSensitive)
    {
        String sValue;
        String sSuffix;
        
        if (pValue == null || pSuffix == null)
        {
            return false;
        }
        
        sValue = Logical.convertToString(pValue);
        sSuffix = Logical.convertToString(pSuffix);
        
        if (!pCaseSensitive)
        {
            sValue = StringUtil.lowerCase(sValue);
            sSuffix = StringUtil.lowerCase(sSuffix);
        }
        
        return sValue.endsWith(sSuffix);
    }
    
    /**
     * Get substring beginning at the specified {@code pStart}.
     * 
     * @param pValue The source string, is interpreted as source reference. 
     * @param pStart The start value. If greater 0 from beginning of the string. Begin at 1. 
     *               If lower 0 from the end of the string. -1 is the last possible position. 
     *               0 is treated as 1. Is interpreted as source reference. 
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, Object pStart)
    {
        // A count of -1 means all remaining characters.
        return substring(pValue, pStart, Integer.valueOf(-1));
    }

    /**
     * Get substring beginning at the specified {@code pStart}. The 
     * substring contains {@code pCount} characters.
     * 
     * @param pValue The source string, is interpreted as source reference. 
     * @param pStart The start value.
     * @param pCount The number of characters. Interpreted as source reference.
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, int pStart, Object pCount)
    {
        Number count = convertToNumber(pCount);
        
        if (count == null)
        {
            return "";
        }
        
        return substring(pValue, pStart, count.intValue());
    }
    
    /**
     * Get substring beginning at the specified {@code pStart}. The 
     * substring contains {@code pCount} characters.
     * 
     * @param pValue The source string, is interpreted as source reference. 
     * @param pStart The start value. Interpreted as source reference.
     * @param pCount The number of characters. If lower 0 all remaining characters.
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, Object pStart, int pCount)
    {
        Number start = convertToNumber(pStart);
        
        if (start == null)
        {
            return "";
        }
        
        return substring(pValue, start.intValue(), pCount);
    }
    
    /**
     * Get substring beginning at the specified {@code pStart}. The 
     * substring contains {@code pCount} characters.
     * 
     * @param pValue The source string, is interpreted as source reference. 
     * @param pStart The start value. If greater 0 from beginning of the string. Begin at 1. 
     *               If lower 0 from the end of the string. -1 is the last possible position. Interpreted 
     *               as source reference.
     * @param pCount The number of characters. If lower 0 all remaining characters. Interpreted
     *               as source reference.
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, Object pStart, Object pCount)
    {
        Number start = convertToNumber(pStart);
        
        if (start == null)
        {
            return "";
        }
        
        Number count = convertToNumber(pCount);
        
        if (count == null)
        {
            return "";
        }
        
        return substring(pValue, start.intValue(), count.intValue());
    }
    
    /**
     * Get substring beginning at the specified {@code pStart}.
     * 
     * @param pValue The source string. 
     * @param pStart The start value. If greater 0 from beginning of the string. Begin at 1. 
     *               If lower 0 from the end of the string. -1 is the last possible position.
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, int pStart)
    {
        return substring(pValue, pStart, -1);
    }
    
    /**
     * Get substring beginning at the specified {@code pStart}. The 
     * substring contains {@code pCount} characters.
     * 
     * @param pValue The source string. 
     * @param pStart The start value. If greater 0 from beginning of the string. Begin at 1. 
     *               If lower 0 from the end of the string. -1 is the last possible position.
     * @param pCount The number of characters. If lower 0 all remaining characters.
     * @return The substring, or empty string if error or not found.
     */
    public static String substring(Object pValue, int pStart, int pCount)
    {
        if (pValue == null)
        {
            return "";
        }

        String value = convertToString(pValue);
        
        if (value == null)
        {
            return "";
        }
        
        int iStart = pStart;
        
        // Positions start at 1; 0 is read as 1 so that "abc" from 0 gives "abc".
        if (iStart == 0)
        {
            iStart = 1;
        }
        
        int iValueLength = value.length();
        
        // The start must lie within the text: for "abc", 4 and -4 give "", while -3 is allowed.
        if (iStart > iValueLength || iStart < -iValueLength)
        {
            return "";
        }
        
        if (pCount == 0)
        {
            return "";
        }
        
        int iCount = pCount;
        
        if (iCount < 0)
        {
            // A negative count takes the whole remaining text.
            iCount = iValueLength;
        }
        
        StringBuilder sb = new StringBuilder();
     
        if (iStart > 0)
        {
            // The 1-based start is turned into index i; for "hello", start 2 and count 3 give
            // "ell".
            for (int i = iStart - 1, j = 1; j <= iCount && i < iValueLength; i++, j++)
            {
                sb.append(value.charAt(i));
            }
        }
        else
        {
            // negative start: collect characters backwards from the end
            for (int i = iValueLength + iStart, j = 1; j <= iCount && i >= 0; i--, j++)
            {
                // Here the count runs leftward from the start: "hello", start -1, count 2 gives
                // "lo".
                sb.insert(0, value.charAt(i));
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Converts the parsed object to a string.
     * 
     * @param pValue the object to convert, can be a {@link Var} or a normal object
     * @return the converted string
     */
    private static String convertToString(Object pValue)
    {
        if (pValue instanceof Var)
        {
            IDataRow dataRow = ((Var)pValue).getDataRow();
            String columnName = ((Var)pValue).getColumnName();
            
            try
            {
                // A model failure is wrapped unchecked, so the public substring and length methods
                // do not declare ModelException.
                return dataRow.getValueAsString(columnName);
            }
            catch (ModelException me)
            {
                throw new RuntimeException(me);
            }
        }
        
        return Logical.convertToString(pValue);
    }
    
    /**
     * Converts the parsed object to a number.
     * 
     * @param pValue the object to convert, can be a {@link Var} or a normal object
     * @return the converted number
     */
    private static Number convertToNumber(Object pValue)
    {
        Object value = pValue;
        
        if (value instanceof Var)
        {
            IDataRow dataRow = ((Var)pValue).getDataRow();
            String columnName = ((Var)pValue).getColumnName();
            
            try
            {
                // Reads the value as text so that Logical.convertToNumber parses it instead of
                // taking the stored type.
                value = dataRow.getValueAsString(columnName);
            }
            catch (ModelException me)
            {
                throw new RuntimeException(me);
            }
        }
        
        return Logical.convertToNumber(value);
    }
    
    /**
     * Length of a text.
     * 
     * @param pValue the value from which the length of its text should be taken, is interpreted as 
     *               source reference, may be {@code null}.
     * @return Length of the text, or zero if {@code pValue==null}.
     */
    public static int length(Object pValue)
    {
        if (pValue == null)
        {
            return 0;
        }
        
        String value = convertToString(pValue);
        
        // A Var whose column value is null has length 0.
        if (value == null)
        {
            return 0;
        }
        
        return value.length();
    }
}
