/*
 * Checks that a login to the program's own server application fails while no licence is installed.
 * A minimal config naming the database security manager and the master session is written under a
 * temporary base directory. The Configuration.basedir property is pointed there and the
 * configuration cache is cleared. A master connection over a direct server connection must then
 * fail to open with AnonymousException. The finally block restores the property and clears the
 * cache again for later tests.
 */
package com.obnodor.visionx.server.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.Session;

import jvx.rad.remote.MasterConnection;

/**
 * Tests the gate of the desktop program: a login to the program's own server application, with its
 * security manager and life-cycle object, is refused while no licence is installed.
 */
public class LicenseGateTest
{
	/**
	 * Without a licence file the login is refused and no session is opened.
	 * 
	 * @param pHome the configuration directory
	 * @throws Exception if the configuration can not be written
	 */
	@Test
	public void testLoginWithoutLicenseIsRefused(@TempDir Path pHome) throws Exception
	{
		// The folder name under apps matches the application name set on the connection below, so
		// the config.xml written next is the one looked up.
		File fiApp = new File(pHome.toFile(), "apps/visionx");
		fiApp.mkdirs();

		Files.write(new File(fiApp, "config.xml").toPath(),
				    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				     + "  <securitymanager><class>" + VisionXDBSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + Session.class.getName() + "</mastersession></lifecycle>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));

		String previousBaseDir = System.getProperty("Configuration.basedir");
		System.setProperty("Configuration.basedir", pHome.toString());
		// Called after the property changes, so no configuration read from an earlier base
		// directory is reused.
		Configuration.cleanup();

		MasterConnection con = new MasterConnection(new DirectServerConnection());

		try
		{
			con.setApplicationName("visionx");
			con.setUserName("admin");
			con.setPassword("admin");
			con.setAliveInterval(-1);

			assertThrows(AnonymousException.class, () -> con.open());
			assertFalse(con.isOpen());
		}
		finally
		{
			// System.setProperty rejects a null value, so a property that was unset before is
			// cleared instead of restored.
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
	}
}
