/*
 * Converts between the toolkit-neutral UI values (alignment constants, images, insets, colors,
 * keys) and their Swing and AWT counterparts through stateless static methods. The alignment pairs
 * are not exact inverses: unknown values fall back to left or center, and several Swing constants
 * collapse onto one UI value. The text-position methods handle the horizontal case themselves and
 * hand the vertical case to the vertical alignment converters.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import com.obnodor.rad.ui.awt.impl.AwtInsets;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIKeyEvent;

/**
 * Conversions between the UI resources and Swing.
 */
public final class SwingUtil
{
	/**
	 * Utility class.
	 */
	private SwingUtil()
	{
	}

	/**
	 * Gets the Swing horizontal alignment for a UI alignment.
	 *
	 * @param pAlignment the UI alignment
	 * @return {@link SwingConstants#LEFT}, {@link SwingConstants#CENTER} or {@link SwingConstants#RIGHT}
	 */
	public static int toSwingHorizontal(int pAlignment)
	{
		switch (pAlignment)
		{
			case IAlignmentConstants.ALIGN_CENTER:
				return SwingConstants.CENTER;
			case IAlignmentConstants.ALIGN_RIGHT:
				return SwingConstants.RIGHT;
			// Any value other than center and right, ALIGN_LEFT included, becomes LEFT, so the
			// result is always one of the three constants.
			default:
				return SwingConstants.LEFT;
		}
	}

	/**
	 * Gets the UI alignment for a Swing horizontal alignment.
	 *
	 * @param pAlignment the Swing alignment
	 * @return the UI alignment
	 */
	public static int fromSwingHorizontal(int pAlignment)
	{
		switch (pAlignment)
		{
			case SwingConstants.CENTER:
				return IAlignmentConstants.ALIGN_CENTER;
			case SwingConstants.RIGHT:
			// TRAILING counts as right, while LEADING, LEFT and any unknown value take the default
			// branch and become ALIGN_LEFT.
			case SwingConstants.TRAILING:
				return IAlignmentConstants.ALIGN_RIGHT;
			default:
				return IAlignmentConstants.ALIGN_LEFT;
		}
	}

	/**
	 * Gets the Swing vertical alignment for a UI alignment.
	 *
	 * @param pAlignment the UI alignment
	 * @return {@link SwingConstants#TOP}, {@link SwingConstants#CENTER} or {@link SwingConstants#BOTTOM}
	 */
	public static int toSwingVertical(int pAlignment)
	{
		switch (pAlignment)
		{
			case IAlignmentConstants.ALIGN_TOP:
				return SwingConstants.TOP;
			case IAlignmentConstants.ALIGN_BOTTOM:
				return SwingConstants.BOTTOM;
			// Any value other than top and bottom, ALIGN_CENTER included, becomes CENTER.
			default:
				return SwingConstants.CENTER;
		}
	}

	/**
	 * Gets the UI alignment for a Swing vertical alignment.
	 *
	 * @param pAlignment the Swing alignment
	 * @return the UI alignment
	 */
	public static int fromSwingVertical(int pAlignment)
	{
		switch (pAlignment)
		{
			case SwingConstants.TOP:
				return IAlignmentConstants.ALIGN_TOP;
			case SwingConstants.BOTTOM:
				return IAlignmentConstants.ALIGN_BOTTOM;
			default:
				return IAlignmentConstants.ALIGN_CENTER;
		}
	}

	/**
	 * Gets the Swing text position for a UI alignment.
	 *
	 * @param pPosition the UI alignment
	 * @param pHorizontal whether it is a horizontal position
	 * @return the Swing position
	 */
	public static int toSwingTextPosition(int pPosition, boolean pHorizontal)
	{
		if (pHorizontal)
		{
			switch (pPosition)
			{
				case IAlignmentConstants.ALIGN_LEFT:
					// Horizontal text positions use LEADING and TRAILING rather than LEFT and
					// RIGHT, so the text side follows the component orientation; every value other
					// than left and center becomes TRAILING.
					return SwingConstants.LEADING;
				case IAlignmentConstants.ALIGN_CENTER:
					return SwingConstants.CENTER;
				default:
					return SwingConstants.TRAILING;
			}
		}

		// Vertical text positions use the same constants as vertical alignment, so the vertical
		// converter gives the answer.
		return toSwingVertical(pPosition);
	}

