/*
 * Wraps a platform toggle button created by the current factory and forwards the selected state to
 * it, so the selection is held only by the platform button. The public constructors chain down to
 * the protected one, which hands the platform button to the generic button base.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.IToggleButton;

/**
 * The <code>UIToggleButton</code> is a generic button that keeps its selection.
 */
public class UIToggleButton extends AbstractUIButton<IToggleButton> implements IToggleButton
{
	/**
	 * Creates a new <code>UIToggleButton</code>.
	 */
	public UIToggleButton()
	{
		this(UIFactoryManager.getFactory().createToggleButton());
	}

	/**
	 * Creates a new <code>UIToggleButton</code> for the given platform component.
	 *
	 * @param pResource the platform component
	 */
	protected UIToggleButton(IToggleButton pResource)
	{
		super(pResource);
	}

	/**
	 * Creates a new <code>UIToggleButton</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIToggleButton(String pText)
	{
		this();

		// Runs after this(), once the platform button exists to receive the text.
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
