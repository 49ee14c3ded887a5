/*
 * Answers the JDT compiler's name lookups during a compile: a dotted type name resolves to either
 * a source unit or the bytes of a class file, and a name counts as a package when nothing answers
 * to it as a type. resolveType tries, in order, the answer cache, the units of the current batch,
 * source files found through findCompilationUnit, the jar repositories and finally the class
 * loaders. setCompilationUnits must run before any lookup, because it fills the batch's name list
 * and refreshes the index of files declaring several top-level types. Jar files opened during
 * lookups stay open until cleanup.
 */
package com.obnodor.visionx.server.compiler.jdt;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.internal.compiler.classfmt.ClassFileReader;
import org.eclipse.jdt.internal.compiler.env.INameEnvironment;
import org.eclipse.jdt.internal.compiler.env.NameEnvironmentAnswer;

/**
 * Helper class that serves the symbol information during compile.
 */
public class Environment implements INameEnvironment
{
	/**
	 * Supplies source and output directories, the class loader, the jar repositories and the
	 * compile-needed check; isCompilationNeeded also stores the file's current timestamp each time
	 * it is asked.
	 */
	private JDTCompiler compiler;
	
	/**
	 * Class names of the units in the current batch; null until setCompilationUnits runs, so every
	 * lookup needs that call first.
	 */
	private List<String> unitClassNames;
	/**
	 * Package-qualified type name to the path of its source file, filled only for files that
	 * declare more than one top-level type.
	 */
	private HashMap<String, String> typeToSourceFile = null;
	/**
	 * Last-modified time of each source file when it was last parsed for typeToSourceFile,
	 * separate from the compiler's own timestamp map.
	 */
	private HashMap<String, Long> sourceTimestamps = null;
	/**
	 * Type name to located unit, or to null once no matching source exists; discarded by each
	 * setCompilationUnits.
	 */
	private HashMap<String, CompilationUnit> unitCache = null;
	/**
	 * Holds answers built from class-file bytes and is kept across batches.
	 */
	private HashMap<String, NameEnvironmentAnswer> answerCache = new HashMap<String, NameEnvironmentAnswer>();
	/**
	 * Jar files opened by readFromRepositories and kept open for reuse until cleanup.
	 */
	private HashMap<File, JarFile> openJars = new HashMap<>();
	private CompilationUnit[] compilationUnits;

	public Environment(JDTCompiler compiler)
	{
		this.compiler = compiler;
	}
	
	@Override
	public NameEnvironmentAnswer findType(char[][] compoundTypeName)
	{
		StringBuilder sb = new StringBuilder();
		// Joins the segments with dots, e.g. {"java","util","Map"} becomes "java.util.Map".
		for (int i = 0; i < compoundTypeName.length; i++)
		{
			if (i > 0)
			{
				sb.append('.');
			}
			sb.append(compoundTypeName[i]);
		}

		return resolveType(sb.toString());
	}

	@Override
	public NameEnvironmentAnswer findType(char[] typeName, char[][] packageName)
	{
		StringBuilder sb = new StringBuilder();
		// Each package segment is followed by a dot, so an empty package array leaves just the
		// simple type name.
		for (int i = 0; i < packageName.length; i++)
		{
			sb.append(packageName[i]);
			sb.append('.');
		}
		sb.append(typeName);
		return resolveType(sb.toString());
	}

	@Override
	public boolean isPackage(char[][] parentPackageName, char[] packageName)
	{
		StringBuilder sb = new StringBuilder();
		if (parentPackageName != null)
		{
			for (int i = 0; i < parentPackageName.length; i++)
			{
				if (i > 0)
				{
					sb.append('.');
				}
				sb.append(parentPackageName[i]);
			}
		}

		// The separating dot is only added after a written parent, so a null or empty parent
		// yields the bare package name.
		if (sb.length() > 0)
		{
			sb.append('.');
		}
		sb.append(packageName);

		return isMissingClass(sb.toString());
	}
	
	@Override
	public void cleanup()
	{
		// Close JARs
		for (Entry<File, JarFile> entry : openJars.entrySet())
		{
			try
			{
				entry.getValue().close();
			}
			catch (Throwable th)
			{
				// ignore on close
			}
		}
		// Clearing after closing makes readFromRepositories open each jar again on the next
		// lookup.
		openJars.clear();
	}
	
