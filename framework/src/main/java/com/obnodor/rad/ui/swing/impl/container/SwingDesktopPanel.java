package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Color;

import javax.swing.JDesktopPane;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IColor;
import jvx.rad.ui.container.IDesktopPanel;

/**
 * The Swing implementation of {@link IDesktopPanel}, backed by a {@link JDesktopPane} that holds internal
 * frames.
 */
public class SwingDesktopPanel extends SwingContainer<JDesktopPane> implements IDesktopPanel
{
	/**
	 * Creates a desktop panel.
	 */
	public SwingDesktopPanel()
	{
		super(new JDesktopPane());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		super.setBackground(pBackground);

		Color color = pBackground == null ? null : (Color)pBackground.getResource();

		resource.setOpaque(color == null || color.getAlpha() > 0);
	}
}
