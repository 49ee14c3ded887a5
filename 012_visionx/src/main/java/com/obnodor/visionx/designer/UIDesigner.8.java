package com.obnodor.visionx.designer;
import com.obnodor.apps.projx.IWorkScreenLoader;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.wizard.WizardManager;
import java.awt.Cursor;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.control.IEditor;

/**
 * The designer panel.
 *
 * The designer has references to its own {@link UIDesignPanel designPanel}, {@link WizardManager wizardManager} and the current instance of {@link UndoRedoManager undoRedoManager}.
 *
 * <br><br>It keeps the {@link #javaSource JavaSource} and the internal databook {@link #componentBook componentBook} in sync with the designed model.
 *
 */
public class UIDesigner extends UIPanel implements IWorkScreenLoader, ICustomizerListener, IDesignPanelListener
{
	/** ordered label attributes */
    private static final String labelAttributeNames[] = new String[] {"name", "title", "class", "generator", "text", "label", ""};
    
    /** only a null value */
    private static final String nullString = null;
    
    /** a transparent color */
    private static final UIColor transparentColor = new UIColor(0, true);

    /** the layout manager of {@link UIDesigner} panel. 
     * @see UIFlowLayout */
    private UIFlowLayout flowLayout = new UIFlowLayout();
    
    /** is the current panel for designing */
    UIDesignPanel designPanel = new UIDesignPanel();
    
    /** The border layout of the top panel */
    @SuppressWarnings("unused")
    private UIBorderLayout borderLayout = new UIBorderLayout();
    
    /** the current wizard manager */
    WizardManager wizardManager = null;
    
    /** the current instance of {@link UndoRedoManager} */
    private UndoRedoManager undoRedoManager = new UndoRedoManager();
    
    /** the screen data book, holds the LOCK state. */
    private IDataBook screenDataBook = null;
    
    /** the component data book (NAME, METHOD, FIELD_TYPE, ...). */
    private IDataBook componentBook = null;

    /** the property data book of the selected component. */
    private IDataBook propertyBook = null;
    
    /** the java source instance of current selected screen. */
    private SimpleJavaSource javaSource = new SimpleJavaSource();

    //-------------------------------------------------------------------------
	// helper methods
	//-------------------------------------------------------------------------

