package com.obnodor.visionx.persist.ast;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.SourceExternallyChangedException;
import com.obnodor.visionx.persist.JavaStorage;
import com.obnodor.visionx.persist.ast.adapter.IActionAdapter;
import com.obnodor.visionx.persist.ast.adapter.IEventAdapter;
import com.obnodor.visionx.persist.ast.adapter.IFieldAdapter;
import com.obnodor.visionx.persist.ast.adapter.IFieldPropertyAdapter;
import com.obnodor.visionx.persist.ast.adapter.IImportAdapter;
import com.obnodor.visionx.persist.ast.adapter.StandardImportAdapter;
import com.obnodor.visionx.persist.ast.util.ASTUtil;
import com.obnodor.visionx.persist.ast.util.JavadocInfo;
import com.obnodor.visionx.persist.ast.util.TypeSearchASTVisitor;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.util.Problem;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataPage;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;

import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;

/**
 * Abstract parent class for manipulation of Java source code. It provides element information from the Java source in data books
 * (fields, field properties, actions, events, imports). Each row contains the AST (Abstract Syntax Tree) node of the element in the
 * column ASTNODE, which is used to manipulate the source code with an <tt>ASTRewrite</tt>. The row definitions of the data books
 * are based on the meta data from JavaStorage.<br>
 * Extensions of JavaSource handle specific patterns of the source with the <tt>IImportAdapter</tt>, <tt>IActionAdapter</tt>,
 * <tt>IFieldAdapter</tt>, <tt>IFieldPropertyAdapter</tt> and <tt>IEventAdapter</tt> classes.
 */
public abstract class JavaSource 
{
	/**
	 * The Logger.
	 */
    protected static final ILogger LOGGER = LoggerFactory.getInstance(JavaSource.class);
    
    /**
     * The export row definition of an event.
     */
	private static final String eventColumnNames[] = {"EVENT", "ACTION", "SORT", "NAME", "METHOD", "EVENT_METHOD", "APPL_ID", "CLASSNAME", "ASTNODE", "PARSED_PROPERTY"};
    
	/**
     * The export row definition of an action.
     */
    private static final String actionColumnNames[]= {"NAME", "SOURCE", "ASTNODE", "DESCRIPTION", "TAGS", "APPL_ID", "CLASSNAME", "PARAMETERS", "RETURN", "EXCEPTION", "INIT_METHOD"};
    
    /**
     * The export row definition of an import.
     */
    private static final String importColumnNames[] = {"IMPORT", "ASTNODE", "APPL_ID", "CLASSNAME"};
    
    /**
     * The export row definition of a field.
     */
    private static final String fieldColumnNames[] = {"NAME", "TYPE", "METHOD", "PARENT_NAME", "PARENT_METHOD", "FIELD_TYPE", "DESCRIPTION", "TAGS", "CONSTRAINTS", "ASTNODE", 
    	"CONSTRUCTOR", "SORT", "SORT_COUNT", "PARSE_SORT", "APPL_ID", "CLASSNAME"};
    
    /**
     * The export row definition of a parent relation.
     */
    private static final String parentColumnNames[] = {"PARENT_NAME", "PARENT_METHOD"};
    
    /**
     * The export row definition of a field property.
     */
    private static final String fieldPropertyColumnNames[] = {"PROPERTY_NAME", "PROPERTY_VALUE1", "PROPERTY_VALUE2", "PROPERTY_METHOD", "PARSED_PROPERTY", "NAME", "METHOD", "ASTNODE", 
    	"APPL_ID", "CLASSNAME"};
	
	/**
     * all parsed java sources
     */
    private static Map<String, JavaSource> sources = new HashMap<String, JavaSource>();
    
    /**
     * The specific adapter between java source and a DataBook.
     *
     * @see IActionAdapter
	 * @see IFieldAdapter
	 * @see IEventAdapter
	 * @see IFieldPropertyAdapter
	 * @see IImportAdapter
     */
    protected IActionAdapter actionAdapter;
    
    /**
     * The field type mapping.
     */
    protected ArrayUtil<FieldType> auFieldTypes = new ArrayUtil<FieldType>();

    /**
     * The specific adapter between java source and a DataBook.
     *
     * @see IActionAdapter
	 * @see IFieldAdapter
	 * @see IEventAdapter
	 * @see IFieldPropertyAdapter
	 * @see IImportAdapter
     */
    protected IEventAdapter eventAdapter;
    
    /**
     * The specific adapter between java source and a DataBook.
     *
     * @see IActionAdapter
	 * @see IFieldAdapter
	 * @see IEventAdapter
	 * @see IFieldPropertyAdapter
	 * @see IImportAdapter
     */
    protected IFieldAdapter fieldAdapter;
    
    /**
     * The specific adapter between java source and a DataBook.
     *
     * @see IActionAdapter
	 * @see IFieldAdapter
	 * @see IEventAdapter
	 * @see IFieldPropertyAdapter
	 * @see IImportAdapter
     */
    protected IFieldPropertyAdapter fieldPropertyAdapter;

	/**
     * The specific adapter between java source and a DataBook.
     *
     * @see IActionAdapter
	 * @see IFieldAdapter
	 * @see IEventAdapter
	 * @see IFieldPropertyAdapter
	 * @see IImportAdapter
     */
	protected IImportAdapter importAdapter;
	
	/**
	 * The parser for create_ast.
	 */
	private ASTParser parser;
	
	/**
	 * The ASTRewrite.
	 *
	 *@see ASTRewrite
	 */
	private ASTRewrite astRewrite;
	
	/**
     * The compilation unit of this programming source.
     * 
     * @see CompilationUnit
     */
    private CompilationUnit compilationUnit;
	
	/**
	 * All not artificially field names. Map contains all field names in source code.
	 */
	private Map<String, String> fieldNames = new HashMap<String, String>();
	
	/**
	 * The cache for type names and loaded classes.
	 */
	private Map<String, Class> classCache = new HashMap<String, Class>();
	
	/**
     * The modification date (timestamp) of the source (compilation unit).
     */
    private long fileTimestamp;
    
    /**
     * The declarations of all methods in the file.
     * 
     * @see MethodDeclaration
     */
    private MethodDeclaration methodDeclarations[];
    
    /**
     * The Document model from the source.
     *
     * @see Document
     */
    private Document document;
    
	/**
     * The name of the appliaction.
     */
    private String applicationName;
    
    /**
     * The hierarchical name of this source file.
     */
    private String className;
    
    /**
     * The name of the source file.
     */
    private String fileName;
    
    /**
     * The java source code from the source.
     */
    private String sourceCode;
    
    /**
     * The parsed TypeDeclaration from the compilation unit.
     * 
     * @see TypeDeclaration
     */
    private TypeDeclaration typeDeclaration;
    
	/**
	 * Data book all existing actions.
	 */
	private MemDataBook actionsBook = new MemDataBook();

	/**
	 * Data Book with all events of the source. 
	 * Contains elements for all fields in 'fieldBook' independent from a selected field row in 'fieldBook'.
	 */
	private MemDataBook allEventsBook = new MemDataBook();

	/**
	 * Data Book with all field properties of a source. 
	 * Contains elements for all fields in 'fieldBook' independent from a selected field row in 'fieldBook'.
	 */
	private MemDataBook allFieldPropertiesBook = new MemDataBook();
	
	/**
	 * Data book with all events for a field row. 
	 * Contains elements for a selected field in 'fieldBook' only.
	 */
	private MemDataBook eventsBook = new MemDataBook();

	/**
	 * Data book with all entity fields. 
	 * Represents the current view over all fields and it's properties.
	 */
	private MemDataBook fieldsBook = new MemDataBook();

	/**
	 * Data book with all field properties of a source. 
	 * Contains elements for a selected field row in 'fieldBook' only.
	 */
	private MemDataBook fieldPropertiesBook = new MemDataBook();
	
	/**
	 * Data book with all entity imports.
	 */
	private MemDataBook importsBook = new MemDataBook();
	
	/**
	 * If true organize imports.
	 */
	private static boolean organizeImportsEnabled = false;
	
	/**
	 * If true organize imports.
	 */
	private boolean organizeImports = true;
	
	/**
	 * If true organize imports is pending.
	 */
	private boolean pendingOrganize = false;
    
    /**
     * Reads the organize imports option from the configuration.
     */
    static
    {
    	// Any failure reading the configuration, including a missing zone or property, turns
    	// organize imports off.
    	try
    	{
    		organizeImportsEnabled = Boolean.parseBoolean(Configuration.getApplicationZone("visionx").
    			getProperty("/application/options/organizeimports"));
    	}
    	catch (Exception ex)
    	{
    		organizeImportsEnabled = false;
    	}
    }
    
	//****************************************************************
	// Initialization
	//****************************************************************
    
	/**
	 * Create a new JavaSource.
	 * 
	 * @param pFileName full path+fileName of the java source file.
	 * @param pApplicationName the application name.
	 * @throws ModelException if a new data book can not be opened.
	 */
	public JavaSource(String pFileName, String pApplicationName) throws ModelException 
	{
		super();
		
		//need to initialize parser before parseSpecificCode method (parse source)
		importAdapter = new StandardImportAdapter();
		parser = ASTUtil.createParser();
		
		this.fileName = pFileName;
		this.applicationName = pApplicationName;
		
		// initialize the datafields row definition
		RowDefinition luRD_Field = new RowDefinition();
		
		//create field column definition
		for (ColumnMetaData lcmdField : JavaStorage.getMetaDataFields().getColumnMetaData())
		{
			luRD_Field.addColumnDefinition(lcmdField.createColumnDefinition());
		}
		
		luRD_Field.setColumnView(null, new ColumnView(JavaStorage.getMetaDataFields().getRepresentationColumnNames()));
		
		//initialize the entity fields for viewing all fields and properties in UI together
		fieldsBook.setRowDefinition(luRD_Field);
		fieldsBook.setName("fields");
		fieldsBook.open();
		
		//row definition for field properties
		RowDefinition luRD_FieldProperties = new RowDefinition();
		
		//create the corresponding column definition
		for (ColumnMetaData lcmdProperty : JavaStorage.getMetaDataFieldProperties().getColumnMetaData())
		{
			luRD_FieldProperties.addColumnDefinition(lcmdProperty.createColumnDefinition());
		}
		
		luRD_FieldProperties.setColumnView(null, new ColumnView(JavaStorage.getMetaDataFieldProperties().
			getRepresentationColumnNames()));		
		
		// initialize the field properties due to the corresponding reference between field and field property
		fieldPropertiesBook.setRowDefinition(luRD_FieldProperties);
		fieldPropertiesBook.setName("fieldProperties");
		
		// prepare a master reference to the selected field
		ReferenceDefinition luMaster = new ReferenceDefinition();
		
		luMaster.setReferencedDataBook(fieldsBook);
		
		luMaster.setReferencedColumnNames(new String [] {"NAME", "METHOD"});
		
		luMaster.setColumnNames(new String [] {"NAME", "METHOD"});
		
		fieldPropertiesBook.setMasterReference(luMaster);
		fieldPropertiesBook.open();
		
		allFieldPropertiesBook.setRowDefinition(luRD_FieldProperties);
		
		allFieldPropertiesBook.setName("allFieldProperties");
		allFieldPropertiesBook.open();
		
		//initialize data book all possible actions 
		RowDefinition luRD_Actions = new RowDefinition();
		
		//create the corresponding field column definition
		for (ColumnMetaData lcmdAction : JavaStorage.getMetaDataActions().getColumnMetaData())
		{
			luRD_Actions.addColumnDefinition(lcmdAction.createColumnDefinition());
		}

		luRD_Actions.setColumnView(null, new ColumnView(JavaStorage.getMetaDataActions().
			getRepresentationColumnNames()));
		
		actionsBook.setRowDefinition(luRD_Actions);
		actionsBook.setName("actions");
		actionsBook.open();
		
		//initialize the events due to the corresponding reference between field and event
		RowDefinition luRD_Events = new RowDefinition();
		
		//create the corresponding column definition
		for (ColumnMetaData lcmdEvent : JavaStorage.getMetaDataEvents().getColumnMetaData())
		{
			luRD_Events.addColumnDefinition(lcmdEvent.createColumnDefinition());
		}

		luRD_Events.setColumnView(null, new ColumnView(JavaStorage.getMetaDataEvents().
			getRepresentationColumnNames()));

		eventsBook.setRowDefinition(luRD_Events);
		eventsBook.setName("events");
		eventsBook.setMasterReference(luMaster);
		eventsBook.open();
		
		//row definition for all event properties
		allEventsBook.setRowDefinition(luRD_Events);
		allEventsBook.setName("events");
		allEventsBook.open();
		
		RowDefinition luRD_Imports = new RowDefinition();
		
		//create the corresponding column definition
		for (ColumnMetaData lcmdImport : JavaStorage.getMetaDataImports().getColumnMetaData())
		{
			luRD_Imports.addColumnDefinition(lcmdImport.createColumnDefinition());
		}

		luRD_Imports.setColumnView(null, new ColumnView(JavaStorage.getMetaDataImports().
			getRepresentationColumnNames()));

		importsBook.setRowDefinition(luRD_Imports);
		importsBook.setName("imports");		
		importsBook.open();
	}
	
	/**
	 * Triggers the parse of the specific java code. This method must be overwritten in a subclass and parse the expanding class specific code.
	 *
	 * @throws Exception if the source can not be parsed.
	 */
	protected abstract void parseSpecificCode() throws Exception;
	
	/**
     * Add a source to the list.
     *
     * @param pjsSource the java source.
     */
    public static void add(JavaSource pjsSource)
    {
    	// One instance per file name; adding a second source for the same file replaces the first.
    	sources.put(pjsSource.getFileName(), pjsSource);
    }
    
    /**
     * Get the source by the file name.
     *
     * @param pFileName the source file name.
     * @return the specific java source or null.
     */
    public static JavaSource get(String pFileName)
    {
    	return sources.get(pFileName);
    }
    
    /**
     * Remove a source by the file name.
     *
     * @param pFileName the source file name.
     */
    public static void remove(String pFileName)
    {
    	sources.remove(pFileName);
    }
    
    /**
     * Remove a source by the file name.
     *
     * @param pjsSource the java source.
     */
    public static void remove(JavaSource pjsSource)
    {
    	sources.remove(pjsSource.getFileName());
    }
    
    /**
     * Remove all sources with a specific application name.
     *
     * @param pApplicationName the specific application name.
     */
    public static void removeAll(String pApplicationName)
    {
    	//here the loop walks over a new Hash Map instance to avoid concurrent modification exception
    	for (Map.Entry<String, JavaSource> leEntry : new HashMap<String, JavaSource>(sources).entrySet())
    	{
    		if (pApplicationName.equals(leEntry.getValue().getApplicationName()))
    		{
    			sources.remove(leEntry.getKey());
    		}
    	}
    }
	
	//****************************************************************
	// Add
	//****************************************************************
	
