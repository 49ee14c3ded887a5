/*
 * Serves a fixed number of rows that carry no values. next counts the rows read against the count,
 * and every row is a new empty bean, so tags resolve to nothing while the surrounding content
 * repeats count times.
 */
package com.obnodor.report.bean;

import com.obnodor.report.AbstractDataNode;

import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The {@link EmptyNode} is a report node with a number of rows without values, e.g. a loop that
 * repeats a page break.
 */
public class EmptyNode extends AbstractDataNode
{
	/** the number of rows. */
	private final int count;
	
	/** the number of rows read. */
	private int read;
	
	/**
	 * Creates a new {@link EmptyNode}.
	 * 
	 * @param pCount the number of rows
	 */
	public EmptyNode(int pCount)
	{
		count = pCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean initialize()
	{
		read = 0;
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset()
	{
		read = 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean next()
	{
		// With count 3 the calls answer true, true, true, false; a count of zero or less gives no
		// rows at all.
		if (read < count)
		{
			read++;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IBean getRow()
	{
		return new Bean();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IBean createEmptyBean()
	{
		return new Bean();
	}
	
}	// EmptyNode
