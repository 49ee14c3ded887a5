/*
 * Checks the embedded browser panel end to end. A local HTML page is written to a temporary folder
 * and loaded through setURL. Its title is then polled on the JavaFX thread until it matches, and
 * unload is expected to bring the title back to null. The panel is built on the Swing thread,
 * while its web view is only read through Platform.runLater, so each read comes back through a
 * future. The test is skipped without a display or where the toolkit refuses to start.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.application.Platform;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

/**
 * Tests the embedded browser panel {@link WebPreview}: a page set by URL is loaded into its web
 * view, and unloading empties it.
 */
public class WebPreviewTest
{
	/** the folder of the page. */
	@TempDir
	Path tempDir;

	/**
	 * Gets the title of the page shown by the preview, read on the JavaFX thread.
	 * 
	 * @param pPreview the preview
	 * @return the title or <code>null</code>
	 * @throws Exception if the title can't be read
	 */
	private static String getTitle(WebPreview pPreview) throws Exception
	{
		// The future carries the title from the JavaFX thread back to the caller; a failure in the
		// lookup completes it exceptionally, so get rethrows it instead of timing out.
		CompletableFuture<String> title = new CompletableFuture<String>();
		
		Platform.runLater(() -> 
		{
			try
			{
				// Relies on the scene's root being a StackPane whose first child is the WebView;
				// another layout throws a ClassCastException or IndexOutOfBoundsException, which
				// reaches the caller.
				title.complete(((WebView)((StackPane)pPreview.getScene().getRoot()).getChildren().get(0)).getEngine().getTitle());
			}
			catch (Throwable th)
			{
				title.completeExceptionally(th);
			}
		});
		
		// Waits at most 10 seconds, so a blocked JavaFX thread ends in a TimeoutException rather
		// than a hung test.
		return title.get(10, TimeUnit.SECONDS);
	}
	
	/**
	 * Waits until the preview shows the expected title.
	 * 
	 * @param pPreview the preview
	 * @param pTitle the expected title
	 * @return the last title read
	 * @throws Exception if the title can't be read
	 */
	private static String waitForTitle(WebPreview pPreview, String pTitle) throws Exception
	{
		String sTitle = null;
		
		// Up to 150 reads with a 100 ms pause between them, about 15 seconds plus the time of the
		// reads.
		for (int i = 0; i < 150; i++)
		{
			sTitle = getTitle(pPreview);
			
			// A null expectation matches only a null title, which is how the unloaded state is
			// detected.
			if (pTitle == null ? sTitle == null : pTitle.equals(sTitle))
			{
				return sTitle;
			}
			
			Thread.sleep(100);
		}
		
		// After the last attempt the unmatched title is returned, so the caller's assertion
		// reports what was actually shown.
		return sTitle;
	}
	
	/**
	 * The page of the URL is shown; after unload, no page is shown.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testLoadAndUnload() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		
		Path page = tempDir.resolve("preview.html");
		Files.writeString(page, "<html><head><title>Customer screen</title></head><body>Preview</body></html>");
		
		// A one-element array lets the lambda run on the Swing thread hand the new panel back.
		WebPreview[] preview = new WebPreview[1];
		
		try
		{
			SwingUtilities.invokeAndWait(() -> preview[0] = new WebPreview());
		}
		catch (InvocationTargetException ite)
		{
			// the JavaFX toolkit needs GTK 3 on Linux
			Assumptions.assumeFalse(ite.getCause() instanceof UnsupportedOperationException, ite.getCause().getMessage());
			
			throw ite;
		}
		
		preview[0].setURL(page.toUri().toString());
		
		assertEquals("Customer screen", waitForTitle(preview[0], "Customer screen"));
		
		preview[0].unload();
		
		assertNull(waitForTitle(preview[0], null));
	}
	
}	// WebPreviewTest
