/*
 * Paints the rounded dark backdrop of the overlay controls into a cached ARGB image and copies
 * that image to the screen on each paint. Drawing the image also sets controls.hitArea, the
 * rounded shape that ControlsMouseListener tests releases against, so no release is accepted
 * before the first paint.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class OverlayShadowPanel extends JPanel 
{
    /**
     * Created on the first paint with the panel size at that moment; this class never recreates
     * it.
     */
    private BufferedImage image;
    /**
     * Set only when the image is created, so the shape is drawn once and later paints just copy
     * the image.
     */
    private boolean dirty;
    
	final OverlayControls controls;

	OverlayShadowPanel(OverlayControls pControls)
	{
		super();
		this.controls = pControls;
	}
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        Dimension size = getSize();
        
        if (image == null)
        {
            image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            dirty = true;
        }
        
        if (dirty)
        {
            dirty = false;
            
            Graphics2D g2D = (Graphics2D)image.getGraphics();
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);          
            
            Composite composite = g2D.getComposite();
            try
            {
                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                // metrics insets the shape by 2 px and sets the border width: a 40 x 100 panel
                // gives a rounded rectangle at 2,2 of 38 x 96 with 10 px corner arcs.
                int metrics = 2;
                RoundRectangle2D.Float rect = new RoundRectangle2D.Float(metrics, 
                		                                                 metrics, 
                                                                         size.width - metrics, 
                                                                         size.height - metrics - metrics,
                                                                         10.0f,
                                                                         10.0f);
                
                controls.hitArea = new Area(rect);                    
                
                g2D.setColor(Color.black);
                // The fill is drawn at 70 percent alpha, and the border over it at 80 percent.
                g2D.fill(controls.hitArea);
                
                // now draw the border
                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                g2D.setStroke(new BasicStroke(metrics));
                g2D.setPaint(Color.black);
                
                int lineMetrics = metrics / 2;

                // The border is one pixel shorter than the filled shape, half the stroke width.
                g2D.drawRoundRect((int)rect.x, (int)rect.y, (int)rect.width, 
                                  (int)rect.height - lineMetrics, 10, 10);
            }
            finally
            {
                g2D.setComposite(composite);        
            }
        }
        
        g.drawImage(image, 0, 0, this);
    }
}
