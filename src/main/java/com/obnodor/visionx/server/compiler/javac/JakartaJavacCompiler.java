package com.obnodor.visionx.server.compiler.javac;

import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link JakartaJavacCompiler} extends the default {@link JavacCompiler} for the special handling of a running VisionX Server (running in a
 * Apache Tomcat container). If a Apache Tomcat is detected, the server jars are searched and included automatically in the classpath.
 * 
 */
public class JakartaJavacCompiler extends JavacCompiler
{	
	
    /***************************************************************************
    * Members                                                                  *
    ***************************************************************************/
    
	/** The cached classpath for Apache Tomcat. */
	private String cachedClasspath = null;
	
    /***************************************************************************
    * Methods                                                                  *
    ***************************************************************************/

    /**
     * Extendeds the {@link #getClasspath()} method of the super class.
     * 
     * @return The classpath as {@link String} necessary for the compilation.
     */
	@Override
	public String getClasspath()
	{
		StringBuilder classPath = new StringBuilder();
		
		// cachedClasspath is never assigned, so this scan runs again on every call.
		if (cachedClasspath == null)
		{
			// Resolves the location of this class file to decide whether it was loaded from a jar
			// or from a class directory.
			File me = new File(ResourceUtil.getLocationForClass("/"+this.getClass().getCanonicalName().replace('.', '/')+".class"));
			
			ArrayList<String> liTemp = new ArrayList<String>();

			// if VisionX or instantclient runs in standalone
			// If running in Jar scan for other Jars nearby
			if (me.exists() && me.isFile())
			{
				// Adds this jar and the jars found next to it to the classpath.
				liTemp.add(me.getAbsolutePath());
				addJarsFromDirectory(liTemp, me.getAbsoluteFile().getParentFile());
			}
			else
			{
				// standalone
				liTemp.add(me.getAbsolutePath());
				
				if (System.getProperty("catalina.home") != null)
				{
					File f = new File(me.getParentFile(), "lib/");
					if (f.exists())
					{
						addJarsFromDirectory(liTemp, f);
					}
				}
			}
			
			// Order matters: server.loader entries come before common.loader entries, and both
			// before java.class.path.
			addJarsFromProperty(liTemp, "server.loader");
			addJarsFromProperty(liTemp, "common.loader");
			
			// Add java.class.path
			for (String file : StringUtil.separateList(System.getProperty("java.class.path"), File.pathSeparator, true))
			{
				// Duplicates are skipped by exact string match, so the same file under different
				// spellings can appear twice.
				if (!liTemp.contains(file))
				{
					liTemp.add(file);
				}
			}
			
			for (String file : liTemp)
			{
				if (classPath.length() > 0)
				{
					classPath.append(File.pathSeparator);
				}
				classPath.append(file);
			}
		}
		
		// Entries added with addClasspath always follow the detected entries.
		String classPath2 = super.getClasspath();
		
		if (classPath2 != null && classPath2.length() > 0)
		{
			if (classPath.length() > 0)
			{
				classPath.append(File.pathSeparator);
			}
			classPath.append(classPath2);
		}

		return classPath.toString();
	}
	
	/**
	 * Adds the jar files of the given directory to the list.
	 * 
	 * @param pLiTemp the list to fill
	 * @param pDir the directory to scan
	 */
	private void addJarsFromDirectory(final List<String> pLiTemp, final File pDir)
	{
		File[] foundFiles = pDir == null ? null : pDir.listFiles(new JarFileFilter(this));
		
		if (foundFiles != null)
		{
			for (File f : foundFiles)
			{
				if (!pLiTemp.contains(f.getAbsolutePath()))
				{
					pLiTemp.add(f.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Adds the entries of a comma separated loader property (with ${catalina.home} replaced) to the list.
	 * Entries ending with "*.jar" are expanded to the matching files of their directory.
	 * 
	 * @param pLiTemp the list to fill
	 * @param pPropName the name of the system property
	 */
	private void addJarsFromProperty(final List<String> pLiTemp, final String pPropName)
	{
		String lLoader = System.getProperty(pPropName);
		
		if (lLoader != null)
		{
			String lCatalinaHome = System.getProperty("catalina.home");
			
			// Without catalina.home the placeholder cannot be resolved, so the whole property is
			// ignored.
			if (lCatalinaHome != null)
			{
				for (String file : StringUtil.separateList(lLoader.replace("${catalina.home}", lCatalinaHome), ",", true))
				{
					if (file.endsWith("*.jar"))
					{
						File temFiles = new File(file.substring(0, file.length() - 5));
						
						// listFiles returns null when the path is not a directory or cannot be
						// read, hence the check below.
						File[] foundFiles = temFiles.listFiles(new JarFileFilter(this));
						
						if (foundFiles != null)
						{
							for (File f : foundFiles)
							{
								if (!pLiTemp.contains(f.getAbsolutePath()))
								{
									pLiTemp.add(f.getAbsolutePath());
								}
							}
						}
					}
					else
					{
						if (!pLiTemp.contains(file))
						{
							pLiTemp.add(file);
						}
					}
				}
			}
		}
	}
}
