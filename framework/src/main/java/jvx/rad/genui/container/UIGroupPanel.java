/*
 * Creates a platform group panel and keeps the untranslated title beside it, sending only the
 * translated title to the platform. The kept text lets updateTranslation translate the same title
 * again after a language change, because the platform only knows the translated form.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IGroupPanel;

/**
 * The <code>UIGroupPanel</code> is a generic panel with a titled border. The title is shown translated.
 */
public class UIGroupPanel extends UIContainer<IGroupPanel> implements IGroupPanel
{
	/** The untranslated title. */
	private String text;

	/**
	 * Creates a new <code>UIGroupPanel</code>.
	 */
	public UIGroupPanel()
	{
		super(UIFactoryManager.getFactory().createGroupPanel());
	}

	/**
	 * Creates a new <code>UIGroupPanel</code> with a title.
	 *
	 * @param pText the untranslated title
	 */
	public UIGroupPanel(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Creates a new <code>UIGroupPanel</code> with a layout and a title.
	 *
	 * @param pLayout the layout
	 * @param pText the untranslated title
	 */
	public UIGroupPanel(ILayout pLayout, String pText)
	{
		this(pText);

		setLayout(pLayout);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Sets the title. It is shown translated.
	 *
	 * @param pText the untranslated title
	 */
	public void setText(String pText)
	{
		// getText returns this stored value, not the translated text shown by the platform.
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

		// Translates the stored title again so that the platform shows it in the new language.
		uiResource.setText(translate(text));
	}
}
