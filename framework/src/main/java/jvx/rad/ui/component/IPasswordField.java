package jvx.rad.ui.component;

/**
 * The <code>IPasswordField</code> is the platform independent definition of a text field that hides the entered characters.
 */
public interface IPasswordField extends ITextField
{
}
