package com.obnodor.visionx.server.ant;

import com.obnodor.util.FileSearch;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.compiler.ResourceManager;
import com.obnodor.visionx.server.compiler.jdt.JDTCompiler;
import com.obnodor.visionx.util.Problem;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Der <code>JDTCompilerTask</code> kompiliert die Java-Quellen einer Anwendung.
 */
public class JDTCompilerTask extends Task
{

	/** Der Name der Anwendung. */
	private String appName;

	/** Der Typ {@link String} (client, clientweb, server). */
	private String type;

	/** Der Ordner mit den Quellen. */
	private String sourceDir;

	/** Der Ordner, in dem die Ergebnisse gespeichert werden. */
	private String outDir;

	/**
	 * Compiles client, clientweb or server sources into outDir; any compiler error fails the
	 * build, warnings are only logged.
	 */
	@Override
	public void execute()
	{
		checkParameters();

		AppManager appManager = AppManager.getInstance(appName);

		if (appManager.isDeleted())
		{
			throw new BuildException("Source code for application " + appName + " is not available!");
		}

		ResourceManager rm = new ResourceManager();
		JDTCompiler compiler = new JDTCompiler();
		appManager.configureCompiler(compiler);

		compiler.setOutputDirectory(outDir);

		FileSearch fileSearch = new FileSearch();

		boolean bUseSharedCode = appManager.isUseSharedSource();

		// Only "client" and "clientweb" take the client branch; checkParameters leaves "server" as
		// the only other value.
		if (!"client".equals(type) && !"clientweb".equals(type))
		{
			log("Compile server classes of application " + appName);

			// An explicit sourceDir replaces the application's own source folder, but shared
			// sources are still added when enabled.
			if (sourceDir != null)
			{
				compiler.addSourceDirectory(sourceDir);
			}
			else
			{
				compiler.addSourceDirectory(appManager.getServerSourceDir().getAbsolutePath());
			}

			if (bUseSharedCode)
			{
				compiler.addSourceDirectory(appManager.getSharedSourceDir().getAbsolutePath());
			}

			fileSearch.search(appManager.getServerLibDir(), false, new String[] { "!*/.*/*", "*.jar" });
			fileSearch.search(appManager.getServerLibDirExt(), false, new String[] { "!*/.*/*", "*.jar" });
			fileSearch.search(appManager.getSharedLibDir(), false, new String[] { "!*/.*/*", "*.jar" });
			
			// Extra libraries come from the user property as a list separated by
			// File.pathSeparator.
			this.searchLibraries(fileSearch, getProject().getUserProperty("app.serverlibs"));
			
			if (sourceDir != null)
			{
				rm.addResourcePath(sourceDir, outDir);
			}
			else
			{
				rm.addResourcePath(appManager.getServerSourceDir().getAbsolutePath(), outDir);
			}

			if (bUseSharedCode)
			{
				rm.addResourcePath(appManager.getSharedSourceDir().getAbsolutePath(), outDir);
			}
		}
		else
		{
			log("Compile client classes of application " + appName);

			if (sourceDir != null)
			{
				compiler.addSourceDirectory(sourceDir);
			}
			else
			{
				compiler.addSourceDirectory(appManager.getClientSourceDir().getAbsolutePath());
			}

			if (bUseSharedCode)
			{
				compiler.addSourceDirectory(appManager.getSharedSourceDir().getAbsolutePath());
			}

			fileSearch.search(appManager.getClientLibDir(), false, new String[] { "!*/.*/*", "*.jar" });
			fileSearch.search(appManager.getClientLibDirExt(), false, new String[] { "!*/.*/*", "*.jar" });
			
			if ("clientweb".equals(type))
			{
		        // A web client also needs the Vaadin jars, which live in the server lib folder, so
		        // only those are taken from it.
		        fileSearch.search(appManager.getServerLibDir(), false, new String[] { "!*/.*/*", "*/vaadin-*.jar", "*/jvxvaadin*.jar" });
			}
			
			fileSearch.search(appManager.getSharedLibDir(), false, new String[] { "!*/.*/*", "*.jar" });
			
			this.searchLibraries(fileSearch, getProject().getUserProperty("app.clientlibs"));
			
			if (sourceDir != null)
			{
				rm.addResourcePath(sourceDir, outDir);
			}
			else
			{
				rm.addResourcePath(appManager.getClientSourceDir().getAbsolutePath(), outDir);
			}

			if (bUseSharedCode)
			{
				rm.addResourcePath(appManager.getSharedSourceDir().getAbsolutePath(), outDir);
			}
		}

		// Repositories hinzufuegen
		List<String> lstFiles = fileSearch.getFoundFiles();

		for (String strFile : lstFiles)
		{
			compiler.addRepository(new File(strFile));
		}

		// Kompilieren und Probleme behandeln

		try
		{
			List<Problem> lstProblems = compiler.compile();
			
			// Repositories are released right after compiling so the jar files are not held while
			// problems are reported.
			compiler.clearRepositories();

			if (lstProblems != null)
			{
				boolean bInError = false;

				for (Problem p : lstProblems)
				{
					// Once an error is seen the flag stays true, but every problem is still
					// logged.
					if (!bInError)
					{
						bInError = (p.getType() == Problem.Type.Error);
					}

					// Probleme werden im Log ausgegeben
					log(p.toString());
				}

				if (bInError)
				{
					throw new BuildException("Compiler errors!");
				}
			}

			// Resources are copied only after a compile without errors.
			rm.copy();

			fileSearch = null;

			if (!new File(outDir).exists())
			{
				new File(outDir).mkdirs();
			}
		}
		catch (Exception e)
		{
			// Every failure, including the compiler error BuildException, is rethrown with this
			// task's location.
			throw new BuildException(e, this.getLocation());
		}
	}

