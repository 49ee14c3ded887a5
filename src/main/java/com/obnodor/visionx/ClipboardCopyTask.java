package com.obnodor.visionx;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.components.TransferableImage;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Loads an image from disk and saves it to the clipboard.
 */
class ClipboardCopyTask implements Runnable
{
	/** the image */
	final BufferedImage image;
	/** the file reference */
	final File file;
	/** the listener that created the task */
	final ScreenshotListener owner;
	
	/**
	 * Creates a new task. 
	 * 
	 * @param pOwner the listener that created the task
	 * @param pImage the screenshot
	 * @param pFile the reference to the image file
	 */
	ClipboardCopyTask(ScreenshotListener pOwner, BufferedImage pImage, File pFile)
	{
		owner = pOwner;
		image = pImage;
		file = pFile;
	}

	/** {@inheritDoc} */
	public void run()
	{
		try
		{
			// The image is offered both as a picture and with the saved JPEG bytes.
			TransferableImage transferImage = new TransferableImage(image, FileUtil.getContent(file));
			// The transferable is also its own clipboard owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferImage, transferImage);
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(getClass()).error(e);
		}
	}
}
