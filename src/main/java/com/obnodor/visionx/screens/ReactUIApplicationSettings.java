package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.ImageMappingStorage;
import com.obnodor.visionx.persist.ReactUISettingsStorage;

import jvx.rad.persist.DataSourceException;

/**
 * The <code>ReactUIApplicationSettings</code> contains all settings for the React UI web application.
 */
public class ReactUIApplicationSettings extends Session
{
	
	/**
	 * Returns the {@link ReactUISettingsStorage}.
	 * 
	 * @return the {@link ReactUISettingsStorage}
	 * @throws DataSourceException if there are some kind of problems
	 */
	public ReactUISettingsStorage getWebSettings() throws DataSourceException
	{
		// Cached in the session under "webSettings", so it is opened only once per session and
		// shared afterwards.
		ReactUISettingsStorage ws = (ReactUISettingsStorage)get("webSettings");
	
		if (ws == null)
		{
			ws = new ReactUISettingsStorage();
			ws.open();
			put("webSettings", ws);
		}
		
		return ws;
	}
	
	/**
	 * Returns the {@link ImageMappingStorage}, opened lazily on first access.
	 * 
	 * @return the {@link ImageMappingStorage}
	 * @throws DataSourceException if there are some kind of problems
	 */
	public ImageMappingStorage getImageMapping() throws DataSourceException
	{
		ImageMappingStorage im = (ImageMappingStorage)get("imageMapping");
		
		if (im == null)
		{
			im = new ImageMappingStorage();
			// Keeps the React mapping in its own file, apart from other image mappings.
			im.setFileName("imagemapping_web_react.xml");
			im.open();
			// Stored only after open succeeds, so a failed open is tried again on the next call.
			put("imageMapping", im);
		}
		
		return im;
	}
}
