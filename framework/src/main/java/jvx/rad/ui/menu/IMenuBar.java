package jvx.rad.ui.menu;

import jvx.rad.ui.IContainer;

/**
 * The <code>IMenuBar</code> is the platform independent definition of the menu bar of a frame: a container of menus.
 */
public interface IMenuBar extends IContainer
{
}
