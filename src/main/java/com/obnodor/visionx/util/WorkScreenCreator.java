package com.obnodor.visionx.util;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.WizardUtil;

import java.util.Map;
import java.util.Set;

import jvx.rad.application.genui.WorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.SubConnection;
import jvx.rad.type.bean.Bean;
import jvx.rad.ui.IComponent;
import jvx.rad.util.ExceptionHandler;

/**
 * Creates a work screen and all necessary design time and runtime data source definitions.
 */
public final class WorkScreenCreator
{
    private String               clientClassName;
    private String               clientName;
    private UIDesigner           designer;
    private IDataBook            applicationsBook;
    private IDataBook            dataSourcesBook;
    private IDataBook            lifeCycleBook;
    private IDataBook            serverPropertiesBook;
    private IDataBook            serverObjectsBook;
    private IDataBook            templatesBook;
    private IDataBook            workScreensBook;
    private String               sourceName;
    private String               serverClassName;
    private String               serverName;
    private SubConnection        subConnection;
    private WizardManager        wizardManager;
    private WorkScreen           workScreen;

    /**
     * Creates a new instance of <code>WorkScreenCreator</code>.
     * 
     * @param pWizardManager the current wizard manager
     * @param pSourceName the source name for the work screen
     */
    public WorkScreenCreator(WizardManager pWizardManager, String pSourceName)
    {
        sourceName = pSourceName;
        wizardManager = pWizardManager;
        applicationsBook = wizardManager.getDataBook("applications");
        dataSourcesBook = wizardManager.getDataBook("dataSources");
        lifeCycleBook = wizardManager.getDataBook("lifeCycleObjects");
        serverPropertiesBook = wizardManager.getDataBook("serverObjectProperties");
        serverObjectsBook = wizardManager.getDataBook("serverObjects");
        templatesBook = wizardManager.getDataBook("workScreenTemplates");
        workScreensBook = wizardManager.getDataBook("workScreens");
        
        // The package comes from the currently selected application row, so the class names are
        // fixed at construction; selecting another application later does not change them.
        String lPackage = getPackagePrefix() +"screens.";
        // The client name always ends in "WorkScreen" and the server name never does, so "Order"
        // and "OrderWorkScreen" both give client OrderWorkScreen and server Order in the same
        // screens package.
        clientName = ensureWorkScreenSuffix(sourceName);
        clientClassName = lPackage + clientName;
        serverName = stripWorkScreenSuffix(sourceName);
        serverClassName = lPackage + serverName;
    }
    
    /**
     * Gets the client class name.
     * 
     * @return the work screen class name
     */
    public String getClientClassName() 
    {
        return clientClassName;
    }
    
    /**
     * Gets the client name.
     * 
     * @return the client name without package information
     */
    public String getClientName()
    {
        return clientName;
    }
    
    /**
     * Gets the server class name.
     * 
     * @return the server class name
     */
    public String getServerClassName()
    {
        return serverClassName;
    }
    
    /**
     * Gets the server name.
     * 
     * @return the server name
     */
    public String getServerName()
    {
        return serverName;
    }

    /**
     * Adds an component to the work screen.
     * 
     * @param pComponent the component to add
     * @throws Throwable if loading the work screen or saving the UI changes goes wrong
     */
    public void addComponent(IComponent pComponent) throws Throwable
    {
        // Order matters: the sub connection must exist before the designer loads the screen
        // through it.
        if (subConnection == null)
        {
            openSubConnection();
        }
        if (designer == null)
        {
            loadDesigner();
        }
        if (workScreen == null)
        {
            loadWorkScreen();
        }
        // The screen is always reloaded here, even if it was loaded just above, so the new
        // component is added to the current design and not to a stale instance.
        workScreen = designer.loadWorkScreen(null, clientClassName, subConnection, null);
        // Everything in the screen is dropped first, so after this call the added component is the
        // only content, placed in the center.
        workScreen.removeAll();

        workScreen.add(pComponent, "Center");
                
        designer.saveComponentChanges(pComponent);
    }
    
