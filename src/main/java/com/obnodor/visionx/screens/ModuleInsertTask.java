/*
 * Inserts a module into the modules screen using its APPLICATION_ID and EXTERNAL_FILEHANDLE
 * parameters, and shows a wait cursor on the launcher while it does.
 */
package com.obnodor.visionx.screens;

import jvx.rad.genui.UICursor;
import jvx.rad.io.IFileHandle;
import jvx.rad.util.ExceptionHandler;

class ModuleInsertTask implements Runnable {
  final ModuleInsertScheduler moduleInsertScheduler;

  ModuleInsertTask( ModuleInsertScheduler moduleInsertScheduler ) {
    this. moduleInsertScheduler = moduleInsertScheduler;
  }

  @Override
  public void run() {
    try {
      moduleInsertScheduler. modulesWorkScreen. getApplication(). getLauncher(). setCursor( UICursor. getPredefinedCursor( UICursor. WAIT_CURSOR ) );
      // The parameters are cast to String and IFileHandle; a parameter of another type fails here
      // and is shown like any other error.
      moduleInsertScheduler. modulesWorkScreen. insertModule( (String)moduleInsertScheduler. modulesWorkScreen. getParameter( "APPLICATION_ID" ),
                                      (IFileHandle)moduleInsertScheduler. modulesWorkScreen. getParameter( "EXTERNAL_FILEHANDLE" ) );
    }
    catch( Throwable t ) {
      ExceptionHandler. show( t );
    }
    finally {
      // Resetting the cursor in finally keeps the wait cursor from staying on after a failed
      // insert.
      moduleInsertScheduler. modulesWorkScreen. getApplication(). getLauncher(). setCursor( UICursor. getPredefinedCursor( UICursor. DEFAULT_CURSOR ) );
    }
  }
}