	/**
	 * Gets the UI alignment for a Swing text position.
	 *
	 * @param pPosition the Swing position
	 * @param pHorizontal whether it is a horizontal position
	 * @return the UI alignment
	 */
	public static int fromSwingTextPosition(int pPosition, boolean pHorizontal)
	{
		if (pHorizontal)
		{
			switch (pPosition)
			{
				// Both LEADING and LEFT map back to left, so toSwingTextPosition(ALIGN_LEFT, true)
				// gives LEADING and converts back to ALIGN_LEFT; RIGHT, TRAILING and unknown
				// values take the default branch.
				case SwingConstants.LEADING:
				case SwingConstants.LEFT:
					return IAlignmentConstants.ALIGN_LEFT;
				case SwingConstants.CENTER:
					return IAlignmentConstants.ALIGN_CENTER;
				default:
					return IAlignmentConstants.ALIGN_RIGHT;
			}
		}

		return fromSwingVertical(pPosition);
	}

	/**
	 * Gets the Swing icon of an image.
	 *
	 * @param pImage the image or <code>null</code>
	 * @return the icon or <code>null</code>
	 */
	public static Icon toIcon(IImage pImage)
	{
		if (pImage == null)
		{
			return null;
		}

		// A resource that already is an Icon is returned as is, an AWT Image is wrapped in a new
		// ImageIcon, and any other resource gives null.
		Object res = pImage.getResource();

		if (res instanceof Icon)
		{
			return (Icon)res;
		}
		if (res instanceof Image)
		{
			return new ImageIcon((Image)res);
		}

		return null;
	}


	/**
	 * Gets AWT insets.
	 *
	 * @param pInsets the insets or <code>null</code>
	 * @return the AWT insets or <code>null</code>
	 */
	public static Insets toInsets(IInsets pInsets)
	{
		return pInsets == null ? null : new Insets(pInsets.getTop(), pInsets.getLeft(), pInsets.getBottom(), pInsets.getRight());
	}

	/**
	 * Gets insets.
	 *
	 * @param pInsets the AWT insets or <code>null</code>
	 * @return the insets or <code>null</code>
	 */
	public static IInsets fromInsets(Insets pInsets)
	{
		// The AWT insets are cloned before wrapping because Insets is mutable, so later changes to
		// the caller's object do not show in the returned insets.
		return pInsets == null ? null : new AwtInsets((Insets)pInsets.clone());
	}

	/**
	 * Gets an AWT color.
	 *
	 * @param pColor the color or <code>null</code>
	 * @return the AWT color or <code>null</code>
	 */
	public static Color toColor(IColor pColor)
	{
		// The cast expects the color's resource to be an AWT Color; a resource of another type
		// throws ClassCastException.
		return pColor == null ? null : (Color)pColor.getResource();
	}

	/**
	 * Gets the key stroke of a key.
	 *
	 * @param pKey the key or <code>null</code>
	 * @return the key stroke or <code>null</code>
	 */
	@SuppressWarnings("deprecation")
	public static KeyStroke toKeyStroke(Key pKey)
	{
		if (pKey == null)
		{
			return null;
		}

		// Typed keys are matched by character, pressed and released keys by key code; the third
		// argument is true only for KEY_RELEASED, so a pressed key gives a stroke that fires on
		// press.
		if (pKey.getKeyEventType() == UIKeyEvent.KEY_TYPED)
		{
			return KeyStroke.getKeyStroke(Character.valueOf(pKey.getKeyChar()), pKey.getModifiers());
		}

		return KeyStroke.getKeyStroke(pKey.getKeyCode(), pKey.getModifiers(), pKey.getKeyEventType() == UIKeyEvent.KEY_RELEASED);
	}
}
