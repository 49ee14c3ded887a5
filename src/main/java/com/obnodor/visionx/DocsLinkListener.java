/*
 * Opens a fixed web address through FileViewer when its action fires. Any exception is reported
 * through ExceptionHandler and not rethrown.
 */
package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jvx.rad.util.ExceptionHandler;

class DocsLinkListener implements ActionListener
{
    final FrameHandler handler;
    
    DocsLinkListener(FrameHandler framehandler)
    {
        this.handler = framehandler;
    }
    
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            FileViewer.open("https://docs.example/");
        }
        catch (Exception e)
        {
            ExceptionHandler.show(e);
        }
    }
}
