package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * The <code>ApplicationMetaData</code> represents general information
 * about the application session.
 */
public class ApplicationMetaData extends LanguageResponse
{
	/** the bean name of this object. */
	public static final String NAME = "applicationMetaData";
	
	/**
	 * Initializes a new instance of <code>ApplicationMetaData</code>.
	 */
	public ApplicationMetaData()
	{
		// Uses the protected LanguageResponse constructor, so this bean is named
		// "applicationMetaData" instead of "language". It still inherits the langCode,
		// customLanguage, languageResource and timeZoneCode entries.
		super(NAME);
	}
	
	/**
	 * Sets the client id.
	 * 
	 * @param pClient client id, usually of type {@link String}
	 */
	public void setClientId(Object pClient)
	{
		// Typed as Object, so any value can be stored. The getter returns it unconverted, and
		// callers must cast it themselves.
		put("clientId", pClient);
	}
	
	/**
	 * Gets the client id.
	 * 
	 * @return the client id, usually of type {@link String}
	 */
	public Object getClientId()
	{
		return get("clientId");
	}

	/**
	 * Sets the application name.
	 * 
	 * @param pApplication application name
	 */
	public void setApplicationName(String pApplication)
	{
		// Application name, independent of the bean name.
		put("applicationName", pApplication);
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name
	 */
	public String getApplicationName()
	{
		return getString("applicationName");
	}
	
	/**
	 * Sets the application version.
	 * 
	 * @param pVersion the version
	 */
	public void setVersion(String pVersion)
	{
		// Two version keys exist. "version" holds the application version and "serverVersion" the
		// server version, and they must not be swapped.
		put("version", pVersion);
	}
	
	/**
	 * Gets the application version.
	 * 
	 * @return the version
	 */
	public String getVersion()
	{
		return getString("version");
	}
	
	/**
	 * Sets the server version.
	 * 
	 * @param pVersion version
	 */
	public void setServerVersion(String pVersion)
	{
		put("serverVersion", pVersion);
	}
	
	/**
	 * Gets the server version.
	 * 
	 * @return the server version
	 */
	public String getServerVersion()
	{
		return getString("serverVersion");
	}
	
	/**
	 * Sets if live resources can be loaded from the server and client.
	 * 
	 * @param pLiveResources <code>true</code> enables loading of live resources<br>
	 * 						 <code>false</code> disables
	 */
	public void setLiveResources(boolean pLiveResources)
	{
		// Boolean flags are stored under keys matching the property name without the is/set
		// prefix, such as "liveResources".
		put("liveResources", pLiveResources);
	}

	/**
	 * Gets if live resources can be loaded from the server and client.
	 * 
	 * @return <code>true</code> if live resources can be loaded<br>
	 * 		   <code>false</code> if not
	 */
	public boolean isLiveResources()
	{
		return getBoolean("liveResources");
	}
	
	/**
	 * Sets if no password can be send to the client.
	 * 
	 * @param pLostPassword <code>true</code> if user password is lost<br>
	 * 						<code>false</code> if user password is unknown
	 */
	public void setLostPasswordEnabled(boolean pLostPassword)
	{
		// The key is "lostPasswordEnabled", which keeps the "Enabled" suffix of the method name.
		put("lostPasswordEnabled", pLostPassword);
	}

	/**
	 * Gets if the password can be send to the client.
	 * 
	 * @return <code>true</code> if user password is lost<br>
	 * 		   <code>false</code> if user password is unknown
	 */
	public boolean isLostPasswordEnabled()
	{
		return getBoolean("lostPasswordEnabled");
	}
	
	/**
	 * Sets if the setting {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES} will be set in a reload of a table.
	 * 
	 * @param pPreserve <code>true</code> the setting of {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES} will be set<br>
	 *                  <code>false</code> ignore the setting {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES}
	 */
	public void setPreserveOnReload(boolean pPreserve)
	{
		// Only transports the flag. Whether RELOAD_VALUES is applied on a table reload is decided
		// by whoever reads it.
		put("preserveOnReload", pPreserve);
	}

	/**
	 * Gets if the setting {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES} will be set in a reload of a table.
	 * 
	 * @return <code>true</code> the setting of {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES} will be set<br>
	 * 		   <code>false</code> ignore the setting {@link jvx.rad.model.event.IModelProperties#RELOAD_VALUES}
	 */
	public boolean isPreserveOnReload()
	{
		return getBoolean("preserveOnReload");
	}
	
	/**
	 * Sets the application layout.
	 * 
	 * @param pMode layout, either "full" or "compact"
	 */
	public void setApplicationLayout(String pMode)
	{
		// The value is not checked against "full" or "compact". Any string is stored as given.
		put("applicationLayout", pMode);
	}
	
	/**
	 * Gets the application layout.
	 * 
	 * @return the layout, either "full" or "compact"
	 */
	public String getApplicationLayout()
	{
		return getString("applicationLayout");
	}
	
	/**
	 * Sets the application theme.
	 * 
	 * @param pTheme the theme classname
	 */
	public void setApplicationTheme(String pTheme)
	{
		// Theme and color scheme are stored as class name strings and are not resolved or checked
		// here.
		put("applicationTheme", pTheme);
	}
	
	/**
	 * Gets the application theme.
	 * 
	 * @return the theme classname
	 */
	public String getApplicationTheme()
	{
		return getString("applicationTheme");
	}
	
	/**
	 * Sets the application color scheme.
	 * 
	 * @param pTheme the color scheme classname
	 */
	public void setApplicationColorScheme(String pTheme)
	{
		put("applicationColorScheme", pTheme);
	}
	
	/**
	 * Gets the application color scheme.
	 * 
	 * @return the color scheme classname
	 */
	public String getApplicationColorScheme()
	{
		return getString("applicationColorScheme");
	}
	
	/**
	 * Sets the keep-alive ping interval.
	 * 
	 * @param pInterval ping interval (in milliseconds)
	 */
	public void setAliveInterval(long pInterval)
	{
		// The interval is in milliseconds, so 30000 means a ping every 30 seconds. It is stored as
		// a long.
		put("aliveInterval", pInterval);
	}

	/**
	 * Gets the keep-alive ping interval.
	 * 
	 * @return the ping interval (in milliseconds)
	 */
	public long getAliveInterval()
	{
		return getLong("aliveInterval");
	}
	
	/**
	 * Sets if a logged in user allowed to restart the application.
	 * 
	 * @param pAllow <code>true</code> allows user restart<br>
	 *               <code>false</code> disables user restart		
	 */
	public void setUserRestart(boolean pAllow)
	{
		put("userRestart", pAllow);
	}
	
	/**
	 * Gets if a logged in user allowed to restart the application.
	 * 
	 * @return <code>true</code> user restart is allowed<br>
	 *         <code>false</code> user restart is disabled
	 */
	public boolean isUserRestart()
	{
		return getBoolean("userRestart");
	}
	
	/**
	 * Defines whether the menu should fold when clicking to collapse it or not.
	 *
	 * @param pFold <code>true</code> to fold, <code>false</code> otherwise
	 */
	public void setFoldMenuOnCollapse(boolean pFold)
	{
		put("foldMenuOnCollapse", pFold);
	}
	
	/**
	 * Defines whether the menu folds when clicking to collapse it or not.
	 *
	 * @return <code>true</code> if it folds, <code>false</code> otherwise
	 */
	public boolean isFoldMenuOnCollapse()
	{
		return getBoolean("foldMenuOnCollapse");
	}
	
	/**
	 * Sets if the Login feature for "remember me" is enabled for this application.
	 * 
	 * @param pEnabled <code>true</code> for a "remember me" feature on the Login screen
	 *                 <code>false</code> for no "remember me" feature on the Login screen
	 */
	public void setRememberMeEnabled(boolean pEnabled)
	{
		// The key is "rememberMe" and not "rememberMeEnabled", so readers of the transported data
		// must use the shorter key.
		put("rememberMe", pEnabled);
	}
	
	/**
	 * Gets if the Login feature for "remember me" is enabled for this application.
	 * 
	 * @return <code>true</code> for returning a "remember me" feature on the Login screen
	 *         <code>false</code> for returning no "remember me" feature on the Login screen
	 */
	public boolean isRememberMeEnabled()
	{
		return getBoolean("rememberMe");
	}
	
	/**
	 * Defines whether the mandatory signals should be visually marked.
	 *
	 * @param pVisible <code>true</code> to show mandatory signals, <code>false</code> otherwise
	 */
	public void setMandatoryMarkVisible(boolean pVisible)
	{
		put("mandatoryMarkVisible", pVisible);
	}
	
	/**
	 * Defines whether the mandatory signals should be visually marked.
	 *
	 * @return <code>true</code> if they should be shown, <code>false</code> otherwise
	 */
	public boolean isMandatoryMarkVisible()
	{
		return getBoolean("mandatoryMarkVisible");
	}
	
	/**
	 * The mark that should be displayed before fields that must be filled (mandatory).
	 *
	 * @param pMark the mark
	 */
	public void setMandatoryMark(String pMark)
	{
		// The mark is stored as given. Whether it is shown at all depends on the separate
		// mandatoryMarkVisible flag.
		put("mandatoryMark", pMark);
	}
	
	/**
	 * The mark that should be displayed before fields that must be filled (mandatory).
	 *
	 * @return the mark
	 */
	public String getMandatoryMark()
	{
		return getString("mandatoryMark");
	}
	
	/**
	 * An URL that is linked with the "Made with RAD" icon on login screens.
	 *
	 * @param pUrl the URL
	 */
	public void setCompanyUrl(String pUrl)
	{
		// The key is "companyUrl". The string is stored as given and not validated as a URL.
		put("companyUrl", pUrl);
	}
	
	/**
	 * An URL that is linked with the "Made with RAD" icon on login screens.
	 *
	 * @return the URL
	 */
	public String getCompanyUrl()
	{
		return getString("companyUrl");
	}
}
