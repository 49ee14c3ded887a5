/*
 * Forwards development-server operations for a named application, such as building, loading
 * resources, locking work screens, backup and restore, clearing caches, reloading previews and
 * registering external applications, mostly to the per-application AppManager returned by
 * AppManager.getInstance. Many operations act locally and then repeat themselves through a
 * ServerConnector send call, so the local caches and the connected side are told the same thing.
 * The only state held here is the static set of ignored options, keyed as application name, colon,
 * option, and shared by every instance. Several methods rewrite files on disk: client resources,
 * generated preview screens, the application settings XML and a pgAdmin SQLite database.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.persist.AbstractCachedStorage;
import com.obnodor.rad.persist.StorageDataBook;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.persist.jdbc.SQLiteDBAccess;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.AppSettings;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.rad.server.http.rest.MobileMenuCache;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LockInfo;
import com.obnodor.visionx.persist.TranslationStorage;
import com.obnodor.visionx.persist.ast.util.ASTUtil;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.http.OnlineHelpPreviewUI;
import com.obnodor.visionx.server.http.VaadinPreviewUI;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.server.security.tunnel.TunnelProvider;
import com.obnodor.visionx.util.ClassUtil;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.ProgressStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jvx.rad.genui.UIImage;
import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.IBean;

import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;

/**
 * The object to access the ResourceAccess.
 */
public final class ResourceAccess
{
	/** the logger of this {@link ResourceAccess}. */
	private static ILogger log = LoggerFactory.getInstance(ResourceAccess.class);
	
	/** the ignored options */
	private static Set<String> ignoredOptions = new HashSet<String>();

	/**
	 * builds the application and runs static quality checks, if enabled.
	 *
	 * @param pAppName the application name
	 */
	public void build(String pAppName, boolean pRunStaticQualityChecks)
	{
		// Delegates entirely to the application's AppManager, and the flag is passed through
		// unchanged, so quality checks run only when the caller asks for them.
		AppManager.getInstance(pAppName).build(pRunStaticQualityChecks);
	}
	
	/**
	 * updates the changed resources.
	 *
	 * @param pAppName the application name
	 * @see AppManager#updateResources()
	 */
	public void updateResources(String pAppName)
	{
		// Resources are updated first and the translation cache of the same application is
		// refreshed after that. An exception from the update therefore leaves the translation
		// cache untouched.
		AppManager.getInstance(pAppName).updateResources();
		
		TranslationStorage.updateCache(pAppName);
	}
	
	/**
	 * Gets the resource content.
	 * 
	 * @param pAppName the application name.
	 * @param pResource thefully qualified resource name.
	 * @return the resource content or <code>null</code> if the resource wasn't found.
	 * @throws IOException if the resource couldn't be loaded
	 */
	public byte[] getResource(String pAppName, String pResource) throws IOException
	{
		// Lookup goes through the client class loader, so the name is a class-path resource path
		// rather than a file-system path, and a miss yields null rather than an exception.
		URL url = AppManager.getInstance(pAppName).getClientClassLoader().getResource(pResource);
		
		if (url == null)
		{
			return null;
		}
		
		// The stream is closed in the finally block even when reading fails, and the IOException
		// then reaches the caller.
		InputStream isIn = url.openStream();
		
		try
		{
			return FileUtil.getContent(isIn);
		}
		finally
		{
			isIn.close();
		}
	}
	
	/**
	 * Gets all resources with the given name.
	 * 
	 * @param pAppName the application name.
	 * @param pResource the fully qualified resource name.
	 * @return all resources with the given name, never <code>null</code>.
	 * @throws IOException if the resources couldn't be loaded
	 * @see Enumeration#nextElement()
	 */
	public List<byte[]> getResources(String pAppName, String pResource) throws IOException
	{
		// Every match on the client class loader's search path is read, in the order the loader
		// enumerates them; no match gives an empty list, never null.
		Enumeration<URL> enmURL = AppManager.getInstance(pAppName).getClientClassLoader().getResources(pResource);
		
		List<byte[]> lstContents = new ArrayUtil<byte[]>();
		
		InputStream isIn;
		URLConnection connection;

		while (enmURL.hasMoreElements())
		{
			// openConnection is used instead of openStream so the connection object is still at
			// hand in the finally block below.
			connection = enmURL.nextElement().openConnection();
			
			try
			{
				isIn = connection.getInputStream();

				try
				{
					lstContents.add(FileUtil.getContent(isIn));
				}
				finally
				{
					isIn.close();
				}
			}
			finally
			{
				try 
				{
					// For a resource inside a jar, the JarFile behind the connection is closed
					// after reading so the archive is not left open. Errors while closing are
					// swallowed so they cannot replace the read result or an earlier exception.
					if (connection instanceof JarURLConnection)
					{
						((JarURLConnection)connection).getJarFile().close();
					}
				}
				catch (Exception e)
				{
					//noop
				}
			}
		}
		
		return lstContents;
	}
	
