package jvx.rad.ui.menu;

import jvx.rad.ui.component.IToggleActionComponent;

/**
 * The <code>ICheckBoxMenuItem</code> is the platform independent definition of a menu item with a check mark.
 */
public interface ICheckBoxMenuItem extends IMenuItem, IToggleActionComponent
{
}
