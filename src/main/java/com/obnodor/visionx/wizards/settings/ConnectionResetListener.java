/*
 * Marks the owning settings page as not connected whenever the action it is registered for fires.
 */
package com.obnodor.visionx.wizards.settings;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class ConnectionResetListener implements IActionListener
{
    final SettingsPage page;
    
    ConnectionResetListener(SettingsPage pPage)
    {
        page = pPage;
    }
    
    @Override
    public void action(UIActionEvent pActionEvent) throws Throwable
    {
        page.setConnected(false);
    }
}
