/*
 * Logs in through VisionXAfterLogin and builds three folders in a temporary directory. Two have
 * .project, .classpath and config.xml; the third lacks .classpath. For each folder it first asks
 * the server directly to add it, expecting null. Then it drops the folder on the program's list on
 * the event thread. Afterwards no application of that name may exist, and the number of list
 * contents must be unchanged.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.server.config.Configuration;

import jvx.rad.io.FileHandle;

/**
 * Tests adding an external application folder by dropping it on the application list after
 * login: this is a trial build, so the server refuses every folder (a complete application folder as well
 * as a folder without <code>.classpath</code>) with <code>null</code>, no application is registered and
 * the list shows no message.
 */
public class ExternalApplicationTest
{
	/**
	 * Drops two application folders and a folder without <code>.classpath</code> on the list.
	 *
	 * @param pDir the directory that holds the external application folders
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDropFolder(@TempDir File pDir) throws Throwable
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		VisionXAfterLogin run = new VisionXAfterLogin();
		
		try
		{
			for (String name : new String[] {"j8_first", "j8_second", "j8_mistake"})
			{
				File dir = new File(pDir, name);
				dir.mkdirs();
				
				for (String file : new String[] {".project", ".classpath", "config.xml"})
				{
					// Every file is created except .classpath in the j8_mistake folder.
					if (!name.equals("j8_mistake") || !file.equals(".classpath"))
					{
						// The files stay empty; only their presence matters here.
						new File(dir, file).createNewFile();
					}
				}
				
				// Counted before the drop, so the comparison afterwards shows that nothing was
				// added.
				int contents = run.visionX.getContents().length;
				
				// The server call is checked on its own, before the drop goes through the client.
				assertNull(run.connection.call("resourceAccess", "addExternalApplication", dir.getAbsolutePath()));
				
				SwingUtilities.invokeAndWait(() ->
				{
					try
					{
						// The drop runs on the event thread, and invokeAndWait waits for it before
						// the checks.
						run.visionX.doDropFile(new FileHandle(dir));
					}
					catch (Throwable th)
					{
						throw new IllegalStateException(th);
					}
				});
				
				// The folder name is what would have become the application name.
				assertFalse(Configuration.isApplication(name));
				assertEquals(contents, run.visionX.getContents().length);
			}
		}
		finally
		{
			// Closed even after a failure, so the login session ends with the test.
			run.close();
		}
	}
}
