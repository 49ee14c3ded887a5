package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.persist.AbstractCachedStorage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.JavaSource;
import com.obnodor.visionx.persist.ast.LifeCycleObjectSource;
import com.obnodor.visionx.persist.ast.WorkScreenSource;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * The <code>JavaStorage</code> allows the storage of Java objects.
 * The structure of the current {@link WorkScreenSource} is addressed via the corresponding meta-data.
 * 
 * @see JavaSource
 * @see WorkScreenSource
 * @see LifeCycleObjectSource
 */
public class JavaStorage extends AbstractCachedStorage
{
  /**
   * The <code>SourceRegion</code> defines the source regions to read and write metadata.
   */
  public enum SourceRegion
  {
    /** the region for form fields. Maps to a {@link WorkScreenSource} */
    FIELDS,
    /** the region to form field properties. Maps to a {@link WorkScreenSource} */
    FIELD_PROPERTIES,
    /** the region to UI actions. Maps to a {@link WorkScreenSource} */
    CLIENT_ACTIONS,
    /** the region to UI events. Maps to a {@link WorkScreenSource} */
    CLIENT_EVENTS,
    /** the region to UI imports. Maps to a {@link WorkScreenSource} */
    CLIENT_IMPORTS,

    /** the region for server objects. Maps to a {@link LifeCycleObjectSource} */
    SERVER_OBJECTS,
    /** the region for server object properties. Maps to a {@link LifeCycleObjectSource} */
    SERVER_OBJECT_PROPERTIES,
    /** the region for server actions. Maps to a {@link LifeCycleObjectSource} */
    SERVER_ACTIONS,
    /** the region for server events. Maps to a {@link LifeCycleObjectSource} */
    SERVER_EVENTS,
    /** the region for server imports. Maps to a {@link LifeCycleObjectSource} */
    SERVER_IMPORTS
  }

  /** the meta data for the field region */
  private static MetaData fieldRegionMetaData = null;
	
  /** the meta data for the fields region */
  private static MetaData fieldMetaData = null;
  
  /** the meta data for the field properties region */
  private static MetaData fieldPropertyRegionMetaData = null;
  
  /** the meta data for the field properties region */
  private static MetaData fieldPropertiesMetaData = null;
	  
  /** the meta data for the action region */
  private static MetaData actionRegionMetaData = null;
	  
  /** the meta data for the actions region */
  private static MetaData actionsMetaData = null;
    
  /** the meta data for the event region */
  private static MetaData eventRegionMetaData = null;
	  
  /** the meta data for the events region */
  private static MetaData eventsMetaData = null;
  
  /** the meta data for the import region */
  private static MetaData importRegionMetaData = null;
	  
  /** the meta data for the imports region */
  private static MetaData importsMetaData = null;
	  
  /**
   * Builds the shared column definitions once per class load; the same ColumnMetaData objects are
   * reused in several meta data sets, so a change to a column here affects every region that adds
   * it.
   */
  static
  {
    /* Init MetaData for fields*/
    fieldMetaData = new MetaData();

    // APPL_ID and CLASSNAME are read-only key columns that select the source file for each row and
    // sit at indexes 0 and 1 in every region's column order.
    ColumnMetaData cmd = new ColumnMetaData("APPL_ID");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData applIdCol = cmd;

    cmd = new ColumnMetaData("CLASSNAME");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData classNameCol = cmd;

    cmd = new ColumnMetaData("NAME");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData nameCol = cmd;

    cmd = new ColumnMetaData("TYPE");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData typeCol = cmd;

    cmd = new ColumnMetaData("METHOD");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData methodCol = cmd;

    cmd = new ColumnMetaData("PARENT_NAME");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData parentNameCol = cmd;
  
    cmd = new ColumnMetaData("PARENT_METHOD");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData parentMethodCol = cmd;
    
    cmd = new ColumnMetaData("FIELD_TYPE");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData fieldTypeCol = cmd;

    cmd = new ColumnMetaData("DESCRIPTION");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData descriptionCol = cmd;

    cmd = new ColumnMetaData("CONSTRAINTS");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData constraintsCol = cmd;

    // ASTNODE holds the parsed syntax node as a Java object and is kept out of the region meta
    // data handed to clients.
    cmd = new ColumnMetaData("ASTNODE");
    cmd.setTypeIdentifier(Types.JAVA_OBJECT);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData astNodeDeclaratorCol = cmd;

    cmd = new ColumnMetaData("CONSTRUCTOR");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData constructorCol = cmd;

    cmd = new ColumnMetaData("INITIALIZER");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData initializerCol = cmd;

    cmd = new ColumnMetaData("ASTNODE_INITIALIZER");
    cmd.setTypeIdentifier(Types.JAVA_OBJECT);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    fieldMetaData.addColumnMetaData(cmd);

    // SORT and SORT_COUNT allow negative values, while PARSE_SORT is unsigned; each is limited to
    // 8 digits.
    cmd = new ColumnMetaData("SORT");
    cmd.setTypeIdentifier(Types.DECIMAL);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(8);
    cmd.setSigned(true);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData sortCol = cmd;

    cmd = new ColumnMetaData("SORT_COUNT");
    cmd.setTypeIdentifier(Types.DECIMAL);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(8);
    cmd.setSigned(true);
    fieldMetaData.addColumnMetaData(cmd);
    
    cmd = new ColumnMetaData("PARSE_SORT");
    cmd.setTypeIdentifier(Types.DECIMAL);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(8);
    cmd.setSigned(false);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData parseSortCol = cmd;

    cmd = new ColumnMetaData("TAGS");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldMetaData.addColumnMetaData(cmd);
    ColumnMetaData tagsCol = cmd;

    // pk
    String cols[] =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        nameCol.getName(), 
        methodCol.getName()
    };
    // A field is identified by application, class, name and declaring method, so the same name may
    // appear in different methods.
    fieldMetaData.setPrimaryKeyColumnNames(cols);

