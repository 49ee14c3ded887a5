/*
 * Document listener that clears the React settings screen's search marks on every insert, removal
 * or attribute change, so highlights from an earlier search do not stay on edited text.
 */
package com.obnodor.visionx.screens;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SettingsDocumentListener implements DocumentListener {
  SettingsDocumentListener( ReactUIApplicationSettingsWorkScreen app ) {
    this. app = app;
  }

  final ReactUIApplicationSettingsWorkScreen app;

  @Override
  public void removeUpdate( DocumentEvent e ) {
    app. clearSearchMarks();
  }

  @Override
  public void insertUpdate( DocumentEvent e ) {
    app. clearSearchMarks();
  }

  @Override
  public void changedUpdate( DocumentEvent e ) {
    app. clearSearchMarks();
  }
}
