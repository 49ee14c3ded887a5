/*
 * Generic menu bar over a factory menu bar; menus go in through the inherited UIContainer methods,
 * and nothing else is added.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The <code>UIMenuBar</code> is a generic menu bar that holds menus.
 */
public class UIMenuBar extends UIContainer<IMenuBar> implements IMenuBar
{
	/**
	 * Creates a new <code>UIMenuBar</code>.
	 */
	public UIMenuBar()
	{
		super(UIFactoryManager.getFactory().createMenuBar());
	}
}
