package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import com.obnodor.rad.server.http.rest.bean.AbstractBean;

/**
 * The <code>ColumnDescription</code> is the base class for column descriptions.
 * 
 */
public class ColumnDescription extends AbstractBean
{
    
    /**
     * Creates an empty <code>ColumnDescription</code> instance.
     */
    public ColumnDescription()
    {
    }
    
    /**
     * Creates a <code>ColumnDescription</code> instance.
     * 
     * @param pName
     *            the column name
     */
    public ColumnDescription(String pName)
    {
        // The name goes under the "name" key of the bean map, so a null name leaves the bean
        // empty.
        setName(pName);
    }
    
    /**
     * Sets the name.
     * 
     * @param pName
     *            the column name
     */
    public void setName(String pName)
    {
        // Setter and getter share a fixed key string. A value stored under any other spelling is
        // not found, and null removes the key.
        put("name", pName);
    }
    
    /**
     * Gets the name.
     * 
     * @return the column name
     */
    public String getName()
    {
        // A "name" value that is not a String throws ClassCastException.
        return getString("name");
    }
    
    /**
     * Sets the label.
     * 
     * @param pLabel
     *            the label
     */
    public void setLabel(String pLabel)
    {
        put("label", pLabel);
    }
    
    /**
     * Gets the label.
     * 
     * @return the label
     */
    public String getLabel()
    {
        return getString("label");
    }
    
    /**
     * Sets the readonly property.
     * 
     * @param pReadonly
     *            the property for readonly
     */
    public void setReadOnly(boolean pReadonly)
    {
        // The key is "readonly", all lower case, unlike the method name. Booleans are always
        // stored, so false stays present instead of removing the key.
        put("readonly", pReadonly);
    }
    
    /**
     * Gets whether it is readonly.
     * 
     * @return <code>true</code> if the column is readonly, <code>false</code> otherwise
     */
    public boolean isReadOnly()
    {
        // An absent key reads as false. A String value is parsed, and any other type throws
        // IllegalArgumentException.
        return getBoolean("readonly");
    }

    /**
     * Sets the nullable property.
     * 
     * @param pNullable
     *            <code>true</code> if the column is nullable, <code>false</code> otherwise
     */
    public void setNullable(boolean pNullable)
    {
        put("nullable", pNullable);
    }
    
    /**
     * Gets whether it is nullable.
     * 
     * @return <code>true</code> if the column is nullable, <code>false</code> otherwise
     */
    public boolean isNullable()
    {
        return getBoolean("nullable");
    }

    /**
     * Sets the sortable property.
     * 
     * @param pSortable
     *            <code>true</code> if the column is sortable, <code>false</code> otherwise
     */
    public void setSortable(boolean pSortable)
    {
        put("sortable", pSortable);
    }
    
    /**
     * Gets whether it is sortable.
     * 
     * @return <code>true</code> if the column is sortable, <code>false</code> otherwise
     */
    public boolean isSortable()
    {
        return getBoolean("sortable");
    }

    /**
     * Sets the movable property.
     * 
     * @param pMovable
     *            <code>true</code> if the column is movable, <code>false</code> otherwise
     */
    public void setMovable(boolean pMovable)
    {
        put("movable", pMovable);
    }
    
    /**
     * Gets whether it is movable.
     * 
     * @return <code>true</code> if the column is movable, <code>false</code> otherwise
     */
    public boolean isMovable()
    {
        return getBoolean("movable");
    }

    /**
     * Sets the resizable property.
     * 
     * @param pResizable
     *            <code>true</code> if the column is resizable, <code>false</code> otherwise
     */
    public void setResizable(boolean pResizable)
    {
        put("resizable", pResizable);
    }
    
    /**
     * Gets whether it is resizable.
     * 
     * @return <code>true</code> if the column is resizable, <code>false</code> otherwise
     */
    public boolean isResizable()
    {
        return getBoolean("resizable");
    }
    
    /**
     * Sets the forced stateless property.
     * 
     * @param pForcedStateless
     *            <code>true</code> if the column is forced stateless, <code>false</code> otherwise
     */
    public void setForcedStateless(boolean pForcedStateless)
    {
        put("forcedStateless", pForcedStateless);
    }
    
    /**
     * Gets whether it is forced stateless.
     * 
     * @return <code>true</code> if the column is forced stateless, <code>false</code> otherwise
     */
    public boolean isForcedStateless()
    {
        return getBoolean("forcedStateless");
    }

    /**
     * Sets the preferred width.
     * 
     * @param pWidth
     *            the width
     */
    public void setWidth(int pWidth)
    {
        // An absent width reads as 0, the same as an explicit 0.
        put("width", pWidth);
    }
    
    /**
     * Gets the width.
     * 
     * @return the width
     */
    public int getWidth()
    {
        return getInteger("width");
    }

    /**
     * Sets the data type identifier.
     * 
     * @param pDataTypeIdentifier
     *            the data type identifier
     */
    public void setDataTypeIdentifier(int pDataTypeIdentifier)
    {
        put("dataTypeIdentifier", pDataTypeIdentifier);
    }
    
    /**
     * Gets the data type identifier.
     * 
     * @return the data type identifier
     */
    public int getDataTypeIdentifier()
    {
        // A value held as a String, e.g. "12", is parsed. A non-numeric one throws
        // NumberFormatException.
        return getInteger("dataTypeIdentifier");
    }

    /**
     * Sets the cell editor.
     * 
     * @param pCellEditor
     *            the cell editor
     */
    public void setCellEditor(Object pCellEditor)
    {
        // Any object is kept as is, with no conversion on read. Null removes the key.
        put("cellEditor", pCellEditor);
    }
    
    /**
     * Gets the cell editor.
     * 
     * @return the cell editor
     */
    public Object getCellEditor()
    {
        return get("cellEditor");
    }
    
}   // ColumnDescription
