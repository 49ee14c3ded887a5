/*
 * Paints a half-transparent overlay over the whole panel after normal painting, but only while the
 * light box is visible. The previous composite is put back afterwards, so later painting is not
 * affected.
 */
package com.obnodor.visionx.components;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

class LightBoxPanel extends JPanel
{
	final LightBox box;
	
	LightBoxPanel(LightBox box)
	{
		super();
		this.box = box;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		if (box.visible)
		{
			Composite composite = ((Graphics2D)g).getComposite();
			
			// The composite is built once, then cached on the light box, and reused by later
			// paints.
			if (box.composite == null)
			{
				box.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
			}
			
			((Graphics2D)g).setComposite(box.composite);
			g.setColor(LightBox.overlayColor);
			g.fillRect(0, 0, getSize().width, getSize().height);
			((Graphics2D)g).setComposite(composite);
	
			validate();
		}
	}
}
