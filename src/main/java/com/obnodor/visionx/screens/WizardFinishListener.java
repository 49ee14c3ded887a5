/*
 * Listens for the wizard frame opened from the menu screen. Only when that frame closes with
 * FINISH does it close the ProjX work screen of the given class, reopen the menu data book and
 * rebuild the menu, keeping the row selection where it can.
 */
package com.obnodor.visionx.screens;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.wizard.IWizardFrameListener;
import com.obnodor.visionx.wizard.WizardFrame;

class WizardFinishListener implements IWizardFrameListener {
  WizardFinishListener( MenuWorkScreen menuWorkScreen, ProjX projx, String classname ) {
    this. menuWorkScreen = menuWorkScreen;
    this. projx          = projx;
    this. classname      = classname;
  }

  final MenuWorkScreen menuWorkScreen;
  final ProjX           projx;
  final String           classname;

  @Override
  public void frameClosed( WizardFrame frame, CloseType type ) throws Throwable {
    if( CloseType.FINISH == type ) {
      projx. close( classname );

      menuWorkScreen. reloadOnCancel = true;
      // Remembers the selected row index so the selection can be restored after the book is
      // reopened.
      int currentRow = menuWorkScreen. menuBook. getSelectedRow();
      // Dispatch of selection, delete, insert and TITLE value-change events is switched off, so
      // the close and reopen below do not fire the screen's listeners. The finally block turns all
      // five back on even if reopening fails.
      menuWorkScreen. menuBook. eventAfterRowSelected(). setDispatchEventsEnabled( false );
      menuWorkScreen. menuBook. eventBeforeDeleting(). setDispatchEventsEnabled( false );
      menuWorkScreen. menuBook. eventAfterDeleting(). setDispatchEventsEnabled( false );
      menuWorkScreen. menuBook. eventAfterInserting(). setDispatchEventsEnabled( false );
      menuWorkScreen. menuBook. eventValuesChanged( "TITLE" ). setDispatchEventsEnabled( false );
      try {
        menuWorkScreen. menuBook. close();
        menuWorkScreen. menuBook. open();
        menuWorkScreen. rebuildMenu();
      }
      finally {
        menuWorkScreen. menuBook. eventAfterRowSelected(). setDispatchEventsEnabled( true );
        menuWorkScreen. menuBook. eventBeforeDeleting(). setDispatchEventsEnabled( true );
        menuWorkScreen. menuBook. eventAfterDeleting(). setDispatchEventsEnabled( true );
        menuWorkScreen. menuBook. eventAfterInserting(). setDispatchEventsEnabled( true );
        menuWorkScreen. menuBook. eventValuesChanged( "TITLE" ). setDispatchEventsEnabled( true );
      }
      // Restores the old index if it still exists, otherwise selects the last row. For example,
      // old row 7 with 5 rows left selects row 4, and an empty book gets -1.
      if( menuWorkScreen. menuBook. getRowCount() > currentRow ) {
        menuWorkScreen. menuBook. setSelectedRow( currentRow );
      }
      else {
        menuWorkScreen. menuBook. setSelectedRow( menuWorkScreen. menuBook. getRowCount() - 1 );
      }
    }
  }
}
