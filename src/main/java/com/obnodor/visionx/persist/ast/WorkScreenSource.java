/*
 * Reads a work-screen Java class through the Eclipse JDT AST into in-memory data books of fields,
 * field properties and events, and writes row-level inserts, updates and deletes back into the
 * source through an AST rewrite. reparse clears the per-parse state and recomputes java8Target;
 * parseSpecificCode registers the class itself and its fields, then walks the constructor and
 * every no-argument method it calls, recording init methods, properties, events and initializer
 * assignments. Each public synchronized edit method calls init, builds a DataRow from an Object[]
 * in column-view order, locates the matching row, changes the AST, calls applyChanges and
 * saveChanges, and then reselects the row to return its re-read values. The NoSave event variants
 * skip init and saving so that updateEvent can chain many of them and save once.
 */
package com.obnodor.visionx.persist.ast;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.util.Version;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.adapter.StandardActionAdapter;
import com.obnodor.visionx.persist.ast.adapter.StandardEventAdapter;
import com.obnodor.visionx.persist.ast.adapter.StandardFieldAdapter;
import com.obnodor.visionx.persist.ast.adapter.StandardFieldPropertyAdapter;
import com.obnodor.visionx.persist.ast.util.JavadocInfo;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.persist.DataSourceException;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

/**
 * Utility class is reading a work screen java source and
 * creates data-books to work with the navigator elements. 
 */
public class WorkScreenSource extends JavaSource
{

	/**
	 * Category tags given to field types in the constructor. stripSpaces only compares against UI:
	 * UI rows default to initializeUI, and every other tag defaults to initializeModel.
	 */
	public static final String DATASOURCE = "DATASOURCE";
    public static final String DATA = "DATA";
    public static final String UI = "UI";

	/**
	 * Both columns are written together when parseConstructor meets an assignment: the right-hand
	 * source text and the Assignment node itself, in this order.
	 */
	private static final String[] fieldInitializerColumns = new String[] { "INITIALIZER", "ASTNODE_INITIALIZER" };

	/**
	 * The constructor that parseSpecificCode walked last. stripSpaces falls back to it, and
	 * parseSpecificCode throws if it is still null after all methods have been visited.
	 */
	private MethodDeclaration constructorDeclaration;
	
    /**
     * Records declarations already walked by parseConstructor. This stops a method from being
     * parsed twice, including endless recursion when init methods call each other. Key and value
     * are the same node.
     */
    private Hashtable<MethodDeclaration, MethodDeclaration> parsedConstructors = new Hashtable<>(); 

    /**
     * Holds the walked constructor plus each no-argument method reached from it that no adapter
     * claimed, keyed by simple name. Only the first declaration of a name is kept. isInitMethod
     * and stripSpaces read it.
     */
    private Hashtable<String, MethodDeclaration> initMethodsByName = new Hashtable<>();
    
    /**
     * Set by every addFieldProperty call. Once it is true, later constructors are no longer walked
     * and go to the action adapter instead.
     */
    private boolean fieldPropertiesFound = false;

    /**
     * Recomputed by reparse from parseSource. It makes insertEventNoSave write a method reference
     * such as this::doSave instead of passing "this" and the action as separate arguments.
     */
    private boolean java8Target = false;
    
	/**
	 * Maps the listed framework interfaces and classes to the UI, DATASOURCE and DATA categories
	 * in the inherited auFieldTypes list, and installs the standard adapters that the parse and
	 * edit methods delegate to.
	 */
	public WorkScreenSource(String applicationName, String visionXSource) throws ModelException
	{
		super(applicationName, visionXSource);
		
		auFieldTypes.add(new FieldType(IComponent.class, UI));
		auFieldTypes.add(new FieldType(ILayout.class, UI));
		auFieldTypes.add(new FieldType(IDataSource.class, DATASOURCE));
    	auFieldTypes.add(new FieldType(IDataRow.class, DATA));
    	auFieldTypes.add(new FieldType(IRowDefinition.class, DATA));
    	auFieldTypes.add(new FieldType(ColumnDefinition.class, DATA));
    	auFieldTypes.add(new FieldType(IDataType.class, DATA));

    	fieldPropertyAdapter = new StandardFieldPropertyAdapter();
    	actionAdapter = new StandardActionAdapter();
    	eventAdapter = new StandardEventAdapter();
    	fieldAdapter = new StandardFieldAdapter(); 
	}

	@Override
	public void parseSpecificCode() throws Exception 
	{
		TypeDeclaration tp = getType();
		Type superClassType = tp.getSuperclassType();

		// For a generic superclass such as Base<Model>, only the raw type is kept, so the recorded
		// type name is Base.
		if (superClassType instanceof ParameterizedType)
		{
			superClassType = ((ParameterizedType) superClassType).getType();
		}
		
		// The type itself
		String superClassName = null;
		
		if (superClassType != null)
		{
			superClassName = superClassType.toString();
		}
		
        // Registers the class itself as a field row named "this", typed by its superclass name.
        // The type stays null when the class has no extends clause.
        addField(null, "this", superClassName, tp, getJavadoc(tp), -1, null, null);

        // Class-level fields go through the field adapter before any method is walked. The
        // assignment lookups in parseConstructor therefore run after these rows exist.
        for (FieldDeclaration fd : tp.getFields())
        {
        	fieldAdapter.parse(fd, this);
        }
        
	    // Methods are visited in getMethods order. That order decides which constructor becomes
	    // constructorDeclaration and what isInitMethod reports for each method.
	    for (MethodDeclaration md : getMethods()) 
	    {
	    	String methodName = md.getName().getFullyQualifiedName();

	    	// parse constructor to identify all specified properties in the workscreen
	    	if (md.isConstructor() && !areFieldPropertiesFound())
	    	{
	    		parseConstructor(md);
	    		
	    		constructorDeclaration = md;
	    	}
	    	else
	    	{
	    		// isInitMethod reflects only the methods walked so far. A method listed before the
	    		// constructor gets false here even if the constructor calls it.
	    		actionAdapter.parse(md, this, isInitMethod(methodName));
	    	}
	    }

	    if (constructorDeclaration == null)
	    {
	    	throw new Exception("No constructor found! -> Modifications not possible!");
	    }
	}
	