	public void setCompilationUnits(CompilationUnit[] compilationUnits) 
	{
		this.compilationUnits = compilationUnits;
		// The list object is reused across batches and refilled from the new units; a null array
		// leaves it empty.
		if (unitClassNames == null)
		{
			unitClassNames = new ArrayUtil<String>();
		}
		else
		{
			unitClassNames.clear();
		}
		if (this.compilationUnits != null)
		{
			for (CompilationUnit cu : this.compilationUnits)
			{
				unitClassNames.add(cu.getClassName());
			}
		}
		// Dropping the unit cache makes findCompilationUnit probe the file system again for the
		// new batch before the index is refreshed.
		unitCache = null;
		indexSourceFiles();
	}
	
	private NameEnvironmentAnswer resolveType(String type)
	{
		NameEnvironmentAnswer answer = answerCache.get(type);
		if (answer != null)
		{
			return answer;
		}

		// Evaluate package-info's as missing class
		if (type.endsWith(".package-info"))
		{
			return null;
		}

		// Don't answer any class from current compile unit as answer.
		if (isKnownUnit(type))
		{
			// Types of the current batch, and their nested types through the '$' cut in
			// isKnownUnit, are left to the compiler, which receives those units directly.
			return null;
		}
		
		// Try to answer from compile unit cache.
		CompilationUnit unit = findCompilationUnit(type);
		if (unit != null)
		{
		    // A stale source is answered as a unit; an up-to-date one is answered by its class
		    // file from the mapped output directory, falling back to the unit when no output
		    // directory is set or the file cannot be read.
		    String fileName = new String(unit.getFileName());

		    // If compilation is needed answer compile unit.
		    if (compiler.isCompilationNeeded(fileName))
		    {
		        return new NameEnvironmentAnswer(unit, null);
		    }

		    // Read compiled class if compilation isn't needed.
		    String outputDirectory = compiler.getOutputDirectory(fileName);
		    
		    if (outputDirectory != null)
		    {
                FileInputStream fis = null;
                
                try
                {
                    // For example, class a.b.Foo with output directory /out is read from
                    // /out/a/b/Foo.class.
                    fis = new FileInputStream(new File(outputDirectory, unit.getClassName().replace('.', '/') + ".class"));
                    
                    // The class name is used instead of the file name.
                    ClassFileReader classReader = new ClassFileReader(FileUtil.getContent(fis), unit.getClassName().toCharArray(), true);
                    
                    return new NameEnvironmentAnswer(classReader, null);
                }
                catch (Exception e)
                {
                    // Could not read class, so the unit is answered.
                    return new NameEnvironmentAnswer(unit, null);
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
		    }

            return new NameEnvironmentAnswer(unit, null);
		}

		// Find resource for given type.
		byte[] buffer = null;
		try
		{
			// For example, "java.util.Map" becomes the resource "java/util/Map.class".
			String resourceName = type.replace('.', '/') + ".class";
			// Try to read resource from repositories.
			buffer = readFromRepositories(resourceName);
			
			// Read resource with regular class loader.
			if (buffer == null)
			{
				// The compiler's class loader is asked first; the system class loader is asked
				// only when the system property visionx.compiler.classpath is true.
				InputStream is = null;
				try
				{
					is = compiler.getClassLoader().getResourceAsStream(resourceName);
					
					// Fall back to the system class loader, if enabled.
					if (is == null && Boolean.getBoolean("visionx.compiler.classpath"))
					{
						is = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);
					}
					
					buffer = FileUtil.getContent(is);
				}
				finally
				{
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException ex)
						{
							// ignore
						}
					}
				}
			}
			
