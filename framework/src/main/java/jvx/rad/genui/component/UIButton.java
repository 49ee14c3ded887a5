/*
 * Generic push button. The no-arg constructor asks the factory for a platform button, and the
 * protected constructor lets subclasses pass their own. The text constructors chain to it first,
 * so the text and then the image are set on an existing platform button.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IButton;

/**
 * The <code>UIButton</code> is a generic push button. Its action listeners are called when it is pressed.
 */
public class UIButton extends AbstractUIButton<IButton> implements IButton
{
	/**
	 * Creates a new <code>UIButton</code>.
	 */
	public UIButton()
	{
		this(UIFactoryManager.getFactory().createButton());
	}

	/**
	 * Creates a new <code>UIButton</code> for the given platform component.
	 *
	 * @param pResource the platform component
	 */
	protected UIButton(IButton pResource)
	{
		super(pResource);
	}

	/**
	 * Creates a new <code>UIButton</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIButton(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Creates a new <code>UIButton</code> with a text and an image.
	 *
	 * @param pText the untranslated text
	 * @param pImage the image or <code>null</code>
	 */
	public UIButton(String pText, IImage pImage)
	{
		this(pText);

		// A null image is forwarded as given.
		setImage(pImage);
	}
}
