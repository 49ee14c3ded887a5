/*
 * Shows a popup menu by setting properties rather than drawing it. show fires the will become
 * visible listeners, stores the target component, the point and a request count in showAt, marks
 * the menu visible, and registers it with the launcher as an overlay.
 */
package com.obnodor.rad.ui.web.impl.menu;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebContainer;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.PopupMenuHandler;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.event.type.popupmenu.IPopupMenuWillBecomeVisibleListener;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * A popup menu of the web UI. {@link #show(IComponent, int, int)} asks the client to show it at a component.
 */
public class WebPopupMenu extends WebContainer implements IPopupMenu
{
	/** the counter of show requests. */
	private int showRequests;
	
	/** the popup menu will become visible event. */
	private PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible;
	
	/**
	 * Creates a new instance of <code>WebPopupMenu</code>.
	 */
	public WebPopupMenu()
	{
		// Starts hidden, so nothing shows before the first call to show.
		setProperty(VISIBLE, Boolean.FALSE);
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public void show(IComponent pComponent, int pX, int pY)
	{
		// Listeners run before any property changes. The handler field is still null here if
		// eventPopupMenuWillBecomeVisible was never called.
		dispatch(eventPopupMenuWillBecomeVisible, new UIEvent(getSourceForEvents(), 0, System.currentTimeMillis(), 0));
		
		WebComponent comp = getWebComponent(pComponent);
		
		// The count makes showAt differ on every call, even when the same component and point are
		// shown twice. Example: the third show at a component whose property name is p, at 10,20,
		// gives p,10,20,3; an unresolved component gives ,10,20,3.
		showRequests++;
		
		setProperty("showAt", (comp == null ? "" : comp.propertyName()) + "," + pX + "," + pY + "," + showRequests);
		setProperty(VISIBLE, Boolean.TRUE);
		
		// a popup menu has no parent: the launcher sends it as long as it is shown
		WebLauncher launcher = getLauncher();
		
		if (launcher != null)
		{
			launcher.addOverlay(this);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible()
	{
		if (eventPopupMenuWillBecomeVisible == null)
		{
			eventPopupMenuWillBecomeVisible = new PopupMenuHandler<IPopupMenuWillBecomeVisibleListener>(IPopupMenuWillBecomeVisibleListener.class);
		}
		
		return eventPopupMenuWillBecomeVisible;
	}
	
}	// WebPopupMenu