    String cols2[] =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        nameCol.getName(),
        typeCol.getName(),
        methodCol.getName(),
        parentNameCol.getName(),
        parentMethodCol.getName(),
        fieldTypeCol.getName(),
        descriptionCol.getName(),
        constraintsCol.getName(),
        constructorCol.getName(),
        initializerCol.getName(),
        sortCol.getName(),
        parseSortCol.getName()
    };
    fieldMetaData.setRepresentationColumnNames(cols2);
    
    /* Init MetaData for the field region*/
    fieldRegionMetaData = new MetaData();
    // The field region exposes only the representation columns of the full field meta data,
    // leaving out the AST node, SORT_COUNT and TAGS columns.
    fieldRegionMetaData.addColumnMetaData(applIdCol);
    fieldRegionMetaData.addColumnMetaData(classNameCol);
    fieldRegionMetaData.addColumnMetaData(nameCol);
    fieldRegionMetaData.addColumnMetaData(typeCol);
    fieldRegionMetaData.addColumnMetaData(methodCol);
    fieldRegionMetaData.addColumnMetaData(parentNameCol);  
    fieldRegionMetaData.addColumnMetaData(parentMethodCol);
    fieldRegionMetaData.addColumnMetaData(fieldTypeCol);
    fieldRegionMetaData.addColumnMetaData(descriptionCol);
    fieldRegionMetaData.addColumnMetaData(constraintsCol);
    fieldRegionMetaData.addColumnMetaData(constructorCol);
    fieldRegionMetaData.addColumnMetaData(initializerCol);    
    fieldRegionMetaData.addColumnMetaData(sortCol);
    fieldRegionMetaData.addColumnMetaData(parseSortCol);

    fieldRegionMetaData.setPrimaryKeyColumnNames(cols);    
    
    /* Init MetaData for field properties*/
    fieldPropertiesMetaData = new MetaData();

    fieldPropertiesMetaData.addColumnMetaData(applIdCol);
    fieldPropertiesMetaData.addColumnMetaData(classNameCol);

    cmd = new ColumnMetaData("PROPERTY_NAME");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldPropertiesMetaData.addColumnMetaData(cmd);
    ColumnMetaData propertyNameCol = cmd;
    
    cmd = new ColumnMetaData("PROPERTY_VALUE1");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldPropertiesMetaData.addColumnMetaData(cmd);
    ColumnMetaData propertyValue1Col = cmd;

    cmd = new ColumnMetaData("PROPERTY_VALUE2");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldPropertiesMetaData.addColumnMetaData(cmd);
    ColumnMetaData propertyValue2Col = cmd;
    
    cmd = new ColumnMetaData("PROPERTY_METHOD");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    fieldPropertiesMetaData.addColumnMetaData(cmd);
    ColumnMetaData propertyMethodCol = cmd;

    cmd = new ColumnMetaData("PARSED_PROPERTY");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    fieldPropertiesMetaData.addColumnMetaData(cmd);
    ColumnMetaData parsedPropertyValueCol = cmd;

    // These reuse the field columns, so a field property row also carries the name and method of
    // the field it belongs to.
    fieldPropertiesMetaData.addColumnMetaData(sortCol);
    fieldPropertiesMetaData.addColumnMetaData(nameCol);
    fieldPropertiesMetaData.addColumnMetaData(methodCol);
    fieldPropertiesMetaData.addColumnMetaData(astNodeDeclaratorCol);
    
    String[] cols3 =
    {
      applIdCol.getName(),
      classNameCol.getName(),
      nameCol.getName(),
      methodCol.getName(),
      propertyNameCol.getName()
    };
    // A property is unique per field and property name, with the field given by name and method.
    fieldPropertiesMetaData.setPrimaryKeyColumnNames(cols3);

    String cols4[] =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        propertyNameCol.getName(),
        propertyValue1Col.getName(),
        propertyValue2Col.getName(),
        propertyMethodCol.getName(),
        nameCol.getName(), 
        methodCol.getName(),
        sortCol.getName()
    };
    fieldPropertiesMetaData.setRepresentationColumnNames(cols4);

    //default meta data for the field properties
    fieldPropertyRegionMetaData = new MetaData();
    fieldPropertyRegionMetaData.addColumnMetaData(applIdCol);
    fieldPropertyRegionMetaData.addColumnMetaData(classNameCol);
    fieldPropertyRegionMetaData.addColumnMetaData(propertyNameCol);
    fieldPropertyRegionMetaData.addColumnMetaData(propertyValue1Col);
    fieldPropertyRegionMetaData.addColumnMetaData(propertyValue2Col);
    fieldPropertyRegionMetaData.addColumnMetaData(propertyMethodCol);
    fieldPropertyRegionMetaData.addColumnMetaData(nameCol);
    fieldPropertyRegionMetaData.addColumnMetaData(methodCol);
    fieldPropertyRegionMetaData.addColumnMetaData(sortCol);
    
    fieldPropertyRegionMetaData.setPrimaryKeyColumnNames(cols3);
    
    /* Init MetaData for actions*/
    actionsMetaData = new MetaData();

    actionsMetaData.addColumnMetaData(applIdCol);
    actionsMetaData.addColumnMetaData(classNameCol);

    // Actions define their own NAME column rather than reusing the field name column, so changes
    // to one do not affect the other.
    cmd = new ColumnMetaData("NAME");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData actionNameCol = cmd;

    cmd = new ColumnMetaData("SOURCE");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData sourceCol = cmd;


    cmd = new ColumnMetaData("PARAMETERS");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData parametersCol = cmd;

    cmd = new ColumnMetaData("RETURN");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData returnCol = cmd;

    cmd = new ColumnMetaData("EXCEPTION");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(Integer.MAX_VALUE);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData exceptionCol = cmd;

    actionsMetaData.addColumnMetaData(descriptionCol);
    actionsMetaData.addColumnMetaData(tagsCol);

    cmd = new ColumnMetaData("INIT_METHOD");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    // INIT_METHOD holds at most one character.
    cmd.setPrecision(1);
    actionsMetaData.addColumnMetaData(cmd);
    ColumnMetaData initMethodCol = cmd;
    
    actionsMetaData.addColumnMetaData(astNodeDeclaratorCol);
    
    String[] cols5 =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        actionNameCol.getName()
    };
    // An action is keyed by name only within its class, so overloaded methods with the same name
    // share a key.
    actionsMetaData.setPrimaryKeyColumnNames(cols5);
    
    String cols6[] =
    {
      applIdCol.getName(),
      classNameCol.getName(), 
      actionNameCol.getName(),
      sourceCol.getName(),
      parametersCol.getName(),
      returnCol.getName(),
      exceptionCol.getName(),
      descriptionCol.getName(),
      tagsCol.getName(),
      initMethodCol.getName()
    };
    actionsMetaData.setRepresentationColumnNames(cols6);

    //default meta data for the actions
    actionRegionMetaData = new MetaData();
    actionRegionMetaData.addColumnMetaData(applIdCol);
    actionRegionMetaData.addColumnMetaData(classNameCol);
    actionRegionMetaData.addColumnMetaData(actionNameCol);
    actionRegionMetaData.addColumnMetaData(sourceCol);
    actionRegionMetaData.addColumnMetaData(parametersCol);
    actionRegionMetaData.addColumnMetaData(returnCol);
    actionRegionMetaData.addColumnMetaData(exceptionCol);
    actionRegionMetaData.addColumnMetaData(descriptionCol);
    actionRegionMetaData.addColumnMetaData(tagsCol);
    actionRegionMetaData.addColumnMetaData(initMethodCol);
    
    actionRegionMetaData.setPrimaryKeyColumnNames(cols5);
    
    /* Init MetaData for events*/
    eventsMetaData = new MetaData();
    eventsMetaData.addColumnMetaData(applIdCol);
    eventsMetaData.addColumnMetaData(classNameCol);

    cmd = new ColumnMetaData("EVENT");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    eventsMetaData.addColumnMetaData(cmd);
    ColumnMetaData eventCol = cmd;

    cmd = new ColumnMetaData("ACTION");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    eventsMetaData.addColumnMetaData(cmd);
    ColumnMetaData actionCol = cmd;
    
    cmd = new ColumnMetaData("EVENT_METHOD");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(true);
    cmd.setWritable(true);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    eventsMetaData.addColumnMetaData(cmd);
    ColumnMetaData eventMethodCol = cmd;
    
    eventsMetaData.addColumnMetaData(sortCol);

    eventsMetaData.addColumnMetaData(parsedPropertyValueCol);
    eventsMetaData.addColumnMetaData(nameCol);
    eventsMetaData.addColumnMetaData(methodCol);
    eventsMetaData.addColumnMetaData(astNodeDeclaratorCol);
    
    String[] cols7 =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        nameCol.getName(),
        methodCol.getName(),
        eventCol.getName(),
        eventMethodCol.getName(),
        actionCol.getName()
    };
    // An event binding is unique on the combination of component, method, event, event method and
    // action, so one component can bind several actions to the same event.
    eventsMetaData.setPrimaryKeyColumnNames(cols7);
    
    String cols8[] =
    {
      applIdCol.getName(),
      classNameCol.getName(),      
      eventCol.getName(), 
      eventMethodCol.getName(),
      actionCol.getName(),
      sortCol.getName(),
      nameCol.getName(),
      methodCol.getName()
    };
    eventsMetaData.setRepresentationColumnNames(cols8);

    //default meta data for the events
    eventRegionMetaData = new MetaData();
    eventRegionMetaData.addColumnMetaData(applIdCol);
    eventRegionMetaData.addColumnMetaData(classNameCol);
    eventRegionMetaData.addColumnMetaData(eventCol);    
    eventRegionMetaData.addColumnMetaData(eventMethodCol);
    eventRegionMetaData.addColumnMetaData(actionCol);    
    eventRegionMetaData.addColumnMetaData(sortCol);    
    eventRegionMetaData.addColumnMetaData(nameCol);
    eventRegionMetaData.addColumnMetaData(methodCol);

    eventRegionMetaData.setPrimaryKeyColumnNames(cols7);

    /* Init MetaData for imports*/
    importsMetaData = new MetaData();
    importsMetaData.addColumnMetaData(applIdCol);
    importsMetaData.addColumnMetaData(classNameCol);
    
    cmd = new ColumnMetaData("IMPORT");
    cmd.setTypeIdentifier(Types.VARCHAR);
    cmd.setLabel(ColumnMetaData.getDefaultLabel(cmd.getName()));
    cmd.setNullable(false);
    // Import rows are keyed by the import text itself, which is not writable after insert.
    cmd.setWritable(false);
    cmd.setAutoIncrement(false);
    cmd.setPrecision(500);
    importsMetaData.addColumnMetaData(cmd);
    ColumnMetaData importCol = cmd;

    importsMetaData.addColumnMetaData(astNodeDeclaratorCol);
    
    String[] cols9 =
    {
        applIdCol.getName(),
        classNameCol.getName(), 
        importCol.getName()
    };
    importsMetaData.setPrimaryKeyColumnNames(cols9);
    
    String cols10[] =
    {
      applIdCol.getName(),
      classNameCol.getName(),      
      importCol.getName()
    };
    importsMetaData.setRepresentationColumnNames(cols10);

    //default meta data for the imports
    importRegionMetaData = new MetaData();
    importRegionMetaData.addColumnMetaData(applIdCol);
    importRegionMetaData.addColumnMetaData(classNameCol);
    importRegionMetaData.addColumnMetaData(importCol);    

    importRegionMetaData.setPrimaryKeyColumnNames(cols9);
}
  
  /** the current region */
  private SourceRegion sourceRegion = null;
  
  /** if the storage is open or closed */
  private boolean opened = false;

  /**
   * {@inheritDoc} 
   */
  @Override
  public void open() throws DataSourceException
  {
    // A region must be set before opening, because meta data, source directory and row loading all
    // depend on it.
    if(sourceRegion == null) throw new DataSourceException("Source region is empty - open not possible!");
    opened = true;    
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public boolean isOpen()
  {
    return opened;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public void close()
  {
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public jvx.rad.persist.MetaData getMetaData() throws DataSourceException
  {
    // Each client region shares its meta data with the matching server region; a null region
    // yields null meta data.
    if (sourceRegion == SourceRegion.FIELDS || sourceRegion == SourceRegion.SERVER_OBJECTS)
    {
      return fieldRegionMetaData;
    }
    else if (sourceRegion == SourceRegion.FIELD_PROPERTIES || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES)
    {
      return fieldPropertyRegionMetaData;
    }      
    else if (sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.SERVER_ACTIONS)
    {
      return actionRegionMetaData;
    }
    else if (sourceRegion == SourceRegion.CLIENT_EVENTS || sourceRegion == SourceRegion.SERVER_EVENTS)
    {
      return eventRegionMetaData;
    }
    else if (sourceRegion == SourceRegion.CLIENT_IMPORTS || sourceRegion == SourceRegion.SERVER_IMPORTS)
    {
      return importRegionMetaData;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * {@inheritDoc} 
   */
  @Override
  public void writeCSV(OutputStream pOutputStream, 
                       String[] pColumns, 
                       String[] pColumnHeadings,
                       ICondition pCondition, SortDefinition pSortDefinition, String pFileName) throws Exception
  {
    Map<String, Object> values = Filter.getEqualsValues(pCondition);
    
    String applId = (String)values.get("APPL_ID");
    String className = (String)values.get("CLASSNAME");

    // Without APPL_ID and CLASSNAME as equality values nothing is written and the stream is left
    // open.
    if (applId == null || className == null)
    {
      return;
    }    
    
    // The export writes the whole Java source text of the class, not rows; the requested columns,
    // headings and sort are not used.
    JavaSource source = getSource(applId, className);
    if (source != null)
    {
      ISession session = SessionContext.getCurrentSession();
      
      String encoding = null;
      if (session != null)
      {
        // The client file encoding takes precedence over the client default charset, and
        // ISO-8859-15 is used when neither is set or the value is empty.
        encoding = (String)session.getProperty("client.file.encoding");
        if (encoding == null)
        {
          encoding = (String)session.getProperty("client.defaultCharset");
        }      
      }

      if (StringUtil.isEmpty(encoding))
      {
        encoding = "ISO-8859-15";
      }
      OutputStreamWriter osw = new OutputStreamWriter(pOutputStream, encoding);
      
      try
      {
        osw.write(source.getSourceCode());
        osw.flush();
      }
      finally
      {
        // Closing the writer also closes the caller's output stream.
        CommonUtil.close(osw);
      }
    }
  }
  
  /**
   * Creates the export file, with the java extension instead of the given extension.
   * 
   * @param pFileName the file name
   * @param pColumns the column names
   * @param pColumnHeadings the column headings
   * @param pCondition the condition
   * @param pSortDefinition the sort definition
   * @throws Exception if the export fails
   */
  @Override
  public IFileHandle createCSV(String pFileName, 
                               String[] pColumns, 
                               String[] pColumnHeadings,
                               ICondition pCondition, 
                               SortDefinition pSortDefinition) throws Exception
  {
    String fileName = pFileName;
    
    if (fileName != null)
    {
      // Only the extension is replaced, for example "screen.csv" becomes "screen.java"; a null
      // name is passed on unchanged.
      fileName = FileUtil.removeExtension(fileName) + ".java"; 
    }
    
    return super.createCSV(fileName, pColumns, pColumnHeadings, pCondition, pSortDefinition);
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public int getEstimatedRowCount(ICondition pCondition) throws DataSourceException
  {
    // The count includes the trailing null end marker, so a region with three rows reports 4; -1
    // would only come back if loadRows returned null, which the shown loader never does.
    List<Object[]> data = loadRows(pCondition, -1);
    if (data == null)
    {
      return -1;
    }
    else
    {
      return data.size();
    }
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public List<Object[]> executeFetch(ICondition pCondition, 
                                     SortDefinition pSortDefinition,
                                     int pFromRow, int pRowCount) throws DataSourceException
  {
    List<Object[]> data = loadRows(pCondition, pFromRow);
    
    if (data == null)
    {
      return null;
    }
    else if (pFromRow > 0)
    {
      // The loaded list holds every row from index 0 plus the trailing null, so rows before
      // pFromRow are cut off here; pRowCount and pSortDefinition are not applied, and the tail
      // always includes the end marker.
      return data.subList(pFromRow, data.size());
    }
    else
    {
      return data;
    }
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public Object[] executeRefetchRow(Object[] pPkRowData) throws DataSourceException
  {
    // Returns the given key row unchanged; the row is not read again from the source.
    return pPkRowData;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public Object[] executeInsert(Object[] pData) throws DataSourceException
  {
    JavaSource source = getSourceForRow(pData);

    // Fields and server objects use type-specific insert methods, so the source is cast according
    // to the region; a mismatch between region and source type raises a ClassCastException outside
    // the try.
    if (sourceRegion == SourceRegion.FIELDS)
    {
      try
      {
        return ((WorkScreenSource)source).insertField(pData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't insert in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.SERVER_OBJECTS)
    {
      try
      {
        return ((LifeCycleObjectSource)source).insertField(pData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't insert in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.FIELD_PROPERTIES || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES)
    {
      try
      {
        return source.insertFieldProperty(pData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object property couldn't insert in " + source.getFileName(), e);
      }
    }    
    else if (sourceRegion == SourceRegion.CLIENT_EVENTS)
    {
      try
      {
        return ((WorkScreenSource)source).insertEvent(pData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Event couldn't insert in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.SERVER_EVENTS)
    {
      // Inserts in the server event region are ignored and report no inserted row.
      return null;
    }
    else if (sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.SERVER_ACTIONS)
    {
      try
      {
        return source.insertAction(pData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Action couldn't insert in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.CLIENT_IMPORTS || sourceRegion == SourceRegion.SERVER_IMPORTS)
    {
      try
      {
        return source.insertImport(pData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Import couldn't insert in " + source.getFileName(), e);
      }
    }
    
    return null;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public Object[] executeUpdate(Object[] pPkRowData, 
                                Object[] pNewRowData) throws DataSourceException
  {
    JavaSource source = getSourceForRow(pPkRowData);

    if (sourceRegion == SourceRegion.FIELDS)
    {
      try
      {
        return ((WorkScreenSource)source).updateField(pPkRowData, pNewRowData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't find in " + source.getFileName(), e);
      } 
    }
    else if (sourceRegion == SourceRegion.SERVER_OBJECTS)
    {
      try
      {
        return ((LifeCycleObjectSource)source).updateField(pPkRowData, pNewRowData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.FIELD_PROPERTIES || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES)
    {
      try
      {
        return source.updateFieldProperty(pPkRowData, pNewRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object property couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.CLIENT_EVENTS || sourceRegion == SourceRegion.SERVER_EVENTS)
    {
      try
      {
        // Both event regions cast the source to WorkScreenSource, so a server event update, whose
        // source is a LifeCycleObjectSource, throws a ClassCastException before the try catches
        // it.
        return ((WorkScreenSource)source).updateEvent(pPkRowData, pNewRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Event couldn't find in " + source.getFileName(), e);
      }
    }    
    else if (sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.SERVER_ACTIONS)
    {
      try
      {
        return source.updateAction(pPkRowData, pNewRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Action couldn't find in " + source.getFileName(), e);
      }
    } 
    else if (sourceRegion == SourceRegion.CLIENT_IMPORTS || sourceRegion == SourceRegion.SERVER_IMPORTS)
    {
      try
      {
        return source.updateImport(pPkRowData, pNewRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Import couldn't find in " + source.getFileName(), e);
      }
    }    
    
    return null;
  }

  /**
   * {@inheritDoc} 
   */
  @Override
  public void executeDelete(Object[] pPkRowData) throws DataSourceException
  {
    JavaSource source = getSourceForRow(pPkRowData);

    if (sourceRegion == SourceRegion.FIELDS)
    {
      try
      {
        ((WorkScreenSource)source).deleteField(pPkRowData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.SERVER_OBJECTS)
    {
      try
      {
        ((LifeCycleObjectSource)source).deleteField(pPkRowData);
      }
      catch (Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.FIELD_PROPERTIES || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES)
    {
      try
      {
        source.deleteFieldProperty(pPkRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Field/Lifecycle object property couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.SERVER_ACTIONS)
    {
      try
      {
        source.deleteAction(pPkRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Actions couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.CLIENT_EVENTS || sourceRegion == SourceRegion.SERVER_EVENTS)
    {
      try
      {
        ((WorkScreenSource)source).deleteEvent(pPkRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Event couldn't find in " + source.getFileName(), e);
      }
    }
    else if (sourceRegion == SourceRegion.CLIENT_IMPORTS || sourceRegion == SourceRegion.SERVER_IMPORTS)
    {
      try
      {
        source.deleteImport(pPkRowData);
      }
      catch(Exception e)
      {
        throw new DataSourceException("Import couldn't find in " + source.getFileName(), e);
      }
    }
  }
  
  /**
   * Get the {@link MetaData} for fields.
   * 
   * @return the {@link MetaData} for fields
   */
  public static MetaData getMetaDataFields()
  {
    return fieldMetaData;
  }

  /**
   * Get the {@link MetaData} for field properties.
   * 
   * @return the {@link MetaData} for field properties
   */
  public static MetaData getMetaDataFieldProperties()
  {
    return fieldPropertiesMetaData;
  }

  /**
   * Get the {@link MetaData} for actions.
   * 
   * @return the {@link MetaData} for actions
   */
  public static MetaData getMetaDataActions()
  {
    return actionsMetaData;
  }

  /**
   * Get the {@link MetaData} for events.
   * 
   * @return the {@link MetaData} for events
   */
  public static MetaData getMetaDataEvents()
  {
    return eventsMetaData;
  }

  /**
   * Get the {@link MetaData} for imports.
   * 
   * @return the {@link MetaData} for imports
   */
  public static MetaData getMetaDataImports()
  {
    return importsMetaData;
  }

  /**
   * Get the current {@link SourceRegion}.
   * 
   * @return the current {@link SourceRegion}
   */
  public SourceRegion getSourceRegion()
  {
    return sourceRegion;
  }
  
  /**
   * Sets the current {@link SourceRegion}.
   * 
   * @param pSourceRegion the current {@link SourceRegion}
   */
  public void setSourceRegion(SourceRegion pSourceRegion)
  {
    sourceRegion = pSourceRegion;
  }
  
  /**
   * Load the rows.
   * 
   * @param pCondition the condition.
   * @param pFromRow the from row.
   * @return the rows data.
   * @throws DataSourceException if an data source exception occurred.
   */
  private List<Object[]> loadRows(ICondition pCondition, int pFromRow) throws DataSourceException
  {
    Map<String, Object> values = Filter.getEqualsValues(pCondition);
    
    String applId = (String)values.get("APPL_ID");
    String className = (String)values.get("CLASSNAME");

    JavaSource source = null;
    
    // Both APPL_ID and CLASSNAME must come as equality values in the condition, or no source is
    // loaded and only the end marker is returned.
    if (applId != null && className != null)
    {
      source = getSource(applId, className);
    }
    
    List<Object[]> data = null;
    
    if (source != null)
    {
      String parentName = (String)values.get("PARENT_NAME");
      String parentMethod = (String)values.get("PARENT_METHOD");
      String name = (String)values.get("NAME");
      String method = (String)values.get("METHOD");
      boolean isSearch = true;
      // A query that names neither PARENT_NAME nor NAME is treated as a full listing; a key given
      // with a null value still counts as a search, because containsKey is checked, not the value.
      if (!values.containsKey("PARENT_NAME") && !values.containsKey("NAME"))
      {
        isSearch = false;
      }
        
      if (sourceRegion == SourceRegion.FIELDS || sourceRegion == SourceRegion.SERVER_OBJECTS)
      {
        try
        {
          // A given parent name selects that parent's child fields; otherwise only the root fields
          // are returned for a search, or every field for a full listing.
          if (parentName != null)
          {
            data = source.getFields(parentName, parentMethod);
          }
          else
          {
            if (isSearch)
            {
              // The source file is parsed again only on the first fetch (pFromRow 0), so later
              // pages of the same fetch read the same parsed state and row offsets stay
              // consistent.
              if (pFromRow == 0)
              {
                source.reload();
              }
              data = source.getRootFields();
            }
            else
            {
              if (pFromRow == 0)
              {
                source.reload();
              }
              data = source.getAllFields();
            }
          }
        }
        catch (Exception e)
        {
          throw new DataSourceException("Field/Lifecycle object couldn't find in " + source.getFileName(), e);
        }
      }
      else if (sourceRegion == SourceRegion.FIELD_PROPERTIES || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES)
      {
        try
        {
          if (name != null)
          {
            data = source.getFieldProperties(name, method);
          }
          else
          {
            data = source.getListofAllFieldProperties();     
          }
        }
        catch(Exception e)
        {
          throw new DataSourceException("Field/Lifecycle object properties couldn't find in " + source.getFileName(), e);
        }
      }
      else if (sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.SERVER_ACTIONS)
      {
        try
        {
          if (pFromRow == 0)
          {
            source.reload();
          }
          data = source.getActions();
        }
        catch(Exception e)
        {
          throw new DataSourceException("Action couldn't find in " + source.getFileName(), e);
        }
      }
      else if (sourceRegion == SourceRegion.CLIENT_EVENTS || sourceRegion == SourceRegion.SERVER_EVENTS)
      {
        try
        {
          // Events are filtered by NAME and METHOD only when a search key is present; the values
          // passed here may be null when only PARENT_NAME was given.
          if (isSearch)
          {
            data = source.getEvents(name, method);
          }
          else
          {
            data = source.getAllEventsAsList();            
          }
        }
        catch(Exception e)
        {
          throw new DataSourceException("Events couldn't find in " + source.getFileName(), e);
        }
      }
      else if (sourceRegion == SourceRegion.CLIENT_IMPORTS || sourceRegion == SourceRegion.SERVER_IMPORTS)
      {
        try
        {
          if (pFromRow == 0)
          {
            source.reload();
          }
          data = source.getImports();            
        }
        catch(Exception e)
        {
          throw new DataSourceException("Events couldn't find in " + source.getFileName(), e);
        }
      }
    }

    // a trailing null entry marks the end of the data
    if (data == null)
    {
      // Without a source, or for a region with no loader, callers still get a list holding only
      // the null end marker, so an empty result reads as zero rows rather than an unknown count.
      List<Object[]> overview = new ArrayUtil();
      overview.add(null);
      return overview;
    }
  
    // Every returned list ends with exactly one null entry as an end-of-data marker; a list that
    // already ends with null is left as is, so repeated calls never stack markers.
    if(data.isEmpty() || data.get(data.size()-1) != null)
    {
      data.add(null);
    }
    
    return data;
  }
  
  /**
   * Helper function to get the source for a data row.
   * 
   * @param pData the data row.
   * @return the source.
   * @throws DataSourceException if the source couldn't be retrieved.
   */
  private JavaSource getSourceForRow(Object[] pData) throws DataSourceException
  {
    // Rows of every region put APPL_ID at index 0 and CLASSNAME at index 1, matching the column
    // order in all region meta data; changing that order breaks this lookup.
    return getSource((String)pData[0], (String)pData[1]);
  }
  
  /**
   * Helper method to get the source.
   * 
   * @param pApplId the app id.
   * @param pClassName the class name.
   * @return the source.
   * @throws DataSourceException if the source couldn't be retrieved.
   */
  private JavaSource getSource(String pApplId, String pClassName) throws DataSourceException
  {
    String srcRoot = null;
    boolean isClient = false;

    AppManager appMgr = AppManager.getInstance(pApplId);

    // The region alone decides whether the class is read from the client or the server source
    // directory and whether a WorkScreenSource or LifeCycleObjectSource is built; with a null
    // region srcRoot stays null and the next step throws a NullPointerException.
    if (sourceRegion == SourceRegion.FIELDS || sourceRegion == SourceRegion.FIELD_PROPERTIES
        || sourceRegion == SourceRegion.CLIENT_IMPORTS
        || sourceRegion == SourceRegion.CLIENT_ACTIONS || sourceRegion == SourceRegion.CLIENT_EVENTS)
    {
      isClient = true;
      srcRoot = appMgr.getClientSourceDir().getAbsolutePath();
    }
    else if (sourceRegion == SourceRegion.SERVER_OBJECTS || sourceRegion == SourceRegion.SERVER_OBJECT_PROPERTIES
        || sourceRegion == SourceRegion.SERVER_IMPORTS
        || sourceRegion == SourceRegion.SERVER_ACTIONS || sourceRegion == SourceRegion.SERVER_EVENTS)
    {
      isClient = false;
      srcRoot = appMgr.getServerSourceDir().getAbsolutePath();
    }

    StringBuffer buffer = new StringBuffer(srcRoot);
    // Adds a separator only when the root lacks one, so "src" and "src/" both give
    // "src/com/x/Foo.java" for class name "com.x.Foo".
    if (srcRoot.charAt(srcRoot.length() - 1) != File.separatorChar)
    {
      buffer.append(File.separatorChar);
    }
    buffer.append(pClassName.replace('.', File.separatorChar));
    buffer.append(".java");
    String absolutePath = buffer.toString();

    // Sources are cached globally by absolute path, so every storage instance for the same file
    // shares one parsed source and its edits.
    JavaSource source = JavaSource.get(absolutePath);

    if (source == null)
    {
      try
      {
        if (isClient)
        {
          source = new WorkScreenSource(absolutePath, pApplId);
        }
        else
        {
          source = new LifeCycleObjectSource(absolutePath, pApplId);
        }
        // The new source is registered only after construction succeeds; a ModelException leaves
        // the cache untouched and surfaces as a DataSourceException.
        JavaSource.add(source);
      }
      catch (ModelException ex)
      {
        throw new DataSourceException(ex.getMessage(), ex);
      }
    }

    return source;
  }
  
  /**
   * Backups the java file for the container.
   * 
   * @param appId the application id.
   * @param objectName the name of the container which source should be stored.
   * @return the backup object data
   * @throws IOException if IO error occurred        
   * @throws DataSourceException if datasource problems occurred
   */
  public Object backup(String appId, String objectName) throws IOException, DataSourceException
  {
    // Backs up a single container and returns the single backup entry produced for it.
    return backup(appId, new String[]{objectName})[0];
  }

  /**
   * Backups the java file for the container.
   * 
   * @param appId the application id.
   * @param objectName the name of the container which source should be stored.
   * @param backupName the backup name of the container
   * @return the backup object data
   * @throws IOException if IO error occurred        
   * @throws DataSourceException if datasource problems occurred
   */
  public Object backup(String appId, String objectName, String backupName) throws IOException, DataSourceException
  {
    // Same as the single-name backup, but with an explicit backup name passed along to the
    // application manager.
    return backup(appId, new String[]{objectName}, new Object[]{backupName})[0];
  }
  
  /**
   * Backups the java files for the containers.
   * 
   * @param appId the application id.
   * @param objectNames the names of the screen containers which source should be stored.
   * @return the backup object data
   * @throws IOException if IO error occurred
   * @throws DataSourceException if datasource problems occurred
   */
  public Object[] backup(String appId, String[] objectNames) throws IOException, DataSourceException
  {
    return backup(appId, objectNames, null);
  }

  /**
   * Backups the java files for the containers.
   * 
   * @param appId the application id.
   * @param objectNames the names of the screen containers which source should be stored.
   * @param backupNames the backup names of the source
   * @return the backup object data
   * @throws IOException if IO error occurred
   * @throws DataSourceException if datasource problems occurred
   */
  public Object[] backup(String appId, String[] objectNames, Object[] backupNames) throws IOException, DataSourceException
  {
    String[] fileNames = new String[objectNames.length];
    for (int i = 0; i < objectNames.length; i++)
    {
      // Each container name is turned into its file through getSource, which depends on the
      // current region to choose client or server directory, and which caches the source as a side
      // effect.
      fileNames[i] = getSource(appId, objectNames[i]).getFileName();
    }
    return AppManager.getInstance(appId).backup(fileNames, backupNames);
  }
  
  /**
   * Restores the java file for the container.
   * 
   * @param appId the application id.
   * @param objectName the name of the container which source should be restored.
   * @exception IOException if IO error occurred
   * @throws DataSourceException if datasource problems occurred
   */
  public void restore(String appId, String objectName) throws IOException, DataSourceException
  {
    restoreSources(appId, new String[] { objectName });
  }
  
  /**
   * Restores the java files for the containers.
   * 
   * @param appId the application id.
   * @param objectNames the names of the containers which source should be restored.
   * @exception IOException if IO error occurred
   * @throws DataSourceException if datasource problems occurred
   */
  private void restoreSources(String appId, String[] objectNames) throws IOException, DataSourceException
  {
    String[] fileNames = new String[objectNames.length];
    JavaSource source;
    for (int i = 0; i < objectNames.length; i++)
    {
      source = getSource(appId, objectNames[i]);
      fileNames[i] = source.getFileName();
      //remove the source from the global list
      JavaSource.remove(source);
    }
    AppManager.getInstance(appId).restore(fileNames);
  }

  /**
   * Restores the java file of the backupped container to the new source.
   * 
   * @param appId the application id.
   * @param newObjectName the name of the container which source should be restored.
   * @param backupName the name of the container which source should be restored.
   * @throws Exception if IO problems occurred
   */
  public void restoreTo(String appId, String newObjectName, Object backupName) throws Exception
  {
    restoreSourcesTo(appId, new String[] { newObjectName }, new Object[] { backupName });
  }
  
  /**
   * Restores the java file of the backupped container to the new source.
   * 
   * @param appId the application id.
   * @param newObjectNames the name of the containers which source should be restored.
   * @param backupNames the names of the container which sources should be restored.
   * @throws Exception if IO problems occurred
   */
  private void restoreSourcesTo(String appId, String[] newObjectNames, Object[] backupNames) throws Exception
  {
    String[] fileNames = new String[newObjectNames.length];
    JavaSource source;
    for (int i = 0; i < newObjectNames.length; i++)
    {
      source = getSource(appId, newObjectNames[i]);
      fileNames[i] = source.getFileName();
      //remove the source from the global list
      JavaSource.remove(source);
    }
    AppManager.getInstance(appId).restoreTo(fileNames, backupNames);
  }

}
