/*
 * Wraps a Swing panel so the framework's container API places components on it, and keeps the
 * opaque flag in step with the background. A fully opaque color makes the panel opaque; anything
 * else leaves it transparent. The default panel overrides isOpaque and paintComponent so that a
 * partly transparent background blends with what lies behind it.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IPanel;

/**
 * The Swing implementation of {@link IPanel}, backed by a {@link JPanel} without layout until one is set.
 * A panel with a background color without transparency is opaque, otherwise it is transparent and paints a
 * see-through background itself over what lies behind it.
 */
public class SwingPanel extends SwingContainer<JPanel> implements IPanel
{
	/**
	 * Creates a panel.
	 */
	public SwingPanel()
	{
		this(new JPanel(null)
		{
			// Example: a background with alpha 128 makes this report false even after
			// setOpaque(true), so Swing paints the parent first.
			@Override
			public boolean isOpaque()
			{
				// also when set opaque, Swing must paint what lies behind a see-through background
				return super.isOpaque() && !(isBackgroundSet() && getBackground().getAlpha() < 255);
			}

			@Override
			protected void paintComponent(Graphics pGraphics)
			{
				// Runs before the standard painting, which fills the background only when the
				// panel reports itself opaque.
				paintSeeThroughBackground(this, pGraphics);

				super.paintComponent(pGraphics);
			}
		});
	}

	/**
	 * Creates a panel for a Swing panel.
	 *
	 * @param pPanel the Swing panel
	 */
	protected SwingPanel(JPanel pPanel)
	{
		super(pPanel);

		// Starts transparent until setBackground sets a fully opaque color.
		pPanel.setOpaque(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		super.setBackground(pBackground);

		Color color = pBackground == null ? null : (Color)pBackground.getResource();

		// A null color or any alpha below 255 keeps the panel transparent.
		resource.setOpaque(color != null && color.getAlpha() == 255);
	}
}
