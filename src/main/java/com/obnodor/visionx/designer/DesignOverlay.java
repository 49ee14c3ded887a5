/*
 * Paints the designer's decorations over the panel's normal painting, but only while the owning
 * DesignPanel is in design mode. The decorations are the selection outline, the highlighted drop
 * parent with grid dots, the drop area with its constraints text, anchor and dragger measurements,
 * inline labels, resize handles, a positioner info bubble and a strip of customizer buttons. All
 * geometry is read from designPanel.uiDesignPanel on every paint, so the overlay only renders
 * state kept elsewhere. It also writes state back into the DesignPanel: it lazily caches font
 * metrics and alpha composites, sets or clears infoRectangle on every path through paint, and
 * moves each customizer button's rectangle to where it was painted.
 */
package com.obnodor.visionx.designer;

import com.obnodor.visionx.designer.customizer.CustomizerButton;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IFrame;

/**
 * The <code>DesignOverlay</code> is used to draw the selection and the drop area.
 */
class DesignOverlay extends JPanel
{
	/**
	 * Owning panel: its flags, colors and uiDesignPanel are read during painting, and its cache
	 * fields and infoRectangle are written here.
	 */
	final DesignPanel designPanel;
	
	DesignOverlay(DesignPanel aDesignPanel, LayoutManager layout)
	{
		// The layout manager only arranges this panel's own child components; the decorations are
		// painted by hand on top of them.
		super(layout);
		designPanel = aDesignPanel;
	}
	
