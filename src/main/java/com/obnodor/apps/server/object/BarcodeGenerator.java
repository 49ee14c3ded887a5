/*
 * Renders UPC-A or Code 128 barcodes as PNG images and returns the image bytes. Each create method
 * turns a null text into an empty string, encodes it into a BitMatrix with the configured width
 * and height, and writes that matrix as PNG to an in-memory stream. Width and height are mutable
 * state read at each encode, so setter calls affect only later barcodes.
 */
package com.obnodor.apps.server.object;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.obnodor.util.type.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>BarcodeGenerator</code> generates different barcodes.
 */
public final class BarcodeGenerator
{

	/** the width. */
	private int width = 300;
	
	/** the height. */
	private int height = 120;
	
	/**
	 * Create UPC-A Barcode.
	 * 
	 * @param pText the text
	 * @return the encoded barcode as byte array
	 * @throws Exception if anything went wrong
	 */
	public byte[] createUPCA(String pText) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// The PNG is written to memory and returned as bytes, so no file is created. A text that
		// the UPC-A writer rejects, such as one of the wrong length, surfaces as the declared
		// exception.
		MatrixToImageWriter.writeToStream(encodeUPCA(CommonUtil.nvl(pText, "")), "png", baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Create CODE128 Barcode.
	 * 
	 * @param pText the text
	 * @return the encoded barcode as byte array
	 * @throws Exception if anything went wrong
	 */
	public byte[] createCode128(String pText) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// A null text is encoded as an empty string, and errors from the Code 128 writer reach the
		// caller unchanged.
		MatrixToImageWriter.writeToStream(encodeCode128(CommonUtil.nvl(pText, "")), "png", baos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Encode UPC-A Barcode.
	 * 
	 * @param pText the text
	 * @return the encoded barcode as BitMatrix
	 * @throws Exception if anything went wrong
	 */
	private BitMatrix encodeUPCA(String pText) throws Exception
	{
		UPCAWriter upcarw = new UPCAWriter();
		Map<EncodeHintType, Object> mapHints = new HashMap<EncodeHintType, Object>();
		// Both encoders build the same hints. MARGIN 0 asks the writer for no quiet zone around
		// the bars.
		mapHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		mapHints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		mapHints.put(EncodeHintType.MARGIN, 0);
		
		// The width and height fields are read at this moment, so with the defaults the image is
		// requested as 300 by 120 pixels.
		return upcarw.encode(pText, BarcodeFormat.UPC_A, width, height, mapHints);
	}

	/**
	 * Encode CODE128 Barcode.
	 * 
	 * @param pText the text
	 * @return the encoded barcode as BitMatrix
	 * @throws Exception if anything went wrong
	 */
	private BitMatrix encodeCode128(String pText) throws Exception
	{
		Code128Writer code128rw = new Code128Writer();
		Map<EncodeHintType, Object> mapHints = new HashMap<EncodeHintType, Object>();
		mapHints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		mapHints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		mapHints.put(EncodeHintType.MARGIN, 0);
		
		return code128rw.encode(pText, BarcodeFormat.CODE_128, width, height, mapHints);
	}

	/**
	 * Set the width.
	 * 
	 * @param pWidth the witdh
	 */
	public void setWidth(int pWidth)
	{
		// No range check is made; the value is passed to the writer on the next create call.
		width = pWidth;
	}
	
	/**
	 * Get the width.
	 * 
	 * @return the witdh
	 */
	public int getWidth()
	{
		return width;
	}
	
	/**
	 * Set the height.
	 * 
	 * @param pHeight the height
	 */
	public void setHeight(int pHeight)
	{
		height = pHeight;
	}
	
	/**
	 * Get the height.
	 * 
	 * @return the height
	 */
	public int getHeight()
	{
		return height;
	}

}
