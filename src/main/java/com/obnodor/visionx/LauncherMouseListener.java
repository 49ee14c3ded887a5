package com.obnodor.visionx;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UICursor;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.event.IMouseListener;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;

/**
 * The <code>LauncherMouseListener</code> provides a delegating mouse listener that shows a hand cursor while hovering
 * and sets the cursor to the <i>busy</i> state while the delegatee is invoked.
 */
class LauncherMouseListener
implements IMouseListener
{
    /**
     * Wrapped listener; it is called once per click, with or without a launcher.
     */
    final IMouseClickedListener listener;
    
    LauncherMouseListener(IMouseClickedListener delegatee)
    {
        this.listener = delegatee;
    }
	
	public void mouseEntered(UIMouseEvent pEvent) throws Throwable
	{
		// set a clickable cursor
		pEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
	}

	public void mouseExited(UIMouseEvent pEvent) throws Throwable
	{
		// set the default cursor
		pEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
	}

	public void mouseClicked(UIMouseEvent pEvent) throws Throwable
	{
		// Without a launcher there is no busy cursor, but the delegate still runs.
		ILauncher l = Guide.currentLauncher();
		
		if (l != null)
		{
			// stop any guide sequence that may be active
			Guide.stopCurrent();
			
			// backup current cursor
			ICursor oldCurs = l.getCursor();
			
			// set the busy (aka waiting) cursor
			l.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
			
			// finally restores the cursor even when the delegate throws.
			try
			{
				// notify the real listener
				listener.mouseClicked(pEvent);
			}
			finally
			{
				// reset the previous cursor
				l.setCursor(oldCurs);
			}
		}
		else
		{
			// notify the real listener
			listener.mouseClicked(pEvent);
		}
	}

	public void mouseReleased(UIMouseEvent pEvent) throws Throwable
	{
		// ignore
	}
	
	public void mousePressed(UIMouseEvent pEvent) throws Throwable
	{
		// ignore
	}
}
