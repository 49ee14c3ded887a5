package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * Convenience class for the default UI preview of the desktop form style, using the two column layout.
 */
public class DesktopFormUIPreviewDefaultWorkScreen extends DesktopFormUIPreviewCols2WorkScreen 
{  
  //#############################################################################
  // Initialization
  //#############################################################################
  
  /**
   * Creates a new instance of <code>DesktopFormUIPreviewDefaultWorkScreen</code>.
   * 
   * @param pApp the application instance
   * @param pConnection the application connection
   * @param pParameters params from parent screen
   * @throws Throwable if init of screen fails
   */
  public DesktopFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pParameters) throws Throwable
  {
    // This class adds nothing of its own. It shows exactly the two-column layout, data binding and
    // button handling of its parent.
    super(pApp, pConnection, pParameters);
  }
}
