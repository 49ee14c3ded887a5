/*
 * Generic text field that stores the placeholder raw and hands only its translation to the
 * platform field, while the text itself goes to the platform field untranslated. updateTranslation
 * runs the base update and then re-applies the placeholder translation if a placeholder was set.
 * The type parameter lets subclasses such as UITextArea and UIPasswordField reuse all of this with
 * their own platform field type.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.ITextField;

/**
 * The <code>UITextField</code> is a generic single line text field.
 *
 * @param <C> the type of the platform text field
 */
public class UITextField<C extends ITextField> extends UIComponent<C> implements ITextField
{
	/** The untranslated placeholder. */
	private String placeholder;

	/**
	 * Creates a new <code>UITextField</code>.
	 */
	@SuppressWarnings("unchecked")
	public UITextField()
	{
		// The cast is unchecked because erasure hides C; subclasses avoid it by passing their own
		// platform field to the protected constructor.
		this((C)UIFactoryManager.getFactory().createTextField());
	}

	/**
	 * Creates a new <code>UITextField</code> with a text.
	 *
	 * @param pText the text
	 */
	public UITextField(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Creates a new <code>UITextField</code> for the given platform text field.
	 *
	 * @param pResource the platform text field
	 */
	protected UITextField(C pResource)
	{
		super(pResource);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		// Returns the untranslated placeholder kept here, not what the platform field shows.
		return placeholder;
	}

	/**
	 * Sets the placeholder. It is shown translated.
	 *
	 * @param pPlaceholder the untranslated placeholder
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		placeholder = pPlaceholder;

		uiResource.setPlaceholder(translate(pPlaceholder));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		if (placeholder != null)
		{
			uiResource.setPlaceholder(translate(placeholder));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return uiResource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		// Unlike the placeholder, the text is forwarded without translation and is not stored
		// here.
		uiResource.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return uiResource.getColumns();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		uiResource.setColumns(pColumns);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return uiResource.isBorderVisible();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		uiResource.setBorderVisible(pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public void selectAll()
	{
		// Acts on the platform field's current text.
		uiResource.selectAll();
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

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return uiResource.isEditable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		// Editability is kept only on the platform field.
		uiResource.setEditable(pEditable);
	}
}
