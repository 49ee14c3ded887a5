/*
 * Represents an image by name and loads its bytes lazily, either from data given at construction
 * or from a class path resource found through the static name mappings. getData is the single
 * loading point, readImage decodes those bytes with ImageIO, getSize caches the decoded width and
 * height, and saveAs re-encodes the image as PNG or JPG. The mapping map is static and concurrent,
 * so all images and sessions share it. Changing a mapping affects later loads and getAsString, but
 * not bytes already loaded.
 */
package com.obnodor.rad.ui.web.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import jvx.rad.ui.IImage;

/**
 * An image of the web UI, known by its name (a class path resource or a name given with its data). The
 * client loads the image by its name; {@link #getImageMapping(String)} resolves logical image names
 * (mappings) to image names.
 */
public class WebImage extends WebResource implements IImage
{
	/** the image mappings: logical name to image name. */
	private static final Map<String, String> MAPPINGS = new ConcurrentHashMap<String, String>();
	
	/** the image name. */
	private final String imageName;
	
	/** the image data or <code>null</code> to load it from the class path. */
	private byte[] data;
	
	/** the image size, read on first use. */
	private int[] size;
	
	/**
	 * Creates a new instance of <code>WebImage</code> for a class path image.
	 * 
	 * @param pImageName the image name
	 */
	public WebImage(String pImageName)
	{
		// With null data, getData reads the class path resource on its first call.
		this(pImageName, null);
	}
	
	/**
	 * Creates a new instance of <code>WebImage</code> with its data.
	 * 
	 * @param pImageName the image name
	 * @param pData the image data or <code>null</code> to load it from the class path
	 */
	public WebImage(String pImageName, byte[] pData)
	{
		imageName = pImageName;
		data = pData;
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
		// Width and height share one cached array, so the image is decoded at most once to learn
		// its size.
		return getSize()[0];
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHeight()
	{
		return getSize()[1];
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveAs(OutputStream pOut, ImageType pType) throws IOException
	{
		BufferedImage image = readImage();
		
		// Missing bytes and undecodable bytes both arrive here as null.
		if (image == null)
		{
			throw new IOException("Image '" + imageName + "' can not be read!");
		}
		
		// Every type other than JPG is written as PNG.
		String sFormat = pType == ImageType.JPG ? "jpg" : "png";
		
		if (pType == ImageType.JPG && image.getColorModel().hasAlpha())
		{
			// JPG has no alpha channel
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The alpha image is drawn onto an opaque canvas of the same size; transparent areas
			// take the canvas's initial all-zero, black fill.
			rgb.getGraphics().drawImage(image, 0, 0, null);
			
			image = rgb;
		}
		
		// ImageIO.write returns false instead of throwing when no writer exists for the format.
		if (!ImageIO.write(image, sFormat, pOut))
		{
			throw new IOException("No writer for " + sFormat);
		}
	}
	
	/**
	 * Gets the image data: the given data or the content of the class path resource.
	 * 
	 * @return the data or <code>null</code> if the image is not found
	 */
	public synchronized byte[] getData()
	{
		// Loading runs only while no bytes are held. After a failed read, data stays null, so the
		// next call tries again.
		if (data == null && imageName != null)
		{
			String sName = getImageMapping(imageName);
			// Class.getResourceAsStream resolves names without a leading slash relative to the
			// class's package, so the name is made absolute. Example: "images/a.png" becomes
			// "/images/a.png".
			String sPath = sName.startsWith("/") ? sName : "/" + sName;
			
			InputStream in = WebImage.class.getResourceAsStream(sPath);
			
			if (in == null)
			{
				// The context class loader is the fallback. ClassLoader names take no leading
				// slash, so it gets the path without the first character.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				
				if (loader != null)
				{
					in = loader.getResourceAsStream(sPath.substring(1));
				}
			}
			
			if (in != null)
			{
				try
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					
					// Copies in chunks of 8192 bytes until read returns -1; a short read just
					// writes fewer bytes.
					byte[] buffer = new byte[8192];
					
					for (int len = in.read(buffer); len >= 0; len = in.read(buffer))
					{
						out.write(buffer, 0, len);
					}
					
					data = out.toByteArray();
				}
				catch (IOException ioe)
				{
					// A read error discards the partial bytes, so a later call starts over.
					data = null;
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException ioe)
					{
						// nothing to do
					}
				}
			}
		}
		
		return data;
	}
	
	/**
	 * Decodes the image data.
	 * 
	 * @return the image or <code>null</code> if there is no readable data
	 */
	private BufferedImage readImage()
	{
		byte[] byData = getData();
		
		if (byData == null)
		{
			return null;
		}
		
		try
		{
			return ImageIO.read(new ByteArrayInputStream(byData));
		}
		catch (IOException ioe)
		{
			return null;
		}
	}
	
	/**
	 * Gets the size of the image, read once from its data.
	 * 
	 * @return width and height, 0,0 for an unreadable image
	 */
	private synchronized int[] getSize()
	{
		if (size == null)
		{
			BufferedImage image = readImage();
			
			// An unreadable image is cached as 0 by 0, so decoding is never retried for its size.
			size = image == null ? new int[] {0, 0} : new int[] {image.getWidth(), image.getHeight()};
		}
		
		return size;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAsString()
	{
		// The string form is the mapped name, so it follows mapping changes, while equals and
		// hashCode use the unmapped name.
		return getImageMapping(imageName);
	}
	
	/**
	 * Gets the image name for a logical image name. A name without mapping is its own image name.
	 * 
	 * @param pMappingName the logical name or image name
	 * @return the image name or <code>null</code> for <code>null</code>
	 */
	public static String getImageMapping(String pMappingName)
	{
		if (pMappingName == null)
		{
			return null;
		}
		
		String sImageName = MAPPINGS.get(pMappingName);
		
		// Example: with "logo" mapped to "img/logo.png", "logo" gives "img/logo.png" and the
		// unmapped "icon" gives "icon". A mapping is looked up once and never chained.
		return sImageName != null ? sImageName : pMappingName;
	}
	
	/**
	 * Sets the image name for a logical image name.
	 * 
	 * @param pMappingName the logical name
	 * @param pImageName the image name or <code>null</code> to remove the mapping
	 */
	public static void setImageMapping(String pMappingName, String pImageName)
	{
		if (pMappingName != null)
		{
			// A null mapping name is ignored. A null image name removes the mapping, which
			// ConcurrentHashMap could not store as a value.
			if (pImageName == null)
			{
				MAPPINGS.remove(pMappingName);
			}
			else
			{
				MAPPINGS.put(pMappingName, pImageName);
			}
		}
	}
	
	/**
	 * Gets the logical names that have an image mapping.
	 * 
	 * @return the names
	 */
	public static String[] getImageMappingNames()
	{
		// The keys are copied into an array, so later mapping changes do not alter the result.
		return MAPPINGS.keySet().toArray(new String[0]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// String.valueOf turns a null name into "null", so two images without a name are equal and
		// share a hash code.
		return pObject instanceof WebImage && String.valueOf(imageName).equals(String.valueOf(((WebImage)pObject).imageName));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return String.valueOf(imageName).hashCode();
	}
	
}	// WebImage
