/*
 * IRunnable that DesktopSettingsApplier passes to runKeepScreens. When run, it stores the chosen
 * work-screen manager class name in the launcher parameter
 * Application.workscreenmanager.classname; any Throwable from setParameter is left to the caller
 * of run.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.util.IRunnable;

class WorkScreenManagerClassUpdater implements IRunnable {
  WorkScreenManagerClassUpdater( DesktopSettingsApplier desktopSettingsApplier, ProjX projx, String workScreenManagerClassName ) {
    this. owner                     = desktopSettingsApplier;
    this. projx                     = projx;
    this. workScreenManagerClassName = workScreenManagerClassName;
  }

  final DesktopSettingsApplier owner;
  final ProjX                  projx;
  final String                  workScreenManagerClassName;

  @Override
  public void run() throws Throwable {
    projx. getLauncher(). setParameter( "Application.workscreenmanager.classname", workScreenManagerClassName );
  }
}
