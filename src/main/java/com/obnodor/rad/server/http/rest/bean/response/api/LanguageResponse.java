package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * The <code>LanguageResponse</code> is a parent class for several language specific data which are send to the client.
 */
public class LanguageResponse extends NamedResponse
{
	
	/** the name of this object. */
	public static final String NAME = "language";

	/**
	 * Initializes a new instance of <code>LanguageResponse</code> with a user defined name.
	 * 
	 * @param pName the user defined name
	 */
	protected LanguageResponse(String pName)
	{
		// Lets subclasses such as ApplicationMetaData keep all language entries under their own
		// bean name.
		setName(pName);
	}
	
	/**
	 * Initializes a new instance of <code>LanguageResponse</code>.
	 */
	public LanguageResponse()
	{
		// Delegates with "language" so both constructors set the name through one path.
		this(NAME);
	}

	/**
	 * Sets the language code like <code>en</code> or <code>de</code> as {@link String}.
	 * 
	 * @param pLangCode the language as two-digit code
	 */
	public void setLanguageCode(String pLangCode)
	{
		// A two-letter code such as "en" or "de" is expected. The value is stored unchecked.
		put("langCode", pLangCode);
	}
	
	/**
	 * Gets the language code like <code>en</code> or <code>de</code> as {@link String}.
	 * 
	 * @return the language as two-digit code
	 */
	public String getLanguageCode()
	{
		return getString("langCode");
	}
	
	/**
	 * Set if the translations are provided by the application and are not default.
	 * 
	 * @param pCustom <code>true</code> if no default translations,<br>
	 * 				  <code>false</code> if default translations				  
	 */
	public void setCustomLanguage(boolean pCustom)
	{
		// true marks translations supplied by the application, false the default ones. This flag
		// decides which resource name the doc expects.
		put("customLanguage", pCustom);
	}
	
	/**
	 * Gets if the translations are provided by the application and are not default.
	 * 
	 * @return <code>true</code> if no default translations,<br>
	 * 				  <code>false</code> if default translations
	 */
	public boolean isCustomLanguage()
	{
		return getBoolean("customLanguage");
	}
	
	/**
	 * Sets the language resource name with default being lang.csv for no translation (when custom language === false)
     * or translations.csv in case of custom translation (when customeLanguage === true).
	 * 
	 * @param pResourceName the file name (can be abstract path) of a resource which should 
	 * 				  be treated as language resource by flex.
	 */
	public void setLanguageResource(String pResourceName)
	{
		// This class fills in no default. The lang.csv and translations.csv names apply only when
		// a caller stores them.
		put("languageResource", pResourceName);
	}
	
	/**
	 * Gets the language resource name with default being lang.csv for no translation (when custom language === false)
     * or translations.csv in case of custom translation (when customeLanguage === true).
	 * 
	 * @return the file name (can be abstract path) of a resource which should 
	 * 				  be treated as language resource by flex.
	 */
	public String getLanguageResource()
	{
		return getString("languageResource");
	}
	
	/**
	 * Sets the timezone of the client.
	 * 
	 * @param pTimeZoneCode the timezone code
	 */
	public void setTimeZoneCode(String pTimeZoneCode)
	{
		// The time zone code is stored as given and not checked against known zone ids.
		put("timeZoneCode", pTimeZoneCode);
	}
	
	/**
	 * Gets the timezone code for the client.
	 * 
	 * @return the timezone code
	 */
	public String getTimeZoneCode()
	{
		return getString("timeZoneCode");
	}
	
}
