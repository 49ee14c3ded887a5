/*
 * Checks that `AbstractParameter.getSourceFromScript` turns text typed for a parameter into a Java
 * expression that can be assigned to a field of the parameter's class. Each case passes the class
 * and the text through `getSourceFromScript`. The result is wrapped into a generated class and
 * compiled in memory with the system compiler. The test expects no compiler messages.
 */
package com.obnodor.visionx.action;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Tests the source code that an action parameter writes for a value that the user entered: the
 * source compiles as a value of the parameter's class.
 */
public class AbstractParameterTest
{
	/**
	 * Compiles source code as the value of a field of a class.
	 * 
	 * @param pClass the class of the value
	 * @param pSource the source code of the value
	 * @return the compiler's messages, empty if it compiled
	 * @throws Exception if the compiler can't run
	 */
	private static String compile(Class<?> pClass, String pSource) throws Exception
	{
		// `getSystemJavaCompiler` returns null on a runtime that ships without the compiler, and
		// the assertion turns that into a readable failure.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		
		assertNotNull(compiler, "no Java compiler");
		
		// The field's type is written by simple name with no import, so only `java.lang` classes
		// such as `Short` or `Float` resolve here.
		String code = "public class Generated\n{\n\t" + pClass.getSimpleName() + " value = " + pSource + ";\n}\n";
		
		// A public class must sit in a file of its own name, so the URI path ends in
		// `Generated.java`.
		JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Generated.java"), JavaFileObject.Kind.SOURCE)
		{
			@Override
			public CharSequence getCharContent(boolean pIgnoreEncodingErrors)
			{
				return code;
			}
		};
		
		// The class file goes to a fresh temporary directory, so nothing is written to the working
		// directory.
		File out = Files.createTempDirectory("generated").toFile();
		
		StringWriter messages = new StringWriter();
		
		try
		{
			boolean ok = compiler.getTask(messages, null, null, List.of("-d", out.getAbsolutePath()), null, List.of(file)).call().booleanValue();
			
			// On failure the generated code comes before the diagnostics, so the assertion message
			// shows both.
			return ok ? "" : code + messages;
		}
		finally
		{
			// `File.delete` removes only empty directories, so the class files are deleted before
			// the directory.
			for (File created : out.listFiles())
			{
				created.delete();
			}
			out.delete();
		}
	}
	
	/**
	 * Whole numbers and decimals that the user enters for a parameter of class Short, Byte or Float
	 * give source that compiles.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testNumberValuesCompile() throws Exception
	{
		// The `Float` cases are those where the bare text would not compile: 2.5 is a double and 3
		// an int, and neither boxes to `Float`, while `Short` and `Byte` accept an int constant in
		// range.
		for (Object[] value : new Object[][] {{Short.class, "12"}, {Byte.class, "7"}, {Float.class, "2.5"}, {Float.class, "3"}, {Integer.class, "42"}})
		{
			Class<?> cls = (Class<?>)value[0];
			String source = AbstractParameter.getSourceFromScript((String)value[1], cls);
			
			String messages = compile(cls, source);
			
			assertTrue(messages.isEmpty(), messages);
		}
	}
	
}	// AbstractParameterTest
