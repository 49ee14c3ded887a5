/*
 * Adjusts the list of property writers that Jackson will emit for each bean class it builds a
 * serializer for. Choice and check box cell editors have their image name properties swapped in
 * place for writers that map each name through the image mapping. Condition classes get an extra
 * leading writer that emits a "type" field holding the class's simple name. Any class in the cell
 * editor package then has its "properties" and "style" writers wrapped and moved to the end of the
 * list, properties before style.
 */
package com.obnodor.rad.server.http.rest.json.serializer;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.obnodor.rad.server.http.rest.json.serializer.writer.ConditionPropertyWriter;
import com.obnodor.rad.server.http.rest.json.serializer.writer.GenericPropertyWriter;
import com.obnodor.rad.server.http.rest.json.serializer.writer.ImageNamePropertyWriter;
import com.obnodor.rad.server.http.rest.json.serializer.writer.StyleWriter;
import com.obnodor.rad.ui.web.impl.celleditor.WebCheckBoxCellEditor;
import com.obnodor.rad.ui.web.impl.celleditor.WebChoiceCellEditor;

import java.util.List;

import jvx.rad.model.condition.ICondition;

/**
 * The WebBeanSerializerModifier changes a special serialization for specific
 * bean properties. Used for cell controls, conditions and images.
 *
 */
public class WebBeanSerializerModifier extends BeanSerializerModifier
{
    /** the package name for all cell editors. */
	private String sCellEditorPackageName = WebChoiceCellEditor.class.getPackage().getName();   
	
	/** 
	 * Changes properties for ICondition, images and generic properties.
	 * 
	 * {@inheritDoc}
	 */
	public List<BeanPropertyWriter> changeProperties(
		final SerializationConfig config,
		final BeanDescription beanDesc,
		final List<BeanPropertyWriter> beanProperties
	)
	{
        Class<?> clazz = beanDesc.getBeanClass();
		String sClassName = clazz.getName();
        String sPackage = clazz.getPackage().getName();
        
        if (sClassName.equals(WebChoiceCellEditor.class.getName())
            || sClassName.equals(WebCheckBoxCellEditor.class.getName()))
        {
        	// set() replaces entries without changing the size, so this count stays valid for the
        	// whole loop and the property order is kept.
        	int cnt = beanProperties.size();
        	BeanPropertyWriter beanPropertyWriter;
        	
        	String sName;
        	for (int i = 0; i < cnt; i++)
        	{
        		beanPropertyWriter = beanProperties.get(i);
        		sName = beanPropertyWriter.getName();
        		if ("imageNames".equals(sName) || "imageName".equals(sName) || "defaultImageName".equals(sName))
        		{
        			beanProperties.set(i, new ImageNamePropertyWriter(beanPropertyWriter));
        		}
        	}
        }
        else if (ICondition.class.isAssignableFrom(clazz))
        {
            // The new writer is built from the first existing writer and inserted ahead of it, so
            // that writer moves to index 1 and is still written; the list must hold at least one
            // property.
            beanProperties.add(0, new ConditionPropertyWriter(beanProperties.get(0)));
        }
        
        if (sPackage.equals(sCellEditorPackageName))
        {
        	BeanPropertyWriter wrProperties = null;
        	BeanPropertyWriter wrStyle = null;
        	
            // -1 marks a property that was not found; if a name occurs twice, the last match wins.
            int iFoundPropertiesPos  = -1;
            int iFoundStylePos  = -1;
            
            int cnt = beanProperties.size();
        	BeanPropertyWriter beanPropertyWriter;
        	
        	for (int i = 0; i < cnt; i++)
        	{
        		beanPropertyWriter = beanProperties.get(i);
        		if ("properties".equals(beanPropertyWriter.getName()))
        		{
        			wrProperties = new GenericPropertyWriter(beanPropertyWriter);
                    iFoundPropertiesPos = i;
        		}
        		else if ("style".equals(beanPropertyWriter.getName()))
                {
                    wrStyle = new StyleWriter(beanPropertyWriter);
                    iFoundStylePos = i;
                }
        	}
            
            // A negative position means the property was not found.
            if (iFoundPropertiesPos >= 0)
            {
                beanProperties.remove(iFoundPropertiesPos);
                beanProperties.add(wrProperties);
            }
            if (iFoundStylePos >= 0)
            {
                // the removal above shifted all following entries by one
                if (iFoundPropertiesPos >= 0 && iFoundPropertiesPos < iFoundStylePos)
                {
                    // Example: properties at 2 and style at 5 in a list of 7; removing index 2
                    // shifts style to 4, so index 4 is removed and style ends up last, right after
                    // properties.
                    iFoundStylePos--;
                }
                
                beanProperties.remove(iFoundStylePos);
                beanProperties.add(wrStyle);
            }
        }
       
		return beanProperties;
	}
}
