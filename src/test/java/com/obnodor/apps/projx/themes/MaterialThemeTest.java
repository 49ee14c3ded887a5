/*
 * Registers the Swing factory for the current thread, applies MaterialTheme and walks every image
 * mapping whose target starts with "MaterialDesign.", rendering each into an ARGB buffer to show
 * that some pixel is not fully transparent. The image cache is cleared before and after, and the
 * thread factory is unregistered in finally, so later tests see neither icons nor a factory left
 * over from this one.
 */
package com.obnodor.apps.projx.themes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;

/**
 * Tests the icons of the {@link MaterialTheme}: after the theme is applied, every image
 * it maps to a MaterialDesign glyph loads as a painted icon, from the icon font of the Swing
 * implementation.
 */
public class MaterialThemeTest
{
	/**
	 * Gets the pixels of an image.
	 * 
	 * @param pName the image or mapping name
	 * @return the ARGB pixels
	 */
	private static int[] pixels(String pName)
	{
		UIImage image = UIImage.getImage(pName);
		
		// Passing the name as message makes a failing lookup report which mapping did not load.
		assertNotNull(image, pName);
		
		// The cast relies on the Swing factory registered in the test, whose image resources are
		// ImageIcon instances.
		ImageIcon icon = (ImageIcon)image.getResource();
		
		BufferedImage buffer = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		buffer.getGraphics().drawImage(icon.getImage(), 0, 0, null);
		
		return buffer.getRGB(0, 0, buffer.getWidth(), buffer.getHeight(), null, 0, buffer.getWidth());
	}
	
	/**
	 * All MaterialDesign mappings of the theme load and are painted; two different glyphs differ;
	 * a glyph name the font doesn't know gives no image.
	 */
	@Test
	public void testIconsLoad()
	{
		UIFactoryManager.registerThreadFactoryInstance(new SwingFactory());
		
		try
		{
			UIImage.clearImageCache();
			
			new MaterialTheme().apply(null);
			
			int iCount = 0;
			
			for (String sName : UIImage.getImageMappingNames())
			{
				if (UIImage.getImageMapping(sName).startsWith("MaterialDesign."))
				{
					// The top byte of an ARGB pixel is its alpha; a single pixel with alpha above
					// zero shows the glyph painted something.
					assertTrue(Arrays.stream(pixels(sName)).anyMatch(pixel -> (pixel >>> 24) != 0), sName);
					
					iCount++;
				}
			}
			
			assertTrue(iCount >= 80, "MaterialDesign mappings: " + iCount);
			
			// Comparing pixels of two glyphs guards against every mapping rendering the same
			// image.
			assertFalse(Arrays.equals(pixels("TRASH_SMALL"), pixels("ADD_SMALL")));
			
			// An unknown glyph name yields null rather than an exception.
			assertNull(UIImage.getImage("MaterialDesign.NO_SUCH_ICON;size=16"));
		}
		finally
		{
			UIImage.clearImageCache();
			
			UIFactoryManager.unregisterThreadFactoryInstance();
		}
	}
	
}	// MaterialThemeTest
