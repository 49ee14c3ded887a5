/*
 * Brings an application workspace up to the layout this server expects. It reads an integer mark
 * from work/migration.xml and, when the mark is not 96, runs a fixed sequence of file-level
 * migrations, then writes 96 back. The steps edit build scripts, web descriptors, IDE project
 * files, library folders, Session sources and UI assets under the application directory, usually
 * copying templates from the resources directory of the VisionX application manager. Most steps
 * catch and log their own exceptions, so one failing step does not stop the ones after it. The
 * mark helpers all share the same migration.xml path. A static initializer checks a hash over a
 * class table before the class can be used.
 */
package com.obnodor.visionx.server.migration;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.SecureHash;
import com.obnodor.util.Version;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.FileUtil.CopyMode;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.persist.ast.util.ASTUtil;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.object.PackageRename;
import com.obnodor.visionx.util.ClassUtil;
import com.obnodor.visionx.util.SharedUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import nu.studer.java.util.OrderedProperties;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.Document;

/**
 * The <code>AppMigrationManager</code> converts older application versions to the latest one.
 *
 * @see AppManager
 */
public final class AppMigrationManager
{
    /** the logger. */
    private static ILogger logger = LoggerFactory.getInstance(AppMigrationManager.class);

    /** tries to decode the encoded table with hash for this class. */
    static
    {
        // Runs once when the class is first initialized. It resolves every entry of the encoded
        // class table to a resource name, hashes the resources in table order, compares the digest
        // with the build id, and checks that the class found at the top of the current stack is
        // listed in the table. Every failure, including any runtime error, ends in the catch
        // below, so initialization either completes fully or fails as a whole.
        try
        {
          //get the hash
            String[] cellValues = EncodedClassTable.getEncodedClasses();
            
            // One MD5 accumulator collects the content of every listed resource in array order, so
            // both the set and the order of entries affect the final digest.
            SecureHash sh = new SecureHash("MD5");
            
            InputStream is;
            String s;
            String name;
            // Each entry is handled independently, and the first entry that cannot be resolved
            // either way aborts the whole check.
            for (int i = 0; i < cellValues.length; i++)
            {
                s = cellValues[i];
                try
                {
                    is = new GZIPInputStream(new ByteArrayInputStream(CodecUtil.decodeHexAsBytes(s)));
                    
                    name = new String(FileUtil.getContent(is, true), "UTF-8");
                    sh.add(ResourceUtil.getResourceAsStream(name));
                    
                    // The decoded name replaces the encoded entry in place, so the lookup after
                    // the loop compares against resource names rather than raw entries.
                    cellValues[i] = name;
                }
                catch (Exception e)
                {
                    try
                    {
                        // Second attempt: the entry itself is used as the resource name. If this
                        // also fails, a plain Exception is thrown so that the outer catch turns it
                        // into the license error.
                        sh.add(ResourceUtil.getResourceAsStream(s));
                    }
                    catch (Exception ex)
                    {
                        throw new Exception();
                    }
                }
            }
            
            // The accumulated digest must match the build id exactly; any added, removed, changed
            // or reordered resource gives a different hash.
            if (!EncodedClassTable.getBuildId().equals(sh.getHash()))
            {
                throw new Exception();
            }
            
            // The exception is created only to read the current call stack, and it is rethrown
            // below when the stack is too short or the class is not listed.
            Exception ex = new Exception();
            StackTraceElement[] stack = ex.getStackTrace();
            if (stack == null || stack.length < 2)
            {
                throw ex;
            }
            
            // The check uses the class of the top frame, or the class of the next frame when the
            // top frame belongs to the SecurityChecks class.
            String className = stack[0].getClassName();
            if ("com.obnodor.visionx.SecurityChecks".equals(className))
            {
                className = stack[1].getClassName();
            }
            
            // The class name is turned into the resource path form used in the table. For example,
            // com.acme.Foo becomes "/com/acme/Foo.class", and it must equal one of the resolved
            // names exactly.
            if (ArrayUtil.indexOf(cellValues, "/" + className.replace(".", "/") + ".class") < 0)
            {
                throw ex;
            }
        }
        catch (Throwable th)
        {
            // Every throwable is mapped to the same message. Because it escapes a static
            // initializer, the JVM reports an ExceptionInInitializerError on first use, and later
            // uses of this class fail with NoClassDefFoundError.
            throw new AnonymousException("License violated!");
        }
    }
    
    /**
     * Not allowed.
     */
    private AppMigrationManager()
    {
    }

    /**
     * Converts an application. Currently nothing is done.
     * 
     * @param pAppManager the {@link AppManager}
     */
    public static void convert(AppManager pAppManager)
    {
    }
    
    /**
     * Migrates an application to the current version, if the migration mark of the application is not the
     * expected one.
     * 
     * @param pAppManager the {@link AppManager}
     */
    public static void toCurrentVersion(AppManager pAppManager)
    {
        //cancel if workspace is empty
        if (!pAppManager.getClientSourceDir().exists() && !pAppManager.getServerSourceDir().exists())
        {
            // A workspace with neither a client nor a server source directory is treated as empty:
            // nothing is migrated and no mark is written.
            return;
        }
        
        if (("trial" .equalsIgnoreCase("TRIAL")) || LicenseAccess.getInstance().isTrial())
        {
            return;
        }
        
        // The whole sequence runs only when the stored mark differs from 96. A missing file (-2)
        // and an unreadable file (-1) both count as unmarked.
        if (!isMarked(pAppManager))
        {
            logger.debug("Start app migration for ", pAppManager.getApplicationName(), " because exptected mark is not valid!");
            
            // The current status text is saved before "(migrating)" is appended; the finally block
            // restores it even when a step throws.
            SharedUtil.saveStatusDetails();
            SharedUtil.addStatusDetails("(migrating)");

            try
            {
                // The client is asked to release the application's class loader before any file is
                // renamed or replaced.
                if (SharedUtil.getVisionXClient() != null)
                {
                    SharedUtil.getVisionXClient().sendEPlugReleaseClassLoader(pAppManager.getApplicationName());
                }
                
                // Package renaming runs for every mark up to 97, which includes the -1 and -2
                // error values. For example, a workspace without migration.xml reads as -2 and
                // gets its packages renamed before all other steps.
                if (readMark(pAppManager) <= 97)
                {
                    renamePackages(pAppManager);
                }
                
                // The steps run in this fixed order, and each one checks the files itself to
                // decide whether it has anything to do. Most of them catch and log their own
                // exceptions, so a step that fails this way does not prevent the final mark write.
                updateJavaCompliance(pAppManager);
                
                updateLookAndFeel(pAppManager);

                updateAntLibs(pAppManager);

                updateITextLibs(pAppManager);
                
                migrateBuildXml(pAppManager);

                migrateWebStartFiles(pAppManager);
                
                migrateWebXml(pAppManager);
                
                addJBossDeploymentStructure(pAppManager);
                
                migrateSessions(pAppManager);
                
                addLoggingProperties(pAppManager);

                migrateMobileStyle(pAppManager);
                
                addIDEProjectFiles(pAppManager);
                
                updateCheckstyleDoctypes(pAppManager);
                
                // removeOldLibs and some setup code of other steps run outside any try block. An
                // unchecked exception there leaves this method before writeCurrentMark, so the
                // mark stays old and the whole sequence runs again on the next call.
                removeOldLibs(pAppManager);
                
                cleanupIDELibraries(pAppManager);
                
                moveModuleLibs(pAppManager);
                
                updateWebContentTheme(pAppManager);
                
                updateReactUI(pAppManager);
                
                removeObsoleteMainJs(pAppManager);
                
                renameImageMappings(pAppManager);

                // Written last so that the mark only claims version 96 after every step has
                // returned.
                writeCurrentMark(pAppManager);
            }
            finally
            {
                // Restores the status text saved above, whether the steps finished or threw.
                SharedUtil.resetStatusDetails();
            }

            logger.debug("Stop app migration for ", pAppManager.getApplicationName());
        }
    }
    
    /**
     * Checks if the mark of the application is equal to the expected mark of this migration manager class.
     * 
     * @param pAppManager the application
     * @return {@code true} if the mark is the expected one, {@code false} otherwise
     */
    public static boolean isMarked(AppManager pAppManager)
    {
        // The comparison is against the constant 96, which is the same value that writeCurrentMark
        // and createMigrationFile write.
        int migrationMark = readMark(pAppManager);
        boolean marked = 96 == migrationMark;
        
        if (!marked)
        {
            // Logging happens only on a mismatch, which includes the -1 and -2 error codes from
            // readMark.
            logger.debug("Mark found: ", migrationMark, " expected: ", 96);
        }
        
        return marked;
    }
    
    /**
     * Reads the migration mark as int value.
     *
     * @param pAppManager the application manager
     * @return the mark, <code>-1</code> if the mark can't be read, <code>-2</code> if the mark file doesn't exist
     */
    private static int readMark(AppManager pAppManager)
    {
        // The mark file lives in the application's work directory. removeMark, writeMarkFile and
        // createMigrationFile use the same "migration.xml" name, so renaming it requires changing
        // every one of them.
        File fMigration = new File(pAppManager.getWorkDir(), "migration.xml");
        
        if (fMigration.exists())
        {
            try
            {
                // Reads the text of the mark element under the migration root. An XML read failure
                // goes to the outer catch and yields -1.
                String strMark = new XmlWorker().read(fMigration).getNodeValue("/migration/mark");
                
                try
                {
                    // A file holding "96" gives 96. An empty mark, as written by removeMark when
                    // deletion fails, cannot be parsed and gives -1.
                    return Integer.parseInt(strMark);
                }
                catch (Exception ignore)
                {
                    logger.debug(ignore);
                    
                    return -1;
                }
            }
            catch (Exception ex)
            {
                logger.debug(ex);
                
                return -1;
            }
        }
        
        // Reaching this line means the file does not exist, which is reported as -2 so callers can
        // tell it apart from an unreadable file.
        logger.debug("Mark not found: ", fMigration);
        
        return -2;
    }
    
    /**
     * Removes the migration mark xml file. If the file can't be deleted, an empty mark will be written.
     * 
     * @param pAppManager the application
     */
    public static void removeMark(AppManager pAppManager)
    {
        File fMigration = new File(pAppManager.getWorkDir(), "migration.xml");
        
        if (fMigration.exists())
        {
            // When deleting fails, an empty mark is written instead. readMark turns that into -1,
            // so the application is still treated as unmarked.
            if (!fMigration.delete())
            {
                writeMark(pAppManager, "");
            }
        }
    }

    /**
     * Sets the current migration mark.
     * 
     * @param pAppManager the application
     */
    private static void writeCurrentMark(AppManager pAppManager)
    {
        // Same value as the one isMarked expects; the two constants have to change together.
        writeMark(pAppManager, "96");
    }
    
    /**
     * Writes the migration mark to 'migration.xml'.
     *
     * @param pAppManager the application
     * @param pMark the mark
     */
    private static void writeMark(AppManager pAppManager, String pMark)
    {
        // After the file is written, the application's information file is regenerated.
        // createMigrationFile calls writeMarkFile directly and skips this step.
        writeMarkFile(pAppManager.getWorkDir(), pMark);
        
        //recreate the information file
        pAppManager.createInformationFile();
    }
    
