/*
 * Loads a translation as XML properties from the class path, and returns null instead of failing
 * when the resource is missing or can't be read.
 */
package com.obnodor.apps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.obnodor.util.type.CommonUtil;

/**
 * The <code>AbstractTranslationProvider</code> is the base for providers of translations, which are stored as XML
 * properties resources.
 */
public abstract class AbstractTranslationProvider
{
	/**
	 * Loads a translation from an XML properties resource of the class path.
	 * 
	 * @param pResourcePath the absolute resource path, e.g. <code>/com/company/translation_en.xml</code>
	 * @return the translation, or <code>null</code> if the resource doesn't exist or can't be read
	 */
	public static Properties loadTranslation(String pResourcePath)
	{
		// Class.getResourceAsStream treats a path without a leading slash as relative to this
		// class's package.
		InputStream stream = AbstractTranslationProvider.class.getResourceAsStream(pResourcePath);

		if (stream == null)
		{
			return null;
		}

		try
		{
			Properties properties = new Properties();
			properties.loadFromXML(stream);

			return properties;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// Runs on every path once the stream exists, including after a read failure.
			CommonUtil.close(stream);
		}
	}
}
