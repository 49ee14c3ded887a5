/*
 * Manages work screens by giving each screen its own internal frame on the application's desktop.
 * An identity map from frame to screen lets window events find their screen: closing a frame asks
 * the application to close the screen, and activating a frame makes its screen the active one.
 * init must be called with the application before createContainer, because creating a frame reads
 * the application's desktop and titles. destroyContainer removes the mapping and the listeners and
 * disposes the frame, and destroy does the same for every frame that is left.
 */
package com.obnodor.apps.projx;

import java.util.IdentityHashMap;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.event.UIWindowEvent;

/**
 * The <code>InternalFrameWorkScreenManager</code> shows every work screen of a {@link ProjX}
 * application in its own internal frame on the desktop. Closing a frame closes its work screen,
 * activating a frame activates its work screen.
 */
public class InternalFrameWorkScreenManager implements IWorkScreenManager
{
	/** The application. */
	private ProjX application;

	/** The frames of the work screens. */
	private Map<IInternalFrame, IWorkScreen> frames = new IdentityHashMap<IInternalFrame, IWorkScreen>();

	/** The bounds of new frames or <code>null</code> to pack and center them. */
	private IRectangle defaultFrameBounds;

	/** Whether the manager arranges the frames. */
	private boolean enabled = true;

	/**
	 * Creates a new <code>InternalFrameWorkScreenManager</code>.
	 */
	public InternalFrameWorkScreenManager()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(ProjX pProjX)
	{
		application = pProjX;
	}

	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	public ProjX getApplication()
	{
		return application;
	}

