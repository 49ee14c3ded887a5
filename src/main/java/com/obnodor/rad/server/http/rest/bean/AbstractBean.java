package com.obnodor.rad.server.http.rest.bean;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.util.ArrayUtil;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.util.Base64;

/**
 * The <code>AbstractBean</code> is a helper class for all data transfer object with possible
 * parts like arrays, inner beans,...
 * 
 */
public abstract class AbstractBean implements Map<String, Object>, Serializable
{

    /** Internal map instance. */
    private Map<String, Object> mpInternal;
    
    /**
     * Creates the <code>AbstractBean</code>. This constructor can be used while creating inner
     * beans to create them via JSon Deserializer. 
     */
    public AbstractBean()
    {
        // Every property lives in this map. create swaps in the caller's map, so a bean built that
        // way holds no private copy.
        mpInternal = new HashMap<String, Object>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
        return mpInternal.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        return mpInternal.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsKey(Object pKey)
    {
        return mpInternal.containsKey(pKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsValue(Object pValue)
    {
        return mpInternal.containsValue(pValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(Object pKey)
    {
        return mpInternal.get(pKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object put(String pKey, Object pValue)
    {
        // A null value removes the key, so an absent property and a null one look the same, and
        // the typed getters fall back to their defaults.
        if (pValue == null)
        {
            return mpInternal.remove(pKey);
        }
        
        return mpInternal.put(pKey, pValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object remove(Object pKey)
    {
        return mpInternal.remove(pKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll(Map<? extends String, ? extends Object> pMap)
    {
        // Unlike put, this copies entries without the null check, so null values from the given
        // map stay stored under their keys.
        mpInternal.putAll(pMap);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        mpInternal.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> keySet()
    {
        return mpInternal.keySet();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Object> values()
    {
        return mpInternal.values();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Entry<String, Object>> entrySet()
    {
        return mpInternal.entrySet();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(getClass().getName()).append("[");
        
        // Remembers where the first entry starts so only later entries get the separator, e.g.
        // com.x.Bean[name="a", width="10"].
        int iStart = sb.length();
        
        for (Entry<String, Object> e : entrySet())
        {
            if (sb.length() > iStart)
            {
                sb.append(',').append(' ');
            }
            sb.append(e.getKey());
            sb.append('=').append('"');
            sb.append(e.getValue());
            sb.append('"');
        }
        
        return sb.append("]").toString();
    }

    /**
     * Puts an int property.
     * 
     * @param pName
     *            the name
     * @param pValue
     *            the value
     * @return the old property
     */
    protected Object put(String pName, int pValue)
    {
        return put(pName, Integer.valueOf(pValue));
    }

    /**
     * Puts a long property.
     * 
     * @param pName
     *            the name
     * @param pValue
     *            the value
     * @return the old property
     */
    protected Object put(String pName, long pValue)
    {
        return put(pName, Long.valueOf(pValue));
    }

    /**
     * Puts an boolean property.
     * 
     * @param pName
     *            the name
     * @param pValue
     *            the value
     * @return the old property
     */
    protected Object put(String pName, boolean pValue)
    {
        return put(pName, Boolean.valueOf(pValue));
    }

    /**
     * Gets the boolean value of a property. If the property does not exists the value is false.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected boolean getBoolean(String pName)
    {
        return getBoolean(pName, false);
    }

    /**
     * Gets the boolean value of a property. If the property does not exists the default is returned.
     * 
     * @param pName
     *            the name
     * @param pDefault
     *            the default
     * @return the value
     */
    protected boolean getBoolean(String pName, boolean pDefault)
    {
        // Only Boolean or String values are accepted. A String is true only for "true" in any
        // case, so "yes" or "1" read as false. Any other type throws.
        Object oValue = get(pName);
        
        if (oValue == null)
        {
            return pDefault;
        }
        
        if (oValue instanceof Boolean)
        {
            return ((Boolean)oValue).booleanValue();
        }
        
        if (oValue instanceof String)
        {
            return Boolean.valueOf((String)oValue).booleanValue();
        }
        
        throw new IllegalArgumentException("Value of " + pName + " isn't a Boolean value!");
    }
    
    /**
     * Gets the int array value of a property.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected int[] getIntArray(String pName)
    {
        Object oValue = get(pName);
        
        if (oValue == null)
        {
            return null;
        }
        
        // The stored array itself is returned, not a copy, so changes to it show up in the bean.
        if (oValue instanceof int[])
        {
            return (int[])oValue;
        }

        if (oValue instanceof String)
        {
            // Parts are not trimmed: "1,2,3" gives [1, 2, 3], but "1, 2" or an empty string throws
            // NumberFormatException. The parsed array is not stored back.
            String[] values = ((String)oValue).split(",");
            
            int[] result = new int[values.length];
            
            for (int i = 0; i < values.length; i++)
            {
                result[i] = Integer.parseInt(values[i]);
            }
            
            return result;
        }

        if (oValue instanceof List<?>)
        {
            List<?> list = (List<?>)oValue;
            
            int[] result = new int[list.size()];
            
            for (int i = 0; i < result.length; i++)
            {
                Object value = list.get(i);
                
                // Numbers are truncated by intValue, e.g. 2.7 gives 2. Elements of other types,
                // including null, become 0.
                if (value instanceof Number)
                {
                    result[i] = ((Number)value).intValue();
                }
                else if (value instanceof String)
                {
                    result[i] = Integer.parseInt((String)value);
                }
                else
                {
                    result[i] = 0;
                }
            }
            
            return result;
        }
        
        throw new IllegalArgumentException("Value of '" + pName + "' isn't a numeric value!");
    }

    /**
     * Gets the boolean array value of a property.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected boolean[] getBooleanArray(String pName)
    {
        Object oValue = get(pName);
        
        if (oValue == null)
        {
            return null;
        }
        
        if (oValue instanceof boolean[])
        {
            return (boolean[])oValue;
        }

        if (oValue instanceof String)
        {
            // Boolean.parseBoolean maps anything but "true" (any case) to false, so " true" with a
            // space is false.
            String[] values = ((String)oValue).split(",");
            
            boolean[] result = new boolean[values.length];
            
            for (int i = 0; i < values.length; i++)
            {
                result[i] = Boolean.parseBoolean(values[i]);
            }
            
            return result;
        }

        if (oValue instanceof List<?>)
        {
            List<?> list = (List<?>)oValue;
            
            boolean[] result = new boolean[list.size()];
            
            for (int i = 0; i < result.length; i++)
            {
                Object value = list.get(i);
                
                // Elements that are neither Boolean nor String, including null, become false.
                if (value instanceof Boolean)
                {
                    result[i] = ((Boolean)value).booleanValue();
                }
                else if (value instanceof String)
                {
                    result[i] = Boolean.parseBoolean((String)value);
                }
                else
                {
                    result[i] = false;
                }
            }
            
            return result;
        }
        
        throw new IllegalArgumentException("Value of '" + pName + "' isn't a boolean value!");
    }

    /**
     * Gets the integer value of a property. If the property does not exists 0 is returned.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected int getInteger(String pName)
    {
        return getInteger(pName, 0);
    }
    
    /**
     * Gets the integer value of a property. If the property does not exists the default is returned.
     * 
     * @param pName
     *            the name
     * @param pDefault
     *            the default
     * @return the value
     */
    protected int getInteger(String pName, int pDefault)
    {
        Object oValue = get(pName);
        
        if (oValue == null)
        {
            return pDefault;
        }
        
        // intValue truncates and wraps, e.g. 3.9 gives 3. A String must parse fully or
        // NumberFormatException is thrown.
        if (oValue instanceof Number)
        {
            return ((Number)oValue).intValue();
        }
        
        if (oValue instanceof String)
        {
            return Integer.parseInt((String)oValue);
        }
        
        throw new IllegalArgumentException("Value of '" + pName + "' isn't a numeric value!");
    }

    /**
     * Gets the long value of a property. If the property does not exists 0 is returned.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected long getLong(String pName)
    {
        return getLong(pName, 0);
    }
    
    /**
     * Gets the long value of a property. If the property does not exists the default is returned.
     * 
     * @param pName
     *            the name
     * @param pDefault
     *            the default
     * @return the value
     */
    protected long getLong(String pName, long pDefault)
    {
        Object oValue = get(pName);
        
        if (oValue == null)
        {
            return pDefault;
        }
        
        // Same rules for long: "12" gives 12, and "1.5" throws NumberFormatException.
        if (oValue instanceof Number)
        {
            return ((Number)oValue).longValue();
        }
        
        if (oValue instanceof String)
        {
            return Long.parseLong((String)oValue);
        }
        
        throw new IllegalArgumentException("Value of '" + pName + "' isn't a numeric value!");
    }

    /**
     * Gets the string value of a property.
     * 
     * @param pName
     *            the name
     * @return the value
     */
    protected String getString(String pName)
    {
        // A non-String value throws ClassCastException instead of being converted.
        return (String)get(pName);
    }
    
    /**
     * Casts this <code>AbstractBean</code> instance to another <code>AbstractBean</code> instance with the
     * same internal values. This is only a dirty way, make sure the properties are the same!
     * 
     * @param <T>
     *            the concrete subclass of <code>AbstractBean</code>
     * @param pClass
     *            the <code>Class</code>
     * @return the new <code>AbstractBean</code> instance
     */
    public <T extends AbstractBean> T cast(Class<? extends AbstractBean> pClass)
    {
        // The new bean shares the internal map, so writes through either bean are visible in both.
        return (T)create(pClass, this.mpInternal);
    }
    
    /**
     * Creates new <code>AbstractBean</code> instance with given internal map.
     * 
     * @param pClass
     *            the <code>Class</code> of the <code>AbstractBean</code>
     * @param pMap
     *            the internal map
     * @return the new <code>AbstractBean</code> instance
     */
    public static <T extends AbstractBean> T create(Class<? extends AbstractBean> pClass, Map<String, Object> pMap)
    {
        try
        {
            // Needs an accessible no-argument constructor, and any reflective failure is rethrown
            // as RuntimeException. Values that constructor puts are lost when the map is replaced
            // below.
            AbstractBean bean = pClass.getDeclaredConstructor().newInstance();
            bean.mpInternal = pMap;
            
            return (T)bean;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Gets a property as specific object, if the property has another type the value will be
     * converted to a <code>List</code> or a single instance.
     * 
     * @param pClass
     *            the target class
     * @param pName
     *            the name
     * @return the list of specific objects
     */
    protected <T> T get(Class<?> pClass, String pName)
    {
        Object o = get(pName);
        
        if (o == null)
        {
            return null;
        }
        else if (o instanceof List)
        {
            List<?> list = (List<?>)o;
            
            // Only the first element is checked, so an empty list or a list of non-maps is
            // returned unchanged. A converted list is stored back so later calls skip the Jackson
            // conversion.
            if (!list.isEmpty() && list.get(0) instanceof Map)
            {
                //only overwrite if necessary
                @SuppressWarnings("unchecked")
                List<T> liResult = new ArrayUtil();
                
                ObjectMapper mapper = JSONUtil.createObjectMapper();
                
                for (Object obj : list)
                {
                    liResult.add((T)mapper.convertValue(obj, pClass));
                }

                put(pName, liResult);
                
                return (T)liResult;
            }
        }
        else if (o instanceof Map)
        {
            // AbstractBean implements Map, so bean classes skip this Jackson branch and are
            // handled by the next one.
            if (!Map.class.isAssignableFrom(pClass))
            {
                ObjectMapper mapper = JSONUtil.createObjectMapper();
                
                T result = (T)mapper.convertValue(o, pClass);
                
                put(pName, result);
                
                return result;
            }
            else if (AbstractBean.class.isAssignableFrom(pClass))
            {
                @SuppressWarnings("unchecked")
                Class<AbstractBean> clazz = (Class<AbstractBean>)pClass;
                
                // The new bean wraps the stored map itself, not a copy.
                AbstractBean result = create(clazz, (Map<String, Object>)o);
                
                put(pName, result);
                
                return (T)result;
            }
        }
        
        // Base64 text is decoded on every call and not stored back. A non-String value throws
        // ClassCastException.
        if (pClass == byte[].class)
        {
            return (T)Base64.getMimeDecoder().decode((String)o);
        }
        
        return (T)o;
    }
    
    /**
     * Gets a property as specific object array, if the property has another type the value will be
     * converted to an array.
     * 
     * @param pClass
     *            the element class
     * @param pName
     *            the name
     * @return the array of specific objects
     */
    protected <T> T[] getArray(Class<?> pClass, String pName)
    {
        Object o = get(pName);

        if (o == null)
        {
            return null;
        }
        
        try
        {
            // T erases to Object, so this cast only checks for Object[]. Any stored reference
            // array is returned as is, and a List falls into the conversion below.
            return (T[])o;
        }
        catch (ClassCastException cce)
        {
            // Map elements are converted to pClass and that list is stored back. A value that is
            // neither array nor List throws ClassCastException here.
            List<T> list = (List<T>)get(pClass, pName);
            
            if (list == null)
            {
                return null;
            }
                
            T[] array = (T[])Array.newInstance(pClass, list.size());

            int cnt = list.size();

            for (int i = 0; i < cnt; i++)
            {
                // Array.set throws IllegalArgumentException if an element does not fit pClass.
                Array.set(array, i, list.get(i));
            }
    
            return array;
        }
    }

}   // AbstractBean
