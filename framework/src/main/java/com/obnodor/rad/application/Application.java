/*
 * Adds nothing to the jvx genui Application. Dialog.open recognises it through that base type and
 * opens dialogs in internal frames on its desktop.
 */
package com.obnodor.rad.application;

import jvx.rad.application.genui.UILauncher;

/**
 * The <code>Application</code> is an application without work screens: it shows its dialogs and
 * messages in internal frames on its desktop (see {@link Dialog#openInternalFrame}).
 */
public class Application extends jvx.rad.application.genui.Application
{
	/**
	 * Creates a new <code>Application</code>.
	 *
	 * @param pLauncher the launcher
	 */
	public Application(UILauncher pLauncher)
	{
		super(pLauncher);
	}
}
