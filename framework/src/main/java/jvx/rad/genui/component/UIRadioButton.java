/*
 * Generic radio button built like the check box: the factory or a subclass supplies the platform
 * radio button, and the text constructor sets the untranslated text once it exists. Selection is
 * kept only on the platform radio button, and nothing here groups it with other radio buttons.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.IRadioButton;

/**
 * The <code>UIRadioButton</code> is a generic radio button.
 */
public class UIRadioButton extends AbstractUIButton<IRadioButton> implements IRadioButton
{
	/**
	 * Creates a new <code>UIRadioButton</code>.
	 */
	public UIRadioButton()
	{
		this(UIFactoryManager.getFactory().createRadioButton());
	}

	/**
	 * Creates a new <code>UIRadioButton</code> for the given platform component.
	 *
	 * @param pResource the platform component
	 */
	protected UIRadioButton(IRadioButton pResource)
	{
		super(pResource);
	}

	/**
	 * Creates a new <code>UIRadioButton</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIRadioButton(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return uiResource.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		uiResource.setSelected(pSelected);
	}
}
