/*
 * Keeps an application's lifecycle objects in a data book: the application object (type A), the
 * master session (type S) and workscreens (type W). loadData builds the rows from compiled server
 * classes that extend GenericBean, and sorts them into types using the two lifecycle properties of
 * the application zone. insert writes a new source file from a template. update rewrites and
 * relocates the source file and resets the properties. delete clears the property and removes the
 * file. searchBook is created in open and is reloaded by insert, so that no second A or S object
 * can be added; open must have run before an insert of type S or A.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.util.ClassUtil;
import com.obnodor.visionx.util.Problem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Not;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.persist.DataSourceException;

/**
 * Class for reading and writing class details about the LifeCycle Objects.
 */
public class LifeCycleObjectStorage extends AbstractManagedClassStorage
{

    /** the data book for searching */
    private MemDataBook searchBook;

    // ******************************************************************************************
    // Overrides
    // ******************************************************************************************

    /**
     * {@inheritDoc}
     */
    public RowDefinition getRowDefinition() throws ModelException
    {
        // Seven string columns; the index-based calls below rely on this order: 0 APPL_ID, 1 NAME,
        // 2 CLASSNAME, 4 TYPE.
        RowDefinition rowDefinition = new RowDefinition();
        rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SUPERCLASS", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("DESCRIPTION", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));

        // A row is identified by application and class name, so one class can appear only once per
        // application.
        rowDefinition.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "CLASSNAME"});

        // Indexes 0, 1 and 2 are required; SUPERCLASS (3), DESCRIPTION (5) and PATH (6) may stay
        // null.
        rowDefinition.getColumnDefinition(0).setNullable(false);
        rowDefinition.getColumnDefinition(1).setNullable(false);
        rowDefinition.getColumnDefinition(2).setNullable(false);
        // TYPE is required but read-only for editing; insert fills it in itself when a new row
        // arrives without one.
        rowDefinition.getColumnDefinition(4).setNullable(false);
        rowDefinition.getColumnDefinition(4).setReadOnly(true);

        // The default view leaves out PATH, which the storage sets itself from the source or class
        // file location.
        rowDefinition.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "NAME", "CLASSNAME",
                "SUPERCLASS", "TYPE", "DESCRIPTION"}));

        return rowDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insert(AppManager pAppMgr, DataBookEvent de) throws ModelException
    {
        IDataRow row = de.getChangedDataBook();

        // The result holds the class name parts that getSourceFileForClass turns into a file path,
        // the same form ClassUtil.splitName gives in update.
        String[] packageNameParts = checkModification(
                pAppMgr.getApplicationName(),
                (String)row.getValue("NAME"),
                (String)row.getValue("CLASSNAME"));

        // Declared outside the try so the finally block can close the stream whichever type branch
        // opened it.
        InputStream isTemplate = null;

        // Read before the try because the type is still needed after the finally block to choose
        // which property to save.
        String type = (String)row.getValue("TYPE");

        try
        {
            String superClass = (String)row.getValue("SUPERCLASS");

            // workscreen is default
            if (type == null)
            {
                // A row without a type becomes a workscreen; the resolved type is written back to
                // the row after the file is saved.
                type = "W";
            }

            // Workscreen
            if ("W".equals(type))
            {
                // getTemplate takes a handler id from the zone configuration and a default file
                // path, and returns the template content as a stream.
                isTemplate = pAppMgr.getTemplate(
                        "/application/template/server/workscreen",   // Handler Id (@id)
                        "/src/server/WorkScreen.java"); // Default file

                if (superClass == null)
                {
                    // A workscreen without a superclass extends the configured master session
                    // class; if that property is unset too, superClass stays null.
                    superClass = pAppMgr.getApplicationZone().getProperty("/application/lifecycle/mastersession");
                }
            }
            // Sessionobject
            else if ("S".equals(type))
            {
                // check if an masterSession lifeCycleObject is already present
                searchBook.close();
                // Close and reopen to drop the rows of the previous search, then reload from the
                // compiled classes so the check sees the current state.
                searchBook.open();
                loadData(pAppMgr, searchBook);


                // Looks for another S row with a different class name; a result of 0 or more means
                // one exists, while re-inserting the same class name passes.
                if (searchBook.searchNext(new Equals("TYPE", "S").and(new Not(
                        new Equals("CLASSNAME", (String)row.getValue("CLASSNAME"))))) >= 0)
                {
                    throw new ModelException("A Session LifeCycle object is already present!");
                }

                isTemplate = pAppMgr.getTemplate(
                        "/application/template/server/session",   // Handler Id (@id)
                        "/src/server/Session.java"); // Default file

                if (superClass == null)
                {
                    // A session without a superclass extends the configured application class.
                    superClass = pAppMgr.getApplicationZone().getProperty("/application/lifecycle/application");
                }
            }
            // ApplicationObject
            else if ("A".equals(type))
            {

                // check if an application lifeCycleObject is already present
                searchBook.close();
                // Same fresh reload as for sessions, because searchBook keeps no rows between
                // inserts.
                searchBook.open();
                loadData(pAppMgr, searchBook);

                // loadData also marks a class ending in ".Application" as A while the property is
                // unset, so such a class blocks a second application object.
                if (searchBook.searchNext(new Equals("TYPE", "A").and(new Not(
                        new Equals("CLASSNAME", (String)row.getValue("CLASSNAME"))))) >= 0)
                {
                    throw new ModelException("An Application LifeCycle object is already present!");
                }

                isTemplate = pAppMgr.getTemplate(
                        "/application/template/server/application",   // Handler Id (@id)
                        "/src/server/Application.java"); // Default file

                if (superClass == null)
                {
                    // GenericBean is the base that loadData requires of every listed lifecycle
                    // object.
                    superClass = "com.obnodor.rad.server.GenericBean";
                }
            }
            // other types are not allowed
            else
            {
                // Any type other than W, S or A is rejected; like every exception in this block,
                // it is rewrapped as "Insert failed!".
                throw new ModelException("LifeCycle Type '" + type + "' is not allowed!");
            }

            File fSourceFile = ClassUtil.getSourceFileForClass(pAppMgr.getServerSourceDir(),
                    packageNameParts);

            // An existing source file is never overwritten by an insert.
            if (fSourceFile.exists())
            {
                throw new ModelException("Class '" + row.getValue("CLASSNAME") + "' already exists!");
            }

            // The template is parsed, then the class name, comment and superclass are replaced
            // before saving to the new location.
            SimpleSourceFile csf = new SimpleSourceFile(isTemplate);
            csf.setClassName((String)row.getValue("CLASSNAME"));
            csf.setClassComment((String)row.getValue("DESCRIPTION"));
            csf.setSuperClass(superClass);

            csf.saveAs(fSourceFile);

            // SUPERCLASS is read back from the source file object, not from the local variable, so
            // the row matches what was written.
            row.setValues(new String[] {"PATH", "TYPE", "SUPERCLASS" }, new String[] {fSourceFile.getAbsolutePath(), type, csf.getSuperClass()});
        }
        catch (Exception e)
        {
            throw new ModelException("Insert failed!", e);
        }
        finally
        {
            // Errors while closing are ignored so they cannot replace the outcome of the insert.
            if (isTemplate != null)
            {
                try
                {
                    isTemplate.close();
                }
                catch (Exception e)
                {
                    // Nothing
                }
            }
        }

        // Save the properties
        try
        {
            // Properties change only after the source file exists; a W insert touches no property,
            // and an S insert replaces the master session class name.
            if ("S".equals(type))
            {
                pAppMgr.getApplicationZone().setProperty("/application/lifecycle/mastersession", (String)row.getValue("CLASSNAME"));
            }
            else if ("A".equals(type))
            {
                pAppMgr.getApplicationZone().setProperty("/application/lifecycle/application", (String)row.getValue("CLASSNAME"));
            }
        }
        catch (Exception e)
        {
            throw new ModelException("Configuration update failed!", e);
        }

        // Marks the application as changed once both the file and the configuration are done.
        pAppMgr.setModified();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(AppManager pAppMgr, DataBookEvent de) throws ModelException
    {
        // The original row holds the values before the edit and the changed row the new ones; both
        // class names are needed to move the file.
        IDataRow original = de.getOriginalDataRow();
        IDataRow changed  = de.getChangedDataBook();

        String oldCN = (String)original.getValue("CLASSNAME");
        String newCN = (String)changed.getValue("CLASSNAME");

        // Only the new values go through checkModification; the old name is just split to find the
        // existing file.
        String[] oldPackageNameParts = ClassUtil.splitName(oldCN);
        String[] newPackageNameParts = checkModification(
                pAppMgr.getApplicationName(),
                (String)changed.getValue("NAME"),
                newCN);

        File fOldSourceFile = ClassUtil.getSourceFileForClass(
                pAppMgr.getServerSourceDir(), oldPackageNameParts);

        try
        {
            File fNewSourceFile = ClassUtil.getSourceFileForClass(pAppMgr.getServerSourceDir(),
                    newPackageNameParts);

            // The duplicate check runs only on a rename; keeping the name reuses the same file.
            if (!oldCN.equals(newCN))
            {
                // check for dup class names
                if (fNewSourceFile.exists())
                {
                    throw new ModelException("Class '" + newCN + "' already exists!");
                }
            }

            String oldType = (String)original.getValue("TYPE");
            String newType = (String)changed.getValue("TYPE");

            ApplicationZone applZone = pAppMgr.getApplicationZone();

            // Auto-save is turned off so that clearing the old property and setting the new one go
            // out in one save; the finally restores the previous flag even if saving fails.
            boolean saveImmediate = applZone.isSaveImmediate();
            applZone.setSaveImmediate(false);

            try
            {

                //Update the properties
                if (!oldType.equals(newType))
                {
                    // When the type changes away from A or S, the old property is cleared. For
                    // example, S to W clears mastersession and sets nothing.
                    if ("A".equals(oldType))
                    {
                        applZone.setProperty("/application/lifecycle/application", null);
                    }
                    else if ("S".equals(oldType))
                    {
                        applZone.setProperty("/application/lifecycle/mastersession", null);
                    }
                }

                // Runs even without a type change, so renaming an A or S object writes the new
                // class name into its property.
                if ("A".equals(newType))
                {
                    applZone.setProperty("/application/lifecycle/application", newCN);
                }
                else if ("S".equals(newType))
                {
                    applZone.setProperty("/application/lifecycle/mastersession", newCN);
                }

                applZone.save();
            }
            finally
            {
                applZone.setSaveImmediate(saveImmediate);
            }



            // The source is read from the old location before updateFile receives both the old and
            // new paths.
            SimpleSourceFile csf = new SimpleSourceFile(fOldSourceFile);

            csf.setClassName(newCN);
            csf.setClassComment((String)changed.getValue("DESCRIPTION"));
            csf.setSuperClass((String)changed.getValue("SUPERCLASS"));

            // updateFile, from the base class, gets both locations before the edited content is
            // saved at the new one.
            updateFile(pAppMgr, fOldSourceFile, fNewSourceFile);
            csf.saveAs(fNewSourceFile);

            pAppMgr.setModified();

            // PATH is refreshed because a rename moves the file to a different package path.
            changed.setValues(new String[] {"PATH"}, new String[] {fNewSourceFile.getAbsolutePath() });
        }
        catch (Exception e)
        {
            throw new ModelException("Update failed!", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(AppManager pAppMgr, DataBookEvent de) throws ModelException
    {
        // Delete works on the original row, since these are the values the stored file and
        // property were created from.
        IDataRow row = de.getOriginalDataRow();

        String[] packageNameParts = checkModification(
                pAppMgr.getApplicationName(),
                (String)row.getValue("NAME"),
                (String)row.getValue("CLASSNAME"));

        File fSource = ClassUtil.getSourceFileForClass(pAppMgr.getServerSourceDir(),
                packageNameParts);

        String type = (String)row.getValue("TYPE");

        try
        {
            if ("S".equals(type))
            {
                // Deleting the master session leaves the property empty, so a later S insert
                // passes its uniqueness check.
                pAppMgr.getApplicationZone().setProperty("/application/lifecycle/mastersession", null);
            }
            else if ("A".equals(type))
            {
                pAppMgr.getApplicationZone().setProperty("/application/lifecycle/application", null);
            }
        }
        catch (Exception e)
        {
            throw new ModelException("Configuration update failed!", e);
        }

        // The file is removed only after the property update succeeded; a configuration failure
        // throws before it and keeps the file.
        deleteFile(pAppMgr, fSource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadData(AppManager pAppMgr, MemDataBook pBook) throws ModelException
    {
        // Searches the class directory recursively; the second pattern selects .class files and
        // the first, marked with !, excludes matching paths.
        FileSearch searcher = new FileSearch();
        searcher.search(
                pAppMgr.getServerClassDir(),
                true,
                new String[] { "!*/.*", "*.class" });

        // Length of the class directory path plus one separator, used to cut each found path down
        // to a relative class path.
        int baseLength = pAppMgr.getServerClassDir().getAbsolutePath().length() + 1;

        AppClassLoader loader = pAppMgr.getServerClassLoader();
        Class<?> classMap = null;
        List<Problem> errors = null;
        try
        {
            // GenericBean, the base the object provider requires of life-cycle objects, is loaded
            // through the application's own class loader so the check compares the class they see.
            classMap = loader.loadClass("com.obnodor.rad.server.GenericBean");
        }
        catch (ClassNotFoundException e1)
        {
            // Without GenericBean no class can be classified, so the whole load aborts with an
            // unchecked exception.
            throw new RuntimeException(e1);
        }

        String applicationName = pAppMgr.getApplicationName();

        String applicationClass;
        String masterSessionClass;

        try
        {
            // Both properties are read once before the loop and compared with every class name
            // found.
            applicationClass = pAppMgr.getApplicationZone().getProperty("/application/lifecycle/application");
            masterSessionClass = pAppMgr.getApplicationZone().getProperty("/application/lifecycle/mastersession");
        }
        catch (Exception e)
        {
            throw new ModelException("Error accessing configuration!", e);
        }

        File sourceFile = pAppMgr.getServerSourceDir();

        for (String path : searcher.getFoundFiles())
        {
            Throwable error = null;

            // Strips the base and the 6-character ".class" suffix. Example: base "/srv/classes"
            // (12 chars, baseLength 13), "/srv/classes/a/b/C.class" gives "a/b/C", which becomes
            // "a.b.C".
            String name = path.substring(baseLength, path.length()-6).replace(File.separatorChar, '.');

            try
            {
                // Loaded through the application's own class loader, so the assignability test
                // compares classes from the same loader.
                Class<?> lifeCycleClass = loader.findClass(name);

                // Only classes that extend GenericBean are listed as life-cycle objects; other
                // compiled classes are skipped without a problem entry.
                if (classMap.isAssignableFrom(lifeCycleClass))
                {
                    String type;
                    // The application check comes first, so a class named in both properties
                    // becomes A. With the property unset, "com.x.Application" is also taken as A.
                    if (name.equals(applicationClass)
                        || (applicationClass == null && name.endsWith(".Application")))
                    {
                        type = "A";
                    }
                    else if (name.equals(masterSessionClass))
                    {
                        type = "S";
                    }
                    else
                    {
                        // Every other GenericBean subclass is listed as a workscreen.
                        type = "W";
                    }

                    // Drops the 5 characters "class" and appends "java", so "a/b/C.class" maps to
                    // "a/b/C.java" under the server source directory; the description is read from
                    // its class comment.
                    SimpleSourceFile content = new SimpleSourceFile(new File(sourceFile, path.substring(baseLength, path.length() - 5) + "java"));

                    // insert(false) adds a new row; setValues then fills the row that becomes
                    // selected.
                    pBook.insert(false);
                    // PATH here is the found class file path from the search, and a class without
                    // a superclass gets null for SUPERCLASS.
                    pBook.setValues(new String[] {"APPL_ID", "NAME", "CLASSNAME", "SUPERCLASS", "PATH", "DESCRIPTION", "TYPE"},
                                    new Object[] {applicationName, lifeCycleClass.getSimpleName(), name,
                                                  lifeCycleClass.getSuperclass() != null ? lifeCycleClass.getSuperclass().getName() : null,
                                                  path, content.getClassComment(),
                                                  type});
                }
            }
            catch (ClassNotFoundException e)
            {
                // Load and read failures do not stop the scan; the error is kept and the file is
                // recorded as a problem below.
                error = e;
            }
            catch (NoClassDefFoundError e)
            {
                error = e;
            }
            catch (ClassFormatError e)
            {
                error = e;
            }
            catch (IOException e)
            {
                error = e;
            }

            if (error != null)
            {
                if (errors == null)
                {
                    // The list is created only on the first error, so setProblems receives null
                    // when every file loaded.
                    errors = new ArrayUtil<Problem>();
                }

                // Each problem carries the class file path, position 0 and the message of the
                // caught error.
                errors.add(new Problem(Problem.Type.Other, path, 0, error.getMessage()));
            }
        }

        // Reports the collected problems under this storage, or null when there were none.
        pAppMgr.setProblems(this, errors);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open() throws DataSourceException
    {
        // The guard makes a repeated open do nothing, so searchBook is created only once per open
        // state.
        if (!isOpen())
        {
            super.open();

            try
            {
                searchBook = new MemDataBook();
                searchBook.setName("search");
                // Uses the same row definition as the main data book, so the TYPE and CLASSNAME
                // conditions in insert apply to it.
                searchBook.setRowDefinition(getDataBook().getRowDefinition());
                searchBook.open();
            }
            catch (ModelException e)
            {
                // Failures of the search book surface as a DataSourceException from open.
                throw new DataSourceException("Can not open MemDataBook for search!", e);
            }
        }
    }

    // ******************************************************************************************
    // Methods
    // ******************************************************************************************
    /**
     * Gets the package name of this application.
     *
     * @param pAppMgr the {@link AppManager}
     * @return the package name
     */
    public static String getPackage(AppManager pAppMgr)
    {
        // Delegates to the file-based variant, using the file behind the application zone.
        return getPackage(pAppMgr.getApplicationZone().getFile());
    }

    /**
     * Gets the package name of this application.
     *
     * @param fApplicationZone the {@link File} of the applicationzone
     * @return the package name
     */
    public static String getPackage(File fApplicationZone)
    {
        try
        {
            // Reads the zone XML file directly, so it also works without an AppManager.
            XmlNode xRoot = new XmlWorker().read(fApplicationZone);
            // The master session class is preferred, and the application class is used only when
            // that node is empty.
            String lifeCycleClassName = xRoot.getNodeValue("/application/lifecycle/mastersession");
            if (StringUtil.isEmpty(lifeCycleClassName))
            {
                lifeCycleClassName = xRoot.getNodeValue("/application/lifecycle/application");
            }

            if (StringUtil.isEmpty(lifeCycleClassName))
            {
                // Neither lifecycle property is set, so no package can be derived.
                return null;
            }

            // The package is everything before the last dot. Example: "com.acme.app.Session" gives
            // "com.acme.app"; a name without a dot gives null.
            int index = lifeCycleClassName.lastIndexOf('.');
            if (index < 0)
            {
                return null;
            }

            return lifeCycleClassName.substring(0, index);
        }
        catch (Exception e)
        {
            // Any read or parse failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
