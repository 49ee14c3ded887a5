package com.obnodor.rad.server.http.rest.bean.request.download;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;
import com.obnodor.util.type.StringUtil;

/**
 * Base class which offers basic functionality of resource downloads like setting or getting the content mode.
 */
public class ResourceDownloadRequest extends NamedRequest
{
	/**
	 * Defines all possible modes of how the content will be delivered.
	 */
	public enum ContentMode
	{
		/** The content will be delivered as xml. */
		Xml,
		
		/** The content will be delivered as json. */
		Json
	}

	/**
	 * Sets the content mode, if not set, xml will be delivered.
	 * 
	 * @param pMode the {@link ContentMode}
	 */
	public void setContentMode(ContentMode pMode)
	{
		// The mode is stored lower-case, so Json becomes "json". pMode must not be null, because
		// toString is called on it.
		put("contentMode", pMode.toString().toLowerCase());
	}
	
	/**
	 * Gets the content mode, <code>null</code> means that content mode is not set.
	 * 
	 * @return the {@link ContentMode} or <code>null</code>
	 */
	public ContentMode getContentMode()
	{
		String sMode = (String)get("contentMode");
		
		// Unset yields null, not Xml. Applying the xml default from the method doc is left to the
		// caller.
		if (sMode == null)
		{
			return null;
		}
		else
		{
			// Capitalising the first letter restores the constant name, so "xml" becomes "Xml". An
			// unknown string makes valueOf throw IllegalArgumentException.
			return ContentMode.valueOf(StringUtil.firstCharUpper((String)get("contentMode")));
		}
	}
}
