/*
 * Refreshes the currently open embedded application after module changes: when the modules screen
 * flags a restart, it applies external changes and hands the designer its wizard manager again;
 * otherwise it only reloads the menu. In both cases options are reloaded and the screen's wizard
 * cache is cleared afterwards, and with no current application it does nothing.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.util.ExceptionHandler;

class ApplicationReloadTask implements Runnable {
  final ModulesWorkScreen screen;

  ApplicationReloadTask( ModulesWorkScreen screen ) {
    this. screen = screen;
  }

  @Override
  public void run() {
    VisionX visionx = (VisionX)screen. getApplication();
    EmbeddedApplication ea = visionx. getCurrentApplication();
    if( ea != null ) {
      if( screen. restartRequired ) {
        try {
          ea. doApplyExternalChanges();

          UIDesigner designer = ea. getDesigner();
          if( designer != null ) {
            // Passes the designer its current wizard manager, so the setter runs again on the same
            // instance after the external changes were applied.
            designer. setWizardManager( designer. getWizardManager() );
          }
        }
        catch( Throwable t ) {
          ExceptionHandler. show( t );
        }

      }
      else {
        try {
          ea. reloadMenu();
        }
        catch( Throwable t ) {
          ExceptionHandler. show( t );
        }
      }

      // Runs outside both try blocks, so a failure in the apply or reload step above is shown but
      // does not stop the options reload or the cache clearing.
      ea. reloadOptions();

      // Clear the wizard cache
      screen. getWizardManager(). clearWizardCache();
    }

  }
}
