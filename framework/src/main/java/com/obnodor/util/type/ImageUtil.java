/*
 * Reads, scales and writes images with Java 2D and ImageIO. Image bytes can be classified by their
 * leading signature bytes. Scaling reads a stream with ImageIO, turns a non-buffered image into a
 * loaded one via ImageIcon, computes a factor that only shrinks, and draws into a new ARGB image
 * using quality or speed hints. All writing goes through the private write method, which
 * normalizes the format name and flattens transparent images onto white for formats other than
 * png, gif and tiff. createScaledImage chains reading, scaling and writing, and the streams passed
 * in stay open.
 */
package com.obnodor.util.type;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image helpers: format detection, scaling and saving.
 */
public final class ImageUtil
{
	/**
	 * The image formats.
	 */
	public enum ImageFormat
	{
		/** Portable Network Graphics. */
		PNG,
		/** JPEG. */
		JPG,
		/** GIF. */
		GIF,
		/** Windows bitmap. */
		BMP,
		/** TIFF. */
		TIFF,
		/** not known. */
		UNKNOWN
	}
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ImageUtil()
	{
	}
	
	/**
	 * Detects the format of image bytes from their signature.
	 * 
	 * @param pData the bytes
	 * @return the format, {@link ImageFormat#UNKNOWN} if not known
	 */
	public static ImageFormat getImageFormat(byte[] pData)
	{
		// Fewer than four bytes can't be classified, because the TIFF check reads four.
		if (pData == null || pData.length < 4)
		{
			return ImageFormat.UNKNOWN;
		}
		
		// Masking with 0xFF turns the signed bytes into 0..255, so they compare correctly with
		// values above 127.
		int b0 = pData[0] & 0xFF;
		int b1 = pData[1] & 0xFF;
		int b2 = pData[2] & 0xFF;
		int b3 = pData[3] & 0xFF;
		
		// The checks run in this order, and BMP needs only two matching bytes, so any data
		// starting with BM counts as a bitmap.
		if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G')
		{
			return ImageFormat.PNG;
		}
		else if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF)
		{
			return ImageFormat.JPG;
		}
		else if (b0 == 'G' && b1 == 'I' && b2 == 'F')
		{
			return ImageFormat.GIF;
		}
		else if (b0 == 'B' && b1 == 'M')
		{
			return ImageFormat.BMP;
		}
		else if ((b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0) || (b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42))
		{
			return ImageFormat.TIFF;
		}
		
