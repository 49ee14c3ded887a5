/*
 * Checks that the setup session's licence installation refuses bad licence data. Each test gets a
 * fresh zone copy and afterwards restores the configuration, with the visionx security manager
 * removed both times. openSetup makes the refused admin login reveal the setup entry point: the
 * class and method of the frame that created the exception become the life-cycle name and
 * client.configuration of a second connection. On that connection the test calls the license
 * object's install action.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.Server;
import com.obnodor.visionx.server.object.LicenseAccess;

import jvx.rad.remote.MasterConnection;

/**
 * Tests the licence wizard's installation of a licence over the configuration session that the
 * program opens after a refused login: made-up licence data and a tampered licence file are refused
 * and leave no licence installed. The installation through the online account is not tested: it
 * goes to the vendor's licence server, which the <code>localurls</code> option can't replace in the
 * desktop build.
 */
public class LicenseInstallTest
{
	/** the licence file of the VisionX zone. */
	private File licenseFile;
	
	/**
	 * Installs the zone with the program's security manager and life-cycle object.
	 * 
	 * @throws Exception if the zone can't be installed
	 */
	@BeforeEach
	public void beforeEach() throws Exception
	{
		// The test checks that no refused install leaves a file at this path.
		licenseFile = new File(GatePassed.installZone().toFile(), "apps/visionx/license.xml");
		
		// Done before and after each test, so no security manager registered under visionx carries
		// over.
		Server.getInstance().getMonitoring().removeSecurityManager("visionx");
	}
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void afterEach()
	{
		GatePassed.restore();
		Server.getInstance().getMonitoring().removeSecurityManager("visionx");
	}
	
	/**
	 * Made-up licence data and a licence file whose readable part was changed replace the licence that
	 * was read, are refused, and leave neither licence file nor licensed features.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testInstallRefused() throws Throwable
	{
		// a licence file whose readable part names other features than its signed data
		String tampered = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<license><data>" 
				          + Base64.getEncoder().encodeToString("j9 Ltd".getBytes(StandardCharsets.UTF_8)) 
				          + "</data><information><company>j9 Ltd</company><features><feature>Development</feature></features></information></license>";
		
		MasterConnection con = openSetup();
		
		try
		{
			// Each round licences Development again, so the refusal must remove a licence that was
			// present.
			for (String data : new String[] {"<license>made up</license>", tampered})
			{
				// the licence that the wizard changes
				GatePassed.license(ProductFeature.Development);
				
				// A refused install answers Boolean.FALSE instead of throwing, so the remote call
				// itself succeeds.
				assertEquals(Boolean.FALSE, con.call("license", "install", data));
				assertFalse(licenseFile.exists());
				// The licence set at the start of the round is gone after the refusal too.
				assertFalse(LicenseAccess.getInstance().hasFeature(ProductFeature.Development));
			}
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Opens the configuration session of the licence wizard, as the program does after a refused login.
	 * 
	 * @return the open connection to the setup's life-cycle object
	 * @throws Throwable if the login isn't refused for the setup or the connection fails
	 */
	private static MasterConnection openSetup() throws Throwable
	{
		MasterConnection login = new MasterConnection(new DirectServerConnection());
		login.setApplicationName("visionx");
		login.setUserName("admin");
		login.setPassword("admin");
		login.setAliveInterval(-1);
		
		// The first login must throw SetupException; its top stack frame is where the exception
		// was created, and it supplies the names used below.
		StackTraceElement step = assertThrows(SetupException.class, () -> login.open()).getStackTrace()[0];
		
		// A fresh connection, since the first one's open failed.
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("visionx");
		con.setLifeCycleName(step.getClassName());
		con.setProperty("client.configuration", step.getMethodName());
		con.setAliveInterval(-1);
		con.open();
		
		return con;
	}
	
}	// LicenseInstallTest
