package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * The web work screen {@link WebFormUIPreviewDefaultWorkScreen}.
 */
public class WebFormUIPreviewDefaultWorkScreen extends WebFormUIPreviewCols2LeftComponentTableWorkScreen
{
  /**
   * Constructs a generated, default instance of this class.
   *
   * @param pWorkScreenEnvironment
   *          the work screen environment of this application
   * @param pConnection
   *          the connection of this work screen
   * @param pParamData
   *          the parameter for this work screen
   * @throws Throwable
   *           if any error occurs
   */
  public WebFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pWorkScreenEnvironment, AbstractConnection pConnection,
      Map<String, Object> pParamData) throws Throwable
  {
    // This screen adds nothing of its own, so the default preview is the two-column layout with
    // mini top labels, including its buttons and its insert on show.
    super(pWorkScreenEnvironment, pConnection, pParamData);
  }
}
