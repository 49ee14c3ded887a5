package jvx.rad.ui.component;

import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The <code>IPopupMenuButton</code> is the platform independent definition of a button that opens a popup menu.
 */
public interface IPopupMenuButton extends IButton
{
	/**
	 * Gets the popup menu that the button opens.
	 * 
	 * @return the popup menu that the button opens
	 */
	public IPopupMenu getPopupMenu();

	/**
	 * Sets the popup menu that the button opens.
	 * 
	 * @param pPopupMenu the popup menu
	 */
	public void setPopupMenu(IPopupMenu pPopupMenu);

	/**
	 * Sets the menu item whose action the button performs when it is pressed outside the arrow (<code>null</code> to only open the popup menu).
	 * 
	 * @param pMenuItem the menu item
	 */
	public void setDefaultMenuItem(IMenuItem pMenuItem);
}
