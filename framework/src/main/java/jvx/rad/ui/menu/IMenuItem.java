package jvx.rad.ui.menu;

import jvx.rad.ui.component.IActionComponent;

/**
 * The <code>IMenuItem</code> is the platform independent definition of a menu item.
 */
public interface IMenuItem extends IActionComponent
{
}
