/*
 * Detects a JNLP start by looking for system properties that such launchers set; any one of the
 * three properties being present is enough.
 */
package com.obnodor.rad.ui;

/**
 * The {@link Webstart} tells whether the program was started with a JNLP launcher (Java Web Start
 * or a compatible one).
 */
public final class Webstart
{
	/**
	 * Invisible constructor, because the {@link Webstart} is a utility class.
	 */
	private Webstart()
	{
	}
	
	/**
	 * Gets whether the program was started by a JNLP launcher. JNLP launchers set the system
	 * properties <code>javawebstart.version</code> or <code>jnlpx.home</code>.
	 * 
	 * @return <code>true</code> if started with JNLP
	 */
	public static boolean isJnlp()
	{
		try
		{
			return System.getProperty("javawebstart.version") != null 
				   || System.getProperty("jnlpx.home") != null 
				   || System.getProperty("jnlp.launcher") != null;
		}
		catch (SecurityException se)
		{
			// When a security manager forbids reading the properties, the program counts as not
			// started by JNLP.
			return false;
		}
	}
	
}	// Webstart
