package com.obnodor.visionx.server.compiler.jdt;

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
