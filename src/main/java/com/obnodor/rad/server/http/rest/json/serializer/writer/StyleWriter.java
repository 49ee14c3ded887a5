package com.obnodor.rad.server.http.rest.json.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.obnodor.util.type.StringUtil;

import jvx.rad.ui.Style;

/**
 * The StyleWriter is responsible to write style attributes value to the JSON.
 */
public class StyleWriter extends BeanPropertyWriter 
{
    /** the property writer containing all style attributes that will be transmitted to the client. */
    private final BeanPropertyWriter writer;
    
    /**
     * Creates the StyleWriter with a local instance.
     * 
     * @param pWriter the local instance.
     */
    public StyleWriter(BeanPropertyWriter pWriter)
    { 
    	// The wrapped writer is kept to read the value and name.
    	super(pWriter);
    	writer = pWriter;
    }
    
    /**
     * Writes the style names, separated by comma, to the JsonGenerator which writes this to the transmitted JSON.
     * 
     * {@inheritDoc}
     */
    public void serializeAsField(
        Object bean,
        JsonGenerator gen,
        SerializerProvider prov
    ) throws Exception 
    {
        Object value = writer.get(bean);
        
        // If the value is not a Style, including null, the field is omitted entirely rather than
        // written as null.
        if (value instanceof Style)
        {
            Style style = (Style)value;
            
            gen.writeFieldName(writer.getName());
            // Names are joined with commas, e.g. names "a" and "b" give "a,b".
            gen.writeObject(StringUtil.concat(",", style.getStyleNames()));
        }
    }
}
