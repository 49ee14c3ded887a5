/*
 * Keeps the overlay's hover and drag state in step with the pointer and forwards motion to the
 * components beneath. findTarget tracks the hovered component in content.targetComponent and, over
 * the glass pane, the component found beneath it in content.sourceComponent, and sends exit and
 * enter events when either changes. A drag over a pressed component makes that component
 * content.movingComponent, which OverlayMouseHandler reads on release.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

class OverlayMouseMotionHandler implements MouseMotionListener
{
	final OverlayContent content;

	OverlayMouseMotionHandler(OverlayContent pContent)
	{
		this.content = pContent;
	}
	
    @Override
    public void mouseMoved(MouseEvent e)
    {
        findTarget(e, false);
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        // The result is null unless a press set dragComponent; while dragging, the cursor follows
        // the dragged component.
        content.movingComponent = findTarget(e, true);
        if (content.movingComponent != null)
        {
        	content.overlayPanel.setCursor(content.movingComponent.getCursor());
        }
    }

    private Component findTarget(MouseEvent e, boolean isDragging)
    {
        // A plain move looks for components only outside the mask; a drag looks only while a press
        // is being tracked.
        boolean findComponents = (!isDragging && (content.maskArea == null || !content.maskArea.contains(e.getPoint()))) ||
                                 (isDragging && content.dragComponent != null);
        Component target = content.rootPane.getContentPane().findComponentAt(e.getPoint());
        Component resultTarget = null;
        
        if ((target != null) && ("glassPane".equals(target.getName())))
        {
            // Inside this block the local variable content is the layered pane and hides the
            // field, so the field is reached as this.content.
            JLayeredPane content = (JLayeredPane)target.getParent();
            // The first component of the frame content layer is taken as the pane beneath the
            // glass pane, and the event point is converted into the layered pane's coordinates.
            Container pane = (Container)content.getComponentsInLayer(JLayeredPane.FRAME_CONTENT_LAYER)[0];
            
            MouseEvent newEvent = SwingUtilities.convertMouseEvent((Component)this.content.glassPanel.getResource(),
                                                                   e,
                                                                   (JLayeredPane)target.getParent());
            
            resultTarget = pane.findComponentAt(newEvent.getPoint());
        }            

        // make sure glass pane and the original buttons get entered and - if necessary - exited events
        if (!isDragging)
        {
            // A change counts when the component under the glass pane differs from the stored
            // source, or, when no source is stored, when the hovered component differs.
            if (((content.sourceComponent != null) && (resultTarget != content.sourceComponent)) ||
                ((content.sourceComponent == null) && (target != content.targetComponent)))
            {
                // dispatch an exit event first, if we have set a lastTarget/source
                if ((content.sourceComponent != null) || (content.targetComponent != null))
                {
                    if (resultTarget != null)
                    {
                        content.dispatchMouseEvent(content.targetComponent, MouseEvent.MOUSE_MOVED, e);
                    }
                    content.dispatchMouseEvent(content.targetComponent, MouseEvent.MOUSE_EXITED, e);

                    content.resetCursor();
                    
                    // reset highlighting
                    content.overlayPanel.repaint();
                }
                
                // Outside the mask, the new component gets an enter event and supplies its cursor;
                // inside the mask, the hover state is cleared.
                if (findComponents)
                {
                    // send out a entered event at the current target component
                    if (target != null)
                    {
                        content.dispatchMouseEvent(target, MouseEvent.MOUSE_ENTERED, e);
                        content.overlayPanel.setCursor(target.getCursor());

                        // reset highlighting
                        content.overlayPanel.repaint();
                    }
                    // and assign the current as the new lastTarget/source
                    content.targetComponent = target;
                    content.sourceComponent = resultTarget;
                }
                else
                {
                    content.targetComponent = null;
                    content.sourceComponent = null;
                }
            }
        }
        if (findComponents)
        {
            if (target != null)
            {
                // Every move or drag that may find components is also forwarded to the target,
                // even when the target has not changed.
                content.dispatchMouseEvent(target, (isDragging ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED), e);
            }
            return target;
        }
        return null;
    }    
}
