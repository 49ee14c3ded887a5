/*
 * Adapts the generic web menu to the desktop look of legacy mode by routing every menu operation
 * to the application's own desktop pane and launcher. The desktop area is the application's
 * desktop pane, and the browser title is read and written through the launcher. Activating a
 * screen looks up the screen's container in the application and raises it only when it is an
 * internal frame. The layout mode comes from the launcher, with a fixed fallback when none is
 * known.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIContainer;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IInternalFrame;

/**
 * The <code>LegacyMenu</code> is the web menu of applications in legacy mode: the desktop look
 * with menu bar, tool bar and work screens in internal frames on the desktop of the application.
 */
public class LegacyMenu extends AbstractWebMenu
{
	/**
	 * Creates a new legacy menu for the application.
	 *
	 * @param pApplication the application
	 */
	public LegacyMenu(IApplication pApplication)
	{
		super(pApplication);
	}

	/**
	 * Gets the desktop of the application, that shows the internal frames.
	 *
	 * @return the desktop
	 */
	@Override
	public UIContainer getDesktopArea()
	{
		// The desktop pane is the area the internal frames live in, so the web menu puts its
		// screens on the same desktop that legacy mode shows.
		return getApplication().getDesktopPane();
	}

	/**
	 * Sets the title of the browser window.
	 *
	 * @param pTitle the title
	 */
	@Override
	public void setTitle(String pTitle)
	{
		ILauncher launcher = getApplication().getLauncher();

		// Without a launcher, for example before one is attached, the title is silently dropped
		// instead of failing.
		if (launcher != null)
		{
			launcher.setTitle(pTitle);
		}
	}

	/**
	 * Gets the title of the browser window.
	 *
	 * @return the title
	 */
	@Override
	public String getTitle()
	{
		ILauncher launcher = getApplication().getLauncher();

		// Mirrors setTitle: no launcher means no title, so callers must accept null.
		return launcher == null ? null : launcher.getTitle();
	}

	/**
	 * Brings the internal frame of the work screen to front.
	 *
	 * @param pScreen the work screen
	 */
	@Override
	public void setActiveScreen(IWorkScreen pScreen)
	{
		// A null screen is ignored and no frame changes its order.
		if (pScreen != null)
		{
			ProjX projx = getApplication();

			IContainer container = projx.getContainer(pScreen);

			// Screens shown in other containers (not internal frames) are left as they are,
			// because only an internal frame can be raised on the desktop.
			if (container instanceof IInternalFrame)
			{
				((IInternalFrame)container).toFront();
			}
		}
	}

	/**
	 * Gets the layout mode of the launcher; the desktop look is {@link LayoutMode#Full} unless the
	 * launcher says otherwise.
	 *
	 * @return the layout mode
	 */
	@Override
	public LayoutMode getLayoutMode()
	{
		LayoutMode mode = ResponsiveUtil.getCurrentMode(getApplication().getLauncher());

		// If ResponsiveUtil knows no mode for the launcher, the full desktop layout is used, so
		// the result is never null.
		return mode == null ? LayoutMode.Full : mode;
	}

}	// LegacyMenu
