package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the guided tour of the desktop program after login (job A44): the welcome tour that the login
 * starts shows its steps in the overlay, closing it records the tour as done in the user's guide settings,
 * a later start shows only the placeholder, whose patch shows the tour again, the settings' "reset guides" shows it
 * again, and with unreadable guide settings no tour is shown.
 */
public class GuideTest
{
	/**
	 * Starts the welcome tour after login, closes it and starts it again.
	 *
	 * @param pHome the user's home directory of the run
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWelcomeTour(@TempDir File pHome) throws Throwable
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		VisionXAfterLogin run = new VisionXAfterLogin();
		
		try
		{
			System.setProperty("user.home", pHome.getAbsolutePath());
			
			VisionX visionX = run.visionX;
			File file = new File(pHome, "visionx_guide.properties");
			
			// the settings page's "reset guides"
			Guide.resetSettings(null);
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNotNull(Guide.getCurrent());
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				assertFalse(Guide.isDone(Guide.TOUR_FIRSTSTART));
				
				Guide.stopCurrent();
				
				assertNull(Guide.getCurrent());
				assertFalse(visionX.getOverlayContent().isVisible());
			});
			
			Properties settings = new Properties();
			
			try (FileInputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
			
			assertEquals("true", settings.getProperty(Guide.TOUR_FIRSTSTART));
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNull(Guide.getCurrent());
				assertFalse(visionX.getOverlayContent().isVisible());
				assertTrue(visionX.getOverlayControls().isVisible());
				
				// the placeholder's patch shows the done tour again
				try
				{
					visionX.getOverlayControls().eventPatchClicked().dispatchEvent();
				}
				catch (Throwable th)
				{
					throw new IllegalStateException(th);
				}
				
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				assertFalse(visionX.getOverlayControls().isVisible());
				
				Guide.stopCurrent();
			});
			
			Guide.resetSettings(null);
			assertFalse(file.exists());
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				
				Guide.stopCurrent();
			});
			
			// unreadable settings: no tour is shown
			Guide.resetSettings(null);
			file.mkdir();
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNull(Guide.getCurrent());
				assertTrue(visionX.getOverlayControls().isVisible());
			});
		}
		finally
		{
			run.close();
		}
	}
}
