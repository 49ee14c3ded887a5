/*
 * Describes a font by name, style and point size, which never change after construction, and has
 * the factory create the platform font from them. Derived fonts are new instances, and equality
 * compares the three values with any IFont.
 */
package jvx.rad.genui;

import jvx.rad.ui.IFactory;
import jvx.rad.ui.IFont;

/**
 * The <code>UIFont</code> is a generic font: name, style and size.
 */
public class UIFont extends AbstractUIFactoryResource<IFont> implements IFont
{
	/** The default font. */
	private static UIFont defaultFont;

	/** The font name. */
	private final String name;

	/** The font style. */
	private final int style;

	/** The font size. */
	private final int size;

	/**
	 * Creates a new <code>UIFont</code>.
	 *
	 * @param pName the font name, e.g. "Dialog"
	 * @param pStyle the style: {@link #PLAIN}, {@link #BOLD}, {@link #ITALIC} or BOLD | ITALIC
	 * @param pSize the point size
	 */
	public UIFont(String pName, int pStyle, int pSize)
	{
		name = pName;
		style = pStyle;
		size = pSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IFont createUIResource(IFactory pFactory)
	{
		return pFactory.createFont(name, style, size);
	}

	/**
	 * Gets the default font of the generic components: the plain "Dialog" font in 12 points.
	 *
	 * @return the default font
	 */
	public static synchronized UIFont getDefaultFont()
	{
		// The default font is created on first use and then shared by all callers.
		if (defaultFont == null)
		{
			defaultFont = new UIFont("Dialog", PLAIN, 12);
		}

		return defaultFont;
	}

	/**
	 * Gets the names of all font families the platform knows.
	 *
	 * @return the font family names
	 */
	public static String[] getAvailableFontFamilyNames()
	{
		// A factory must be set. With none for the thread or the application, getFactory returns
		// null and this call throws NullPointerException.
		return UIFactoryManager.getFactory().getAvailableFontFamilyNames();
	}

	/**
	 * Creates a font like this one with another style.
	 *
	 * @param pStyle the new style
	 * @return the new font
	 */
	public UIFont deriveFont(int pStyle)
	{
		// There is no cache: each call returns a new instance.
		return new UIFont(name, pStyle, size);
	}

	/**
	 * Creates a font like this one with another style and size.
	 *
	 * @param pStyle the new style
	 * @param pSize the new size
	 * @return the new font
	 */
	public UIFont deriveFont(int pStyle, int pSize)
	{
		return new UIFont(name, pStyle, pSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFamily()
	{
		IFont font = getUIResource();

		// Without a platform font, the name is returned as the family.
		return font == null ? name : font.getFamily();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getStyle()
	{
		return style;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBold()
	{
		// The style is a bit set: BOLD | ITALIC makes both isBold and isItalic true, while isPlain
		// is true only for exactly PLAIN.
		return (style & BOLD) != 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isItalic()
	{
		return (style & ITALIC) != 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPlain()
	{
		return style == PLAIN;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject instanceof IFont)
		{
			IFont other = (IFont)pObject;

			return other.getStyle() == style && other.getSize() == size && (name == null ? other.getName() == null : name.equals(other.getName()));
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Example: style 2 and size 12 add 2 * 7 + 12 = 26 to 31 times the hash of the name; a
		// null name counts as 0.
		return (name == null ? 0 : name.hashCode()) * 31 + style * 7 + size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIFont[" + name + ", " + style + ", " + size + "]";
	}
}
