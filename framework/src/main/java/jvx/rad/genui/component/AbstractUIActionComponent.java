/*
 * Base for generic action components. setText stores the raw text and hands only translate(text)
 * to the platform component, so getText returns the untranslated value while the platform shows
 * the translation. updateTranslation first runs the base class update and then re-applies the
 * translation of the stored text. Action command, accelerator and action handler go straight to
 * the platform component.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;

/**
 * The <code>AbstractUIActionComponent</code> is the base of generic components that fire actions,
 * e.g. buttons and menu items. The text is kept untranslated and shown translated.
 *
 * @param <C> the type of the platform component
 */
public abstract class AbstractUIActionComponent<C extends IActionComponent> extends UIComponent<C> implements IActionComponent
{
	/** The untranslated text. */
	private String text;

	/**
	 * Creates a new <code>AbstractUIActionComponent</code>.
	 *
	 * @param pComponent the platform component
	 */
	protected AbstractUIActionComponent(C pComponent)
	{
		super(pComponent);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// Returns the untranslated text kept here, not what the platform component shows.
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// When no text was set, the platform text is left untouched.
		if (text != null)
		{
			uiResource.setText(translate(text));
		}
	}
}
