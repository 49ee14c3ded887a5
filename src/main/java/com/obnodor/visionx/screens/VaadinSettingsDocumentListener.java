/*
 * Forwards each insert, removal and attribute change reported by a Swing document to the owning
 * screen's clearMarkAll, and keeps no state of its own beyond that screen.
 */
package com.obnodor.visionx.screens;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Clears the Vaadin settings search marks on every document change, so the highlights always match
 * the text.
 */
class VaadinSettingsDocumentListener implements DocumentListener {
  VaadinSettingsDocumentListener( VaadinUIApplicationSettingsWorkScreen vaadinUIApplicationSettingsWorkScreen ) {
    this. vaadinUIApplicationSettingsWorkScreen = vaadinUIApplicationSettingsWorkScreen;
  }

  /**
   * The screen whose clearMarkAll is called; it is set once in the constructor.
   */
  final VaadinUIApplicationSettingsWorkScreen vaadinUIApplicationSettingsWorkScreen;

  @Override
  public void removeUpdate( DocumentEvent e ) {
    vaadinUIApplicationSettingsWorkScreen. clearMarkAll();
  }

  @Override
  public void insertUpdate( DocumentEvent e ) {
    vaadinUIApplicationSettingsWorkScreen. clearMarkAll();
  }

  @Override
  public void changedUpdate( DocumentEvent e ){
    // Swing reports attribute or style changes here rather than text edits, yet the marks are
    // cleared here too.
    vaadinUIApplicationSettingsWorkScreen. clearMarkAll();
  }
}
