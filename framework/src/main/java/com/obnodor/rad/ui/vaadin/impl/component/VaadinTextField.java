/*
 * Wraps any Vaadin text field type, so the password field and the text area share one
 * implementation. The public constructor builds a plain TextField, while subclasses pass their own
 * field to the protected constructor, which applies the column width. Text, editability,
 * placeholder and selection go straight to the Vaadin field. Columns, border and alignment are
 * kept in fields and turned into a width or CSS classes.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.TextField;

import jvx.rad.ui.component.ITextField;

/**
 * The Vaadin implementation of {@link ITextField}: a Vaadin text field. The columns set the width in
 * <code>em</code>; the alignments become CSS classes.
 *
 * @param <C> the type of the Vaadin text field
 */
public class VaadinTextField<C extends AbstractTextField> extends VaadinComponent<C> implements ITextField
{
	/** the columns. */
	private int columns = 10;

	/** whether the border is visible. */
	private boolean borderVisible = true;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_LEFT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/**
	 * Creates a new text field.
	 */
	@SuppressWarnings("unchecked")
	public VaadinTextField()
	{
		// The cast is unchecked because C is only fixed by the caller; this path always creates a
		// plain TextField.
		this((C)new TextField());
	}

	/**
	 * Creates a new text field for the given Vaadin text field.
	 *
	 * @param pTextField the Vaadin text field
	 */
	protected VaadinTextField(C pTextField)
	{
		super(pTextField);

		// Field initializers have run by now, so this applies the default of 10 columns as a width
		// of 10 em.
		setColumns(columns);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		// null becomes the empty string, so getText afterwards returns "" rather than null.
		resource.setValue(pText == null ? "" : pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumns()
	{
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumns(int pColumns)
	{
		columns = pColumns;

		// For example, 20 columns give a width of 20 em; 0 or a negative count leaves the width
		// undefined, so the field takes its natural size.
		if (pColumns > 0)
		{
			resource.setWidth(pColumns, com.vaadin.server.Sizeable.Unit.EM);
		}
		else
		{
			resource.setWidthUndefined();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return borderVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		borderVisible = pVisible;

		// The Valo borderless style is added or removed, so calling twice with the same value
		// leaves at most one such class.
		if (pVisible)
		{
			resource.removeStyleName(com.vaadin.ui.themes.ValoTheme.TEXTFIELD_BORDERLESS);
		}
		else
		{
			resource.addStyleName(com.vaadin.ui.themes.ValoTheme.TEXTFIELD_BORDERLESS);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void selectAll()
	{
		resource.selectAll();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		// Editable is the inverse of the Vaadin read-only flag, so both setters and getters go
		// through that one flag.
		return !resource.isReadOnly();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		resource.setReadOnly(!pEditable);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		return resource.getPlaceholder();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		resource.setPlaceholder(pPlaceholder);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		// The class for the old alignment is removed first, so only one jvxalign-h class remains
		// on the field.
		resource.removeStyleName("jvxalign-h" + horizontalAlignment);
		horizontalAlignment = pHorizontalAlignment;
		resource.addStyleName("jvxalign-h" + horizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

}	// VaadinTextField
