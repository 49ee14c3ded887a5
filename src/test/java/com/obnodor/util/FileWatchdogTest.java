/*
 * Writes an XML file in a temporary directory, turns the watchdog on, and registers a listener
 * that counts down a one-count latch; it then rewrites the file and waits for the latch to open.
 */
package com.obnodor.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests that {@link FileWatchdog} notices a changed file.
 */
public class FileWatchdogTest
{
	/**
	 * A changed file notifies its listener.
	 * 
	 * @param pDir a temporary directory
	 * @throws Exception if the file can't be written
	 */
	@Test
	public void testChangeNoticed(@TempDir Path pDir) throws Exception
	{
		File file = pDir.resolve("config.xml").toFile();
		Files.write(file.toPath(), "<a/>".getBytes("UTF-8"));
		
		CountDownLatch latch = new CountDownLatch(1);
		
		// watching is on, as before a program's start turns it off
		FileWatchdog.setEnabled(true);
		// The listener only counts down, so any single notification for this file opens the latch.
		FileWatchdog.add(file, latch::countDown);
		
		try
		{
			Files.write(file.toPath(), "<application/>".getBytes("UTF-8"));
			
			// await returns false if no notification comes within ten seconds, which fails the
			// test instead of hanging it.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			// add and remove are static, so without this call the registration would outlive the
			// test, even after a failed assertion.
			FileWatchdog.remove(file);
		}
	}
	
}	// FileWatchdogTest
