/*
 * When the action fires, opens a fixed web address through FileViewer. Any exception is shown
 * through ExceptionHandler instead of reaching the caller.
 */
package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jvx.rad.util.ExceptionHandler;

class VidButtonListener implements ActionListener
{
    final FrameHandler handler;
    
    VidButtonListener(FrameHandler framehandler)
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
