package com.obnodor.visionx;

import jvx.rad.genui.UICursor;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;

class HandCursorMouseListener implements IMouseListener {

	@Override
	public void mouseReleased(UIMouseEvent aEvent) {
	}
	
	@Override
	public void mousePressed(UIMouseEvent aEvent) {
	}
	
	@Override
	public void mouseClicked(UIMouseEvent aEvent) {
	}

	@Override
	public void mouseExited(UIMouseEvent aEvent) {
		// The default cursor is restored when the mouse leaves the component.
		aEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseEntered(UIMouseEvent aEvent) {
		// The hand cursor shows that the component can be clicked.
		aEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR)); 
	}

}
