package com.obnodor.visionx;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import jvx.rad.util.ExceptionHandler;

/**
 * Takes a screenshot of the desktop using Java Robot.
 */
class ScreenshotListener implements ActionListener
{
	/** the recorder to listen to */
	final Recorder recorder;

	/**
	 * Creates and binds a action listener to the recorder that manages the screenshot button. 
	 * 
	 * @param pRecorder the recorder with button
	 */
	ScreenshotListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void actionPerformed(ActionEvent e)
	{
		Rectangle recordBounds = recorder.getRecordingBounds();
		
		recorder.recordingsDir.mkdir();
		
		try
		{
			// Dots instead of colons keep the time valid in file names on Windows.
			SimpleDateFormat dalFormat = new SimpleDateFormat("yyyy-MM-dd 'at' HH.mm.ss");
			BufferedImage image = new Robot().createScreenCapture(recordBounds);
			
			// Name like "Screen2024-05-01 at 13.05.09.jpg"; two shots in the same second overwrite
			// each other.
			File file = new File(recorder.recordingsDir, (recorder.windowToggle.isSelected() ? "Application" : "Screen") + dalFormat.format(new Date()) + ".jpg");
			
			ImageIO.write(image, "jpg", file);
			
			//Copy the image to the clipboard in the background.
			new Thread(new ClipboardCopyTask(this, image, file)).start();
		}
		catch (Exception ex)
		{
			ExceptionHandler.show(ex);
		}
	}
}