		return ImageFormat.UNKNOWN;
	}
	
	/**
	 * Reads an image from a stream and scales it down to fit into a size, keeping the aspect ratio. The stream
	 * is not closed.
	 * 
	 * @param pStream the image stream
	 * @param pWidth the maximum width
	 * @param pHeight the maximum height
	 * @param pBestQuality <code>true</code> for smooth scaling, <code>false</code> for fast scaling
	 * @return the scaled image
	 * @throws IOException if the image can't be read
	 */
	public static BufferedImage getScaledImage(InputStream pStream, int pWidth, int pHeight, boolean pBestQuality) throws IOException
	{
		BufferedImage image = ImageIO.read(pStream);
		
		// ImageIO.read returns null instead of throwing when no reader accepts the data, so null
		// becomes an IOException here.
		if (image == null)
		{
			throw new IOException("Unsupported image format");
		}
		
		return getScaledImage(image, pWidth, pHeight, pBestQuality);
	}
	
	/**
	 * Scales an image down to fit into a size, keeping the aspect ratio. A smaller image keeps its size.
	 * 
	 * @param pImage the image
	 * @param pWidth the maximum width
	 * @param pHeight the maximum height
	 * @param pBestQuality <code>true</code> for smooth scaling, <code>false</code> for fast scaling
	 * @return the scaled image
	 */
	public static BufferedImage getScaledImage(Image pImage, int pWidth, int pHeight, boolean pBestQuality)
	{
		Image image = pImage;
		
		if (image instanceof BufferedImage == false)
		{
			// ImageIcon waits until a toolkit image is loaded, so its width and height are known
			// below.
			image = new ImageIcon(pImage).getImage();
		}
		
		// The minimum of 1 covers an unknown size of -1 and prevents a division by zero.
		int iWidth = Math.max(1, image.getWidth(null));
		int iHeight = Math.max(1, image.getHeight(null));
		
		// The smaller ratio fits both bounds, and capping at 1.0 keeps small images at their size.
		// Example: 800x600 into 200x200 gives min(0.25, 0.333) = 0.25 and 200x150, while 100x50
		// gives 1.0 and stays 100x50.
		double dScale = Math.min(1.0, Math.min((double)pWidth / iWidth, (double)pHeight / iHeight));
		
		// Rounding can give 0 for a thin image, so each side is at least one pixel. A zero or
		// negative maximum therefore still yields 1x1.
		int iNewWidth = Math.max(1, (int)Math.round(iWidth * dScale));
		int iNewHeight = Math.max(1, (int)Math.round(iHeight * dScale));
		
		// ARGB keeps the transparency of the source, and write flattens it later only for formats
		// without alpha.
		BufferedImage result = new BufferedImage(iNewWidth, iNewHeight, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = result.createGraphics();
		
		try
		{
			// Bicubic interpolation with quality rendering gives smooth results, and nearest
			// neighbour with speed rendering gives fast ones.
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
					           pBestQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, 
					           pBestQuality ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
			
			g.drawImage(image, 0, 0, iNewWidth, iNewHeight, null);
		}
		finally
		{
			// Frees the graphics resources even if drawing throws.
			g.dispose();
		}
		
		return result;
	}
	
	/**
	 * Scales an icon down to fit into a size, keeping the aspect ratio.
	 * 
	 * @param pIcon the icon
	 * @param pWidth the maximum width
	 * @param pHeight the maximum height
	 * @param pBestQuality <code>true</code> for smooth scaling
	 * @return the scaled icon
	 */
	public static ImageIcon getScaledIcon(ImageIcon pIcon, int pWidth, int pHeight, boolean pBestQuality)
	{
		// The result is always a newly drawn image, even when no shrinking was needed.
		return new ImageIcon(getScaledImage(pIcon.getImage(), pWidth, pHeight, pBestQuality));
	}
	
	/**
	 * Reads an image from a stream, scales it down to fit into a size and writes it in a format. The input
	 * stream is not closed.
	 * 
	 * @param pIn the image stream
	 * @param pWidth the maximum width
	 * @param pHeight the maximum height
	 * @param pBestQuality <code>true</code> for smooth scaling
	 * @param pOut the target stream
	 * @param pFormat the format name, e.g. png or jpg
	 * @throws IOException if reading or writing fails
	 */
	public static void createScaledImage(InputStream pIn, int pWidth, int pHeight, boolean pBestQuality, 
			                             OutputStream pOut, String pFormat) throws IOException
	{
		BufferedImage image = getScaledImage(pIn, pWidth, pHeight, pBestQuality);
		
		write(image, pFormat, pOut);
	}
	
	/**
	 * Writes an image in a format.
	 * 
	 * @param pImage the image
	 * @param pFormat the format
	 * @param pOut the target stream (stays open)
	 * @throws IOException if writing fails
	 */
	public static void save(Image pImage, ImageFormat pFormat, OutputStream pOut) throws IOException
	{
		BufferedImage image;
		
		// A BufferedImage is written as it is, and any other image is first drawn once into an
		// ARGB buffer of its own size.
		if (pImage instanceof BufferedImage)
		{
			image = (BufferedImage)pImage;
		}
		else
		{
			Image img = new ImageIcon(pImage).getImage();
			
			image = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			
			Graphics2D g = image.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		}
		
		// UNKNOWN falls back to png, and the other constants are lowered, e.g. JPG becomes jpg.
		write(image, pFormat == ImageFormat.UNKNOWN ? "png" : pFormat.name().toLowerCase(), pOut);
	}
	
	/**
	 * Writes an image; formats without alpha channel get an opaque copy on white.
	 * 
	 * @param pImage the image
	 * @param pFormat the format name
	 * @param pOut the target stream
	 * @throws IOException if writing fails
	 */
	private static void write(BufferedImage pImage, String pFormat, OutputStream pOut) throws IOException
	{
		// Aliases are mapped so that the alpha check below sees one name per format: jpeg becomes
		// jpg and tif becomes tiff. A null name means png.
		String sFormat = pFormat == null ? "png" : pFormat.toLowerCase();
		
		if ("jpeg".equals(sFormat))
		{
			sFormat = "jpg";
		}
		else if ("tif".equals(sFormat))
		{
			sFormat = "tiff";
		}
		
		BufferedImage image = pImage;
		
		// Only png, gif and tiff keep an alpha image. Any other format, e.g. jpg or bmp, gets an
		// RGB copy on a white background, so transparent pixels come out white.
		if (!"png".equals(sFormat) && !"gif".equals(sFormat) && !"tiff".equals(sFormat) && pImage.getColorModel().hasAlpha())
		{
			image = new BufferedImage(pImage.getWidth(), pImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			
			Graphics2D g = image.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(pImage, 0, 0, null);
			g.dispose();
		}
		
		// ImageIO.write returns false when no writer exists for the name; the error message names
		// the format as the caller gave it.
		if (!ImageIO.write(image, sFormat, pOut))
		{
			throw new IOException("No writer for image format " + pFormat);
		}
	}
	
}	// ImageUtil
