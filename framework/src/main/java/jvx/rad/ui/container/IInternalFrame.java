package jvx.rad.ui.container;

/**
 * The <code>IInternalFrame</code> is the platform independent definition of a frame inside a desktop panel, with
 * menu bar and tool bars as a frame has.
 */
public interface IInternalFrame extends IFrame
{
	/**
	 * Tells whether the user can close the frame.
	 * 
	 * @return whether the user can close the frame
	 */
	public boolean isClosable();

	/**
	 * Sets whether the user can close the frame.
	 * 
	 * @param pClosable the closable
	 */
	public void setClosable(boolean pClosable);

	/**
	 * Tells whether the user can iconify the frame.
	 * 
	 * @return whether the user can iconify the frame
	 */
	public boolean isIconifiable();

	/**
	 * Sets whether the user can iconify the frame.
	 * 
	 * @param pIconifiable the iconifiable
	 */
	public void setIconifiable(boolean pIconifiable);

	/**
	 * Tells whether the user can maximize the frame.
	 * 
	 * @return whether the user can maximize the frame
	 */
	public boolean isMaximizable();

	/**
	 * Sets whether the user can maximize the frame.
	 * 
	 * @param pMaximizable the maximizable
	 */
	public void setMaximizable(boolean pMaximizable);

	/**
	 * Tells whether the frame blocks the other frames of its desktop while it is visible.
	 * 
	 * @return whether the frame blocks the other frames of its desktop while it is visible
	 */
	public boolean isModal();

	/**
	 * Sets whether the frame blocks the other frames of its desktop while it is visible.
	 * 
	 * @param pModal the modal
	 */
	public void setModal(boolean pModal);

	/**
	 * Closes the frame like the close button does: the closing event is sent, and the frame is disposed.
	 */
	public void close();

	/**
	 * Tells whether the frame was closed.
	 * 
	 * @return whether the frame was closed
	 */
	public boolean isClosed();
}
