package com.obnodor.visionx.designer.customizer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

import jvx.rad.ui.event.ActionHandler;

/**
 * A customizer button.
 */
public class CustomizerButton
{
	/** the event handler */
	private ActionHandler actionHandler = new ActionHandler();
	
	/** a flag that indicates if this button is available on read-only customizers, too */
	private boolean availableOnReadOnly = false;
	
	/** a flag that indicates if this button is clicked by the mouse */
	private boolean clicked;
	
	/** a flag that indicates if this button is enabled */
	private boolean enabled = true;
	
	/** a flag that indicates if this button is hovered by the mouse */
	private boolean hovered;
	
	/** the tooltip */
	private String tooltip;
	
	/** the visible state */
	private boolean visible = true;
	
	/** the original image */
	private Image originalImage;
	
	/** the image that is shown when this button is disabled */
	private Image scaledImage;
	
	/** the button's bounds */
	private Rectangle rectangle;
	
	/**
	 * Creates a new customizer button with the image to show and a tooltip.
	 * 
	 * @param anImage the image
	 * @param aTooltip the tooltip
	 */
	public CustomizerButton(Image anImage, String aTooltip)
	{
		originalImage = anImage;
		tooltip = aTooltip;
		
		// The bounds add 6 pixels width and 4 height around the image, e.g. a 16x16 image gives
		// 22x20.
		rectangle = new Rectangle(0, 0, 
									originalImage.getWidth(null) + 6, originalImage.getHeight(null) + 4);
		
		// The disabled image is a grayscale copy built once, so later changes to the original
		// image are not reflected.
		scaledImage = new BufferedImage(originalImage.getWidth(null), originalImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics imageGraphics = scaledImage.getGraphics();
		imageGraphics.drawImage(originalImage, 0, 0, null);

        ColorConvertOp converter = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
        // Filtering in place converts the copy to gray while leaving the original image untouched.
        converter.filter((BufferedImage)scaledImage, (BufferedImage)scaledImage);
	}

	/**
	 * Creates a new customizer button with the image to show and a tooltip.
	 * 
	 * @param anImage the image
	 * @param aTooltip the tooltip
	 * @param availableOnReadOnly whether the button is available on read-only customizers
	 */
	public CustomizerButton(Image anImage, String aTooltip, boolean availableOnReadOnly)
	{
	    this(anImage, aTooltip);
	    
	    // Set after delegating, since the other constructor leaves the default of false.
	    this.availableOnReadOnly = availableOnReadOnly;
	}
	
	/**
	 * Gets the event handler.
	 * 
	 * @return the event handler
	 */
	public ActionHandler eventAction()
	{
		return actionHandler;
	}
	
	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public Image getImage()
	{
		if (enabled)
		{
			return originalImage;
		}
		else
		{
			return scaledImage;
		}
	}
	
	/**
	 * Gets the rectangle.
	 * 
	 * @return the rectangle
	 */
	public Rectangle getRectangle()
	{
		return rectangle;
	}
	
	/**
     * Returns whether the button is available on read-only customizers, too.
     * 
     * @return whether the button is available on read-only customizers, too
     */
    public boolean isAvailableOnReadOnly()
    {
        return availableOnReadOnly;
    }
    
	/**
	 * Returns whether the mouse has clicked the button.
	 * 
	 * @return whether the mouse has clicked the button
	 */
	public boolean isClicked()
	{
		return clicked;
	}
	
	/**
	 * Returns the enabled state.
	 * 
	 * @return the enabled state
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Returns whether the mouse hovers the button.
	 * 
	 * @return whether the mouse hovers the button
	 */
	public boolean isHovered()
	{
		return hovered;
	}
	
	/**
	 * Gets the tooltip.
	 * 
	 * @return the tooltip
	 */
	public String getTooltip()
	{
		return tooltip;
	}
	
	/**
	 * Returns whether this button is visible.
	 * 
	 * @return whether this button is visible
	 */
	public boolean isVisible()
	{
		return visible;
	}
	
	/**
	 * Sets whether the mouse has clicked the button.
	 * 
	 * @param aClicked whether the mouse has clicked the button
	 */
	public void setClicked(boolean aClicked)
	{
		clicked = aClicked;
	}
	
	/**
	 * Sets the enabled state.
	 * 
	 * @param aEnabled the enabled state
	 */
	public void setEnabled(boolean aEnabled)
	{
		enabled = aEnabled;
	}
	
	/**
	 * Sets whether the mouse hovers the button.
	 * 
	 * @param aHovered whether the mouse hovers the button
	 */
	public void setHovered(boolean aHovered)
	{
		hovered = aHovered;
	}

	/**
	 * Sets whether this button is visible.
	 * 
	 * @param aVisible whether this button is visible
	 */
	public void setVisible(boolean aVisible)
	{
		visible = aVisible;
	}
}	// CustomizerButton
