package jvx.rad.ui.container;

import jvx.rad.ui.IContainer;

/**
 * The <code>IToolBar</code> is the platform independent definition of a tool bar: a container for buttons.
 */
public interface IToolBar extends IContainer
{
}
