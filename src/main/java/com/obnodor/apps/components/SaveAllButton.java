/*
 * Saves the work screen that contains this button, or every work screen of the application when
 * saveMode is Application. It also provides findWorkScreen, the parent walk that ReloadAllButton
 * reuses from this package.
 */
package com.obnodor.apps.components;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.IComponent;
import jvx.rad.util.ExceptionHandler;

/**
 * A <code>SaveAllButton</code> saves the work screen it is placed on, or all work screens of the
 * application.
 */
public class SaveAllButton extends UIButton
{
	/**
	 * What is saved.
	 */
	public enum SaveMode
	{
		/** The work screen of the button. */
		Screen,
		/** All work screens of the application. */
		Application
	}

	/** The save mode. */
	private SaveMode saveMode = SaveMode.Screen;

	/**
	 * Creates a new instance of <code>SaveAllButton</code>.
	 */
	public SaveAllButton()
	{
		super("Save");

		setImage(UIImage.getImage("SAVE_SMALL"));

		eventAction().addListener(this, "doSave");
	}

	/**
	 * Saves the work screen, or all work screens of the application.
	 */
	public void doSave()
	{
		try
		{
			// If the button is not inside a work screen, nothing is saved.
			IWorkScreen screen = findWorkScreen(this);

			if (screen != null)
			{
				// In Application mode without an application, the button saves only its own
				// screen.
				if (saveMode == SaveMode.Application && screen.getApplication() != null)
				{
					for (IWorkScreen ws : screen.getApplication().getWorkScreens())
					{
						ws.save();
					}
				}
				else
				{
					screen.save();
				}
			}
		}
		catch (Throwable th)
		{
			// Every Throwable from saving is passed to the exception handler.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Finds the work screen in the parents of a component.
	 *
	 * @param pComponent the component
	 * @return the work screen or <code>null</code>
	 */
	static IWorkScreen findWorkScreen(IComponent pComponent)
	{
		// The search starts at the parent, so a component that is itself a work screen is not
		// returned.
		IComponent comp = pComponent.getParent();

		while (comp != null && !(comp instanceof IWorkScreen))
		{
			comp = comp.getParent();
		}

		// This is null if no parent is a work screen. The cast is safe because the loop stops only
		// on null or on a work screen.
		return (IWorkScreen)comp;
	}

	/**
	 * Sets what is saved.
	 *
	 * @param pSaveMode the save mode
	 */
	public void setSaveMode(SaveMode pSaveMode)
	{
		// null falls back to Screen, so saveMode is never null.
		saveMode = pSaveMode == null ? SaveMode.Screen : pSaveMode;
	}

	/**
	 * Gets what is saved.
	 *
	 * @return the save mode
	 */
	public SaveMode getSaveMode()
	{
		return saveMode;
	}
}
