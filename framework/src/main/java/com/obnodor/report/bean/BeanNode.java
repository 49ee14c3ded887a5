/*
 * Adapts a bean to the report node interface: tag values are read from the bean's properties by
 * name, and a property is served as a loop when it holds a node, a bean, a map, or a collection or
 * array of these. toNode wraps every element of a loop in its own node, so nested beans form
 * nested loops; maps are copied into new beans first.
 */
package com.obnodor.report.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import com.obnodor.report.AbstractNode;
import com.obnodor.report.INode;

import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The {@link BeanNode} is a report node over a bean: the properties are the values of the tags,
 * and properties that hold beans (a bean, a list or an array of beans) are loops.
 */
public class BeanNode extends AbstractNode
{
	/** the bean. */
	private final IBean bean;
	
	/**
	 * Creates a new {@link BeanNode}.
	 * 
	 * @param pBean the bean
	 */
	public BeanNode(IBean pBean)
	{
		bean = pBean;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getValue(String pName)
	{
		try
		{
			// Any runtime exception of the bean, e.g. for a property it doesn't have, is read as
			// no value, so a template tag can name a missing property without stopping the report.
			return bean.get(pName);
		}
		catch (RuntimeException re)
		{
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Enumeration<INode> getNodes(String pKey)
	{
		Object oValue = getValue(pKey);
		
		// Null arrives here both for a property that holds null and for one getValue could not
		// read, so the type's property names tell the two cases apart.
		if (oValue == null)
		{
			// a property without value is a loop without rows, an unknown property no loop
			return Arrays.asList(bean.getBeanType().getPropertyNames()).contains(pKey) ? Collections.<INode>emptyEnumeration() : null;
		}
		
		List<INode> liNodes = new ArrayList<INode>();
		
		if (oValue instanceof Collection)
		{
			// Elements that toNode can't convert, e.g. strings or numbers, are skipped, so a list
			// of three beans and one string yields three rows.
			for (Object oElement : (Collection<Object>)oValue)
			{
				INode node = toNode(oElement);
				
				if (node != null)
				{
					liNodes.add(node);
				}
			}
		}
		else if (oValue instanceof Object[])
		{
			for (Object oElement : (Object[])oValue)
			{
				INode node = toNode(oElement);
				
				if (node != null)
				{
					liNodes.add(node);
				}
			}
		}
		else
		{
			INode node = toNode(oValue);
			
			// A single value that is no bean makes the key no loop at all. A collection whose
			// elements are all skipped still gives an empty loop.
			if (node == null)
			{
				return null;
			}
			
			liNodes.add(node);
		}
		
		return Collections.enumeration(liNodes);
	}
	
	/**
	 * Gets the node for an element of a loop.
	 * 
	 * @param pElement the element
	 * @return the node or <code>null</code> if the element is no bean
	 */
	@SuppressWarnings("unchecked")
	private static INode toNode(Object pElement)
	{
		// An element that already is a node is used as it is, so a loop can mix prepared nodes
		// with beans.
		if (pElement instanceof INode)
		{
			return (INode)pElement;
		}
		else if (pElement instanceof IBean)
		{
			return new BeanNode((IBean)pElement);
		}
		else if (pElement instanceof Map)
		{
			Bean bean = new Bean();
			
			// Keys become property names by String.valueOf, so a map {1=a} gives a bean with a
			// property named "1"; the values are put as they are.
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>)pElement).entrySet())
			{
				bean.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			
			return new BeanNode(bean);
		}
		
		return null;
	}
	
}	// BeanNode
