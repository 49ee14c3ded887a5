package jvx.rad.ui.container;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.WindowHandler;
import jvx.rad.ui.event.type.window.IWindowActivatedListener;
import jvx.rad.ui.event.type.window.IWindowClosedListener;
import jvx.rad.ui.event.type.window.IWindowClosingListener;
import jvx.rad.ui.event.type.window.IWindowDeactivatedListener;
import jvx.rad.ui.event.type.window.IWindowDeiconifiedListener;
import jvx.rad.ui.event.type.window.IWindowIconifiedListener;
import jvx.rad.ui.event.type.window.IWindowOpenedListener;

/**
 * The <code>IWindow</code> is the platform independent definition of a window: a top level container with title, state and window events.
 */
public interface IWindow extends IContainer
{
	/** The normal state. */
	public static final int NORMAL = 0;

	/** The iconified state. */
	public static final int ICONIFIED = 1;

	/** The horizontally maximized state. */
	public static final int MAXIMIZED_HORIZ = 2;

	/** The vertically maximized state. */
	public static final int MAXIMIZED_VERT = 4;

	/** The maximized state. */
	public static final int MAXIMIZED_BOTH = 6;

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle();

	/**
	 * Sets the title.
	 * 
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle);

	/**
	 * Gets the image of the title bar.
	 * 
	 * @return the image of the title bar
	 */
	public IImage getIconImage();

	/**
	 * Sets the image of the title bar.
	 * 
	 * @param pImage the image
	 */
	public void setIconImage(IImage pImage);

	/**
	 * Gets the state: NORMAL, ICONIFIED or one of the MAXIMIZED_* constants.
	 * 
	 * @return the state: NORMAL, ICONIFIED or one of the MAXIMIZED_* constants
	 */
	public int getState();

	/**
	 * Sets the state: NORMAL, ICONIFIED or one of the MAXIMIZED_* constants.
	 * 
	 * @param pState the state
	 */
	public void setState(int pState);

	/**
	 * Tells whether the user can resize the window.
	 * 
	 * @return whether the user can resize the window
	 */
	public boolean isResizable();

	/**
	 * Sets whether the user can resize the window.
	 * 
	 * @param pResizable the resizable
	 */
	public void setResizable(boolean pResizable);

	/**
	 * Sizes the window to the preferred size of its content.
	 */
	public void pack();

	/**
	 * Places the window in the center of the given component (<code>null</code> for the center of the screen or desktop).
	 * 
	 * @param pComponent the component
	 */
	public void centerRelativeTo(IComponent pComponent);

	/**
	 * Tells whether the window is the active window.
	 * 
	 * @return whether the window is the active window
	 */
	public boolean isActive();

	/**
	 * Brings the window in front of the other windows and activates it.
	 */
	public void toFront();

	/**
	 * Closes the window and releases its resources.
	 */
	public void dispose();

	/**
	 * Tells whether the window was disposed.
	 * 
	 * @return whether the window was disposed
	 */
	public boolean isDisposed();

	/**
	 * Gets the handler of the opened window.
	 * 
	 * @return the handler of the opened window
	 */
	public WindowHandler<IWindowOpenedListener> eventWindowOpened();

	/**
	 * Gets the handler of close requests.
	 * 
	 * @return the handler of close requests
	 */
	public WindowHandler<IWindowClosingListener> eventWindowClosing();

	/**
	 * Gets the handler of the closed window.
	 * 
	 * @return the handler of the closed window
	 */
	public WindowHandler<IWindowClosedListener> eventWindowClosed();

	/**
	 * Gets the handler of the iconified window.
	 * 
	 * @return the handler of the iconified window
	 */
	public WindowHandler<IWindowIconifiedListener> eventWindowIconified();

	/**
	 * Gets the handler of the restored window.
	 * 
	 * @return the handler of the restored window
	 */
	public WindowHandler<IWindowDeiconifiedListener> eventWindowDeiconified();

	/**
	 * Gets the handler of the activated window.
	 * 
	 * @return the handler of the activated window
	 */
	public WindowHandler<IWindowActivatedListener> eventWindowActivated();

	/**
	 * Gets the handler of the deactivated window.
	 * 
	 * @return the handler of the deactivated window
	 */
	public WindowHandler<IWindowDeactivatedListener> eventWindowDeactivated();
}
