/*
 * Generates a Code 128 barcode with BarcodeGenerator at a set size, turns the returned PNG bytes
 * back into an image with ImageIO and reads it with the ZXing MultiFormatReader, so the test
 * checks both the image size and the encoded text. It also checks that UPC-A generation refuses
 * letters.
 */
package com.obnodor.apps.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Tests the {@link BarcodeGenerator} server object: the PNG bytes it returns hold a barcode that
 * reads back as the given text.
 */
public class BarcodeGeneratorTest
{
	/**
	 * Reads the text of a barcode image.
	 * 
	 * @param pImage the image
	 * @return the text
	 * @throws Exception if no barcode is found
	 */
	private static String read(BufferedImage pImage) throws Exception
	{
		// The hybrid binarizer turns the luminance of the image into black and white before
		// decoding; decode throws when it finds no barcode, which fails the test.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(pImage)))).getText();
	}
	
	/**
	 * A Code 128 barcode is a PNG image of the configured size that reads back as its text; a UPC-A
	 * of letters is refused.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testBarcodeReadsBack() throws Exception
	{
		BarcodeGenerator generator = new BarcodeGenerator();
		// The size is set before creating the barcode, because the assertions below expect exactly
		// these pixel dimensions.
		generator.setWidth(400);
		generator.setHeight(100);
		
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(generator.createCode128("ORDER-2026/17")));
		
		assertEquals(400, image.getWidth());
		assertEquals(100, image.getHeight());
		assertEquals("ORDER-2026/17", read(image));
		
		// UPC-A encodes digits only, so letters must give an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> generator.createUPCA("ABC"));
	}

}	// BarcodeGeneratorTest
