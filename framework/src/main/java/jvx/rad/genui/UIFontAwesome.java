/*
 * Builds FontAwesome image names with options and fetches the images through UIImage.getImage.
 * createName splits a name at ';' into the base name and key=value options, overrides size and
 * color when they are given, and joins everything again in the options' first order.
 */
package jvx.rad.genui;

import java.util.LinkedHashMap;
import java.util.Map;

import jvx.rad.ui.IColor;

/**
 * The <code>UIFontAwesome</code> creates images of the FontAwesome icon font with a size and a color.
 * The factory renders images whose name starts with {@link IFontAwesome#PREFIX}.
 */
public final class UIFontAwesome implements IFontAwesome
{
	/**
	 * Invisible constructor, because the <code>UIFontAwesome</code> is a utility class.
	 */
	private UIFontAwesome()
	{
	}

	/**
	 * Gets a FontAwesome image.
	 *
	 * @param pName the image name, e.g. <code>FontAwesome.search</code>, with or without options
	 * @return the image
	 */
	public static UIImage getImage(String pName)
	{
		// The name is passed on unchanged, options included.
		return UIImage.getImage(pName);
	}

	/**
	 * Gets a FontAwesome image in the given color.
	 *
	 * @param pName the image name, e.g. <code>FontAwesome.search</code>
	 * @param pColor the color or <code>null</code> for the default color
	 * @return the image
	 */
	public static UIImage getImage(String pName, IColor pColor)
	{
		// A size of -1 keeps any size option already in the name.
		return UIImage.getImage(createName(pName, -1, pColor));
	}

	/**
	 * Gets a FontAwesome image in the given size and color.
	 *
	 * @param pName the image name, e.g. <code>FontAwesome.search</code>
	 * @param pSize the size in pixel; it replaces a size option in the name
	 * @param pColor the color or <code>null</code> for the default color
	 * @return the image
	 */
	public static UIImage getImage(String pName, int pSize, IColor pColor)
	{
		return UIImage.getImage(createName(pName, pSize, pColor));
	}

	/**
	 * Creates the full image name with options.
	 *
	 * @param pName the image name with or without options
	 * @param pSize the size or a negative value to keep the size of the name
	 * @param pColor the color or <code>null</code> to keep the color of the name
	 * @return the full image name
	 */
	private static String createName(String pName, int pSize, IColor pColor)
	{
		String[] parts = pName.split(";");

		Map<String, String> options = new LinkedHashMap<String, String>();

		// Part 0 is the base name. Parts without '=', or with '=' as their first character, are
		// dropped. Keys and values are trimmed, and a later duplicate key overwrites the earlier
		// value in its place.
		for (int i = 1; i < parts.length; i++)
		{
			int pos = parts[i].indexOf('=');

			if (pos > 0)
			{
				options.put(parts[i].substring(0, pos).trim(), parts[i].substring(pos + 1).trim());
			}
		}

		// A size of 0 counts as given; only a negative size leaves the name's own option.
		if (pSize >= 0)
		{
			options.put(OPTION_SIZE, String.valueOf(pSize));
		}

		if (pColor != null)
		{
			options.put(OPTION_COLOR, UIColor.toHex(pColor));
		}

		// Example: base;a=1;b with size 24 gives base;a=1 followed by the size option with 24. An
		// existing size option keeps its position, and only its value changes.
		StringBuilder name = new StringBuilder(parts[0]);

		for (Map.Entry<String, String> entry : options.entrySet())
		{
			name.append(';').append(entry.getKey()).append('=').append(entry.getValue());
		}

		return name.toString();
	}
}
