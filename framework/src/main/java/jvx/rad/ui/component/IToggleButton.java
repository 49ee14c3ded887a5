package jvx.rad.ui.component;

/**
 * The <code>IToggleButton</code> is the platform independent definition of a button that stays pressed when it is selected.
 */
public interface IToggleButton extends IButton, IToggleActionComponent
{
}
