/*
 * Paints the overlay on top of the window: a translucent backdrop behind the inner panel with a
 * graded shadow at its edges, a dark mask with rounded cut-outs around each showing marked
 * component, and any markers that draw themselves. Every alpha is reduced by content.opacity,
 * which FadeStepTask raises while closing, so the whole overlay fades as opacity grows. Painting
 * also writes state that the mouse handlers read: content.maskArea, where clicks and hovers reach
 * no component, and content.markerAreas, the cut-outs of markers that have a click handler.
 */
package com.obnodor.visionx.components.overlay;

import com.obnodor.visionx.components.overlay.OverlayContent.Position;
import com.obnodor.visionx.components.overlay.paint.PaintableObject;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.JPanel;

import jvx.rad.ui.IComponent;

/**
 * Displays this overlay content.
 */
class OverlayPanel extends JPanel
{
	final OverlayContent content;

	OverlayPanel(OverlayContent pContent)
	{
		super();
		this.content = pContent;
	}
	
    /**
     * While closing, everything painted by super.paint, children included, gets alpha 0.5 -
     * opacity: this is 0.26 after three fade steps of 0.08 and zero from the seventh step on. The
     * old composite is restored afterwards.
     */
    @Override
    public void paint(Graphics g)
    {	
    	Composite composite = ((Graphics2D)g).getComposite();
    	if (content.closing)
    	{
            // fade out while closing
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
            		Math.max(0.5f - content.opacity, 0)));
    	}
    	
    	super.paint(g);
    	
    	if (content.closing)
    	{
    		((Graphics2D)g).setComposite(composite);
    	}    	
    }
    
    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // The preferred width of the child at contentIndex decides whether the backdrop and shadow
        // are painted at all.
        int iWidth = content.innerPanel.getComponent(content.contentIndex).getPreferredSize().getWidth();

        // set rendering hints
        Graphics2D g2D = (Graphics2D)g;
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);                        
        Composite composite = g2D.getComposite();

        Rectangle rect = null;
        Dimension dim = getSize();

        if (iWidth > 0)
        {
    		// draw mask
	        AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.8f - content.opacity, 0));
	        try {
	        	g2D.setComposite(comp);
	        	// The backdrop uses the larger of the inner panel's minimum and preferred widths.
	        	int iPanelWidth = Math.max(content.innerPanel.getMinimumSize().getWidth(), content.innerPanel.getPreferredSize().getWidth());
	            g2D.setColor(OverlayContent.maskColor);
	        	// draw panel position        	
	        	if (content.position == Position.Right)
	        	{
	                rect = new Rectangle(dim.width - iPanelWidth, 0, iPanelWidth, dim.height);
	        	}
	        	else if (content.position == Position.Left)
	        	{
	                rect = new Rectangle(0, 0, iPanelWidth, dim.height);
	        	}
	        	else
	        	{
	        		// Any position other than Right or Left centers the backdrop: a width of 1000
	        		// and a panel of 300 give x = 350.
	        		rect = new Rectangle(Math.round((dim.width - iPanelWidth) / 2.0f), 0, iPanelWidth, dim.height);  
	        	}
	            g2D.fillRect(rect.x, rect.y, rect.width, rect.height);
	            g2D.setComposite(composite);
	
	    		// draw gradient for shadow of innerPanel
	            final int iShadowParts = 8;
	            // Eight one-pixel lines step outward from the backdrop edge. The first, the
	            // separator, uses alpha 0.42, and the rest fade from 0.6 by 0.6/7 per step, giving
	            // about 0.51 for i = 1 and zero at i = 7, each less the opacity.
	            for (int i = 0; i < iShadowParts; i++)
	            {
	            	if (i == 0)
	            	{
	        			// make separator line darker
	            		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
	            			Math.max(0.42f - content.opacity, 0)));
	            	}
	            	else
	            	{
	            		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 
	            				Math.max(0.6f - (0.6f/(iShadowParts-1))*i - content.opacity, 0)));
	            	}
	            	// For Right the lines run leftward from the backdrop's left edge, for Left
	            	// rightward from its right edge, and a centered backdrop gets lines on both
	            	// sides.
	            	if (content.position == Position.Right)
	            	{
	            		g2D.drawLine(dim.width - iPanelWidth - i, 0, dim.width - iPanelWidth - i, dim.height);
	            	}
	            	else if (content.position == Position.Left)
	            	{
	            		g2D.drawLine(iPanelWidth + i, 0, iPanelWidth + i, dim.height);   	
	            	}
	            	else
	            	{
		            	g2D.drawLine(rect.x - i, 0, rect.x - i, dim.height);
		            	g2D.drawLine(rect.x + iPanelWidth + i, 0, rect.x + iPanelWidth + i, dim.height);
	            	}           	
	            }	
	        }
	        finally
			{
				g2D.setComposite(composite);
			}  
        }
        
        // draw all markers, if any
        if (content.markers != null)
        {
            try
            {
                // Marker locations are taken on screen and made relative to the content pane's
                // screen position; getLocationOnScreen throws if the content pane is not showing.
                Point rootLocation = content.rootPane.getContentPane().getLocationOnScreen();

                // draw translucent mask - use Area to build the big polygon
                if (content.markerMaskVisible)
                {
                    // radius is the corner arc of each rounded cut-out.
                    int radius = 10;                          
                    int markerCount = 0;
                    // Both areas start as the whole panel and then lose the backdrop rectangle, so
                    // the inner panel is never darkened or masked.
                    Area bigRect = new Area(new Rectangle(getSize()));
                    content.maskArea = new Area(new Rectangle(getSize()));

                    if (rect != null)
                    {
                    	Area panelRect = new Area(rect);
                    	bigRect.subtract(panelRect);
                    	content.maskArea.subtract(panelRect);
                    }

                    for (Map.Entry<IComponent, IMarker> markerEntry : content.markers.entrySet())
                    {
                        Component comp = (Component)markerEntry.getKey().getResource();
                        
                        // Markers on components that are not showing are left out of both areas
                        // and are not counted.
                        if (comp.isShowing())
                        {
                            Point compLocation = comp.getLocationOnScreen();
                            IMarker marker = markerEntry.getValue();
                            
                            // get the width, if marker's width equals -1 we take the component's width  
                            int iMarkerWidth = marker.getWidth();
                            int iHeight = marker.getHeight();
                            
                            // A marker size of -1 means the component's own width or height.
                            if (iMarkerWidth == -1)
                            {
                                iMarkerWidth = comp.getWidth();
                            }
                            if (iHeight == -1)
                            {
                                iHeight = comp.getHeight();
                            }
                            
                            // The cut-out is the marker box widened by areaPadding on each side: a
                            // component at x 40 with marker x 0 and padding 4 gives x 36 and a
                            // width of the marker width plus 8.
                            int x = compLocation.x - rootLocation.x + marker.getX() - content.areaPadding;
                            int y = compLocation.y - rootLocation.y + marker.getY() - content.areaPadding;
                            int width = iMarkerWidth + content.areaPadding + content.areaPadding;
                            int height = iHeight + content.areaPadding + content.areaPadding;
                            
                            // make sure our area is not outside of the visible area                            
                            if (x < 0)
                            {
                            	// Edges beyond the panel are clipped: x = -4 with width 30 becomes
                            	// x 0 with width 26, and the right and bottom edges are trimmed
                            	// the same way.
                            	width = width + x;
                                x = 0;	
                            }
                            if (y < 0)
                            {
                            	height = height + y;
                                y = 0;
                            }
                            
                            if ((x + width) > dim.width)
                            {
                            	width = width - ((x + width) - dim.width);
                            }
                            if ((y + height) > dim.height)
                            {
                            	height = height - ((y + height) - dim.height);
                            }
                            
                            // cut this component area out of the big mask
                            Area currentRect = new Area(new RoundRectangle2D.Float(x, y, width, height, radius, radius));
                            // The rounded, padded box is cut out of the darkened area.
                            bigRect.subtract(currentRect);

                            // now also remove the component itself from the mask area so that we can still trigger mouse events on it
                            Area componentRect = new Area(new Rectangle(compLocation.x - rootLocation.x, compLocation.y - rootLocation.y,
                                                                        iMarkerWidth, iHeight));
                            // The mask loses only a box at the component's own location with the
                            // marker's size and no padding, so the padding ring still counts as
                            // masked.
                            content.maskArea.subtract(componentRect);
                            
                            if (marker.getClickHandler() != null)
                            {
                            	// Only markers with a click handler get an area for
                            	// findClickHandler; entries are keyed by marker, so a repaint
                            	// replaces that marker's area.
                            	content.markerAreas.put(marker, currentRect);
                            }
                            markerCount++;
                        }
                    }
                    
                    // only make any darker if we have at least one visible marker
                    if (markerCount == 0)
                    {
                    	// With no showing marker nothing is darkened and maskArea is null, so
                    	// mouse events reach components everywhere.
                    	content.maskArea = null;
                    }
                    else
                    {
                    	// paint big Area 
                        AlphaComposite comp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.4f - content.opacity, 0));
                        g2D.setComposite(comp);                    
                        g.setColor(OverlayContent.maskColor);
                        g2D.fill(bigRect);
                    }
                }
                else
                {
                	// With the marker mask turned off there is no mask area at all.
                	content.maskArea = null;
                }

                // Marker drawing starts from the original composite, and each marker receives the
                // opacity so it can fade itself.
                g2D.setComposite(composite);
                g.setColor(OverlayContent.maskColor);
                // paint the individual (calculated) areas
                for (Map.Entry<IComponent, IMarker> markerEntry : content.markers.entrySet())
                {
                    Component comp = (Component)markerEntry.getKey().getResource();
                    
                    if (comp.isShowing())
                    {
                        Point compLocation = ((Component)markerEntry.getKey().getResource()).getLocationOnScreen();
                        IMarker marker = markerEntry.getValue();
                        
                        if (marker instanceof PaintableObject)
                        {
                            // get the width, if marker's width equals -1 we take the component's width  
                            int iMarkerWidth = marker.getWidth();
                            int iHeight = marker.getHeight();
                            
                            if (iMarkerWidth == -1)
                            {
                                iMarkerWidth = comp.getWidth();
                            }
                            if (iHeight == -1)
                            {
                                iHeight = comp.getHeight();
                            }
                            
                            // Drawn markers are placed at the marker position plus its offset,
                            // without padding, unlike the cut-outs.
                            int x = compLocation.x - rootLocation.x + marker.getX() + marker.getOffsetX();
                            int y = compLocation.y - rootLocation.y + marker.getY() + marker.getOffsetY();
    
                            Rectangle paintRect = new Rectangle(x, y, iMarkerWidth, iHeight);
                            ((PaintableObject)marker).draw(g2D, paintRect, content.opacity);
                        }
                    }
                }
            }
            finally
            {
                // The composite is restored even if a location lookup or a marker draw throws.
                g2D.setComposite(composite);
            }
        } 
    }
}
