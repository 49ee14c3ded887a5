/*
 * Switches whichever component fires a mouse-entered event to the predefined hand cursor, so the
 * pointer looks like a link.
 */
package com.obnodor.visionx;

import jvx.rad.genui.UICursor;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;

class AboutCursorListener implements IMouseEnteredListener
{
    final About about;

    AboutCursorListener(About about)
    {
        this.about = about;
    }

    /**
     * The cursor is set on the event's source, so one instance can serve several components.
     */
    @Override
    public void mouseEntered(UIMouseEvent pEvent)
    {
        // The hand cursor stays set after the mouse leaves.
        pEvent.getSource().setCursor(UICursor.getPredefinedCursor(UICursor.HAND_CURSOR));
    }
}
