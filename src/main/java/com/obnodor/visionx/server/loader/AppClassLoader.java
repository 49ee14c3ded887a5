/*
 * Class loader for an application whose classes come from a changeable list of directories and jar
 * files. The inherited loadClass asks the parent first and calls findClass only when the parent
 * misses. findClass checks the include and exclude patterns, searches the repositories in the
 * order they were added and defines the class from the first one that holds it. Resources are
 * looked up in the same order. The repository list has its own lock and is copied before each
 * search, so repositories can be added or cleared while other threads load. The clear methods
 * close the jar files and reset the state.
 */
package com.obnodor.visionx.server.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * The {@link AppClassLoader} loads the classes and resources of an application from repositories
 * (class directories and jar files) that can be added and removed at runtime. It asks its parent
 * first. Include and exclude patterns (class names with <code>*</code> wildcards) decide which
 * classes it may define itself: an included class is always allowed, an excluded class is left to
 * other loaders (e.g. child loaders that can be dropped and recreated).
 */
public class AppClassLoader extends ClassLoader
{
	static
	{
		// Registering as parallel capable makes getClassLoadingLock return one lock per class
		// name. Different classes can then load at the same time, while any one name is loaded by
		// one thread at a time.
		ClassLoader.registerAsParallelCapable();
	}
	
	/** the repositories. */
	private final List<Repository> repositories = new ArrayList<Repository>();
	
	/** the names of the classes that this loader defined. */
	private final Set<String> loadedClasses = Collections.synchronizedSet(new LinkedHashSet<String>());
	
	/** the include patterns. */
	private Pattern[] includes = new Pattern[0];
	
	/** the exclude patterns. */
	private Pattern[] excludes = new Pattern[0];
	
	/** the name for debugging. */
	private String loaderName;
	
