/*
 * Stores a color as one 0xAARRGGBB int and creates the matching platform color through the current
 * factory only when it is used. Colors come from ints, components or text; createColor parses the
 * text and also resolves the names of the static constants. System colors carry a name and a
 * default value. For them the factory is asked for the name first, and getRGBA reads the real
 * value from that platform color, so the component getters, equals and hashCode all follow it.
 */
package jvx.rad.genui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IFactory;

/**
 * The <code>UIColor</code> is a generic color. It keeps its RGBA value and creates the platform color
 * with the current factory when it is used.
 */
public class UIColor extends AbstractUIFactoryResource<IColor> implements IColor
{
	/** The color white. */
	public static final UIColor white = new UIColor(255, 255, 255);
	/** The color light gray. */
	public static final UIColor lightGray = new UIColor(192, 192, 192);
	/** The color gray. */
	public static final UIColor gray = new UIColor(128, 128, 128);
	/** The color dark gray. */
	public static final UIColor darkGray = new UIColor(64, 64, 64);
	/** The color black. */
	public static final UIColor black = new UIColor(0, 0, 0);
	/** The color red. */
	public static final UIColor red = new UIColor(255, 0, 0);
	/** The color orange. */
	public static final UIColor orange = new UIColor(255, 200, 0);
	/** The color yellow. */
	public static final UIColor yellow = new UIColor(255, 255, 0);
	/** The color blue. */
	public static final UIColor blue = new UIColor(0, 0, 255);

	/** The background of editors whose column is mandatory. */
	public static final UIColor controlMandatoryBackground = new UIColor("IControl.mandatoryBackground", 255, 255, 210);
	/** The background of read-only editors. */
	public static final UIColor controlReadOnlyBackground = new UIColor("IControl.readOnlyBackground", 238, 238, 238);
	/** The background of editors with an invalid value. */
	public static final UIColor invalidEditorBackground = new UIColor("IControl.invalidEditorBackground", 255, 200, 200);

	/** The color value as 0xAARRGGBB. */
	private final int argb;

	/** The name of the system color, or <code>null</code>. */
	private final String systemColorName;

	/**
	 * Creates an opaque color from an RGB value (0xRRGGBB).
	 *
	 * @param pRGB the RGB value
	 */
	public UIColor(int pRGB)
	{
		this(pRGB, false);
	}

	/**
	 * Creates a color from an ARGB value (0xAARRGGBB) or an opaque RGB value.
	 *
	 * @param pARGB the color value
	 * @param pHasAlpha <code>true</code> if the alpha bits are valid, <code>false</code> for an opaque color
	 */
	public UIColor(int pARGB, boolean pHasAlpha)
	{
		// Without alpha, the OR with 0xFF000000 forces the top byte to 255 whatever it held, e.g.
		// 0x2E5B9D becomes 0xFF2E5B9D.
		argb = pHasAlpha ? pARGB : (0xFF000000 | pARGB);
		systemColorName = null;
	}

	/**
	 * Creates a color from its text form (see {@link #createColor(String)}), e.g. <code>#2e5b9d</code>.
	 *
	 * @param pColor the text form
	 * @throws IllegalArgumentException if the text is no color
	 */
	public UIColor(String pColor)
	{
		// The parsed value already holds its alpha, so it is passed as having alpha and kept
		// unchanged.
		this(argbOf(pColor), true);
	}

	/**
	 * Gets the ARGB value of a color in text form.
	 *
	 * @param pColor the text form
	 * @return the ARGB value (0xAARRGGBB)
	 * @throws IllegalArgumentException if the text is no color
	 */
	private static int argbOf(String pColor)
	{
		UIColor color = createColor(pColor);

		// createColor reports both empty and unparsable text as null; this path turns that into an
		// exception instead.
		if (color == null)
		{
			throw new IllegalArgumentException("Not a color: " + pColor);
		}

		return color.argb;
	}

	/**
	 * Creates an opaque color from its components (0-255).
	 *
	 * @param pRed red
	 * @param pGreen green
	 * @param pBlue blue
	 */
	public UIColor(int pRed, int pGreen, int pBlue)
	{
		this(pRed, pGreen, pBlue, 255);
	}

	/**
	 * Creates a color from its components (0-255).
	 *
	 * @param pRed red
	 * @param pGreen green
	 * @param pBlue blue
	 * @param pAlpha alpha, 255 is opaque
	 */
	public UIColor(int pRed, int pGreen, int pBlue, int pAlpha)
	{
		// Each component is masked to its low 8 bits, so 256 becomes 0 and -1 becomes 255; e.g.
		// (46, 91, 157, 255) gives 0xFF2E5B9D.
		argb = ((pAlpha & 0xFF) << 24) | ((pRed & 0xFF) << 16) | ((pGreen & 0xFF) << 8) | (pBlue & 0xFF);
		systemColorName = null;
	}