	@Override
	public void paint(Graphics gr)
	{
		// Outside design mode only the standard painting runs and infoRectangle is cleared; inside
		// it the children are painted first so that every decoration lands above them.
		if (designPanel.designMode)
		{
			super.paint(gr);
	
			Graphics2D g2 = (Graphics2D)gr;
			
			// Set after super.paint, so the antialiasing applies to the outlines, polygons and
			// round rectangles drawn below.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			IComponent targetComponent = designPanel.uiDesignPanel.getSelectedComponent();
			IRectangle targetBounds = designPanel.uiDesignPanel.getSelectedComponentBounds();
			
			// a modal frame (a wizard) or its blocker in front of the selection takes its mouse: no handles over it
			if (targetBounds != null && !designPanel.glassPane.contains(targetBounds.getX() + targetBounds.getWidth() / 2, targetBounds.getY() + targetBounds.getHeight() / 2))
			{
				// With no target, paint falls through to the final else, which only clears
				// infoRectangle. Only the center of the bounds is tested: bounds (100, 40, 60, 20)
				// probe the point (130, 50).
				targetComponent = null;
			}
			
			// rect is reused: first for the clipping bounds, then for the selected parent's bounds
			// (the origin for all parent-relative drop and anchor geometry), and finally for each
			// drag handle.
			Rectangle rect;
			Rectangle rect2;
			
			if (targetComponent != null)
			{
				// The original clip is restored at different points depending on whether the
				// target has a parent or is a frame.
				Shape shapeBackup = gr.getClip();
				
				IRectangle clippingBounds = designPanel.uiDesignPanel.getClippingBounds();
				
				if (clippingBounds != null)
				{
					rect = (Rectangle)clippingBounds.getResource();
						 
					// clipRect intersects with the existing clip, so everything up to the restore
					// stays inside the clipping bounds.
					gr.clipRect(rect.x, rect.y, rect.width, rect.height);
				}
				
				IRectangle frameParentBounds = designPanel.uiDesignPanel.getFrameParentBounds();
				IRectangle selectedParentBounds = designPanel.uiDesignPanel.getSelectedParentBounds();
				
				// Parent decorations need a parent's bounds and a non-frame target, and are shown
				// only while dropping onto an existing parent is allowed.
				if (selectedParentBounds != null && !(targetComponent instanceof IFrame)
					&& designPanel.uiDesignPanel.isDropOnExistingParentAllowed())
				{
					rect = (Rectangle)selectedParentBounds.getResource();
					
					gr.setColor(DesignPanel.colorHighlight);
					// Subtracting 1 keeps the one-pixel outline inside the width by height area,
					// because drawRect covers width + 1 pixels.
					gr.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
					
					if (designPanel.gridEnabled)
					{
						// Rounds the parent's left and top edges up to the next multiple of
						// gridGap, for example x = 23 with gap 10 gives (23 + 9) / 10 * 10 = 30.
						// gridGap must be positive for this division and for the loops.
						int i = (rect.x + designPanel.gridGap - 1) / designPanel.gridGap * designPanel.gridGap;
						int j = (rect.y + designPanel.gridGap - 1) / designPanel.gridGap * designPanel.gridGap;

						gr.setColor(DesignPanel.colorRed);
						// One-pixel dots on the overlay-wide grid, clipped to the parent's area,
						// so the dots line up with absolute grid positions rather than with the
						// parent's corner.
						for (int a = i; a < rect.x + rect.width; a += designPanel.gridGap)
						{
							for (int b = j; b < rect.y + rect.height; b += designPanel.gridGap)
							{
								gr.fillRect(a, b, 1, 1);
							}
						}
					}
					
					IRectangle rimg = designPanel.uiDesignPanel.getDropArea();
					
					if (rimg != null)
					{
						// Rectangle.getBounds returns a copy, so shifting it from parent-relative
						// to overlay coordinates leaves the stored drop area unchanged.
						Rectangle imgRect = ((Rectangle)rimg.getResource()).getBounds();
						imgRect.x 	+= rect.x;
						imgRect.y 	+= rect.y;

						gr.setColor(DesignPanel.colorShadow);
						gr.fillRect(imgRect.x, imgRect.y, imgRect.width, imgRect.height);

						String str = designPanel.uiDesignPanel.getConstraintsText();
						
						if (str != null)
						{
							if (designPanel.titleFontMetrics == null)
							{
								designPanel.titleFontMetrics = getFontMetrics(getFont());
							}
							
							Rectangle2D constraintsBounds = designPanel.titleFontMetrics.getStringBounds(str, gr);

							gr.setColor(DesignPanel.colorTransparent);
							// Centers the text in the drop area; subtracting getY (the negative
							// ascent) turns the top of the box into a baseline. A drop area at y =
							// 100 with height 40 and text bounds of height 16 and y = -12 puts the
							// baseline at 100 + 12 + 12 = 124.
							gr.drawString(str, imgRect.x + (imgRect.width - (int)constraintsBounds.getWidth()) / 2,  imgRect.y + (imgRect.height - (int)constraintsBounds.getHeight()) / 2 - (int)constraintsBounds.getY());
						}
					}

					// Each row is a chain: its first entry is the anchor line itself, and every
					// later entry is measured against the entry before it.
					IRectangle[][] anchors = designPanel.uiDesignPanel.getAnchors();
					
					if (anchors != null)
					{
						Rectangle rect2prev;
						boolean line;
						
						for (int i = 0; i < anchors.length; i++)
						{
							rect2 = ((Rectangle)anchors[i][0].getResource()).getBounds();
							
							// A zero width marks a vertical anchor, which decides whether the
							// measurements run horizontally or vertically.
							line = rect2.getWidth() == 0;
							
							//anchor from left or top bounds
							rect2.x += rect.x;
							rect2.y += rect.y;
							
							//anchor to right or bottom bounds
							rect2.width += rect2.x;
							// width and height now hold end coordinates for drawLine, not sizes.
							// For example (10, 5, 0, 30) inside a parent at (100, 50) becomes the
							// line from (110, 55) to (110, 85).
							rect2.height += rect2.y;
							
							gr.setColor(DesignPanel.colorHighlightAlt);
							gr.drawLine(rect2.x, rect2.y, rect2.width, rect2.height);

							if (line)
							{
								for (int j = 1; j < anchors[i].length; j++)
								{
									// rect2prev keeps the previous entry already converted to
									// overlay coordinates, so each measurement spans two
									// consecutive anchors in the chain.
									rect2prev = rect2;
									
									rect2 = ((Rectangle)anchors[i][j].getResource()).getBounds();
									
									//anchor from left or top bounds
									rect2.x += rect.x;
									rect2.y += rect.y;
									
									//anchor to right or bottom bounds
									rect2.width += rect2.x;
									rect2.height += rect2.y;
									
									gr.setColor(DesignPanel.colorHighlightAlt);
									gr.drawLine(rect2prev.x, rect2.y - 4, rect2.x, rect2.y - 4);
									gr.drawLine(rect2prev.x, rect2.height + 4, rect2.x, rect2.height + 4);
									
									// Short vertical ticks mark the starting anchor on both
									// dimension lines.
									gr.drawLine(rect2prev.x, rect2.y - 6, rect2prev.x, rect2.y - 2);
									gr.drawLine(rect2prev.x, rect2.height + 6, rect2prev.x, rect2.height + 2);

									// The arrowheads point left when this anchor lies left of the
									// previous one, and right otherwise.
									if (rect2.x < rect2prev.x)
									{
										gr.drawPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.y - 6, rect2.y - 2, rect2.y - 4}, 3);
										gr.drawPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
										gr.fillPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.y - 6, rect2.y - 2, rect2.y - 4}, 3);
										gr.fillPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
									}
									else
									{
										gr.drawPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.y - 2, rect2.y - 6, rect2.y - 4}, 3);
										gr.drawPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
										gr.fillPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.y - 2, rect2.y - 6, rect2.y - 4}, 3);
										gr.fillPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
									}
									gr.setColor(DesignPanel.colorBorderLight);
									// The anchor line itself is drawn last, over the measurement
									// lines, in the border color.
									gr.drawLine(rect2.x, rect2.y, rect2.width, rect2.height);
								}
							}
							else
							{
								for (int j = 1; j < anchors[i].length; j++)
								{
									rect2prev = rect2;
									
									rect2 = ((Rectangle)anchors[i][j].getResource()).getBounds();
									
									//anchor from left or top bounds
									rect2.x += rect.x;
									rect2.y += rect.y;
									
									//anchor to right or bottom bounds
									rect2.width += rect2.x;
									rect2.height += rect2.y;
									
									gr.setColor(DesignPanel.colorHighlightAlt);
									gr.drawLine(rect2.x - 4, rect2prev.y, rect2.x - 4, rect2.y);
									gr.drawLine(rect2.width + 4, rect2prev.y, rect2.width + 4, rect2.y);
									
									gr.drawLine(rect2.x - 6, rect2prev.y, rect2.x - 2, rect2prev.y);
									gr.drawLine(rect2.width + 6, rect2prev.y, rect2.width + 2, rect2prev.y);

									// The arrowheads point up when this anchor lies above the
									// previous one, and down otherwise.
									if (rect2.y < rect2prev.y)
									{
										gr.drawPolygon(new int[]{rect2.x - 6, rect2.x - 2, rect2.x - 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.drawPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.x - 6, rect2.x - 2, rect2.x - 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
									}
									else
									{
										gr.drawPolygon(new int[]{rect2.x - 2, rect2.x - 6, rect2.x - 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.drawPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.x - 2, rect2.x - 6, rect2.x - 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
									}
									gr.setColor(DesignPanel.colorBorderLight);
									gr.drawLine(rect2.x, rect2.y, rect2.width, rect2.height);
								}
							}
						}
					}

					IRectangle[][] anchorDragger = designPanel.uiDesignPanel.getAnchorDragger();
					// The defaults array may be null or shorter than the dragger array; the index
					// check below treats missing entries as non-default.
					boolean[] anchorDraggerDefaults = designPanel.uiDesignPanel.isAnchorDraggerDefault();
					if (anchorDragger != null)
					{
						Rectangle rect2prev;
						boolean line;
						
						for (int i = 0; i < anchorDragger.length; i++)
						{
							rect2 = ((Rectangle)anchorDragger[i][0].getResource()).getBounds();
							
							line = rect2.getWidth() == 0;
							
							//anchor from left or top bounds
							rect2.x += rect.x;
							rect2.y += rect.y;
							
							//anchor to right or bottom bounds
							rect2.width += rect2.x - 1;
							// Unlike the anchors, the first dragger entry's end is reduced by 1 to
							// the last pixel inside it, so for x = 110 and width 30 the end is
							// 139.
							rect2.height += rect2.y - 1;

							if (designPanel.titleFontMetrics == null)
							{
								// Also makes sure that titleFontMetrics exists for the positioner
								// info bubble further down, which reads it without its own null
								// check.
								designPanel.titleFontMetrics = getFontMetrics(getFont());
							}
							
							// Default draggers share the anchor color; all others use the
							// selection color.
							if (anchorDraggerDefaults != null && i < anchorDraggerDefaults.length && anchorDraggerDefaults[i])
							{	
								gr.setColor(DesignPanel.colorHighlightAlt);
							}
							else
							{
								gr.setColor(DesignPanel.colorSelection);
							}
							
							if (line)
							{
								// Vertical handle: an 8-point outline made of a 10 px wide
								// triangle at each end, pointing inward with tips 8 px from the
								// ends, joined by a zero-width spine. It is both stroked and
								// filled.
								gr.drawPolygon(new int[]{rect2.x, rect2.x - 5, rect2.x + 5, rect2.x, rect2.x, rect2.x + 5, rect2.x - 5, rect2.x}, new int[]{rect2.y + 8, rect2.y, rect2.y, rect2.y + 8, rect2.height - 8, rect2.height, rect2.height, rect2.height - 8}, 8);
								gr.fillPolygon(new int[]{rect2.x, rect2.x - 5, rect2.x + 5, rect2.x, rect2.x, rect2.x + 5, rect2.x - 5, rect2.x}, new int[]{rect2.y + 8, rect2.y, rect2.y, rect2.y + 8, rect2.height - 8, rect2.height, rect2.height, rect2.height - 8}, 8);

								for (int j = 1; j < anchorDragger[i].length; j++)
								{
									rect2prev = rect2;
									
									rect2 = ((Rectangle)anchorDragger[i][j].getResource()).getBounds();
									
									//anchor from left or top bounds
									rect2.x += rect.x;
									rect2.y += rect.y;
									
									//anchor to right or bottom bounds
									rect2.width += rect2.x;
									rect2.height += rect2.y;
									
									gr.setColor(DesignPanel.colorHighlightAlt);
									gr.drawLine(rect2prev.x, rect2.y - 4, rect2.x, rect2.y - 4);
									gr.drawLine(rect2prev.x, rect2.height + 4, rect2.x, rect2.height + 4);
									
									gr.drawLine(rect2prev.x, rect2.y - 6, rect2prev.x, rect2.y - 2);
									gr.drawLine(rect2prev.x, rect2.height + 6, rect2prev.x, rect2.height + 2);

									if (rect2.x < rect2prev.x)
									{
										gr.drawPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.y - 6, rect2.y - 2, rect2.y - 4}, 3);
										gr.drawPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
										gr.fillPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.y - 6, rect2.y - 2, rect2.y - 4}, 3);
										gr.fillPolygon(new int[]{rect2.x + 4, rect2.x + 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
									}
									else
									{
										gr.drawPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.y - 2, rect2.y - 6, rect2.y - 4}, 3);
										gr.drawPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
										gr.fillPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.y - 2, rect2.y - 6, rect2.y - 4}, 3);
										gr.fillPolygon(new int[]{rect2.x - 4, rect2.x - 4, rect2.x}, new int[]{rect2.height + 6, rect2.height + 2, rect2.height + 4}, 3);
									}
									gr.setColor(DesignPanel.colorBorderLight);
									gr.drawLine(rect2.x, rect2.y, rect2.width, rect2.height);
								}
							}
							else
							{
								// Horizontal handle: the same shape turned on its side, with
								// triangles 10 px tall and tips 8 px in from each end.
								gr.drawPolygon(new int[]{rect2.x + 8, rect2.x, rect2.x, rect2.x + 8, rect2.width - 8, rect2.width, rect2.width, rect2.width - 8}, new int[]{rect2.y, rect2.y - 5, rect2.y + 5, rect2.y, rect2.y, rect2.y + 5, rect2.y - 5, rect2.y}, 8);
								gr.fillPolygon(new int[]{rect2.x + 8, rect2.x, rect2.x, rect2.x + 8, rect2.width - 8, rect2.width, rect2.width, rect2.width - 8}, new int[]{rect2.y, rect2.y - 5, rect2.y + 5, rect2.y, rect2.y, rect2.y + 5, rect2.y - 5, rect2.y}, 8);

								for (int j = 1; j < anchorDragger[i].length; j++)
								{
									rect2prev = rect2;
									
									rect2 = ((Rectangle)anchorDragger[i][j].getResource()).getBounds();
									
									//anchor from left or top bounds
									rect2.x += rect.x;
									rect2.y += rect.y;
									
									//anchor to right or bottom bounds
									rect2.width += rect2.x;
									rect2.height += rect2.y;
									
									gr.setColor(DesignPanel.colorHighlightAlt);
									gr.drawLine(rect2.x - 4, rect2prev.y, rect2.x - 4, rect2.y);
									gr.drawLine(rect2.width + 4, rect2prev.y, rect2.width + 4, rect2.y);
									
									gr.drawLine(rect2.x - 6, rect2prev.y, rect2.x - 2, rect2prev.y);
									gr.drawLine(rect2.width + 6, rect2prev.y, rect2.width + 2, rect2prev.y);

									if (rect2.y < rect2prev.y)
									{
										gr.drawPolygon(new int[]{rect2.x - 6, rect2.x - 2, rect2.x - 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.drawPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.x - 6, rect2.x - 2, rect2.x - 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y + 4, rect2.y + 4, rect2.y}, 3);
									}
									else
									{
										gr.drawPolygon(new int[]{rect2.x - 2, rect2.x - 6, rect2.x - 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.drawPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.x - 2, rect2.x - 6, rect2.x - 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
										gr.fillPolygon(new int[]{rect2.width + 6, rect2.width + 2, rect2.width + 4}, new int[]{rect2.y - 4, rect2.y - 4, rect2.y}, 3);
									}
									gr.setColor(DesignPanel.colorBorderLight);
									gr.drawLine(rect2.x, rect2.y, rect2.width, rect2.height);
								}
							}
						}
					}
				}

				// A parentless non-frame target gets its clip back here. All other targets keep
				// the clipping bounds for the outline and handles, and their clip is restored
				// later.
				if (targetComponent.getParent() == null && !(targetComponent instanceof IFrame))
				{
					gr.setClip(shapeBackup);
				}
				
				//Draw other information's like selection, handler, ...
				IRectangle selectedComponentBounds = designPanel.uiDesignPanel.getSelectedComponentBounds();
				Rectangle selectedComponentRectangle = selectedComponentBounds == null ? null : (Rectangle)selectedComponentBounds.getResource();	
				
				Composite cmsBackup;
				
				// While dragging, a translucent copy of the drag image is drawn at the selection:
				// 0.9 alpha for frames and 0.5 for components. The composite is restored
				// afterwards so that the outline is opaque.
				if (designPanel.dragImageReady)
				{
					cmsBackup = g2.getComposite();
					
					if (targetComponent instanceof IFrame)
					{
						if (designPanel.frameDragComposite == null)
						{
							designPanel.frameDragComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
						}
						
						g2.setComposite(designPanel.frameDragComposite);
					}
					else
					{
						if (designPanel.componentDragComposite == null)
						{							
							designPanel.componentDragComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
						}

						g2.setComposite(designPanel.componentDragComposite);
					}
					
					// Source and destination have the same size, so the top-left width by height
					// region of dragImage is copied without scaling.
					gr.drawImage(designPanel.dragImage, selectedComponentRectangle.x, selectedComponentRectangle.y, selectedComponentRectangle.x + selectedComponentRectangle.width, selectedComponentRectangle.y + selectedComponentRectangle.height, 0, 0, selectedComponentRectangle.width, selectedComponentRectangle.height, null);
					
					g2.setComposite(cmsBackup);
					
					gr.setColor(DesignPanel.colorHover);
				}
				else 
				{	
					gr.setColor(DesignPanel.colorFrame);
				}

				String[] inlineTextArray = designPanel.uiDesignPanel.getInlineTexts();
				IRectangle[] inlinePositionArray = designPanel.uiDesignPanel.getInlineTextPositions();
				
				if (inlineTextArray != null && inlinePositionArray != null)
				{
					// Holds the outline color chosen above (hover or frame), so the selection
					// rectangle still uses it after the labels are drawn.
					Color clrBackup = gr.getColor();
					
					// The small font stays set on gr; the info bubble switches back to the panel
					// font before drawing its text.
					gr.setFont(DesignPanel.fontSmall);
					
					if (designPanel.labelFontMetrics == null)
					{
						designPanel.labelFontMetrics = gr.getFontMetrics();
					}
					int heightOffset = designPanel.labelFontMetrics.getAscent() - 2;
					// The label box is 1 px taller than a line of text and starts 3 px above the
					// position, and the baseline sits ascent - 2 px below it.
					int rowHeight = designPanel.labelFontMetrics.getHeight() + 1;
					
					for (int i = 0; i < inlineTextArray.length; i++)
					{
						String inlineText = inlineTextArray[i];
						
						// Positions are read with the same index as the texts, so the positions
						// array must be at least as long as the texts array.
						Rectangle rectangle = (Rectangle)inlinePositionArray[i].getResource();
						
						int width = designPanel.labelFontMetrics.stringWidth(inlineText) + 6;
						
						// Right-aligns each label against the position's right edge. For x 200,
						// width 80 and a text 30 px wide: width 36, x 244, the box spans 246 to
						// 283 and the text starts at 250.
						int x = rectangle.x + rectangle.width - width;
						
						gr.setColor(DesignPanel.colorOverlay);
						gr.fillRect(x + 2, rectangle.y - 3, width + 1, rowHeight);
						gr.setColor(Color.white);
						gr.drawString(inlineText, x + 6, rectangle.y + heightOffset);
					}
					
					gr.setColor(clrBackup);
				}
				
				// The outline and handles appear for any target other than the design panel
				// itself, and only when dropping on the parent is allowed or the target is a
				// frame.
				if (targetComponent != designPanel.uiDesignPanel && (designPanel.uiDesignPanel.isDropOnParentAllowed() || targetComponent instanceof IFrame))
				{	
					gr.drawRect(selectedComponentRectangle.x, selectedComponentRectangle.y, selectedComponentRectangle.width - 1, selectedComponentRectangle.height - 1);

					if (designPanel.uiDesignPanel.isForbidden())
					{
						gr.setColor(DesignPanel.colorHandle);
						// A forbidden target is covered with the handle color, which then also
						// stays the color of the handles; otherwise the handles use the outline
						// color.
						gr.fillRect(selectedComponentRectangle.x, selectedComponentRectangle.y, selectedComponentRectangle.width, selectedComponentRectangle.height);
					}

					if (designPanel.uiDesignPanel.isExistingComponent())
					{
						// Handles come from the nine fixed indexes 0 to 8 of
						// getSelectedDragBounds.
						for (int i = 0; i < 9; i++)
						{
							rect = (Rectangle)designPanel.uiDesignPanel.getSelectedDragBounds(i).getResource();

							gr.fillRect(rect.x, rect.y, rect.width, rect.height);
						}
						
						//draw customizer bubble
						if (targetComponent.getParent() != null)
						{
							// Restoring the clip lets the customizer strip appear outside the
							// clipping bounds.
							gr.setClip(shapeBackup);
							
							paintCustomizerButtons(selectedComponentRectangle, frameParentBounds, g2, "READONLY".equals(targetComponent.getName()));
						}
					}
					
					//Draw positioner info next to mouse cursor
					String str = designPanel.uiDesignPanel.getAnchorDraggerInfo();
					
					if (str != null)
					{
						IPoint pt = designPanel.uiDesignPanel.getAnchorDraggerPosition();
						
						int vtop = frameParentBounds.getY();
						int vleft = frameParentBounds.getX();
						int vbottom = frameParentBounds.getY() + frameParentBounds.getHeight();
						int vright = frameParentBounds.getX() + frameParentBounds.getWidth();
						
	                    Rectangle2D sb = designPanel.titleFontMetrics.getStringBounds(str, gr);
						
	                    // Prefers 10 px right of the cursor and not left of the frame, but the
	                    // outer min keeps 10 px clear of the right edge and wins any conflict.
	                    // With the frame spanning 0 to 400, the cursor at 380 and text 60 px wide:
	                    // max(390, 0) = 390, min(390, 330) = 330.
	                    int x = Math.min(Math.max(pt.getX() + 10, vleft), (vright - (int) sb.getWidth() - 10));
	                    
						// Prefers a spot above the cursor by the text height plus 10, kept below
						// the frame's top and 5 px above its bottom.
						int y = Math.min(Math.max(pt.getY() - (int) sb.getHeight() - 10, vtop), vbottom - (int) sb.getHeight() - 5);
						
						// Stored on the DesignPanel; the box is 10 px wider and 5 px taller than
						// the text bounds.
						designPanel.infoRectangle = new Rectangle(x, y, (int) sb.getWidth() + 10, (int) sb.getHeight() + 5);

						gr.setColor(DesignPanel.colorGrid);
						gr.fillRoundRect(designPanel.infoRectangle.x, designPanel.infoRectangle.y, designPanel.infoRectangle.width, designPanel.infoRectangle.height, 6, 6);
						
						gr.setColor(DesignPanel.colorOutline);
						gr.drawRoundRect(designPanel.infoRectangle.x, designPanel.infoRectangle.y, designPanel.infoRectangle.width, designPanel.infoRectangle.height, 6, 6);

						gr.setColor(DesignPanel.colorLine);
						gr.setFont(getFont());
						// Text sits 6 px in from the box's left edge with its baseline 1 px below
						// the text height.
						gr.drawString(str, x + 6, y + (int) sb.getHeight() + 1);
					}
					else
					{
						designPanel.infoRectangle = null;
					}
				}
				else if (targetComponent.getParent() == null && !(targetComponent instanceof IFrame))
				{
					designPanel.infoRectangle = null;
				}
				else
				{
					// Covers parented components and frames that get no outline: the clip was
					// still limited to the clipping bounds.
					gr.setClip(shapeBackup);
					
					designPanel.infoRectangle = null;
				}
			}
			else
			{
				designPanel.infoRectangle = null;
			}
		}
		else 
		{
			designPanel.infoRectangle = null;
			super.paint(gr);
		}
	}
	
	/**
	 * Refreshes the mobile button's enabled state, then keeps the buttons that are visible,
	 * enabled or not hidden when disabled, and allowed in read-only mode. Each button left out has
	 * its rectangle moved to Integer.MIN_VALUE. The kept buttons are laid left to right in one row
	 * above the target, clamped into the frame or placed next to a customizer frame on the glass
	 * pane. The row gets a rounded background, and every button that is not both hovered and
	 * enabled is drawn at 0.6 alpha. Each kept button's rectangle is left at the spot where it was
	 * painted.
	 */
	private void paintCustomizerButtons(Rectangle aTargetRect, IRectangle aFrameRect, Graphics2D graphics2D, boolean bReadOnly)
	{
		if (designPanel.mobileButton.isVisible())
		{
			// Updated before filtering, so the enabled test below already sees the current
			// availability.
			designPanel.mobileButton.setEnabled(designPanel.uiDesignPanel.isMobileConfigurationAvailable());
		}
		
		List<CustomizerButton> listCustBtn = new ArrayList<CustomizerButton>();
		
		for (CustomizerButton custBtn : designPanel.customizerButtons)
		{
			if (custBtn.isVisible() &&
				(custBtn.isEnabled() || !designPanel.isHideDisabledCustomizerButtons()) &&
				(!bReadOnly || custBtn.isAvailableOnReadOnly()))
			{
				listCustBtn.add(custBtn);
			}
			else
			{
				// Moves a hidden button's rectangle far off-canvas, so it no longer lies at the
				// spot where it was last painted.
				custBtn.getRectangle().x = Integer.MIN_VALUE;
				custBtn.getRectangle().y = Integer.MIN_VALUE;
			}
		}
		
		if (listCustBtn.isEmpty())
		{
			return;
		}

		int iWidth = 0;
		int iHeight = 0;
		for (CustomizerButton custBtn : listCustBtn)
		{
			iWidth  += custBtn.getRectangle().width;
			// The row width is the sum of the button widths and its height is the tallest button.
			iHeight  = Math.max(iHeight, custBtn.getRectangle().height);
		}
		
		int iBaseX = 0;
		int iBaseY = 0;

		if (designPanel.glassPane.getComponentCount() > 0 && 
			"CustomizerFrame".equals(designPanel.glassPane.getComponent(0).getName()))
		{
			//Position next to the customizer frame
			iBaseX = designPanel.glassPane.getComponent(0).getX() + designPanel.glassPane.getComponent(0).getWidth() - 7;
			// When the glass pane's first child is named CustomizerFrame, the strip is anchored 7
			// px inside that child's right edge and 4 px below its top.
			iBaseY = designPanel.glassPane.getComponent(0).getY() + 4;
		}
		else
		{
			//Position at the bottom left corner of the frame
			iBaseX = aFrameRect.getX() + 2;
			iBaseY = aFrameRect.getY() + aFrameRect.getHeight();
		}

		// The row ends at max(base + 2, target.x - 3) and is shifted left by its width + 1, never
		// starting before x = 4. With target x 300, base 12 and width 100: 297 - 101 = 196.
		int iX = Math.max(4, Math.max(iBaseX + 2, aTargetRect.x - 3) - iWidth - 1);
		// Sits iHeight + 5 above the target, capped at base - 2 and never above frame top + 2. For
		// a frame at y 0 with height 600, target y 200 and height 24: min(598, 171) = 171.
		int iY = Math.max(aFrameRect.getY() + 2, Math.min(iBaseY - 2, aTargetRect.y - iHeight - 5));

		Rectangle custBtnRect;
		int x = iX;
		for (CustomizerButton custBtn : listCustBtn)
		{
			custBtnRect = custBtn.getRectangle();
			custBtnRect.x = x;
			custBtnRect.y = iY;
			// The rectangles are updated in place, so they record where each button was painted.
			x = x + custBtnRect.width;
		}

		graphics2D.setColor(DesignPanel.colorDropTarget);
		graphics2D.fillRoundRect(iX, iY, iWidth, iHeight + 1, 6, 6);

		graphics2D.setColor(DesignPanel.colorDark);
		graphics2D.drawRoundRect(iX, iY, iWidth, iHeight + 1, 6, 6);

		Composite cmsBackup = graphics2D.getComposite();
		if (designPanel.dimmedButtonComposite == null)
		{
			designPanel.dimmedButtonComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);				
		}

		for (CustomizerButton custBtn : listCustBtn)
		{
			// The composite is reset after every image, so dimming one button never carries over
			// to the next.
			if (!custBtn.isHovered() || !custBtn.isEnabled())
			{
				graphics2D.setComposite(designPanel.dimmedButtonComposite);
			}
			// Images sit 4 px right and 3 px below their rectangle's corner, with this panel as
			// the image observer.
			graphics2D.drawImage(custBtn.getImage(), custBtn.getRectangle().x + 4, custBtn.getRectangle().y + 3, this);
			graphics2D.setComposite(cmsBackup);   
		}
	}
	
}	// DesignOverlay