	/**
	 * Creates a new {@link AppClassLoader}.
	 * 
	 * @param pParent the parent class loader
	 */
	public AppClassLoader(ClassLoader pParent)
	{
		super(pParent);
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Overwritten methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Finds a class in the repositories of this loader (not in the parent).
	 * 
	 * @param pName the binary class name
	 * @return the class
	 * @throws ClassNotFoundException if the class is excluded or not in the repositories
	 */
	@Override
	public Class<?> findClass(String pName) throws ClassNotFoundException
	{
		// Under the per-name lock, findLoadedClass catches a class another thread defined in the
		// meantime. Defining the same name twice in one loader would throw a LinkageError.
		synchronized (getClassLoadingLock(pName))
		{
			Class<?> clazz = findLoadedClass(pName);
			
			if (clazz != null)
			{
				return clazz;
			}
			
			// Checked before any repository is read, so an excluded class is reported as not found
			// even if a repository holds it.
			if (!isAllowed(pName))
			{
				throw new ClassNotFoundException(pName);
			}
			
			// The binary name maps to a resource path: "com.a.Outer$Inner" becomes
			// "com/a/Outer$Inner.class".
			String sPath = pName.replace('.', '/') + ".class";
			
			for (Repository repo : getRepositories())
			{
				try
				{
					byte[] byData = repo.read(sPath);
					
					if (byData != null)
					{
						definePackageFor(pName, repo);
						
						// Each class gets its repository's URL as code source and no certificates,
						// so all classes of one repository share a code location.
						CodeSource source = new CodeSource(repo.getURL(), (Certificate[])null);
						
						clazz = defineClass(pName, byData, 0, byData.length, new ProtectionDomain(source, null, this, null));
						
						// Recorded only after defineClass succeeds; isLoaded reads this set.
						loadedClasses.add(pName);
						
						return clazz;
					}
				}
				catch (IOException ioe)
				{
					// A read error ends the search at once instead of going on to the next
					// repository.
					throw new ClassNotFoundException(pName, ioe);
				}
			}
			
			// Reached when no repository has the class, including when the list is empty.
			throw new ClassNotFoundException(pName);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected URL findResource(String pName)
	{
		// Resource names are relative to the repository root, so a leading slash is stripped:
		// "/conf/a.xml" is looked up as "conf/a.xml".
		String sName = pName.startsWith("/") ? pName.substring(1) : pName;
		
		for (Repository repo : getRepositories())
		{
			URL url = repo.find(sName);
			
			if (url != null)
			{
				return url;
			}
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Enumeration<URL> findResources(String pName) throws IOException
	{
		String sName = pName.startsWith("/") ? pName.substring(1) : pName;
		
		// Collects at most one URL per repository, in repository order. The parent's resources are
		// combined by the inherited getResources, not here.
		List<URL> liUrls = new ArrayList<URL>();
		
		for (Repository repo : getRepositories())
		{
			URL url = repo.find(sName);
			
			if (url != null)
			{
				liUrls.add(url);
			}
		}
		
		return Collections.enumeration(liUrls);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "AppClassLoader[" + (loaderName == null ? "" : loaderName) + "]";
	}
	
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// User-defined methods
	//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Sets the name of the loader (for debugging).
	 * 
	 * @param pName the name
	 */
	public void setName(String pName)
	{
		loaderName = pName;
	}
	
	/**
	 * Adds a repository: a class directory or a jar file.
	 * 
	 * @param pRepository the directory or jar file
	 */
	public void addRepository(File pRepository)
	{
		if (pRepository == null)
		{
			return;
		}
		
		// Comparing absolute files makes "lib/a.jar" and its full path count as the same
		// repository.
		File file = pRepository.getAbsoluteFile();
		
		synchronized (repositories)
		{
			// A repository already in the list is ignored, so it keeps the position where it was
			// first added.
			for (Repository repo : repositories)
			{
				if (repo.file.equals(file))
				{
					return;
				}
			}
			
			repositories.add(new Repository(file));
		}
	}
	
	/**
	 * Adds a repository: a class directory or a jar file.
	 * 
	 * @param pRepository the path of the directory or jar file
	 */
	public void addRepository(String pRepository) throws IOException
	{
		if (pRepository != null)
		{
			File file = new File(pRepository);
			
			// Unlike the File variant, a missing path is an error here; a null path is ignored.
			if (!file.exists())
			{
				throw new IOException("Repository doesn't exist: " + pRepository);
			}
			
			addRepository(file);
		}
	}
	
	/**
	 * Sets the patterns of classes that this loader always defines itself, even if they match an
	 * exclude pattern.
	 * 
	 * @param pPatterns class name patterns with <code>*</code> wildcards
	 */
	public void setIncludes(String... pPatterns)
	{
		// Replaces the previous include patterns; a null array empties them.
		includes = compile(pPatterns);
	}
	
	/**
	 * Sets the patterns of classes that this loader never defines (unless they are included).
	 * 
	 * @param pPatterns class name patterns with <code>*</code> wildcards
	 */
	public void setExcludes(String... pPatterns)
	{
		// Replaces the previous exclude patterns; a null array empties them.
		excludes = compile(pPatterns);
	}
	
	/**
	 * Gets whether this loader defined a class.
	 * 
	 * @param pClassName the binary class name
	 * @return <code>true</code> if the class was loaded by this loader
	 */
	public boolean isLoaded(String pClassName)
	{
		return loadedClasses.contains(pClassName);
	}
	
	/**
	 * Removes all repositories and closes the jar files. Classes that were already defined stay.
	 */
	public void clearRepositories()
	{
		List<Repository> liOld;
		
		synchronized (repositories)
		{
			// The list is copied and emptied under the lock. The jars are closed only after the
			// lock is released, so closing does not block threads that add or search repositories.
			liOld = new ArrayList<Repository>(repositories);
			
			repositories.clear();
		}
		
		for (Repository repo : liOld)
		{
			repo.close();
		}
	}
	
	/**
	 * Releases the loader: removes the repositories and forgets the defined classes, so the loader
	 * holds no files open.
	 */
	public void clear()
	{
		clearRepositories();
		
		// Only the record behind isLoaded is cleared. Classes already defined with this loader are
		// still returned by findLoadedClass in findClass.
		loadedClasses.clear();
	}
	
	/**
	 * Releases the loader completely: everything of {@link #clear()} and the include and exclude
	 * patterns.
	 */
	public void clearAll()
	{
		clear();
		
		// Empty pattern arrays mean every class is allowed again.
		includes = new Pattern[0];
		excludes = new Pattern[0];
	}
	
	/**
	 * Gets a copy of the repositories.
	 * 
	 * @return the repositories
	 */
	private List<Repository> getRepositories()
	{
		synchronized (repositories)
		{
			// Searches iterate this copy, so no lock is held while files are read.
			return new ArrayList<Repository>(repositories);
		}
	}
	
	/**
	 * Gets whether this loader may define a class.
	 * 
	 * @param pName the class name
	 * @return <code>true</code> if included or not excluded
	 */
	private boolean isAllowed(String pName)
	{
		// Includes are checked first and win. With include "com.a.*" and exclude "com.*",
		// "com.a.X" is allowed and "com.b.Y" is not.
		for (Pattern pattern : includes)
		{
			if (pattern.matcher(pName).matches())
			{
				return true;
			}
		}
		
		for (Pattern pattern : excludes)
		{
			if (pattern.matcher(pName).matches())
			{
				return false;
			}
		}
		
		// When no pattern matches, including when both arrays are empty, the class is allowed.
		return true;
	}
	
	/**
	 * Compiles wildcard patterns.
	 * 
	 * @param pPatterns the patterns
	 * @return the regular expressions
	 */
	private static Pattern[] compile(String... pPatterns)
	{
		if (pPatterns == null)
		{
			return new Pattern[0];
		}
		
		Pattern[] result = new Pattern[pPatterns.length];
		
		for (int i = 0; i < pPatterns.length; i++)
		{
			StringBuilder sb = new StringBuilder();
			
			// Splitting on "*" with limit -1 keeps empty ends: "com.foo.*" gives ["com.foo.", ""],
			// and "*" alone gives ["", ""].
			String[] sParts = pPatterns[i].split("\\*", -1);
			
			for (int j = 0; j < sParts.length; j++)
			{
				if (j > 0)
				{
					sb.append(".*");
				}
				
				// Each literal part is quoted, so "." matches only a dot. "com.foo.*" becomes the
				// quoted "com.foo." followed by ".*" and an empty quoted part, which matches
				// "com.foo.Bar".
				sb.append(Pattern.quote(sParts[j]));
			}
			
			// The pattern is used with matches(), so it must cover the whole class name; "Foo"
			// alone does not match "com.Foo".
			result[i] = Pattern.compile(sb.toString());
		}
		
		return result;
	}
	
	/**
	 * Defines the package of a class, if it is not yet defined.
	 * 
	 * @param pClassName the class name
	 * @param pRepository the repository of the class
	 */
	private void definePackageFor(String pClassName, Repository pRepository)
	{
		int iPos = pClassName.lastIndexOf('.');
		
		// A class in the unnamed package has no dot and gets no package definition.
		if (iPos > 0)
		{
			String sPackage = pClassName.substring(0, iPos);
			
			if (getDefinedPackage(sPackage) == null)
			{
				try
				{
					// The package is defined without specification or implementation data and is
					// not sealed. Another thread can define it between the check and this call;
					// the IllegalArgumentException that follows is ignored.
					definePackage(sPackage, null, null, null, null, null, null, null);
				}
				catch (IllegalArgumentException iae)
				{
					// defined in the meantime
				}
			}
		}
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * A repository: a class directory or a jar file.
	 */
	private static final class Repository
	{
		/** the directory or jar file. */
		private final File file;
		
		/** the open jar file. */
		private JarFile jar;
		
		/**
		 * Creates a new repository.
		 * 
		 * @param pFile the directory or jar file
		 */
		private Repository(File pFile)
		{
			file = pFile;
		}
		
		/**
		 * Gets the URL of the repository.
		 * 
		 * @return the URL
		 */
		private URL getURL()
		{
			try
			{
				// Gives a file URL, which ends with a slash for an existing directory. It is null
				// only when conversion fails, and CodeSource accepts a null location.
				return file.toURI().toURL();
			}
			catch (MalformedURLException mue)
			{
				return null;
			}
		}
		
		/**
		 * Gets the open jar file.
		 * 
		 * @return the jar file, or <code>null</code> for a directory or a missing file
		 * @throws IOException if the jar can not be opened
		 */
		private synchronized JarFile getJar() throws IOException
		{
			// The jar is opened on first use and kept open until close. A directory or a missing
			// file yields null.
			if (jar == null && file.isFile())
			{
				jar = new JarFile(file);
			}
			
			return jar;
		}
		
		/**
		 * Reads an entry.
		 * 
		 * @param pPath the path of the entry
		 * @return the content, or <code>null</code> if the entry does not exist
		 * @throws IOException if reading fails
		 */
		private byte[] read(String pPath) throws IOException
		{
			if (file.isDirectory())
			{
				File entry = new File(file, pPath);
				
				// A directory entry is read whole; a missing file yields null, so the search moves
				// on.
				return entry.isFile() ? java.nio.file.Files.readAllBytes(entry.toPath()) : null;
			}
			
			JarFile jarFile = getJar();
			
			if (jarFile == null)
			{
				return null;
			}
			
			JarEntry entry = jarFile.getJarEntry(pPath);
			
			if (entry == null)
			{
				return null;
			}
			
			try (InputStream in = jarFile.getInputStream(entry))
			{
				// Closing the entry stream leaves the jar open for later reads.
				return in.readAllBytes();
			}
		}
		
		/**
		 * Finds an entry.
		 * 
		 * @param pPath the path of the entry
		 * @return the URL of the entry, or <code>null</code>
		 */
		private URL find(String pPath)
		{
			try
			{
				if (file.isDirectory())
				{
					File entry = new File(file, pPath);
					
					// In a directory, a subdirectory of that name counts as found too, not only a
					// file.
					return entry.exists() ? entry.toURI().toURL() : null;
				}
				
				JarFile jarFile = getJar();
				
				if (jarFile != null && jarFile.getJarEntry(pPath) != null)
				{
					// Builds a jar URL such as "jar:file:/libs/a.jar!/conf/a.xml", where "!/"
					// separates the jar from the entry inside it.
					return new URL("jar:" + file.toURI().toURL() + "!/" + pPath);
				}
			}
			catch (IOException ioe)
			{
				// not readable
			}
			
			// Read errors are treated as not found.
			return null;
		}
		
		/**
		 * Closes the jar file.
		 */
		private synchronized void close()
		{
			if (jar != null)
			{
				try
				{
					jar.close();
				}
				catch (IOException ioe)
				{
					// closed anyway
				}
				
				// Reset so that a later getJar opens the file again instead of handing out a
				// closed jar.
				jar = null;
			}
		}
	}
	
}	// AppClassLoader
