package jvx.rad.ui.component;

/**
 * The <code>ICheckBox</code> is the platform independent definition of a check box.
 */
public interface ICheckBox extends IButton, IToggleActionComponent
{
}
