/*
 * Looks up the browser's script bridge by reflection, so the applet loads without it. JavaScript
 * counts as available only when the bridge gives back a window for this applet.
 */
package com.obnodor.rad.ui.swing.impl;

import java.lang.reflect.Method;

import javax.swing.JApplet;

/**
 * The applet that runs an application in a browser page; the page's script bridge tells whether the
 * applet can call JavaScript of the page.
 */
@SuppressWarnings({"deprecation", "removal"})
public class SwingApplet extends JApplet
{
	/**
	 * Creates the applet.
	 */
	public SwingApplet()
	{
	}

	/**
	 * Whether the applet can call JavaScript of its page: the browser's script bridge
	 * (<code>netscape.javascript.JSObject</code>) exists and gives the window of this applet.
	 *
	 * @return <code>true</code> if JavaScript is available
	 */
	public boolean isJavaScriptAvailable()
	{
		try
		{
			Class<?> bridge = Class.forName("netscape.javascript.JSObject");

			Method getWindow = bridge.getMethod("getWindow", java.applet.Applet.class);

			// getWindow is static, which is why the invoke target is null.
			return getWindow.invoke(null, this) != null;
		}
		catch (Throwable th)
		{
			// Any Throwable, such as a missing bridge class or a failed call, means no JavaScript.
			return false;
		}
	}
}
