package jvx.rad.ui.container;

import jvx.rad.ui.menu.IMenuBar;

/**
 * The <code>IFrame</code> is the platform independent definition of a top level frame of the desktop, with menu bar and tool bars.
 */
public interface IFrame extends IWindow, IToolBarPanel
{
	/**
	 * Gets the menu bar.
	 * 
	 * @return the menu bar
	 */
	public IMenuBar getMenuBar();

	/**
	 * Sets the menu bar.
	 * 
	 * @param pMenuBar the menu bar
	 */
	public void setMenuBar(IMenuBar pMenuBar);
}
