/*
 * Resolves responsive layout settings from launcher parameters and passes layout mode changes on
 * to components. Every lookup first finds a launcher by walking the parent chain, then reads
 * parameters from it. Components registered with addComponent sit in a weakly keyed, synchronized
 * map, so the map alone does not keep them reachable; notifyModeChanged, called from
 * UILauncher.setParameter, copies that map and notifies the components of the matching launcher.
 */
package jvx.rad.application.genui.responsive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import jvx.rad.application.IApplication;
import jvx.rad.application.ILauncher;
import jvx.rad.ui.IComponent;

/**
 * The <code>ResponsiveUtil</code> finds the responsive layout mode of a launcher and the responsive
 * settings of components. The launcher holds the current mode in the parameter
 * {@link #PARAM_LAYOUTMODE}, the limits of the modes in <code>Application.responsive.small.width</code>
 * and <code>Application.responsive.mini.width</code>, and per class settings in
 * <code>Application.responsive.&lt;SimpleClassName&gt;.&lt;name&gt;.&lt;Mode&gt;</code>. Registered
 * components are told when the mode of their launcher changes.
 */
public final class ResponsiveUtil
{
	/** The launcher parameter that holds the current layout mode. */
	public static final String PARAM_LAYOUTMODE = "Application.config.layoutMode";

	/** The launcher parameter whether the application is responsive. */
	public static final String PARAM_RESPONSIVE = "Application.responsive";

	/** The default maximum width of the mini mode. */
	private static final int DEFAULT_MINI_WIDTH = 480;

	/** The default maximum width of the small mode. */
	private static final int DEFAULT_SMALL_WIDTH = 1024;

	/** The registered responsive components. */
	private static final Map<IResponsiveComponent, Boolean> COMPONENTS = Collections.synchronizedMap(new WeakHashMap<IResponsiveComponent, Boolean>());

	/**
	 * The layout modes, from the full layout to the layout for the smallest screens.
	 */
	public enum LayoutMode
	{
		/** the full layout. */
		Full,
		/** the layout for small screens (tablets). */
		Small,
		/** the layout for mini screens (phones). */
		Mini
	}

	/**
	 * Invisible constructor, because <code>ResponsiveUtil</code> is a utility class.
	 */
	private ResponsiveUtil()
	{
	}

	/**
	 * Gets the launcher of a component, a launcher or an application.
	 *
	 * @param pObject the component, launcher or application
	 * @return the launcher or <code>null</code>
	 */
	private static ILauncher findLauncher(Object pObject)
	{
		Object obj = pObject;

		// The walk climbs parents until it meets a launcher, or an application whose launcher is
		// taken; any other object, or a component without parent, ends it with null.
		while (obj != null)
		{
			if (obj instanceof ILauncher)
			{
				return (ILauncher)obj;
			}
			else if (obj instanceof IApplication)
			{
				return ((IApplication)obj).getLauncher();
			}
			else if (obj instanceof IComponent)
			{
				obj = ((IComponent)obj).getParent();
			}
			else
			{
				obj = null;
			}
		}

		return null;
	}

	/**
	 * Gets the current layout mode of the launcher of a component.
	 *
	 * @param pComponent a component, launcher or application
	 * @return the mode or <code>null</code> if the launcher has no layout mode
	 */
	public static LayoutMode getCurrentMode(Object pComponent)
	{
		ILauncher launcher = findLauncher(pComponent);

		if (launcher == null)
		{
			return null;
		}

		// Without the parameter, or with a value naming no mode, the result is null rather than
		// Full.
		return toMode(launcher.getParameter(PARAM_LAYOUTMODE));
	}

	/**
	 * Converts a parameter value to a layout mode.
	 *
	 * @param pValue the value, e.g. <code>Small</code>
	 * @return the mode or <code>null</code> if the value names no mode
	 */
	public static LayoutMode toMode(String pValue)
	{
		if (pValue != null)
		{
			for (LayoutMode mode : LayoutMode.values())
			{
				// Matching ignores case and surrounding spaces: " small " gives Small, "tablet"
				// gives null.
				if (mode.name().equalsIgnoreCase(pValue.trim()))
				{
					return mode;
				}
			}
		}

		return null;
	}

