package jvx.rad.ui.container;

/**
 * The <code>IDesktopPanel</code> is the platform independent definition of a panel that holds internal frames.
 */
public interface IDesktopPanel extends IPanel
{
}
