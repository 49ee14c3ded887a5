/*
 * Turns a text or an address into an in-memory PNG image of a QR code. Both public methods end in
 * create, which encodes with UTF-8 and a one-module margin at the current size, renders PNG and
 * returns the bytes. The setters change the size of every image created afterwards; both sizes
 * start at 200 pixels.
 */
package com.obnodor.apps.server.object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The {@link QRGenerator} creates QR code images (PNG) for texts and addresses.
 */
public class QRGenerator
{
	/** the image width. */
	private int width = 200;
	
	/** the image height. */
	private int height = 200;
	
	/**
	 * Creates a new {@link QRGenerator}.
	 */
	public QRGenerator()
	{
	}
	
	/**
	 * Sets the width of the image.
	 * 
	 * @param pWidth the width in pixels
	 */
	public void setWidth(int pWidth)
	{
		width = pWidth;
	}
	
	/**
	 * Sets the height of the image.
	 * 
	 * @param pHeight the height in pixels
	 */
	public void setHeight(int pHeight)
	{
		height = pHeight;
	}
	
	/**
	 * Creates the QR code of a text.
	 * 
	 * @param pText the text
	 * @return the PNG image
	 * @throws IOException if the code can not be created
	 */
	public byte[] createText(String pText) throws IOException
	{
		return create(pText);
	}
	
	/**
	 * Creates the QR code of an address (URI).
	 * 
	 * @param pURI the address
	 * @return the PNG image
	 * @throws IOException if the code can not be created or the address is invalid
	 */
	public byte[] createURI(String pURI) throws IOException
	{
		try
		{
			// toASCIIString percent-encodes non-ASCII characters as UTF-8, so the encoded content
			// stays ASCII; malformed syntax becomes an IOException that carries the address.
			return create(new URI(pURI).toASCIIString());
		}
		catch (java.net.URISyntaxException use)
		{
			throw new IOException("Invalid address: " + pURI, use);
		}
	}
	
	/**
	 * Creates a QR code image.
	 * 
	 * @param pContent the content
	 * @return the PNG image
	 * @throws IOException if the code can not be created
	 */
	private byte[] create(String pContent) throws IOException
	{
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
		// One module of quiet zone instead of the QR default of four leaves more of the image for
		// the code itself.
		hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
		
		try
		{
			// The encoder scales to whole pixels per module and centers the code: 21 modules plus
			// two margin modules in 200 pixels give 8 pixels each, 184 pixels in all, with 8 blank
			// pixels on each side.
			BitMatrix matrix = new QRCodeWriter().encode(pContent, BarcodeFormat.QR_CODE, width, height, hints);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			MatrixToImageWriter.writeToStream(matrix, "png", out);
			
			return out.toByteArray();
		}
		catch (WriterException we)
		{
			// Unchecked encoder exceptions, such as for empty content, are not wrapped and pass
			// through unchanged.
			throw new IOException("QR code can not be created!", we);
		}
	}
	
}	// QRGenerator