    /**
     * Creates a new or updates an existing server object.
     * 
     * @param pTableName the table name
     * @throws ModelException if the operation goes wrong
     */
    public void createOrUpdateServerObject(String pTableName) throws ModelException
    {
        createOrUpdateServerObject(null, pTableName);
    }
    
    /**
     * Creates a new or updates an existing server object.
     * 
     * @param pTableName the table name
     * @param pProperties the server object properties
     * @throws ModelException if the operation goes wrong
     */
    public void createOrUpdateServerObject(String pTableName, Bean pProperties) throws ModelException
    {
        createOrUpdateServerObject(null, pTableName, null, pProperties);
    }
    
    /**
     * Creates a new or updates an existing server object.
     * 
     * @param pClassName the classname of the object type
     * @param pTableName the table name
     * @throws ModelException if the operation goes wrong
     */
    public void createOrUpdateServerObject(String pClassName, String pTableName) throws ModelException
    {
        createOrUpdateServerObject(pClassName, pTableName, null, null);
    }
    
    /**
     * Creates a new or updates an existing server object.
     * 
     * @param pClassName the classname of the object type
     * @param pTableName the table name
     * @param pMemberName the name of the member, or <code>null</code> to derive it from the table name
     * @param pProperties the server object properties
     * @throws ModelException if the operation goes wrong
     */
    public void createOrUpdateServerObject(String pClassName, String pTableName, String pMemberName, Bean pProperties) throws ModelException 
    {
        // An explicit member name takes precedence; when it is null or converts to an empty
        // string, the table name supplies the member name.
        String lMemberName = StringUtil.convertToMemberName(pMemberName);
        
        if (StringUtil.isEmpty(lMemberName))
        {
            lMemberName = StringUtil.convertToMemberName(pTableName);
        }
        
        // find server object
        int lRow = serverObjectsBook.searchNext(new Equals("NAME", lMemberName));

        // create
        if (lRow < 0) 
        {
            // A new row is inserted only when no match exists; otherwise the existing row is
            // selected, and the values below overwrite it in both cases.
            serverObjectsBook.insert(false);
        }
        // select
        else 
        {
            serverObjectsBook.setSelectedRow(lRow);
        }

        // set name and description
        serverObjectsBook.setValues(new String[]{"NAME", "TYPE", "DESCRIPTION", "INITIALIZER"},
                                    new Object[]{
                                    lMemberName,
                                    "com.obnodor.rad.persist.jdbc.DBStorage",
            "Gets the " + pTableName + " database storage.\n@throws Exception if the storage couldn't be initialized.\n@return the " + lMemberName + " storage.",
            "new DBStorage()"
                                  });

        // The server object row must be saved before its properties are written, because the
        // property rows are stored against the selected server object.
        serverObjectsBook.saveSelectedRow();

        String lDbAccess = "getDBAccess()";
        // With the security manager turned off, the storage uses an access method named after the
        // data source, for example "getDBAccessSales()" for a source converted to "Sales".
        if ("N".equals(dataSourcesBook.getValue("SECURITYMANAGER")))
        {
            lDbAccess = "getDBAccess" + StringUtil.convertToName(dataSourcesBook.getValueAsString("NAME")) + "()";
        }
        
        Bean lProperties = new Bean();
        
        if (pProperties != null)
        {
            // Caller properties are copied first, so the writebackTable and dBAccess values set
            // below always override them.
            lProperties.putAll(pProperties);
        }
        
        // The table name is stored in quotes because the value is written as a source code
        // expression, not as plain text.
        lProperties.put("writebackTable",  "\"" + pTableName + "\"");
        lProperties.put("dBAccess", lDbAccess);

        String[] lPropertyNames = new String[]{"PROPERTY_NAME", "PROPERTY_VALUE1"};
        
        // All existing properties are removed and rewritten, so properties not in the bean do not
        // survive an update.
        serverPropertiesBook.deleteAllRows();
        
        for (Map.Entry lEntry : (Set<Map.Entry>)(Set)lProperties.entrySet())
        {
            serverPropertiesBook.insert(false);
            serverPropertiesBook.setValues(lPropertyNames, new Object[]{lEntry.getKey(), lEntry.getValue()});
            serverPropertiesBook.saveSelectedRow();
        }
    }
    
