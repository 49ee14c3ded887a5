package com.obnodor.visionx.designer;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.wizard.WizardManager;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIPoint;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.type.bean.BeanType;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.util.IObjectStore;

/**
 * Designer panel that rebuilds a work screen from the component, property, listener, action and
 * import rows of its data books, so the screen can be shown and edited at design time.
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{
	private static final String[] labelAttributeNames = new String[] { 
		"name", "title", "class", "generator", "text", "label", ""};

    private static final String nullString = null;

    private static final UIColor transparentColor = new UIColor(0, true);

    private UIFlowLayout flowLayout = new UIFlowLayout();
    
    private UIBorderLayout borderLayout = new UIBorderLayout();

	WizardManager wizardManager = null;
    
    private IDataBook applicationsBook = null;
    
    private IDataBook screenDataBook = null;
	
	private IDataBook componentBook = null;
	
	private IDataBook propertyBook = null;
	
	private IDataBook listenerBook = null;
	
    private IDataBook actionBook = null;
    
    private IDataBook importBook = null;
    
	/**
	 * Keyed by identity so that two components that are equal by equals() still keep separate tree
	 * paths.
	 */
	private IdentityHashMap<Object, TreePathFinder> treePaths = new IdentityHashMap<Object, TreePathFinder>();
	
	// designer configuration
	private XmlNode designerXml = null;
	
	private SimpleJavaSource javaSource = new SimpleJavaSource();
	
	/**
	 * Static, so it is loaded once and shared by every designer instance in the JVM; the first
	 * application ID that triggers the load decides its content.
	 */
	private static List<String> archiveClassList = null;
    
    private List<String> loadArchiveClassList()
    {
        if (archiveClassList == null)
        {
            try
	        {
	            archiveClassList = (List<String>)((AbstractConnection)wizardManager.getVisionX().getConnection()).
	                call("resourceAccess", "getArchiveClassList", new Object[] {(String)applicationsBook.getValue("ID")});
	        }
	        catch (Throwable th)
	        {
	            error(new Object[] {th});
	            // On failure an empty list is cached, so later calls do not retry the remote call.
	            archiveClassList = new ArrayList<String>();
	        }
        }

        // Runs on every call, also when the list is cached, so javaSource always gets the shared
        // list.
        javaSource.setArchiveClassList(archiveClassList);

	    return archiveClassList;
    }
	
	/**
	 * Creates the work screen instance with all its components.
	 */
    public RemoteWorkScreen createWorkScreenInstance() throws Exception
	{
	    Object fieldInstance = null;

	    SimpleJavaSource screenInstances = new SimpleJavaSource();
	    
	    //set initial screen instances
        screenDataBook.setValue("INSTANCES", screenInstances);

        //save instances in remote data book without writeback
        ((RemoteDataBook)screenDataBook).setWritebackEnabled(false);
        
        // Stores the fresh instances object in the screen row without sending it to the server;
        // writeback is switched on again right after.
        screenDataBook.saveSelectedRow();
        
        ((RemoteDataBook)screenDataBook).setWritebackEnabled(true);
            
        //set the wizard class loader in screen instances 
        screenInstances.setClassLoader(wizardManager.getApplicationClassLoader());
        
        //set the wizard class loader in java source
        javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
        
        //set default classes with constants
        screenInstances.addClassWithConstants(ProjX.class);
        screenInstances.addClassWithConstants(ProjXUtil.class);
        screenInstances.addClassWithConstants(UIColor.class);
        screenInstances.addClassWithConstants(FilterEditor.class);
        
        //set archives in java source
        screenInstances.setArchiveClassList(loadArchiveClassList());
        
        // Each class definition lists properties whose setter failures are logged as info instead
        // of errors; a class that cannot be loaded is skipped after a debug log.
        List<XmlNode> xmlNodeList = designerXml.getNodes("/designer/ignoreproperties/classdefinition");
        
        if (xmlNodeList != null)
        {
            for (XmlNode classdefinition : xmlNodeList)
            {
                try
                {
                    // Loaded through the screen's class loader so that classes of the edited
                    // application resolve.
                    Class<?> clazz = Class.forName(classdefinition.getNodeValue("class"), true, screenInstances.getClassLoader());
                    List<String> propertyNames = new ArrayList<String>();
                    
                    for (XmlNode property : classdefinition.getNodes("property"))
                    {
                        propertyNames.add(property.getValue());
                    }
                    
                    screenInstances.setIgnorePropertyDefinition(clazz, propertyNames);
                }
                catch (Exception e)
                {
                    debug(new Object[] {e});
                }
            }
        }
        
        //add all imports to java source
        refreshImportsInInstances();

		// The order below matters: instances first, then phase 2 (non-UI objects such as data
		// books), then open data sources and books, then phase 1 (non-UI objects still missing and
		// row definitions), then phase 0 (UI components), so each phase can use objects from the
		// previous ones.
		TreePathFinder screenTreePath = new TreePathFinder(applicationsBook).getChild(screenDataBook);

		//get all fields for current screen
		IDataPage screenComponents = componentBook.getDataPageWithRootRow(screenDataBook);

		//instantiate all fields
		createInstances(screenComponents, screenInstances, screenTreePath);
                                        
		//set up components, phase 2
        configureComponents(screenComponents, screenInstances, screenTreePath, 2);

		//open all data sources and books
        openDataSourcesAndBooks(screenComponents, screenInstances);
                                        
		//set up components, phase 1
        configureComponents(screenComponents, screenInstances, screenTreePath, 1);

        //set up components, phase 0
        configureComponents(screenComponents, screenInstances, screenTreePath, 0);

        //the work screen instance
        RemoteWorkScreen workScreen = ((RemoteWorkScreen)screenInstances.getFieldValue("this"));

        // The "this" row could not be turned into a screen instance, so there is nothing to show.
        if (workScreen == null)
        {
            throw new IllegalStateException("No source available!");
        }
        
        // Selects the screen's rows, so that getDataPage(componentBook) below returns the screen's
        // children.
        getTreePath(workScreen).selectTreePath();
                                        
		//add all child components to work screen
		addChildComponents(workScreen, componentBook.getDataPage(componentBook), screenInstances);
		
		//add all child components to menu
		for (String fieldName : screenInstances.getFieldNames())
		{
			fieldInstance = screenInstances.getFieldValue(fieldName);

			// Popup menus are not added to the screen as children, so their items are added here;
			// a menu without a stored tree path is skipped.
			if (fieldInstance instanceof IPopupMenu)
			{
				TreePathFinder treePathFinder = getTreePath(fieldInstance);
				
				if (treePathFinder != null)
				{
        		    treePathFinder.selectTreePath();
        		    addChildComponents((IPopupMenu)fieldInstance, componentBook.getDataPage(componentBook), screenInstances);
				}
			}
		}

		debug(new Object[] {"create new ", workScreen.hashCode(), "  ", hashCode(), "  ", treePaths.size()});

		return workScreen;
	}

    /**
     * Rebuilds the imports from scratch, so a removed import row no longer stays in the instances;
     * class, super class and interface names are refreshed at the same time.
     */
    public void refreshImportsInInstances() throws ModelException
    {
        SimpleJavaSource instances = getWorkScreenInstances();

        //Empty imports from instances. 
        instances.removeAllImports();

        instances.setInterfaceNames(screenDataBook.getValueAsString("INTERFACES"));
        instances.setSuperClassName(screenDataBook.getValueAsString("SUPERCLASS"));
        instances.setClassName(screenDataBook.getValueAsString("CLASSNAME"));

        //now set the imports in instances again.
        importBook.fetchAll();

        int rows = importBook.getRowCount();

        for (int i = 0; i < rows; i++)
        {
            IDataRow row = importBook.getDataRow(i);

            instances.addImport(row.getValueAsString("IMPORT"));
            debug(new Object[] {"import: ", row.getValueAsString("IMPORT")});
        }
    }
    
    /**
     * Creates all instances.
     */
    private void createInstances(IDataPage componentPage, SimpleJavaSource screenInstances, TreePathFinder parentTreePath) throws Exception
    {
        IChangeableDataRow row = null;
        TreePathFinder treePathFinder;
        String fieldName;
        String method;
        String constructor;
        String initializer;

        Object fieldInstance = null;
        
        componentPage.fetchAll();
        
        //fetch all component for current UI
        int rowCount = componentPage.getRowCount();
        
        //iterate all components
        for (int i = 0; i < rowCount; i++) 
        {
            row = componentPage.getDataRow(i);

            treePathFinder = parentTreePath.getChild(row);

            //read instruction fields
            fieldName = row.getValueAsString("NAME");

            method = row.getValueAsString("METHOD");

            constructor = row.getValueAsString("CONSTRUCTOR");

            initializer = row.getValueAsString("INITIALIZER");

            try 
            {
                // The screen is built from its super class, trying the constructor with a
                // parameter map, then the one without it, then DataSourceWorkScreen as the last
                // resort.
                if ("this".equals(fieldName))
                {
                	SubConnection connection = ((SubConnection)screenDataBook.getValue("CONNECTION"));
                	String superClassName = screenDataBook.getValueAsString("SUPERCLASS");
                	
                	//get instance of super class
                	try
                	{
                	    Class<?> key = Class.forName(superClassName, true, screenInstances.getClassLoader());
                	    try
                	    {
                	        fieldInstance = 
                	            key.getConstructor(IWorkScreenApplication.class, AbstractConnection.class, Map.class).
                	                newInstance(wizardManager.getApplication(), connection, null);
                	    }
                	    catch (Exception e)
                	    {
                	        //fall back to the constructor without parameter map
                	        fieldInstance = 
                                key.getConstructor(IWorkScreenApplication.class, AbstractConnection.class).
                                    newInstance(wizardManager.getApplication(), connection);
                	    }
                	}
                	catch (Exception e)
                	{
                		error(new Object[] {"New instance for super class " + superClassName + 
                		                        " failed, " + DataSourceWorkScreen.class.getName() + " will be used instead!", e});
                		fieldInstance = new DataSourceWorkScreen(wizardManager.getApplication(), connection);
                	}

                	if (fieldInstance instanceof DataSourceWorkScreen)
                	{
                		// Uses the simple name, e.g. "com.app.OrderScreen" gives "OrderScreen"; a
                		// name without a dot is used whole.
                		String className = screenDataBook.getValueAsString("CLASSNAME");
                		((DataSourceWorkScreen)fieldInstance).overrideName(className.substring(className.lastIndexOf('.') + 1));
                	}
                }
                else
                {
                    if ((constructor != null) && (initializer == null))
                    {
                        try
                        {
                            // A constructor that throws leaves the field null instead of stopping
                            // the build.
                            fieldInstance = screenInstances.execute(constructor);
                            
                            addIgnoreValues(fieldInstance);
                        }
                        catch (Throwable e)
                        {
                            fieldInstance = null;
                        }
                    }
                    else
                    {
                        fieldInstance = null;        	                    
                    }
                }

                // The field is registered even when null, so later phases can find and fill it.
                screenInstances.setFieldValue(fieldName, fieldInstance);

                if (fieldInstance != null)
                { 
                    setCompleteName(fieldInstance, getCompleteName(method, fieldName));
                    
                    //the tree path is only stored for the screen itself or if the screen is not locked
                    if ("this".equals(fieldName) || screenDataBook.getValue("LOCK") == null)
                    {
                        putTreePath(fieldInstance, treePathFinder);
                    }
                }
                
                //get the child component for current component 
                createInstances(componentBook.getDataPage(row), screenInstances, treePathFinder);
            }
            catch (Throwable th)
            {
                error(new Object[] {th});
            }
        }
    }
    
    /**
     * The name is kept under "fieldName" in the object store; objects that are not IObjectStore
     * are ignored, and getCompleteName returns null for them.
     */
    public void setCompleteName(Object component, String completeName)
    {
        if (component instanceof IObjectStore)
        {
            ((IObjectStore)component).putObject("fieldName", completeName);
        }
    }
    
    public String getCompleteName(Object component)
    {
        if (component instanceof IObjectStore)
        {
            return (String)((IObjectStore)component).getObject("fieldName");
        }
        
        return null;
    }

	/**
   	 * @param componentPage the data page of all components. 
	 *   
   	 * @param screenInstances the work screen fields.
     *
   	 * @param treePathFinder the data book path relations.
   	 *
   	 * @param p the configuration phase.
  	 * @throws Exception if a component can't be configured
   	 */
   	private void configureComponents(IDataPage componentPage, SimpleJavaSource screenInstances, TreePathFinder treePathFinder, int p) throws Exception
    {
    	Object fieldInstance = null;
    	
        IChangeableDataRow row = null;
        
        String fieldName;
        
        String name;
        
        String parentName; 
        
        String method;
        
        String constructor;
        
        String initializer;
            
        int rowCount = componentPage.getRowCount();
		
        //iterate all components 
        for (int i = 0; i < rowCount; i++)
		{
			row = componentPage.getDataRow(i);

            TreePathFinder childTreePath = treePathFinder.getChild(row); 
			
			//read instruction fields  
			name = row.getValueAsString("NAME");
            fieldName = name;

            method = row.getValueAsString("METHOD");

			constructor = row.getValueAsString("CONSTRUCTOR");
			
			initializer = row.getValueAsString("INITIALIZER");
			
			// Anonymous "new ..." components are keyed under their parent, e.g. parent "panelMain"
			// and name "new UILabel()" give "panelMain.new UILabel()"; tabs and line breaks count
			// as spaces, so "new\tUILabel()" also matches.
			if (fieldName.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').startsWith("new "))
			{
				parentName = row.getValueAsString("PARENT_NAME");
				
                fieldName = parentName + "." + fieldName;
			}

			fieldInstance = screenInstances.getFieldValue(fieldName);
			
			//non ui element
			if ((!"UI".equals(row.getValue("FIELD_TYPE")) && (fieldInstance == null) && (p == 2)))
			{
			    try
			    {
			        if (initializer != null)
			        {
			            fieldInstance = screenInstances.execute(initializer);
			        }
			        else
			        {
			            fieldInstance = screenInstances.execute(name);
			        }
			        
	                screenInstances.setFieldValue(fieldName, fieldInstance);

	                setCompleteName(fieldInstance, getCompleteName(method, fieldName));
	                
	                if (fieldInstance != null && screenDataBook.getValue("LOCK") == null)
	                {
	                    putTreePath(fieldInstance, childTreePath);
	                }
			    }
			    catch (Throwable th)
			    {
			    }
			}
            else if (!"UI".equals(row.getValue("FIELD_TYPE")) && (p == 2) && (fieldInstance instanceof ColumnDefinition))
			{
                parentName = row.getValueAsString("PARENT_NAME");
                String pMethod = row.getValueAsString("PARENT_METHOD");
                
                if (screenInstances.getFieldValue(parentName) == null)
                {
                    try
                    {
                        Object pFieldInstance = screenInstances.execute(parentName);
                        
                        screenInstances.setFieldValue(parentName, pFieldInstance);

                        setCompleteName(pFieldInstance, getCompleteName(pMethod, parentName));
                        
                        if (pFieldInstance != null && screenDataBook.getValue("LOCK") == null)
                        {
                            putTreePath(pFieldInstance, treePathFinder);
                        }
                    }
                    catch (Throwable th)
                    {
                    }
                }
			}
			
			// Properties and listeners are applied in phase 0 to UI rows and rows whose parent is
			// a container, in phase 2 to non-UI rows that have an instance, and in phase 1 to
			// non-UI rows still missing or holding a row definition; a row definition therefore
			// matches both phase 2 and phase 1 and is configured twice.
			if (((("UI".equals(row.getValue("FIELD_TYPE"))) || (screenInstances.getFieldValue(row.getValueAsString("PARENT_NAME")) instanceof IContainer)) && (p == 0)) || 
				((!"UI".equals(row.getValue("FIELD_TYPE"))) && (fieldInstance != null) && (p == 2)) ||  
				((!"UI".equals(row.getValue("FIELD_TYPE"))) && ((fieldInstance == null) || (fieldInstance instanceof IRowDefinition)) && (p == 1)))
			{
				//instantiate components
				if ((fieldInstance == null))
				{
				    try
					{
				        // Order of choice: the name as an expression when nothing else is given,
				        // else the constructor before the initializer.
				        if ((initializer == null) && (constructor == null))
				        {
                            fieldInstance = screenInstances.execute(name);
				        }
 				        else if (constructor != null)
				        {
				            fieldInstance = screenInstances.execute(constructor);
						}
				        else
				        {
                            fieldInstance = screenInstances.execute(initializer);
				        }
				        
						screenInstances.setFieldValue(fieldName, fieldInstance);

		                setCompleteName(fieldInstance, getCompleteName(method, fieldName));
		                
	                    if (fieldInstance != null && screenDataBook.getValue("LOCK") == null)
	                    {
	                        putTreePath(fieldInstance, childTreePath);
	                    }
				    }
					catch (Throwable e)
					{
					    // The failure is recorded against every data book whose field name appears
					    // as a whole identifier in the component name.
					    searchDataBookAndAddFieldToErrorList(screenInstances, name, fieldInstance);

						error(new Object[] {"##### ERROR ##### ", name, "  ", initializer, "\n", row, "\n", screenInstances.getImports(), e});
					}
				}


				//fetch all properties for current component
				if (fieldInstance != null)
				{
    				IDataPage properties = propertyBook.getDataPage(row);

    				properties.fetchAll();

					int propertyRowCount = properties.getRowCount();

					//iterate all properties and set the values
					for (int j = 0; j < propertyRowCount; j++) 
					{
						IDataRow propertyRow = properties.getDataRow(j);

						//property name
						String propertyName = propertyRow.getValueAsString("PROPERTY_NAME");
                        
                        //property value
						String cmd = propertyRow.getValueAsString("PROPERTY_VALUE1");

						//evaluate the property value
						try
						{			
                            //add imports for geometry classes used in the value
                            if (null != cmd)
                            {
                                // Only the first geometry class found in the value is imported,
                                // tested in this order.
                                if (cmd.contains("UIInsets"))
                                {
                                    screenInstances.addImport(UIInsets.class.getName());
                                }
                                else if (cmd.contains("UIRectangle"))
                                {
                                    screenInstances.addImport(UIRectangle.class.getName());
                                }
                                else if (cmd.contains("UIDimension"))
                                {
                                    screenInstances.addImport(UIDimension.class.getName());
                                }
                                else if (cmd.contains("UIPoint"))
                                {
                                    screenInstances.addImport(UIPoint.class.getName());
                                }
                            }
                            
                            Object value = screenInstances.execute(cmd);
                            
                            // Two-argument properties take their second argument from
                            // PROPERTY_VALUE2; a column view is applied only when the row
                            // definition is already used by at least one data book.
                            if (fieldInstance instanceof IRowDefinition && "columnView".equals(propertyName) &&
                                (value instanceof Class || value == null))
                            {
                                IRowDefinition rowDefinition = (IRowDefinition)fieldInstance;
                                
                                if (rowDefinition.getDataBooks().length > 0)
                                {
                                    Object view = screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                    
                                    rowDefinition.setColumnView((Class<?>)value, (ColumnView)view);
                                }
                            }
                            else if (fieldInstance instanceof IObjectStore && "putObject".equals(propertyName))
                            {
                                Object object = screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((IObjectStore)fieldInstance).putObject((String)value, object);
                            }
                            else if (fieldInstance instanceof AdvancedFormLayout && "labelText".equals(propertyName))
                            {
                                String label = (String)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((AdvancedFormLayout)fieldInstance).setLabelText((IComponent)value, label);
                            }
                            else if (fieldInstance instanceof AdvancedFormLayout && "labelToolTipText".equals(propertyName))
                            {
                                String labelToolTipText = (String)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((AdvancedFormLayout)fieldInstance).setLabelToolTipText((IComponent)value, labelToolTipText);
                            }
                            else if (fieldInstance instanceof ITabsetPanel && "iconAt".equals(propertyName))
                            {
                                IImage image = (IImage)screenInstances.execute(propertyRow.getValueAsString("PROPERTY_VALUE2"));
                                
                                ((ITabsetPanel)fieldInstance).setIconAt(((Number)value).intValue(), image);
                            }
                            else
                            {
                                // A single column name is wrapped into a one-element array, e.g.
                                // "ID" becomes {"ID"}.
                                if ("columnNames".equals(propertyName) && value instanceof String)
                                {
                                    value = new String[] {(String)value};
                                }

                                //put the property value
                                BeanType.getBeanType(fieldInstance).put(fieldInstance, propertyName, value);
                                
                                if ("dividerPosition".equals(propertyName) && fieldInstance instanceof ISplitPanel)
                                {
                                	updateDividerPosition((ISplitPanel)fieldInstance, ((ISplitPanel)fieldInstance).getDividerPosition());
                                }
                            }
						}
                        catch (Throwable th)
                        {
                            // Setter failures listed under ignoreproperties are only logged as
                            // info; any other failure is recorded against matching data books and
                            // logged as an error.
                            if (screenInstances.isPropertyIgnored(fieldInstance, propertyName))
                            {
                                info(new Object[] {row.getValue("NAME"), "  ", row.getValue("CONSTRUCTOR"), "  ",
                                                   propertyRow.getValueAsString("PROPERTY_NAME"), "  ", propertyRow.getValueAsString("PROPERTY_VALUE1"),
                                                   th.getMessage()}); 
                            }
                            else
                            {
                                searchDataBookAndAddFieldToErrorList(screenInstances, name, fieldInstance);

                                error(new Object[] {row.getValue("NAME"), "  ", row.getValue("CONSTRUCTOR"), "  ",
                                                    propertyRow.getValueAsString("PROPERTY_NAME"), "  ", propertyRow.getValueAsString("PROPERTY_VALUE1"),
                                                    th});
                            }
                        }
					}

		            //ColumnDefinition
                    if (fieldInstance instanceof ColumnDefinition)
                    {
    					// Added only after all its properties are set, and only when the parent
    					// resolves to a row definition.
    					Object parentInstance = screenInstances.getFieldValue(row.getValueAsString("PARENT_NAME")); 
                        
                        if (parentInstance instanceof IRowDefinition)
                        {
                            try
                            {
                                ((IRowDefinition)parentInstance).addColumnDefinition((ColumnDefinition)fieldInstance); 
                            }
                            catch (Throwable th)
                            {
                                error(new Object[] {row.getValue("PARENT_NAME"), " addColumnDefinition ", row.getValue("NAME"), th});
                            }
                        }
                    }
                    else if (fieldInstance instanceof ColumnView)
                    {
                        // The column view is checked against each data book named as a whole
                        // identifier in the row name; expressions that go through
                        // getReferencedDataBook() are skipped. Only the first occurrence of the
                        // name is tested, e.g. "rdbOrder" inside "rdbOrders.x" is rejected because
                        // "s" follows.
                        for (String varName : screenInstances.getFieldNames())
                        {
                            Object var = screenInstances.getFieldValue(varName);
                            
                            if (var instanceof IDataBook)
                            {
                                int iPos = name.indexOf(varName);
                                
                                if (!name.contains(".getReferencedDataBook()") && iPos >= 0 && 
                                    (iPos == 0 || !Character.isJavaIdentifierPart(name.charAt(iPos - 1))) &&  
                                    (iPos + varName.length() == name.length() || !Character.isJavaIdentifierPart(name.charAt(iPos + varName.length()))))
                                {
                                    if (!ArrayUtil.containsAll(((IDataBook)var).getRowDefinition().getColumnNames(), 
                                                               ((ColumnView)fieldInstance).getColumnNames()))
                                    {
                                        addFieldToDataBookErrorList(screenInstances, varName, fieldInstance);

                                        error(new Object[] {"##### ERROR ##### ", varName, "\n  ", ((IDataBook)var).getRowDefinition().getColumnNames(),
                                                            "\ncolumnView  ", ((ColumnView)fieldInstance).getColumnNames()});
                                    }
                                }
	                        }
	                    }
                    }
                    else if (fieldInstance instanceof IEditor)
                    {
                        IDataRow referencedDataRow = ((IEditor)fieldInstance).getDataRow();

                        // An editor whose column is missing from its data row's definition is
                        // recorded against the field that holds that data row.
                        if  (null != ((IEditor)fieldInstance).getColumnName() && referencedDataRow != null && 
                             referencedDataRow.getRowDefinition().getColumnDefinitionIndex(((IEditor)fieldInstance).getColumnName()) < 0)
                        {
                            addFieldToDataBookErrorList(screenInstances, screenInstances.getFieldName(referencedDataRow), fieldInstance);

                            error(new Object[] {"##### ERROR ##### ", name, " column ", ((IEditor)fieldInstance).getColumnName(), 
                                                "\ndatabook columns ", referencedDataRow.getRowDefinition().getColumnNames()});
                        }
                    }

					//fetch all listeners for current component
					IDataPage eventHandlers = listenerBook.getDataPage(row);
					
					eventHandlers.fetchAll();
		
					//iterate all handler definitions of current component
					int eventCount = eventHandlers.getRowCount();
					
					for (int k = 0; k < eventCount; k++)
					{
						IDataRow eventRow = eventHandlers.getDataRow(k);
			
						String eventId = eventRow.getValueAsString("EVENT");
				        
						//the action definition
						String actionId = eventRow.getValueAsString("ACTION");

						//the evaluated action name
						String actionName = (String)screenInstances.execute(actionId); 
   
						//get source code of current action
						String description = null;

						String parameters = null;
						
						String source = null;
						
						String exception = null;
						
						// When no action row has the evaluated name, the event is attached with
						// null description, parameters, source and exception.
						IDataRow actionRow = actionBook.getDataRow(actionBook.searchNext(new Equals("NAME", actionName)));
						
						if (actionRow != null)
						{
                            description = actionRow.getValueAsString("DESCRIPTION");
							parameters = actionRow.getValueAsString("PARAMETERS");
                            source = actionRow.getValueAsString("SOURCE");
                            exception = actionRow.getValueAsString("EXCEPTION");
						}

                        DesigntimeListenerInfo.attachEvent(fieldInstance, eventId, actionId, description, parameters, source, exception, screenInstances.getImports());
					}
				}
			}
            //get the child component for current component
            configureComponents(componentBook.getDataPage(row), screenInstances, childTreePath, p);
		}
	}

	/**
	 * Records the instance against every data book field whose name appears in the source as a
	 * whole identifier, i.e. not preceded or followed by a Java identifier character; only the
	 * first occurrence of each name is tested.
	 */
	protected void searchDataBookAndAddFieldToErrorList(SimpleJavaSource faxInstances, String source, Object instance)
	{
        for (String varName : faxInstances.getFieldNames())
        {
            Object var = faxInstances.getFieldValue(varName);
            
            if (var instanceof IDataBook)
            {
                int iPos = source.indexOf(varName);
                
                if (iPos >= 0 && (iPos == 0 || !Character.isJavaIdentifierPart(source.charAt(iPos - 1))) &&  
                    (iPos + varName.length() == source.length() || !Character.isJavaIdentifierPart(source.charAt(iPos + varName.length()))))
                {
                    addFieldToDataBookErrorList(faxInstances, varName, instance);
                }
            }
        }
	}

    protected void addFieldToDataBookErrorList(SimpleJavaSource faxInstances, String varName, Object instance)
    {
        // The error list is stored as a field whose name is the data book name prefixed with "-",
        // e.g. "-rdbOrders", which cannot clash with a Java field name.
        String varPos = "-" + varName;
        
        List<Object> instanceList = ((List<Object>)faxInstances.getFieldValue(varPos));
        
        if (instanceList == null)
        {
            instanceList = new ArrayList<Object>();
            
            faxInstances.setFieldValue(varPos, instanceList);
        }
        
        // Each instance is kept at most once per data book, compared with equals().
        if (!instanceList.contains(instance))
        {
            instanceList.add(instance);
        }
    }
}