			if (buffer != null)
			{
		        // Only answers from jars or class loaders enter answerCache; answers backed by
		        // source are computed again on each lookup, because their compile state changes.
		        ClassFileReader classReader = new ClassFileReader(buffer, type.toCharArray(), true);
			    NameEnvironmentAnswer classFileAnswer = new NameEnvironmentAnswer(classReader, null);
			    
			    answerCache.put(type, classFileAnswer);
			    
			    return classFileAnswer;
			}
		}
		catch (Throwable th)
		{
			// ignore
		}
		// Reached when no bytes were found or when reading or parsing failed, since every
		// Throwable above is swallowed.
		answerCache.put(type, null);

		return null;
	}
	
	private boolean isMissingClass(String type)
	{

		// A batch unit or a found source file means the name is a type, so it is not a package.
		if (isKnownUnit(type))
		{
			return false;
		}
		
		CompilationUnit unit = findCompilationUnit(type);
		if (unit != null)
		{
			return false;
		}

		try
		{
			// The class is located without running its static initialisers; both lookup failures
			// count as missing.
			Class.forName(type, false, compiler.getClassLoader());
		}
		catch (ClassNotFoundException ex)
		{
			return true;
		}
		catch (NoClassDefFoundError err)
		{
			return true;
		}

		return false;
	}
	
	private boolean isKnownUnit(String type)
	{

		String cname = type;
		
		if (cname != null)
		{
			// Only a '$' after the first character cuts the name, so "a.B$C" is checked as "a.B".
			int ix = cname.indexOf('$');
			if (ix > 0)
			{
				cname = cname.substring(0, ix);
			}
		}
		
		if (unitClassNames.contains(cname))
		{
			return true;
		}		
		
		return false;
	}
	
	private CompilationUnit findCompilationUnit(String type)
	{
		// containsKey lets a cached null answer "no source" without touching the file system.
		if ((unitCache != null) && unitCache.containsKey(type))
		{
			return unitCache.get(type);
		}
		
		if (typeToSourceFile != null)
		{
			// Secondary types from the index get a fresh unit on each call and are not put into
			// unitCache.
			String fullSourceName = typeToSourceFile.get(type);
			if (fullSourceName != null)
			{			
				return new CompilationUnit(fullSourceName, type);
			}
		}

		File pkgFile = null; 
		File f = null;
		String pac = type.replace('.', '/');
		String fc = pac + ".java";
		
		if (unitCache == null)
		{
			unitCache = new HashMap<String, CompilationUnit>();			
		}
				
		// For pkgFile and for f separately, the first root where the path exists wins; if none
		// matches, the candidates from the last root remain and fail the exists checks below.
		for (String root : compiler.getSourceDirectories())
		{
			if ((pkgFile == null) || !pkgFile.exists())
			{
				pkgFile = new File(root, pac);
			}						
			if ((f == null) || !f.exists())
			{
				f = new File(root, fc);
			}
		}
		
		// Guards probes whose name is a package on a case-insensitive file system: asking for
		// "com.x.util" finds directory com/x/util and also matches com/x/Util.java, but the
		// canonical path ends in Util.java, so null is cached.
		if ((pkgFile != null) && pkgFile.exists())
		{			
			// A package with the same path as the type exists as well as the source file.
			if ((f != null) && f.exists())
			{				
				boolean isCorrectCase = false;
				
				// Does the canonical path match with the path?
				try
				{
					isCorrectCase = f.getCanonicalFile().getAbsolutePath().equals(f.getAbsolutePath());
				}
				catch (IOException ex)
				{
					// Canonical path couldn't be retrieved.
					// Load all children to investigate the case of the filename(!).
					isCorrectCase = false;
					
					// Without a canonical path, the exact file name is searched among the
					// directory entries, since listFiles reports names in their stored case.
					File[] children = f.getParentFile().listFiles();
					if (children != null)
					{
						String name = f.getName();
						for (int i = 0; (i < children.length) && !isCorrectCase; i++)
						{
							isCorrectCase = children[i].getName().equals(name);
						}
					}
				}
				
				if (!isCorrectCase)
				{
					unitCache.put(type, null);
					return null;
				}
			}
		}
		
		if ((f != null) && f.exists())
		{
			CompilationUnit result = new CompilationUnit(f.getAbsolutePath(), type);
			unitCache.put(type, result);
			return result;
		}
		else
		{
			unitCache.put(type, null);
			return null;
		}
	}
	
	private void indexSourceFiles()
	{		
        Long lastModified;
        File file;
        boolean reindex;
        HashMap<String, String> cloneMap;
        org.eclipse.jdt.core.dom.CompilationUnit cu;
        ASTParser parser = null;

        // Both maps are created together on the first call and then updated in place on later
        // batches.
        if (typeToSourceFile == null)
        {
            typeToSourceFile = new HashMap<String, String>();
            sourceTimestamps = new HashMap<String, Long>();
        }
        List<String> sourceFiles = compiler.getAllSourceFiles();
        
        for (String curSourceFile : sourceFiles)
        {
        	file = new File(curSourceFile);
        	reindex = true;
        	
        	// An unchanged timestamp skips the file; a changed one first drops every type mapped
        	// to it, iterating over a copy so the map can be modified.
        	lastModified = sourceTimestamps.get(curSourceFile);
        	if (lastModified != null)
        	{
        		// Compare last modification date
        		if (file.lastModified() == lastModified.longValue())
        		{
        			reindex = false;
        		}
        		else
        		{
        			// clear data, so the file will be reindexed
        			cloneMap = new HashMap<String, String>(typeToSourceFile);
        			for (Entry<String, String> entry : cloneMap.entrySet())
        			{
        				if (entry.getValue().equals(curSourceFile))
        				{
        					typeToSourceFile.remove(entry.getKey());
        				}
        			}
        		}
        	}
        	if (reindex)
        	{
    			if (parser == null)
    			{
	        		// One parser is created lazily and reused; it reads declarations only, with
	        		// method bodies skipped and no bindings resolved.
	        		parser = ASTParser.newParser(AST.JLS8);
    		        parser.setIgnoreMethodBodies(true);
    		        parser.setBindingsRecovery(false);
    		        parser.setResolveBindings(false);
    			}
		        // getContents throws a RuntimeException for an unreadable file, which propagates
		        // out of setCompilationUnits.
		        parser.setSource(CompilationUnit.getContents(curSourceFile));
		        cu = (org.eclipse.jdt.core.dom.CompilationUnit)parser.createAST(null);

				// Files with a single top-level type are not indexed, because findCompilationUnit
				// finds them by path; e.g. a/b/Foo.java declaring Foo and Helper maps "a.b.Foo"
				// and "a.b.Helper" to that file.
				if ((cu.types() != null) && (cu.types().size() > 1))
				{
					int cnt = cu.types().size();
					AbstractTypeDeclaration td;
					String tdName;
					for (int i = 0; i < cnt; i++)
					{
						// Every top-level type, including enums and annotations, is an
						// AbstractTypeDeclaration.
						td = (AbstractTypeDeclaration) cu.types().get(i);
						if (cu.getPackage() != null)
						{
							tdName = cu.getPackage().getName() + "." + td.getName().getIdentifier();
						}
						else
						{
							tdName = td.getName().getIdentifier();
						}
						
						typeToSourceFile.put(tdName, curSourceFile);
					}
				}
			    
				// The timestamp is stored for single-type files too, so an unchanged file is never
				// parsed twice.
				sourceTimestamps.put(curSourceFile, file.lastModified());
        	}
        }
        
        // remove types whose source files are no longer listed
        cloneMap = new HashMap<String, String>(typeToSourceFile);
        for (Entry<String, String> entry : cloneMap.entrySet())
		{
			// Entries pointing to files no longer returned by getAllSourceFiles are dropped, again
			// through a copy of the map.
			if (sourceFiles.indexOf(entry.getValue()) < 0)
			{
				typeToSourceFile.remove(entry.getKey());
			}
		}
	}
	
	private byte[] readFromRepositories(String resourceName)
	{
		// Get repositories from the compiler.
		List<File> repositories = compiler.getRepositories();
		if (repositories != null)
		{
			JarFile jar = null;
			// The first jar holding the entry wins; the list is a copy made by getRepositories.
			for (File jarFile : repositories)
			{
				try
				{
					// Lookup jar from cache or open it.
					jar = openJars.get(jarFile);
					if (jar == null)
					{
						jar = new JarFile(jarFile);
						openJars.put(jarFile, jar);
					}
					
					// Read from jar entry if the jar entry is found.
					JarEntry je = jar.getJarEntry(resourceName);
					if (je != null)
					{
						return FileUtil.getContent(jar.getInputStream(je));
					}
					
				}
				catch (Exception ex)
				{
					// After a failure the file is missing from openJars, so a later lookup tries
					// to open it again.
					if (jar != null)
					{
						try
						{
							jar.close();
						}
						catch (Exception ex2)
						{
							// Ignore.
						}
						finally
						{
							openJars.remove(jarFile);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Removes the cached information of the given source file and type.
	 * 
	 * @param sourceFile the absolute path of the source file.
	 * @param iTypeName the fully qualified name of the type.
	 */
	void removeCachedSource(String sourceFile, String iTypeName)
	{
		// Called by JDTCompiler.removeStaleSources for each class of a deleted source file, so
		// later lookups no longer find it through the index or the unit cache.
		sourceTimestamps.remove(sourceFile);
		typeToSourceFile.remove(iTypeName);
		unitCache.remove(iTypeName);
	}
}
