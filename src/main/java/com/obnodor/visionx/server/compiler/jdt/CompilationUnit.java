package com.obnodor.visionx.server.compiler.jdt;

import com.obnodor.util.type.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;

/**
 * Internal type that implements the interface used by the JDT to access sources
 * and some meta information.
 */
public class CompilationUnit implements ICompilationUnit 
{
	private String fileName;
	private String className;
	private char[] mainTypeName;
	private char[][] packageName = null;
	
	/**
	 * The class name is split on dots: the last part becomes the main type name, the rest the
	 * package segments. For "a.b.C" the main type is "C" and the package is {"a","b"}; a name
	 * without dots gives an empty package array.
	 */
	public CompilationUnit(String fileName, String className)
	{
		this.fileName = fileName;
		this.className = className;
		List<String> slots = StringUtil.separateList(this.className, ".", false);
		mainTypeName = slots.get(slots.size() - 1).toCharArray();
		packageName = new char[slots.size() - 1][];
		for (int i = 0, cnt = packageName.length; i < cnt; i++)
		{
			packageName[i] = slots.get(i).toCharArray();
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getFileName()
	 */
	@Override
	public char[] getFileName() 
	{
		// A new array is built on every call from the stored path.
		return fileName.toCharArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getContents()
	 */
	@Override
	public char[] getContents() 
	{
		// The file is read again on every call, so changes on disk are seen by each compile.
		return getContents(fileName);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getMainTypeName()
	 */
	@Override
	public char[] getMainTypeName() 
	{
		return mainTypeName;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.internal.compiler.env.ICompilationUnit#getPackageName()
	 */
	@Override
	public char[][] getPackageName() 
	{
		return packageName;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.internal.compiler.env.ICompilationUnit#ignoreOptionalProblems()
	 */
	@Override
	public boolean ignoreOptionalProblems() 
	{
		return false;
	}
	
	/**
	 * Identity rests on the class name only, so two units for different files with the same class
	 * name are equal.
	 */
	@Override
	public int hashCode()
	{
		return className.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof CompilationUnit)
		{
			return className.equals(((CompilationUnit)obj).className);
		}
		else if (obj instanceof String)
		{
			return className.equals(obj);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CompilationUnit: ");
		sb.append(fileName);
		return sb.toString();
	}

	/**
	 * Gets the name of the described class.
	 * 
	 * @return  The name of the described class (e.g. "java.util.Map$Entry"). 
	 */
	public String getClassName() 
	{
		return className;
	}

	/**
	 * Gets the content of the given filename as array of chars.
	 * 
	 * @param file      The absolute path of the file to read from.
	 * 
	 * @return          A char array of the file contents.
	 * @throws RuntimeException if the given file could not be read.
	 */
	public static char[] getContents(String file)
	{
		FileInputStream fis = null;
		Reader reader = null;
		char[] buffer = null;
		
		try
		{
			fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));

			StringBuilder sb = new StringBuilder();
			char[] b = new char[8192];
			int nread;

			// read returns -1 at end of stream; a return of 0 just appends nothing and loops on.
			while ((nread = reader.read(b, 0, b.length)) >= 0)
			{
				sb.append(b, 0, nread);
			}

			char[] tmp = new char[sb.length()];
			sb.getChars(0, tmp.length, tmp, 0);

			buffer = tmp;
		}
		catch (IOException e)
		{
			throw new RuntimeException("File access error!", e);
		}
		finally
		{
			// Both the stream and the wrapping reader are closed, each failure ignored so the
			// other close still runs.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
					// ignore
				}
			}
		}

		return buffer;
	}
}
