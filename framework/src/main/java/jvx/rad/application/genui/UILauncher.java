/*
 * Wraps a platform ILauncher, held in uiResource, as the root of the generic component tree. Most
 * calls pass straight through to it, with generic components turned into platform ones by
 * toPlatform and texts turned by translate. The title, menu bar and tool bars are kept here as
 * well as on the platform side, so their generic state can be returned, translated again and
 * notified. Notification starts with the first added component, and addNotify then adopts the menu
 * bar and tool bars, which are never children of the platform container; dispose undoes this
 * before disposing the platform launcher.
 */
package jvx.rad.application.genui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jvx.rad.application.IApplication;
import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.io.IFileHandle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IToolBar;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;
import jvx.rad.ui.menu.IMenuBar;
import jvx.rad.util.EventHandler;

/**
 * The <code>UILauncher</code> is the generic wrapper of a platform launcher. The application is
 * created with it and added to it; the launcher is the root of the generic hierarchy, so it is
 * notified as soon as content is added. Parameters, registry, documents and files are handed to the
 * platform launcher; the title, menu bar and tool bars are kept generic and translated.
 */
public class UILauncher extends UIContainer<ILauncher> implements ILauncher
{
	/** The environment name of desktop launchers. */
	public static final String ENVIRONMENT_DESKTOP = "DESKTOP";

	/** The environment name of mobile launchers. */
	public static final String ENVIRONMENT_MOBILE = "MOBILE";

	/** The untranslated title. */
	private String title;

	/** The generic menu bar. */
	private transient IMenuBar menuBar;

	/** The generic tool bars. */
	private transient List<IToolBar> toolBars = new ArrayList<IToolBar>();

	/** The area of the tool bars (one of the <code>IToolBar</code> area constants). */
	private int toolBarArea = 0;

	/** Whether the tool bars can be moved by the user. */
	private boolean toolBarMovable = true;

	/**
	 * Creates a new <code>UILauncher</code> for a platform launcher.
	 *
	 * @param pLauncher the platform launcher
	 */
	public UILauncher(ILauncher pLauncher)
	{
		// The platform launcher becomes uiResource, which every delegating method below relies on.
		super(pLauncher);

		// The title is taken from the platform launcher so getTitle has a value before setTitle is
		// ever called; the field holds the untranslated text, while the platform side shows the
		// translated one.
		title = pLauncher.getTitle();
	}

	/**
	 * Gets the simple name of an environment: the name without details, in upper case, e.g.
	 * <code>MOBILE</code> for <code>mobile:react(dev)</code>.
	 *
	 * @param pEnvironmentName the environment name
	 * @return the simple name or <code>null</code> if the name is <code>null</code>
	 */
	public static String getSimpleEnvironmentName(String pEnvironmentName)
	{
		// A null name yields null, which isDesktopEnvironment treats as desktop.
		if (pEnvironmentName == null)
		{
			return null;
		}

		String name = pEnvironmentName;

		// Details are cut in a fixed order: at the colon, then at the parenthesis, then at a dot.
		// For example "web.swing:x" becomes "web.swing" at the colon, stays so at the parenthesis
		// step, becomes "web" at the dot and is returned as "WEB".
		int pos = name.indexOf(':');

		if (pos >= 0)
		{
			name = name.substring(0, pos);
		}

		pos = name.indexOf('(');

		if (pos >= 0)
		{
			name = name.substring(0, pos);
		}

		pos = name.indexOf('.');

		if (pos >= 0)
		{
			name = name.substring(0, pos);
		}

		// Locale.ROOT keeps the upper-casing independent of the default locale, so the result
		// compares with ENVIRONMENT_DESKTOP and ENVIRONMENT_MOBILE the same way everywhere.
		return name.trim().toUpperCase(Locale.ROOT);
	}

	/**
	 * Adds a component and notifies the launcher, because the launcher is the root of the shown
	 * hierarchy.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints
	 * @param pIndex the index or -1
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		super.add(pComponent, pConstraints, pIndex);

		// The launcher has no parent, so the first add starts notification of the whole tree with
		// a null parent; later adds find it notified and skip this step.
		if (!isNotified())
		{
			beforeAddNotify(null);
			addNotify();
		}
	}

	/**
	 * Adds a generic child (menu bar or tool bar) that is not placed in the platform container.
	 *
	 * @param pComponent the component
	 */
	private void adopt(IComponent pComponent)
	{
		// Only generic components are handled; other IComponent objects, and null as when no menu
		// bar is set, are ignored.
		if (pComponent instanceof UIComponent)
		{
			UIComponent<?> comp = (UIComponent<?>)pComponent;

			// The parent is set even before the launcher is notified, so parent walks such as
			// ResponsiveUtil.findLauncher reach the launcher; the notification itself waits for
			// addNotify, which adopts the component again.
			comp.setParent(this);

			if (isNotified() && !comp.isNotified())
			{
				comp.beforeAddNotify(this);
				comp.addNotify();
			}
		}
	}

