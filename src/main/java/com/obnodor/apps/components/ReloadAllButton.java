/*
 * Reloads the work screen that contains this button, or every work screen of the application when
 * reloadMode is Application. The screen is found by walking up the parents with the lookup from
 * SaveAllButton.
 */
package com.obnodor.apps.components;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>ReloadAllButton</code> reloads the work screen it is placed on, or all work screens of
 * the application.
 */
public class ReloadAllButton extends UIButton
{
	/**
	 * What is reloaded.
	 */
	public enum ReloadMode
	{
		/** The work screen of the button. */
		Screen,
		/** All work screens of the application. */
		Application
	}

	/** The reload mode. */
	private ReloadMode reloadMode = ReloadMode.Screen;

	/**
	 * Creates a new instance of <code>ReloadAllButton</code>.
	 */
	public ReloadAllButton()
	{
		super("Reload");

		setImage(UIImage.getImage("RELOAD_SMALL"));

		eventAction().addListener(this, "doReload");
	}

	/**
	 * Reloads the work screen, or all work screens of the application.
	 */
	public void doReload()
	{
		try
		{
			// If the button is not inside a work screen, nothing is reloaded.
			IWorkScreen screen = SaveAllButton.findWorkScreen(this);

			if (screen != null)
			{
				// In Application mode without an application, the button reloads only its own
				// screen.
				if (reloadMode == ReloadMode.Application && screen.getApplication() != null)
				{
					for (IWorkScreen ws : screen.getApplication().getWorkScreens())
					{
						ws.reload();
					}
				}
				else
				{
					screen.reload();
				}
			}
		}
		catch (Throwable th)
		{
			// Every Throwable, including runtime errors, goes to the exception handler rather than
			// up the event chain.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Sets what is reloaded.
	 *
	 * @param pReloadMode the reload mode
	 */
	public void setReloadMode(ReloadMode pReloadMode)
	{
		// null falls back to Screen, so reloadMode is never null.
		reloadMode = pReloadMode == null ? ReloadMode.Screen : pReloadMode;
	}

	/**
	 * Gets what is reloaded.
	 *
	 * @return the reload mode
	 */
	public ReloadMode getReloadMode()
	{
		return reloadMode;
	}
}
