package com.obnodor.report;

import java.util.Enumeration;

/**
 * An {@link INode} is a node of the data tree that fills a report template: it gives the values of
 * its tags and the child nodes of its loops.
 */
public interface INode
{
	/**
	 * Gets the value of a tag.
	 * 
	 * @param pKey the tag without brackets, e.g. <code>NAME</code> or <code>BIRTHDAY(DATE=dd.MM.yyyy)</code>
	 * @return the value or <code>null</code>
	 */
	public Object get(String pKey);
	
	/**
	 * Gets the nodes of a loop.
	 * 
	 * @param pKey the loop name
	 * @return the nodes, or <code>null</code> if the node has no loop with that name
	 */
	public Enumeration<INode> getNodes(String pKey);
	
}	// INode
