/*
 * Manages one application's source trees, compiled classes, library folders and class loaders,
 * with one instance per application name, or per name and HTTP session, kept in a static table.
 * getOrCreate runs a one-time license check before the first instance is built, and the
 * constructor lays out the directories under the application zone and uses refreshState to decide
 * whether sources must be compiled. build compiles through a lazily created JDTCompiler, writes a
 * .recompile marker on errors, backs up sources, drops the loaders that hold changed classes and
 * records the build in .lastBuild for checkLastBuildFile. The loaders chain as parent → shared →
 * application → client or clientserver, with server hanging directly on shared, and each is
 * rebuilt on demand after being dropped. performUpdate aligns the application's framework jars
 * with those shipped in the VISIONX zone, then rebuilds, and undoes the file changes when that
 * build fails.
 */
package com.obnodor.visionx.server;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.rad.server.http.HttpContext;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.FileWatchdog;
import com.obnodor.util.IValidatable;
import com.obnodor.util.ObjectCacheInstance;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.beans.LockInfo;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.persist.ast.JavaSource;
import com.obnodor.visionx.server.compiler.ResourceManager;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.server.compiler.jdt.JDTCompiler;
import com.obnodor.visionx.server.event.AppManagerHandler;
import com.obnodor.visionx.server.event.type.IBuiltListener;
import com.obnodor.visionx.server.event.type.ICreatedListener;
import com.obnodor.visionx.server.event.type.IDeletedListener;
import com.obnodor.visionx.server.http.VaadinPreviewUI;
import com.obnodor.visionx.server.http.rest.PreviewResourcePhaseController;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.server.migration.AppMigrationManager;
import com.obnodor.visionx.server.migration.DBMigrationManager;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.object.PackageRename;
import com.obnodor.visionx.util.CategorizedProblem;
import com.obnodor.visionx.util.ClassUtil;
import com.obnodor.visionx.util.ManifestInfo;
import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.util.SharedUtil;

import com.vaadin.ui.UI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jvx.rad.application.ILauncher;
import jvx.rad.model.ModelException;
import jvx.rad.server.ISession;
import jvx.rad.server.ServerContext;
import jvx.rad.server.SessionContext;

import org.apache.commons.codec.binary.Base64;

/**
 * The {@code AppManager} manages the sources, builds, class loaders and libraries of an application.
 */
public final class AppManager implements IValidatable
{

    /** the working directory name. */
    public  static final String DIRNAME_WORK = "work";

    /** the name of VisionX. */
    public  static final String VISIONX      = "visionx";

    /** the log. */
    static ILogger LOGGER = LoggerFactory.getInstance(AppManager.class);
    
    /** all instances of the {@code AppManager}.  */
    private static Hashtable<String, AppManager> instances = new Hashtable<String, AppManager>();

    /** the objectcache */
    private static ObjectCacheInstance objectCache = new ObjectCacheInstance();

    /** handler for the built events. */
    private static Hashtable<String, AppManagerHandler<IBuiltListener>> builtHandlers = new Hashtable<String, AppManagerHandler<IBuiltListener>>();

    /** the applications whose resources were already updated. */
    private static HashMap<String, Boolean> updatedApps = new HashMap<String, Boolean>();

    /** the classloaders. */
    private ArrayUtil<WeakReference<AppClassLoader>> classLoaderRefs = new ArrayUtil<WeakReference<AppClassLoader>>();
    
    /** the map contains all compiled problems, the owner can be any object or a String. */
    private WeakHashMap<Object, List<Problem>> problemsByOwner = null; 
    
    /** the lockmap. */
    private Hashtable<String, ResourceLock> locks = new Hashtable<String, ResourceLock>();
    
    /** the revisionmap. */
    private Hashtable<String, Integer> revisionCounters = new Hashtable<String, Integer>();
    
    /** the application zone. */
    private ApplicationZone zone;
    
    /** the key. */ 
    AppKey key;
    
    /** the work directory. */ 
    File workDir;
    
    /** the client source directory. */
    private File clientSourceDir; 

    /** the shared source directory. */
    private File sharedSourceDir;

    /** the protected source directory. */
    private File protectSourceDir;

    /** the client class directory. */
    private File clientClassDir;

    /** the server source directory. */
    private File serverSourceDir; 

    /** the server class directory. */
    private File serverClassDir;

    /** the shared libs directory. */
    private File sharedLibDir;
    
    /** the shared class directory. */
    private File sharedClassDir;

    /** the protected class directory. */
    private File protectClassDir;
    
    /** the current client libs directory. */
    private File clientLibDir;

    /** the current client external libs directory. */
    private File clientLibDirExt;

    /** the current server libs directory. */
    private File serverLibDir;
    
    /** the current server external libs directory. */
    private File serverLibDirExt;

    /** the module directory. */
    private File moduleDir;

    /** the module libs directory. */
    private File moduleLibDir;
    
    /** the add-ons directory. */
    private File addOnsDir;
    
    /** the resource directory. */
    private File resourcesDir;
    
    /** the templates directory, relative to the resouces directory. */
    private File templatesDir;

    /** the loader. */
    private AppClassLoader applicationLoader = null, clientLoader = null, serverLoader = null, sharedLoader = null, clientServerLoader = null;
    
    /** the compiler. */
    private JDTCompiler compiler = null;
    
    /** the resourcemanager. */
    private ResourceManager resourceManager = null;
    
    /** the map contains all found manifest. */
    private HashMap<String, ManifestInfo> manifests = new HashMap<String, ManifestInfo>();

    /** the shared handler. */
    AppManagerHandler<IBuiltListener> builtHandler;
    
    /** the AppManagerHandler for delete events. */
    private static AppManagerHandler<IDeletedListener> deletedHandler;
    
    /** the AppManagerHandler fro created events. */
    private static AppManagerHandler<ICreatedListener> createdHandler;
    
    /** the last build problems. */
    private List<Problem> lastProblems = null;
    
    /** the resource hash. */
    private static String resourceHash;
    
    /** the name of the React UI hash file. */
    private static String reactUiHash;

    /** the timestamp for the last build. */
    private long lastBuildTime;
    
    /** the timestamp for the last finished build. */
    private long lastBuildFinished = -1;

    /** the last update check. */
    private long lastUpdateCheck;
    
    /** the last session access */
    private long lastAccess;

    /** the last rename check. */
    private long lastRenameCheck = -1;
    
    /** is first build. */
    private boolean firstBuild = true;
    
    /** are the sources modified. */
    private boolean modified = false;

    /** the deleted flag. */
    private boolean deleted = false;
    
    /** the locked flag. */
    private boolean locked = false;
    
    /** the rename flags. */
    private boolean renamePackages = false;
    /**
     * Reset to false at the start of every buildProblems call and set again only in build after a
     * package-rename retry, when an error still refers to a missing type or to an indirect
     * javax.rad. reference; read through isMissingTypeState.
     */
    private boolean missingType = false;
    
    /** the VisionX flag. */
    private boolean visionX = false;
    
    /** the licensecheck flag. */
    private static boolean licenseChecked = false;

    /** the upToDateChecked flag. */
    private boolean upToDateChecked = false;

    /** the resourceChanged flag. */
    private static boolean resourcesChanged = false, webContentChanged = false;
    
    /** the resourceChecked flag. */
    private static boolean resourcesChecked = false;

    /** the checkLastBuildTime. */
    private static boolean checkLastBuild = false;
    
    /** is the compiler running? */
    private boolean compiling = false;
    
    /** whether the libraries are being configured. */
    private boolean resolvingLibs = false;
    
    /** the platform type. */
    private static boolean windows;

    /** whether shared sources are used. */
    private boolean useSharedSource = false;
    
    /** whether protected sources are used. */
    private boolean useProtectSource = false;
    
    /**
     * Detects Windows once from the os.name property, so unhideFile only touches the DOS hidden
     * attribute there; if the property is missing, the resulting exception is ignored and windows
     * stays false.
     */
    static
    {
        try
        {
            windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        }
        catch (Exception ex)
        {
            // ignore
        }
    }
    
    /** 
     * Constructor.
     * 
     * @param pAppKey The name for the application.
     */
    private AppManager(AppKey pAppKey)
    {
        // The zone is looked up by the plain application name. A failed lookup is rethrown as
        // RuntimeException, and since the constructor then never returns, getOrCreate never stores
        // a half-built instance in its table.
        try
        {
            zone = Configuration.getApplicationZone(pAppKey.appName);
        }
        catch (Exception ex)
        {
            LOGGER.debug("Invalid application: ", pAppKey.appName);
            throw new RuntimeException("Invalid application!", ex);
        }
        
        // A zone that exists but reports itself invalid is rejected before any directory is
        // created.
        if (!zone.isValid())
        {
            throw new RuntimeException("Invalid application (configuration)!");
        }
        
        key = pAppKey;
        
        File dir = zone.getDirectory();
        
        // The VISIONX zone skips the .delete and .locked markers and the update-check timestamp;
        // elsewhere build, backup, delete and the source methods return early for it, so it is
        // never compiled or changed through this class.
        visionX = isVisionX(zone.getName());
        
        if (!visionX)
        {
            // The .delete and .locked marker files are read only here, once per instance; creating
            // or removing them later does not change an existing instance until it is released and
            // recreated.
            deleted = new File(dir, ".delete").exists();
            locked = new File(dir, ".locked").exists();
        }
        
        workDir = new File(dir, DIRNAME_WORK);
        // Created eagerly because all markers (.recompile, .force, .updatelibs, .lastBuild, md5
        // files), the class directories and the session copies live below it.
        workDir.mkdirs();

        if (!visionX)
        {
            // The modification time of .lastUpdateCheck carries lastUpdateCheck across restarts;
            // -1 means never checked, and since -1 + 30000 is in the past, the 30-second throttle
            // in performUpdate does not apply to the first check.
            File lastCheckFile = new File(workDir, ".lastUpdateCheck");
            
            if (lastCheckFile.exists())
            {
                lastUpdateCheck = lastCheckFile.lastModified();
            }
            else
            {
                lastUpdateCheck = -1;
            }
        }        
        
        // Library and source folders sit directly under the zone directory, while class folders
        // sit under work/classes, so deleting the parent of clientClassDir in buildProblems
        // removes every compiled tree at once.
        sharedLibDir    = new File(dir, "/libs");
        clientLibDir    = new File(dir, "/libs/client");
        clientLibDirExt = new File(dir, "/libs/client/ext");
        serverLibDir    = new File(dir, "/libs/server");
        serverLibDirExt = new File(dir, "/libs/server/ext");
        clientSourceDir = new File(dir, "/src.client/");
        serverSourceDir = new File(dir, "/src.server/");
        sharedSourceDir = new File(dir, "/src.shared/");
        protectSourceDir = new File(dir, "/src.protect/");
        clientClassDir  = new File(workDir, "/classes/client/");
        serverClassDir  = new File(workDir, "/classes/server/");
        sharedClassDir  = new File(workDir, "/classes/shared/");
        protectClassDir  = new File(workDir, "/classes/protect/");
        moduleDir = new File(dir, "/modules");
        // The modules folder is created for every zone, including VISIONX, but modules/libs only
        // for applications.
        moduleDir.mkdir();
        moduleLibDir    = new File(moduleDir, "/libs");
        
        if (!visionX)
        {
            moduleLibDir.mkdirs();
        }
        
        resourcesDir    = new File(dir, "/resources");
        addOnsDir       = new File(resourcesDir, "/addons");
        templatesDir    = new File(resourcesDir, "/templates");
       
        // Shared sources are used when src.shared exists; protected sources additionally require
        // IDE mode. Both flags are fixed for the lifetime of the instance and gate every place
        // that compiles, copies, loads or cleans those trees.
        useSharedSource    = sharedSourceDir.exists();
        useProtectSource    = SharedUtil.isIDEMode() && protectSourceDir.exists();

        // Migration receives the instance after all directory fields are set and before
        // refreshState computes the compile state.
        AppMigrationManager.convert(this);
        
        // For the VISIONX zone, .jvm stores the java.class.version of the last JVM. When the file
        // is missing, cannot be read or written, or holds a different value, every visible
        // application's work/classes is deleted so all classes are recompiled for the running JVM;
        // an empty file leaves clean false.
        if (visionX)
        {
            File jvmFile = new File(workDir, ".jvm");
            unhideFile(jvmFile);
            
            String classVersion = System.getProperty("java.class.version");
            boolean clean = false;
            
            try
            {
                // Only the first ten bytes are read, so a stored value longer than that compares
                // unequal and triggers a clean.
                byte[] content = new byte[10];
                
                if (jvmFile.exists())
                {
                    FileInputStream in = new FileInputStream(jvmFile);
                    try
                    {
                        int len = in.read(content);
                        
                        if (len > 0)
                        {
                            // Example: a stored value of 52.0 with a running JVM reporting 61.0
                            // gives clean = true; equal values give false.
                            clean = !classVersion.equals(new String(content, 0, len, "UTF-8")); 
                        }
                    }
                    finally
                    {
                        CommonUtil.close(in);
                    }
                }
                else
                {
                    clean = true;
                }

                // The current class version is written back on every start, so the next start
                // compares against this JVM.
                FileOutputStream out = new FileOutputStream(jvmFile);
                
                try
                {
                    out.write(classVersion.getBytes("UTF-8"));
                }
                finally
                {
                    CommonUtil.close(out);
                }
            }
            catch (Exception ex)
            {
                clean = true;
            }
            
            if (clean)
            {
                // listApplicationDirs leaves out the VISIONX zone itself and hidden or deleted
                // applications, so only their compiled classes survive a JVM change.
                for (File applicationDir : listApplicationDirs(ApplicationListOption.Visible))
                {
                    FileUtil.delete(new File(applicationDir, "work/classes/"));
                }
            }
        }
        
        // Called before the session redirect below, so the compile state is computed on the shared
        // source and class folders; a new session copy is marked modified separately.
        refreshState();
        
        // A checker thread is started only when the visionx.appmanager.httpSession system property
        // is true, which is also the condition under which createAppKey adds session ids.
        startOldSessionChecker();

        // With a session id this instance works on a private copy of the sources and classes under
        // work/sessions/<id>, so edits in one HTTP session do not reach the shared source tree or
        // other sessions.
        if (pAppKey.sessionId != null)
        {
            LOGGER.info("Using http Session ", pAppKey.sessionId, " for AppManager instance!");
            
            File sessionWorkDir = new File(workDir, "/sessions/" + pAppKey.sessionId);
            
            try
            {
                // The canonical comparison rejects ids such as ../x that would resolve outside
                // work/sessions; the trailing separator stops a sibling folder like sessionsX from
                // passing the prefix test.
                String sessionsPath = new File(workDir, "sessions").getCanonicalPath() + File.separator;
                
                if (!sessionWorkDir.getCanonicalPath().startsWith(sessionsPath))
                {
                    throw new RuntimeException("Invalid session!");
                }
            }
            catch (IOException ex)
            {
                throw new RuntimeException("Invalid session!", ex);
            }
            
            sessionWorkDir.mkdirs();
            
            File orgClientSourceDir = clientSourceDir;
            File orgServerSourceDir = serverSourceDir;
            File orgSharedSourceDir = sharedSourceDir;
            File orgProtectSourceDir = protectSourceDir;
            
            // An existing session src.client is taken as a sign that an earlier instance for this
            // session already copied the sources, so the copy is skipped and earlier session edits
            // survive.
            boolean copyNecessary = true;
            clientSourceDir = new File(sessionWorkDir, "/src.client/");
            
            if (clientSourceDir.exists())
            {
                copyNecessary = false;
            }
            else
            {
                clientSourceDir.mkdir();
            }
            
            // Server and shared source folders and client and server class folders are always
            // redirected into the session folder; shared and protected class folders only when
            // those trees are in use.
            serverSourceDir = new File(sessionWorkDir, "/src.server/");
            serverSourceDir.mkdir();
            sharedSourceDir = new File(sessionWorkDir, "/src.shared/");
            sharedSourceDir.mkdir();
            clientClassDir  = new File(sessionWorkDir, "/classes/client/");
            clientClassDir.mkdirs();
            serverClassDir  = new File(sessionWorkDir, "/classes/server/");
            serverClassDir.mkdir();
            
            if (useSharedSource)
            {
                sharedClassDir  = new File(sessionWorkDir, "/classes/shared/");
                sharedClassDir.mkdir();
            }

            if (useProtectSource)
            {
                protectClassDir  = new File(sessionWorkDir, "/classes/protect/");
                protectClassDir.mkdir();
            }
            
            if (copyNecessary)
            {
                try
                {
                    FileUtil.copy(orgClientSourceDir, clientSourceDir);
                    FileUtil.copy(orgServerSourceDir, serverSourceDir);

                    if (useSharedSource)
                    {
                      FileUtil.copy(orgSharedSourceDir, sharedSourceDir);
                    }
                    
                    if (useProtectSource)
                    {
                    	FileUtil.copy(orgProtectSourceDir, protectSourceDir);
                    }
                    
                    // A fresh copy has no matching classes in the session class folders, so it is
                    // marked modified to force the first build.
                    setModified();
                }
                catch (IOException ex)
                {
                    // On a copy failure the whole session folder is removed, so the next attempt
                    // does not mistake a partial copy for a finished one, and the constructor
                    // fails.
                    LOGGER.error(ex);
                    
                    //cleanup
                    FileUtil.delete(sessionWorkDir);
                    throw new RuntimeException("Can't prepare source files for session!");
                }
            }
        }
        
        // Starts the 15-minute idle window that isValid measures for session instances;
        // getOrCreate refreshes it on each cache hit.
        lastAccess = System.currentTimeMillis();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // resetState(false) drops the compiler and loaders without notifying remote servers;
            // any failure is swallowed so super.finalize still runs.
            resetState(false);
        }
        catch (Throwable th)
        {
            // ignore
        }
        super.finalize();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid()
    {
    	// Instances without a session id never expire.
    	if (key.sessionId == null)
    	{
    		return true;
    	}
    	
    	// A session instance is valid while its last access is less than 15 minutes (900000 ms)
    	// old; an expired one releases its loaders and deletes its session folder right away,
    	// before returning false.
    	boolean valid = (lastAccess + 15 * 60 * 1000 > System.currentTimeMillis());
    	
    	if (!valid)
    	{
            releaseSession();
    	}
    	
        return valid;
    }
    
    /**
     * Gets the instance of the {@code AppManager} for the given name.
     * 
     * @param pApp the (case sensitive) application name.
     * @return the instance.
     */
    public static AppManager getInstance(String pApp)
    {
        // checkAccess rejects null and any casing of the VISIONX name, so that zone is only
        // reachable through getVisionX and internal calls.
        checkAccess(pApp);
        
        return getOrCreate(pApp);
    }
    
    /**
     * Checks if the {@code AppManager} instance is already available.
     * 
     * @param pApp The (case sensitive) application name.
     * @return whether the instance is available.
     */
    public static boolean hasInstance(String pApp)
    {
        checkAccess(pApp);
        
        // The cache key may include the current HTTP session id, so the answer depends on the
        // session context of the calling thread.
        return instances.containsKey(createAppKey(pApp).cacheKey);
    }
    
    /**
     * Gets the VisionX instance of the {@code AppManager}.
     * 
     * @return VisionX instance.
     */
    public static AppManager getVisionX()
    {
        try
        {
            // Errors from the license observer start-up are only logged; the VISIONX instance is
            // still returned.
            LicenseObserver.startup();
        }
        catch (Throwable th)
        {
            LoggerFactory.getInstance(LicenseObserver.class).error(th);
        }
        
        return getOrCreate(VISIONX);
    }
    
