/*
 * Adapts a Swing text component to ITextField through two references. The resource is the
 * component placed in the layout and carries the border. The text component receives the text,
 * editing, placeholder, selection and events. Both are the same object for a plain field and
 * differ when the text sits inside a wrapper such as a scroll pane. Alignments are kept in fields,
 * so the getters return exactly what was set, and are pushed to Swing where the component supports
 * them.
 */
package com.obnodor.rad.ui.swing.impl.component;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.ui.component.ITextField;

/**
 * The base of the Swing text fields: text, editability, placeholder and border.
 *
 * @param <C> the type of the resource
 * @param <T> the type of the text component
 */
public abstract class AbstractSwingTextField<C extends JComponent, T extends JTextComponent> extends SwingComponent<C> implements ITextField
{
	/** the client property for a placeholder text that look and feels such as FlatLaf paint. */
	public static final String PROPERTY_PLACEHOLDER = "JTextField.placeholderText";

	/** the text component. */
	protected final T textComponent;

	/** the placeholder. */
	private String placeholder;

	/** the border shown when the border is visible. */
	private Border visibleBorder;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_LEFT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/**
	 * Creates a text field.
	 *
	 * @param pResource the resource
	 * @param pTextComponent the text component inside the resource (or the resource itself)
	 */
	protected AbstractSwingTextField(C pResource, T pTextComponent)
	{
		super(pResource);

		textComponent = pTextComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Component getEventComponent()
	{
		// Events come from the text component rather than the resource, so listeners still see
		// input when the text sits inside a wrapper.
		return textComponent;
	}

	/**
	 * Gets the text component.
	 *
	 * @return the text component
	 */
	public T getTextComponent()
	{
		return textComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return textComponent.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		textComponent.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		return textComponent.isEditable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		textComponent.setEditable(pEditable);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPlaceholder()
	{
		return placeholder;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPlaceholder(String pPlaceholder)
	{
		placeholder = pPlaceholder;
		// The placeholder is stored on the text component as a client property, so it shows only
		// where the look and feel paints that property; the repaint makes a change visible at
		// once.
		textComponent.putClientProperty(PROPERTY_PLACEHOLDER, pPlaceholder);
		textComponent.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		// visibleBorder holds the saved border only while the border is hidden, so null means
		// visible.
		return visibleBorder == null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		if (pVisible && visibleBorder != null)
		{
			// Restores the saved border and clears the slot, which marks the border visible again;
			// repeating a call with the same value does nothing.
			resource.setBorder(visibleBorder);
			visibleBorder = null;
		}
		else if (!pVisible && visibleBorder == null)
		{
			// The real border is saved and replaced by an empty border with the same insets, so
			// the text keeps its place when the border disappears; with no border the insets are
			// all zero.
			visibleBorder = resource.getBorder();

			Insets insets = visibleBorder == null ? new Insets(0, 0, 0, 0) : visibleBorder.getBorderInsets(resource);

			resource.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void selectAll()
	{
		textComponent.selectAll();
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
		horizontalAlignment = pHorizontalAlignment;

		// Only a JTextField has a horizontal alignment; for other text components the value is
		// just stored.
		if (textComponent instanceof javax.swing.JTextField)
		{
			((javax.swing.JTextField)textComponent).setHorizontalAlignment(
				com.obnodor.rad.ui.swing.impl.SwingUtil.toSwingHorizontal(pHorizontalAlignment));
		}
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
		// Maps top to 0, bottom to 1 and any other value to 0.5 on the Y alignment, e.g.
		// ALIGN_CENTER gives 0.5.
		textComponent.setAlignmentY(pVerticalAlignment == ALIGN_TOP ? 0f : pVerticalAlignment == ALIGN_BOTTOM ? 1f : 0.5f);
	}
}
