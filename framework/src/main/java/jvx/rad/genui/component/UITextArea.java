/*
 * Multi-line variant of UITextField that passes a platform text area from the factory to the
 * protected constructor and adds rows and word wrap, both forwarded unchanged.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.ITextArea;

/**
 * The <code>UITextArea</code> is a generic multi line text field.
 */
public class UITextArea extends UITextField<ITextArea> implements ITextArea
{
	/**
	 * Creates a new <code>UITextArea</code>.
	 */
	public UITextArea()
	{
		super(UIFactoryManager.getFactory().createTextArea());
	}

	/**
	 * Creates a new <code>UITextArea</code> with a text.
	 *
	 * @param pText the text
	 */
	public UITextArea(String pText)
	{
		this();

		// The text is forwarded as is, not translated the way a placeholder is.
		setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRows()
	{
		return uiResource.getRows();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRows(int pRows)
	{
		uiResource.setRows(pRows);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setWordWrap(boolean pWordWrap)
	{
		uiResource.setWordWrap(pWordWrap);
	}
}
