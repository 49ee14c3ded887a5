/*
 * Builds Swing icons from glyphs of icon fonts. createIcon parses a definition string, looks up
 * the family through getFamily, and resolves the glyph name to a code point. getFamily loads the
 * font and its name table from class path resources once and caches the result, a failure
 * included, in a static map shared by all icons. Each icon paints its glyph centered in a square
 * of its size. getImage renders the same painting once into a buffered image, so code that needs
 * an Image rather than an Icon also works.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * An icon that paints one glyph of an icon font. A definition reads
 * <code>Family.NAME;size=18;color=183,0,0</code> (color also as <code>#rrggbb</code> or a name such as
 * <code>white</code>). An icon font family is found as the resources
 * <code>/com/obnodor/rad/ui/swing/ext/fonts/&lt;family&gt;.ttf</code> and
 * <code>/com/obnodor/rad/ui/swing/ext/fonts/&lt;family&gt;.properties</code> (glyph name = code point in hex);
 * without them the family is unknown and no icon is created. As an {@link ImageIcon} it hands out
 * the glyph painted into an image of the icon size ({@link #getImage()}).
 */
public class JVxFontIcon extends ImageIcon
{
	/** the resource folder of the icon fonts. */
	private static final String FONT_PATH = "/com/obnodor/rad/ui/swing/ext/fonts/";

	/** the loaded families by name, <code>null</code> for a family without resources. */
	private static final Map<String, FontFamily> FAMILIES = new HashMap<String, FontFamily>();

	/** the font in the icon size. */
	private final Font font;

	/** the glyph. */
	private final String glyph;

	/** the size. */
	private final int size;

	/** the color, <code>null</code> for the component's foreground. */
	private final Color color;

	/**
	 * Creates an icon that paints a glyph.
	 *
	 * @param pFont the icon font
	 * @param pCodePoint the code point of the glyph, also above <code>FFFF</code>
	 * @param pSize the size in pixels
	 * @param pColor the color or <code>null</code>
	 */
	public JVxFontIcon(Font pFont, int pCodePoint, int pSize, Color pColor)
	{
		// Derives the font at the pixel size, because a font created from a stream starts at size
		// 1.
		font = pFont.deriveFont((float)pSize);
		// toChars gives two chars, a surrogate pair, for code points above FFFF, so drawString
		// paints one glyph either way.
		glyph = new String(Character.toChars(pCodePoint));
		size = pSize;
		color = pColor;
	}

