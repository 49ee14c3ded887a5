package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.EmailSettingsStorage;
import com.obnodor.visionx.persist.TranslationStorage;

import jvx.rad.model.SortDefinition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.IStorage;

/**
 * The <code>ApplicationSettings</code> can be used to create different data storage for 
 * editing translations, email settings and so on.
 * 
 */
public class ApplicationSettings extends Session
{
	/**
	 * Gets the translation storage.
	 * 
	 * @return the translation storage
	 * @throws DataSourceException if the translation storage can't be created
	 */
	public TranslationStorage getTranslation() throws DataSourceException
	{
		// The storage is built once per session and cached under "translation"; later calls return
		// the same opened instance.
		TranslationStorage translation = (TranslationStorage)get("translation");
		
		if (translation == null)
		{
			translation = new TranslationStorage();
			// The default sort must be set before open so that translations are returned ordered
			// by TEXT.
			translation.setDefaultSort(new SortDefinition(new String[]{"TEXT"}));
			translation.open();
			
			put("translation", translation);
		}
		
		return translation;
	}
	
	/**
	 * Gets the mail settings storage.
	 * 
	 * @return the email settings storage
	 * @throws Exception if the email settings storage can't be created
	 */
	public IStorage getEmailSettings() throws Exception
	{
		// Cached in the session under "emailSettings", so it is created and opened only on the
		// first call.
		EmailSettingsStorage emailSettings = (EmailSettingsStorage)get("emailSettings");
		
		if (emailSettings == null)
		{
			emailSettings = new EmailSettingsStorage();
			emailSettings.open();
			
			put("emailSettings", emailSettings);
		}
		
		return emailSettings;
	}
}
