package com.obnodor.apps.components;

/**
 * An <code>IManualDataConnector</code> (e.g. a work screen) either saves and reloads its data
 * automatically, or manually on request (e.g. a save button).
 */
public interface IManualDataConnector
{
	/**
	 * Gets whether the data is saved and reloaded manually.
	 *
	 * @return <code>true</code> for manual save and reload
	 */
	public boolean isManualSaveAndReload();

	/**
	 * Sets whether the data is saved and reloaded manually.
	 *
	 * @param pManual <code>true</code> for manual save and reload
	 */
	public void setManualSaveAndReload(boolean pManual);
}
