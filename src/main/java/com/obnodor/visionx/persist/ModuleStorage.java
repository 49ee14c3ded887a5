/*
 * Keeps the module archives of an application as rows of an in-memory data book, and installs,
 * uninstalls and reinstalls them. Loading scans the module directory for zip archives and fills
 * one row per archive from its module.xml. Inserting a row installs the archive held in PACKAGE
 * and then rescans, deleting a row uninstalls from the archive at PATH, and an update is refused
 * when an identifying column changed. Installing and uninstalling walk the zip entries by prefix:
 * lib/ jars go to a temporary directory for a class loader that runs the module's IModule class,
 * files/ entries go into the application directory, and language, image mapping and visionx jars
 * go to their own places. The restart flag is reset at the start of each change and set when
 * server jars are added or removed.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.api.module.IModule;
import com.obnodor.visionx.persist.api.module.VisionXModuleContext;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.loader.AppClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.LongDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.type.bean.IBean;

/**
 * Storage for the modules of an application.
 * 
 * @see VisionXModuleContext
 * @see IModule
 */
public class ModuleStorage extends AbstractManagedStorage 
{

    /*#####################################################**
    ** Attributes
    **#####################################################*/
	
	/** the all module columns. */
	private static final String[] allColumns = new String[] {"MOD_ID", "APPL_ID", "NAME", "VERSION", "AUTHOR", "PACKAGE", "SORT", "UPDATING"};
	
	/** the module columns which must not change on update. */
	private static final String[] compareColumns = new String[] {"MOD_ID", "APPL_ID", "NAME", "VERSION", "AUTHOR", "PACKAGE", "SORT"};
	
    /** the module directory. */
	private File moduleDir;
	
	/** the restart required behavior. */
	private boolean restartRequired;
	
    /*#####################################################**
    ** Constructor
    **#####################################################*/
	
	/**
	 * Creates a new instance of <code>ModuleStorage</code>.
	 */
    public ModuleStorage()
    {
        super();
        
        // Starts cleared; only insertArchive and uninstall set it, when jars under files/libs or
        // visionx are added or removed.
        restartRequired = false;
        
        // Rows are ordered by the SORT value from module.xml, with NAME breaking ties, so modules
        // that share a sort number, including the default 0, come in NAME order.
        setDefaultSort(new SortDefinition(new String[] {"SORT", "NAME"}));
    }

    /*#####################################################**
    ** Overwritten Methods
    **#####################################################*/

