package com.obnodor.apps.components;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;

/**
 * A {@link ButtonControl} is a {@link IButton} which can be associated with an IDataRow
 * to display data.
 */
public class ButtonControl extends AbstractLabelControl<IButton> implements IButton
{	
	/**
	 * Runs once when the class loads and applies to every ButtonControl in a form layout.
	 */
	static 
	{ 
		UIFormLayout.registerComponentToIgnorePreferredWidth(ButtonControl.class); 
	}

	//----------------------------------------------------------------
	// Members
	//----------------------------------------------------------------

	/** The default image which is defined at UIButton-level. */
	private transient IImage image = null;

	/** The image which is shown if the mouse is over the button. */
	private transient IImage imgOver = null;
	
	/** The image which is shown if the button is pressed. */
	private transient IImage imgPressed = null;
	
	/** Flag determines whether the border is visible or not. */
	private transient boolean bBorderVisible = true;

	//----------------------------------------------------------------
	// Initialization
	//----------------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public ButtonControl()
	{
		// All IButton calls are delegated to this factory-created button.
		super(UIFactoryManager.getFactory().createButton());
	}
	
	/**
	 * Constructor for bind methods.
	 * 
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @throws ModelException if data row cannot accessed
	 */
	public ButtonControl(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		// The data row is set before the column name, which is resolved against it.
		this();
		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	//----------------------------------------------------------------
	// Control methods
	//----------------------------------------------------------------
	
	/**
	 * Returns whether the border is visible or not.
	 * 
	 * @return <code>true</code> if visible, otherwise <code>false</code>
	 */
	public boolean isBorderVisible()
	{
		return bBorderVisible;
	}

	/**
	 * Defines whether the border is visible or not.
	 * 
	 * @param pVisible <code>true</code> for visible, <code>false</code> for invisible
	 */
	public void setBorderVisible(boolean pVisible)
	{
		// The flag is remembered so markValid can restore the border after an invalid state.
		bBorderVisible = pVisible;
		
		uiResource.setBorderPainted(pVisible);
	}

	//----------------------------------------------------------------
	// Control handling methods
	//----------------------------------------------------------------

	/**
	 * Makes the <code>Control</code> invalid.
	 */
	protected void markInvalid()
	{
		// The border is hidden without touching bBorderVisible, so markValid can put back the
		// user's setting.
		super.markInvalid();
		
		uiResource.setBorderPainted(false);
	}
	
	/**
	 * Makes the <code>Control</code> valid again.
	 */
	protected void markValid()
	{
		super.markValid();
		uiResource.setBorderPainted(isBorderVisible());
	}	

	//----------------------------------------------------------------
	// Implementation of the template methods
	//----------------------------------------------------------------

	/**
	 * Applies the given {@link ICellFormat} to the control in readonly mode.
	 * 
	 * @param pFormat the ICellFormat (may be null)
	 */
	protected void applyCellFormat(ICellFormat pFormat)
	{
		super.applyCellFormat(pFormat);
		
		// A cell format image takes precedence over the image set by setImage. With a null format,
		// or a format without an image, the set image is shown again.
		IImage img = image;
		
		if (pFormat != null && pFormat.getImage() != null)
		{
			img = pFormat.getImage();
		}

		// The underlying button needs the platform resource, not the UIImage wrapper.
		if (img instanceof UIImage)
		{
			img = ((UIImage)img).getUIResource();
		}
		
		uiResource.setImage(img);
	}
	
	//----------------------------------------------------------------
	// Implementation of interface "IButton"
	//----------------------------------------------------------------

	/**
	 * Getter for the image.
	 * 
	 * @return the image.
	 */
	public IImage getImage()
	{
		// Returns the image as passed to setImage, which may be a UIImage wrapper. A cell format
		// image may be what is actually shown.
		return image;
	}

	/**
	 * Setter for the image.
	 * 
	 * @param pImage the image.
	 */
	public void setImage(IImage pImage)
	{
		// The wrapper is unwrapped for the underlying button, but the original is kept for
		// getImage.
		if (pImage instanceof UIImage)
		{
			uiResource.setImage(((UIImage)pImage).getUIResource());
		}
		else
		{
			uiResource.setImage(pImage);
		}
		
		image = pImage;
	}

	/**
	 * Getter for preserveAspectRatio. If <i>true</i> the image isn't scaled.
	 * 
	 * @return preserveAspectRatio
	 */
	public boolean isPreserveAspectRatio()
	{
		return uiResource.isPreserveAspectRatio();
	}

	/**
	 * Setter for preserveAspectRatio. If <i>true</i> the image isn't scaled.
	 * 
	 * @param pPreserveAspectRatio preserveAspectRatio
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		uiResource.setPreserveAspectRatio(pPreserveAspectRatio);
	}

	/**
	 * Setter for the {@link Key} which can press the button too.
	 * 
	 * @param pKey the {@link Key}
	 */
	public void setAccelerator(Key pKey)
	{
		uiResource.setAccelerator(pKey);
	}

	/**
	 * Getter for the {@link Key}.
	 * 
	 * @return the {@link Key} which can press the button too.
	 */
	public Key getAccelerator()
	{
		return uiResource.getAccelerator();
	}

	/**
	 * Getter for the action command.
	 * 
	 * @return the action command.
	 */
	public String getActionCommand()
	{
		return uiResource.getActionCommand();
	}

	/**
	 * Setter for the action command.
	 * 
	 * @param pActionCommand the action command.
	 */
	public void setActionCommand(String pActionCommand)
	{
		uiResource.setActionCommand(pActionCommand);
	}

	/**
	 * Returns the {@link ActionHandler} which is called after an action was occured.
	 * 
	 * @return the {@link ActionHandler}.
	 */
	public ActionHandler eventAction()
	{
		return uiResource.eventAction();
	}

	/**
	 * The text or title of a button may not be changed, because its value is bound
	 * to a cell.
	 */
	public String getText()
	{
		// Returns the text shown by the underlying button, which comes from the bound cell.
		return uiResource.getText();
	}

	/**
	 * The text or title of a button may not be changed, because its value is bound
	 * to a cell.
	 */
	public void setText(String pText)
	{
	}
		
	/**
	 * Sets the margin.
	 * 
	 * @param pMargins the margins
	 */
	public void setMargins(IInsets pMargins)
	{
		uiResource.setMargins(pMargins);
	}
	
	/**
	 * Gets the margin.
	 * 
	 * @return the margins 
	 */
	public IInsets getMargins()
	{
		return uiResource.getMargins();
	}	
	
	/**
	 * Getter image-text gap in pixels.
	 * 
	 * @return image-text gap in pixels.
	 */
	public int getImageTextGap()
	{
		return uiResource.getImageTextGap();
	}

	/**
	 * Setter image-text gap in pixels.
	 * 
	 * @param pImageTextGap image-text gap in pixels.
	 */
	public void setImageTextGap(int pImageTextGap)
	{
		uiResource.setImageTextGap(pImageTextGap);
	}

	/**
	 * Setter for text vertical position. Can be <i>IButton.TOP</i>, 
	 * <i>IButton.BOTTOM</i> or <i>IButton.CENTER</i>.
	 * 
	 * @param pVerticalPosition text vertical position. Can be <i>IButton.TOP</i>, 
	 *        <i>IButton.BOTTOM</i> or <i>IButton.CENTER</i>.
	 */
	public void setVerticalTextPosition(int pVerticalPosition)
	{
		uiResource.setVerticalTextPosition(pVerticalPosition);
	}

	/**
	 * Getter for text vertical position. Can be <i>IButton.TOP</i>, 
	 * <i>IButton.BOTTOM</i> or <i>IButton.CENTER</i>.
	 * 
	 * @return text vertical position. Can be <i>IButton.TOP</i>, 
	 *         <i>IButton.BOTTOM</i> or <i>IButton.CENTER</i>.
	 */
	public int getVerticalTextPosition()
	{
		return uiResource.getVerticalTextPosition();
	}

	/**
	 * Setter for text horizontal position. Can be <i>IButton.LEFT</i>, 
	 * <i>IButton.RIGHT</i> or <i>IButton.CENTER</i>.
	 * 
	 * @param pHorizontalPosition text horizontal position. Can be <i>IButton.LEFT</i>, 
	 *        <i>IButton.RIGHT</i> or <i>IButton.CENTER</i>.
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition)
	{
		uiResource.setHorizontalTextPosition(pHorizontalPosition);
	}

	/**
	 * Getter for text horizontal position. Can be <i>IButton.LEFT</i>, 
	 * <i>IButton.RIGHT</i> or <i>IButton.CENTER</i>.
	 * 
	 * @return text horizontal position. Can be <i>IButton.LEFT</i>, 
	 *         <i>IButton.RIGHT</i> or <i>IButton.CENTER</i>.
	 */
	public int getHorizontalTextPosition()
	{
		return uiResource.getHorizontalTextPosition();
	}

	/**
	 * Setter for border painting. If <i>true</i> the border is painted.
	 * 
	 * @param pBorderPainted border painting
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		// Shares the flag with setBorderVisible, so markValid restores this value too.
		bBorderVisible = pBorderPainted;
		
		uiResource.setBorderPainted(pBorderPainted);
	}

	/**
	 * Getter for border painting. If <i>true</i> the border is painted.
	 * 
	 * @return border painting
	 */
	public boolean isBorderPainted()
	{
		// Reads the underlying button, so this is false while the control is marked invalid even
		// if the border was requested.
		return uiResource.isBorderPainted();
	}

	/**
	 * Setter for the image which is shown if the mouse is over the button.
	 * 
	 * @param pImage the image.
	 */
	public void setMouseOverImage(IImage pImage) 
	{
		if (pImage instanceof UIImage)
		{
			uiResource.setMouseOverImage(((UIImage)pImage).getUIResource());
		}
		else
		{
			uiResource.setMouseOverImage(pImage);
		}
		
		// The original argument is kept, which may be a UIImage wrapper, while the button gets its
		// resource.
		imgOver = pImage;
	}
	
	/**
	 * Getter for the image which is shown if the mouse is over the button.
	 * 
	 * @return the image.
	 */
	public IImage getMouseOverImage()
	{
		return imgOver;
	}	
	
	/**
	 * Setter for the image which is shown if the button is pressed.
	 * 
	 * @param pImage the image.
	 */
	public void setPressedImage(IImage pImage)
	{
		if (pImage instanceof UIImage)
		{
			uiResource.setPressedImage(((UIImage)pImage).getUIResource());
		}
		else
		{
			uiResource.setPressedImage(pImage);
		}
		
		// The original argument is kept, which may be a UIImage wrapper, while the button gets its
		// resource.
		imgPressed = pImage;
	}
	
	/**
	 * Getter for the image which is shown if the button is pressed.
	 * 
	 * @return the image.
	 */
	public IImage getPressedImage()
	{
		return imgPressed;
	}	
	
	/**
	 * Defines a button as default button of a view. The default button is 
	 * automatically pushed if the key 'ENTER' is pressed inside the view.
	 * 
	 * @param pDefault <code>true</code> for a default button, 
	 * <code>false</code> otherwise.
	 */
	public void setDefaultButton(boolean pDefault)
	{
		//do nothing
	}

	/**
	 * Returns if the button is a default button
	 * @return default button state of a view.
	 */
	public boolean isDefaultButton()
	{
		// Always false; setDefaultButton has no effect on this control.
		return false;
	}
	
	/**
	 * Returns whether a border will be shown if the mouse is over this button.
	 * @return whether a border will be shown if the mouse is over this button.
	 */
	public boolean isBorderOnMouseEntered()
	{
		return uiResource.isBorderOnMouseEntered();
	}

	/**
	 * Sets whether a border will be shown if the mouse is over this button.
	 * @param pBorderOnMouseEntered Whether a border will be shown if the mouse is over this button.
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		// With the border shown on hover, the permanent border counts as hidden. For example, true
		// here makes markValid paint no border.
		bBorderVisible = !pBorderOnMouseEntered;
		
		uiResource.setBorderOnMouseEntered(pBorderOnMouseEntered);
	}
}
