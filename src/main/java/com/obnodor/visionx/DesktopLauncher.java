/*
 * Boots the desktop program. The static main reads the platform flags and the system properties,
 * and the private constructor then prepares the per-user folders, starts an embedded PostgreSQL
 * through pg_ctl, launches a second Java process running TomcatStarter on free HTTP and HTTPS
 * ports, and finally starts the Swing application. The static settings map is filled from system
 * properties in main and from license paths in ensureLicenseFile, and each remaining entry becomes
 * a -D argument of the server process. dbPort, dataDir and databaseDir are set in the constructor
 * and reused by stopDatabase. Teardown runs through doClosed, closeNoExit or shutdown, and each of
 * them stops the server before the database.
 */
package com.obnodor.visionx;

import com.obnodor.apps.AbstractTranslationProvider;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.ServerZone;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Execute;
import com.obnodor.util.FileSearch;
import com.obnodor.util.FileWatchdog;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.Version;
import com.obnodor.util.event.IExecuteListener;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.log.jdk.DirectJdkLoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.apple.MacHandler;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.LibraryUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.util.SplashScreen;

import java.awt.Color;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import jvx.rad.application.IConnectable;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Not;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;
import jvx.rad.util.TranslationMap;

/**
 * The {@link DesktopLauncher} is the starter class for the VisionX application run as desktop application.
 * It handles all configurations, starts the embedded PostgreSQL database and the server, and then
 * starts the VisionX application.
 */
public final class DesktopLauncher implements IExecuteListener, IPlatformLauncher
{
    
    /** the Logger instance to log errors. */
    static final ILogger log = LoggerFactory.getInstance(DesktopLauncher.class);
    
    /** the instance of the {@link DesktopLauncher} to use it outside the class loader. */
    static DesktopLauncher instance;
    
    /** handles the application. */
    SwingApplication application;
    
    /** displays the splash screen. */
    SplashScreen splashScreen;

    /** holds the process of the server. */
    private Execute serverExecute;

    /** holds the process of the database. */
    private Execute databaseExecute;
    
    /** the database directory location. */
    private File databaseDir;
    
    /** the database data directory. */
    private File dataDir;

    /** the rad directory. */
    private File radDir;
    
    /** the alive file for the server. */
    File aliveFile;
    
    /** the alive thread. Updates the aliveFile as long, as the DesktopLauncher is alive. */
    Thread aliveThread;
    
    /** the inital working directory. */
    private static File workDir;

    /** the port of the server. */
    private int httpPort = -1;
    
    /** the ssl port of the server. */
    private int sslPort = -1;
    
    /** the port of the database. */
    private int dbPort = -1;
    
    /** indicates if the application is running on OSX. */
    private static boolean isMac  = false;
    
    /** indicates if the application is running on Linux. */
    private static boolean isLinux = false;
    
    /** indicates that the application runs in macOS app mode, with its data in the visionx folder of the user's home directory. */
    private static boolean appMode = false;
    
    /** the properties, which should be set to the system. */
    private static Properties settings = new Properties();
    
    /** wait for exit of the server executable when the desktop launcher should be finished and closed. */
    private WaitState serverExitWatcher = null;

    /** wait for exit of the database executable when the desktop launcher should be finished and closed. */
    private WaitState databaseExitWatcher = null;
    
    /**
     * Sets the context class loader and calls the "public static main" method.
     * 
     * @param pArgs the args.
     * @param pLoader the context class loader.
     */
    public static void preMain(final String[] pArgs, final ClassLoader pLoader)
    {
        // Set before main runs, so the reflective FlatLaf lookup in main picks up this loader as
        // the thread's context class loader instead of falling back to this class's own loader.
        Thread.currentThread().setContextClassLoader(pLoader);
        
        main(pArgs);
    }
    
