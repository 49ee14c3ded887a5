/*
 * Defers the module insert: when run, it queues a ModuleInsertTask for the modules screen through
 * UIComponent.invokeLater.
 */
package com.obnodor.visionx.screens;

import jvx.rad.genui.UIComponent;

class ModuleInsertScheduler implements Runnable {
  ModuleInsertScheduler( ModulesWorkScreen modulesWorkScreen ) {
    this. modulesWorkScreen = modulesWorkScreen;
  }

  final ModulesWorkScreen modulesWorkScreen;

  @Override
  public void run() {
    UIComponent. invokeLater( new ModuleInsertTask( this ) );
  }
}
