/*
 * Keeps the registry of open work screens and contents for a remote application. Screens are
 * loaded by class name through a chain of constructors, recorded in opening order and shown in
 * internal frames whose closing and activation events come back to this object. The identity-keyed
 * frames map links every shown content to its frame, while workScreens, modalScreens and
 * activeWorkScreen track screens only. Closing goes through close, which saves unless forced, then
 * destroyContent, which disposes the frame, notifies the content and picks the next active screen.
 * Logout destroys everything without saving before the master connection is closed.
 */
package jvx.rad.application.genui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.UIWindowEvent;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>RemoteWorkScreenApplication</code> is a remote application that opens work screens
 * by class name and contents, each in an internal frame on its desktop. Work screens are created
 * with the constructor <code>(IWorkScreenApplication, AbstractConnection, Map)</code> (or a shorter
 * one); without a given connection a remote work screen opens its own sub connection. Closing a
 * work screen saves it first, unless forced. The frame that was activated last holds the active
 * screen, which {@link #save()} and {@link #reload()} work on.
 */
public class RemoteWorkScreenApplication extends RemoteApplication implements IWorkScreenApplication
{
	/** The open work screens, in the order they were opened. */
	private transient List<IWorkScreen> workScreens = new ArrayList<IWorkScreen>();

	/** The frames of the open contents and work screens. */
	private transient Map<IContent, UIInternalFrame> frames = new IdentityHashMap<IContent, UIInternalFrame>();

	/** The work screens that were opened modal. */
	private transient List<IWorkScreen> modalScreens = new ArrayList<IWorkScreen>();

	/** The active work screen. */
	private transient IWorkScreen activeWorkScreen;

	/**
	 * Creates a new <code>RemoteWorkScreenApplication</code>.
	 *
	 * @param pLauncher the launcher
	 */
	public RemoteWorkScreenApplication(UILauncher pLauncher)
	{
		super(pLauncher);
	}

	/**
	 * Gets whether the own connection of a work screen is closed with the screen. Applications that keep
	 * the connections of screens which they reopen return <code>false</code> meanwhile.
	 * 
	 * @return <code>true</code> if the connection is closed
	 */
	public boolean isCloseScreenConnection()
	{
		// Always true here; RemoteWorkScreen reads it when deciding whether to close its own sub
		// connection on destroy.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public IWorkScreen[] getWorkScreens()
	{
		// Returns a copy in opening order, so callers may close screens while iterating over it.
		return workScreens.toArray(new IWorkScreen[workScreens.size()]);
	}

	/**
	 * Gets the active work screen: the screen of the frame that was activated last.
	 *
	 * @return the active work screen or <code>null</code>
	 */
	public IWorkScreen getActiveWorkScreen()
	{
		return activeWorkScreen;
	}

	/**
	 * Gets whether a work screen was opened modal.
	 *
	 * @param pWorkScreen the work screen
	 * @return <code>true</code> if it is open and modal
	 */
	public boolean isModal(IWorkScreen pWorkScreen)
	{
		// destroyContent removes closed screens from modalScreens, so a closed screen reports
		// false.
		return modalScreens.contains(pWorkScreen);
	}

	/**
	 * Opens a work screen as the screen says (modal or not).
	 *
	 * @param pClassName the class name
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName) throws Throwable
	{
		return openWorkScreen(pClassName, Modality.WorkScreen, null, null, false);
	}

	/**
	 * Opens a work screen as the screen says (modal or not), or shows the open one of the same class.
	 *
	 * @param pClassName the class name
	 * @param pKeepAlive <code>true</code> if an open screen of the same class is shown instead of a
	 *                   new one
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, boolean pKeepAlive) throws Throwable
	{
		return openWorkScreen(pClassName, Modality.WorkScreen, null, null, pKeepAlive);
	}

	/**
	 * Opens a work screen with parameters.
	 *
	 * @param pClassName the class name
	 * @param pParameter the parameters or <code>null</code>
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, Map<String, Object> pParameter) throws Throwable
	{
		return openWorkScreen(pClassName, Modality.WorkScreen, null, pParameter, false);
	}

	/**
	 * Opens a work screen with a modality.
	 *
	 * @param pClassName the class name
	 * @param pModality the modality
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, Modality pModality) throws Throwable
	{
		return openWorkScreen(pClassName, pModality, null, null, false);
	}

	/**
	 * Opens a work screen with a modality and parameters.
	 *
	 * @param pClassName the class name
	 * @param pModality the modality
	 * @param pParameter the parameters or <code>null</code>
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, Modality pModality, Map<String, Object> pParameter) throws Throwable
	{
		return openWorkScreen(pClassName, pModality, null, pParameter, false);
	}

	/**
	 * Opens a work screen with a modality on a connection.
	 *
	 * @param pClassName the class name
	 * @param pModality the modality
	 * @param pConnection the connection or <code>null</code> for a new sub connection
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, Modality pModality, AbstractConnection pConnection) throws Throwable
	{
		return openWorkScreen(pClassName, pModality, pConnection, null, false);
	}

	/**
	 * Opens a work screen: it is created and shown in an internal frame on the desktop.
	 *
	 * @param pClassName the class name
	 * @param pModality the modality
	 * @param pConnection the connection or <code>null</code> for a new sub connection
	 * @param pParameter the parameters or <code>null</code>
	 * @param pKeepAlive <code>true</code> if an open screen of the same class is shown instead of a
	 *                   new one
	 * @return the work screen
	 * @throws Throwable if the screen can not be opened
	 */
	public IWorkScreen openWorkScreen(String pClassName, Modality pModality, AbstractConnection pConnection, Map<String, Object> pParameter, boolean pKeepAlive) throws Throwable
	{
		if (pKeepAlive)
		{
			// Keep-alive picks the first screen in opening order whose runtime class name equals
			// the given name exactly; an instance of a subclass does not match.
			for (IWorkScreen screen : workScreens)
			{
				if (screen.getClass().getName().equals(pClassName))
				{
					if (pParameter != null)
					{
						for (Map.Entry<String, Object> entry : pParameter.entrySet())
						{
							// Unlike createWorkScreen, every given parameter here overwrites the
							// screen's current value.
							screen.setParameter(entry.getKey(), entry.getValue());
						}
					}

					UIInternalFrame frame = frames.get(screen);

					if (frame != null)
					{
						frame.toFront();
					}

					// No new frame is made; the existing screen is brought forward and notified as
					// active again.
					activate(screen);

					return screen;
				}
			}
		}

		IWorkScreen screen = createWorkScreen(pClassName, pConnection, pParameter);

		boolean modal;

		// Modal and NotModal override the screen's own choice; any other modality, such as
		// WorkScreen, uses the screen's isModal.
		if (pModality == Modality.Modal)
		{
			modal = true;
		}
		else if (pModality == Modality.NotModal)
		{
			modal = false;
		}
		else
		{
			modal = screen.isModal();
		}

		screen.setModal(modal);

		// Registered before the frame opens, so the catch below must undo both lists if openFrame
		// fails.
		workScreens.add(screen);

		if (modal)
		{
			modalScreens.add(screen);
		}

		try
		{
			openFrame(screen, getTitle(screen), modal);
		}
		catch (Throwable th)
		{
			workScreens.remove(screen);
			modalScreens.remove(screen);

			// Notifying destroy lets a RemoteWorkScreen close the sub connection it opened in its
			// constructor before the failure is rethrown.
			screen.notifyDestroy();

			throw th;
		}

		// Activated only after the frame is visible.
		activate(screen);

		return screen;
	}

	/**
	 * Creates a work screen by class name, with the constructor
	 * <code>(IWorkScreenApplication, AbstractConnection, Map)</code>,
	 * <code>(IWorkScreenApplication, AbstractConnection)</code>, <code>(IWorkScreenApplication)</code>
	 * or without parameters. The parameters are set on the screen.
	 *
	 * @param pClassName the class name
	 * @param pConnection the connection or <code>null</code>
	 * @param pParameter the parameters or <code>null</code>
	 * @return the work screen
	 * @throws Throwable if the screen can not be created
	 */
	protected IWorkScreen createWorkScreen(String pClassName, AbstractConnection pConnection, Map<String, Object> pParameter) throws Throwable
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}

		Class<?> clazz = Class.forName(pClassName, true, loader);

		IWorkScreen screen = null;

		try
		{
			try
			{
				// Tried from the longest signature down; each NoSuchMethodException moves on to
				// the next shorter one, and the shorter constructors do not receive the connection
				// or the parameters.
				Constructor<?> cons = clazz.getConstructor(IWorkScreenApplication.class, AbstractConnection.class, Map.class);

				screen = (IWorkScreen)cons.newInstance(this, pConnection, pParameter);
			}
			catch (NoSuchMethodException nsme1)
			{
				try
				{
					screen = (IWorkScreen)clazz.getConstructor(IWorkScreenApplication.class, AbstractConnection.class).newInstance(this, pConnection);
				}
				catch (NoSuchMethodException nsme2)
				{
					try
					{
						screen = (IWorkScreen)clazz.getConstructor(IWorkScreenApplication.class).newInstance(this);
					}
					catch (NoSuchMethodException nsme3)
					{
						screen = (IWorkScreen)clazz.getConstructor().newInstance();
					}
				}
			}
		}
		catch (InvocationTargetException ite)
		{
			// Unwrapped so the exception thrown inside the screen's constructor reaches the caller
			// directly; other reflection failures, such as a missing public no-argument
			// constructor, propagate as they are.
			throw ite.getCause();
		}

		if (pParameter != null)
		{
			for (Map.Entry<String, Object> entry : pParameter.entrySet())
			{
				// Values the constructor already stored win; only parameters the screen has not
				// set are copied in.
				if (!screen.isParameterSet(entry.getKey()))
				{
					screen.setParameter(entry.getKey(), entry.getValue());
				}
			}
		}

		return screen;
	}

	/**
	 * Gets the title of a work screen: the parameter <code>title</code> or the class name without
	 * package and without the ending <code>WorkScreen</code>.
	 *
	 * @param pWorkScreen the work screen
	 * @return the title
	 */
	private static String getTitle(IWorkScreen pWorkScreen)
	{
		Object title = pWorkScreen.getParameter("title");

		if (title != null)
		{
			return title.toString();
		}

		String name = pWorkScreen.getClass().getSimpleName();

		// Example: CustomerWorkScreen gives Customer; a class named just WorkScreen keeps its name
		// because the length check requires a prefix.
		if (name.endsWith("WorkScreen") && name.length() > "WorkScreen".length())
		{
			name = name.substring(0, name.length() - "WorkScreen".length());
		}

		return name;
	}

	/**
	 * Shows a content in a new internal frame on the desktop.
	 *
	 * @param pContent the content
	 * @param pTitle the title or <code>null</code>
	 * @param pModal <code>true</code> for a modal frame
	 * @return the frame
	 */
	private UIInternalFrame openFrame(IContent pContent, String pTitle, boolean pModal)
	{
		UIInternalFrame frame = new UIInternalFrame(getDesktopPane());
		frame.setLayout(new UIBorderLayout());
		frame.setTitle(pTitle);
		frame.setModal(pModal);
		frame.setClosable(true);
		frame.setResizable(true);
		// Modal frames can be closed and resized but cannot be maximized or iconified.
		frame.setMaximizable(!pModal);
		frame.setIconifiable(!pModal);

		frame.add(pContent, UIBorderLayout.CENTER);

		// Registered before the listeners are added, so getContent can resolve events from this
		// frame.
		frames.put(pContent, frame);

		// The listeners are bound by method name, so these strings must keep matching the public
		// doFrameClosing and doFrameActivated methods.
		frame.eventWindowClosing().addListener(this, "doFrameClosing");
		frame.eventWindowActivated().addListener(this, "doFrameActivated");

		frame.pack();
		frame.centerRelativeTo(getDesktopPane());
		frame.setVisible(true);

		// The content is notified only after its frame is visible.
		pContent.notifyVisible();

		return frame;
	}

	/**
	 * Gets the content of a frame.
	 *
	 * @param pFrame the frame
	 * @return the content or <code>null</code>
	 */
	private IContent getContent(Object pFrame)
	{
		for (Map.Entry<IContent, UIInternalFrame> entry : frames.entrySet())
		{
			// The event source may be either the frame or its resource, so both are compared by
			// identity; the scan is linear over the open frames.
			if (entry.getValue() == pFrame || entry.getValue().getResource() == pFrame)
			{
				return entry.getKey();
			}
		}

		return null;
	}

	/**
	 * Closes the content of a frame that the user closes.
	 *
	 * @param pEvent the window event
	 * @throws Throwable if closing fails
	 */
	public void doFrameClosing(UIWindowEvent pEvent) throws Throwable
	{
		IContent content = getContent(pEvent.getSource());

		if (content != null)
		{
			// Not forced, so a work screen is saved first; a failed save throws out of this
			// handler and the screen is not destroyed.
			close(content, false);
		}
	}

	/**
	 * Makes the work screen of an activated frame the active screen.
	 *
	 * @param pEvent the window event
	 */
	public void doFrameActivated(UIWindowEvent pEvent)
	{
		IContent content = getContent(pEvent.getSource());

		// Skips a screen that is already active so notifyActivate is not repeated, and ignores
		// plain contents, which never become active.
		if (content instanceof IWorkScreen && content != activeWorkScreen)
		{
			activate((IWorkScreen)content);
		}
	}

	/**
	 * Makes a work screen the active screen and notifies it.
	 *
	 * @param pWorkScreen the work screen
	 */
	private void activate(IWorkScreen pWorkScreen)
	{
		activeWorkScreen = pWorkScreen;

		pWorkScreen.notifyActivate();
	}

	/**
	 * {@inheritDoc}
	 */
	public void openContent(IComponent pOpener, String pTitle, boolean pModal, IContent pContent) throws Throwable
	{
		UIInternalFrame frame = frames.get(pContent);

		// A content that already has a frame is only brought forward, and pTitle and pModal are
		// ignored then; work screens opened this way are never added to workScreens.
		if (frame != null)
		{
			frame.toFront();
		}
		else
		{
			openFrame(pContent, pTitle, pModal);
		}
	}

	/**
	 * Creates a content by class name, with a constructor for the given parameters, and opens it.
	 *
	 * @param pOpener the component that opens the content
	 * @param pTitle the title or <code>null</code>
	 * @param pModal <code>true</code> for a modal content
	 * @param pClassName the class of the content
	 * @param pParameter the constructor parameters or <code>null</code>
	 * @return the content
	 * @throws Throwable if the content can not be created or opened
	 */
	public IContent openContent(IComponent pOpener, String pTitle, boolean pModal, String pClassName, Object[] pParameter) throws Throwable
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = getClass().getClassLoader();
		}

		Class<?> clazz = Class.forName(pClassName, true, loader);

		// null is treated as no arguments, which matches only a constructor without parameters.
		Object[] params = pParameter == null ? new Object[0] : pParameter;

		// The first public constructor whose arity and argument types fit is used; getConstructors
		// returns constructors in no particular order, so when several fit, which one is chosen is
		// not fixed.
		for (Constructor<?> cons : clazz.getConstructors())
		{
			Class<?>[] types = cons.getParameterTypes();

			if (types.length == params.length)
			{
				boolean matches = true;

				for (int i = 0; i < types.length && matches; i++)
				{
					// A null argument fits any reference type but no primitive; a non-null
					// argument is tested against the wrapped type. Example: {"A", 5} fits (String,
					// int), because Integer fits the wrapped int, but not (String, long), because
					// an Integer is not a Long.
					matches = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
				}

				if (matches)
				{
					IContent content;

					try
					{
						content = (IContent)cons.newInstance(params);
					}
					catch (InvocationTargetException ite)
					{
						// Unwrapped as in createWorkScreen so the constructor's own exception
						// reaches the caller.
						throw ite.getCause();
					}

					openContent(pOpener, pTitle, pModal, content);

					return content;
				}
			}
		}

		throw new NoSuchMethodException(pClassName + " has no constructor for the given parameters");
	}

	/**
	 * Gets the wrapper class of a primitive class.
	 *
	 * @param pClass the class
	 * @return the wrapper class or the class itself
	 */
	private static Class<?> wrap(Class<?> pClass)
	{
		if (!pClass.isPrimitive())
		{
			return pClass;
		}
		else if (pClass == int.class)
		{
			return Integer.class;
		}
		else if (pClass == boolean.class)
		{
			return Boolean.class;
		}
		else if (pClass == long.class)
		{
			return Long.class;
		}
		else if (pClass == double.class)
		{
			return Double.class;
		}
		else if (pClass == float.class)
		{
			return Float.class;
		}
		else if (pClass == short.class)
		{
			return Short.class;
		}
		else if (pClass == byte.class)
		{
			return Byte.class;
		}

		// Reached for char, the primitive type not tested above.
		return Character.class;
	}

	/**
	 * Closes a work screen; it is saved first unless forced.
	 *
	 * @param pWorkScreen the work screen
	 * @param pForce <code>true</code> to close without saving
	 * @throws Throwable if saving fails; the screen stays open then
	 */
	public void close(IWorkScreen pWorkScreen, boolean pForce) throws Throwable
	{
		// The cast selects the IContent overload; without it the call would resolve to this same
		// method again.
		close((IContent)pWorkScreen, pForce);
	}

	/**
	 * Closes a content (or work screen, which is saved first). A failed save is thrown as unchecked
	 * exception; the screen stays open then.
	 *
	 * @param pContent the content
	 */
	public void close(IContent pContent)
	{
		try
		{
			close(pContent, false);
		}
		catch (RuntimeException | Error e)
		{
			// Unchecked failures pass unchanged; checked ones, such as a failing save, are wrapped
			// because this overload declares no exceptions.
			throw e;
		}
		catch (Throwable th)
		{
			throw new RuntimeException(th);
		}
	}

	/**
	 * Closes a content. A work screen is saved first, unless forced.
	 *
	 * @param pContent the content
	 * @param pForce <code>true</code> to close without saving
	 * @throws Throwable if saving fails; the screen stays open then
	 */
	public void close(IContent pContent, boolean pForce) throws Throwable
	{
		// Only registered work screens are saved; plain contents and screens shown through
		// openContent are destroyed without saving. If save throws, destroyContent is never
		// reached and the screen stays registered.
		if (!pForce && pContent instanceof IWorkScreen && workScreens.contains(pContent))
		{
			((IWorkScreen)pContent).save();
		}

		destroyContent(pContent, true);
	}

	/**
	 * Destroys a content: its frame is closed, it is notified and forgotten. For a work screen,
	 * {@link #notifyCloseWorkScreen(IWorkScreen)} is called.
	 *
	 * @param pContent the content
	 * @param pClosing <code>true</code> if the frame has to be disposed
	 */
	protected void destroyContent(IContent pContent, boolean pClosing)
	{
		// Removing the mapping first means later events from this frame no longer resolve to the
		// content.
		UIInternalFrame frame = frames.remove(pContent);

		// With pClosing false, disposal is left to whoever is already closing the frame; a frame
		// that is already disposed is not disposed again.
		if (frame != null && pClosing && !frame.isDisposed())
		{
			frame.dispose();
		}

		pContent.notifyDestroy();

		// remove returns false for unregistered screens, so the bookkeeping and
		// notifyCloseWorkScreen run only once for each registered screen.
		if (pContent instanceof IWorkScreen && workScreens.remove(pContent))
		{
			IWorkScreen screen = (IWorkScreen)pContent;

			modalScreens.remove(screen);

			if (activeWorkScreen == screen)
			{
				// The next active screen is the last opened one that remains, not the last one
				// activated: with A, B and C opened in that order, closing an active C makes B
				// active, and closing an active A makes C active.
				activeWorkScreen = workScreens.isEmpty() ? null : workScreens.get(workScreens.size() - 1);
			}

			notifyCloseWorkScreen(screen);
		}
	}

	/**
	 * Called after a work screen was closed. The next active screen is notified.
	 *
	 * @param pWorkScreen the closed work screen
	 */
	protected void notifyCloseWorkScreen(IWorkScreen pWorkScreen)
	{
		if (activeWorkScreen != null)
		{
			// Overrides that skip the inherited call also skip this activation notice.
			activeWorkScreen.notifyActivate();
		}
	}

	/**
	 * Saves the active work screen.
	 *
	 * @throws Throwable if saving fails
	 */
	public void save() throws Throwable
	{
		if (activeWorkScreen != null)
		{
			// Without an active screen nothing is saved and no error is raised.
			activeWorkScreen.save();
		}
	}

	/**
	 * Reloads the active work screen.
	 *
	 * @throws Throwable if reloading fails
	 */
	public void reload() throws Throwable
	{
		if (activeWorkScreen != null)
		{
			activeWorkScreen.reload();
		}
	}

	/**
	 * Logs the user out; all work screens and contents are closed without saving first.
	 */
	@Override
	protected void logout()
	{
		// Iterates a copy because destroyContent removes entries from frames; a failure for one
		// content is shown so the remaining contents still close.
		for (IContent content : new ArrayList<IContent>(frames.keySet()))
		{
			try
			{
				destroyContent(content, true);
			}
			catch (Throwable th)
			{
				ExceptionHandler.show(th);
			}
		}

		// Covers work screens that are registered but have no frame; getWorkScreens returns a
		// copy, so removal while looping is allowed, and failures here are not caught.
		for (IWorkScreen screen : getWorkScreens())
		{
			destroyContent(screen, true);
		}

		// Runs after all screens are destroyed, so owned sub connections are closed before the
		// master connection.
		super.logout();
	}
}