	/**
	 * The flag is set before delegating, so it becomes true even if the inherited call then
	 * throws.
	 */
	@Override
	public Object[] addFieldProperty(String method, String fieldType, String fieldName, String returnType, String propertyName, ExpressionStatement ast, String invocationType) throws ModelException 
	{
		fieldPropertiesFound = true;
		
		return super.addFieldProperty(method, fieldType, fieldName, returnType, propertyName, ast, invocationType);
	}
	
	@Override
	public String insertFieldProperty(DataRow dataRow, DataRow oldRow, ExpressionStatement expression) throws Exception 
	{
		// When a matching property row already exists, the inherited logic positions the new
		// statement. Otherwise it is appended to a default method, as below.
		if (oldRow != null)
		{
			return super.insertFieldProperty(dataRow, oldRow, expression);
		}

        //Nicht vorhanden => Einfügeposition bestimmen und default feld verwenden
        MemDataBook dbField = getFields();
        MemDataBook dbProperty = getFieldProperties();
        TextEditGroup editGroup = null;

        // Reads FIELD_TYPE from whichever field row is currently selected, so callers must select
        // the owning field first; insertEventNoSave does this. The value decides between
        // initializeUI, initializeModel or a fallback in stripSpaces.
        MethodDeclaration md = stripSpaces((String)dbField.getValue("FIELD_TYPE"));

        // do not use LineFeedBefore cause if no field properties exists, insert after
        if (md.getBody().statements() != null && md.getBody().statements().size() > 0 && dbProperty.getRowCount() <= 0)
        {
        	// The named edit group is used only when the target method already has statements and
        	// the property book is empty. In every other case the insertion is applied with no
        	// group.
        	editGroup = new TextEditGroup("LineFeedPlusCheckAfter");
        }
        
        // insertLast appends the statement after the method's current last statement.
        getASTRewrite().getListRewrite(md.getBody(), Block.STATEMENTS_PROPERTY).insertLast(expression, editGroup);

        applyChanges(editGroup);
        
        // Returns the simple name of the method that received the statement.
        return md.getName().getFullyQualifiedName();
	}
	
	@Override
	protected void reparse() throws Exception 
	{
		// Per-parse state is cleared before the inherited reparse. This keeps constructor,
		// init-method and flag values from the previous AST from mixing with the new parse.
		parsedConstructors.clear();
		fieldPropertiesFound = false;
		
		initMethodsByName.clear();
		
		constructorDeclaration = null;
		
		super.reparse();
		
		// The Java 8 check runs after every reparse, so a changed project setting takes effect on
		// the next parse.
		java8Target = parseSource();
	}

    public TextEditGroup insertFieldInitializer(DataRow fieldRow, Assignment fieldAssignment) throws Exception
    {
    	// The adapter picks an anchor statement for the initializer. A null result means no anchor
    	// was found and the default method is used.
    	DataRow insertRow = fieldAdapter.locateInsertInitializer(fieldRow, this);

    	ExpressionStatement expr = getCompilationUnit().getAST().newExpressionStatement(fieldAssignment);
    	
    	TextEditGroup editGroup = new TextEditGroup("LineFeed");

    	if (insertRow != null)
    	{
    		ASTNode astNode = (ASTNode)insertRow.getValue("ASTNODE");
    		
    		// The cast requires the anchor statement to sit directly in a Block.
    		Block parent = (Block)astNode.getParent();

    		int index = parent.statements().indexOf(astNode);

    		// RELATIVE shifts the position from the anchor. For example, an anchor at index 3 with
    		// RELATIVE 1 inserts at 4, just after it; with no RELATIVE the statement goes to index
    		// 3, just before the anchor.
    		if (insertRow.getValue("RELATIVE") != null)
    		{
    			index += ((BigDecimal)insertRow.getValue("RELATIVE")).intValue();
    		}

    		getASTRewrite().getListRewrite(parent, Block.STATEMENTS_PROPERTY).insertAt(expr, index, editGroup);
		}
    	else
    	{
    		MethodDeclaration md = stripSpaces((String)fieldRow.getValue("FIELD_TYPE"));

    		// With no anchor, the assignment is appended to the end of the default method chosen
    		// from the field row's FIELD_TYPE.
    		getASTRewrite().getListRewrite(md.getBody(), Block.STATEMENTS_PROPERTY).insertLast(expr, editGroup);
    	}
    	
    	// The edit is only recorded here, not applied. The caller must pass the returned group to
    	// applyChanges.
    	return editGroup;
    }
    
    /**
     * Insert new field declaration in workscreen
     * @param values field values as object
     * @return rereaded field values
     * @throws Exception if insert failed
     */
    public synchronized Object[] insertField(Object[] values) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
        MemDataBook dbField = getFields();
        DataRow fieldRow = new DataRow(dbField.getRowDefinition());
        // The values array must follow the book's column-view order, because setValues pairs names
        // and values by position.
        fieldRow.setValues(dbField.getRowDefinition().getColumnView(null).getColumnNames(), values);
        
