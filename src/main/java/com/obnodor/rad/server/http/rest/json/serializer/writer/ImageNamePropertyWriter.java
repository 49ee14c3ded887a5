package com.obnodor.rad.server.http.rest.json.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.obnodor.rad.ui.web.impl.WebImage;

/**
 * The ImageNamePropertyWriter writes an array of image names to a JSON.
 */
public class ImageNamePropertyWriter extends BeanPropertyWriter 
{
    /** the property writer containing all images that will be transmitted to the client. */
    private final BeanPropertyWriter writer; 
    
    /**
     * Creates the ImageNamePropertyWriter with a local instance.
     * 
     * @param pWriter the local instance.
     */
    public ImageNamePropertyWriter(BeanPropertyWriter pWriter)
    { 
    	super(pWriter);
    	writer = pWriter;
    }
    
    /**
     * Writes an array of images to the JsonGenerator which writes this to the transmitted JSON.
     * 
     * {@inheritDoc}
     */
    public void serializeAsField(
    	Object bean,
    	JsonGenerator gen,
		SerializerProvider prov
	) throws Exception 
    {
    	// Reads through the wrapped writer, so the original getter is used.
    	Object value = writer.get(bean);
    	
        // Arrays become a JSON array with each name mapped; any other value is cast to String, so
        // a non-String throws ClassCastException.
        if (value instanceof String[])
        {
        	String[] array = (String[])value;
        	
            gen.writeArrayFieldStart(writer.getName());
            
            for (int i = 0; i < array.length; i++)
            {
                // Each element is mapped separately, keeping the array's order and length.
                gen.writeString(WebImage.getImageMapping(array[i]));
            }
            
            gen.writeEndArray();
        }
        else
        {
        	// A null value is passed on to the mapping as is.
        	gen.writeStringField(writer.getName(), WebImage.getImageMapping((String)value));
        }
    }
}
