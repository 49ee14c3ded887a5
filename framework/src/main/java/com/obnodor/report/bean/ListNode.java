/*
 * Fixes the row count at one, so the content around its loops is filled exactly once.
 */
package com.obnodor.report.bean;

/**
 * The {@link ListNode} is the root node of a report that holds named loops
 * ({@link #setLoopDefinition(String, com.obnodor.report.AbstractDataNode)}), e.g. the rows of a
 * storage; it has one row without values of its own.
 */
public class ListNode extends EmptyNode
{
	/**
	 * Creates a new {@link ListNode}.
	 */
	public ListNode()
	{
		super(1);
	}
	
}	// ListNode