	/**
	 * Gets the maximum width of a layout mode; wider screens use the next larger mode.
	 *
	 * @param pLauncher the launcher
	 * @param pMode the mode
	 * @return the maximum width, {@link Integer#MAX_VALUE} for the full mode
	 */
	public static int getMaxWidth(ILauncher pLauncher, LayoutMode pMode)
	{
		// Full and a null mode have no upper limit.
		if (pMode == null || pMode == LayoutMode.Full)
		{
			return Integer.MAX_VALUE;
		}

		int defaultWidth = pMode == LayoutMode.Mini ? DEFAULT_MINI_WIDTH : DEFAULT_SMALL_WIDTH;

		if (pLauncher != null)
		{
			// The key uses the lower-case mode name, e.g. Application.responsive.mini.width;
			// without it, or with text that is no integer such as "wide", the default is used, so
			// Small gives 1024 and Mini 480.
			String value = pLauncher.getParameter("Application.responsive." + pMode.name().toLowerCase() + ".width");

			if (value != null)
			{
				try
				{
					return Integer.parseInt(value.trim());
				}
				catch (NumberFormatException nfe)
				{
					// the default is used
				}
			}
		}

		return defaultWidth;
	}

	/**
	 * Gets whether a component is responsive: the explicit setting of the next responsive parent,
	 * otherwise the launcher parameter {@link #PARAM_RESPONSIVE} (responsive if not set).
	 *
	 * @param pComponent the component
	 * @return <code>true</code> if responsive
	 */
	public static Boolean isResponsive(IComponent pComponent)
	{
		// The search starts at the parent, so the component's own setting is not considered here;
		// the nearest parent with an explicit setting wins over any further up.
		IComponent comp = pComponent != null ? pComponent.getParent() : null;

		while (comp != null)
		{
			if (comp instanceof IResponsiveComponent && ((IResponsiveComponent)comp).isResponsiveSet())
			{
				return ((IResponsiveComponent)comp).isResponsive();
			}

			comp = comp.getParent();
		}

		ILauncher launcher = findLauncher(pComponent);

		if (launcher != null)
		{
			String value = launcher.getParameter(PARAM_RESPONSIVE);

			if (value != null)
			{
				// Boolean.valueOf is true only for "true" ignoring case, so "yes" turns
				// responsiveness off; without a launcher or without the parameter, components are
				// responsive.
				return Boolean.valueOf(value.trim());
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * Sets whether a component is responsive.
	 *
	 * @param pComponent the component
	 * @param pResponsive <code>true</code> if responsive
	 */
	public static void setResponsive(IComponent pComponent, boolean pResponsive)
	{
		// Components that are neither responsive components nor launchers are ignored.
		if (pComponent instanceof IResponsiveComponent)
		{
			((IResponsiveComponent)pComponent).setResponsive(Boolean.valueOf(pResponsive));
		}
		else if (pComponent instanceof ILauncher)
		{
			((ILauncher)pComponent).setParameter(PARAM_RESPONSIVE, String.valueOf(pResponsive));
		}
	}

	/**
	 * Gets a responsive setting of a component for a mode. In the small and mini mode, the launcher
	 * parameter <code>Application.responsive.&lt;SimpleClassName&gt;.&lt;name&gt;.&lt;Mode&gt;</code>
	 * wins over the given value of the mode. In the full mode (or without a mode), the value of the
	 * property <code>pName</code> of the configurable object is used.
	 *
	 * @param pComponent the component that finds the launcher
	 * @param pConfigurable the object with the setting (e.g. the component or its layout)
	 * @param pMode the mode
	 * @param pName the name of the setting
	 * @param pSmall the value for the small mode
	 * @param pMini the value for the mini mode
	 * @return the value as string
	 */
	public static String getResponsiveParameter(IComponent pComponent, Object pConfigurable, LayoutMode pMode, String pName, Object pSmall, Object pMini)
	{
		if (pMode == LayoutMode.Small || pMode == LayoutMode.Mini)
		{
			ILauncher launcher = findLauncher(pComponent);

			if (launcher != null && pConfigurable != null)
			{
				// The key uses the simple class name of the configurable: for a configurable of
				// class Panel, the setting gap and mode Small, it is
				// Application.responsive.Panel.gap.Small. A launcher value wins over pSmall and
				// pMini.
				String value = launcher.getParameter("Application.responsive." + pConfigurable.getClass().getSimpleName() + "." + pName + "." + pMode.name());

				if (value != null)
				{
					return value;
				}
			}

			// Without a launcher value, the given value of the mode is used if not null; otherwise
			// the property is read, as in Full mode.
			Object value = pMode == LayoutMode.Small ? pSmall : pMini;

			if (value != null)
			{
				return String.valueOf(value);
			}
		}

		// If no getter is found the property is null, and String.valueOf then returns the text
		// "null".
		return String.valueOf(getProperty(pConfigurable, pName));
	}

	/**
	 * Gets a property of an object with its getter (<code>get</code> or <code>is</code>).
	 *
	 * @param pObject the object
	 * @param pName the property name
	 * @return the value or <code>null</code> if there is no such getter
	 */
	private static Object getProperty(Object pObject, String pName)
	{
		if (pObject == null || pName == null || pName.isEmpty())
		{
			return null;
		}

		// The first letter is upper-cased, so "gap" tries getGap, then isGap; getMethod finds only
		// public methods, here without parameters.
		String name = Character.toUpperCase(pName.charAt(0)) + pName.substring(1);

		for (String prefix : new String[] {"get", "is"})
		{
			try
			{
				Method method = pObject.getClass().getMethod(prefix + name);

				return method.invoke(pObject);
			}
			catch (NoSuchMethodException nsme)
			{
				// try the next prefix
			}
			catch (Exception e)
			{
				// Any failure other than a missing method, such as a getter that throws, gives
				// null without trying the next prefix.
				return null;
			}
		}

		return null;
	}

	/**
	 * Registers a component that is told when the layout mode of its launcher changes.
	 *
	 * @param pComponent the component
	 */
	public static void addComponent(IResponsiveComponent pComponent)
	{
		if (pComponent != null)
		{
			// Keys are held weakly, so a component that is no longer referenced elsewhere drops
			// out without removeComponent.
			COMPONENTS.put(pComponent, Boolean.TRUE);
		}
	}

	/**
	 * Removes a registered component.
	 *
	 * @param pComponent the component
	 */
	public static void removeComponent(IResponsiveComponent pComponent)
	{
		if (pComponent != null)
		{
			COMPONENTS.remove(pComponent);
		}
	}

	/**
	 * Tells all registered responsive components of a launcher that the layout mode changed.
	 *
	 * @param pLauncher the launcher
	 * @param pOldMode the old mode
	 * @param pNewMode the new mode
	 */
	public static void notifyModeChanged(ILauncher pLauncher, LayoutMode pOldMode, LayoutMode pNewMode)
	{
		// Equal modes, two nulls included, notify nobody.
		if (pOldMode == pNewMode)
		{
			return;
		}

		List<IResponsiveComponent> components;

		synchronized (COMPONENTS)
		{
			// Iterating a synchronized map needs its lock; copying under the lock and notifying
			// afterwards lets callbacks add or remove components without disturbing the loop.
			components = new ArrayList<IResponsiveComponent>(COMPONENTS.keySet());
		}

		for (IResponsiveComponent comp : components)
		{
			ILauncher launcher = findLauncher(comp);

			// A component belongs to the launcher if its launcher is pLauncher itself or reports
			// pLauncher as its event source.
			if (launcher == pLauncher || (launcher != null && launcher.getEventSource() == pLauncher))
			{
				// Only components that explicitly report false are skipped; null counts as
				// responsive.
				if (!Boolean.FALSE.equals(comp.isResponsive()))
				{
					comp.responsiveModeChanged(pOldMode, pNewMode);
				}
			}
		}
	}
}
