package com.obnodor.visionx.server.http.application;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.server.AppManager;

import java.io.File;

import jvx.rad.application.genui.UILauncher;
import jvx.rad.remote.SubConnection;

/**
 * The <code>ScreenPreviewApplication</code> shows the given screen.
 * @see #initUser()
 */
public class ScreenPreviewApplication extends ProjX
{

	/**
	 * Constructor of the application.
	 * @param pUiLauncher the {@link UILauncher}
	 * @throws Throwable if any exception occurs
	 */
	public ScreenPreviewApplication(UILauncher pUiLauncher) throws Throwable
	{
		super(pUiLauncher);
	}

	@Override
	public boolean isConnected()
	{
		// Always reports a connection, so the preview behaves as if logged in without a server
		// connection.
		return true;
	}

	/**
	 * Returns null, so no sub connections are created for the preview; callers must cope with a
	 * null result.
	 */
	protected SubConnection createSubConnection(String pstrName) throws Throwable
	{
		return null;
	}

	/**
	 * Initializes the user.<br>
	 * Opens the welcome screen.
	 * @throws Throwable if user cannot be initialized
	 */
	protected void initUser() throws Throwable
	{
		// Opens only the screen named by the launcher parameter "Application.WelcomeScreen"; every
		// other argument is left null.
		addWorkScreen(getLauncher().getParameter("Application.WelcomeScreen"), null, "Screen", null, null, null, null, null, null, null);
	}
	
	@Override
	protected void initApplication(UILauncher pUiLauncher) throws Throwable
	{
		// The parameters are set before super.initApplication, so the base class reads these
		// values during its own setup.
		pUiLauncher.setParameter("Application.Menu.visible", "false");
		pUiLauncher.setParameter("Application.Menu.screenAreaHeader.visible", "false");
		pUiLauncher.setParameter("Application.translation", "com/obnodor/visionx/translation.xml");
        // The trailing separator is appended so the theme search path is treated as a directory
        // prefix.
        pUiLauncher.setParameter("Application.theme.searchPath", new File(AppManager.getVisionX().getResourcesDir(), "/src/client/").getAbsolutePath()+File.separator);

		super.initApplication(pUiLauncher);
	}
	
}   // ScreenPreviewApplication
