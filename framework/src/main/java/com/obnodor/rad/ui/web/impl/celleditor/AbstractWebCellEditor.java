/*
 * Stores an editor's settings by name and renders them, after the class name, into the string form
 * sent to the client. Subclasses write settings through setProperty and read them through the
 * typed getters. All access locks the settings map, so getAsString builds its string from one
 * consistent state. Each handler it creates is bound to this editor and to the given row and
 * column.
 */
package com.obnodor.rad.ui.web.impl.celleditor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.obnodor.rad.ui.web.impl.WebResource;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;

/**
 * The base of the cell editors of the web UI. The client edits the values; the server-side cell editor
 * holds the settings (alignment, formats, allowed values, ...) that are sent to the client with the
 * column descriptions. Its string form lists the class and the settings.
 */
public abstract class AbstractWebCellEditor extends WebResource implements ICellEditor
{
	/** the settings. */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	
	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return new WebCellEditorHandler(this, pCellEditorListener, pDataRow, pColumnName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// For example, an editor class named TextEditor with align=1 and then readOnly=true gives
		// "TextEditor;align=1;readOnly=true".
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		
		synchronized (properties)
		{
			for (Map.Entry<String, Object> entry : properties.entrySet())
			{
				sb.append(';');
				sb.append(entry.getKey());
				sb.append('=');
				
				Object oValue = entry.getValue();
				
				if (oValue instanceof Object[])
				{
					// Arrays are shown element by element in brackets, such as "[a, b]", using
					// each element's toString rather than asString.
					sb.append(java.util.Arrays.toString((Object[])oValue));
				}
				else
				{
					sb.append(asString(oValue));
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Sets a setting.
	 * 
	 * @param pName the name
	 * @param pValue the value or <code>null</code> to remove it
	 */
	protected void setProperty(String pName, Object pValue)
	{
		synchronized (properties)
		{
			if (pValue == null)
			{
				properties.remove(pName);
			}
			else
			{
				properties.put(pName, pValue);
			}
		}
	}
	
	/**
	 * Gets a setting.
	 * 
	 * @param pName the name
	 * @param pDefault the value if the setting is not set
	 * @return the value
	 */
	protected Object getProperty(String pName, Object pDefault)
	{
		synchronized (properties)
		{
			Object oValue = properties.get(pName);
			
			// setProperty never stores null, so a null here always means the setting is absent and
			// the default applies.
			return oValue == null ? pDefault : oValue;
		}
	}
	
	/**
	 * Gets a boolean setting.
	 * 
	 * @param pName the name
	 * @param pDefault the value if the setting is not set
	 * @return the value
	 */
	protected boolean getBoolean(String pName, boolean pDefault)
	{
		Object oValue = getProperty(pName, null);
		
		// A value of another type, such as the string "true", also gives the default.
		return oValue instanceof Boolean ? ((Boolean)oValue).booleanValue() : pDefault;
	}
	
	/**
	 * Gets an int setting.
	 * 
	 * @param pName the name
	 * @param pDefault the value if the setting is not set
	 * @return the value
	 */
	protected int getInt(String pName, int pDefault)
	{
		Object oValue = getProperty(pName, null);
		
		// Any Number is accepted and truncated by intValue, so 2.7 gives 2.
		return oValue instanceof Number ? ((Number)oValue).intValue() : pDefault;
	}
	
}	// AbstractWebCellEditor
