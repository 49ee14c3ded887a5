/*
 * Provides window behaviour for web frames on top of the tool bar panel: state, title, icon and
 * activity live as component properties, while two private flags record whether the window was
 * ever shown and whether it was disposed. Window events come from the client through closing and
 * deactivated, and from calls such as setVisible, setState, toFront and dispose. Each of these
 * passes the matching handler field to dispatch. The fields stay null until the matching event
 * method is called once, so dispatch may get null. A disposed window can no longer be shown.
 */
package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;

/**
 * The base of the windows of the web UI (frames, internal frames). The window fires its window events when it is
 * shown the first time, activated, iconified and disposed.
 */
public abstract class AbstractWebWindow extends WebToolBarPanel implements IWindow
{
	/** whether the window was shown. */
	private boolean opened;
	
	/** whether the window was disposed. */
	private boolean disposed;
	
	/** the counter of requests to bring the window to the front. */
	private int frontRequests;
	
	/** the window opened event. */
	private WindowHandler<IWindowOpenedListener> eventWindowOpened;
	
	/** the window closing event. */
	private WindowHandler<IWindowClosingListener> eventWindowClosing;
	
	/** the window closed event. */
	private WindowHandler<IWindowClosedListener> eventWindowClosed;
	
	/** the window iconified event. */
	private WindowHandler<IWindowIconifiedListener> eventWindowIconified;
	
	/** the window deiconified event. */
	private WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified;
	
	/** the window activated event. */
	private WindowHandler<IWindowActivatedListener> eventWindowActivated;
	
	/** the window deactivated event. */
	private WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated;
	
