package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.beans.DeployFeature;

/**
 * Tests the deployment to the cloud through the tunnel provider of an application (deploy to the
 * cloud): {@link Deployment#deployTunnelProvider(String, DeployFeature)} builds the application's WAR with
 * a config for the provider's host, as the deployment wizard calls it.
 */
public class CloudDeploymentTest
{
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		System.clearProperty("visionx.compiler.classpath");
		
		GatePassed.restore();
	}
	
	/**
	 * Creates an application with the OpenShift tunnel provider.
	 * 
	 * @param pName the application name
	 * @param pDatabase the security manager's datasource (url, user, password), or none
	 * @throws Exception if it can't be written
	 */
	private static void createApplication(String pName, String... pDatabase) throws Exception
	{
		Path config = new File(DeploymentTest.createApplication(pName, pDatabase), "config.xml").toPath();
		
		Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
		                        .replace("</application>", "<tunnel><provider>OpenShift</provider><username>anna</username><password>secret</password>"
		                                 + "<domain>" + pName + "</domain><privateKey>-----BEGIN RSA PRIVATE KEY-----</privateKey></tunnel>\n</application>")
		                        .getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Reads the application's config from a WAR.
	 * 
	 * @param pWar the WAR
	 * @param pName the application name
	 * @return the config
	 * @throws Exception if it can't be read
	 */
	private static String readConfig(InputStream pWar, String pName) throws Exception
	{
		try (ZipInputStream zip = new ZipInputStream(pWar))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				if (entry.getName().equals("WEB-INF/rad/apps/" + pName + "/config.xml"))
				{
					return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Two applications are each packed into a WAR whose config reaches the database at the cloud host and holds
	 * no tunnel settings; the deployment then stops, as the provider's deployment methods (Git, SFTP) give no
	 * application URL. An application without a default datasource is refused, and leaves nothing that the next
	 * package of the session takes.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDeployTunnelProvider() throws Exception
	{
		Path zone = DeploymentTest.installZone();
		
		Deployment deployment = new Deployment();
		
		for (String app : new String[] {"j7_shop", "j7_crm"})
		{
			createApplication(app, "jdbc:postgresql://localhost:5432/" + app + "db", "postgres", "postgres");
			
			SecurityException se = assertThrows(SecurityException.class, () -> deployment.deployTunnelProvider(app, new DeployFeature()));
			assertEquals("Invalid application URL!", se.getMessage());
			
			File war;
			
			try (Stream<Path> files = Files.walk(zone.resolve("apps/visionx/work/ant")))
			{
				war = files.filter(p -> p.endsWith(app + ".war")).findFirst().get().toFile();
			}
			
			String config = readConfig(Files.newInputStream(war.toPath()), app);
			
			assertTrue(config.contains("<url>jdbc:postgresql://${env:OPENSHIFT_POSTGRESQL_DB_HOST}:${env:OPENSHIFT_POSTGRESQL_DB_PORT}/" + app + "db</url>"), config);
			assertFalse(config.contains("tunnel"), config);
		}
		
		createApplication("j7_nodb");
		
		RuntimeException re = assertThrows(RuntimeException.class, () -> deployment.deployTunnelProvider("j7_nodb", new DeployFeature()));
		assertEquals("Default datasource is not configured!", re.getMessage());
		
		String config = readConfig(deployment.createWar("j7_shop", new DeployFeature()).getInputStream(), "j7_shop");
		
		assertTrue(config.contains("<url>jdbc:postgresql://localhost:5432/j7_shopdb</url>"), config);
	}
	
}	// CloudDeploymentTest
