/*
 * Reads and edits the Java source of a life-cycle object class whose fields are exposed as
 * generated getter methods that cache their value through get and put. parseSpecificCode sorts
 * each method: those the field adapter accepts are scanned for property calls and for the
 * initializer assigned to the returned local variable, and all others go to the action adapter.
 * insertField, updateField and deleteField turn a row of field values into AST rewrites, call the
 * field adapter's before and after hooks around the rewrite, then call applyChanges and
 * saveChanges. The field-property methods rely on the selected row of the fields databook, which
 * is state shared between calls: insertFieldPropertyNoSave selects the row, and
 * insertFieldProperty reads its AST node.
 */
package com.obnodor.visionx.persist.ast;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.jdbc.IDBAccess;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.adapter.LifeCycleObjectFieldAdapter;
import com.obnodor.visionx.persist.ast.adapter.LifeCycleObjectFieldPropertyAdapter;
import com.obnodor.visionx.persist.ast.adapter.StandardActionAdapter;
import com.obnodor.visionx.persist.ast.util.JavadocInfo;

import java.util.List;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.IStorage;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

/**
 * Implementation of {@link JavaSource} for parsing and persisting java files of <code>LifeCycleObject</code>s.
 *
 */
public class LifeCycleObjectSource extends JavaSource 
{
	/** The {@link FieldType} ID of {@link IStorage}. */
	public static final String ISTORAGE	 			 = "ISTORAGE";
	
	/** The {@link FieldType} ID of {@link IDBAccess}. */
	public static final String IDBACCESS 			 = "IDBACCESS";
	
	/**
     * Constructs a {@link LifeCycleObjectSource} with the given sourceCode of a java file.
     * 
     * @param pSourceCode the java file sourcecode
     * @param pFilePath the path to the java file
     * 
     * @throws ModelException if creating the source fails
     */
	public LifeCycleObjectSource(String pSourceCode, String pFilePath) throws ModelException
	{
		super(pSourceCode, pFilePath);
		
		// These two field types use the ID constants declared above and are added to the list
		// inherited from the base class.
		auFieldTypes.add(new FieldType(IStorage.class, ISTORAGE));
		auFieldTypes.add(new FieldType(IDBAccess.class, IDBACCESS));
		
    	// The three adapters set here are used by every parse and edit method below, so they must
    	// be assigned before any of those methods runs.
    	fieldPropertyAdapter = new LifeCycleObjectFieldPropertyAdapter();
		actionAdapter = new StandardActionAdapter(true);
		fieldAdapter = new LifeCycleObjectFieldAdapter();
	}


   /**
    * {@inheritDoc}
    * 
    * @throws Exception if the method return type could not be parsed
    */
	@Override
	public void parseSpecificCode() throws Exception
	{
		// The field adapter is tried first, so a method it accepts is never passed to the action
		// adapter.
		for (MethodDeclaration lMethodDeclaration : getMethods())
		{
			if (fieldAdapter.parse(lMethodDeclaration, this))
			{
				Block lBlock = lMethodDeclaration.getBody();
				// This is the text of the body's final return expression, so "return myDataBook;"
				// yields "myDataBook". It is null when the last statement is not a return, and
				// then no statements are scanned.
				String lLocalName = getReturnExpression(lBlock);
				
				if (lLocalName != null)
				{
					MemDataBook mbField = getFields();
					// we select the last field in the fields memdatabook!
					mbField.setSelectedRow(mbField.getRowCount() - 1);
					// The field name is read from the last row of the fields databook. This only
					// matches the current method if the adapter's parse has just added that
					// method's field as the final row.
					parseFieldStatements((String)mbField.getValue("NAME"), lBlock, lLocalName);
				}
			}
			else
			{
				actionAdapter.parse(lMethodDeclaration, this, false);
			}
		}
	}
	
