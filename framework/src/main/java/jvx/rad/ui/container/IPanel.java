package jvx.rad.ui.container;

import jvx.rad.ui.IContainer;

/**
 * The <code>IPanel</code> is the platform independent definition of a panel: a plain container.
 */
public interface IPanel extends IContainer
{
}
