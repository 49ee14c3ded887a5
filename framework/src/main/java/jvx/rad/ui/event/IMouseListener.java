package jvx.rad.ui.event;

import jvx.rad.ui.event.type.mouse.IMouseClickedListener;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;
import jvx.rad.ui.event.type.mouse.IMousePressedListener;
import jvx.rad.ui.event.type.mouse.IMouseReleasedListener;

/**
 * The <code>IMouseListener</code> is informed about all mouse events of a component. It can be registered at every mouse event handler.
 */
public interface IMouseListener extends IMouseClickedListener, IMousePressedListener, IMouseReleasedListener, IMouseEnteredListener, IMouseExitedListener
{
}
