/*
 * Event handler that dispatches to the IDesignerListener method named by pMethodName.
 */
package com.obnodor.visionx.designer.event;

import jvx.rad.util.RuntimeEventHandler;

public class DesignerHandler extends RuntimeEventHandler<IDesignerListener>
{
  public DesignerHandler(String pMethodName)
  {
    super(IDesignerListener.class, pMethodName);
  }
}
