package com.obnodor.visionx.components;

import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.VisionXUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounded corner border for the search box.
 */
public final class SearchBox$RoundedCornerBorder extends AbstractBorder
{	
	/**
	 * Border color for rounded corner border.
	 */
	private final static Color BORDER_COLOR  = new Color(93, 115, 129);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paintBorder(Component c, Graphics g,
			int x, int y, int width, int height)
	{
		// A copy of the Graphics object is used, so the antialiasing hint and color changes do not
		// leak to the caller; it is disposed at the end.
		Graphics2D graphics = (Graphics2D)g.create();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The arc is one pixel less than the height, so the short sides become full semicircles;
		// for example, height 25 gives an arc of 24.
		int border  = height-1;
		// The shape is inset by one pixel on each side so that the stroke stays inside the
		// component bounds.
		RoundRectangle2D r = new RoundRectangle2D.Float
		(
		 		x+1, 
		 		y+1, 
		 		width-2, 
		 		height-2, 
		 		border, 
		 		border
		);
		graphics.setColor((Color)SearchBox.COLOR_BOX.getResource());
		graphics.fill(r);
		graphics.setColor(BORDER_COLOR);
		graphics.draw(r);
		graphics.dispose();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Insets getBorderInsets(Component c)
	{
		if (VisionXUtil.isFlatLaF())
		{
			return new Insets(6, 4, 6, 4);
		}
		else if (SwingFactory.isMacLaF())
		{
			return new Insets(6, 4, 6, 0);
		}
		return new Insets(6, 4, 6, 2);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// These values must match the overload above that has no insets argument, so both report
		// the same insets for each look and feel.
		insets.left = 4;
		if (VisionXUtil.isFlatLaF())
		{
			insets.right = 4;
		}
		else if (SwingFactory.isMacLaF())
		{
			insets.right = 0;
		}
		else
		{
			insets.right = 2;
		}
		insets.top = 6;
		insets.bottom = 6;
		return insets;
	}
}
