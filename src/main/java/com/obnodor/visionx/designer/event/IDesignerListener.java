/*
 * Callback for when the designer's active work screen changes, with its name.
 */
package com.obnodor.visionx.designer.event;

import jvx.rad.application.IWorkScreen;

public interface IDesignerListener
{
  public void activeWorkScreenChanged(String pName, IWorkScreen pWorkScreen) throws Throwable;
}
