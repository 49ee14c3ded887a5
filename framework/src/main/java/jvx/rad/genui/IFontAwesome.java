package jvx.rad.genui;

/**
 * The <code>IFontAwesome</code> defines how images of the FontAwesome icon font are named: the prefix,
 * the icon name and options separated by <code>;</code>, e.g. <code>FontAwesome.search;size=16;color=#808080</code>.
 */
public interface IFontAwesome
{
	/** The prefix of all FontAwesome image names. */
	public static final String PREFIX = "FontAwesome.";

	/** The name of the size option. */
	public static final String OPTION_SIZE = "size";

	/** The name of the color option. */
	public static final String OPTION_COLOR = "color";
}
