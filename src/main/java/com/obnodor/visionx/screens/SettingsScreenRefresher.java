/*
 * Refreshes the translations of the application settings screen: it copies missing translations,
 * adds untranslated texts, then reapplies the current sort so the added rows take their sorted
 * place.
 */
package com.obnodor.visionx.screens;

import jvx.rad.util.ExceptionHandler;

class SettingsScreenRefresher implements Runnable {
  SettingsScreenRefresher( ApplicationSettingsWorkScreen app ) {
    this.app = app;
  }

  final ApplicationSettingsWorkScreen app;

  @Override
  public void run() {
    try {
      app. copyMissingTranslations();
      app. addUntranslatedTexts( false );
      app. translations. setSort( app. translations. getSort() );

    }
    catch( Throwable t ) {
      ExceptionHandler. show( t );
    }
  }
}
