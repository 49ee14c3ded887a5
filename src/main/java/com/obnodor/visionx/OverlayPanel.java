/*
 * Paints the picker's overlay: a faint gray wash over the whole panel, a darker band behind the
 * hint label, and an orange fill over the picker's hovered component while that component is
 * showing. It reads the owner's hintLabel and hoveredComponent on every paint, so the picker must
 * repaint after changing them. The original composite is restored in finally so later painting
 * with the same Graphics is not left translucent.
 */
package com.obnodor.visionx;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;

import javax.swing.JPanel;

class OverlayPanel extends JPanel
{
	final EmbeddedApplication application;
	
	final ComponentPicker owner;
	
	OverlayPanel(ComponentPicker pOwner, LayoutManager pLayoutManager, EmbeddedApplication application)
	{
		super(pLayoutManager);
		this.owner = pOwner;
		this.application = application;
	}

	@Override
	protected void paintComponent(Graphics pGraphics)
	{
		Graphics2D g2 = (Graphics2D)pGraphics;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		Composite composite = g2.getComposite();
		
		try
		{
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2.setColor(Color.gray);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2.setColor(Color.black);
			// The band is the hint label's height plus 20, covering the label placed 10 px from
			// the top; a label 20 px high gives a band 40 px high.
			g2.fillRect(0, 0, getWidth(), owner.hintLabel.getHeight() + 20);
			
			// The isShowing check comes first because getLocationOnScreen throws for a component
			// that is not showing.
			if (owner.hoveredComponent != null && owner.hoveredComponent.isShowing())
			{
				Point location = owner.hoveredComponent.getLocationOnScreen();
				Point selfLocation = getLocationOnScreen();
				
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
				g2.setColor(Color.orange);
				// Converts the hovered component's screen position into panel coordinates. A
				// component at (400,300) on screen over a panel at (100,80) is filled from
				// (300,220).
				g2.fillRect(location.x - selfLocation.x, location.y - selfLocation.y, owner.hoveredComponent.getWidth(), owner.hoveredComponent.getHeight());
			}
		}
		finally
		{
			g2.setComposite(composite);
		}
	}
}
