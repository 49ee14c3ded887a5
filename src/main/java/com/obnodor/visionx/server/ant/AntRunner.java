package com.obnodor.visionx.server.ant;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.addon.ApplicationTemplateTask;
import com.obnodor.visionx.server.ant.addon.CopyLibraryTask;
import com.obnodor.visionx.server.ant.addon.DeleteLibraryTask;
import com.obnodor.visionx.server.ant.addon.UpdateAppLibrariesTask;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.util.HeadlessUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.IBean;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.ProjectHelperRepository;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.resources.URLResource;

/**
 * With the <code>AntRunner</code> you can execute Ant-Builds manually with Java-Code.
 *
 */
public class AntRunner 
{

    //-----------------------------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------------------------
	
    /** Die Property für Neustart . */
	public final static String PROPERTY_RESTART = "visionx.restart";

    //-----------------------------------------------------------------------------------------------------------------
    // Static Variables
    //-----------------------------------------------------------------------------------------------------------------
	
	/** the logger. */
	private static ILogger log = LoggerFactory.getInstance(AntRunner.class);
	
	/** Ant- Temp directory. */
	static File tempDirectory = null;

	/** the clean up thread. */
	static Thread cleanUpThread = null;

	/** guards the redirection of System.out and System.err. */
	private static final ReentrantLock streamLock = new ReentrantLock();

    //-----------------------------------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------------------------------
	
	/** Ant-Project for execution. */
	private Project project = null;
	
	/** initial properties of project. */
	private Hashtable<String, Object> initialProperties;
	
	/** directly set user properties. */
	private Hashtable<String, String> userProperties;
	
	/** The default logger. */
	private BuildLogger defaultLogger;
	
	/** The console logger. */
	private BuildLogger consoleLogger;
	
	/** the name of application. */
	private String applicationName;
	
	/** the path of the build file resource. */
	private String xmlPath;
	
	/** the build file resource. */
	private URLResource buildResource;
	
	/** Progress stream. */
	private PrintStream progressStream;	
	
    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Constructs a new <code>AntRunner</code>.
	 *
	 * @param pGlobalBuildfile the Ant buildfile
	 */
	public AntRunner(File pGlobalBuildfile) 
	{
		this(null, pGlobalBuildfile.getAbsolutePath());
	}

	/**
	 * Constructs a new <code>AntRunner</code>.
	 *
	 * @param pGlobalBuildfile the path to the Ant build-file
	 */
	public AntRunner(String pGlobalBuildfile) 
	{
		this(null, pGlobalBuildfile);
	}
	
	/**
	 * Constructs a new <code>AntRunner</code>.
	 *
	 * @param pName the name of an application.
	 * @param pGlobalBuildfile the Ant build-file
	 */
	public AntRunner(String pName, File pGlobalBuildfile) 
	{
		this(pName, pGlobalBuildfile.getAbsolutePath());
	}
	
	/**
	 * Constructs a new <code>AntRunner</code>.
	 *
	 * @param pName the name of an application.
	 * @param pGlobalBuildfile the path to the Ant build-file
	 */
	public AntRunner(String pName, String pGlobalBuildfile) 
	{
		applicationName = pName;
		xmlPath = pGlobalBuildfile;
	}
	
    //-----------------------------------------------------------------------------------------------------------------
    // Getter & Setter
    //-----------------------------------------------------------------------------------------------------------------
	
    /**
     * Gibt den Namen des Applikation zurück. Der Name kann null sein, wenn keine Applikation benutzt wird.
     * @return der Name des Applikation.
     */
	public String getApplicationName()
	{
		return applicationName;
	}
	
    /**
     * Gibt den Pfad der Ant-Datei zurück, welche ausgeführt wird.
     * @return der Pfad der Ant-Datei.
     */
	public String getXmlPath()
	{
		return xmlPath;
	}
	
	/**
	 * Sets user properties.
	 * 
	 * @param pKey a property name
	 * @param pValue a property key or {@code null} to remove the property
	 */
	public void setProperty(String pKey, String pValue)
	{
		// A null value removes the key, so it is no longer applied on the next execute.
		if (userProperties == null)
		{
			userProperties = new Hashtable<String, String>();
		}
		if (pValue != null)
		{
			userProperties.put(pKey, pValue);
		}
		else
		{
			userProperties.remove(pKey);
		}
	}
	