	/**
	 * Releases a generic child (menu bar or tool bar) that is not placed in the platform container.
	 *
	 * @param pComponent the component
	 */
	private void release(IComponent pComponent)
	{
		if (pComponent instanceof UIComponent)
		{
			UIComponent<?> comp = (UIComponent<?>)pComponent;

			// Notification is removed before the parent is cleared, and the parent is cleared only
			// if it is still this launcher, so a component already moved elsewhere keeps its new
			// parent.
			if (comp.isNotified())
			{
				comp.removeNotify();
			}

			if (comp.getParent() == this)
			{
				comp.setParent(null);
			}
		}
	}

	/**
	 * Notifies the launcher, its menu bar and its tool bars.
	 */
	@Override
	public void addNotify()
	{
		// adopt only notifies children while isNotified is true, so the menu bar and tool bars are
		// adopted after the container's own notification.
		super.addNotify();

		adopt(menuBar);

		for (IToolBar toolBar : toolBars)
		{
			adopt(toolBar);
		}
	}

	//****************************************************************
	// Parameters and registry
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public String getParameter(String pName)
	{
		return uiResource.getParameter(pName);
	}

	/**
	 * Sets a parameter. A change of the responsive layout mode is told to the responsive components.
	 *
	 * @param pName the name
	 * @param pValue the value or <code>null</code>
	 */
	public void setParameter(String pName, String pValue)
	{
		if (ResponsiveUtil.PARAM_LAYOUTMODE.equals(pName))
		{
			// The old mode is read before the new value is stored, because afterwards only the new
			// value could be read; notifyModeChanged does nothing if both modes are equal, e.g.
			// from "small" to "Small".
			ResponsiveUtil.LayoutMode oldMode = ResponsiveUtil.toMode(uiResource.getParameter(pName));

			uiResource.setParameter(pName, pValue);

			ResponsiveUtil.notifyModeChanged(this, oldMode, ResponsiveUtil.toMode(pValue));
		}
		else
		{
			uiResource.setParameter(pName, pValue);
		}
	}

