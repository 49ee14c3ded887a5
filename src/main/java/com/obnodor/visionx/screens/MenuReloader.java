/*
 * Reloads the menu of the current embedded application for the menu work screen, if an application
 * is open; any failure is shown through ExceptionHandler instead of escaping run.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.EmbeddedApplication;

import jvx.rad.util.ExceptionHandler;

class MenuReloader implements Runnable {
  MenuReloader( MenuWorkScreen menuWorkScreen ) {
    this. menuWorkScreen = menuWorkScreen;
  }

  final MenuWorkScreen menuWorkScreen;

  @Override
  public void run() {
    EmbeddedApplication ea = menuWorkScreen. wizardManager. getVisionX(). getCurrentApplication();
    if( ea != null ) {
      try {
        ea. reloadMenu();
      }
      catch( Throwable t ) {
        ExceptionHandler. show( t );
      }
    }
  }
}
