package com.obnodor.visionx.wizards.report.generator;

import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;

import java.util.List;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * The <code>AbstractReportGenerator</code> implements the
 * abstract report generator.
 * 
 */
public abstract class AbstractReportGenerator
{

  /** The WizardManager. */
  private WizardManager wizardManager;

  /** The application name. */
  private String applicationName;
  
  /** The work screen name. */
  private String workScreenName;
  
  /** The used unique field names. */
  private List<String> uniqueFieldNames;
  
  /** The used unique loop names. */
  private List<String> uniqueLoopNames;
  
  /**
   * Creates an new instance of <code>AbstractReportGenerator</code>.
   * 
   * @param pWizardManager the wizard manager
   * @param pApplicationName the application name
   * @param pWorkScreenName the work screen name
   */
  public AbstractReportGenerator(WizardManager pWizardManager, String pApplicationName, String pWorkScreenName)
  {
    // Both name lists start empty and are per instance, so uniqueness of field and loop names only
    // holds within one generator object.
    uniqueFieldNames = new ArrayUtil<String>();
    uniqueLoopNames = new ArrayUtil<String>();
    
    wizardManager = pWizardManager;
    applicationName = pApplicationName;
    workScreenName = pWorkScreenName;
  }
  
  /**
   * Creates the report template.
   * 
   * @param pParameter the report template parameter
   * @return the report template
   * @throws Throwable if the creation fails.
   */
  public abstract IFileHandle createTemplate(Object... pParameter) throws Throwable;
  
  /**
   * Creates the report screen action.
   * 
   * @param pFileHandle the report template file handle
   * @param pDataBooks the needed server databooks
   * @param pParameter the parameter for the action creation
   * @throws Throwable if the creation fails.
   */
  public abstract void createAction(IFileHandle pFileHandle, IDataBook[] pDataBooks, Object... pParameter) throws Throwable;  
  
  /**
   * The WizardManager.
   * 
   * @return the WizardManager.
   */
  public WizardManager getWizardManager()
  {
    return wizardManager;
  }
  
  /**
   * Gets the application name.
   * 
   * @return the application name
   */
  public String getApplicationName()
  {
    return applicationName;
  }
  
  /**
   * Gets the work screen name.
   * 
   * @return the work screen name
   */
  public String getWorkScreenName()
  {
    return workScreenName;
  }
  
  /**
   * Gets the current WizardFrame.
   * 
   * @return the current WizardFrame.
   */
  public WizardFrame getWizardFrame()
  {
    return wizardManager.getCurrentWizardFrame();
  }
  
  /**
   * Gets the server side databook with the given name.
   * 
   * @param pName the server databook name
   * @return the recieved databook
   */
  public IDataBook getDataBook(String pName)
  {
    return wizardManager.getDataBook(pName);
  }
  
  /**
   * Formats the method name by add an increating suffix if the method already
   * exists.
   * 
   * @param pMethodPrefix the method prefix
   * @param pLifeCycleObjects the life cycle objects
   * @return the formated method object
   * @throws Exception if the methdo creation fails
   */
  protected String getUniqueMethodName(String pMethodPrefix, IDataBook pLifeCycleObjects) throws Exception
  {
    // Numbering starts at 2 so the first clash yields e.g. "getListReport2..." next to the
    // unsuffixed original.
    int                     i = 2;
    String                  methodName = pMethodPrefix;
    
    //check the existing actions
    while (pLifeCycleObjects.searchNext(new Equals("NAME", methodName)) >= 0)
    {
      // The suffix is placed after "Report" via replace, not appended; a prefix without "Report"
      // never changes, and the loop would not end while that name exists.
      methodName = pMethodPrefix.replace("Report", "Report" + i);
      
      i++;
    }
    
    return methodName;
  }
  
  /**
   * add an import to the given databook.
   * 
   * @param pClassName the class name
   * @param pImports the imports
   * @throws Exception if the import fails
   */
  protected void addImport(String pClassName, IDataBook pImports) throws Exception
  {
    // A class name is inserted only if no row with the same IMPORT value is found, so repeated
    // calls add it once.
    if (pImports.searchNext(new Equals("IMPORT", pClassName)) < 0)
    {
      // The new row is left unsaved here; the caller saves the databook later.
      pImports.insert(false);

      pImports.setValue("IMPORT", pClassName);
    }
  }
  
  /**
   * Gets the short filename
   * 
   * @param pFilename the filename
   * @return the short filename
   */
  protected String getShortFilename(String pFilename)
  {
    // A null filename is returned unchanged.
    if (pFilename != null)
    {
      int index = pFilename.indexOf('$');

      //filter everything up to the '$'
      if (index >= 0)
      {
        // Everything up to and including the first '$' is dropped, e.g. "a$b[x].odt" becomes
        // "b[x].odt".
        pFilename = pFilename.substring(index + 1);
      }
      
      //filter the part in square brackets
      index = pFilename.indexOf('[');
      
      if (index >= 0)
      {
        int to = pFilename.indexOf(']', index + 1);
        
        if (to >= 0)
        {
          // Only the first bracketed part is removed, brackets included: "b[x].odt" becomes
          // "b.odt". An unclosed '[' leaves the name as is.
          pFilename = pFilename.substring(0, index) + pFilename.substring(to + 1);
        }
      }
    }
    
    return pFilename;
  }
  
  /**
   * Creates the default report parameter.
   * 
   * @param pParameters the additional parameters
   * @return the created parameter array
   */
  protected Object[] createParameters(Object... pParameters)
  {
    // Result layout is [applicationName, workScreenName, extra parameters...]; an empty call gives
    // a two-element array.
    Object[] parameters = new Object[pParameters.length + 2];

    System.arraycopy(pParameters, 0, parameters, 2, pParameters.length);
    
    parameters[0] = applicationName;
    parameters[1] = workScreenName;
    
    return parameters;
  }
  
    /**
   * Returns an unique fieldname.
   * 
   * @param pFieldname the fieldname
   * @return the fieldName
   */
  protected String getUniqueFieldName(String pFieldname)
  {
    // Duplicates get a plain number starting at 1: "name", "name1", "name2".
    int counter = 1;
    
    String fieldName = pFieldname;
    
    while (uniqueFieldNames.contains(fieldName))
    {
      fieldName = pFieldname + counter++;
    }
    
    // The returned name is recorded, so a later call with the same input gets a new suffix.
    uniqueFieldNames.add(fieldName);
    
    return fieldName;
  }
  
  /**
   * Returns an unique loop name.
   * 
   * @param pLoopname the loop name
   * @return the loop Name
   */
  protected String getUniqueLoopName(String pLoopname)
  {
    // Duplicate loop names get "(2)", "(3)" and so on appended, e.g. "Orders", "Orders(2)".
    int counter = 2;
    
    String loopname = pLoopname;
    
    while (uniqueLoopNames.contains(loopname))
    {
      loopname = pLoopname + "(" + (counter++) + ")";
    }
    
    uniqueLoopNames.add(loopname);
    
    return loopname;
  }  
  
}   // AbstractReportGenerator
