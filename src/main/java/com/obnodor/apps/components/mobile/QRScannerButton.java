package com.obnodor.apps.components.mobile;

import jvx.rad.ui.IImage;

/**
 * Button to read a QR-code.
 */
public class QRScannerButton extends AbstractScannerButton
{

	/**
	 * Default ctor.
	 */
	public QRScannerButton()
	{
		super();
	}
	
	/**
	 * Ctor. with text.
	 * @param pText text
	 */
	public QRScannerButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * 
	 * @param pText text
	 * @param pImage image
	 */
	public QRScannerButton(String pText, IImage pImage)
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
    	
    	// Restricts scanning to QR codes; called after super.init so mobileMode is already known
    	// when the formats are forwarded.
    	setScanFormats(ScanFormat.QrCode);
    	
    	addStyleNames("mobile-qr-scanner");
    }
}	// QRScannerButton
