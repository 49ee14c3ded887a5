package com.obnodor.visionx.server.compiler.jdt;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.compiler.AbstractCompiler;
import com.obnodor.visionx.server.compiler.dependency.ClassInfo;
import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.util.Problem.Type;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jdt.internal.compiler.DefaultErrorHandlingPolicies;
import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;
import org.eclipse.jdt.internal.compiler.problem.DefaultProblemFactory;

/**
 * {@link JDTCompiler} implements the compiler interface that simplifies the usage of the
 * JDT incremental compiling.
 */
public class JDTCompiler extends AbstractCompiler
{
	/**
	 * Defaults used when the matching setter gets an empty value.
	 */
	public static final String DEFAULT_SOURCE_VERSION = "1.8";
	public static final String DEFAULT_TARGET_PLATFORM = "1.8";
	public static final String DEFAULT_COMPLIANCE_VERSION = "1.8";
	
	private org.eclipse.jdt.internal.compiler.Compiler compiler = null;
	
	/**
	 * Created with the compiler engine on the first compile and kept for later compiles.
	 */
	Environment environment = null;

	private ClassLoader classLoader = null;
	
	private ArrayUtil<File> repositories = new ArrayUtil<File>();
	
	List<Problem> problems = null;
	
	private HashMap<String, Long> sourceTimestamps = new HashMap<String, Long>(); 
	
	HashMap<String, ClassInfo> classInfos = new HashMap<String, ClassInfo>();
	
	/**
	 * Each array holds the class file path at index 0 and the class name at index 1.
	 */
	HashMap<String, List<String[]>> classFilesBySource = new HashMap<String, List<String[]>>(); 
	
	HashMap<String, String> sourceFileByClass= new HashMap<>(); 
	
	private Hashtable<String, String> outputDirectories = null;

	List<CompiledClass> compiledClasses = null;
	
	private List<String> deletedClasses = null;

	List<String> forcedFiles = null;

	private String complianceVersion = DEFAULT_COMPLIANCE_VERSION;
	private String targetPlatform = DEFAULT_TARGET_PLATFORM;
	private String sourceVersion = DEFAULT_SOURCE_VERSION;

	/**
	 * Compiles the currently configured sources.
	 * 
	 * @see #addSourceDirectory(String)
	 * @see AbstractCompiler#compile()
	 */
	@Override
	public List<Problem> compile() throws Exception
	{
		// Clean the output directories on the first compilation.
		cleanOutputs();

		// Clean up removed source files.
		removeStaleSources();

		// list for all compilation units.
		ArrayUtil<CompilationUnit> cus = new ArrayUtil<CompilationUnit>();

		// Helper for file searching.
		FileSearch fileSearch = new FileSearch();

		// Find all source files in the configured source directories.
		for (String srcDir : getSourceDirectories())
		{
			File srcF = new File(srcDir);
			fileSearch.search(srcF, true, "*.java");
			for (String fn : fileSearch.getFoundFiles())
			{
				if (isSourceFileIncluded(fn) && isCompilationNeeded(fn))
				{
					// The class name is the path below the source root without ".java", e.g. root
					// "/src" and "/src/a/B.java" give "a.B".
					cus.add(new CompilationUnit(fn, fn.substring(srcF.getAbsolutePath().length() + 1, fn.length() - 5).replace(File.separatorChar, '.')));
				}
			}
			fileSearch.clear();
		}

		// Nothing changed: results of the previous run are cleared and null is returned, not an
		// empty list.
		if (cus.size() == 0)
		{
			// There is no compilation needed.
			clearResults();
			return null;
		}

		// Search for classes that are dependent from changed sources.
		ArrayUtil<CompilationUnit> dependentCUs = new ArrayUtil<CompilationUnit>();
		// Every unit that depends on a changed class is added once, so its own uses of the changed
		// types are checked again.
		for (CompilationUnit cuTemp : cus)
		{
			for (Entry<String, ClassInfo> clsInfoEntry : classInfos.entrySet())
			{
				if (clsInfoEntry.getValue().isDependentOf(cuTemp.getClassName()))
				{
					String absPath = clsInfoEntry.getKey();
					String srcDir = getSourceDirectory(absPath);
					// The key of classInfos is the source path of the dependent unit.
					CompilationUnit ddu = new CompilationUnit(absPath, absPath.substring(srcDir.length() + 1, absPath.length() - 5).replace(File.separatorChar, '.'));
					if ((dependentCUs.indexOf(ddu) < 0) && (cus.indexOf(ddu) < 0))
					{
						dependentCUs.add(ddu);
                    }
                }					
			}
		}
		cus.addAll(dependentCUs);

		// Trigger the compilation.
		CompilationUnit[] compUnits = cus.toArray(new CompilationUnit[cus.size()]);

		// Configure the compiler.
		configureCompiler();

		info("Compile ", compUnits);

		try
		{
			compiler.compile(compUnits);
		}
		catch (RuntimeException ex)
		{
			// Engine failures are reported as one internal problem so the caller still gets a
			// list.
			problems.add(new Problem(Type.Error, "<internal>", -1, ex.getMessage(), 700));
			// ... and remember it ...
			error(ex);
		}
		finally
		{
			// Jar handles are closed after every compile, even when it failed.
			environment.cleanup();
		}

		// Return all the problems found during compiling.
		return problems;
	}

