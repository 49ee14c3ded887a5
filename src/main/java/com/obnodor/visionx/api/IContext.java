package com.obnodor.visionx.api;

import com.obnodor.visionx.ProductFeature;

/**
 * The {@link IContext} is the environment of an add-on or a module while it is installed or
 * uninstalled.
 */
public interface IContext
{
	/**
	 * Gets the author.
	 * 
	 * @return the author
	 */
	public String getAuthor();
	
	/**
	 * Gets the language of the user.
	 * 
	 * @return the language code
	 */
	public String getLanguage();
	
	/**
	 * Gets the name of the add-on or module.
	 * 
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Gets the name of the user.
	 * 
	 * @return the user name
	 */
	public String getUserName();
	
	/**
	 * Gets the version of the add-on or module.
	 * 
	 * @return the version
	 */
	public String getVersion();
	
	/**
	 * Translates a text.
	 * 
	 * @param pText the text
	 * @return the translation
	 */
	public String translate(String pText);
	
	/**
	 * Logs debug messages.
	 * 
	 * @param pMsg the messages
	 */
	public void debug(Object... pMsg);
	
	/**
	 * Logs information messages.
	 * 
	 * @param pMsg the messages
	 */
	public void info(Object... pMsg);
	
	/**
	 * Logs error messages.
	 * 
	 * @param pMsg the messages
	 */
	public void error(Object... pMsg);
	
	/**
	 * Checks whether features are licensed.
	 * 
	 * @param pFeature the features
	 */
	public void checkFeature(ProductFeature... pFeature);
	
	/**
	 * Gets the database access.
	 * 
	 * @return the database connector
	 */
	public IDBConnector getDBConnection();
	
}	// IContext
