package com.obnodor.apps.projx;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.ui.IContainer;

/**
 * The <code>IWorkScreenManager</code> decides how the work screens of a {@link ProjX} application are
 * shown: it creates the container of each work screen, activates and destroys it and knows its title
 * and whether it is modal.
 */
public interface IWorkScreenManager
{
	/**
	 * Initializes the manager for an application.
	 * 
	 * @param pProjX the application
	 */
	public void init(ProjX pProjX);

	/**
	 * Creates the container that shows a work screen. The work screen is added to the container.
	 * 
	 * @param pScreen the work screen
	 * @param pModality the requested modality
	 * @return the container
	 */
	public IContainer createContainer(IWorkScreen pScreen, IWorkScreenApplication.Modality pModality);

	/**
	 * Activates (shows in front) the container of a work screen.
	 * 
	 * @param pContainer the container
	 */
	public void activate(IContainer pContainer);

	/**
	 * Destroys the container of a closed work screen.
	 * 
	 * @param pContainer the container
	 */
	public void destroyContainer(IContainer pContainer);

	/**
	 * Gets whether a container is shown modal.
	 * 
	 * @param pContainer the container
	 * @return <code>true</code> if the container is modal
	 */
	public boolean isModal(IContainer pContainer);

	/**
	 * Gets the title of a container.
	 * 
	 * @param pContainer the container
	 * @return the title
	 */
	public String getTitle(IContainer pContainer);

	/**
	 * Sets the title of a container.
	 * 
	 * @param pContainer the container
	 * @param pTitle the title
	 */
	public void setTitle(IContainer pContainer, String pTitle);

	/**
	 * Sets whether the manager arranges the containers (e.g. the frame and tab modes).
	 * 
	 * @param pEnabled <code>true</code> to arrange the containers
	 */
	public void setEnabled(boolean pEnabled);

	/**
	 * Destroys the manager; it is not used any more.
	 */
	public void destroy();

}	// IWorkScreenManager
