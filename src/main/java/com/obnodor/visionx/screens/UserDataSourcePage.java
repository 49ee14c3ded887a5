/*
 * Data source wizard page embedded in the user data source screen. Its option panel is placed
 * into, or removed from, that screen's detail group panel rather than the wizard's own layout.
 * Activating the page moves focus to the name field.
 */
package com.obnodor.visionx.screens;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.genui.container.UIPanel;

class UserDataSourcePage extends NewDataSourcePage {

  UserDataSourcePage( UserDataSourceWorkScreen userDataSourceWorkScreen, Wizard wizard ) throws Exception {
    super( wizard );
    this. userDataSourceWorkScreen = userDataSourceWorkScreen;
  }

  final UserDataSourceWorkScreen userDataSourceWorkScreen;

  @Override
  protected void setOptionPanelVisible( boolean show ) throws Throwable {
    UIPanel optionPanel = getOptionPanel();
    // With no option panel, neither the screen's layout nor any visibility is touched.
    if( optionPanel != null ) {
      if( show ) {
        userDataSourceWorkScreen. detailLayout. setAnchorConfiguration( "b-2=-15" );
        userDataSourceWorkScreen. detailGroupPanel. add( optionPanel, userDataSourceWorkScreen. detailLayout. getConstraints( 0, -1, 0, -1 ) );
      }
      else {
        userDataSourceWorkScreen. detailGroupPanel. remove( optionPanel );
      }
      // Visibility is set after the panel is added or removed in both cases.
      optionPanel. setVisible( show );
    }
  }

  @Override
  public void activatePage() throws Throwable {
    super. activatePage();
    // Runs after the base activation, so focus is requested once the page is set up.
    requestNameFocus();
  }

}
