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
		// 0 is the default cursor, restored when the mouse leaves the component.
		aEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseEntered(UIMouseEvent aEvent) {
		// 12 is the hand cursor, showing that the component can be clicked.
		aEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR)); 
	}

}
