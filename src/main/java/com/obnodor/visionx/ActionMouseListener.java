/*
 * Turns a mouse click on a UI component into an action event fired by that same component, so its
 * action listeners react as if it had been activated. When the component is a toggle, its selected
 * state is flipped first.
 */
package com.obnodor.visionx;

import jvx.rad.ui.component.IActionComponent;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseClickedListener;

class ActionMouseListener
implements IMouseClickedListener
{
    final IActionComponent component;
    
    ActionMouseListener(IActionComponent comp)
    {
        this.component = comp;
    }
    
    public void mouseClicked(UIMouseEvent pEvent) throws Throwable
    {
        // The event is built before the toggle flips. It carries the component's current action
        // command, a timestamp from the system clock and no modifiers.
        UIActionEvent event = new UIActionEvent(component, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, component.getActionCommand());

        // Flipping before dispatch means listeners read the new selected state, not the one shown
        // at the click.
        if (component instanceof IToggleActionComponent)
        {
            ((IToggleActionComponent)component).setSelected(!((IToggleActionComponent)component).isSelected());
        }

        // dispatch the manually created event to the listeners registered inside the ui.
        component.eventAction().dispatchEvent(event);
    }
}
