/*
 * Reports every mouse move over the controls to handleHover with the current point, so the hover
 * state follows the pointer; drags are ignored.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class ControlsMouseMotionListener implements MouseMotionListener
{
	final OverlayControls controls;

	ControlsMouseMotionListener(OverlayControls pControls)
	{
		this.controls = pControls;
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		controls.handleHover(e.getPoint());
	}

	@Override
	public void mouseDragged(MouseEvent e) { } // nothing to do here    
}