        String fieldName = (String)fieldRow.getValue("NAME");
        String fieldType = (String)fieldRow.getValue("TYPE");
        String comment   = (String)fieldRow.getValue("DESCRIPTION");
        String constr    = (String)fieldRow.getValue("CONSTRUCTOR");
        String init      = (String)fieldRow.getValue("INITIALIZER");

        // A row without TYPE is a pseudo field: no declaration is written, the adapter handles it,
        // and the method returns the values of whichever row is currently selected in the field
        // book.
        if (fieldType == null)
        {
        	// pseudo field property insert!
        	fieldAdapter.afterInsert(fieldRow, this);
        	
        	saveChanges();	
        	
        	return dbField.getValues(dbField.getRowDefinition().getColumnView(null).getColumnNames());
        }
        
        FieldDeclaration fieldDecl = newFieldDeclaration(fieldName, fieldType, constr);
        
        // Primitive-typed fields are rejected after the declaration is built but before anything
        // is inserted, so the source is left untouched.
        if (fieldDecl.getType() instanceof PrimitiveType)
        {
        	throw new Exception("PrimitiveTypes not supported!");
        }
        
        // The new declaration goes right after the anchor's body declaration. For example, an
        // anchor at index 2 gives index 3. With no anchor, index stays 0 and the field becomes the
        // first body declaration.
        DataRow inserRow = fieldAdapter.locateInsert(fieldRow, this); 
        TextEditGroup editGroup = null;
        
        int index = 0;
        
        if (inserRow != null)
        {
        	ASTNode node = (ASTNode)inserRow.getValue("ASTNODE");
        	
        	index = getType().bodyDeclarations().indexOf(node);
        	
        	index++; // insert after
        	
        	// A blank-line group separates the new field from an anchor of a different type or
        	// with no type. Next to a same-typed anchor the group stays null, which keeps
        	// same-typed fields together.
        	if (inserRow.getValue("TYPE") == null || !inserRow.getValue("TYPE").equals(fieldType))
        	{
        		editGroup = new TextEditGroup("LineFeed");
        	}
        }
        else
        {
        	editGroup = new TextEditGroup("LineFeedAfter");
        }
        
        if (comment != null)
        {
        	fieldDecl.setJavadoc(newMultiLineJavadoc(new JavadocInfo(comment, null)));
        }        
        
        // Runs before the declaration enters the rewrite, so the adapter can still change it.
        fieldAdapter.beforeInsert(fieldRow, fieldDecl, this);
        
        ListRewrite listRewrite = getASTRewrite().getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
        
        listRewrite.insertAt(fieldDecl, index, editGroup);

        // The declaration is applied first. The initializer is then a second, separate rewrite
        // applied with no edit group.
        applyChanges(editGroup);
        
        if (init != null)
        {
        	insertFieldInitializer(fieldRow, newAssignment(fieldName, init));
        	
        	applyChanges(null);
        }

        // The row is looked up by name alone, with no method or parent.
        dbField.setSelectedRow(getFieldIndex(null, fieldName, null));

        fieldAdapter.afterInsert(fieldRow, this);
        
        saveChanges();
        
        LOGGER.debug("InsertField ", fieldName, " time=", System.currentTimeMillis() - startTime, "::", fieldRow);
        
        // The not-found check comes after afterInsert and saveChanges, so the source is already
        // saved when this exception is thrown.
        if (dbField.getSelectedRow() == -1)
        {
        	throw new DataSourceException("Inserted Field not found!!! - " + fieldName);
        }
        
        String parentName = (String)fieldRow.getValue("PARENT_NAME");
        String parentMethod = (String)fieldRow.getValue("PARENT_METHOD");
        
        // PARENT_NAME and PARENT_METHOD from the request fill the re-read row only where parsing
        // left them empty.
        if (parentName != null && dbField.getValue("PARENT_NAME") == null)
        {
        	dbField.setValue("PARENT_NAME", parentName);
        }

        if (parentMethod != null && dbField.getValue("PARENT_METHOD") == null)
        {
        	dbField.setValue("PARENT_METHOD", parentMethod);
        }

