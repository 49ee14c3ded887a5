package jvx.rad.ui.menu;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.event.PopupMenuHandler;
import jvx.rad.ui.event.type.popupmenu.IPopupMenuWillBecomeVisibleListener;

/**
 * The <code>IPopupMenu</code> is the platform independent definition of a popup (context) menu.
 */
public interface IPopupMenu extends IContainer
{
	/**
	 * Shows the popup menu at the given position, relative to the given component.
	 * 
	 * @param pComponent the component
	 * @param pX the x
	 * @param pY the y
	 */
	public void show(IComponent pComponent, int pX, int pY);

	/**
	 * Gets the handler that is called before the popup menu is shown.
	 * 
	 * @return the handler that is called before the popup menu is shown
	 */
	public PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible();
}
