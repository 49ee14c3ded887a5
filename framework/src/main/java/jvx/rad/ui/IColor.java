package jvx.rad.ui;

/**
 * The <code>IColor</code> is the platform independent definition of a color with red, green, blue and alpha part.
 */
public interface IColor extends IResource
{
	/**
	 * Gets the red part of the color (0-255).
	 * 
	 * @return the red part of the color (0-255)
	 */
	public int getRed();

	/**
	 * Gets the green part of the color (0-255).
	 * 
	 * @return the green part of the color (0-255)
	 */
	public int getGreen();

	/**
	 * Gets the blue part of the color (0-255).
	 * 
	 * @return the blue part of the color (0-255)
	 */
	public int getBlue();

	/**
	 * Gets the alpha part of the color (0 = transparent, 255 = opaque).
	 * 
	 * @return the alpha part of the color (0 = transparent, 255 = opaque)
	 */
	public int getAlpha();

	/**
	 * Gets the color as one value, packed as alpha in bits 24-31, red in bits 16-23, green in bits 8-15 and blue in bits 0-7.
	 * 
	 * @return the color as one value, packed as alpha in bits 24-31, red in bits 16-23, green in bits 8-15 and blue in bits 0-7
	 */
	public int getRGBA();
}
