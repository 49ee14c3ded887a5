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
	 * Closes a content or work screen; a work screen is saved first. A failed save is thrown as
	 * unchecked exception and the screen stays open.
	 *
	 * @param pContent the content
	 */
	public void close(IContent pContent);

	/**
	 * Shows a message. The actions of its buttons are methods of the opener.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pIconType the icon type
	 * @param pButtonType the button type
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for the ok (yes) button or <code>null</code>
	 * @param pNotOkAction the method of the opener for the not ok (no) button or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showMessage(OP pOpener, int pIconType, int pButtonType, String pMessage, String pOkAction, String pNotOkAction);

	/**
	 * Shows a question with yes and no buttons.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for yes or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showQuestion(OP pOpener, String pMessage, String pOkAction);

	/**
	 * Shows a question with yes and no buttons.
	 *
	 * @param <OP> the opener type
	 * @param pOpener the object whose methods are the button actions
	 * @param pMessage the text
	 * @param pOkAction the method of the opener for yes or <code>null</code>
	 * @param pCancelAction the method of the opener for no or <code>null</code>
	 * @return the message
	 */
	public <OP> IContent showQuestion(OP pOpener, String pMessage, String pOkAction, String pCancelAction);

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