	/**
	 * Gets a parameter as boolean.
	 *
	 * @param pName the name
	 * @param pDefault the value if the parameter is not set
	 * @return <code>true</code> if the parameter is <code>true</code> (ignoring case), the default if not set
	 */
	public boolean getParameterAsBoolean(String pName, boolean pDefault)
	{
		String value = getParameter(pName);

		// Missing or blank values give the default; any other text is true only if it reads "true"
		// ignoring case, so "yes" or "1" yield false, not the default.
		if (value == null || value.trim().length() == 0)
		{
			return pDefault;
		}

		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRegistryKey(String pKey)
	{
		return uiResource.getRegistryKey(pKey);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRegistryKey(String pKey, String pValue)
	{
		uiResource.setRegistryKey(pKey, pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getEnvironmentName()
	{
		return uiResource.getEnvironmentName();
	}

	/**
	 * Gets whether the launcher runs on a desktop.
	 *
	 * @return <code>true</code> for a desktop environment
	 */
	public boolean isDesktopEnvironment()
	{
		String name = getSimpleEnvironmentName(getEnvironmentName());

		// A missing environment name counts as desktop; because startsWith is used, any simple
		// name beginning with DESKTOP matches, while mobile needs an exact match.
		return name == null || name.startsWith(ENVIRONMENT_DESKTOP);
	}

	/**
	 * Gets whether the launcher runs on a mobile device.
	 *
	 * @return <code>true</code> for a mobile environment
	 */
	public boolean isMobileEnvironment()
	{
		return ENVIRONMENT_MOBILE.equals(getSimpleEnvironmentName(getEnvironmentName()));
	}

	/**
	 * {@inheritDoc}
	 */
	public IApplication getApplication()
	{
		return uiResource.getApplication();
	}

	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
		return uiResource.getLocale();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		uiResource.setLocale(pLocale);
	}

	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		return uiResource.getTimeZone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		uiResource.setTimeZone(pTimeZone);
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelPendingThreads()
	{
		uiResource.cancelPendingThreads();
	}

	/**
	 * {@inheritDoc}
	 */
	public void handleException(Throwable pThrowable)
	{
		uiResource.handleException(pThrowable);
	}

	//****************************************************************
	// Files and documents
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void getFileHandle(IFileHandleReceiver pReceiver, String pConfig) throws Throwable
	{
		uiResource.getFileHandle(pReceiver, pConfig);
	}

	/**
	 * Lets the user choose a file and hands it to the receiver.
	 *
	 * @param pReceiver the receiver
	 * @throws Throwable if getting the file fails
	 */
	public void getFileHandle(IFileHandleReceiver pReceiver) throws Throwable
	{
		uiResource.getFileHandle(pReceiver, null);
	}

	/**
	 * Lets the user choose a file and calls the named method of an object with it.
	 *
	 * @param pListener the object
	 * @param pMethodName the method that takes the file handle (or no parameter)
	 * @throws Throwable if getting the file fails
	 */
	public void getFileHandle(Object pListener, String pMethodName) throws Throwable
	{
		getFileHandle(pListener, pMethodName, null);
	}

	/**
	 * Lets the user choose a file, with a title, and calls the named method of an object with it.
	 *
	 * @param pListener the object
	 * @param pMethodName the method that takes the file handle (or no parameter)
	 * @param pTitle the title of the file chooser or <code>null</code>
	 * @throws Throwable if getting the file fails
	 */
	public void getFileHandle(Object pListener, String pMethodName, String pTitle) throws Throwable
	{
		// EventHandler builds an IFileHandleReceiver that calls the named method of pListener; the
		// translated title is what the platform launcher receives as its config argument.
		IFileHandleReceiver receiver = new EventHandler<IFileHandleReceiver>(IFileHandleReceiver.class).createListener(pListener, pMethodName);

		uiResource.getFileHandle(receiver, translate(pTitle));
	}

	/**
	 * {@inheritDoc}
	 */
	public void showDocument(String pDocumentName, IRectangle pBounds, String pTarget) throws Throwable
	{
		uiResource.showDocument(pDocumentName, pBounds, pTarget);
	}

	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable
	{
		uiResource.showFileHandle(pFileHandle, pBounds, pTarget);
	}

	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle) throws Throwable
	{
		uiResource.showFileHandle(pFileHandle);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveFileHandle(IFileHandle pFileHandle, String pFileName) throws Throwable
	{
		uiResource.saveFileHandle(pFileHandle, pFileName);
	}

	/**
	 * Saves the content of a file handle with its own file name as proposal.
	 *
	 * @param pFileHandle the file handle
	 * @throws Throwable if saving fails
	 */
	public void saveFileHandle(IFileHandle pFileHandle) throws Throwable
	{
		// The handle's own file name is proposed; a null handle fails here with a
		// NullPointerException before the platform launcher is reached.
		uiResource.saveFileHandle(pFileHandle, pFileHandle.getFileName());
	}

	//****************************************************************
	// Frame
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IMenuBar getMenuBar()
	{
		return menuBar;
	}

	/**
	 * Sets the generic menu bar; the platform launcher shows its platform menu bar.
	 *
	 * @param pMenuBar the menu bar or <code>null</code>
	 */
	public void setMenuBar(IMenuBar pMenuBar)
	{
		// The old menu bar is released only when a different one replaces it; setting the same bar
		// again skips the release and just adopts it once more.
		if (menuBar != null && menuBar != pMenuBar)
		{
			release(menuBar);
		}

		menuBar = pMenuBar;

		// The platform launcher gets the platform counterpart from toPlatform, while menuBar keeps
		// the generic bar for getMenuBar, addNotify and updateTranslation.
		uiResource.setMenuBar((IMenuBar)toPlatform(pMenuBar));

		adopt(pMenuBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar)
	{
		addToolBar(pToolBar, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToolBar(IToolBar pToolBar, int pIndex)
	{
		// Removing first lets an already added tool bar be moved instead of being listed twice,
		// and the index is then checked against the shortened list.
		toolBars.remove(pToolBar);

		// Negative or too large indexes append: with two tool bars, both -1 and 5 give position 2.
		int index = pIndex < 0 || pIndex > toolBars.size() ? toolBars.size() : pIndex;

		toolBars.add(index, pToolBar);

		// The platform launcher gets -1 when the caller asked to append, otherwise the clamped
		// index, so both lists keep the same order.
		uiResource.addToolBar((IToolBar)toPlatform(pToolBar), pIndex < 0 ? -1 : index);

		adopt(pToolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(int pIndex)
	{
		// List.remove throws IndexOutOfBoundsException for an invalid index, before the platform
		// side is touched.
		IToolBar toolBar = toolBars.remove(pIndex);

		// The platform tool bar is removed before the generic one loses its notification and
		// parent.
		uiResource.removeToolBar((IToolBar)toPlatform(toolBar));

		release(toolBar);
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeToolBar(IToolBar pToolBar)
	{
		// A tool bar that was never added is ignored instead of causing a failure.
		int index = toolBars.indexOf(pToolBar);

		if (index >= 0)
		{
			removeToolBar(index);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAllToolBars()
	{
		// Removing from the end keeps the remaining indexes valid while the loop runs.
		for (int i = toolBars.size() - 1; i >= 0; i--)
		{
			removeToolBar(i);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getToolBarCount()
	{
		return toolBars.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public IToolBar getToolBar(int pIndex)
	{
		return toolBars.get(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOfToolBar(IToolBar pToolBar)
	{
		return toolBars.indexOf(pToolBar);
	}

	/**
	 * Gets the area of the tool bars.
	 *
	 * @return the area
	 */
	public int getToolBarArea()
	{
		return toolBarArea;
	}

	/**
	 * Sets the area of the tool bars.
	 *
	 * @param pArea the area
	 */
	public void setToolBarArea(int pArea)
	{
		// The area is only stored here; it is not handed to the platform launcher.
		toolBarArea = pArea;
	}

	/**
	 * Gets whether the tool bars can be moved.
	 *
	 * @return <code>true</code> if movable
	 */
	public boolean isToolBarMovable()
	{
		return toolBarMovable;
	}

	/**
	 * Sets whether the tool bars can be moved.
	 *
	 * @param pMovable <code>true</code> if movable
	 */
	public void setToolBarMovable(boolean pMovable)
	{
		toolBarMovable = pMovable;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets the title; the platform launcher shows it translated.
	 *
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle)
	{
		title = pTitle;

		// The field keeps the untranslated text so updateTranslation can translate it again when
		// the language changes.
		uiResource.setTitle(translate(pTitle));
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage()
	{
		return uiResource.getIconImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage pImage)
	{
		// The platform launcher receives the platform resource of the image, not the generic
		// wrapper.
		uiResource.setIconImage((IImage)getPlatformResource(pImage));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		return uiResource.getState();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setState(int pState)
	{
		uiResource.setState(pState);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable()
	{
		return uiResource.isResizable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean pResizable)
	{
		uiResource.setResizable(pResizable);
	}

	/**
	 * {@inheritDoc}
	 */
	public void pack()
	{
		uiResource.pack();
	}

	/**
	 * {@inheritDoc}
	 */
	public void centerRelativeTo(IComponent pComponent)
	{
		// The generic component is turned into its platform component before centering.
		uiResource.centerRelativeTo(toPlatform(pComponent));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		return uiResource.isActive();
	}

	/**
	 * {@inheritDoc}
	 */
	public void toFront()
	{
		uiResource.toFront();
	}

	/**
	 * Disposes the launcher: the generic hierarchy is released and the platform launcher disposed.
	 */
	public void dispose()
	{
		// The generic tree is released first, while the platform launcher still exists; only then
		// is the platform launcher disposed.
		if (isNotified())
		{
			removeNotify();
		}

		if (uiResource != null)
		{
			uiResource.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDisposed()
	{
		// A launcher without a platform launcher counts as disposed.
		return uiResource == null || uiResource.isDisposed();
	}

	/**
	 * Applies the translation to the title, menu bar and tool bars too.
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// The title is set again, translated; a null title or a missing platform launcher skips
		// this.
		if (title != null && uiResource != null)
		{
			uiResource.setTitle(translate(title));
		}

		// Only a notified menu bar and notified tool bars are updated here.
		if (menuBar instanceof UIComponent && ((UIComponent<?>)menuBar).isNotified())
		{
			((UIComponent<?>)menuBar).updateTranslation();
		}

		for (IToolBar toolBar : toolBars)
		{
			if (toolBar instanceof UIComponent && ((UIComponent<?>)toolBar).isNotified())
			{
				((UIComponent<?>)toolBar).updateTranslation();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		// The window event handlers are those of the platform launcher, so listeners are
		// registered there directly.
		return uiResource.eventWindowOpened();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing()
	{
		return uiResource.eventWindowClosing();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed()
	{
		return uiResource.eventWindowClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified()
	{
		return uiResource.eventWindowIconified();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified()
	{
		return uiResource.eventWindowDeiconified();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated()
	{
		return uiResource.eventWindowActivated();
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated()
	{
		return uiResource.eventWindowDeactivated();
	}
}