    /**
     * Creates or update a work screen.
     * 
     * @param pTitle the work screen title
     * @throws ModelException if the work screen could not be created
     */
    public void createOrUpdateWorkScreen(String pTitle) throws ModelException
    {
        createOrUpdateWorkScreen(pTitle, "(Standard)");
    }
    
    /**
     * Creates or update a work screen.
     * 
     * @param pTitle the work screen title
     * @param pTemplate the template
     * @throws ModelException if the work screen could not be created
     */
    public void createOrUpdateWorkScreen(String pTitle, String pTemplate) throws ModelException
    {
        int lRow = workScreensBook.searchNext(new Equals("NAME", clientName));
        
        if (lRow < 0) 
        {
            // A row that is already being inserted is reused rather than inserting a second empty
            // row.
            if (!workScreensBook.isInserting())
            {
                workScreensBook.insert(false);
            }
        }
        else
        {
            workScreensBook.setSelectedRow(lRow);
        }
        
        // If the template name is missing, searchNext returns a negative row and reading the
        // template values depends on getDataRow for that index.
        int lTemplateRow = templatesBook.searchNext(new Equals("NAME", pTemplate));
        
        workScreensBook.setValues(
            new String[]{"TEMPLATE", "TEMPLATE_CLASSNAME"},
            templatesBook.getDataRow(lTemplateRow).getValues(new String[]{"TEMPLATE", "CLASSNAME"})
        );
        
        workScreensBook.setValue("NAME", clientName);
        workScreensBook.setValue("CLASSNAME", clientClassName);
        workScreensBook.setValue("TEXT", pTitle);
        workScreensBook.setValue("DESCRIPTION", "Import from Oracle Forms.");
        workScreensBook.saveSelectedRow();

        // The menu entry is added only when a new screen is created, so updating a screen never
        // duplicates its menu item.
        if (lRow < 0)
        {
            // The selected data source is saved and restored because adding the menu entry needs
            // the source that uses the security manager to be selected.
            int lApplicationRow = dataSourcesBook.getSelectedRow();
            
            dataSourcesBook.setSelectedRow(dataSourcesBook.searchNext(new Equals("SECURITYMANAGER", "Y")));
            
            // create new application menu entry
            WizardUtil.addDBWorkScreen(
                wizardManager, 
                pTitle, 
                clientClassName, 
                applicationsBook.getValueAsString("TITLE"), 
                "Administrator"
            );
            
            dataSourcesBook.setSelectedRow(lApplicationRow);
        }
        
        // The life cycle object is written on both create and update, so its class name always
        // matches the current server name.
        saveLifeCycleObject();
    }
    
    /**
     * Gets the current data source of this work screen.
     * 
     * @return the data source
     * @throws Throwable if gathering the data source goes wrong
     */
    public IDataSource getDataSource() throws Throwable
    {
        if (subConnection == null)
        {
            openSubConnection();
        }
        if (designer == null)
        {
            loadDesigner();
        }
        if (workScreen == null)
        {
            loadWorkScreen();
        }
        
        // The cast through Object lets a WorkScreen be cast to DataSourceWorkScreen; this fails at
        // runtime if the loaded screen is of a different type.
        return ((DataSourceWorkScreen)(Object)workScreen).getDataSource();
    }
    
    /**
     * Gets the work screen runtime instances.
     * 
     * @return the instances
     * @throws Throwable if gathering the instances went wrong
     */
    public SimpleJavaSource getInstances() throws Throwable
    {
        return (SimpleJavaSource)workScreensBook.getValue("INSTANCES");
    }
    