	/**
	 * Gets the property for given key.
	 * 
	 * @param pKey the key of the property.
	 * @return the value of the property.
	 */
	public String getProperty(String pKey)
	{
		// After an execute this also returns the String properties that the build itself defined.
		if (userProperties == null)
		{
			return null;
		}
		return userProperties.get(pKey);
	}

    //-----------------------------------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Executes the defaultTarget of the build-file.
     *
     * @throws Exception if execution fails
     */
    public void execute() throws Exception 
    {
    	execute(null, null);
    }
    
    /**
     * Executes the given target of the build-file in own directory.
     *
     * @param pTargetName name of the target to execute
     * @throws Exception  if execution fails
     */
    public void execute(String pTargetName) throws Exception 
    {
    	execute(pTargetName, null);
    }
    
    /**
     * Executes the given target of the build-file in given directory.
     *
     * @param pTargetName name of the target to execute
     * @param pTargetDir directory for a new execution or {@code null} to create a new output directory
     * @throws Exception if execution fails
     */
    public void execute(String pTargetName, File pTargetDir) throws Exception 
    {
        Throwable exception = null;
        PrintStream sysOut = null;
        PrintStream sysErr = null;
        File tempDirectory = null;
        URL buildUrl = null;
        boolean streamsLocked = false;

        // The resource is only resolved while no build resource is held. A missing resource fails
        // here, before a project or an output directory exists.
        if (buildResource == null)
        {
        	buildUrl = ResourceUtil.getResource(xmlPath);
        	if (buildUrl == null)
        	{
        		throw new IllegalArgumentException("Resource not found: " + xmlPath);
        	}	
        }
        
    	try 
        {
    		//Pro Aufruf ein neues Projekt!
        	project = new RunnerProject(this); 

        	project.init();

        	// Snapshot taken right after init. Every property not in it counts as created by this
        	// run when results are collected below, including the properties this method sets.
        	initialProperties = project.getProperties();

        	// Without a target directory each run gets its own new UUID directory under the ant
        	// work directory.
        	if (pTargetDir == null)
        		tempDirectory = createOutputDirectory();
        	else
        		tempDirectory = pTargetDir;
        	
        	if (applicationName != null)
        	{
        		ApplicationStorage appStorage = new ApplicationStorage();
        		appStorage.open();

        		IBean beanApp;
        		
        		try
        		{
        			beanApp = appStorage.fetchBean(new Equals("ID", applicationName));
        		}
        		finally
        		{
        			appStorage.close();
        		}

        		AppManager appManager = AppManager.getInstance(applicationName);
        		
        		// Eigenschaften für Vorlagen.

        		// Anwendung zonenbasierte Eigenschaften
        		String appTitle = CommonUtil.nvl((String)beanApp.get("TITLE"), applicationName);
        		// With an application, the base directory and the app.* properties come from the
        		// application zone and the stored application bean. Missing title, version and
        		// company values fall back to defaults.
        		project.setBaseDir(appManager.getApplicationZone().getDirectory());
        		project.setUserProperty("app.name", applicationName);
        		// The lowercase name has whitespace removed, e.g. "My App" gives "myapp".
        		project.setUserProperty("app.name.lower", StringUtil.removeWhitespaces(applicationName.toLowerCase()));
        		project.setUserProperty("app.title", ApplicationStorage.formatAppTitle(appTitle));
        		project.setUserProperty("app.title_original", appTitle);
        		project.setUserProperty("app.version", CommonUtil.nvl((String)beanApp.get("VERSION"), "1.0"));
        		project.setUserProperty("company.name", CommonUtil.nvl((String)beanApp.get("COMPANY_NAME"), 
        				                                                      "SIB Visions GmbH"));
        		project.setUserProperty("company.url",  CommonUtil.nvl((String)beanApp.get("COMPANY_URL"),  
        				                                                      "https://www.obnodor.com"));
        		
        		// Anwendung verzeichnisbasierte Eigenschaften
        		project.setUserProperty("app.workdir",      appManager.getWorkDir().getAbsolutePath());
        		project.setUserProperty("app.workdir.name", appManager.getWorkDir().getName());
        		
        		// Anwendung Mehrzweck-Eigenschaften
        		if (HeadlessUtil.getInstallDirectory() != null)
        		{
        			project.setUserProperty("install.dir",  new File(HeadlessUtil.getInstallDirectory()).getCanonicalPath());
        		}
        	}
        	else
        	{
        		//Konfiguration!
        		project.setBaseDir(Configuration.getApplicationZone("visionx").getDirectory());        		
        		
        		// The mode follows this order: an install directory means desktop, then a
        		// development license, otherwise server.
        		if (HeadlessUtil.getInstallDirectory() != null)
        		{
        			project.setUserProperty("visionx.mode",    "desktop");
        			project.setUserProperty("http.url",            HeadlessUtil.getEmbeddedServerURL());
        			project.setUserProperty("https.url",           HeadlessUtil.getEmbeddedServerURL());
        			project.setUserProperty("install.dir",         new File(HeadlessUtil.getInstallDirectory()).getCanonicalPath());
        		}
        		else if (LicenseAccess.getInstance().isDevelopment())
        		{
        			project.setUserProperty("visionx.mode",       "development");
        		}
        		else
        		{
        			project.setUserProperty("visionx.mode",       "server");
				}
        		
        		// VisionX-Anwendung Vorgabe-Eigenschaften
        		project.setUserProperty("company.name", "SIB Visions GmbH");
        		project.setUserProperty("company.url",  "http://www.obnodor.com");
        		
        		//Benutzerdefinierte Ant-Tasks registrieren
        		project.addTaskDefinition("apptemplate",              ApplicationTemplateTask.class);
        		project.addTaskDefinition("updatelibs",               UpdateAppLibrariesTask.class);
        		project.addTaskDefinition("copyvxlib",                CopyLibraryTask.class);
        		project.addTaskDefinition("deletevxlib",              DeleteLibraryTask.class);
        	}

        	//Eigenschaften vom VisionX-Global.
    		AppManager vxManager = AppManager.getVisionX();
    		
    		project.setUserProperty("templatedir", vxManager.getTemplatesDir().getAbsolutePath());
    		project.setUserProperty("resourcedir", vxManager.getResourcesDir().getAbsolutePath());
    		//Nur wenn die zur Verfügung stehen. Standardmäßig sind die in resourcedir:
    		File extJavaDir = new File(vxManager.getResourcesDir(), "/runtime");
    		if (extJavaDir.exists())
    		{
    			project.setUserProperty("extjavadir", extJavaDir.getAbsolutePath());
    			project.setUserProperty("java8dir", extJavaDir.getAbsolutePath());
    		} 
    		else if (HeadlessUtil.getInstallDirectory() != null)
    		{
    			//Installationsverzeichnis.
    			extJavaDir = new File(HeadlessUtil.getInstallDirectory(), "/runtime");
    			if (extJavaDir.exists())
    			{
    				project.setUserProperty("extjavadir", extJavaDir.getAbsolutePath());
    				project.setUserProperty("java8dir", extJavaDir.getAbsolutePath());
    			}    			
    		}
    		
    		project.setUserProperty("raddir", Configuration.getConfigurationDir().getAbsolutePath());
    		project.setUserProperty("raddir.name", Configuration.getConfigurationDir().getName());
    		project.setUserProperty("outdir",      tempDirectory.getAbsolutePath());
    		project.setUserProperty("visionx.workdir",  vxManager.getWorkDir().getAbsolutePath());
    		// This is the parent of the output directory, i.e. the shared ant directory when
    		// createOutputDirectory made it.
    		project.setUserProperty("visionx.antdir",   tempDirectory.getParentFile().getAbsolutePath());
    		project.setUserProperty("visionx.info",     "created by VisionX " + LicenseAccess.getVisionXVersion() + " (" + LicenseAccess.getVisionXType() + "); " + 
    	                            DateUtil.format(System.currentTimeMillis(), "dd.MM.yyyy HH:mm"));

    		// Applied after all defaults, so a user property overrides a default of the same name.
    		if (userProperties != null)
    		{
    			Enumeration<String> enuKeys = userProperties.keys();
    			while (enuKeys.hasMoreElements())
    			{
    				String key = enuKeys.nextElement();
    				project.setUserProperty(key, userProperties.get(key));
    			}
    		}
        	
        	if (progressStream != null)
        	{
        		defaultLogger = new DefaultLogger();
	        	defaultLogger.setOutputPrintStream(progressStream);
	            defaultLogger.setErrorPrintStream(progressStream);
	            defaultLogger.setMessageOutputLevel(Project.MSG_INFO);
	            project.addBuildListener(defaultLogger);
        	}
            
            // System.out and System.err are redirected into the project, so output written during
            // the build is routed as build messages. The finally block restores the original
            // streams.
            if (log.getLevel() != LogLevel.OFF)
            {
            	//Einhängen von SystemOut.
            	streamLock.lock();
            	streamsLocked = true;
	            sysOut = System.out;
	            sysErr = System.err;
	            consoleLogger = new DefaultLogger();
	            consoleLogger.setOutputPrintStream(sysOut);
	            consoleLogger.setErrorPrintStream(sysErr);
	            
	            // Levels not listed keep the logger's default output level.
	            switch (log.getLevel())
	            {
	            	case ERROR:
	            		consoleLogger.setMessageOutputLevel(Project.MSG_ERR);
	            		break;
	            	case INFO: 
	            		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
	            		break;
	            	case DEBUG: 
	            		consoleLogger.setMessageOutputLevel(Project.MSG_VERBOSE);
	            		break;
	            	case ALL: 
	            		consoleLogger.setMessageOutputLevel(Project.MSG_DEBUG);
	            		break;
	            }
	            
	            
	            
	            project.addBuildListener(consoleLogger);
	          
	            System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
	            System.setErr(new PrintStream(new DemuxOutputStream(project, true), true));
        	}

            if (buildResource == null)
            {
                buildResource = new URLResource(buildUrl);
                
                // ant.file is only set when the path exists as a file on disk. A build file loaded
                // from another resource leaves it unset.
                if ((new File(xmlPath)).exists())
                {
                    project.setUserProperty("ant.file", xmlPath);
                }
                
                ProjectHelper helper = ProjectHelperRepository.getInstance().getProjectHelperForBuildFile(buildResource);
                // The helper is registered under this reference before parsing.
                project.addReference("ant.projectHelper", helper);                        
                helper.parse(project, buildResource);
            }
        	
        	// A missing target falls back to the build file's default target. If that is missing
        	// too, the run fails.
        	if (pTargetName == null)
        	{
        		pTargetName = project.getDefaultTarget();
        	}

        	if (pTargetName == null)
        	{
        		throw new BuildException("Build target is undefined!");
        	}
            
            project.executeTarget(pTargetName);
            
            Hashtable<String, Object> properties = project.getProperties();
            
            Enumeration<String> enuKeys = properties.keys();
            
            while (enuKeys.hasMoreElements())
            {
            	String key = enuKeys.nextElement();
            	// Only new non-"ant." properties with String values are copied back. They are
            	// applied again on the next execute of this runner.
            	if (!key.startsWith("ant.") && !initialProperties.containsKey(key))
            	{
            		if (userProperties == null)
            		{
            			userProperties = new Hashtable<String, String>();
            		}
            		
            		Object value = properties.get(key);
            		if (value instanceof String)
            		{
            			userProperties.put(key, (String)value);
            		}
            	}
            }
        } 
        catch (Exception ex) 
        {
        	// The output directory is deleted on failure, including a directory passed in by the
        	// caller. Deletion errors are ignored so the build error is what gets thrown.
        	if (tempDirectory != null)
        	{
	        	try
				{
	        		FileUtil.delete(tempDirectory, new String[] {});
				}
	        	catch (Throwable th)
				{
				}
        	}
        	
        	exception = ex;
            
            if (ex instanceof BuildException) 
            {
            	BuildException be = (BuildException)ex;
				
				// Puts location and target into the message, e.g. "Execution failed (build.xml,
				// dist, 42, 7)". The original stack trace is kept on the rethrown BuildException.
				String headline = "Execution failed (" + FileUtil.getName(be.getLocation().getFileName()) + ", " + pTargetName + ", "
								+ be.getLocation().getLineNumber() + ", " + be.getLocation().getColumnNumber() + ")";
				
				exception = new Exception(headline, ex.getCause());
				
				exception = new BuildException(be.getMessage(), exception);
				exception.setStackTrace(be.getStackTrace());
            }
            
            log.error(exception);
            
            throw (Exception)exception;
        }
        finally
        {
        	if (consoleLogger != null)
        	{
        		// Here System.out and System.err are still the demux streams, so closing them
        		// flushes the wrappers. This must happen before the originals are restored.
        		try
	        	{
	        		System.out.close();
	        	}
	        	catch (Exception e)
	            {
	            }
	        	
	        	try
	        	{
	        		System.err.close();
	        	}
	        	catch (Exception e)
	            {
	            }
	        	
	        	System.setOut(sysOut);
	        	System.setErr(sysErr);
	        	
	        	// The console logger is nulled so the next execute does not close or restore
	        	// streams it never redirected.
	        	project.removeBuildListener(consoleLogger);
	        	consoleLogger = null;
        	}
        	
        	if (streamsLocked)
        	{
        		streamLock.unlock();
        	}
        	
        	if (defaultLogger != null)
        	{
        		project.removeBuildListener(defaultLogger);
        	}
        	
        	// The project and its build resource are dropped after each run. A new one is created per call.
        	project = null;
        	buildResource = null;
        }
        
    }
    
