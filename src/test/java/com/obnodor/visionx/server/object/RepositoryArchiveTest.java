/*
 * Exports one application of a freshly installed zone as a ZIP archive, saves it to a temporary
 * directory and imports it under a second name. The test then compares sources and settings of the
 * copy with the original. DeploymentTest prepares the zone and the source application before a
 * Repository is built, and the Repository works against the same Configuration that the checks
 * read. A second export with another mode value gives an archive that checkImport must refuse.
 * After each test the compiler classpath property is cleared and the configuration is restored, so
 * later tests start from the original state.
 */
package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.GatePassed;

import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.type.bean.IBean;

/**
 * Tests the export of an application archive and its import as a new application (export an
 * application archive, import it): {@link Repository#exportArchive(String, BigDecimal, Boolean, Boolean)}
 * packs the application with the Ant file <code>resources/ant/export.xml</code>,
 * {@link Repository#checkImport(IFileHandle)} and {@link Repository#importArchive(String, IFileHandle, String)}
 * make a second application of it, with the settings of the first.
 */
public class RepositoryArchiveTest
{
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		// The property is process-wide, so clearing it keeps a value left by this test from
		// reaching later tests in the same JVM.
		System.clearProperty("visionx.compiler.classpath");
		
		// Runs even when the test failed partway, so the configuration directory taken over by the
		// zone installation is always given back.
		GatePassed.restore();
	}
	
	/**
	 * Exports an application and imports the archive as a second application with the same sources;
	 * an archive with only the database is refused as a new application.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testExportImport() throws Throwable
	{
		// The zone comes first; the application is created inside it, and both the Repository and
		// the Configuration checks below read that zone.
		DeploymentTest.installZone();
		DeploymentTest.createApplication("i13_shop");
		
		Repository repository = new Repository();
		
		// Mode BigDecimal.ZERO with both flags false gives the full application archive; the call
		// with 2 further down gives one that checkImport refuses.
		IFileHandle exported = repository.exportArchive("i13_shop", BigDecimal.ZERO, Boolean.FALSE, Boolean.FALSE);
		
		// The download is named after the application: "i13_shop" becomes "i13_shop.zip".
		assertEquals("i13_shop.zip", exported.getFileName());
		
		// The handle's stream is copied into a real file in a fresh temporary directory, so the
		// import calls get a FileHandle over a file on disk; the second archive is later saved in
		// the same directory.
		File archive = new File(Files.createTempDirectory("i13export").toFile(), "i13_shop.zip");
		FileUtil.save(archive, exported.getInputStream());
		
		FileHandle file = new FileHandle(archive);
		
		// "APP" is the type reported for a full application archive; anything else would mean the
		// import below treats it differently.
		assertEquals("APP", repository.getArchiveType(file));
		
		// The bean flags the parts found in the archive as "Y" and carries DATA_NAME, which
		// importArchive takes back unchanged.
		IBean check = repository.checkImport(file);
		
		assertEquals("Y", check.get("UI"));
		assertEquals("Y", check.get("BUSINESS"));
		
		// Importing under a new name returns true only when the second application was created.
		assertTrue(repository.importArchive("i13_copy", file, (String)check.get("DATA_NAME")));
		
		assertTrue(Configuration.isApplication("i13_copy"));
		
		File copy = new File(Configuration.getApplicationsDir(), "i13_copy");
		
		// The server source must match byte for byte, and it stays under com/example/i13_shop in
		// the copy: only the application directory is renamed, not the Java package.
		assertEquals(new String(Files.readAllBytes(new File(Configuration.getApplicationsDir(), "i13_shop/src.server/com/example/i13_shop/PingServlet.java").toPath())),
					 new String(Files.readAllBytes(new File(copy, "src.server/com/example/i13_shop/PingServlet.java").toPath())));
		assertTrue(new File(copy, "src.client/com/example/i13_shop/App.java").isFile());
		assertTrue(new File(copy, "WebContent/WEB-INF/web.xml").isFile());
		
		// the copy keeps the application's settings, with its name as title
		ApplicationZone zone = Configuration.getApplicationZone("i13_copy");
		
		// The title is replaced by the new application's name, while the application class and
		// package keep the values of the source application.
		assertEquals("i13_copy", zone.getProperty("/application/info/title"));
		assertEquals("com.obnodor.apps.projx.ProjX", zone.getProperty("/application/info/appclassname"));
		assertEquals("com.example.i13_shop", zone.getProperty("/application/info/package"));
		
		// Mode 2 on the same application; the flags stay false so only the mode differs from the
		// first export.
		IFileHandle database = repository.exportArchive("i13_shop", BigDecimal.valueOf(2), Boolean.FALSE, Boolean.FALSE);
		
		File dbArchive = new File(archive.getParentFile(), "i13_db.zip");
		FileUtil.save(dbArchive, database.getInputStream());
		
		// Any exception counts; the test fixes only that this archive can't become a new
		// application, not the message.
		assertThrows(Exception.class, () -> repository.checkImport(new FileHandle(dbArchive)));
	}
	
}	// RepositoryArchiveTest
