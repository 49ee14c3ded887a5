/*
 * Gives each test a fresh temporary base directory holding apps/shop and apps/.shop. setUp points
 * Configuration.basedir at it and clears the configuration cache. tearDown restores the previous
 * property and clears the cache again, so later tests never see this directory. testApplications
 * checks that a leading dot makes an application hidden and that config.xml is read.
 * testSaveAndReread checks that saved properties survive a cache reset and that a newer file on
 * disk is read again.
 */
package com.obnodor.rad.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the zones of the configuration directory: application config.xml files, listing of
 * applications and the re-reading of changed files.
 */
public class ConfigurationTest
{
	/** the configuration directory of the test. */
	private File baseDir;
	
	/** the previous configuration directory. */
	private String previousBaseDir;
	
	/**
	 * Creates a configuration directory with a visible and a hidden application.
	 * 
	 * @throws Exception if it can not be written
	 */
	@BeforeEach
	public void setUp() throws Exception
	{
		baseDir = Files.createTempDirectory("rad").toFile();
		
		write(new File(baseDir, "apps/shop/config.xml"), "<application><name>Shop</name></application>");
		write(new File(baseDir, "apps/.shop/config.xml"), "<application/>");
		
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.getAbsolutePath());
		
		Configuration.cleanup();
	}
	
	/**
	 * Restores the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		Configuration.cleanup();
	}
	
	/**
	 * Writes a file.
	 * 
	 * @param pFile the file
	 * @param pContent the content
	 * @throws Exception if it can not be written
	 */
	private static void write(File pFile, String pContent) throws Exception
	{
		// The apps directory does not exist yet, so the parent directories are created first.
		pFile.getParentFile().mkdirs();
		
		Files.write(pFile.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Applications are listed by visibility, and their config.xml is read.
	 */
	@Test
	public void testApplications()
	{
		// shop is listed as visible and .shop as hidden, each in a list of one.
		assertEquals("[shop]", Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible).toString());
		assertEquals("[.shop]", Configuration.listApplicationNames(Configuration.ApplicationListOption.Hidden).toString());
		
		assertTrue(Configuration.isApplication("shop"));
		assertFalse(Configuration.isApplication("unknown"));
		
		ApplicationZone zone = Configuration.getApplicationZone("shop");
		
		assertEquals("Shop", zone.getProperty("/application/name"));
		// getProperty with a default returns the default for a missing path, while the zone's own
		// getProperty returns null.
		assertEquals("none", zone.getConfig().getProperty("/application/missing", "none"));
		assertNull(zone.getProperty("/application/missing"));
	}
	
	/**
	 * Saved changes are read back, and a file changed on disk is read again.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testSaveAndReread() throws Exception
	{
		ApplicationZone zone = Configuration.getApplicationZone("shop");
		
		// The options path does not exist in the file; save writes it to config.xml.
		zone.setProperty("/application/options/dbmode", "embedded");
		zone.save();
		
		// With the cache dropped, the next lookup must read the saved file.
		Configuration.cleanup();
		
		assertEquals("embedded", Configuration.getApplicationZone("shop").getProperty("/application/options/dbmode"));
		
		write(zone.getFile(), "<application><name>Changed shop</name></application>");
		// Setting the time 5 seconds ahead makes it differ from the time of the earlier read, even
		// when both writes fall in the same tick of the file system clock.
		zone.getFile().setLastModified(System.currentTimeMillis() + 5000);
		
		assertEquals("Changed shop", Configuration.getApplicationZone("shop").getProperty("/application/name"));
	}
	
}	// ConfigurationTest
