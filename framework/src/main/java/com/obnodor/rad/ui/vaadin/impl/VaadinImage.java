/*
 * Turns image bytes into a StreamResource for the browser and, when asked, into a decoded
 * BufferedImage for size queries and saving. A name is resolved through the UIImage mappings, then
 * loaded from the class path. If the class path has no such resource, the name is read as a font
 * icon definition and painted into a PNG. Every getImage call builds a new instance with its own
 * resource; each instance decodes its data at most once, on first use.
 */
package com.obnodor.rad.ui.vaadin.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import com.obnodor.rad.ui.swing.ext.JVxFontIcon;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

import jvx.rad.genui.UIImage;
import jvx.rad.ui.IImage;

/**
 * The web implementation of {@link IImage}: the image data is offered to the browser as a
 * {@link StreamResource}, which is the resource of the image.
 */
public class VaadinImage implements IImage
{
	/** the image name (a class path resource or a mapped name). */
	private String imageName;

	/** the image data. */
	private byte[] data;

	/** the resource for the browser. */
	private Resource resource;

	/** the decoded image, read on demand. */
	private transient BufferedImage image;

	/**
	 * Creates a new image for the given data.
	 *
	 * @param pImageName the image name
	 * @param pData the image data (PNG, JPG, GIF)
	 */
	public VaadinImage(String pImageName, byte[] pData)
	{
		imageName = pImageName;
		data = pData;
		// The resource is built once here from the constructor data and handed out by getResource
		// unchanged.
		resource = createStreamResource(pImageName, pData);
	}

	/**
	 * Creates the resource for a class path image. A mapped image name (see
	 * {@link UIImage#setImageMapping(String, String)}) is resolved first.
	 *
	 * @param pImageName the image path, e.g. <code>/com/obnodor/images/key.png</code>
	 * @return the resource
	 */
	public static Resource createResource(String pImageName)
	{
		// Unlike getImage, this returns a resource even for a missing image; it then delivers no
		// stream and is not cached.
		return createStreamResource(pImageName, readImage(pImageName));
	}

	/**
	 * Gets the image for the given data.
	 *
	 * @param pImageName the image name, also the file name that the browser sees
	 * @param pData the image data
	 * @return the image
	 */
	public static VaadinImage getImage(String pImageName, byte[] pData)
	{
		return new VaadinImage(pImageName, pData);
	}

	/**
	 * Gets the image for a class path image.
	 *
	 * @param pImageName the image path or mapped name
	 * @return the image or <code>null</code> if the image does not exist
	 */
	public static VaadinImage getImage(String pImageName)
	{
		byte[] byData = readImage(pImageName);

		// A missing image gives null rather than an empty image.
		if (byData == null)
		{
			return null;
		}

		return new VaadinImage(pImageName, byData);
	}

	/**
	 * Reads a class path image, or paints a font icon.
	 *
	 * @param pImageName the image path or mapped name
	 * @return the data or <code>null</code> if the image does not exist
	 */
	private static byte[] readImage(String pImageName)
	{
		if (pImageName == null)
		{
			return null;
		}

		// A mapping takes precedence over the literal name as a path.
		String sPath = UIImage.getImageMapping(pImageName);

		if (sPath == null)
		{
			sPath = pImageName;
		}

		InputStream in = ResourceUtil.getResourceAsStream(sPath);

		if (in == null)
		{
			// Not found on the class path: the path is tried as a font icon, and a name that is
			// neither gives null.
			return readFontIcon(sPath);
		}

		try
		{
			// A read failure is treated like a missing image.
			return FileUtil.getContent(in, true);
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	/**
	 * Paints a font icon, e.g. <code>MaterialDesign.PLUS;size=16;color=#215f00</code>, as the Swing
	 * implementation does ({@link JVxFontIcon}), into a PNG.
	 *
	 * @param pDefinition the font icon definition
	 * @return the PNG data or <code>null</code> if the definition names no known icon
	 */
	private static byte[] readFontIcon(String pDefinition)
	{
		JVxFontIcon icon = JVxFontIcon.createIcon(pDefinition);

		// An unknown icon definition also gives null.
		if (icon == null)
		{
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			ImageIO.write((BufferedImage)icon.getImage(), "png", out);
		}
		catch (IOException ioe)
		{
			return null;
		}

		return out.toByteArray();
	}

	/**
	 * Creates a stream resource that delivers the data.
	 *
	 * @param pImageName the image name
	 * @param pData the data, <code>null</code> delivers nothing
	 * @return the resource
	 */
	private static StreamResource createStreamResource(String pImageName, final byte[] pData)
	{
		// The browser file name is the last path segment, given .png when it has no dot:
		// "/com/obnodor/images/key.png" gives "key.png", "icons/add" gives "add.png", and null
		// gives "image.png".
		String sFileName = pImageName == null ? "image" : pImageName;

		int iPos = sFileName.lastIndexOf('/');

		if (iPos >= 0)
		{
			sFileName = sFileName.substring(iPos + 1);
		}

		if (sFileName.indexOf('.') < 0)
		{
			sFileName += ".png";
		}

		StreamResource res = new StreamResource(new ImageSource(pData), sFileName);
		// Images with data are cached for one day (86,400,000 ms); a resource without data gets 0,
		// so its empty reply is not kept.
		res.setCacheTime(pData == null ? 0 : 24 * 60 * 60 * 1000L);

		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getResource()
	{
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getImageName()
	{
		return imageName;
	}

	/**
	 * Gets the image data.
	 *
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWidth()
	{
		BufferedImage img = getBufferedImage();

		// -1 signals no data or data that does not decode.
		return img == null ? -1 : img.getWidth();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		BufferedImage img = getBufferedImage();

		return img == null ? -1 : img.getHeight();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveAs(OutputStream pOut, ImageType pType) throws IOException
	{
		BufferedImage img = getBufferedImage();

		if (img == null)
		{
			throw new IOException("Image data can not be read: " + imageName);
		}

		// JPEG has no alpha channel, so the image is drawn onto an opaque RGB image over white;
		// transparent pixels become white.
		if (pType == ImageType.JPG && img.getColorModel().hasAlpha())
		{
			BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
			img = rgb;
		}

		// Every type other than JPG is written as PNG.
		ImageIO.write(img, pType == ImageType.JPG ? "jpg" : "png", pOut);
	}

	/**
	 * Decodes the image data once.
	 *
	 * @return the image or <code>null</code> if the data is no readable image
	 */
	private BufferedImage getBufferedImage()
	{
		// Only a successful decode is kept. ImageIO.read returns null for unknown formats, so
		// unreadable data is decoded again on every call. The field is transient, so a
		// deserialized instance rebuilds the image from data.
		if (image == null && data != null)
		{
			try
			{
				image = ImageIO.read(new ByteArrayInputStream(data));
			}
			catch (IOException ioe)
			{
				image = null;
			}
		}

		return image;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * Delivers the image data to the browser.
	 */
	private static final class ImageSource implements StreamResource.StreamSource
	{
		/** the data. */
		private final byte[] data;

		/**
		 * Creates a new source.
		 *
		 * @param pData the data
		 */
		private ImageSource(byte[] pData)
		{
			data = pData;
		}

		/**
		 * {@inheritDoc}
		 */
		public InputStream getStream()
		{
			// Each request gets a fresh stream over the same array; without data there is no
			// stream.
			return data == null ? null : new ByteArrayInputStream(data);
		}

	}	// ImageSource

}	// VaadinImage
