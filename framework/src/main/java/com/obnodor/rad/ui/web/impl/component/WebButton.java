/*
 * Stores a button's appearance as named properties on top of the text, image, command and click
 * handling inherited from AbstractWebActionComponent. Each getter passes its default to getInt or
 * getBoolean: text to the right of the image and vertically centered, a gap of 4 between image and
 * text, a painted border, centered content, and no aspect-ratio preservation.
 */
package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.component.IButton;

/**
 * A button of the web UI.
 */
public class WebButton extends AbstractWebActionComponent implements IButton
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalTextPosition()
	{
		// The vertical text position defaults to ALIGN_CENTER, while the horizontal one, further
		// down, defaults to ALIGN_RIGHT.
		return getInt("verticalTextPosition", ALIGN_CENTER);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalTextPosition(int pVerticalTextPosition)
	{
		setProperty("verticalTextPosition", pVerticalTextPosition);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderPainted()
	{
		// The border is painted by default; setBorderPainted, further down, writes the same
		// "borderPainted" key.
		return getBoolean("borderPainted", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getMouseOverImage()
	{
		// The mouse-over and pressed images both pass null as the default and use keys separate
		// from the inherited "image".
		return (IImage)getProperty("mouseOverImage", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMouseOverImage(IImage pMouseOverImage)
	{
		setProperty("mouseOverImage", pMouseOverImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IImage getPressedImage()
	{
		return (IImage)getProperty("pressedImage", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPressedImage(IImage pPressedImage)
	{
		setProperty("pressedImage", pPressedImage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		// False is passed here, while WebIcon passes true for the same key, so the two classes
		// report different values when nothing was set.
		return getBoolean("preserveAspectRatio", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		setProperty("preserveAspectRatio", pPreserveAspectRatio);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return (IInsets)getProperty("margins", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		setProperty("margins", pMargins);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getImageTextGap()
	{
		// 4 is the gap passed as the default; the setter hands any int, negative included, to
		// setProperty without a range check.
		return getInt("imageTextGap", 4);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setImageTextGap(int pImageTextGap)
	{
		setProperty("imageTextGap", pImageTextGap);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalTextPosition()
	{
		return getInt("horizontalTextPosition", ALIGN_RIGHT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalTextPosition(int pHorizontalTextPosition)
	{
		setProperty("horizontalTextPosition", pHorizontalTextPosition);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		setProperty("borderPainted", pBorderPainted);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderOnMouseEntered()
	{
		// The border-on-mouse-enter flag is off unless set, independent of borderPainted.
		return getBoolean("borderOnMouseEntered", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		setProperty("borderOnMouseEntered", pBorderOnMouseEntered);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDefaultButton()
	{
		// defaultButton is a plain flag here; nothing in this class limits how many buttons set
		// it.
		return getBoolean("defaultButton", false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDefaultButton(boolean pDefaultButton)
	{
		setProperty("defaultButton", pDefaultButton);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		// Buttons center their content in both directions by default, whereas the cell editors
		// pass ALIGN_DEFAULT.
		return getInt("horizontalAlignment", ALIGN_CENTER);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		setProperty("horizontalAlignment", pHorizontalAlignment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return getInt("verticalAlignment", ALIGN_CENTER);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		setProperty("verticalAlignment", pVerticalAlignment);
	}
	
}	// WebButton