    /**
     * The main method which is the entry point for the VisionX application run as desktop application.
     * 
     * @param pArgs the arguments of the application.
     */
    public static void main(final String[] pArgs)
    {
        String os = System.getProperty("os.name");
        
        // A case-insensitive substring match on os.name. A name containing neither "mac" nor
        // "linux" leaves both flags false, so every later platform branch takes its last case,
        // which for the database is the ../setup/pgsql14/win64 folder.
        isMac = os.toLowerCase().indexOf("mac") >= 0;
        isLinux = os.toLowerCase().indexOf("linux") >= 0;
        
        Properties props = System.getProperties();
        String skey;

        // Copies each system property into settings except JVM, OS, user and visionx.run.* keys
        // and the frame geometry keys. The server process later gets every remaining entry as a -D
        // argument, so a -Dfoo=bar given to this JVM is also set for the server. The exceptions
        // are tomcat.memory, tomcat.arguments and database.arguments, which are removed from
        // settings later and used in other ways.
        for (Enumeration<?> en = props.keys(); en.hasMoreElements(); )
        {
            skey = (String)en.nextElement();
            
            if (!skey.startsWith("sun.") && 
                !skey.startsWith("awt.") && 
                !skey.startsWith("file.") &&
                !skey.startsWith("java.") &&
                !skey.startsWith("os.") &&
                !skey.startsWith("user.") &&
                !skey.startsWith("visionx.run.") &&
                !skey.equals("path.separator") &&
                !skey.equals("line.separator") &&
                !skey.equals("frame.size") && 
                !skey.equals("frame.location") && 
                !skey.equals("framebounds"))
            {
                settings.setProperty(skey, props.getProperty(skey));
            }
        }
        
        FrameHandler.setup();
        
        try
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            
            // Loads FlatLaf by name without initializing it and, through reflection, registers the
            // themes package as a source of custom defaults. Because of the reflection the
            // launcher still starts when FlatLaf is absent; any failure is only printed.
            Class.forName("com.formdev.flatlaf.FlatLaf", false, (cl != null) ? cl : DesktopLauncher.class.getClassLoader()).getMethod("registerCustomDefaultsSource", String.class).invoke(null, "com.obnodor.visionx.themes");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // visionx.config may name another configuration resource. Its
        // /application/Application.LookAndFeel value is installed before any window is created,
        // and a missing or unreadable resource only prints a stack trace.
        String confFile = System.getProperty("visionx.config");
        
        if (StringUtil.isEmpty(confFile))
        {
            confFile = "/com/obnodor/visionx/application.xml";
        }
        
        try
        {
            XmlNode root = XmlWorker.readNode(ResourceUtil.getResourceAsStream(confFile));
            
            if (root != null)
            {
                String laf = root.getNodeValue("/application/Application.LookAndFeel");
                
                if (!StringUtil.isEmpty(laf))
                {
                    UIManager.setLookAndFeel(laf);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        FileWatchdog.setEnabled(false);
        // The instance key is the current time in base 36 followed by "#1"; for example 1000 ms
        // would give "rs#1". Both this key and the system identifier, which is the absolute
        // working directory, are later passed unchanged to the server process as -D arguments, so
        // both JVMs share them.
        System.setProperty("Server.instanceKey", Long.toString(System.currentTimeMillis(), 36) + "#1");
        System.setProperty("Server.systemIdentifier", new File("").getAbsolutePath());
        
        if (isMac)
        {
            // On macOS the ~/visionx/log folder is created here, before the constructor runs and
            // whether or not app mode is active.
            File dir = new File(new File(System.getProperty("user.home"), "visionx"), "/log");
            
            if (!dir.exists())
            {
                dir.mkdirs();
            }
        }
        
        // workDir starts as the absolute current directory. On macOS it may be replaced below by
        // the bundle's resources folder, and it stays the base for the database, rad, conf,
        // desktop-file and icon lookups.
        workDir = new File("").getAbsoluteFile();
        log.debug("Initial WORK dir = ", workDir.getAbsolutePath());
        
        if (isMac)
        {
            // App mode is either forced by -Dmac.appmode=true or detected from the class path. For
            // example, the entry /Apps/X.app/Contents/Resources/Java/appsclient.jar sets workDir
            // to /Apps/X.app/Contents/Resources/ and turns on app mode.
            if (Boolean.getBoolean("mac.appmode"))
            {
                appMode = true;
            }
            else
            {
                // The class path is split at the platform path separator and scanned only until an
                // entry has been matched.
                List<String> lparts = StringUtil.separateList(System.getProperty("java.class.path"), File.pathSeparator, false);
                
                String entry;
                int pos = -1;
                
                for (int i = 0, size = lparts.size(); i < size && pos < 0; i++)
                {
                    entry = lparts.get(i);
                    
                    pos = entry.indexOf("/Contents/Resources/Java/appsclient.jar"); 
                    
                    if (pos > 0)
                    {
                        workDir = new File(entry.substring(0, pos), "/Contents/Resources/");
                        
                        appMode = true;
                    }
                }
            }
        }
        
        // The constructor does all the remaining work, including application startup, before
        // instance is assigned. While the launcher is starting, getInstance therefore still
        // returns null.
        instance = new DesktopLauncher(pArgs);
    }	

    /**
     * Creates a new instance of the {@link DesktopLauncher} with the given startup
     * arguments.
     * 
     * @param pArgs the startup arguments from the command line.
     */
    private DesktopLauncher(String[] pArgs)
    {
        // On macOS a MacHandler is bound to this launcher. Any Throwable, including a class that
        // cannot be loaded, is logged and startup continues.
        if (isMac)
        {
            try
            {
                new MacHandler(this);
            }
            catch (Throwable e)
            {
                log.error(e);
            }
        }
        else if (isLinux)
        {
            // On Linux, when ~/.local/share/applications exists, the VisionX.desktop template from
            // workDir is copied there with "~" replaced by the home directory. It is written once
            // as VisionX.desktop, together with the 128x128 icon, and once under the preloader's
            // name. Each copy is made only when its target is missing, so files already there are
            // kept.
            File linuxDesktopFileDir = new File(System.getProperty("user.home"), "/.local/share/applications/");
            
            if (linuxDesktopFileDir.exists())
            {
                File fVisionXSrc = new File(workDir, "VisionX.desktop");
 
                if (fVisionXSrc.exists())
                {
                    try
                    {
                        Hashtable<String, Object> placeholders = new Hashtable<>();
                        
                        placeholders.put("~", System.getProperty("user.home"));
                        
                        File fVisionX = new File(linuxDesktopFileDir, "VisionX.desktop");
                        
                        if (!fVisionX.exists())
                        {
                            // FileUtil.replace writes the template to the target with the
                            // placeholders applied, reading and writing ISO-8859-1.
                            FileUtil.replace(fVisionXSrc, fVisionX, placeholders, "ISO-8859-1");

                            File icon = new File(workDir, "visionx_128x128.png");
                            
                            if (icon.exists())
                            {
                                FileUtil.copy(icon, linuxDesktopFileDir);
                            }
                        }
                        
                        File fPreloader = new File(linuxDesktopFileDir, "com-obnodor-visionx-Preloader.desktop");
                        
                        if (!fPreloader.exists())
                        {
                            FileUtil.replace(fVisionXSrc, fPreloader, placeholders, "ISO-8859-1");
                        }
                    }
                    catch (Throwable th)
                    {
                        log.error(th);
                    }
                }
            }
        }
        
        Runtime.getRuntime().addShutdownHook(new LauncherRunThread(this));
        
        if ("trial".equalsIgnoreCase("trial")) 
        {
            // Turns off the stored per-application settings and deletes the existing settings
            // file; any error, such as a missing file, is ignored.
            System.setProperty("Configuration.appSettings", "false");
            
            try
            {
                FileUtil.delete(Configuration.getAppSettings().getFile());
            }
            catch (Throwable form)
            {
                // ignore
            }
        }
        
        try
        {
            TranslationMap translation = null;
            
            // The UI language is the default locale's language, cut at an underscore and
            // lower-cased. For example "de" selects
            // /com/obnodor/visionx/translation_desktop_de.xml. When that resource yields no
            // properties, the splash screen gets a null translation.
            Locale locale = Locale.getDefault();
            
            String language = null; 
            
            if (locale != null)
            {
                language = locale.getLanguage();
            }
            
            if (language != null)
            {
                int index = language.indexOf("_");
                
                if (index > 0)
                {
                    language = language.substring(0, index);
                }
                
                language = language.toLowerCase();
            }
            
            String translationResourcePath = "/com/obnodor/visionx/translation_desktop_" + language + ".xml";
            
            Properties translationProperties = AbstractTranslationProvider.loadTranslation(translationResourcePath);
            
            if (translationProperties != null)
            {
                translation = new TranslationMap();
                translation.setLanguage(language);
                translation.setResourcePath(translationResourcePath);
                translation.setAsProperties(translationProperties);
            }
            
            // Each later startup phase updates the splash text, and the finally block at the end
            // closes the splash screen on the event thread after both success and failure.
            splashScreen = new SplashScreen("/com/obnodor/visionx/splash.png");
            splashScreen.setTranslation(translation);
            splashScreen.setTextBackground(new Color(240, 240, 240));
            splashScreen.setTitle("VisionX 6.0.351");
            splashScreen.setIconImage(JVxUtil.createIcon("/com/obnodor/visionx/images/visionx_icon_32x32.png").getImage());
            splashScreen.setText("Configuring");
            splashScreen.setVisible(true);
            
            Thread.sleep(1000);
            
            // dataDir stays null outside app mode and is filled in from databaseDir once the
            // embedded database has been found. stopDatabase dereferences it, and it is always set
            // before dbPort becomes positive.
            dataDir = null;
            
            // In app mode all writable data lives in ~/visionx. The rad, conf and data folders are
            // copied from workDir only when they are missing, so folders that already exist are
            // kept rather than refreshed.
            if (appMode)
            {
                // the flag determines, if the visionx folder inside the users home directory
                // should be moved to a backup folder
                boolean delConfData = false;
                
                File f1MacAppTarget = null; 
                
                String userHome = System.getProperty("user.home");
                
                File macAppDir = new File(userHome, "visionx");
                
                /*
                 * The folder "visionx" inside the user's home dir contains the "rad", "conf", "data" and "log" folders.
                 * The metadata file stores the version which created the folder.
                 */

                File fMetaData = new File(macAppDir, "metadata.xml");
                
                if (macAppDir.exists())
                {
                    // metadata.xml decides whether an existing folder is reused. A folder whose
                    // /visionx/version differs from 6.0.351, or has no such node, is treated as
                    // stale. A folder without metadata.xml is reused as it is.
                    if (fMetaData.exists())
                    {
                        XmlWorker xmlWorker = new XmlWorker();
                        
                        XmlNode xmlRoot = xmlWorker.read(fMetaData);
    
                        delConfData = true;
                        
                        XmlNode node = xmlRoot.getNode("/visionx/version");
                        
                        if (node != null)
                        {
                            if ("6.0.351".equals(node.getValue()))
                            {
                                delConfData = false;
                            }
                        }
                    }
                    
                    // A stale folder is moved to a sibling named visionx_ followed by the current
                    // time in ddMMyyyy_HHmmss form. If that backup holds a license.xml, the file
                    // is remembered and copied into the newly created folder once the copying is
                    // done.
                    if (delConfData)
                    {
                        // in the case of another version, the visionx folder is moved
                        // to a backup folder and a new one will be created.
                        File macApphistoryDir = new File(userHome, 
                                "visionx_" + DateUtil.format(System.currentTimeMillis(), 
                                                             "ddMMyyyy_HHmmss"));
                        
                        FileUtil.move(macAppDir, macApphistoryDir);
                        
                        f1MacAppTarget = new File(macApphistoryDir, "license.xml");
                        
                        if (!f1MacAppTarget.exists())
                        {
                            f1MacAppTarget = null;
                        }
                    }
                }
                
                // creates the missing folders
                File f1TmpMacAppTarget = new File(macAppDir, "/log");
                
                // The log folder is created first and the other folders one by one, each with its
                // own splash text.
                if (!f1TmpMacAppTarget.exists()) 
                {
                    f1TmpMacAppTarget.mkdirs();
                }
                
                // radDir is the ~/visionx folder itself, not its rad subfolder. It becomes
                // Configuration.basedir and is passed to the server as an argument.
                radDir = macAppDir; 

                f1TmpMacAppTarget = new File(macAppDir, "rad");
                
                if (!f1TmpMacAppTarget.exists()) 
                {
                    splashScreen.setText("Copying applications");
                    
                    f1TmpMacAppTarget.mkdirs();
                    
                    FileUtil.copy(new File(workDir, "rad/"), f1TmpMacAppTarget);
                }
 
                f1TmpMacAppTarget = new File(macAppDir, "conf");
                
                if (!f1TmpMacAppTarget.exists()) 
                {
                    splashScreen.setText("Copying configuration");
                    
                    f1TmpMacAppTarget.mkdirs();
                    
                    FileUtil.copy(new File(workDir, "conf/"), f1TmpMacAppTarget);
                }

                dataDir = new File(macAppDir, "data");
                
                if (!dataDir.exists()) 
                {
                    splashScreen.setText("Copying database");

                    dataDir.mkdirs();
                    
                    // PostgreSQL refuses to start on a data directory that is readable by other
                    // users, so the freshly copied folder is restricted to its owner.
                    FileUtil.copy(new File(workDir, "database/data/"), dataDir);
                    
                    // fixes the access rights for the data folder
                    Runtime.getRuntime().exec(new String[] { "chmod", "0700", dataDir.getAbsolutePath()});
                }
                
                // The metadata is rewritten on every start in app mode. This stamps the folder
                // with 6.0.351, so the next start of the same version reuses it.
                XmlWorker xmlWorker = new XmlWorker();
                
                XmlNode n = new XmlNode("visionx");
                n.setNode("version", "6.0.351");
                
                xmlWorker.write(fMetaData, n);
                
                if (f1MacAppTarget != null)
                {
                    FileUtil.copy(f1MacAppTarget, new File(macAppDir, "license.xml"));
                }
            }
            else
            {
                radDir = workDir; 
            }

            log.debug("WORK dir = ", workDir.getAbsolutePath());
            log.debug("RAD dir = ", radDir.getAbsolutePath());
     
            // An explicit -DConfiguration.basedir takes precedence; otherwise the configuration is
            // read relative to radDir.
            if (StringUtil.isEmpty(System.getProperty("Configuration.basedir")))
            {
                System.setProperty("Configuration.basedir", radDir.getAbsolutePath());
            }
            
            HeadlessUtil.setInstallDirectory(workDir.getAbsolutePath()); 
            
            try
            {
                // Proxy settings from the server configuration are copied into visionx.run.*
                // system properties. A password flagged as secure is decoded first. A null value
                // leaves an existing property untouched, and any failure here is only logged, so
                // startup continues without proxy settings.
                ServerZone serverZone = Configuration.getServerZone();
                
                String sProxyPassword = serverZone.getProperty("/server/http/proxy/password");
                
                if (Boolean.parseBoolean(serverZone.getProperty("/server/http/proxy/password/secure")))
                {
                    sProxyPassword = AppManager.decodeHidden(sProxyPassword);
                }

                setPropertyIfNotNull("visionx.run.proxyEnabled", serverZone.getProperty("/server/http/proxy/enabled"));
                setPropertyIfNotNull("visionx.run.proxyHost", serverZone.getProperty("/server/http/proxy/host"));
                setPropertyIfNotNull("visionx.run.proxyPort", serverZone.getProperty("/server/http/proxy/port"));
                setPropertyIfNotNull("visionx.run.proxyUsername", serverZone.getProperty("/server/http/proxy/username"));
                setPropertyIfNotNull("visionx.run.proxyPassword", sProxyPassword);
            }
            catch (Throwable e)
            {
                log.error(e);
            }
            
            // the proxy password is masked in the log
            Properties propsLog = (Properties)System.getProperties().clone();
            
            if (propsLog.containsKey("visionx.run.proxyPassword"))
            {
                propsLog.setProperty("visionx.run.proxyPassword", "***");
            }
            
            log.debug(propsLog);

            //store datasource information encrypted
            ApplicationZone appzXML = Configuration.getApplicationZone("visionx");
            // These nodes of the visionx application configuration are stored encrypted, including
            // the datasource entries that DataSourceStorage reads and updates below.
            appzXML.addEncryptedNode("/application/securitymanager");
            appzXML.addEncryptedNode("/application/lifecycle");
            appzXML.addEncryptedNode("/application/datasource");
            
            // Each call sets <name>_license in both the system properties and settings, so the
            // server process receives the license location as a -D argument.
            ensureLicenseFile(appzXML, "vaadinapps");
            ensureLicenseFile(appzXML, "mobilesrv");
            ensureLicenseFile(appzXML, "workflow");
            
            IBean beanDS = null;
            
            String dbURL = null;
            
            // Because getEdition returns "Desktop", the embedded database starts unless
            // visionx.run.clientOnly or visionx.run.debug is true; clientOnly also skips the
            // server. In the Enterprise branch the dbmode option decides, with "embedded" as its
            // default. "reconfigure" first clears both datasource nodes and saves the file, and
            // then leaves the database external.
            boolean clientOnly = Boolean.getBoolean("visionx.run.clientOnly"); 
            boolean debug = Boolean.getBoolean("visionx.run.debug");
            
            boolean runServer = !clientOnly;
            
            // determines if the embedded database should be started
            boolean embeddedDatabase;
            
            if (clientOnly || debug)
            {
                embeddedDatabase = false;
            }
            else if (!"Enterprise".equals(getEdition()))
            {
                embeddedDatabase = true;
            }
            else
            {
                String sDBMode = CommonUtil.nvl(appzXML.getProperty("/application/options/dbmode"), "embedded"); 
                
                if (sDBMode.toLowerCase().equals("reconfigure"))
                {
                    appzXML.setNode("/application/securitymanager/datasource", null);
                    appzXML.setNode("/application/datasource", null);
                    
                    appzXML.save();
                }
                
                embeddedDatabase = (sDBMode.toLowerCase().equals("embedded"));
            }
            
            if (embeddedDatabase)
            {
                splashScreen.setText("Starting Database engine");

                // databaseDir first probes workDir/database/data/postgresql.conf. If that file
                // exists, two getParentFile calls turn it into workDir/database; otherwise the
                // platform's ../setup/pgsql14 folder relative to workDir is used. If neither
                // exists, startup stops with "Database is not available!".
                databaseDir = new File(workDir, "/database/data/postgresql.conf");
                
                // Root is rejected on Linux before anything is started, because PostgreSQL will
                // not run as root. The exception reaches the outer catch and is shown in the error
                // dialog.
                if (isLinux && "root".equals(System.getProperty("user.name")))
                {
                    throw new SecurityException("Please use an unprivileged user for VisionX!\nIt's not possible to start the database as root user.");
                }
                
                if (databaseDir.exists())
                {
                    databaseDir = databaseDir.getParentFile().getParentFile();
                }
                else 
                {
                    if (isMac)
                    {
                        databaseDir = new File(workDir, "../setup/pgsql14/macaarch64");
                    }
                    else if (isLinux)
                    {
                        databaseDir = new File(workDir, "../setup/pgsql14/linux64");
                    }
                    else
                    {
                        databaseDir = new File(workDir, "../setup/pgsql14/win64");
                    }
                }
                
                if (!databaseDir.exists())
                {
                    log.debug(databaseDir.getAbsolutePath());
                    throw new RuntimeException("Database is not available!");
                }
    
                // Outside app mode the data folder is databaseDir/data; its absolute path is
                // published through HeadlessUtil before the engine starts.
                if (dataDir == null)
                {
                    dataDir = new File(databaseDir, "/data/");
                }
                
                HeadlessUtil.setDatabaseDataDirectory(dataDir.getAbsolutePath());
                
                // The storage reads the datasources from the encrypted visionx configuration file
                // and must stay open while the datasource is read and its port is adjusted; it is
                // closed in finally.
                final DataSourceStorage dss = new DataSourceStorage();
                
                dss.setEncryptionEnabled(true);
                dss.setConfigFile(appzXML.getFile());
                dss.open();
                
                String sConfiguredURL;
                int oldPort;
                
                try
                {
                    // The datasource whose SECURITYMANAGER is "Y" supplies the URL and the
                    // credentials. If several match, the last one in the list wins; if none
                    // matches, startup is aborted.
                    List<IBean> lBeanDS = dss.fetchBean(null, null, 0, -1);
                    
                    for (IBean beanDataSource : lBeanDS)
                    {
                        if ("Y".equals(beanDataSource.get("SECURITYMANAGER")))
                        {
                            beanDS = beanDataSource; 
                        }
                    }
                    
                    if (beanDS == null)
                    {
                        throw new RuntimeException("Default datasource is not configured!");
                    }
                    
                    sConfiguredURL = (String)beanDS.get("URL");
                
                    String port = (String)SharedUtil.separateJdbcUrl(sConfiguredURL).get("PORT");
                    
                    if (port == null)
                    {
                        dbPort = 5432;
                    }
                    else
                    {
                        dbPort = Integer.parseInt(port);
                    }
                    
                    oldPort = dbPort;
                    
                    // A database still running on the configured port is stopped with pg_ctl
                    // first. After a successful stop the code waits 3 s. After closeNoExit it
                    // waits 5 s instead, issues a second stop, and resets the closeNoExit flag so
                    // this extra handling happens only once. Any failure is only logged at debug
                    // level.
                    try 
                    {
                        // stops a database which is still running on the configured port
                        if (stopDatabase(dbPort))
                        {
                            splashScreen.setText("Cleaning Database engine");
                            
                            boolean bSleep = true;
                            
                            if (Boolean.getBoolean("visionx.run.closeNoExit"))
                            {
                                try
                                {
                                    Thread.sleep(5000);
                                    
                                    bSleep = false;
                                }
                                finally
                                {
                                    System.setProperty("visionx.run.closeNoExit", "false");
                                }
                            }
                            
                            // wait for the stop process to finished
                            if (bSleep)
                            {
                                Thread.sleep(3000);
                            }
                            else
                            {
                                stopDatabase(dbPort);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        log.debug(e);
                    }
                    
                    // check if our database port is available
                    DatabaseSettings dbSettings = configureDatabasePort(dss, beanDS, oldPort);
                    
                    dbPort = dbSettings.port;
                    dbURL = dbSettings.url;
                }
                finally
                {
                    dss.close();
                }
                
                // If the port moved and the configured URL pointed at this machine, another
                // database may still hold the old port. It is stopped, and after 3 s the search is
                // repeated from oldPort, so the old port can be taken again once it is free.
                if (oldPort != dbPort)
                {
                    if ((sConfiguredURL.indexOf("//localhost:") > 0) || (sConfiguredURL.indexOf("//127.0.0.1:") > 0) || (sConfiguredURL.indexOf("//::1") > 0))
                    {
                        splashScreen.setText("Cleaning old Database engine");
                        
                        if (stopDatabase(oldPort))
                        {
                            // wait for the stop process to finished
                            Thread.sleep(3000);
                            
                            dss.open();
                            
                            try
                            {
                                DatabaseSettings dbSettings = configureDatabasePort(dss, beanDS, oldPort);
                                
                                dbPort = dbSettings.port;
                                dbURL = dbSettings.url;
                            }
                            finally
                            {
                                dss.close();
                            }
                        }
                    }
                }
                
                // The launcher is notified through destroyed when the database process ends;
                // doClosed removes this listener before a planned stop.
                databaseExecute = new Execute();
                databaseExecute.addListener(this);

                // settings for *nix systems
                if (isLinux || isMac)
                {
                    // On Linux and macOS the bundled lib folder is added to the library paths of
                    // the pg_ctl process so the shipped shared libraries are found.
                    databaseExecute.addEnvironmentParameter("LD_LIBRARY_PATH", new File(databaseDir, "/lib").getAbsolutePath());
                    databaseExecute.addEnvironmentParameter("LD_RUN_PATH", new File(databaseDir, "/lib").getAbsolutePath());
                }
                
                databaseExecute.setWorkingDirectory(databaseDir);
                
                // The resulting command is pg_ctl start -D <canonical data dir> -w -o "-p <port>",
                // for example -o "-p 5433". -w makes pg_ctl wait for startup, and the quoted -o
                // value hands the port to the server.
                databaseExecute.addParameter("start");
                databaseExecute.addParameter("-D" + dataDir.getCanonicalFile().getAbsolutePath());
                databaseExecute.addParameter("-w");
                databaseExecute.addParameter("-o");
                databaseExecute.addParameter("\"-p " + dbPort + "\"");
                
                if (log.isEnabled(ILogger.LogLevel.DEBUG))
                {
                    // The database output is forwarded to the console only when debug logging is
                    // enabled.
                    databaseExecute.setOutputForwarder(new LoggingPrintStream(System.out));
                    databaseExecute.setErrorForwarder(new LoggingPrintStream(System.err));
                }
                
                if (isMac)
                {
                    databaseExecute.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
                }
                else if (isLinux)
                {
                    databaseExecute.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
                }
                else
                {
                    databaseExecute.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
                }

                // now check the settings for customizer options
                String sAdditionalDatabaseCmd = (String)settings.remove("database.arguments");
                
                if (!StringUtil.isEmpty(sAdditionalDatabaseCmd))
                {
                    List<String> lArguments = StringUtil.separateList(sAdditionalDatabaseCmd, 
                                                                                       ";",
                                                                                       false);
                    
                    if (lArguments != null)
                    {
                        for (String sArgument : lArguments)
                        {
                            databaseExecute.addParameter(sArgument);
                        }    
                    }
                }
                
                // Started without blocking; readiness is detected further down by polling the
                // process output.
                databaseExecute.execute(false);
                
                // The watcher's text lets stopProcess recognise in the process output that the
                // database has shut down, and waitForExit waits on its done flag.
                databaseExitWatcher = new WaitState("is shut down");
                
                // in this case, we had to change our application.xml datasource url!
                if (dbPort != oldPort)
                {
                    splashScreen.setText("Updating Database port");
                    
                    List<String> lApps = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
                    
                    String sOldURL_127 = "127.0.0.1:" + oldPort + "/";
                    String sOldURL_L = "localhost:" + oldPort + "/";
                    String sOldURL_6 = "::1" + oldPort + "/";
                        
                    for (String sAppName : lApps)
                    {
                        try
                        {
                            dss.setEncryptionEnabled(true);
                            dss.setConfigFile(Configuration.getApplicationZone(sAppName).getFile());
                            dss.open();
                            
                            IBean beanAppDS = null; 
                            
                            List<IBean> lAppBeanDS = dss.fetchBean(null, null, 0, -1);
                            
                            for (IBean beanDataSource : lAppBeanDS)
                            {
                                if ("Y".equals(beanDataSource.get("SECURITYMANAGER")))
                                {
                                    beanAppDS = beanDataSource; 
                                }
                            }
                            
                            if (beanAppDS != null)
                            {
                                String sAppURL = (String)beanAppDS.get("URL");
                                
                                if (sAppURL.indexOf(sOldURL_127) >= 0 || sAppURL.indexOf(sOldURL_L) >= 0 || sAppURL.indexOf(sOldURL_6) >= 0)
                                {
                                    String sNewURL;
                                    
                                    if (sAppURL.indexOf(sOldURL_6) >= 0)
                                    {
                                        sNewURL = sAppURL.replace("::1" + oldPort + "/", "::1" + dbPort + "/");
                                    }
                                    else
                                    {
                                        sNewURL = sAppURL.replace(":" + oldPort + "/", ":" + dbPort + "/");
                                    }

                                    // The update receives the unchanged bean together with a
                                    // changed clone, and the clone carries only the new URL.
                                    IBean beanDataSourceNew = beanAppDS.clone();
                                    beanDataSourceNew.put("URL", sNewURL);
                                    
                                    @SuppressWarnings("unused")
                                    IBean beanDataSourceUpdated = dss.update(beanAppDS, beanDataSourceNew);
                                }
                            }
                        }
                        finally
                        {
                            CommonUtil.close(dss);
                        }
                    }
                }
            }

            // The whole server block is skipped when clientOnly is set, and httpPort and sslPort
            // then keep -1.
            if (runServer)
            {
                try
                {
                    // The alive file links this launcher with the server process, which receives
                    // its path as an argument. If no temporary file can be created,
                    // visionx_<millis>_alive in the working directory is used instead, and
                    // deleteOnExit removes either file when this JVM exits normally.
                    aliveFile = File.createTempFile("visionx", "_alive");
                }
                catch (IOException e)
                {
                    aliveFile = new File(new File(""), "visionx_" + System.currentTimeMillis() + "_alive");
                    
                    aliveFile.createNewFile();
                }
                
                aliveFile.deleteOnExit(); // cleanup if a crash happens
                // The thread is registered with ThreadHandler, so the global ThreadHandler.stop in
                // closeNoExit also ends it; shutdown and doClosed stop it explicitly.
                aliveThread = new Thread(new KeepAliveSaver(this));
                aliveThread.start();
                ThreadHandler.add(aliveThread);
                
                splashScreen.setText("Starting Application environment");
                
                // A WebContent folder is created inside the visionx application's configuration
                // directory and becomes the server's first argument.
                File fServerBase = appzXML.getDirectory();
                
                File wcBase = new File(fServerBase, "/WebContent");
                wcBase.mkdir();
                String wcBasePath = wcBase.getAbsolutePath();

                // Port 80 is tried first; getFreePort returning -1 falls back to the range 8080 to
                // 8100. HTTPS uses 443 or else 8443 to 8563. The chosen ports decide the URLs
                // published through HeadlessUtil below.
                httpPort = CommonUtil.getFreePort(80, 80, true);
                
                if (httpPort == -1)
                {
                    httpPort = CommonUtil.getFreePort(8080, 8100, true);
                }
                
                sslPort = CommonUtil.getFreePort(443, 443, true);
                
                if (sslPort == -1)
                {
                    sslPort = CommonUtil.getFreePort(8443, 8563, true);
                }
                
                String classPath = System.getProperty("java.class.path");

                // removes the tomcat-coyote.jar entries from the class path
                int pos = -1;
                
                // Each tomcat-coyote.jar entry is cut out of the server's class path. For
                // a:/x/tomcat-coyote.jar:b, partPos is the separator before /x, and the result is
                // a:b. When no separator precedes the entry, everything up to and including the
                // separator after it is dropped.
                while ((pos = classPath.indexOf("tomcat-coyote.jar")) >= 0)
                {
                    int partPos = classPath.lastIndexOf(File.pathSeparator, pos);
                    
                    if (partPos <= 0)
                    {
                        classPath = classPath.substring(pos + "tomcat-coyote.jar".length() + 1);
                    }
                    else
                    {
                        if (partPos < pos)
                        {
                            classPath = classPath.substring(0, partPos) + 
                                        classPath.substring(pos + "tomcat-coyote.jar".length());
                        }
                    }
                }
                
                // java.class.path.additional is appended with a separator in between. After that,
                // if the class path does not already name visionxloader.jar, the visionxloader.jar
                // in the same folder as this class's jar is appended; for example
                // /opt/lib/visionx.jar yields /opt/lib/visionxloader.jar.
                String additionalEntries = System.getProperty("java.class.path.additional");
                
                if (!StringUtil.isEmpty(additionalEntries))
                {
                    if (!classPath.endsWith(File.pathSeparator))
                    {
                        classPath += File.pathSeparator + additionalEntries;
                    }
                    else
                    {
                        classPath += additionalEntries;
                    }
                }
                
                if (classPath.indexOf("visionxloader.jar") < 0)
                {
                    String sCurrentJar = ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(getClass()));
                    
                    if (sCurrentJar != null && sCurrentJar.endsWith(".jar"))
                    {
                        sCurrentJar = sCurrentJar.replace(FileUtil.getName(sCurrentJar), "visionxloader.jar");
                        
                        if (!classPath.endsWith(File.pathSeparator))
                        {
                            classPath += File.pathSeparator + sCurrentJar;
                        }
                        else
                        {
                            classPath += sCurrentJar;
                        }
                    }
                }
                
                serverExecute = new Execute();
                // The server runs in a separate JVM from the same java.home.
                // apple.awt.UIElement=true keeps that process out of the macOS Dock.
                serverExecute.setProgram(System.getProperty("java.home") + "/bin/java");
                serverExecute.addParameter("-Dapple.awt.UIElement=true");
                serverExecute.addParameter("-DTomcatStarter=true");
                serverExecute.addParameter("-DServer.systemIdentifier=" + System.getProperty("Server.systemIdentifier"));
                serverExecute.addParameter("-DServer.instanceKey=" + System.getProperty("Server.instanceKey"));
                
                // If logging.tomcat.properties sits in this class's folder, the server logs
                // through java.util.logging configured by that file.
                File loggingProperties = new File(new File(ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(DesktopLauncher.class))), "logging.tomcat.properties");
                
                if (loggingProperties.exists())
                {
                    serverExecute.addParameter("-DLoggerFactory.default=" + DirectJdkLoggerFactory.class.getName());
                    serverExecute.addParameter("-Djava.util.logging.config.file=" + loggingProperties.getAbsolutePath());
                }
                
                String sMem = null;
                String sAdditionalServerCmd = null;
                
                // tomcat.memory and tomcat.arguments are removed before the loop so they are not
                // sent as plain -D values. All remaining settings, including the license paths
                // added by ensureLicenseFile, become -Dkey=value arguments.
                if (!settings.isEmpty())
                {
                    sMem = (String)settings.remove("tomcat.memory");
                    sAdditionalServerCmd = (String)settings.remove("tomcat.arguments");
    
                    Enumeration<?> en = settings.keys();
                    
                    while (en.hasMoreElements())
                    {
                        String key = (String)en.nextElement();
                        
                        serverExecute.addParameter("-D" + key + "=" + settings.getProperty(key));
                    }
                }
                
                if (StringUtil.isEmpty(sMem))
                {
                    sMem = "768M";
                }

                // Without tomcat.memory the server gets -Xmx768M; a value of 2G would give -Xmx2G.
                serverExecute.addParameter("-Xmx" + sMem);
                
                // tomcat.arguments is split at ";" in the same way as database.arguments, and each
                // part is passed verbatim as a JVM argument before -cp.
                if (!StringUtil.isEmpty(sAdditionalServerCmd))
                {
                    List<String> lArguments = StringUtil.separateList(sAdditionalServerCmd, 
                                                                                       ";",
                                                                                       false);
                    
                    if (lArguments != null)
                    {
                        for (String sArgument : lArguments)
                        {
                            serverExecute.addParameter(sArgument);
                        }    
                    }
                }

                // On Java 9 or later, every --add-opens option of this JVM is repeated for the
                // server, so both processes get the same module openings.
                if (Version.parse(System.getProperty("java.version")).getMajor() >= 9)
                {
                    for (String vmArg : ManagementFactory.getRuntimeMXBean().getInputArguments())
                    {
                        if (vmArg.startsWith("--add-opens"))
                        {
                            serverExecute.addParameter(vmArg);
                        }
                    }
                }

                // TomcatStarter receives positional arguments in this order: web content folder,
                // workDir, radDir, alive file, HTTP port, HTTPS port and a final boolean. The
                // boolean is "false" in debug mode; otherwise it is "true" only when debug logging
                // is off.
                serverExecute.addParameter("-cp");
                serverExecute.addParameter(classPath);
                serverExecute.addParameter(TomcatStarter.class.getName());
                serverExecute.addParameter(wcBasePath);
                serverExecute.addParameter(workDir.getAbsolutePath());
                serverExecute.addParameter(radDir.getAbsolutePath());
                serverExecute.addParameter(aliveFile.getAbsolutePath());
                serverExecute.addParameter("" + httpPort);
                serverExecute.addParameter("" + sslPort);

                if (!debug)
                {
                    serverExecute.addParameter("" + !log.isEnabled(ILogger.LogLevel.DEBUG));
                }
                else
                {
                    serverExecute.addParameter("false");
                }
                
                // Server output is forwarded to this console only in debug mode or with debug
                // logging enabled.
                if (debug || log.isEnabled(ILogger.LogLevel.DEBUG))
                {
                    serverExecute.setOutputForwarder(System.out);
                    serverExecute.setErrorForwarder(System.err);
                }
                
                serverExecute.execute(false);
                
                // During stop, stopProcess waits for Tomcat's message about destroying the
                // https-jsse-nio-443 handler, compared in lower case.
                serverExitWatcher = new WaitState("Destroying ProtocolHandler [\"https-jsse-nio-443\"]");
                
                // ServerConnector keeps the process so that stopServer can send the exit request
                // and then detach it.
                ServerConnector.setExecute(serverExecute);
                
                if (httpPort == 80)
                {
                    HeadlessUtil.setEmbeddedServerURL("http://localhost");
                }
                else
                {
                    HeadlessUtil.setEmbeddedServerURL("http://localhost:" + httpPort);
                }
                
                if (sslPort == 443)
                {
                    HeadlessUtil.setEmbeddedSSLServerURL("https://localhost");
                }
                else
                {
                    HeadlessUtil.setEmbeddedSSLServerURL("https://localhost:" + sslPort);
                }
                
                HeadlessUtil.setEmbeddedServerPort(httpPort);
                HeadlessUtil.setEmbeddedSSLServerPort(sslPort);
            }

            splashScreen.setText("Checking System");

            // Polls the pg_ctl output about once per second until it reports "database system is
            // ready to accept". tryCnt counts the polls since the output last changed. Its limit
            // is 30 while no change has been seen and 60 afterwards, and triedCnt caps the total
            // number of polls at 180000. For example, output that stays the same for 60 polls
            // after an earlier change aborts startup.
            if (embeddedDatabase)
            {
                String lastOut, lastErr;
                lastOut = null;
                lastErr = null;
                
                boolean dbOnline;
                
                int triedCnt, tryCnt, triesGone, maxTries;
                
                dbOnline = false;
                triedCnt = 0;
                maxTries = 30;
                tryCnt = 0;
                triesGone = 0;
                
                // wait for database
                do
                {
                    // On timeout the process is destroyed and databaseExecute is cleared, so the
                    // stopDatabase call in the outer catch runs pg_ctl stop but skips stopProcess.
                    if (tryCnt == (triesGone == 0 ? maxTries : maxTries * 2) || triedCnt == 180000)
                    {
                        try
                        {
                            // destroy the databaseExecute
                            databaseExecute.destroy();
                        }
                        catch (Exception form)
                        {
                            log.debug(form);
                        }
                        finally
                        {
                            databaseExecute = null;
                        }
                        
                        throw new RuntimeException("Database is not ready!");
                    }
                    
                    if (tryCnt > 0)
                    {
                        Thread.sleep(1000);
                    }
                    
                    triedCnt++;
                    tryCnt++;
                    
                    String sOut = databaseExecute.getOutput();
                    String sErr = databaseExecute.getError();
                    
                    log.info("OUT", sOut);
                    log.info("ERR", sErr);
                    
                    if ((StringUtil.like(sOut, "*database system is ready to accept*") || StringUtil.like(sErr, "*database system is ready to accept*")))
                    {
                        dbOnline = true;
                    }
                    
                    // Only letters and digits are compared, so changes in whitespace or
                    // punctuation alone do not reset the counter.
                    sOut = StringUtil.getText(sOut, StringUtil.TextType.LettersDigits);
                    sErr = StringUtil.getText(sErr, StringUtil.TextType.LettersDigits);
                    
                    // if the out or err stream is changing then reset the count
                    if (!CommonUtil.equals(lastOut, sOut) || !CommonUtil.equals(lastErr, sErr))
                    {
                        triesGone++;
                        tryCnt = 0;
                        log.info("Reset wait count, because state has changed!");
                    }
                    
                    lastOut = sOut;
                    lastErr = sErr;
                }
                while (!dbOnline);
                
                // The database port is published only after the engine has reported that it is
                // ready.
                HeadlessUtil.setDatabasePort(dbPort);

                splashScreen.setText("Configuring datasource");

                // Connects to the embedded database with the security manager datasource's
                // credentials and brings its ADMIN_DATASOURCES table in line with the current
                // dbURL.
                DBAccess dbaccess = DBAccess.getDBAccess(dbURL);
                
                dbaccess.setUsername((String)beanDS.get("USERNAME"));
                dbaccess.setPassword((String)beanDS.get("PASSWORD"));
                
                dbaccess.open(); // Open a connection to the DB

                try 
                {
                    DBStorage dbstorage = new DBStorage(); // instantiate the storage for the datasource table
                    dbstorage.setDBAccess(dbaccess);  // set the DBAccess instance.
                    dbstorage.setWritebackTable("ADMIN_DATASOURCES"); // the table to write back
                    dbstorage.setAllowedValues(false);  
                    dbstorage.setAutoLinkReference(false);
                    dbstorage.open();

                    try
                    {
                        // Four cases. With no row for this URL and no "VisionX" row, a new row is
                        // inserted. With no URL row but a "VisionX" row, that row takes the URL. A
                        // URL row that equals the "VisionX" row, or has none beside it, only gets
                        // fresh credentials. A URL row next to a different "VisionX" row is
                        // deleted, and the "VisionX" row takes its URL. VISIONX="Y" is set only
                        // when no row had it before (isDefault is 0).
                        IBean mainDS = dbstorage.fetchBean(new Equals("URL", dbURL));
                        IBean visionXDS = dbstorage.fetchBean(new Equals("NAME", "VisionX"));
                        
                        int isDefault = dbstorage.getEstimatedRowCount(new Equals("VISIONX", "Y"));

                        if (mainDS == null)
                        {
                            if (visionXDS == null)
                            {
                                // create new data source with default name
                                IBean dsnew = new Bean();
                                dsnew.put("NAME", "VisionX");
                                dsnew.put("URL", dbURL);
                                dsnew.put("USERNAME", beanDS.get("USERNAME"));
                                dsnew.put("PASSWORD", beanDS.get("PASSWORD"));
                                dsnew.put("VISIONX", (isDefault == 0 ? "Y" : "N"));
                                
                                mainDS = dbstorage.insert(dsnew);
                            }
                            else
                            {
                                // update the data source of VisionX
                                mainDS = visionXDS;
                                
                                mainDS.put("URL", dbURL);
                                mainDS.put("USERNAME", beanDS.get("USERNAME"));
                                mainDS.put("PASSWORD", beanDS.get("PASSWORD"));
                                
                                if (isDefault == 0)
                                {
                                    mainDS.put("VISIONX", "Y");
                                }
                                
                                dbstorage.update(mainDS);
                            }
                        }
                        else
                        {
                            if (visionXDS == null || mainDS.equals(visionXDS))
                            {
                                // the data source already exists
                                mainDS.put("USERNAME", beanDS.get("USERNAME"));
                                mainDS.put("PASSWORD", beanDS.get("PASSWORD"));
                               
                                if (isDefault == 0)
                                {
                                    mainDS.put("VISIONX", "Y");
                                }
                                
                                dbstorage.update(mainDS);
                            }
                            else
                            {
                                // remove duplicate used data sources 
                                dbstorage.delete(mainDS);
                                
                                mainDS = visionXDS;
                                
                                mainDS.put("URL", dbURL);
                                mainDS.put("USERNAME", beanDS.get("USERNAME"));
                                mainDS.put("PASSWORD", beanDS.get("PASSWORD"));
                                
                                if (isDefault == 0)
                                {
                                    mainDS.put("VISIONX", "Y");
                                }
                                
                                dbstorage.update(mainDS);
                            }
                        }
                        
                        // sets the data source of VisionX as default. 
                        boolean isMainDS = "Y".equals(mainDS.get("VISIONX"));
                        
                        // Other rows still flagged VISIONX="Y" are cleared: all of them when the
                        // main row holds the flag, otherwise all but the first one. For example,
                        // with two such rows and an unflagged main row, only the second is
                        // cleared, so at most one default remains.
                        List<IBean> lVisionX = dbstorage.fetchBean(new Equals("VISIONX", "Y").and(new Not(new Equals("URL", dbURL))), null, 0, -1);
                        
                        int size = lVisionX.size();
                        
                        for (int i = isMainDS ? 0 : 1; i < size; i++)
                        {
                            IBean visionXUnset = lVisionX.get(i);
                            visionXUnset.put("VISIONX", "N");
                            
                            dbstorage.update(visionXUnset);
                        }
                    }
                    finally
                    {
                        CommonUtil.close(dbstorage);
                    }
                }
                finally
                {
                    CommonUtil.close(dbaccess);
                }
            }
            
            splashScreen.setText("Ready to start");
            
            application = new FrameHandlingApplication(this);  
            
            new FrameHandler(application);
            
            application.getResource().addComponentListener(new FrameShowListener(this));
            
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new FullScreenKeyDispatcher(this));
            
            // conf/lib is resolved from ~/visionx in app mode, from the parent of this class's
            // folder on macOS otherwise, and from the current directory elsewhere. The folder is
            // created if missing, and its parent is published as the conf directory.
            File confBase = null;
            
            if (appMode)
            {
                confBase = new File(System.getProperty("user.home"), "visionx");
                confBase.mkdir();
            }
            else
            {
                if (isMac)
                {
                    confBase = new File(ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(DesktopLauncher.class)), "../");
                }
                else
                {
                    confBase = new File("").getAbsoluteFile();
                }
            }
            
            confBase = new File(confBase, "/conf/lib").getAbsoluteFile();
            
            confBase.mkdir();

            HeadlessUtil.setConfDirectory(confBase.getParentFile().getAbsolutePath());
            
            // collects the jar files from the conf/lib directory
            FileSearch fs = new FileSearch();
            fs.search(confBase, true, new String[]{"!*/.*", "*.jar"});
            List<Object> libs = new ArrayUtil();
            String file;
            
            // include additional libraries
            for (Object obj : fs.getFoundFiles())
            {
                file = (String)obj;
                
                File f2 = new File(file);
                
                try
                {
                    libs.add(f2.toURI().toURL());
                }
                catch (Exception ex2)
                {
                    // ignore URL error
                }
            }
            
            if (libs.size() > 0)
            {
                // The URLClassLoader is installed only when at least one jar was found. Its parent
                // is this class's loader, and closeNoExit closes it and removes it again.
                SharedUtil.setExternalResourceLoader(new URLClassLoader(libs.toArray(new URL[libs.size()]), 
                                                                        DesktopLauncher.class.getClassLoader()));
            }
            
            LibraryUtil.setEnabled(true);
            
            // pos counts the extra arguments appended to pArgs. There is one for
            // Application.serverbase, unless visionx.config is set or such an argument was given,
            // and one for FileChooser.native on macOS. Slots are filled from sNewArgs.length - pos
            // while pos is decremented; for example, on macOS with n arguments and both extras,
            // index n gets the serverbase and index n+1 gets FileChooser.native=true.
            String sConf = System.getProperty("visionx.config");
            
            int pos = 0;
            
            if (isMac)
            {
                pos++;
            }
            
            boolean bAdditionalConf = StringUtil.isEmpty(sConf);
            
            for (int i = 0; i < pArgs.length && bAdditionalConf; i++)
            {
                if (pArgs[i] != null && pArgs[i].startsWith("Application.serverbase="))
                {
                    bAdditionalConf = false;
                }
            }
            
            if (bAdditionalConf)
            {
                pos++;
            }
 
            String[] sNewArgs = new String[pArgs.length + pos];
            
            System.arraycopy(pArgs, 0, sNewArgs, 0, pArgs.length);
            
            if (bAdditionalConf)
            {
                if (httpPort == 80)
                {
                    sNewArgs[sNewArgs.length - pos] = "Application.serverbase=http://localhost";
                }
                else
                {
                    sNewArgs[sNewArgs.length - pos] = "Application.serverbase=http://localhost:" + httpPort;
                }
                
                pos--;
            }
            
            if (isMac)
            {
                sNewArgs[sNewArgs.length - pos] = "FileChooser.native=true";
                pos--;
            }
            
            if (StringUtil.isEmpty(sConf))
            {
                sConf = "/com/obnodor/visionx/application.xml";
            }
            
            // visionx.main may replace the class that is started, and the configuration resource
            // defaults to the same application.xml that main read for the look and feel.
            String sMainClass = System.getProperty("visionx.main");
            
            if (StringUtil.isEmpty(sMainClass))
            {
                sMainClass = "com.obnodor.visionx.VisionX";
            }
            
            application.startup(sMainClass, sConf, sNewArgs);
            // Registered only after a successful startup; from then on, closing the main window
            // runs doClosed.
            application.eventWindowClosed().addListener(this, "doClosed");
        }
        catch (Throwable e)
        {
            // Any failure during start, including the timeouts and configuration errors thrown
            // above, stops the database on dbPort, shows the error and stops the server.
            // stopDatabase returns false while dbPort is still -1. A successful database stop is
            // followed by a 1 s wait.
            log.error(e);
            
            boolean databaseShutdown = false;
            try
            {
                databaseShutdown = stopDatabase(dbPort);
            }
            catch (Exception ex2)
            {
                // ignore shutdown error
            }
            
            new ErrorDialog(e);
            
            stopServer();
            
            // Wait until the database shutdown is finished
            if (databaseShutdown)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception ex2)
                {
                    // ignore wait error
                }
            }
        }
        finally
        {
            // The splash screen is closed on the event dispatch thread after both success and
            // failure.
            if (splashScreen != null)
            {
                SwingUtilities.invokeLater(new SplashCloser(this));
            }
        }
    }
    
    /**
     * Notifies the same instance, that the execution has been destroyed. The method will only be called from the
     *  {@link Execute} class. Specific logging will be handled there.
     * 
     * @param pExecute the Execute instance.
     */
    public void destroyed(Execute pExecute)
    {
        // the database process has ended: close the connection of the application, if it exists
        if (application != null)
        {
            // Execute calls this for the processes this launcher listens to, which is only the
            // database process. Once the application exists, databaseExecute is dropped and the
            // application's connection, if it has one, is closed; errors while closing are logged
            // at debug level. Before the application exists the call does nothing.
            databaseExecute = null;
            
            if (application.getApplication() instanceof IConnectable)
            {
                AbstractConnection conn = ((IConnectable)application.getApplication()).getConnection();
                
                if (conn != null)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Throwable e)
                    {
                        log.debug(e);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public SwingApplication getEmbeddedApplication()
    {
        return getApplication();
    }
    
    /** {@inheritDoc} */
    @Override
    public void closeEmbeddedApplication()
    {
        // Same as close: disposes the application.
        close();
    }

    /**
     * cleanup all the resources
     */
    final void shutdown()
    {
        // The server is stopped first, then the alive thread, then the database, after which up to
        // 3 s are spent waiting for the exit watchers. Everything runs in one try, so an exception
        // skips the remaining steps without any message.
        try
        {
            stopServer(); // stop the server and cleanup the resources
            
            aliveThread = ThreadHandler.stop(aliveThread); // stops the alive thread
            
            // stops the embedded database
            if (stopDatabase(dbPort))
            {
                waitForExit(3000);
            }
        }
        catch (Throwable th)
        {
            // ignore
        }
    }
    
    /**
     * Stops the local database.
     *
     * @param pPort the port
     * @return the result of the stop command
     * @throws Exception the exception
     */
    private boolean stopDatabase(int pPort) throws Exception
    {
        // A port of 0 or less means no embedded database was started or doClosed has already
        // stopped it, so nothing is run and false is returned.
        if (pPort > 0)
        {
            Execute ex = new Execute();
            ex.setParamsLogEnabled(false);
            ex.setWorkingDirectory(databaseDir);
            
            if (log.isEnabled(ILogger.LogLevel.DEBUG))
            {
                ex.setOutputForwarder(System.out);
                ex.setErrorForwarder(System.out);
            }
            // Runs pg_ctl stop -D <data> -m fast -w -o "-p <port>" and returns the result of the
            // blocking execute(true). Fast mode ends client sessions instead of waiting for them
            // to disconnect. dataDir must be set here.
            ex.addParameter("stop");
            ex.addParameter("-D" + dataDir.getCanonicalFile().getAbsolutePath());
            ex.addParameter("-m");
            ex.addParameter("fast");
            ex.addParameter("-w");
            ex.addParameter("-o");
            ex.addParameter("\"-p " + pPort + "\"");
        
            if (isMac)
            {
                ex.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
            }
            else if (isLinux)
            {
                ex.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
            }
            else
            {
                ex.setProgram(new File(databaseDir, "/bin/pg_ctl").getAbsolutePath());
            }
            
            try
            {
                return ex.execute(true);
            }
            finally
            {
                // Whatever the stop command returned, a start process that is still referenced is
                // handed to stopProcess with 4 s and the database exit watcher.
                if (databaseExecute != null)
                {
                    stopProcess(databaseExecute, 4000, databaseExitWatcher);
                }
            }
        }
        
        return false;
    }
    
    /**
     * Stops the server.
     * All the resources will be cleaned up.
     */
    private void stopServer()
    {
        // Asks the server to exit through ServerConnector, detaches the process from it and gives
        // it 2 s through stopProcess. serverExecute is cleared in finally, so a second call, for
        // example from shutdown after doClosed, does nothing.
        if (serverExecute != null)
        {
            try
            {
                ServerConnector.sendExit();
                
                ServerConnector.setExecute(null);

                stopProcess(serverExecute, 2000, serverExitWatcher);
            }
            catch (Exception e)
            {
                log.debug(e);
            }
            finally
            {
                serverExecute = null;
            }
        }
    }
    
   /**
    * Called when the application window was closed.
    * Stops the server and the database.
    */
    public void doClosed() 
    {
        stopServer();
        
        aliveThread = ThreadHandler.stop(aliveThread); // stops the alive thread

        // The listener is removed first, so the planned stop does not reach destroyed and close
        // the application's connection. After a stop attempt dbPort becomes -1, so a later
        // shutdown skips the database.
        if (databaseExecute != null)
        {
            // remove ourself as listener to avoid shutdown!
            databaseExecute.removeListener(this);
            
            if (databaseExecute.isRunning())
            {
                // the database is still running
                try
                {
                    // Shutdown the embedded database
                    if (stopDatabase(dbPort))
                    {
                        waitForExit(3000);
                    }

                    dbPort = -1;
                }
                catch (Exception e)
                {
                    log.debug(e);
                }
            }
        }
    }
    
    /**
     * Sends a close notification to the application.
     */
    public void close()
    {
        application.dispose();
    }
    
    /**
     * Closes the application and shuts down Tomcat, but don't exits the JVM.
     */
    public void closeNoExit()
    {
        // Tears the UI down without ending the JVM. Exit on dispose is turned off for the duration
        // and restored in finally. visionx.run.closeNoExit tells the next start in this JVM to
        // wait 5 s and stop a leftover database a second time.
        boolean exitOnDispose = application.isSystemExitOnDispose();
        
        System.setProperty("visionx.run.closeNoExit", "true");
        
        application.setSystemExitOnDispose(false);
        
        try
        {
            application.setVisible(false);
            application.dispose();
            
            // The class loader for the conf/lib jars is closed and unset, and ResourceUtil's
            // default and thread class loaders are reset.
            ClassLoader cl = SharedUtil.getExternalResourceLoader(); 
            if (cl != null)
            {
                CommonUtil.close(cl);
                SharedUtil.setExternalResourceLoader(null);
            }
            
            ResourceUtil.setDefaultClassLoader(null);
            ResourceUtil.setThreadClassLoader(null);

            ThreadHandler.stop();

            try
            {
                // The look and feel is uninitialized and the UIManager defaults and property
                // listeners are cleared, so a later main run starts from empty UI settings.
                LookAndFeel laf = UIManager.getLookAndFeel();
                
                if (laf != null)
                {
                    laf.uninitialize();
                }
            }
            catch (Throwable th)
            {
                // ignore
            }
            
            UIManager.getDefaults().clear();
            
            PropertyChangeListener[] plcs = UIManager.getPropertyChangeListeners();
            if (plcs != null)
            {
                for (int i = 0; i < plcs.length; i++)
                {
                    UIManager.removePropertyChangeListener(plcs[i]);
                }
            }
            
            // All frames and then all remaining windows are disposed before the processes are
            // stopped.
            Frame[] frames = JFrame.getFrames();
            if (frames != null)
            {
                for (int i = 0; i < frames.length; i++)
                {
                    frames[i].dispose();
                }
            }
            
            Window[] wins = Window.getWindows();
            if (wins != null)
            {
                for (int i = 0; i < wins.length; i++)
                {
                    wins[i].dispose();
                }
            }
            
            shutdown();
            
            // The context class loader is cleared only after shutdown has run.
            Thread.currentThread().setContextClassLoader(null);
        }
        finally
        {
            application.setSystemExitOnDispose(exitOnDispose);
            
            // Cleared in finally, so getInstance returns null and putObject only logs an error
            // afterwards, even when the teardown failed.
            application = null;
            instance = null;
        }
    }
    
    /**
     * Returns the instance of the {@link DesktopLauncher}.
     * 
     * @return the instance of the {@link DesktopLauncher}.
     */
    public static DesktopLauncher getInstance()
    {
        return instance;
    }
    
    /**
     * Puts an additional object into the object map of the application.
     * 
     * @param pKey the key
     * @param pObject the object
     */
    public void putObject(String pKey, Object pObject)
    {
        // Before the constructor has created the application, or after closeNoExit, the object is
        // not stored and only an error is logged.
        if (application != null)
        {
            application.putObject(pKey, pObject);
        }
        else
        {
            log.error("Application is not initialized! Can't put object with name: ", pKey);
        }
    }
    
    /**
     * Returns the running VisionX application.
     * 
     * @return the running VisionX application.
     */
    public SwingApplication getApplication()
    {
        return application;
    }
    
    /**
     * Stop a process with given timeout.
     * 
     * @param pExecute the execute to stop
     * @param pTimeout the timeout.
     * @param pWaitState the wait state.
     */
    private void stopProcess(Execute pExecute, int pTimeout, WaitState pWaitState)
    {
        Thread th;
        
        // With a watcher pattern, for example "is shut down" turned into "*is shut down*", an
        // OutputWaiter thread is used; without a process, watcher or pattern a ProcessKiller
        // thread is used. Either thread gets the timeout and is registered with ThreadHandler, and
        // this method returns without waiting for it.
        if (pExecute != null && pWaitState != null && pWaitState.pattern != null)
        {
            String sPattern = "*" + pWaitState.pattern.toLowerCase() + "*";
            
            th = new Thread(new OutputWaiter(this, pTimeout, pExecute, sPattern, pWaitState));
        }
        else
        {
            th = new Thread(new ProcessKiller(this, pTimeout, pExecute, pWaitState));
        }

        th.start();
        ThreadHandler.add(th);
    }
      
    /**
     * Returns the VisionX edition which runs with the application.
     * 
     * @return the VisionX edition which runs with the application.
     */
    private final String getEdition()
    {
        // Fixed to "Desktop"; the constructor compares the edition with "Enterprise" when it
        // chooses the database mode.
        return "Desktop";
    }
    
    /**
     * Sets the property to the system if {@code pValue} is not null.
     * 
     * @param pKey the key.
     * @param pValue the value. 
     */
    private void setPropertyIfNotNull(String pKey, String pValue)
    {
        // A null value leaves an existing system property as it is instead of clearing it.
        if (pValue != null)
        {
            System.setProperty(pKey, pValue);
        }
    }
    
    /**
     * Ensures at server side, that the license file will be passed to tomcat.
     * 
     * @param pAppZone the application zone.
     * @param pName the name of the license.
     */
    private void ensureLicenseFile(ApplicationZone pAppZone, String pName)
    {
        // maybe the tomcat configuration already contains the property
        if (!settings.containsKey(pName + "_license"))
        {
            // Reached only when settings has no <name>_license yet; main copies such a key into
            // settings when it is given as a system property. In app mode ~/visionx/license.xml is
            // preferred, and if it exists <name>_license_init is removed again. Otherwise the
            // zone's license.xml is used. For example, app mode without a home license gives
            // workflow_license=<zone dir>/license.xml and keeps
            // workflow_license_init=<home>/visionx/license.xml.
            File fLicense;
            
            // in app mode check for the license.xml inside the visionx folder inside the users home dir
            if (appMode)
            {
                fLicense = new File(System.getProperty("user.home"), "/visionx/license.xml");
                
                System.setProperty(pName + "_license_init", fLicense.getAbsolutePath());
                settings.setProperty(pName + "_license_init", fLicense.getAbsolutePath());
            }
            else
            {
                fLicense = null;
            }
            
            // no license file in the visionx folder of the users home dir
            if (fLicense == null || !fLicense.exists())
            {
                fLicense = new File(pAppZone.getDirectory(), "license.xml");
            }
            else
            {
                System.clearProperty(pName + "_license_init");
                settings.remove(pName + "_license_init");
            }
            
            String sLicenseEn = fLicense.getAbsolutePath();
            
            System.setProperty(pName + "_license", sLicenseEn);
            settings.setProperty(pName + "_license", sLicenseEn);
        }
    }
    
    /**
     * Checks the port of the configured database URL and update the port if it's not available.
     * 
     * @param pDS the datasource storage for updating the datasource.
     * @param pDSBean the bean which has to be updated.
     * @param pDBPort the old database port.
     * 
     * @return the new database settings with a port which can be used for a new database port.
     * 
     * @throws ModelException if an error occurs in the datasource storage.
     */
    private DatabaseSettings configureDatabasePort(DataSourceStorage pDS, IBean pDSBean, int pDBPort) throws ModelException
    {
        DatabaseSettings dbSettings = new DatabaseSettings();
        
        // check if our found database port is available for VisionX
        dbSettings.port = CommonUtil.getFreePort(pDBPort, pDBPort + 100, true);
        dbSettings.url = "jdbc:postgresql://127.0.0.1:" + dbSettings.port + "/visionx";
        
        pDSBean.put("URL", dbSettings.url);
            
        pDS.update(pDSBean);
        
        return dbSettings;
    }
    
    /**
     * Waits until server and database stopped or the given stop time {@code pStopTime} is over.
     * The state is checked every 50 milliseconds.
     *  
     * @param pStopTime the stop time.
     * @throws Exception if the wait will be interrupted. 
     */
    private void waitForExit(int pStopTime) throws Exception
    {
        // Returns at once when neither watcher exists. Otherwise it checks every 50 ms, so 3000 ms
        // gives Math.round(60.0f) = 60 rounds. It ends early once every existing watcher reports
        // done and reports no timeout to the caller.
        if (databaseExitWatcher != null || serverExitWatcher != null)
        {
            int rounds = Math.round(pStopTime / 50f);
            int count = 0;
            
            while (count < rounds && ((databaseExitWatcher != null && !databaseExitWatcher.done.get()) || 
                                      (serverExitWatcher != null && !serverExitWatcher.done.get())))
            {
                count++;
                
                Thread.sleep(50);
            }
        }
    }
    
    /**
     * Class for holding the database settings.
     */
    public static final class DatabaseSettings
    {
        
        /** the url of the database. */
        String url;

        /** the port of the database. */
        int port;
        
    }
    
}
