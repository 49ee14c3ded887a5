package jvx.rad.ui;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>IImage</code> is the platform independent definition of an image.
 */
public interface IImage extends IResource
{
	/**
	 * The formats an image can be saved in.
	 */
	public enum ImageType
	{
		/** Portable network graphics. */
		PNG,
		/** JPEG. */
		JPG
	}

	/**
	 * Gets the name of the image (the resource path it was loaded from or the name it was registered with).
	 * 
	 * @return the image name, or <code>null</code> for an image without name
	 */
	public String getImageName();

	/**
	 * Gets the width of the image.
	 * 
	 * @return the width in pixels
	 */
	public int getWidth();

	/**
	 * Gets the height of the image.
	 * 
	 * @return the height in pixels
	 */
	public int getHeight();

	/**
	 * Writes the image in the given format to the given stream. The stream is not closed.
	 * 
	 * @param pOut the stream
	 * @param pType the format
	 * @throws IOException if writing fails
	 */
	public void saveAs(OutputStream pOut, ImageType pType) throws IOException;
}
