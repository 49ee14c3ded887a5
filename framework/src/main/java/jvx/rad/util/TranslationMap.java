/*
 * Resolves texts to translations in three steps: the exact key, then the first wildcard key in
 * insertion order whose pattern matches the whole text, then the parent chain. put keeps the
 * translations and the compiled wildcard patterns in step, and translate records every miss so the
 * untranslated texts can be collected later. Both maps are guarded by the instance's monitor;
 * parent lookups run outside it.
 */
package jvx.rad.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The <code>TranslationMap</code> maps texts to their translation in one language. A text is
 * found by its exact key; otherwise by a wildcard key, where <code>*</code> stands for any text
 * (e.g. <code>Delete * rows</code> = <code>* Zeilen löschen</code>: the matched text replaces the
 * <code>*</code> of the translation, in order); otherwise by the parent map. Texts without a
 * translation stay as they are and are remembered as untranslated.
 */
public class TranslationMap implements ITranslator
{
	/** The translations per key, in the order they were added. */
	private final Map<String, String> translations = new LinkedHashMap<String, String>();
	
	/** The compiled patterns of the wildcard keys. */
	private final Map<String, Pattern> wildcards = new LinkedHashMap<String, Pattern>();
	
	/** The texts that were asked for but have no translation. */
	private final Set<String> untranslated = new LinkedHashSet<String>();
	
	/** The map that translates what this map does not. */
	private TranslationMap parent;
	
	/** The language of the translations. */
	private String language;
	
	/** The resource the translations were loaded from. */
	private String resourcePath;
	
	/**
	 * Creates a new empty <code>TranslationMap</code>.
	 */
	public TranslationMap()
	{
	}
	
	/**
	 * Sets the translation of a text.
	 * 
	 * @param pText the text; <code>*</code> in it stands for any text
	 * @param pTranslation the translation, or <code>null</code> to remove the translation
	 */
	public synchronized void put(String pText, String pTranslation)
	{
		if (pText == null)
		{
			return;
		}
		
		if (pTranslation == null)
		{
			// Both maps drop the key, so a removed wildcard stops matching; the text is not added
			// back to the untranslated set.
			translations.remove(pText);
			wildcards.remove(pText);
		}
		else
		{
			translations.put(pText, pTranslation);
			
			// Only keys containing '*' get a pattern; putting such a key again recompiles it and
			// keeps its first position in the search order.
			if (pText.indexOf('*') >= 0)
			{
				wildcards.put(pText, toPattern(pText));
			}
			
			// A text that was missed earlier leaves getUntranslated once it gets a translation.
			untranslated.remove(pText);
		}
	}
	
	/**
	 * Creates the pattern of a wildcard key.
	 * 
	 * @param pKey the key
	 * @return the pattern; every <code>*</code> is a group
	 */
	private static Pattern toPattern(String pKey)
	{
		StringBuilder sbPattern = new StringBuilder();
		
		int iStart = 0;
		int iPos;
		
		// Splits the key at each '*': literal pieces are quoted so characters like '.' or '('
		// match themselves, and each star becomes a reluctant group. Example: 'Delete * rows'
		// becomes quoted 'Delete ', then '(.*?)', then quoted ' rows'.
		while ((iPos = pKey.indexOf('*', iStart)) >= 0)
		{
			if (iPos > iStart)
			{
				sbPattern.append(Pattern.quote(pKey.substring(iStart, iPos)));
			}
			
			sbPattern.append("(.*?)");
			
			iStart = iPos + 1;
		}
		
		if (iStart < pKey.length())
		{
			sbPattern.append(Pattern.quote(pKey.substring(iStart)));
		}
		
		// DOTALL lets a star also cover line breaks; the pattern is used with matches(), so it has
		// to cover the whole text.
		return Pattern.compile(sbPattern.toString(), Pattern.DOTALL);
	}
	
	/**
	 * Translates a text.
	 * 
	 * @param pText the text
	 * @return the translation, or the text itself if there is none
	 */
	public String translate(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		// A miss is recorded only in this map, even when it has parents.
		String sTranslation = find(pText);
		
		if (sTranslation == null)
		{
			synchronized (this)
			{
				untranslated.add(pText);
			}
			
			return pText;
		}
		
		return sTranslation;
	}
	