	/**
	 * Creates an internal frame on the desktop of the application with the work screen in its
	 * center. A modal screen gets a modal frame that can not be maximized or iconified.
	 * 
	 * @param pScreen the work screen
	 * @param pModality the requested modality
	 * @return the internal frame
	 */
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality)
	{
		// An explicit Modal always gives a modal frame and an explicit NotModal never does; any
		// other value defers to the screen's own isModal. For example, a modal screen requested as
		// NotModal gets a non-modal frame.
		boolean modal = pModality == IWorkScreenApplication.Modality.Modal 
						|| (pModality != IWorkScreenApplication.Modality.NotModal && pScreen.isModal());

		UIInternalFrame frame = new UIInternalFrame(application.getDesktopPane());
		frame.setLayout(new UIBorderLayout());
		frame.setTitle(application.getTitle(pScreen));
		frame.setModal(modal);
		frame.setClosable(true);
		frame.setResizable(true);
		frame.setMaximizable(!modal);
		frame.setIconifiable(!modal);

		frame.add(pScreen, UIBorderLayout.CENTER);

		// Registering the frame is what lets getWorkScreen find the screen in the event handlers
		// below.
		frames.put(frame, pScreen);

		frame.eventWindowClosing().addListener(this, "doWindowClosing");
		frame.eventWindowActivated().addListener(this, "doWindowActivated");

		// Fixed bounds are used only for non-modal frames while the manager is enabled. Modal
		// frames, and all frames when the manager is disabled or no bounds are set, are packed and
		// centered.
		if (defaultFrameBounds != null && enabled && !modal)
		{
			frame.setBounds(defaultFrameBounds);
		}
		else
		{
			frame.pack();

			// the packed frame is no larger than the desktop it stands in, once that has a size
			IDimension desktop = application.getDesktopPane().getSize();

			// A zero size means the desktop has no size yet, and the packed size is kept. For
			// example, a packed 1200x900 frame on a 1000x700 desktop becomes 1000x700, while a
			// 400x300 frame stays 400x300.
			if (desktop.getWidth() > 0 && desktop.getHeight() > 0)
			{
				frame.setSize(new UIDimension(Math.min(frame.getSize().getWidth(), desktop.getWidth()), Math.min(frame.getSize().getHeight(), desktop.getHeight())));
			}

			frame.centerRelativeTo(application.getDesktopPane());
		}

		return frame;
	}

	/**
	 * Gets the work screen of a frame.
	 * 
	 * @param pSource the frame or its resource
	 * @return the work screen or <code>null</code>
	 */
	protected IWorkScreen getWorkScreen(Object pSource)
	{
		for (Map.Entry<IInternalFrame, IWorkScreen> entry : frames.entrySet())
		{
			// pSource may be the frame or the frame's event source, so both are compared by
			// identity; the search goes through the frames one by one.
			if (entry.getKey() == pSource || entry.getKey().getEventSource() == pSource)
			{
				return entry.getValue();
			}
		}

		return null;
	}

	/**
	 * Closes the work screen of a frame that the user closes.
	 * 
	 * @param pEvent the window event
	 */
	public void doWindowClosing(UIWindowEvent pEvent)
	{
		IWorkScreen screen = getWorkScreen(pEvent.getSource());

		if (screen != null)
		{
			// Closing is passed to the application rather than done on the frame here.
			application.close(screen, false);
		}
	}

	/**
	 * Activates the work screen of an activated frame.
	 * 
	 * @param pEvent the window event
	 * @throws Throwable if the screen can not be activated
	 */
	public void doWindowActivated(UIWindowEvent pEvent) throws Throwable
	{
		IWorkScreen screen = getWorkScreen(pEvent.getSource());

		// The call is skipped when the screen is already the active one, so repeated activation
		// events do no extra work.
		if (screen != null && application.getActiveWorkScreen() != screen)
		{
			application.activateWorkScreen(screen);
		}
	}

	/**
	 * Brings the frame to the front.
	 * 
	 * @param pContainer the frame
	 */
	public void activate(IContainer pContainer)
	{
		if (pContainer instanceof IWindow)
		{
			IWindow window = (IWindow)pContainer;

			// An iconified frame is restored to normal before it is brought to the front.
			if (window.getState() == IWindow.ICONIFIED)
			{
				window.setState(IWindow.NORMAL);
			}

			// toFront is skipped for a frame that is already active.
			if (!window.isActive())
			{
				window.toFront();
			}
		}
	}

	/**
	 * Disposes the frame.
	 * 
	 * @param pContainer the frame
	 */
	public void destroyContainer(IContainer pContainer)
	{
		if (pContainer instanceof IInternalFrame)
		{
			IInternalFrame frame = (IInternalFrame)pContainer;

			// Once its entry is removed, later events from this frame no longer resolve to a
			// screen.
			frames.remove(frame);

			// The listeners are removed so the frame no longer calls doWindowClosing or
			// doWindowActivated on this manager.
			frame.eventWindowClosing().removeListener(this);
			frame.eventWindowActivated().removeListener(this);

			// A frame that is already disposed is not disposed again, for example when
			// destroyContainer runs twice for the same frame.
			if (!frame.isDisposed())
			{
				frame.dispose();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isModal(IContainer pContainer)
	{
		// A container that is not an internal frame counts as not modal.
		return pContainer instanceof IInternalFrame && ((IInternalFrame)pContainer).isModal();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle(IContainer pContainer)
	{
		return pContainer instanceof IWindow ? ((IWindow)pContainer).getTitle() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTitle(IContainer pContainer, String pTitle)
	{
		if (pContainer instanceof IWindow)
		{
			((IWindow)pContainer).setTitle(pTitle);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabled(boolean pEnabled)
	{
		enabled = pEnabled;
	}

	/**
	 * Gets whether the manager arranges the frames.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets the bounds of new frames.
	 * 
	 * @param pBounds the bounds or <code>null</code> to pack and center new frames
	 */
	public void setDefaultFrameBounds(IRectangle pBounds)
	{
		defaultFrameBounds = pBounds;
	}

	/**
	 * Disposes all frames of the manager.
	 */
	public void destroy()
	{
		// The keys are copied into an array first, because destroyContainer removes entries from
		// the map; iterating over the key set itself would hit the fail-fast iterator of
		// IdentityHashMap.
		for (IInternalFrame frame : frames.keySet().toArray(new IInternalFrame[frames.size()]))
		{
			destroyContainer(frame);
		}
	}

}	// InternalFrameWorkScreenManager