	/**
	 * Creates an icon from a definition such as <code>FontAwesome.CIRCLE;size=18;color=183,0,0</code>.
	 *
	 * @param pDefinition the definition
	 * @return the icon, or <code>null</code> if the family or glyph is unknown
	 */
	public static JVxFontIcon createIcon(String pDefinition)
	{
		if (pDefinition == null)
		{
			return null;
		}

		// Trace for "Family.NAME;size=18;color=183,0,0": the name is "Family.NAME", the size is 18
		// and the color is red 183, green 0, blue 0. The family is "Family" and the glyph is
		// looked up as "name".
		String[] parts = pDefinition.split(";");
		String name = parts[0].trim();

		int size = 16;
		Color color = null;

		for (int i = 1; i < parts.length; i++)
		{
			String part = parts[i].trim();
			int pos = part.indexOf('=');

			// Parts without '=' or starting with '=' are skipped, and so are unknown keys.
			if (pos > 0)
			{
				String key = part.substring(0, pos).trim().toLowerCase(Locale.ROOT);
				String value = part.substring(pos + 1).trim();

				if ("size".equals(key))
				{
					try
					{
						size = Integer.parseInt(value);
					}
					catch (NumberFormatException nfe)
					{
						// keep the default size
					}
				}
				else if ("color".equals(key))
				{
					// An unparseable color gives null, so the icon falls back to the component's
					// foreground.
					color = parseColor(value);
				}
			}
		}

		// The last dot splits the name, so a family name may contain dots but a glyph name may
		// not. A name with no dot or a leading dot yields no icon.
		int dot = name.lastIndexOf('.');

		if (dot <= 0)
		{
			return null;
		}

		FontFamily family = getFamily(name.substring(0, dot));

		if (family == null)
		{
			return null;
		}

		// The glyph name is lower cased to match the keys, which getFamily also lower cases, so
		// the lookup ignores case.
		Integer ch = family.glyphs.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));

		if (ch == null)
		{
			return null;
		}

		return new JVxFontIcon(family.font, ch.intValue(), size, color);
	}

	/**
	 * Gets an icon font family from the resources.
	 *
	 * @param pFamily the family name
	 * @return the family or <code>null</code> if its resources do not exist
	 */
	private static synchronized FontFamily getFamily(String pFamily)
	{
		// containsKey tells a family cached as null (resources missing or broken) from one not yet
		// loaded, so a failed family is never loaded again. The method is synchronized because the
		// HashMap is shared by all threads.
		if (FAMILIES.containsKey(pFamily))
		{
			return FAMILIES.get(pFamily);
		}

		FontFamily family = null;

		// A missing resource gives a null stream, which try-with-resources skips when closing.
		// Both resources must exist for the family to load.
		try (InputStream fontStream = JVxFontIcon.class.getResourceAsStream(FONT_PATH + pFamily + ".ttf");
			 InputStream glyphStream = JVxFontIcon.class.getResourceAsStream(FONT_PATH + pFamily + ".properties"))
		{
			if (fontStream != null && glyphStream != null)
			{
				Properties props = new Properties();
				props.load(glyphStream);

				Map<String, Integer> glyphs = new HashMap<String, Integer>();

				for (String key : props.stringPropertyNames())
				{
					// Each property value is parsed as a hexadecimal code point. For example, a
					// value "f111" becomes code point 0xF111.
					glyphs.put(key.toLowerCase(Locale.ROOT), Integer.valueOf(Integer.parseInt(props.getProperty(key).trim(), 16)));
				}

				family = new FontFamily(Font.createFont(Font.TRUETYPE_FONT, fontStream), glyphs);
			}
		}
		catch (Exception ex)
		{
			// A bad hex value or an unreadable font makes the whole family unknown, and that
			// result is cached too.
			family = null;
		}

		FAMILIES.put(pFamily, family);

		return family;
	}

	/**
	 * Parses a color: <code>r,g,b</code>, <code>#rrggbb</code> or a name of a {@link Color} constant.
	 *
	 * @param pValue the value
	 * @return the color or <code>null</code>
	 */
	static Color parseColor(String pValue)
	{
		try
		{
			if (pValue.startsWith("#"))
			{
				// "#rrggbb" gives an opaque color, because this Color constructor ignores any bits
				// above the low 24.
				return new Color(Integer.parseInt(pValue.substring(1), 16));
			}
			else if (pValue.indexOf(',') > 0)
			{
				String[] rgb = pValue.split(",");

				// An optional fourth value is alpha, and the default is 255. Fewer than three
				// values or a value outside 0-255 throws, and the method then returns null.
				return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()),
								 rgb.length > 3 ? Integer.parseInt(rgb[3].trim()) : 255);
			}
			else
			{
				// Looks up a lower case static field of Color by reflection, so "WHITE" and
				// "white" both resolve to Color.white. Unknown names return null.
				return (Color)Color.class.getField(pValue.toLowerCase(Locale.ROOT)).get(null);
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void paintIcon(Component pComponent, Graphics pGraphics, int pX, int pY)
	{
		Graphics2D g = (Graphics2D)pGraphics.create();

		try
		{
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);
			// The color comes from the icon's color, then the component's foreground, then black
			// when no component is given, as in getImage.
			g.setColor(color != null ? color : pComponent != null ? pComponent.getForeground() : Color.BLACK);

			FontMetrics metrics = g.getFontMetrics();

			// Centers the glyph in the square. For example, size 18 and glyph width 14 give an x
			// offset of 2. For y, the line box is centered and then moved down by the ascent to
			// reach the baseline.
			int x = pX + (size - metrics.stringWidth(glyph)) / 2;
			int y = pY + (size - metrics.getHeight()) / 2 + metrics.getAscent();

			g.drawString(glyph, x, y);
		}
		finally
		{
			g.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIconWidth()
	{
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIconHeight()
	{
		return size;
	}

	/**
	 * Gets the glyph painted into an image of the icon size, transparent around the glyph. A
	 * definition without color paints it black.
	 *
	 * @return the image
	 */
	@Override
	public Image getImage()
	{
		// The image is built only on the first call. setImage stores it in the ImageIcon, so later
		// calls return the same image.
		Image image = super.getImage();

		if (image == null)
		{
			BufferedImage buffer = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

			Graphics g = buffer.getGraphics();

			try
			{
				// A null component makes paintIcon use black when the icon has no color of its
				// own.
				paintIcon(null, g, 0, 0);
			}
			finally
			{
				g.dispose();
			}

			setImage(buffer);

			image = buffer;
		}

		return image;
	}

	/**
	 * An icon font with its glyph names.
	 */
	private static final class FontFamily
	{
		/** the font. */
		private final Font font;

		/** the glyphs by lower case name. */
		private final Map<String, Integer> glyphs;

		/**
		 * Creates a family.
		 *
		 * @param pFont the font
		 * @param pGlyphs the glyphs
		 */
		private FontFamily(Font pFont, Map<String, Integer> pGlyphs)
		{
			font = pFont;
			glyphs = pGlyphs;
		}
	}
}