   /**
    * Deletes the field with the given values.
    * 
    * @param pValues the field values
    * @throws Exception if the field was not found or the deletion fails
    */
	public synchronized void deleteField(Object[] pValues) throws Exception
	{
		init();
		
		MemDataBook lFields = getFields();

		// The values are copied into a detached row by position, so pValues must follow the column
		// order of the fields databook's row definition.
		DataRow drField = new DataRow(lFields.getRowDefinition());
		drField.setValues(lFields.getRowDefinition().getColumnView(null).getColumnNames(), pValues);

		String          lMethodName     = (String)drField.getValue("METHOD");
		String          lFieldName      = (String)drField.getValue("NAME");
		
		int lSelectedRow = getFieldIndex(lMethodName, lFieldName, null);
		lFields.setSelectedRow(lSelectedRow);
		
		// The check is made on the selection after setSelectedRow, so a lookup that finds no field
		// ends up here and throws.
		if (lFields.getSelectedRow() == -1) 
		{
			throw new Exception("deleteField failed! - Field " + lFieldName + " not found!");
		}
		
		// A row without an AST node is left untouched: nothing is removed, no hooks run, nothing
		// is saved and no exception is thrown.
		ASTNode lNode = (ASTNode)lFields.getValue("ASTNODE");
		if (lNode != null)
		{
			// The hook may change the AST or the databook, so the row is looked up again and its
			// node is read again before the method is removed.
			fieldAdapter.beforeDelete(lFields, lNode, this);
	
			//re-select the field row after the adapter call
			lFields.setSelectedRow(getFieldIndex(lMethodName, lFieldName, null));
			ASTNode lASTNode = (ASTNode)lFields.getValue("ASTNODE");
			//delete method declaration from ast
			getASTRewrite().getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY).remove(lASTNode, null);
			//apply changes and parse result for further ast changes
			applyChanges(null);
			
			// afterDelete runs only after the removal has been applied, so it sees the AST without
			// the method.
			fieldAdapter.afterDelete(lFields, this);
	
			saveChanges();
		}
	}
	
   /**
    * Inserts a new field with the given values as getter method.
    * 
    * @param pValues the field values
    * @return the values of the inserted field
    * @throws Exception if the insert fails
    */
	public synchronized Object[] insertField(Object[] pValues) throws Exception 
	{
		init();
		
		// The start time is used only for the debug log at the end of this method.
		long lTimeInsertField = System.currentTimeMillis();
		MemDataBook lFields = getFields();
		
		DataRow drField = new DataRow(lFields.getRowDefinition());
		drField.setValues(lFields.getRowDefinition().getColumnView(null).getColumnNames(), pValues);

		String          lFieldType      = (String)drField.getValue("TYPE");
		String          lJavadoc        = (String)drField.getValue("DESCRIPTION");
		String          lInitializer    = (String)drField.getValue("INITIALIZER");
		String          lSimpleTypeName = lFieldType;
		// A qualified type such as "a.b.MemDataBook" becomes "MemDataBook". The full name is still
		// used for the import below.
		if (lFieldType.contains("."))
		{
			lSimpleTypeName = lFieldType.substring(lFieldType.lastIndexOf('.') + 1);
		}
		StringBuffer 	lBuffer         = new StringBuffer();
		ModifierKeyword lModKeyword     = ModifierKeyword.PUBLIC_KEYWORD;
		
		// The formatted name is used for three things: the key for get and put, the NAME value of
		// the row, and the getter name.
		String lFieldNameInMap = StringUtil.formatMemberName(
				(String)drField.getValue("NAME"));
		
		String lLocalName;
		drField.setValue("NAME", lFieldNameInMap);
		
		// If StringUtil yields a non-empty word from the simple type name, that word is lowercased
		// and joined with the field name by formatMethodName to form the local name. Otherwise the
		// field name itself is the local name.
		if (!StringUtil.isEmpty(lLocalName = StringUtil.getShortenedWords(lSimpleTypeName, 1)))
		{
			lLocalName = StringUtil.formatMethodName(lLocalName.toLowerCase(), lFieldNameInMap);
		}
		else
		{
			lLocalName = lFieldNameInMap;
		}
		
		// Only the simple name is compared, so any type whose simple name is DBAccess gets a
		// protected getter. All other getters are public.
		if ("DBAccess".equals(lSimpleTypeName))
		{
			lModKeyword = ModifierKeyword.PROTECTED_KEYWORD;
		}
		
		// body of the getter: the value is cached via get/put and created with the initializer if missing
		lBuffer.append(lSimpleTypeName).append(" ").append(lLocalName).append(" = (").append(lSimpleTypeName);
		// With type MemDataBook, key "books" and local L, this builds "MemDataBook L =
		// (MemDataBook)get("books");" and then the null check. The "L == null" condition and the
		// final "return L;" are exactly the shapes that parseFieldStatements and
		// getReturnExpression recognise.
		lBuffer.append(")get(\"").append(lFieldNameInMap).append("\");\n\n");
		lBuffer.append("if (").append(lLocalName).append(" == null)\n");
		lBuffer.append("{\n");
		// The initializer text is inserted verbatim. A null initializer is appended by
		// StringBuffer as the text "null".
		lBuffer.append(lLocalName).append(" = ").append(lInitializer).append(";\n\n");
		lBuffer.append("put(\"").append(lFieldNameInMap).append("\", ").append(lLocalName).append(");\n");
		lBuffer.append("}\n");
		lBuffer.append("return ").append(lLocalName).append(";\n");
		
		// The getter name is built by formatMethodName from "get" and the field name. The return
		// type is the simple type name, and the method declares Exception.
		MethodDeclaration lMethNode = newMethodDeclaration(lModKeyword, 
        		StringUtil.formatMethodName("get", lFieldNameInMap), lBuffer.toString(), 
        		null, new JavadocInfo(lJavadoc, null), lSimpleTypeName, "Exception");

        //locate method to insert at
        DataRow drLine = fieldAdapter.locateInsert(drField, this);
        
        //manipulate object before adding to ast!
        fieldAdapter.beforeInsert(drField, lMethNode, this);
        
        //add required import to project
		addImportIfNotExist(lFieldType);
		
        ASTRewrite lASTRewrite = getASTRewrite();
        ListRewrite lListRewrite = lASTRewrite.getListRewrite(getType(), TypeDeclaration.BODY_DECLARATIONS_PROPERTY);

        // insertAt with the located method's index puts the new getter in front of that method.
        // With no located row, it is appended after all body declarations.
        if (drLine != null) 
        {        	
        	MethodDeclaration lLocateMethNode = (MethodDeclaration)drLine.getValue("ASTNODE");
			// The insert index is the position of the located method in the body declarations.
			lListRewrite.insertAt(lMethNode, getType().bodyDeclarations().indexOf(lLocateMethNode), null);
        }
        else 
        {
        	lListRewrite.insertLast(lMethNode, null);
        }             
        
        //apply changes to parse for further ast node changes (added fieldProperties & actions)
        applyChanges(null);
                
		//update field memdatabook
		lFields.setSelectedRow(getFieldIndex(null, lFieldNameInMap, null));
        
		fieldAdapter.afterInsert(drField, this);
        
        saveChanges();

        LOGGER.debug("InsertField time=", System.currentTimeMillis() - lTimeInsertField);
        
        // The returned values are those of the row selected by getFieldIndex for the new name,
        // after the changes have been applied.
        return lFields.getValues(lFields.getRowDefinition().getColumnView(null).getColumnNames());
	}
    
   /**
    * {@inheritDoc}
    */
	@Override
    public Object[] insertFieldPropertyNoSave(DataRow pFieldPropRec) throws Exception
    {
		String lFieldName = (String)pFieldPropRec.getValue("NAME");
		String lMethodName = (String)pFieldPropRec.getValue("METHOD");
		String lPropertyName = (String)pFieldPropRec.getValue("PROPERTY_NAME");
		String lValue1 = (String)pFieldPropRec.getValue("PROPERTY_VALUE1");
		String lValue2 = (String)pFieldPropRec.getValue("PROPERTY_VALUE2");
    	
		// Both the field name and the property name are required. The method name may be null.
		if (lFieldName == null)
		{
			throw new DataSourceException("Field is null!!! - no field property insert possible!");
		}
		
		if (lPropertyName == null)
		{
			throw new DataSourceException("Field property name is null!!! - no field property insert possible!");
		}
		
    	MemDataBook mbField = getFields();
    	
    	int lRow = getFieldIndex(lMethodName, lFieldName, null);
    	
    	if (lRow == -1)
    	{
    		throw new DataSourceException("Field not found!!! - no field property insert possible! " + lFieldName);
    	}
    	
    	// The row must be selected here because getFieldProperty below and insertFieldProperty
    	// both read the selected field row.
    	mbField.setSelectedRow(lRow);
    	
    	// If an equal property with the same name and values already exists, its values are
    	// returned and the source is left unchanged, so a duplicate insert has no effect.
    	IChangeableDataRow drFieldProp = getFieldProperty(lPropertyName, lValue1, lValue2);
		if (drFieldProp != null)
		{
			return drFieldProp.getValues(getFieldProperties().getRowDefinition().getColumnView(null).getColumnNames());
		}
		
    	String lModPropertyName = lPropertyName;
    	
    	// Names equal to "add" or "open", or beginning with "get", "is" or "create", are kept as
    	// they are. Any other name becomes a setter, so "visible" turns into "setVisible".
    	if (!lPropertyName.equals("add") && !lPropertyName.equals("open") && !lPropertyName.startsWith("get") && !lPropertyName.startsWith("is") && !lPropertyName.startsWith("create"))
    	{
    		lModPropertyName = "set" + StringUtil.firstCharUpper(lPropertyName);
    	}

		pFieldPropRec.setValue("PARSED_PROPERTY", lModPropertyName);
		
		DataRow prevFieldProperty = fieldPropertyAdapter.locateInsert(pFieldPropRec, this);

		// The target of the new statement is the return expression of the selected field's getter,
		// which is the local variable the other property calls use.
		ExpressionStatement lNewProp = newExpressionStatement(getReturnExpression(((MethodDeclaration)mbField.getValue("ASTNODE")).getBody()), lModPropertyName, lValue1, lValue2);
		
		fieldPropertyAdapter.beforeInsert(pFieldPropRec, prevFieldProperty, lNewProp, this);

		// This calls the override below, which also handles a null previous row.
		insertFieldProperty(pFieldPropRec, prevFieldProperty, lNewProp);

		fieldPropertyAdapter.afterInsert(pFieldPropRec, prevFieldProperty, this);

		// The property is looked up again by method, field, name and values. If the insert left no
		// matching row, the method throws, and the message holds the statement text and the method
		// name.
		drFieldProp = getFieldProperty(lMethodName, lFieldName, lPropertyName, lValue1, lValue2);
		
		if (drFieldProp == null)
		{
			StringBuilder lMsg = new StringBuilder(lNewProp.toString());
			
			if (lMethodName != null)
			{
				lMsg.append("[").append(lMethodName).append("]");
			}
			
			throw new DataSourceException("Inserted Field property not found!!! - " + lMsg.toString());
		}
		else
		{
			return drFieldProp.getValues(getFieldProperties().getRowDefinition().getColumnView(null).getColumnNames());
		}
    }
    
   /**
    * {@inheritDoc}
    */ 
	@Override
    public String insertFieldProperty(DataRow pFieldPropRec, DataRow pPrevFieldPropRec, ExpressionStatement pNewStatement) throws Exception
    {
		// If there is a previous property, the base class places the statement. Otherwise the
		// statement goes after the last statement the visitor finds in the selected field's
		// method.
		if (pPrevFieldPropRec != null)
		{
			return super.insertFieldProperty(pFieldPropRec, pPrevFieldPropRec, pNewStatement);
		}
		else
		{
			// This reads the ASTNODE of the currently selected field row, so a caller must select
			// that row first, as insertFieldPropertyNoSave does.
			MethodDeclaration lMethods = (MethodDeclaration)getFields().getValue("ASTNODE");
			
			String lLocalName = getReturnExpression(lMethods.getBody());
			
			if (lLocalName == null)
			{
				throw new Exception("get/init method doesn't have a return statement - bug in parsing!");
			}
			
			LastStatementVisitor lVisitor = new LastStatementVisitor(this);
			lMethods.getBody().accept(lVisitor);
			
			ASTNode lLastStatement = lVisitor.lastStatement;
			
			// The last statement may sit inside a nested block, such as the then-block of the null
			// check. The new statement is inserted into that same block, and the cast assumes the
			// parent is a Block.
			Block lParentBlock = (Block)lLastStatement.getParent();
			
			// Adding one places the new statement directly after the last one, not in front of it.
			int lIndex = lParentBlock.statements().indexOf(lLastStatement) + 1;

			// The same edit group is passed to both the insert and applyChanges.
			TextEditGroup lTxtGroupLineFeed = new TextEditGroup("LineFeedAfter");			
			
			ListRewrite lListRewrite = getASTRewrite().getListRewrite(lParentBlock, Block.STATEMENTS_PROPERTY);
			lListRewrite.insertAt(pNewStatement, lIndex, lTxtGroupLineFeed);
			applyChanges(lTxtGroupLineFeed);
			
			// The result is the name of the method that received the statement.
			return lMethods.getName().getFullyQualifiedName();
		}
    }

   /**
    * Updates the field with the given old values to the given new values.
    * 
    * @param pOldValues the old field values
    * @param pNewValues the new field values
    * @return the values of the updated field
    * @throws Exception if the field was not found or the update fails
    */
	public synchronized Object[] updateField(Object[] pOldValues, Object[] pNewValues) throws Exception
	{
		init();
		
		MemDataBook lFields = getFields();
		
		DataRow drOldField = new DataRow(lFields.getRowDefinition());
		drOldField.setValues(lFields.getRowDefinition().getColumnView(null).getColumnNames(), pOldValues);

		DataRow drNewField = new DataRow(lFields.getRowDefinition());
		drNewField.setValues(lFields.getRowDefinition().getColumnView(null).getColumnNames(), pNewValues);
		
		// Names get an uppercase first letter so they can be appended to "get" or "init", for
		// example "books" becomes "Books".
		String lOldFieldName = StringUtil.firstCharUpper((String)drOldField.getValue("NAME"));
		String lOldFieldType = (String)drOldField.getValue("TYPE");
		String lOldMethodName = (String)drOldField.getValue("METHOD");
		String lOldJavadoc = (String)drOldField.getValue("DESCRIPTION");
		String lOldInitializer = (String)drOldField.getValue("INITIALIZER");

		String lNewFieldName = StringUtil.firstCharUpper((String)drNewField.getValue("NAME"));
		String lNewFieldType = (String)drNewField.getValue("TYPE");
		String lNewJavadoc = (String)drNewField.getValue("DESCRIPTION");
		String lNewInitializer = (String)drNewField.getValue("INITIALIZER");
		
		// Only the name, initializer and description can change; a different type is rejected.
		if (!lOldFieldType.equals(lNewFieldType))
		{
			throw new DataSourceException("Field type can't updated!");
		}

		
		//select field row
		String lFieldName = (String)drOldField.getValue("NAME");
		// The lookup uses the raw old name and the old method name, not the uppercased form.
		int lSelectedRow = getFieldIndex(lOldMethodName, lFieldName, null);
		lFields.setSelectedRow(lSelectedRow);
		
		if (lFields.getSelectedRow() == -1) 
		{
			throw new Exception("updateField failed! - Field " + lFieldName + " not found!");
		}
		
		//get method declaration of current record
		MethodDeclaration lMethodDeclaration = (MethodDeclaration)lFields.getValue("ASTNODE");
		
		//manipulate object before adding to ast
        fieldAdapter.beforeUpdate(drOldField, drNewField, lMethodDeclaration, this);
        
		//re-get method declaration of current record
		lMethodDeclaration = (MethodDeclaration)lFields.getValue("ASTNODE");
		
		//rename the method name if there is one method of get or init
		if (!lOldFieldName.equals(lNewFieldName) || !CommonUtil.equals(lOldInitializer, lNewInitializer))
		{
			//check which method exist, get or init
			String mPrefix = null;
			// If only the initializer differs, the old and new names are equal, so the method
			// keeps its name and the visitor rewrites names to the same text.
			String lName = lMethodDeclaration.getName().getFullyQualifiedName();
			
			if (lName.startsWith("get"))
			{
				mPrefix = "get";
			}
			else if (lName.startsWith("init"))
			{
				mPrefix = "init";
			}
			else
			{
				// Fields whose method starts with neither "get" nor "init" cannot be updated
				// through this branch.
				throw new Exception("Field doesn't use a getXXX or initXX method - rename not posssible!");
			}
			
			//update method name in ast
			ASTRewrite lRrewrite = getASTRewrite();
			lRrewrite.set(lMethodDeclaration, MethodDeclaration.NAME_PROPERTY, newSimpleName(mPrefix + lNewFieldName), null);
	        
	        Block lBlock = lMethodDeclaration.getBody();
	        
	        // The visitor is given the local name read from the final return statement of the
	        // method before it is renamed.
	        String lCurrLocalName = getReturnExpression(lBlock);
	        
			//parse method body and rename the local var and the field references
			FieldRenamer lVisitor = new FieldRenamer(this, lCurrLocalName,
					StringUtil.firstCharLower(lOldFieldName), StringUtil.firstCharLower(lNewFieldName));
			
			// With old name "books" and new name "items", a local named "books" becomes "items",
			// and get and put keys containing "books" are changed to match. The visitor only
			// queues replacements through the shared rewrite.
			lBlock.accept(lVisitor);
			
			//rename ast member fields (internal use)
			FieldDeclaration [] lFieldDecls = getType().getFields();
			// The same visitor is applied to every member field declaration of the type, so
			// references there are renamed as well.
			for (FieldDeclaration lFieldDecl : lFieldDecls)
			{
				lFieldDecl.accept(lVisitor);
			}

			//check prefix of second method, init or get if there is two methods
			String mOtherPrefix = null;
			// A field may have both a get and an init method. The partner method with the old name
			// is renamed to the other prefix plus the new name, and its body is visited as well.
			if (mPrefix.equals("init"))
			{
				mOtherPrefix = "get";
			}
			else
			{
				mOtherPrefix = "init";
			}			

			//rename method name in second method if needed
			String lOtherMethodName = mOtherPrefix + lOldFieldName;
			
			// The loop stops at the first method with the partner name, so only that one is
			// renamed.
			for (MethodDeclaration lOtherMethodDeclaration : getMethods())
			{
				if (lOtherMethodDeclaration.getName().getFullyQualifiedName().equals(lOtherMethodName))
				{
					lRrewrite = getASTRewrite();
					lRrewrite.set(lOtherMethodDeclaration, MethodDeclaration.NAME_PROPERTY, newSimpleName(mOtherPrefix + lNewFieldName), null);
					lOtherMethodDeclaration.accept(lVisitor);
					break;
				}
			}
			
		}
		
		//only update the javadoc if the description changed and a new one exists
		if (!CommonUtil.equals(lOldJavadoc, lNewJavadoc) && lNewJavadoc != null)
		{
        	updateJavadoc(lMethodDeclaration, new JavadocInfo(lNewJavadoc, null));
		}
        
		// A single applyChanges call applies all the queued rewrites, including the renames and
		// the javadoc change.
		applyChanges(null);

	    //manipulate object after update of ast
        fieldAdapter.afterUpdate(drOldField, drNewField, this);
        
        saveChanges();

		//re-select field row
		lFields.setSelectedRow(getFieldIndex(lOldMethodName, StringUtil.firstCharLower(lNewFieldName), null));
        
        // The row is found again using the old method name and the new name with a lowercase first
        // letter, and its values are returned.
        return lFields.getValues(lFields.getRowDefinition().getColumnView(null).getColumnNames());
	}
	
   /**
    * {@inheritDoc}
    */
	@Override
	public synchronized Object[] updateFieldPropertyNoSave(DataRow pOldProp, DataRow pNewProp) throws Exception
	{
		MemDataBook mbField = getFields();
		MemDataBook mbFieldProperties = getFieldProperties();
		
		String lMethodName = (String)pOldProp.getValue("METHOD");
		String lFieldName = (String)pOldProp.getValue("NAME");
		String lPropertyName = (String)pOldProp.getValue("PROPERTY_NAME");
		String lOldValue1 = (String)pOldProp.getValue("PROPERTY_VALUE1");
		String lOldValue2 = (String)pOldProp.getValue("PROPERTY_VALUE2");
		String lNewValue1 = (String)pNewProp.getValue("PROPERTY_VALUE1");
		String lNewValue2 = (String)pNewProp.getValue("PROPERTY_VALUE2");
		
		if (lFieldName == null)
		{
			throw new DataSourceException("Field is null!!! - no field property insert possible!");
		}
		
		if (lPropertyName == null)
		{
			throw new DataSourceException("Field property name is null!!! - no field property insert possible!");
		}
		
		// Value1 must be given, and the property name must stay the same; only the values can
		// change.
		if (lNewValue1 == null)
		{
			throw new DataSourceException("New field property value1 is null!!! - no field property insert possible!");
		}
		
		if (!lPropertyName.equals(pNewProp.getValue("PROPERTY_NAME")))
		{
			throw new DataSourceException("Property name can't renamed!");
		}
		
		IChangeableDataRow lUpdFieldProp = null;
		
		// If the values are unchanged, the existing row is only looked up: the AST is not edited
		// and no adapter hooks run.
		if (lOldValue1.equals(lNewValue1) && CommonUtil.equals(lOldValue2, lNewValue2))
		{
			lUpdFieldProp = getFieldProperty(lMethodName, lFieldName, lPropertyName, lNewValue1, lNewValue2);
		}
		else
		{
			
			//Read current FieldProperty ExpressionStatement
			IChangeableDataRow drFieldProp = getFieldProperty(lMethodName, lFieldName, lPropertyName, lOldValue1, lOldValue2);
			
			if (drFieldProp == null)
				throw new Exception("updateFieldProperty failed! - FieldProperty " + lFieldName + ".set" + StringUtil.formatInitCap(lPropertyName) + " not found!");
			
			ExpressionStatement lCurrProp = (ExpressionStatement)drFieldProp.getValue("ASTNODE");
			
			// By default the field name is the target. If the statement is a method call, the text
			// of its qualifier is used instead, so "books.setVisible(true)" yields "books" and
			// "books.getColumn(c).setLabel(x)" yields "books.getColumn(c)".
			String target = lFieldName;
			
			// use the qualifier of a method invocation as target
			Expression expr = lCurrProp.getExpression();
			if (expr instanceof MethodInvocation)
			{
				target = ((MethodInvocation)expr).getExpression().toString();
			}
			
			// PARSED_PROPERTY holds the parsed property name, for example "setVisible", so the new
			// statement calls the same method with the new values.
			ExpressionStatement lNewProp = newExpressionStatement(target, (String)drFieldProp.getValue("PARSED_PROPERTY"), lNewValue1, lNewValue2);
			
			fieldPropertyAdapter.beforeUpdate(pOldProp, pNewProp, lCurrProp, lNewProp, this);
			
			Block lParentBlock = (Block)lCurrProp.getParent();
			List lStatements = lParentBlock.statements();
			int lIndex = lStatements.indexOf(lCurrProp);
	
			ListRewrite lListRewrite = getASTRewrite().getListRewrite(lParentBlock, Block.STATEMENTS_PROPERTY);
			// The statement is replaced both in the rewrite and in the live statements list. This
			// way the in-memory AST already holds the new node, which the no-reparse apply below
			// depends on.
			lListRewrite.replace(lCurrProp, lNewProp, null);
			lStatements.set(lIndex, lNewProp);

			applyChangesNoReparse(null);

			// select field row
			mbField.setSelectedRow(getFieldIndex(lMethodName, lFieldName, null));
			
			// Because nothing is reparsed, the property row is found by its new values and its AST
			// node and values are updated by hand.
			mbFieldProperties.setSelectedRow(getFieldPropertyIndex(lMethodName, lFieldName, lPropertyName, lNewValue1, lNewValue2));
			if (mbFieldProperties.getSelectedRow() >= 0)
			{
				//warning own update needed!
				mbFieldProperties.setValue("ASTNODE", lNewProp);
	
				if (!lOldValue1.equals(lNewValue1))
				{
					mbFieldProperties.setValue("PROPERTY_VALUE1", lNewValue1);
				}
	
				// This detects any change of value2, including a change from null to a value or
				// from a value to null.
				if (lOldValue2 != null && lNewValue2 == null ||
	    			lOldValue2 == null && lNewValue2 != null ||
	    			lOldValue2 != null && lNewValue2 != null && !lOldValue2.equals(lNewValue2))
	    		{
					mbFieldProperties.setValue("PROPERTY_VALUE2", lNewValue2);
					
					// If value2 changed and a field named by the new value1 exists under
					// PROPERTY_METHOD, that field's CONSTRAINTS are set to the new value2.
					if (getFieldIndex((String)pNewProp.getValue("PROPERTY_METHOD"), lNewValue1, null) >= 0)
					{
						mbField.setSelectedRow(getFieldIndex((String)pNewProp.getValue("PROPERTY_METHOD"), lNewValue1, null));
						mbField.setValue("CONSTRAINTS", lNewValue2);	
					}
	    		}
	
				// The databook itself is returned as the row; its values are those of the selected
				// property row.
				lUpdFieldProp = (IChangeableDataRow)mbFieldProperties;
			}
			
			fieldPropertyAdapter.afterUpdate(pOldProp, pNewProp, this);
		}
		
		if (lUpdFieldProp != null)
		{
			return lUpdFieldProp.getValues(mbFieldProperties.getRowDefinition().getColumnView(null).getColumnNames());
		}
		else
		{
			StringBuilder lMsg = new StringBuilder(lFieldName);
			// The message has the form "books.visible(v1,v2)[getBooks]", where the ",v2" part and
			// the bracketed method name appear only when they are not null.
			lMsg.append(".").append(lPropertyName).append("(").append(lNewValue1);
			
			if (lNewValue2 != null)
			{
				lMsg.append(",").append(lNewValue2);
			}
			lMsg.append(")");
			
			if (lMethodName != null)
			{
				lMsg.append("[").append(lMethodName).append("]");
			}
			
			throw new DataSourceException("Updated Field property not found!!! - " + lMsg.toString());
		}
	}
	
   /**
    * Evaluates the return expression of the methods body.
    * 
    * @param pBlock the method body
    * @return the string representation of the return expression or <code>null</code>
    * if no return expression exist
    */
	private String getReturnExpression(Block pBlock)
	{
		List lStatements = pBlock.statements();
		
		if (lStatements == null || lStatements.size() <= 0)
		{
			return null;
		}
		
		// Only the last statement is checked, so a return placed anywhere earlier in the block is
		// ignored.
		Statement lReturnStmt = (Statement)lStatements.get(lStatements.size() - 1);

		if (lReturnStmt instanceof ReturnStatement)
		{
			return ((ReturnStatement)lReturnStmt).getExpression().toString();
		}
		
		return null;
	}

   /**
    * Helper method for parsing a field generation method.
    *  
    * @param pFieldName the name of the field
    * @param pBlock the java method body block
    * @param pLocalName the local name used in the generation method
    * @throws Exception if accessing to the fieldadapters fails
    */
	private void parseFieldStatements(String pFieldName, Block pBlock, String pLocalName) throws Exception
	{
		List lStatements = pBlock.statements();		
		ASTNode lStmt;
		Expression lExpr;
		MethodInvocation lInvoc;
		InfixExpression lIExpr; 
		ExpressionStatement lExprStmt;
		IfStatement lIfStmt;
		String lMethName, lObjName = null, lParsedProperty;
		List lArgs;
		String lInitializer = null;
		
		for (int i = 0; i < lStatements.size(); ++i)
		{
			lStmt = (ASTNode)lStatements.get(i);
			
			if  (lStmt instanceof IfStatement)
			{
				lIfStmt = (IfStatement)lStmt;
				lExpr = lIfStmt.getExpression();
				
				if (lExpr instanceof InfixExpression)
				{
					lIExpr = (InfixExpression)lExpr;
					// Only the form "local == null" is recognised, with the null literal on the
					// right. Its then-block is scanned recursively using the same field and local
					// name.
					if (lIExpr.getRightOperand() instanceof NullLiteral &&
						lIExpr.getOperator() == InfixExpression.Operator.EQUALS &&
						lIExpr.getLeftOperand().toString().equals(pLocalName))
					{
						if (lIfStmt.getThenStatement() instanceof Block)
						{
							parseFieldStatements(pFieldName, (Block)lIfStmt.getThenStatement(), pLocalName);
						}
					}
				}
			}
			
			// The assignment "local = (Type)get(...)" at the top of a getter is a variable
			// declaration, not an expression statement, so it is never taken for the initializer.
			if (lStmt instanceof ExpressionStatement)
			{
				lExprStmt = (ExpressionStatement)lStmt;
				
				lExpr = lExprStmt.getExpression();
				
				if (lExpr instanceof MethodInvocation)
				{
					lInvoc = (MethodInvocation)lExpr;
					
					lMethName = lInvoc.getName().getIdentifier();
					lArgs = lInvoc.arguments();
	
					lParsedProperty = null;
					
					Expression lQualifier = lInvoc.getExpression();
					
					// Calls with no qualifier, such as put("books", books), are skipped entirely.
					if (lQualifier != null)
					{
						//keep track if typeDesc change - follow only the deepest
						String lTypeDesc = null;
						
						// For "books.getColumn(c).setLabel(x)", lTypeDesc becomes
						// "books.getColumn(c)", the loop ends at "books", and the parsed property
						// becomes "getColumn(c).setLabel". A plain "books.setVisible(true)" gives
						// just "setVisible".
						while (lQualifier instanceof MethodInvocation)
						{
							if (lTypeDesc == null)
							{
								lTypeDesc = lQualifier.toString();
							}
							
							lQualifier = ((MethodInvocation)lQualifier).getExpression();
						}
						
						lObjName = null;
						if (lQualifier instanceof SimpleName)
						{
							// lObjName is reset per statement, so when the root is not a
							// simple name no value from an earlier statement remains.
							lObjName = ((SimpleName)lQualifier).getFullyQualifiedName(); 
						}
						
						if (lTypeDesc != null)
						{
							lParsedProperty = lTypeDesc;
							if (lObjName != null)
							{
								// The extra 1 skips the dot that follows the root name.
								lParsedProperty = lParsedProperty.substring(lObjName.length() + 1);
							}
							
							lParsedProperty = lParsedProperty + "." + lMethName;	
						}
						
						if (lParsedProperty == null)
						{
							lParsedProperty = lMethName;
						}
						
						if (lObjName != null)
						{
							// Only calls whose root object is the getter's local variable are
							// passed to the property adapter.
							if (lObjName.equals(pLocalName))
							{
								
								String lMethod = null;
								ASTNode lAstNode = pBlock;
								// The loop climbs from the block, which may be a nested
								// then-block, up to the enclosing method, and passes that method's
								// name to the adapter.
								while (lAstNode.getParent() != null && !(lAstNode instanceof MethodDeclaration))
								{
									lAstNode = lAstNode.getParent();
								}
								if (lAstNode != null && lAstNode instanceof MethodDeclaration)
								{
									lMethod = ((MethodDeclaration)lAstNode).getName().getFullyQualifiedName();
								}
								fieldPropertyAdapter.parse(lExprStmt, lMethod, pFieldName, lParsedProperty, lArgs, this);
							}
						}
					}
				} 
				else if (lExpr instanceof Assignment)
				{
					Assignment lAssignment = (Assignment)lExpr;
					
					// Only plain "=" assignments are checked; compound operators such as "+=" are
					// ignored.
					if (Assignment.Operator.ASSIGN.equals(lAssignment.getOperator()))
					{
						lObjName = lAssignment.getLeftHandSide().toString();
						
						// For "books = new MemDataBook();" the initializer is stored as "new
						// MemDataBook()" on the field row, which is found by field name with a
						// null method.
						if (lObjName != null && lObjName.equals(pLocalName))
						{
							lInitializer =lAssignment.getRightHandSide().toString();
							MemDataBook mbField = getFields();
							mbField.setSelectedRow(getFieldIndex(null, pFieldName, null));
							mbField.setValue("INITIALIZER", lInitializer);
						}
					}
				}
			}
		}
	}
}