    /**
	 * Adds a new action (java function).
	 *
	 * @param pName the name of the action (java function name).
	 * @param pSource the source of the action (java function body expressions).
	 * @param pParameters the parameter list of the action (java function).
	 * @param pReturn the return type of the action (java function).
	 * @param pAstNode the corresponding AST Node from the parser.
	 * @param pJavadoc the javadoc information
	 * @param pExceptions the exceptions of the action (java function).
	 * @param pbInitMethod true if this action is a init class function
	 * @exception ModelException if the data book insert fails.
	 */
	public void addAction(String pName, String pSource, String pParameters, String pReturn, MethodDeclaration pAstNode, JavadocInfo pJavadoc, String pExceptions, boolean pbInitMethod) 
		throws ModelException {
		
		// Selecting the last row and inserting after it appends, and this also works on an empty
		// book, where -1 is selected.
		actionsBook.setSelectedRow(actionsBook.getRowCount()-1);
		actionsBook.insert(false);
		
		actionsBook.setValues(actionColumnNames,  
			new Object[]{pName, pSource, pAstNode, pJavadoc.getDescription(), pJavadoc.getTags(), 	
					getApplicationName(), getClassName(), pParameters, pReturn, pExceptions, 
					pbInitMethod ? "Y" : "N"});
	}
	
    /**
     * Add a new event shortcut.
     *
     * @param pMethod the method of the event shortcut (source method) or null if no shortcut.
     * @param pField the field of the event shortcut (source field) or null if no shortcut.
     * @param pEvent the event of this event shortcut.
     * @param pAction the action of the event shortcut.
     * @param pAstNode the expression statement(AST node) of this event.
     * @param pParsedProperty the parsed property string
     * @return the event object array or null if the field was not found.
	 * @exception ModelException if the add fails.
     */
    public Object [] addEvent(String pMethod, String pField, String pEvent, String pAction, 
    	ExpressionStatement pAstNode, String pParsedProperty) throws ModelException 
    {
    	Object[] loRetValue=null;
    	int liRow = getFieldIndex(pMethod, pField, null);
    	if (liRow >= 0)
    	{
    		fieldsBook.setSelectedRow(liRow);
    		
    		eventsBook.setSelectedRow(eventsBook.getRowCount()-1);
    		eventsBook.insert(false);
    		
    		allEventsBook.setSelectedRow(allEventsBook.getRowCount()-1);
    		allEventsBook.insert(false);
    		
			// SORT is the event's index within the selected field's events, taken after the
			// insert. Example: the third event gets 2.
			Object[] loRow = new Object [] {StringUtil.firstCharLower(pEvent), pAction, 
					BigDecimal.valueOf(eventsBook.getRowCount()-1), pField, fieldsBook.getValue("METHOD"),
					pMethod, getApplicationName(), getClassName(), pAstNode, pParsedProperty};

			eventsBook.setValues(eventColumnNames, loRow);
			allEventsBook.setValues(eventColumnNames, loRow);
			        
	        loRetValue = eventsBook.getValues(eventsBook.getRowDefinition().getColumnNames());
    	}
    	return loRetValue;
    }
    
    /**
	 * Adds a field - full qualified by method or on top level of the JavaSource.
	 *  
	 * @param pMethod the method owner of this field or <b>null</b> for a top level field (not in a method).
	 * @param pName the field name.
	 * @param pType the field type.
	 * @param pAstNode the corresponding AST Node from the parser.
	 * @param pJavadoc the javadoc of the field.
	 * @param pnPosition the position of the field in field book or -1 to append.
	 * @param pConstraints the field constraints.
	 * @param pConstructor the field value, that is called in constructor, e. g. new ColumnDefinition(...). 
	 * 			<b>null</b> if type can no be resolved from AST type declaration.
	 * @return the index of the added field.
	 * @exception ModelException if the data book insert fails.
	 */
	public int addField(String pMethod, String pName, String pType, ASTNode pAstNode, 
		JavadocInfo pJavadoc, int pnPosition, String pConstraints, String pConstructor) throws ModelException 
	{
		// Types that cannot be resolved or mapped keep their raw name and the field type "OTHER".
		String lsFieldType = "OTHER";
		String lsTypeName = pType; 	
		
		findFieldType:
		if (pType != null)
		{
			Class<?> loClazz = getClass(pType);
			if (loClazz != null)
			{
				lsTypeName = loClazz.getName();
				
				for (FieldType loFieldType : auFieldTypes)
				{
					// The first assignable entry in auFieldTypes wins, so more specific types must
					// be listed before their supertypes.
					if (loFieldType.getJavaClass().isAssignableFrom(loClazz))
					{
						lsFieldType = loFieldType.getFieldType();
						break findFieldType;
					}
				}
			}
		}

		// PARSE_SORT records the order of parsing: the row count before the insert.
		BigDecimal ldbParseSort = new BigDecimal(fieldsBook.getRowCount());
		
		// insert(true) places the row before pnPosition; -1 appends.
		if (pnPosition != -1)
		{
			fieldsBook.setSelectedRow(pnPosition);
			fieldsBook.insert(true);
		}
		else
		{
			fieldsBook.setSelectedRow(fieldsBook.getRowCount()-1);
			fieldsBook.insert(false);
		}
		
		// Ensure that there is Javadoc always defined.
		if (pJavadoc == null)
		{
			pJavadoc = new JavadocInfo();
		}
								
		fieldsBook.setValues(fieldColumnNames, new Object[]{pName, lsTypeName, pMethod, null, 
			null, lsFieldType, pJavadoc.getDescription(), pJavadoc.getTags(), pConstraints, 
			pAstNode, pConstructor, BigDecimal.valueOf(-1), BigDecimal.valueOf(-1), ldbParseSort, 
			getApplicationName(), getClassName()});

		fieldNames.put(pName, pName);
		
		LOGGER.debug(new Object[]{"addField::", pName, lsTypeName, pMethod, null, null, 
			lsFieldType, pJavadoc, pConstraints, pConstructor, BigDecimal.valueOf(-1), 
			BigDecimal.valueOf(-1), ldbParseSort, getApplicationName(), getClassName()});
		LOGGER.debug(new Object[]{fieldsBook});

		return fieldsBook.getSelectedRow();		
	}

	/**
     * Add a new field property to the selected field with property caching.
     *
     * @param pMethod the name of the method of the field in which the field property are defined.
     * @param pField the name of the field.
     * @param pFieldProperty the field property type.
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @param pAstNode the expression statement(AST node) of this event.
     * @param pParsedProperty the parsed property string
     * @return the inserted field property object array.
     * @exception ModelException if the add fails.
     */
    public Object [] addFieldPropertyWithOutSelectField(String pMethod, String pField, String pFieldProperty, 
    	String pValue1, String pValue2, ExpressionStatement pAstNode, String pParsedProperty) 
    	throws ModelException
    {
    	// Uses the field currently selected in fieldsBook as the master. The caller must select it
    	// first, as addFieldProperty does.
    	fieldPropertiesBook.setSelectedRow(fieldPropertiesBook.getRowCount()-1);

		String lsLC_Property = StringUtil.firstCharLower(pFieldProperty);
		Object[] lfieldProperty = new Object [] {	lsLC_Property, pValue1, pValue2, pMethod, 
				pParsedProperty, pField, fieldsBook.getValue("METHOD"), pAstNode, 
				getApplicationName(), getClassName()};
		fieldPropertiesBook.insert(false);
		fieldPropertiesBook.setValues(fieldPropertyColumnNames, lfieldProperty);
		
		// The same values also go into the unfiltered book so that all properties of the file can
		// be listed.
		allFieldPropertiesBook.insert(false);
		allFieldPropertiesBook.setValues(fieldPropertyColumnNames, lfieldProperty);

		return fieldPropertiesBook.getValues(fieldPropertiesBook.getRowDefinition().getColumnNames());	    	
    }
	
    /**
     * Add a new field property to the selected field with property caching.
     *
     * @param pMethod the name of the method of the field in which the field property are defined.
     * @param pField the name of the field.
     * @param pFieldProperty the field property type.
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @param pAstNode the expression statement(AST node) of this event.
     * @param pParsedProperty the parsed property string
     * @return the inserted field property object array or null if the field was not found.
     * @exception ModelException if the add fails.
     */
    public Object [] addFieldProperty(String pMethod, String pField, String pFieldProperty, 
    	String pValue1, String pValue2, ExpressionStatement pAstNode, String pParsedProperty) 
    	throws ModelException
    {
    	Object[] loRetValue=null;
    	int liRow = getFieldIndex(pMethod, pField, null);
    	if (liRow >= 0)
    	{
    		fieldsBook.setSelectedRow(liRow);
			loRetValue = addFieldPropertyWithOutSelectField(pMethod, pField, pFieldProperty, pValue1, 
				pValue2, pAstNode, pParsedProperty);	    			
    	}
    	return loRetValue;
    }

	/**
	 * Adds a import of a class to the source file.
	 *
	 * @param pName the name of the import.
	 * @param pAstNode the corresponding AST Node from the parser.
	 * @exception ModelException if the data book insert fails.
	 */
	public void addImport(String pName, ImportDeclaration pAstNode) throws ModelException 
	{
		importsBook.setSelectedRow(importsBook.getRowCount()-1);		
		importsBook.insert(false);
		
		importsBook.setValues(importColumnNames, new Object[]{pName, pAstNode, getApplicationName(), getClassName()});		
	}

	//****************************************************************
	// Apply and delete
	//****************************************************************
	/**
	 * Apply the necessary AST rewrites to the source and text replace to the document (source code).
	 *
	 * @param pEditGroup the edit group for the LineFeed or other actions.
	 * 
	 * @throws Exception if the apply can't be executed.
	 * @see TextEdit
	 * @see AST
	 */
	public void applyChanges(TextEditGroup pEditGroup) throws Exception
	{
		applyChangesAndReparse(pEditGroup, organizeImports);
	}
	
	/**
	 * Apply the necessary AST rewrites to the source and text replace to the document (source code) and reparse the Java source.
	 *
	 * @param pEditGroup the edit group for the LineFeed or other actions.
	 * @param pbReparse if true an organize imports is marked as pending.
	 * 
	 * @throws Exception if the apply can't be executed.
	 * @see TextEdit
	 * @see AST
	 */
	private void applyChangesAndReparse(TextEditGroup pEditGroup, boolean pbReparse) throws Exception
	{
		applyChangesNoReparse(pEditGroup);
		
		if (pbReparse)
		{
			pendingOrganize = true;
		}

		//re-parse and synchronize all DataBooks according to the changed java document
		reparse();
	}
	
	/**
	 * Apply the necessary AST rewrites to the source and text replace to the document (source code)
	 * without reparse Java source.
	 *
	 * @param pEditGroup the edit group for the LineFeed or other actions.
	 * 
	 * @throws Exception if the apply can't be executed.
	 * @see TextEdit
	 * @see AST
	 */
	protected void applyChangesNoReparse(TextEditGroup pEditGroup) throws Exception
	{
		// The rewrite is computed against the document as it was at the last parse. The document
		// is never changed here, so offsets stay valid until reparse builds a new one.
		long lnStartTime = System.currentTimeMillis();
		
		//creating a text edit group for any modifications
		TextEdit compilationTextEdit = astRewrite.rewriteAST(document, null);
		TextEdit children[] = compilationTextEdit.getChildren();
		
		// Special case where the rewrite produced exactly two deletions. When the second deleted
		// range holds more than one CRLF, it is cut to end at the last CRLF, so the trailing line
		// break survives. Example: deleted text "\r\n\tx();\r\n" has its first CRLF at 0 and its
		// last at 7, so only 7 characters are deleted.
		if (pEditGroup != null && children.length == 2 && children[0] instanceof DeleteEdit && children[1] instanceof DeleteEdit)
		{
			int liSeparatorOffset = document.get(children[1].getOffset(), children[1].getLength()).indexOf("\r\n");
			int liLastSeparatorOffset = document.get(children[1].getOffset(), children[1].getLength()).lastIndexOf("\r\n");
			
			if (liLastSeparatorOffset >= 0 && liSeparatorOffset >= 0 && liLastSeparatorOffset != liSeparatorOffset)
			{
				compilationTextEdit.removeChild(1);
				compilationTextEdit.addChild(new DeleteEdit(children[1].getOffset(), liLastSeparatorOffset));
			}
		}
		
		// apply the changes to a copy of the document
		Document lTempDocument = new Document(document.get());
		
		compilationTextEdit.apply(lTempDocument);
		
		int liRemove = 0;
		
		// An inserted node that begins with a blank line loses its first CRLF, which removes 2
		// characters. liRemove carries this shift into the edit-group offsets below.
		for (TextEdit loTextEdit : children)
		{
			if (loTextEdit instanceof InsertEdit && ((InsertEdit)loTextEdit).getText().startsWith("\r\n\r\n"))
			{
				new DeleteEdit(loTextEdit.getOffset(), 2).apply(lTempDocument);
				
				liRemove = 2;
			}
		}
		
		// The name of the edit group chooses the extra line break. "LineFeed" inserts before the
		// first grouped edit. "LineFeedAfter" inserts after the end of the last grouped edit,
		// shifted back by liRemove.
		if (pEditGroup != null && pEditGroup.getTextEdits().length > 0)
		{
			if (pEditGroup.getName().equals("LineFeed"))
			{
				new InsertEdit(pEditGroup.getTextEdits()[0].getOffset(), 
					"\r\n\t").apply(lTempDocument);
			}
			else if (pEditGroup.getName().equals("LineFeedAfter"))
			{
				int liLastIndex = pEditGroup.getTextEdits().length - 1;
				int liOffset = pEditGroup.getTextEdits()[liLastIndex].getOffset() - liRemove 
					+ pEditGroup.getTextEdits()[liLastIndex].getLength();
				
				new InsertEdit(liOffset, "\r\n\t").apply(lTempDocument);
			}
			else if (pEditGroup.getName().equals("CheckAfter") 
				|| pEditGroup.getName().equals("LineFeedPlusCheckAfter"))
			{
				int liLastIndex = pEditGroup.getTextEdits().length -1;
				
				int liOffset = pEditGroup.getTextEdits()[liLastIndex].getOffset() - liRemove 
					+ pEditGroup.getTextEdits()[liLastIndex].getLength();
				
				// Reads 4 characters at the end of the last grouped edit. A new line is added only
				// if a blank line ("\r\n\r\n") does not already follow.
				String lsDoubleLines = lTempDocument.get(liOffset, 4);
				
				if (!"\r\n\r\n".equals(lsDoubleLines))
				{
					new InsertEdit(liOffset, "\r\n\t").apply(lTempDocument);
				}
				
				// "LineFeedPlusCheckAfter" also separates the inserted block from what comes
				// before it.
				if (pEditGroup.getName().equals("LineFeedPlusCheckAfter"))
				{
					new InsertEdit(pEditGroup.getTextEdits()[0].getOffset(), 
						"\r\n\t").apply(lTempDocument);
				}
			}
		}
		
		//now the changes are applied to the document object
		sourceCode = lTempDocument.get();
		
		LOGGER.debug(new Object[]{"Apply TextEdits time=", (System.currentTimeMillis() - lnStartTime)});
	}
	
