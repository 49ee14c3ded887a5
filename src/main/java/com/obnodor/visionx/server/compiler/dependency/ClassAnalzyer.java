package com.obnodor.visionx.server.compiler.dependency;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;

/**
 * The {@link ClassAnalzyer} analyzes a class and tries to find out all other classes which are referenced in the
 * class and create with them a dependency graph.
 * 
 */
public class ClassAnalzyer
{

	/**
	 * Analyze a new Class.
	 * 
	 * @param pInputStream
	 *            The {@link InputStream} to read from.
	 * @return The {@link ClassInfo} for the {@link Class}.
	 * @throws IOException
	 *             If reading goes wrong.
	 */
	public ClassInfo analyze(InputStream pInputStream) throws IOException
	{
		// Delegates with no prior ClassInfo, so the visitor creates one named after the class it
		// reads.
		return analyze(pInputStream, null);
	}

	/**
	 * Analyzes a class and fills up a {@link ClassInfo} for the new dependencies. If pInfo is <code>null</code> a new
	 * {@link ClassInfo} for the {@link Class} will be created.
	 * 
	 * @param pInputStream
	 *            The {@link InputStream}.
	 * @param pInfo
	 *            The {@link ClassInfo} to fill.
	 * @return A {@link ClassInfo} for the given {@link InputStream} - if pInfo is not set, it is a new one - otherwise,
	 *         pInfo is used and extended.
	 * @throws IOException
	 *             if reading from the {@link InputStream} fails.
	 */
	public ClassInfo analyze(InputStream pInputStream, ClassInfo pInfo) throws IOException
	{
		// One visitor per call; passing an existing pInfo accumulates types from several classes
		// into it, with self-exclusion based only on that info's own name.
		DependencyClassVisitor classVisitor = new DependencyClassVisitor(pInfo);

		ClassReader reader = new ClassReader(pInputStream);
		// SKIP_DEBUG drops LocalVariableTable entries, so visitLocalVariable in the method visitor
		// is not reached by this path; EXPAND_FRAMES only changes how stack frames are delivered.
		reader.accept(classVisitor, ClassReader.SKIP_DEBUG | ClassReader.EXPAND_FRAMES);

		// Never null after a successful read, because visit always runs before any other callback
		// and creates the info when none was given.
		return classVisitor.getClassInfo();
	}

	/**
	 * Analyzes a binary classfile.
	 * 
	 * @param pClass
	 *            Java byte code for a class.
	 * @return A {@link ClassInfo} for the class.
	 */
	public ClassInfo analyze(byte[] pClass)
	{
		// Same as the stream variant, but reading from the byte array cannot throw IOException.
		return analyze(pClass, null);
	}

	/**
	 * Analyzes a class and fills up a {@link ClassInfo} for the new dependencies. If pInfo is <code>null</code> a new
	 * {@link ClassInfo} for the {@link Class} will be created.
	 * 
	 * @param pClass
	 *            Java byte code for a class.
	 * @param pInfo
	 *            The {@link ClassInfo} to fill.
	 * @return A {@link ClassInfo} for the given byte code - if pInfo is not set, it is a new one - otherwise,
	 *         pInfo is used and extended. Adds the found types to the pInfo object.
	 */
	public ClassInfo analyze(byte[] pClass, ClassInfo pInfo)
	{

		DependencyClassVisitor classVisitor = new DependencyClassVisitor(pInfo);

		ClassReader reader = new ClassReader(pClass);
		// Same flags as the stream variant, so both entry points collect the same set of types.
		reader.accept(classVisitor, ClassReader.SKIP_DEBUG | ClassReader.EXPAND_FRAMES);

		return classVisitor.getClassInfo();
	}
}
