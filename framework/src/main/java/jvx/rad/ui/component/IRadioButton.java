package jvx.rad.ui.component;

/**
 * The <code>IRadioButton</code> is the platform independent definition of a radio button.
 */
public interface IRadioButton extends IButton, IToggleActionComponent
{
}