	/**
	 * Creates a new output directory for the specified model.
	 * 
	 * @return the output directory
	 */
	public static File createOutputDirectory()
	{
		// The ant directory is resolved once per JVM from the work directory.
		if (tempDirectory == null)
		{
		    tempDirectory = new File(AppManager.getVisionX().getWorkDir(), "/ant");
		}
		
		// Cleanup is requested on every call but only starts when allowed.
		startCleanUpThread();

		File dir = tempDirectory;
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		// A UUID name keeps concurrent runs apart. If the directory is missing after mkdir, the
		// call fails.
		dir = new File(dir, UUID.randomUUID().toString());
		dir.mkdir();
		
		if (!dir.exists())
		{
			throw new RuntimeException("Can't create temporary directory!");
		}
		
		return dir;
	}
	
	/**
	 * @return the cleanUpThread is enabled
	 */
	public static boolean isCleanUpEnabled() 
	{
		return cleanUpEnabled;
	}

	/**
	 * Sets clean up thread enabled status.
	 * 
	 * @param pCleanUpEnabled the cleanUpThread is enabled
	 */
	public static void setCleanUpEnabled(boolean pCleanUpEnabled) 
	{
		cleanUpEnabled = pCleanUpEnabled;
	}
	
	/**
	 * Den Thread starten, wenn erlaubt. D.h. entweder war nie ein Thread gestartet, oder der Thread wurde nicht gesperrt.
	 */
	private static void startCleanUpThread()
	{
		// Starts only when enabled and when ThreadHandler reports the previous thread as stopped.
		// Otherwise at most one cleaner runs.
		if (cleanUpEnabled && ThreadHandler.isStopped(cleanUpThread))
		{
			cleanUpThread = ThreadHandler.start(new OldDirCleaner());
		}
	}
	
