package jvx.rad.application;

import jvx.rad.ui.IComponent;

/**
 * An application that opens work screens and contents.
 */
public interface IWorkScreenApplication extends IApplication
{
	/**
	 * How a screen is opened.
	 */
	public enum Modality
	{
		/** modal. */
		Modal,
		/** not modal. */
		NotModal,
		/** as the screen says ({@link IWorkScreen#isModal()}). */
		WorkScreen
	}

	/**
	 * Gets the open work screens.
	 *
	 * @return the work screens
	 */
	public IWorkScreen[] getWorkScreens();

	/**
	 * Closes a work screen.
	 *
	 * @param pWorkScreen the screen
	 * @param pForce <code>true</code> to close without asking to save changes
	 * @throws Throwable if closing fails or is aborted
	 */
	public void close(IWorkScreen pWorkScreen, boolean pForce) throws Throwable;

	/**
	 * Opens a content.
	 *
	 * @param pOpener the component that opens the content
	 * @param pTitle the title
	 * @param pModal <code>true</code> for a modal content
	 * @param pContent the content
	 * @throws Throwable if opening fails
	 */
	public void openContent(IComponent pOpener, String pTitle, boolean pModal, IContent pContent) throws Throwable;
}
