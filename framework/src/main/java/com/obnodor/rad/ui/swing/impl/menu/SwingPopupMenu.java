/*
 * Wraps a JPopupMenu and reports only the moment it is about to be shown. A PopupMenuListener
 * turns that Swing callback into a UIEvent with id POPUPMENU_WILL_BECOME_VISIBLE and sends it to a
 * handler made on the first call to eventPopupMenuWillBecomeVisible. show opens the popup at a
 * position relative to the given component's Swing resource.
 */
package com.obnodor.rad.ui.swing.impl.menu;

import java.awt.Component;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.PopupMenuHandler;
import jvx.rad.ui.event.UIEvent;
import jvx.rad.ui.event.type.popupmenu.IPopupMenuWillBecomeVisibleListener;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The Swing implementation of {@link IPopupMenu}, backed by a {@link JPopupMenu}.
 */
public class SwingPopupMenu extends SwingContainer<JPopupMenu> implements IPopupMenu
{
	/** the id of the event when the popup menu will become visible. */
	public static final int POPUPMENU_WILL_BECOME_VISIBLE = 600;

	/** the handler for the popup menu becoming visible. */
	private PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible;

	/**
	 * Creates a popup menu.
	 */
	public SwingPopupMenu()
	{
		super(new JPopupMenu());

		resource.addPopupMenuListener(new PopupMenuListener()
		{
			public void popupMenuWillBecomeVisible(PopupMenuEvent pEvent)
			{
				// The event carries the current time and no modifiers. The handler field is read
				// when the popup opens, so a handler created later still receives it.
				dispatch(eventPopupMenuWillBecomeVisible, new UIEvent(getSourceForEvents(), POPUPMENU_WILL_BECOME_VISIBLE, System.currentTimeMillis(), 0));
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent pEvent)
			{
				// only the visible event is reported
			}

			public void popupMenuCanceled(PopupMenuEvent pEvent)
			{
				// only the visible event is reported
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public void show(IComponent pComponent, int pX, int pY)
	{
		// The coordinates go to JPopupMenu.show relative to the invoker; a null component is
		// passed on as a null invoker.
		resource.show(pComponent == null ? null : (Component)pComponent.getResource(), pX, pY);
	}

	/**
	 * {@inheritDoc}
	 */
	public PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible()
	{
		if (eventPopupMenuWillBecomeVisible == null)
		{
			// The handler is created on the first request and reused afterwards.
			eventPopupMenuWillBecomeVisible = new PopupMenuHandler<IPopupMenuWillBecomeVisibleListener>(IPopupMenuWillBecomeVisibleListener.class);
		}

		return eventPopupMenuWillBecomeVisible;
	}
}