	/**
	 * Creates a system color. The factory knows the real color; the given components are used if the
	 * factory does not know the name.
	 *
	 * @param pSystemColorName the name of the system color
	 * @param pRed the default red
	 * @param pGreen the default green
	 * @param pBlue the default blue
	 */
	private UIColor(String pSystemColorName, int pRed, int pGreen, int pBlue)
	{
		// The default of a system color is always opaque.
		argb = 0xFF000000 | ((pRed & 0xFF) << 16) | ((pGreen & 0xFF) << 8) | (pBlue & 0xFF);
		systemColorName = pSystemColorName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IColor createUIResource(IFactory pFactory)
	{
		if (systemColorName != null)
		{
			// A null answer falls through to a plain platform color made from the default value.
			IColor color = pFactory.getSystemColor(systemColorName);

			if (color != null)
			{
				return color;
			}
		}

		return pFactory.createColor(argb);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRed()
	{
		return (getRGBA() >> 16) & 0xFF;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getGreen()
	{
		return (getRGBA() >> 8) & 0xFF;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getBlue()
	{
		return getRGBA() & 0xFF;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getAlpha()
	{
		return (getRGBA() >> 24) & 0xFF;
	}

	/**
	 * Gets the color value as 0xAARRGGBB.
	 *
	 * @return the color value
	 */
	public int getRGBA()
	{
		if (systemColorName != null)
		{
			// The real value of a system color comes from the platform color; with no current
			// factory and no earlier resource, the default value is returned instead.
			IColor color = getUIResource();

			if (color != null)
			{
				return color.getRGBA();
			}
		}

		return argb;
	}

	/**
	 * Gets the color as hex string <code>#RRGGBB</code>, or <code>#RRGGBBAA</code> if not opaque.
	 *
	 * @return the hex string
	 */
	public String toHex()
	{
		return toHex(this);
	}

	/**
	 * Gets the color as hex string <code>#RRGGBB</code>, or <code>#RRGGBBAA</code> if not opaque.
	 *
	 * @param pColor the color
	 * @return the hex string or <code>null</code> if <code>pColor</code> is <code>null</code>
	 */
	public static String toHex(IColor pColor)
	{
		if (pColor == null)
		{
			return null;
		}

		// Alpha goes last in the text, unlike in the int: opaque red gives #ff0000, and red with
		// alpha 128 gives #ff000080.
		String hex = String.format("#%02x%02x%02x", Integer.valueOf(pColor.getRed()), Integer.valueOf(pColor.getGreen()),
				Integer.valueOf(pColor.getBlue()));

		if (pColor.getAlpha() != 255)
		{
			hex += String.format("%02x", Integer.valueOf(pColor.getAlpha()));
		}

		return hex;
	}

	/**
	 * Creates a color from its text form: <code>#RRGGBB</code>, <code>#RRGGBBAA</code>, <code>0xRRGGBB</code>,
	 * <code>r,g,b</code>, <code>r,g,b,a</code> or the name of a color constant of this class.
	 *
	 * @param pColor the text form
	 * @return the color or <code>null</code> if the text is empty or not a color
	 */
	public static UIColor createColor(String pColor)
	{
		if (pColor == null)
		{
			return null;
		}

		String text = pColor.trim();

		if (text.length() == 0)
		{
			return null;
		}

		try
		{
			// The 0x prefix is matched without regard to case; the substring drops one character
			// for # and two for 0x.
			if (text.startsWith("#") || text.toLowerCase(Locale.ROOT).startsWith("0x"))
			{
				String hex = text.substring(text.startsWith("#") ? 1 : 2);

				if (hex.length() == 3)
				{
					// The short form doubles each digit, so abc becomes aabbcc.
					hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
				}

				if (hex.length() == 8)
				{
					// Eight digits are read as RRGGBBAA into a long, since values from 80000000 up
					// do not fit a signed int; ff000080 gives red 255, green 0, blue 0 and alpha
					// 128.
					long rgba = Long.parseLong(hex, 16);

					return new UIColor((int)((rgba >> 24) & 0xFF), (int)((rgba >> 16) & 0xFF), (int)((rgba >> 8) & 0xFF), (int)(rgba & 0xFF));
				}

				// Any other length is read as an opaque RGB value.
				return new UIColor(Integer.parseInt(hex, 16));
			}

			// A comma at index 0 does not count, so such text goes on to the name lookup. For 255,
			// 200, 0 each part is trimmed and alpha defaults to 255; parts after the fourth are
			// ignored.
			if (text.indexOf(',') > 0)
			{
				String[] parts = text.split(",");

				int alpha = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 255;

				return new UIColor(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()), alpha);
			}

			// Only public static fields of type UIColor are candidates, compared without regard to
			// case. So lightgray returns the shared lightGray instance, and
			// controlReadOnlyBackground returns the system color.
			for (Field field : UIColor.class.getFields())
			{
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == UIColor.class && field.getName().equalsIgnoreCase(text))
				{
					return (UIColor)field.get(null);
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		// Any IColor with the same four components is equal, a platform color included; hashCode
		// uses the same getRGBA value.
		if (pObject instanceof IColor)
		{
			IColor other = (IColor)pObject;

			return other.getRed() == getRed() && other.getGreen() == getGreen() && other.getBlue() == getBlue()
					&& other.getAlpha() == getAlpha();
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return getRGBA();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "UIColor[" + toHex() + "]";
	}
}