	/**
	 * Deletes a existing action (java function) row in 'actionBook'.
	 *
	 * @param pValues the original row values which contains one or all old action definitions - there should have at least the 'NAME' attribute not null.
	 * @exception Exception if the delete fails.
 	 * @see ModelException 
	 *
	 * @see MemDataBook
	 */
	public synchronized void deleteAction(Object[] pValues) throws Exception
	{
		init();

		long lnStartTime = System.currentTimeMillis();
			
		DataRow	loDataRow =  new DataRow(actionsBook.getRowDefinition());
		loDataRow.setValues(actionsBook.getRowDefinition().getColumnView(null).getColumnNames(), pValues);

		String lsName = (String)loDataRow.getValue("NAME");
			
		MethodDeclaration loMethod = getMethodDeclaration(lsName);
		if (loMethod == null)
		{
			throw new Exception("deleteAction failed! - Action "+lsName+" not found!");
		}

		actionAdapter.beforeDelete(loDataRow, loMethod, this);
			
		ListRewrite methodListRewrite = astRewrite.getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
		methodListRewrite.remove(loMethod, null);

		applyChanges(null);
			
		actionAdapter.afterDelete(loDataRow, this);
			
		saveChanges();
			
		LOGGER.debug(new Object[]{"deleteAction time=", (System.currentTimeMillis() - lnStartTime)});
	}	

	/**
	 * Deletes a existing field property in this source content.
	 *
	 * @param pValues the original row values which contains one or all old field property definitions.
	 * @exception Exception if the delete fails.
 	 * @see ModelException
	 */
	public synchronized void deleteFieldProperty(Object[] pValues) throws Exception
	{
		init();
		
		long lnStartTime = System.currentTimeMillis();

		deleteFieldPropertyNoSave(pValues);
			
		saveChanges();
			
		LOGGER.debug(new Object[]{"deleteFieldProperty time=", (System.currentTimeMillis() - lnStartTime)});
	}

	/**
	 * Deletes a existing field property in this source content without changes saving.
	 *
	 * @param pValues the original row values which contains one or all old field property definitions.
	 * @exception Exception if the delete fails.
 	 * @see ModelException
	 */
	public void deleteFieldPropertyNoSave(Object[] pValues) throws Exception
	{
		init();
		
		MemDataBook luFieldProperties = getFieldProperties();
		
		DataRow	loDataRow =  new DataRow(luFieldProperties.getRowDefinition());
		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pValues);
			
		//first get the corresponding field property information
		String lsField = (String)loDataRow.getValue("NAME");
		String lsMethod = (String)loDataRow.getValue("METHOD");
		String lsProperty = (String)loDataRow.getValue("PROPERTY_NAME");
		
		IChangeableDataRow loRow = getFieldProperty(lsMethod, lsField, lsProperty, 
			(String)loDataRow.getValue("PROPERTY_VALUE1"), (String)loDataRow.getValue("PROPERTY_VALUE2"));
			
		if (loRow == null)
		{
			throw new Exception("deleteField failed! - Field "+lsField+"."+"set"+StringUtil.formatInitCap(lsProperty)+" not found!");
		}
			
		ExpressionStatement liNode = (ExpressionStatement)loRow.getValue("ASTNODE");
		
