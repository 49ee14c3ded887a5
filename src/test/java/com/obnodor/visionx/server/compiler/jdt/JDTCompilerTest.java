package com.obnodor.visionx.server.compiler.jdt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.visionx.util.Problem;

/**
 * Tests the incremental compile of {@link JDTCompiler}, as an application's build uses it: a source
 * directory with its own output directory.
 */
public class JDTCompilerTest
{
	/** the folder of the sources and classes. */
	@TempDir
	Path dir;
	
	/**
	 * Creates a compiler for <code>src</code> with the output directory <code>classes</code>.
	 * 
	 * @return the compiler
	 */
	private JDTCompiler createCompiler()
	{
		JDTCompiler compiler = new JDTCompiler();
		compiler.setClassLoader(getClass().getClassLoader());
		compiler.addSourceDirectory(dir.resolve("src").toString(), dir.resolve("classes").toString());
		
		return compiler;
	}
	
	/**
	 * Writes a source file.
	 * 
	 * @param pName the file name below <code>src</code>
	 * @param pSource the source
	 * @return the file
	 * @throws Exception if writing fails
	 */
	private File write(String pName, String pSource) throws Exception
	{
		Path file = dir.resolve("src").resolve(pName);
		Files.createDirectories(file.getParent());
		Files.write(file, pSource.getBytes(StandardCharsets.UTF_8));
		
		return file.toFile();
	}
	
	/**
	 * The class files of a removed source are deleted from the output, whether it was the only source or one
	 * of several.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testRemovedSourceDeletesClasses() throws Exception
	{
		File only = write("p/Only.java", "package p; public class Only {}");
		
		JDTCompiler compiler = createCompiler();
		compiler.compile();
		
		File onlyClass = dir.resolve("classes/p/Only.class").toFile();
		assertTrue(onlyClass.exists());
		
		assertTrue(only.delete());
		compiler.compile();
		assertFalse(onlyClass.exists());
		
		write("p/A.java", "package p; public class A {}");
		write("p/B.java", "package p; public class B {}");
		File gone = write("p/Gone.java", "package p; public class Gone {}");
		compiler.compile();
		
		File goneClass = dir.resolve("classes/p/Gone.class").toFile();
		assertTrue(goneClass.exists());
		
		assertTrue(gone.delete());
		compiler.compile();
		
		assertFalse(goneClass.exists());
		assertTrue(dir.resolve("classes/p/A.class").toFile().exists());
	}
	
	/**
	 * A source file with an enum beside its class is indexed, and a class that uses both compiles.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testEnumBesideClass() throws Exception
	{
		write("p/Shape.java", "package p; public class Shape { Kind kind = Kind.ROUND; } enum Kind { ROUND, SQUARE }");
		write("p/Use.java", "package p; public class Use { Shape shape = new Shape(); Object kind = shape.kind; }");
		
		List<Problem> problems = createCompiler().compile();
		
		assertTrue(problems == null || problems.isEmpty(), String.valueOf(problems));
		assertTrue(dir.resolve("classes/p/Use.class").toFile().exists());
		assertTrue(dir.resolve("classes/p/Kind.class").toFile().exists());
	}
}
