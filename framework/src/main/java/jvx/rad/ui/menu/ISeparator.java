package jvx.rad.ui.menu;

import jvx.rad.ui.IComponent;

/**
 * The <code>ISeparator</code> is the platform independent definition of a separator line in menus and tool bars.
 */
public interface ISeparator extends IComponent
{
}