	public void setComplianceVersion(String complianceVersion)
	{
		if (StringUtil.isEmpty(complianceVersion))
		{
			this.complianceVersion = DEFAULT_COMPLIANCE_VERSION;
		}
		else
		{
			this.complianceVersion = complianceVersion;
		}
	}

	public String getComplianceVersion()
	{
		return complianceVersion;
	}
	
	public void setSourceVersion(String sourceVersion)
	{
		if (StringUtil.isEmpty(sourceVersion))
		{
			this.sourceVersion = DEFAULT_SOURCE_VERSION;
		}
		else
		{
			this.sourceVersion = sourceVersion;
		}
	}

	public String getSourceVersion()
	{
		return sourceVersion;
	}
	
	public void setTargetPlatform(String targetPlatform)
	{
		if (StringUtil.isEmpty(targetPlatform))
		{
			this.targetPlatform = DEFAULT_TARGET_PLATFORM;
		}
		else
		{
			this.targetPlatform = targetPlatform;
		}
	}

	public String getTargetPlatform()
	{
		return targetPlatform;
	}

	/**
	 * Main settings for compiling.
	 */
	@SuppressWarnings("nls")
	private void configureCompiler()
	{
		// The engine and its options are built once; later compiles only reset it, so version
		// changes made after the first compile are not applied.
		if (compiler == null)
		{
			// Override some of the standard options
			Map<String, String> settings = new HashMap<String, String>();
			settings.put(CompilerOptions.OPTION_LineNumberAttribute, CompilerOptions.GENERATE);
			settings.put(CompilerOptions.OPTION_SourceFileAttribute, CompilerOptions.GENERATE);
			settings.put(CompilerOptions.OPTION_ReportDeprecation, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportAutoboxing, CompilerOptions.WARNING);
			settings.put(CompilerOptions.OPTION_ReportMissingSerialVersion, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportUnusedImport, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportUnusedPrivateMember, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportUnusedLocal, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportRawTypeReference, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportUncheckedTypeOperation, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_ReportUnclosedCloseable, CompilerOptions.IGNORE);
			settings.put(CompilerOptions.OPTION_Compliance, getComplianceVersion());
			settings.put(CompilerOptions.OPTION_Source, getSourceVersion());
			settings.put(CompilerOptions.OPTION_TargetPlatform, getTargetPlatform());
			settings.put(CompilerOptions.OPTION_FatalOptionalError, CompilerOptions.DISABLED);

			// Disable method and statement recovery:
			CompilerOptions co = new CompilerOptions(settings);
			co.performMethodsFullRecovery = false;
			co.performStatementsRecovery = false;

		    CompilationResultAcceptor compRes = new CompilationResultAcceptor(this);

		    environment = new Environment(this);
			compiler = new JDTCompilerEngine(this, environment, DefaultErrorHandlingPolicies.proceedWithAllProblems(), 
											 co, compRes, new DefaultProblemFactory(Locale.getDefault()));
		}
		else
		{
		    // Reset the existing compiler.
		    compiler.reset();
		}
	}

	/**
	 * Completely clears all results of a compile.
	 */
	final void clearResults()
	{
		compiledClasses = null;
		deletedClasses = null;
		forcedFiles = null;
		problems = null;
	}

	/**
	 * Checks if a compilation for the given file is needed or not.
	 * 
	 * @param fileName
	 *            The absolute path of the file to read from.
	 * 
	 * @return Whether a compilation for the given file is needed or not.
	 */
	protected boolean isCompilationNeeded(String fileName)
	{
		if ((forcedFiles != null) && (forcedFiles.indexOf(fileName) >= 0))
		{
			return true;
		}

		Long lstModifiedCache = sourceTimestamps.get(fileName);

		long lmod = new File(fileName).lastModified();

		try
		{
			if (lstModifiedCache == null)
			{
				// No compile info available.
				return true;
			}
			else
			{
                if (lstModifiedCache.longValue() == lmod)
                {
                    return false;
                }
                else
                {
                    return true;
                }
			}
		}
		finally
		{
            // Runs in finally so the timestamp is updated on every return path.
            sourceTimestamps.put(fileName, lmod);
		}
	}
	
