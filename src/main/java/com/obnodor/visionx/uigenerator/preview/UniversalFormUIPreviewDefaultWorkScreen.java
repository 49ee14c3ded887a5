/*
 * Makes the Cols2LeftTable preview screen the default form preview by subclassing it unchanged and
 * passing every constructor argument straight through.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class UniversalFormUIPreviewDefaultWorkScreen extends UniversalFormUIPreviewCols2LeftTableWorkScreen
{
  public UniversalFormUIPreviewDefaultWorkScreen(IWorkScreenApplication applicationInstance,
      AbstractConnection connection, Map<String, Object> parameters) throws Throwable
  {
    super(applicationInstance, connection, parameters);
  }
}
