/*
 * Swing action, bound to the menu shortcut plus L, that hides the find and replace dialogs of the
 * Vaadin settings screen and asks for a line number in a GoToDialog. It then moves the caret of
 * the CSS text area to that line.
 */
package com.obnodor.visionx.screens;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ui.GoToDialog;

class VaadinGoToLineAction extends AbstractAction {
  public VaadinGoToLineAction( VaadinUIApplicationSettingsWorkScreen tms ) {
    this. tms = tms;
    putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke. getKeyStroke( KeyEvent. VK_L, Toolkit. getDefaultToolkit(). getMenuShortcutKeyMask() ) );
  }

  final VaadinUIApplicationSettingsWorkScreen tms;

  @Override
  public void actionPerformed( ActionEvent e ) {
    if( tms. findDialog. isVisible() )
      tms. findDialog. setVisible( false );
    if( tms. replaceDialog. isVisible() )
      tms. replaceDialog. setVisible( false );
    GoToDialog dialog = new GoToDialog( (JFrame)tms. getApplication(). getLauncher(). getResource() );
    // Caps the accepted input at the text area's current line count.
    dialog. setMaxLineNumberAllowed( tms. cssTextArea. getLineCount() );
    dialog. setVisible( true );
    int line = dialog. getLineNumber();
    if( line > 0 ) {
      try {
        tms. cssTextArea. setCaretPosition( tms. cssTextArea. getLineStartOffset( line - 1 ) );
      }
      catch( BadLocationException ble ) {
        ble. printStackTrace();
      }
    }
  }
}
