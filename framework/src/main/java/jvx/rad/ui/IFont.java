package jvx.rad.ui;

/**
 * The <code>IFont</code> is the platform independent definition of a font.
 */
public interface IFont extends IResource
{
	/** The plain style. */
	public static final int PLAIN = 0;

	/** The bold style. */
	public static final int BOLD = 1;

	/** The italic style. */
	public static final int ITALIC = 2;

	/**
	 * Gets the logical name of the font.
	 * 
	 * @return the logical name of the font
	 */
	public String getName();

	/**
	 * Gets the family name of the font.
	 * 
	 * @return the family name of the font
	 */
	public String getFamily();

	/**
	 * Gets the style of the font, a combination of {@link #PLAIN}, {@link #BOLD} and {@link #ITALIC}.
	 * 
	 * @return the style of the font, a combination of {@link #PLAIN}, {@link #BOLD} and {@link #ITALIC}
	 */
	public int getStyle();

	/**
	 * Gets the size of the font in points.
	 * 
	 * @return the size of the font in points
	 */
	public int getSize();

	/**
	 * Tells whether the font is bold.
	 * 
	 * @return whether the font is bold
	 */
	public boolean isBold();

	/**
	 * Tells whether the font is italic.
	 * 
	 * @return whether the font is italic
	 */
	public boolean isItalic();

	/**
	 * Tells whether the font is neither bold nor italic.
	 * 
	 * @return whether the font is neither bold nor italic
	 */
	public boolean isPlain();
}
