/*
 * Checks ApplicationFrame.getRootPackage by placing an application.xml in a temporary class path
 * directory and resolving class and package names through the thread's context class loader, which
 * the test swaps for one that reads only that directory.
 */
package com.obnodor.apps.projx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the root package lookup of {@link ApplicationFrame}: the external translation of a menu
 * action is loaded from the nearest package with an <code>application.xml</code>.
 */
public class ApplicationFrameTest
{
	/** A temporary class path directory. */
	@TempDir
	Path tempDir;

	/**
	 * The nearest package with an <code>application.xml</code> is the root package; without one,
	 * the package of the class is used.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testGetRootPackage() throws Exception
	{
		assertNull(ApplicationFrame.getRootPackage(null));

		File appDir = tempDir.resolve("com/example/app").toFile();
		appDir.mkdirs();

		Files.writeString(new File(appDir, "application.xml").toPath(), "<application/>");

		ClassLoader old = Thread.currentThread().getContextClassLoader();

		// The parent is null, so besides the bootstrap loader only the temporary directory is
		// searched, and no application.xml elsewhere on the test class path can change the result.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {tempDir.toUri().toURL()}, null))
		{
			Thread.currentThread().setContextClassLoader(loader);

			assertEquals("/com/example/app", ApplicationFrame.getRootPackage("com.example.app.screens.CustomerWorkScreen"));
			assertEquals("/com/example/app", ApplicationFrame.getRootPackage("com.example.app"));
			// No package above org/other/screens holds the file, so the class's own package is
			// expected.
			assertEquals("/org/other/screens", ApplicationFrame.getRootPackage("org.other.screens.OrderWorkScreen"));
		}
		finally
		{
			// Puts back the previous loader so later tests don't resolve against the closed one.
			Thread.currentThread().setContextClassLoader(old);
		}
	}

}	// ApplicationFrameTest