    /**
     * Registers the passed {@link IDataBook} in the model Design panel 
     * and the componentBook.
     * 
     * @param pDataBook DataBook to be analyzed and register.
     * @param pMergeAllProperties true to merge all properties of the column definitions,
     *                            false to update only the width of visible columns
     */
    private void registerDataBook(IDataBook pDataBook, boolean pMergeAllProperties) 
    {
        try
        {
        	String lFieldName, lDataSourceExp;
	        TreePathFinder lRootFinderPath;
        	int i, lRow, lColumnCount, lColumnDefinitionIndex;

			SimpleJavaSource lSimpleJavaSource = getWorkScreenInstances();
            
            lSimpleJavaSource.setClassLoader(wizardManager.getApplicationClassLoader());
            javaSource.setClassLoader(wizardManager.getApplicationClassLoader());
            
            lFieldName = lSimpleJavaSource.getFieldName(pDataBook);
            
            if (lFieldName == null) // add the new IDataBook
            {
            	// Root and master books are registered before this book, so that their fields
            	// exist when this book's constructor source refers to them.
            	if (pDataBook.getRootReference() != null && pDataBook.getRootReference().getReferencedDataBook() != null)
            	{
            		IDataBook lRootDataBook = pDataBook.getRootReference().getReferencedDataBook();
            		
            		if (lSimpleJavaSource.getFieldName(lRootDataBook) == null)
            		{
            			createOrUpdateModel(lRootDataBook);
            		}
            	}
            	
            	if (pDataBook.getMasterReference() != null && pDataBook.getMasterReference().getReferencedDataBook() != null)
            	{
            		IDataBook lMasterDataBook = pDataBook.getMasterReference().getReferencedDataBook();
            		
            		if (lSimpleJavaSource.getFieldName(lMasterDataBook) == null)
            		{
            			createOrUpdateModel(lMasterDataBook);
            		}
            	}
            	
            	// The data source becomes a component row of its own in initializeModel. Its tree
            	// node is placed next to the screen node, not below it.
            	if (lSimpleJavaSource.getFieldName(pDataBook.getDataSource()) == null) // add IDataSource
                {
            		lRootFinderPath = doSynchronizeModelSelection((DataSourceWorkScreen)lSimpleJavaSource.getFieldValue("this"), false);
            		lDataSourceExp = "getDataSource()";
                	
                	componentBook.insert(false);
                	componentBook.setValue("NAME", lDataSourceExp);
                	componentBook.setValue("METHOD", "initializeModel");
                	componentBook.setValue("FIELD_TYPE", "OTHER");
                	
                	((RemoteDataBook)componentBook).setWritebackEnabled(false);
                	componentBook.saveSelectedRow();
                	((RemoteDataBook)componentBook).setWritebackEnabled(true);
                	
                	debug(new Object[] {"Create new IDataSource: ", componentBook.createDataRow(null)});
                	
                	putTreePath(pDataBook.getDataSource(), lRootFinderPath.getParent().getChild(componentBook));
                	
                	lSimpleJavaSource.setFieldValue(lDataSourceExp, pDataBook.getDataSource());
                }

            	// A book without a data source goes under the parent of the screen node. Otherwise
            	// it goes under the data source node.
            	if (pDataBook.getDataSource() == null)
            	{
            		lRootFinderPath = doSynchronizeModelSelection(lSimpleJavaSource.getFieldValue("this"), false).getParent();
            	}
            	else
            	{
            		lRootFinderPath = doSynchronizeModelSelection(pDataBook.getDataSource(), true);
            	}
            	
            	// Selecting the last row before insert(false) appends the new row at the end of
            	// the book. The same pattern is used for every insert below.
            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
            	componentBook.insert(false);
            	
            	lFieldName = createFieldName(pDataBook, lSimpleJavaSource);
            	componentBook.setValue("NAME", lFieldName);
				componentBook.setValue("TYPE", pDataBook.getClass().getName());
				componentBook.setValue("FIELD_TYPE", "DATA");
				componentBook.setValue("DESCRIPTION", "Remote databook " + pDataBook.getName() + ".");
				componentBook.setValue("CONSTRUCTOR", lSimpleJavaSource.getConstructorSource(pDataBook));

				mergeImports(lSimpleJavaSource);

	        	componentBook.saveSelectedRow();
	            
	        	debug(new Object[] {"Create new IDataBook: ", componentBook.createDataRow(null)});

	            putTreePath(pDataBook, lRootFinderPath.getChild(componentBook));
	            
	            lSimpleJavaSource.setFieldValue(lFieldName, pDataBook);
            }
            else
            {
            	doSynchronizeModelSelection(pDataBook, false);
            	
            	debug(new Object[] {"Select IDataBook: ", componentBook.createDataRow(null)});
            	
            	if (lSimpleJavaSource.getFieldName(pDataBook.getDataSource()) == null) // add IDataSource
                {
            		lSimpleJavaSource.setFieldValue("getDataSource()", pDataBook.getDataSource());
                }
            }

            // merge IDataBook property changes and remove or insert property value for sub-objects
            mergeProperties(pDataBook, lSimpleJavaSource);
            
            // Read before the selection moves on. The value becomes METHOD for every row created
            // below.
            String lMethodName = propertyBook.getValueAsString("PROPERTY_METHOD");
            lRootFinderPath = doSynchronizeModelSelection(pDataBook, true);
            IRowDefinition lRowDefinition = pDataBook.getRowDefinition();

            // Loads every row, so that searchNext and getRowCount see the whole book and not only
            // the fetched part.
            componentBook.fetchAll();
            
            // Check at first if column view already exists
            String lColumnViewName = "columnView";
            String lColumnViewExp = lFieldName + ".getRowDefinition().getColumnView(ITableControl.class)";
            int lComponentRowIndex = componentBook.searchNext(new Equals("NAME", lColumnViewExp));
            
            // An existing column view row is rebuilt from scratch, unless the columnView property
            // is ignored for this row definition. Its property rows are deleted first, then the
            // component row and the source field.
            if (lComponentRowIndex >= 0 && !lSimpleJavaSource.isPropertyIgnored(lRowDefinition, lColumnViewName))
            {
            	// remove existing columnView
            	componentBook.setSelectedRow(lComponentRowIndex);

            	debug(new Object[] {"Delete old ColumnView: ", componentBook.createDataRow(null)});

            	propertyBook.deleteAllRows();
            	propertyBook.saveAllRows();
            	
            	componentBook.delete();
            	
				((RemoteDataBook)componentBook).setWritebackEnabled(false);
				componentBook.saveSelectedRow();
				((RemoteDataBook)componentBook).setWritebackEnabled(true);
				
				lSimpleJavaSource.removeField(lColumnViewExp);
            	
				ColumnView lColumnView = lRowDefinition.getColumnView(ITableControl.class);
				
				// A view that lists exactly the default column names is stored as null, so the row
				// definition falls back to its default view.
				if (lRowDefinition instanceof RowDefinition 
					&& Arrays.equals(lColumnView.getColumnNames(), ((RowDefinition)lRowDefinition).getDefaultColumnView().getColumnNames()))
				{
					lColumnView = null;
				}

				lRowDefinition.setColumnView(ITableControl.class, lColumnView);
            }

            // check if rowDefinition already exists
            String lRowDefinitionExp = lFieldName + ".getRowDefinition()";
            IRowDefinition lObject = (IRowDefinition)lSimpleJavaSource.getFieldValue(lRowDefinitionExp);
	        
            lRow = componentBook.searchNext(new Equals("NAME", lRowDefinitionExp));
            
            if (lRow < 0)
            {
	            componentBook.setSelectedRow(componentBook.getRowCount() - 1);
	            componentBook.insert(false);
	            
	            componentBook.setValue("NAME", lRowDefinitionExp);
	            componentBook.setValue("METHOD", lMethodName);
	            componentBook.setValue("FIELD_TYPE", "DATA");
	                        
	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
	        	componentBook.saveSelectedRow();
	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
	        	
	        	debug(new Object[] {"Create RowDefinition: ", componentBook.createDataRow(null)});

	            // sync between the component book and the tree
	            putTreePath(lRowDefinition, lRootFinderPath.getChild(componentBook));
	            
	            lSimpleJavaSource.setFieldValue(lRowDefinitionExp, lRowDefinition);
            }
            else 
            {
            	componentBook.setSelectedRow(lRow);

            	// The stored row definition may be an older instance. The tree path and the field
            	// are then rebound to the current instance.
            	if (lObject != null
            		&& lRowDefinition != lObject)
            	{
        	        putTreePath(lRowDefinition, lRootFinderPath.getChild(componentBook));

        	        lSimpleJavaSource.setFieldValue(lRowDefinitionExp, lRowDefinition);
            	}
        
            	debug(new Object[] {"Select RowDefinition: ", componentBook.createDataRow(null)});
            }
            
	        doSynchronizeModelSelection(lRowDefinition, true);

	        String[] lColumnNames = lRowDefinition.getColumnNames();
	        
	        for (i = 0; i < lColumnNames.length; i++) 
	        {
	        	ColumnDefinition lColDef = lRowDefinition.getColumnDefinition(lColumnNames[i]);
	        	
	        	if ("$SELECT_INTERN".equals(lColDef.getName()) == false)
	        	{
		            String lColFieldName = lSimpleJavaSource.getFieldName(lColDef);

		            // A new row definition instance may still carry a column of the same name that
		            // already has a field. In that case the field name and tree path move over to
		            // the new column instance instead of creating a second entry.
		            if (lColFieldName == null && lObject != null && lObject != lRowDefinition)
		            {
		            	lColumnDefinitionIndex = lObject.getColumnDefinitionIndex(lColDef.getName());
		            	
		            	if (lColumnDefinitionIndex >= 0)
		            	{
			            	ColumnDefinition lOldColDef = lObject.getColumnDefinition(lColDef.getName());

			            	lColFieldName = lSimpleJavaSource.getFieldName(lOldColDef);
			            
			            	if (lColFieldName != null)
			            	{
			            	    putTreePath(lColDef, getTreePath(lOldColDef));
			            	    lSimpleJavaSource.setFieldValue(lColFieldName, lColDef);
			            	}
		            	}
		            }
	
		            // Read-only columns that have no field yet get their own component row. Its
		            // SORT is the last row's SORT plus one, or 0 when the last row has no SORT.
		            // Example: a last SORT of 7 gives 8.
		            if (!lColDef.isWritable() && lColFieldName == null)
		            {
		            	lDataSourceExp = lSimpleJavaSource.getValueSource(lColDef);
		
		                lRow = componentBook.getRowCount() - 1;
		                componentBook.setSelectedRow(lRow);
		                
		                if (componentBook.getValue("SORT") != null)
		                {
		                	lRow = ((BigDecimal)componentBook.getValue("SORT")).intValue();
		                }
		                else
		                {
		                	lRow = -1;
		                }
		                
		            	componentBook.insert(false);
		            	
		            	componentBook.setValue("NAME", lDataSourceExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	componentBook.setValue("SORT", BigDecimal.valueOf(lRow + 1));
		
	    				mergeImports(lSimpleJavaSource);

	                	componentBook.saveSelectedRow();

	                	// The field name is built from NAME as read back after the save.
	                	String lColDefExpName = lFieldName + ".getRowDefinition()." + (String)componentBook.getValue("NAME");
	        			
	                	debug(new Object[] {"Create Memory ColumnDefinition: ", componentBook.createDataRow(null)});
	
	                	putTreePath(lColDef, lRootFinderPath.getChild(componentBook));
	
	                	lSimpleJavaSource.setFieldValue(lColDefExpName, lColDef);
		            }
	        	}
	        }
	        
	        // remove memory ColumnDefinitions that no longer exist in the row definition
	        for (i = componentBook.getRowCount() - 1; i >= 0; i--)
            {
            	componentBook.setSelectedRow(i);
            	
            	lDataSourceExp = componentBook.getValueAsString("NAME");
            	
            	Object lColDefObj = lSimpleJavaSource.getFieldValue(lDataSourceExp);
            	if (lColDefObj instanceof ColumnDefinition) 
            	{
            		if (lRowDefinition.getColumnDefinitionIndex(((ColumnDefinition)lColDefObj).getName()) < 0)
            		{
                		componentBook.delete();

	        			debug(new Object[] {"Remove Memory ColumnDefinition: ", componentBook.createDataRow(null)});

            			removeTreePath(lColDefObj);
                		lSimpleJavaSource.removeField(lDataSourceExp);
            		}
            	}
            }
            
            componentBook.saveAllRows();
            
            doSynchronizeModelSelection(lRowDefinition, false);
            
            /*************************** Property columnView  ******************************/
            if (!lSimpleJavaSource.isPropertyIgnored(lRowDefinition, lColumnViewName))
            {
            	// Keeps the table view before all views are cleared. After clearing,
            	// getColumnView(null) gives the default view. When both list the same names, the
            	// table view is reset to null so it keeps following the default.
            	ColumnView lDefaultColumnView = lRowDefinition.getColumnView(ITableControl.class); // initiate ColumnView for property editing
            	
	            lRowDefinition.setColumnView(null, null);
	            
	            ColumnView lColumnView = lRowDefinition.getColumnView(null); // null -> default ColumnView or column names of rowDefinition
	            
            	if (Arrays.equals(lDefaultColumnView.getColumnNames(), lColumnView.getColumnNames()))
            	{
	            	lRowDefinition.setColumnView(ITableControl.class, null); // set default ColumnView
            	}
            	else
            	{
		            lRowDefinition.setColumnView(ITableControl.class, lDefaultColumnView);// set ColumnView of UITable
            	}
	
	            Class<?>[] lColumnViewClasses = lRowDefinition.getColumnViewClasses();
	            propertyBook.fetchAll();
	        	
	            // Drops columnView property rows whose class literal no longer names a column view
	            // class of the row definition.
	            for (i = propertyBook.getRowCount() - 1; i >= 0; i--)
	            {
	                propertyBook.setSelectedRow(i);
	                Object lClass = lSimpleJavaSource.execute(propertyBook.getValueAsString("PROPERTY_VALUE1")); 
	                
	                if (!ArrayUtil.contains(lColumnViewClasses, lClass))
	                {
	                    debug(new Object[] {"Delete ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});

	                    propertyBook.delete();
	                }
	            }
	            
	            for (i = 0; i < lColumnViewClasses.length; i++)
	            {
	            	Class<?> clazz = lColumnViewClasses[i];
	                lDataSourceExp = clazz.getSimpleName() + ".class";
	                
	                // Matches both the simple and the fully qualified class literal, so rows
	                // written either way are found.
	                lRow = propertyBook.searchNext(new Equals("PROPERTY_NAME", lColumnViewName).and(new Equals("PROPERTY_VALUE1", lDataSourceExp).or(new Equals("PROPERTY_VALUE1", clazz.getName() + ".class"))));
	                
	                if (lRow < 0)
	                {
	                	lSimpleJavaSource.addImport(clazz.getName());

	                	propertyBook.setSelectedRow(propertyBook.getRowCount() - 1);
	                    propertyBook.insert(false);
	                    
	                    propertyBook.setValue("PROPERTY_NAME", lColumnViewName);
	                    propertyBook.setValue("PROPERTY_VALUE1", lDataSourceExp);
	                    
	                    debug(new Object[] {"Insert ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});
	                }
	                else
	                {
	                	propertyBook.setSelectedRow(lRow);
	                    debug(new Object[] {"Select ColumnView for: ", propertyBook.getValueAsString("PROPERTY_VALUE1")});
	                }
	                
	                ColumnView lClsView = lRowDefinition.getColumnView(clazz);
	                String[] lClsColumnNames = lClsView.getColumnNames();
	                // $SELECT_INTERN is taken out only while the source is generated, so the
	                // stored column view never lists it. The full names are put back right after.
	                lClsView.removeColumnNames(new String[] {"$SELECT_INTERN"});
	                
	                lDataSourceExp = lSimpleJavaSource.getValueSource(lRowDefinition.getColumnView(clazz));
	                
	                lClsView.setColumnNames(lClsColumnNames);
	                
	                // Whitespace is ignored when comparing, so only a real change in the statement
	                // rewrites PROPERTY_VALUE2.
	                if (!removeWhiteSpaceInStatement(lDataSourceExp).equals(removeWhiteSpaceInStatement((String)propertyBook.getValue("PROPERTY_VALUE2"))))
	                {
	                    propertyBook.setValue("PROPERTY_VALUE2", lDataSourceExp);
	                }
	            }
	            
	            // insert imports
	            mergeImports(lSimpleJavaSource);
	            
	            propertyBook.saveAllRows();
            }
            
            /*************************** Property columnDefinition ******************************/
            for (i = 0; i < lColumnNames.length; i++)
	        {
            	String lColDefExp = lRowDefinitionExp + ".getColumnDefinition(\"" + lColumnNames[i] + "\")";
            	ColumnDefinition lColDef = lRowDefinition.getColumnDefinition(lColumnNames[i]);
	        	
            	if ("$SELECT_INTERN".equals(lColDef.getName()) == false)
            	{
		            lComponentRowIndex = componentBook.searchNext(new Equals("NAME", lColDefExp));
		            
		            if (lComponentRowIndex < 0)
		            {
		            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
		            	componentBook.insert(false);
		            	componentBook.setValue("NAME", lColDefExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	
		            	((RemoteDataBook)componentBook).setWritebackEnabled(false);
		            	componentBook.saveSelectedRow();
		            	((RemoteDataBook)componentBook).setWritebackEnabled(true);
		            	
			        	debug(new Object[] {"Create ColumnDefinition: ", componentBook.createDataRow(null)});
		            	
		                putTreePath(lColDef, lRootFinderPath.getChild(componentBook));
		                
		            	lSimpleJavaSource.setFieldValue(lColDefExp, lColDef);
		            }
		            else 
		            {
		            	componentBook.setSelectedRow(lComponentRowIndex);

			        	debug(new Object[] {"Select ColumnDefinition: ", componentBook.createDataRow(null)});
		            }
		            
		            // When false, a column shown in the table view only updates its width. A
		            // hidden column gets width 0 and a full merge.
		            if (pMergeAllProperties)
		            {
			            mergeProperties(lColDef, lSimpleJavaSource);
		            }
		            else
		            {
		            	int lColIndex = lRowDefinition.getColumnView(ITableControl.class).getColumnNameIndex(lColumnNames[i]);
		            	
		            	if (lColIndex >= 0)
		            	{
		    				updateDesignSource(lColDef, lSimpleJavaSource, "width");		            		
		            	}
		            	else
		            	{
		        			lColDef.setWidth(0);
				            
				            mergeProperties(lColDef, lSimpleJavaSource);
		            	}
		            }
		            
		            lDataSourceExp = lColDefExp + ".getDataType()";
		            IDataType lDataType = lColDef.getDataType();
		            int lNewRow = componentBook.searchNext(new Equals("NAME", lDataSourceExp));
		            
		            if (lNewRow < 0)
		            {
		            	componentBook.setSelectedRow(componentBook.getRowCount() - 1);
		            	componentBook.insert(false);
		            	componentBook.setValue("NAME", lDataSourceExp);
		            	componentBook.setValue("METHOD", lMethodName);
		            	componentBook.setValue("FIELD_TYPE", "DATA");
		            	
		            	((RemoteDataBook)componentBook).setWritebackEnabled(false);
		            	componentBook.saveSelectedRow();
		            	((RemoteDataBook)componentBook).setWritebackEnabled(true);
		            	
			        	debug(new Object[] {"Create DataType: ", componentBook.createDataRow(null)});
		            	
		            	putTreePath(lDataType, lRootFinderPath.getChild(componentBook));
		            	
		            	lSimpleJavaSource.setFieldValue(lDataSourceExp, lDataType);
		            }
		            else 
		            {
		            	componentBook.setSelectedRow(lNewRow);
			        	debug(new Object[] {"Select DataType: ", componentBook.createDataRow(null)});
		            }
		            
		            mergeProperties(lDataType, lSimpleJavaSource);
		            
		            String lCellEditorExp = lDataSourceExp + ".getCellEditor()";
		            String lLinkedCellEditorExp = "((ILinkedCellEditor)" + lCellEditorExp + ")";
		            ICellEditor lCellEditor = lDataType.getCellEditor();
		            int lCellEditorRowIndex = componentBook.searchNext(new Equals("NAME", lLinkedCellEditorExp));
		            
		            // A linked cell editor gets its own component row. If merging leaves it with
		            // no property row, the row is removed again. Otherwise the ILinkedCellEditor
		            // import is added for the cast in its name.
		            if (lCellEditor instanceof ILinkedCellEditor)
		            {
			        	if (lCellEditorRowIndex < 0)
			            {
			        		componentBook.setSelectedRow(componentBook.getRowCount() - 1);
			        		componentBook.insert(false);
			        		componentBook.setValue("NAME", lLinkedCellEditorExp);
			        		componentBook.setValue("METHOD", lMethodName);
			        		componentBook.setValue("FIELD_TYPE", "DATA");
			        		
			        		((RemoteDataBook)componentBook).setWritebackEnabled(false);
			        		componentBook.saveSelectedRow();
			        		((RemoteDataBook)componentBook).setWritebackEnabled(true);
			        		
			        		debug(new Object[] {"Create CellEditor: ", componentBook.createDataRow(null)});
			        		
			        		putTreePath(lCellEditor, lRootFinderPath.getChild(componentBook));
			        		
			        		lSimpleJavaSource.setFieldValue(lLinkedCellEditorExp, lCellEditor);
			            }
			            else 
			            {
			            	componentBook.setSelectedRow(lCellEditorRowIndex);
		
				        	debug(new Object[] {"Select CellEditor: ", componentBook.createDataRow(null)});
			            }
		
			        	mergeProperties(lCellEditor, lSimpleJavaSource);
		
	                    if (propertyBook.getDataRow(0) != null)
	                    {
	                        lSimpleJavaSource.addImport(ILinkedCellEditor.class.getName());
	                    }
	                    else
	                    {
				        	debug(new Object[] {"Remove CellEditor: ", componentBook.createDataRow(null)});
	
	                        propertyBook.deleteAllRows();
	                        propertyBook.saveAllRows();
	                        
	        	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
	        	        	componentBook.delete();
	        	        	componentBook.saveSelectedRow();
	        	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
	        	        	
	                    }
		            }
		            else if (lCellEditorRowIndex >= 0)
                    {
		            	componentBook.setSelectedRow(lCellEditorRowIndex);

			        	debug(new Object[] {"Remove CellEditor: ", componentBook.createDataRow(null)});

                        propertyBook.deleteAllRows();
                        propertyBook.saveAllRows();
                        
        	        	((RemoteDataBook)componentBook).setWritebackEnabled(false);
        	        	componentBook.delete();
        	        	componentBook.saveSelectedRow();
        	        	((RemoteDataBook)componentBook).setWritebackEnabled(true);
                    }
            	}
	        }
            
            // remove ColumnDefinition entries whose column no longer exists in the row definition
            for (i = componentBook.getRowCount() - 1; i >= 0; i--)
            {
            	componentBook.setSelectedRow(i);
            	
            	lDataSourceExp = componentBook.getValueAsString("NAME");
            	String lColDefPrefix = lRowDefinitionExp + ".getColumnDefinition(\"";
            	
            	lRow = lDataSourceExp.indexOf(lColDefPrefix);
            	
            	if (lRow >= 0) // is a ColumnDefinition
            	{
            		// Looks for the closing quote after the prefix. If there is none, indexOf
            		// gives -1 and the check below skips the row. Example: for NAME
            		// book.getRowDefinition().getColumnDefinition("ID").getDataType(), the text
            		// between the prefix and the next quote is "ID".
            		lColumnCount = lDataSourceExp.indexOf("\"", lRow + lColDefPrefix.length());

            		if (lColumnCount >= lRow) 
            		{
                		lColumnDefinitionIndex = lRowDefinition.getColumnDefinitionIndex(lDataSourceExp.substring(lRow + lColDefPrefix.length(), lColumnCount));
                		
                		if (lColumnDefinitionIndex < 0)
                		{
                    		propertyBook.deleteAllRows();
                    		propertyBook.saveAllRows();
        	        		componentBook.delete();
        	        		
        	        		((RemoteDataBook)componentBook).setWritebackEnabled(false);
        	        		componentBook.saveSelectedRow();
        	        		((RemoteDataBook)componentBook).setWritebackEnabled(true);
                		}
            		}
            	}
            }
            
            // lookup for errorListener
			List<Object> lErrorList = getDataBookErrorList(lSimpleJavaSource, lFieldName);
            
            // Only IEditor entries are kept in the book's error listener list. Every other
            // listener is removed from the source.
            if (lErrorList != null) 
            {
            	Object[] lErrorListeners = lErrorList.toArray();
            	Object lErrorListener;
            	
            	for (i = 0; i < lErrorListeners.length; i++)
            	{
            		lErrorListener = lErrorListeners[i];
            		
            		if (lErrorListener instanceof IEditor == false)
            		{
            			removeFieldFromDataBookErrorList(lSimpleJavaSource, lFieldName, lErrorListener);
            		}
            	}
            }
        } 
        catch (ModelException e) 
        {
        	// Any model failure while syncing is rethrown unchecked, so callers do not have to
        	// declare ModelException.
        	throw new RuntimeException("---------------- Source Save Error!!!", e);
        }
    }

	/**
	 * Removes model from memory and list if user selects an item inside of tree.
	 * 
	 * @param pDataBook the data book to remove
	 */
    public void removeModel(IDataBook pDataBook)
    {
    	UILauncher lLauncher = getWizardManager().getVisionX().getLauncher();
    	// The cursor is restored only if this call switched it to the wait cursor, so an outer
    	// wait cursor stays in place.
    	boolean lCursorChanged = lLauncher.getCursor().getType() != Cursor.WAIT_CURSOR;
    	
    	lLauncher.setCursor(UICursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	
    	try
    	{
            // While the screen is locked nothing is removed. The finally block still restores the
            // cursor.
            if (screenDataBook.getValue("LOCK") != null)
    		{
            	return;
    		}

            doSynchronizeModelSelection(pDataBook, false);
            
            unregisterObject(pDataBook);
            
            // A backup is taken after the change. Any failure in this block is passed to restore
            // instead of being thrown.
            undoRedoManager.backup(designPanel.getSelectedComponent());
            
            doUpdateDataControls();
    	}
    	catch (Throwable th)
    	{
    		undoRedoManager.restore(th);
    	}
    	finally
    	{
    		if (lCursorChanged)
    		{
    			lLauncher.setCursor(null);
    		}
    	}
    }

    /**
     * Removes an object out of the java source.
     * 
     * @param pObject the object to be removed
     */
    private void unregisterObject(Object pObject)
    {
    	// Removing is the same as updating the design source with false.
    	updateDesignSource(pObject, false);
    }
    
}
