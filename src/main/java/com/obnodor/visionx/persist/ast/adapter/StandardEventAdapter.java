/*
 * Reads event registrations from expression statements whose description matches
 * field.eventName(...). The handler must be a method reference on this or a pair of this and a
 * handler expression. Each accepted registration goes to source.addEvent. locateInsert anchors new
 * events by their SORT value among existing events. When no event rows exist it builds a row with
 * PROPERTY_NAME set from EVENT and defers to the inherited field-property lookup.
 */
package com.obnodor.visionx.persist.ast.adapter;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ast.JavaSource;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.datatype.StringDataType;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.ExpressionStatement;

public class StandardEventAdapter extends StandardFieldPropertyAdapter implements IEventAdapter
{
	/**
	 * For "button.eventAction()" this gives fieldName "button", event "eventAction()", eventName
	 * "Action" and an empty extended part. The lazy fieldName grows only until the rest matches,
	 * so "a.b.eventAction()" gives fieldName "a.b".
	 */
	private static final Pattern eventPattern = Pattern.compile("(?<fieldName>.*?)\\.(?<event>event(?<eventName>.*?)\\((?<extended>.*?)\\))");
	
	// override
	public boolean parse(ExpressionStatement methodInvocation, String binding, String description, String name, List<Expression> params, JavaSource source) throws Exception
	{
    	if (params != null && !params.isEmpty() && description.contains(".event"))
    	{
    		// Only calls with one or two arguments can be registrations.
    		if (params.size() == 1 || params.size() == 2) 
    		{	    	
	    		final Matcher matcher = eventPattern.matcher(description);
			
				if (matcher.matches())
				{
					String fieldName = matcher.group("fieldName");
					String eventName = matcher.group("eventName");
					String subName = matcher.group("extended");
					
					// A quoted argument in the event part is merged into the event name through
					// StringUtil.convertToMethodName; any other non-empty argument rejects the
					// statement.
					if (subName.startsWith("\"") && subName.endsWith("\""))
					{
						eventName = StringUtil.convertToMethodName(eventName, subName);
					}
					else if (subName.length() > 0)
					{
						return false;
					}
					
					// The event key is the matched event text plus the called method, e.g.
					// "eventAction().addListener" when name is addListener.
					String event = matcher.group("event") + "." + name;
					
					String eventHandler = null;
					
					if (params.size() == 1)
					{
						Expression expr = params.get(0);
						
						// A single argument must be a method reference on this, e.g. this::doSave,
						// which gives the handler "doSave" with quotes added.
						if (expr instanceof ExpressionMethodReference)
						{
							ExpressionMethodReference expressionRef = (ExpressionMethodReference)expr;
							
							if ("this".equals(expressionRef.getExpression().toString()))
							{
								eventHandler = "\"" + expressionRef.getName().toString() + "\"";
							}
							else
							{
								return false;
							}
						}
						else
						{
							return false;
						}						
					}
					else if (params.size() == 2)
					{
						// With two arguments the first must read exactly "this"; the second's
						// source text becomes the handler as written.
						if ("this".equals(params.get(0).toString())) 
						{
							eventHandler = params.get(1).toString(); 
						}
						else
						{
							return false;
						}
					}
					
					source.addEvent(binding, fieldName, eventName, eventHandler, methodInvocation, event);
					
					return true;
				}
    		}
    	}
    	
    	return false;
	}
	
	public DataRow locateInsert(DataRow row, JavaSource source) throws Exception
	{
		DataRow lastResult = null;
		
		MemDataBook eventProperites = source.getEvents();
		
		if (eventProperites.getRowCount() > 0)
		{
			BigDecimal passedSort = (BigDecimal)row.getValue("SORT");
			
			if (passedSort != null)
			{
				int sort = passedSort.intValue();
				
				int lastSort = 0;
				
				// A SORT at or past the event count anchors on the last event, copied with
				// argument 1.
				if (sort >= eventProperites.getRowCount())
				{
					return copyResult(eventProperites.getDataRow(eventProperites.getRowCount() - 1), 1);
				}
				else
				{
					// Keeps the SORT of the last row, in book order, whose SORT does not exceed
					// the passed one, then uses that value as a row index. With SORTs 0 to 3 and a
					// passed 2, row 2 is copied with 0.
					for (int i = 0, cnt = eventProperites.getRowCount(); i < cnt; i++)
					{
						int currentSort = ((BigDecimal)eventProperites.getDataRow(i).getValue("SORT")).intValue();
						
						if (currentSort <= sort)
						{
							lastSort = currentSort;							
						}
					}				
				
					return copyResult(eventProperites.getDataRow(lastSort), 0);
				}
			}
			else
			{
				// Without a SORT the new event is anchored on the last event, copied with argument
				// 1.
				lastResult = copyResult(eventProperites.getDataRow(eventProperites.getRowCount() - 1), 1);
			}			
		}
		else
		{
			// With no events yet, a copy of the row gets an extra PROPERTY_NAME column holding the
			// EVENT value. That copy is handed to the inherited field-property lookup.
			String columns[] = row.getRowDefinition().getColumnNames();
			
			IRowDefinition definition = row.getRowDefinition().createRowDefinition(columns);
			
			definition.addColumnDefinition(new ColumnDefinition("PROPERTY_NAME", new StringDataType()));
			
			DataRow progressRow = new DataRow(definition);
			
			progressRow.setValues(columns, row.getValues(columns));
			
			progressRow.setValue("PROPERTY_NAME", row.getValue("EVENT"));
			
			lastResult = super.locateInsert(progressRow, source);
		}
		
		return lastResult;	
	}
}
