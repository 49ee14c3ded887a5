package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IUpdateLanguageListener</code> is called if the language has changed.
 */
public interface IUpdateLanguageListener
{
	/**
	 * The language was updated.
	 * 
	 * @param pApplication the ProjX instance which has updated the language
	 * @throws Throwable in case of errors
	 * 
	 * @see ProjX#setLanguage(String)
	 * @see ProjX#setLanguage(String, java.io.InputStream)
	 */
	public void updateLanguage(ProjX pApplication) throws Throwable;
}