	/** the cleanUpThread is enabled. */
	private static boolean cleanUpEnabled = true;
	
	/**
	 * Returns a file from the ant resource directory.
	 *
	 * @param pRelativePath the relative path
	 * @return the file
	 */
	public static File getResourceFile(String pRelativePath)
	{
		File file = new File(AppManager.getVisionX().getResourcesDir(), "/ant/" + pRelativePath);
		// Returns null for missing paths and for directories.
		if (file.exists() && file.isFile())
		{
			return file;
		}
		return null;
	}
	
    /**
	 * Executes a task with own project.
	 *
	 * @param pTask the task
	 * @return the console
	 */
	public static String execute(Task pTask)
	{
		StringBuilder console = new StringBuilder();
		
		// Standalone project. The task's log output is collected as text instead of going to the
		// runner's loggers.
		Project project = new Project();
		project.init();
		project.addBuildListener(new OutputCaptureListener(console));
		
		pTask.setProject(project);
		pTask.execute();
		
		return console.toString();
	}
	
	/**
	 * Sets the console to receive the ant logging messages.
	 * 
	 * @param pProgressStream the logging stream or {@code null} none is
	 *            defined.
	 */
	public void setProgressStream(PrintStream pProgressStream)
	{
		progressStream = pProgressStream;
	}
}
