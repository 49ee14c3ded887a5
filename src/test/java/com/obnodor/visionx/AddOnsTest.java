/*
 * Builds add-on zip archives in memory and drives the AddOns screen's storage through a whole
 * cycle. Insert installs an archive whose build.xml copies files/hello.txt into the zone's
 * template directory, fetchBean lists the installed add-on, and delete removes the copied template
 * again. An archive lacking addon.xml must make insert throw and leave neither a row nor a file.
 * The zone is installed and the licence gate passed before the screen is created, and
 * GatePassed.restore runs after every test.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.visionx.screens.AddOns;

import jvx.rad.io.RemoteFileHandle;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the add-ons of VisionX (install or uninstall add-ons): the <code>addOns</code> storage of the
 * AddOns screen installs an add-on archive into the add-ons directory of the VisionX zone by running the
 * <code>install</code> target of its <code>build.xml</code>, and uninstalls it with the
 * <code>uninstall</code> target. An archive without <code>addon.xml</code> is refused.
 */
public class AddOnsTest
{
	/** the add-on's build file: it installs a template and uninstalls it again. */
	private static final String BUILD = "<project name=\"hello\">\n"
										+ "  <target name=\"install\">\n"
										+ "    <copy file=\"${outdir}/files/hello.txt\" todir=\"${templatedir}/hello\"/>\n"
										+ "    <property name=\"visionx.restart\" value=\"true\"/>\n"
										+ "  </target>\n"
										+ "  <target name=\"uninstall\">\n"
										+ "    <delete dir=\"${templatedir}/hello\"/>\n"
										+ "  </target>\n"
										+ "</project>\n";
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		// Runs after every test, including failed ones, so the next test starts from the
		// configuration directory GatePassed had before.
		GatePassed.restore();
	}
	
	/**
	 * Creates an add-on archive.
	 * 
	 * @param pName the archive name
	 * @param pAddOnXml the content of <code>addon.xml</code>, or <code>null</code> for none
	 * @return the archive as the client sends it
	 * @throws Exception if it can't be created
	 */
	private static RemoteFileHandle createArchive(String pName, String pAddOnXml) throws Exception
	{
		// The archive is assembled in memory, so no temporary zip file has to be written or
		// cleaned up.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Closing the ZipOutputStream writes the central directory; out.toByteArray below is only
		// a complete archive after this block ends.
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			// A null descriptor leaves addon.xml out, which yields the archive the storage must
			// refuse.
			if (pAddOnXml != null)
			{
				zip.putNextEntry(new ZipEntry("addon.xml"));
				zip.write(pAddOnXml.getBytes(StandardCharsets.UTF_8));
			}
			
			// build.xml and files/hello.txt go into every archive, so the valid and the invalid
			// archive differ only in addon.xml.
			zip.putNextEntry(new ZipEntry("build.xml"));
			zip.write(BUILD.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("files/hello.txt"));
			zip.write("Hello".getBytes(StandardCharsets.UTF_8));
		}
		
		// The archive reaches the storage as a RemoteFileHandle named after the zip and holding
		// its bytes.
		RemoteFileHandle file = new RemoteFileHandle(pName);
		file.setContent(out.toByteArray());
		
		return file;
	}
	
	/**
	 * Installs an add-on, lists it as installed, and uninstalls it; an archive without
	 * <code>addon.xml</code> is refused and leaves nothing behind.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testInstallUninstall() throws Throwable
	{
		// The order matters: zone first, then the licence, then the screen, which is created
		// behind the gate.
		Path zone = GatePassed.installZone();
		
		GatePassed.license();
		
		// The cast exposes insert, fetchBean and delete on the screen's add-on storage, which the
		// test calls directly instead of through the UI.
		AbstractStorage addOns = (AbstractStorage)GatePassed.create(AddOns.class).getAddOns();
		
		// This is where the install target's copy of files/hello.txt should land, since it copies
		// into templatedir/hello.
		File template = zone.resolve("apps/visionx/resources/templates/hello/hello.txt").toFile();
		
		Bean bean = new Bean();
		bean.put("ARCHIVE", createArchive("hello.zip", "<addon><name>Hello</name><version>1.0</version><author>i13</author></addon>"));
		
		// NAME and VERSION are expected to come from addon.xml ("Hello" and "1.0"), and INSTALLED
		// reads "Y" once the install target has run.
		IBean installed = addOns.insert(bean);
		
		assertEquals("Hello", installed.get("NAME"));
		assertEquals("1.0", installed.get("VERSION"));
		assertEquals("Y", installed.get("INSTALLED"));
		assertTrue(template.isFile());
		
		List<IBean> rows = addOns.fetchBean(null, null, 0, -1);
		
		assertEquals(1, rows.size());
		assertEquals("Hello", rows.get(0).get("NAME"));
		
		// Deleting the listed row runs the uninstall target, which deletes the hello template
		// directory.
		addOns.delete(rows.get(0));
		
		assertFalse(template.exists());
		assertEquals(0, addOns.fetchBean(null, null, 0, -1).size());
		
		Bean invalid = new Bean();
		invalid.put("ARCHIVE", createArchive("noaddon.zip", null));
		
		// Only the failure itself is checked, not the exception type; the two checks below prove
		// the refused archive left nothing behind.
		assertThrows(Exception.class, () -> addOns.insert(invalid));
		
		assertFalse(template.exists());
		assertEquals(0, addOns.fetchBean(null, null, 0, -1).size());
	}
	
}	// AddOnsTest