    /**
     * Writes the migration mark to 'migration.xml'.
     *
     * @param pWorkDir the work dir
     * @param pMark the mark
     */
    private static void writeMarkFile(File pWorkDir, String pMark)
    {
        File fMigration = new File(pWorkDir, "migration.xml");
        
        // Builds a document of the form migration > mark with the given text. It replaces any
        // existing file completely.
        XmlNode xnMigration = new XmlNode("migration");
        xnMigration.setNode("/mark", pMark);

        try
        {
            new XmlWorker().write(fMigration, xnMigration);
        }
        catch (Exception ex)
        {
            // Unlike the migration steps, a write failure is not swallowed. It propagates as an
            // unchecked exception, so from toCurrentVersion it escapes after the steps have
            // already run.
            throw new RuntimeException("Cant't create migration mark: '" + fMigration.getAbsolutePath() + "'", ex);
        }
    }
    
    /**
     * Creates the 'migration.xml' file.
     *
     * @param pAppDir the application folder (not the work dir)
     */
    public static void createMigrationFile(File pAppDir)
    {
        // The work folder is created under the given application folder, matching the work
        // directory that readMark looks in.
        File fWork = new File(pAppDir, "work");
        fWork.mkdirs();
        
        File fMigration = new File(fWork, "migration.xml");
        // An existing mark is left as it is. Only a new application is stamped with 96, which
        // makes toCurrentVersion skip its migration.
        if (!fMigration.exists())
        {
            writeMarkFile(fWork, "96");
        }
    }

    /**
     * Cleans up the library entries of the Eclipse, IntelliJ and NetBeans project files.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupIDELibraries(AppManager pAppManager)
    {
        // All five cleanups also check this flag themselves; this early return only saves the
        // calls.
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }
        
        // Order: Eclipse .classpath files, IntelliJ .iml modules, IntelliJ war artifacts, the
        // NetBeans properties, then the NetBeans project.xml. cleanupNetbeansProject resolves its
        // library references through project.properties, and by then cleanupNetbeansProperties has
        // already removed the file.reference entries for missing or listed libraries.
        cleanupEclipseClasspath(pAppManager);

        cleanupIntelliJModules(pAppManager);

        cleanupIntelliJArtifacts(pAppManager);

        cleanupNetbeansProperties(pAppManager);

        cleanupNetbeansProject(pAppManager);
    }
    
    /**
     * Moves the module libraries from the work directory to the module lib directory.
     * 
     * @param pAppManager the app manager
     */
    private static void moveModuleLibs(AppManager pAppManager)
    {
        // The old location is libs/module inside the work directory.
        File fOldModuleLibDir = new File(pAppManager.getWorkDir(), "/libs/module/");
        
        try
        {
            if (fOldModuleLibDir.exists())
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " module lib dir");

                // Only files matching *.jar are copied to the new module lib directory; anything
                // else in the old folder is lost by the delete below.
                FileUtil.copy(fOldModuleLibDir, pAppManager.getModuleLibDir(), "*.jar");
            }
            
