package jvx.rad.ui.event;

import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;

/**
 * The <code>IWindowListener</code> is informed about all events of a window. It can be registered at every window event handler.
 */
public interface IWindowListener extends IWindowOpenedListener, IWindowClosingListener, IWindowClosedListener, IWindowIconifiedListener, IWindowDeiconifiedListener, IWindowActivatedListener, IWindowDeactivatedListener
{
}
