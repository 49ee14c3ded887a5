/*
 * Swing action for the Vaadin settings screen that opens the find dialog on the platform menu
 * shortcut plus F. It hides the replace dialog first, so the two search dialogs are not shown
 * together.
 */
package com.obnodor.visionx.screens;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class VaadinFindAction extends AbstractAction {
  public VaadinFindAction( VaadinUIApplicationSettingsWorkScreen tms ) {
    this. tms = tms;
    putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke. getKeyStroke( KeyEvent. VK_F, Toolkit. getDefaultToolkit(). getMenuShortcutKeyMask() ) );
  }

  final VaadinUIApplicationSettingsWorkScreen tms;

  @Override
  public void actionPerformed( ActionEvent e ) {
    if( tms. replaceDialog. isVisible() )
      tms. replaceDialog. setVisible( false );
    tms. findDialog. setVisible( true );
  }
}
