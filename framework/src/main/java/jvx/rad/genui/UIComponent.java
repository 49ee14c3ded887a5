/*
 * Wraps a platform component made by a factory and forwards the IComponent calls to it. It also
 * keeps the generic parts: the parent, an optional component placed in the parent instead of this
 * one, automatic names, translation and a popup menu. Geometry and visibility go to the placed
 * platform component from getComponentUIResource, while most other properties go to the wrapped
 * one. addNotify gives an unnamed component a name unique in its whole hierarchy and applies the
 * translation; later translation changes are applied at once only while notified. Static helpers
 * run code on the UI thread or in a new thread through the current factory.
 */
package jvx.rad.genui;

import java.beans.Transient;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.Style;
import jvx.rad.ui.event.ComponentHandler;
import jvx.rad.ui.event.FocusHandler;
import jvx.rad.ui.event.KeyHandler;
import jvx.rad.ui.event.MouseHandler;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.component.IComponentMovedListener;
import jvx.rad.ui.event.type.component.IComponentResizedListener;
import jvx.rad.ui.event.type.focus.IFocusGainedListener;
import jvx.rad.ui.event.type.focus.IFocusLostListener;
import jvx.rad.ui.event.type.key.IKeyPressedListener;
import jvx.rad.ui.event.type.key.IKeyReleasedListener;
import jvx.rad.ui.event.type.key.IKeyTypedListener;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;
import jvx.rad.ui.event.type.mouse.IMousePressedListener;
import jvx.rad.ui.event.type.mouse.IMouseReleasedListener;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.util.ITranslator;
import jvx.rad.util.TranslationMap;

/**
 * The <code>UIComponent</code> is the base of all generic components. It wraps the platform component
 * the factory created, hands all calls to it, and adds the generic parts: the parent in the generic
 * hierarchy, the notify life cycle (names and translation are applied when a component becomes part
 * of a shown hierarchy), translation of texts, a popup menu and access to the UI thread.
 *
 * @param <C> the type of the platform component
 */
public class UIComponent<C extends IComponent> extends UIResource<C> implements IComponent, ITranslator
{
	/** The logger of the component classes. */
	private transient ILogger logger;

	/** The generic parent. */
	protected transient IContainer parent;

	/** The component that is placed in the parent instead of this component, or <code>null</code>. */
	private transient IComponent uiComponent;

	/** The translation of this component, or <code>null</code> to use the parent's translation. */
	private transient TranslationMap translation;

	/** Whether texts are translated. */
	private boolean translationEnabled = true;

	/** The untranslated tool tip text. */
	private String toolTipText;

	/** The popup menu. */
	private transient IPopupMenu popupMenu;

	/** The listener that shows the popup menu. */
	private transient PopupMenuListener popupMenuListener;

	/** The name that was created automatically, or <code>null</code>. */
	private String defaultName;

	/** Whether the component is notified. */
	private boolean notified;

	/** Whether {@link #beforeAddNotify(IComponent)} was called. */
	private boolean beforeNotified;

	/**
	 * Creates a new <code>UIComponent</code> for the given platform component. The generic component
	 * becomes the event source of the platform component.
	 *
	 * @param pComponent the platform component
	 */
	public UIComponent(C pComponent)
	{
		super(pComponent);

		// The platform component may be null. Otherwise it is made to report this wrapper as the
		// source of its events, so listeners receive the generic component.
		if (pComponent != null)
		{
			pComponent.setEventSource(this);
		}
	}

	/**
	 * Gets the wrapped platform component. Declared again here, so that a raw <code>UIComponent</code>
	 * still hands out an {@link IComponent}.
	 *
	 * @return the platform component
	 */
	@Override
	public C getUIResource()
	{
		return super.getUIResource();
	}

	//****************************************************************
	// UI thread
	//****************************************************************

	/**
	 * Runs the given code later on the UI thread.
	 *
	 * @param pRunnable the code
	 */
	public static void invokeLater(Runnable pRunnable)
	{
		// Needs a current factory, which does the scheduling.
		UIFactoryManager.getFactory().invokeLater(pRunnable);
	}

