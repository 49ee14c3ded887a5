/*
 * Runs a given IRunnable on each mouse click. Any Throwable it raises is reported through
 * ExceptionHandler, so nothing escapes the click handler.
 */
package com.obnodor.visionx;

import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.IRunnable;

class RunnableMouseListener
implements IMouseClickedListener
{
    final IRunnable runnable;
    
    RunnableMouseListener(IRunnable r)
    {
        this.runnable = r;
    }
    
    public void mouseClicked(UIMouseEvent pEvent) {
        try {
            runnable.run();
        } catch (Throwable t) {
            ExceptionHandler.show(t);
        }
            
    }
}
