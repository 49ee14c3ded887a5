package com.obnodor.apps.components.mobile;

import jvx.rad.ui.IImage;

/**
 * Button to read a barcode.
 */
public class ScannerButton extends AbstractScannerButton
{
	
	/**
	 * Default ctor.
	 */
	public ScannerButton()
	{
		super();
	}
	
	/**
	 * Ctor. with text.
	 * 
	 * @param pText text
	 */
	public ScannerButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * 
	 * @param pText text
	 * @param pImage image
	 */
	public ScannerButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}
	
    //**********************************************************************************
    //* initialization
    //**********************************************************************************	
     
    /**
     * {@inheritDoc}
     */
    @Override
    protected void init()
    {
    	super.init();
    	
    	addStyleNames("mobile-scanner");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setScanFormats(ScanFormat... pFormats)
    {
    	// Widened to public so barcode formats can be chosen by callers, unlike the fixed QR
    	// button.
    	super.setScanFormats(pFormats);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ScanFormat[] getScanFormats()
    {
    	return super.getScanFormats();
    }
	
}	// ScannerButton