    /**
     * Gets the work screen.
     * 
     * @return the work screen
     */
    public WorkScreen getWorkScreen()
    {
        return workScreen;
    }
    
    /**
     * Ensures that a string ends with "WorkScreen".
     * 
     * @param pName the string that should but may not terminate with "WorkScreen"
     * @return the string that does terminate with "WorkScreen"
     */
    private String ensureWorkScreenSuffix(String pName)
    {
        if (!pName.endsWith("WorkScreen"))
        {
            return pName + "WorkScreen";
        }
        return pName;
    }
    
    /**
     * Saves a life cycle object for the server class.
     * 
     * @throws ModelException if the operation goes wrong
     */
    private void saveLifeCycleObject() throws ModelException
    {
        // The book is reloaded and fully fetched so that the search sees rows stored by earlier
        // calls and does not insert a duplicate.
        lifeCycleBook.reload();
        lifeCycleBook.fetchAll();
        
        int lRow = lifeCycleBook.searchNext(new Equals("NAME", serverName));

        if (lRow < 0) 
        {
            lifeCycleBook.insert(false);
        }
        else 
        {
            lifeCycleBook.setSelectedRow(lRow);
        }

        lifeCycleBook.setValue("NAME", serverName);
        lifeCycleBook.setValue("CLASSNAME", serverClassName);
        // Type "W" marks the life cycle object as belonging to a work screen.
        lifeCycleBook.setValue("TYPE", "W");
        lifeCycleBook.setValue("DESCRIPTION", "The " + serverName + " class is the life-cycle object for " + sourceName + ".");
        lifeCycleBook.saveSelectedRow();
    }
    
    /**
     * Gets the package prefix of the current application.
     * 
     * @return the package prefix ending with a dot, or an empty string if there is no package
     */
    private String getPackagePrefix()
    {
        String lPackage = null;

        try 
        {
            lPackage = applicationsBook.getValueAsString("PACKAGE");
        }
        catch (ModelException e)
        {
            // The model exception is only reported; the package then stays null and the prefix
            // falls back to an empty string.
            ExceptionHandler.raise(e);
        }

        // A missing package gives an empty prefix, so class names then start with "screens.".
        if (lPackage != null) 
        {
            lPackage += ".";
        }
        else 
        {
            lPackage = "";
        }
        
        return lPackage;
    }
    
    /**
     * Loads the designer.
     */
    private void loadDesigner()
    {
        designer = wizardManager.getVisionX().getCurrentApplication().getDesigner();
    }
    
    /**
     * Opens an connects the subconnection for the work screen.
     * 
     * @throws Throwable if closing, creating or opening the connection fails
     */
    private void openSubConnection() throws Throwable
    {
        // An open connection is closed before it is replaced, so repeated calls do not leave
        // connections open.
        if (subConnection != null && subConnection.isOpen())
        {
            subConnection.close();
        }

        AbstractVisionX lVisionX = wizardManager.getVisionX();
        
        // create sub connection
        subConnection = ((ProjX)lVisionX.getCurrentApplication().getApplication()).getConnection().createSubConnection(serverClassName);
        
        // set connection properties
        lVisionX.setAdditionalDefaultConnectionProperties(subConnection);

        // open connection
        subConnection.open();
    }
    
    /**
     * Loads the work screen.
     * 
     * @throws Throwable if the loading of the work screen or data source goes wrong
     */
    private void loadWorkScreen() throws Throwable
    {
        workScreen = designer.loadWorkScreen(null, clientClassName, subConnection, null);
    }
    
    /**
     * Strips the "WorkScreen" suffix from a string.
     * 
     * @param pName the string to strip
     * @return the stripped string
     */
    private String stripWorkScreenSuffix(String pName)
    {
        if (pName.endsWith("WorkScreen")) 
        {
          // For example, "OrderWorkScreen" becomes "Order"; the name "WorkScreen" alone becomes an
          // empty string.
          return pName.substring(0, pName.length() - "WorkScreen".length());
        }
        return pName;
    }
}
