/*
 * Starts a Swing application from a temporary configuration, then sets up a `Screenshot` overlay
 * with the same settings as the application settings screen. The test waits until painting has
 * filled the overlay's capture rectangle, triggers the capture on the UI thread, and decodes the
 * bytes handed to `doCapture`. Results cross from the UI thread to the test thread through the
 * `captured` and `canceled` fields and one-element arrays. The listeners are bound by method name,
 * so `doCapture` and `doCaptureCancel` must stay public with these signatures. The order is:
 * launch, configure, wait for paint, capture, dispose.
 */
package com.obnodor.visionx.components.imageio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Dimension;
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

import com.obnodor.rad.ui.swing.impl.SwingApplication;

import jvx.rad.application.genui.RemoteWorkScreenApplication;
import jvx.rad.ui.IImage;

/**
 * Tests the screenshot overlay as the application settings use it for the thumbnail of
 * an application: a square is captured from the middle of the running application and written
 * as an image of at most the maximum size.
 */
public class ScreenshotTest
{
	/** the captured image data. */
	private byte[] captured;
	
	/** how often the capture was canceled. */
	private int canceled;
	
	/**
	 * Receives the captured image.
	 * 
	 * @param pData the image data
	 */
	public void doCapture(byte[] pData)
	{
		// Called through the overlay's captured event; it stays null if no capture arrives, which
		// the assertion checks.
		captured = pData;
	}
	
	/**
	 * Receives the cancel of the capture.
	 */
	public void doCaptureCancel()
	{
		// Any count above zero fails the test.
		canceled++;
	}
	
	/**
	 * Captures a thumbnail of the application.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCaptureThumbnail() throws Exception
	{
		// Skips rather than fails where AWT has no display.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The configuration carries only the application name, and `deleteOnExit` removes the file
		// when the JVM ends.
		File config = File.createTempFile("application", ".xml");
		config.deleteOnExit();
		
		Files.write(config.toPath(), "<?xml version=\"1.0\"?>\n<application>\n  <Application.name>Test</Application.name>\n</application>\n".getBytes(StandardCharsets.UTF_8));
		
		// Lambdas can capture only effectively final locals, so one-element arrays carry the
		// objects built on the UI thread back to the test.
		SwingApplication[] launcher = new SwingApplication[1];
		Screenshot[] screenshot = new Screenshot[1];
		
		// `invokeAndWait` builds the application on the UI thread and returns only after startup
		// has finished. Checked errors are wrapped because a `Runnable` cannot throw them.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				launcher[0] = new SwingApplication();
				// Keeps the later dispose from ending the JVM that runs the tests.
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(RemoteWorkScreenApplication.class.getName(), config.getAbsolutePath(), new String[0]);
				
				// A 600 by 400 frame makes the height the smaller side of the content pane.
				launcher[0].getResource().setSize(600, 400);
				
				// screens and messages are shown on the desktop
				((RemoteWorkScreenApplication)launcher[0].getApplication()).getDesktopPane();
				// The layout is validated so the content pane already has a size when it is
				// measured in the next step.
				launcher[0].getResource().validate();
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});
		
		// the application is shown with its final size
		Thread.sleep(300);
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				RemoteWorkScreenApplication app = (RemoteWorkScreenApplication)launcher[0].getApplication();
				
				// as ApplicationSettingsWorkScreen.doScreenCapture
				Screenshot shot = new Screenshot();
				shot.eventCaptured().addListener(this, "doCapture");
				shot.eventCanceled().addListener(this, "doCaptureCancel");
				// A square capture scaled proportionally to a maximum of 80 by 80, with a minimum
				// of 80 by 80, ends up exactly 80 by 80, which the assertions below expect.
				shot.setMaximumImageSize(new Dimension(80, 80));
				shot.setMinimumCaptureSize(new Dimension(80, 80));
				shot.setResizeMode(Screenshot.ResizeMode.Proportional);
				
				// The smaller side of the content pane gives the default square; with a content
				// pane a little under 400 high and 600 wide, the square takes the height.
				int min = Math.min(app.getContentPane().getSize().getHeight(), app.getContentPane().getSize().getWidth());
				
				shot.setDefaultCaptureSize(new Dimension(min, min));
				shot.setApplication(app);
				shot.setImageType(IImage.ImageType.PNG);
				// Enabling the capture comes last, after every setting and the application are in
				// place.
				shot.setCaptureEnabled(true);
				
				screenshot[0] = shot;
			}
			catch (Throwable th)
			{
				throw new RuntimeException(th);
			}
		});
		
		try
		{
			// the overlay computes the capture rectangle when it is painted
			for (int i = 0; i < 50 && screenshot[0].captureRect == null; i++)
			{
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> { });
			}
			
			assertNotNull(screenshot[0].captureRect, "overlay not painted");
			
			// The capture runs on the UI thread, as a user's action would.
			SwingUtilities.invokeAndWait(screenshot[0]::doCapture);
			
			assertEquals(0, canceled);
			assertNotNull(captured);
			
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(captured));
			
			// The capture rectangle is part of the message, so a size mismatch can be traced to
			// what was captured.
			assertEquals(80, image.getWidth(), "capture " + screenshot[0].captureRect);
			assertEquals(80, image.getHeight(), "capture " + screenshot[0].captureRect);
			
			// the capture ends the overlay
			assertEquals(false, screenshot[0].captureEnabled);
		}
		finally
		{
			// the disposed launcher destroys its application, which handles no error of a later test
			SwingUtilities.invokeAndWait(() ->
			{
				// Runs in `finally`, so the window is closed even after a failed assertion.
				launcher[0].dispose();
				launcher[0].getResource().dispose();
			});
		}
	}
	
}	// ScreenshotTest
