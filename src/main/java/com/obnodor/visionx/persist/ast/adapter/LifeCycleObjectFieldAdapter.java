/*
 * Treats init and get methods whose return type resolves to a class that is not a map, collection
 * or serializable type as fields. Each such method becomes a field named after the method without
 * its prefix. After a field of type IDBACCESS or ISTORAGE is inserted, an open property row is
 * added for it, so the field and its property stay linked through NAME and METHOD. The update and
 * before-delete hooks do nothing.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.JavaSource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import jvx.rad.model.condition.Equals;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;

public class LifeCycleObjectFieldAdapter extends StandardFieldAdapter implements IFieldAdapter
{
	/**
	 * Order must match the value array in afterInsert: property name, first value, field name,
	 * method.
	 */
	private static final String[] columnNames = new String[] { 
		"PROPERTY_NAME", 
		"PROPERTY_VALUE1", 
		"NAME", 
		"METHOD" 
	};
	
	public void afterInsert(DataRow newRow, JavaSource source) throws Exception
	{
		String name = (String)newRow.getValue("NAME");
		
		MemDataBook fields = source.getFields();
		
		// The type is read from the fields book's current row, not from newRow, so this uses
		// whichever field that book is positioned on.
		String type = (String)fields.getValue("FIELD_TYPE");
		
		if ("IDBACCESS".equals(type) || "ISTORAGE".equals(type))
		{
			DataRow defaultRow = new DataRow(source.getFieldProperties().getRowDefinition());
			
			// The open property gets an empty first value and takes the field's name and method,
			// which ties it to that field.
			defaultRow.setValues(columnNames, new Object[] {
					"open", "", name, fields.getValue("METHOD")
			});
			
			// Values are taken in the full column order of the field-property row definition, so
			// the array lines up with that book's columns whatever order columnNames uses.
			source.insertFieldPropertyInternal(defaultRow.getValues(defaultRow.getRowDefinition().getColumnView(null).getColumnNames()), null);
		}		
	}

	public void beforeUpdate(DataRow oldRow, DataRow newRow, ASTNode node, JavaSource source) throws Exception
	{
		// nicht benötigt
	}
	
	public void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception
	{
		// nicht benötigt
	}

	public void beforeDelete(DataRow oldRow, ASTNode node, JavaSource source) throws Exception
	{
		// nicht benötigt
	}
	
	// override

	public boolean parse(ASTNode node, JavaSource source) throws Exception
	{
		// Any node other than a MethodDeclaration makes this cast throw ClassCastException.
		MethodDeclaration methodDeclaration = ((MethodDeclaration)node);
		
		String name = methodDeclaration.getName().getFullyQualifiedName();
		
		if (name.startsWith("init") || name.startsWith("get"))
		{
			Type type = methodDeclaration.getReturnType2();

			if (type instanceof ParameterizedType)
			{
				// For a generic return type only the raw type is resolved, e.g. List<String> is
				// looked up as List.
				type = ((ParameterizedType)type).getType();
			}
			
			// A null result means the type name could not be resolved, and the method is then not
			// taken as a field.
			Class<?> returnType = source.getClass(type.toString());
			
			if (returnType != null)
			{
				// Maps, collections and serializable types are rejected; e.g. a getter returning
				// String is not a field, because String implements Serializable.
				if (Map.class.isAssignableFrom(returnType) || 
						Collection.class.isAssignableFrom(returnType) ||
						Serializable.class.isAssignableFrom(returnType))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
			
			if (name.startsWith("init"))
			{
				// The prefix is cut and the first letter lowered, e.g. initDbAccess becomes
				// dbAccess and getStorage becomes storage.
				name = name.substring(4);
			}
			else if (name.startsWith("get"))
			{
				name = name.substring(3);
			}
			
			name = StringUtil.firstCharLower(name);
							
			// A field is added only if no row with a null METHOD already has this name; the method
			// still counts as parsed when such a row exists.
			if (source.getFields().searchNext(new Equals("METHOD", null).and(new Equals("NAME", name))) < 0)
			{
				source.addField(
						null,
						name, 
						type.toString(),
						methodDeclaration,
						source.getJavadoc(methodDeclaration),
						-1,
						null,
						null
				);
			}

			return true;
		}
		
		return false;
	}
}
