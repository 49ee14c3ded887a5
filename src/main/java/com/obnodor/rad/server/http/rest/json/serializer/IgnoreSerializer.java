package com.obnodor.rad.server.http.rest.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializer that handles special cases, that will be set to null.
 *
 */
public class IgnoreSerializer extends StdSerializer
{
    /**
     * Creates IgnoreSerializer for the given type.
     *
     * @param pType Type to be serialized to null.
     */
    public IgnoreSerializer(Class pType)
    {
        // Whatever value of this type is given, the output is a JSON null.
        super(pType);
    }

    @Override
    public void serialize(Object obj, JsonGenerator gen, SerializerProvider prov)
        throws IOException, JsonProcessingException
    {
        // The value is never inspected, so its getters are not called and no exception from them
        // can occur.
        gen.writeNull();
    }
}
