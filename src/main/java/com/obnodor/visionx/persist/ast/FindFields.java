package com.obnodor.visionx.persist.ast;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;

import java.util.List;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * A visitor (@link ASTVisitor) to search for class fields, listed in a data book, within a Java syntax tree.
 */
public class FindFields extends ASTVisitor
{
	
	//****************************************************************
	// Instance members
	//****************************************************************

	/** The collection with the rows of all found Java fields. */
	private List<IChangeableDataRow> foundFields;
	
	/** The data book which contains the java class fields. */
	private MemDataBook dataBook;
	
	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Create a new instance.
	 * @param pDataBook the data book with all Java fields of the Java class.
	 */
	public FindFields(MemDataBook pDataBook)
	{
		super();
		this.dataBook = pDataBook;
		// ArrayUtil serves as the List implementation, and the list starts empty.
		this.foundFields = new ArrayUtil<IChangeableDataRow>();
	}

	//****************************************************************
	// Public methods
	//****************************************************************
	
	/**
     * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SimpleName)
     */
	public boolean visit(SimpleName pNode)
	{
		// Every simple name in the tree is looked up by the NAME column. This includes type,
		// method and variable names, not only fields.
		Equals condition = new Equals("NAME", pNode.getFullyQualifiedName());
		IChangeableDataRow row;
		try
		{
			// The search always starts at row 0, so only the first matching row is taken. A name
			// that occurs several times in the tree adds the same row again each time.
			int index = this.dataBook.searchNext(condition, 0);
			if (index != -1)
			{
				row = this.dataBook.getDataRow(index);
				this.foundFields.add(row);
			}
		}
		catch (ModelException e)
		{
			// A failed search is only logged at debug level, and the visit continues.
			LoggerFactory.getInstance(FindFields.class).debug(e);
		}
		
	    // Returning true lets the visitor descend into child nodes.
	    return true;
	}

	/**
	 * Get the collection which holds the found fields. This collection is empty at the beginning. 
	 * It is filled while the visitor visits the nodes.
	 * @return the collection which holds the found fields.
	 */
	public List<IChangeableDataRow> getFoundFields()
	{
		return this.foundFields;
	}	

}   // FindFields
