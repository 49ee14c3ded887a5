package jvx.rad.ui.menu;

import jvx.rad.ui.IContainer;

/**
 * The <code>IMenu</code> is the platform independent definition of a menu: a menu item that holds menu items, menus and separators.
 */
public interface IMenu extends IMenuItem, IContainer
{
}
