/*
 * Forwards mouse events on the overlay controls: entering or leaving updates the hover state, and
 * a release may fire the patch-click handler.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ControlsMouseListener implements MouseListener
{
	final OverlayControls controls;

	ControlsMouseListener(OverlayControls pControls)
	{
		this.controls = pControls;
	}
	
    @Override
    public void mouseClicked(MouseEvent e) {}
    
    @Override
	public void mouseEntered(MouseEvent e)
    {
        controls.handleHover(e.getPoint());
    }

    @Override
	public void mouseExited(MouseEvent e)
    {
        controls.handleHover(null);
    }

    @Override
	public void mousePressed(MouseEvent e) { }

    @Override
	public void mouseReleased(MouseEvent e)
    {
        if (controls.enabled)
        {
	        // All four checks must pass: hitArea exists only after OverlayShadowPanel has painted,
	        // and patchClickedPending turns true only from the third step of SlideInAnimation.
	        if ((controls.hitArea != null) && (controls.patchClickedPending) && 
	            (controls.hitArea.contains(e.getPoint())) && (controls.patchClickedHandler != null))
	        {
	            controls.patchClickedHandler.dispatchEvent(new Object[] { null });
	        }
        }
    }    
}
