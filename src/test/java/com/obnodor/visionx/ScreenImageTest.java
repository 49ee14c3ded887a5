/*
 * Builds a shop application with two new screens and fills its customers table. It then produces
 * the specification as RTF through a file chooser, and the help pages twice, and checks the screen
 * images embedded in both. Each image is a PNG, read either from the RTF's hex-coded picture
 * groups or from the help data book's IMAGE column. Each is scored by counting its dark opaque
 * pixels. Errors the program reports go into a shared list that must stay empty.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;

import jvx.rad.model.IDataBook;

/**
 * Tests the screen images of the specification and of the help wizard's pages for an application with
 * two screens from the new-screen wizard, both open: each image shows its screen's controls, and afterwards each
 * screen is open once. Needs PostgreSQL and a display.
 */
public class ScreenImageTest
{
	/** the screens' classes. */
	private static final String[] SCREENS = {"apps.shop.screens.CustomersWorkScreen", "apps.shop.screens.CustomerlistWorkScreen"};
	
	/**
	 * Counts the dark pixels of a PNG image.
	 * 
	 * @param pPng the image
	 * @return the number of dark pixels
	 * @throws Exception if the image can't be read
	 */
	private static int dark(byte[] pPng) throws Exception
	{
		// ImageIO.read returns null for bytes it can't decode, which would end this method with a
		// NullPointerException at getHeight.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(pPng));
		int count = 0;
		
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int rgb = image.getRGB(x, y);
				
				// A pixel counts when its alpha, taken by the unsigned shift as 0 to 255, is above
				// 128 and its red, green and blue add up to less than 200 out of 765. For example,
				// opaque 0x40 in each channel sums to 192 and counts, while light grey 0xC0 sums
				// to 576 and doesn't.
				if ((rgb >>> 24) > 128 && ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 200)
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * The specification's screen document and the help wizard's new pages carry an image of each of the two open
	 * screens with their controls, also after the wizard ran a second time; afterwards each screen is open once.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testScreenImages() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && !java.awt.GraphicsEnvironment.isHeadless(), "no database or display");
		
		List<Throwable> errors = new ArrayList<Throwable>();
		// The databases of this run are named from this prefix, as simg_shop below.
		ShopAfterSetup shop = new ShopAfterSetup("simg", errors);
		
		try
		{
			VisionX visionX = shop.visionX;
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customer list", true);
			// Two customer rows give the screens' tables content to draw in the images.
			GatePassed.execute(shop.adminUrl.replace("/postgres", "/simg_shop"), "insert into customers (name) values ('Alice Miller')", 
			                   "insert into customers (name) values ('Bob Smith')");
			
			// the specification of the screens, saved where the user chooses
			NewWorkScreenWizardTest.run(() -> visionX.getCurrentApplication().doSpecification());
			// invokeLater, not invokeAndWait: finishing the wizard leads to the file chooser, and
			// this thread has to stay free to find that dialog and answer it.
			SwingUtilities.invokeLater(() -> 
			{
				try
				{
					visionX.getWizardManager().getCurrentWizardFrame().finishWizard();
				}
				catch (Throwable th)
				{
					errors.add(th);
				}
			});
			
			File spec = new File(System.getProperty("Configuration.basedir"), "spec.rtf");
			JFileChooser[] chooser = new JFileChooser[1];
			
			// Polls up to 600 times at 100 ms for a showing dialog whose first content component
			// is a JFileChooser. It stops early as soon as an error is reported.
			for (int i = 0; i < 600 && chooser[0] == null && errors.isEmpty(); i++)
			{
				Thread.sleep(100);
				
				for (Window window : Window.getWindows())
				{
					if (window instanceof JDialog && window.isShowing() && ((JDialog)window).getContentPane().getComponent(0) instanceof JFileChooser)
					{
						chooser[0] = (JFileChooser)((JDialog)window).getContentPane().getComponent(0);
					}
				}
			}
			
			// Checked before the chooser is used, so a wizard error fails the test here with its
			// cause.
			assertEquals(new ArrayList<Throwable>(), errors);
			SwingUtilities.invokeAndWait(() ->
			{
				chooser[0].setSelectedFile(spec);
				chooser[0].approveSelection();
			});
			// The specification file is read only after the wizard is done writing it.
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			String rtf = new String(Files.readAllBytes(spec.toPath()), StandardCharsets.ISO_8859_1);
			// Group 1 takes the hex digits that follow a pngblip control word and its parameters,
			// up to the closing brace. Whitespace in it is removed next, and each pair of digits
			// becomes one byte; for example, 3f becomes 63.
			Matcher matcher = Pattern.compile("\\\\pngblip[^ \\r\\n]*\\s+([0-9a-fA-F\\s]+)\\}").matcher(rtf);
			List<Integer> images = new ArrayList<Integer>();
			
			while (matcher.find())
			{
				String hex = matcher.group(1).replaceAll("\\s", "");
				// The array holds one byte per two hex digits, and the loop reads whole pairs
				// only.
				byte[] png = new byte[hex.length() / 2];
				
				for (int i = 0; i < png.length; i++)
				{
					png[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				}
				
				images.add(Integer.valueOf(dark(png)));
			}
			
			// the help wizard's new pages; the wizard lists the screens after it is shown; run again, it replaces its pages
			for (int run = 0; run < 2; run++)
			{
				NewWorkScreenWizardTest.run(() -> visionX.getCurrentApplication().doCreateHelp());
				NewWorkScreenWizardTest.run(() -> visionX.getWizardManager().getCurrentWizardFrame().finishWizard());
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			}
			
			NewWorkScreenWizardTest.run(() ->
			{
				IDataBook help = visionX.getWizardManager().getDataBook("help");
				// Reloaded so that the rows the wizard wrote are seen.
				help.reload();
				
				for (int i = 0; i < help.getRowCount(); i++)
				{
					// Only rows of TYPE W are scored. Their two images plus the two from the RTF
					// make the four expected below.
					if ("W".equals(help.getDataRow(i).getValueAsString("TYPE")))
					{
						images.add(Integer.valueOf(dark((byte[])help.getDataRow(i).getValue("IMAGE"))));
					}
				}
			});
			
			// a frame with its title alone has about 110 dark pixels, with the table's header about 170
			assertEquals(4, images.size(), images.toString());
			// 250 is above the roughly 170 dark pixels of a bare frame with a table header, so an
			// image passes only when its controls were drawn.
			assertTrue(images.stream().allMatch(count -> count > 250), images.toString());
			
			// the application that leaving the design mode started again
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			
			for (String screen : SCREENS)
			{
				// Exactly one open instance per screen class. A missing or doubled screen fails
				// with its class name as the message.
				assertEquals(1, app.getOpenWorkScreens(screen).length, screen);
			}
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Closes the program and removes its setup even when an assertion failed.
			shop.close();
		}
	}
	
}	// ScreenImageTest
