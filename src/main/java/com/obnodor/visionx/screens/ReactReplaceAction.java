/*
 * Swing action that opens the replace dialog of the React settings screen on the menu shortcut
 * plus H. It first hides the find dialog if it is showing, so the two are not shown together.
 */
package com.obnodor.visionx.screens;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

class ReactReplaceAction extends AbstractAction {
  public ReactReplaceAction( ReactUIApplicationSettingsWorkScreen tms ) {
    this. tms = tms;
    putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke. getKeyStroke( KeyEvent. VK_H, Toolkit. getDefaultToolkit(). getMenuShortcutKeyMask() ) );
  }
  
  final ReactUIApplicationSettingsWorkScreen tms;

  @Override
  public void actionPerformed( ActionEvent e ) {
    if( tms. findDialog. isVisible() )
      tms. findDialog. setVisible( false );
    tms. replaceDialog. setVisible( true );
  }
}
