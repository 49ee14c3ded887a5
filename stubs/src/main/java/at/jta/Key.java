/*
 * Stand-in for the Windows registry library "WinRegistry" (package at.jta), which is not served by Maven Central.
 * Only the members that the project calls; the work is done by JNA's Advapi32Util.
 */
package at.jta;

import com.sun.jna.platform.win32.WinReg;

/**
 * A registry key: a root key and the path below it.
 */
public class Key
{
	/** the root key. */
	private final WinReg.HKEY root;

	/** the path below the root key. */
	private final String path;

	/**
	 * Creates a new key.
	 * 
	 * @param pRoot the root key
	 * @param pPath the path below the root key, empty for the root itself
	 */
	Key(WinReg.HKEY pRoot, String pPath)
	{
		root = pRoot;
		path = pPath;
	}

	/**
	 * Gets the root key.
	 * 
	 * @return the root key
	 */
	WinReg.HKEY getRoot()
	{
		return root;
	}

	/**
	 * Gets the path below the root key.
	 * 
	 * @return the path
	 */
	String getPath()
	{
		return path;
	}

	/**
	 * Gets the path of a sub key.
	 * 
	 * @param pName the name of the sub key
	 * @return the path of the sub key
	 */
	String child(String pName)
	{
		return path.isEmpty() ? pName : path + "\\" + pName;
	}
}