	/**
	 * Creates a new instance of <code>AbstractWebWindow</code>.
	 */
	public AbstractWebWindow()
	{
		// Windows start hidden, so the first setVisible(true) is what shows them and fires the
		// opened event.
		setProperty(VISIBLE, Boolean.FALSE);
	}
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getState()
	{
		return getInt("state", NORMAL);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isActive()
	{
		return getBoolean("active", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setState(int pState)
	{
		// The old state is read before the new one is stored, so a change can be detected.
		int iOld = getState();
		
		setProperty("state", Integer.valueOf(pState));
		
		// Only moves into or out of ICONIFIED fire events: NORMAL to ICONIFIED fires iconified,
		// ICONIFIED to NORMAL fires deiconified, and any change that does not involve ICONIFIED
		// fires nothing. The property is stored even when the value is unchanged.
		if (iOld != pState)
		{
			if (pState == ICONIFIED)
			{
				dispatch(eventWindowIconified, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_ICONIFIED, System.currentTimeMillis(), 0));
			}
			else if (iOld == ICONIFIED)
			{
				dispatch(eventWindowDeiconified, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_DEICONIFIED, System.currentTimeMillis(), 0));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void dispose()
	{
		// The flag is set first, so any further call returns at once, including one made by a
		// listener or by the parent during removal.
		if (!disposed)
		{
			disposed = true;
			
			setProperty(VISIBLE, Boolean.FALSE);
			setProperty(DESTROY, Boolean.TRUE);
			
			IContainer conParent = getParent();
			
			if (conParent != null)
			{
				// The parent may hold this window's event source rather than the web component
				// itself. The event source is removed when the parent contains it; otherwise this
				// object is removed.
				conParent.remove(getEventSource() != null && conParent.indexOf(getEventSource()) >= 0 ? getEventSource() : this);
			}
			
			// A window that was never shown fires no closed event, matching the opened event it
			// never got.
			if (opened)
			{
				dispatch(eventWindowClosed, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_CLOSED, System.currentTimeMillis(), 0));
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return (String)getProperty("title", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		setProperty("title", pTitle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getIconImage()
	{
		return (IImage)getProperty("iconImage", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setIconImage(IImage pIconImage)
	{
		setProperty("iconImage", pIconImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isResizable()
	{
		return getBoolean("resizable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setResizable(boolean pResizable)
	{
		setProperty("resizable", pResizable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void pack()
	{
		IDimension dim = getPreferredSize();
		
		// Without a preferred size the current size is kept.
		if (dim != null)
		{
			setSize(dim);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void centerRelativeTo(IComponent pComponent)
	{
		WebComponent comp = getWebComponent(pComponent);
		
		// Stores the property name of the target's web component; a null or non-web target stores
		// an empty name.
		setProperty("centerRelativeTo", comp == null ? "" : comp.propertyName());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void toFront()
	{
		// As with selectAll in the text field, the counter gives each request a new value: 1, 2, 3
		// and so on.
		frontRequests++;
		
		setProperty("toFront", Integer.valueOf(frontRequests));
		
		// Activation fires only on the change from inactive to active; bringing an already active
		// window to the front fires nothing.
		if (!isActive())
		{
			setProperty("active", Boolean.TRUE);
			
			dispatch(eventWindowActivated, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_ACTIVATED, System.currentTimeMillis(), 0));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDisposed()
	{
		return disposed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		// Each handler is created on first request and then reused, so listeners added through it
		// survive later calls.
		if (eventWindowOpened == null)
		{
			eventWindowOpened = new WindowHandler<IWindowOpenedListener>(IWindowOpenedListener.class);
		}
		
		return eventWindowOpened;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing()
	{
		if (eventWindowClosing == null)
		{
			eventWindowClosing = new WindowHandler<IWindowClosingListener>(IWindowClosingListener.class);
		}
		
		return eventWindowClosing;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed()
	{
		if (eventWindowClosed == null)
		{
			eventWindowClosed = new WindowHandler<IWindowClosedListener>(IWindowClosedListener.class);
		}
		
		return eventWindowClosed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified()
	{
		if (eventWindowIconified == null)
		{
			eventWindowIconified = new WindowHandler<IWindowIconifiedListener>(IWindowIconifiedListener.class);
		}
		
		return eventWindowIconified;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified()
	{
		if (eventWindowDeiconified == null)
		{
			eventWindowDeiconified = new WindowHandler<IWindowDeiconifiedListener>(IWindowDeiconifiedListener.class);
		}
		
		return eventWindowDeiconified;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated()
	{
		if (eventWindowActivated == null)
		{
			eventWindowActivated = new WindowHandler<IWindowActivatedListener>(IWindowActivatedListener.class);
		}
		
		return eventWindowActivated;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated()
	{
		if (eventWindowDeactivated == null)
		{
			eventWindowDeactivated = new WindowHandler<IWindowDeactivatedListener>(IWindowDeactivatedListener.class);
		}
		
		return eventWindowDeactivated;
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Shows or hides the window. The first time it is shown, the window opened event is fired.
	 * 
	 * @param pVisible <code>true</code> to show the window
	 */
	@Override
	public void setVisible(boolean pVisible)
	{
		// Hiding a disposed window is allowed; only showing it throws.
		if (pVisible && disposed)
		{
			throw new IllegalStateException("The window is disposed!");
		}
		
		// The visibility is set before the opened event, so listeners see a visible window.
		super.setVisible(pVisible);
		
		if (pVisible && !opened)
		{
			// The flag is set before dispatching, so a listener that shows the window again cannot
			// fire a second opened event.
			opened = true;
			
			dispatch(eventWindowOpened, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_OPENED, System.currentTimeMillis(), 0));
		}
	}
	
	/**
	 * The client asks to close the window: fires the window closing event. The listeners decide whether
	 * the window is disposed.
	 */
	public void closing()
	{
		// Nothing is disposed here: a listener must call dispose, otherwise the window stays open.
		dispatch(eventWindowClosing, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_CLOSING, System.currentTimeMillis(), 0));
	}
	
	/**
	 * The client deactivated the window: fires the window deactivated event.
	 */
	public void deactivated()
	{
		// Mirrors toFront: deactivation fires only when the window was active, and the flag is
		// cleared first so listeners see the window as inactive.
		if (isActive())
		{
			setProperty("active", Boolean.FALSE);
			
			dispatch(eventWindowDeactivated, new UIWindowEvent(getSourceForEvents(), UIWindowEvent.WINDOW_DEACTIVATED, System.currentTimeMillis(), 0));
		}
	}
	
}	// AbstractWebWindow
