/*
 * Holds what the frame-like windows share: a content panel without a layout that receives the
 * child components, a disposed flag, and one lazily created WindowHandler per window event type.
 * Subclasses forward their Swing window events to fireWindowEvent. It picks the handler for the id
 * and dispatches a UIWindowEvent stamped with the current time. hasClosingListeners lets a
 * subclass decide whether closing goes to listeners or disposes the window directly.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Container;

import javax.swing.JPanel;

import com.obnodor.rad.ui.swing.impl.SwingContainer;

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
 * The base of the Swing windows: the components go into a content panel, and the window events go to the
 * window handlers.
 *
 * @param <C> the type of the window
 */
public abstract class AbstractSwingWindow<C extends Container> extends SwingContainer<C> implements IWindow
{
	/** the content panel. */
	protected final JPanel contentPanel = new JPanel(null);

	/** whether the window is disposed. */
	protected boolean disposed;

	/** the window opened handler. */
	private WindowHandler<IWindowOpenedListener> eventWindowOpened;

	/** the window closing handler. */
	private WindowHandler<IWindowClosingListener> eventWindowClosing;

	/** the window closed handler. */
	private WindowHandler<IWindowClosedListener> eventWindowClosed;

	/** the window iconified handler. */
	private WindowHandler<IWindowIconifiedListener> eventWindowIconified;

	/** the window deiconified handler. */
	private WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified;

	/** the window activated handler. */
	private WindowHandler<IWindowActivatedListener> eventWindowActivated;

	/** the window deactivated handler. */
	private WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated;

	/**
	 * Creates a window.
	 *
	 * @param pWindow the Swing window
	 */
	protected AbstractSwingWindow(C pWindow)
	{
		super(pWindow);

		// The panel is transparent so the window's own background shows through it.
		contentPanel.setOpaque(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Container getContentContainer()
	{
		// Redirects the content to the panel, so children go into it and not straight into the
		// window.
		return contentPanel;
	}

	/**
	 * Dispatches a window event with the given id to its handler.
	 *
	 * @param pId the id, e.g. {@link UIWindowEvent#WINDOW_CLOSING}
	 */
	protected void fireWindowEvent(int pId)
	{
		WindowHandler<?> handler;

		// Each id selects its handler; the default branch covers WINDOW_DEACTIVATED and also
		// receives any other id.
		switch (pId)
		{
			case UIWindowEvent.WINDOW_OPENED:
				handler = eventWindowOpened;
				break;
			case UIWindowEvent.WINDOW_CLOSING:
				handler = eventWindowClosing;
				break;
			case UIWindowEvent.WINDOW_CLOSED:
				handler = eventWindowClosed;
				break;
			case UIWindowEvent.WINDOW_ICONIFIED:
				handler = eventWindowIconified;
				break;
			case UIWindowEvent.WINDOW_DEICONIFIED:
				handler = eventWindowDeiconified;
				break;
			case UIWindowEvent.WINDOW_ACTIVATED:
				handler = eventWindowActivated;
				break;
			default:
				handler = eventWindowDeactivated;
		}

		// A handler nobody has requested is still null here and reaches dispatch as null; the
		// event carries the source from getSourceForEvents and the current time in milliseconds.
		dispatch(handler, new UIWindowEvent(getSourceForEvents(), pId, System.currentTimeMillis(), 0));
	}

	/**
	 * Whether listeners handle the closing of the window.
	 *
	 * @return <code>true</code> if a closing listener is registered
	 */
	protected boolean hasClosingListeners()
	{
		// A handler that exists but whose listeners were all removed counts as having none, so a
		// subclass then treats closing as unhandled.
		return eventWindowClosing != null && eventWindowClosing.getListenerCount() > 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDisposed()
	{
		// The flag is maintained by subclasses when they dispose or show the window.
		return disposed;
	}

	/**
	 * {@inheritDoc}
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened()
	{
		// The handler is created on first request and reused afterwards, so listeners added
		// through the returned handler stay registered; the other event methods follow the same
		// pattern.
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
			// This is the handler hasClosingListeners inspects, so adding a listener here changes
			// what closing the window does.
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
}
