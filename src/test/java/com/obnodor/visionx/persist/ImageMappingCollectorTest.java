/*
 * Clears the global UI factory through reflection and runs the collector on a fresh thread that
 * has no factory of its own. It checks that two framework image names are returned and that the
 * thread still sees no factory afterward. The previous global factory is put back in finally, so
 * other tests keep it.
 */
package com.obnodor.visionx.persist;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.ui.IFactory;

/**
 * Tests the names that the image mapping settings offer: without a UI factory, as on the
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
		
		// Saved so the finally block can restore it whatever the test does.
		Object previous = global.get(null);
		
		// as on the server, where no UI runs
		global.set(null, null);
		
		try
		{
			// a thread without a UI factory of its own
			CompletableFuture<List<String>> names = new CompletableFuture<List<String>>();
			// A one-element array lets the lambda hand back the factory it saw after collecting.
			IFactory[] after = new IFactory[1];
			
			Thread thread = new Thread(() -> 
			{
				try
				{
					names.complete(ImageMappingCollector.collectImageNames());
					
					after[0] = UIFactoryManager.getFactory();
				}
				catch (Throwable th)
				{
					names.completeExceptionally(th);
				}
			});
			thread.start();
			// Waits at most a minute; names.get() below still blocks until the future completes
			// either way.
			thread.join(60000);
			
			assertTrue(names.get().contains(UIImage.MESSAGE_QUESTION_SMALL), names.get().toString());
			assertTrue(names.get().contains(UIImage.PASTE_SMALL), names.get().toString());
			assertNull(after[0]);
		}
		finally
		{
			global.set(null, previous);
		}
	}
	
}	// ImageMappingCollectorTest
