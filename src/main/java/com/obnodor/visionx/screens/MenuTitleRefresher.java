/*
 * Copies menu texts from the menu screen's work-screen data book onto the titles of the open
 * internal frames of the current ProjX application, then reloads the menu. Each open work screen
 * is matched by its class name against the CLASSNAME column, and the TEXT of the first matching
 * row becomes the frame title.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.util.ExceptionHandler;

class MenuTitleRefresher implements Runnable {
  MenuTitleRefresher( MenuWorkScreen menuWorkScreen ) {
    this. menuWorkScreen = menuWorkScreen;
  }

  final MenuWorkScreen menuWorkScreen;

  @Override
  public void run() {
    EmbeddedApplication ea = menuWorkScreen. wizardManager. getVisionX(). getCurrentApplication();
    if( ea != null ) {
      IApplication iApplication = ea. getApplication();

      if( iApplication instanceof ProjX ) {
        ProjX projx = (ProjX)iApplication;

        try {
          for( IWorkScreen workscreen: projx. getWorkScreens() ) {
            String workscreenClassName = workscreen. getClass(). getName();
            int rowCount = menuWorkScreen. workScreenBook. getRowCount();
            for( int i = 0; i < rowCount; i++ ) {
              IDataRow row = menuWorkScreen. workScreenBook. getDataRow( i );
              if( workscreenClassName. equals( row. getValue( "CLASSNAME" ) ) ) {
                IContainer container = projx. getContainer( workscreen );
                // Containers that are not internal frames keep their title, but their match still
                // ends the row scan.
                if( container instanceof IInternalFrame ) {
                  ((IInternalFrame)container). setTitle( row. getValueAsString( "TEXT" ) );
                }
                // Setting i to rowCount ends the row scan after the first match, so later rows
                // with the same class name are ignored.
                i = rowCount;
              }
            }
          }
        }
        catch( ModelException ex ) {
          // A model error only goes to the screen's debug output and does not prevent the menu
          // reload below.
          menuWorkScreen. debug( ex );
        }

        try {
          ea. reloadMenu();
        }
        catch( Throwable t ) {
          ExceptionHandler. show( t );
        }
      }

    }
  }
}