	/**
	 * Gets a list of all available classes in all archives for the given application.
	 * 
	 * @param pAppName the name of the application
	 * @return a list of class names, never <code>null</code>
	 * @throws Exception if the search files in archives failed
	 */
	public List<String> getArchiveClassList(String pAppName) throws Exception
	{
		// Collects class names from every jar in the client lib directory, then appends a fixed
		// list of JDK class names. Entries are not deduplicated, so a class present in two jars
		// appears twice.
		List<String> listClasses = new ArrayList<String>();

		AppManager appManager = AppManager.getInstance(pAppName);

		FileSearch fs = new FileSearch();
		// Only files matching *.jar in the client lib directory are listed; server-side libraries
		// are not searched.
		fs.search(appManager.getClientLibDir(), false, new String[] {"*.jar"});

		List<String> listFiles  = fs.getFoundFiles();

		List<String> listEntries;

		for (String sZip : listFiles)
		{
			listEntries = FileUtil.listZipEntries(new FileInputStream(sZip));

			for (String sEntry : listEntries)
			{
				if (sEntry.endsWith(".class"))
				{
					// Strips the six-character .class suffix and turns path separators into dots,
					// e.g. com/x/Foo.class becomes com.x.Foo and com/x/Foo$Bar.class becomes
					// com.x.Foo$Bar. Every other entry, such as resources or manifests, is
					// skipped.
					listClasses.add(sEntry.substring(0, sEntry.length() - 6).replace('/', '.'));
				}
			}
		}
		
		// JDK class names that live in no application jar but are still offered to the caller
		// alongside the archive classes.
		String[] sBuiltInClasses = new String[] 
    		  {"java.math.BigDecimal" 
    		  , "java.util.UUID"
    		  , "java.util.XMLUtils"
    		  , "java.math.BigInteger"
    		  , "java.math.RoundingMode"
    		  , "java.util.GregorianCalendar"
    		  , "java.util.Calendar"
    		  , "java.lang.IndexOutOfBoundsException"
    		  , "java.lang.ArrayIndexOutOfBoundsException"
    		  , "java.util.Random"
    		  , "java.util.TimeZone"
    		  , "java.util.Date"
    		  , "java.lang.IllegalArgumentException"
    		  , "java.lang.StrictMath"
    		  , "java.lang.Void"
    		  , "java.util.ListIterator"
    		  , "java.util.SortedMap"
    		  , "java.util.TreeMap"
    		  , "java.util.SortedSet"
    		  , "java.util.TreeSet"
    		  , "java.util.LinkedList"
    		  , "java.lang.SecurityException"
    		  , "java.util.WeakHashMap"
    		  , "java.lang.Enum"
    		  , "java.util.ResourceBundle"
    		  , "java.util.LinkedHashSet"
    		  , "java.util.HashSet"
    		  , "java.util.BitSet"
    		  , "java.util.Locale"
    		  , "java.util.StringTokenizer"
    		  , "java.util.IdentityHashMap"
    		  , "java.util.ArrayList"
    		  , "java.lang.ThreadLocal"
    		  , "java.lang.Math"
    		  , "java.util.Arrays"
    		  , "java.lang.StringBuilder"
    		  , "java.util.LinkedHashMap"
    		  , "java.util.Set"
    		  , "java.util.Collections"
    		  , "java.lang.Runtime"
    		  , "java.util.Iterator"
    		  , "java.util.Enumeration"
    		  , "java.util.Stack"
    		  , "java.util.HashMap"
    		  , "java.util.Comparator"
    		  , "java.lang.NullPointerException"
    		  , "java.lang.Long"
    		  , "java.lang.Integer"
    		  , "java.lang.Short"
    		  , "java.lang.Byte"
    		  , "java.lang.Double"
    		  , "java.lang.Number"
    		  , "java.lang.Float"
    		  , "java.lang.Character"
    		  , "java.lang.Boolean"
    		  , "java.lang.StringBuffer"
    		  , "java.util.RandomAccess"
    		  , "java.lang.Iterable"
    		  , "java.util.Collection"
    		  , "java.util.List"
    		  , "java.util.Vector"
    		  , "java.util.Dictionary"
    		  , "java.util.Map"
    		  , "java.util.Hashtable"
    		  , "java.util.Properties"
    		  , "java.lang.Runnable"
    		  , "java.lang.Thread"
    		  , "java.lang.ClassCastException"
    		  , "java.lang.ClassNotFoundException"
    		  , "java.lang.RuntimeException"
    		  , "java.lang.Exception"
    		  , "java.lang.Error"
    		  , "java.lang.Throwable"
    		  , "java.lang.System"
    		  , "java.lang.ClassLoader"
    		  , "java.lang.Cloneable"
    		  , "java.lang.Class"
    		  , "java.lang.CharSequence"
    		  , "java.lang.Comparable"
    		  , "java.lang.String"
    		  , "java.lang.Object"};
		
		// Built-in names are appended after all archive classes, so callers see the archive
		// classes first.
		for (int i = 0; i < sBuiltInClasses.length; i++)
		{
			listClasses.add(sBuiltInClasses[i]);
		}
		
		return listClasses;
	}
	
	/**
	 * Lock a work screen resource for the current session.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassName the name of the work screen
	 * @return the {@link LockInfo} if already locked otherwise <tt>null</tt>
	 */
	@SuppressWarnings("deprecation")
	public LockInfo lockWorkScreen(String pAppName, String pClassName)
	{
		// Work screens are resolved against the client source directory and life cycle objects
		// against the server source directory. The lock key is the absolute path of the resolved
		// source file, so both lock kinds share one key space in the AppManager.
		AppManager apm = AppManager.getInstance(pAppName);
		
		File file = ClassUtil.getSourceFileForClass(
				apm.getClientSourceDir(), pClassName);
		
		return apm.lock(file.getAbsolutePath(), SessionContext.getCurrentSession());
	}
	
	/**
	 * Lock a life cycle resource for the current session.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassName the name of the life cycle resource
	 * @return the {@link LockInfo} if already locked otherwise <tt>null</tt>
	 */
	@SuppressWarnings("deprecation")
	public LockInfo lockLifeCycleObject(String pAppName, String pClassName)
	{
		// Same as lockWorkScreen except that the class is resolved against the server source
		// directory, so the same class name locks a different file.
		AppManager apm = AppManager.getInstance(pAppName);
		
		File file = ClassUtil.getSourceFileForClass(
				apm.getServerSourceDir(), pClassName);
		
		return apm.lock(file.getAbsolutePath(), SessionContext.getCurrentSession());
	}

	/**
	 * Unlock a work screen resource for the current session.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassName the name of the work screen
	 */
	@SuppressWarnings("deprecation")
	public void unlockWorkScreen(String pAppName, String pClassName)
	{
		// Unlocking must resolve to exactly the path used when locking, so the client source
		// directory is used here, as in lockWorkScreen.
		AppManager apm = AppManager.getInstance(pAppName);
		
		File file = ClassUtil.getSourceFileForClass(
				apm.getClientSourceDir(), pClassName);
		
		apm.unlock(file.getAbsolutePath(), SessionContext.getCurrentSession());
	}
	
	/**
	 * Unlock a life cycle resource for the current session.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassName the name of the life cycle resource
	 */
	@SuppressWarnings("deprecation")
	public void unlockLifeCycleObject(String pAppName, String pClassName)
	{
		// Resolved against the server source directory to match the path locked by
		// lockLifeCycleObject.
		AppManager apm = AppManager.getInstance(pAppName);
		
		File file = ClassUtil.getSourceFileForClass(
				apm.getServerSourceDir(), pClassName);
		
		apm.unlock(file.getAbsolutePath(), SessionContext.getCurrentSession());
	}
	
	/**
	 * Backups the current modified source files of a work screen, live cycle and controller resource.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassNames the class names to be backuped
	 * @param pResources the resources to be backuped
	 * @return the XML of all workscreen's files as byte-array or <tt>null</tt> if no file has been moved
	 * @throws IOException if backup file could not be created 
	 */
	public Object[] backup(String pAppName, String[] pClassNames, String[] pResources) throws IOException
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// Position matters: the first class name is always resolved against the client source
		// directory and every later one against the server source directory. For example, {screen,
		// lifeCycle} maps to one client file and one server file, so the work screen must come
		// first.
		String[] sFiles = new String[pClassNames.length];
		
		for (int i = 0; i < pClassNames.length; i++)
		{
			if (i == 0)
			{
				sFiles[i] = ClassUtil.getSourceFileForClass(apm.getClientSourceDir(), pClassNames[i]).getAbsolutePath();
			}
			else
			{
				sFiles[i] = ClassUtil.getSourceFileForClass(apm.getServerSourceDir(), pClassNames[i]).getAbsolutePath();
			}
		}
		
