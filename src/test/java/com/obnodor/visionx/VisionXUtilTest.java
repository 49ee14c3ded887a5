/*
 * Starts a ProjX application through the Swing launcher with a one-line temporary application.xml.
 * It asks VisionXUtil.createWorkScreenImage for an image of a small work screen, then checks the
 * reported and decoded sizes and that no work screen stays open. All Swing work runs on the event
 * thread through invokeAndWait, and results come out through one-element arrays because the
 * lambdas can only capture effectively final locals. The test is skipped without a display.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.WorkScreen;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIBorderLayout;

/**
 * Tests the screen image of the help generation: a screen of the application is opened
 * in the capture size, captured, scaled to the image size and closed again.
 */
public class VisionXUtilTest
{
	/**
	 * A screen of the application.
	 */
	public static class CustomerWorkScreen extends WorkScreen
	{
		/**
		 * Creates the screen.
		 * 
		 * @param pApplication the application
		 */
		public CustomerWorkScreen(IWorkScreenApplication pApplication)
		{
			super(pApplication, null);
			
			// A single centred label gives the capture something to draw without any data source.
			setLayout(new UIBorderLayout());
			add(new UILabel("Customers"), UIBorderLayout.CENTER);
		}
	}
	
	/**
	 * Captures the screen in 400x300 and scales it to 200x150.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCreateWorkScreenImage() throws Exception
	{
		// An assumption makes the test count as skipped rather than failed when there is no
		// display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The file only names the application; it is removed when the JVM exits.
		File config = File.createTempFile("application", ".xml");
		config.deleteOnExit();
		
		Files.write(config.toPath(), "<?xml version=\"1.0\"?>\n<application>\n  <Application.name>Test</Application.name>\n</application>\n".getBytes(StandardCharsets.UTF_8));
		
		// The lambdas fill these arrays: result[0] gets the ImageInfo and result[1] the number of
		// open work screens right after the capture.
		SwingApplication[] launcher = new SwingApplication[1];
		Object[] result = new Object[2];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher[0] = new SwingApplication();
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(ProjX.class.getName(), config.getAbsolutePath(), new String[0]);
				
				ProjX app = (ProjX)launcher[0].getApplication();
				
				// The screen is laid out at 400x300 and the image scaled to 200x150, so both the
				// ImageInfo and the decoded image must report 200x150.
				result[0] = VisionXUtil.createWorkScreenImage(app, CustomerWorkScreen.class.getName(), 400, 300, 200, 150, true);
				// The count is read on the same event-thread turn as the capture, so it shows the
				// state directly after createWorkScreenImage returns.
				result[1] = Integer.valueOf(app.getWorkScreens().length);
			}
			catch (Throwable th)
			{
				// Wrapping lets invokeAndWait rethrow the failure, which fails the test.
				throw new RuntimeException(th);
			}
		});
		
		try
		{
			VisionXUtil.ImageInfo info = (VisionXUtil.ImageInfo)result[0];
			
			assertEquals(200, info.width);
			assertEquals(150, info.height);
			assertNotNull(info.data);
			
			// The bytes must decode as an image; if no reader recognises them, ImageIO returns
			// null and the test fails at getWidth.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(info.data));
			
			assertEquals(200, image.getWidth());
			assertEquals(150, image.getHeight());
			
			// the screen opened for the capture is closed again
			assertEquals(Integer.valueOf(0), result[1]);
		}
		finally
		{
			// the disposed launcher destroys its application, which handles no error of a later test
			SwingUtilities.invokeAndWait(() ->
			{
				// The launcher is disposed even when an assertion failed, and its resource is
				// disposed after it, on the event thread.
				launcher[0].dispose();
				launcher[0].getResource().dispose();
			});
		}
	}
	
}	// VisionXUtilTest
