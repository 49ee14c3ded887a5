package com.obnodor.visionx;

import com.obnodor.apps.projx.Menu;

import jvx.rad.application.IApplication;
import jvx.rad.ui.menu.IMenuBar;

/**
 * The <code>IFrameHandler</code> interface defines all methods that should be implemented by a
 * container which contains the content of a {@link VisionX} instance.
 */
public interface IFrameHandler
{
    /**
     * Indicate it the current frame has a decoration, i.e. an operating system frame caption.
     * @return true if is decorated, otherwise false
     */
    boolean isDecorated();
    
    /**
     * Set the caption of the frame.
     * @param pTitle new caption of the frame
     */
    void setTitle(String pTitle);
    
    /**
     * Get the title of the frame.
     * @return title
     */
    String getTitle();
    
    /**
     * Configure the menu for the application.
     * @param pApplication the actual application
     * @param pMenu the menu
     */
    void configureMenu(IApplication pApplication, Menu pMenu);
    
    /**
     * Configure the {@link IMenuBar} for the application.
     * @param pMenuBar the {@link IMenuBar} to configure
     */
    void configureMenuBar(IMenuBar pMenuBar);
    
    /**
     * Updates the translated labels of VisionX.
     */
    void updateTranslation();
}
