/*
 * Sends mouse button events on the overlay either to a marker's click handler or on to the real
 * component beneath. A press that no handler owns goes to the component under the point, which is
 * remembered as content.dragComponent; the release ends that press and clears the drag state that
 * OverlayMouseMotionHandler keeps in content.movingComponent. Points inside content.maskArea,
 * which OverlayPanel computes while painting, resolve to no component.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jvx.rad.genui.UICursor;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.IRunnable;

class OverlayMouseHandler implements MouseListener
{
	final OverlayContent content;

	OverlayMouseHandler(OverlayContent pContent)
	{
		this.content = pContent;
	}

    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (content.dragComponent != null)
        {
            Component target = findComponent(e);
            
            // After a drag, a release over the glass pane counts as no target, so it does not
            // close the overlay.
            if ((content.movingComponent != null) && (target != null) && ("glassPane".equals(target.getName())))
            {
                target = null;
            }
            
            if (target == content.dragComponent)
            {
                content.setVisible(false);
            }

            // The release always goes to the component that got the press, even if the pointer is
            // now over another one.
            content.dispatchMouseEvent(content.dragComponent, MouseEvent.MOUSE_RELEASED, e);
            
            // the click that follows a release without drag reaches no component with the overlay closed: it is passed on
            if (target == content.dragComponent && content.movingComponent == null)
            {
                content.dispatchMouseEvent(target, MouseEvent.MOUSE_CLICKED, e);
            }
        }
        
        // perform the default click handling if we are dealing with a "real" button
        if (content.dragComponent == null && findClickHandler(e) == null)
        {
            // Without a tracked press, the release goes straight to the component beneath, unless
            // a marker handler owns the point.
            dispatchToComponent(e);
        }

        // Drag state is cleared on every release; after a drag the overlay is hidden and the
        // cursor set during the drag is reset.
        content.dragComponent = null;
        if (content.movingComponent != null)
        {        
            content.setVisible(false);
            content.resetCursor();
            content.movingComponent = null;
        }        
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // perform the default click handling if we are dealing with a "real" button
        if (findClickHandler(e) == null)
        {
            // dispatchToComponent returns null inside the mask area, so a press there starts no
            // tracked drag.
            content.dragComponent = dispatchToComponent(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        // Leaving the overlay sends an exit event to the last hovered component and forgets it, so
        // the next move starts with a fresh enter.
        if ((content.targetComponent != null) || (content.sourceComponent != null))
        {
            content.dispatchMouseEvent(content.targetComponent, MouseEvent.MOUSE_EXITED, e);

            content.targetComponent = null;
            content.sourceComponent = null;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // A click ends any hover first, so the hovered component gets an exit event before the
        // overlay goes away.
        if ((content.targetComponent != null) || (content.sourceComponent != null))
        {
            content.dispatchMouseEvent(content.targetComponent, MouseEvent.MOUSE_EXITED, e);
            
            content.targetComponent = null;
            content.sourceComponent = null;
        }

        // run the click handler of the marker, if any
        IRunnable clickHandler = findClickHandler(e);
        if (clickHandler != null)
        {
            // The overlay is hidden before the handler runs; any failure goes to
            // ExceptionHandler.show, and the finally block always restores the default cursor.
            content.setVisible(false);
            try
            {
                content.application.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
                clickHandler.run();
            }
            catch (Throwable th)
            {
				ExceptionHandler.show(th);
            }
            finally
            {
                content.application.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
            }
        }
        
        if (clickHandler == null)
        {
            Component target = findComponent(e);
            // With no mask, every click closes the overlay; with a mask, only a click that reaches
            // a component does, so clicks on the darkened area leave the overlay open.
            if (content.maskArea == null || target != null)
            {
                content.setVisible(false);
            }

            // dispatch the click event to the current target
            if (target != null)
            {
                content.dispatchMouseEvent(target, e.getID(), e);
            }
        }
    }
    
    /**
     * Returns null for points inside the mask, otherwise the deepest component at the point in the
     * content pane.
     */
    private Component findComponent(java.awt.event.MouseEvent e)
    {
        if ((content.maskArea != null) && (content.maskArea.contains(e.getPoint())))
        {
            return null;
        }
        else
        {
            return content.rootPane.getContentPane().findComponentAt(e.getPoint());
        }
    }

    private Component dispatchToComponent(java.awt.event.MouseEvent e)
    {
        Component target = findComponent(e);
        if (target != null)
        {
            content.dispatchMouseEvent(target, e.getID(), e);
        }
        return target;
    }    

    /**
     * Returns the first handler, in the map's iteration order, of a marker whose area contains the
     * point; markers without a handler are skipped, and null means none was found.
     */
    private IRunnable findClickHandler(java.awt.event.MouseEvent e)
    {
        Set<Map.Entry<IMarker, Area>> entries = content.markerAreas.entrySet();
        
        for (Iterator<Map.Entry<IMarker, Area>> it = entries.iterator(); it.hasNext(); )
        {
            Map.Entry<IMarker, Area> entry = it.next();
            
            if (entry.getValue().contains(e.getPoint()))
            {
                IRunnable handler = entry.getKey().getClickHandler();
                if (handler != null)
                {
                    return handler;
                }
            }
        }
        return null;
    }
}
