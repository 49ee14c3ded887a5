/*
 * Generic text label. setText stores the raw text and hands only its translation to the platform
 * label, so getText returns the untranslated value. updateTranslation runs the base update and
 * then re-applies the translation of the stored text, while the alignments go straight to the
 * platform label.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.ILabel;

/**
 * The <code>UILabel</code> is a generic text label. The text is kept untranslated and shown translated.
 */
public class UILabel extends UIComponent<ILabel> implements ILabel
{
	/** The untranslated text. */
	private String text;

	/**
	 * Creates a new <code>UILabel</code>.
	 */
	public UILabel()
	{
		this(UIFactoryManager.getFactory().createLabel());
	}

	/**
	 * Creates a new <code>UILabel</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UILabel(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Creates a new <code>UILabel</code> for the given platform label.
	 *
	 * @param pResource the platform label
	 */
	protected UILabel(ILabel pResource)
	{
		super(pResource);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// Returns the stored untranslated text, not the text the platform label shows.
		return text;
	}

	/**
	 * Sets the text. It is shown translated.
	 *
	 * @param pText the untranslated text
	 */
	public void setText(String pText)
	{
		text = pText;

		uiResource.setText(translate(pText));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// Unlike the action components there is no null check here, so translate is called with
		// the stored text even when none was set.
		uiResource.setText(translate(text));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
