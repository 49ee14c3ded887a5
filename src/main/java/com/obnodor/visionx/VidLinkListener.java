/*
 * Opens a fixed web address through FileViewer when its action fires. Failures are reported
 * through ExceptionHandler and not rethrown.
 */
package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jvx.rad.util.ExceptionHandler;

class VidLinkListener implements ActionListener
{
    final FrameHandler handler;
    
    VidLinkListener(FrameHandler framehandler)
    {
        this.handler = framehandler;
    }
    
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            FileViewer.open("https://videos.example/");
        }
        catch (Exception e)
        {
            ExceptionHandler.show(e);
        }
    }
}
