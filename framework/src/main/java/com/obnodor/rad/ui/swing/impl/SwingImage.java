/*
 * Wraps an AWT image as an ImageIcon that also serves as its own UI image resource, carrying an
 * optional name used for caching and by toString. Width and height come from the icon, and saveAs
 * renders the image into a fresh buffer to encode it as PNG or JPEG.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import jvx.rad.ui.IImage;

/**
 * An image backed by an {@link ImageIcon}: the resource is the icon itself.
 */
public class SwingImage extends ImageIcon implements IImage
{
	/** the image name (a resource path or mapped name). */
	private String imageName;

	/**
	 * Creates an image for an icon without a name.
	 *
	 * @param pIcon the icon
	 */
	public SwingImage(ImageIcon pIcon)
	{
		this(null, pIcon);
	}

	/**
	 * Creates an image for an icon.
	 *
	 * @param pImageName the image name
	 * @param pIcon the icon
	 */
	public SwingImage(String pImageName, ImageIcon pIcon)
	{
		// A null icon becomes a transparent 1 by 1 placeholder; the choice is made inline because
		// the superclass call must come first.
		super(pIcon == null ? new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB) : pIcon.getImage());

		imageName = pImageName;
	}

	/**
	 * Creates an image for an AWT image.
	 *
	 * @param pImageName the image name
	 * @param pImage the image
	 */
	public SwingImage(String pImageName, Image pImage)
	{
		super(pImage);

		imageName = pImageName;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getImageName()
	{
		return imageName;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWidth()
	{
		return getIconWidth();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		return getIconHeight();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveAs(OutputStream pOut, ImageType pType) throws IOException
	{
		int width = Math.max(1, getIconWidth());
		int height = Math.max(1, getIconHeight());

		// Every type other than JPG is written as PNG with alpha.
		boolean png = pType != ImageType.JPG;

		BufferedImage buffer = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);

		Graphics2D g = buffer.createGraphics();

		try
		{
			if (!png)
			{
				// JPEG has no alpha channel, so the buffer is filled white first and transparent
				// areas of the image end up white.
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, width, height);
			}

			g.drawImage(getImage(), 0, 0, null);
		}
		finally
		{
			g.dispose();
		}

		// ImageIO.write returns false when no writer exists for the format, which is turned into
		// an IOException.
		if (!ImageIO.write(buffer, png ? "png" : "jpg", pOut))
		{
			throw new IOException("No writer for image type " + pType);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return imageName != null ? imageName : super.toString();
	}
}