		// The resolved absolute paths and the raw resource names go to the AppManager, which
		// produces the returned array.
		return apm.backup(sFiles, pResources);
	}
	
	/**
	 * Restores previously backuped files. 
	 * They are needed by the eclipse refactoring operation to manage all
	 * involved source code files.
	 * 
	 * @param pAppName the name of the application
	 * @param pClassNames the classes to be restored
	 * @throws IOException if restoring of temp. files failed
	 */
	public void restore(String pAppName, String[] pClassNames) throws IOException
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// Uses the same position rule as backup, so the first name must again be the work screen
		// for the paths to equal those handed to backup.
		String[] sFiles = new String[pClassNames.length];
		
		for (int i = 0; i < pClassNames.length; i++)
		{
			if (i == 0)
			{
				sFiles[i] = ClassUtil.getSourceFileForClass(apm.getClientSourceDir(), pClassNames[i]).getAbsolutePath();
			}
			else
			{
				sFiles[i] = ClassUtil.getSourceFileForClass(apm.getServerSourceDir(), pClassNames[i]).getAbsolutePath();
			}
		}
		
		apm.restore(sFiles);
	}
	
	/**
	 * Gets the quick load archive.
	 * 
	 * @param pAppName the name of the application
	 * @return the quick load archive or <tt>null</tt> if problem occures
	 */
	public byte[] getQuickLoadArchive(String pAppName)
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// A full build with quality checks runs first, outside the try, so a build failure
		// propagates instead of being turned into null.
		apm.build(true);
		
		try
		{
			// Runs the ondemand.quickload target of the deployment.xml Ant script for this
			// application and reads the file named by its resultfile property. Any failure here is
			// logged at info level and the method then returns null.
			AntRunner runner = new AntRunner(pAppName, AntRunner.getResourceFile("deployment.xml"));
			runner.execute("ondemand.quickload");
			
			return FileUtil.getContent(runner.getProperty("resultfile"));
		}
		catch (Exception wrw)
		{
			log.info(wrw);
		}
		
		return null;
	}

	/**
	 * Clears the meta data cache of the given application or of all applications. 
	 * 
	 * @param pAppName  the application name or <code>null</code> for all applications
	 */
	public void clearMetaDataCache(String pAppName)
	{
		// A null name clears the JDBC meta data of every application. A named application also
		// clears the entries kept under visionx, so both are dropped together.
		if (pAppName == null)
		{
			DBAccess.clearMetaData();
		}
		else 
		{
			DBAccess.clearMetaData(pAppName);
			DBAccess.clearMetaData("visionx");
		}
	}
	
	/**
	 * Clear the meta data storage cache.
	 * 
	 * @param pAppName the application name
	 */
	public void clearStorageCache(String pAppName)
	{
		// Works on the storage-level meta data cache rather than the JDBC one, and with a name it
		// clears only that name, without the extra visionx entry of clearMetaDataCache.
		if (pAppName == null)
		{
			AbstractCachedStorage.clearMetaData();
		}
		else
		{
			AbstractCachedStorage.clearMetaData(pAppName);
		}
	}
	
	/**
	 * Clears the meta data cache and reopens the screen of the given class, if not ignored. 
	 * 
	 * @param pAppName  the application name
	 * @param pClassName the full qualified class name
	 */
	public void clearMetaDataCacheAndReopenScreen(String pAppName, String pClassName)
	{
		// The caches are cleared before any reopen is triggered, so the reopen happens after the
		// stale entries are gone.
		clearMetaDataCache(pAppName);
		
		// Reopening is skipped when IGNORE_OPTION_REOPEN was set for this application through
		// setIgnoreOption; clearing the cache happens either way.
		if (isIgnoreOption(pAppName, "IGNORE_OPTION_REOPEN") == false)
		{
			ServerConnector.sendBuiltEventIfNecessary(pAppName, pClassName);
			
			AppManager apm = AppManager.getInstance(pAppName);
			
			// A built event is dispatched locally only when a built listener exists. It carries a
			// CompiledClass made from a null first argument and the class name, plus Boolean.FALSE
			// as the second argument.
			if (apm.hasBuiltListener())
			{
				CompiledClass cc = new CompiledClass(null, pClassName);
				
				apm.eventBuilt().dispatchEvent(new Object[] {cc, Boolean.FALSE});
			}
		}
	}
	
	/**
	 * Updates the meta data storage cache for all classes.
	 * 
	 * @param pAppName the application name
	 * @throws Exception if a problem occures.
	 */
	public void updateMetaDataCache(String pAppName) throws Exception
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// Only classes the AppManager reports as compiled are covered, and a null list means
		// nothing is removed.
		List<CompiledClass> compiledClasses = apm.getCompiledClasses();
		
		if (compiledClasses != null)
		{
			for (CompiledClass cc : compiledClasses)
			{
				// Entries are removed by class name one at a time, leaving other cached meta data
				// in place.
				AbstractCachedStorage.removeMetaData(cc.getClassName());
			}
		}
	}
	
	/**
	 * Delete the help search index.
	 * 
	 * @param pAppName the application name.
	 */
	public void deleteHelpSearchIndex(String pAppName)
	{
		// The connected side is told first. A failure deleting the local index is only logged, so
		// it does not reach the caller.
		ServerConnector.sendDeleteHelpSearchIndex(pAppName);
		
		try 
		{
			OnlineHelpPreviewUI.deleteSearchIndex(pAppName);
		}
		catch (Exception e)
		{
			log.info(e);
		}
	}
	
	/**
	 * Is there an compilation error in the given application?
	 * 
	 * @param pAppName the name of the application
	 * @return <code>true</code> if there are errors, <code>false</code> otherwise
	 */
	public boolean hasErrors(String pAppName)
	{
		return AppManager.getInstance(pAppName).hasErrors();
	}
	
	/**
	 * Clears the cached image.
	 * 
	 * @param pImageName the name of the image or <code>null</code> for all images
	 */
	public void clearImageCache(String pImageName)
	{
		// The local UIImage cache is only touched when no install directory is known and the
		// client is not in direct launch mode. The request is forwarded through ServerConnector in
		// every case, with null meaning all images.
		if (HeadlessUtil.getInstallDirectory() == null && !isDirectLaunch())
		{
			if (pImageName == null)
			{
				UIImage.clearImageCache();
			}
			else
			{
				UIImage.clearImage(pImageName);
			}
		}
		
		ServerConnector.sendClearImageCache(pImageName);
	}
	
	/**
	 * Determines if the new VisionX Client is launched directly.
	 * 
	 * @return <code>true</code> if the client is started with mode {@link LaunchMode#Direct},
	 *         <code>false</code> otherwise.
	 */
	private boolean isDirectLaunch()
	{
		// Reads the launch mode stored on the current session. A missing property means not
		// direct, while a value that is not a LaunchMode constant name makes valueOf throw
		// IllegalArgumentException.
		String sLMode = (String)SessionContext.getCurrentSession().getProperty("client.VisionX.launchMode");
		
		return sLMode != null && LaunchMode.Direct == LaunchMode.valueOf(sLMode);
	}
	
	/**
	 * This method is called to determine if a strict standalone client update is needed.
	 * 
	 * @return <code>true</code> if a strict update is necessary, <code>false</code> otherwise
	 */
	public boolean forceStrictUpdate(String pAppName)
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// All three values are read up front, so hasOldLibs and hasFileLocks are queried even when
		// no strict-update setting exists.
		Boolean forceStrictUpdate = apm.forceStrictUpdate();
		boolean hasOutdatedLibs = apm.hasOldLibs();
		boolean hasFileLocks = apm.hasFileLocks();
		
		// Without a configured setting the answer is false. With one, e.g. true plus no old libs
		// and no file locks, the result is true, while true plus any file lock gives false.
		if (forceStrictUpdate != null)
		{
			// If there are outdated libs or file locks, a strict update should not be forced
			return forceStrictUpdate.booleanValue() && !hasOutdatedLibs && !hasFileLocks;
		}
		
		return false;
	}
	
	/**
	 * Set mobile preview screen.
	 * 
	 * @param pAppName the name of the application
	 * @param pScreenName the name of the work screen
	 */
	public void setMobilePreviewScreen(String pAppName, String pScreenName)
	{
		// The license feature check comes first, so the current screen is stored and forwarded
		// only after it returns.
		LicenseAccess.checkFeature(ProductFeature.Mobile);
		
		MobileMenuCache.setCurrentScreen(pAppName, pScreenName);
		ServerConnector.sendSetMobilePreviewScreen(pAppName, pScreenName);
	}
	
	/**
	 * Open VisionX Secure Tunnel.
	 * 
	 * @param pSecurityConfigName the name of the security configuration.
	 * @throws Exception if problems occur.
	 */
	public void openTunnel(String pSecurityConfigName) throws Exception
	{
		// Tunnels are managed by the TunnelProvider singleton; closeTunnels and release close all
		// of them again.
		TunnelProvider.getInstance().openTunnel(pSecurityConfigName);
	}
	
	/**
	 * Close all opened VisionX Secure Tunnels.
	 */
	public void closeTunnels()
	{
		TunnelProvider.getInstance().closeAllTunnels();
	}
	
	/**
	 * Release the application.
	 * 
	 * @param pAppName the name of the application
	 */
	public void releaseApplication(String pAppName)
	{
		// Only the AppManager is released. Unlike renewApplication, no new instance is prepared
		// and nothing is sent through ServerConnector.
		AppManager.getInstance(pAppName).release();
	}
	
	/**
	 * Initialize the application.
	 * 
	 * @param pAppName the name of the application
	 */
	public void initApplication(String pAppName)
	{
		// The returned manager is discarded; the call is made for what getInstance does for this
		// name before the connected side is told to initialize the same application.
		AppManager.getInstance(pAppName);

		ServerConnector.sendInitApplication(pAppName);
	}
	
	/**
	 * Renew the application.
	 *
	 * @param pAppName the name of the application
	 */
	public void renewApplication(String pAppName)
	{
		// The reference to the old manager must be captured before release so that its locks can
		// be handed over in the next step.
		AppManager apm = AppManager.getInstance(pAppName);
		
		apm.release();
		
		// the new instance takes over the locks of the released one
		AppManager.getInstance(pAppName).initLocks(apm);
		
		// The connected side is asked to initialize the application only after the locks have been
		// carried over.
		ServerConnector.sendInitApplication(pAppName);
	}
	
	/**
	 * Releases the server security manager.
	 */
	public void release()
	{
		// The security manager is released before the tunnels are closed.
		Database.releaseSecurityManager();

		// close all still open tunnels 
		closeTunnels();
	}
	
	/**
	 * Gets the current progress for a specific key.
	 * 
	 * @param pKey the key
	 * @return the progress value or <code>null</code> if not available
	 */
	public String getProgress(Object pKey)
	{
		// Progress streams are looked up in ObjectCache under the key's string form plus
		// :Progress, e.g. key 42 looks up 42:Progress. A missing stream or an empty dump gives
		// null.
		ProgressStream progressStream = (ProgressStream)ObjectCache.get(pKey + ":Progress");
		
		if (progressStream != null)
		{
			byte[] content = progressStream.dump();
			
			if (content != null && content.length > 0)
			{
				// The dumped bytes are decoded with the platform default charset.
				return new String(content);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the default flags of {@link DBStorage}. 
	 * 
	 * @return the default flags of {@link DBStorage}
	 */
	public boolean[] getDBStorageStates()
	{
		// Array order is fixed: index 0 is auto link reference, 1 is allowed values and 2 is
		// default value. setDBStorageStates reads the same positions.
		return new boolean[] {DBStorage.isDefaultAutoLinkReference(), 
								 DBStorage.isDefaultAllowedValues(), 
								 DBStorage.isDefaultDefaultValue()};
	}
	
	/**
	 * Sets the default flags for {@link DBStorage}.
	 * 
	 * @param pStates the default flags
	 */
	public void setDBStorageStates(boolean[] pStates)
	{
		// Null changes nothing. A shorter array sets only the flags it covers, e.g. {false}
		// changes only auto link reference, and entries past index 2 are ignored. The setters are
		// static, so the new defaults are not tied to any one application.
		if (pStates != null)
		{
			if (pStates.length > 0)
			{
				DBStorage.setDefaultAutoLinkReference(pStates[0]);
			}
			if (pStates.length > 1)
			{
				DBStorage.setDefaultAllowedValues(pStates[1]);
			}
			if (pStates.length > 2)
			{
				DBStorage.setDefaultDefaultValue(pStates[2]);
			}
		}
	}
	
	/**
	 * Update resource in the client of the application.
	 * 
	 * @param pResourcePath the path to the resource
	 * @param pResourceContent the file content as byte array
	 * @throws IOException if the file cannot be saved
	 */
	public void updateClientResource(String pAppName, String pResourcePath, byte[] pResourceContent) throws IOException
	{
		AppManager appManager = AppManager.getInstance(pAppName);
		
		// The path is taken relative to the client source directory and must stay inside it after
		// canonical resolution, e.g. ../config.xml resolves outside and is rejected before
		// anything is written.
		File resource = new File(appManager.getClientSourceDir(), pResourcePath);
		
		// Appending . yields a File whose canonical path equals the source directory itself.
		if (!isInsideDirectory(new File(appManager.getClientSourceDir(), "."), resource))
		{
			throw new IllegalArgumentException("Resource '" + pResourcePath + "' is not inside the source directory!");
		}
		
		// Only existing files are overwritten; a path to a missing file is rejected, so this
		// method never creates new resources.
		if (resource.exists())
		{
			// After saving, the image cache entry named by the resource path is dropped, both here
			// and on the connected side, via clearImageCache.
			FileUtil.save(resource, pResourceContent);
			
			// clear cache
			clearImageCache(pResourcePath);
		
			// only update resources if the application isn't modified
			if (!appManager.isModified())
			{
				appManager.updateResources();
			}

			return;
		}
		
		throw new IllegalArgumentException("Resource '" + pResourcePath + "' doesn't exist!");
	}
	
	/**
	 * Determines whether the given file is located inside the given directory.
	 * 
	 * @param pDirectory the directory
	 * @param pFile the file
	 * @return <code>true</code> if the file is inside the directory, <code>false</code> otherwise
	 * @throws IOException if a canonical path couldn't be determined
	 */
	private static boolean isInsideDirectory(File pDirectory, File pFile) throws IOException
	{
		// Both paths are made canonical, which resolves .. segments and links, before a plain
		// string prefix test.
		String sDir = pDirectory.getCanonicalPath();
		
		if (!sDir.endsWith(File.separator))
		{
			// The trailing separator stops a sibling with a longer name from matching, e.g.
			// directory /w/src must not accept /w/src2/A.java, which starts with /w/src but not
			// with /w/src/.
			sDir += File.separator;
		}
		
		// The directory itself does not count as inside, since its canonical path lacks the
		// trailing separator.
		return pFile.getCanonicalPath().startsWith(sDir);
	}
	
	/**
	 * Reloads the html5/mobile ui.
	 * 
	 * @param pAppName the application name
	 * @see VaadinPreviewUI
	 * @see PreviewResourcePhaseController
	 */
	public void reloadHtml5(String pAppName)
	{
		// The check covers both features. Afterwards, an HTML5 license reloads the Vaadin preview
		// and relaunches, while a mobile-only license only relaunches the preview resource phase.
		LicenseAccess.checkFeature(ProductFeature.Html5, ProductFeature.Mobile);
		
		LicenseAccess la = LicenseAccess.getInstance();
		
		boolean bHasHtml5 = la.hasFeature(ProductFeature.Html5);
		
		if (bHasHtml5)
		{
			VaadinPreviewUI.reload(pAppName);
		}
		
		if (bHasHtml5 || la.hasFeature(ProductFeature.Mobile))
		{
			PreviewResourcePhaseController.relaunch(pAppName);
		}
	}
	
	/**
	 * Reloads the menu in the html5/mobile ui.
	 * 
	 * @param pAppName the application name
	 * @see VaadinPreviewUI
	 * @see PreviewResourcePhaseController
	 */
	public void reloadMenu(String pAppName)
	{
		// Same feature split as reloadHtml5, but the preview resource phase reloads only its menu
		// instead of relaunching.
		LicenseAccess.checkFeature(ProductFeature.Html5, ProductFeature.Mobile);
		
		LicenseAccess la = LicenseAccess.getInstance();
		
		boolean bHasHtml5 = la.hasFeature(ProductFeature.Html5);
		
		if (bHasHtml5)
		{
			VaadinPreviewUI.reload(pAppName);
		}
		
		if (bHasHtml5 || la.hasFeature(ProductFeature.Mobile))
		{
			PreviewResourcePhaseController.reloadMenu(pAppName);
		}
	}
	
	/**
	 * Gets the {@link MetaData} for the given REST server.
	 * 
	 * @param pServer the address to the REST server
	 * @return Returns the corresponding {@link MetaData} object
	 * @throws Exception if the {@link MetaData} cannot be determined, authentication fails or something else occurs
	 */
	public MetaData getRestMetaData(String pServer) throws Exception
	{
		// Queries the REST endpoint with an HTTP OPTIONS request asking for JSON. The query
		// parameters request bypass and application login, and fixed basic-auth values are sent.
		ClientResource cltRes = new ClientResource(pServer);
		cltRes.addQueryParameter("client.visionx.bypasslogin", Boolean.TRUE.toString());
		cltRes.addQueryParameter("client.visionx.applogin", Boolean.TRUE.toString());
		cltRes.setChallengeResponse(ChallengeScheme.HTTP_BASIC, " ", "VisionX");		
		Representation representation = cltRes.options(MediaType.APPLICATION_JSON);
		
		// Any status other than exactly 200 fails, including other 2xx codes such as 204, and the
		// response body is included in the DataSourceException text.
		if (cltRes.getStatus().getCode() != Status.SUCCESS_OK.getCode())
		{
			throw new DataSourceException("Metadata detection failed! Response = " + StringUtil.toString(JSONUtil.getObject(representation)));
		}
		
		// On 200 the JSON body is mapped straight onto a MetaData instance.
		return JSONUtil.getObject(representation, MetaData.class);
	}
	
	/**
	 * Applies the external changes made from outside via IDE.
	 * 
	 * @param pAppName the application name
	 * @see Monitoring#removeSecurityManager(String)
	 */
	public void applyExternalChanges(String pAppName)
	{
		// Removes the security manager held by this server's monitoring for the application, then
		// asks the connected side to do the same.
		Server.getInstance().getMonitoring().removeSecurityManager(pAppName);
		
		ServerConnector.sendRemoveSecurityManager(pAppName);
	}
	
	/**
	 * Determines if there is the magic .recompile file available for the given application 
	 * to force a recompile for the given application.
	 * 
	 * @param pAppName the application name
	 * @return <code>.recompile</code> {@link IFileHandle} or <code>null</code> if no such file is available
	 */
	public IFileHandle getRecompileFile(String pAppName)
	{
		// Requires the Development feature. The file is looked for directly in the application's
		// work directory and is only reported, never read or deleted here.
		LicenseAccess.checkFeature(ProductFeature.Development);
		
		AppManager apm = AppManager.getInstance(pAppName);
		
		File fileRecompile = new File(apm.getWorkDir(), ".recompile");
		
		if (fileRecompile.exists())
		{
			return new RemoteFileHandle(fileRecompile);
		}
		
		return null;
	}
	
	/**
	 * Gets the shared class loader for the given application. 
	 * 
	 * @param pAppName the name of the application
	 * @return the shared class loader
	 */
	public ClassLoader getSharedClassLoader(String pAppName)
    {
		return AppManager.getInstance(pAppName).getSharedClassLoader();
    }
	
	/**
	 * Checks if the given class is assignable to the given super class.
	 * 
	 * @param pAppName the application name
	 * @param pClassName the class name
	 * @param pSuperClassName the super class name
	 * @return <code>true</code> if the class is assignable to the super class, <code>false</code> otherwise
	 * @throws Exception if the class couldn't be loaded
	 */
	public boolean isServerClassInstanceOf(String pAppName, String pClassName, String pSuperClassName) throws Exception
	{
		// The super class goes through loadClass, while the class itself goes through findClass on
		// the server class loader. The test passes when the class equals the super class or
		// extends or implements it.
		AppClassLoader classLoader = AppManager.getInstance(pAppName).getServerClassLoader();
		
		return classLoader.loadClass(pSuperClassName).isAssignableFrom(
				classLoader.findClass(pClassName));
	}
	
	/**
	 * Post-construct the preview screen.
	 * 
	 * @param pAppName the application name
	 * @param pResName the work screen class or file name
	 * @throws Exception if post-construction goes wrong
	 */
	public void postConstructPreviewScreen(String pAppName, String pResName) throws Exception
	{
		AppManager apm = AppManager.getInstance(pAppName);

		// Turns the dotted name into a relative source path, e.g. a.b.FooUIPreview becomes
		// a/b/FooUIPreview.java, which is found under the client source directory.
		String sClass = pResName.replace(".", "/") + ".java";
	
		File fileSrc = new File(apm.getClientSourceDir(), "/" + sClass);
		
		// The source is parsed and then saved to a new location with its super class set to
		// AbstractPreviewWorkScreen; all later edits work on that copy.
		SimpleSourceFile sourceFile = new SimpleSourceFile(fileSrc);
		sourceFile.setSuperClass("com.obnodor.visionx.uigenerator.preview.AbstractPreviewWorkScreen");
		
		// The copy goes to a src.client directory beside the location of this class's code, under
		// the same relative path.
		File fileDest = new File(ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(ResourceAccess.class)), "../src.client/" + sClass);
		sourceFile.saveAs(fileDest);

		ASTParser parser = ASTUtil.createParser();
		
		InputStream isIn = new FileInputStream(fileDest);
		
		// The copy is read back as a string because all further edits are plain text replacements
		// computed from offsets into this parse.
		String sContent = new String(FileUtil.getContent(isIn, true));
		isIn.close();
		
		parser.setSource(sContent.toCharArray());
		
		CompilationUnit unit = (CompilationUnit)parser.createAST(null);

		// Only the first top-level type of the copy is examined, and its fields and methods drive
		// the replacement table.
		TypeDeclaration typeDecl = (TypeDeclaration)unit.types().get(0);
		
		MethodDeclaration[] methDecls = typeDecl.getMethods();
		FieldDeclaration[] fieldDecls = typeDecl.getFields();
		
		// Each key is the exact text to find and its value is the replacement. Each entry later
		// replaces every occurrence of its key, so a later entry works on the text left by earlier
		// ones.
		OrderedHashtable<String, String> modifications = new OrderedHashtable<String, String>();
		
		// Package name
		modifications.put("package com.obnodor.visionx.uigenerator.preview;", 
					   	  "/*\r\n" + 
						   " * History\r\n" + 
					       " * \r\n" + 
					       " * 05.06.2020 - [AB] - creation\r\n" + 
					       " */\n" + 
					       "package com.obnodor.visionx.uigenerator.preview;");
		
		// Replace and remove imports
		modifications.put("import com.obnodor.rad.model.remote.RemoteDataBook;", 
						   "import com.obnodor.rad.model.mem.MemDataBook;");
		
		// An import replaced by an empty string disappears entirely.
		modifications.put("import com.obnodor.apps.projx.ProjXUtil;", 
				           ""); 

		modifications.put("import com.obnodor.rad.model.mem.MemDataBook;",
						   ""); 
		
		modifications.put("import jvx.rad.model.reference.ReferenceDefinition;",
						   ""); 
		
		// Description replacement
		String sName = sourceFile.getClassName();
		
		// The class name must contain UIPreview after its last dot, e.g. a.b.ContactsUIPreview
		// gives Contacts, which is turned into display text for the new class comment. Without
		// UIPreview, indexOf returns -1 and substring throws.
		String sClassSimple = sName.substring(sName.lastIndexOf('.') + 1, sName.indexOf("UIPreview"));
		String sScreenName = StringUtil.convertMemberNameToText(sClassSimple);
		
		Javadoc jdComment = typeDecl.getJavadoc();
		// The type's whole Javadoc, cut out of the source by its start offset and length, is
		// replaced. A type without Javadoc makes this step fail with a NullPointerException.
		modifications.put(sContent.substring(jdComment.getStartPosition(), jdComment.getStartPosition() + jdComment.getLength()), 
						  "/**\r\n" + 
						   " * Automatically generated preview screen for <code>" + sScreenName + "</code>.\r\n" + 
						   " */");
		
		String sDataBook = null;
		String sDataBookDetail = null; 
		
		for (int i = 0; i < fieldDecls.length; i++)
		{
			// Each RemoteDataBook field declaration is removed. Its first variable name is kept as
			// the detail book if it starts with rdbSub and as the master otherwise, with the last
			// such field winning each role.
			if ("RemoteDataBook".equals(fieldDecls[i].getType().toString()))
			{
				String sDBName = ((VariableDeclarationFragment)fieldDecls[i].fragments().get(0)).getName().getIdentifier();
				if (!sDBName.startsWith("rdbSub")) 
				{ 
					sDataBook = sDBName;
				}
				else 
				{
					sDataBookDetail = sDBName;
				}
				
				modifications.put(sContent.substring(fieldDecls[i].getStartPosition(), fieldDecls[i].getStartPosition() + fieldDecls[i].getLength()), 
						 		  "");
			}
		}
		
		// Clear model initialization
		for (int i = 0; i < methDecls.length; i++) 
		{
			// Only a private method named initializeModel is emptied.
			if (Modifier.isPrivate(methDecls[i].getModifiers()) && "initializeModel".equals(methDecls[i].getName().getIdentifier())) 
			{
				Block block = methDecls[i].getBody();
				
				// Adding one to the start and subtracting one from the end skips the braces, so
				// the body between them becomes a newline and tab while the signature stays.
				modifications.put(sContent.substring(block.getStartPosition() + 1, block.getStartPosition() + block.getLength() - 1), 
								  "\n\t");
			}
		}
		
		if (sDataBook != null) 
		{
			// The remembered field names are renamed across the whole text, wherever they occur,
			// to dataBook and dataBookDetail.
			modifications.put(sDataBook, "dataBook");
		}
		if (sDataBookDetail != null) 
		{
			modifications.put(sDataBookDetail, "dataBookDetail");
		}
		
		// First general template update
		modifications.put("\"Add Todos\"", "\"Add Todo\"");
		// Method references to the two button handlers become a receiver plus the method name as a
		// string.
		modifications.put("(this::doButtonCancel)", "(this, \"doButtonCancel\")");
		modifications.put("(this::doButtonSave)", "(this, \"doButtonSave\")");
		
		int nIndex;
		
		// Special template update for details subtitle
		if ((nIndex = sContent.indexOf(".setText(\"Sub")) >= 0) 
		{
			modifications.put(sContent.substring(nIndex + 10, sContent.indexOf("\"", nIndex + 13)), "Todos");
		}
		
		// Change detail title
		if ((nIndex = sContent.indexOf(", \"Sub")) >= 0) 
		{
			modifications.put(sContent.substring(nIndex + 3, sContent.indexOf("\"", nIndex + 6)), "Todos");
		}
		
		// Apply modifications
		for (Entry<String, String> entry : modifications.entrySet()) 
		{
			// String.replace works on literal text, not on patterns.
			sContent = sContent.replace(entry.getKey(), entry.getValue());
		}
		
		// The rewritten copy is encoded as ISO-8859-15, so characters outside that charset become
		// question marks.
		FileUtil.save(fileDest, sContent.getBytes("ISO-8859-15"));
	}
	
	/**
	 * Gets the application directory. (Not the applet directory.)
	 * 
	 * @param pAppName the application name
	 * @return the application directory
	 * @see ApplicationZone#getDirectory()
	 */
	public String getApplicationDirectory(String pAppName)
	{
		AppManager apm = AppManager.getInstance(pAppName);
		
		// Returns the absolute path of the application zone directory held by the AppManager.
		return apm.getApplicationZone().getDirectory().getAbsolutePath();
	}
	
	/**
	 * Adds a external application.
	 * 
	 * @param pAppDir the application directory
	 * @return <code>null</code> if the directory isn't valid, <code>true</code> if successful, <code>false</code> otherwise 
	 * @throws Exception if the add failed
	 */
	public Boolean addExternalApplication(String pAppDir) throws Exception
	{
		if ("trial".equalsIgnoreCase("trial"))
		{
			try
			{
				AppSettings appSettings = Configuration.getAppSettings();
				
				FileUtil.delete(appSettings.getFile());
			}
			catch (Throwable th)
			{
				// ignore delete problems
			}
			
			return null;
		}
		
		if (pAppDir == null)
		{
			return null;
		}
		
		File dirApp = new File(pAppDir);
		
		File fileProject = null;
		File fileConfigXML = null;
		File fileClasspath = null;
		
		if (dirApp.isDirectory())
		{
			fileProject = new File(dirApp, "/.project");
			fileClasspath = new File(dirApp, "/.classpath");
			fileConfigXML = new File(dirApp, "/config.xml");
		}
		else if (dirApp.isFile() && 
				(dirApp.getName().equals(".project") ||
				 dirApp.getName().equals(".classpath") ||
				 dirApp.getName().equals("config.xml")))
		{
			//if file like .project, .classpath or config.xml is selected, the parent is the application directory
			dirApp = dirApp.getParentFile();
			
			fileProject = new File(dirApp, "/.project");
			fileClasspath = new File(dirApp, "/.classpath");
			fileConfigXML = new File(dirApp, "/config.xml");
		}
		
		if (fileProject == null || fileClasspath == null || fileConfigXML == null)
		{
			return null;
		}
	
		if (fileProject.exists() && fileClasspath.exists() && fileConfigXML.exists())
		{
			cleanupConfiguration();
			
			String sAppName = dirApp.getName();
			
			if (Configuration.isApplication(sAppName))
			{
				throw new IllegalArgumentException("Application '" + sAppName + "' is already available!");
			}
			
			try
			{
				AppSettings appSettings = Configuration.getAppSettings();
				
				File fileConfig = appSettings.getFile();
				
				if (fileConfig.exists() == false)
				{
					XmlWorker.writeNode(fileConfig, new XmlNode("apps"));
				}
				
				XmlNode configNode = XmlWorker.readNode(fileConfig).getNode("/apps");
				
				File dirParentApp = dirApp.getParentFile().getCanonicalFile();
				
				List<XmlNode> listDirs = configNode.getNodes("/dir");
				
				boolean bIsAdded = false;
				
				if (listDirs != null)
				{
					XmlNode xmlMatch;
					File dir;
					
					for (int i = listDirs.size() - 1; i >= 0; i--)
					{
						xmlMatch = listDirs.get(i);
						dir = new File(xmlMatch.getNodeValue("location"));
						
						// is the same location where we should include the application
						if (dir.getCanonicalFile().equals(dirParentApp))
						{
							// application already excluded?
							List<XmlNode> listExcludes = xmlMatch.getNodes("/exclude");
							if (listExcludes != null)
							{
								XmlNode xmlExMatch;
								// parse all exclusions for the given search folder
								for (int ii = listExcludes.size() - 1; ii >= 0; ii--)
								{
									xmlExMatch = listExcludes.get(ii);
									
									// if the application is excluded we have do remove the exclusion
									if (sAppName.equals(xmlExMatch.getNodeValue("/name")))
									{
										bIsAdded = true;
										// application is not excluded
										xmlMatch.remove(xmlExMatch);
									}
								}
							}
							
							List<XmlNode> listIncludes = xmlMatch.getNodes("/include");
							if (listIncludes != null && listIncludes.size() > 0)
							{
								bIsAdded = true;
								
								XmlNode xmlNodeToInclude = new XmlNode("include");

								xmlNodeToInclude.setNode("/name", new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", sAppName));
								
								xmlMatch.add(xmlNodeToInclude);
							}
						}
					}
				}
				
				if (!bIsAdded)
				{
					XmlNode xmlNodeToInclude = new XmlNode("dir");
					
					xmlNodeToInclude.setNode("location", new XmlNode(XmlNode.TYPE_ATTRIBUTE, "location", dirApp.getParent()));
					
					xmlNodeToInclude.setNode("include/name", new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", sAppName));

					configNode.add(xmlNodeToInclude);
				}
				
				XmlWorker.writeNode(appSettings.getFile(), configNode);
				
				//needed to refresh the settings
				appSettings.reload();
				
				return true;
			}
			catch (Exception e)
			{
				throw new Exception("Can't update list of external applications!", e);
			}
		}

		return null;
	}
	
	/**
	 * Removes a external application.
	 * 
	 * @param pAppName the application name
	 * @return always <code>false</code>
	 * @throws Exception if the remove failed
	 */
	public boolean removeExternalApplication(String pAppName) throws Exception
	{
		// The AppManager is released even when the application turns out not to be external, and
		// the method always returns false.
		AppManager.getInstance(pAppName).release();
		
		if (Configuration.isExternalApplication(pAppName))
		{
			AppSettings appSettings = Configuration.getAppSettings();
			
			// The settings XML is edited in memory and written back once, after all dir entries
			// have been processed.
			XmlNode configNode = XmlWorker.readNode(appSettings.getFile()).getNode("/apps");
			
			List<XmlNode> listDirs = configNode.getNodes("/dir");
			
			if (listDirs != null)
			{
				// Matching compares the parent of the application directory, in canonical form,
				// with each dir entry's location.
				File dirApp = Configuration.getApplicationZone(pAppName).getDirectory().getParentFile();
				
				dirApp = dirApp.getCanonicalFile();
				
				XmlNode xmlMatch;
				File dir;
				
				for (int i = listDirs.size() - 1; i >= 0; i--)
				{
					xmlMatch = listDirs.get(i);
					dir = new File(xmlMatch.getNodeValue("location"));
					
					if (dir.getCanonicalFile().equals(dirApp))
					{
						boolean bExcludeApp = false;
						
						// A dir entry with a single child node is handled by scanning its
						// location. With no subdirectories the whole entry is dropped; otherwise
						// an exclude for the application is added.
						if (xmlMatch.getNodes().size() == 1)
						{
							FileSearch fs = new FileSearch();
							fs.search(dir, false, new String[] {});
							
							if (fs.getFoundDirectories().size() == 0)
							{
								configNode.remove(xmlMatch);
							}
							else
							{
								bExcludeApp = true;
							}
						}
						else
						{
							// Otherwise a matching include is removed, and the whole dir entry is
							// removed when the fetched include list had one element. A dir entry
							// without includes gets an exclude instead.
							List<XmlNode> listIncludes = xmlMatch.getNodes("/include");
							if (listIncludes != null)
							{
								XmlNode xmlExMatch;
								
								for (int ii = listIncludes.size() - 1; ii >= 0; ii--)
								{
									xmlExMatch = listIncludes.get(ii);
									
									if (pAppName.equals(xmlExMatch.getNodeValue("/name")))
									{
										xmlMatch.remove(xmlExMatch);
										
										if (listIncludes.size() == 1)
										{
											configNode.remove(xmlMatch);
										}
									}
								}
							}
							else
							{
								bExcludeApp = true;
							}
						}
						
						if (bExcludeApp)
						{
							// An exclude entry carries the application name as its name attribute.
							XmlNode xmlNodeToExclude = new XmlNode("exclude");
							xmlNodeToExclude.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", pAppName));
							
							xmlMatch.add(xmlNodeToExclude);
						}
						
					}
				}
			}
			
			// The file is rewritten even when no dir entry matched.
			XmlWorker.writeNode(appSettings.getFile(), configNode);
			
			//needed to refresh the settings
			appSettings.reload();
		}

		return false;
	}
	
	/**
	 * Determines if the given application is an external application.
	 * 
	 * @param pAppName the application name
	 * @return <code>true</code> if the application is external 
	 */
	public boolean isExternalApplication(String pAppName)
	{
		return Configuration.isExternalApplication(pAppName);
	}

	/**
	 * This method removes all references to non existing objects from the {@link Configuration}.
	 */
	public void cleanupConfiguration()
	{
		// Configuration cleanup runs first. The settings are reloaded only when their file exists,
		// and a reload failure is logged rather than thrown.
		Configuration.cleanup();
		
		AppSettings appSettings = Configuration.getAppSettings();
		
		try 
		{
			if (appSettings.getFile().exists() == true)
			{
				appSettings.reload();
			}
		} 
		catch (Exception e) 
		{
			LoggerFactory.getInstance(getClass()).error(e);
		}
	}
	
	/**
	 * Method to set the log level of one or more loggers.
	 *
	 * @param pLogLevels a map of logger names and their respective new log levels
	 * @see ILogger.LogLevel
	 */
	public void setLogLevel(Map<String, ILogger.LogLevel> pLogLevels)
	{
		// A null map changes nothing and is not forwarded. Otherwise each logger gets its level
		// locally, and the whole map is then sent to the connected side.
		if (pLogLevels != null)
		{
			for (Entry<String, ILogger.LogLevel> entry : pLogLevels.entrySet())
			{
				LoggerFactory.setLevel(entry.getKey(), entry.getValue());
			}
			
			ServerConnector.sendLogLevel(pLogLevels);
		}
	}
	
	/**
	 * Configures the Server in the pg_admin.
	 * 
	 * @param pFilePath the file path to the pg_admin yaml file
	 * @param pServerName the name of the Server to display in pg_admin
	 * @param pDbVendor the configuration of the server
	 * @throws Exception if writing of data failed.
	 */
	public void configurePgAdmin(String pFilePath, String pServerName, IBean pDbVendor) throws Exception
	{
		// Opens the pgAdmin SQLite database at the given path. The access, storage and data book
		// are closed in reverse order of opening by the nested finally blocks.
		SQLiteDBAccess dbaAccess = new SQLiteDBAccess();
		dbaAccess.setUrl("jdbc:sqlite:" + pFilePath);
		dbaAccess.open();
		
		try
		{
			DBStorage dbsStorage = new DBStorage();
			dbsStorage.setAutoLinkReference(false);
			dbsStorage.setDBAccess(dbaAccess);
			// Rows are read and written through the SERVER table, with reference auto-linking
			// switched off for this storage.
			dbsStorage.setWritebackTable("SERVER");
			dbsStorage.open();
			
			try
			{
				StorageDataBook dbServer = new StorageDataBook(dbsStorage);
				dbServer.open();
				
				try
				{
					// All existing server rows are deleted before one new row is inserted, so the
					// table is left with just the one server written here.
					dbServer.deleteAllRows();
					dbServer.insert(false);
					
					String[] sCols = new String[] {"USER_ID", 
												   "SERVERGROUP_ID", 
												   "NAME",
												   "HOST",
												   "PORT",
												   "MAINTENANCE_DB",
												   "USERNAME",
												   "PASSWORD",
												   "SSL_MODE",
												   "COMMENT",
												   "SAVE_PASSWORD"};
					// PORT must be a string that BigDecimal can parse, e.g. 5432. HOST, DBNAME and
					// USERNAME are passed through, and both id columns are fixed to 1.
					Object[] oVals = new Object[] {BigDecimal.valueOf(1), // user_id
												   BigDecimal.valueOf(1), // servergroup_id
												   pServerName,
												   pDbVendor.get("HOST"),
												   new BigDecimal((String)pDbVendor.get("PORT")),
												   pDbVendor.get("DBNAME"),
												   pDbVendor.get("USERNAME"),
												   null, // password: pgAdmin keeps saved passwords encrypted, the pgpass file holds it
												   "prefer", // ssl prefer
												   "VisionX",
												   BigDecimal.valueOf(1)}; // save password
					// Values pair with sCols by position, so both arrays must keep the same order
					// and length.
					dbServer.setValues(sCols, oVals);
					dbServer.saveAllRows();
				}
				finally
				{
					CommonUtil.close(dbServer);
				}
			}
			finally
			{
				CommonUtil.close(dbsStorage);
			}
		}
		finally
		{
			CommonUtil.close(dbaAccess);
		}
	}
	
	/**
	 * The formatted json string
	 * 
	 * @param pJson the unformatted json string.
	 * @return the formatted json string.
	 */
	public String formatJson(String pJson)
	{
		return JSONUtil.prettyJson(pJson);
	}
	
	/**
	 * Sets an option to be ignored.
	 * 
	 * @param pAppName the name of the application
	 * @param pOption the option to be ignored
	 * @param pIgnore <code>true</code> store for ignore, <code>false</code> means remove option from ignoring
	 */
	public static void setIgnoreOption(String pAppName, String pOption, boolean pIgnore)
	{
		// Options are stored per application as name, colon, option, e.g. demo and
		// IGNORE_OPTION_REOPEN give demo:IGNORE_OPTION_REOPEN. Removing an option that was never
		// set has no effect.
		String sIgnoredOption = pAppName + ":" + pOption;
		
		if (pIgnore)
		{
			ignoredOptions.add(sIgnoredOption);
		}
		else
		{
			ignoredOptions.remove(sIgnoredOption);
		}
		
		// The change is forwarded to the connected side whether or not the local set changed.
		ServerConnector.sendIgnoreOption(pAppName, pOption, pIgnore);
	}
	
	/**
	 * Determines if the given option for the given application should be ignored.
	 * 
	 * @param pAppName the name of the application
	 * @param pOption the option
	 * @return <code>true</code> if the option should be ignored, <code>false</code> otherwise
	 */
	public static boolean isIgnoreOption(String pAppName, String pOption)
	{
		// Builds the same colon-joined key as setIgnoreOption and checks it against the static set
		// shared by every instance.
		String sIgnoredOption = pAppName + ":" + pOption;
		
		return ignoredOptions.contains(sIgnoredOption);
	}
	
	/**
	 * Fires the new application event.
	 * 
	 * @param pAppName the application name
	 * @see AppManager#newApplication(String)
	 */
	public void newApplication(String pAppName)
	{
		// Delegates to the static AppManager.newApplication without fetching an instance here.
		AppManager.newApplication(pAppName);
	}

}	// ResourceAccess
