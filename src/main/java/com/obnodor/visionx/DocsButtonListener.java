/*
 * When the action fires, opens a fixed web address through FileViewer. Any failure is shown
 * through ExceptionHandler instead of being propagated to the caller.
 */
package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jvx.rad.util.ExceptionHandler;

class DocsButtonListener implements ActionListener
{
    final FrameHandler handler;
    
    DocsButtonListener(FrameHandler framehandler)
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