    /**
     * Gets the instance of the {@code AppManager} for the given application. 
     * If no {@code AppManager} exists, a new one will be created.
     * 
     * @param pApp The application name.
     * @return the instance.
     */
    private static AppManager getOrCreate(String pApp)
    {
        // The key is built outside the lock from the current thread's session context; lookup and
        // creation then happen under the instances monitor, so two threads cannot create two
        // managers for the same key.
        AppKey key = createAppKey(pApp);
        
        synchronized (instances)
        {
            AppManager instance = instances.get(key.cacheKey);
            
            if (instance == null)
            {
                // The license check runs once per JVM, on the first instance creation;
                // licenseChecked is set only after both phases pass, so a failure is retried on
                // the next creation attempt.
                if (!licenseChecked)
                {
                    try
                    {
                        // First phase: each table entry is hex-decoded and gunzipped into a
                        // resource name, and that resource's bytes are added to one MD5 hash; an
                        // entry that fails to decode is hashed under its raw value, and a missing
                        // resource aborts the check.
                        String[] ids = EncodedClassTable.getEncodedClasses();
                        String clzName;
                        
                        SecureHash hash = new SecureHash("MD5");
                        
                        for (int i = 0; i < ids.length; i++)
                        {
                            clzName = ids[i];
                            
                            try
                            {
                                byte[] bidClzName = CodecUtil.decodeHexAsBytes(clzName);
                                
                                ByteArrayInputStream bais = new ByteArrayInputStream(bidClzName);
                                
                                GZIPInputStream gzi = new GZIPInputStream(bais);
                                
                                String decodedName = new String(FileUtil.getContent(gzi, true), "UTF-8");

                                hash.add(ResourceUtil.getResourceAsStream(decodedName));
                                
                                // Decoded names replace the table entries in place, so the caller
                                // check below searches the plain resource paths.
                                ids[i] = decodedName;
                            }
                            catch (Exception ex)
                            {
                                try
                                {
                                    hash.add(ResourceUtil.getResourceAsStream(clzName));
                                }
                                catch (Exception ex2)
                                {
                                    throw new Exception();
                                }
                            }
                        }
                        
                        // The combined hash over all resources must equal the build id stored in
                        // the table.
                        if (!EncodedClassTable.getBuildId().equals(hash.getHash()))
                        {
                            throw new Exception();
                        }
                        
                        // The class of the frame that creates this exception, or the next frame
                        // when that one is SecurityChecks, must appear in the table as a resource
                        // path of the form /a/b/C.class.
                        Exception ex = new Exception();
                        StackTraceElement[] stackTrace = ex.getStackTrace();
                        
                        if (stackTrace == null || stackTrace.length < 2)
                        {
                            throw ex;
                        }
                        
                        String className = stackTrace[0].getClassName();

                        if ("com.obnodor.visionx.SecurityChecks".equals(className))
                        {
                            className = stackTrace[1].getClassName();
                        }
                        
                        if (ArrayUtil.indexOf(ids,  "/" + className.replace(".", "/") + ".class") < 0)
                        {
                            throw ex;
                        }
                    }
                    catch (Throwable th)
                    {
                        // Every failure of the first phase ends in the same AnonymousException,
                        // and the cause is not attached.
                        throw new AnonymousException("License violated!");
                    }
                    
                    try
                    {
                        ApplicationZone zone = Configuration.getApplicationZone(VISIONX);
                        
                        // The license file is first looked for as license.xml in the VISIONX zone
                        // directory.
                        File licenseFile = new File(zone.getDirectory(), "license.xml");
                        
                        Exception ex = new Exception();
                        StackTraceElement[] stackTrace = ex.getStackTrace();
                        
                        if (stackTrace == null || stackTrace.length < 2)
                        {
                            throw ex;
                        }
                        
                        String className = stackTrace[0].getClassName();

                        // The fallbacks, visionx/license.xml under the user home and then the path
                        // in the visionx_license environment variable, are only tried when the
                        // current frame is not SecurityChecks; each is consulted only while the
                        // previous candidate is missing.
                        if (!"com.obnodor.visionx.SecurityChecks".equals(className))
                        {
                            if (!licenseFile.exists())
                            {
                                licenseFile = new File(System.getProperty("user.home"), "/visionx/license.xml");
                            }

                            if (!licenseFile.exists())
                            {
                                String lic = System.getenv("visionx_license");
                                
                                if (lic != null)
                                {
                                    licenseFile = new File(lic);
                                }
                            }
                        }
                        
                        if (!licenseFile.exists())
                        {
                            throw new Exception();
                        }
                        
                        // The license XML is read with automatic decryption; the Base64
                        // /license/data value is deserialized to a String and passed through
                        // decode, and the /information node of that result must equal the plain
                        // /license/information node exactly.
                        XmlWorker worker = new XmlWorker();
                        
                        worker.setAutomaticDecrypt(true);
                        
                        XmlNode licNode = worker.read(licenseFile);
                        
                        byte[] buf = Base64.decodeBase64(licNode.getNode("/license/data").getValue());

                        UniversalSerializer encoder = new UniversalSerializer();
                        
                        String info = decode((String)encoder.read(new DataInputStream(new ByteArrayInputStream(buf))));

                        XmlNode infoNode = worker.read(new ByteArrayInputStream(info.getBytes("UTF-8"))).getNode("/information");
                        
                        if (!infoNode.toString().equals(licNode.getNode("/license/information").toString()))
                        {
                            throw new Exception();
                        }

                        // The fixed version string must match at least one comma-separated pattern
                        // of the /version node through StringUtil.like; the loop stops at the
                        // first match.
                        boolean allowed = false;
                        String range = infoNode.getNodeValue("/version");
                        
                        String versionToCheck = "6.0.351";
                        
                        List<String> list = StringUtil.separateList(range, ",", true);
                        
                        for (int i = 0, cnt = list.size(); i < cnt && !allowed; i++)
                        {
                            allowed = StringUtil.like(versionToCheck, list.get(i));
                        }
                        
                        if (!allowed)
                        {
                            throw new Exception();
                        }
                        
                        // The type check works the same way on the /type node, but compares
                        // lower-cased values so case does not matter.
                        String type = infoNode.getNodeValue("/type");
                        String typeToCheck = "Desktop";
                        allowed = false;
                        
                        list = StringUtil.separateList(type, ",", true);
                        
                        for (int i = 0, cnt = list.size(); i < cnt && !allowed; i++)
                        {
                            allowed = StringUtil.like(typeToCheck.toLowerCase(), list.get(i).toLowerCase());
                        }
                        
                        if (!allowed)
                        {
                            throw new Exception();
                        }
                        
                        // For the Desktop type, the servlet API, the embedded Tomcat starter and
                        // Session.class must all be locatable, and Session.class must come from
                        // the same directory as the servlet API.
                        if ("Desktop".equalsIgnoreCase(typeToCheck))
                        {
                            String apache = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");

                            if (apache == null)
                            {
                                throw new Exception();
                            }
                            
                            String tomcat = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");

                            if (tomcat == null)
                            {
                                throw new Exception();
                            }
                            
                            String loaded = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
                            
                            if (loaded == null)
                            {
                                throw new Exception();
                            }
                            
                            if (!FileUtil.getDirectory(loaded).equals(FileUtil.getDirectory(apache)))
                            {
                                throw new Exception();
                            }
                        }
                        
                        // On success, the license file, the verified information node and the
                        // /license/embedded node are handed to LicenseAccess.
                        LicenseAccess.getInstance().setInformation(licenseFile, infoNode, licNode.getNode("/license/embedded"));
                    }
                    catch (Throwable th)
                    {
                        // Any failure of the second phase becomes LicenseException, again without
                        // the cause.
                        throw new LicenseException("Invalid license!");
                    }
                    
                    licenseChecked = true;
                }
                
                // Only session-scoped instances go into objectCache, where they can expire; every
                // instance is stored in instances under its cache key.
                instance = new AppManager(key);
                
                if (key.sessionId != null)
                {
                    objectCache.put(key.cacheKey, instance);
                }
                
                instances.put(key.cacheKey, instance);
            }
            else
            {
                // A cache hit refreshes lastAccess, which keeps a session instance valid for
                // another 15 minutes.
                instance.lastAccess = System.currentTimeMillis();
            }
            
            return instance;
        }
    }
    
    /**
     * Refresh the state.
     */
    private void refreshState()
    {
      // Deleted applications and the VISIONX zone never get a compile state; for the others the
      // checks run from cheapest to most expensive and stop at the first reason to rebuild.
      if (!deleted && !visionX)
      {
		    // Start first update check for this AppManager 
		    String appName = getApplicationName();
		    // updatedApps is static, so resources are copied once per application per JVM, not
		    // once for every session instance.
		    if (!updatedApps.containsKey(appName))
		    {
		      updateResources();
		      updatedApps.put(appName, Boolean.TRUE);
		    }

	        //Recompile marker present?
	        if (new File(workDir, ".recompile").exists())
	        {
	            // A .recompile marker, left behind by a failed compile or one with errors, forces
	            // a rebuild without any file comparison.
	            setModified();
	            return;
	        }

	        //Nothing changed based on last modified?
	        boolean modified = false;
	        
	        FileSearch fs = new FileSearch();

	        // Trees whose class folder is missing entirely are checked first: client, server, then
	        // shared and protected when they are used.
	        modified = hasUncompiledSources(fs, clientSourceDir, clientClassDir);
	        
	        if (!modified)
	        {
	        	modified = hasUncompiledSources(fs, serverSourceDir, serverClassDir);
	        }
	        
	        if (useSharedSource && !modified)
	        {
	        	modified = hasUncompiledSources(fs, sharedSourceDir, sharedClassDir);
	        }

	        if (useProtectSource && !modified)
	        {
	        	modified = hasUncompiledSources(fs, protectSourceDir, protectClassDir);
	        }
	        
	        if (modified)
	        {
	            setModified();
	            return;
	        }

	        fs.clear();
	        // Non-recursive search of the work folder; if it finds neither files nor folders,
	        // nothing has been built, so everything is marked modified, otherwise each source is
	        // compared with its class file.
	        fs.search(workDir, false, "!*/.*/*");
	        
	        if ((fs.getFoundFiles().isEmpty() && fs.getFoundDirectories().isEmpty())) 
	        {
	            setModified();
	        }
	        else
	        {
	            // The same order as above, now comparing each source with its class file, stopping
	            // at the first difference.
	            modified = hasNewerSources(fs, clientSourceDir,  clientClassDir);

	            if (!modified)
	            {
	            	modified = hasNewerSources(fs, serverSourceDir, serverClassDir);
	            }
	            
	            if (useSharedSource && !modified)
	            {
	            	modified = hasNewerSources(fs, sharedSourceDir, sharedClassDir);
	            }

	            if (useProtectSource && !modified)
	            {
	            	modified = hasNewerSources(fs, protectSourceDir, protectClassDir);
	            }
	            
	            if (modified)
	            {
	                setModified();
	            }
	        }
        }
    }

    /**
     * Checks whether there are java sources but the class directory doesn't exist.
     * 
     * @param fileSearch the file search to use
     * @param sourceDir the source directory
     * @param classDir the class directory
     * @return {@code true} if sources have to be compiled
     */
    private boolean hasUncompiledSources(FileSearch fileSearch, File sourceDir, File classDir)
    {
    	// Only looks at sources when the class folder is missing; an existing class folder returns
    	// false even if it is empty. Only *.java files outside dot-named paths count.
    	boolean modified = false;
    	
        if (!classDir.exists())
        {
        	fileSearch.clear();
        	fileSearch.search(sourceDir, true, "!*/.*", "*.java");
            
            List list = fileSearch.getFoundFiles();
            
            modified = !list.isEmpty();
        }    	
        
        return modified;
    }
    
    /**
     * Checks whether a java source has no class file or is newer than its class file.
     * 
     * @param fileSearch the file search to use
     * @param sourceDir the source directory
     * @param classDir the class directory
     * @return {@code true} if a source is newer
     */
    private boolean hasNewerSources(FileSearch fileSearch, File sourceDir, File classDir)
    {
    	// Returns false when the source folder does not exist or no class folder is given.
    	boolean modified = false;
    	
        if (sourceDir.exists() && classDir != null)
        {
            fileSearch.clear();
            fileSearch.search(sourceDir, true, "!*/.*/*", "*.java");

            List list = fileSearch.getFoundFiles();
            File sourceFile, classFile;
            String sPath, cPath;
            
            // sPathStart skips the source root and its separator. Example: root /app/src.client
            // and source /app/src.client/a/B.java give a/B. after cutting the last four
            // characters, plus class, so a/B.class is looked up in classDir.
            int sPathStart = sourceDir.getAbsolutePath().length() + 1;
            
            for (int i = 0, cnt = list.size(); i < cnt && !modified; i++)
            {
                sPath = (String)list.get(i);
                cPath = sPath.substring(sPathStart, sPath.length() - 4) + "class";
                
                classFile = new File(classDir, cPath);

                // A missing class file counts as modified; the continue then ends the loop through
                // its condition.
                if (modified = !classFile.exists())
                {
                	continue;
                }
                
                sourceFile = new File(sPath);
                
                // Otherwise a source with a later modification time than its class file counts as
                // modified.
                modified = sourceFile.lastModified() > classFile.lastModified();
            }
        }
    	
    	return modified;
    }
    
    /**
     * Gets the short name of the application.
     * 
     * @return the short name.
     */
    public String getApplicationName()
    {
        return key.appName;
    }
    
    /**
     * Sets the modified flag.
     */
    public void setModified()
    {
        // VISIONX and deleted managers never become modified, which keeps unforced builds from
        // compiling them.
        if (!visionX && !deleted)
        {
            modified = true;
        }
    }
    
    /**
     * Checks whether the sources are modified.
     * 
     * @return whether there are modified sources.
     */
    public boolean isModified()
    {
        return modified;
    }
    
    /**
     * Force a fullRebuild for the first time, if
     * <br>- client class directories not exists and client source directories exists and not empty
     * <br>- server class directories not exists and server source directories exists and not empty
     * <br>- *.force file is present in work directory
     * 
     * @return if a fullrebuild is necessary
     */
    private boolean needsFullRebuild()
    {
        // searchFirstFile only checks that a source tree is not empty; a .force marker in the work
        // folder forces the full rebuild regardless of the trees.
        return (!clientClassDir.exists() && clientSourceDir.exists() && FileSearch.searchFirstFile(clientSourceDir) != null) ||
               (!serverClassDir.exists() && serverSourceDir.exists() && FileSearch.searchFirstFile(serverSourceDir) != null) ||
               (useSharedSource && !sharedClassDir.exists() && sharedSourceDir.exists() && FileSearch.searchFirstFile(sharedSourceDir) != null) ||
               (useProtectSource && !protectClassDir.exists() && protectSourceDir.exists() && FileSearch.searchFirstFile(protectSourceDir) != null) ||
               new File(workDir, ".force").exists();
    }

    /**
     * Builds the {@code AppManager} (uses cache).
     * 
     * @return a list of build problems. If {@code null} the sources are not modified.
     */
    public List<Problem> build()
    {
    	// lastBuildFinished is stamped on every exit, including exceptions, and feeds the 5-second
    	// reuse window in buildProblems.
    	try
    	{
    		return build(false);
    	}
    	finally
    	{
    		lastBuildFinished = System.currentTimeMillis();
    	}
    }
    
    /**
     * Builds the {@code AppManager} (sync).
     * 
     * @param pForced build forced, ignores the modified state
     * @return a list of build problems. If {@code null} the sources are not modified.
     */
    public synchronized List<Problem> build(boolean pForced)
    {
    	// Compiles once; when an error mentions a javax.rad. package or a missing type,
    	// PackageRename is applied and a forced second compile runs, after which missingType
    	// records whether such errors remain.
    	try
    	{
    		List<Problem> problems = buildProblems(pForced);
    		
    		// null means nothing was compiled, because the sources were unmodified or the manager
    		// is VISIONX or deleted, and is passed through unchanged.
    		if (problems == null)
    		{
    			return problems;
    		}
    		
    	    boolean retry = false;
    	    
			// Stops at the first matching error; warnings never trigger the rename.
			for (int i = 0, cnt = problems.size(); !retry && i < cnt; i++)
	    	{
	    		Problem problem = problems.get(i);
	    		
	    		// check if build problem must be checked 
	    		if (problem.getType() == Problem.Type.Error)
	    		{
	    			String msg = problem.getMessage();
	    			
	    			if (msg != null && msg != null)
	    			{
	    				retry = msg.contains("javax.rad.") || msg.contains("refers to the missing type");
	    			}
	    		}
	    	}
			
			if (!retry || lastRenameCheck >= System.currentTimeMillis() + 3000)
			{
			    return problems;
			}
			
	    	LOGGER.debug("Rename packages ", getApplicationName());
			
	    	// renamePackages is set before the rename, and performUpdate reads it to keep newly
	    	// copied libraries even when the following build still has errors.
	    	renamePackages = true;
	    	
			PackageRename rename = new PackageRename();
			
			try
			{
				// A failed rename is logged and the problems of the first compile are returned.
				rename.apply(this);
			}
			catch (Exception ex)
			{
				LOGGER.error(ex);
				return problems;
			}
			
			// The second compile is forced, so it runs regardless of the modified flag left by the
			// first one.
			problems = buildProblems(true);
			
			if (problems != null)
			{
			    // missingType accumulates over the new problems: an error that still refers to a
			    // missing type, or an indirect reference involving javax.rad., sets it and ends
			    // the loop.
			    for (int i = 0, cnt = problems.size(); !missingType && i < cnt; i++)
	            {
			        Problem problem = problems.get(i);
			        boolean isaMissingType = false;
			        
			        // check if build problem must be checked 
			        if (problem.getType() == Problem.Type.Error)
			        {
			            String msg = problem.getMessage();
			            
			            if (msg != null)
			            {
			                isaMissingType = msg != null && (msg.contains("refers to the missing type") || (msg.contains("indirectly referenced from required") && msg.contains("javax.rad.")));
			            }
	                }
			
			        missingType |= isaMissingType;
	            }
			}
			
    		// Records when this rename cycle finished.
    		lastRenameCheck = System.currentTimeMillis();
			
	    	return problems;
    	}
    	finally
    	{
    		lastBuildFinished = System.currentTimeMillis();
    	}
    }
    
