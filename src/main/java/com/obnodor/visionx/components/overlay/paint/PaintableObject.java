package com.obnodor.visionx.components.overlay.paint;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import jvx.rad.ui.IImage;

/**
 * Interface for a component which can be painted on a {@link Graphics2D}.
 */
public interface PaintableObject
{
    /**
     * Draws the object on the {@link Graphics2D}.
     * 
     * @param g2d the {@link Graphics2D}
     * @param paintArea the area which can be painted
     * @param borderWidth the border width
     */
    public void draw(Graphics2D g2d, Rectangle paintArea, float borderWidth);

    /**
     * Creates an image from this object.
     * 
     * @return the created image
     */
    public IImage createImage();
}	// PaintableObject
