/*
 * Extends Menu for web applications with abstract hooks for the work-screen area, a title, the
 * active screen and a responsive layout mode, plus helpers that subclasses use to build items.
 * configureMenuItem binds item actions by method name to a chosen target object, and getFactory
 * picks the UI factory. debug and error log through a logger created on first use for the concrete
 * subclass.
 */
package com.obnodor.apps.vaadin.web;

import com.obnodor.apps.projx.Menu;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.menu.AbstractUIMenuItem;
import jvx.rad.ui.IFactory;

/**
 * The <code>AbstractWebMenu</code> is the base of the menus of web applications: besides the menu
 * bar and tool bar of the standard menu, a web menu owns the area that shows the work screens, a
 * title, the marking of the active work screen and a responsive layout mode.
 */
public abstract class AbstractWebMenu extends Menu
{
	/** the logger. */
	private ILogger logger;

	/** the object whose methods the menu actions call, <code>null</code> for the application. */
	private Object actionEventSource;

	/**
	 * Creates a new menu for the application.
	 *
	 * @param pApplication the application
	 */
	public AbstractWebMenu(IApplication pApplication)
	{
		super(pApplication);
	}

	/**
	 * Gets the area that shows the work screens.
	 *
	 * @return the area
	 */
	public abstract UIContainer getDesktopArea();

	/**
	 * Sets the title shown by the menu (the title of the active work screen).
	 *
	 * @param pTitle the title
	 */
	public abstract void setTitle(String pTitle);

	/**
	 * Gets the title shown by the menu.
	 *
	 * @return the title
	 */
	public abstract String getTitle();

	/**
	 * Marks the given work screen as the active one.
	 *
	 * @param pScreen the work screen or <code>null</code> if no screen is active
	 */
	public abstract void setActiveScreen(IWorkScreen pScreen);

	/**
	 * Gets the layout mode of the menu, that follows the size of the browser window.
	 *
	 * @return the layout mode
	 */
	public abstract LayoutMode getLayoutMode();

	/**
	 * Configures a menu item: text, image, action command and the action that calls the method
	 * <code>pAction</code> of the {@link #getActionEventSource() action event source} (or of the
	 * application).
	 *
	 * @param <T> the item type
	 * @param pItem the item
	 * @param pAction the method to call, or <code>null</code>
	 * @param pActionCommand the action command
	 * @param pText the text
	 * @param pImage the image or <code>null</code>
	 * @return the item
	 */
	protected <T extends AbstractUIMenuItem<?>> T configureMenuItem(T pItem, String pAction, String pActionCommand, String pText, UIImage pImage)
	{
		// pAction is the only argument checked for null; the other values are passed to the item
		// as given.
		pItem.setText(pText);
		pItem.setImage(pImage);
		pItem.setActionCommand(pActionCommand);

		if (pAction != null)
		{
			// The target is read now, so changing the action event source later does not rebind
			// items configured before.
			Object listener = getActionEventSource();

			// The listener is bound by method name, so the target, the action event source or else
			// the application, must offer a method named pAction for the action to run.
			pItem.eventAction().addListener(listener != null ? listener : getApplication(), pAction);
		}

		return pItem;
	}

	/**
	 * Gets the object whose methods the menu actions call.
	 *
	 * @return the object or <code>null</code> if the actions call the application
	 */
	public Object getActionEventSource()
	{
		// Null means actions go to the application, as configureMenuItem decides.
		return actionEventSource;
	}

	/**
	 * Sets the object whose methods the menu actions call.
	 *
	 * @param pActionEventSource the object or <code>null</code> to call the application
	 */
	public void setActionEventSource(Object pActionEventSource)
	{
		actionEventSource = pActionEventSource;
	}

	/**
	 * Gets the UI factory of the application.
	 *
	 * @return the factory
	 */
	protected IFactory getFactory()
	{
		// The launcher's factory is used only when the application, its launcher and the factory
		// all exist; otherwise the global factory of UIFactoryManager serves.
		if (getApplication() != null && getApplication().getLauncher() != null && getApplication().getLauncher().getFactory() != null)
		{
			return getApplication().getLauncher().getFactory();
		}

		return UIFactoryManager.getFactory();
	}

	/**
	 * Logs debug information.
	 *
	 * @param pInfo the information
	 */
	protected void debug(Object... pInfo)
	{
		getLogger().debug(pInfo);
	}

	/**
	 * Logs an error.
	 *
	 * @param pInfo the error information
	 */
	protected void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}

	/**
	 * Gets the logger of the menu class.
	 *
	 * @return the logger
	 */
	private ILogger getLogger()
	{
		if (logger == null)
		{
			// getClass gives the runtime subclass, so log entries carry the concrete menu's class
			// rather than AbstractWebMenu.
			logger = LoggerFactory.getInstance(getClass());
		}

		return logger;
	}

}	// AbstractWebMenu
