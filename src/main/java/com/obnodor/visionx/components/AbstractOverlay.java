/*
 * Gives overlays the means to find the Swing window and the desktop pane of an application,
 * starting from the component its launcher provides. getRootPane and getDesktopPane both start
 * from that component and throw IllegalArgumentException when the application isn't shown in
 * Swing, so a subclass should look them up before building its overlay. Moves and resizes of the
 * listened component are passed to resize with that component's current bounds, and show or hide
 * events are ignored.
 */
package com.obnodor.visionx.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.JDesktopPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import jvx.rad.application.IApplication;

/**
 * The {@link AbstractOverlay} is the base of overlays that lie over the window of an application
 * (in its layered pane). It finds the root pane and the desktop of the application, and it follows
 * size changes: a subclass registers the overlay as component listener of the component it
 * covers, and every resize or move of that component calls {@link #resize(Rectangle)}.
 */
public abstract class AbstractOverlay implements ComponentListener
{
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Abstract methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Adapts the overlay to new bounds of the covered component.
	 * 
	 * @param pBounds the new bounds of the covered component
	 */
	protected abstract void resize(Rectangle pBounds);
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Interface implementation
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void componentResized(ComponentEvent pEvent)
	{
		// getBounds is relative to the component's parent, so resize gets parent coordinates, not
		// screen coordinates.
		resize(pEvent.getComponent().getBounds());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void componentMoved(ComponentEvent pEvent)
	{
		// A move sends the same full bounds as a resize, so a subclass handles both with one
		// method.
		resize(pEvent.getComponent().getBounds());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void componentShown(ComponentEvent pEvent)
	{
		// the bounds don't change when shown
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void componentHidden(ComponentEvent pEvent)
	{
		// the bounds don't change when hidden
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// User-defined methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Gets the Swing component of the launcher of an application.
	 * 
	 * @param pApplication the application
	 * @return the component
	 * @throws IllegalArgumentException if the application has no Swing launcher
	 */
	private static Component getLauncherComponent(IApplication pApplication)
	{
		// Only a launcher whose resource is an AWT component can be searched; every other launcher
		// ends in the exception below.
		Object resource = pApplication.getLauncher().getResource();
		
		if (resource instanceof Component)
		{
			return (Component)resource;
		}
		
		throw new IllegalArgumentException("The application has no Swing launcher!");
	}
	
	/**
	 * Gets the root pane container (the window) of an application.
	 * 
	 * @param pApplication the application
	 * @return the root pane container
	 * @throws IllegalArgumentException if the application is not shown in a Swing window
	 */
	protected RootPaneContainer getRootPane(IApplication pApplication)
	{
		Component comp = getLauncherComponent(pApplication);
		
		// The launcher component may itself be the window, and then it is returned at once.
		if (comp instanceof RootPaneContainer)
		{
			return (RootPaneContainer)comp;
		}
		
		// Otherwise the nearest enclosing window in the parent chain is used.
		Container window = SwingUtilities.getAncestorOfClass(RootPaneContainer.class, comp);
		
		if (window == null)
		{
			// Fallback when no ancestor implements RootPaneContainer: the top of the component
			// tree is tried before failing.
			Component root = SwingUtilities.getRoot(comp);
			
			if (root instanceof RootPaneContainer)
			{
				return (RootPaneContainer)root;
			}
			
			throw new IllegalArgumentException("The application is not shown in a window!");
		}
		
		return (RootPaneContainer)window;
	}
	
	/**
	 * Gets the desktop pane of an application, that shows its work screens.
	 * 
	 * @param pApplication the application
	 * @return the first desktop pane in the window of the application
	 * @throws IllegalArgumentException if the application has no desktop pane
	 */
	protected JDesktopPane getDesktopPane(IApplication pApplication)
	{
		Component start = getLauncherComponent(pApplication);
		
		// Starting at the content pane searches only the application's own components, not the
		// window's root and layered panes.
		if (start instanceof RootPaneContainer)
		{
			start = ((RootPaneContainer)start).getContentPane();
		}
		
		// Breadth-first search: a desktop pane two levels down is found before one nested five
		// levels deep, so the shallowest match wins.
		Deque<Component> queue = new ArrayDeque<Component>();
		queue.add(start);
		
		while (!queue.isEmpty())
		{
			Component comp = queue.poll();
			
			if (comp instanceof JDesktopPane)
			{
				return (JDesktopPane)comp;
			}
			
			if (comp instanceof Container)
			{
				for (Component child : ((Container)comp).getComponents())
				{
					queue.add(child);
				}
			}
		}
		
		// Reached only after every component below the start was checked without finding a desktop
		// pane.
		throw new IllegalArgumentException("The application has no desktop!");
	}
	
}	// AbstractOverlay