            // delete old folder structure
            FileUtil.delete(fOldModuleLibDir);
            // The old folder is deleted whether or not it existed, and its parent libs folder is
            // then removed only if nothing else is left in it.
            FileUtil.deleteIfEmpty(fOldModuleLibDir.getParentFile());
        }
        catch (Exception ex)
        {
            logger.error(ex);
        }
    }

    /**
     * Adds the IntelliJ IDEA and NetBeans project files, based on the Eclipse launch configuration.
     * 
     * @param pAppManager the app manager
     */
    private static void addIDEProjectFiles(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        // The VisionX application manager supplies the resources directory that holds the
        // application templates, as opposed to pAppManager, which is the application being
        // migrated.
        AppManager appManager = AppManager.getVisionX();

        File dirBase = pAppManager.getApplicationZone().getDirectory();

        try
        {
            // Not for intellij idea projects
            if (new File(dirBase, "/.idea").isDirectory())
            {
                return;
            }

            String appTitle = ApplicationStorage.getFormattedAppTitle(pAppManager);

            // The Eclipse launch configuration, named after the formatted application title, is
            // the only source for the main class and configuration arguments; without it nothing
            // is generated.
            File fLaunch = new File(dirBase, appTitle + ".launch");

            if (fLaunch.exists())
            {
                File resourceRoot = new File(appManager.getResourcesDir(), "/application");
                File templateRoot = ApplicationStorage.getTemplatePath(pAppManager);

                File templateIDERoot = null;

                // templateIDERoot stays null when the application has no template path, and is
                // passed on as null in that case.
                if (templateRoot != null)
                {
                    templateIDERoot = new File(templateRoot, "/application");
                }

                // Copies the .idea and nbproject template trees into the application. Patterns
                // starting with "!" exclude files that are generated afterwards by
                // createIntelliJFiles and createNetbeansFiles, such as run configurations,
                // modules.xml, artifacts, .iml files and the NetBeans project files.
                ApplicationStorage.copy(resourceRoot, templateIDERoot, dirBase, 
                                        "/.idea/*", "!/.idea/runConfigurations/*.xml", "!/.idea/.*", "!/.idea/modules.xml", 
                                        "!/.idea/artifacts/*.xml", "/nbproject/*", "!*/*.iml", "!*/nbbuild.xml", 
                                        "!*/nbproject/build-impl.xml", "!*/nbproject/project.xml");

                XmlWorker xmlWorker = new XmlWorker();
                XmlNode xnLaunch = xmlWorker.read(fLaunch).getNode("/launchConfiguration");
                // Finds the position of the stringAttribute whose key is the Eclipse
                // program-arguments key; that position selects the matching value below.
                int stringKeyId = xnLaunch.indexOf("/stringAttribute/key", "org.eclipse.jdt.launching.PROGRAM_ARGUMENTS");
                
                // The program arguments are split at single spaces, and the first two tokens are
                // passed on. For example, "com.acme.Main /config.xml" gives "com.acme.Main" and
                // "/config.xml".
                String[] mainConfig = xnLaunch.getNode("/stringAttribute(" + stringKeyId + ")/value").getValue().split(" ");
                
                ApplicationStorage.createIntelliJFiles(xmlWorker, appTitle, dirBase, resourceRoot, templateIDERoot, mainConfig[0], mainConfig[1]);
                ApplicationStorage.createNetbeansFiles(xmlWorker, appTitle, dirBase, resourceRoot, templateIDERoot);
                
                logger.debug("Changed ", pAppManager.getApplicationName(), " IDE");
            }
            else
            {
                logger.error("Can't add IntelliJ and NetBeans project files because '", appTitle, ".launch' file is missing!");
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Replaces the outdated Puppy Crawl doctype of the checkstyle configuration files.
     * 
     * @param pAppManager the app manager
     */
    private static void updateCheckstyleDoctypes(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }
        
        try
        {
            File dirBase = pAppManager.getApplicationZone().getDirectory();
            
            File fCheckstyle = new File(dirBase, "/checkstyle.xml");
            if (fCheckstyle.exists())
            {
                XmlNode xnCheckstyle = XmlWorker.readNode(fCheckstyle);
                
                // The DOCTYPE is read as a node whose name, publicId and systemId children are
                // overwritten below.
                XmlNode xnDoctype = xnCheckstyle.getNode("DOCTYPE");
                
                // Only a DOCTYPE whose text still mentions the old "Puppy Crawl" identifiers is
                // rewritten, so running this twice changes nothing the second time.
                if (xnDoctype.toString().contains("Puppy Crawl"))
                {
                    xnDoctype.setNode("name", "module");
                    xnDoctype.setNode("publicId", "-//Checkstyle//DTD Checkstyle Configuration 1.3//EN");
                    xnDoctype.setNode("systemId", "https://checkstyle.org/dtds/configuration_1_3.dtd");
                    
                    XmlWorker.writeNode(fCheckstyle, xnCheckstyle);

                    logger.debug("Changed ", pAppManager.getApplicationName(), " checkstyle");
                }
            }
            
            File fCheckstyleSuppressions = new File(dirBase, "/checkstyle_suppressions.xml");
            if (fCheckstyleSuppressions.exists())
            {
                XmlNode xnCheckstyle = XmlWorker.readNode(fCheckstyleSuppressions);
                
                XmlNode xnDoctype = xnCheckstyle.getNode("DOCTYPE");
                
                if (xnDoctype.toString().contains("Puppy Crawl"))
                {
                    xnDoctype.setNode("name", "suppressions");
                    xnDoctype.setNode("publicId", "-//Checkstyle//DTD Checkstyle Suppressions 1.1//EN");
                    xnDoctype.setNode("systemId", "https://checkstyle.org/dtds/suppressions_1_1.dtd");
                    
                    XmlWorker.writeNode(fCheckstyleSuppressions, xnCheckstyle);

                    logger.debug("Changed ", pAppManager.getApplicationName(), " checkstyle (suppressions)");
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex, pAppManager.getApplicationName());
        }
    }

    /**
     * Sets the default look and feel in the application xml files, if no look and feel is set.
     * 
     * @param pAppManager the app manager
     */
    private static void updateLookAndFeel(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        try
        {
            FileSearch fs = new FileSearch();
            fs.search(pAppManager.getClientSourceDir(), true, "!*/.*", "*/application*.xml");
            
            XmlWorker xmlWorker = new XmlWorker();
            XmlNode xnXML;

            for (String fileName : fs.getFoundFiles())
            {
                File applicationXmlFile = new File(fileName);
                
                xnXML = xmlWorker.read(applicationXmlFile);
                
                // Files without an application root element are skipped.
                XmlNode xnRoot = xnXML.getNode("/application");

                if (xnRoot != null)
                {
                    //did not find LAF node
                    if (xnRoot.getNodeValue("/Application.LookAndFeel") == null)
                    {
                        // Removing every existing LookAndFeel element first prevents a second,
                        // empty element from staying next to the inserted default.
                        List<XmlNode> allLAFNodes = xnRoot.getNodes("/Application.LookAndFeel");
                        if (allLAFNodes != null)
                        {
                            //cleanup all LAF nodes which have no value
                            for (XmlNode node : allLAFNodes)
                            {
                                node.removeFromParent();
                            }
                        }
                        
                        //insert new default LAF node
                        xnRoot.insertNode("/Application.LookAndFeel", "com.formdev.flatlaf.FlatLightLaf");
                        
                        // Only files that received the default are rewritten; files that already
                        // name a look and feel are left untouched.
                        xmlWorker.write(applicationXmlFile, xnXML);
                        
                        logger.debug("Changed ", pAppManager.getApplicationName(), " ", applicationXmlFile);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex, pAppManager.getApplicationName());
        }
    }

    /**
     * Replaces the itext jars.
     * 
     * @param pAppManager the app manager
     */
    private static void updateITextLibs(AppManager pAppManager)
    {
        AppManager appManager = AppManager.getVisionX();

        File fItext2, fItext3;
        // Each jar in this array is compared with the copy shipped in the server resources under
        // libs/server.
        String[] strItextJar = new String[]{"iText-4.2.0.mpl.jar", "iText-rtf-4.2.0.mpl.jar"};

        for (int i = 0; i < strItextJar.length; i++)
        {
            fItext2 = new File(appManager.getResourcesDir(), "/application/libs/server/" + strItextJar[i]);
            fItext3 = new File(pAppManager.getApplicationZone().getDirectory(), "/libs/server/" + strItextJar[i]);

            // A jar is replaced only when both its byte length and its manifest information differ
            // from the shipped jar. A missing target has length 0 in java.io.File, so it is copied
            // when the shipped jar exists. Note that this comparison sits outside the try below.
            if (fItext2.length() != fItext3.length() && !CommonUtil.equals(ClassUtil.getManifestInfo(fItext2),
                    ClassUtil.getManifestInfo(fItext3)))
            {
                try
                {
                    logger.debug("Changed ", pAppManager.getApplicationName(), " iText");

                    FileUtil.copy(fItext2, fItext3);
                }
                catch (Exception e)
                {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Renames the old index html files to applet html files and creates the missing signed html and jnlp files
     * from the unsigned ones.
     * 
     * @param pAppManager the app manager
     */
    private static void migrateWebStartFiles(AppManager pAppManager)
    {
        try
        {
            // Index i of strSigned pairs with index i of strUnsigned: the signed file is derived
            // from the unsigned one. The html entry comes first, so the archive, main and config
            // values read from applet.html are available to the two jnlp entries that follow.
            String[] strSigned  = new String[] {"applet_signed.html", "applet_signed.jnlp", "application_signed.jnlp"};
            String[] strUnsigned = new String[] {"applet.html", "applet.jnlp", "application.jnlp"};

            File dirBase = pAppManager.getApplicationZone().getDirectory();
            File dirResources = AppManager.getVisionX().getResourcesDir();

            String codebasePath;

            String title = null;
            String vendor = null;
            String shortName = null;
            String version = null;
            String description = null;
            String archive = null;
            String main = null;
            String config = null;
            String jnlpMain;
            String jnlpConfig;

            File fTarget;
            File fTemplate;

            XmlWorker xmlWorker = new XmlWorker();
            XmlNode xnJnlp;
            XmlNode xnRoot;

            boolean change = false;

            //rename old index files

            File fUnsigned = new File(dirBase, "/WebContent/index.html");
            if (fUnsigned.exists())
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " applet.html");

                // renameTo results are not checked; the change flag is set as soon as the old file
                // exists.
                fUnsigned.renameTo(new File(dirBase, "/WebContent/applet.html"));

                change = true;
            }

            fUnsigned = new File(dirBase, "/WebContent/index_signed.html");
            if (fUnsigned.exists())
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " applet_signed.html");

                fUnsigned.renameTo(new File(dirBase, "/WebContent/applet_signed.html"));

                change = true;
            }

            // The favicon.icns template is copied only when the application lacks it and the
            // resources contain it; this does not set the change flag.
            File fIcon = new File(dirBase, "/WebContent/favicon.icns");
            if (!fIcon.exists())
            {
                fIcon = new File(dirResources, "/application/WebContent/favicon.icns");
                if (fIcon.exists())
                {
                    logger.debug("Changed ", pAppManager.getApplicationName(), " favicon");

                    FileUtil.copy(fIcon, new File(dirBase, "/WebContent/favicon.icns"));
                }
            }

            // update the references to the renamed files in build.xml
            if (change)
            {
                // Replacement pairs for build.xml that point references to the renamed applet
                // files. Quoted forms are included so that other names containing "index" are left
                // alone.
                Hashtable<String, String> htChanges = new Hashtable<String, String>();
                htChanges.put("\"index_signed.html\"", "\"applet_signed.html\"");
                htChanges.put("/public/index.html", "/public/applet.html");
                htChanges.put("\"index.html\"", "\"applet.html\"");
                htChanges.put("\"index*.html\"", "\"applet*.html\"");
                htChanges.put("${webcontent}/index.html", "${webcontent}/applet.html");
                htChanges.put("${webcontent}/index_signed.html", "${webcontent}/applet_signed.html");

                File fBuild = new File(dirBase, "/build.xml");

                logger.debug("Changed ", pAppManager.getApplicationName(), " build.xml (signed)");

                // Rewrites build.xml in place, using UTF-8 for both reading and writing.
                FileUtil.replace(fBuild, fBuild, htChanges, "UTF-8");
            }

            for (int i = 0; i < strSigned.length; i++)
            {
                fTarget = new File(dirBase, "/WebContent/" + strSigned[i]);
                // An existing signed file is never regenerated. The unsigned file must exist to
                // supply the values, and the signed template supplies the layout.
                if (!fTarget.exists())
                {
                    fUnsigned = new File(dirBase, "/WebContent/" + strUnsigned[i]);
                    if (fUnsigned.exists())
                    {
                        fTemplate = new File(dirResources, "/application/WebContent/" + strSigned[i]);

                        if (strSigned[i].endsWith("html"))
                        {
                            // The html content is decoded with the platform default charset, and
                            // the title tag and the archive, main and config attributes are read
                            // from it.
                            StringBuilder sbContent = new StringBuilder(new String(FileUtil.getContent(fUnsigned)));

                            title    = ApplicationStorage.getTag(sbContent, "title");
                            archive  = ApplicationStorage.getAttrib(sbContent, "archive");
                            main     = ApplicationStorage.getAttrib(sbContent, "main");
                            config   = ApplicationStorage.getAttrib(sbContent, "config");

                            // A trailing "_all" suffix is cut from the archive name together with
                            // everything after it. For example, "myapp_all.jar" becomes "myapp". A
                            // suffix at position 0 is left alone, because the check is > 0.
                            if (archive.lastIndexOf("_all") > 0)
                            {
                                archive = archive.substring(0, archive.lastIndexOf("_all"));
                            }

                            logger.debug("Changed ", pAppManager.getApplicationName(), " index html properties");

                            ApplicationStorage.setIndexHtmlProperties(fTemplate, fTarget, title, archive, main, config, false);
                        }
                        else
                        {
                            xnJnlp = xmlWorker.read(fUnsigned);
                            
                            xnRoot = xnJnlp.getNode("/jnlp/information");

                            codebasePath = xnJnlp.getNodeValue("/jnlp/codebase");
                            codebasePath = new URI(codebasePath).getPath();

                            int from = 0;
                            if (codebasePath.startsWith("/"))
                            {
                                from = 1;
                            }

                            int end = codebasePath.indexOf("/", from);

                            if (end > 0)
                            {
                                codebasePath = codebasePath.substring(from, end);
                            }
                            else
                            {
                                codebasePath = codebasePath.substring(from);
                            }

                            title = xnRoot.getNodeValue("/title");
                            vendor = xnRoot.getNodeValue("/vendor");

                            // version and description are reset for each jnlp file, but shortName
                            // starts from the archive name taken from the html branch of this same
                            // call, and is null if that branch did not run.
                            version = null;
                            
                            // search version
                            shortName = archive;
                            description = null;

                            // A description element with kind="short" supplies the short name. A
                            // description without a kind attribute supplies the plain description;
                            // with several such elements, the last one wins.
                            List<XmlNode> nodes = xnRoot.getNodes("/description");
                            if (nodes != null)
                            {
                                for (XmlNode node : nodes)
                                {
                                    XmlNode xnKind = node.getNode("/kind");

                                    if (xnKind != null)
                                    {
                                        if ("short".equalsIgnoreCase(xnKind.getValue()))
                                        {
                                            shortName = node.getValue();
                                        }
                                    }
                                    else
                                    {
                                        description = node.getValue();
                                    }
                                }
                            }

                            if (shortName != null)
                            {
                                // A short name of the form "Name (version)" is split. For example,
                                // "My App (1.0)" gives end = 6, version = substring(8, 11) = "1.0"
                                // and shortName = "My App"; a name without " (" keeps version
                                // null.
                                end = shortName.indexOf(" (");
    
                                if (end < 0)
                                {
                                    version = null;
                                }
                                else
                                {
                                    version = shortName.substring(end + 2, shortName.indexOf(")", end + 2));
                                    shortName = shortName.substring(0, end);
                                }
                            }

                            // Main class and configuration come from the first two
                            // application-desc arguments, with their quotes removed. If there is
                            // no application-desc, they come from the applet-desc params named
                            // main and config. If neither supplies them, the html values are kept.
                            xnRoot = xnJnlp.getNode("/jnlp/application-desc");

                            jnlpMain = main;
                            jnlpConfig = config;
                            
                            if (xnRoot != null)
                            {
                                jnlpMain = StringUtil.removeQuotes(xnRoot.getNodeValue("/argument(0)"), "\"");
                                jnlpConfig = StringUtil.removeQuotes(xnRoot.getNodeValue("/argument(1)"), "\"");
                            }
                            else
                            {
                                nodes = xnJnlp.getNodes("/jnlp/applet-desc/param");

                                if (nodes != null)
                                {
                                    for (XmlNode node : nodes)
                                    {
                                        xnRoot = node.getNode("/name");

                                        if (xnRoot != null)
                                        {
                                            if ("main".equals(xnRoot.getValue()))
                                            {
                                                jnlpMain = node.getNodeValue("/value");
                                            }
                                            else if ("config".equals(xnRoot.getValue()))
                                            {
                                                jnlpConfig = node.getNodeValue("/value");
                                            }
                                        }
                                    }
                                }
                            }

                            logger.debug("Changed ", pAppManager.getApplicationName(), " jnlp properties");

                            // The signed jnlp is generated from the signed template in the
                            // resources, filled with the values collected above.
                            ApplicationStorage.setJnlpProperties(fTemplate, fTarget, title, codebasePath, vendor, shortName, version, description, jnlpMain, jnlpConfig);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Updates the servlet configuration in the web.xml and replaces the JnlpServlet with a JnlpFilter for *.jnlp.
     * 
     * @param pAppManager the app manager
     */
    private static void migrateWebXml(AppManager pAppManager)
    {
        try
        {
            boolean change      = false;
            boolean mappChanged = false;

            File fWebXML = new File(pAppManager.getApplicationZone().getDirectory(), "/WebContent/WEB-INF/web.xml");
            
            // web.xml is written back only when one of the servlet changes or the mapping change
            // below happened.
            if (fWebXML.exists())
            {
                XmlWorker xmlWorker       = new XmlWorker();
                XmlNode xnRoot            = xmlWorker.read(fWebXML);
    
                List<XmlNode> servlets    = xnRoot.getNodes("/web-app/servlet");
                
                if (servlets != null)
                {
                    XmlNode xnServlet;
                    String servletName;
                    
                    boolean found;
                    int paramCount;
                    int length = servlets.size();
                    // The loop index doubles as the position in the XPath "servlet(index)" used to
                    // replace a servlet element in place, so the list order must match the
                    // document order.
                    for (int index = 0; index < length; index++)
                    {
                        xnServlet = servlets.get(index);
                        servletName = xnServlet.getNodeValue("/servlet-name");
                        
                        if ("ServletServer".equals(servletName))
                        {
                            // load-on-startup 1 is added only to the ServletServer with the
                            // expected class that has no such element yet.
                            if ("com.obnodor.rad.server.http.ServletServer".equals(xnServlet.getNodeValue("servlet-class")) && (xnServlet.getNode("load-on-startup") == null))
                            {
                                xnServlet.setNode("/load-on-startup", "1");
                                
                                change = true;
                                logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (ServletServer, startup)");
                            }
                        }
                        if ("JnlpServlet".equals(servletName))
                        {
                            // The JnlpServlet element is replaced by a filter element at the same
                            // position. Its servlet mapping is turned into a filter-mapping for
                            // *.jnlp further down.
                            xnServlet = new XmlNode("filter");
                            xnServlet.setNode("/filter-name", "JnlpFilter");
                            xnServlet.setNode("/filter-class", "com.obnodor.apps.server.http.JnlpFilter");
    
                            xnRoot.setNode("/web-app/servlet(" + index + ")", xnServlet);
                            
                            change = true;
                            logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (JnlpServlet)");
                        }
                        else if ("MobileServlet".equals(servletName))
                        {
                            List<XmlNode> params = xnServlet.getNodes("/init-param");
    
                            if (params != null)
                            {
                                found = false;
                                paramCount = params.size();
    
                                // Stops after the first init-param that still points to
                                // ApplicationAdapter and rewrites it to the mobile adapter.
                                for (int i = 0; i < paramCount && !found; i++)
                                {
                                    xnServlet = params.get(i);
    
                                    if ("org.restlet.application".equals(xnServlet.getNodeValue("param-name")) 
                                        && "com.obnodor.rad.server.http.rest.ApplicationAdapter".equals(xnServlet.getNodeValue("param-value")))
                                    {
                                        xnServlet.setNode("/param-value",  "com.obnodor.rad.server.http.rest.MobileApplicationAdapter");
    
                                        change = true;
                                        found  = true;
    
                                        logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (MobileServlet)");
                                    }
                                }
                            }
                        }
                        else if ("RestletServlet".equals(servletName))
                        {
                            // Only a RestletServlet still using the stock Restlet ServerServlet
                            // class gets the own REST servlet class.
                            if ("org.restlet.ext.servlet.ServerServlet".equals(xnServlet.getNodeValue("servlet-class")))
                            {
                                xnServlet.setNode("servlet-class",  "com.obnodor.rad.server.http.rest.RESTServlet");
    
                                change = true;
    
                                logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (RestServlet)");
                            }
                        }
                        else if ("VaadinUI".equals(servletName))
                        {
                            if ("com.obnodor.rad.ui.vaadin.server.VaadinServlet".equals(xnServlet.getNodeValue("servlet-class")))
                            {
                                List<XmlNode> params = xnServlet.getNodes("/init-param");
        
                                if (params != null)
                                {
                                    found = false;
                                    paramCount = params.size();
        
                                    for (int i = 0; i < paramCount && !found; i++)
                                    {
                                        xnServlet = params.get(i);
        
                                        // A Vaadin session timeout of exactly "3" is raised to
                                        // "180"; any other value is kept.
                                        if ("sessionTimeout".equals(xnServlet.getNodeValue("param-name")) 
                                            && "3".equals(xnServlet.getNodeValue("param-value")))
                                        {
                                            xnServlet.setNode("/param-value",  "180");
        
                                            change = true;
                                            found  = true;
        
                                            logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (sessionTimeout)");
                                        }
                                    }
                                }
                            }
                        }
                    }
    
                    length = 0;
                    List<XmlNode> serverMappings = xnRoot.getNodes("/web-app/servlet-mapping");
                    if (serverMappings != null)
                    {
                        length = serverMappings.size();
                        
                        // replace the JnlpServlet mapping with a filter-mapping for *.jnlp
                        for (int i = 0; i < length && !mappChanged; i++)
                        {
                            xnServlet = serverMappings.get(i);
                            
                            if ("JnlpServlet".equals(xnServlet.getNodeValue("/servlet-name")))
                            {
                                xnServlet = new XmlNode("filter-mapping");
                                xnServlet.setNode("/filter-name", "JnlpFilter");
                                xnServlet.setNode("/url-pattern", "*.jnlp");
                                
                                xnRoot.setNode("/web-app/servlet-mapping(" + i + ")", xnServlet);
                                
                                mappChanged = true;
                                logger.debug("Changed ", pAppManager.getApplicationName(), " web.xml (JnlpServlet, JnlpFilter)");
                            }
                        }
                    }
    
                    if (change || mappChanged)
                    {
                        xmlWorker.write(fWebXML, xnRoot);
                    }
                }
            }    
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Copies the missing 'jboss-deployment-structure.xml' to the WEB-INF directory of the application.
     * 
     * @param pAppManager the app manager
     */
    private static void addJBossDeploymentStructure(AppManager pAppManager)
    {
        try
        {
            File fJbossXML = new File(pAppManager.getApplicationZone().getDirectory(), "/WebContent/WEB-INF/jboss-deployment-structure.xml");
            
            // An existing descriptor is never overwritten; only a missing one is copied from the
            // resources template.
            if (!fJbossXML.exists())
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " fiXml");

                File fTemplateJbossXML = new File(AppManager.getVisionX().getResourcesDir(), "/application/WebContent/WEB-INF/jboss-deployment-structure.xml");

                FileUtil.copy(fTemplateJbossXML, fJbossXML);
            }    
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Replaces the ant-contrib lib. Also the addon.jar and the spotbugs lib.
     * 
     * @param pAppManager the app manager
     */
    private static void updateAntLibs(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        AppManager appManager = AppManager.getVisionX();

        File fSrc = new File(appManager.getResourcesDir(), "/application/ant/buildnumber/addons.jar");
        File fTrg = new File(pAppManager.getApplicationZone().getDirectory(), "/ant/buildnumber/addons.jar");

        // addons.jar is replaced under the same rule as the iText jars: both the length and the
        // manifest information must differ from the shipped copy.
        if (fSrc.length() != fTrg.length() && !CommonUtil.equals(ClassUtil.getManifestInfo(fSrc),
                ClassUtil.getManifestInfo(fTrg)))
        {
            try
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " addons");

                FileUtil.copy(fSrc, fTrg);
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        File fAntContribSrc = new File(appManager.getResourcesDir(), "/application/ant/ant-contrib.jar");
        File fAntContribTrg = new File(pAppManager.getApplicationZone().getDirectory(), "/ant/ant-contrib-1.0b3.jar");

        // The old versioned ant-contrib jar is deleted and replaced by the unversioned
        // ant-contrib.jar. migrateBuildXml later points the taskdef classpath at the new name.
        if (fAntContribTrg.exists())
        {
            // Delete old ant-contrib
            FileUtil.delete(fAntContribTrg);

            try
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " ant-contrib");

                FileUtil.copy(fAntContribSrc, new File(pAppManager.getApplicationZone().getDirectory(), "/ant/ant-contrib.jar"));
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        }

        try
        {
            // Spotbugs lib
            File dirSpotbugsOld = new File(pAppManager.getApplicationZone().getDirectory(), "/ant/spotbugs-4.7.3");
            // The old spotbugs folder is replaced by the newer one only if it could be deleted. On
            // failure, build.xml keeps pointing at the old folder and the error is logged.
            if (dirSpotbugsOld.exists())
            {
                if (FileUtil.delete(dirSpotbugsOld))
                {
                    FileUtil.copy(new File(appManager.getResourcesDir(), "/application/ant/spotbugs-4.8.6"), new File(pAppManager.getApplicationZone().getDirectory(), "/ant/spotbugs-4.8.6"));
                    // Replace spotbugs task in build.xml
                    File fBuild = new File(pAppManager.getApplicationZone().getDirectory(), "build.xml");
                    
                    if (fBuild.exists())
                    {
                        Hashtable<String, String> htChanges = new Hashtable<String, String>();
                        // Only the quoted ${ant} path to the old folder is rewritten in build.xml.
                        htChanges.put("\"${ant}/spotbugs-4.7.3\"", "\"${ant}/spotbugs-4.8.6\"");
    
                        logger.debug("Changed ", pAppManager.getApplicationName(), " spotbugs");
                        
                        FileUtil.replace(fBuild, fBuild, htChanges, "UTF-8");
                    }
                }
                else
                {
                    logger.error("Can't delete ", dirSpotbugsOld);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Replaces the 'build.xml' file.
     * 
     * @param pAppManager the app manager
     */
    private static void migrateBuildXml(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        try
        {
            File fBuild = new File(pAppManager.getApplicationZone().getDirectory(), "build.xml");

            if (fBuild.exists())
            {
                XmlNode xnBuild;

                XmlWorker xmlWorker = new XmlWorker();
                xnBuild = xmlWorker.read(fBuild);

                // The build.xml is treated as current only when it defines both an app.sign and an
                // app.config.encrypt property. If either one is missing, the whole file is
                // regenerated from the template.
                boolean noSign = true;
                boolean noAll = true;

                HashMap<String, String> properties = new HashMap<String, String>();

                // Look for app.sign property
                List<XmlNode> xnPropertyList = xnBuild.getNodes("/project/property");

                if (xnPropertyList != null)
                {
                    String name;
                    for (XmlNode node : xnPropertyList)
                    {
                        // Every property except app.config.encrypt is collected by name, so the
                        // regenerated file can take over title, name, version and company values.
                        name = node.getNodeValue("/name");
                        
                        if ("app.sign".equals(name))
                        {
                            noSign = false;
                            
                            properties.put(name, node.getNodeValue("/value"));
                        }
                        else if ("app.config.encrypt".equals(name))
                        {
                            noAll = false;
                        }
                        else
                        {
                            properties.put(name, node.getNodeValue("/value"));
                        }
                    }
                }

                // If no property, replace build.xml
                if (noSign || noAll)
                {
                    Boolean signed = null;

                    // A missing app.sign means unsigned. Otherwise Boolean.valueOf makes only a
                    // case-insensitive "true" count as signed, so "yes" becomes false.
                    if (properties.get("app.sign") == null)
                    {
                        signed = false;
                    }
                    else
                    {
                        signed = Boolean.valueOf(properties.get("app.sign"));
                    }

                    // The template's properties are filled from the collected values, and the
                    // project description comes from the old file. Any property not listed here is
                    // not carried over.
                    ApplicationStorage.setBuildXmlProperties(new File(AppManager.getVisionX().getResourcesDir(), "/application/build.xml"),
                                                             fBuild, 
                                                             properties.get("app.title_original"),
                                                             properties.get("app.title"),
                                                             properties.get("app.name"),
                                                             properties.get("app.version"),
                                                             properties.get("company.name"),
                                                             properties.get("company.url"),
                                                             xnBuild.getNodeValue("/project/description"),
                                                             signed);
                }
                else
                {
                    // Look for taskdef nodes
                    List<XmlNode> xnCopyList; 
                    
                    // In a current build.xml, only the ant-contrib taskdef whose classpath still
                    // ends with the old versioned jar is repointed.
                    xnCopyList = xnBuild.getNodes("/project/taskdef");

                    boolean change = false;
                    if (xnCopyList != null)
                    {
                        for (XmlNode node : xnCopyList)
                        {
                            // Look for the old ant-contrib taskdef
                            if ("net/sf/antcontrib/antcontrib.properties".equals(node.getNodeValue("resource")) && node.getNodeValue("classpath").endsWith("/ant-contrib-1.0b3.jar"))
                            {
                                node.setNode("/classpath", "${basedir}/ant/ant-contrib.jar");
                                
                                change = true;
                            }
                        }
                    }
                    
                    if (change)
                    {
                        xmlWorker.write(fBuild, xnBuild);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Marks old JAR libraries of the application as deleted.
     * 
     * @param pAppManager the {@link AppManager}
     */
    protected static void removeOldLibs(AppManager pAppManager)
    {
        // Names of jars that the server lib directory no longer needs. A name that does not exist
        // there is skipped, so repeated or already handled entries cost nothing.
        String[] serverLibsToDelete = new String[] {
                                                    "ContextMenu-4.1.3.jar",
                                                    "apache-mime4j-0.6.jar",
                                                    "args4j-2.0.9.jar",
                                                    "commons-codec-1.3.jar",
                                                    "commons-collections-3.1.jar",
                                                    "commons-lang-2.6.jar",
                                                    "commons-math-1.1.jar",
                                                    "swing-worker-1.1.jar",
                                                    
                                                    "commons-fileupload-1.2.1.jar",
                                                    "jvxvaadin-server.jar",
                                                    "vaadin-client-compiled-7.0.6.jar",
                                                    "vaadin-server-7.0.6.jar",
                                                    "smartsprites-0.2.3-itmill.jar",
                                                    "vaadin-shared-7.0.6.jar",
                                                    "vaadin-theme-compiler-7.0.6.jar",
                                                    "vaadin-themes-7.0.6.jar",

                                                    "vaadin-client-compiled-7.1.7.jar",
                                                    "vaadin-push-7.1.7.jar",
                                                    "vaadin-server-7.1.7.jar",
                                                    "vaadin-shared-7.1.7.jar",
                                                    "vaadin-theme-compiler-7.1.7.jar",
                                                    "vaadin-themes-7.1.7.jar",
                                                    "atmosphere-compat-jbossweb-1.0.14.vaadin4.jar",
                                                    "atmosphere-compat-tomcat-1.0.14.vaadin4.jar",
                                                    "atmosphere-compat-tomcat7-1.0.14.vaadin4.jar",
                                                    "atmosphere-runtime-1.0.14.vaadin4.jar",
                                                    "vaadin-charts-1.1.1.jar",
                                                    "vaadin-charts-1.1.4.jar",
                                                    "atmosphere-compat-jbossweb-1.0.18.vaadin1.jar",
                                                    "atmosphere-compat-tomcat-1.0.18.vaadin1.jar",
                                                    "atmosphere-compat-tomcat7-1.0.18.vaadin1.jar",
                                                    "atmosphere-runtime-1.0.18.vaadin1.jar",
                                                    "vaadin-client-compiled-7.1.10.jar",
                                                    "vaadin-push-7.1.10.jar",
                                                    "vaadin-server-7.1.10.jar",
                                                    "vaadin-shared-7.1.10.jar",
                                                    "vaadin-theme-compiler-7.1.10.jar",
                                                    "vaadin-themes-7.1.10.jar",
                                                    "org.codehaus.jackson.core.jar",
                                                    "org.codehaus.jackson.mapper.jar",
                                                    "org.restlet.ext.net.jar",
                                                    "oracle_10g.jar",
                                                    "vaadin-push-7.1.15.jar",
                                                    "commons-jexl-2.1.1.jar",
                                                    "atmosphere-compat-jbossweb-1.0.18.vaadin3.jar",
                                                    "atmosphere-compat-tomcat7-1.0.18.vaadin3.jar",
                                                    "vaadin-themes-7.1.15.jar",
                                                    "smartsprites-0.2.10.jar",
                                                    "cssparser-0.9.5.jar",
                                                    "commons-discovery-0.2.jar",
                                                    "commons-cli-1.2.jar",
                                                    "atmosphere-compat-tomcat-1.0.18.vaadin3.jar",
                                                    "commons-logging-1.1.1.jar",
                                                    "vaadin-shared-deps-1.0.2.jar",
                                                    "vaadin-server-7.1.15.jar",
                                                    "vaadin-shared-7.1.15.jar",
                                                    "atmosphere-runtime-1.0.18.vaadin3.jar",
                                                    "vaadin-client-compiled-7.1.15.jar",
                                                    "vaadin-theme-compiler-7.1.15.jar",
                                                    "jsoup-1.6.3.jar",
                                                    "ContextMenu-4.2.1.jar",
                                                    "vaadin-charts-1.1.6.jar",
                                                    "vaadin-client-compiled-7.4.2.jar",
                                                    "vaadin-push-7.4.2.jar",
                                                    "vaadin-server-7.4.2.jar",
                                                    "vaadin-shared-7.4.2.jar",
                                                    "vaadin-themes-7.4.2.jar",
                                                    "vaadin-charts-2.0.0.jar",
                                                    "vaadin-client-compiled-7.4.5.jar",
                                                    "vaadin-push-7.4.5.jar",
                                                    "vaadin-server-7.4.5.jar",
                                                    "vaadin-shared-7.4.5.jar",
                                                    "vaadin-themes-7.4.5.jar",
                                                    "gson-2.2.jar",
                                                    "atmosphere-runtime-2.2.4.vaadin5.jar",
                                                    "activation.jar",
                                                    "mail.jar",
                                                    "vaadin-client-compiled-7.5.0.jar",
                                                    "vaadin-push-7.5.0.jar",
                                                    "vaadin-server-7.5.0.jar",
                                                    "vaadin-shared-7.5.0.jar",
                                                    "vaadin-themes-7.5.0.jar",
                                                    "vaadin-charts-2.1.0.jar",
                                                    "vaadin-client-compiled-7.5.4.jar",
                                                    "vaadin-push-7.5.4.jar",
                                                    "vaadin-server-7.5.4.jar",
                                                    "vaadin-shared-7.5.4.jar",
                                                    "vaadin-themes-7.5.4.jar",
                                                    "atmosphere-runtime-2.2.7.vaadin1.jar",
                                                    "cssparser-0.9.11.jar",
                                                    "google-collections-0.9.jar",
                                                    "gson-2.2.jar",
                                                    "guava-16.0.1.vaadin1.jar",
                                                    "jsoup-1.8.1.jar",
                                                    "streamhtmlparser-jsilver-0.0.10.vaadin1.jar",
                                                    "vaadin-client-compiled-7.5.7.jar",
                                                    "vaadin-push-7.5.7.jar",
                                                    "vaadin-sass-compiler-0.9.12.jar",
                                                    "vaadin-server-7.5.7.jar",
                                                    "vaadin-shared-7.5.7.jar",
                                                    "vaadin-shared-deps-1.0.2.jar",
                                                    "vaadin-themes-7.5.7.jar",
                                                    "fontbox-1.8.1.jar",
                                                    "pdfbox-1.8.1.jar",
                                                    "lucene-analyzers-common-4.2.1.jar",
                                                    "lucene-core-4.2.1.jar",
                                                    "lucene-queryparser-4.2.1.jar",
                                                    "vaadin-charts-2.1.2.jar",
                                                    "vaadin-client-compiled-7.7.1.jar",
                                                    "vaadin-push-7.7.1.jar",
                                                    "vaadin-themes-7.7.1.jar",
                                                    "vaadin-server-7.7.1.jar",
                                                    "vaadin-shared-7.7.1.jar",
                                                    "vaadin-client-7.7.1.jar",
                                                    "vaadin-client-compiled-7.7.7.jar",
                                                    "vaadin-push-7.7.7.jar",
                                                    "vaadin-themes-7.7.7.jar",
                                                    "vaadin-server-7.7.7.jar",
                                                    "vaadin-shared-7.7.7.jar",
                                                    "vaadin-client-compiled-7.7.9.jar",
                                                    "vaadin-push-7.7.9.jar",
                                                    "vaadin-themes-7.7.9.jar",
                                                    "vaadin-server-7.7.9.jar",
                                                    "vaadin-shared-7.7.9.jar",
                                                    "ContextMenu-4.5.0.jar",
                                                    "atmosphere-runtime-2.2.9.vaadin2.jar",
                                                    "vaadin-charts-3.2.0.jar",
                                                    "vaadin-charts-model-3.2.0.jar",
                                                    "vaadin-client-compiled-8.1.1.jar",
                                                    "vaadin-push-8.1.1.jar",
                                                    "vaadin-themes-8.1.1.jar",
                                                    "vaadin-server-8.1.1.jar",
                                                    "vaadin-shared-8.1.1.jar",
                                                    "atmosphere-runtime-2.4.11.vaadin1.jar",
                                                    "vaadin-compatibility-client-compiled-8.1.1.jar",
                                                    "vaadin-compatibility-server-8.1.1.jar",
                                                    "vaadin-compatibility-shared-8.1.1.jar",
                                                    "vaadin-compatibility-themes-8.1.1.jar",
                                                    
                                                    "postgresql-9.0-801.jdbc3.jar",
                                                    "mysql-connector-java-5.1.14-bin.jar",
                                                    "pdfbox-2.0.2.jar",
                                                    "fontbox-2.0.2.jar",
                                                    "sqljdbc4.jar",
                                                    "postgresql-42.2.2.jre6.jar",
                                                    "oracle_12c.jar",
                                                   };

        // Server and client lib directories each have their own list; a name is only looked up in
        // its own directory.
        markFilesDeleted(pAppManager.getServerLibDir(), serverLibsToDelete);

        String[] clientLibsToDelete = new String[] {
                                                    "jxmapviewer2-2.2.jar",
                                                    "jfreechart-1.0.13.jar",
                                                    "swingx-all-1.6.5-1.jar",
                                                    "flatlaf-2.2.jar",
                                                    "flatlaf-2.6.jar",
                                                    "flatlaf-3.4.jar",
                                                    "dndtabpane.jar",
                                                    "jvxfx.jar",
                                                   };

        markFilesDeleted(pAppManager.getClientLibDir(), clientLibsToDelete);
    }
    
    /**
     * Marks the file as deleted, done by renaming it to '.filename.del'.
     *  
     * @param pRootDir the root directory
     * @param pFilenames the names of the files to mark as deleted
     */
    private static void markFilesDeleted(File pRootDir, String[] pFilenames)
    {
        File fSource, fTarget;
        for (int i = 0; i < pFilenames.length; i++)
        {
            fSource = new File(pRootDir, pFilenames[i]);
            // The target is a hidden name in the same directory: "." plus the result of
            // removeExtension on the file name, plus ".del". For example, "mail.jar" is meant to
            // become ".mail.del".
            fTarget = new File(pRootDir, "." + FileUtil.removeExtension(pFilenames[i]) + ".del");

            if (fSource.exists())
            {
                logger.debug("Delete ", fTarget);
                
                // A .del file left from an earlier run is removed first so that the rename can
                // succeed. If that removal fails, the rename is still attempted and its failure is
                // only logged.
                if (fTarget.exists())
                {
                    if (!fTarget.delete())
                    {
                        logger.error("Can't delete existing .del file '", fTarget.getAbsolutePath(), "'!");
                    }
                }
                if (!fSource.renameTo(fTarget))
                {
                    logger.info("Can't mark file '", fSource.getAbsolutePath(), "' as deleted!");
                }
            }
        }
    }
    
    /**
     * Updates the Session classes of the application, if they have no <code>setAutoCommit()</code> method:
     * the methods <code>doCommit()</code> and <code>doRollback()</code> will be replaced by the default
     * implementation, the method <code>setAutoCommit()</code> and the missing imports will be added.
     *  
     * @param pAppManager the app manager
     */
    private static void migrateSessions(AppManager pAppManager)
    {
        FileSearch fs = new FileSearch();
        // Every file named Session.java under the server sources is searched for, at any depth.
        fs.search(pAppManager.getServerSourceDir(), true, "*/Session.java");
        
        AppManager appManager = AppManager.getVisionX();

        File fSessionV7Default = new File(appManager.getResourcesDir(), "/src/server/Session.java");
        
        try
        {
            // The default Session.java from the resources is parsed once, and its method
            // declarations are reused as replacement nodes for every application Session file.
            CompilationUnit v7UnitDefault = SimpleSourceFile.getCompilationUnit(new String(FileUtil.getContent(fSessionV7Default.getAbsolutePath())));
            HashMap<String, ? extends ASTNode> hmSessionDefault = SimpleSourceFile.getMethods(v7UnitDefault);
            
            HashMap<String, ? extends ASTNode> hmSessionToUse;
            CompilationUnit v7UnitToEdit;
            ListRewrite listRewriter;
            ASTRewrite astRewriter;
            
            File fSession;
            String session;

            Document document;

            List<String> sessionJavas = fs.getFoundFiles();
            for (String fileName : sessionJavas)
            {
                fSession = new File(fileName);
                session = new String(FileUtil.getContent(fSession));
                
                v7UnitToEdit = SimpleSourceFile.getCompilationUnit(session);
    
                hmSessionToUse = SimpleSourceFile.getMethods(v7UnitToEdit);
    
                // A Session that already has setAutoCommit is considered migrated, which keeps
                // repeated runs from inserting the methods twice.
                if (hmSessionToUse.containsKey("setAutoCommit"))
                {
                    // Already converted
                    continue;
                }
    
                astRewriter = ASTRewrite.create(v7UnitToEdit.getAST());
    
                // Method insertions go into the body of the first type declared in the file, so
                // the Session class has to be the first type in its source.
                listRewriter = astRewriter.getListRewrite((TypeDeclaration)v7UnitToEdit.types().get(0), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
                if (hmSessionToUse.containsKey("doCommit"))
                {
                    // Existing doCommit and doRollback bodies are replaced by the default
                    // implementations. Missing ones are appended at the end of the class.
                    astRewriter.replace(hmSessionToUse.get("doCommit"), hmSessionDefault.get("doCommit"), null);
                }
                else
                {
                    // Insert as last method if doCommit did not exist before
                    listRewriter.insertLast(hmSessionDefault.get("doCommit"), null);
                }
                
                if (hmSessionToUse.containsKey("doRollback"))
                {
                    astRewriter.replace(hmSessionToUse.get("doRollback"), hmSessionDefault.get("doRollback"), null);
                    
                    // Insert setAutoCommit behind doRollback if doRollback already existing
                    listRewriter.insertAfter(hmSessionDefault.get("setAutoCommit"), hmSessionToUse.get("doRollback"), null);
                }
                else
                {
                    // Insert doRollback and setAutoCommit to the end (setAutoCommit is also necessary)
                    listRewriter.insertLast(hmSessionDefault.get("doRollback"), null);
                    
                    // Insert setAutoCommit behind doRollback if doRollback did not exist before
                    listRewriter.insertLast(hmSessionDefault.get("setAutoCommit"), null);
                }

                List<ImportDeclaration> lNewImports = v7UnitDefault.imports();
                List<ImportDeclaration> lOldImports = v7UnitToEdit.imports();
                
                if (lNewImports != null)
                {
                    listRewriter = astRewriter.getListRewrite(v7UnitToEdit, CompilationUnit.IMPORTS_PROPERTY);
                    
                    if (lOldImports != null)
                    {
                        boolean newImport, found;
                        int oldImportsSize = lOldImports.size();
                        
                        // Each default import is added only if no existing import has the same
                        // fully qualified name. For example, an existing "import java.util.List"
                        // prevents a duplicate, while a static import of the same name would also
                        // count as present.
                        for (ImportDeclaration currentImport : lNewImports)
                        {
                            found           = false;
                            newImport       = true;
                            
                            for (int j = 0; j < oldImportsSize && newImport; j++)
                            {
                                found = lOldImports.get(j).getName().getFullyQualifiedName().equals(currentImport.getName().getFullyQualifiedName());
                                
                                newImport = !found;
                            }
                                
                            if (newImport)
                            {
                                listRewriter.insertLast(currentImport, null);
                            }
                        }
                    }
                    else
                    {
                        for (ImportDeclaration currentImport : lNewImports)
                        {
                            listRewriter.insertLast(currentImport, null);
                        }
                    }
                }
    
                // The rewrite is recorded as edits against the original text and applied to a text
                // document, so code outside the touched methods and imports keeps its layout until
                // applyFormat runs.
                document = new Document(session);
    
                astRewriter.rewriteAST(document, null).apply(document);
    
                ASTUtil.applyFormat(document);
    
                logger.debug("Changed ", pAppManager.getApplicationName(), " SessionLCO ", fSession);

                // The result is saved with the platform default charset, the same one used to read
                // the file.
                FileUtil.save(fSession, document.get().getBytes());
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Cleanes up the &lt;classpathentry type="lib" /&gt; nodes in .classpath files which do not exists or are
     * in the protected list.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupEclipseClasspath(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        // The XmlWorker is created lazily, only when at least one .classpath file was found.
        XmlWorker xmlWorker = null;
        
        File dirRoot = pAppManager.getApplicationZone().getDirectory();

        FileSearch fs = new FileSearch();
        fs.search(dirRoot, false, "*/.classpath*");

        for (String fileName : fs.getFoundFiles())
        {
            if (xmlWorker == null)
            {
                xmlWorker = new XmlWorker();
            }

            try
            {
                File fClasspath = new File(fileName);
                
                XmlNode root = xmlWorker.read(fClasspath);
                List<XmlNode> xmlElements = root.getNodes("/classpath/classpathentry");

                if (xmlElements != null)
                {
                    boolean changed = false;
                    
                    for (XmlNode xmlElement : xmlElements)
                    {
                        // Only entries of kind "lib" are checked; source, container and output
                        // entries are never removed.
                        if ("lib".equals(xmlElement.getNodeValue("kind")))
                        {
                            String fullName = xmlElement.getNodeValue("path");

                            // An entry is dropped when its path no longer exists relative to the
                            // application directory, or when isProtectedLib matches it.
                            if (!(new File(dirRoot, fullName).exists()) || isProtectedLib(fullName))
                            {
                                // Entries are removed from the parent while iterating the list
                                // returned by getNodes, which the loop relies on not being changed
                                // by the removal.
                                xmlElement.getParent().remove(xmlElement);
                                
                                changed = true;
                            }
                        }
                    }
                    
                    if (changed)
                    {
                        logger.debug("Changed ", pAppManager.getApplicationName(), " eclipse classpath");
                        
                        xmlWorker.write(fClasspath, root);
                    }
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }

    /**
     * Cleanes up the &lt;libelement /&gt; and module library &lt;orderEntry /&gt; nodes in .iml files which do
     * not exists or are in the protected list.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupIntelliJModules(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        XmlWorker xmlWorker = null;
        
        File dirRoot = pAppManager.getApplicationZone().getDirectory();

        FileSearch fs = new FileSearch();
        fs.search(dirRoot, false, "*/*.iml");
        
        String moduleDir = "jar://$MODULE_DIR$/";

        for (String fileName : fs.getFoundFiles())
        {
            if (xmlWorker == null)
            {
                xmlWorker = new XmlWorker();
            }

            try
            {
                File fIml = new File(fileName);
                
                XmlNode xnFile = xmlWorker.read(fIml);
                XmlNode xnRoot = xnFile.getNode("/module");
                
                // The EclipseModuleManager and NewModuleRootManager components are looked up by
                // their name attribute; their libelement and orderEntry children are checked
                // below.
                int id = xnRoot.indexOf("/component/name", "EclipseModuleManager");
                XmlNode xmlEclipseCP = xnRoot.getNode("/component(" + id + ")");

                id = xnRoot.indexOf("/component/name", "NewModuleRootManager");
                XmlNode xmlCP = xnRoot.getNode("/component(" + id + ")");
                
                List<XmlNode> xmlElements = xmlEclipseCP.getNodes("/libelement");

                if (xmlElements != null)
                {
                    boolean changed = false;
                    
                    int dirId = moduleDir.length();
                    
                    String dirOrJar;
                    for (XmlNode xmlElement : xmlElements)
                    {
                        dirOrJar = xmlElement.getNodeValue("/value");
                        dirOrJar = dirOrJar.substring(dirId, dirOrJar.length() - 2);

                        if (dirOrJar != null && (!(new File(dirRoot, dirOrJar).exists()) || isProtectedLib(dirOrJar)))
                        {
                            xmlElement.getParent().remove(xmlElement);
                            
                            changed = true;
                        }
                    }
                    
                    // Process the module libraries of the module root manager
                    xmlElements = xmlCP.getNodes("/orderEntry");
                    if (xmlElements != null)
                    {
                        for (XmlNode xmlElement : xmlElements)
                        {
                            // Only module-library order entries are looked at; module, sdk and
                            // source entries are kept.
                            if ("module-library".equals(xmlElement.getNodeValue("type")))
                            {
                                dirOrJar = xmlElement.getNodeValue("library/name");
                                
                                // module-library without name and with a single CLASSES root
                                if (dirOrJar == null && xmlElement.getNodeCount("library/CLASSES/root") == 1)
                                {
                                    // value jar://$MODULE_DIR$/libs/client/jvxfx_09-f2.jar!/
                                    dirOrJar = xmlElement.getNodeValue("library/CLASSES/root/url");
                                    dirOrJar = dirOrJar.substring(dirId, dirOrJar.length() - 2);

                                    // safe lib name if it is for sure a jar
                                    if (dirOrJar.toLowerCase().endsWith(".jar"))
                                    {
                                        // attribute node
                                        xmlElement.setNode("/library/name", new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", dirOrJar));
                                        
                                        changed = true;
                                    }                                   
                                }

                                // A named or newly named library is removed when its jar is
                                // missing or matches isProtectedLib; an unnamed library with
                                // several roots is kept.
                                if (dirOrJar != null && (!(new File(dirRoot, dirOrJar).exists()) || isProtectedLib(dirOrJar)))
                                {
                                    xmlElement.getParent().remove(xmlElement);

                                    changed = true;
                                }
                            }
                        }
                    }
                    
                    if (changed)
                    {
                        logger.debug("Changed ", pAppManager.getApplicationName(), " intellij classpath");
                        
                        xmlWorker.write(fIml, xnFile);
                    }
                }
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }
    }

    /**
     * Cleanes up the &lt;element /&gt; nodes in .idea/artifacts/*_war_exploded.xml files which do not exists or are
     * in the protected list.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupIntelliJArtifacts(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        XmlWorker xmlWorker = null;
        
        File dirRoot = pAppManager.getApplicationZone().getDirectory();

        FileSearch fs = new FileSearch();
        // Only the exploded war artifacts in .idea/artifacts are scanned.
        fs.search(new File(dirRoot, "/.idea/artifacts"), false, "*/*_war_exploded.xml");

        for (String fileName : fs.getFoundFiles())
        {
            if (xmlWorker == null)
            {
                xmlWorker = new XmlWorker();
            }

            try
            {
                File fIml = new File(fileName);
                
                XmlNode root = xmlWorker.read(fIml);
                List<XmlNode> artifacts = root.getNode("/component").getNodes("/artifact/root/element");
                
                String webInf = "WEB-INF";

                String dirOrJar;
                
                XmlNode webInfNode = null;

                if (artifacts != null)
                {
                    int length = artifacts.size();
                    // Both loops stop at the first directory element named WEB-INF and its first
                    // child directory named lib; only libraries listed there are checked.
                    for (int i = 0; i < length && webInfNode == null; i++)
                    {
                        XmlNode xmlElement = artifacts.get(i);

                        dirOrJar = xmlElement.getNodeValue("/id");

                        if ("directory".equals(dirOrJar) && webInf.equals(xmlElement.getNodeValue("/name")))
                        {
                            List<XmlNode> webinfElements = xmlElement.getNodes("/element");
                            
                            if (webinfElements != null)
                            {
                                int webinfLength = webinfElements.size();
                                for (int j = 0; j < webinfLength && webInfNode == null; j++)
                                {
                                    xmlElement = webinfElements.get(j);

                                    dirOrJar = xmlElement.getNodeValue("/id");
                                    if ("directory".equals(dirOrJar) && "lib".equals(xmlElement.getNodeValue("/name")))
                                    {
                                        webInfNode = xmlElement;
                                    }
                                }
                            }
                        }
                    }
                }
                
                if (webInfNode != null)
                {
                    List<XmlNode> xmlElements = webInfNode.getNodes("/element");
                    
                    if (xmlElements != null)
                    {
                        boolean changed = false;
                        
                        for (XmlNode xmlElement : xmlElements)
                        {
                            String id = xmlElement.getNodeValue("/id"); 
                            if ("library".equals(id))
                            {
                                dirOrJar = xmlElement.getNodeValue("/name");

                                // Library elements are referenced by name, and the name is checked
                                // as a path relative to the application directory; a library whose
                                // name is not such a path counts as missing and is removed.
                                if (!(new File(dirRoot, dirOrJar).exists()) || isProtectedLib(dirOrJar))
                                {
                                    xmlElement.getParent().remove(xmlElement);
                                    
                                    changed = true;
                                }
                            }
                        }
                        
                        if (changed)
                        {
                            logger.debug("Changed ", pAppManager.getApplicationName(), " intellij artifact classpath");
                            
                            xmlWorker.write(fIml, root);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                logger.error(ex, pAppManager.getApplicationName());
            }
        }
    }

    /**
     * Cleanes up the &lt;library /&gt; nodes in nbproject/project.xml which do not exists or are
     * in the protected list.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupNetbeansProject(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }
        
        File dirRoot = pAppManager.getApplicationZone().getDirectory();

        File fNetbeansProject = new File(dirRoot, "/nbproject/project.xml");
        
        if (!fNetbeansProject.exists())
        {
            return;
        }
        
        File fNetbeansProperties = new File(dirRoot, "/nbproject/project.properties");
        Properties nbProperties = new Properties();
        
        try
        {
            // project.properties maps each reference key to a relative jar path. It is required
            // here, and a missing properties file makes this step fail and log.
            FileInputStream fis = new FileInputStream(fNetbeansProperties);
            
            try
            {
                nbProperties.load(fis);
            }
            finally
            {
                CommonUtil.close(fis);
            }
            
            XmlWorker xmlWorker = new XmlWorker();
            XmlNode xnFile = xmlWorker.read(fNetbeansProject);
            XmlNode xnRoot = xnFile.getNode("/project");
            List<XmlNode> xmlElements = xnRoot.getNode("/configuration/data/web-module-libraries").getNodes("/library");
            
            if (xmlElements != null)
            {
                boolean changed = false;
                
                String dirOrJar;
                for (XmlNode xmlElement : xmlElements)
                {
                    // An entry such as "${reference.a.jar}" is stripped to "reference.a.jar" by
                    // substring(2, length - 1), then resolved through the properties, for example
                    // to "libs/server/a.jar".
                    dirOrJar = xmlElement.getNodeValue("/file");
                    // ${reference.atmosphere-runtime-1.0.14.vaadin4.jar}
                    dirOrJar = dirOrJar.substring(2, dirOrJar.length() - 1);
                    // libs/server/atmosphere-runtime-1.0.14.vaadin4.jar
                    dirOrJar = nbProperties.getProperty(dirOrJar);

                    // A reference missing from the properties, which includes those already
                    // removed by cleanupNetbeansProperties, leads to removal of the library entry,
                    // just like a missing jar or a match in isProtectedLib.
                    if (dirOrJar == null || !(new File(dirRoot, "/" + dirOrJar).exists()) || isProtectedLib("/" + dirOrJar))
                    {
                        xmlElement.getParent().remove(xmlElement);
                        
                        changed = true;
                    }
                }
                
                if (changed)
                {
                    logger.debug("Changed ", pAppManager.getApplicationName(), " netbeans classpath");
                    
                    xmlWorker.write(fNetbeansProject, xnFile);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Cleanes up the &lt;file.reference /&gt; entries of nbproject/project.properties which do not exists or are
     * in the protected list. Also removes the &lt;${file.reference} /&gt; entries.
     * 
     * @param pAppManager the app manager
     */
    private static void cleanupNetbeansProperties(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        File dirRoot = pAppManager.getApplicationZone().getDirectory();

        File fNetbeansProperties = new File(dirRoot, "/nbproject/project.properties");
        
        if (!fNetbeansProperties.exists())
        {
            return;
        }
        
        try
        {
            boolean changed = false;
            String content = new String(FileUtil.getContent(fNetbeansProperties));
            
            // Matches each "file.reference.X=path" line. Because "." does not match line
            // terminators, the path ends at the line end and excludes a trailing "\r". For
            // example, "file.reference.a.jar=libs/a.jar" gives name "file.reference.a.jar" and
            // path "libs/a.jar".
            Pattern pattern = Pattern.compile("(file\\.reference\\..*)=(.*)");
            Matcher matcher = pattern.matcher(content);

            while (matcher.find())
            {
                String name = matcher.group(1);
                String path = matcher.group(2);

                if (!(new File(dirRoot, path).exists()) || isProtectedLib(path))
                {
                    // The definition line is removed in both LF and CRLF form, together with its
                    // use in a classpath list, either as a continuation line ending in ":\" or as
                    // the last item. The matcher keeps scanning the original text, so later
                    // matches are unaffected by these edits.
                    content = StringUtil.replace(content, name + "=" + path + "\n", "");
                    
                    content = StringUtil.replace(content, name + "=" + path + "\r\n", "");
                    content = StringUtil.replace(content, "\t${" + name + "}:\\\r\n", "");
                    content = StringUtil.replace(content, "\t${" + name + "}:\\\n", "");
                    content = StringUtil.replace(content, "\t${" + name + "}\r\n", "");
                    content = StringUtil.replace(content, "\t${" + name + "}\n", "");

                    changed = true;
                }
            }
            
            if (changed)
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " netbeans project properties");
                
                // The edited text is written as UTF-8, although it was read with the platform
                // default charset.
                FileUtil.save(fNetbeansProperties, content.getBytes("UTF-8"));
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Copies the logging properties. 
     * 
     * @param pAppManager the app manager
     */
    private static void addLoggingProperties(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        try
        {
            File dirAppBase = pAppManager.getApplicationZone().getDirectory();
            File dirResources = AppManager.getVisionX().getResourcesDir();
            
            String[] loggingResourceFiles = new String[]{"/application/test/loggerfactory.properties",
                                                         "/application/test/logging.properties"};
            String[] loggingLocalFiles = new String[]{"/test/loggerfactory.properties",
                                                      "/test/logging.properties"};
            
            File fResource, fLocal;
            for (int i = 0; i < loggingResourceFiles.length; i++)
            {
                fResource = new File(dirResources, loggingResourceFiles[i]);
                fLocal    = new File(dirAppBase, loggingLocalFiles[i]);

                // Each logging file is copied from the test template folder only when the
                // application lacks it; existing files are never overwritten.
                if (!fLocal.exists())
                {
                    logger.debug("Changed ", pAppManager.getApplicationName(), " logging ", fLocal);

                    FileUtil.copy(fResource, fLocal);
                }
            }
        }
        catch (Exception ex)
        {
            logger.error(ex);
        }
    }

    /**
     * Copies missing style template file and removes login.icon and login.background properties. 
     * 
     * @param pAppManager the app manager
     */
    private static void migrateMobileStyle(AppManager pAppManager)
    {
        try
        {
            File dirAppBase = pAppManager.getApplicationZone().getDirectory();
            File dirResources = AppManager.getVisionX().getResourcesDir();
            
            String[] loggingResourceFiles = new String[]{"/application/mobile_style.xml"};
            String[] loggingLocalFiles = new String[]{"/mobile_style.xml"};
            
            File fResource, fLocal;

            for (int i = 0; i < loggingResourceFiles.length; i++)
            {
                fResource = new File(dirResources, loggingResourceFiles[i]);
                fLocal    = new File(dirAppBase, loggingLocalFiles[i]);

                // The style template is copied only when the application lacks mobile_style.xml,
                // so the file always exists before it is read below, unless the copy failed.
                if (!fLocal.exists())
                {
                    FileUtil.copy(fResource, fLocal);
                }
            }
            
            
            // remove obsolete mobile_style.xml login.icon node
            File fStyle = new File(dirAppBase, loggingLocalFiles[0]);
            
            XmlNode root  = XmlWorker.readNode(fStyle);
            XmlNode icon  = root.getNode("/style/login.icon");
            XmlNode logo  = root.getNode("/style/login.logo");
            
            boolean change = false; 
            
            // A non-empty login.icon value is carried over to an empty login.logo before the icon
            // element is removed. For example, icon "a.png" with an empty logo leaves logo
            // "a.png".
            if (icon != null && logo != null)
            {
                if (StringUtil.isEmpty(logo.getValue()) && !StringUtil.isEmpty(icon.getValue()))
                {
                    logo.setValue(icon.getValue());
                    
                    change = true;
                }
            }
            
            if (icon != null)
            {
                icon.removeFromParent();
                
                change = true;
            }
            
            // A logo that is still empty after the transfer is removed rather than kept as an
            // empty element.
            if (logo != null && StringUtil.isEmpty(logo.getValue()))
            {
                logo.removeFromParent();

                change = true;
            }

            // remove obsolete mobile_style.xml login.background node
            XmlNode background = root.getNode("/style/login.background");
            XmlNode topcolor   = root.getNode("/style/login.topColor");

            // login.background is carried over to an empty login.topColor in the same way, after
            // which background and any still empty topColor are removed.
            if (background != null && topcolor != null)
            {
                if (StringUtil.isEmpty(topcolor.getValue()) && !StringUtil.isEmpty(background.getValue()))
                {
                    topcolor.setValue(background.getValue());
                    
                    change = true;
                }
            }

            if (background != null)
            {
                background.removeFromParent();

                change = true;
            }
            
            if (topcolor != null && StringUtil.isEmpty(topcolor.getValue()))
            {
                topcolor.removeFromParent();

                change = true;
            }
            
            
            // The file is rewritten only if one of the six transfers or removals above took place.
            if (change)
            {
                logger.debug("Changed ", pAppManager.getApplicationName(), " mobile style ", fStyle);
                
                XmlWorker.writeNode(fStyle, root);
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Copies missing ui appearance files.
     * 
     * @param pAppManager the app manager
     */
    private static void updateWebContentTheme(AppManager pAppManager)
    {
        try
        {
            File dirAppWebContent = new File(pAppManager.getApplicationZone().getDirectory(), "/WebContent");
            
            // app already transformed?
            if (new File(dirAppWebContent, "/application.css").exists())
            {
                // remove old logo files
                FileUtil.delete(new File(dirAppWebContent, "/images/"), "*/logo_*.png");

                File dirResources = AppManager.getVisionX().getResourcesDir();

                // copy missing files and replace newer files
                File dirResourceWebContent = new File(dirResources, "/application/WebContent");
    
                FileSearch fs = new FileSearch();
                fs.search(dirResourceWebContent, true, "*/application_theme.css", "*/theme-*.css", "*/images/theme-logo_*.png");
    
                File fContentLocal, fContentResource;
                List<String> resources = fs.getFoundFiles();
                
                if (resources != null)
                {
                    // Each resource path is mapped to the same relative path under the
                    // application's WebContent. For example,
                    // "<res>/application/WebContent/css/theme-blue.css" maps to
                    // "WebContent/css/theme-blue.css".
                    int rootLength = dirResourceWebContent.getAbsolutePath().length();
                    
                    for (int i = 0, cnt = resources.size(); i < cnt; i++)
                    {
                        fContentResource = new File(resources.get(i));
                        fContentLocal = new File(dirAppWebContent, resources.get(i).substring(rootLength));
                        
                        // This branch deletes the local file for a resource whose name starts with
                        // "logo_". None of the three search patterns produce such names, so every
                        // found file goes to the copy branch.
                        if (FileUtil.getName(fContentResource.getAbsolutePath()).startsWith("logo_"))
                        {
                            // delete obsolete files
                            logger.debug("Delete ", pAppManager.getApplicationName(), fContentLocal);

                            FileUtil.delete(fContentLocal);
                        }
                        else
                        {
                            // A file is copied when it is missing locally or when its byte length
                            // differs; a changed file with the same length is not replaced.
                            if (!fContentLocal.exists() || fContentLocal.length() != fContentResource.length())
                            {
                                // copy/overwrite new files
                                logger.debug("Changed ", pAppManager.getApplicationName(), fContentLocal);

                                FileUtil.copy(fContentResource, fContentLocal, CopyMode.Overwrite);
                            }
                        }
                    }
                }
            }    
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Adds the shared ui resources, if missing. Otherwise the ui assets will be cleaned up, if the ui is not
     * customized.
     *
     * @param pAppManager the application
     */
    private static void updateReactUI(AppManager pAppManager)
    {
        try
        {
            File fWebContent = new File(pAppManager.getApplicationZone().getDirectory(), "/WebContent");

            // The UI hash file marks an installed shared UI. Without one, the whole ui template
            // folder is copied in.
            File fUserFile = ReactUISettingsStorage.searchUIHashFile(fWebContent);
            
            if (fUserFile == null)
            {
                // create missing shared ui infos
                AppManager appManager = AppManager.getVisionX();

                logger.debug("Add ", pAppManager.getApplicationName(), " WebContent/ui");
                
                FileUtil.copy(new File(appManager.getResourcesDir(), "/application/WebContent/ui/"), 
                              new File(fWebContent, "/ui/"));
            }
            else
            {
                File fUIDir = ReactUISettingsStorage.getUIDirectoryForHash(fUserFile);
                
                // A ".custom" file in the UI directory protects customized UIs from the cleanup.
                if (!new File(fUIDir, ".custom").exists())
                {
                    logger.debug("Cleanup ", pAppManager.getApplicationName(), " WebContent/ui/assets");

                    // Empty entries under assets/version are removed, and everything under
                    // assets/config except app.json is deleted.
                    FileUtil.deleteEmpty(new File(fUIDir, "/assets/version/"));
                    FileUtil.delete(new File(fUIDir, "/assets/config/"), "!*/app.json");
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
    
    /**
     * Removes the old app ui main js and splash files, if they are not from custom theme.
     *
     * @param pAppManager the application
     */
    private static void removeObsoleteMainJs(AppManager pAppManager)
    {
        try
        {
            File fWebContent = new File(pAppManager.getApplicationZone().getDirectory(), "/WebContent");
    
            FileSearch fs = new FileSearch();
            // Main bundle scripts of both naming styles are collected, excluding their source
            // maps.
            fs.search(fWebContent, true, "*/main.*.js", "!*/main.*.js.map", "*/main.*.chunk.js", "!*/main.*.chunk.js.map");

            // Cleanup only starts when more than one main script exists. A single main script is
            // always kept, even in a UI without ".custom".
            if (fs.getFoundFiles().size() > 1)
            {
                File fMainJSFile, fUIDir;
                for (String mainJsFile : fs.getFoundFiles())
                {
                    fMainJSFile = new File(mainJsFile);
                    // The UI directory is derived from each script file, and only UIs without a
                    // ".custom" marker are cleared.
                    fUIDir = ReactUISettingsStorage.getUIDirectoryForHash(fMainJSFile);
                    
                    if (!new File(fUIDir, ".custom").exists())
                    {
                        logger.debug("Delete ", pAppManager.getApplicationName(), fMainJSFile);

                        // deleteSub is called on the script's folder, not on the file alone, so
                        // every other file in that folder goes too.
                        FileUtil.deleteSub(fMainJSFile.getParentFile());
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Renames the deprecated "imagemapping_mobile_react.xml" to "imagemapping_web_react.xml".
     * 
     * @param pAppManager the application
     */
    private static void renameImageMappings(AppManager pAppManager)
    {
        if (ApplicationStorage.isIDEIgnored()) {
            return;
        }

        try
        {
            FileSearch fs = new FileSearch();
            // The client sources are searched recursively for the old mapping name, skipping
            // hidden paths.
            fs.search(pAppManager.getClientSourceDir(), true, "!*/.*", "*/imagemapping_mobile_react.xml");

            List<String> resources = fs.getFoundFiles();
            
            File fOldImageMapping, fNewImageMapping;
            
            for (int index = 0, cnt = resources.size(); index < cnt; index++)
            {
                fOldImageMapping = new File(resources.get(index));
                fNewImageMapping = new File(fOldImageMapping.getParentFile(), "imagemapping_web_react.xml");

                // If the new name is free, the file is renamed. When the rename fails, its content
                // is copied to the new name and the old file is deleted, which gives the same
                // result.
                if (!fNewImageMapping.exists())
                {
                    if (!fOldImageMapping.renameTo(fNewImageMapping))
                    {
                        logger.debug("Add ", pAppManager.getApplicationName(), fNewImageMapping);

                        FileUtil.save(fNewImageMapping, FileUtil.getContent(fOldImageMapping));
                        FileUtil.delete(fOldImageMapping);
                    }
                }
                else
                {
                    // If a file with the new name already exists, it is kept and the old file is
                    // deleted, so the old content is discarded.
                    logger.debug("Delete ", pAppManager.getApplicationName(), fNewImageMapping);
                    
                    FileUtil.delete(fOldImageMapping);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e, pAppManager.getApplicationName());
        }
    }

    /**
     * Returns if the given full file name is a lib which should be removed from class path files.
     * 
     * @param pFullName the full name
     * @return true, if is protected lib
     */
    private static boolean isProtectedLib(String pFullName)
    {
        // Wildcard patterns for the jars listed here; callers remove classpath entries that match
        // one of them.
        String[] sLibs = new String[] {"*/client/jvxclient.jar", 
                                       "*/client/jvxmobile-api.jar",
                                       "*/client/projxvaadin-api.jar",
                                       "*/client/commons-logging-*.jar",
                                       "*/server/xmpcore-*.jar",
                                       "*/server/metadata-extractor-*.jar",
                                       "*/server/projx.jar",
                                       "*/server/appsclient.jar",
                                       "*/server/projx.jar"};

        String fullName = pFullName.replace('\\', '/');
        
        for (String sLib : sLibs)
        {
            // Returns at the first matching pattern; a name that matches none gives false.
            if (StringUtil.like(fullName, sLib))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Performs the package rename of the application.
     * 
     * @param pAppManager the app manager
     */
    private static void renamePackages(AppManager pAppManager)
    {
        logger.debug("Rename packages ", pAppManager.getApplicationName());
        
        PackageRename packRenamer = new PackageRename();
        
        try
        {
            // The rename is delegated entirely to PackageRename. Its failure is logged, and the
            // following migration steps still run.
            packRenamer.apply(pAppManager);
        }
        catch (Exception e)
        {
            logger.error(e, pAppManager.getApplicationName());
        }
    }
    
    /**
     * Raises the Java versions of the Eclipse compiler settings to at least 1.8.
     * 
     * @param pAppManager the app manager
     */
    private static void updateJavaCompliance(AppManager pAppManager)
    {
        try
        {
            // Only projects with Eclipse JDT settings are touched; others return without change.
            File jdtCoreFile = new File(pAppManager.getApplicationZone().getDirectory(), "/.settings/org.eclipse.jdt.core.prefs");
            if (!jdtCoreFile.exists())
            {
                return;
            }
            
            FileInputStream fis = new FileInputStream(jdtCoreFile);
            try
            {
                if (fis != null)
                {
                    // OrderedProperties keeps the key order of the file when it is written back,
                    // so the rewritten prefs differ only in the changed values.
                    OrderedProperties properties = new OrderedProperties();
                    properties.load(fis);
                    
                    String targetPlatform = properties.getProperty("org.eclipse.jdt.core.compiler.codegen.targetPlatform");
                    String compliancePlatform = properties.getProperty("org.eclipse.jdt.core.compiler.compliance");
                    String sourcePlatform = properties.getProperty("org.eclipse.jdt.core.compiler.source");

                    boolean changed = false;
                    
                    // Target platform, compliance and source level are checked separately. Each
                    // one is raised to "1.8" only when it parses as major 1 with minor below 8.
                    // For example, "1.6" becomes "1.8", while "1.8" and "11" stay as they are.
                    if (targetPlatform != null)
                    {
                        Version targetPlatformVersion = Version.parse(targetPlatform);
                        if (targetPlatformVersion.getMajor() == 1 && targetPlatformVersion.getMinor() < 8)
                        {
                            properties.setProperty("org.eclipse.jdt.core.compiler.codegen.targetPlatform", "1.8");
                            changed = true;
                        }
                    }
                    
                    if (compliancePlatform != null)
                    {
                        Version compliancePlatformVersion = Version.parse(compliancePlatform);
                        if (compliancePlatformVersion.getMajor() == 1 && compliancePlatformVersion.getMinor() < 8)
                        {
                            properties.setProperty("org.eclipse.jdt.core.compiler.compliance", "1.8");
                            changed = true;
                        }                       
                    }

                    if (sourcePlatform != null)
                    {
                        Version sourcePlatformVersion = Version.parse(sourcePlatform);
                        if (sourcePlatformVersion.getMajor() == 1 && sourcePlatformVersion.getMinor() < 8)
                        {
                            properties.setProperty("org.eclipse.jdt.core.compiler.source", "1.8");
                            changed = true;
                        }                       
                    }
                    
                    if (changed)
                    {
                        // The file is rewritten only when at least one level changed. The input
                        // stream is still open while the file is overwritten, because it is closed
                        // only in the outer finally.
                        FileOutputStream fos = new FileOutputStream(jdtCoreFile);
                        
                        try
                        {
                            properties.store(fos, null);
                        }
                        finally
                        {
                            CommonUtil.close(fos);
                        }
                    }
                }
            }
            finally
            {
                CommonUtil.close(fis);
            }
        }
        catch (Exception e)
        {
            logger.error(e, pAppManager.getApplicationName());
        }
        
    }

}   // AppMigrationManager
