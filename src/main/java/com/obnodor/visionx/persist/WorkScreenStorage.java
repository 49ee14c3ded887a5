/*
 * Keeps an in-memory data book of client work screen classes in step with their Java source files.
 * Loading scans the compiled classes in the client class directory, keeps those that implement the
 * work screen interface and have a matching source file, and reads their superclass, interfaces
 * and class comment. Insert writes a new source file from a template, update rewrites and possibly
 * renames an existing one, and delete removes it; insert and update then write PATH, SUPERCLASS
 * and INTERFACES back into the row. Before any rows are loaded, a license file must pass
 * verification, and its information is stored in LicenseAccess.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.LicenseException;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.util.ClassUtil;
import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.util.Problem.Type;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

import org.apache.commons.codec.binary.Base64;

/**
 * The {@code WorkScreenStorage} manages work screen classes.
 */
public class WorkScreenStorage extends AbstractManagedClassStorage
{
  
  /** Whether licence is already checked. */
  private boolean licenseChecked = false;
  
  /**
   * {@inheritDoc}
   */
  public RowDefinition getRowDefinition() throws ModelException
  {
    // Column order matters: the nullable settings below address columns by index, so 0 to 2 are
    // APPL_ID, NAME and CLASSNAME.
    RowDefinition rowDefinition = new RowDefinition();
    
    rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("SUPERCLASS", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("INTERFACES", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("DESCRIPTION", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("TEMPLATE", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("TEMPLATE_CLASSNAME", new StringDataType()));
    
    // A class is identified per application, so the same class name may occur once for each
    // APPL_ID.
    rowDefinition.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "CLASSNAME"});
    
    rowDefinition.getColumnDefinition(0).setNullable(false);
    rowDefinition.getColumnDefinition(1).setNullable(false);
    rowDefinition.getColumnDefinition(2).setNullable(false);
    
    // The default view omits PATH, although load, insert and update all fill it.
    rowDefinition.setColumnView(null, new ColumnView(
        new String[] {"APPL_ID", "NAME", "CLASSNAME", "SUPERCLASS", "INTERFACES", "DESCRIPTION",
          "TEMPLATE", "TEMPLATE_CLASSNAME"}
        ));
    
    return rowDefinition;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void insert(AppManager pManager, DataBookEvent pEvent) throws ModelException
  {
    IDataRow row = pEvent.getChangedDataBook();
    
    // The inherited check turns NAME and CLASSNAME into the class name parts that are used to
    // locate the source file below.
    String[] classNameData = checkModification(pManager.getApplicationName(), (String)row.getValue("NAME"), (String)row.getValue("CLASSNAME"));
    
    InputStream is = null;
    
    try
    {
      File fileClass = ClassUtil.getSourceFileForClass(pManager.getClientSourceDir(), classNameData);

      // Insert never overwrites an existing source file; the exception is wrapped as "Insert
      // failed!" by the catch below.
      if (fileClass.exists() == true)
      {
        throw new ModelException("Class '" + row.getValue("CLASSNAME") + "' already exists!");
      }

      String customTemplate   = (String)row.getValueAsString("TEMPLATE");
      String customTemplateCN = (String)row.getValueAsString("TEMPLATE_CLASSNAME");

      // Without the Templates feature, only the built-in Header_and_FooterWorkScreen with an empty
      // TEMPLATE is kept. For example, TEMPLATE "x" or TEMPLATE_CLASSNAME "OtherWorkScreen" clears
      // both values, and the default template is used.
      if (LicenseAccess.getInstance().hasFeature(ProductFeature.Templates) == false)
      {
        if (customTemplate != null || "Header_and_FooterWorkScreen".equals(customTemplateCN) == false)
        {
          customTemplate = null;
          customTemplateCN = null;
        }
      }

      if (customTemplateCN != null)
      {
        File fileTemplates;

        // An empty TEMPLATE means the class comes from the product resources; otherwise it comes
        // from the named custom template's directory.
        if (StringUtil.isEmpty(customTemplate) == true)
        {
          fileTemplates = AppManager.getVisionX().getResourcesDir();
        }
        else
        {
          fileTemplates = ApplicationStorage.getTemplatePath(customTemplate);
        }

        File dirClient = new File(fileTemplates, "/src/client/");
        File file = new File(dirClient, customTemplateCN + ".java");

        // The canonical path check rejects a class name that resolves outside src/client. A
        // rejected or missing file leaves the stream null, which selects the default template.
        if (isInside(dirClient, file) && file.exists() == true)
        {
          is = new FileInputStream(file);
        }
      }

      if (is == null)
      {
        is = pManager.getTemplate("/application/template/client/workscreen", "/src/client/RemoteWorkScreen.java");
      }

      // The template is parsed from the stream; the class name and the comment from DESCRIPTION
      // replace the template's own before saving.
      SimpleSourceFile source = new SimpleSourceFile(is);

      source.setClassName((String)row.getValue("CLASSNAME"));
      source.setClassComment((String)row.getValue("DESCRIPTION"));
      source.setRefactoringMode(false);

      source.saveAs(fileClass);

      // The manager is marked modified only after the file has been saved, so a failed save leaves
      // it unchanged.
      pManager.setModified();

      // SUPERCLASS and INTERFACES are inherited from the template source, so they depend on the
      // template that was chosen.
      row.setValues(
          new String[]{"PATH",        "SUPERCLASS",          "INTERFACES"},
          new String[]{fileClass.getAbsolutePath(), source.getSuperClass(), source.getInterfaces()});      
    }
    catch (Exception e)
    {
      throw new ModelException("Insert failed!", e);
    }
    finally
    {
      // The template stream is closed on success and on failure. A failing close is ignored so
      // that it cannot replace the original exception.
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (Exception e)
        {
          //Ignore
        }
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void update(AppManager pManager, DataBookEvent pEvent) throws ModelException
  {
    IDataRow orig = pEvent.getOriginalDataRow();
    IDataRow row  = pEvent.getChangedDataBook();
    
    String origClassName = (String)orig.getValue("CLASSNAME");
    String className     = (String)row.getValue("CLASSNAME");
    
    // Any change to INTERFACES is rejected before a file is touched, so the row and the source
    // stay consistent.
    if (CommonUtil.equals(orig.getValue("INTERFACES"), row.getValue("INTERFACES")) == false)
    {
      throw new UnsupportedOperationException("Changing implemented interfaces is not supported!");
    }
    
    // The old file is located from the original class name without the modification check; only
    // the new name is checked.
    String[] origClassNameData = ClassUtil.splitName(origClassName);
    String[] classNameData     = checkModification(pManager.getApplicationName(), (String)row.getValue("NAME"), className);
    
    File fileOrigClass = ClassUtil.getSourceFileForClass(pManager.getClientSourceDir(), origClassNameData);
    
    try
    {
      File fileClass = ClassUtil.getSourceFileForClass(pManager.getClientSourceDir(), classNameData);
      
      // The existence check applies only when the class is renamed; saving under the same name
      // rewrites the same file.
      if (origClassName.equals(className) == false && fileClass.exists() == true)
      {
        throw new ModelException("Class '" + className + "' already exists!");
      }
      
      // The original source is parsed before updateFile is called, and its changed copy is saved
      // to the new path afterwards.
      SimpleSourceFile source = new SimpleSourceFile(fileOrigClass);
      
      source.setClassName(className);
      source.setClassComment((String)row.getValue("DESCRIPTION"));
      
      updateFile(pManager, fileOrigClass, fileClass);
      
      source.saveAs(fileClass);
      
      pManager.setModified();
      
      row.setValues(
          new String[]{"PATH",        "SUPERCLASS",          "INTERFACES"},
          new String[]{fileClass.getAbsolutePath(), source.getSuperClass(), source.getInterfaces()});      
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
  public void delete(AppManager pManager, DataBookEvent pEvent) throws ModelException
  {
    IDataRow row = pEvent.getOriginalDataRow();

    // The original row values are used, so the deleted file is the one that belongs to the loaded
    // class.
    String[] classNameData = checkModification(pManager.getApplicationName(), (String)row.getValue("NAME"), (String)row.getValue("CLASSNAME"));
    
    File fileClass = ClassUtil.getSourceFileForClass(pManager.getClientSourceDir(), classNameData);
    
    deleteFile(pManager, fileClass);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadData(AppManager pManager, MemDataBook pDataBook) throws ModelException
  {
    // The license check repeats on every load until it succeeds once for this instance. Any
    // Throwable inside it becomes "Invalid license!" and leaves the flag false.
    if (licenseChecked == false)
    {
      try
      {
        // The first candidate is license.xml in the directory of the application zone named
        // visionx.
        ApplicationZone zone = Configuration.getApplicationZone("visionx");
        File file = new File(zone.getDirectory(), "license.xml");
        
        Exception exc = new Exception();
        StackTraceElement[] stackTrace = exc.getStackTrace();
        
        if (stackTrace == null || stackTrace.length < 2)
        {
          throw exc;
        }
        
        // Unless the first stack frame's class is the one named here, a missing file is looked up
        // next in visionx/license.xml under the user's home, and then at the path in the
        // environment variable visionx_license.
        if ("com.obnodor.visionx.SecurityChecks".equals(stackTrace[0].getClassName()) == false)
        {
          if (file.exists() == false)
          {
            file = new File(System.getProperty("user.home"), "/visionx/license.xml");
          }
    
          if (file.exists() == false)
          {
            String sLicenseFile = System.getenv("visionx_license");
            
            if (sLicenseFile != null)
            {
              file = new File(sLicenseFile);
            }
          }
        }
        
        if (file.exists() == false)
        {
          throw new Exception();
        }
        
        XmlWorker xmlWorker = new com.obnodor.util.xml.XmlWorker();
        xmlWorker.setAutomaticDecrypt(true);
        
        XmlNode licenseNode = xmlWorker.read(file);

        // The data element holds Base64 text. Its bytes are read by UniversalSerializer as a
        // string, passed through AppManager.decode and parsed again as XML.
        byte[] cipherText = Base64.decodeBase64(licenseNode.getNode("/license/data").getValue());

        UniversalSerializer serializer = new UniversalSerializer();
        
        String info = AppManager.decode((String)serializer.read(new DataInputStream(new ByteArrayInputStream(cipherText))));

        XmlNode infoNode = xmlWorker.read(new ByteArrayInputStream(info.getBytes("UTF-8")));

        XmlNode info1 = infoNode.getNode("/information");
        XmlNode info2 = licenseNode.getNode("/license/information");
        
        // The information inside the data must match the plain information element exactly in its
        // string form.
        if (info1.toString().equals(info2.toString()) == false)
        {
          throw new Exception();
        }

        // Both values are comma-separated lists of patterns checked with StringUtil.like: the
        // version against the fixed string here, and the type case-insensitively.
        String sVersions = info1.getNodeValue("/version");
        String sTypes    = info1.getNodeValue("/type");

        String sVersion = "6.0.351";
        String sType    = "Desktop";
        boolean bContainsVersion = false;

        List<String> listVersions = StringUtil.separateList(sVersions, ",", true);

        // The loop condition stops at the first matching entry, so later entries are never tested.
        for (int i = 0, cnt = listVersions.size(); i < cnt && bContainsVersion == false; i++)
        {
          bContainsVersion = StringUtil.like(sVersion, listVersions.get(i));
        }

        if (bContainsVersion == false)
        {
          throw new Exception();
        }

        boolean bContainsType = false;

        List<String> listTypes = StringUtil.separateList(sTypes, ",", true);

        for (int i = 0, cnt = listTypes.size(); i < cnt && bContainsType == false; i++)
        {
          bContainsType = StringUtil.like(sType.toLowerCase(), listTypes.get(i).toLowerCase());
        }

        if (bContainsType == false)
        {
          throw new Exception();
        }

        // For Desktop, the servlet API, Tomcat and the Session class must all be found as class
        // resources, and Session must lie in the same directory as the servlet API.
        if ("Desktop".equalsIgnoreCase(sType) == true)
        {
          String sServletPath = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");

          //the servlet API has to be available
          if (sServletPath == null)
          {
            throw new Exception();
          }

          //Tomcat has to be available
          if (ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class") == null)
          {
            throw new Exception();
          }
          
          String sSessionPath = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");

          if (sSessionPath == null)
          {
            throw new Exception();
          }

          //the session class has to be in the same directory as the servlet API
          if (FileUtil.getDirectory(sSessionPath).equals(FileUtil.getDirectory(sServletPath)) == false)
          {
            throw new Exception();
          }
        }
        
        // The license information is stored in LicenseAccess; hasFeature calls, such as the one in
        // insert, read from it.
        LicenseAccess.getInstance().setInformation(file, info1, licenseNode.getNode("/license/embedded"));
      }
      catch (Throwable th)
      {
        throw new LicenseException("Invalid license!");
      }
      
      // The flag is set only after every check above has passed.
      licenseChecked = true;
    }
    
    FileSearch search = new FileSearch();
    //ignore directories (and subdirectories) starting with '.'
    search.search(pManager.getClientClassDir(), true, new String[]{"!*/.*", "*.class"});
    String prefix = pManager.getClientClassDir().getAbsolutePath();
    // The +1 skips the separator after the prefix. With the prefix /c and the file /c/a/X.class,
    // the substring is a/X.class; removing the 6 characters of ".class" and replacing separators
    // gives a.X.
    int startIndex = prefix.length() + 1;

    AppClassLoader cl = pManager.getClientClassLoader();

    List<Problem> problems = null;
    Class<?> ramWorkScreen = null;

    try 
    {
      // The interface is loaded through the client class loader, so isAssignableFrom compares
      // Class objects from the same loader as the application classes. A missing interface aborts
      // the load.
      ramWorkScreen = cl.loadClass("jvx.rad.application.IWorkScreen");
    } 
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException(e);
    }

    String applicationName = pManager.getApplicationName();
    
    File srcRoot = pManager.getClientSourceDir();
    
    for (String file : search.getFoundFiles())
    {
      // Swapping the directory prefix and replacing the 5 characters "class" with "java" maps
      // a/X.class to a/X.java in the source tree. Classes without a source file of their own, such
      // as a/X$Inner, are skipped.
      String java  = file.replace(pManager.getClientClassDir().getAbsolutePath(), pManager.getClientSourceDir().getAbsolutePath());
      String srcFile = java.substring(0, java.length() - 5) + "java";

      if (new File(srcFile).exists() == true)
      {
        String className = file.substring(startIndex, file.length() - 6).replace(File.separatorChar, '.');
      
        Throwable th = null;

        try
        {
          Class<?> c = cl.findClass(className);

          if (ramWorkScreen.isAssignableFrom(c))
          {
            // This rebuilds the same source path from srcRoot and the relative name, to read its
            // interfaces and class comment.
            SimpleSourceFile source = new SimpleSourceFile(new File(srcRoot, file.substring(startIndex, file.length() - 5) + "java"));

            pDataBook.insert(false);
            // SUPERCLASS here comes from the compiled class, and PATH holds the class file path;
            // insert and update store the source file path instead.
            pDataBook.setValues(
                new String[] {"APPL_ID",        "NAME",          "CLASSNAME", "SUPERCLASS",             "INTERFACES",         "DESCRIPTION",       "PATH"},
                new Object[]  {applicationName, c.getSimpleName(), className, c.getSuperclass() != null ? c.getSuperclass().getName() : null, source.getInterfaces(), source.getClassComment(), file});
          }
        }
        catch (ClassNotFoundException e)
        {
          th = e;
        }
        catch (NoClassDefFoundError e)
        {
          th = e;
        }
        catch (IOException e)
        {
          th = e;
        }

        if (th != null)
        {
          if (problems == null)
          {
            problems = new ArrayUtil<Problem>();
          }

          problems.add(new Problem(Type.Other, file, 0, th.getMessage()));
        }
      }
    }

    // When every class loaded, the problem list passed here is null.
    pManager.setProblems(this, problems);
  }
  
  /**
   * Gets whether the given file is located within the given directory.
   * 
   * @param pDirectory the directory
   * @param pFile the file
   * @return <code>true</code> if the file is located within the directory
   * @throws IOException if resolving the canonical paths fails
   */
  private static boolean isInside(File pDirectory, File pFile) throws IOException
  {
    String dir = pDirectory.getCanonicalPath();
    String path = pFile.getCanonicalPath();
    
    // The separator is appended so that a sibling such as /t/client2/X.java is not taken as being
    // inside /t/client.
    return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
  }
}
