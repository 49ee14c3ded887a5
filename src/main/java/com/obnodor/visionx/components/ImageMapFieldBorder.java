package com.obnodor.visionx.components;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.plaf.InsetsUIResource;

/**
 * Border that paints the border of a text field but reports fixed insets of one pixel.
 */
class ImageMapFieldBorder implements Border
{
	/** fake insets **/
	private Insets insets;
	
	final JTextField field;
	final ImageMapPanel panel;
	
	ImageMapFieldBorder(ImageMapPanel panel, JTextField field)
	{
		this.panel = panel;
		this.field = field;
		
		insets = new InsetsUIResource(1, 1, 1, 1);
	}
	
	@Override
	public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height)
	{
		field.getBorder().paintBorder(component, graphics, x, y, width, height);
	}
	
	@Override
	public Insets getBorderInsets(Component component)
	{
		return insets;
	}
	
	@Override
	public boolean isBorderOpaque()
	{
		return false;
	}
}
