/*
 * Pushes the desktop and menu settings edited in the application settings screen onto the running
 * ProjX application of the current embedded application. Values are read as strings from the
 * screen's applications data book and written as launcher parameters. Then the desktop, the
 * launcher frame and each open work-screen frame are reconfigured. Menu flags, translation, the
 * work-screen manager class and the combo box edit button default follow in that order. If the
 * application is not a ProjX, or no application is open, nothing is changed.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.projx.InternalFrameWorkScreenManager;
import com.obnodor.apps.projx.InternalFrameWorkScreenManagerResponsive;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.util.ExceptionHandler;

class DesktopSettingsApplier implements Runnable {
  DesktopSettingsApplier( ApplicationSettingsWorkScreen app ) {
    this. app = app;
  }

  final ApplicationSettingsWorkScreen app;

  @Override
  public void run() {
    EmbeddedApplication ea = app. wizardManager. getVisionX(). getCurrentApplication();
    if( ea != null ) {
      IApplication iApplication = ea. getApplication();

      if( iApplication instanceof ProjX ) {
        ProjX projx = (ProjX)iApplication;

        try {
          // Each setting column maps one-to-one to a launcher parameter, and all of them are set
          // before the desktop and frames are reconfigured below.
          iApplication. getLauncher(). setParameter( "Application.Desktop.image",
                                               app. applications. getValueAsString( "BACKGROUND" ) );
          iApplication. getLauncher(). setParameter( "Application.Desktop.image.halign",
                                               app. applications. getValueAsString( "BACKGROUND_HALIGN" ) );
          iApplication. getLauncher(). setParameter( "Application.Desktop.image.valign",
                                               app. applications. getValueAsString( "BACKGROUND_VALIGN" ) );
          iApplication. getLauncher(). setParameter( "Application.Desktop.background",
                                               app. applications. getValueAsString( "BACKGROUND_COLOR" ) );
          iApplication. getLauncher(). setParameter( "Application.InternalFrame.image",
                                               app. applications. getValueAsString( "FRAME_IMAGE" ) );

          projx. updateDesktop();
          projx. configureFrame( projx. getLauncher() );
          // The launcher is configured first, then each open work screen's container; the cast
          // assumes each container is an internal frame.
          for( IWorkScreen frame: projx. getWorkScreens() )
            projx. configureFrame( (IInternalFrame)projx. getContainer( frame ) );

          //Reload Menu
          try {
            // Menu updates have their own try block, so a failure here is shown but the
            // translation, manager class and edit button steps still run.
            Menu menu = projx. getMenu();
            // Only the exact value "Y" turns a flag on; null, "N" or any other string turns it
            // off.
            menu. setSmallToolBar( "Y". equals( app. applications. getValueAsString( "SMALLTOOLBAR" ) ) );
            menu. setMenuBarVisible( "Y". equals( app. applications. getValueAsString( "SHOWMENU" ) ) );
            menu. setToolBarVisible( "Y". equals( app. applications. getValueAsString( "SHOWTOOLBAR" ) ) );
            ea. reloadMenu();
          }
          catch( Throwable t ) {
            ExceptionHandler. show( t );
          }

          //Reload Translation
          projx. updateTranslation();

          //Reload WorkScreenManager Class
          String workScreenManagerClassName = null;
          // A switch happens only when the current manager is exactly the other class of the pair,
          // compared by class name. A manager of any other class, or one already matching the
          // mode, leaves the name null, and nothing changes. Example: RESPONSIVEMODE "Y" with an
          // InternalFrameWorkScreenManager yields the responsive class name.
          if( "Y". equals( app. applications. getValueAsString( "RESPONSIVEMODE" ) ) ) {
            if( InternalFrameWorkScreenManager.class.getName(). equals( projx. getWorkScreenManager(). getClass(). getName() ) )
              workScreenManagerClassName = InternalFrameWorkScreenManagerResponsive.class.getName();
          }
          else {
            if( InternalFrameWorkScreenManagerResponsive.class.getName(). equals( projx. getWorkScreenManager(). getClass(). getName() ) )
              workScreenManagerClassName = InternalFrameWorkScreenManager.class.getName();
          }

          if( workScreenManagerClassName != null )  {
            // The new class name is applied through runKeepScreens with a
            // WorkScreenManagerClassUpdater, which writes it as a launcher parameter.
            ea. runKeepScreens( new WorkScreenManagerClassUpdater( this, projx, workScreenManagerClassName ) );
          }

          String showEditButtonValue = app. applications. getValueAsString( "SHOWCOMBOBOXEDITBUTTON" );
          // Unlike the other flags, a missing value means show; only a non-null value other than
          // "Y" hides the edit button.
          boolean showEditButton = showEditButtonValue == null || "Y". equals( showEditButtonValue );

          // The global default and the open work screens are only touched when the wanted state
          // differs from the current default.
          if( showEditButton != ComboBoxEditor.isDefaultEditButtonVisible() ) {
            ComboBoxEditor.setDefaultEditButtonVisible( showEditButton );
            for( IWorkScreen frame: projx. getWorkScreens() )
              app. setEditButtonVisible( frame, showEditButton );
          }
        }
        catch( Throwable exception ) {
          ExceptionHandler. show( exception );
        }
      }
    }
  }
}
