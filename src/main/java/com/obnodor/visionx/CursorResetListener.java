/*
 * Restores the default cursor on whichever component the mouse pointer leaves, taking that
 * component from the event source.
 */
package com.obnodor.visionx;

import jvx.rad.genui.UICursor;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;

class CursorResetListener
implements IMouseExitedListener
{
    final About about;
    
    CursorResetListener(About about)
    {
        this.about = about;
    }
    
    public void mouseExited(UIMouseEvent event)
    {
        // set the default cursor
        event.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
    }
}
