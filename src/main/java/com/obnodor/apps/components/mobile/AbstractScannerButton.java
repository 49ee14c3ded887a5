package com.obnodor.apps.components.mobile;

import com.obnodor.util.Reflective;

import jvx.rad.ui.IImage;

/**
 * The <code>AbstractScannerButton</code> is a central implementation for a scanner based control. Either for a QR code or a barcode use.
 */
public abstract class AbstractScannerButton extends AbstractEditorControlButton
{

	/**
	 * The different formats for the scanner.
	 */
	public enum ScanFormat
	{
		/** common type of scanformat */
		All,
		/** barcodes type of scanformat */
		CodeAll,
		/** barcode type of scanformat */
		Code128,
		/** barcode type of scanformat */
		Code39,
		/** barcode type of scanformat */
		Code93,
		/** barcode type of scanformat */
		Codebar,
		/** 2D code type of scanformat */
		DataMatrix,
		/** barcodes type of scanformat */
		EanAll,
		/** barcode type of scanformat */
		Ean13,
		/** barcode type of scanformat */
		Ean8,
		/** barcode type of scanformat */
		Itf,
		/** QR code type of scanformat */
		QrCode,
		/** barcodes type of scanformat */
		UpcAll,
		/** barcode type of scanformat */
		UpcA,
		/** barcode type of scanformat */
		UpcE,
		/** 2D code type of scanformat */
		pdf417,
		/** 2D code type of scanformat */
		Aztec
	}
	
	/** all possible format flags. */
	private ScanFormat[] scanFormats;
	
	/**
	 * Default ctor.
	 */
	public AbstractScannerButton()
	{
	}
	
	/**
	 * Ctor. with text.
	 * @param pText text
	 */
	public AbstractScannerButton(String pText)
	{
		super(pText);
	}
	
	/**
	 * Ctor. with text and image.
	 * @param pText text
	 * @param pImage image
	 */
	public AbstractScannerButton(String pText, IImage pImage)
	{
		super(pText, pImage);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	protected void updateState()
	{
		// The scanner is usable only with both a row and a column bound; the column value itself
		// is not checked.
		setEnabledIntern(getDataRow() != null && getColumnName() != null);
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
     * Sets the scanner formats which are allowed to use.
     * @param pFormats The available scanner formats.
     */
    protected void setScanFormats(ScanFormat... pFormats)
    {
    	ScanFormat[] formats = pFormats;
    	
    	if (mobileMode)
		{
			try
			{
				// On mobile an empty array is sent and stored as null, so callers see null rather
				// than an empty array.
				if (formats != null && formats.length == 0)
				{
					formats = null;
				}
				
				// When not in mobile mode the empty array is kept as given.
				Reflective.call(uiResource, "setProperty", "scanFormats", formats, Boolean.TRUE);
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		}
		
    	scanFormats = formats;
    }

    /**
     * Gets the available scanner formats.
     * @return the available scanner formats.
     */
    protected ScanFormat[] getScanFormats()
    {
    	return scanFormats;
    }
	
}