	/**
	 * Gets the source directory of the given path.
	 *
	 * @param path the path to find the source directory.
	 * @return the source directory or <code>null</code> if no source directory found for the given path.
	 */
	public String getSourceDirectory(String path)
	{
		// Plain prefix match, so root "/src" also matches "/src2/X.java"; the first root in list
		// order wins.
		path = unify(path)[0];
		
		for (String srcDir : getSourceDirectories())
		{
			if (path.startsWith(srcDir))
			{
				return srcDir;
			}
		}
		
		return null;
	}

	/**
	 * Adds the given source directory and configures its output directory.
	 * 
	 * @param directory the source directory.
	 * @param outputDirectory the output directory for the source directory.
	 */
	public void addSourceDirectory(String directory, String outputDirectory)
	{
		super.addSourceDirectory(directory);
		
		setOutputDirectory(directory, outputDirectory);
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeSourceDirectory(String directory)
    {
        if (super.removeSourceDirectory(directory))
        {
            setOutputDirectory(directory, null);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Configures the given output directory for the given path.
     * 
     * @param pathMapping the paths to specify the output directory.
     * @param outputDirectory the output directory to set.
     */
    public void setOutputDirectory(String pathMapping, String outputDirectory)
    {
        // With no map yet, a removal is a no-op and does not create the map.
        if (outputDirectories == null)
        {
            if (outputDirectory == null)
            {
                return;
            }
            else
            {
                outputDirectories = new Hashtable<String, String>();
            }
        }
        
        if (outputDirectory == null)
        {
            outputDirectories.remove(unify(pathMapping)[0]);
        }
        else
        {
            outputDirectories.put(unify(pathMapping)[0], unify(outputDirectory)[0]);
        }
    }

	/**
	 * Gets the output path for the given source directory.
	 * 
	 * @param sourceDir the source directory.
	 * @return the output directory of the given compilation unit.
	 */
	public String getOutputDirectory(String sourceDir)
	{
		// The first prefix match wins, and Hashtable order is not defined, so nested source paths
		// may map to either output.
		if (outputDirectories != null)
		{
			sourceDir = unify(sourceDir)[0];
			
			for (Entry<String, String> entry : outputDirectories.entrySet())
			{
				if (sourceDir.startsWith(entry.getKey()))
				{
					return outputDirectories.get(entry.getKey());
				}
			}
		}

		// Falls back to the general output directory when no mapping applies.
		return getOutputDirectory();
	}

	/**
	 * Gets a list of all classes that have been compiled in the previous compile
	 * call.
	 * 
	 * @return list of all compiled classes.
	 */
	public List<CompiledClass> getCompiledClasses()
	{
		return compiledClasses;
	}

	/**
	 * Get a list of all classes that were deleted during the last compile.
	 * 
	 * @return List of classes that were deleted.
	 */
	public List<String> getDeletedClasses()
	{
 		return deletedClasses;
	}
	
	/**
	 * Sets the class loader.
	 * 
	 * @param classLoader
	 *            The class loader to set.
	 */
	public void setClassLoader(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	/**
	 * Gets the class loader used to look up classes.
	 * 
	 * @return A ClassLoader
	 */
	public ClassLoader getClassLoader()
	{
		if (classLoader != null)
		{
			return classLoader;
		}

		// If no classloader was set, the root of the system classloader chain is used.
		classLoader = ClassLoader.getSystemClassLoader();

		while (classLoader.getParent() != null)
		{
			classLoader = classLoader.getParent();
		}

		return classLoader;
	}

	/**
	 * Add a folder, which should be added to classpath for compiling.
	 * 
	 * @param repository
	 *            the folder or jar, which should be added to classpath.
	 */
	public void addRepository(File repository)
	{
		synchronized (repositories)
		{
			if (repositories.indexOf(repository) < 0)
			{
				repositories.add(repository);
			}
		}
	}

	/**
	 * Removes a folder or jar for classpath for compiling.
	 * 
	 * @param repository
	 *            the folder to remove for classpath.
	 */
	public void removeRepository(File repository)
	{
		synchronized (repositories)
		{
			repositories.remove(repository);
		}
	}
	
	/**
	 * Gets all repositories which are added as class path.
	 * 
	 * @return a copy of all added folders and jars for classpath compiling.
	 */
	public List<File> getRepositories()
	{
		synchronized (repositories)
		{
			// A copy is returned so callers can iterate without holding the lock.
			return repositories.clone();	
		}		
	}
	
	/**
	 * Removes all repositories which are added as class path.
	 */
	public void clearRepositories()
	{
		synchronized (repositories)
		{
			repositories.clear();	
		}
		
		if (environment != null)
		{
			// Open jars are closed so removed repositories are not read from a cached handle.
			environment.cleanup();
		}
	}
	
	/**
     * Gets the absolute paths of all the recently compiled classes for the given Java source file.
	 * 
     * @param sourceFile The Java source file.
	 * 
	 * @return A list of all the recently compiled classes for the given Java source file, or
     *         <code>null</code> if none are known.
	 */
    public List<String> getClassFiles(File sourceFile)
	{
        List<String[]> classNames = classFilesBySource.get(sourceFile.getAbsolutePath());

        if (classNames != null)
        {
            List<String> result = new ArrayUtil<String>(classNames.size());

            for (String[] classInfo : classNames)
            {
            	if (classInfo[0] != null)
            	{
            		result.add(classInfo[0]);
            	}
            }

            return result;
        }

		return null;
	}

	/**
	 * Gets the absolute path of the typ with the given fully qualified name.
	 * 
	 * @param fqName the fully qualified name of the type.
	 * @return the absolute path of the type or <code>null</code>.
	 */
	public String getSourceFile(String fqName)
	{
		return sourceFileByClass.get(fqName);
	}

	/**
	 * Deletes the output directories at the first compilation of a JDTCompiler instance.
	 */
	private void cleanOutputs()
	{
		// An empty timestamp map marks the first compile, also after reset, so outputs are deleted
		// again after a reset.
		if (sourceTimestamps.size() == 0)
		{
			// First compilation: Remove the output directories.
			if (outputDirectories != null)
			{
				for (Entry<String, String> entry : outputDirectories.entrySet())
				{
					FileUtil.delete(new File(entry.getValue()));
				}
			}
			String od = getOutputDirectory();
			if (od != null)
			{
				File curDir = new File("");
				File outDir = new File(od);
				// Both paths are compared in absolute, normalized form.
				if (!outDir.toPath().toAbsolutePath().normalize().equals(curDir.toPath().toAbsolutePath().normalize()))
				{
					// Never delete CWD!
					FileUtil.delete(outDir);
				}
			}
		}
	}

	/**
	 * Cleans up the results for all sources which were removed from source.
	 */
	private void removeStaleSources()
	{
		// Find out if some old source files were removed.
        // Do this on an copy of sourceTimestamps!
        // => don't iterate on keys directly of sourceTimestamps!
		for (String sourcePathTmp : new HashMap<String, Long>(sourceTimestamps).keySet())
		{
			if (!new File(sourcePathTmp).exists())
			{
				// Clean up classes, which were compiled from given 'sourcePath'.
				classInfos.remove(sourcePathTmp);
				List<String[]> classNames = classFilesBySource.remove(sourcePathTmp);

				if (classNames != null)
				{
					// Remove classes which are generated from the given source
					// path
					for (Entry<String, ClassInfo> clsInfoEntry : classInfos.entrySet())
					{
						for (String[] classInfo : classNames)
						{
							// Sources that depend on a removed class lose their timestamp, so the
							// next compile treats them as changed.
							if (clsInfoEntry.getValue().isDependentOf(classInfo[1]))
							{
    							sourceTimestamps.remove(clsInfoEntry.getKey());	
							}
						}
					}
					
					// cleanup caches
					for (String[] classInfo : classNames)
					{
                        // Cleanup class file from output.
                        FileUtil.delete(new File(classInfo[0]));
                        
                        sourceFileByClass.remove(classInfo[0]);
                        
                        if (deletedClasses == null)
                        {
                            deletedClasses = new ArrayUtil<String>();
                        }
                        deletedClasses.add(classInfo[1]);
                        
                        if (environment != null)
                        {
    					    environment.removeCachedSource(sourcePathTmp, classInfo[1]);
                        }
					}
				}
				
				// Clean up source file timestamp of the removed
				// source file.
				sourceTimestamps.remove(sourcePathTmp);
			}
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void reset()
	{
	    // Only timestamps are cleared: the next compile rebuilds everything and deletes the
	    // outputs first, while dependency data stays.
	    sourceTimestamps.clear();
	}
}