        return dbField.getValues(dbField.getRowDefinition().getColumnView(null).getColumnNames());
    }    

    /**
     * Update an existing field declaration in the work screen
     * @param oldValues the old field values as object array
     * @param newValues the new field values as object array
     * @return new field values read from source
     * @throws Exception if update field failed
     */
    public synchronized Object[] updateField(Object[] oldValues, Object[] newValues) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
        MemDataBook dbField = getFields();
        DataRow oldRow = new DataRow(dbField.getRowDefinition());
        oldRow.setValues(dbField.getRowDefinition().getColumnView(null).getColumnNames(), oldValues);

        DataRow newRow = new DataRow(dbField.getRowDefinition());
        newRow.setValues(dbField.getRowDefinition().getColumnView(null).getColumnNames(), newValues);
        
        String oldName        = (String)oldRow.getValue("NAME");
        String oldType        = (String)oldRow.getValue("TYPE");
        String oldMethod     = (String)oldRow.getValue("METHOD");
        String oldDescription = (String)oldRow.getValue("DESCRIPTION");
        String oldConstr      = (String)oldRow.getValue("CONSTRUCTOR");
        String oldInit        = (String)oldRow.getValue("INITIALIZER");

        String newName        = (String)newRow.getValue("NAME");
        String newType        = (String)newRow.getValue("TYPE");
        String newDescription = (String)newRow.getValue("DESCRIPTION");
        String newConstr      = (String)newRow.getValue("CONSTRUCTOR");
        String newInit        = (String)newRow.getValue("INITIALIZER");
        	

    	// Only real fields with an unchanged type can be updated. Renames, constructor,
    	// initializer and description changes are handled below.
    	if (oldType == null)
    	{
    		throw new DataSourceException("Pseudo field updated not supported!");
    	}
    	
    	if (!oldType.equals(newType))
    	{
    		throw new DataSourceException("Field type updated not supported!");
    	}
    	
        dbField.setSelectedRow(getFieldIndex(oldMethod, oldName, null));
        
        if (dbField.getSelectedRow() == -1)
        {
            throw new Exception("updateField failed! - Field " + oldName + " not found!");
        }
        
        ASTNode node = (ASTNode)dbField.getValue("ASTNODE");
                
        // The adapter receives the node found before any change, together with both rows.
        fieldAdapter.beforeUpdate(oldRow, newRow, node, this);

        // reselect field cause of property insert
        dbField.setSelectedRow(getFieldIndex(oldMethod, oldName, null));
        
        node = (ASTNode)dbField.getValue("ASTNODE");
        
        // The assignment recorded for this field by parseConstructor, or null when no initializer
        // statement was found.
        Assignment assignment = (Assignment)dbField.getValue("ASTNODE_INITIALIZER");
        
        // check if name, construction or initialization changed
        if (!oldName.equals(newName) || !CommonUtil.equals(oldConstr, newConstr) || !CommonUtil.equals(oldInit, newInit))
        {
        	List<ASTNode> fragments = null;
        	
        	// The node can be a class field or a local variable statement. Any other node type
        	// leaves fragments null, and nothing here is rewritten.
        	if (node instanceof FieldDeclaration)
        	{
        		fragments = ((FieldDeclaration)node).fragments();
        	}
        	else 
        	if (node instanceof VariableDeclarationStatement)
        	{
        		fragments = ((VariableDeclarationStatement)node).fragments();
        	}
        	
        	if (fragments != null)
	        {
        		if (fragments != null && fragments.size() > 0)    	
	        	{
	        		// Only the first fragment is edited. In a declaration like Foo a, b; only a is
	        		// renamed or re-initialized.
	        		Object fragmentNode = fragments.get(0);
	        		if (fragmentNode instanceof VariableDeclarationFragment)
	        		{
	        			SimpleName fieldName = null;
	        			
	        			VariableDeclarationFragment fragment = (VariableDeclarationFragment)fragmentNode;
	        			
	        			TextEditGroup editGroup = null;
	        			
	        			if (!oldName.equals(newName))
	        			{
	        				fieldName = newSimpleName(newName);
	        				
	        				// On a rename, the initializer assignment's left side is also renamed,
	        				// so it keeps naming the field.
	        				getASTRewrite().set(fragment, VariableDeclarationFragment.NAME_PROPERTY, fieldName, null);
	        				
	        				// if initializer exists, rename variable here
	        				if (assignment != null)
	        				{
	        					getASTRewrite().set(assignment, Assignment.LEFT_HAND_SIDE_PROPERTY, fieldName, null);
	        				}
	        			}

	        			// update constructor
	        			if (!CommonUtil.equals(oldConstr, newConstr))
	        			{
		        			// A null new constructor removes the initializer expression, leaving a
		        			// plain declaration such as Foo a;.
		        			ASTNode expr = null;
		        			
		        			if (newConstr != null)
		        			{
		        				expr = newConstructor(newConstr);
		        			}
		        			getASTRewrite().set(fragment, VariableDeclarationFragment.INITIALIZER_PROPERTY, expr, null);
	        			}
	        			
	        			// update initializer
	        			if (!CommonUtil.equals(oldInit, newInit))
	        			{
	        				if (newInit == null)
	        				{
	        					// Removing the initializer assumes an old assignment exists; its
	        					// expression statement is taken out of the enclosing block.
	        					getASTRewrite().getListRewrite(assignment.getParent().getParent(), Block.STATEMENTS_PROPERTY).remove(assignment.getParent(), null);
	        				}
	        				else
	        				{
		        				Assignment newAssignment = newAssignment(newName, newInit);
		        				
		        				// if old assignments exists, replace it
		        				if (assignment != null)
		        				{
			        				// Only the right-hand side is replaced, so the left-hand side,
			        				// possibly renamed above, is kept.
			        				getASTRewrite().set(assignment, Assignment.RIGHT_HAND_SIDE_PROPERTY, newAssignment.getRightHandSide(), null);
		        				}
		        				// insert
		        				else
		        				{
			        				// A newly inserted initializer gives the edit group that is
			        				// applied below. Every other path applies with a null group.
			        				editGroup = insertFieldInitializer(newRow, newAssignment);
		        				}
	        				}
	        			}
	        			
	        			applyChanges(editGroup);
	        		}
	        	}
	        }
        }

        // update description
        if (!CommonUtil.equals(oldDescription, newDescription) && node instanceof FieldDeclaration)
        {
        	// Descriptions are written only for class fields. On local variables the change is
        	// ignored. A null description removes the Javadoc.
        	Javadoc doc = null;
        	
        	if (newDescription != null)
        	{
            	doc = newMultiLineJavadoc(new JavadocInfo(newDescription, null));
        	}

        	// The Javadoc is set through the rewrite and also directly on the parsed node.
        	getASTRewrite().set(node, FieldDeclaration.JAVADOC_PROPERTY, doc, null);
        	
        	((FieldDeclaration)node).setJavadoc(doc);
        	
        	applyChanges(null);
        }
        
        // afterUpdate and saveChanges run before the row is located again, so a not-found error is
        // raised after the source is saved.
        fieldAdapter.afterUpdate(oldRow, newRow, this);
        
        saveChanges();

        // The re-read row is found by its new name under the old method.
        dbField.setSelectedRow(getFieldIndex(oldMethod, newName, null));

        if (dbField.getSelectedRow() == -1)
        {
        	StringBuilder errorText = new StringBuilder(newName);
        	
        	if (oldMethod != null)
        	{
        		errorText.append("[");
        		errorText.append(oldMethod);
        		errorText.append("]");
        	}
            throw new DataSourceException("Updated Field not found!!! - " + errorText.toString());
        }
        
        LOGGER.debug("updateField time=", System.currentTimeMillis() - startTime);
        
        return dbField.getValues(dbField.getRowDefinition().getColumnView(null).getColumnNames());
    }
    
    
    /**
     * Delete field declaration in the work screen
     * @param values the field values as object array
     * @throws Exception if delete field failed
     */
    public synchronized void deleteField(Object[] values) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
        MemDataBook dbField = getFields();
        DataRow fieldRow = new DataRow(dbField.getRowDefinition());
        fieldRow.setValues(dbField.getRowDefinition().getColumnView(null).getColumnNames(), values);

        String method = (String)fieldRow.getValue("METHOD");
        String name = (String)fieldRow.getValue("NAME");
        
        String parentName = (String)fieldRow.getValue("PARENT_NAME");
        
        // The first lookup also matches on parent name, so same-named fields under different
        // parents are told apart.
        dbField.setSelectedRow(getFieldIndex(method, name, parentName));
        
        if (dbField.getSelectedRow() < 0)
        {
            throw new Exception("deleteField failed! - Field " + name + " not found!");
        }
        
        ASTNode fieldNode = (ASTNode)dbField.getValue("ASTNODE");
        
        // A row without an AST node has nothing to remove. Only beforeDelete runs before saving;
        // afterDelete is not called on this path.
        if (fieldNode != null)
        {
	        fieldAdapter.beforeDelete(dbField, fieldNode, this);

	        // beforeDelete may change the book, so the row is looked up again. If the parent name
	        // no longer matches, the lookup is retried without it.
	        dbField.setSelectedRow(getFieldIndex(method, name, parentName));
	        
	        if (dbField.getSelectedRow() < 0)
	        {
	        	dbField.setSelectedRow(getFieldIndex(method, name, null));
	        }
	
	        fieldNode = (ASTNode)dbField.getValue("ASTNODE");
	
	        ListRewrite removeRewrite = null;
	        // A row with a METHOD is a local variable, removed from its enclosing block. Otherwise
	        // the class-level declaration is removed from the type body.
	        if (fieldRow.getValue("METHOD") != null)
	        {
	        	removeRewrite = getASTRewrite().getListRewrite(fieldNode.getParent(), Block.STATEMENTS_PROPERTY);
	        }
	        else
	        {
		        removeRewrite = getASTRewrite().getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
	        }
	        
	        removeRewrite.remove(fieldNode, null);
	        
			ASTNode assign = (ASTNode)dbField.getValue("ASTNODE_INITIALIZER");
			
			// The recorded assignment's parent is its ExpressionStatement and that statement's
			// parent is the Block, so the whole initializer statement is removed.
			if (assign != null)
			{
				getASTRewrite().getListRewrite(assign.getParent().getParent(), Block.STATEMENTS_PROPERTY).remove(assign.getParent(), null);
			}
	        
			applyChanges(new TextEditGroup("LineFeed"));
			
			fieldAdapter.afterDelete(dbField, this);
	
	        saveChanges();
        }
        else
        {
	        fieldAdapter.beforeDelete(dbField, fieldNode, this);
	       
	        saveChanges();
        }

        LOGGER.debug("deleteField time=", System.currentTimeMillis() - startTime);
    }
    
    /**
     * Insert new event in workscreen
     * 
     * @param values event values as object
     * @return rereaded event values
     * @throws Exception if insert failed
     */
    public synchronized Object[] insertEvent(Object[] values) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
    	// Does the actual insert. This wrapper only adds init, saving and timing.
    	Object[] newValues = insertEventNoSave(values);
    	
    	saveChanges();
    	
        LOGGER.debug("insertEvent time=", System.currentTimeMillis() - startTime);

        return newValues;
    }

    /**
     * Inserts without init or saving. updateEvent calls it repeatedly while re-sorting and saves
     * once at the end.
     */
    public Object[] insertEventNoSave(Object[] values) throws Exception
    {
    	long startTime = System.currentTimeMillis();
    	
    	MemDataBook dbEvent = getEvents();
        DataRow eventRow = new DataRow(dbEvent.getRowDefinition());
        eventRow.setValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames(), values);
        
        String name = (String)eventRow.getValue("NAME");
        String method = (String)eventRow.getValue("METHOD");
        String eventName = (String)eventRow.getValue("EVENT");
        String action = (String)eventRow.getValue("ACTION");

        if (name == null)
        {
            throw new DataSourceException("Field is null!!! - no event insert possible!");
        }
        
        MemDataBook dbField = getFields();
        
        // The owning field must exist and is selected. insertFieldProperty reads FIELD_TYPE from
        // the selected field row when it has no anchor row.
        int field = getFieldIndex(method, name, null);
        
        if (field == -1)
        {
            throw new DataSourceException("Field is not found!!! - no event insert possible! " + name);
        }
        
        dbField.setSelectedRow(field);

        // For example, event "action" gives "eventAction().addListener". This text is stored as
        // PARSED_PROPERTY, because the parser records the method chain instead of the event name.
        String method_name = "event" + StringUtil.firstCharUpper(eventName) + "().addListener";
        
        //Special handling cause instead of Event the method name is parsed 
        eventRow.setValue("PARSED_PROPERTY", method_name);

        DataRow insertRow = eventAdapter.locateInsert(eventRow, this);

        ExpressionStatement expression = null; 

        // For Java 8 targets the action's quotes are stripped to form a method reference. For
        // example, an action "doSave" in quotes becomes this::doSave. Older targets pass "this"
        // and the action text as two arguments.
        if (java8Target)
        {
        	expression = newExpressionStatement(name, method_name, "this::" + StringUtil.removeQuotes(action, "\""), null); 
        }
        else
        {
        	expression = newExpressionStatement(name, method_name, "this", action);
        }
        
        eventAdapter.beforeInsert(eventRow, insertRow, expression, this);
        
        // A null anchor row from locateInsert makes insertFieldProperty append to the default
        // method.
        insertFieldProperty(eventRow, insertRow, expression);

        eventAdapter.afterInsert(eventRow, insertRow, this);

        LOGGER.debug("insertEvent time=", System.currentTimeMillis() - startTime);
        
        // The event is found again by method, field, event and action. Failing to find it is an
        // error, reported with the statement text and its method.
        dbEvent.setSelectedRow(getEventIndex(method, name, eventName, action));
        
        if (dbEvent.getSelectedRow() == -1)
        {
        	StringBuilder sb = new StringBuilder(expression.toString());
        	
        	if (method != null)
        	{
        		sb.append("[");
        		sb.append(method);
        		sb.append("]");
        	}
            throw new DataSourceException("Inserted Event not found!!! - " + sb.toString());
        }

        return dbEvent.getValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames());
    }
    
    
    /**
     * Update an existing event in the workscreen
     * @param oldValues the old event values as object array
     * @param newValues the new event values as object array
     * @return new event values read from source
     * @throws Exception if update event failed
     */
    public synchronized Object[] updateEvent(Object[] oldValues, Object[] newValues) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
        MemDataBook dbEvent = getEvents();
        DataRow oldRow = new DataRow(dbEvent.getRowDefinition());
        oldRow.setValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames(), oldValues);

        DataRow newRow = new DataRow(dbEvent.getRowDefinition());
        newRow.setValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames(), newValues);
        
        String name        = (String)oldRow.getValue("NAME");
        String method     = (String)oldRow.getValue("METHOD");
        String oldEvent    = (String)oldRow.getValue("EVENT");
        String oldAction = (String)oldRow.getValue("ACTION");

        String newAction = (String)newRow.getValue("ACTION");
        
        // Events cannot be renamed, and a change of event name is rejected before anything is
        // modified.
        if (!oldRow.getValue("EVENT").equals(newRow.getValue("EVENT")))
        {
        	throw new DataSourceException("Event renaming not supported!");
        }
        
        if (!CommonUtil.equals(oldAction, newAction))
        {
	        // On an action change, the old event statement is located and replaced in place at the
	        // same position.
	        dbEvent.setSelectedRow(getEventIndex(method, name, oldEvent, oldAction));
	        
	        if (dbEvent.getSelectedRow() == -1)
	        {
	            throw new Exception("updateEvent failed! - Event " + name + "." + oldEvent + " not found!");
	        }
	        
	        ExpressionStatement oldExpression = (ExpressionStatement)dbEvent.getValue("ASTNODE");
	
	        // The replacement keeps the parsed method chain and is always built with the separate
	        // "this", action arguments, whatever java8Target is.
	        ExpressionStatement newExpression = newExpressionStatement(name, (String)dbEvent.getValue("PARSED_PROPERTY"), "this", newAction); 
	
			eventAdapter.beforeUpdate(oldRow, newRow, oldExpression, newExpression, this);
	        
	        Block parent = (Block)oldExpression.getParent();
	        
	        List<Statement> pStatements = parent.statements();

	        int index = pStatements.indexOf(oldExpression);
	        
	        ListRewrite listRewrite = getASTRewrite().getListRewrite(parent, Block.STATEMENTS_PROPERTY);
	        listRewrite.replace(oldExpression, newExpression, null);
	        
	        // Besides the rewrite, the statement is also swapped in the parsed block's own list.
	        pStatements.set(index, newExpression);
	        
	        applyChanges(null);
        }
        
        BigDecimal oldSort  = (BigDecimal)oldRow.getValue("SORT");
        BigDecimal newSort  = (BigDecimal)newRow.getValue("SORT");
        
        String newEvent = (String)newRow.getValue("EVENT");
        String eventMethod = (String)newRow.getValue("EVENT_METHOD");
        
        // A sort change rebuilds every event in the book. All rows are copied, all are deleted,
        // and then all are inserted again, with the new SORT set on the row being updated.
        if (!CommonUtil.equals(oldSort, newSort))
        {
			if (eventMethod == null)
			{
				throw new Exception("Event method is null! - update not possible");
			}
			
			// A detached copy is needed because each delete and insert reparses into dbEvent and
			// changes its rows while the loops run.
			MemDataBook dbClone = new MemDataBook();
			dbClone.setRowDefinition(dbEvent.getRowDefinition());
			dbClone.setName(dbEvent.getName());
			dbClone.open();

			String[] allNames = dbEvent.getRowDefinition().getColumnNames(); 
			String[] allViewNames = dbEvent.getRowDefinition().getColumnView(null).getColumnNames();
			
			// find the calculated field property row otherwise eventMethod is not given
			getFields().setSelectedRow(getFieldIndex(method, name, null));
			
			// Copies every column, not just the view columns, so hidden values survive until
			// reinsertion.
			int eventCount = dbEvent.getRowCount();
			for (int i=0; i < eventCount; i++)
			{
				dbEvent.setSelectedRow(i);
				dbClone.insert(false);
				dbClone.setValues(allNames, dbEvent.getValues(allNames));
			}	
			
			int cloneCount = dbClone.getRowCount();
			// Each copied row is deleted through its view columns, which locate its statement in
			// the source.
			for (int i = 0; i < cloneCount; i++)
			{
				dbClone.setSelectedRow(i);
				deleteEventNoSave(dbClone.getValues(allViewNames));	
			}
			
			int insertCount = dbClone.getRowCount();
			for (int i = 0; i < insertCount; i++)
			{
				dbClone.setSelectedRow(i);
				// The row matching the new event, event method and action gets the new SORT. Rows
				// are re-inserted in copy order, and locateInsert decides where each goes.
				if (newEvent.equals(dbClone.getValue("EVENT")) && 
			        	eventMethod.equals(dbClone.getValue("EVENT_METHOD")) &&
					    newAction.equals(dbClone.getValue("ACTION")))
				{
					dbClone.setValue("SORT", newSort);
				}
				insertEventNoSave(dbClone.getValues(allViewNames));
			}
        }

		eventAdapter.afterUpdate(oldRow, newRow, this);
			
		saveChanges();

		// After saving, the event is looked up by its new action. A miss throws with
		// name.event(action)[method] as the detail.
		dbEvent.setSelectedRow(getEventIndex(method, name, oldEvent, newAction));
        
        if (dbEvent.getSelectedRow() == -1)
        {
        	StringBuilder errorText = new StringBuilder(name);
        	errorText.append(".");
        	errorText.append(oldEvent);
        	errorText.append("(");
        	errorText.append(newAction);
        	errorText.append(")");
        	if (method != null)
        	{
        		errorText.append("[");
        		errorText.append(method);
        		errorText.append("]");
        	}
            throw new DataSourceException("Updated Event not found!!! - " + errorText.toString());
        }
        
        LOGGER.debug("updateEvent time=", System.currentTimeMillis() - startTime);
        
        return dbEvent.getValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames());
    }

    
    /**
     * Delete event in the workscreen
     * @param values the event values as object array
     * @throws Exception if delete event failed
     */
    public synchronized void deleteEvent(Object[] values) throws Exception
    {
    	init();
    	
    	long startTime = System.currentTimeMillis();
    	
    	// Does the actual removal. This wrapper only adds init, saving and timing.
    	deleteEventNoSave(values);
    	
    	saveChanges();
    	
        LOGGER.debug("deleteEvent time=", System.currentTimeMillis() - startTime);
    }

    public void deleteEventNoSave(Object[] values) throws Exception
    {
        MemDataBook dbEvent = getEvents();
        DataRow eventRow = new DataRow(dbEvent.getRowDefinition());
        eventRow.setValues(dbEvent.getRowDefinition().getColumnView(null).getColumnNames(), values);
        
        String name        = (String)eventRow.getValue("NAME");
        String method     = (String)eventRow.getValue("METHOD");
        String event = (String)eventRow.getValue("EVENT");

        // The event is found by method, field name, event and action, so two listeners for the
        // same event are told apart by action.
        dbEvent.setSelectedRow(getEventIndex(method, name, event, (String)eventRow.getValue("ACTION")));
        
        if (dbEvent.getSelectedRow() == -1)
        {
            throw new Exception("deleteEvent failed! - Event " + name + "." + event + " not found!");
        }

        ExpressionStatement expression = (ExpressionStatement)dbEvent.getValue("ASTNODE");
        
        // A row without an AST node removes nothing and calls no adapter, without raising an
        // error.
        if (expression != null)
        {
			eventAdapter.beforeDelete(eventRow, expression, this);

			// The listener statement is removed from its parent's statement list; this requires a
			// Block parent.
			getASTRewrite().getListRewrite(expression.getParent(), Block.STATEMENTS_PROPERTY).remove(expression, null);
	        
			applyChanges(new TextEditGroup("LineFeed"));
			
			eventAdapter.afterDelete(eventRow, this);
        }
    }
    
    protected boolean areFieldPropertiesFound() 
    {
		return fieldPropertiesFound;
	}
    
    protected boolean isInitMethod(String methodName)
    {
    	// True only for names that parseConstructor has already put into the map, including the
    	// walked constructor itself.
    	return initMethodsByName.get(methodName) != null;
    }

    /**
     * Picks the method where new statements go by default. A UI category looks up initializeUI,
     * and any other category looks up initializeModel. If that is missing, an arbitrary map entry
     * is used, since Hashtable enumeration order is not insertion order. Because the walked
     * constructor is itself in the map, the final constructor fallback is reached only when the
     * map is empty.
     */
    private MethodDeclaration stripSpaces(String fieldType) throws DataSourceException
    {
    	// default field -> initMethod by name of string, model-> initializeModel, ui-> initializeUI, otherwise first found.
		MethodDeclaration stripedFoundMethod = null;
		
		if (fieldType.equals(UI))
		{
			stripedFoundMethod = initMethodsByName.get("initializeUI");
		}
		else
		{
			stripedFoundMethod = initMethodsByName.get("initializeModel");
		}
		
		if (stripedFoundMethod == null && initMethodsByName.size() > 0)
		{
			stripedFoundMethod = initMethodsByName.elements().nextElement();
		}
		
		if (stripedFoundMethod == null)
		{
			stripedFoundMethod = constructorDeclaration;
		}
		
		return stripedFoundMethod;
	}

    /**
     * Checks if the JVM and the project's target platform are java8 or later.
     * The target platform is read from the eclipse project preferences.
     * @return true if java8 or later
     */
	private boolean parseSource()
	{
		// The result is true only when the running JVM specification is at least 1.8 and the
		// project's target platform is too. A missing prefs file, an empty target or any read or
		// parse error gives false.
		final Version targetVs18 = new Version(1, 8);
		
		Version jvmVersion = Version.parse(System.getProperty("java.vm.specification.version"));

		if (jvmVersion.isSmaller(targetVs18))
		{
			return false;
		}

		ApplicationZone appZone = AppManager.getInstance(getApplicationName()).getApplicationZone();

		File eclipseSettingFile = new File(appZone.getDirectory(), ".settings/org.eclipse.jdt.core.prefs");
		
		if (eclipseSettingFile.exists())
		{
			FileInputStream eclipseSettingIn = null;
			try 
			{
				eclipseSettingIn = new FileInputStream(eclipseSettingFile);

				Properties eclipseProperties = new Properties();
				eclipseProperties.load(eclipseSettingIn);
				
				String targetVersion = eclipseProperties.getProperty("org.eclipse.jdt.core.compiler.codegen.targetPlatform");
				
				if (StringUtil.isEmpty(targetVersion))
				{
					// The application zone's target option is consulted only when the prefs file
					// exists but has no target platform entry.
					targetVersion = appZone.getProperty("/application/options/java/target");
				}
				
				if (StringUtil.isEmpty(targetVersion))
				{
					return false;
				}
				
				Version target = Version.parse(targetVersion);
	
				return target.isGreaterOrEqual(targetVs18);
			} 
			catch (Exception e) 
			{
				// Read and version-parse errors are only logged, and the method then falls through
				// to return false.
				LOGGER.debug(e);
			}
			finally
			{
				CommonUtil.close(eclipseSettingIn);
			}
		}
		
		return false;
	}
    
    /**
     * Walks one method body: it records init methods, hands calls to the property and event
     * adapters, follows unclaimed no-argument calls recursively, records field initializers and
     * parses local declarations.
     */
    private void parseConstructor(MethodDeclaration md) throws Exception
    {
    	// already parsed?
    	if (parsedConstructors.get(md) != null)
    	{
    		return;
    	}
    	
    	parsedConstructors.put(md, md);
    	
    	String method = md.getName().toString();
    	
    	// The first declaration of a name wins. Later overloads with that name are walked but not
    	// stored.
    	if (!isInitMethod(method))
    	{
    		initMethodsByName.put(method, md);
    	}
    	
    	MemDataBook dbField = getFields();
    	
        List<Statement> statements = md.getBody().statements();

        String invocationName;
        List<Expression> arguments;
        String invocationType;
        
        Expression invocationExpression;

        for (Iterator<Statement> i = statements.iterator(); i.hasNext();)
        {
            Statement item = i.next();
            if (item instanceof ExpressionStatement)
            {
                ExpressionStatement es = (ExpressionStatement)item;
                Expression expression = es.getExpression();

                if (expression instanceof MethodInvocation)
                {
	                // The called method's simple name is passed to the adapters as the property or
	                // field name.
	                invocationName = ((MethodInvocation)expression).getName().getIdentifier();
	                
	                arguments = ((MethodInvocation)expression).arguments();
	                
	                String fieldName = invocationName;

	                int argumentCount = 0;
	                if (arguments != null)
	                {
	                	argumentCount = arguments.size();
	                }
	
	                invocationExpression = ((MethodInvocation)expression).getExpression();
	        		// An unqualified call gets "this" as its invocation type. A qualified one uses
	        		// the receiver's source text; for example, button.setText("x") gives "button".
	        		if (invocationExpression == null)
	        		{
	        			//Own method call
	        			invocationType = "this";
	        		}
	        		else
	        		{
	                    //Feldname
	                    invocationType = invocationExpression.toString();
	                }
	
	                // Each call is offered to the property adapter first and to the event adapter
	                // only if that declines, so a statement is never counted as both.
	                boolean isFieldProperty = fieldPropertyAdapter.parse(es, method, invocationType, fieldName, arguments, this);
	                
	                boolean isEvent = false;
	                
	                if (!isFieldProperty)
	                {
	                	isEvent = eventAdapter.parse(es, method, invocationType, fieldName, arguments, this);
	                }
	                
	                // parse called methods without arguments as init methods
	                if (!isFieldProperty && !isEvent && argumentCount == 0)
	                {
	                	// Every method with the called name is walked, so all overloads with that
	                	// name are parsed as init methods.
	                	Iterator<MethodDeclaration> methods = Arrays.asList(getMethods()).iterator();
	                	
	                    while (methods.hasNext())
	                    {
	                    	MethodDeclaration mth = methods.next();
	                    	
	                    	if (invocationName.equals(mth.getName().getFullyQualifiedName()))
	                    	{
	                    		parseConstructor(mth);
	                    	}
	                    }
	            	}
                }
                else 
                if (expression instanceof Assignment)
                {
                	Assignment assignment = (Assignment)expression;
                	
                	// The left-hand side's source text is the field name, looked up within this
                	// method. On a match, the right-hand text and the Assignment node are stored
                	// on that row.
                	String fieldName = assignment.getLeftHandSide().toString();
                	
                	int sel = getFieldIndex(method, fieldName, null);
                	
                	if (sel != -1)
                	{
                		dbField.setSelectedRow(sel);
                		dbField.setValues(fieldInitializerColumns, new Object[] {assignment.getRightHandSide().toString(), assignment});
                	}
                }
            }
            else if (item instanceof VariableDeclarationStatement)
            {
               // Local variable declarations in walked methods are parsed as field rows, the same
               // way class fields are.
               fieldAdapter.parse(item, this);
            }
        }        	
    }

}
