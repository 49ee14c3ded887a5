/*
 * Generic menu container over a factory menu that keeps its own copy of the untranslated text,
 * while the platform menu shows the translated form. setText stores the text and pushes its
 * translation; updateTranslation translates the stored text again, so a change of translation
 * reaches the visible text. Image, action command, accelerator and action events go to the
 * platform menu unchanged.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.menu.IMenu;

/**
 * The <code>UIMenu</code> is a generic menu that holds menu items, sub menus and separators. The text is
 * shown translated.
 */
public class UIMenu extends UIContainer<IMenu> implements IMenu
{
	/** The untranslated text. */
	private String text;

	/**
	 * Creates a new <code>UIMenu</code>.
	 */
	public UIMenu()
	{
		super(UIFactoryManager.getFactory().createMenu());
	}

	/**
	 * Creates a new <code>UIMenu</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIMenu(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Adds a separator after the last item.
	 */
	public void addSeparator()
	{
		// The separator comes from the factory and goes through the same add path as the menu
		// items.
		add(UIFactoryManager.getFactory().createSeparator());
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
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

		// A menu that never had setText called keeps whatever text its platform menu already has.
		if (text != null)
		{
			uiResource.setText(translate(text));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return uiResource.getImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		uiResource.setImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getActionCommand()
	{
		return uiResource.getActionCommand();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActionCommand(String pActionCommand)
	{
		uiResource.setActionCommand(pActionCommand);
	}

	/**
	 * {@inheritDoc}
	 */
	public Key getAccelerator()
	{
		return uiResource.getAccelerator();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAccelerator(Key pKey)
	{
		uiResource.setAccelerator(pKey);
	}

	/**
	 * {@inheritDoc}
	 */
	public ActionHandler eventAction()
	{
		return uiResource.eventAction();
	}
}