    /**
     * Gets the row definition of the module data.
     * 
     * @return the row definition
     * @throws ModelException if creating the definition fails
     */
    public RowDefinition getRowDefinition() throws ModelException
    {
        // A fresh definition is built on each call; insertArchive, uninstall and reinstallModules
        // use it for their own scratch book or row, so those match the rows produced by loadData.
        RowDefinition ret = new RowDefinition();
        ret.addColumnDefinition(new ColumnDefinition("MOD_ID", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("VERSION", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("AUTHOR", new StringDataType()));
        // PACKAGE holds the RemoteFileHandle built by the scan, which insert casts back to
        // IFileHandle, so it needs an object type rather than a string.
        ret.addColumnDefinition(new ColumnDefinition("PACKAGE", new ObjectDataType()));
        ret.addColumnDefinition(new ColumnDefinition("SORT", new LongDataType()));
        // CLASS and PATH come from module.xml and from the scan; delete needs both, to run the
        // module's uninstall and to find the archive on disk.
        ret.addColumnDefinition(new ColumnDefinition("CLASS", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
        ret.addColumnDefinition(new ColumnDefinition("UPDATING", new BooleanDataType()));
    
        // Every scanned row gets MOD_ID and PACKAGE together, and insert cannot install without an
        // archive handle, so both must be set.
        ret.getColumnDefinition("MOD_ID").setNullable(false);
        ret.getColumnDefinition("PACKAGE").setNullable(false);
        
        // The key pairs the application with MOD_ID, which the scan derives from an MD5 hash of
        // the archive path, so the same path in the same application always yields the same key.
        ret.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "MOD_ID"});
        
        // The view shows only the allColumns list, which leaves out CLASS and PATH; they stay in
        // the row for delete to read.
        ret.setColumnView(null, new ColumnView(allColumns));
        
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public void loadData(AppManager pAppManager, MemDataBook pData) throws ModelException
    { 
        // The name filter is null, so every archive is scanned; rows are appended to pData, so a
        // caller that wants a fresh list clears it first, as insertArchive does.
        scanModuleFiles(pAppManager, pData, null);
    }

    /** {@inheritDoc} */
    @Override
    public void insert(AppManager pAppManager, DataBookEvent pEvt) throws ModelException 
    {
        // Installs from the handle placed in PACKAGE; a null handle fails at once in
        // insertArchive, and only Boolean.TRUE in UPDATING selects update mode, so null or false
        // means a plain install.
        insertArchive(pAppManager, (IFileHandle)pEvt.getChangedDataBook().getValue("PACKAGE"), 
                Boolean.TRUE.equals(pEvt.getChangedDataBook().getValue("UPDATING")));
        
        // After a successful install, the module directory is rescanned into the same data book so
        // the new archive appears with its hashed ID and its path.
        loadData(pAppManager, (MemDataBook)pEvt.getChangedDataBook());
    }
    
    /** {@inheritDoc} */
    @Override
    public void update(AppManager pAppManager, DataBookEvent pEvt) throws ModelException 
    {
        // An accepted update changes no files, so it never calls for a restart.
        restartRequired = false;
        
        // Only the compareColumns are compared with the original row, so changing UPDATING alone
        // passes and is kept, while any change to the keys, name, version, author, package or sort
        // is refused.
        if (pEvt.getChangedDataBook().equals(pEvt.getOriginalDataRow(), compareColumns) == false)
        {
            throw new UnsupportedOperationException("Module update is not supported");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void delete(AppManager pAppManager, DataBookEvent pEvt) throws ModelException 
    {
        // PATH and CLASS were filled by the scan and the descriptor; UPDATING true tells the
        // module it is being replaced rather than removed.
        uninstall(pAppManager, pEvt.getChangedDataBook().getValueAsString("PATH"), 
                pEvt.getChangedDataBook().getValueAsString("CLASS"), 
                Boolean.TRUE.equals(pEvt.getChangedDataBook().getValue("UPDATING")));
    }

    /*#####################################################**
    ** Own Public Methods
    **#####################################################*/
	
    /**
     * Scans the modules directory for available modules.
     * 
     * @param pAppManager the appmanager to scan modules
     * @param pData the modules
     * @param pModuleName a module name or <code>null</code>
     * @throws ModelException if scanning fails
     */
    private void scanModuleFiles(AppManager pAppManager, IDataBook pData, String pModuleName) throws ModelException 
    {
        // Matching paths are collected first, then one row is built per path in the loop below.
        FileSearch fileSearch = new FileSearch();

        // If no module name is specified scan all files
        if (pModuleName == null)
        {            
            // A directory set through setModuleDir takes precedence over the application's module
            // directory; the negated first pattern keeps out paths below dot-prefixed directories,
            // and the second matches every zip.
            fileSearch.search(moduleDir != null ? moduleDir : pAppManager.getModuleDir(), 
                    false, new String[] {"!*/.*/*", "*.zip"});
        } 
        else
        {
            // With a name, its extension is removed and the pattern looks for that base name
            // followed by .zip and a further suffix.
            fileSearch.search(moduleDir != null ? moduleDir : pAppManager.getModuleDir(), 
                    false, new String[] {"!*/.*/*", "*/" + FileUtil.removeExtension(pModuleName) + ".zip.*"});
        }
        
        // Declared outside the loop so the finally block can close the stream of each archive
        // whichever way its iteration ends.
        FileInputStream fis = null;
        File file = null;
        
        for (String filePathName : fileSearch.getFoundFiles()) 
        {
            file = new File(filePathName);
            
            try 
            {
                fis = new FileInputStream(file);
                
                // Extract the values from the descriptor
                RemoteFileHandle fileHandle = new RemoteFileHandle(file.getName()); 
                fileHandle.setTimeout(10 * 60 * 1000L); // timeout of unused filehandle 10min
                fileHandle.setContent(file);
                
                // The row is appended before any value is set, so a failure in the descriptor or
                // the hook can be undone by restoreSelectedRow in the catch block.
                pData.insert(false);
                
                // MOD_ID is the MD5 hash of the full path bytes, so moving or renaming the archive
                // gives the module a new ID; PATH keeps that full path for delete.
                pData.setValues(
                        new String[] {"MOD_ID", "APPL_ID", "PACKAGE", "PATH"}, 
                        new Object[] {
                                SecureHash.getHash("MD5", filePathName.getBytes()),
                                pAppManager.getApplicationName(),
                                fileHandle,
                                filePathName
                              });
    

                // Fills NAME, VERSION, AUTHOR, CLASS and SORT from module.xml; an archive without
                // module.xml throws here and its row is dropped.
                readModuleDescriptor(fis, pData);

                // Runs after the row is complete, so subclasses see all values; an exception from
                // the hook also drops the row.
                handleFoundModule(pData);
            }
            catch (Exception e)
            {
                // Reverts the partly filled row, so an unreadable archive is left out of the list
                // and the scan goes on with the next file instead of failing.
                pData.restoreSelectedRow();
                
                debug(e);
            }
            finally
            {
                fis = CommonUtil.close(fis);
            }
        }
    }
    
    /**
     * Handles a found module.
     * 
     * @param pData the data
     * @throws Exception if handling fail
     */
    protected void handleFoundModule(IDataBook pData) throws Exception
    {
        // do nothing
    }
    
    /**
     * Installs the module of the given file handle.
     * 
     * @param pApplicationName the application name
     * @param pFileHandle the module archive
     * @throws ModelException if module installation failed
     */
    public void insertArchive(String pApplicationName, IFileHandle pFileHandle) throws ModelException 
    {
        // Looks up the manager for the named application and installs in plain mode, never as an
        // update.
        insertArchive(AppManager.getInstance(pApplicationName), pFileHandle, false);
    }
    
    /**
     * Installs the module of the given file handle.
     * 
     * @param pAppManager the application manager
     * @param pFileHandle the module archive
     * @param pUpdate <code>true</code> if a module updating, <code>false</code> if a installing
     * @throws ModelException if module installation failed
     */
    protected void insertArchive(AppManager pAppManager, IFileHandle pFileHandle, boolean pUpdate) throws ModelException 
    {
        if (pFileHandle == null)
        {
            throw new ModelException("Can't install a module without archive!");
        }
        
        // Cleared on every attempt, so the flag reflects only this install; it becomes true at the
        // first server jar met below.
        restartRequired = false;
        
        String className = null;
        
        // Extract the values from the descriptor
        MemDataBook appDataBook = new MemDataBook(this.getRowDefinition());
        appDataBook.setName("verify");
        appDataBook.open();
        // A scratch book with one inserted row takes the descriptor values, so the archive is
        // checked before anything is written to disk.
        appDataBook.insert(false);
        
        try
        {
            // The handle is read here for the descriptor, again for extraction and once more for
            // the final copy, so it must give a fresh stream on each call.
            InputStream stream = pFileHandle.getInputStream();
            try
            {
                readModuleDescriptor(stream, appDataBook);
            }
            finally
            {
                CommonUtil.close(stream);
            }
        }
        catch (Exception e)
        {
            debug(e);
            
            // Any read failure, including a missing module.xml, is reported as an invalid archive,
            // with the detail only in the debug log.
            throw new ModelException("Invalid module archive.");
        }

        // Both values are taken now because the rows are cleared next; className later decides
        // whether the component install runs.
        String moduleName = appDataBook.getValueAsString("NAME");
        className = appDataBook.getValueAsString("CLASS");
                
        // Check if the module already exists
        appDataBook.deleteAllRows();
        // Rescans all archives in the module directory into the emptied scratch book to compare
        // them with the new module's name.
        loadData(pAppManager, appDataBook);
        
        // The name match ignores case, so an installed module whose name differs only in letter
        // case blocks the install; versions are not compared, so any installed module with that
        // name blocks it.
        int index = appDataBook.searchNext(new LikeIgnoreCase("NAME", moduleName));
        if (index >= 0)
        {
            // Selecting the match lets the message show the installed module's own name, version
            // and author.
            appDataBook.setSelectedRow(index);
            throw new ModelException("The module '" + appDataBook.getValue("NAME") + "', Version '" 
                    + appDataBook.getValue("VERSION") + "', Author '" + appDataBook.getValue("AUTHOR") 
                    + "' is already installed!");
        }

        // Picks a not yet existing file in the module directory, based on the handle's file name,
        // so an existing archive is not overwritten; the archive is written there only after a
        // successful install.
        File moduleFile = FileUtil.getNotExistingFile(new File(pAppManager.getModuleDir(), pFileHandle.getFileName()));
        
        try
        {
            // Rejects a handle file name that resolves outside the module directory, before any
            // entry is extracted.
            checkInsideDirectory(pAppManager.getModuleDir(), moduleFile);
        }
        catch (IOException e)
        {
            throw new ModelException("Invalid module archive name.", e);
        }
        
        ZipInputStream zip = null;
        InputStream ins = null;
        // Records every file written into the application so the finally block can delete them
        // again when the install fails.
        List<File> fileList = new ArrayUtil<File>();
        
        // Root for the files/ entries and for their inside-directory checks.
        File appDir = pAppManager.getApplicationZone().getDirectory();
        // Created on the first lib/ entry; it stays null when the archive has none, and then the
        // component install is skipped.
        File libDir = null;
        
        IModule module = null;
        VisionXModuleContext context = null;
        
        AppClassLoader appClassLoader = null;
        
        // error drives the rollback in the finally block; moduleInstalled marks that the module's
        // own install was attempted, so rollback also calls its uninstall.
        boolean error = false;
        boolean moduleInstalled = false;
        
        try
        {
            // A second stream from the handle, since the first was consumed by the descriptor
            // check.
            ins = pFileHandle.getInputStream();
                        
            // install files

            zip = new ZipInputStream(ins);
            
            ZipEntry entry;
            String entryName;
            String entryNameToLower;
            String filename;
            String filenameToLower;
            
            // Makes sure the manager is released and the restart flag set only once, at the first
            // server jar, whether it comes from files/libs or from visionx.
            boolean libraryAdded = false;
            
            // Class name that server sessions extending Session are switched to; read once before
            // the loop.
            String masterSessionName = pAppManager.getApplicationZone().getProperty("/application/lifecycle/mastersession");

            while ((entry = zip.getNextEntry()) != null)
            {
                entryName = entry.getName();
                entryNameToLower = entryName.toLowerCase();
                
                // Prefixes and patterns are matched against the lower-cased name, so they ignore
                // case, while target paths keep the original case, except lib/ jars, which are
                // stored under lower-case names.
                if (entryNameToLower.startsWith("lib/"))
                {
                    if (!entry.isDirectory())
                    {
                        if (libDir == null)
                        {
                            // Jars under lib/ are flattened by file name into one temporary
                            // directory, later searched for the module's class; two entries with
                            // the same name in different folders overwrite each other.
                            libDir = AntRunner.createOutputDirectory();
                        }
                        
                        // copy
                        FileUtil.copy(zip, new File(libDir, FileUtil.getName(entryNameToLower)));
                    }
                    // lib/ entries are never copied into the application itself.
                    continue;
                }
                
                if (entryNameToLower.startsWith("files/"))
                {
                    // A jar among the application libraries changes the server class path, so on
                    // the first one the restart flag is set and the manager is released before the
                    // jar is written.
                    if (libraryAdded == false && 
                            entryNameToLower.startsWith("files/libs/") &&
                       (FileUtil.like(entryNameToLower, "files/libs/*/*.jar") || 
                               FileUtil.like(entryNameToLower, "files/libs/*.jar")))
                    {
                        libraryAdded = true;
                        
                        restartRequired = true;
                        
                        pAppManager.release();
                    }
                    
                    // Strips the six characters of "files/", so files/src.server/Foo.java lands at
                    // src.server/Foo.java below the application directory.
                    filename = entryName.substring(6);
                    filenameToLower = filename.toLowerCase();
                    
                    File file = new File(appDir, filename);
                    try
                    {
                        // Each target path is checked; an entry such as files/../x resolves
                        // outside the application directory, aborts the install and triggers
                        // rollback.
                        checkInsideDirectory(appDir, file);
                        
                        if (entry.isDirectory())
                        {
                            file.mkdirs();
                        }
                        else
                        {
                            // filename is reused for the parent directory of the target, which is
                            // created because a zip need not list its folders before their files.
                            filename  = FileUtil.getDirectory(file.getAbsolutePath());
                            
                            if (filename != null)
                            {
                                new File(filename).mkdirs();
                            }
                            
                            // Server Java sources are parsed rather than copied so a class
                            // extending Session, by simple or qualified name, can be made to
                            // extend the master session class.
                            if (filenameToLower.startsWith("src.server/") && filenameToLower.endsWith(".java"))
                            {
                                // modify application
                                SimpleSourceFile source = new SimpleSourceFile(zip, false);
                                
                                if (source.getSuperClass().equals("Session") || 
                                        source.getSuperClass().endsWith(".Session"))
                                {
                                    source.setSuperClass(masterSessionName);
                                }
                                
                                source.saveAs(file);
                            }
                            else
                            {
                                // copy
                                FileUtil.copy(zip, file);
                            }
                            
                            // Only files are listed for rollback; directories created here are
                            // left to deleteEmpty.
                            fileList.add(file);
                        }
                    }
                    catch (Exception e)
                    {
                        // Logs and flags the failure, then rethrows so the outer handler wraps it
                        // and the finally block rolls back.
                        error(e);
                        error = true;
                        throw e;
                    }
                    continue;
                }
                        
                // A translation file is merged into the client source file of the same name; with
                // several hits the first is used and all are logged.
                if (FileUtil.like(entryNameToLower, "language/translation*.xml"))
                {
                    FileSearch fileSearch = new FileSearch();
                    fileSearch.search(pAppManager.getClientSourceDir(), true, new String[] {"*/" + FileUtil.getName(entryName)});
                    List<String> fileList2 = fileSearch.getFoundFiles();
                    
                    if (fileList2.size() > 0)
                    {
                        if (fileList2.size() > 1)
                        {
                            info("Found more than one translation");
                            
                            for (String f : fileList2)
                            {
                                info(f);
                            }

                            info("Use: ", fileList2.get(0));
                        }
                        
                        // The merged file is not added to fileList, so a rollback does not undo a
                        // merge.
                        ApplicationStorage.mergeXmlProperties(zip, new File(fileList2.get(0)), false);
                    }
                    else
                    {
                        // Without a same-named file, the entry is copied into the folder of the
                        // first translation.xml and recorded for rollback; with no translation.xml
                        // at all it is skipped.
                        fileSearch.search(pAppManager.getClientSourceDir(), true, new String[] {"*/translation.xml"});

                        List<String> languagePath = fileSearch.getFoundFiles();
                        
                        if (languagePath.isEmpty() == false)
                        {
                            File exportTarget = new File(new File(languagePath.get(0)).getParentFile(), FileUtil.getName(entryName));
                            
                            FileUtil.copy(zip, exportTarget);
                            
                            fileList.add(exportTarget);
                        }
                    }
                    
                    continue;
                }
                
                // Image mapping files follow the translation rule: merge into a same-named client
                // file, or otherwise copy into the folder of the first translation.xml found.
                if (FileUtil.like(entryNameToLower, "imagemapping/imagemapping*.xml"))
                {
                    FileSearch fileSearch = new FileSearch();
                    fileSearch.search(pAppManager.getClientSourceDir(), true, new String[] {"*/" + FileUtil.getName(entryName)});
                    List<String> fileList2 = fileSearch.getFoundFiles();
                    
                    if (fileList2.size() > 0)
                    {
                        if (fileList2.size() > 1)
                        {
                            info("Found more than one imagemapping");
                            
                            for (String f : fileList2)
                            {
                                info(f);
                            }

                            info("Use: ", fileList2.get(0));
                        }
                        
                        ApplicationStorage.mergeXmlProperties(zip, new File(fileList2.get(0)), false);
                    }
                    else
                    {
                        fileSearch.search(pAppManager.getClientSourceDir(), true, new String[] {"*/translation.xml"});

                        List<String> languagePath = fileSearch.getFoundFiles();
                        
                        if (languagePath.isEmpty() == false)
                        {
                            File exportTarget = new File(new File(languagePath.get(0)).getParentFile(), FileUtil.getName(entryName));
                            
                            FileUtil.copy(zip, exportTarget);
                            
                            fileList.add(exportTarget);
                        }
                    }
                    
                    continue;
                }
                
                // Jars under visionx/ go into the module library directory and count as server
                // jars for the restart flag; they are not added to fileList, so rollback leaves
                // them in place.
                if (FileUtil.like(entryNameToLower, "visionx/*.jar"))
                {
                    if (libraryAdded == false)
                    {
                        libraryAdded = true;
                        
                        restartRequired = true;
                        
                        pAppManager.release();
                    }
                
                    if (entry.isDirectory() == false)
                    {
                        FileUtil.copy(zip, new File(pAppManager.getModuleLibDir(), 
                                FileUtil.getName(entryName)));
                    }
                }
            }
            
            // install components
            if (className != null && libDir != null)
            {
                // get DB user and password
                DataSourceStorage dbStorage = new DataSourceStorage();    
                // Components run only when module.xml named a class and the archive carried lib/
                // jars; the module's database work needs the application's security manager data
                // source, read here.
                dbStorage.open();
                List<IBean> dbUsers = null;
                
                try
                {
                    // Reads every data source of this application; the storage is closed in
                    // finally even when the fetch fails.
                    dbUsers = dbStorage.fetchBean(new Equals("APPL_ID", pAppManager.getApplicationName()), null, 0, -1);
                }
                finally
                { 
                    dbStorage.close();
                }
                
                IBean dbData = null;
                
                // Takes the first data source whose SECURITYMANAGER value is exactly "Y" and stops
                // as soon as one is found.
                for (int i = 0, anz = dbUsers.size(); i < anz && dbData == null; i++)
                {
                    IBean source = dbUsers.get(i);
                    if ("Y".equals(source.get("SECURITYMANAGER")))
                    {
                        dbData = source;
                    }
                }
                
                if (dbData == null)
                {
                    // no data source for the master security available
                    error = true;
                    throw new ModelException("Can't install module because SecurityManager datasource was not found!");
                }
                
                // The module's database access uses the URL, user name and password of that data
                // source.
                DBManipulation dbManip = DBManipulation.getDBManipulationFromUrlAndUsername((String)dbData.get("URL"), (String)dbData.get("USERNAME"), (String)dbData.get("PASSWORD"));
                
                // The context hands the module the scratch book, the application name, the
                // database access and whether this is an update.
                context = new VisionXModuleContext(appDataBook, pAppManager.getApplicationName(), dbManip, pUpdate);
                
                // AppClassLoader
                appClassLoader = new AppClassLoader(getClass().getClassLoader());
                
                FileSearch jarSearch = new FileSearch();
                jarSearch.search(libDir, false, new String[] {"*.jar"});
                
                for (String pathName : jarSearch.getFoundFiles())
                {
                    // Each extracted jar becomes a repository of a loader whose parent is this
                    // class's loader.
                    appClassLoader.addRepository(pathName);
                }
                
                try
                {
                    // instantiate class
                    Class<?> moduleClass = appClassLoader.loadClass(className);
                    // The module class needs an accessible no-argument constructor; a class that
                    // does not implement IModule fails the cast and triggers rollback.
                    module = (IModule)moduleClass.newInstance();
                    
                    module.install(context);
                }
                catch (Exception e)
                {
                    // moduleInstalled is set even when install itself threw, so rollback calls
                    // uninstall on any module object that was created.
                    error = true;
                    moduleInstalled = true;
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            // Every failure reaching here marks rollback, including ModelExceptions thrown
            // directly such as a missing data source.
            error = true;
            
            error(("Module installation failed!"), e);

            if (e instanceof ModelException)
            {
                throw (ModelException)e;
            }
            // Other exceptions become a ModelException that carries the original stack trace but
            // not the original exception as cause.
            ModelException mEx = new ModelException("Module installation failed!");
            mEx.setStackTrace(e.getStackTrace());
            throw mEx;
        }
        finally
        {
            // The zip and the handle stream are closed separately, each ignoring its own close
            // error, so a failed close never hides the real outcome.
            if (zip != null)
            {
                try
                {
                    zip.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
                zip = null;
            }
            
            if (ins != null)
            {
                try
                {
                    ins.close();
                }
                catch (Exception e)
                {
                    // ignore
                }
                ins = null;
            }
            
            // check if we need to roll back the changes
            if (error)
            {
                // Rollback deletes every recorded file, then prunes directories left empty in the
                // client and server sources, skipping dot-prefixed paths.
                for (File file : fileList)
                {
                    file.delete();
                }
                
                FileUtil.deleteEmpty(pAppManager.getClientSourceDir(), new String[] {"!*/.*"});
                FileUtil.deleteEmpty(pAppManager.getServerSourceDir(), new String[] {"!*/.*"});

                // Uninstall runs only when a module object exists and its install was attempted;
                // its errors are ignored so cleanup goes on.
                if (moduleInstalled && module != null)
                {
                    try
                    {
                        module.uninstall(context);
                    }
                    catch (Exception e)
                    {
                        //ignore
                    }
                }
            }
            
            if (appClassLoader != null)
            {
                // The class loader is cleared after every attempt, successful or not.
                appClassLoader.clear();
                appClassLoader = null;
            }
                        
            if (libDir != null)
            {
                libDir.delete();
            }
        }

        // finally save a copy to the defined location
        try
        {
            // Reached only after a successful install: the archive is copied to the free name
            // chosen earlier, so the next scan lists it.
            InputStream fin = pFileHandle.getInputStream();
            try
            {
                FileUtil.copy(fin, moduleFile);
            }
            finally
            {
                CommonUtil.close(fin);
            }
        }
        catch (IOException e)
        {
            // When this fails the installed files stay in place; only the saved archive copy is
            // missing.
            throw new ModelException("Module is installed but archive is not saved in the modules directory", e);
        }
    }

    /*#####################################################**
    ** Own Protected Methods
    **#####################################################*/
	
    /**
     * Reads the module descriptor and takes it values to the data.
     * 
     * @param pIns the input stream
     * @param pData the data
     * @throws Exception if reading fail
     */
    private void readModuleDescriptor(InputStream pIns, IDataRow pData) throws Exception
    {
        // Walks the entries until module.xml at the archive root; the name must match exactly, so
        // one in a subfolder or in other letter case is not used.
        ZipInputStream zipInsTemp = null;
        try
        {
            zipInsTemp = new ZipInputStream(pIns);
            
            ZipEntry def;
            while ((def = zipInsTemp.getNextEntry()) != null)
            {
                if ("module.xml".equals(def.getName()))
                {
                    // Load module definition
                    XmlNode module = new XmlWorker().read(zipInsTemp);
                    
                    Long sort;
                    
                    try
                    {
                        // Any failure reading or parsing the sort node, such as a missing or
                        // non-numeric value, gives sort 0.
                        sort = Long.valueOf(module.getNodeValue("/module/sort"));
                    }
                    catch (Exception e)
                    {
                        sort = 0L;
                    }
                    
                    // Only the first module.xml counts; the method returns at once and leaves the
                    // remaining entries unread.
                    pData.setValues(new String[] {"NAME", "VERSION", "AUTHOR", "CLASS", "SORT"}, // NOI18N
                                    new Object[] {
                                            module.getNodeValue("/module/name"), // NOI18N
                                            module.getNodeValue("/module/version"), // NOI18N
                                            module.getNodeValue("/module/author"), // NOI18N
                                            module.getNodeValue("/module/class"), // NOI18N
                                            sort
                                        });
                    
                    return;
                }
            }
            
            // Reaching the end of the archive without module.xml is an error; callers turn it into
            // a dropped row or an invalid-archive message.
            throw new IllegalArgumentException("The module.xml is missing!");
        }
        finally
        {
            if (zipInsTemp != null)
            {
                try
                {
                    // Closing the ZipInputStream also closes the caller's stream beneath it.
                    zipInsTemp.close();
                }
                catch (Exception e)
                {
                    //ignore
                }
                
                zipInsTemp = null;
            }
        }
    }

    /**
     * Checks that the given file is located inside the given directory.
     * 
     * @param pBase the base directory
     * @param pFile the file
     * @throws IOException if the file is not located inside the directory
     */
    private static void checkInsideDirectory(File pBase, File pFile) throws IOException
    {
        // Canonical paths resolve ".." steps and symbolic links before comparing, so the check
        // sees where the file really lands.
        String base = pBase.getCanonicalPath();
        String path = pFile.getCanonicalPath();
        
        // The base itself is allowed; otherwise the path must start with the base plus a
        // separator. For base /app and file /app2/x the bare prefix would match, but /app2/x does
        // not start with /app/, so it is rejected.
        if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
        {
            throw new IOException("Invalid archive entry '" + pFile + "'");
        }
    }

    /**
     * Uninstalls the given module.
     * 
     * @param pAppManager the app manager
     * @param pFilePath the file path
     * @param pClassName the module class name
     * @param pUpdating <code>true</code> if the module will be updates, <code>false</code> if the module will be removed
     * @throws ModelException if uninstalling failed
     */
    protected void uninstall(AppManager pAppManager, String pFilePath, String pClassName, boolean pUpdating) throws ModelException
    {
        // Without a path no archive can be read, so nothing is removed.
        if (pFilePath == null)
        {
            throw new ModelException("Can't uninstall the module without archive path!");
        }
        
        // Reset for this call; set below when server jars are removed.
        restartRequired = false;
        
        File moduleFile = new File(pFilePath);
        
        ZipInputStream zip = null;
        FileInputStream fins = null;
        
        File appDir = pAppManager.getApplicationZone().getDirectory();
        
        File libDir = null;
                
        IModule module = null;
        VisionXModuleContext context = null;
        
        DataRow row;
        AppClassLoader appClassLoader = null;
        
        try
        {
            // The archive is read from the disk file at PATH, the same file deleted at the end.
            fins = new FileInputStream(moduleFile);
            zip = new ZipInputStream(fins);
            ZipEntry entry;
            
            String entryName;
            String entryNameToLower;
            String filename;
            String filenameToLower;
            
            List<File> fileList = new ArrayUtil<File>();
            
            File ret;
            
            while ((entry = zip.getNextEntry()) != null)
            {
                entryName = entry.getName();
                entryNameToLower = entryName.toLowerCase();
                
                // As in insertArchive, lib/ jars go to a temporary directory only so the module
                // class can be loaded.
                if (entryNameToLower.startsWith("lib/"))
                {
                    if (!entry.isDirectory())
                    {
                        if (libDir == null)
                        {
                            libDir = AntRunner.createOutputDirectory();
                        }
                        // copy
                        FileUtil.copy(zip, new File(libDir, FileUtil.getName(entryNameToLower)));
                    }
                    continue;
                }
                
                if (entryNameToLower.startsWith("files/"))
                {
                    filename = entryName.substring(6);
                    filenameToLower = filename.toLowerCase();
                    
                    ret = new File(appDir, filename);
                    
                    // An entry outside the application directory aborts the whole uninstall; files
                    // removed for earlier entries stay removed.
                    checkInsideDirectory(appDir, ret);
                    
                    if (entry.isDirectory())
                    {
                        continue;
                    }
                    
                    // Jars in the application's libs folder are only collected here and deleted
                    // later, after the manager has been released and while these paths are on its
                    // ignore list.
                    if (filenameToLower.startsWith("libs/") && 
                       (FileUtil.like(filenameToLower, "libs/*/*.jar") || 
                        FileUtil.like(filenameToLower, "libs/*.jar")))
                    {
                        restartRequired = true;
                        fileList.add(ret);
                        
                        continue;
                    }

                    // Other files are deleted at once; one that cannot be deleted is scheduled for
                    // deletion at JVM exit and logged, and the uninstall continues.
                    if (ret.exists())
                    {
                        if (ret.delete() == false)
                        {
                            ret.deleteOnExit();
                            error("Can't delete '", ret, "', try to delete on exit!");
                        }
                    }
                    
                    continue;
                }
                
                if (FileUtil.like(entryNameToLower, "visionx/*.jar"))
                {
                    restartRequired = true;
            	    // visionx jars are located by file name in the module library directory and
            	    // deleted later with the other collected jars.
            	    fileList.add(new File(pAppManager.getModuleLibDir(), FileUtil.getName(entryName)));
                }
            }
            
            // The archive is closed before the deferred deletions, and the references are cleared
            // so the finally block finds nothing open.
            CommonUtil.close(zip, fins);
            zip = null;
            fins = null;
                        
            if (fileList.size() > 0)
            {
                // The absolute paths stay on the manager's ignore list during the release and the
                // deletions, and the finally block clears the list even when deletion throws.
                List<String> filesToIgnore = new ArrayUtil<String>();
                 
                for (File iterationFile : fileList)
                {
                    // ignore the file
                    filesToIgnore.add(iterationFile.getAbsolutePath()); 
                }
                 
                AppManager.ignore(pAppManager.getApplicationName(), filesToIgnore);
                try
                {
                    pAppManager.release();
                    
                    for (int i = 0, cnt = fileList.size(); i < cnt; i++)
                    {
                        ret = fileList.get(i); 
                        // Missing files are skipped; undeletable ones are scheduled for deletion
                        // at exit and logged.
                        if (ret.exists() && ret.delete() == false)
                        {
                            ret.deleteOnExit();
                            error("Can't delete '", ret, "', try to delete on exit!");
                        }
                    }
                }
                finally
                {
                    // clear ignore list
                    AppManager.ignore(pAppManager.getApplicationName(), null);
                }
            }
            
            // uninstall components
            if (pClassName != null && libDir != null)
            {
                // get DB user and password
                DataSourceStorage dbStorage = new DataSourceStorage();    
                // As in installing, components run only when CLASS was set and lib/ jars were
                // found, using the first data source with SECURITYMANAGER "Y".
                dbStorage.open();
                List<IBean> dbUsers = null;
                
                try
                {
                    dbUsers = dbStorage.fetchBean(new Equals("APPL_ID", pAppManager.getApplicationName()), null, 0, -1);
                }
                finally
                { 
                    dbStorage.close();
                }
                
                IBean dbData = null;
                
                for (int i = 0, anz = dbUsers.size(); i < anz && dbData == null; i++)
                {
                    IBean source = dbUsers.get(i);
                    if ("Y".equals(source.get("SECURITYMANAGER")))
                    {
                        dbData = source;
                    }
                }
                
                if (dbData == null)
                {
                    // cant find security manager
                    throw new ModelException("Can't uninstall module because SecurityManager datasource was not found!");
                }
                DBManipulation dbManip = DBManipulation.getDBManipulationFromUrlAndUsername((String)dbData.get("URL"), (String)dbData.get("USERNAME"), (String)dbData.get("PASSWORD"));
                

                // Extract the values from the descriptor
                row = new DataRow(this.getRowDefinition());
                try
                {
                    // The descriptor is read again from the archive file into a fresh row, since
                    // the caller passed only the path and the class.
                    InputStream secInputStream = new FileInputStream(pFilePath);
                    try
                    {
                        readModuleDescriptor(secInputStream, row);
                    }
                    finally
                    {
                        CommonUtil.close(secInputStream);
                    }
                }
                catch (Exception e)
                {
                    debug(e);
                    
                    throw new ModelException("Invalid module archive.");
                }
                
                // pUpdating reaches the module so it can tell a removal from a replacement.
                context = new VisionXModuleContext(row, pAppManager.getApplicationName(), dbManip, pUpdating);
                
                // AppClassLoader
                appClassLoader = new AppClassLoader(getClass().getClassLoader());
                
                FileSearch jarSearch = new FileSearch();
                jarSearch.search(libDir, false, new String[] {"*.jar"});
                
                for (String pathName : jarSearch.getFoundFiles())
                {
                    appClassLoader.addRepository(pathName);
                }
                
                try
                {
                    // instantiate class
                    Class<?> moduleClass = appClassLoader.loadClass(pClassName);
                    module = (IModule)moduleClass.newInstance();
                    
                    module.uninstall(context);
                }
                finally
                {
                    // The loader is cleared and closed whether uninstall succeeds or throws; a
                    // module failure still propagates to the handler below.
                    appClassLoader.clear();
                    CommonUtil.close(appClassLoader);
                    appClassLoader = null;
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged and rethrown as ModelException; files already deleted stay
            // deleted, and the archive remains, so the row comes back on the next scan.
            error(("Module uninstallation failed!"), e);

            if (e instanceof ModelException)
            {
                throw (ModelException)e;
            }
            ModelException mEx = new ModelException("Module uninstallation failed!");
            mEx.setStackTrace(e.getStackTrace());
            throw mEx;
        }
        finally
        {
            CommonUtil.close(zip, fins);
            zip = null;
            fins = null;
            
            if (libDir != null)
            {
                libDir.delete();
            }
        }

        // Runs only after success, pruning directories left empty by the deletions.
        FileUtil.deleteEmpty(pAppManager.getClientSourceDir(), new String[] {"!*/.*"});
        FileUtil.deleteEmpty(pAppManager.getServerSourceDir(), new String[] {"!*/.*"});

        // check if we need to delete the original archive
        if (moduleFile.delete() == false)
        {
            // An archive that cannot be deleted is scheduled for deletion at exit, and the call
            // still fails although the module's files are gone.
            moduleFile.deleteOnExit();
            
            throw new ModelException("Can't delete module archive '" + moduleFile 
                    + "'");
        }
    }

    /**
     * Reinstalls all modules for the given application.
     * @param pApplicationName the application name
     * @throws Exception if reinstalling failed
     */
    public void reinstallModules(String pApplicationName) throws Exception
    {
        // The same APPL_ID condition selects this storage's module rows and the application's data
        // sources.
        Equals pattern = new Equals("APPL_ID", pApplicationName);
        List<IBean> modules = fetchBean(pattern, null, 0, -1);
        
        DataSourceStorage dbStorage = new DataSourceStorage();    
        dbStorage.open();
        List<IBean> dbUsers = null;
        
        try
        {
            dbUsers = dbStorage.fetchBean(pattern, null, 0, -1);
        }
        finally
        { 
            dbStorage.close();
        }
        
        IBean dbData = null;
        
        for (int i = 0, anz = dbUsers.size(); i < anz && dbData == null; i++)
        {
            IBean source = dbUsers.get(i);
            if ("Y".equals(source.get("SECURITYMANAGER")))
            {
                dbData = source;
            }
        }
        
        // One security manager data source serves all modules; without it nothing is reinstalled.
        if (dbData == null)
        {
            // no data source for the master security available
            throw new ModelException("Can't install module because SecurityManager datasource was not found!");
        }
        
        DBManipulation dbManip = DBManipulation.getDBManipulationFromUrlAndUsername((String)dbData.get("URL"), (String)dbData.get("USERNAME"), (String)dbData.get("PASSWORD"));
        
        // The file search and the descriptor row are shared by all modules and reset for each
        // module below.
        FileSearch jarSearch = new FileSearch();
        DataRow row = new DataRow(this.getRowDefinition());
                
        for (IBean module : modules)
        {
            // load modules
            String className = (String)module.get("CLASS");
            
            ZipInputStream zip = null;
            InputStream ins = null;

            File libDir = null;
    
            IModule mod = null;

            AppClassLoader appClassLoader = null;

            VisionXModuleContext context = null;
            
            try
            {
                // extract libraries

                ins = ((IFileHandle) module.get("PACKAGE")).getInputStream();
                zip = new ZipInputStream(ins);
                
                ZipEntry entry;
                String entryName;
                String entryNameToLower;
                
                while ((entry = zip.getNextEntry()) != null)
                {
                    entryName = entry.getName();
                    entryNameToLower = entryName.toLowerCase();
                    
                    if (entryNameToLower.startsWith("lib/"))
                    {
                        if (!entry.isDirectory())
                        {
                            if (libDir == null)
                            {
                                libDir = AntRunner.createOutputDirectory();
                            }
                            // copy
                            FileUtil.copy(zip, new File(libDir, FileUtil.getName(entryNameToLower)));
                        }
                    }
                }
                
                // AppClassLoader
                appClassLoader = new AppClassLoader(getClass().getClassLoader());
                
                // Drops the hits of the previous module so its jars are not added to this module's
                // loader.
                jarSearch.clear();
                jarSearch.search(libDir, false, new String[] {"*.jar"});
                
                for (String pathName : jarSearch.getFoundFiles())
                {
                    appClassLoader.addRepository(pathName);
                }
            
                // Extract the values from the descriptor
                row.setValues(null, null);
                try
                {
                    // After the row reset above, the descriptor is read from a second stream of
                    // the package handle, so no value carries over from the previous module.
                    InputStream secInputStream = ((IFileHandle) module.get("PACKAGE")).getInputStream();
                    try
                    {
                        readModuleDescriptor(secInputStream, row);
                    }
                    finally
                    {
                        CommonUtil.close(secInputStream);
                    }
                }
                catch (Exception e)
                {
                    debug(e);
                    
                    throw new ModelException("Invalid module archive.");
                }
                
                // Reinstallation always runs in update mode.
                context = new VisionXModuleContext(row, pApplicationName, dbManip, true);
                
                // instantiate class
                Class<?> moduleClass = appClassLoader.loadClass(className);
                mod = (IModule)moduleClass.newInstance();
                
                try
                {
                    // The old installation is removed first, and any Throwable there is ignored so
                    // install still runs.
                    mod.uninstall(context);
                }
                catch (Throwable th)
                {
                    // remove old one ignore exception
                }
                mod.install(context);
            }
            catch (Exception e)
            {
                // A failed module is uninstalled and its error dropped, so one broken module does
                // not stop the others, and the caller gets no exception for it.
                if (mod != null)
                {
                    try
                    {
                        mod.uninstall(context);
                    }
                    catch (Exception th)
                    {
                        //ignore
                    }
                }
            }
            finally
            {
                // For each module the loader is cleared, the streams are closed and the temporary
                // lib directory is removed, whatever the outcome.
                if (appClassLoader != null)
                {
                    appClassLoader.clear();
                    appClassLoader = null;
                }

                CommonUtil.close(zip, ins);
                ins = null;
                zip = null;

                if (libDir != null)
                {
                    libDir.delete();
                }
            }
        }
    }

    /*#####################################################**
    ** Setter & Getter Methods
    **#####################################################*/

    /**
     * Sets the module directory.
     * 
     * @param pModuleDir the module directory
     */
    public void setModuleDir(File pModuleDir)
    {
        // Only scanning uses this directory; install picks its archive location from the
        // application manager, and uninstall works from PATH.
        moduleDir = pModuleDir;
    }

    /**
     * Gets the module directory.
     * 
     * @return the module directory
     */
    public File getModuleDir()
    {
        // Null until set, and scanning then falls back to the application's module directory.
        return moduleDir;
    }

    /**
     * Gets the restart required behavior.
     * 
     * @return the restart required behavior
     */
    public boolean isRestart()
    {
        // Reflects only the most recent insert, update or uninstall, since each of them resets it.
        return restartRequired;
    }
}
