/*
 * Session subclass that lazily creates, opens and caches three storages (web settings, web image
 * mapping and application themes), each under its own session key. Each getter returns the cached
 * instance when there is one. Otherwise it builds a new storage, opens it and then stores it. If
 * open throws, nothing is cached, so the next call tries again.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.ImageMappingStorage;
import com.obnodor.visionx.persist.VaadinThemeStorage;
import com.obnodor.visionx.persist.VaadinUISettingsStorage;

import jvx.rad.persist.DataSourceException;

public class VaadinUIApplicationSettings extends Session
{
	/**
	 * Returns the web settings for this application.
	 *
	 * @return the web settings.
	 */
	public VaadinUISettingsStorage getWebSettings() throws DataSourceException
	{
		VaadinUISettingsStorage storage = (VaadinUISettingsStorage)get("webSettings");
		
		if (storage == null)
		{
			storage = new VaadinUISettingsStorage();
			storage.open();
			
			put("webSettings", storage);
		}		
		
		return storage;
	}	
	
	/**
	 * Returns the image mapping for the web application.
	 *
	 * @return the image mapping for the web application.
	 */
	public ImageMappingStorage getImageMapping() throws DataSourceException
	{
		ImageMappingStorage storage = (ImageMappingStorage)get("imageMapping");
		
		if (storage == null)
		{
			storage = new ImageMappingStorage();
			storage.setFileName("imagemapping_web.xml");
			storage.open();
			
			put("imageMapping", storage);
		}
		
		return storage;
	}

	public VaadinThemeStorage getApplicationThemes() throws DataSourceException
	{
		VaadinThemeStorage storage = (VaadinThemeStorage)get("applicationThemes");

		if (storage == null)
		{
			storage = new VaadinThemeStorage();
			storage.open();

			put("applicationThemes", storage);
		}

		return storage;
	}
}
