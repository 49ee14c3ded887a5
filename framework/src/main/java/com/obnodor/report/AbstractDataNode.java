/*
 * Reads rows from a data source as a tree of nested loops that fill a report template.
 * setLoopDefinition links child nodes to this one. getNodes restarts a child (reset, then
 * initialize) and enumerates its rows, moving the child's currentRow and lastRow as it goes, while
 * getValue answers tag lookups from currentRow. A child's parameters may refer to the parent's
 * current row through evalParameter, so a child must be read while its parent sits on the row it
 * belongs to. A node without parent reads only its first row, once, on the first value lookup.
 */
package com.obnodor.report;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import jvx.rad.type.bean.IBean;

/**
 * The {@link AbstractDataNode} is a report node over rows of a data source (e.g. a storage or a
 * query). Child nodes are loops: the rows of a child are read for every row of this node, and a
 * child can use the values of the current row of its parent (as parameters of its filter).
 */
public abstract class AbstractDataNode extends AbstractNode
{
	/** the parent node. */
	private INode parent;
	
	/** the child nodes by loop name. */
	private final Map<String, AbstractDataNode> children = new LinkedHashMap<String, AbstractDataNode>();
	
	/** the conditions of the child loops by loop name. */
	private final Map<String, LoopCondition> conditions = new HashMap<String, LoopCondition>();
	
	/** the parameters. */
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	
	/** the current row. */
	private IBean currentRow;
	
	/** whether the current row is the last row of the loop. */
	private boolean lastRow;
	
	/** whether the first row was read for a node without parent. */
	private boolean rootRead;
	
	/**
	 * Prepares reading the rows (e.g. runs the query with the current parameters).
	 * 
	 * @return <code>true</code> if the node was prepared, <code>false</code> if it was prepared already
	 * @throws Exception if the rows can not be read
	 */
	protected abstract boolean initialize() throws Exception;
	
	/**
	 * Ends reading the rows and releases the resources.
	 */
	protected abstract void reset();
	
	/**
	 * Moves to the next row.
	 * 
	 * @return <code>true</code> if there is a next row
	 */
	protected abstract boolean next();
	
	/**
	 * Gets the current row.
	 * 
	 * @return the row
	 */
	protected abstract IBean getRow();
	
	/**
	 * Creates an empty row (with the columns of the node).
	 * 
	 * @return the empty row
	 */
	protected abstract IBean createEmptyBean();
	
	/**
	 * Defines a child node (loop): its rows are read for every row of this node.
	 * 
	 * @param pName the loop name
	 * @param pNode the child node
	 */
	public void setLoopDefinition(String pName, AbstractDataNode pNode)
	{
		// Always means the loop is read for every row of this node, including the last one.
		setLoopDefinition(pName, pNode, LoopCondition.Always);
	}
	
	/**
	 * Defines a child node (loop) that is read for the rows of this node that fulfill a condition.
	 * 
	 * @param pName the loop name
	 * @param pNode the child node
	 * @param pCondition the rows of this node for which the loop is read
	 */
	public void setLoopDefinition(String pName, AbstractDataNode pNode, LoopCondition pCondition)
	{
		// Parameters of the child that start with ':' resolve through this link to this node's
		// current row; a node given to two parents keeps only the last one.
		pNode.parent = this;
		
		// Defining a loop name twice replaces the earlier child and condition; the LinkedHashMap
		// keeps the definition order.
		children.put(pName, pNode);
		conditions.put(pName, pCondition);
	}
	
	/**
	 * Gets the parent node.
	 * 
	 * @return the parent or <code>null</code>
	 */
	public INode getParent()
	{
		return parent;
	}
	
	/**
	 * Sets a parameter of the node.
	 * 
	 * @param pName the name
	 * @param pValue the value
	 */
	public void setParameter(String pName, Object pValue)
	{
		parameters.put(pName, pValue);
	}
	
	/**
	 * Gets whether a parameter is set.
	 * 
	 * @param pName the name
	 * @return <code>true</code> if set (also with <code>null</code>)
	 */
	protected boolean isParameterSet(String pName)
	{
		return parameters.containsKey(pName);
	}
	
	/**
	 * Gets the value of a parameter. A parameter value that is an {@link INode} tag reference
	 * (<code>String</code> starting with <code>:</code>) is read from the parent.
	 * 
	 * @param pName the name
	 * @return the value
	 */
	protected Object evalParameter(String pName)
	{
		Object oValue = parameters.get(pName);
		
		// Only a String starting with ':', and only when a parent exists, is a reference; e.g.
		// ':ID' becomes parent.get("ID"), which parses it as a full tag, so it may carry a type
		// such as ':DAY(DATE=yyyy)'. Without parent the text itself is returned.
		if (oValue instanceof String && ((String)oValue).startsWith(":") && parent != null)
		{
			return parent.get(((String)oValue).substring(1));
		}
		
		return oValue;
	}
	