	/**
	 * Calls the named public method of the given object later on the UI thread.
	 *
	 * @param pObject the object
	 * @param pMethodName the method without parameters
	 */
	public static void invokeLater(Object pObject, String pMethodName)
	{
		// The method is looked up now, so a wrong name fails in the caller with
		// IllegalArgumentException and not later on the UI thread.
		invokeLater(createRunnable(pObject, pMethodName));
	}

	/**
	 * Runs the given code on the UI thread and waits until it ends.
	 *
	 * @param pRunnable the code
	 */
	public static void invokeAndWait(Runnable pRunnable)
	{
		try
		{
			UIFactoryManager.getFactory().invokeAndWait(pRunnable);
		}
		catch (RuntimeException re)
		{
			// Runtime exceptions are rethrown unchanged, so only checked ones get wrapped.
			throw re;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the given code in a new thread.
	 *
	 * @param pRunnable the code
	 * @return the started thread
	 */
	public static Thread invokeInThread(Runnable pRunnable)
	{
		return UIFactoryManager.getFactory().invokeInThread(pRunnable);
	}

	/**
	 * Calls the named public method of the given object in a new thread.
	 *
	 * @param pObject the object
	 * @param pMethodName the method without parameters
	 * @return the started thread
	 */
	public static Thread invokeInThread(Object pObject, String pMethodName)
	{
		return invokeInThread(createRunnable(pObject, pMethodName));
	}

	/**
	 * Creates code that calls the named public method without parameters.
	 *
	 * @param pObject the object
	 * @param pMethodName the method name
	 * @return the code
	 */
	private static Runnable createRunnable(final Object pObject, final String pMethodName)
	{
		final Method method;

		try
		{
			// getMethod finds only public methods, inherited ones included, and here only one
			// without parameters; pObject must not be null, since its class is read first.
			method = pObject.getClass().getMethod(pMethodName);
		}
		catch (NoSuchMethodException nsme)
		{
			throw new IllegalArgumentException("Method " + pMethodName + " not found in " + pObject.getClass().getName(), nsme);
		}

		return new Runnable()
		{
			public void run()
			{
				try
				{
					method.invoke(pObject);
				}
				catch (InvocationTargetException ite)
				{
					// The reflective wrapper is removed so the thread sees the method's own
					// RuntimeException or Error.
					Throwable cause = ite.getCause();

					if (cause instanceof RuntimeException)
					{
						throw (RuntimeException)cause;
					}
					else if (cause instanceof Error)
					{
						throw (Error)cause;
					}

					// Checked exceptions thrown by the method are wrapped, as run cannot throw
					// them.
					throw new RuntimeException(cause);
				}
				catch (IllegalAccessException iae)
				{
					throw new RuntimeException(iae);
				}
			}
		};
	}

	//****************************************************************
	// Logging
	//****************************************************************

	/**
	 * Gets the logger of this component class.
	 *
	 * @return the logger
	 */
	private ILogger getLogger()
	{
		if (logger == null)
		{
			// Created once per instance on first use for the runtime class, so subclasses log
			// under their own name. Being transient, it is created again after deserialization.
			logger = LoggerFactory.getInstance(getClass());
		}

		return logger;
	}

	/**
	 * Logs debug information.
	 *
	 * @param pInfo the information
	 */
	public void debug(Object... pInfo)
	{
		getLogger().debug(pInfo);
	}

	/**
	 * Logs information.
	 *
	 * @param pInfo the information
	 */
	protected void info(Object... pInfo)
	{
		getLogger().info(pInfo);
	}

	/**
	 * Logs an error.
	 *
	 * @param pInfo the information, e.g. a message and an exception
	 */
	public void error(Object... pInfo)
	{
		getLogger().error(pInfo);
	}

	//****************************************************************
	// Generic hierarchy
	//****************************************************************

	/**
	 * Sets the component that is placed in the parent instead of this component, e.g. a panel that
	 * decorates this component.
	 *
	 * @param pComponent the component or <code>null</code> to place this component
	 */
	public void setUIComponent(IComponent pComponent)
	{
		// Storing null for this component itself keeps getComponentUIResource from calling itself
		// endlessly, and makes getUIComponent return this.
		uiComponent = pComponent == this ? null : pComponent;
	}

	/**
	 * Gets the component that is placed in the parent.
	 *
	 * @return the replacing component or this component
	 */
	public IComponent getUIComponent()
	{
		return uiComponent == null ? this : uiComponent;
	}

	/**
	 * Gets the platform component that is placed in the parent's platform container.
	 *
	 * @return the platform component
	 */
	public IComponent getComponentUIResource()
	{
		// Follows chained replacements down to the last one; e.g. a panel that decorates this
		// component yields the panel's own placed platform component. A replacement that is no
		// UIComponent is returned as it is.
		if (uiComponent == null)
		{
			return uiResource;
		}
		else if (uiComponent instanceof UIComponent)
		{
			return ((UIComponent<?>)uiComponent).getComponentUIResource();
		}

		return uiComponent;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Transient: the container sets it when the component is added.
	 */
	@Transient
	public IContainer getParent()
	{
		return parent;
	}

	/**
	 * Sets the generic parent. It is called by the container when this component is added or removed.
	 *
	 * @param pParent the parent or <code>null</code>
	 */
	public void setParent(IContainer pParent)
	{
		// Only stores the reference; it neither notifies nor renames the component.
		parent = pParent;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFactory getFactory()
	{
		// Gives the factory of the wrapped platform component, not the current one of
		// UIFactoryManager.
		return uiResource.getFactory();
	}

	//****************************************************************
	// Notify life cycle
	//****************************************************************

	/**
	 * Tells the component that it will be added to a notified hierarchy.
	 *
	 * @param pParent the parent that notifies
	 */
	public void beforeAddNotify(IComponent pParent)
	{
		// Only sets the flag; removeNotify clears it again.
		beforeNotified = true;
	}

	/**
	 * Gets whether {@link #beforeAddNotify(IComponent)} was called since the last remove.
	 *
	 * @return <code>true</code> if before notified
	 */
	public boolean isBeforeNotified()
	{
		return beforeNotified;
	}

	/**
	 * Tells the component that it is part of a shown hierarchy now. An unnamed component gets a
	 * unique name, and the texts are translated.
	 */
	public void addNotify()
	{
		// Repeated calls do nothing until removeNotify resets the flag. beforeNotified is set too,
		// so isBeforeNotified is true even when beforeAddNotify was skipped.
		if (!notified)
		{
			beforeNotified = true;

			// A name is generated only when none is set, and defaultName keeps it. Because
			// removeNotify does not clear the name, a name from an earlier notify is reused.
			if (getName() == null)
			{
				defaultName = createComponentName();

				setName(defaultName);
			}

			notified = true;

			// The replacement is notified too, because it is the component actually placed in the
			// parent.
			if (uiComponent instanceof UIComponent)
			{
				((UIComponent<?>)uiComponent).addNotify();
			}

			// Translates the stored texts now that the parent, and with it any inherited
			// translation, is known.
			updateTranslation();
		}
	}

	/**
	 * Tells the component that it was removed from a shown hierarchy.
	 */
	public void removeNotify()
	{
		// The replacement is removed together with this component. Afterwards both flags are
		// false, so the next addNotify runs fully again.
		if (uiComponent instanceof UIComponent)
		{
			((UIComponent<?>)uiComponent).removeNotify();
		}

		notified = false;
		beforeNotified = false;
	}

	/**
	 * Gets whether the component is part of a shown hierarchy.
	 *
	 * @return <code>true</code> if notified
	 */
	public boolean isNotified()
	{
		return notified;
	}

	//****************************************************************
	// Names
	//****************************************************************

	/**
	 * Gets the name that was created automatically when the component was notified without a name.
	 *
	 * @return the default name or <code>null</code> if the name was set
	 */
	public String getDefaultName()
	{
		return defaultName;
	}

	/**
	 * Creates a unique name for this component: the prefix and a number.
	 *
	 * @return the name
	 */
	protected String createComponentName()
	{
		// Names are created with a number in every case, so even the first automatic name ends in
		// 1.
		return incrementNameIfExists(createComponentNamePrefix(), getExistingNames(), true);
	}

	/**
	 * Creates the prefix of automatic names: the name of the first generic class without "UI".
	 *
	 * @return the prefix
	 */
	protected String createComponentNamePrefix()
	{
		Class<?> clazz = getClass();

		// Walks up from the runtime class to the first class whose name starts with jvx.rad.genui.
		// (subpackages included). For instance, a class MyText extending a generic UIText gives
		// Text. At the latest the walk stops at UIComponent itself, which gives Component.
		while (clazz.getSuperclass() != null && !clazz.getName().startsWith("jvx.rad.genui."))
		{
			clazz = clazz.getSuperclass();
		}

		String name = clazz.getSimpleName();

		// The UI prefix is removed only when something follows it, so a class named just UI keeps
		// its name.
		if (name.startsWith("UI") && name.length() > 2)
		{
			name = name.substring(2);
		}

		return name;
	}

	/**
	 * Gets the names of all components of the hierarchy this component belongs to.
	 *
	 * @return the names
	 */
	protected Set<String> getExistingNames()
	{
		// Climbs to the root so that names are unique in the whole hierarchy, not only among
		// siblings; a component without a parent collects just its own subtree.
		IComponent root = this;

		while (root.getParent() != null)
		{
			root = root.getParent();
		}

		Set<String> names = new HashSet<String>();

		collectNames(root, names);

		return names;
	}

	/**
	 * Collects the names of a component and its children.
	 *
	 * @param pComponent the component
	 * @param pNames the collected names
	 */
	private static void collectNames(IComponent pComponent, Set<String> pNames)
	{
		// An unnamed component adds nothing, but its children are still searched.
		if (pComponent.getName() != null)
		{
			pNames.add(pComponent.getName());
		}

		// Children are visited by index, depth first; a component that is no container ends the
		// recursion.
		if (pComponent instanceof IContainer)
		{
			IContainer container = (IContainer)pComponent;

			for (int i = 0, count = container.getComponentCount(); i < count; i++)
			{
				collectNames(container.getComponent(i), pNames);
			}
		}
	}

	/**
	 * Makes a name unique by appending a number.
	 *
	 * @param pName the name
	 * @param pNames the names that exist already
	 * @param pAlwaysAddNumber <code>true</code> to append a number even if the name is unique
	 * @return the unique name
	 */
	protected static String incrementNameIfExists(String pName, Set<String> pNames, boolean pAlwaysAddNumber)
	{
		// Without a forced number, a name that does not exist yet is returned unchanged; a null
		// set counts as empty.
		if (!pAlwaysAddNumber && (pNames == null || !pNames.contains(pName)))
		{
			return pName;
		}

		int number = 1;

		// Searches from 1 for the first free number, so gaps are filled: with Edit1 and Edit3
		// taken, the name Edit gives Edit2.
		while (pNames != null && pNames.contains(pName + number))
		{
			number++;
		}

		return pName + number;
	}

	//****************************************************************
	// Translation
	//****************************************************************

	/**
	 * Sets the translation of this component and its children.
	 *
	 * @param pTranslation the translation or <code>null</code> to use the parent's translation
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		translation = pTranslation;

		// Before the component is notified, the change is only stored; addNotify applies it.
		if (notified)
		{
			updateTranslation();
		}
	}

	/**
	 * Gets the translation of this component, or of the nearest parent that has one.
	 *
	 * @return the translation or <code>null</code>
	 */
	public TranslationMap getTranslation()
	{
		if (translation != null)
		{
			return translation;
		}
		else if (parent instanceof UIComponent)
		{
			// An own translation wins over an inherited one. Only UIComponent parents pass theirs
			// down, so a parent of another type ends the search with null.
			return ((UIComponent<?>)parent).getTranslation();
		}

		return null;
	}

	/**
	 * Gets whether this component has a translation of its own, and does not use the parent's.
	 *
	 * @return <code>true</code> if the translation is set
	 */
	public boolean isTranslationSet()
	{
		return translation != null;
	}

	/**
	 * Sets whether texts of this component are translated.
	 *
	 * @param pEnabled <code>true</code> to translate
	 */
	public void setTranslationEnabled(boolean pEnabled)
	{
		translationEnabled = pEnabled;

		if (notified)
		{
			// As with setTranslation, a component that is not notified only stores the flag.
			updateTranslation();
		}
	}

	/**
	 * Gets whether texts of this component are translated.
	 *
	 * @return <code>true</code> if translated
	 */
	public boolean isTranslationEnabled()
	{
		return translationEnabled;
	}

	/**
	 * Translates a text with the translation of this component.
	 *
	 * @param pText the text
	 * @return the translated text, or the text itself if translation is disabled or not available
	 */
	public String translate(String pText)
	{
		if (pText == null || !translationEnabled)
		{
			return pText;
		}

		// The map is looked up on each call, so a translation set on a parent later is used by the
		// next call.
		TranslationMap map = getTranslation();

		return map == null ? pText : map.translate(pText);
	}

	/**
	 * Applies the translation to all texts of this component again. Subclasses with texts extend it.
	 */
	public void updateTranslation()
	{
		if (toolTipText != null)
		{
			// The field keeps the untranslated text, so every update translates from the original
			// and never translates an already translated text. Without a tool tip, the platform
			// component is not touched.
			uiResource.setToolTipText(translate(toolTipText));
		}
	}

	//****************************************************************
	// Popup menu
	//****************************************************************

	/**
	 * Sets the popup menu that is shown on the popup trigger of the mouse.
	 *
	 * @param pPopupMenu the popup menu or <code>null</code>
	 */
	public void setPopupMenu(IPopupMenu pPopupMenu)
	{
		popupMenu = pPopupMenu;

		// The listener is created and registered only once. Setting null later leaves it
		// registered, and showPopup then does nothing because it reads the field.
		if (pPopupMenu != null && popupMenuListener == null)
		{
			popupMenuListener = new PopupMenuListener();

			// Both press and release are watched, since showPopup shows the menu on whichever of
			// them reports the popup trigger.
			eventMousePressed().addListener(popupMenuListener);
			eventMouseReleased().addListener(popupMenuListener);
		}
	}

	/**
	 * Gets the popup menu.
	 *
	 * @return the popup menu or <code>null</code>
	 */
	public IPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	//****************************************************************
	// IComponent
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		// The name lives on the platform component, so a name set there directly is seen here as
		// well.
		return uiResource.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setName(String pName)
	{
		uiResource.setName(pName);
	}

	/**
	 * {@inheritDoc}
	 */
	public IComponent getEventSource()
	{
		return uiResource.getEventSource();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEventSource(IComponent pEventSource)
	{
		uiResource.setEventSource(pEventSource);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisible()
	{
		// Visibility, sizes, location and capture use the placed component, so a decorating
		// replacement is shown, hidden and laid out in place of this one.
		return getComponentUIResource().isVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean pVisible)
	{
		// The old state is read before the change. That way the parent's layout is told only on a
		// real change, and only when it is a UILayout.
		boolean changed = pVisible != isVisible();

		getComponentUIResource().setVisible(pVisible);

		if (changed && parent != null && parent.getLayout() instanceof UILayout)
		{
			((UILayout<?, ?>)parent.getLayout()).visibleChangedIntern(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabled()
	{
		// Enabled state, focus, tab index, colors, font, cursor and style go to the wrapped
		// component, not to a replacement.
		return uiResource.isEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean pEnabled)
	{
		uiResource.setEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFocusable()
	{
		return uiResource.isFocusable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFocusable(boolean pFocusable)
	{
		uiResource.setFocusable(pFocusable);
	}

	/**
	 * {@inheritDoc}
	 */
	public void requestFocus()
	{
		uiResource.requestFocus();
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getTabIndex()
	{
		return uiResource.getTabIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabIndex(Integer pTabIndex)
	{
		uiResource.setTabIndex(pTabIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText()
	{
		// Returns the untranslated text kept here, not the translated text of the platform
		// component.
		return toolTipText;
	}

	/**
	 * Sets the tool tip text. It is translated.
	 *
	 * @param pText the untranslated text
	 */
	public void setToolTipText(String pText)
	{
		toolTipText = pText;

		// The text is translated with whatever translation is reachable now; addNotify translates
		// it again once the hierarchy is known.
		uiResource.setToolTipText(translate(pText));
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return uiResource.getBackground();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBackground(IColor pBackground)
	{
		uiResource.setBackground(pBackground);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBackgroundSet()
	{
		return uiResource.isBackgroundSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return uiResource.getForeground();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setForeground(IColor pForeground)
	{
		uiResource.setForeground(pForeground);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isForegroundSet()
	{
		return uiResource.isForegroundSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return uiResource.getFont();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFont(IFont pFont)
	{
		uiResource.setFont(pFont);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isFontSet()
	{
		return uiResource.isFontSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public ICursor getCursor()
	{
		return uiResource.getCursor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCursor(ICursor pCursor)
	{
		uiResource.setCursor(pCursor);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCursorSet()
	{
		return uiResource.isCursorSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPreferredSize()
	{
		return getComponentUIResource().getPreferredSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreferredSize(IDimension pPreferredSize)
	{
		// Stored on the placed component, the same one the getters read.
		getComponentUIResource().setPreferredSize(pPreferredSize);
	}

	/**
	 * Sets the preferred size.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setPreferredSize(int pWidth, int pHeight)
	{
		setPreferredSize(new UIDimension(pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreferredSizeSet()
	{
		return getComponentUIResource().isPreferredSizeSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMinimumSize()
	{
		return getComponentUIResource().getMinimumSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMinimumSize(IDimension pMinimumSize)
	{
		getComponentUIResource().setMinimumSize(pMinimumSize);
	}

	/**
	 * Sets the minimum size.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setMinimumSize(int pWidth, int pHeight)
	{
		setMinimumSize(new UIDimension(pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMinimumSizeSet()
	{
		return getComponentUIResource().isMinimumSizeSet();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getMaximumSize()
	{
		return getComponentUIResource().getMaximumSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMaximumSize(IDimension pMaximumSize)
	{
		getComponentUIResource().setMaximumSize(pMaximumSize);
	}

	/**
	 * Sets the maximum size.
	 *
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setMaximumSize(int pWidth, int pHeight)
	{
		setMaximumSize(new UIDimension(pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isMaximumSizeSet()
	{
		return getComponentUIResource().isMaximumSizeSet();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Transient: the layout of the parent sets it, or the container without layout stores the bounds.
	 */
	@Transient
	public IDimension getSize()
	{
		return getComponentUIResource().getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(IDimension pSize)
	{
		getComponentUIResource().setSize(pSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSize(int pWidth, int pHeight)
	{
		getComponentUIResource().setSize(pWidth, pHeight);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Transient: the layout of the parent sets it, or the container without layout stores the bounds.
	 */
	@Transient
	public IPoint getLocation()
	{
		return getComponentUIResource().getLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocation(IPoint pLocation)
	{
		getComponentUIResource().setLocation(pLocation);
	}

	/**
	 * Sets the location.
	 *
	 * @param pX the x coordinate
	 * @param pY the y coordinate
	 */
	public void setLocation(int pX, int pY)
	{
		// Builds a UIPoint and uses the IPoint setter, so both forms end on the placed component.
		setLocation(new UIPoint(pX, pY));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Transient: the layout of the parent sets it, or the container without layout stores the bounds.
	 */
	@Transient
	public IRectangle getBounds()
	{
		return getComponentUIResource().getBounds();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBounds(IRectangle pBounds)
	{
		getComponentUIResource().setBounds(pBounds);
	}

	/**
	 * Sets the location and size.
	 *
	 * @param pX the x coordinate
	 * @param pY the y coordinate
	 * @param pWidth the width
	 * @param pHeight the height
	 */
	public void setBounds(int pX, int pY, int pWidth, int pHeight)
	{
		setBounds(new UIRectangle(pX, pY, pWidth, pHeight));
	}

	/**
	 * {@inheritDoc}
	 */
	public IPoint getLocationRelativeTo(IComponent pComponent)
	{
		// The argument is turned into its placed platform component, so both sides of the
		// comparison are platform components.
		return getComponentUIResource().getLocationRelativeTo(toPlatform(pComponent));
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocationRelativeTo(IComponent pComponent, IPoint pLocation)
	{
		// The point is passed unchanged; only the reference component is converted.
		getComponentUIResource().setLocationRelativeTo(toPlatform(pComponent), pLocation);
	}

	/**
	 * {@inheritDoc}
	 */
	public Style getStyle()
	{
		return uiResource.getStyle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStyle(Style pStyle)
	{
		uiResource.setStyle(pStyle);
	}

	/**
	 * Adds style names to the style of this component.
	 *
	 * @param pStyleNames the style names
	 */
	public void addStyleNames(String... pStyleNames)
	{
		Style.addStyleNames(this, pStyleNames);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage capture(int pWidth, int pHeight)
	{
		// Captures the placed component, so a decoration appears in the image.
		return getComponentUIResource().capture(pWidth, pHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseClickedListener> eventMouseClicked()
	{
		// Event handlers come from the wrapped component, even when a replacement is placed in the
		// parent.
		return uiResource.eventMouseClicked();
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMousePressedListener> eventMousePressed()
	{
		return uiResource.eventMousePressed();
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseReleasedListener> eventMouseReleased()
	{
		return uiResource.eventMouseReleased();
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseEnteredListener> eventMouseEntered()
	{
		return uiResource.eventMouseEntered();
	}

	/**
	 * {@inheritDoc}
	 */
	public MouseHandler<IMouseExitedListener> eventMouseExited()
	{
		return uiResource.eventMouseExited();
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyPressedListener> eventKeyPressed()
	{
		return uiResource.eventKeyPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyReleasedListener> eventKeyReleased()
	{
		return uiResource.eventKeyReleased();
	}

	/**
	 * {@inheritDoc}
	 */
	public KeyHandler<IKeyTypedListener> eventKeyTyped()
	{
		return uiResource.eventKeyTyped();
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentHandler<IComponentMovedListener> eventComponentMoved()
	{
		return uiResource.eventComponentMoved();
	}

	/**
	 * {@inheritDoc}
	 */
	public ComponentHandler<IComponentResizedListener> eventComponentResized()
	{
		return uiResource.eventComponentResized();
	}

	/**
	 * {@inheritDoc}
	 */
	public FocusHandler<IFocusGainedListener> eventFocusGained()
	{
		return uiResource.eventFocusGained();
	}

	/**
	 * {@inheritDoc}
	 */
	public FocusHandler<IFocusLostListener> eventFocusLost()
	{
		return uiResource.eventFocusLost();
	}

	/**
	 * Gets the platform component of a generic component.
	 *
	 * @param pComponent a generic or platform component
	 * @return the platform component that is placed in a platform container
	 */
	protected static IComponent toPlatform(IComponent pComponent)
	{
		if (pComponent instanceof UIComponent)
		{
			// A UIComponent maps to its placed platform component; anything else, null included,
			// is returned unchanged.
			return ((UIComponent<?>)pComponent).getComponentUIResource();
		}

		return pComponent;
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>PopupMenuListener</code> shows the popup menu of the component on the popup trigger.
	 */
	private final class PopupMenuListener implements IMousePressedListener, IMouseReleasedListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void mousePressed(UIMouseEvent pMouseEvent)
		{
			showPopup(pMouseEvent);
		}

		/**
		 * {@inheritDoc}
		 */
		public void mouseReleased(UIMouseEvent pMouseEvent)
		{
			showPopup(pMouseEvent);
		}

		/**
		 * Shows the popup menu if the event is the popup trigger.
		 *
		 * @param pMouseEvent the mouse event
		 */
		private void showPopup(UIMouseEvent pMouseEvent)
		{
			if (popupMenu != null && pMouseEvent.isPopupTrigger())
			{
				// The menu is shown at the event coordinates, relative to this generic component.
				// The field is read at event time, so a later setPopupMenu takes effect without
				// new listeners.
				popupMenu.show(UIComponent.this, pMouseEvent.getX(), pMouseEvent.getY());
			}
		}
	}
}
