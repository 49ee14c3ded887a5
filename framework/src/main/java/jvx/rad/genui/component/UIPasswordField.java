/*
 * Reuses all of UITextField, passing a platform password field from the factory to its protected
 * constructor instead of a plain text field.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.IPasswordField;

/**
 * The <code>UIPasswordField</code> is a generic text field that hides its text.
 */
public class UIPasswordField extends UITextField<IPasswordField> implements IPasswordField
{
	/**
	 * Creates a new <code>UIPasswordField</code>.
	 */
	public UIPasswordField()
	{
		super(UIFactoryManager.getFactory().createPasswordField());
	}
}
