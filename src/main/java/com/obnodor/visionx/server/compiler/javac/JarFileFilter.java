/*
 * File filter that keeps only regular files whose name ends in .jar, in any letter case, to expand
 * a directory class path entry into its jars. The compiler reference is used only in the string
 * form.
 */
package com.obnodor.visionx.server.compiler.javac;

import java.io.File;
import java.io.FileFilter;

/**
 * The {@link JarFileFilter} accepts the jar files of a directory (for class path entries like
 * <code>lib/*.jar</code>).
 */
final class JarFileFilter implements FileFilter
{
	/** the compiler that uses the filter. */
	private final JakartaJavacCompiler compiler;
	
	/**
	 * Creates a new {@link JarFileFilter}.
	 * 
	 * @param pCompiler the compiler that uses the filter
	 */
	JarFileFilter(JakartaJavacCompiler pCompiler)
	{
		compiler = pCompiler;
	}
	
	/**
	 * Accepts files whose name ends with <code>.jar</code> (ignoring case).
	 * 
	 * @param pFile the file
	 * @return <code>true</code> for a jar file
	 */
	@Override
	public boolean accept(File pFile)
	{
		// isFile is checked first, so a directory named "x.jar" or a missing file is rejected,
		// while "LIB.JAR" is accepted.
		return pFile.isFile() && pFile.getName().toLowerCase().endsWith(".jar");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "JarFileFilter[" + compiler.getClass().getSimpleName() + "]";
	}
	
}	// JarFileFilter
