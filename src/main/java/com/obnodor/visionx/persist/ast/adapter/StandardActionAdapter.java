/*
 * Turns method declarations with a body and a return type into action rows through
 * source.addAction, optionally only for public methods. Body, parameters, return type and thrown
 * exceptions are passed on as source text along with the declaration and its Javadoc. None of the
 * insert, update or delete hooks do anything, and locateInsert gives no anchor.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.JavaSource;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Type;

public class StandardActionAdapter implements IActionAdapter
{
	/**
	 * When true, parse skips methods without the public modifier; the no-argument constructor sets
	 * it to false.
	 */
	private boolean publicMethodsOnly;
	
	public StandardActionAdapter()
	{
		this(false);
	}
	
	public StandardActionAdapter(boolean publicMethodsOnly)
	{
		this.publicMethodsOnly = publicMethodsOnly;
	}
	
	public void parse(MethodDeclaration methodDeclaration, JavaSource source, boolean privateMembers) throws Exception
	{
		Block body = methodDeclaration.getBody();
		
		Type returnType = methodDeclaration.getReturnType2();
		
		int flags = methodDeclaration.getModifiers();
		
		// A null body excludes abstract and interface methods, and a null return type excludes
		// constructors, for which JDT reports no return type. The bit test applies the public-only
		// filter.
		if (body != null && returnType != null && (!publicMethodsOnly || (flags & Modifier.PUBLIC) > 0))
		{
			String name = methodDeclaration.getName().getFullyQualifiedName();
			// Parameters and thrown exception types are each joined with ", " into one string.
			String param = StringUtil.concat(", ", methodDeclaration.parameters());
			String expt =  StringUtil.concat(", ", methodDeclaration.thrownExceptionTypes()); 
			
			// The body is passed as its printed text, and privateMembers is passed through
			// unchanged.
			source.addAction(name, body.toString(), param, returnType.toString(), methodDeclaration, source.getJavadoc(methodDeclaration), expt, privateMembers);
		}
	}
	
	public DataRow locateInsert(DataRow row, JavaSource source) throws Exception
	{
		return null;
	}
	
	public void beforeInsert(DataRow newRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception 
	{
		// nichts zu tun
	}
	
	public void afterInsert(DataRow newRow, JavaSource source) throws Exception 	
	{
		// nichts zu tun
	}

	public void beforeUpdate(DataRow oldRow, DataRow newRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception
	{
		// nichts zu tun
	}
	
	public void afterUpdate(DataRow oldRow, DataRow newRow, JavaSource source) throws Exception
	{
		// nichts zu tun
	}

	public void beforeDelete(DataRow oldRow, MethodDeclaration methodDeclaration, JavaSource source) throws Exception
	{
		// nichts zu tun
	}
	
	public void afterDelete(DataRow oldRow, JavaSource source) throws Exception
	{
		// nichts zu tun
	}

	public boolean isPublicMethodsOnly()
	{
		return publicMethodsOnly;
	}

	public void setPublicMethodsOnly(boolean publicMethodsOnly)
	{
		this.publicMethodsOnly = publicMethodsOnly;	
	}

}
