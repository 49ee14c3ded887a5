package com.obnodor.visionx.server.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests {@link JarListTask} as <code>deployment.xml</code> uses it for the class path of the desktop
 * client: the jars of a library folder with the prefix <code>lib/</code>.
 */
public class JarListTaskTest
{
	/** the library folder. */
	@TempDir
	Path libs;
	
	/**
	 * A jar whose name is part of a longer jar's name is listed, and so is an additional jar whose path is part
	 * of a listed entry; a jar that two file sets name is listed once.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testJarNamesInsideOthers() throws Exception
	{
		Files.createFile(libs.resolve("servlet-api.jar"));
		
		Project project = new Project();
		project.init();
		
		FileSet servlet = new FileSet();
		servlet.setProject(project);
		servlet.setDir(libs.toFile());
		servlet.setIncludes("servlet-api.jar");
		
		Files.createFile(libs.resolve("api.jar"));
		
		FileSet all = new FileSet();
		all.setProject(project);
		all.setDir(libs.toFile());
		all.setIncludes("*.jar");
		
		JarListTask task = new JarListTask();
		task.setProject(project);
		task.setProperty("desktop.classpath");
		task.setPrefix("lib/");
		task.add(servlet);
		task.add(all);
		task.setAdditionalJars("api.jar");
		task.execute();
		
		assertEquals("lib/servlet-api.jar lib/api.jar api.jar", project.getProperty("desktop.classpath"));
	}
}