    /**
     * Builds the {@code AppManager} (sync).
     * 
     * @param pForced build forced, ignores the modified state
     * @return a list of build problems. If {@code null} the sources are not modified.
     */
    private synchronized List<Problem> buildProblems(boolean pForced)
    {
    	// VISIONX and deleted managers never compile; null tells callers that nothing was built.
    	if (visionX || deleted)
        {
            return null;
        }

    	lastProblems = null;
    	
        //Force-/Rebuild for the first time 
        if (needsFullRebuild())
        {
            //delete forced file
            new File(workDir, ".force").delete();

            // FULL REBUILD
            FileUtil.delete(clientClassDir.getParentFile());
            
            // After work/classes is deleted, every tree has to be compiled again.
            setModified();

            // DO NOT LOAD ANY CLASSES BEFORE REBUILD -> FIND MISSING CLASSES
            if (!resolvingLibs)
            {
            	// The compiler and loaders are reset so no class is served from the deleted class
            	// files; this is skipped while libraries are being configured, because that
            	// configuration runs inside compiler or loader creation and a reset would discard
            	// the object being set up.
            	resetState(true);
            }
        }

        // Unforced builds only run when something is modified.
        if (!pForced && !isModified())
        {
        	return null;
        }
        
        long time = System.currentTimeMillis();

        // With last-build checking switched on, an unforced build within 5 seconds of the previous
        // finish is skipped.
        if (checkLastBuild && !pForced && lastBuildFinished + 5000 > time )
        {
        	return lastProblems;
        }
        
        lastBuildFinished = time;
        
		long start = time, step = start;
		// Timing lines are written at info level but only when debug logging is enabled; step
		// holds the time of the previous line so each phase logs its own duration.
		boolean debugEnabled = LOGGER.isEnabled(LogLevel.DEBUG);
		
		if (debugEnabled)
		{
			LOGGER.info(zone.getName(), ": Start build ", DateUtil.format(time, "HH:mm:ss"));
		}
		
        boolean libChanged = false;
        // Reset for every compile; build sets it again only after a rename retry.
        missingType = false;
        
        JDTCompiler jdt = null;
        
        List<Problem> problems;
        try
        {
        	try
        	{
	    		// getCompiler creates and configures the compiler on first use, including its
	    		// source roots and library repositories.
	    		jdt = getCompiler();
	    		
	    		try
	    		{
	    			problems = jdt.compile();
		    		lastBuildFinished = System.currentTimeMillis();
	    		}
	    		catch (Exception ex)
	    		{
	    			// Create recompile file on error to make sure that
	    			// inconsistent classes are rebuild on next startup
	    			new File(workDir, ".recompile").createNewFile();
	    			
	    			// The exception is rethrown after the marker is written and wrapped in a
	    			// RuntimeException by the outer catch.
	    			throw ex;
	    		}
	    		
				if (debugEnabled)
				{
					time = System.currentTimeMillis();
					LOGGER.info(zone.getName(), ":  - compiled ", time - step, "ms");
					step = time;
				}

	            //Check problems
	            boolean compileErrors = false;
	            
	            // compileErrors becomes true at the first Error-type problem; warnings alone leave
	            // it false.
	            if (problems != null)
	            {
		            for (int i = 0, cnt = problems.size(); !compileErrors && i < cnt; i++)
		            {
		                compileErrors |= (problems.get(i)).getType() == Problem.Type.Error;
		            }
	            }
	            
	            // The compiler object is the owner, so getProblems reports these problems under
	            // the simple class name JDTCompiler, and the next compile replaces them.
	            setProblems(jdt, problems);
	            
	            if (compileErrors)
	            {
					if (debugEnabled)
					{
						time = System.currentTimeMillis();
						LOGGER.info(zone.getName(), ":  - write errors ", time - step, "ms");
						step = time;
					}
					
	                // .recompile doubles as an error report: all errors with a count line first,
	                // then all other problems with their own count.
	                File recompile = new File(workDir, ".recompile");
	                
	                recompile.createNewFile();
	                
	                FileOutputStream out = null;
	                
	                try
	                {
		                out = new FileOutputStream(recompile);
		                
		                int errors = 0;
		                Problem problem;
		                List<String> errorFiles = new ArrayUtil<String>();
		                String fileName;
		                
		                boolean writeErrorsInLog = LOGGER.isEnabled(LogLevel.ERROR);
		                
		                for (int i = 0, cnt = problems.size(); i < cnt; i++)
		                {
		                    problem = problems.get(i);
		                    
		                    if (problem.getType() == Problem.Type.Error)
		                    {
		                        errors++;
		                        out.write(problem.toString().getBytes());
		                        out.write((byte)'\n');

		                        // Only files that have errors are collected, each once, so their
		                        // full contents can be echoed to the log afterwards.
		                        if (writeErrorsInLog)
		                        {
			                        fileName = problem.getFileName();
			                        
			                        if (!errorFiles.contains(fileName))
			                        {
			                            errorFiles.add(fileName);
			                        }
		                        }
		                    }
		                }
		                
		                out.write(("---------------------------------------------------------------------\n" +
		                                    "Error count: " + errors + "\n").getBytes());
		                
		                // errors is reused to count non-error problems; the blank-line separator
		                // is written only before the first of them.
		                errors = 0;
		                int cnt = problems.size();
		                for (int i = 0; i < cnt; i++)
		                {
		                    if (problems.get(i).getType() == Problem.Type.Error)
		                    {
		                        continue;
		                    }

		                    if (errors == 0)
		                    {
		                        out.write((byte)'\n');
		                        out.write((byte)'\n');
		                    }
		                    
		                    errors++;
		                    out.write(problems.get(i).toString().getBytes());
		                    out.write((byte)'\n');
		                }
		                if (errors > 0)
		                {
		                    out.write(("---------------------------------------------------------------------\n" +
		                                        "Count: " + errors + "\n").getBytes());
		                }
		                
		                if (writeErrorsInLog)
		                {
		        	        //Write errors to console
		          
		        	        for (String errorFile : errorFiles)
		        	        {
		        	            // Problems reported for the file name <internal> are not read from
		        	            // disk.
		        	            if (!"<internal>".equals(errorFile))
		        	            {
		        	                LOGGER.info(new String(FileUtil.getContent(errorFile)));
		        	            }
		        	        }
		                }
	                }
	                finally
	                {
		    			if (out != null)
		    			{
		    				try
		    				{
		    					out.close();
		    				}
		    				catch (Exception ex)
		    				{
		    					// ignore
		    				}
		    				
		    				// The finished report is logged in full after the stream has been
		    				// closed.
		    				LOGGER.info(new String(FileUtil.getContent(recompile)));
		    			}
	                }
	            }
	            else
	            {
	                //Delete recompile file
	                new File(workDir, ".recompile").delete();
	            }
	            
	            // classes collects names whose loaded copies are now stale: the compiled classes,
	            // unless this is the first build of an unmodified tree, and later the deleted
	            // classes.
	            List<String> classes = null;
	            List<CompiledClass> compiledClasses = null;
	            
	            List<CompiledClass> clazzes = jdt.getCompiledClasses();
	                
	            if (clazzes != null)
	            {
	                if (!firstBuild || isModified())
	                {
        		        //Already loaded classes are deleted -> new loading
                        if (classes == null)
                        {
                            classes = new ArrayUtil<String>();
                        }
                        
                        if (compiledClasses == null)
                        {
                        	compiledClasses = new ArrayUtil<CompiledClass>();
                        }
                        
		                CompiledClass clazz;
		                
		                for(int i = 0, cnt = clazzes.size(); i < cnt; i++)
		                {
		                    clazz = clazzes.get(i);
		                    
		                    // Only classes that were written to a class file are listed, and only
		                    // those go into .lastBuild.
		                    if (clazz.getAbsolutePath() != null)
		                    {
		                    	classes.add(clazz.getClassName());
		                    	compiledClasses.add(clazz);
		                    }
		                }
	                }

	                //Backup
	                ArrayUtil<String> usFiles = new ArrayUtil<String>();
	                
	                // Every source that produced classes is backed up once; when the build had
	                // errors, sources with an error are left out, so their copy in the backup
	                // folder keeps the last error-free content.
	                for(int i = 0, cnt = clazzes.size(); i < cnt; i++)
	                {
	                    String sourceFile = jdt.getSourceFile((clazzes.get(i)).getClassName());
	                    
	                    if (compileErrors)
	                    {
	                        boolean inProblem = false;
	                        Problem problem;
	                        
	                        for (int j = 0, problemCount = problems.size(); !inProblem && j < problemCount; j++)
	                        {
	                            problem = problems.get(j);
	                            
	                            inProblem = problem.getType() == Problem.Type.Error && 
	                                        problem.getFileName().equals(sourceFile);
	                        }
	                        
	                        
	                        if(!inProblem && usFiles.indexOf(sourceFile) < 0)
	                        {
	                            usFiles.add(sourceFile);
	                        }
	                    }
	                    else if (usFiles.indexOf(sourceFile) < 0)
	                    {
	                        usFiles.add(sourceFile);
	                    }
	                }

	    	        // Sources under the protected tree are never backed up; the protected root is
	    	        // normalized to forward slashes before it is compared with each source's root.
	    	        String treeProtection = null;
	    	        
	    	        if (useProtectSource)
	    	        {
	    	        	treeProtection = protectSourceDir.getAbsolutePath().replace('\\', '/');
	    	        }

	    	        for (int i = 0, cnt = usFiles.size(); i < cnt; i++)
	                {
	                    String sourceFile = usFiles.get(i);
	                    String sourceDirectory = jdt.getSourceDirectory(sourceFile); 
	                    
	    	            if (treeProtection != null && sourceDirectory.equals(treeProtection))
	    	            {
	    	            	continue;
	    	            }

	    	            // Copies the source into the .backup folder that sits beside its source
	    	            // root, overwriting the previous copy.
	    	            backupFile(sourceFile, jdt.getSourceDirectory(sourceFile));
	                    
	    				if (debugEnabled)
	    				{
	    					time = System.currentTimeMillis();
	    					LOGGER.info(zone.getName(), ":  - backup ", sourceFile, " saved ", time - step, "ms");
	    					step = time;
	    				}
	                }
	            }

	            // Deleted classes also leave stale copies in loaders that already loaded them.
	            List<String> deletedClasses = jdt.getDeletedClasses();
	            
	            if (deletedClasses != null)
                {
                    if (classes == null)
                    {
                        classes = new ArrayUtil<String>(deletedClasses);
                    }

                    classes.addAll(deletedClasses);
                }
	            
	            if (classes != null)
                {
	            	int cnt = classes.size();
	            	
	            	// Any changed or deleted class counts as a library change, which later
	            	// triggers the cleanup of empty directories.
	            	libChanged |= cnt > 0;
                    
                    // For each stale class, the lowest loader that has loaded it is dropped, and
                    // dropping a loader also drops the loaders above it. Example: a class found in
                    // the shared loader drops shared, application, client, server and clientserver
                    // at once. The loop stops early once shared and the three leaf loaders are all
                    // gone.
                    for (int i = 0; i < cnt && (sharedLoader != null || clientLoader != null || serverLoader != null || clientServerLoader != null); i++)
                    {
                        String className = classes.get(i);
                        
                        if (sharedLoader != null && sharedLoader.isLoaded(className))
                        {
                        	dropSharedLoader();
                        }
                        else if (applicationLoader != null && applicationLoader.isLoaded(className))
                        {
                        	dropApplicationLoader();
                        }
                        else
                        {
    	                    // A class found in neither shared nor application loader may live in
    	                    // any of the three leaf loaders, so each one is checked separately.
    	                    if (clientLoader != null && clientLoader.isLoaded(className))
    	                    {
    	                    	dropClientLoader();
    	                    }
    	                    if (serverLoader != null && serverLoader.isLoaded(className))
    	                    {
    	                    	dropServerLoader();
    	                    }
    	                    if (clientServerLoader != null && clientServerLoader.isLoaded(className))
    	                    {
    	                    	dropClientClassLoader();
    	                    }
                        }
                    }
                }
	            
                // modified stays true after a build with errors, so the next unforced build
                // compiles again.
                modified = compileErrors;
	    		
	    		// .lastBuild lists the reloaded classes, so checkLastBuildFile can later drop only
	    		// the loaders that hold them.
	    		writeLastBuildFile(compiledClasses);

	    		// Listeners receive all compiled classes, not only the reloaded ones, on a
	    		// separate thread.
	    		notifyBuiltListeners(clazzes, problems);
	    		
				if (debugEnabled)
				{
					time = System.currentTimeMillis();
					LOGGER.info(zone.getName(), ":  - class checks finished ", time - step, "ms");
					step = time;
				}
				
        	}
        	catch (Exception ex)
        	{
        		// Any exception is wrapped as unchecked; firstBuild is cleared even then.
        		throw new RuntimeException(ex);
        	}
        	finally
        	{
        		firstBuild = false;
        	}
        	
        	boolean resChanged;
        	
    		// The non-short-circuit | makes updateResources run even when classes already changed.
    		resChanged = libChanged | updateResources();
			
			if (debugEnabled)
			{
				time = System.currentTimeMillis();
				LOGGER.info(zone.getName(), ":  - resources checked ", time - step, "ms");
				step = time;
			}
			
            // After any change, empty folders outside dot-named paths are removed from the source
            // and class trees.
            if (resChanged || modified)
            {
                FileUtil.deleteEmpty(clientSourceDir,   "!*/.*");
                FileUtil.deleteEmpty(serverSourceDir,   "!*/.*");
                FileUtil.deleteEmpty(clientClassDir,    "!*/.*");
                FileUtil.deleteEmpty(serverClassDir,    "!*/.*");
                
                if (useSharedSource)
                {
                	FileUtil.deleteEmpty(sharedSourceDir, "!*/.*");
                	FileUtil.deleteEmpty(sharedClassDir,  "!*/.*");
                }
                
                if (useProtectSource)
                {
                	FileUtil.deleteEmpty(protectSourceDir, "!*/.*");
                	FileUtil.deleteEmpty(protectClassDir,  "!*/.*");
                }
                
    			if (debugEnabled)
    			{
    				time = System.currentTimeMillis();
    				LOGGER.info(zone.getName(), ":  - cleanup empty directories ", time - step, "ms");
    				step = time;
    			}
            }

            // Stored for the 5-second reuse branch at the top.
            lastProblems = problems;
    		lastBuildFinished = System.currentTimeMillis();
    		
            return problems;
        }
        finally
        {
			// The overall timing is logged even when the build throws.
			if (debugEnabled)
			{
				time = System.currentTimeMillis();
				LOGGER.info(zone.getName(), ": Build finished ", time - step, "ms in overall ", time - start, "ms");
				step = time;
			}
        }
    }
    