		if (liNode != null)
		{
			fieldPropertyAdapter.beforeDelete(loDataRow, liNode, this);
				
			ASTNode loParent = liNode.getParent();
				
			ListRewrite statementsListRW = getASTRewrite().getListRewrite(loParent, Block.STATEMENTS_PROPERTY);
			statementsListRW.remove(liNode , null);
			
			// Selects the owning field again, since the selection may have moved during the lookup
			// above.
			getFields().setSelectedRow(getFieldIndex(lsMethod, lsField, null));
			
			TextEditGroup luTextEditGroup = null;
			
			// With more than one property left, a line break is restored at the position of the
			// removed statement.
			if (luFieldProperties.getRowCount() > 1)
			{
				luTextEditGroup = new TextEditGroup("LineFeed");
			}
			
			applyChanges(luTextEditGroup);
	
			fieldPropertyAdapter.afterDelete(loDataRow, this);
		}
	}	
	
	/**
	 * Deletes a existing import row in 'importBook'.
	 *
	 * @param pValues the original row values which contains one or all old import definitions - there should have at least the 'IMPORT' attribute not null.
	 * @exception Exception if the delete fails.
 	 * @see ModelException 
	 *
	 * @see MemDataBook
	 */
	public synchronized void deleteImport(Object[] pValues) throws Exception
	{
		init();

		long lnStartTime = System.currentTimeMillis();
			
		DataRow	loDataRow =  new DataRow(importsBook.getRowDefinition());
		loDataRow.setValues(importsBook.getRowDefinition().getColumnView(null).getColumnNames(), pValues);

		String lsName = (String)loDataRow.getValue("IMPORT");
		
		// search imports for import name
		int liRow = importsBook.searchNext(new Equals("IMPORT", lsName), 0);
		importsBook.setSelectedRow(liRow);
		if (importsBook.getSelectedRow() < 0)
		{
			throw new Exception("deleteImport failed! - Import " + lsName + " not found!");
		}
		ImportDeclaration loImport = (ImportDeclaration)importsBook.getValue("ASTNODE");
			
		importAdapter.beforeDelete(loDataRow, loImport, this);

		ListRewrite methodListRewrite = astRewrite.getListRewrite(compilationUnit, CompilationUnit.IMPORTS_PROPERTY);
		methodListRewrite.remove(loImport, null);

		applyChangesAndReparse(null, false);
			
		importAdapter.afterDelete(loDataRow, this);
			
		saveChanges();
			
		LOGGER.debug(new Object[]{"deleteImport time=", (System.currentTimeMillis() - lnStartTime)});		
	}	
	
	//****************************************************************
	// Finder
	//****************************************************************
	/**
	 * Find the best fit for a field insert in 'fieldsBook' only with a specific type name. This can be used for search of position to insert a new field.
	 *
	 * @param pTypeName the name of the type for which a field should be found in 'fieldsBook'.
	 * @return the row index in 'fieldsBook' of the found field or -1.
	 * @throws ModelException if search method from MemDataBook has an exception.
	 */
	public int findLastFieldWithSameType(String pTypeName) throws ModelException
	{
		MemDataBook luMemDataPage = getFields();
		int liRV = -1;
		int liFirstDifferentRow = -1;
		
		for (int i = luMemDataPage.getRowCount()-1; i >= 0; i--)
		{
			luMemDataPage.setSelectedRow(i);
			
			//only consider top level fields in UI source so we can order with set_parent lines too
			if (luMemDataPage.getValue("METHOD") == null)
			{
				if (pTypeName.equals(luMemDataPage.getValue("TYPE")))
				{
					//we find the last row with same UI type
					liRV = i;
					break;
				}
				else if (liFirstDifferentRow != -1)
				{
					liFirstDifferentRow = i;
				}
			}
		}
		
		if (liRV < 0)
		{
			liRV = liFirstDifferentRow;
		}

		return liRV;		
	}
	
	//****************************************************************
	// Getter
	//****************************************************************

	/**
	 * Gets the values of all existing actions.
	 */
	public List<Object[]> getActions() throws Exception
	{
		init();
		
		return toValueList(actionsBook.getDataPage());
	}
	
	/**
	 * Data book all existing actions.
	 */
	public MemDataBook getActionsMemDataBook() throws Exception
	{
		return actionsBook;
	}

	/**
	 * Returns the data book events all possible events for this source file.
	 *
	 * @return the data book events all possible events for this source file
	 */
	public MemDataBook getAllEvents()
	{
		return allEventsBook;
	}

	/**
	 * Returns a list of objectarrays with all events for the whole source.
	 *
	 * @return all events for this source.
	 * @throws Exception if reading of data book failed.
	 */
	public List<Object[]> getAllEventsAsList() throws Exception
	{
		init();
		
		String[] lvNames = eventsBook.getRowDefinition().getColumnView(null).getColumnNames();

		ArrayUtil<Object[]> luRetVal = new ArrayUtil<Object[]>();
		int liRowCount = fieldsBook.getRowCount();
		
		for (int i = 0; i < liRowCount; i++)
		{
			// Selecting each field in turn makes eventsBook show that field's events, which are
			// then collected.
			fieldsBook.setSelectedRow(i);
			
			int liEvntRowCount = eventsBook.getRowCount();
			for (int j = 0; j < liEvntRowCount; j++)
			{
				luRetVal.add(eventsBook.getDataRow(j).getValues(lvNames));
			} 
		} 
		
		return luRetVal;
	}

	/**
	 * Data book with all field properties for the whole file.
	 */
	public MemDataBook getAllFieldProperties()
	{
		return allFieldPropertiesBook;
	}

	/**
	 * Returns a list of object arrays with the values of all fields.
	 *
	 * @return the list with all fields values.
	 * @throws Exception if the data book operation fails.
	 */
	public List<Object[]> getAllFields() throws Exception
	{
		init();
		
		String[] lvNames = fieldsBook.getRowDefinition().getColumnView(null).getColumnNames();

		ArrayUtil<Object[]> luRetVal = new ArrayUtil<Object[]>();
		int liRowCount = fieldsBook.getRowCount();
		
		for (int i = 0; i < liRowCount; i++)
		{
			luRetVal.add(fieldsBook.getDataRow(i).getValues(lvNames));
		} 
		
		return luRetVal;
	}

	/**
     * Gets the name of the application, where this data source resides.
     * 
     * @return the application name.
     */
    public String getApplicationName() 
    {
		return applicationName;
	}
	
	/**
	 * Gets the class associated with the given type name, using the imports provided in this source. 
	 * @param pType the type name.
	 * @return the class associated with the type or null.
	 */
	public Class<?> getClass(String pType)
	{
		// Results are cached by the type name, including failed lookups, which are stored as null.
		// Because of this, a failed lookup is not retried until reload clears the cache.
		Class loClazz = classCache.get(pType);
		if (loClazz == null)
		{
			try
			{
				AppClassLoader loCL = AppManager.getInstance(applicationName).getClientServerClassLoader();
				List<ImportDeclaration> loImports = (List<ImportDeclaration>)getCompilationUnit().imports();
				for (ImportDeclaration loImport : loImports)
				{
					String lsName = ((QualifiedName)loImport.getName()).getName().toString();
					String lsClassName = ((QualifiedName)loImport.getName()).getFullyQualifiedName().toString();
					// Matches an import by its simple name, so the imports of this file decide how
					// a simple type name resolves.
					if (lsName.equals(pType) || lsName.equals(lsClassName))
					{
						try
						{
							loClazz = Class.forName(lsClassName, false, loCL);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
				//try package
				if (loClazz == null)
				{
					try
					{
						String lsClassName = 
							getCompilationUnit().getPackage().getName().getFullyQualifiedName();
						loClazz = Class.forName(lsClassName + '.' + pType, false, loCL);
					}
					catch (Throwable e)
					{
						// class is not in the same package
					}
				}
				
				if (loClazz == null)
                {
                    //try builtin
                    loClazz = Class.forName(pType, false, loCL);
                }
			}
			catch (Throwable e)
			{
				LOGGER.debug(new Object[]{"Can't get class for type ", pType, e});
			}
			classCache.put(pType, loClazz);
		}
		return loClazz;
	}
	
	/**
	 * Gets the full qualified class name.
	 *
	 * @return the name of the class.
	 */
    public String getClassName()
    {
        return className;
    }
    
    /**
     * Gets the compilation unit.
     *
     * @return the CompilationUnit.
     */
    public CompilationUnit getCompilationUnit() 
    {
		return compilationUnit;
	}
    
    /**
     * Get the event index in 'eventsBook' specified by event type, event shortcut, action and also the field name and method name.
     *
     * @param pMethod the method of the field in which the field property are defined.
     * @param pField the name of the field which owns this event shortcut.
     * @param pEvent the event of the event shortcut.
     * @param pAction the action of the event shortcut. 
     * @return the index of the specified event shortcut definition (with given parameters as search condition) in MemdataBook 'eventsBook' or -1 if not found.
     * @throws ModelException if method locate in the 'eventBook' fails.
     */
    public int getEventIndex(String pMethod, String pField, String pEvent, String pAction) throws ModelException
    {
    	//first we looking for the corresponding field in 'fieldsBook'
    	fieldsBook.setSelectedRow(getFieldIndex(pMethod, pField, null));
    	// Searches only the events of the field selected above.
    	Equals lefEvent = new Equals("EVENT", pEvent);
    	Equals lefAction = new Equals("ACTION", pAction);
    	And lefAnd = lefEvent.and(lefAction);
    	
    	return eventsBook.searchNext(lefAnd);
    }
	
	/**
	 * Returns the data book with the events of the selected field.
	 *
	 * @return the events data book
	 */
	public MemDataBook getEvents()
	{
		return eventsBook;
	}
	
	/**
	 * Returns the list of all existing events for a field.
	 *
	 * @param pField the field of the event shortcut or null if no shortcut.
	 * @param pMethod the method owner of this field or <b>null</b> for a top level field (not in a method).
	 * @return the list of all events for the field
	 * @exception Exception if reading the elements failed.
	 */
	public List<Object[]> getEvents(String pField, String pMethod) throws Exception
	{
		init();
		
		//first we looking for the corresponding field fieldsBook
		fieldsBook.setSelectedRow(getFieldIndex(pMethod, pField, null));
		
		return toValueList(eventsBook);
	}
	
	/**
	 * Strip spaces from an expression. Spaces between two identifier parts are kept.
	 * 
	 * @param pExpr the expression.
	 * 
	 * @return the expression without the spaces.
	 */
	private String stripSpaces(String pExpr)
	{
		// Input that is null or has no space is returned unchanged, without copying.
		if (pExpr != null && pExpr.indexOf(' ') >= 0)
		{
			StringBuilder	b = new StringBuilder(pExpr.length());

			char[] s = pExpr.toCharArray();

			// A space is kept only between an identifier part and a following identifier start.
			// Example: "a . b" becomes "a.b", while "new Foo" keeps its space. Leading and
			// trailing spaces are always dropped.
			for (int i = 0, length = s.length - 1; i <= length; i++)
			{
				if (s[i] != ' ' || (i != 0 && i != length && 
					Character.isJavaIdentifierPart(s[i - 1]) && Character.isJavaIdentifierStart(s[i + 1])))
				{
					b.append(s[i]);
				}
			}

			pExpr = b.toString();
		}
		
		return pExpr;
	}
	
	/**
	 * Gets the first index of field definition in 'fieldsBook' which has the corresponding field name and field method.
	 * Note that one file can contain multiple field with the same name if there are in different field methods.
	 *
	 * @param pMethod the method owner of this field or <b>null</b> for a top level field (not in a method).
	 * @param pField the name of the field.
	 * @param pParent the parent field name or <b>null</b> if the field is not in a component hierarchy (top-level field).
	 * @return the index of the specified field or -1 if not found. Note that one file can contain multiple field with the same name if there are in different field methods.
	 * @throws ModelException if method locate in the fieldBook fails.
	 */
	public int getFieldIndex(String pMethod, String pField, String pParent) throws ModelException
	{
		int liRetValue = -1;
		
		// Field names are compared without spaces, so callers may pass expressions such as "a .
		// b".
		pField = stripSpaces(pField);
		
		// fieldNames gives a quick reject: a name never added through addField returns -1 without
		// searching the book.
		if (fieldNames.get(pField) != null)
		{
			Equals lefField = new Equals("NAME", pField);
	    	
	    	//search more than once for field because fields can be defined at different methods
	    	for (int i = fieldsBook.searchNext(lefField); i >= 0; i = fieldsBook.searchNext(lefField, i+1))
	    	{
	    		String lsOriginMethod = fieldsBook.getDataRow(i).getValueAsString("METHOD");
	    		String lsParent = fieldsBook.getDataRow(i).getValueAsString("PARENT_NAME");
	    		
	    		// An exact method match, which also needs a parent match when pParent is given,
	    		// ends the search. A top-level row (METHOD null) is remembered as a fallback, and
	    		// the last such row wins.
	    		if (CommonUtil.equals(lsOriginMethod, pMethod) && (pParent == null || CommonUtil.equals(lsParent, pParent)))
	    		{
	    			liRetValue = i;
	    			break;
	    		}
	    		else if (lsOriginMethod == null && (pParent == null || CommonUtil.equals(lsParent, pParent)))
	    		{
	    			//better index without parent
	    			liRetValue = i;
	    		}
	    	}
		}
		
		return liRetValue;
	}
	
	/**
	 * Gets the data book with all fields in 'fieldsBook'.
	 *
	 * @return the fields book.
	 */
	public MemDataBook getFields()
	{
		return fieldsBook;
	}

	/**
	 * Gets a list of object arrays from all fields with the corresponding parent.
	 *
	 * @param pMethod the method owner of this field or <b>null</b> for a top level field (not in a method).
	 * @param pField the parent name.
	 * @return the object arrays of values from all fields.
	 * @throws Exception if adding the value arrays fails.
	 */
	public List<Object[]> getFields(String pField, String pMethod) throws Exception
	{
		init();
		
		// Starts from the first row so that the field selection is defined before searching.
		fieldsBook.setSelectedRow(0);

		String[] luColNames = fieldsBook.getRowDefinition().getColumnView(null).getColumnNames();

		int liRow;

		ArrayUtil<Object[]> luRetVal = new ArrayUtil<Object[]>();
		
		//the search condition contains only the field parent and parent method
		And leSearchAndEquals = new Equals("PARENT_METHOD", pMethod).and(new Equals("PARENT_NAME", pField));
		
		for (liRow = fieldsBook.searchNext(leSearchAndEquals, 0); liRow >= 0; liRow = fieldsBook.searchNext(leSearchAndEquals, liRow+1))
		{
			luRetVal.add(fieldsBook.getDataRow(liRow).getValues(luColNames));
		}
		
		return luRetVal;
	}

	/**
	 * Gets the data book with the field properties in 'fieldPropertiesBook'
	 * according to the selected row in 'fieldsBook'.
	 *
	 * @return the field properties book.
	 */
	public MemDataBook getFieldProperties()
	{
		return fieldPropertiesBook;
	}

	/**
     * Gets all field properties as a list of object arrays.
     * 
	 * @param pField the field name.
     * @param pMethod the field method.
     * @return a list with the object array of each field property.
     * @exception Exception from reading the field properties.
     */
	public List<Object[]> getFieldProperties(String pField, String pMethod) throws Exception
	{
		init();

		//first we looking for the corresponding field fieldsBook
		fieldsBook.setSelectedRow(getFieldIndex(pMethod, pField, null));
		
		String[] luColNames = fieldPropertiesBook.getRowDefinition().getColumnView(null).getColumnNames();

		ArrayUtil<Object[]> luRetVal = new ArrayUtil<Object[]>();
		
		for (int liRow = 0, liSize = fieldPropertiesBook.getRowCount(); liRow < liSize; liRow++)
		{
			IChangeableDataRow loFieldProperty = fieldPropertiesBook.getDataRow(liRow);
			
			String lsFieldProperty = (String)loFieldProperty.getValue("PROPERTY_NAME");

			// The adapter decides which properties are exposed.
			if (fieldPropertyAdapter.isInResult(lsFieldProperty))
			{
				luRetVal.add(loFieldProperty.getValues(luColNames));
			}
		}

		return luRetVal;
	}

	/**
     * Gets a field property.
     *
     * @param pMethod the name of the method of the field in which the field property are defined.
     * @param pField the name of the field.
     * @param pFieldProperty the field property type
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @return the DataRow including all properties of the field property which was looking for or null if not found.
     * @throws ModelException if locate with the MemDataPage fails.
     */
	public IChangeableDataRow getFieldProperty(String pMethod, 
		String pField, String pFieldProperty, String pValue1, String pValue2) throws ModelException
	{
		int liRow = getFieldPropertyIndex(pMethod, pField, pFieldProperty, pValue1, pValue2);
		
		if (liRow < 0)
		{
			return null;
		}
		
		return fieldPropertiesBook.getDataRow(liRow);
	}

	/**
     * Gets a field property of the selected field.
     *
     * @param pFieldProperty the field property type
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @return the DataRow including all properties of the field property which was looking for or null if not found.
     * @throws ModelException if locate with the MemDataPage fails.
     */
	public IChangeableDataRow getFieldProperty(String pFieldProperty, 
		String pValue1, String pValue2) throws ModelException
	{
		int liRow = getFieldPropertyIndex(pFieldProperty, pValue1, pValue2);
		
		if (liRow < 0)
		{
			return null;
		}
		
		return fieldPropertiesBook.getDataRow(liRow);
	}

	/**
	 * Gets the instance of the FieldPropertyAdapter between class type to DataBook.
	 *
	 * @return the instance IFieldPropertyAdapter.
	 */
	public IFieldPropertyAdapter getFieldPropertyAdapter()
	{
		return fieldPropertyAdapter;
	}

	/**
     * Gets the row index of a field property.
     *
     * @param pFieldProperty the field property type
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @return the row index of a field property in the field property book or -1 if not locate in field property book.
     * @throws ModelException if locate with the MemDataPage fails.
     */
	public int getFieldPropertyIndex(String pFieldProperty, 
		String pValue1, String pValue2) throws ModelException
	{
		int liRV = -1;
		
		String lsValue1 = normalizeValue(pValue1);
		
		int liSize = fieldPropertiesBook.getRowCount();

		for (int i = 0; i < liSize; i++)	
		{
			IChangeableDataRow luFieldProperty = fieldPropertiesBook.getDataRow(i);
			
			// Only rows of the field currently selected in fieldsBook are searched, because
			// fieldPropertiesBook is filtered by its master reference.
			if (luFieldProperty.getValue("PROPERTY_NAME").equals(pFieldProperty))
			{
				// For "add", "addColumnDefinition", or any call with a second value, the same
				// property can occur several times. Rows must then also match on the normalized
				// first value; otherwise the first row with the property name is taken.
				if (pValue2 != null 
					|| pFieldProperty.equals("add") 
					|| pFieldProperty.equals("addColumnDefinition"))
				{
					//property with 'add' or 'addColumnDefinition' can have multiple 'add' definitions in this source file, 
					//so we have to use both values to search in book
					
					String lsRowValue1 = normalizeValue(luFieldProperty.getValueAsString("PROPERTY_VALUE1"));
					
					if (lsRowValue1.equals(lsValue1))
					{
						liRV = i;
						break;
					}
				}
				else
				{
					// if pValue2 is null break with current index (i)
					liRV = i;
					break;
				}
			}
		}
		
		return liRV;
	}

	/**
	 * Gets the row index of a field property.
	 * 
	 * @param pMethod the name of the method of the field in which the field property are defined.
     * @param pField the name of the field.
     * @param pFieldProperty the field property type
     * @param pValue1 the string representation of the 1st. value (attribute) of the field property.
     * @param pValue2 the string representation of the 2nd. value (attribute) of the field property.
     * @return the row index of a field property in the field property book or -1 if not locate in field property book.
     * @throws ModelException if locate with the MemDataPage fails.
	 */
	public int getFieldPropertyIndex(String pMethod, String pField, String pFieldProperty, 
		String pValue1, String pValue2) throws ModelException
	{
		//first we looking for the corresponding record in parents book
		String lsCurrentField = fieldsBook.getValueAsString("NAME");
		String lsCurrentMethod = fieldsBook.getValueAsString("METHOD");
		
		// Reselects the field only when NAME or METHOD differ from the selected row. Two null
		// methods count as equal.
		if (lsCurrentField == null || pField == null || !lsCurrentField.equals(pField)
			|| ((lsCurrentMethod != null || pMethod != null) && (lsCurrentMethod == null || pMethod == null 
			|| !lsCurrentMethod.equals(pMethod))))
		{
			fieldsBook.setSelectedRow(getFieldIndex(pMethod, pField, null));
		}

		// Relies on the field selected above. If the field is not found, the selection is -1 and
		// the detail book is searched with no master row.
		return getFieldPropertyIndex(pFieldProperty, pValue1, pValue2);
	}
	
	/**
	 * Gets the filename of the source.
	 *
	 * @return the full path+fileName of the java source file.
	 */
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Gets a data book with all fields in hierarchical.
	 *
	 * @param pField the parent name of parent field.
	 * @param pMethod the method owner of this field or <b>null</b> for a top level field (not in a method).
	 * @return the MemDataBook filled with all hierarchical fields.
	 * @throws Exception if filling of the result data book fails.
	 */
	public MemDataBook getHierarchyFields(String pField, String pMethod) throws Exception
	{
		//first define the result data book with the columns of fieldsBook
		String[] luColNames = fieldsBook.getRowDefinition().getColumnView(null).getColumnNames();

		MemDataBook luHierarchicalFields = new MemDataBook();
		//initialize result table book with generic RowDefinition
		luHierarchicalFields.setRowDefinition(fieldsBook.getRowDefinition().createRowDefinition(luColNames));
		luHierarchicalFields.setName("fields");
		luHierarchicalFields.open();

		int liRow;
		
		//the search condition contains only the field parent and parent method
		And leSearchAndEquals = new Equals("PARENT_METHOD", pMethod).and(new Equals("PARENT_NAME", pField));
		
		for (liRow = fieldsBook.searchNext(leSearchAndEquals, 0); liRow >= 0; liRow = fieldsBook.searchNext(leSearchAndEquals, liRow+1))
		{
			luHierarchicalFields.insert(false);
			luHierarchicalFields.setValues(luColNames, fieldsBook.getDataRow(liRow).getValues(luColNames));
		}

		return luHierarchicalFields;
	}
	
	/**
	 * Gets the values of all existing imports.
	 */
	public List<Object[]> getImports() throws Exception
	{
		init();
		
		return toValueList(importsBook.getDataPage());
	}
	
	/**
	 * Data book all existing imports.
	 */
	public MemDataBook getImportsMemDataBook() throws Exception
	{
		return importsBook;
	}
	
	/**
	 * Gets the javadoc information of a JavaDoc object.
	 *
	 * @param pJavadoc a JavaDoc as body declaration.
	 * @return the informations of this javadoc.
	 * @see BodyDeclaration
	 * @see Javadoc
	 */
	public JavadocInfo getJavadoc(BodyDeclaration pJavadoc)
	{
		return new JavadocInfo(pJavadoc.getJavadoc(), sourceCode);
	}	
	
	/**
	 * Gets all field properties as a list of object arrays.
	 * 
     * @return a list with the object array of each field property.
     * @exception Exception from reading the field properties.
     */
	public List<Object[]> getListofAllFieldProperties() throws Exception
	{
		init();
		
		String[] luColNames = allFieldPropertiesBook.getRowDefinition().getColumnView(null).getColumnNames();

		ArrayUtil<Object[]> luRetVal = new ArrayUtil<Object[]>();
		
		int liSize = allFieldPropertiesBook.getRowCount();
		
		for (int i = 0; i < liSize; i++)
		{
			IChangeableDataRow luFieldProperty = allFieldPropertiesBook.getDataRow(i);
			String lsFieldProperty = (String)luFieldProperty.getValue("PROPERTY_NAME");
			
			if (fieldPropertyAdapter.isInResult(lsFieldProperty))
			{
				luRetVal.add(luFieldProperty.getValues(luColNames));
			}				
		}
		
		return luRetVal;
	}

	/**
	 * Returns the Logger.
	 * 
	 * @return the Logger.
	 */
	public ILogger getLogger() 
	{
		return LOGGER;
	}

	/**
	 * Compute a string with problems.
	 * 
	 * @return the string with problems or null.
	 */
	public String getProblems()
	{
		IProblem problems[] = compilationUnit.getProblems();
		
		if (problems.length == 0)
		{
			return null;
		}
		
		StringBuffer result = new StringBuffer();
		
		int previousLine = -1;
		int startLine = -1;
		
		result.append(fileName);
		result.append(":\n");
		
		for (IProblem problem : problems) 
		{
			// Consecutive problems on the same line share one quoted source line.
			if (previousLine == -1 || previousLine != problem.getSourceLineNumber())
			{
				startLine = -1;
				
				int endLine = sourceCode.indexOf('\n', problem.getSourceEnd());
				
				// Walks back to the line start. Index 0 is never checked, so a problem on the
				// first line falls through to startLine 0.
				for (int i = problem.getSourceStart(); i > 0 && startLine == -1; i--)
				{
					if (sourceCode.charAt(i) == '\n')
					{
						startLine = i + 1;
					}
				}
				
				// problem in the first or last line
				if (startLine == -1)
				{
					startLine = 0;
				}
				
				if (endLine < 0)
				{
					endLine = sourceCode.length();
				}
				
				result.append('"');
				result.append(sourceCode.substring(startLine, endLine));
				result.append('"');
			}
			
			if (problem.isError()) 
			{
				result.append("ERROR: at line ");
			}
			else
			{
				result.append("WARNING: at line ");
			}
			
			result.append(problem.getSourceLineNumber());

			if (startLine != -1)
			{
				result.append('(');
				result.append(problem.getSourceStart()-startLine);
				result.append('-');
				result.append(problem.getSourceEnd()-startLine);
				result.append(')');
			}

			result.append(" - ");
			result.append(problem.getMessage());
		}
		
		return result.toString();
	}
	
	/**
	 * Returns all top-level entity field.
	 * @return top-level entity fields.
	 * @throws Exception on business error.
	 */
	public List<Object[]> getRootFields() throws Exception
	{
		return getFields(null, null);
	}
	
	/**
	 * Gets the source code.
	 *
	 * @return the java source code of the source file.
	 */
	public String getSourceCode()
	{
		return sourceCode;
	}

	/**
	 * Gets the parsed java TypeDeclaration from the compilation unit.
	 *
	 * @return the type of the source file.
	 * @see TypeDeclaration
	 */
	public TypeDeclaration getType()
	{
		return typeDeclaration;
	}
	
	//****************************************************************
	// Inserter
	//****************************************************************
	
	/**
	 * Inserts a new action (java function) in this source content.
	 *
	 * @param pValues the new row values which contains all action definitions for one action.
	 * @return the inserted row (values).
     * @exception Exception if add fails.
	*/
	public synchronized Object [] insertAction(Object[] pValues) throws Exception
	{
		init();

    	long lnStartTime = System.currentTimeMillis();
		
		String[] luColNames = actionsBook.getRowDefinition().getColumnView(null).getColumnNames();
		
		DataRow loRow = new DataRow(actionsBook.getRowDefinition());
		loRow.setValues(luColNames, pValues);
		
		String lsName = (String)loRow.getValue("NAME");
		String lsSource = (String)loRow.getValue("SOURCE");
		String lsDescription = (String)loRow.getValue("DESCRIPTION");
		String lsTags = (String)loRow.getValue("TAGS");
		String lsParameters = (String)loRow.getValue("PARAMETERS");
		String lsReturn = (String)loRow.getValue("RETURN");
		String lsExceptions = (String)loRow.getValue("EXCEPTION");
		String lsInitMethod = (String)loRow.getValue("INIT_METHOD");
		
		if (lsName == null)
		{
			throw new DataSourceException("Insert a new Action with a null name isn't possible!");
		}
		
		// The adapter picks an anchor row. Without one, the method goes at the end of the type
		// body.
		DataRow loPosition = actionAdapter.locateInsert(loRow, this);
		MethodDeclaration loNewMethod = newMethodDeclaration(ModifierKeyword.PUBLIC_KEYWORD, lsName, lsSource, lsParameters, new JavadocInfo(lsDescription, lsTags), lsReturn, lsExceptions);
		actionAdapter.beforeInsert(loRow, loNewMethod, this);
		
		ListRewrite methodListRewrite = astRewrite.getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
		
		if (loPosition != null)
		{
			MethodDeclaration after = (MethodDeclaration)loPosition.getValue("ASTNODE");
			// The insert index is the anchor's position in the body declarations of the type taken
			// at the last parse.
			int idx = getType().bodyDeclarations().indexOf(after);
			methodListRewrite.insertAt(loNewMethod, idx, null);
		}
		else
		{
			methodListRewrite.insertLast(loNewMethod, null);
		}

		String lsUnwrappedSource = loNewMethod.getBody().toString();

		// The returned values carry the normalized body, and INIT_METHOD defaults to "N".
		pValues[ArrayUtil.indexOf(luColNames, "SOURCE")] = lsUnwrappedSource;
		
		if (lsInitMethod == null)
		{
			pValues[ArrayUtil.indexOf(luColNames, "INIT_METHOD")] = "N";
		}
		
		applyChanges(null);
		
		actionAdapter.afterInsert(loRow, this);
		
		saveChanges();
		
		LOGGER.debug(new Object[]{"insertAction time=", (System.currentTimeMillis() - lnStartTime)});
		
		return pValues;
	}
	
	/**
     * Insert a new field property to the specific field.
     *
     * @param pValues the row values of the new field property, also with the remembered field object!
     * @return the field definition array in form of Object[].
     * @exception Exception if add fails.
	 * @see Object
	 */
	public synchronized Object [] insertFieldProperty(Object[] pValues) throws Exception
	{
		init();
		
		long lnStartTime = System.currentTimeMillis();
		
		MemDataBook luFieldProperties = getFieldProperties();
		DataRow loDataRow = new DataRow(luFieldProperties.getRowDefinition());
		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pValues);

		String lsProperty = (String)loDataRow.getValue("PROPERTY_VALUE1");

		if (lsProperty == null)
		{
			throw new DataSourceException("Field property value1 is null!!! - no field property insert possible!");
		}		
		
		Object[] loFieldProperty = insertFieldPropertyNoSave(loDataRow);
		
		saveChanges();
	
		LOGGER.debug(new Object[]{"InsertFieldProperties ", loDataRow.getValueAsString("NAME"), " time=", (System.currentTimeMillis() - lnStartTime), "::", loDataRow});
			
		return loFieldProperty;
	}

	/**
	 * Insert a new field property to the specific field.
	 *
	 * @param pRow the row of the new field property, also with the remembered field object!
	 * @param pPosition the relative position for the insertion
	 * @param pStatement the already generated AST expression of this field property
	 * @return the method name in which the new field property has been inserted
	 * @throws Exception if there is any error with the document or reparse
	 */
	public String insertFieldProperty(DataRow pRow, DataRow pPosition, ExpressionStatement pStatement) throws Exception
	{
		// With no position from the adapter, nothing is inserted and null is returned.
		if (pPosition != null)
		{
			ASTNode lASTNode = (ASTNode)pPosition.getValue("ASTNODE");
			Block block = (Block)lASTNode.getParent();
			// RELATIVE is a signed offset from the anchor statement within the same block.
			// Example: anchor at index 3 with RELATIVE 1 inserts at index 4.
			int statementIndex = block.statements().indexOf(lASTNode);
			if (pPosition.getValue("RELATIVE") != null)
			{
				statementIndex += ((BigDecimal)pPosition.getValue("RELATIVE")).intValue();
			}
			
			TextEditGroup luTextEditGroup = null;
			
			// When the field has no properties yet, the new statement is the first one for it and
			// gets line-break handling. It is separated from the preceding code unless it goes at
			// the top of the block.
			if (fieldPropertiesBook.getRowCount() <= 0)
			{
				if (statementIndex != 0)
				{
					luTextEditGroup = new TextEditGroup("LineFeedPlusCheckAfter");
				}
				else
				{
					luTextEditGroup = new TextEditGroup("CheckAfter");
				}
			}
						
			//inserts the new expression at specific statement relative position
			ListRewrite statementsListRW = getASTRewrite().getListRewrite(block, Block.STATEMENTS_PROPERTY);
			statementsListRW.insertAt(pStatement , statementIndex, luTextEditGroup);
			
			//apply changes immediately because we want to select the specific row in databook later
			applyChanges(luTextEditGroup);
			
			return (String)pPosition.getValue("METHOD");
		}
		
		return null;
	}
	
	/**
     * Insert a new field property (internal) to the specific field.
     *
     * @param pValues the row values of the new field property, also with the remembered field object!
     * @param pName the name of the element to be inserted.
     * @return the inserted field definition array in form of DataRow (The value arrays are cloned, so you may change them without any consequences, with exception of OBJECT and CHANGEABLE OBJECT datatype values.).
     * @exception Exception if add fails.
	 * @see Object
	 */
	public synchronized Object [] insertFieldPropertyInternal(Object[] pValues, String pName) throws Exception
	{
		long lnStartTime = System.currentTimeMillis();

		MemDataBook luFieldProperties = getFieldProperties();
		DataRow loDataRow = new DataRow(luFieldProperties.getRowDefinition());
		
		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pValues);
		
		// The given name is placed in the second value before the insert.
		loDataRow.setValue("PROPERTY_VALUE2", pName);
		
		Object[] loFieldProperty = insertFieldPropertyNoSave(loDataRow);
		
		saveChanges();
	
		LOGGER.debug(new Object[]{"InsertFieldPropertiesInternal ", loDataRow.getValueAsString("NAME"), " time=", (System.currentTimeMillis() - lnStartTime), "::", loDataRow});
		
		return loFieldProperty;
	}

	/**
	 * Inserts a new field property in this source content without changes saving.
	 *
	 * @param pDataRow the new row values which contains all field property definitions for one field property.
	 * @return the inserted field definition array in form of Object[].
	 * @throws DataSourceException if there are any errors for insertion.
	 * @throws ModelException if the field book has problems
	 */
	public Object[] insertFieldPropertyNoSave(DataRow pDataRow) throws Exception
	{
		String lsField = (String)pDataRow.getValue("NAME");
		String lsMethod = (String)pDataRow.getValue("METHOD");
		String lsProperty = (String)pDataRow.getValue("PROPERTY_NAME");
		String lsValue1 = (String)pDataRow.getValue("PROPERTY_VALUE1");
		String lsValue2 = (String)pDataRow.getValue("PROPERTY_VALUE2");
	
		if (lsField == null)
		{
			throw new DataSourceException("Field is null!!! - no field property insert possible!");
		}		

		if (lsProperty == null)
		{
			throw new DataSourceException("Field property name is null!!! - no field property insert possible!");
		}		

		//first we looking for the corresponding record in parents book
		String lsCurrentField = fieldsBook.getValueAsString("NAME");
		String lsCurrentMethod = fieldsBook.getValueAsString("METHOD");
		
		// Makes sure the target field is selected before searching its properties. A field that is
		// not yet known is first added to fieldsBook as an untyped top-level entry.
		if (lsField == null || lsCurrentField == null || !lsField.equals(lsCurrentField)
			|| ((lsMethod != null || lsCurrentMethod != null) && (lsMethod == null || lsCurrentMethod == null 
			|| !lsMethod.equals(lsCurrentMethod))))
		{
			int liRow = getFieldIndex(lsMethod, lsField, null);
			
			if (liRow == -1)
			{
				//insert property for not defined field...first we need to add the field inside field book
				liRow = addField(lsMethod, lsField, null, null, null, -1, null, null);
			}
			
			fieldsBook.setSelectedRow(liRow);
		}
		
		// A property that already exists is returned as it is, so inserting the same property
		// twice does not duplicate the statement.
		IChangeableDataRow loFieldProperty = getFieldProperty(lsProperty, lsValue1, lsValue2);
		
		if (loFieldProperty != null)
		{
			return loFieldProperty.getValues(getFieldProperties().getRowDefinition().getColumnView(null).getColumnNames());
		}
		
		//computing here the real property method name to insert
		String lsPropertyMethod = lsProperty;
		
		// Derives the call name from the property. Names that already are calls ("add",
		// "addColumnDefinition", "open", and names starting with get, is, create or put) stay as
		// they are; any other name gets a setter prefix. Example: "visible" becomes "setVisible".
		if (!lsPropertyMethod.equals("add") && !lsPropertyMethod.equals("addColumnDefinition") 
            && !lsPropertyMethod.equals("open") && !lsPropertyMethod.startsWith("get") 
            && !lsPropertyMethod.startsWith("is") && !lsPropertyMethod.startsWith("create")
            && !lsPropertyMethod.startsWith("put"))
        {
            lsPropertyMethod = "set"+StringUtil.firstCharUpper(lsProperty);
        }
		
		// The derived call name is stored on the row so the adapter and later updates rebuild the
		// same call.
		pDataRow.setValue("PARSED_PROPERTY", lsPropertyMethod);
		
		DataRow loPosition = fieldPropertyAdapter.locateInsert(pDataRow, this);
		
		ExpressionStatement newStatement = null;

		// "this" means the call is made without a receiver prefix.
		if ("this".equals(lsField))
		{
			newStatement = newExpressionStatement(null, lsPropertyMethod, lsValue1, lsValue2); 
		}
		else
		{
			newStatement = newExpressionStatement(lsField, lsPropertyMethod, lsValue1, lsValue2);
		}
		
		fieldPropertyAdapter.beforeInsert(pDataRow, loPosition, newStatement, this);	
		insertFieldProperty(pDataRow, loPosition, newStatement);
		fieldPropertyAdapter.afterInsert(pDataRow, loPosition, this);
		
		//search inserted field property over field and property definition
		loFieldProperty = getFieldProperty(lsMethod, lsField, lsProperty, lsValue1, lsValue2);
		
		if (loFieldProperty == null)
		{
			StringBuilder lsFieldProperty = new StringBuilder(newStatement.toString());

			if (lsMethod != null)
			{
				lsFieldProperty.append("[");
				lsFieldProperty.append(lsMethod);
				lsFieldProperty.append("]");
			}
			
			throw new DataSourceException("Inserted Field property not found!!! - "+lsFieldProperty.toString());
		}
		
		return loFieldProperty.getValues(getFieldProperties().getRowDefinition().getColumnView(null).getColumnNames());
	}
	
	/**
	 * Inserts a new import in this source content.
	 *
	 * @param pValues the new row values which contains all import definitions for one import.
	 * @return the inserted row (values).
     * @exception Exception if add fails.
	*/
	public synchronized Object [] insertImport(Object[] pValues) throws Exception
	{
		init();

    	long lnStartTime = System.currentTimeMillis();
		
		DataRow loRow = new DataRow(importsBook.getRowDefinition());
		loRow.setValues(importsBook.getRowDefinition().getColumnView(null).getColumnNames(), pValues);
		
		String lsName = (String)loRow.getValue("IMPORT");
		
		if (lsName == null)
		{
			throw new DataSourceException("Insert a new Import with a null isn't possible!");
		}

		DataRow loPosition = importAdapter.locateInsert(loRow, this);
		ImportDeclaration loNewImport = newImport(lsName);
		importAdapter.beforeInsert(loRow, loNewImport, this);
		
		ListRewrite methodListRewrite = astRewrite.getListRewrite(compilationUnit, CompilationUnit.IMPORTS_PROPERTY);
		if (loPosition != null)
		{
			ImportDeclaration after = (ImportDeclaration)loPosition.getValue("ASTNODE");
			// The new import goes at the index of the anchor import, so it lands before the
			// anchor.
			int idx = compilationUnit.imports().indexOf(after);
			methodListRewrite.insertAt(loNewImport, idx, null);
		}
		else
		{
			methodListRewrite.insertLast(loNewImport, null);
		}

		// Import changes reparse but never mark organize imports as pending.
		applyChangesAndReparse(null, false);

		importAdapter.afterInsert(loRow, this);
		
		saveChanges();
		
		LOGGER.debug(new Object[]{"insertAction time=", (System.currentTimeMillis() - lnStartTime)});		
		
		return importsBook.getValues(importsBook.getRowDefinition().getColumnView(null).getColumnNames());
	}

	//****************************************************************
	// Creator
	//****************************************************************
	/**
	 * Create a new assignment.
	 * 
	 * @param pField the field name in the UI file.
	 * @param pProperty the assigned expression.
	 * 
	 * @return the assignment.
	 * @exception DataSourceException if the action can not be created.
	 */
	public Assignment newAssignment(String pField, String pProperty) throws DataSourceException
	{
		StringBuilder lsBuffer = new StringBuilder(pField);
		
		lsBuffer.append(" = ");
		lsBuffer.append(pProperty);
		lsBuffer.append(";");
		
		Block block = newBlock(lsBuffer.toString());
		
		// Text that does not parse into a statement yields null instead of an exception.
		if (block.statements().size() <= 0)
		{
			return null;
		}
		
		// copy the assignment expression into the compilation unit's AST
		Assignment newAssignment = (Assignment)ASTNode.copySubtree(compilationUnit.getAST(),
			((ExpressionStatement)block.statements().get(0)).getExpression());		
		
		return newAssignment;		
	}
	
	/**
	 * Create a new block.
	 * 
	 * @param pBody the body of the action.
	 * 
	 * @return the block.
	 * @exception DataSourceException if the action can not be created.
	 */
	public Block newBlock(String pBody) throws DataSourceException
	{
		Block loAction = null;

		// Blank or null text yields an empty block. Text that parses to an empty block is rejected
		// as an invalid body.
		if (pBody != null && pBody.trim().length() > 0)
		{
			ASTNode parsedAction = parseNode(pBody, ASTParser.K_STATEMENTS);
			
			if (parsedAction instanceof Block)
			{
				if ("{}".equals(StringUtil.removeCharacters(parsedAction.toString(), new char[]{' ', '\t', '\n'})))
				{
					throw new DataSourceException("Action hasn't a correct Java function body '{ expression1; expr2... }' ");
				}
				loAction = (Block)parsedAction;
			}
			else
			{
				throw new DataSourceException("Action hasn't a correct Java function body '{ expression1; expr2... }' ");
			}				
		}
		else
		{
			loAction = compilationUnit.getAST().newBlock();
		}	
	
		return loAction;
	}
	
	/**
	 * Creates a new expression to construct a new object. Create the corresponding subtree of the constructor.
	 * 
	 * @param pConstructor the constructor expression.
	 * @return the expression as AST copied node.
	 * @throws DataSourceException on parse error.
	 */
	public ASTNode newConstructor(String pConstructor) throws DataSourceException
	{
		//the constructor is parsed as initializer of a variable declaration statement
		StringBuffer lsFieldContructor = new StringBuffer("Object x = ");
		lsFieldContructor.append(pConstructor);
		lsFieldContructor.append(";");
		
		Block parsedAction = newBlock(lsFieldContructor.toString());

		if (parsedAction != null && parsedAction.statements() != null && parsedAction.statements().size() > 0)
		{
			VariableDeclarationStatement loDeclaration = (VariableDeclarationStatement)parsedAction.statements().get(0);
			
			List<VariableDeclarationFragment> loFragments = loDeclaration.fragments();
			
			if (loFragments != null)
			{
				VariableDeclarationFragment loFragment = loFragments.get(0);
				
				if (loFragment != null)
				{
					return ASTNode.copySubtree(compilationUnit.getAST(), loFragment.getInitializer());
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Create a new expression statement to insert (field set properties, component inserter, column definition, etc.).
	 *
	 * @param pField the field in which this event shortcut is define.
	 * @param pFieldProperty the field property type.
	 * @param pValue1 the string representation of the 1st. value(attribute) of this field property.
	 * @param pValue2 the string representation of the 2nd. value(attribute) of this field property.
	 * 
	 * @return the expression statement as AST copied node.
	 * @exception DataSourceException on parse error.
	 * @see ASTNode
	 */
	public ExpressionStatement newExpressionStatement(String pField, String pFieldProperty, String pValue1, String pValue2) throws DataSourceException
	{
		StringBuilder lsBuffer = new StringBuilder();

		if (pField != null)
		{
			lsBuffer.append(pField);
			lsBuffer.append(".");
		}
		
		lsBuffer.append(pFieldProperty);
		lsBuffer.append("(");
		if (pValue1 != null)
		{
			lsBuffer.append(pValue1);
		} 

		if (pValue2 != null) 
		{
			lsBuffer.append(", ");
			lsBuffer.append(pValue2);
		}
		
		lsBuffer.append(");");
		
		Block block = newBlock(lsBuffer.toString());
		
		if (block.statements().size() <= 0)
		{
			return null;
		}
		
		// create a new expression statement to insert (field set properties)
		return (ExpressionStatement)ASTNode.copySubtree(compilationUnit.getAST(), (ASTNode)block.statements().get(0));
	}
	
	/**
	 * Creates and parse a new Java field declaration.
	 * 
	 * @param pName the name of the field.
	 * @param pType the type of the field.
	 * @param pInitializer the field initializer.
	 * @return the parsed and copied AST node corresponding to this new field declaration or null for a primitive type.
	 * @throws DataSourceException if the field can not be created.
	 */
	public FieldDeclaration newFieldDeclaration(String pName, String pType, String pInitializer) 
		throws DataSourceException
	{
		FieldDeclaration loField = null;

		String lsType = pType;
		
		// The field is declared with the simple name, and the package part goes into the import.
		if (pType.contains("."))
		{
			lsType = pType.substring(pType.lastIndexOf('.') + 1);
		}
		
		// PrimitiveType.toCode is null for anything that is not a primitive, so primitive types
		// produce no declaration and null is returned.
		if (PrimitiveType.toCode(lsType) == null)
		{
			// add missing import (classes other than primitive types) 
			addImportIfNotExist(pType);
			
			StringBuffer lsBuffer = new StringBuffer();
			
			lsBuffer.append("\t");
			lsBuffer.append("private " + lsType + " ");
			lsBuffer.append(pName);

			if (pInitializer != null)
			{
				lsBuffer.append(" = ");
				lsBuffer.append(pInitializer);
			}
			
			lsBuffer.append(";");
			
			// The declaration is parsed as class body text, and the first parsed field is the one
			// created.
			TypeDeclaration lTypeDeclaration = (TypeDeclaration)parseNode(lsBuffer.toString(), ASTParser.K_CLASS_BODY_DECLARATIONS);
			
			FieldDeclaration[] loFields = lTypeDeclaration.getFields();
		
			loField = (FieldDeclaration)ASTNode.copySubtree(compilationUnit.getAST(), loFields[0]);
		}
		
		return loField;
	}
	
	/**
	 * Create a new simple name.
	 * 
	 * @param pName the name of the simple name.
	 * 
	 * @return the simple name.
	 * @see SimpleName
	 */
	public SimpleName newSimpleName(String pName)
	{
		return compilationUnit.getAST().newSimpleName(pName);
	}
	
	//****************************************************************
	// Updater
	//****************************************************************
	/**
     * Reloads a source if necessary from the file. Clears all model stored elements.
     *
     * @throws Exception if the source file can not be loaded
     */
	public synchronized void reload() throws Exception
	{
		// checks if file was changed
        File luFile = new File(fileName);
        
		// Reloads only when the file's modification time differs from the remembered one. Clearing
		// sourceCode forces init to read the file again.
		if (luFile.lastModified() != fileTimestamp)
		{
			// clear all referenced value elements
			sourceCode = null; 
			classCache.clear();
			
			// parse and update all field, method, event, etc. 
			reparse();
	
			AppManager.getInstance(getApplicationName()).setModified();
		}
	}
	
	/**
     * Saves all changes of the source code to the file.
     * 
     * @exception Exception if the file can not be accessed.
     * @exception IOException if the file can not be written.
     */
	public void saveChanges() throws Exception
	{
		File loFile = new File(fileName);
		
		// Refuses to overwrite a file changed on disk since it was last read or saved.
		if (fileTimestamp != loFile.lastModified()) 
		{
			throw new SourceExternallyChangedException("The source was changed externally!");
		}
		
		FileOutputStream loOut = null;
		
		long lnModTime = loFile.lastModified();
		
		try
		{
			loOut = new FileOutputStream(loFile);
			// Uses the platform default encoding for the written bytes.
			loOut.write(sourceCode.getBytes());
		}
		finally
		{
			CommonUtil.close(loOut);
		}
		
		fileTimestamp = loFile.lastModified();
		
		// check that the timestamp was changed
		if (fileTimestamp == lnModTime) 
		{
			// change the timestamp
			loFile.setLastModified(fileTimestamp + 1000);
			fileTimestamp = loFile.lastModified();
			
			if (lnModTime == fileTimestamp)
			{
				System.err.println("It's not possible to change modified timestamp of '" + loFile + "'");
			}
		}
		
		AppManager.getInstance(getApplicationName()).setModified();
	}

	/**
	 * Set parent to a field.
	 *
	 * @param pMethod the method name of the field.
	 * @param pField the name of the field to set the parent field.
	 * @param pParentMethod the method name of the parent field.
	 * @param pParent the name of the parent field to set or null for define up level field.
	 * @throws ModelException if method locate/setValue in the MemdataBook fails.
	 */
	public void setParentField(String pMethod, String pField, String pParentMethod, String pParent) throws ModelException
	{
		// The caller's selection is restored after the parent columns are written.
		int liCurrentSelectedRow = fieldsBook.getSelectedRow();
		
		int liRow = getFieldIndex(pMethod, pField, null);
		
		if (liRow >= 0)
		{
			fieldsBook.setSelectedRow(liRow);
			fieldsBook.setValues(parentColumnNames, new Object[]{pParent, pParentMethod});		
			fieldsBook.setSelectedRow(liCurrentSelectedRow);
		}
	}
	
	/**
	 * Updates an action (java function) in this programming source.
	 *
	 * @param pOldValues the original row values which contains one or all old action definitions - there should have at least the "NAME" attribute not null.
	 * @param pNewValues the new row values which contains the old action definitions - there should have at least the "NAME" attribute not null..
	 * @return the updated row (values).
     * @exception Exception if update fails.
	*/
	public synchronized Object [] updateAction(Object[] pOldValues, Object[] pNewValues) throws Exception
	{
		init();
		
		long lnStartTime = System.currentTimeMillis();

		String[] luColNames = actionsBook.getRowDefinition().getColumnView(null).getColumnNames();
		
		DataRow loRow = new DataRow(actionsBook.getRowDefinition());
		loRow.setValues(luColNames, pOldValues);
	
		DataRow loToRow = new DataRow(actionsBook.getRowDefinition());
		loToRow.setValues(luColNames, pNewValues);
		
		String lsName = (String)loRow.getValue("NAME");
		String lsSource = (String)loRow.getValue("SOURCE");
		String lsDescription = (String)loRow.getValue("DESCRIPTION");
		String lsTags = (String)loRow.getValue("TAGS");
		String lsParameters = (String)loRow.getValue("PARAMETERS");
		String lsReturn = (String)loRow.getValue("RETURN");

		String lsToName = (String)loToRow.getValue("NAME");
		String lsToSource = (String)loToRow.getValue("SOURCE");
		String lsToDescription = (String)loToRow.getValue("DESCRIPTION");
		String lsToTags = (String)loToRow.getValue("TAGS");
		String lsToParameters = (String)loToRow.getValue("PARAMETERS");
		String lsToReturnType = (String)loToRow.getValue("RETURN");
		String lsToException = (String)loToRow.getValue("EXCEPTION");
		
		if (lsToName == null)
		{
			throw new DataSourceException("Update Action with a null name isn't possible!");
		}
		
		// A null body is treated as empty, which gives an empty block.
		if (lsToSource == null) {
			lsToSource = "";
		}
		
		// The new declaration is used only as a source of nodes for the rewrite; it is never
		// inserted as a whole.
		MethodDeclaration loNewMethod = newMethodDeclaration(ModifierKeyword.PUBLIC_KEYWORD, lsToName, unwrapBraces(lsToSource), lsToParameters, new JavadocInfo(lsToDescription, lsToTags), lsToReturnType, lsToException);
		MethodDeclaration loOldMethod = getMethodDeclaration(lsName);
		
		if (loOldMethod == null)
		{
			throw new Exception("updateAction failed! - Action "+lsName+" not found!");
		}

		actionAdapter.beforeUpdate(loRow, loToRow, loNewMethod, this);
		
		// Each part of the method is rewritten only if it changed, so untouched parts keep their
		// original formatting.
		if (!lsName.equals(lsToName))
		{
			astRewrite.set(loOldMethod, MethodDeclaration.NAME_PROPERTY, loNewMethod.getName(), null);
		}
		
		if (!lsSource.equals(lsToSource))
		{
			astRewrite.set(loOldMethod, MethodDeclaration.BODY_PROPERTY, loNewMethod.getBody(), null);

			String lsUnwrappedSource = loNewMethod.getBody().toString();

			// The caller receives the body as the AST prints it, not the text it sent.
			pNewValues[ArrayUtil.indexOf(luColNames, "SOURCE")] = lsUnwrappedSource;
		}
		
		if (!CommonUtil.equals(lsParameters, lsToParameters))
		{
			// Parameters are replaced as a whole: all old ones are removed, then all new ones are
			// appended in order.
			ListRewrite loRW = astRewrite.getListRewrite(loOldMethod, MethodDeclaration.PARAMETERS_PROPERTY);
			
			// first remove all old parameters
			List<SingleVariableDeclaration> lvOldParameters = loOldMethod.parameters();

			for (SingleVariableDeclaration loOldParameter : lvOldParameters)
			{
				loRW.remove(loOldParameter, null);
			}

			// now set all new parameters
			List<SingleVariableDeclaration> lvNewParameters = loNewMethod.parameters();

			for (SingleVariableDeclaration loNewParameter : lvNewParameters)
			{
				loRW.insertLast(loNewParameter, null);
			}
		}
	
		if (!CommonUtil.equals(lsReturn, lsToReturnType))
		{
			astRewrite.set(loOldMethod, MethodDeclaration.RETURN_TYPE2_PROPERTY, loNewMethod.getReturnType2(), null);
		}
		
		if (!CommonUtil.equals(lsTags, lsToTags) || !CommonUtil.equals(lsDescription, lsToDescription))
		{
			updateJavadoc(loOldMethod, new JavadocInfo(lsToDescription, lsToTags));
		}
		
		applyChanges(null);
		
		actionAdapter.afterUpdate(loRow, loToRow, this);
		
		saveChanges();
		
		LOGGER.debug(new Object[]{"updateAction time=", (System.currentTimeMillis() - lnStartTime)});
		
		return pNewValues;
	}

	/**
     * Updates a field property internal to the specific field.
     *
     * @param pOldValues the original row values which contains one or all old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null.
     * @param pOldValue2 the old 2nd. value of the field property.
     * @param pNewValues the new row values which contains the old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null..
     * @param pNewValue2 the new 2nd. value of the field property.
     * @return the updated field definition array in form of Object[].
     * @exception Exception if update fails.
	 * @see Object
	 */
	public synchronized Object [] updateFieldPropertyInternal(Object[] pOldValues, String pOldValue2, Object[] pNewValues, String pNewValue2) throws Exception
	{
		long lnStartTime = System.currentTimeMillis();

		MemDataBook luFieldProperties = getFieldProperties();
		DataRow loDataRow = new DataRow(luFieldProperties.getRowDefinition());

		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pOldValues);
		loDataRow.setValue("PROPERTY_VALUE2", pOldValue2);
		
		DataRow loToRow = new DataRow(luFieldProperties.getRowDefinition());

		loToRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pNewValues);
		loToRow.setValue("PROPERTY_VALUE2", pNewValue2);
		
		Object[] loFieldProperty = updateFieldPropertyNoSave(loDataRow, loToRow);
	
		// Reparses but does not save; persisting is left to the caller.
		reparse();

		LOGGER.debug(new Object[]{"updateFieldPropertyInternal time=", (System.currentTimeMillis() - lnStartTime)});

		return loFieldProperty;
	}
	
	/**
     * Updates a field property internal to the specific field without reparse.
     *
     * @param pOldValues the original row values which contains one or all old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null.
     * @param pOldValue2 the old 2nd. value of the field property.
     * @param pNewValues the new row values which contains the old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null.
     * @param pNewValue2 the new 2nd. value of the field property.
     * @return the updated field definition array in form of Object[].
     * @exception Exception if update fails.
	 * @see Object
	 */
	public synchronized Object [] updateFieldPropertyNoReparse(Object[] pOldValues, String pOldValue2, Object[] pNewValues, String pNewValue2) throws Exception
	{
		long lnStartTime = System.currentTimeMillis();

		MemDataBook luFieldProperties = getFieldProperties();
		DataRow loDataRow = new DataRow(luFieldProperties.getRowDefinition());

		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pOldValues);
		loDataRow.setValue("PROPERTY_VALUE2", pOldValue2);
		
		DataRow loToRow = new DataRow(luFieldProperties.getRowDefinition());

		loToRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pNewValues);
		loToRow.setValue("PROPERTY_VALUE2", pNewValue2);
		
		Object[] loFieldPropertyNoReparse = updateFieldPropertyNoSave(loDataRow, loToRow);
	
		LOGGER.debug(new Object[]{"updateFieldPropertyNoReparse time=", (System.currentTimeMillis() - lnStartTime)});

		return loFieldPropertyNoReparse;
	}

	/**
     * Updates a field property in this source content.
     *
     * @param pOldValues the original row values which contains one or all old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null.
     * @param pNewValues the new row values which contains the old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null..
     * @return the updated field definition array in form of Object[].
     * @exception Exception if update fails.
	 * @see Object
	 */
	public synchronized Object [] updateFieldProperty(Object[] pOldValues, Object[] pNewValues) throws Exception
	{
		init();

		long lnStartTime = System.currentTimeMillis();

		MemDataBook luFieldProperties = getFieldProperties();
		DataRow loDataRow = new DataRow(luFieldProperties.getRowDefinition());

		loDataRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pOldValues);
		
		DataRow loToRow = new DataRow(luFieldProperties.getRowDefinition());

		loToRow.setValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames(), pNewValues);
		
		Object[] loRetVal = updateFieldPropertyNoSave(loDataRow, loToRow);
	
		//re-parse and synchronize all DataBooks according to the changed java document
		reparse();

		// persist changes
		saveChanges();

		LOGGER.debug(new Object[]{"updateFieldProperty time=", (System.currentTimeMillis() - lnStartTime)});

		return loRetVal;
	}
	
	/**
     * Updates a field property without changes saving in this class content.
     *
     * @param pDataRow the original row values which contains one or all old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null.
     * @param pToRow the new row values which contains the old field property definitions - there should have at least the "NAME" and "ATTRIBUTE" value not null..
     * @return the updated field definition array in form of Object[].
     * @exception Exception if update fails.
	 * @see Object
	 */
	public synchronized Object[] updateFieldPropertyNoSave(DataRow pDataRow, DataRow pToRow) throws Exception
	{
		MemDataBook luFields = getFields();
		MemDataBook luFieldProperties = getFieldProperties();

		String lsField = (String)pDataRow.getValue("NAME");
		String lsMethod = (String)pDataRow.getValue("METHOD");
		String lsProperty = (String)pDataRow.getValue("PROPERTY_NAME");
		String lsValue1 = (String)pDataRow.getValue("PROPERTY_VALUE1");
		String lsValue2 = (String)pDataRow.getValue("PROPERTY_VALUE2");
		
		String lsToValue1 = (String)pToRow.getValue("PROPERTY_VALUE1");
		String lsToValue2 = (String)pToRow.getValue("PROPERTY_VALUE2");

		if (lsField == null)
		{
			throw new DataSourceException("Field is null!!! - no field property insert possible!");
		}
		
		if (lsProperty == null)
		{
			throw new DataSourceException("Field property name is null!!! - no field property insert possible!");
		}
		
		if (lsToValue1 == null)
		{
			throw new DataSourceException("New field property value1 is null!!! - no field property insert possible!");
		}
		
		// The property name is part of the row's identity and cannot change through an update.
		if (!lsProperty.equals(pToRow.getValue("PROPERTY_NAME")))
		{
			throw new DataSourceException("Property name can't renamed!");
		}
		
		IChangeableDataRow loFieldProperty = null;
				
		// Only a change of the first or second value rewrites the source. Otherwise the existing
		// row is just looked up with the new values.
		if (!lsValue1.equals(lsToValue1) || !CommonUtil.equals(lsValue2, lsToValue2))
		{
			IChangeableDataRow loOldFieldProperty = getFieldProperty(lsMethod, lsField, lsProperty, lsValue1, lsValue2);
			
			if (loOldFieldProperty == null)
			{
				throw new Exception("updateFieldProperty failed! - FieldProperty "+lsField+"."+"set"+StringUtil.formatInitCap(lsProperty)+" not found!");
			}				

			//replace the old field property statement with a new one
			ExpressionStatement luOldStatement = (ExpressionStatement)loOldFieldProperty.getValue("ASTNODE");		
			
			// Reuses the stored PARSED_PROPERTY so that the rebuilt call keeps the exact method
			// name from the source.
			ExpressionStatement luNewStatement = newExpressionStatement(lsField, (String)loOldFieldProperty.getValue("PARSED_PROPERTY"), lsToValue1, lsToValue2);
			
			fieldPropertyAdapter.beforeUpdate(pDataRow, pToRow, luOldStatement, luNewStatement, this);
				
			Block luBlock = (Block)luOldStatement.getParent();
			List luStatements = luBlock.statements();
			int liRow = luStatements.indexOf(luOldStatement);
				
			ListRewrite statementsListRW = getASTRewrite().getListRewrite(luBlock, Block.STATEMENTS_PROPERTY);
			statementsListRW.replace(luOldStatement, luNewStatement, null);

			// Also swaps the statement in the original tree's list. Later parent and indexOf
			// lookups then find the new node before any reparse, because applyChangesNoReparse
			// does not rebuild the tree.
			luStatements.set(liRow, luNewStatement);
			
			//apply changes immediately because we want to select the specific row in databook later
			applyChangesNoReparse(null);
			
			luFields.setSelectedRow(getFieldIndex(lsMethod, lsField, null));
			// The book row is found again with the new values and patched in place, because no
			// reparse follows here.
			luFieldProperties.setSelectedRow(getFieldPropertyIndex(lsProperty, lsToValue1, lsToValue2));

			if (luFieldProperties.getSelectedRow() >= 0)
			{
				//update ASTNODE, value1 and value2 from the field properties book
				luFieldProperties.setValue("ASTNODE", luNewStatement);
				
				if (!lsValue1.equals(lsToValue1))
				{
					luFieldProperties.setValue("PROPERTY_VALUE1", lsToValue1);
				}
				
				if (!CommonUtil.equals(lsValue2, lsToValue2))
				{
					luFieldProperties.setValue("PROPERTY_VALUE2", lsToValue2);
					
					//go on updating the constrains field fields Book
					luFields.setSelectedRow(getFieldIndex((String)pToRow.getValue("PROPERTY_METHOD"), lsToValue1, null));
					
					if (luFields.getSelectedRow() >= 0)
					{
						luFields.setValue("CONSTRAINTS", lsToValue2);
					}
				}

				loFieldProperty = luFieldProperties;
			}
			
			fieldPropertyAdapter.afterUpdate(pDataRow, pToRow, this);
			
			// The adapter may move the selections, so both are restored to the updated property.
			luFields.setSelectedRow(getFieldIndex(lsMethod, lsField, null));
			luFieldProperties.setSelectedRow(getFieldPropertyIndex(lsProperty, lsToValue1, lsToValue2));
			
		}
		else
		{
			loFieldProperty = getFieldProperty(lsMethod, lsField, lsProperty, lsToValue1, lsToValue2);
		}

		if (loFieldProperty == null)
		{
			StringBuilder lsFieldProperty = new StringBuilder(lsField);
			
			lsFieldProperty.append(".");
			lsFieldProperty.append(lsProperty);
			lsFieldProperty.append("(");
			lsFieldProperty.append(lsToValue1);
			
			if (lsToValue2 != null)
			{
				lsFieldProperty.append(",");
				lsFieldProperty.append(lsToValue2);
			}
			
			lsFieldProperty.append(")");

			if (lsMethod != null)
			{
				lsFieldProperty.append("[");
				lsFieldProperty.append(lsMethod);
				lsFieldProperty.append("]");
			}
			
			throw new DataSourceException("Updated Field property not found!!! - "+lsFieldProperty.toString());
		}

		return loFieldProperty.getValues(luFieldProperties.getRowDefinition().getColumnView(null).getColumnNames());
	}
	
	/**
	 * Updates an import in this programming source.
	 *
	 * @param pOldValues the original row values which contains one or all old import definitions - there should have at least the "IMPORT" attribute not null.
	 * @param pnewValues the new row values which contains the old import definitions - there should have at least the "IMPORT" attribute not null..
	 * @return the updated row (values).
     * @exception Exception if update fails.
	*/
	public synchronized Object [] updateImport(Object[] pOldValues, Object[] pnewValues) throws Exception
	{
		init();

		long lnStartTime = System.currentTimeMillis();
		
		DataRow loRow = new DataRow(importsBook.getRowDefinition());
		loRow.setValues(importsBook.getRowDefinition().getColumnView(null).getColumnNames(), pOldValues);
		
		DataRow loRowNew = new DataRow(importsBook.getRowDefinition());
		loRowNew.setValues(importsBook.getRowDefinition().getColumnView(null).getColumnNames(), pnewValues);
		
		String lsName = (String)loRow.getValue("IMPORT");
		
		String lsNewName = (String)loRowNew.getValue("IMPORT");
		
		if (lsNewName == null)
		{
			throw new DataSourceException("Update Import with a null isn't possible!");
		}
		
		// search imports for import name
		int liRow = importsBook.searchNext(new Equals("IMPORT", lsName), 0);
		importsBook.setSelectedRow(liRow);
		
		if (importsBook.getSelectedRow() == -1)
		{
			throw new Exception("updateImport failed! - Import "+lsName+" not found!");
		}
		
		ImportDeclaration loNewImport = newImport(lsNewName); 
		
		importAdapter.beforeUpdate(loRow, loRowNew, loNewImport, this);
		
		if (!lsName.equals(lsNewName))
		{
			// Only the name node is replaced, so an on-demand flag set by newImport is not carried
			// over.
			astRewrite.set((ASTNode)importsBook.getValue("ASTNODE"), 
				ImportDeclaration.NAME_PROPERTY, loNewImport.getName(), null);
		}
		
		applyChangesAndReparse(null, false);
			
		importAdapter.afterUpdate(loRow, loRowNew, this);
		
		saveChanges();
		
		LOGGER.debug(new Object[]{"updateImport time=", (System.currentTimeMillis() - lnStartTime)});
		
		return pnewValues;
	}
	
	//****************************************************************
	// special helper methods
	//****************************************************************
	/**
	 * Adds a new import by name if doesn't already exist.
	 *
	 * @param pName the name of the import (class).
	 */
	protected void addImportIfNotExist(String pName)
	{
		String lsName = pName;
		
		if (pName.contains("."))
		{
			lsName = pName.substring(pName.lastIndexOf('.')+1);
		}
		
		// Names without a package need no import. Existing imports are matched on their fully
		// qualified name.
		if (!lsName.equals(pName) && !hasImport(pName))
    	{
			AST ast = getCompilationUnit().getAST();
			ImportDeclaration loImport = ast.newImportDeclaration();
			loImport.setName(ast.newName(pName));
			
			ListRewrite importRW = astRewrite.getListRewrite(compilationUnit, CompilationUnit.IMPORTS_PROPERTY);
            importRW.insertLast(loImport, null);
    		
    		// Also added to the parsed tree so that hasImport sees the import before the next
    		// reparse.
    		getCompilationUnit().imports().add(loImport);
    	}
	}
	
	/**
	 * Gets the declaration of all methods in the file.
	 *
	 * @return all method declarations.
	 * @see MethodDeclaration
	 */
	protected MethodDeclaration[] getMethods()
	{
		return methodDeclarations;
	}
	
	/**
	 * Gets the associated AST rewrite for source rewrites.
	 *
	 * @return the abstract AST rewrite.
	 * @see ASTRewrite
	 */
	protected ASTRewrite getASTRewrite()
	{
		return astRewrite;
	}
	
	/**
	 * Gets the declaration from the action datas book.
	 *
	 * @param pName the name of the action.
	 * @return the method declaration from method name or null if not found.
	 * @exception ModelException if the action can not be located.
	 * @see MethodDeclaration
	 */
	protected MethodDeclaration getMethodDeclaration(String pName) throws ModelException
	{
		int liRow = actionsBook.searchNext(new Equals("NAME", pName), 0);
		
		if (liRow >= 0)
		{
			actionsBook.setSelectedRow(liRow);
			
			return (MethodDeclaration)actionsBook.getValue("ASTNODE");
		}
		
		return null;
	}
	
	/**
	 * Checks if the file contains the import "pName".
	 * @param pName the full qualified name of the import.
	 * @return true if contains, false otherwise. 
	 */
	protected boolean hasImport(String pName)
	{
		List<ImportDeclaration> loImports = (List<ImportDeclaration>)getCompilationUnit().imports();
		
		for (ImportDeclaration loImport : loImports)
    	{
    		// Only qualified import names are compared; a single-segment import never matches.
    		if (loImport.getName() instanceof QualifiedName 
    			&& pName.equals(((QualifiedName)loImport.getName()).getFullyQualifiedName()))
    		{
    			return true;
    		}
    	}
		
		return false;		
	}
	
	/**
	 * Initializes the abstract syntax tree (AST) and DataBooks for field, actions and events from the source file. Includes all the scanning and data book filling out.
	 * 
	 * @throws Exception if there are errors for initialization.
	 */
	protected synchronized void init() throws Exception
	{
		// Remembers the file time of the text that is loaded now. fileTimestamp is moved forward
		// only after parsing succeeds, so saveChanges compares against the text that was actually
		// read.
		long fileModified = fileTimestamp;
		
		// load source once
		if (sourceCode == null)
		{
			// sourceCode is read from disk only when it is null. A reparse after edits keeps the
			// edited in-memory text.
			fileModified = new File(fileName).lastModified();
			sourceCode = new String(FileUtil.getContent(fileName));

			// Text newly read from disk has no pending import organisation.
			pendingOrganize = false;
		}

		// first time (source changed) move the source into the compilation unit
		if (compilationUnit == null)
		{
			parseSource();
		}
		
		// reset changed flag explicitely
		fileTimestamp = fileModified;
	}
	
	/**
	 * Creates a parsed and copied AST node corresponding to the necessary java method declaration.
	 * 
	 * @param pModifier the modifier of the method (PUBLIC, PRIVATE, PROTECTED).
	 * @param pName the name of the method.
	 * @param pSource the body of the method.
	 * @param pParameters the parameter list of the method.
	 * @param pJavadoc the javdoc information of the method.
	 * @param pReturn the return value of the method.
	 * @param pExceptions the exception list of the method.
	 * 
	 * @return the method declaration.
	 * @exception DataSourceException if the declaration can not be created.
	 */
	protected MethodDeclaration newMethodDeclaration(ModifierKeyword pModifier, String pName, 
		String pSource, String pParameters, JavadocInfo pJavadoc, String pReturn, String pExceptions) 
		throws DataSourceException
	{
		MethodDeclaration methodDeclaration = compilationUnit.getAST().newMethodDeclaration();
		
		// set constructor information
		methodDeclaration.setConstructor(false);
		// set name of this method declaration
		methodDeclaration.setName(newSimpleName(pName));
		// set body expressions of this method declaration
		methodDeclaration.setBody(newBlock(pSource));
		// set modifier of this method declaration
		methodDeclaration.modifiers().add(compilationUnit.getAST().
			newModifier(pModifier));
		
		if (pReturn!=null)
		{
			Type loRetType = null;
			
			try
			{
				// A keyword such as "int" is not a valid simple name, so the fallback creates a
				// primitive type from it.
				loRetType = compilationUnit.getAST().newSimpleType(newSimpleName(pReturn));
			}
			catch (Exception e)
			{
				loRetType = compilationUnit.getAST().newPrimitiveType(PrimitiveType.toCode(pReturn));
			}
			
			methodDeclaration.setReturnType2(loRetType);
		}
	
		if (pJavadoc != null)
		{
			methodDeclaration.setJavadoc(newMultiLineJavadoc(pJavadoc));
		}
		
		if (pParameters != null)
		{
			List lPs = methodDeclaration.parameters();
			
			// The parameter text is parsed by wrapping it in a dummy method "test(...) {}", and
			// its parameters are copied over.
			TypeDeclaration lNewType = (TypeDeclaration)parseNode("test("+pParameters+") {}", 
				ASTParser.K_CLASS_BODY_DECLARATIONS);
			
			MethodDeclaration[] methods = lNewType.getMethods();
			
			if (methods.length > 0) 
			{
				List<SingleVariableDeclaration> variables = methods[0].parameters();
				
				for (SingleVariableDeclaration variable : variables) 
				{
					lPs.add((SingleVariableDeclaration)ASTNode.copySubtree(
						compilationUnit.getAST(), variable));
				}
			}
		}
		
		if (pExceptions != null)
		{
			// Exception types are comma-separated and each becomes a simple type. No import is
			// added for them.
			for (Iterator it = StringUtil.separateList(pExceptions, ",", true).iterator(); it.hasNext();)
			{
				String lsException = (String)it.next();
				
				methodDeclaration.thrownExceptionTypes().add(compilationUnit.getAST().newSimpleType(newSimpleName(lsException)));
			}
		}
		
		return methodDeclaration;
	}
	
	/**
	 * Generates a multi line JavaDoc.
	 *
	 * @param pJavadoc the JavaDoc information.
	 *
	 * @return a new generated multi line JavaDoc (JAVA "/** ... *&#47;").
	 * @see Javadoc
	 * @see JavadocInfo
	 */
	protected Javadoc newMultiLineJavadoc(JavadocInfo pJavadoc) 
	{
		return pJavadoc.createJavadoc(compilationUnit.getAST());
	}
	
	/**
	 * Creates a new import declaration.
	 * 
	 * @param pName the name of the import.
	 * @return the corresponding new import declaration.
	 * 
	 * @see ImportDeclaration
	 */
	protected ImportDeclaration newImport(String pName) 
	{
		ImportDeclaration newImport = compilationUnit.getAST().newImportDeclaration();
		
		// "a.b.*" becomes an on-demand import of "a.b".
		if (pName.endsWith(".*"))
		{
			newImport.setName(compilationUnit.getAST().newName(pName.substring(0, pName.length()-2)));
			newImport.setOnDemand(true);
		}
		else
		{
			newImport.setName(compilationUnit.getAST().newName(pName));
		}
		
		return newImport;
	}
	
	/**
	 * Reparse and synchronizes all DataBooks according to the changed java document with help of the specific implementation class of the JavaSource. 
	 *
	 * @throws Exception if there are any errors durying initialization.
	 */
	protected void reparse() throws Exception
	{
		// reset the relation between current source code and parsed objects
		compilationUnit = null;
		document = null;
		methodDeclarations = null;
		typeDeclaration = null; 

		fieldsBook.close();
		fieldPropertiesBook.close();
		eventsBook.close();
		actionsBook.close();
		allFieldPropertiesBook.close();
		importsBook.close();
		allEventsBook.close();

		fieldsBook.open();
		fieldPropertiesBook.open();
		eventsBook.open();
		actionsBook.open();
		allFieldPropertiesBook.open();
		importsBook.open();
		allEventsBook.open();
		
		// first clear all field name mappings, because there is no more source and field does no longer exist
		fieldNames.clear();
		
		init();
	}
	
	/**
	 * Update javadoc in declaration stated.
	 *
	 * @param oldDeclaration the old method declaration.
	 * @param pTags the JavaDoc information.
	 * 
	 * @see Javadoc
	 * @see JavadocInfo
	 */
	protected void updateJavadoc(MethodDeclaration oldDeclaration, JavadocInfo pTags)
	{
		Javadoc javadoc = newMultiLineJavadoc(pTags);
		
		getASTRewrite().set(oldDeclaration, MethodDeclaration.JAVADOC_PROPERTY, javadoc, null);
	}
	
	/**
	 * Gets all values for the columns which are the column names in the 'luDP'. The value objects of these is contained in the
	 * returning list of values arrays.
	 * 
	 * @param pDataPage contain the column informations.
	 * @return list of values arrays.
	 * @throws ModelException if getting values fails.
	 */
	private List<Object[]> toValueList(IDataPage pDataPage) throws ModelException 
	{
		String[] luColNames = pDataPage.getDataBook().getRowDefinition().getColumnView(null).getColumnNames();
		int liSize = pDataPage.getRowCount();
		List<Object[]> luRetVal = new ArrayList<Object[]>(liSize);
		
		for (int i = 0; i < liSize; i++)
		{
			luRetVal.add(pDataPage.getDataRow(i).getValues(luColNames));
		}
		
		return luRetVal;
	}
	
	/**
	 * Normalize the value by removing new ColumnDefinition(...) from string (comparison of field property). It searches from front ',' or ')' and then cut the string. 
	 * to remove the ColumnDefinition parameters e.g. 'wdth'.
	 * 
	 * @param pValue the input string 'new ColumnDefinition('wdth', ...)' or 'table'.
	 * @return the trimmed string (ColumnDefinition) e.g. 'new ColumnDefinition('wdth'' or 'table'. 
	 */
	private String normalizeValue(String pValue)
	{
		// Only the constructor and its first argument are kept, so two definitions of the same
		// column compare equal even when their other arguments differ. Example: "new
		// ColumnDefinition(\"ID\", x)" becomes "new ColumnDefinition(\"ID\"".
		if (pValue != null && pValue.startsWith("new ColumnDefinition("))
		{
			int liNextIndex = pValue.indexOf(',');
			
			if (liNextIndex < 0)
			{
				liNextIndex = pValue.indexOf(')');
			}
			
			if (liNextIndex >= 0)
			{
				pValue = pValue.substring(0, liNextIndex);
			}
		}
		
		// Whitespace is removed and null becomes "", so the result can be compared with equals
		// without a null check.
		return CommonUtil.nvl(StringUtil.removeWhitespaces(pValue), "");
	}
	
	/**
	 * Creates a parsed and copied AST node corresponding to the source.
	 * 
	 * @param pSource the java source to be parsed.
	 * @param pType the java source type to be parsed (statement, expression, etc.)
	 * 
	 * @return the AST node corresponding to pSource.
	 */
	private ASTNode parseNode(String pSource, int pType) 
	{
		parser.setSource(pSource.toCharArray());
		parser.setKind(pType);

		ASTNode parsedAction = parser.createAST(null);
		// Parsed nodes belong to a separate AST, so they are copied into the compilation unit's
		// AST, which ASTRewrite requires.
		return ASTNode.copySubtree(compilationUnit.getAST(), parsedAction);
	}
	
	/**
	 * Parse source.
	 * 
	 * @throws Exception on business error.
	 */
	private void parseSource() throws Exception
	{
		// Parses the whole file in one pass and builds a new Document and ASTRewrite on the new
		// tree, so every edit recorded before this call is dropped. The data books are then filled
		// by the import adapter and by parseSpecificCode.
		long lnStartTime = System.currentTimeMillis();
		
		parser.setSource(sourceCode.toCharArray());

		// initiate the compilation unit
		compilationUnit = (CompilationUnit)parser.createAST(null);  

		// initiate the document element
		document = new Document(sourceCode);
		
		// initiate the ast rewriter   
		astRewrite = ASTRewrite.create(compilationUnit.getAST());  
		
		// Parse the java source to fill out all field properties, events and actions informations, and determine its class name
		List types = compilationUnit.types();
		
		// Only the first top-level type is examined. A file whose first type is not a
		// TypeDeclaration (an enum, for example) leaves typeDeclaration, className and
		// methodDeclarations null and fills no books.
		if (!types.isEmpty() && types.get(0) instanceof TypeDeclaration)  
	 	{
	 		typeDeclaration = (TypeDeclaration)types.get(0);
	 		
	 		//create always a full qualified class name out of package
	 		String lsPackage = null;
	 		
	 		PackageDeclaration pkg = compilationUnit.getPackage();
			
			if (pkg != null)
			{
				lsPackage = pkg.getName().getFullyQualifiedName();
			}
			
	 		className = typeDeclaration.getName().getFullyQualifiedName();
	 		
	 		if (lsPackage != null)
	 		{
	 			className = lsPackage+'.'+className;
	 		}
	 		
	 		// This array is taken once per parse, so the array and the actions book come from the
	 		// same parse.
	 		methodDeclarations = typeDeclaration.getMethods();
			
			for (ImportDeclaration impDecl : (List<ImportDeclaration>)compilationUnit.imports())
			{
				importAdapter.parse(impDecl, this);
			}
			
			// Runs after the imports are in the books, so subclass parsing can resolve simple type
			// names through getClass.
			parseSpecificCode();
	 	}
		
		LOGGER.debug(new Object[]{className, " Parse time=", (System.currentTimeMillis() - lnStartTime)});

		ArrayUtil<Problem> luProblems = new ArrayUtil<Problem>();
		
		for (IProblem problem : compilationUnit.getProblems())
		{
			luProblems.add(new Problem(problem));
		}
		
		// Problems are reported on every parse, including when the file has no usable type.
		AppManager.getInstance(applicationName).setProblems(fileName, luProblems);		
	}
	
	/**
	 * Removes the surrounding braces of a method body.
	 * 
	 * @param pSource the source.
	 * @return the trimmed source without surrounding braces.
	 */
	private String unwrapBraces(String pSource)
	{
		String lsTrimedSource = pSource.trim();
		
		if (lsTrimedSource.startsWith("{") && lsTrimedSource.endsWith("}")){
			lsTrimedSource = lsTrimedSource.substring(1, lsTrimedSource.length() - 1);
		}
		
		return lsTrimedSource;
	}
	
	/**
	 * Organize imports for this source file.
	 * 
	 * @param pFileName the full path + filename of the source.
	 */
	public static void organizeImports(String pFileName)
	{
		JavaSource lJavasource = get(pFileName);		
		
		if (lJavasource != null)
		{
			try
			{
				lJavasource.organizeImportsNow();
			}
			catch (Exception ex)
			{
				LOGGER.error(new Object[]{ex});
			}
		}
	}

	/**
	 * Organize imports for this source file.
	 * 
	 * @throws Exception on business error.
	 */
	private void organizeImportsNow() throws Exception
	{
		// Runs only when an apply has marked organisation as pending. The flag is cleared first,
		// so a failure does not cause a retry.
		if (sourceCode == null || !pendingOrganize)
		{
			return;
		}

		pendingOrganize = false;
		
		ASTRewrite lAstRewriteImports = null;

		// note that each time organize or format is called all data books will
		// be close and reparsed

		if (organizeImportsEnabled && organizeImports)
		{
			parser.setSource(sourceCode.toCharArray());

			TypeSearchASTVisitor luVisitor = new TypeSearchASTVisitor();

			// Parses a fresh tree from sourceCode, so the imports reflect the latest edits.
			compilationUnit = (CompilationUnit)parser.createAST(null);
			compilationUnit.accept(luVisitor);

			List lNewImports = luVisitor.optimizeImports(AppManager.getInstance(applicationName).getClientServerClassLoader());

			List lCurrentImports = compilationUnit.imports();

			lAstRewriteImports = ASTRewrite.create(compilationUnit.getAST());

			// An empty computed list removes every import, including static ones.
			if (lNewImports.isEmpty())
			{
				if (!lCurrentImports.isEmpty())
				{
					int liSize = lCurrentImports.size();

					for (int i = 0; i < liSize; i++)
					{
						lAstRewriteImports.remove((ImportDeclaration)lCurrentImports.get(i), null);
					}
				}
			}
			else
			{
				// first remove all previous import declaration
				for (Iterator it = lCurrentImports.iterator(); it.hasNext();)
				{
					// remove all imports from AST except static single type imports
					ImportDeclaration loImport = (ImportDeclaration)it.next();

					// Static single-type imports are kept. Every other import is removed and
					// replaced by the sorted computed list.
					if (loImport.isOnDemand() || !loImport.isStatic())
					{
						lAstRewriteImports.remove(loImport , null);
					}
				}

				AST ast = compilationUnit.getAST();
				ListRewrite importRW = lAstRewriteImports.getListRewrite(
					compilationUnit, CompilationUnit.IMPORTS_PROPERTY);

				// then import all new import declaration			
				Collections.sort(lNewImports);

				for (Iterator it = lNewImports.iterator(); it.hasNext();)
				{
					String lsClass = (String)it.next();

					ImportDeclaration loImport = ast.newImportDeclaration();
					loImport.setName(ast.newName(lsClass));

					importRW.insertLast(loImport, null);
				}
			}
		}

		// now apply optimized import AST rewrite
		Document lTempDocument = new Document(sourceCode);

		if (lAstRewriteImports != null)
		{
			TextEdit importTextEdit = lAstRewriteImports.rewriteAST(lTempDocument, null);

			importTextEdit.apply(lTempDocument);
		}
		
		ASTUtil.applyFormat(lTempDocument);
		
		sourceCode = lTempDocument.get();
		
		saveChanges();
		
		// re-parse and synchronize all DataBooks according to the changed java document
		reparse();
	}
	
	/**
	 * Set organize imports.
	 * 
	 * @param pbOrganize if true organize imports (default!).
	 */
	public void setOrganizeImports(boolean pbOrganize)
	{
		organizeImports = pbOrganize;
	}
	
	/**
	 * Get organize imports.
	 * 
	 * @return true if enabled.
	 */
	public boolean isOrganizeImports()
	{
		return organizeImports;
	}
}
