/*
 * Stand-in for the Windows registry library "WinRegistry" (package at.jta), which is not served by Maven Central.
 * Only the members that the project calls; the work is done by JNA's Advapi32Util (Windows only).
 */
package at.jta;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Reads and writes keys and values of the Windows registry.
 */
public class Regor
{
	/** the key HKEY_CURRENT_USER. */
	public static final Key HKEY_CURRENT_USER = new Key(WinReg.HKEY_CURRENT_USER, "");

	/**
	 * Creates a sub key, if it does not exist.
	 * 
	 * @param pKey the parent key
	 * @param pName the name or path of the sub key
	 */
	public void createKey(Key pKey, String pName)
	{
		Advapi32Util.registryCreateKey(pKey.getRoot(), pKey.child(pName));
	}

	/**
	 * Opens a sub key.
	 * 
	 * @param pKey the parent key
	 * @param pName the name or path of the sub key
	 * @return the key, or <code>null</code> if it does not exist
	 */
	public Key openKey(Key pKey, String pName)
	{
		String sPath = pKey.child(pName);

		return Advapi32Util.registryKeyExists(pKey.getRoot(), sPath) ? new Key(pKey.getRoot(), sPath) : null;
	}

	/**
	 * Closes a key. Keys hold no handle between calls, so nothing is left open.
	 * 
	 * @param pKey the key
	 */
	public void closeKey(Key pKey)
	{
	}

	/**
	 * Deletes a sub key and everything below it, if it exists.
	 * 
	 * @param pKey the parent key
	 * @param pName the name of the sub key
	 */
	public void delKey(Key pKey, String pName)
	{
		String sPath = pKey.child(pName);

		if (Advapi32Util.registryKeyExists(pKey.getRoot(), sPath))
		{
			Advapi32Util.registryDeleteKey(pKey.getRoot(), sPath);
		}
	}

	/**
	 * Reads a DWORD value as hex string.
	 * 
	 * @param pKey the key
	 * @param pName the value name
	 * @return the value in hex, or <code>null</code> if there is no such value
	 */
	public String readDword(Key pKey, String pName)
	{
		if (pKey == null || !Advapi32Util.registryValueExists(pKey.getRoot(), pKey.getPath(), pName))
		{
			return null;
		}

		return Integer.toHexString(Advapi32Util.registryGetIntValue(pKey.getRoot(), pKey.getPath(), pName));
	}

	/**
	 * Saves a DWORD value given as hex string.
	 * 
	 * @param pKey the key
	 * @param pName the value name
	 * @param pHexValue the value in hex
	 */
	public void saveDword(Key pKey, String pName, String pHexValue)
	{
		Advapi32Util.registrySetIntValue(pKey.getRoot(), pKey.getPath(), pName, (int)Long.parseLong(pHexValue, 16));
	}

	/**
	 * Reads a string value.
	 * 
	 * @param pKey the key
	 * @param pName the value name
	 * @return the value, or <code>null</code> if there is no such value
	 */
	public String readValueAsString(Key pKey, String pName)
	{
		if (pKey == null || !Advapi32Util.registryValueExists(pKey.getRoot(), pKey.getPath(), pName))
		{
			return null;
		}

		return Advapi32Util.registryGetStringValue(pKey.getRoot(), pKey.getPath(), pName);
	}

	/**
	 * Saves a string value.
	 * 
	 * @param pKey the key
	 * @param pName the value name
	 * @param pValue the value
	 */
	public void saveValue(Key pKey, String pName, String pValue)
	{
		Advapi32Util.registrySetStringValue(pKey.getRoot(), pKey.getPath(), pName, pValue);
	}
}
