package jvx.rad.application;

/**
 * A work screen: a content of a work screen application with parameters, that saves and reloads its data.
 */
public interface IWorkScreen extends IContent
{
	/**
	 * Gets the application of this screen.
	 *
	 * @return the application
	 */
	public IWorkScreenApplication getApplication();

	/**
	 * Whether the screen is shown modal.
	 *
	 * @return <code>true</code> if modal
	 */
	public boolean isModal();

	/**
	 * Sets whether the screen is shown modal.
	 *
	 * @param pModal <code>true</code> for modal
	 */
	public void setModal(boolean pModal);

	/**
	 * Sets a parameter of the screen.
	 *
	 * @param pName the name
	 * @param pValue the value
	 * @return the previous value
	 */
	public Object setParameter(String pName, Object pValue);

	/**
	 * Gets a parameter of the screen.
	 *
	 * @param pName the name
	 * @return the value or <code>null</code>
	 */
	public Object getParameter(String pName);

	/**
	 * Whether a parameter is set.
	 *
	 * @param pName the name
	 * @return <code>true</code> if the parameter is set
	 */
	public boolean isParameterSet(String pName);

	/**
	 * Removes a parameter.
	 *
	 * @param pName the name
	 * @return the removed value
	 */
	public Object removeParameter(String pName);

	/**
	 * Saves the changes of the screen.
	 *
	 * @throws Throwable if saving fails
	 */
	public void save() throws Throwable;

	/**
	 * Reloads the data of the screen.
	 *
	 * @throws Throwable if reloading fails
	 */
	public void reload() throws Throwable;

	/**
	 * Notifies the screen that it became the active screen.
	 */
	public void notifyActivate();
}
