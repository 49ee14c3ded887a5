package com.obnodor.visionx.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.util.FileSearch;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.SystemMessages;
import com.vaadin.server.SystemMessagesInfo;
import com.vaadin.server.SystemMessagesProvider;

import jvx.rad.util.TranslationMap;

/**
 * The {@link TranslationPreviewSystemMessagesProvider} gives the web preview of an application the
 * system messages (session expired, communication error, ...) translated with the translation of
 * the application (<code>translation_&lt;language&gt;.xml</code> in its client sources). The
 * messages are cached per application and language until {@link #clearCache(String)}.
 */
public class TranslationPreviewSystemMessagesProvider implements SystemMessagesProvider
{
	/** the cached messages by application and language. */
	private static final Map<String, CustomizedSystemMessages> CACHE = new ConcurrentHashMap<String, CustomizedSystemMessages>();
	
	/** the separator of application and language in the cache key. */
	private static final String SEPARATOR = "\u0000";
	
	/**
	 * Creates a new {@link TranslationPreviewSystemMessagesProvider}.
	 */
	public TranslationPreviewSystemMessagesProvider()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public SystemMessages getSystemMessages(SystemMessagesInfo pInfo)
	{
		String sApplication = VaadinPreviewUI.getRequestApplicationName();
		
		Locale locale = pInfo.getLocale() == null ? Locale.getDefault() : pInfo.getLocale();
		
		String sKey = sApplication + SEPARATOR + locale.getLanguage();
		
		return CACHE.computeIfAbsent(sKey, k -> createMessages(sApplication, locale.getLanguage()));
	}
	
	/**
	 * Removes the cached messages of an application, e.g. after its translation was changed.
	 * 
	 * @param pApplicationName the application name
	 */
	public static void clearCache(String pApplicationName)
	{
		String sPrefix = pApplicationName + SEPARATOR;
		
		CACHE.keySet().removeIf(sKey -> sKey.startsWith(sPrefix));
	}
	
	/**
	 * Creates the translated messages of an application.
	 * 
	 * @param pApplicationName the application name
	 * @param pLanguage the language
	 * @return the messages
	 */
	private static CustomizedSystemMessages createMessages(String pApplicationName, String pLanguage)
	{
		TranslationMap translation = loadTranslation(pApplicationName, pLanguage);
		
		CustomizedSystemMessages messages = new CustomizedSystemMessages();
		
		messages.setSessionExpiredCaption(translation.translate(messages.getSessionExpiredCaption()));
		messages.setSessionExpiredMessage(translation.translate(messages.getSessionExpiredMessage()));
		messages.setCommunicationErrorCaption(translation.translate(messages.getCommunicationErrorCaption()));
		messages.setCommunicationErrorMessage(translation.translate(messages.getCommunicationErrorMessage()));
		messages.setAuthenticationErrorCaption(translation.translate(messages.getAuthenticationErrorCaption()));
		messages.setAuthenticationErrorMessage(translation.translate(messages.getAuthenticationErrorMessage()));
		messages.setInternalErrorCaption(translation.translate(messages.getInternalErrorCaption()));
		messages.setInternalErrorMessage(translation.translate(messages.getInternalErrorMessage()));
		messages.setCookiesDisabledCaption(translation.translate(messages.getCookiesDisabledCaption()));
		messages.setCookiesDisabledMessage(translation.translate(messages.getCookiesDisabledMessage()));
		
		return messages;
	}
	
	/**
	 * Loads the translation of an application for a language.
	 * 
	 * @param pApplicationName the application name
	 * @param pLanguage the language
	 * @return the translation (empty if the application has none for the language)
	 */
	private static TranslationMap loadTranslation(String pApplicationName, String pLanguage)
	{
		TranslationMap translation = new TranslationMap();
		translation.setLanguage(pLanguage);
		
		try
		{
			File dirSource = AppManager.getInstance(pApplicationName).getClientSourceDir();
			
			FileSearch search = new FileSearch();
			search.search(dirSource, true, "*/translation_" + pLanguage + ".xml");
			
			if (!search.getFoundFiles().isEmpty())
			{
				Properties props = new Properties();
				
				try (InputStream in = new FileInputStream(search.getFoundFiles().get(0)))
				{
					props.loadFromXML(in);
				}
				
				translation.setAsProperties(props);
			}
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(TranslationPreviewSystemMessagesProvider.class).debug(e);
		}
		
		return translation;
	}
	
}	// TranslationPreviewSystemMessagesProvider
