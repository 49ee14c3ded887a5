package jvx.rad.application;

import jvx.rad.ui.IContainer;

/**
 * An application: the container that a launcher shows; it creates its screens in its content pane.
 */
public interface IApplication extends IContainer
{
	/**
	 * Gets the launcher that shows this application.
	 *
	 * @return the launcher
	 */
	public ILauncher getLauncher();

	/**
	 * Gets the container that holds the application's contents.
	 *
	 * @return the content pane
	 */
	public IContainer getContentPane();

	/**
	 * Notifies the application that it became visible.
	 */
	public void notifyVisible();

	/**
	 * Notifies the application that it is destroyed, e.g. when the launcher closes.
	 */
	public void notifyDestroy();
}
