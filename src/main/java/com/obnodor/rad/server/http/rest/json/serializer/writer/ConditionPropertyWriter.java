package com.obnodor.rad.server.http.rest.json.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

/**
 * The ConditionPropertyWriter is responsible to handle the serialization of condition fields. 
 * It mainly just adds type information of the actual condition object.
 */
public class ConditionPropertyWriter extends BeanPropertyWriter 
{
    /**
     * Creates the ConditionPropertyWriter with a local instance.
     * 
     * @param pWriter the local instance.
     */
    public ConditionPropertyWriter(BeanPropertyWriter pWriter)
    {
    	// Keeps the wrapped property's metadata, but its own value is never written.
    	super(pWriter);
    }
    
    /**
     * Writes the condition type as value.
     * 
     * {@inheritDoc}
     */
    public void serializeAsField(
    	Object bean,
		JsonGenerator gen,
		SerializerProvider prov
	) throws Exception
    {
        // Outputs the condition's simple class name as "type" instead of the property's value,
        // e.g. "type":"Equals" for a class named Equals.
        gen.writeFieldName("type");
        gen.writeObject(bean.getClass().getSimpleName());
    }
}
