/*
 * Finds the client language of a session and the server translation for that language.
 * getTranslation takes the configured resource name, or /translation.xml, inserts _<language>
 * before the extension and loads that XML properties resource once. The result is kept in a static
 * concurrent map shared by all sessions and keyed by the full resource path, so each language has
 * its own entry. Without a current session, the server's default locale language and the default
 * resource are used.
 */
package com.obnodor.apps.server.util;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceUtil;

import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.util.TranslationMap;

/**
 * The {@link LifeCycleUtil} offers helpers for life-cycle and server objects: the language of the
 * client of a session and the server translation for that language.
 * <p>
 * The translation resource is configured in the application configuration
 * (<code>/application/translation</code>, default <code>/translation.xml</code>); the resource of a
 * language is <code>&lt;name&gt;_&lt;language&gt;.xml</code> (xml properties).
 */
public final class LifeCycleUtil
{
	/** the session property with the language of the client. */
	private static final String PROPERTY_LANGUAGE = "client.locale.language";
	
	/** the default translation resource. */
	private static final String DEFAULT_TRANSLATION = "/translation.xml";
	
	/** the loaded translations by resource path (an empty map for missing resources). */
	private static final Map<String, TranslationMap> TRANSLATIONS = new ConcurrentHashMap<String, TranslationMap>();
	
	/**
	 * Invisible constructor, because the {@link LifeCycleUtil} is a utility class.
	 */
	private LifeCycleUtil()
	{
	}
	
	/**
	 * Gets the language of the client of the current session.
	 * 
	 * @return the language code, the default language of the server without session
	 */
	public static String getLanguage()
	{
		return getLanguage(SessionContext.getCurrentSession());
	}
	
	/**
	 * Gets the language of the client of a session.
	 * 
	 * @param pSession the session, may be <code>null</code>
	 * @return the language code, the default language of the server if the client sent none
	 */
	public static String getLanguage(ISession pSession)
	{
		if (pSession != null)
		{
			Object oLanguage = pSession.getProperty(PROPERTY_LANGUAGE);
			
			// An empty language property counts as none and falls back to the server default.
			if (oLanguage != null && oLanguage.toString().length() > 0)
			{
				return oLanguage.toString();
			}
		}
		
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Gets the server translation for the language of the current session.
	 * 
	 * @return the translation (empty if there is no translation resource for the language)
	 */
	public static TranslationMap getTranslation()
	{
		ISession session = SessionContext.getCurrentSession();
		
		String sResource = DEFAULT_TRANSLATION;
		
		if (session != null)
		{
			IConfiguration config = session.getConfig();
			
			if (config != null)
			{
				String sConfigured = config.getProperty("/application/translation");
				
				// A blank configured value keeps the default resource; surrounding spaces are
				// trimmed from a configured one.
				if (sConfigured != null && sConfigured.trim().length() > 0)
				{
					sResource = sConfigured.trim();
				}
			}
		}
		
		String sLanguage = getLanguage(session);
		
		int iDot = sResource.lastIndexOf('.');
		
		// The extension is cut only when the last dot comes after the last slash. With language
		// de, /translation.xml gives /translation_de.xml, /res/i18n gives /res/i18n_de.xml, and
		// /my.dir/trans gives /my.dir/trans_de.xml.
		String sPath = (iDot > sResource.lastIndexOf('/') ? sResource.substring(0, iDot) : sResource) + "_" + sLanguage + ".xml";
		
		// Each path is loaded at most once, even when threads race. A missing resource is cached
		// as an empty translation and is not looked up again.
		return TRANSLATIONS.computeIfAbsent(sPath, p -> load(p, sLanguage));
	}
	
	/**
	 * Loads a translation resource.
	 * 
	 * @param pPath the resource path
	 * @param pLanguage the language
	 * @return the translation (empty if the resource does not exist)
	 */
	private static TranslationMap load(String pPath, String pLanguage)
	{
		TranslationMap translation = new TranslationMap();
		translation.setLanguage(pLanguage);
		translation.setResourcePath(pPath);
		
		try (InputStream in = ResourceUtil.getResourceAsStream(pPath))
		{
			// A missing resource leaves the translation empty, but it still carries its language
			// and path.
			if (in != null)
			{
				Properties props = new Properties();
				props.loadFromXML(in);
				
				translation.setAsProperties(props);
			}
		}
		catch (Exception e)
		{
			// A read failure is only logged; the translation is still returned and cached.
			LoggerFactory.getInstance(LifeCycleUtil.class).error(e);
		}
		
		return translation;
	}
	
}	// LifeCycleUtil
