package com.obnodor.visionx.components;

import com.obnodor.util.ArrayUtil;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jvx.rad.ui.IImage;

/**
 * Clipboard transfer object which holds an image of type java.awt.Image.
 */
public class TransferableImage implements ClipboardOwner, Transferable
{
	
	/**
	 * DataFlavor array.
	 */
	private static final DataFlavor[] flavors = { DataFlavor.imageFlavor };
	
	/** the image data. */
	private byte[] data;
	
	/** the image to transfer. */
	private Image image;

	/**
	 * Creates a new instance of <code>TransferableImage</code>.
	 * 
	 * @param image the image to transfer
	 * @throws IOException if image data can't be read/written
	 */
	public TransferableImage(IImage image) throws IOException
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		// The image is written as PNG and read back, so the clipboard holds a decoded AWT image
		// and getData returns the PNG bytes.
		image.saveAs(bOut, IImage.ImageType.PNG);
		
		loadImage(bOut.toByteArray());
		
		// ByteArrayOutputStream.close has no effect; if loadImage throws, this line is skipped
		// without harm.
		bOut.close();
	}
	
	/**
	 * Creates a new instance of <code>TransferableImage</code>.
	 * 
	 * @param image the image to transfer as byte array
	 * @throws IOException if image data can't be read
	 */
	public TransferableImage(byte[] image) throws IOException
	{
		loadImage(image);
	}

	/**
	 * Creates a new instance of <code>TransferableImage</code>.
	 * 
	 * @param realImage the image to transfer as AWT image
	 * @param image the image to transfer as byte array
	 */
	public TransferableImage(Image realImage, byte[] image)
	{
		this.image = realImage;
		// Nothing here checks that the image and the bytes show the same picture; they are stored
		// as given.
		data = image;
	}
	
	/**
	 * Loads the image from byte array.
	 * 
	 * @param image the image to transfer as byte array
	 * @throws IOException if image data can't be read
	 */
	private void loadImage(byte[] image) throws IOException
	{
		data = image;
		
		// ImageIO.read returns null for an unrecognised format, and getTransferData then rejects
		// every flavor.
		this.image = ImageIO.read(new ByteArrayInputStream(data));
	}

	/**
	 * Transfers the image
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
			IOException
	{
		// Only imageFlavor is served, and only when an image exists; otherwise
		// UnsupportedFlavorException is thrown.
		if (flavor.equals(DataFlavor.imageFlavor) && image != null)
		{
			return image;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		// This returns the shared static array itself, not a copy.
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return ArrayUtil.contains(getTransferDataFlavors(), flavor);
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}
	
	/**
	 * Gets the image data.
	 * 
	 * @return the image as byte array
	 */
	public byte[] getData()
	{
		return data;
	}
	
}
