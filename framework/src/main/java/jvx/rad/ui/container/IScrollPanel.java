package jvx.rad.ui.container;

/**
 * The <code>IScrollPanel</code> is the platform independent definition of a panel that scrolls its content when it is larger than the panel.
 */
public interface IScrollPanel extends IPanel
{
}
