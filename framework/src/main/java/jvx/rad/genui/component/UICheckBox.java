/*
 * Generic check box built like the other buttons: the factory or a subclass supplies the platform
 * check box, and the text constructor sets the untranslated text once it exists. The selected
 * state lives only on the platform check box, so isSelected always reads it back.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.ICheckBox;

/**
 * The <code>UICheckBox</code> is a generic check box.
 */
public class UICheckBox extends AbstractUIButton<ICheckBox> implements ICheckBox
{
	/**
	 * Creates a new <code>UICheckBox</code>.
	 */
	public UICheckBox()
	{
		this(UIFactoryManager.getFactory().createCheckBox());
	}

	/**
	 * Creates a new <code>UICheckBox</code> for the given platform component.
	 *
	 * @param pResource the platform component
	 */
	protected UICheckBox(ICheckBox pResource)
	{
		super(pResource);
	}

	/**
	 * Creates a new <code>UICheckBox</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UICheckBox(String pText)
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
