package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;

/**
 * Tests the names that the image mapping settings (job A31) offer: without a UI factory, as on the
 * server, {@link ImageMappingCollector} collects the framework's default mappings through its proxy
 * factory and leaves no factory behind.
 */
public class ImageMappingCollectorTest
{
	/**
	 * The default mappings are collected without a UI factory.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCollectWithoutFactory() throws Exception
	{
		Field global = UIFactoryManager.class.getDeclaredField("globalFactory");
		global.setAccessible(true);
		
		Object previous = global.get(null);
		
		// as on the server, where no UI runs
		global.set(null, null);
		
		try
		{
			List<String> names = ImageMappingCollector.collectImageNames();
			
			assertTrue(names.contains(UIImage.MESSAGE_QUESTION_SMALL), names.toString());
			assertTrue(names.contains(UIImage.PASTE_SMALL), names.toString());
			assertNull(UIFactoryManager.getFactory());
		}
		finally
		{
			global.set(null, previous);
		}
	}
	
}	// ImageMappingCollectorTest
