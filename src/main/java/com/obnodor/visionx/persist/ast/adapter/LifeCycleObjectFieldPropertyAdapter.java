/*
 * Reads property calls on lifecycle fields and picks where new property rows go. parse accepts
 * one-argument setters, argument-less open calls and any call with two or more arguments, and
 * hands each to source.addFieldProperty. locateInsert anchors a new row on the last property row.
 * For IDBACCESS or ISTORAGE fields, the open row that afterInsert in LifeCycleObjectFieldAdapter
 * creates becomes the anchor instead.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.persist.ast.JavaSource;

import java.util.List;

import jvx.rad.model.IChangeableDataRow;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;

public class LifeCycleObjectFieldPropertyAdapter extends StandardFieldPropertyAdapter implements IFieldPropertyAdapter
{
	public DataRow locateInsert(DataRow row, JavaSource source) throws Exception
	{
		MemDataBook fields = source.getFields();

		MemDataBook fieldProperties = source.getFieldProperties();

		DataRow lastResult = null;
		
		String lastMethod = row.getValueAsString("PARSED_PROPERTY");		
		
		// The type comes from the fields book's current row, so that book must be on the field the
		// property belongs to.
		String type = fields.getValueAsString("FIELD_TYPE");
		
		if (fieldProperties.getRowCount() > 0)
		{
			String property;
			
			// Default anchor: the last property row, copied with argument 1.
			lastResult = copyResult(fieldProperties.getDataRow(fieldProperties.getRowCount() - 1), 1);

			// For database and storage fields the last open row wins as anchor: set and create
			// methods copy it with 0, every other method with 1.
			if (type.equals("IDBACCESS") || type.equals("ISTORAGE"))
			{
				for (int i = 0, cnt = fieldProperties.getRowCount(); i < cnt; i++)
				{
					IChangeableDataRow fieldProperty = fieldProperties.getDataRow(i);

					property = fieldProperty.getValueAsString("PROPERTY_NAME");
					
					if ("open".equals(property))
					{
						if (lastMethod.startsWith("set") || lastMethod.startsWith("create"))
						{
							lastResult = copyResult(fieldProperty, 0);							
						}
						else
						{
							lastResult = copyResult(fieldProperty, 1);							
						}
					}
				}
			}	
		}
		
		return lastResult;
	}
	
	public boolean parse(ExpressionStatement node, String binding, String description, String methodName, List<Expression> params, JavaSource source) throws Exception
	{
		int length = 0;
		
		if (params != null)
		{
			length = params.size();
		}
		
		// A setter with one argument stores the name without its prefix and the argument's source
		// text, e.g. setTitle("x") gives property Title with value "x" including its quotes.
		if (length == 1 && methodName.startsWith("set"))
		{
			String value = params.get(0).toString();
			
			source.addFieldProperty(binding, description, methodName.substring(3), value, null, node, methodName);
			
			return true;
		}
		else if (length == 0 && methodName.startsWith("open"))
		{
			source.addFieldProperty(binding, description, methodName, null, null, node, methodName);
			
			return true;
		}
		else if (length >= 2)
		{
			// With two or more arguments the first becomes the first value and the rest are joined
			// with ", ", e.g. put(a, b, c) gives a and "b, c".
			StringBuilder sb = new StringBuilder();
			
			for (int i = 1; i < length; i++ )
			{
				if (i > 1)
				{
					sb.append(", ");
				}
				
				sb.append(params.get(i).toString());
			}
			
			source.addFieldProperty(binding, description, methodName, params.get(0).toString(), sb.toString(), node, methodName);
			
			return true;
		}
		
		// Any other shape is rejected, e.g. setTitle() with no argument or a one-argument call not
		// starting with set.
		return false;
	}
}