	/**
	 * Finds the translation of a text, in this map and its parents.
	 * 
	 * @param pText the text
	 * @return the translation or <code>null</code>
	 */
	private String find(String pText)
	{
		String sTranslation;
		
		synchronized (this)
		{
			sTranslation = translations.get(pText);
			
			if (sTranslation == null)
			{
				for (Map.Entry<String, Pattern> entry : wildcards.entrySet())
				{
					Matcher matcher = entry.getValue().matcher(pText);
					
					// The null check keeps the first match in insertion order; later patterns are
					// still tested, but their result is ignored.
					if (sTranslation == null && matcher.matches())
					{
						sTranslation = fill(translations.get(entry.getKey()), matcher);
					}
				}
			}
		}
		
		// The parent is searched after this map's own wildcards, so a wildcard here wins over an
		// exact key of the parent. The check against this only stops a map that is its own parent.
		if (sTranslation == null && parent != null && parent != this)
		{
			sTranslation = parent.find(pText);
		}
		
		return sTranslation;
	}
	
	/**
	 * Replaces the <code>*</code> of a translation with the matched texts, in order.
	 * 
	 * @param pTranslation the translation
	 * @param pMatcher the matcher of the wildcard key
	 * @return the filled translation
	 */
	private static String fill(String pTranslation, Matcher pMatcher)
	{
		StringBuilder sbResult = new StringBuilder();
		
		int iGroup = 1;
		
		for (int i = 0; i < pTranslation.length(); i++)
		{
			char ch = pTranslation.charAt(i);
			
			// Stars are filled in order from group 1, and stars beyond the group count stay
			// literal. Example: key 'a*b*' on 'axbyb' gives the groups 'x' and 'yb', so the
			// translation '*-*-*' becomes 'x-yb-*'.
			if (ch == '*' && iGroup <= pMatcher.groupCount())
			{
				sbResult.append(pMatcher.group(iGroup++));
			}
			else
			{
				sbResult.append(ch);
			}
		}
		
		return sbResult.toString();
	}
	
	/**
	 * Gets the texts that were asked for but had no translation, in the order they were asked.
	 * 
	 * @return a new list of the untranslated texts
	 */
	public synchronized List<String> getUntranslated()
	{
		// Returns a copy, so the caller can iterate while other threads keep translating.
		return new ArrayList<String>(untranslated);
	}
	
	/**
	 * Adds all translations of a properties object (key = text, value = translation).
	 * 
	 * @param pProperties the translations
	 */
	public void setAsProperties(Properties pProperties)
	{
		if (pProperties != null)
		{
			for (String sKey : pProperties.stringPropertyNames())
			{
				// Each put locks on its own, so a concurrent translate may see only part of the
				// loaded entries.
				put(sKey, pProperties.getProperty(sKey));
			}
		}
	}
	
	/**
	 * Gets all translations of this map (without the parent) as properties object.
	 * 
	 * @return the translations
	 */
	public synchronized Properties getAsProperties()
	{
		Properties props = new Properties();
		
		// Wildcard keys are included as written, so the result can be read back with
		// setAsProperties.
		props.putAll(translations);
		
		return props;
	}
	
	/**
	 * Sets the map that translates what this map does not.
	 * 
	 * @param pParent the parent map or <code>null</code>
	 */
	public void setParent(TranslationMap pParent)
	{
		parent = pParent;
	}
	
	/**
	 * Gets the map that translates what this map does not.
	 * 
	 * @return the parent map or <code>null</code>
	 */
	public TranslationMap getParent()
	{
		return parent;
	}
	
	/**
	 * Sets the language of the translations.
	 * 
	 * @param pLanguage the language code
	 */
	public void setLanguage(String pLanguage)
	{
		language = pLanguage;
	}
	
	/**
	 * Gets the language of the translations.
	 * 
	 * @return the language code
	 */
	public String getLanguage()
	{
		return language;
	}
	
	/**
	 * Sets the resource the translations were loaded from.
	 * 
	 * @param pResourcePath the resource path
	 */
	public void setResourcePath(String pResourcePath)
	{
		resourcePath = pResourcePath;
	}
	
	/**
	 * Gets the resource the translations were loaded from.
	 * 
	 * @return the resource path
	 */
	public String getResourcePath()
	{
		return resourcePath;
	}
	
}	// TranslationMap
