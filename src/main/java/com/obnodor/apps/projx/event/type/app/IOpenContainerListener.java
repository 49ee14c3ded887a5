package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.application.IContent;
import jvx.rad.ui.IContainer;

/**
 * The <code>IOpenContainerListener</code> is called before an {@link IContainer} is opened by the application.
 * <p>
 * <b>Attention:</b> This listener must not open a container itself. Otherwise this results in recursive loops.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IOpenContainerListener
{
	/**
	 * Invoked before the UI opens the container by the application.
	 * 
	 * @param pApplication the ProjX instance which has opened the container
	 * @param pContainer the container which should be opened
	 * @param pContent the content which should be opened
	 * @throws Throwable if open should be canceled or in case of errors
	 * 
	 * @see IUIFactory#openInternalFrame(String, jvx.rad.application.IFrameInitializer, jvx.rad.ui.menu.IMenu, jvx.rad.ui.IIcon, String, String)
	 */
	public void openContainer(ProjX pApplication, IContainer pContainer, IContent pContent) throws Throwable;
}
