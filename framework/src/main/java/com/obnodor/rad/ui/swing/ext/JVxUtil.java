/*
 * Loads class path images once and caches them by the exact path string given; a resource that
 * cannot be found or decoded is cached as null, so it is looked up only once. getImage and getIcon
 * both go through createIcon, and getIcon first offers names without a slash to JVxFontIcon.
 * setGlobalCursor shows a cursor over a whole window by making the glass pane of its root visible,
 * or sets it on the window or on the component itself. revalidateAll invalidates a whole component
 * tree, validates it and repaints it, while a counter shared by all threads lets
 * isDelayedRevalidate report whether such a run is going on.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Utilities for Swing: images and icons from the class path, a cursor for a whole window, and a full
 * revalidation of a component tree.
 */
public final class JVxUtil
{
	/** the loaded images by path; a missing image is cached as <code>null</code>. */
	private static final Map<String, ImageIcon> IMAGES = new HashMap<String, ImageIcon>();

	/** how many full revalidations are running. */
	private static int revalidating;

	/**
	 * Utility class.
	 */
	private JVxUtil()
	{
	}

	/**
	 * Creates an image icon from a class path resource (e.g. <code>/com/.../image.png</code>).
	 *
	 * @param pPath the resource path
	 * @return the icon or <code>null</code> if the resource does not exist
	 */
	public static ImageIcon createIcon(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}

		// containsKey is used instead of get, so a cached null ends the lookup as well. The
		// resource is loaded outside the lock; a concurrent call for the same path may load it
		// too, and the later put replaces the entry.
		synchronized (IMAGES)
		{
			if (IMAGES.containsKey(pPath))
			{
				return IMAGES.get(pPath);
			}
		}

		// A leading slash makes Class.getResource search from the class path root instead of this
		// class's package, e.g. "images/a.png" becomes "/images/a.png".
		String path = pPath.startsWith("/") ? pPath : "/" + pPath;

		URL url = JVxUtil.class.getResource(path);

		if (url == null)
		{
			// ClassLoader.getResource takes names without a leading slash, hence the substring(1)
			// below.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();

			if (loader != null)
			{
				url = loader.getResource(path.substring(1));
			}
		}

		ImageIcon icon = null;

		if (url != null)
		{
			icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(url));

			// ImageIcon waits for the image to load, and a width of -1 means it could not be
			// loaded, so such an icon is cached as missing.
			if (icon.getIconWidth() < 0)
			{
				icon = null;
			}
		}

		synchronized (IMAGES)
		{
			// The key is the caller's original string, so "a.png" and "/a.png" get separate cache
			// entries that point to the same resource.
			IMAGES.put(pPath, icon);
		}

		return icon;
	}

	/**
	 * Gets an image from a class path resource.
	 *
	 * @param pPath the resource path
	 * @return the image or <code>null</code> if the resource does not exist
	 */
	public static Image getImage(String pPath)
	{
		ImageIcon icon = createIcon(pPath);

		return icon == null ? null : icon.getImage();
	}

	/**
	 * Gets an icon: a class path image, or a font icon for a definition such as
	 * <code>FontAwesome.CIRCLE;size=18;color=183,0,0</code>.
	 *
	 * @param pName the resource path or font icon definition
	 * @return the icon or <code>null</code> if it can not be found
	 */
	public static Icon getIcon(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		// Any slash marks a class path resource, e.g. "images/a.png" goes straight to createIcon.
		if (pName.startsWith("/") || pName.indexOf('/') >= 0)
		{
			return createIcon(pName);
		}

		// Names without a slash are tried as font icon definitions first; a null result falls back
		// to the class path, e.g. "save.png" from the class path root.
		Icon icon = JVxFontIcon.createIcon(pName);

		if (icon == null)
		{
			icon = createIcon(pName);
		}

		return icon;
	}

	/**
	 * Sets a cursor for the whole window of a component, also over its child components, or removes it.
	 *
	 * @param pComponent a component of the window
	 * @param pCursor the cursor, <code>null</code> to remove the global cursor
	 */
	public static void setGlobalCursor(Component pComponent, Cursor pCursor)
	{
		// getRoot walks up the parents to the window; for a JFrame or JDialog the root is a
		// RootPaneContainer whose glass pane covers all of the content.
		Component root = SwingUtilities.getRoot(pComponent);

		if (root instanceof RootPaneContainer)
		{
			Component glass = ((RootPaneContainer)root).getGlassPane();

			if (pCursor != null)
			{
				glass.setCursor(pCursor);
				// The glass pane shows its cursor over the children only while it is visible;
				// hiding it on null gives the children their own cursors back.
				glass.setVisible(true);
			}
			else
			{
				glass.setCursor(null);
				glass.setVisible(false);
			}
		}
		else if (root instanceof Window)
		{
			// A window that is not a RootPaneContainer gets the cursor directly.
			root.setCursor(pCursor);
		}
		else if (pComponent != null)
		{
			// Without a window root, e.g. a component that has not been added to a window yet,
			// only the component itself gets the cursor.
			pComponent.setCursor(pCursor);
		}
	}

	/**
	 * Invalidates a component and all its children and validates and repaints it again.
	 *
	 * @param pComponent the component
	 */
	public static void revalidateAll(Component pComponent)
	{
		if (pComponent == null)
		{
			return;
		}

		// The counter is guarded by the class lock, the same lock that the static synchronized
		// isDelayedRevalidate uses.
		synchronized (JVxUtil.class)
		{
			revalidating++;
		}

		try
		{
			// Invalidating every component first makes validate() below lay out the whole tree,
			// not just the invalid path up to the root.
			invalidateAll(pComponent);

			Container parent = pComponent.getParent();

			if (parent != null)
			{
				// Validating from the parent also lays the component out again within its parent,
				// e.g. after its preferred size changed.
				parent.validate();
			}
			else
			{
				pComponent.validate();
			}

			pComponent.repaint();
		}
		finally
		{
			// Decrementing in finally keeps the counter balanced even if layout throws, so
			// isDelayedRevalidate does not stay true after the run.
			synchronized (JVxUtil.class)
			{
				revalidating--;
			}
		}
	}

	/**
	 * Invalidates a component and all its children.
	 *
	 * @param pComponent the component
	 */
	private static void invalidateAll(Component pComponent)
	{
		// The recursion is depth first; each parent is invalidated before its children.
		pComponent.invalidate();

		if (pComponent instanceof Container)
		{
			for (Component child : ((Container)pComponent).getComponents())
			{
				invalidateAll(child);
			}
		}

		// For a JComponent, revalidate also queues a later validation of its validate root.
		if (pComponent instanceof JComponent)
		{
			((JComponent)pComponent).revalidate();
		}
	}

	/**
	 * Whether a full revalidation ({@link #revalidateAll(Component)}) is running, so components lay out
	 * again even if their bounds do not change.
	 *
	 * @return <code>true</code> during a full revalidation
	 */
	public static synchronized boolean isDelayedRevalidate()
	{
		return revalidating > 0;
	}
}