    /**
     * Copies the all resources like translations and images to the  class directories.
     * 
     * @return  {@code true} if new resources exists, {@code false} otherwise
     */
    public boolean updateResources()
    {
        // Copies resources through the lazily created ResourceManager and returns true when that
        // copy changed or deleted any resource; an IOException is rethrown unchecked.
        try
        {
            ResourceManager rm = getResourceManager();

            rm.copy();
            
            return rm.getChangedResources().size() > 0 || rm.getDeletedResources().size() > 0;
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Gets the {@link JDTCompiler}.
     * 
     * @return the JDTCompiler
     */
    final synchronized JDTCompiler getCompiler()
    {
        // Returns null for VISIONX and deleted managers. compiling stays true while the compiler
        // is set up, and during that time performUpdate, createRevision, clearRevisions, restoreTo
        // and getCompiledClasses return early.
        if (!visionX && !deleted && compiler == null)
        {
        	compiling = true;

        	try
        	{
	            // The field is assigned before configuration, so nested calls that reach
	            // getCompiler during setup get this instance instead of creating another.
	            compiler = new JDTCompiler();
	            
	            configureCompiler(compiler);

	            // Each source root is paired with its class root: client and server always, shared
	            // and protected only when in use.
	            compiler.addSourceDirectory(clientSourceDir.getAbsolutePath(), clientClassDir.getAbsolutePath());
	            compiler.addSourceDirectory(serverSourceDir.getAbsolutePath(), serverClassDir.getAbsolutePath());
	            
	            if (useSharedSource)
	            {
	            	compiler.addSourceDirectory(sharedSourceDir.getAbsolutePath(), sharedClassDir.getAbsolutePath());
	            }
	            
	            if (useProtectSource)
	            {
	            	compiler.addSourceDirectory(protectSourceDir.getAbsolutePath(), protectClassDir.getAbsolutePath());
	            }
	            
	            // The library repositories are added last, after the source roots and Java levels
	            // are set.
	            configureCompilerLibraries();
        	}
        	finally
        	{
        		compiling = false;
        	}
        }
        
        return compiler;
    }
    
    /**
     * Configures the {@link JDTCompiler}.
     * 
     * @param pCompiler the compiler instance to initialize
     */
    public void configureCompiler(JDTCompiler pCompiler)
    {
    	try
    	{
    		boolean setOptions = false;
    		
	    	File jdtPrefs = new File(zone.getDirectory(), ".settings/org.eclipse.jdt.core.prefs");
	    	
	    	if (jdtPrefs.exists())
	    	{
	    		FileInputStream in = new FileInputStream(jdtPrefs);

	    		try
	    		{
	    			Properties props = new Properties();
	    			props.load(in);

	    			String version = props.getProperty("org.eclipse.jdt.core.compiler.source");
	    			if (StringUtil.isEmpty(version))
	    			{
	    				pCompiler.setSourceVersion(zone.getProperty("/application/options/java/source"));
	    			}
	    			else
	    			{
	    				pCompiler.setSourceVersion(version);
	    			}
	    			
	    			version = props.getProperty("org.eclipse.jdt.core.compiler.codegen.targetPlatform");
	    			if (StringUtil.isEmpty(version))
	    			{
	    				pCompiler.setTargetPlatform(zone.getProperty("/application/options/java/target"));
	    			}
	    			else
	    			{
	    				pCompiler.setTargetPlatform(version);
	    			}
	    			
	    			version = props.getProperty("org.eclipse.jdt.core.compiler.compliance");
	    			if (StringUtil.isEmpty(version))
	    			{
	    				pCompiler.setComplianceVersion(zone.getProperty("/application/options/java/compliance"));
	    			}
	    			else
	    			{
	    				pCompiler.setComplianceVersion(version);
	    			}
	    			
	    			setOptions = true;
	    		}
	    		finally
	    		{
	    			CommonUtil.close(in);
	    		}
	    	}
	    	
	    	if (!setOptions)
	    	{
				pCompiler.setSourceVersion(zone.getProperty("/application/options/java/source"));
				pCompiler.setTargetPlatform(zone.getProperty("/application/options/java/target"));
				pCompiler.setComplianceVersion(zone.getProperty("/application/options/java/compliance"));
	    	}
    	}
        catch (Exception ex)
        {
        	LOGGER.error(ex);
        }
    }
    
    /**
     * Gets the {@link ResourceManager}.
     * 
     * @return the ResourceManager
     */
    private ResourceManager getResourceManager()
    {
        // Returns null for VISIONX and deleted managers; otherwise built once with the same
        // source-to-class pairs as the compiler.
        if (!visionX && !deleted && resourceManager == null)
        {
            resourceManager = new ResourceManager();
            
            resourceManager.addResourcePath(clientSourceDir.getAbsolutePath(), clientClassDir.getAbsolutePath());
            resourceManager.addResourcePath(serverSourceDir.getAbsolutePath(), serverClassDir.getAbsolutePath());

            if (useSharedSource)
            {
            	resourceManager.addResourcePath(sharedSourceDir.getAbsolutePath(), sharedClassDir.getAbsolutePath());
            }
            
            if (useProtectSource)
            {
            	resourceManager.addResourcePath(protectSourceDir.getAbsolutePath(), protectClassDir.getAbsolutePath());
            }
        }
        
        return resourceManager;
    }
    
    /**
     * Gets the external classloader for the app loaders.
     * 
     * @return the external classloader
     */
    private ClassLoader getParentClassLoader()
    {
        // The external resource loader, when SharedUtil provides one, becomes the root of every
        // loader chain; otherwise the loader of this class is used.
        ClassLoader loader = SharedUtil.getExternalResourceLoader();

        if (loader == null)
        {
            loader = AppManager.class.getClassLoader();
        }
        
        return loader;
    }

    /**
     * Gets the shared {@link AppClassLoader}. 
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * 
     * @return the shared AppClassLoader.
     */
    private synchronized ClassLoader getSharedLoader()
    {
        // Without shared sources there is no shared loader, and the parent loader takes its place
        // in the chain.
        if (useSharedSource)
    	{
            if (sharedLoader != null)
            {
                // An existing loader is first checked against .lastBuild, which may drop it and
                // every loader above it, hence the second null check.
                checkLastBuildFile();
            }

            if (sharedLoader == null)
        	{
        		sharedLoader = new AppClassLoader(getParentClassLoader());
        		sharedLoader.setName("shared");

    	        // The shared loader only gets the shared class folder.
    	        configureSharedLibraries();
        	}
            
    		return sharedLoader;
    	}
        
        return getParentClassLoader();
    }
    
    /**
     * Gets the application {@link AppClassLoader}. 
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * 
     * @return the application AppClassLoader.
     */
    private synchronized ClassLoader getApplicationLoader()
    {
    	if (applicationLoader != null)
        {
            // checkLastBuildFile may drop this loader, so the null check below runs after it.
            checkLastBuildFile();
        }
        
    	if (applicationLoader == null)
        {
            // The application loader sits on the shared loader, or on the parent loader when
            // shared sources are off.
            applicationLoader = new AppClassLoader(getSharedLoader());
            applicationLoader.setName("application");
            
            configureApplicationLibraries();
        }
        
        return applicationLoader;
    }
    
    /**
     * Invalidate the application loader and all loaders above.
     */
    private void dropApplicationLoader()
    {
        if (applicationLoader != null)
        {
        	// The dropped loader is kept as a weak reference so clearLoaders can clear it fully
        	// later if it is still reachable; clear() runs right away.
        	synchronized (classLoaderRefs)
			{
	        	classLoaderRefs.add(new WeakReference<AppClassLoader>(applicationLoader));
			}
            applicationLoader.clear();
            applicationLoader = null;
        }
        
        // Client, server and clientserver loaders are dropped too, although the server loader sits
        // on the shared loader, not on this one.
        dropClientLoader();
        dropServerLoader();
        dropClientClassLoader();
    }
    
    /**
     * Gets the shared {@link AppClassLoader}. 
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * 
     * @return the shared AppClassLoader.
     */
    public synchronized ClassLoader getSharedClassLoader()
    {
        // Returns null without shared sources, unlike getSharedLoader, which falls back to the
        // parent loader.
        if (useSharedSource)
    	{
    		return getSharedLoader();
    	}
		
    	return null;
    }

    /**
     * Invalidate the shared loader and all loaders above.
     */
    private void dropSharedLoader()
    {
        if (sharedLoader != null)
        {
        	synchronized (classLoaderRefs)
			{
	        	classLoaderRefs.add(new WeakReference<AppClassLoader>(sharedLoader));
			}
            sharedLoader.clear();
            sharedLoader = null;
        }
        
        // Always cascades to the application loader and everything above it, even when no shared
        // loader exists.
        dropApplicationLoader();
    }
    
    /**
     * use shared sources?
     * @return return true if shared sources (shared shared)
     */
    public boolean isUseSharedSource() {
		return useSharedSource;
	}
    
    /**
     * Gets the client {@link AppClassLoader}. 
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * 
     * @return the client AppClassLoader.
     */
    public synchronized AppClassLoader getClientClassLoader()
    {
        // Returns null for VISIONX and deleted managers; otherwise the client loader sits on the
        // application loader and only adds the client class folder.
        if (!visionX && !deleted)
        {
            if (clientLoader != null)
            {
                checkLastBuildFile();
            }
            
            if (clientLoader == null)
            {
                clientLoader = new AppClassLoader(getApplicationLoader());
                clientLoader.setName("client");
                
                configureClientLibraries();
            }
        }
        
        return clientLoader;
    }
    
    /**
     * Invalidate the client {@link AppClassLoader}.
     */
    private void dropClientLoader()
    {
        // Same pattern as the other drop methods: weak reference kept for clearLoaders, then
        // cleared and nulled.
        if (clientLoader != null)
        {
        	synchronized (classLoaderRefs)
			{
	        	classLoaderRefs.add(new WeakReference<AppClassLoader>(clientLoader));
			}
            clientLoader.clear();
            clientLoader = null;
        }
    }

    /**
     * Gets the server {@link AppClassLoader}.<br>
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * @return the server AppClassLoader.
     */
    public synchronized AppClassLoader getServerClassLoader()
    {
        // The server loader sits directly on the shared loader, bypassing the application loader,
        // so it does not see the client class folder or the client jars added there.
        if (!visionX && !deleted)
        {
            if (serverLoader != null)
            {
                checkLastBuildFile();
            }
            
            if (serverLoader == null)
            {
                serverLoader = new AppClassLoader(getSharedLoader());
                serverLoader.setName("server");
                
                configureServerLibraries();
            }
        }
        
        return serverLoader;
    }
    
    /**
     * Invalidate the server {@link AppClassLoader}.
     */
    private void dropServerLoader()
    {
        if (serverLoader != null)
        {
        	synchronized (classLoaderRefs)
			{
	        	classLoaderRefs.add(new WeakReference<AppClassLoader>(serverLoader));
			}
            serverLoader.clear();
            serverLoader = null;
        }
    }
    
    /**
     * Gets the clientserver {@link AppClassLoader}.<br>
     * The Method is synchronized, so only one {@link AppClassLoader} is needed.
     * @return the clientserver AppClassLoader.
     */
    public synchronized AppClassLoader getClientServerClassLoader()
    {
        // Sits on the application loader and adds both the client and the server class folders
        // plus the server jars.
        if (!visionX && !deleted)
        {
            if (clientServerLoader != null)
            {
                checkLastBuildFile();
            }
            
            if (clientServerLoader == null)
            {
                clientServerLoader = new AppClassLoader(getApplicationLoader());
                clientServerLoader.setName("clientserver");
                
                configureClientServerLibraries();
            }
        }
        
        return clientServerLoader;
    }
    
    /**
     * Invalidate the clientserver {@link AppClassLoader}.
     */
    private void dropClientClassLoader()
    {
        // Drops the clientserver loader.
        if (clientServerLoader != null)
        {
        	synchronized (classLoaderRefs)
			{
	        	classLoaderRefs.add(new WeakReference<AppClassLoader>(clientServerLoader));
			}
            clientServerLoader.clear();
            clientServerLoader = null;
        }
    }
    
    /**
     * Gets the work directory.
     * 
     * @return the work directory
     */
    public File getWorkDir()
    {
        return workDir;
    }
    
    /**
     * Gets the client source directory.
     * 
     * @return the client source directory.
     */
    public File getClientSourceDir()
    {
        // In a session instance this and the other source and class getters return the session
        // copies under work/sessions/<id>.
        return clientSourceDir;
    }
    
    /**
     * Gets the shared source directory.
     * 
     * @return the shared source directory.
     */
    public File getSharedSourceDir()
    {
        return sharedSourceDir;
    }
    
    /**
     * Gets the client class directory.
     * 
     * @return the client class directory.
     */
    public File getClientClassDir()
    {
        return clientClassDir;
    }
    
    /**
     * Gets the server source directory.
     * 
     * @return the server source directory.
     */
    public File getServerSourceDir()
    {
        return serverSourceDir;
    }
    
    /**
     * Gets the server class directory.
     * 
     * @return the server class directory.
     */
    public File getServerClassDir()
    {
        return serverClassDir;
    }

    /**
     * Gets the library directory.
     * 
     * @return the appzone's libs directory.
     */
    public File getSharedLibDir()
    {
        return sharedLibDir;
    }
    
    /**
     * Gets the server library directory.
     * 
     * @return the appzone's libs/server directory.
     */
    public File getServerLibDir()
    {
        return serverLibDir;
    }
    
    /**
     * Gets the server library extension directory.
     * 
     * @return the appzone's libs/server/ext directory.
     */
    public File getServerLibDirExt()
    {
        return serverLibDirExt;
    }
    
    /**
     * Gets the client library directory.
     * 
     * @return the appzone's libs/client directory.
     */
    public File getClientLibDir()
    {
        return clientLibDir;
    }
    
    /**
     * Gets the client library directory.
     * 
     * @return the appzone's libs/client/ext directory.
     */
    public File getClientLibDirExt()
    {
        return clientLibDirExt;
    }
    
    /**
     * Gets the module directory.
     * 
     * @return the appzone's module directory.
     */
    public File getModuleDir()
    {
        return moduleDir;
    }
    
    /**
     * Gets the module library directory.
     * 
     * @return the appzone's module/libs directory.
     */
    public File getModuleLibDir()
    {
        return moduleLibDir;
    }
    
    /**
     * Gets the resources directory.
     * 
     * @return the appzone's resources directory.
     */
    public File getResourcesDir()
    {
        return resourcesDir;
    }

    /**
     * Gets the add-ons directory.
     * 
     * @return the appzone's resource/addons directory.
     */
    public File getAddOnsDir()
    {
        return addOnsDir;
    }
    
    /**
     * Gets the templates directory.
     * 
     * @return the appzone's resources/templates directory.
     */
    public File getTemplatesDir()
    {
        return templatesDir;
    }
    
    /**
     * Searches for all valid application directories. <br>
     * An application must not be hidden, marked for deletion and the zone (config.xml) must be valid.
     * 
     * @param pOption Determines which applications are listed
     * @return the list being filled with the applications
     */
    public static List<File> listApplicationDirs(ApplicationListOption pOption)
    {
        List<File> dirs = new ArrayUtil<File>();

        for (File appDir : Configuration.listApplicationDirectories(pOption))
        {
            String name = appDir.getName();
            
            // The VISIONX zone, names the configuration does not accept as applications, and
            // folders with a .delete or .hide marker are all skipped.
            if (!isVisionX(name) && Configuration.isApplication(name)
                 && !new File(appDir, ".delete").exists()
                 && !new File(appDir, ".hide").exists())
            {
                dirs.add(appDir);
            }
        }
        
        return dirs;
    }
    
    /**
     * Searches for all valid application names. <br>
     * An application must not be hidden, marked for deletion and the zone (config.xml) must be valid.
     * 
     * @param pOption Determines which applications are listed
     * @return the list being filled with the application names
     */
    public static List<String> listApplicationNames(ApplicationListOption pOption)
    {
        List<String> apps = new ArrayUtil<String>();
        
        for (File appDir : listApplicationDirs(pOption))
        {
            // The names are the folder names of the listed application directories.
            apps.add(appDir.getName());
        }
        
        return apps;
    }
    
    /**
     * Gets the {@link ApplicationZone} of the application.
     * 
     * @return the application zone.
     */
    public ApplicationZone getApplicationZone()
    {
        return zone;
    }
    
    /**
     * Deletes a given sourcefile, including all associated class-files, backups and the file itself. 
     * 
     * @param pSourceFile Deletes the file from the file system
     * @return {@code true} delete was successful, otherwise {@code false}.
     */
    public boolean deleteSource(File pSourceFile)
    {
        // The order is class files, then backups, then the source; the first failure returns false
        // and leaves the later steps undone.
        if (visionX || deleted)
        {
            return false;
        }
        
    	if (!deleteClasses(pSourceFile))
    	{
    		return false;
    	}
    	
        // With pCurrent true, only the plain copy in the backup folder is found, not the revision
        // files.
        File[] backupFiles = findBackupFiles(pSourceFile.getAbsolutePath(), true);
        
        if (backupFiles != null)
        {
        	for (File backupFile : backupFiles)
        	{
                if (backupFile.exists() && !FileUtil.delete(backupFile))
                {
                    return false;
                }
        	}
        }
        
        // A source that is already gone counts as deleted, so its JavaSource entry is still
        // removed.
        boolean deleted = !pSourceFile.exists() || pSourceFile.delete();
        
        if (deleted)
        {
            JavaSource.remove(pSourceFile.getAbsolutePath());
        }
        
        return deleted;
    }
        	
    /**
     * Deletes the class files which were compiled from the given file.
     * 
     * @param pClassFile	Deletes all classes derived from the file
     * @return true delete was successful, otherwise false.
     */
    public boolean deleteClasses(File pClassFile)
    {
        // Returns false when there is no compiler, as for VISIONX and deleted managers; otherwise
        // the manager is marked modified even when the compiler knows no class files for the
        // source.
        JDTCompiler compiler = getCompiler();
        
        if (compiler != null)
        {
	        List<String> classFiles = compiler.getClassFiles(pClassFile);

	        if (classFiles != null)
	        {
	            setModified();
	            
		        File classFile;
		        
		        for (String classFilePath : classFiles)
		        {
		            classFile = new File(classFilePath);
		            
		            // Stops at the first class file that exists but cannot be deleted.
		            if (classFile.exists() && !classFile.delete())
		            {
		                return false;
		            }
		        }
	        }
	
	        setModified();
	        
	        return true;
        }
        
        return false;
    }

    /**
     * Sets the list of {@code Problems} for the given owner.
     * 
     * @param pOwner  the owner of all problems
     * @param pProblems the list of problems or {@code null} if all problems from pOwner should be removed 
     */
    public void setProblems(Object pOwner, List<Problem> pProblems)
    {
        // Owners are weak keys, so problems of an owner that is no longer referenced elsewhere
        // drop out; string literal owners such as File Access and Old Lib stay reachable. Passing
        // null removes the owner's entry.
        if (problemsByOwner == null)
        {
        	problemsByOwner = new WeakHashMap<Object, List<Problem>>();
        }
        
        if (pProblems == null)
        {
            problemsByOwner.remove(pOwner);
        }
        else
        {
            problemsByOwner.put(pOwner, pProblems);
        }
    }
    
    /**
     * Returns the actual list of problems.
     * 
     * @return the actual list of problems
     */
    public List<CategorizedProblem> getProblems()
    {
        // Flattens all owners into CategorizedProblems, labelling each with the owner string or,
        // for other owners, its simple class name; the order follows the WeakHashMap and is not
        // stable.
        List<CategorizedProblem> problems = new ArrayUtil<CategorizedProblem>();
        
        if (problemsByOwner != null)
        {
        	Set<Entry<Object, List<Problem>>> entries = problemsByOwner.entrySet();

        	List<Problem> ownerProblems;
        	Object owner;
        	
	        for (Entry<Object, List<Problem>> entry : entries)
	        {
	        	ownerProblems = entry.getValue();
	
	        	for (Problem problem : ownerProblems)
	        	{
	        		owner = entry.getKey();
	        		
	        		String className = null;
	        		
	        		if (owner instanceof String)
	        		{
	        		    className = (String)owner;
	        		}
	        		else
	        		{
	        		    className = owner.getClass().getSimpleName();
	        		}
	        		
	        		problems.add(new CategorizedProblem(className, problem));
	        	}
	        }
        }
        
        return problems;
    }
    
    /**
     * Reconfigures the library repositories for the compiler and classloaders.
     */
    public synchronized void resetLibs()
    {
        // Only an existing compiler and existing loaders are reconfigured in place; missing ones
        // are configured when they are next created. Each configure step may run an update check
        // first.
        if (compiler != null)
        {
            compiler.clearRepositories();

            configureCompilerLibraries();
        }
        
        if (sharedLoader != null)
        {
            sharedLoader.clearRepositories();

            configureSharedLibraries();
        }

        if (applicationLoader != null)
        {
            applicationLoader.clearRepositories();

            configureApplicationLibraries();
        }

        if (clientLoader != null)
        {
            clientLoader.clearRepositories();

            configureClientLibraries();
        }
        
        if (serverLoader != null)
        {
            serverLoader.clearRepositories();

            configureServerLibraries();
        }

        if (clientServerLoader != null)
        {
            clientServerLoader.clearRepositories();

            configureClientServerLibraries();
        }
    }

    /**
     * Configures the library repositories for the compiler.
     */
    private void configureCompilerLibraries()
    {
    	// resolvingLibs stays true during configuration, so a full-rebuild reset inside a nested
    	// build cannot discard the compiler being set up; the finally block clears it.
    	resolvingLibs = true;
    	
    	try
    	{
	    	// An unforced, non-strict update check runs before the jars are listed; it returns
	    	// early while compiling is set, as it is during getCompiler.
	    	performUpdate(false, false);
	    	
	        FileSearch fs = new FileSearch();
	        // The compiler sees every jar in the server, client and shared folders and their ext
	        // folders, except *.jar.old files, jars in dot-named paths and monitoringplugin.jar.
	        fs.search(serverLibDir, false, "!*/.*/*", "!*/monitoringplugin.jar", "!*.jar.old", "*.jar");
	        fs.search(serverLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");
	
	        fs.search(clientLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");
	        fs.search(clientLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");
	        
	        fs.search(sharedLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");
	
	        if (useProtectSource)
	        {
	            // libs.protect beside libs is searched only when protected sources are used;
	            // libs.visionx whenever it exists.
	            fs.search(new File(sharedLibDir.getParentFile(), "/libs.protect"), false, "!*/.*/*", "!*.jar.old", "*.jar");
	        }
	
	        if (new File(sharedLibDir.getParentFile(), "/libs.visionx").exists())
	        {
	            fs.search(new File(sharedLibDir.getParentFile(), "/libs.visionx"), false, "!*/.*/*", "!*.jar.old", "*.jar");
	        }
	        
	        File lib;
	        
	        // Jars listed through ignore() for this application are skipped; the list expires 30
	        // seconds after it was set.
	        List<String> ignores = getIgnores(getApplicationName());
	        
	        for (String filePath : fs.getFoundFiles())
	        {
	            if (ignores == null || ignores.indexOf(filePath) < 0)
	            {
	            	lib = new File(filePath);
	            	
	        		compiler.addRepository(lib);
	            }
	        }
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }

    /**
     * Configures the shared library repositories for the application classloader.
     */
    private void configureSharedLibraries()
    {
    	resolvingLibs = true;
    	
    	try
    	{
	    	performUpdate(false, false);
	    	
	        // Shared jars are not added here; the application and server loaders add them instead.
	        sharedLoader.addRepository(sharedClassDir);
	
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }
    
    /**
     * Configures the library repositories for the application classloader.
     */
    private void configureApplicationLibraries()
    {
    	resolvingLibs = true;
    	
    	try
    	{
	    	performUpdate(false, false);
	    	
	        // Include and exclude patterns are set for WorkScreen classes and .screens. packages;
	        // checkLastBuildFile uses the same split and drops only the client loaders when such
	        // classes change.
	        applicationLoader.addRepository(clientClassDir);
	        applicationLoader.setIncludes("com.obnodor.apps.components.*WorkScreen", "com.obnodor.apps.components.*WorkScreen$*");
	        applicationLoader.setExcludes("*WorkScreen", "*WorkScreen$*", "*.screens.*");
	
	        FileSearch fs = new FileSearch();
	        // The framework client jars listed here and *.jar.old files are left out; the
	        // remaining client jars, then the client ext, shared and module jars are added.
	        fs.search(clientLibDir, false,"!*/.*/*",
	                                      "!*/jvxclient.jar",
	                                      "!*/projx.jar",
	                                      "!*/appsclient.jar",
	                                      "!*/jvxmobile-api.jar",
	                                      "!*.jar.old",
	                                      "!*/jcommon-*.jar", 
	                                      "!*/jfreechart-*.jar",
	                                      "!*/swingx-all-*.jar",
	                                      "!*/projxvaadin-api.jar", 
	                                      "!*/jxmapviewer2-*.jar", 
	                                      "!*/jvxfx.jar",
	                                      "!*/dndtabpane.jar",
	                                      "!*/commons-logging-*.jar",
	                                      "!*/flatlaf-*.jar",
	                                      "*.jar");
	        
	        fs.search(clientLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");

	        fs.search(sharedLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");
	        
	        fs.search(moduleLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");

	        List<String> ignores = getIgnores(getApplicationName());

	        try
	        {
	            // addRepository with a path may throw IOException, which is reported as an invalid
	            // repository.
	            for (String filePath : fs.getFoundFiles())
	            {
	                if (ignores == null || ignores.indexOf(filePath) < 0)
	                {
	                    applicationLoader.addRepository(filePath);
	                }
	            }
	        }
	        catch (IOException ex)
	        {
	            throw new RuntimeException("Invalid repository!", ex);
	        }
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }
    
    /**
     * Configures the library repositories for the client classloader.
     */
    private void configureClientLibraries()
    {
    	resolvingLibs = true;
    	
    	try
    	{
	    	performUpdate(false, false);
	    	
	        // The client loader only adds the client class folder; its jars come from the
	        // application loader below it.
	        clientLoader.addRepository(clientClassDir);
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }
    
    /**
     * Configures the library repositories for the server classloader.
     */
    private void configureServerLibraries()
    {
    	resolvingLibs = true;
    	
    	try
    	{
	    	performUpdate(false, false);
	    	
	        // The server class folder comes first, then the protected classes when they are used.
	        serverLoader.addRepository(serverClassDir);
	        if (useProtectSource)
	        {
	            serverLoader.addRepository(protectClassDir);
	        }
        
	        FileSearch fs = new FileSearch();
	                            
	        // Framework server jars (and the program's own visionx.jar, which holds the framework)
	        // are excluded for the same reason as the client ones. The server loader only adds the
	        // application's own libraries.
	        fs.search(serverLibDir, false,"!*/.*/*",
	                                     "!*/jvx.jar",
	                                     "!*/visionx.jar",
	                                     "!*/commons-fileupload*.jar",
	                                     "!*/appserver.jar",
	                                     "!*/jvxhelp-*.jar",
	                                     "!*/jvxvaadin-*.jar",
	                                     "!*/jvxvaadincharts-*.jar",
	                                     "!*/projxvaadin-*.jar",
	                                     "!*/jvxmobile.jar",
	                                     "!*/jvxmobile-addons.jar",
	                                     "!*/jvxweb.jar",
	                                     "!*/vaadin-*.jar",
	                                     "!*/lucene-*.jar",
	                                     "!*/atmosphere-*.jar",
	                                     "!*/monitoringplugin.jar",
	                                     "!*.jar.old",
	                                     "*.jar");
	        
	        // Server ext jars and shared jars are added without the framework exclusions.
	        fs.search(serverLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");

	        fs.search(sharedLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");
	        
	        List<String> ignores = getIgnores(getApplicationName());

	        try
	        {
	            for (String filePath : fs.getFoundFiles())
	            {
	                if (ignores == null || ignores.indexOf(filePath) < 0)
	                {
	                    serverLoader.addRepository(filePath);
	                }
	            }
	        }
	        catch (IOException ex)
	        {
	            throw new RuntimeException("Invalid repository!", ex);
	        }
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }
    
    /**
     * Configures the library repositories for the clientserver classloader.
     */
    private void configureClientServerLibraries()
    {
    	resolvingLibs = true;
    	
    	try
    	{
	    	performUpdate(false, false);
	    	
	        // Unlike the server loader, this one does not exclude visionx.jar and adds neither the
	        // shared jars nor the protected classes.
	        clientServerLoader.addRepository(clientClassDir);
	        clientServerLoader.addRepository(serverClassDir);
	
	        FileSearch fs = new FileSearch();
	                            
	        fs.search(serverLibDir, false,"!*/.*/*",
	                                     "!*/jvx.jar",
	                                     "!*/commons-fileupload*.jar",
	                                     "!*/appserver.jar",
	                                     "!*/jvxhelp-*.jar",
	                                     "!*/jvxvaadin-*.jar",
	                                     "!*/jvxvaadincharts-*.jar",
	                                     "!*/projxvaadin-*.jar",
	                                     "!*/jvxmobile.jar",
	                                     "!*/jvxmobile-addons.jar",
	                                     "!*/jvxweb.jar",
	                                     "!*/vaadin-*.jar",
	                                     "!*/lucene-*.jar",
	                                     "!*/atmosphere-*.jar",
	                                     "!*/monitoringplugin.jar",
	                                     "!*.jar.old",
	                                     "*.jar");
	        fs.search(serverLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");
	        
	        List<String> ignores = getIgnores(getApplicationName());

	        try
	        {
	            for (String filePath : fs.getFoundFiles())
	            {
	                if (ignores == null || ignores.indexOf(filePath) < 0)
	                {
	                    clientServerLoader.addRepository(filePath);
	                }
	            }
	        }
	        catch (IOException ex)
	        {
	            throw new RuntimeException("Invalid repository!", ex);
	        }
    	}
    	finally
    	{
    		resolvingLibs = false;
    	}
    }
    
    /**
     * Cleanup unused applications.
     */
    public static void cleanup()
    {
        // Walks every folder under the applications directory except VISIONX: folders with a
        // .delete marker are removed, all others only when they are empty.
        File[] children = Configuration.getApplicationsDir().listFiles();
        boolean delete;
        
        if (children != null)
        {
            for (File child : children)
            {
                String name = child.getName();
                
                if (VISIONX.equals(name))
                {
                    continue;
                }
                
                File del = new File(child, ".delete");
                
                if (del.exists())
                {
                    try
                    {
                    	delete = FileUtil.delete(child, false);
                    }
                    catch (Exception ex)
                    {
                    	delete = false;
                    }
                    
                    // When removal fails, the .delete marker is created again so the next cleanup
                    // retries.
                    if (!delete)
                    {
                        try
                        {
                            del.createNewFile();
                        }
                        catch (IOException ex)
                        {
                            // ignore
                        }
                    }
                    else
                    {
                        // After a successful removal, every cached instance of that application,
                        // including session instances, is dropped from instances, objectCache and
                        // builtHandlers; the loop runs over a copy because entries are removed
                        // from the table.
                        synchronized (instances)
                        {
                            AppManager existing;
                            
                            Hashtable<String, AppManager> clone = new Hashtable<String, AppManager>(instances);

                            try
                            {
	                            for (Entry<String, AppManager> entry : clone.entrySet())
	                            {
	                                existing = entry.getValue();
	                                
	                                if (name.equals(existing.key.appName))
	                                {
	                                    instances.remove(existing.key.cacheKey);
	                                    objectCache.remove(existing.key.cacheKey);
	                                    builtHandlers.remove(existing.key.cacheKey);
	                                }
	                            }
                            }
                            finally
                            {
                            	clone = null;
                            }
                        }
                    }
                }
                else
                {
                    FileUtil.deleteIfEmpty(child);
                }
            }
        }
    }
    
    /**
     * Tries to delete the given application.
     * 
     * @param pApp The application which should be deleted.
     * @return {@code true} if the application was deleted. {@code false} otherwise.
     * @throws SecurityException If the application is a VisionX application.
     */
    public static boolean tryToDelete(String pApp)
    {
    	// An existing instance for the caller's key deletes through delete(); otherwise the zone
    	// directory is removed directly.
    	if (hasInstance(pApp))
    	{
    		return getInstance(pApp).delete();
    	}
    	
    	if (!isVisionX(pApp))
    	{
			if (Configuration.listApplicationNames(ApplicationListOption.All).contains(pApp))
	    	{
	        	try
	        	{
	    			ApplicationZone zone = Configuration.getApplicationZone(pApp);
	    			
	        		// When removal fails, a .delete marker is left for cleanup and false is
	        		// returned.
	        		if (!FileUtil.delete(zone.getDirectory()))
	        		{
	                    try
	                    {
	                        new File(zone.getDirectory(), ".delete").createNewFile();
	                        
	                        return false;
	                    }
	                    catch (Exception ex)
	                    {
	                        LOGGER.error(ex);
	                        
	                        return false;
	                    }
	        		}

					// Caches and remote servers are cleared only after a successful removal,
					// followed by the delete listeners.
					DBMigrationManager.clearCache(pApp);
				    DBAccess.clearMetaData(pApp);
				    ServerConnector.sendClearMetaData(pApp);
				    
				    if (deletedHandler != null)
				    {
				    	deletedHandler.dispatchEvent(pApp);
				    }
				    
				    return true;
				}
	        	catch (Exception ex)
	        	{
	                LOGGER.error(ex);
		    		return false;
				}
	    	}
	
	    	// Reached only for names that the configuration does not list; cleanup then sweeps
	    	// pending deletions.
	    	cleanup();
    	}
		
		return false;
	}
	
	/**
     * Delete when there are no other references.
     * 
     * @return {@code true} if no more file handles exists, otherwise {@code false}.
     */
    public boolean delete()
    {
        // The VISIONX zone cannot be deleted.
        if (visionX)
        {
            return false;
        }
        
        // deleted is set and the instance unregistered under the lock, so no other thread obtains
        // it afterwards, and methods that check deleted return early from then on.
        synchronized (instances)
        {
            deleted = true;
            instances.remove(key.cacheKey);
            objectCache.remove(key.cacheKey);
        }
        
        String appName = getApplicationName();
        
	    // Remote servers are told to drop their manager before the local loaders, compiler and
	    // session files are released.
	    ServerConnector.sendDeleteAppManager(appName);
        release();
        
        releaseSession();
        
        DBMigrationManager.clearCache(appName);
        
	    DBAccess.clearMetaData(appName);
	    ServerConnector.sendClearMetaData(appName);
        
        // The zone's config file stops being watched before its directory is removed.
        FileWatchdog.remove(zone.getFile());
        
        // Listeners and remote servers are notified whether or not the directory could be removed
        // completely.
        boolean removed = FileUtil.delete(zone.getDirectory(), false);
        
        if (!removed)
        {
            try
            {
                // A partial removal leaves a .delete marker for cleanup.
                new File(zone.getDirectory(), ".delete").createNewFile();
            }
            catch (Exception ex)
            {
                LOGGER.error(ex);
            }
        }
            
        ServerConnector.sendDeleteApplication(appName);
        
        if (deletedHandler != null)
        {
        	deletedHandler.dispatchEvent(appName);
        }
        
        return removed;
    }
    
	/**
	 * Deletes the session specific source, class and builtHandlers
	 */
	private void releaseSession()
	{
        // Only session instances own private files: release() drops loaders and the table entry,
        // then the whole sessions/<id> folder, the parent of the session src.client, is deleted
        // and the built handler for that key removed. Errors are ignored so expiry continues.
        if (key.sessionId != null)
        {
			try
			{
				release();
			}
			catch (Exception th)
			{
				// ignore
			}
			
			try
			{
                FileUtil.delete(clientSourceDir.getParentFile());
			}
			catch (Exception th)
			{
				// ignore
			}
			
            builtHandlers.remove(key.cacheKey);
        }
	}

    /**
     * Sends a event when a new application is created.
     * @param pName The name of the new application
     */
    public static void newApplication(String pName)
    {
        // Remote servers are informed before local creation listeners.
        ServerConnector.sendNewApplication(pName);
        
        if (createdHandler != null)
        {
        	createdHandler.dispatchEvent(pName);
		}
    }
    
    /**
     * Checks whether the application is locked.
     * 
     * @return whether the application is locked.
     */
    public boolean isLocked()
    {
        // The VISIONX zone always counts as locked.
        return visionX || locked;
    }
    
    /**
     * Checks whether the manager is for VisionX.
     * 
     * @return whether the manager is for VisionX.
     */
    public boolean isVisionX()
    {
        return visionX;
    }
    
    /**
     * Checks whether the application is deleted.
     * 
     * @return whether the application is deleted.
     */
    public boolean isDeleted()
    {
        return deleted;
    }
    
    /**
     * Checks whether the app is deleted.
     * 
     * @param pApp the name of the application
     * @return whether the app is deleted.
     */
    public static boolean isDeleted(String pApp)
    {
    	// Uses the cached instance for the caller's key when there is one, otherwise the .delete
    	// marker on disk.
    	AppKey key = createAppKey(pApp);	
    	
        AppManager instance = instances.get(key.cacheKey);
        
        if (instance != null)
        {
            return instance.isDeleted();
        }
        
        return new File(Configuration.getApplicationsDir(), "/" + key.appName + "/.delete").exists();
    }
    
    /**
     * Resets the apps state but not the appManager instances.
     * @param pReleaseRemote release in ApplicationServer if online.
     */
    private void resetState(boolean pReleaseRemote)
    {
        // The remote release is sent only when pReleaseRemote is true; finalize passes false.
        if (pReleaseRemote)
        {
            ServerConnector.sendReleaseAppManager(getApplicationName());
        }
        
        // The compiler is discarded so getCompiler builds and configures a new one.
        if (compiler != null)
        {
            compiler.clearRepositories();
            compiler = null;
        }

        // Dropping the shared loader cascades to all loaders.
        dropSharedLoader();
        
        problemsByOwner = null;
        
        manifests.clear();

        upToDateChecked = false;
        
        // Runs last so every loader dropped above is already in the weak list.
        clearLoaders();
    }
    
    /**
     * Clears all loaders.
     */
    private void clearLoaders()
    {
        ArrayUtil<WeakReference<AppClassLoader>> list;
        
        // The weak list is copied and emptied under its lock, so the loaders are cleared outside
        // it; a failure for one loader is ignored and the rest are still cleared.
        synchronized (classLoaderRefs)
        {
        	list = new ArrayUtil<WeakReference<AppClassLoader>>(classLoaderRefs);
        	classLoaderRefs.clear();
        }
        
		WeakReference<AppClassLoader> ref;
		AppClassLoader loader;
        for (Iterator<WeakReference<AppClassLoader>> it = list.iterator(); it.hasNext();)
        {
            ref = it.next();
            
            loader = ref.get();
            
            if (loader != null)
            {
                try
                {
                    loader.clearAll();
                }
                catch (Throwable th)
                {
                    // ignore, just try!
                }
            }
        }
    }
    
    /**
     * Releases the {@code AppManager}.
     */
    public synchronized void release()
    {
        // The instance itself remains usable: later calls recreate compiler and loaders. Only the
        // instances entry is removed, not the objectCache entry.
        if (!visionX)
        {
            resetState(true);
            instances.remove(key.cacheKey);
        }
    }
    
    /**
     * Clears all created {@code AppManager} instances. 
     */
    public static void releaseAll()
    {
        // Works on a copy because release() removes entries from instances.
        synchronized (instances)
        {
            AppManager appManager;
            
            Hashtable<String, AppManager> clone = new Hashtable<String, AppManager>(instances);

            try
            {
	            for (Entry<String, AppManager> entry : clone.entrySet())
	            {
	                appManager = entry.getValue();
	                
	                appManager.release();
	            }
            }
            finally
            {
            	clone = null;
            }
        }
    }

    /**
     * Destroys all created {@code AppManager} instances. 
     */
    public static void destroy()
    {
        // The copy is taken before releaseAll empties the table, so each former instance can still
        // have its objectCache entry and session folder removed; all built handlers are dropped at
        // the end.
        synchronized (instances)
        {
        	ServerConnector.sendDestroyAppManager();
        	
            Hashtable<String, AppManager> clone = new Hashtable<String, AppManager>(instances);
        	
            releaseAll();

            AppManager appManager; 

            try
            {
	            for (Entry<String, AppManager> entry : clone.entrySet())
	            {
	                appManager = entry.getValue();
	                
	                if (appManager.key.cacheKey != null)
	                {
	                    objectCache.remove(appManager.key.cacheKey);
	                }
	            	
	            	appManager.releaseSession();
	            }
            }
            finally
            {
            	clone = null;
            }
            
            builtHandlers.clear();
        }
    }

	/**
	 * Copies a source file to the backup directory (&lt;SrcRoot>.backup/) of its source directory.
	 * 
	 * @param pSourceFile	The filename of the source file
	 * @param pSourceDir The file's source directory
	 * @throws IOException if copying fails
	 */
	private void backupFile(String pSourceFile, String pSourceDir) throws IOException
	{
		// The file's path below its source root is mirrored into a sibling folder named
		// <root>.backup. Example: root /app/src.client and file /app/src.client/a/B.java give
		// /app/src.client.backup/a/B.java.
		String firstBackup;
		
		pSourceDir  = FileUtil.formatAsDirectory(pSourceDir);
		firstBackup = pSourceDir.substring(0, pSourceDir.length() - 1) + ".backup/";

		new File(firstBackup).mkdir();
		
	    FileUtil.copy(new File(pSourceFile), 
                      new File(firstBackup + pSourceFile.substring(pSourceDir.length())));
	}
	
    /**
     * Creates revisions of the given files. Java sources are built first and
     * an {@link IOException} is thrown if they contain compilation errors.
     * 
     * @param pSourceFiles	The filenames of the source files
     * @return The revisions of the currently backuped files.
     * @throws IOException if there was an error during the reading/writing
     */
    public synchronized Object[] backup(String[] pSourceFiles) throws IOException
    {
        // Without comparison revisions, each file gets a new revision.
        return backup(pSourceFiles, null);
    }

    /**
     * Creates revisions of the given files, if they differ from the given revisions. 
     * Java sources are built first and an {@link IOException} is thrown if they 
     * contain compilation errors.
     * 
     * @param pSourceFiles	The filenames of the source files
     * @param pRevisions The revisions (to search for duplicates)
     * @return The revisions of the currently backuped files, can contain {@code null}s
     * @throws IOException if there was an error during the reading/writing
     */
    public synchronized Object[] backup(String[] pSourceFiles, Object[] pRevisions) throws IOException
    {
        // Returns null for VISIONX and deleted managers; no files are touched then.
        if (visionX || deleted)
        {
            return null;
        }
        
        boolean java = false;
        String source;
        
        // Imports of every Java file are organized before the build, so the build and the
        // revisions see the organized source.
        for (int i = 0; i < pSourceFiles.length; i++)
        {
            source = pSourceFiles[i];
            
            if ("java".equalsIgnoreCase(FileUtil.getExtension(source)))
            {
                java = true;
                JavaSource.organizeImports(source);
            }
        }
        
        if (java)
        {
            // Any Java file triggers a forced build; modified stays true only when that build had
            // errors, so the error scan is skipped after an error-free build.
            List<Problem> problems = build(true);
            
            if (modified && problems != null)
            {
                Problem problem;
                
                for (int i = 0; i < pSourceFiles.length; i++)
                {
                	int cnt = problems.size();
                	
                    for (int j = 0; j < cnt; j++)
                    {
                        problem = problems.get(j);
                        
                        // The first requested file with an error aborts with an IOException whose
                        // cause lists the trimmed source lines of all that file's errors.
                        if (problem.getType() == Problem.Type.Error && problem.getFileName().equals(pSourceFiles[i]))
                        {
                            String src;
                            
                            try
                            {
                                src = new String(FileUtil.getContent(new File(pSourceFiles[i])));
                            }
                            catch (Exception ex)
                            {
                                LOGGER.error("Source file not readable!", ex);
                                
                                throw new IOException("Unresolved compilation problems!", new Exception("Source file not readable!")); 
                            }

                            String[] listSrc = src.split("\n");
                            
                            StringBuilder msg = new StringBuilder();
                            // Problem lines are 1-based, hence the -1 when indexing the split
                            // source.
                            msg.append(listSrc[problem.getLine() - 1].trim());
                            msg.append('\n');
                            
                            for (int k = j + 1; k < cnt; k++)
                            {
                                problem = problems.get(k);

                                if (problem.getType() == Problem.Type.Error && 
                                    problem.getFileName().equals(pSourceFiles[i]))
                                {
                                    msg.append(listSrc[problem.getLine() - 1].trim());
                                    msg.append('\n');
                                }
                            }

                            throw new IOException("Unresolved compilation problems!", new Exception(msg.toString()));
                        }
                    }
                }
            }
        }
        
        Object[] revisions = new Object[pSourceFiles.length];

        for (int i = 0; i < pSourceFiles.length; i++)
        {
            // A file without a matching entry in pRevisions is compared against null, so a new
            // revision is created unless the compiler is being set up.
            revisions[i] = createRevision(pSourceFiles[i], pRevisions != null && i < pRevisions.length ? pRevisions[i] : null);
        }
        
        return revisions;
    }

    /**
     * Restores all files to the backup, if exists. On success, rebuild the application.
     * 
     * @param pSourceFiles	The filenames of the source files
     * @throws IOException If an error occurs.
     */
    public void restore(String[] pSourceFiles) throws IOException
    {
        // VISIONX and deleted managers are never restored.
        if (visionX || deleted)
        {
            return;
        }
    	
        boolean restored = false;
        boolean java = false;
        
        for (int i = 0; i < pSourceFiles.length; i++)
        {
            // For files with revisions, backups[0] is the plain backup copy when it exists,
            // otherwise the first revision in FileModifiedComparator order.
            File[] backups = findBackupFiles(pSourceFiles[i], false);
            
            if (backups != null)
            {
                if (!java)
                {
                    // java is only tested on files that had a backup; one restored Java file
                    // triggers a forced rebuild at the end.
                    java = "java".equalsIgnoreCase(FileUtil.getExtension(pSourceFiles[i]));
                }
                
                File source = new File(pSourceFiles[i]);

                FileUtil.copy(backups[0], source);
                
                // The JavaSource entry for the path is removed after the file is overwritten.
                JavaSource.remove(source.getAbsolutePath());
            	
            	restored = true;
            }
        }
            
	    if (restored && java)
	    {
	    	build(true);
	    }
    }

    /**
     * Find the desired backup file (just checks the main class, not the inner-classes). 
     * 
     * @param pSourceFile the filename of the source file
     * @param pCurrent Find the current backup file, otherwise find all backuped files.
     * @return the found (backup) file(s), if any was found, otherwise {@code null}
     */
    private File[] findBackupFiles(String pSourceFile, boolean pCurrent)
    {
        // Java files use the compiler's source root, other files their own folder. Example:
        // /app/res/x.png gives the backup folder /app/res.backup/ and the relative name x.png.
        String extension = FileUtil.getExtension(pSourceFile);
    	
    	String sourceDir;
    	
    	if ("java".equalsIgnoreCase(extension))
    	{
	        JDTCompiler compiler = getCompiler();
	        
	        sourceDir = compiler.getSourceDirectory(pSourceFile);
    	}
    	else
    	{
    	    sourceDir = FileUtil.getDirectory(pSourceFile);
    	}
    	
        sourceDir = FileUtil.formatAsDirectory(sourceDir);
        
        String relSourceFile = pSourceFile.substring(sourceDir.length());
        String backupDir     = sourceDir.substring(0, sourceDir.length() - 1) + ".backup/";
        
        ArrayUtil<File> bfs = new ArrayUtil<File>();
        
        File file = new File(backupDir + relSourceFile);
        
        if (file.exists())
        {
        	bfs.add(file);
        }
        
        if (!pCurrent)
        {
            FileSearch fs = new FileSearch();
            // Revision files follow the name_r<count>_<uuid>.ext pattern produced by
            // createRevision; the search is limited to the file's own subfolder inside the backup
            // root.
            fs.search(new File(backupDir, FileUtil.getDirectory(relSourceFile)), false, "*/" + FileUtil.removeExtension(FileUtil.getName(relSourceFile)) + "_r*_*-*-*." + extension);

            List<String> found = fs.getFoundFiles();
            
            // With pCurrent false and no revision files, null is returned.
            if (found.isEmpty())
            {
                return null;
            }
            
            ArrayUtil<File> files = new ArrayUtil<File>();
            
            for (String s : found)
            {
                files.add(new File(s));
            }
            
            // Revisions are ordered with FileModifiedComparator and appended after the plain copy.
            Collections.sort(files, new FileModifiedComparator(this));
        	
        	bfs.addAll(files);
        }
        
        if (bfs.isEmpty())
        {
            return null;
        }
        
        return bfs.toArray(new File[bfs.size()]);
    }
    
    /**
     * Gets the template from the resources/templates directory (or specified template path from configuration).
     *  
     * @param pPropertyTemplate the template property
     * @param pDefaultTemplate the default template when no property was set
     * @return the inputstream to the template
     * @throws ModelException if the template could not be found
     */
    public InputStream getTemplate(String pPropertyTemplate, String pDefaultTemplate) throws ModelException
    {
        // A zone property read failure becomes ModelException before any lookup.
        String template;
        try
        {
            template = zone.getProperty(pPropertyTemplate);
        }
        catch (Exception ex)
        {
            throw new ModelException("Could not load template!", ex);
        }
        
        InputStream in;
        
        // A configured template is loaded as a resource through the server class loader, which may
        // create that loader.
        if (template != null)
        {
            in = ResourceUtil.getResourceAsStream(getServerClassLoader(), template);
        }
        else
        {
            // Without a configured template, the default name is resolved by ApplicationStorage
            // against the VISIONX resources folder and the application's optional template path.
            AppManager visionX = AppManager.getVisionX();

            template = pDefaultTemplate;
            File templates = null;

            // A missing or unusable template path is ignored and leaves templates null.
            try
            {
                templates = ApplicationStorage.getTemplatePath(this);
            }
            catch (Exception ex)
            {
                // template path was not found or cannot be set!
            }

            File tf = ApplicationStorage.getTemplateFile(visionX.getResourcesDir(), templates, template);
            
            
            try
            {
                in = new FileInputStream(tf);
            }
            catch (IOException ex)
            {
                in = null;
            }
        }

        // Both branches end here: a null stream becomes ModelException naming the template.
        if (in == null)
        {
            throw new ModelException("Template '" + template + "' was not found!");
        }
        
        return in;
    }
    
    /**
     * Checks whether the given application name is VisionX.
     * 
     * @param pApp The application name
     * @return true if the application is VisionX
     */
    public static boolean isVisionX(String pApp)
    {
        // Case-insensitive comparison with the VISIONX constant.
        return VISIONX.equalsIgnoreCase(pApp);
    }
    
    
    /**
     * Checks whether the application name is valid. {@code null} is not valid.
     * 
     * @param pApp the application name
     */
    public static void checkAccess(String pApp)
    {
        // Throws IllegalArgumentException for null and SecurityException for any casing of the
        // VISIONX name.
        if (pApp == null)
        {
            throw new IllegalArgumentException("Application name is undefined!");
        }
        
        if (isVisionX(pApp))
        {
            throw new SecurityException("Invalid application name!");
        }
    }
    
    /**
     * Locks a resource.
     * 
     * @param pPath the path to the resource
     * @param pSession the current session
     * @return information about the lock or {@code null} if lock was successful
     */
    public LockInfo lock(String pPath, ISession pSession)
    {
        // Returns null when the caller now holds the lock or already held it, and the existing
        // LockInfo when another live session holds it; lookup and insert happen under the locks
        // monitor.
        if (visionX || deleted)
        {
        	throw new RuntimeException("Application '" + getApplicationName() + "' is not available!"); 
        }
        
    	synchronized (locks)
    	{
    		ResourceLock lock = getValidLock(pPath);
    		
    		if (lock == null)
    		{
    			File file = new File(pPath);
    			
    			try
    			{
    				// Canonical paths resolve .. segments and links, so only the zone directory or
    				// files inside it can be locked; the separator suffix stops a sibling folder
    				// with the same prefix from passing.
    				String canonicalFile = file.getCanonicalPath();
    				String canonicalDir = zone.getDirectory().getCanonicalPath();
    				
    				if (!canonicalFile.equals(canonicalDir) && !canonicalFile.startsWith(canonicalDir + File.separator))
    				{
    					throw new IllegalArgumentException("Resource is out of scope!");
    				}
    			}
    			catch (IOException ex)
    			{
    				throw new IllegalStateException(ex);
    			}
    			
    		    if (!file.exists())
    		    {
    		        LOGGER.error("File not found ", pPath);
    		        
    		        throw new IllegalArgumentException("Resource is not available!");
    		    }
    			
    			// Taking a new lock deletes older revision files of the path, keeping only the
    			// plain backup.
    			clearRevisions(pPath);

    			// Locks are keyed by the path string exactly as passed, not by its canonical form.
    			locks.put(pPath, new ResourceLock(pSession));
    		}
    		else if (!pSession.getId().equals(lock.sessionId))
    		{
    			return lock.getLockInfo();
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Gets the lock of a resource, if the owning session is still available.
     * 
     * @param pPath the path to the resource
     * @return the lock or {@code null} if there is no valid lock
     */
    private ResourceLock getValidLock(String pPath)
    {
        // Throws for VISIONX and deleted managers and for a null path.
        if (visionX || deleted)
        {
        	throw new RuntimeException("Application '" + getApplicationName() + "' is not available!"); 
        }
        
    	if (pPath == null)
    	{
    		throw new IllegalArgumentException("Resource 'null' is invalid!");
    	}

   		ResourceLock lock = locks.get(pPath);
		
    	if (lock == null)
   		{
    		return null;
   		}
		
		// If looking up the owning session throws, the lock is removed and treated as absent, so
		// locks of ended sessions expire when they are next queried.
		try
		{
			Server.getInstance().getSessionManager().get(lock.sessionId);
			
   			return lock;
   		}
   		catch (Throwable th)
   		{
   			// session was released
   			locks.remove(pPath);
   			return null;
   		}
    }
    
    /**
     * Releases the lock of a resource.
     * 
     * @param pPath the path to the resource
     * @param pSession the current session
     */
    public void unlock(String pPath, ISession pSession)
    {
        // Unlocking a path without a valid lock does nothing; a lock held by another session
        // raises SecurityException. Revision files are cleared on release as well.
        if (visionX || deleted)
        {
            return;
        }
        
    	synchronized (locks)
    	{
    		ResourceLock lock = getValidLock(pPath);
    		
    		if (lock != null)
    		{
    			if (!pSession.getId().equals(lock.sessionId))
    			{
    				throw new SecurityException("Can't release lock for another session!");
    			}
    			
        		locks.remove(pPath);
        		clearRevisions(pPath);
    		}
		}
    }
    
    /**
     * Takes over the locks and revision counters of another manager.
     * 
     * @param pAppManager the other manager
     */
    public void initLocks(AppManager pAppManager)
    {
    	// Entries of the other manager overwrite this manager's entries for the same paths, and
    	// both managers then refer to the same ResourceLock objects.
    	locks.putAll(pAppManager.locks);
    	revisionCounters.putAll(pAppManager.revisionCounters);
    }
    
    /**
	 * Decodes an encoded string. 
	 * 
	 * @param pEncode The encoded string representation.
	 * @return the decoded string representation;
	 * @see Base64
	 */
    public static final String decode(String pEncode)
    {
        // null stays null and an empty string stays empty.
        if (pEncode == null)
            return null;

        if (pEncode.length() == 0)
            return "";
        
        // After Base64, input byte i is XORed with a key byte and stored at a scattered output
        // position: positions start at 5, advance by 37 and wrap to (p + 5) % 37 when past the
        // end, and the key byte is chosen by that position.
        byte[] bytes = Base64.decodeBase64(pEncode.getBytes());

        byte[] decode = new byte[bytes.length];
        
        byte[] keyPart;
        
        try
        {
            // The key is the UTF-8 bytes of the first 22 characters of the class name of the frame
            // running this method.
            keyPart = new Exception().getStackTrace()[0].getClassName().substring(0, 22).getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            return null;
        }
	    
	    int decInc = 5;
	    int len =  decode.length;
        
	    for (int i = 0; i < len; i++)
	    {
	    	decode[decInc] = (byte)(bytes[i] ^ keyPart[decInc % keyPart.length]);
	    	
	        decInc += 37;
	        
	        if (decInc >= decode.length)
	        {
	            decInc = (decInc + 5) % 37;
	        }
	    }
		
		// The unscrambled bytes are read as a GZIP stream of UTF-8 text; any IO failure returns
		// null.
		try
        {
	        DataInputStream input = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(decode)));

			byte[] bString = FileUtil.getContent(input, true);
		    
	       	return new String(bString, "UTF-8");
        }
        catch (IOException ex)
        {
            return null;
        }
    }
    
    /**
     * Encodes the given string with GZIP compression and Base64 conversion.
     * To decode use {@link #decodeHidden(String)}.
     * 
     * @param pOriginal The original string.
     * @return The encoded string.
     */
    public static String encodeHidden(String pOriginal)
    {
    	// GZIP followed by Base64 with no key; closing the GZIP stream before reading the buffer
    	// writes its trailer. Failures return null.
    	if (pOriginal == null)
    		return null;
    	
    	try
    	{
    		ByteArrayOutputStream result = new ByteArrayOutputStream();

    		GZIPOutputStream input = new GZIPOutputStream(result);
    		
    		input.write(pOriginal.getBytes("UTF-8")); 

    		input.close();
    		result.close();
    		
    		return CodecUtil.encodeBase64(result.toByteArray());
    	}
    	catch (Exception ex)
    	{
    		return null;
    	}
    }
    
    /**
     * Decodes the string which was encoded by {@link #encodeHidden(String)}. 
     * 
     * @param pEncoded The encoded string representation.
     * @return The decoded string representation. If the string could not be decoded, the method will throw a {@code Exception}.
     * @throws Exception if the string could not be decoded.
     */
    public static String decodeHidden(String pEncoded) throws Exception 
    {
    	// Exact reverse of encodeHidden; unlike decode, decoding errors propagate to the caller.
    	if (pEncoded == null)
    		return null;

    	if (pEncoded.length() == 0)
    		return "";
    	
		byte[] bytes = CodecUtil.decodeBase64(pEncoded);
		
		ByteArrayInputStream result = new ByteArrayInputStream(bytes);

        GZIPInputStream output = new GZIPInputStream(result);
        
		byte[] bString = FileUtil.getContent(output, true);
	    
       	return new String(bString, "UTF-8");
    }
    
    /** 
     * Checks whether the VisionX configuration uses a database security manager with valid credentials.
     * 
     * @return <code>true</code> if the credentials are found, otherwise <code>false</code>. 
     */
    public static boolean isVisionXValid()
    {
        // True only when the VISIONX zone's security manager is a DBSecurityManager whose
        // credentials have a URL and a user name; a created manager is released in the finally
        // block, and any error yields false.
        try
        {
            ApplicationZone visionx = Configuration.getApplicationZone(VISIONX);
            
            ISecurityManager manager = null;
            
            try
            {
                manager = AbstractSecurityManager.createSecurityManager(visionx.getName());
                
                if (manager instanceof DBSecurityManager)
                {
                    DBCredentials cred = DBSecurityManager.getCredentials(visionx.getConfig());
                    
                    return cred != null && cred.getUrl() != null && cred.getUserName() != null;
                }
                else
                {
                    return false;
                }
            }
            catch (Throwable th)
            {
                LOGGER.debug(th);
                
                return false;
            }
            finally
            {
                if (manager != null)
                {
                    try
                    {
                        manager.release();
                    }
                    catch (Throwable th)
                    {
                        LOGGER.debug(th);
                    }
                }
            }
        }
        catch (Throwable th)
        {
            LOGGER.debug(th);
            
            return false;
        }
    }
    
    /**
     * Scans all libraries at startup and builds an up-to-date info table with all versions.
     */
    public static void startup()
    {
        // Only when the VISIONX libraries changed since the last recorded state is every visible
        // application instance created and its framework manifests scanned.
        if (needsLibCheck(null))
        {
            List<String> apps = listApplicationNames(ApplicationListOption.Visible);
            
            for (String app : apps)
            {
                getOrCreate(app).scanLibraries();
            }
        }
    }
    
    /**
     * Checks whether the MD5 hash for the resources has changed.
     * 
     * @param pAppManager the manager
     * @return if the md5 checksum for resources has changed
     */
    private static synchronized boolean needsLibCheck(AppManager pAppManager)
    {
        // For a given application, a missing <resourceHash>.md5 marker in its work folder also
        // requires a check; createMd5File writes it after a successful update and deleteMd5Files
        // removes it at the start of one.
        computeResourceState();
        
        return resourcesChanged || (pAppManager != null && !new File(pAppManager.getWorkDir(), resourceHash + ".md5").exists());
    }

    /**
     * Checks whether the WebContent of VisionX or of the given application has changed.
     * 
     * @param pAppManager the manager
     * @return if the WebContent has to be checked
     */
    private static synchronized boolean needsWebContentCheck(AppManager pAppManager)
    {
        // For a given application, a missing UI hash file also requires a check.
        computeResourceState();
        
        return webContentChanged || (pAppManager != null && findWebContentHashFile(pAppManager) == null);
    }
    
    /**
     * Searches for the React.js frontend hash file containing the current 
     * hash of the project, used to verify recompilation is required for an app
     * or not.
     * 
     * @param pAppManager The AppManager of the app to check
     * @return The hash file of the app, if the hash of app and visionx app containing the React.js frontend apps match.
     */
    private static File findWebContentHashFile(AppManager pAppManager)
    {
        // Looks for a file named after the VISIONX UI hash under WebContent/ui/static/js; if it is
        // absent, ReactUISettingsStorage searches the application's WebContent for its own hash
        // file.
        File webContent = new File(pAppManager.zone.getDirectory(), "/WebContent");
        File check = new File(webContent, "/ui/static/js/" + reactUiHash);
        
        if (check.exists())
        {
            return check;
        }
        
        return ReactUISettingsStorage.searchUIHashFile(webContent);
    }
    
    /**
     * Computes the resource state.
     */
    private static synchronized void computeResourceState()
    {
        // Runs once per JVM; later calls reuse the static flags and hash.
        if (resourcesChecked)
        {
            return;
        }
        
        try
        {
            ApplicationZone zone = Configuration.getApplicationZone(VISIONX);
            
            File libs = new File(zone.getDirectory(), "/resources/application/libs/");
            
            FileSearch fs = new FileSearch();
            // The fingerprint of the VISIONX libraries is every relative path joined with ; plus
            // the latest modification time. Example: files a.jar and client/b.jar give
            // a.jar;client/b.jar; and the newer of the two timestamps.
            fs.search(libs, true, "!*/.*/*");

            long modified = -1;
            String path;
            List<String> files = fs.getFoundFiles();
            StringBuilder sb = new StringBuilder();
            
            String root = libs.getAbsolutePath();
            int start = root.length() + 1;
            
            for (int i = 0, cnt = files.size(); i < cnt; i++)
            {
                modified = Math.max(modified, new File(files.get(i)).lastModified());
                path = files.get(i);
                
                sb.append(path.substring(start));
                sb.append(";");
            }
            
            // hashString is the name part of the UI hash file, or not_available when there is
            // none.
            File hashFile = ReactUISettingsStorage.searchUIHashFile(new File(zone.getDirectory(), "/resources/application/WebContent"));
            String hashString = "not_available";
            if (hashFile != null)
            {
                hashString = FileUtil.getName(hashFile.getName());
            }
            
            File workDir = new File(zone.getDirectory(), DIRNAME_WORK);
            workDir.mkdirs();
            
            File resourceFile = new File(workDir, "resources.xml");
            XmlWorker worker = new XmlWorker();
            
            if (resourceFile.exists())
            {
                XmlNode node = worker.read(resourceFile);
                
                String libs2 = node.getNodeValue("/resources/libs");
                String modified2 = node.getNodeValue("/resources/modified");
                String hashString2 = node.getNodeValue("/resources/uipath");
                
                // Compared with work/resources.xml from the last run: a different path list or
                // timestamp sets resourcesChanged, a different uipath sets webContentChanged; a
                // missing file sets both.
                resourcesChanged = !CommonUtil.equals(libs2, sb.toString()) || !CommonUtil.equals(modified2, "" + modified);
                
                if (resourcesChanged)
                {
                    LOGGER.debug("Resource changed: ", libs2, " != ", sb.toString(), ", ", modified2, " !=  " + modified);
                }
                
                webContentChanged = !CommonUtil.equals(hashString2, hashString);
                
                if (webContentChanged)
                {
                    LOGGER.debug("WebContent changed: ", hashString2, " != ", hashString);
                }
            }
            else
            {
                resourcesChanged = true;
                webContentChanged = true;
                
                LOGGER.debug("Resource check didn't find ", resourceFile);
            }
            
            // resourceHash names the per-application .md5 marker; it is the MD5 of the fingerprint
            // string with the timestamp appended.
            resourceHash = SecureHash.getHash("MD5", (sb.toString() + modified).getBytes("UTF-8"));
            reactUiHash = hashString;
            
            if (resourcesChanged || webContentChanged)
            {
                LOGGER.debug("VisionX resources were changed!");
                
                XmlNode node = new XmlNode("resources");
                node.setNode("/libs", sb.toString());
                node.setNode("/modified", "" + modified);
                node.setNode("/uipath", hashString);

                
                // resources.xml is rewritten only when something changed.
                worker.write(resourceFile, node);
            }
            else
            {
                LOGGER.debug("VisionX was not changed!");
            }
        }
        catch (Exception ex)
        {
        	// Errors are logged at debug level; resourcesChecked is still set in the finally
        	// block, so the scan is not repeated.
        	LoggerFactory.getInstance(AppManager.class).debug(ex);
        }
        finally
        {
            resourcesChecked = true;
        }
    }

    /**
     * Fills the {@link #manifests} map.
     */
    private void scanLibraries()
    {
    	// Deleted managers are not scanned.
    	if (deleted)
    	{
    		return;
    	}
    	
        renamePackages = false;
        
        synchronized (manifests)
        {
	        // The scan runs only while the manifest map is empty; resetState and performUpdate
	        // clear it to force a rescan.
	        if (manifests.isEmpty())
	        {
	    		File libDir;
	    		// The VISIONX instance scans the libraries it ships for applications under
	    		// resources/application/libs; an application scans its own libs folder.
	    		if (visionX) 
	    		{
	    			libDir = new File(getResourcesDir(), "/application/libs/");
	    		}
	    		else
	    		{
	    			libDir = sharedLibDir;
	    		}
	    		FileSearch fs = new FileSearch();
	    		// Only the listed framework jars are scanned, recursively, so manifests holds just
	    		// those versions keyed by their path relative to the libs root, such as
	    		// server/jvx.jar.
	    		fs.search(libDir, true, "!*/.*/*",
	    				"*/jvx.jar",
	    				"*/jvxclient.jar",
	    				"*/jvxfx.jar",
	    				"*/dndtabpane.jar",
	    				"*/projx.jar",
	    				"*/appsclient.jar",
	    				"*/appserver.jar",
	    				"*/jvxhelp-*.jar",
	    				"*/jvxvaadin-*.jar",
	    				"*/jvxvaadincharts-*.jar",
	    				"*/jvxmobile.jar",
	    				"*/jvxmobile-api.jar",
	    				"*/jvxmobile-addons.jar",
	    				"*/jvxweb.jar",
	    				"*/projxvaadin-*.jar",
	    				"*/zxing.jar",
	    				"*/org.restlet.jar",
	    				"*/org.restlet.ext.servlet.jar",
	    				"*/org.restlet.ext.jackson.jar",
	    				"*/org.restlet.ext.fileupload.jar",
	    				"*/com.fasterxml.jackson.jar",
	    				"*/chart_js_wrapper.jar");
	
	    		int startLength = libDir.getAbsolutePath().length() + 1;
	    		
	    		for (String filePath : fs.getFoundFiles())
	    		{
	    			File file = new File(filePath);
	    			ManifestInfo info = ClassUtil.getManifestInfo(file);
	    			
	    			if (info != null)
	    			{
	    				// Keys use forward slashes so the maps of an application and of VISIONX
	    				// can be compared entry by entry.
	    				info.setName(filePath.substring(startLength).replace("\\", "/"));
	    				
	    				manifests.put(info.getName(), info);
	    			}

	    			filePath = filePath.replace('\\', '/').toLowerCase();
	    			
	    			// server/jvx.jar and client/jvxclient.jar are read as ZIP files; a javax/rad/
	    			// directory entry sets renamePackages, and the walk stops there.
	    			if (!renamePackages && (filePath.endsWith("/server/jvx.jar") || filePath.endsWith("/client/jvxclient.jar")))
	    			{
	    			    ZipInputStream entries = null;
	    			    InputStream jar = null;
	    			    
	    			    try
	    			    {
	    			        jar = new FileInputStream(file);
	    			        entries = new ZipInputStream(jar);
	    			        
	    			        ZipEntry entry = entries.getNextEntry();
	    			        
	    			        while (entry != null && !renamePackages)
	    			        {
	    			            if ("javax/rad/".equals(entry.getName()))
	    			            {
	    			                renamePackages = true;
	    			            }
	    			            else
	    			            {
	    			                entry = entries.getNextEntry();
	    			            }
	    			        }
	    			    }
	    			    catch (Exception ex)
	    			    {
	    			        LOGGER.error(ex);
	    			    }
	    			    finally
	    			    {
	    			        CommonUtil.close(jar, entries);
	    			    }
	    			}
	    		}
	        }
        }
    }

    /**
     * Forces the libs update check.
     */
    public void checkUpdate()
    {
        // Forced and non-strict: bypasses the up-to-date and 30-second checks.
        performUpdate(true, false);
    }
    
    /**
     * Resets the state and performs a forced, strict libs update.
     * 
     * @return {@code true} if libs were updated, {@code false} if update failed and {@code null} if application is already up-to-date
     */
    public synchronized Boolean forceStrictUpdate()
    {
        // State is reset first so the update runs with no compiler or loaded classes; returns null
        // for VISIONX.
        if (visionX)
        {
            return null;
        }
        
        resetState(true);
        
        return performUpdate(true, true);
    }
    
    /**
     * Performs libs update.
     * 
     * @param pForce force the update
     * @param pStrict strict update
     * @return {@code true} if libs were updated, {@code false} if update failed and {@code null} if application is already up-to-date
     */
    private Boolean performUpdate(boolean pForce, boolean pStrict)
    {
        // Returns null when skipped, false when the update could not be applied or was undone, and
        // true when the libraries are current.
        if (deleted || visionX)
        {
            return null;
        }

        // An unforced call is skipped when nothing points to outdated libraries: VISIONX libraries
        // and UI unchanged, migration marked, and no .recompile, .force or .updatelibs marker.
        // upToDateChecked remembers this so later unforced calls return at once.
        if (!pForce && !upToDateChecked 
                && !needsLibCheck(this) 
                && !needsWebContentCheck(this)
                && AppMigrationManager.isMarked(this)
                && !new File(workDir, ".recompile").exists() 
                && !new File(workDir, ".force").exists()
                && !hasUpdateLibsFlag())
        {
            LOGGER.debug("Ignore update check for '", getApplicationName(), "' because nothing was changed!");
            
            upToDateChecked = true;
            
            return null;
        }
        
        if (!pForce && upToDateChecked)
        {
            return null;
        }
        
        // No update while the compiler is being set up, so getCompiler's library configuration
        // does not start an update and build from inside its own setup.
        if (compiling)
        {
            return null;
        }
        
        if ("trial".equalsIgnoreCase("trial"))
        {
            LOGGER.debug("Trial version doesn't support resource updates!");
            
            return null;
        }
        
        if (LicenseAccess.getInstance().isTrial())
        {
            LOGGER.debug("Trial version doesn't support resource updates!");
            
            return null;
        }
        
        // time limit ok?
        if (!pForce && !pStrict && lastUpdateCheck + 1000 * 30 > System.currentTimeMillis())
        {
            // An unforced, non-strict call within 30 seconds of the last check only refreshes the
            // timestamp and returns.
            touchLastUpdateCheck();
            
            LOGGER.debug("Ignore update check for '", getApplicationName(), "' because it was checked in the last 30 seconds!");
            
            return null;
        }
        
        // Status details are saved and marked as updating, and restored in the outermost finally
        // block.
        SharedUtil.saveStatusDetails();
        SharedUtil.addStatusDetails("(updating)");
        
        try
        {
            LOGGER.debug("Application '", getApplicationName(), "' is not up-to-date!", pForce ? " (force)" : upToDateChecked ? "" : " (not checked)");

            // The client returned by SharedUtil, if any, is notified through
            // sendEPlugReleaseClassLoader before any file changes.
            if (SharedUtil.getVisionXClient() != null)
            {
                SharedUtil.getVisionXClient().sendEPlugReleaseClassLoader(getApplicationName());
            }
            
            // MD5 markers are removed first, so an interrupted update is detected as outdated on
            // the next check.
            deleteMd5Files();
            
            AppMigrationManager.toCurrentVersion(this);
            
            try
            {
                // Update ReactJS
                
                File hash = findWebContentHashFile(this);
                
                // The application's UI folder is refreshed from the VISIONX WebContent/ui when its
                // hash differs, unless a .custom marker exists there; favicon.ico and
                // application.css are kept.
                if (hash != null && !FileUtil.getName(hash.getName()).equals(reactUiHash))
                {
                    File ui = ReactUISettingsStorage.getUIDirectoryForHash(hash);
                    
                    if (!new File(ui, ".custom").exists())
                    {
                        LOGGER.debug("Update '", getApplicationName(), "' WebContent/ui");
                        
                        FileUtil.delete(ui, "!*/favicon.ico", "!*/application.css");
                        
                        AppManager appManager = AppManager.getOrCreate(VISIONX);
                        
                        try
                        {
                            FileUtil.copy(new File(appManager.getResourcesDir(), "/application/WebContent/ui/"), 
                                    ui, 
                                    "!/favicon.ico", "!*/application.css");
                        }
                        catch (Exception ex)
                        {
                            LOGGER.error(ex);
                        }
                    }
                }
            
                // Locked jars cannot be replaced: the .updatelibs flag and the removed migration
                // mark make the next unforced check run the update again, and false is returned.
                if (hasFileLocks())
                {
                    createUpdateLibsFlag();
                    
                    AppMigrationManager.removeMark(this);
                    
                    return false;
                }
                
                try
                {
                    // Scan/read all libraries
                    scanLibraries();
    
                    // Each VISIONX framework jar whose manifest is missing here or differs is
                    // moved to <name>.old and replaced by the VISIONX copy.
                    AppManager visionX = AppManager.getOrCreate(VISIONX);
                    visionX.scanLibraries();
                    
                    File app = new File(visionX.getResourcesDir(), "/application/libs/");
                    
                    List<File[]> changedFiles = new ArrayList<File[]>();
                    List<String> updatedLibs = new ArrayList<String>();
                    boolean error = false;
                    
                    ManifestInfo oldInfo;
                    ManifestInfo newInfo;
                    
                    // Update libs
                    
                    for (Entry<String, ManifestInfo> entry : visionX.manifests.entrySet())
                    {
                        String libPath = entry.getKey();
    
                        oldInfo = manifests.get(libPath);
                        newInfo = entry.getValue();
                        
                        if (oldInfo == null || !newInfo.equals(oldInfo))
                        {
                            File origFile = new File(sharedLibDir, libPath);
                            File toFile = null;
                            
                            if (origFile.exists())
                            {
                                toFile = new File(sharedLibDir, libPath + ".old");
                                
                                // A leftover .old file from an earlier run is deleted first so the
                                // rename can succeed.
                                toFile.delete();
                            }
                            
                            if (!origFile.exists() || origFile.renameTo(toFile))
                            {
                                LOGGER.debug("Update '", getApplicationName(), "' ", origFile);
                                
                                try
                                {
                                    // Each change is recorded as {current file, backup or null}
                                    // before the copy, so the undo step can restore it;
                                    // updatedLibs keeps lower-case relative paths for the later
                                    // checks.
                                    changedFiles.add(new File[] { origFile, toFile });
                                    updatedLibs.add(libPath.toLowerCase());
                                    
                                    FileUtil.copy(new File(app, libPath), origFile);
                                }
                                catch (IOException ex)
                                {
                                    LOGGER.error(ex);
    
                                    error = true;
                                }
                            }
                            else
                            {
                                LOGGER.error("Can't rename '", origFile.getAbsolutePath(), 
                                        "' to '", toFile.getAbsolutePath(), 
                                        "'", toFile.exists() ? " -> File exists!" : "");
    
                                error = true;
                            }
                        }
                        
                        // The first failure stops further replacements.
                        if (error)
                        {
                            break;
                        }
                    }
    
                    if (!error)
                    {
                        // Copy libs
                        
                        List<String> newLibs = new ArrayUtil<String>();
                        
                        // Jars present in the VISIONX libs, libs/client or libs/server folders but
                        // missing here by file name are copied in; existing ones are not touched.
                        boolean libsChanged = copyLibraries(newLibs, changedFiles, app, sharedLibDir);
                        
                        libsChanged |= copyLibraries(newLibs, changedFiles, new File(app, "/client"), clientLibDir);
                        if (ApplicationStorage.isIDEIgnored())
                        {
                            // Keep the local db libs of the application
                            libsChanged |= copyLibraries(newLibs, changedFiles, new File(app, "/server"), serverLibDir, "!*/db2*.jar", "!*/mssql-*.jar", "!*/mysql-*.jar", "!*/oracle*.jar");
                        }
                        else
                        {
                            libsChanged |= copyLibraries(newLibs, changedFiles, new File(app, "/server"), serverLibDir);
                        }
    
                        File appDir = zone.getDirectory();
                        
                        // Project files are only touched when jars were added and IDE handling is
                        // not ignored; each found file is backed up as .old and recorded for undo.
                        if (libsChanged && !ApplicationStorage.isIDEIgnored())
                        {
    
                            FileSearch fs = new FileSearch();
                            
                            // Update IDEA config
                            
                            fs.search(appDir, false, "*.iml");
                            
                            // Update Eclipse config
                            
                            fs.search(appDir, false, "*/.classpath_standard", "*/.classpath");
                            
                 			// Update IDEA artifacts
                 			
                 			fs.search(new File(appDir, "/.idea/artifacts"), false, "*/*_war_exploded.xml");
                 			
                            // Update netbeans config
                            
                            fs.search(new File(appDir, "/nbproject"), false, "*/*project.xml", "*/project.properties");
                            
                            for (String file : fs.getFoundFiles())
                            {
                                try
                                {
                                    File origFile = new File(file);
                                    File changedFile = new File(file + ".old");
                                    
                                    LOGGER.debug("Update '", getApplicationName(), "' config ", origFile);
                                    
                                    FileUtil.copy(origFile, changedFile);
                                    
                                    changedFiles.add(new File[] { origFile, changedFile });
                                }
                                catch (Exception ex)
                                {
                                    // ignore
                                }
                            }
                                
                            try
                            {
                                // Client jars whose file name already exists in the shared or
                                // server folders are skipped before the classpath is updated.
                                if (newLibs != null && !newLibs.isEmpty())
                                {
                                    // skip client libs which already exist in the shared or server lib directories
    
                                    List<String> libs = new ArrayUtil<String>(newLibs);
                                    
                                    fs.clear();
                                    fs.search(sharedLibDir, false, "!*/.*", "*/*.jar");
                                    fs.search(serverLibDir, false, "!*/.*", "*/*.jar");
                                    fs.search(serverLibDirExt, false, "!*/.*", "*/*.jar");
                                    
                                    List<String> serverLibs = fs.getFoundFiles();
                                    
                                    if (serverLibs != null && !serverLibs.isEmpty())
                                    {
                                        String lib;
                                        String name;
                                        
                                        for (int i = 0, lCnt = libs.size(); i < lCnt; i++)
                                        {
                                            lib = libs.get(i);
                                            
                                            if (lib.indexOf("/client/") < 0)
                                            {
                                                continue;
                                            }
                                            
                                            name = FileUtil.getName(lib);
                                            
                                            for (int f = 0, fCnt = serverLibs.size(); f < fCnt; f++)
                                            {
                                                if (FileUtil.getName(serverLibs.get(f)).equals(name))
                                                {
                                                    libs.remove(i);
                                                    --lCnt;
                                                }
                                            }
                                        }
                                    }
                                    
                                    // Config
                                    
                                    LOGGER.debug("Update '", getApplicationName(), "' libs: ", libs);
    
                                    // ApplicationStorage.updateClasspath receives the absolute
                                    // paths of the remaining new jars.
                                    ApplicationStorage.updateClasspath(this, libs);
                                }
                            }
                            catch (Exception ex)
                            {
                                LOGGER.error(ex);
                                
                                error = true;
                            }
                        }
    
                        // A compiler configured with the old jar list is discarded together with
                        // its problems, so the next build rescans the libraries.
                        if (!error && libsChanged && compiler != null)
                        {
                        	setProblems(compiler, null);
                        	compiler.clearRepositories();
                            compiler = null;
                        }
                    }
                    
                    // An unforced run that changed nothing clears the flag, writes the MD5 and
                    // information files and reports success without building.
                    if (!pForce && changedFiles.isEmpty())
                    {
                        clearUpdateLibsFlag();
                        
                        createMd5File();
                        
                        createInformationFile(zone.getDirectory());
                        
                        return true;
                    }
                    
                    if (!error)
                    {
                        // Copy properties to src
    
                        File appDir = zone.getDirectory();
    
                        // Translation and image-mapping XML from VISIONX is merged into every
                        // same-named file in the client sources when forced or when
                        // server/projx.jar was updated; each target is first copied to .old for
                        // undo.
                        if (pForce || updatedLibs.indexOf("server/projx.jar") >= 0)
                        {
                        	File inPropertiesXML = new File(visionX.getResourcesDir(), "/src/client/");
                        	
                            FileSearch fs = new FileSearch();
                            fs.search(inPropertiesXML, false, "*/translation*.xml", "*/imagemapping*.xml");
                                
                            List<String> files = new ArrayUtil<String>(fs.getFoundFiles());
                            
                            for (int i = 0, cnt = files.size(); i < cnt && !error; i++)
                            {
                            	inPropertiesXML = new File(files.get(i));
                            	
                                fs.clear();
                            	fs.search(clientSourceDir, true, "*/" + FileUtil.getName(files.get(i)));

                                List<String> outPropertiesXMLs = fs.getFoundFiles();
                                
                                for (int j = 0, jcnt = outPropertiesXMLs.size(); j < jcnt && !error; j++)
                                {
                                    String outPropertiesXMLName = outPropertiesXMLs.get(j);
                                    
                                    LOGGER.info("Found property xml file: ", outPropertiesXMLName);
                                    
                                    File outPropertiesXML = new File(outPropertiesXMLName);
                                    File changedPropertiesXML = new File(outPropertiesXMLName + ".old");
    
                                    changedPropertiesXML.delete();
                                    
                                    try
                                    {
                                        FileUtil.copy(outPropertiesXML, changedPropertiesXML);
                                        
                                        try
                                        {
                                            LOGGER.debug("Update '", getApplicationName(), "' translation: ", outPropertiesXML);
                                            changedFiles.add(new File[] { outPropertiesXML, changedPropertiesXML });
                                            
                                            FileInputStream in = null;
                                            
                                            try
                                            {
                                            	in = new FileInputStream(inPropertiesXML); 
                                            
	                                            // The merge mode depends on whether the license type
	                                            // is Development.
	                                            ApplicationStorage.mergeXmlProperties(in, outPropertiesXML, "Development".equals(LicenseAccess.getVisionXType()));
                                            }
                                            finally
                                            {
                                            	if (in != null)
                                            	{
	                                            	try
	                                            	{
	                                            		in.close();
	                                            	}
	                                            	catch (Exception ex)
	                                            	{
	                                            		// ignore
	                                            	}
                                            	}
                                            }
                                        }
                                        catch (IOException ex)
                                        {
                                            LOGGER.error(ex);
                                            
                                            error = true;
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        LOGGER.error("Can't copy '", outPropertiesXML.getAbsolutePath(), 
                                                         "' to '", changedPropertiesXML.getAbsolutePath(), 
                                                         "'", changedPropertiesXML.exists() ? " -> File exists!" : "");
    
                                        error = true;
                                    }
                                }
                            }
                    	}
                    	
                    	// The help folder is replaced from VISIONX when forced or when
                    	// server/jvxhelp-server.jar changed; an existing folder is first renamed
                    	// to help.old.
                    	if (pForce || updatedLibs.indexOf("server/jvxhelp-server.jar") >= 0)
                        {
                            // Copy Help

                            File appHelp = new File(appDir, "/WebContent/help");
                            File visionXHelp = new File(visionX.getResourcesDir(), "/application/WebContent/help/");

                            File appHelpOld;
                            
                            if (!appHelp.exists())
                            {
                                appHelpOld = null;
                            }
                            else
                            {
                                appHelpOld = new File(appDir, "/WebContent/help.old");
                                FileUtil.delete(appHelpOld);
                            }
                            
                            if (!appHelp.exists() || appHelp.renameTo(appHelpOld))
                            {
                                try
                                {
                                    LOGGER.debug("Update '", getApplicationName(), "' help: ", appHelp);
                                    changedFiles.add(new File[] { appHelp, appHelpOld });

                                    if (appHelpOld == null)
                                    {
                                        FileUtil.copy(visionXHelp, appHelp, "!*/.*");
                                    }
                                    else
                                    {
                                        // An existing help keeps its own structure and
                                        // translations: the old structure folder is copied back,
                                        // and each VISIONX translation is merged into the old file
                                        // of the same name or copied in when there is none.
                                        FileUtil.copy(visionXHelp, appHelp, "!*/.*", "!*/structure/*", "!*/translation/*");
                                        
                                        File appHelpOldStructure = new File(appHelpOld, "/structure/");
                                        if (appHelpOldStructure.exists())
                                        {
                                            FileUtil.copy(appHelpOldStructure, new File(appHelp, "/structure/"));
                                        }
                                        
                                        FileSearch fs = new FileSearch();
                                        fs.search(new File(visionXHelp, "/translation"), false, "!*/.*", "*.xml");
                                        
                                        File appHelpOldTrans;
                                        File appHelpTrans;
                                        String trans;
                                        
                                        for (int i = 0, cnt = fs.getFoundFiles().size(); i < cnt; i++)
                                        {
                                            trans          = fs.getFoundFiles().get(i);
                                            appHelpOldTrans = new File(appHelpOld, "/translation/" + FileUtil.getName(trans));
                                            
                                            if (appHelpOldTrans.exists())
                                            {
                                                appHelpTrans = new File(appHelp, "/translation/" + appHelpOldTrans.getName());
                                                
                                                FileUtil.copy(appHelpOldTrans, appHelpTrans);
                                                
                                                FileInputStream in = null;
                                                
                                                try
                                                {
                                                	in = new FileInputStream(trans); 
                                                
	                                                ApplicationStorage.mergeXmlProperties(in, appHelpTrans, false);
                                                }
                                                finally
                                                {
                                                	if (in != null)
                                                	{
	                                                	try
	                                                	{
	                                                		in.close();
	                                                	}
	                                                	catch (Exception ex)
	                                                	{
	                                                		// ignore
	                                                	}
                                                	}
                                                }
                                            }
                                            else
                                            {
                                                appHelpTrans = new File(appHelp, "/translation/");
                                                appHelpTrans.mkdirs();
                                                
                                                FileUtil.copy(new File(trans), appHelpTrans);
                                            }
                                        }
                                    }
                                }
                                catch (IOException ex)
                                {
                                    LOGGER.error(ex);
    
                                    error = true;
                                }
                            }
                            else
                            {
                                LOGGER.error("Can't rename '", appHelp.getAbsolutePath(), 
                                                 "' to '", appHelpOld.getAbsolutePath(), 
                                                 "'", appHelpOld.exists() ? " -> File exists!" : "");
    
                                error = true;
                            }
                        }
                    }

                    // updated means the files were changed without error; rebuilt means a build
                    // ran afterwards.
                    boolean updated = false;
                    boolean rebuilt = false;
                    
                    if (!error)
                    {
                        // Update OK...try build
                        
                        upToDateChecked = true;
                        updated = true;
                        
                        // Updated jars make the current compiler configuration stale.
                        if (!updatedLibs.isEmpty() && compiler != null)
                        {
                        	setProblems(compiler, null);
                        	compiler.clearRepositories();
                            compiler = null;
                        }
                        
                        // The forced build decides the outcome: modified stays true only when it
                        // had errors.
                        build(true);
                        
                        rebuilt = true;
                        
                        // build failed -> undo the update
                        error = modified;
                        
                        if (error)
                        {
                            // strict fix possible?
                            error = !renamePackages;
                            
                            // When the new jars needed a package rename, build errors are accepted
                            // and the libraries kept.
                            if (!error)
                            {
                                LOGGER.debug("+++++++++++++++ KEEP Libs for ", getApplicationName());
                            }
                        }
                        
                        clearUpdateLibsFlag();
                        
                        // The manifest map is cleared so the next scan reflects the replaced jars.
                        synchronized (manifests)
                        {
                            manifests.clear();
                        }
                    }
                        
                    // On error, .updatelibs is set and every recorded change is reverted: the new
                    // file is deleted and its backup renamed back, while entries with a null
                    // backup, the newly copied jars, are only deleted.
                    if ((pStrict && error && (rebuilt || !updated)) || !pStrict && error)
                    {
                        createUpdateLibsFlag();
                        
                        LOGGER.error("Undo update of '", getApplicationName(), "'!");
                        
                        File[] files;
                        
                        for (int i = 0, cnt = changedFiles.size(); i < cnt; i++)
                        {
                            files = changedFiles.get(i);
                            
                            if (!FileUtil.delete(files[0]))
                            {
                                LOGGER.error("(Undo) Can't delete old file: ", files[1].getAbsolutePath());
                                
                                continue;
                            }
                            
                            if (files[1] != null && !files[1].renameTo(files[0]))
                            {
                                LOGGER.error("(Undo) Can't rename old file: '", files[1].getAbsolutePath(), "' to '", files[0].getAbsolutePath(), "'");
                            }
                        }
    
                        File orig;
                        
                        FileSearch fs = new FileSearch();
                        // Hidden .<name>.del files in libs are renamed back to <name>.jar,
                        // replacing any current jar of that name. Example: .foo.del becomes
                        // foo.jar.
                        fs.search(sharedLibDir, true, "*/.*.del");
                        List<String> libs = fs.getFoundFiles();
                        
                        for (int i = 0, cnt = libs.size(); i < cnt; i++)
                        {
                            File libFailed = new File(libs.get(i));
                            
                            orig = new File(libFailed.getParentFile(), FileUtil.removeExtension(FileUtil.getName(libs.get(i))).substring(1) + ".jar");
                            
                            if (orig.exists() && !orig.delete())
                            {
                                LOGGER.info("(Undo) Can't delete file: '", orig, "' before reverting!");
                            }
                            
                            if (!libFailed.renameTo(orig))
                            {
                                LOGGER.error("(Undo) Can't revert file: '", orig, "'");
                            }
                        }
                        
                        // The migration mark is removed so the next unforced check does not skip
                        // the update.
                        AppMigrationManager.removeMark(this);
                        
                        return false;
                    }
    
                    File oldFile;
                    
                    // On success the .old backups are deleted and the MD5 and information files
                    // written.
                    for (int i = 0, cnt = changedFiles.size(); i < cnt; i++)
                    {
                        oldFile = changedFiles.get(i)[1];
                        
                        if (oldFile != null && !FileUtil.delete(oldFile))
                        {
                            LOGGER.info("(Delete) Can't delete old file: '", oldFile.getAbsolutePath(), "'");
                        }
                    }
                    
                    createMd5File();
                    
                    createInformationFile(zone.getDirectory());
                    
                    return true;
                }
    			finally
    			{
    			    // optimize runs on every exit from this block, removing leftover *.old and
    			    // *.del files.
    			    optimize();
    			}
            }
    		finally
    		{
    		    // The check time is recorded on every exit, which starts the next 30-second
    		    // window.
    		    touchLastUpdateCheck();
    		}
            
        }
        finally
        {
            SharedUtil.resetStatusDetails();
        }
    }
    
    /**
     * Checks if there is at least on file lock.
     * @return true if is a file lock, otherwise false
     */
    public boolean hasFileLocks()
    {
        // Earlier File Access problems are cleared first, then each jar the compiler would use is
        // probed: a refused exclusive lock, or a failing rename to itself after the lock was
        // released, means another process holds the file.
        setProblems("File Access", null);
        
        FileSearch fs = new FileSearch();
        fs.search(serverLibDir, false, "!*/.*/*", "!*/monitoringplugin.jar", "!*.jar.old", "*.jar");
        fs.search(serverLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");

        fs.search(clientLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");
        fs.search(clientLibDirExt, false, "!*/.*/*", "!*.jar.old", "*.jar");
        
        fs.search(sharedLibDir, false, "!*/.*/*", "!*.jar.old", "*.jar");

        RandomAccessFile randAcc;
        List<Problem> problems = null;
        boolean locked;
        
        for (String filePath : fs.getFoundFiles())
        {
        	randAcc = null;
        	locked = false;
        	
            try
            {
            	randAcc = new RandomAccessFile(filePath, "rw");
            	
            	FileChannel channel = randAcc.getChannel();
            	
            	if (channel != null)
            	{
	            	FileLock tryLock = channel.tryLock();
	            	
	            	if (tryLock != null)
	            	{
	            		tryLock.release();
	            		
	            		CommonUtil.close(randAcc);
	            		
	            		randAcc = null;
	            		
	            		if (!new File(filePath).renameTo(new File(filePath)))
	            		{
	            		    locked = true;
	            		}
	            	}
	            	else
	            	{
	            		locked = true;
	            	}
            	}
            	
            	if (locked)
            	{
            		// The first locked jar records one problem under File Access and returns true;
            		// open or IO errors on a jar are ignored and the next jar is tried.
            		Problem problem = new Problem(Problem.Type.Error, null, -1, "At least one library is locked by another process!", Integer.MAX_VALUE);
            		
            		problems = new ArrayUtil<Problem>();
            		problems.add(problem);
            		
            		setProblems("File Access", problems);
            		
            		return true;
            	}
            }
            catch (Exception ex)
            {
                // ignore for now
            }
            finally
            {
                CommonUtil.close(randAcc);
        	}
        }
        
        return false;
    }
    
    /**
     * Copies all libs from source directory into target directory, if they don't exist in the target directory.
     * 
     * @param pChangedLibs list being filled with copied libs
     * @param pChangedFiles list containing changed files
     * @param pSource source directory
     * @param pTarget target directory
     * @param pIgnoredLibs probably ignored libs
     * @return {@code true} if a lib was copied, otherwise {@code false} 
     */
    private boolean copyLibraries(List<String> pChangedLibs, List<File[]> pChangedFiles, File pSource, File pTarget, String... pIgnoredLibs)
    {
        // Copies only jars absent from the target by file name, without recursion; pIgnoredLibs
        // are extra exclusion patterns appended to the search. Returns true when at least one copy
        // succeeded; copy failures are only logged.
        int preSize = pChangedLibs.size();

        FileSearch fileSearch;
        
        File newLibFile = null;
        File oldLibFile = null; 
        
        String newLib = null;
        
        fileSearch = new FileSearch();
        
        String[] search = {"!*/.*/*", "*.jar"};
        
        if (pIgnoredLibs != null && pIgnoredLibs.length > 0)
        {
            search = ArrayUtil.addAll(search, pIgnoredLibs);
        }
        
        fileSearch.search(pSource, false, search);
        
        for (String libPath : fileSearch.getFoundFiles())
        {
            newLibFile = new File(libPath);
            oldLibFile = new File(pTarget, FileUtil.getName(libPath));

            if (!oldLibFile.exists())
            {
                newLib = oldLibFile.getAbsolutePath();
                
                try
                {
                    FileUtil.copy(newLibFile, oldLibFile);

                    pChangedLibs.add(newLib);
                    // A null backup tells the undo step to just delete the newly copied jar.
                    pChangedFiles.add(new File[] {oldLibFile, null});
                }
                catch (IOException ex)
                {
                    LOGGER.error("Can't copy library '" + libPath + "' to '" + newLib + "'", ex);
                }
            }
        }
        
        return preSize != pChangedLibs.size();
    }
    
    /**
     * Removes old and deleted library files from the shared library directory and
     * db_* files from the application directory.
     */
    public void optimize()
    {
        // Removes *.old and *.del files in libs, plus db_*.dbd and db_*.xml files found directly
        // in the zone directory.
        FileUtil.delete(sharedLibDir, "!*/.*/*", "*.old", "*.del");
        
        FileSearch fileSearch = new FileSearch();
        fileSearch.search(getApplicationZone().getDirectory(), false, "!*/.*/*", "*/db_*.dbd", "*/db_*.xml");
        
        for (String filePath : fileSearch.getFoundFiles())
        {
            new File(filePath).delete();
        }
    }
    
    /**
     * Create a revision of a file, if the current file is not equal to the given one or {@code null}.
     * 
     * @param pSourceFile	The filenames of the source file
     * @param pCheckRevision The revision (to search for duplicates)
     * @return The revision of the currently backuped file
     * @throws IOException if there is an error during reading/writing
     */
    private Object createRevision(String pSourceFile, Object pCheckRevision) throws IOException
    {
        // Returns null instead of a revision for VISIONX and deleted managers, while the compiler
        // is being set up, or when the file equals the revision given for comparison.
        if (visionX || deleted)
        {
            return null;
        }
        
        if (compiling)
        {
            return null;
        }
        
        File source = new File(pSourceFile);
        
        String rawname = FileUtil.removeExtension(FileUtil.getName(pSourceFile));
        String extension = FileUtil.getExtension(pSourceFile);
        String sourceDir;
        
        if (extension.equalsIgnoreCase("java"))
        {
            sourceDir = getCompiler().getSourceDirectory(pSourceFile);
        }
        else
        {
            sourceDir = source.getParentFile().getAbsolutePath();
        }
        
        sourceDir = FileUtil.formatAsDirectory(sourceDir);
        
        String backupDir = sourceDir.substring(0, sourceDir.length() - 1) + ".backup/";
        
        // directory is the file's subpath inside its source root with a trailing slash, or empty
        // for files at the root.
        String directory = FileUtil.getDirectory(pSourceFile.substring(sourceDir.length()));

        if (directory == null)
        {
            directory = "";
        }
        else
        {
            directory += "/";
        }
        
        // Identical content to the given revision creates no new file.
        if (pCheckRevision != null && FileUtil.equals(source, new File(backupDir + directory + rawname + pCheckRevision + "." + extension)))
        {
            //Do not create file for same content again! 
            return null;
        }

        // File has changed since last revision/restore
        
        Integer count;
        
        // Counters per path start at 0 and grow by one for each revision; they live only in memory
        // and can be copied over by initLocks.
        synchronized (revisionCounters)
        {
            count = revisionCounters.get(pSourceFile);

            if (count == null)
            {
                count = 0;
            }
            else
            {
                count = count + 1;
            }
            
            revisionCounters.put(pSourceFile, count);
        }
            
        // Example: the third revision of Foo.java is stored as Foo_r2_<uuid>.java in the backup
        // tree, and _r2_<uuid> is returned as the revision that restoreTo expects.
        Object revision = "_r" + count + "_" + UUID.randomUUID().toString();
            
        rawname += revision;
        
        new File(backupDir).mkdir();
        
        FileUtil.copy(source, new File(backupDir + directory + rawname + "." + extension));
        
        return revision;
    }
    
    /**
     * Clear the revisions, except the current one.
     * 
     * @param pSourceFile the source
     */
    public void clearRevisions(String pSourceFile)
    {
        // Skipped for VISIONX and deleted managers and while the compiler is being set up.
        if (visionX || deleted)
        {
            return;
        }
        
        if (compiling)
        {
            return;
        }
        
        String extension = FileUtil.getExtension(pSourceFile);
        String sourceDir;
        
        if (extension.equalsIgnoreCase("java"))
        {
            JDTCompiler compiler = getCompiler();
            
            sourceDir = compiler.getSourceDirectory(pSourceFile);
        }
        else
        {
            sourceDir = new File(pSourceFile).getParentFile().getAbsolutePath();
        }
        
        sourceDir = FileUtil.formatAsDirectory(sourceDir);
        
        String backupDir = sourceDir.substring(0, sourceDir.length() - 1) + ".backup/";
        
        String filename = FileUtil.removeExtension(FileUtil.getName(pSourceFile));
        String filter  = filename + "_r*_*-*-*." + extension;

        FileSearch fs = new FileSearch();
        // Deletes every revision file with this base name anywhere below the backup root, not only
        // in the file's subfolder; files that cannot be deleted now are scheduled for deletion at
        // JVM exit.
        fs.search(backupDir, true, "*/" + filter, filter);
        
        for (String backupFile : fs.getFoundFiles())
        {
            File delete = new File(backupFile);
            
            if (!delete.delete())
            {
                delete.deleteOnExit();
            }
        }
    }
    
    /**
     * Restores the given files to the given revisions and rebuilds, if a java source was restored.
     * 
     * @param pSources the source files
     * @param pRevisions the revisions
     * @throws Exception if restoring fails
     */
    public void restoreTo(String[] pSources, Object[] pRevisions) throws Exception
    {
        // pRevisions[i] must be the suffix returned by createRevision for pSources[i], and
        // pRevisions needs at least as many entries as pSources. Missing backups are skipped; one
        // restored Java file triggers a forced rebuild.
        if (visionX || deleted)
        {
            return;
        }
        
        if (compiling)
        {
            return;
        }
        
        boolean changed = false;
        boolean build   = false;
        
        JDTCompiler compiler = null;
        File sourceFile;
        String sourceDir;
        
        for (int i = 0, cnt = pSources.length; i < cnt; i++)
        {
            sourceFile = new File(pSources[i]);

            String extension = FileUtil.getExtension(pSources[i]);
            
            if ("java".equalsIgnoreCase(extension))
            {
                build = true;
                
                if (compiler == null)
                {
                    compiler = getCompiler();
                }
                
                sourceDir = compiler.getSourceDirectory(pSources[i]);
            }
            else
            {
                sourceDir = sourceFile.getParentFile().getAbsolutePath();
            }
            
            sourceDir = FileUtil.formatAsDirectory(sourceDir);
            
            String backupDir = sourceDir.substring(0, sourceDir.length() - 1) + ".backup/";
            String rawname = FileUtil.removeExtension(FileUtil.getName(pSources[i])) + pRevisions[i];
            String directory = FileUtil.getDirectory(pSources[i].substring(sourceDir.length()));

            if (directory == null)
            {
                directory = "";
            }
            else
            {
                directory += "/";
            }
            
            File backupFile = new File(backupDir + directory + rawname + "." + extension);
            
            if (backupFile.exists())
            {
                FileUtil.copy(backupFile, new File(pSources[i]));
                
                changed = true;
            }
        }
        
        //Rebuild
        
        if (changed && build)
        {
            build(true);
        }
    }
    
    /**
     * The compiled classes of the recent build.
     * 
     * @return The compiled class
     */
    public List<CompiledClass> getCompiledClasses()
    {
        // Returns null while the compiler is being set up; otherwise the classes of the last
        // compile, creating the compiler when needed.
        if (compiling)
        {
            return null;
        }
        
        return getCompiler().getCompiledClasses();
    }
    
    /**
     * Marks the last build time and build information 
     * @param pCompiledClasses all complied classes 
     * @throws Exception will be unexpected.
     */
    private void writeLastBuildFile(List<CompiledClass> pCompiledClasses) throws Exception
    {
        // lastBuildTime is set before writing, so checkLastBuildFile does not treat this
        // instance's own .lastBuild as newer.
        lastBuildTime = System.currentTimeMillis();
        
        File lastBuildFile = new File(workDir, "/.lastBuild");
        // On Windows a hidden .lastBuild is made visible before it is written.
        unhideFile(lastBuildFile);
        
        XmlWorker worker = new XmlWorker();
        XmlNode rootNode = new XmlNode("build");
        
        rootNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "time", lastBuildTime + ""));
        
        if (pCompiledClasses != null)
        {
            XmlNode nodeEntries = new XmlNode("entries");
            XmlNode entry;
            
            CompiledClass info;
            
            int cnt = pCompiledClasses.size();
            
            for (int i = 0; i < cnt; i++)
            {
                entry = new XmlNode("unit");
                
                info = pCompiledClasses.get(i);
                
                // Only classes with an absolute path are passed in, so replace never sees null;
                // path keeps the platform form, while upath uses forward slashes for the pattern
                // checks in checkLastBuildFile.
                entry.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "class", info.getClassName()));
                entry.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "path", info.getAbsolutePath()));
                entry.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "upath", info.getAbsolutePath().replace('\\', '/')));
                
                nodeEntries.add(entry);
            }
            
            rootNode.add(nodeEntries);
        }
        
        worker.write(lastBuildFile, rootNode);
    }
    
    /**
     * Gives the last build time
     * @return Returns the last build time (system time in milliseconds)
     */
    public long getLastBuildTime()
    {
        return lastBuildTime;
    }
    
    /**
     * Reads a marker file with the most recent build time. If it is newer than the most recent
     * built class loader then the loader will be released.
     */
    private void checkLastBuildFile()
    {
    	// Only active after setCheckLastBuildTime(true); reads .lastBuild and, when its time is
    	// newer than this instance's lastBuildTime, drops the loaders that hold the listed
    	// classes.
    	if (checkLastBuild)
    	{
	        File lastBuildFile = new File(workDir, "/.lastBuild");
	        
	        if (lastBuildFile.exists())
	        {
	            XmlWorker worker = new XmlWorker();
	            long newBuildTime;
	            
	            try
	            {
                    XmlNode rootNode = worker.read(lastBuildFile);
                    
                    String str = rootNode.getNodeValue("/build/time");
                    
                    try
                    {
                        newBuildTime = Long.parseLong(str);
                        
                        if (lastBuildTime < newBuildTime)
                        {
                            // unload classes just affected by change, otherwise there 
                            // will be java.lang.IncompatibleClassChangeError
                            
                            if (lastBuildTime > 0)
                            {
                                boolean releaseShared = false;
                                boolean releaseClient = false;
                                boolean releaseServer = false;
                                boolean releaseProtect = false;
                                boolean releaseClientClass = false;
                                
                                List<XmlNode> classes = rootNode.getNodes("/build/entries/unit");
                                
                                String classNode;
                                int classCount;
                                
                                if (classes != null)
                                {
                                    classCount = classes.size();
                                    
                                    for (int i = 0; i < classCount; i++)
                                    {
                                        classNode = (classes.get(i)).getNodeValue("/upath");
                                        
                                        // Entries are classified by class folder: shared drops the
                                        // whole chain; client screens or WorkScreen classes drop
                                        // only the client and clientserver loaders; other client
                                        // classes drop the application chain; server and protect
                                        // drop the server loader.
                                        if (StringUtil.like(classNode, "*/work/classes/shared/*"))
                                        {
                                            releaseShared = true;
                                        }
                                        else if (StringUtil.like(classNode, "*/work/classes/client/*"))
                                        {
                                            if (StringUtil.like(classNode, "*/screens/*") || classNode.endsWith("WorkScreen.class") || StringUtil.like(classNode, "*WorkScreen$*.class"))
                                            {
                                                releaseClientClass = true;
                                            }
                                            else
                                            {
                                                releaseClient = true;
                                            }
                                        }
                                        else if (StringUtil.like(classNode, "*/work/classes/server/*"))
                                        {
                                            releaseServer = true;
                                        }
                                        else if (StringUtil.like(classNode, "*/work/classes/protect/*"))
                                        {
                                            releaseProtect = true;
                                        }
                                    }
                                }
                                else
                                {
                                    // A file without entries means unknown changes, so everything
                                    // is dropped through the shared loader.
                                    releaseShared = true;
                                }
                                
                                // The widest drop wins, and narrower drops are only considered
                                // when no wider one applies.
                                if (releaseShared)
                                {
                                    dropSharedLoader();
                                }
                                else if (releaseClient)
                                {
                                    dropApplicationLoader();
                                }
                                else
                                {
                                    if (releaseClientClass)
                                    {
                                    	dropClientLoader();
                                    }
                                    
                                    //Protect is treated as server
                                    if (releaseServer || releaseProtect)
                                    {
                                    	dropServerLoader();
                                    }
                                    
                                    // the clientserver loader contains client and server classes
                                    if (releaseClientClass || releaseServer)
                                    {
                                    	dropClientClassLoader();
                                    }
                                }
                            }
                            
                            // Parse errors keep the old time, so the file is read again on the
                            // next loader access.
                            lastBuildTime = newBuildTime;
                        }   
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
	            }
	            catch (Exception ex)
	            {
	                // ignore
	            }
	        }
    	}
    }
    
    /**
     * Activates/deactivates the check for a new build.
     * 
     * @param pEnabled activate the check
     */
    public static void setCheckLastBuildTime(boolean pEnabled)
    {
        // Static, so it applies to all instances; it also enables the 5-second build reuse in
        // buildProblems and markDeleted.
        checkLastBuild = pEnabled;
    }

    /**
     * Checks whether the check for a new build is activated (default is {@code false}).
     * 
     * @return activated
     */
    public static boolean isCheckLastBuildTime()
    {
        return checkLastBuild;
    }
    
    /**
     * Sets this appmanager to deleted, if the check for a new build is activated.
     */
    public void markDeleted()
    {
    	// Only effective when last-build checking is on; sets deleted and fires the delete
    	// listeners, but leaves files and the instance table untouched.
    	if (checkLastBuild)
    	{
    		deleted = true;
            
            if (deletedHandler != null)
            {
            	deletedHandler.dispatchEvent(getApplicationName());
            }
    	}
    }
    
    /**
     * Is a recompile necessary?
     * 
     * @return recompile necessary?
     */
    public boolean isRecompile()
    {
    	// The marker exists after a failed compile or one with errors and is removed by an
    	// error-free build.
    	return new File(workDir, ".recompile").exists();	
    }
    
    /**
     * Are there any errors in the sources?
     * 
     * @return do we have a compilerError?
     */
    public boolean hasErrors()
    {
    	// Same result as isRecompile.
    	return isRecompile();
    }
    
    /**
     * Deletes all known md5-files. 
     */
    private void deleteMd5Files()
    {
        // Non-recursive: only md5 files directly in the work folder are removed; files that cannot
        // be deleted now are scheduled for JVM exit.
        FileSearch fileSearch = new FileSearch();
        fileSearch.search(workDir, false, "*.md5");

        File md5File;
        
        for (String md5FilePath : fileSearch.getFoundFiles())
        {
        	md5File = new File(md5FilePath);
        	
        	if (!md5File.delete())
        	{
        		LOGGER.debug("Can't delete MD5 file: '", md5File, "'");
        		
        		md5File.deleteOnExit();
        	}
        }
    }
    
    /**
     * Creates the md5 marker file for the current resource hash. 
     */
    private void createMd5File()
    {
        try
        {
            // The empty <resourceHash>.md5 file marks the application as in sync with the current
            // VISIONX libraries for needsLibCheck.
            if (!new File(workDir, resourceHash + ".md5").createNewFile())
            {
                LOGGER.error("Can't create MD5 file: '", resourceHash, ".md5'");
            }
        }
        catch (IOException ex)
        {
            LOGGER.error(ex);
        }
    }
    
    /**
     * Creates the information file with the current VisionX info.
     * 
     * @param pApplicationDir the application directory
     */
    public static void createInformationFile(File pApplicationDir)
    {
    	// Writes work/information.xml with the current version and type from LicenseAccess; a
    	// write failure is rethrown as RuntimeException.
    	File workDir = new File(pApplicationDir, DIRNAME_WORK);
    	
    	workDir.mkdirs();
    	
    	File file = new File(workDir, "information.xml");
    	
        XmlNode rootNode = new XmlNode("information");
        
        rootNode.setNode("/version", LicenseAccess.getVisionXVersion());
        rootNode.setNode("/type",    LicenseAccess.getVisionXType());
        
        XmlWorker worker = new XmlWorker();
        
        try
        {
        	worker.write(file, rootNode);
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Cant't create information file: '" + file.getAbsolutePath() + "'", ex);
        }
    }
    
    /**
     * Creates the information file regarding the current VisionX info.
     */
    public void createInformationFile()
    {
    	// Skipped for the VISIONX zone.
    	if (!isVisionX())
    	{
            createInformationFile(zone.getDirectory());
    	}
    }
    
    /**
     * Creates the updatelibs flag, because update was not successful!
     */
    private void createUpdateLibsFlag()
    {
        // An existing flag is deleted and created anew; while it exists, performUpdate treats the
        // application as not up to date.
        File updateLibs = new File(workDir, ".updatelibs");
        
        if (updateLibs.exists())
        {
            updateLibs.delete();
        }
        
        try
        {
            if (!updateLibs.createNewFile())
            {
                LOGGER.error("Can't create .updatelibs file: '", updateLibs, "'!");
            }
        }
        catch (Exception ex)
        {
            LOGGER.error(ex);
        }
    }
    
    /**
     * Clears the updatelibs flag.
     */
    private void clearUpdateLibsFlag()
    {
        File updateLibs = new File(workDir, ".updatelibs");
        
        // When deletion fails now, it is retried at JVM exit.
        if (updateLibs.exists() && !updateLibs.delete())
        {
            updateLibs.deleteOnExit();
        }
    }
    
    /**
     * Checks the updatelibs flag.
     * 
     * @return whether the updatelibs flag exists
     */
    private boolean hasUpdateLibsFlag()
    {
        File updateLibs = new File(workDir, ".updatelibs");
        
        return updateLibs.exists();
    }
    
    /**
     * Touches the last update check file ({@code .lastUpdateCheck}).
     */
    private void touchLastUpdateCheck()
    {
    	// Updates the in-memory time and the file's modification time; if setLastModified fails,
    	// the file is recreated, which also gives it the current time.
    	if (!visionX)
    	{
	    	lastUpdateCheck = System.currentTimeMillis();
	        
	        File checkFile = new File(workDir, ".lastUpdateCheck");
	        unhideFile(checkFile);
	        
	        try
	        {
	            if (!checkFile.exists())
	            {
	                checkFile.createNewFile();
	            }
	            else if (!checkFile.setLastModified(lastUpdateCheck))
	            {
	                if (checkFile.delete())
	                {
	                    checkFile.createNewFile();
	                }
	            }
	        }
	        catch (Exception ex)
	        {
	            // nothing to be done
	        }
    	}
    }
    
    /**
     * Checks whether there exists an old lib.
     * 
     * @return whether there exists an old lib
     */
    public boolean hasOldLibs()
    {
        // Framework jar manifests are compared with those of VISIONX, recording one problem per
        // missing (code 501) or differing (code 500) jar under the Old Lib owner, plus a 501
        // problem for *.jar when a package rename is pending. Returns true when any problem
        // exists; otherwise that owner's problems are cleared.
        AppManager visionX = AppManager.getOrCreate(VISIONX);
        visionX.scanLibraries();

        scanLibraries();
        
        List<Problem> list = new ArrayUtil<Problem>();
        Problem problem;
        ManifestInfo oldMI, visionMI;
        
        if (renamePackages)
        {
            list.add(new Problem(Problem.Type.Error, "*.jar", 0, "lib update is required!", 501));
        }
        
        for (Entry<String, ManifestInfo> entry : visionX.manifests.entrySet())
        {
            oldMI    = manifests.get(entry.getKey());
            visionMI = entry.getValue();
            
            if (oldMI == null || !visionMI.equals(oldMI))
            {
                problem = new Problem(Problem.Type.Error, "libs/" + entry.getKey(), 0, 
                                      oldMI == null ? "Manifest was not found!" : "Current version '" + oldMI.getVersion() + " " + oldMI.getBuildNumber() + "', but should be '" + visionMI.getVersion() + " " + visionMI.getBuildNumber() + "'", 
                                      oldMI == null ? 501 : 500);
                
                list.add(problem);
            }
        }

        if (!list.isEmpty())
        {
            setProblems("Old Lib", list);
            
            return true;
        }

        setProblems("Old Lib", null);
        
        return false;
    }
    
    /**
     * Removes the hidden attribute of the given file on Windows.
     * 
     * @param pHiddenFile the file
     */
    private void unhideFile(File pHiddenFile)
    {
        // Tries three ways to clear the DOS hidden flag: the attribute view, the dos:hidden
        // attribute, then deleting the file and rewriting it with its content and modification
        // time. An IO failure deletes the file, and each caller then writes or creates it again.
        if (windows && pHiddenFile.isHidden())
        {
            long date = pHiddenFile.lastModified();
            
            try
            {
                Files.getFileAttributeView(Paths.get(pHiddenFile.toURI()), DosFileAttributeView.class).setHidden(false);
                
                if (pHiddenFile.isHidden())
                {
                    Files.setAttribute(Paths.get(pHiddenFile.toURI()), "dos:hidden", false);
                }
                
                if (pHiddenFile.isHidden())
                {
                    byte[] content = FileUtil.getContent(pHiddenFile);
                    
                    if (pHiddenFile.delete())
                    {
                        if (pHiddenFile.createNewFile())
                        {
                            if (!pHiddenFile.setLastModified(date))
                            {
                                pHiddenFile.delete();
                            }
                        }

                        FileUtil.save(pHiddenFile, content);
                    }
                }
            }
            catch (IOException ex)
            {
                pHiddenFile.delete();
            }
        }
    }
    
	/**
	 * Notifies the preview and the connected servers that a mobile resource was changed.
	 */
	public void notifyMobileResourceChanged()
	{
		// Marks the preview resources of this application as changed and tells connected servers.
		String appName = getApplicationName();
		PreviewResourcePhaseController.setChanged(appName);
		
		ServerConnector.sendMobileResourceChanged(appName);
	}
	
	/**
	 * Notifies all AppManager BuiltListeners.
	 * 
	 * @param compiledClasses all compiler classes.
	 * @param problems all compiler problem classes.
	 */
	private void notifyBuiltListeners(List<CompiledClass> compiledClasses, List<Problem> problems)
	{
		// A notifier thread starts only when a server connection or a built handler exists and
		// classes were compiled; the build does not wait for it.
		if (ServerConnector.isConnected() || builtHandler != null)
		{
			if (compiledClasses != null && !compiledClasses.isEmpty())
			{
				Thread task = new Thread(new CompiledClassEventTask(this, compiledClasses, problems));
				task.setName("BuiltEventNotifier@" + System.identityHashCode(task));

				task.start();
			}
		}
	}
	
	/**
	 * Gets the handler for events by successful builds.
	 * 
	 * @return the handler
	 */
	public AppManagerHandler<IBuiltListener> eventBuilt()
	{
		// The handler is shared per cache key through builtHandlers, so a new instance for the
		// same key, for example after release, gets the same listeners.
		if (builtHandler == null)
		{
			builtHandler = builtHandlers.get(key.cacheKey);
		}

		if (builtHandler == null)
		{
			builtHandler = new AppManagerHandler<IBuiltListener>(IBuiltListener.class);
			builtHandlers.put(key.cacheKey, builtHandler);
		}
		
		return builtHandler;
	}
	
	/**
	 * Checks if we have build event listener.
	 * 
	 * @return {@code true} if have listeners
	 */
	public final boolean hasBuiltListener()
	{
		// Also picks up a handler registered by an earlier instance with the same key.
		if (builtHandler == null)
		{
			builtHandler = builtHandlers.get(key.cacheKey);
		}
		
		return builtHandler != null && builtHandler.getListenerCount() > 0;
	}
    /**
     * Gets the handler for delete-events. 
     * 
     * @return the handler for events by deletion.
     */
	public static AppManagerHandler<IDeletedListener> eventDeleted()
	{
		// Static and lazily created; shared by all instances and by tryToDelete and markDeleted.
		if (deletedHandler == null)
		{
			deletedHandler = new AppManagerHandler<IDeletedListener>(IDeletedListener.class);
		}
		
		return deletedHandler;
	
	}
	/**
	 * Gets the handler for creation-events. 
	 * 
	 * @return the handler for events by creation.
	 */
	public static AppManagerHandler<ICreatedListener> eventCreated()
	{
		// Static and lazily created; newApplication dispatches through it.
		if (createdHandler == null)
		{
			createdHandler = new AppManagerHandler<ICreatedListener>(ICreatedListener.class);
		}
		
		return createdHandler;
	}
	/**
	 * Checks if we have delete event listener.
	 * 
	 * @return {@code true} if have listeners
	 */
	public static final boolean hasDeletedListener()
	{
		return deletedHandler != null && deletedHandler.getListenerCount() > 0;
	}
	/**
	 * Checks if we have created event listener.
	 * 
	 * @return {@code true} if have listener.
	 */
	public static final boolean hasCreatedListener()
	{
		return createdHandler != null && createdHandler.getListenerCount() > 0;
	}
	
	/**
	 * Creates a {@link AppKey}.
	 * 
	 * @param pApp The name of the application
	 * @return the {@code AppKey}.
	 */
	private static final AppKey createAppKey(String pApp)
	{
	    // Without the visionx.appmanager.httpSession system property, the key is the plain name.
	    // With it, a session id is looked up in order: the current remote session's
	    // client.http.sessionIdentifier property, the UI launcher parameter or cached preview
	    // parameter, the HTTP request parameter, then the HTTP session attribute
	    // <app>.sessionIdentifier.
	    String key = pApp;
	    String session = null;
	    
	    if (!isVisionX(pApp))
	    {
            boolean sessionControl = Boolean.getBoolean("visionx.appmanager.httpSession");
            
            if (sessionControl)
            {
            	ISession rjs = SessionContext.getCurrentSession();
            	
    	        if (rjs == null)
    	        {
    	            rjs = ServerContext.getCurrentSession();
    	        }
    	        
    	        if (rjs != null)
    	        {
    	        	session = (String)rjs.getProperty("client.http.sessionIdentifier");
    	        }
            	
            	if (session == null)
            	{
                    UI ui = UI.getCurrent();
                    
        	        if (ui != null)
        	        {
        	        	ILauncher launcher = ((VaadinUI)ui).getLauncher();
        	        	
        	        	if (launcher != null)
        	        	{
        	        		session = launcher.getParameter("sessionIdentifier");
        	        	}
        	        	
        	        	if (session == null && ui instanceof VaadinPreviewUI)
        	        	{
                        	session = ((VaadinPreviewUI)ui).getCachedParameter("sessionIdentifier");
        	        	}
        	        }
	            	
	            	if (session == null)
	            	{
		    			HttpContext context = HttpContext.getCurrentInstance();
		    			if (context  != null)
		    			{
		    				HttpServletRequest request = (HttpServletRequest)context.getRequest();
		    				
		    				session = request.getParameter("sessionIdentifier");
		    				
		    				if (session == null)
		    				{
			    				HttpSession httpSession = request.getSession(false);
			    				if (httpSession != null)
			    				{
			    					session = (String)httpSession.getAttribute(pApp.toLowerCase() + ".sessionIdentifier");
			    				}
		    				}
		    			}
	            	}
            	}
    			    			
    			// An empty id keeps the plain key. Example: application crm with session s1 gets
    			// the cache key crm [s1].
    			if (!StringUtil.isEmpty(session))
    			{
    				key = pApp + " [" + session + "]";
    			}
            }
	    }
	    
	    return new AppKey(pApp, key, session);
	}

	/**
     * Starts the {@link AppManager} session checker, if http session control is enabled.
     */
    private void startOldSessionChecker()
    {
    	// Only started when the same system property that enables session keys is true.
    	boolean sessionControl = Boolean.getBoolean("visionx.appmanager.httpSession");
    	
        if (sessionControl)
        {
        	Thread checker = new Thread(new SessionCleaner(this));
        	checker.setName("AppManager.checkOldSessions." + key.appName);
        	
        	checker.start();
        }
    }
	
    /**
     * Ignores a list of libraries for given application.
     * 
     * @param pApplication The name of the application
     * @param pLibs The list of libs to ignore
     */
    public static void ignore(String pApplication, List<String> pLibs)
    {
        // Remote servers get the list first; locally it is cached for 30 seconds under
        // ignore.<application>, and null removes it.
        ServerConnector.sendIgnoreLibs(pApplication, pLibs);
        
        String ignore = "ignore." + pApplication;
        
        if (pLibs == null)
        {
            objectCache.remove(ignore);
        }
        else
        {
            objectCache.put(ignore, pLibs, 1000 * 30);
        }
    }

    /**
     * Gets the list of ignored lib files for the application.
     * 
     * @param pApplication The name of the application
     * @return The list of files for the app classloader
     */
    public static List<String> getIgnores(String pApplication)
    {
        // Returns null when expired or never set, which callers treat as nothing ignored; entries
        // are compared with the full file paths found by FileSearch.
        return (List<String>)objectCache.get("ignore." + pApplication);
    }
    
    /**
     * A problem occurred because of a missing type.
     * 
     * @return True if build has a missing type problem
     */
    public boolean isMissingTypeState()
    {
    	return missingType;
    }
}
