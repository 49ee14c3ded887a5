/*
 * Declares the callbacks a design panel calls on its owner: checks before selecting, dragging or
 * dropping components, notices when a drag starts, ends or is cancelled, and requests to configure
 * components. The interface holds no state and sets no order of calls; implementations supply all
 * behaviour.
 */
package com.obnodor.visionx.designer;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IFrame;

/**
 * Listener for the actions of a design panel.
 */
public interface IDesignPanelListener
{
	public boolean isSelectComponentAllowed(IComponent pComponent); 

	public boolean isExistingComponent(IComponent pComponent);

	public IComponent selectComponent(IComponent pRootComponent);

	public IComponent startDraggingComponent(IComponent pComponent, boolean pIsSelected); 

	/**
	 * The drop check is given only the target container, not the component being dropped.
	 */
	public boolean isDropComponentAllowed(IContainer pPanel);

	public boolean isComponentUsedInAction(IComponent pComponent);

	/**
	 * Declared to throw Throwable, so every caller must catch or pass on any exception an
	 * implementation raises.
	 */
	public void showQuestion(Object pWindow, String pTitle, String pMessage, String pEditorId) throws Throwable; 

	public IComponent endDraggingComponent(IComponent pComponent); 

	public void deleteFrame(IFrame pFrame);

	public void cancelDraggingComponent(IComponent pComponent, IComponent pRootComponent);

	public void configureComponent(IComponent pComponent);

	public void configureComponentFull(IComponent pComponent); 

	public void configureMobile(IComponent pComponent);

	public void callEclipse(IComponent pComponent);

	public void finishConfiguration(); 

	public void cancelConfiguration();

	public boolean isMobileConfigurationAvailable(IComponent pComponent);

	public IContainer getGarbageContainer();
}
