/*
 * Wraps a JLabel whose text and alignments live in the Swing label itself, converted through
 * SwingUtil in both directions, so the getters report the label's current state rather than a
 * stored copy.
 */
package com.obnodor.rad.ui.swing.impl.component;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;

import com.obnodor.rad.ui.swing.impl.SwingComponent;
import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.ui.IColor;
import jvx.rad.ui.component.ILabel;

/**
 * The Swing implementation of {@link ILabel}, backed by a {@link JLabel}.
 * A label with a background color without transparency is opaque, otherwise it is transparent and paints a
 * see-through background itself over what lies behind it.
 */
public class SwingLabel extends SwingComponent<JLabel> implements ILabel
{
	/**
	 * Creates an empty label.
	 */
	public SwingLabel()
	{
		this(null);
	}

	/**
	 * Creates a label with a text.
	 *
	 * @param pText the text
	 */
	public SwingLabel(String pText)
	{
		super(new JLabel(pText)
		{
			@Override
			protected void paintComponent(Graphics pGraphics)
			{
				// The see-through background is painted before the label's own painting, so the
				// text and icon end up on top of it.
				paintSeeThroughBackground(this, pGraphics);

				super.paintComponent(pGraphics);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return resource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		resource.setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return SwingUtil.fromSwingHorizontal(resource.getHorizontalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		resource.setHorizontalAlignment(SwingUtil.toSwingHorizontal(pHorizontalAlignment));
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return SwingUtil.fromSwingVertical(resource.getVerticalAlignment());
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		resource.setVerticalAlignment(SwingUtil.toSwingVertical(pVerticalAlignment));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		super.setBackground(pBackground);

		// The color resource is cast to an AWT Color; a null IColor yields no color.
		Color color = pBackground == null ? null : (Color)pBackground.getResource();

		// The label is opaque only for a fully opaque color with alpha 255. A color with alpha
		// 128, or no color, leaves it transparent, so Swing paints what lies behind and the paint
		// override adds the translucent color.
		resource.setOpaque(color != null && color.getAlpha() == 255);
	}
}
