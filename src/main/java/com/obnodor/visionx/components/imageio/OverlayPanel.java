/*
 * Paints the Screenshot owner's capture overlay: the area outside the capture rectangle is shaded
 * at half opacity, the rectangle gets a border, and its handles are drawn. State lives on the
 * owner; painting lazily creates the initial rectangle, the composite and the nine handles there,
 * and during a drag the pending rectangle replaces the committed one.
 */
package com.obnodor.visionx.components.imageio;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.JPanel;

import jvx.rad.ui.IRectangle;

/**
 * The Inner {@link JPanel} which will be shown to overlay the content
 *
 */
@SuppressWarnings("nls")
class OverlayPanel extends JPanel
{

	final Screenshot owner;

	/**
	 * Creates a new overlay panel.
	 * 
	 * @param pScreenshot the owning screenshot overlay
	 */
	OverlayPanel(Screenshot pScreenshot)
	{
		owner = pScreenshot;
	}

	@Override
	public void paintComponent(Graphics pGraphics)
	{
		super.paintComponent(pGraphics);
		
		if (!owner.captureEnabled)
		{
			return;
		}

		if (owner.captureRect == null)
		{
			Point rc = owner.rootPane.getContentPane().getLocationOnScreen();
			Point rg = ((Component)owner.application.getContentPane().getResource()).getLocationOnScreen();
			IRectangle bounds = owner.application.getContentPane().getBounds();
			// Converts the application content position into this panel's coordinates.
			int x = rg.x - rc.x;
			int y = rg.y - rc.y;
			int w = bounds.getWidth();
			int h = bounds.getHeight();
			
			if (owner.defaultCaptureSize != null)
			{
				int dw = Math.min(w, owner.defaultCaptureSize.width);
				int dh = Math.min(h, owner.defaultCaptureSize.height);
				
				// A width of 1000 with a default of 800 gives dw 800 and shifts x by 100; a larger
				// default keeps the full width.
				if (dw != w)
				{
					x += (w - dw) / 2;
				}
				
				if (dh != h)
				{
					y += (h - dh) / 2;
				}

				owner.captureRect = new Rectangle(x, y, dw, dh);
			}
			else
			{
				owner.captureRect = new Rectangle(x, y, w, h);
			}
		}

		Composite composite = ((Graphics2D) pGraphics).getComposite();
		
		if (owner.overlayComposite == null)
		{
			owner.overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		}
		
		((Graphics2D) pGraphics).setComposite(owner.overlayComposite);
		
		// The shade covers the panel minus the active rectangle, using the pending one during a
		// drag.
		Area area = new Area(new Rectangle(getSize()));

		
		if (owner.pendingRect != null)
		{
			area.subtract(new Area(owner.pendingRect));
		}
		else
		{
			area.subtract(new Area(owner.captureRect));
		}
		
		// The clip is saved so that, like the composite, it can be restored before the border and
		// handles are drawn at their own colors' alpha.
		Shape oldClip = pGraphics.getClip();
		pGraphics.setClip(area);
		pGraphics.setColor(Screenshot.shadeColor);
		pGraphics.fillRect(0, 0, getSize().width, getSize().height);
		((Graphics2D) pGraphics).setComposite(composite);
		pGraphics.setClip(oldClip);
		pGraphics.setColor(Screenshot.borderColor);

		if (owner.pendingRect != null)
		{
			// Offset by one and widened by one, the outline sits on the pixels just outside the
			// rectangle.
			pGraphics.drawRect(owner.pendingRect.x - 1, owner.pendingRect.y - 1, owner.pendingRect.width + 1, owner.pendingRect.height + 1);
		}
		else
		{
			pGraphics.drawRect(owner.captureRect.x - 1, owner.captureRect.y - 1, owner.captureRect.width + 1, owner.captureRect.height + 1);
		}

		if (owner.handles == null)
		{
			owner.handles = new ResizeHandle[9];
			owner.handles[0] = new ResizeHandle(owner, Cursor.NW_RESIZE_CURSOR);
			owner.handles[1] = new ResizeHandle(owner, Cursor.N_RESIZE_CURSOR);
			owner.handles[2] = new ResizeHandle(owner, Cursor.NE_RESIZE_CURSOR);
			owner.handles[3] = new ResizeHandle(owner, Cursor.W_RESIZE_CURSOR);
			owner.handles[4] = new ResizeHandle(owner, Cursor.E_RESIZE_CURSOR);
			owner.handles[5] = new ResizeHandle(owner, Cursor.SW_RESIZE_CURSOR);
			owner.handles[6] = new ResizeHandle(owner, Cursor.S_RESIZE_CURSOR);
			owner.handles[7] = new ResizeHandle(owner, Cursor.SE_RESIZE_CURSOR);
			
			// Index 8 is the move handle; indices 0 to 7 are the corners and edges.
			owner.handles[8] = new ResizeHandle(owner, Cursor.MOVE_CURSOR);

			// Applies the owner's resize mode to the new handles, which setResizeMode cannot do
			// while they are null.
			owner.restrictHandles();
		}
		
		pGraphics.setColor(Screenshot.maskColor);
		
		for (int i = 0; i < owner.handles.length; i++)
		{
			// Handles are repositioned on every paint so they follow the rectangle being dragged;
			// only resizable ones are filled.
			if (owner.pendingRect != null)
			{
				owner.handles[i].positionHandle(owner.pendingRect);
			}
			else
			{
				owner.handles[i].positionHandle(owner.captureRect);
			}
			
			if (owner.handles[i].resizable)
			{
				pGraphics.fillRect(owner.handles[i].handleX, owner.handles[i].handleY, owner.handles[i].handleWidth, owner.handles[i].handleHeight);
			}
		}
		
		validate();
	}
}