	/**
	 * Gets the value of a column of the current row.
	 * 
	 * @param pName the column name
	 * @return the value or <code>null</code>
	 */
	@Override
	protected Object getValue(String pName)
	{
		// The root is never enumerated by a parent, so its row is fetched lazily here; rootRead
		// keeps a root without rows from querying again on every tag.
		if (currentRow == null && parent == null && !rootRead)
		{
			// a node without parent (the root of a form) gives the values of its first row
			rootRead = true;
			
			try
			{
				// reset comes before initialize so a source that was prepared or partly read
				// starts over at its first row.
				reset();
				initialize();
				
				if (next())
				{
					currentRow = getRow();
				}
			}
			catch (Exception e)
			{
				// A failing read is logged and the lookup falls through to the empty row.
				error(e);
			}
		}
		
		// Without a current row the columns come from an empty row, so tags of an empty loop get
		// null (and then the null value) instead of failing.
		IBean row = currentRow != null ? currentRow : createEmptyBean();
		
		try
		{
			Object oValue = row == null ? null : row.get(pName);
			
			// Only a null result triggers the search, so a column that exists but holds null also
			// walks the property names; e.g. tag 'name' on a row with property 'NAME' returns that
			// value.
			if (oValue == null && row != null)
			{
				// column names are not case sensitive, e.g. PostgreSQL gives lower case names
				for (String sProperty : row.getBeanType().getPropertyNames())
				{
					if (sProperty.equalsIgnoreCase(pName))
					{
						return row.get(sProperty);
					}
				}
			}
			
			return oValue;
		}
		catch (RuntimeException re)
		{
			// Any runtime exception while reading the row makes the tag empty instead of breaking
			// the report.
			return null;
		}
	}
	
	/**
	 * Gets the rows of a child loop. The child is read again for every call; the returned node is
	 * the child itself, positioned on the enumerated row.
	 * 
	 * @param pKey the loop name
	 * @return the rows, or <code>null</code> if there is no such loop
	 */
	@Override
	public Enumeration<INode> getNodes(String pKey)
	{
		final AbstractDataNode child = children.get(pKey);
		
		if (child == null)
		{
			return null;
		}
		
		// The child is restarted on every call so it reads the rows for this node's current row,
		// whose values its parameters may use; clearing currentRow drops values left from a
		// previous parent row.
		child.reset();
		child.currentRow = null;
		
		// lastRow of this node is set by the enumeration of its own parent, so an ExceptLast loop
		// yields no rows under the parent's last row; a root node's lastRow stays false.
		if (lastRow && conditions.get(pKey) == LoopCondition.ExceptLast)
		{
			return Collections.emptyEnumeration();
		}
		
		try
		{
			child.initialize();
		}
		catch (Exception e)
		{
			// An initialize failure is logged and the loop is reported as undefined (null) rather
			// than as empty.
			error(e);
			
			return null;
		}
		
		return new Enumeration<INode>()
		{
			/** whether the next row was read. */
			private boolean read = false;
			
			/** whether there is a next row. */
			private boolean hasNext = false;
			
			@Override
			public boolean hasMoreElements()
			{
				// next() is called at most once even when hasMoreElements is asked repeatedly;
				// read stays true afterwards because nextElement reads ahead itself.
				if (!read)
				{
					hasNext = child.next();
					read = true;
				}
				
				return hasNext;
			}
			
			@Override
			public INode nextElement()
			{
				if (!hasMoreElements())
				{
					throw new NoSuchElementException();
				}
				
				// The row is taken before the cursor moves on.
				child.currentRow = child.getRow();
				
				// the next row is read ahead, so the loops of this row know whether it is the last
				hasNext = child.next();
				// Example: with rows A and B, the second nextElement sets currentRow to B, next()
				// returns false, and lastRow becomes true while B's loops are filled.
				child.lastRow = !hasNext;
				
				// The same child object is returned for every row, so a node kept from an earlier
				// element shows the latest row.
				return child;
			}
		};
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * The rows of a parent node for which a child loop is read.
	 */
	public enum LoopCondition
	{
		/** for every row. */
		Always,
		/** for every row except the last, e.g. a page break between the rows. */
		ExceptLast
	}
	
}	// AbstractDataNode