	/**
	 * Prueft die Parameter, die dieser Task benoetigt.
	 * 
	 * @throws BuildException
	 *             falls ein Parameter nicht vorhanden ist
	 */
	protected void checkParameters()
	{
		if (appName == null)
		{
			throw new BuildException("Property 'appname' must be set!", getLocation());
		}

		if (outDir == null)
		{
			throw new BuildException("Property 'outdir' must be set!", getLocation());
		}

		if (type == null)
		{
			throw new BuildException("Property 'type' must be set!", getLocation());
		}
		else if (! ("client".equals(type) || "clientweb".equals(type) || "server".equals(type)))
		{
			throw new BuildException("Property 'type' must be set to \"client\", \"clientweb\" or \"server\"!", getLocation());
		}
	}

	/**
	 * Setzt den Namen der aktuellen Anwendung.
	 * 
	 * @param pName
	 *            der Name der Anwendung
	 */
	public void setAppName(String pName)
	{
		this.appName = pName;
	}

	/**
	 * Setzt den Ausgabe-Ordner fuer die kompilierten Resourcen.
	 * 
	 * @param pDir
	 *            der Ausgabe-Ordner.
	 */
	public void setOutDir(String pDir)
	{
		this.outDir = pDir;
	}

	/**
	 * Setzt den Typ {@link String} (client, clientweb, server).
	 * 
	 * @param pType
	 *            der Typ {@link String} (client, clientweb, server).
	 */
	public void setType(String pType)
	{
		this.type = pType;
	}

	/**
	 * Setzt den Ordner, in dem die Quellen liegen.
	 * 
	 * @param pSource
	 *            der Quellordner
	 */
	public void setSourceDir(String pSource)
	{
		this.sourceDir = pSource;
	}

	/**
	 * Searches for additional libs
	 * 
	 * @param pFileSearch
	 *            filesearch
	 * @param pLibs
	 *            the libs, separated by path separator
	 */
	private void searchLibraries(FileSearch pFileSearch, String pLibs)
	{
		// A null or empty property adds no search.
		if (!StringUtil.isEmpty(pLibs))
		{
			for (String strLibPath : StringUtil.separateList(pLibs, File.pathSeparator, false))
			{
				pFileSearch.search(strLibPath, false, new String[] { "!*/.*/*", "*.jar" });
			}
		}
	}
	
}
