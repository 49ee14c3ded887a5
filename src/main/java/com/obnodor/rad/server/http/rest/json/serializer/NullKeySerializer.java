package com.obnodor.rad.server.http.rest.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * This is a specialized serializer only responsible for "serializing" {@code null} valued keys in JSON objects. 
 */
public class NullKeySerializer extends StdSerializer<Object>
{
	/**
	 * Creates a specialized serializer for {@code null} valued keys in JSON objects.
	 */
	public NullKeySerializer()
	{
		// Delegates with a null type, so the serializer is bound only by where it is registered.
		this(null);
	}
	
	/**
	 * Creates a specialized serializer for {@code null} valued keys in JSON objects.
	 * 
	 * @param pType a generic type
	 */
	public NullKeySerializer(Class<Object> pType) 
	{
		super(pType);
	}
	
	/**{@inheritDoc}*/
	@Override
	public void serialize(
		Object nullKey,
		JsonGenerator jsonGenerator,
		SerializerProvider unused
	) throws IOException, JsonProcessingException 
	{
		// Writes a field name, not a value, because Jackson calls this in key position; a map's
		// null key becomes the literal "NULL-key", and two null-keyed maps never differ by key.
		jsonGenerator.writeFieldName("NULL-key");		
	}
}
