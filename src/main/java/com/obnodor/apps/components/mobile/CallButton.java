package com.obnodor.apps.components.mobile;

import jvx.rad.ui.IImage;
import jvx.rad.util.ExceptionHandler;

/**
 * Button to call a phone number.
 */
public class CallButton extends AbstractEditorControlButton
{
	
	/**
	 * Default ctor.
	 */
	public CallButton()
	{
		super();
	}
	
	/**
	 * Ctor. with text.
	 * 
	 * @param pText text
	 */
	public CallButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * 
	 * @param pText text
	 * @param pImage image
	 */
	public CallButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}

    /**
     * Updates this components internal state.
     */
    @Override
	protected void updateState()
    {
    	// Unlike the scanner, calling also needs a non-null value in the bound column, since there
    	// is no number to dial otherwise.
    	if (getDataRow() == null || getColumnName() == null)
    	{
    		setEnabledIntern(false);
    	}
    	else
    	{
	    	try
	    	{
	    		setEnabledIntern(getDataRow().getValue(getColumnName()) != null);
	    	}
	    	catch (Exception e)
	    	{
	    		// A failing row read is reported and the enabled state is left unchanged.
	    		ExceptionHandler.raise(e);
	    	}
    	}
    }
	
    /**
     * Initialize swing hierarchy for mobile mode.<br/>
     * Do nothing here and use {@link #init()}.
     * @see #init()
     */
    @Override
	protected void initHierarchy()
    {
    	// swing stuff is disabled on mobile
    }

    
    /**
     * Initializes this component.
     */
    @Override
	protected void init()
    {
    	super.init();
    	
    	addStyleNames("mobile-call");
    }
	
}	// CallButton
