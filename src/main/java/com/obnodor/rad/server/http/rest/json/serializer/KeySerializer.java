package com.obnodor.rad.server.http.rest.json.serializer;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import jvx.rad.ui.event.Key;

/**
 * Serializes Key objects.
 *
 */
public class KeySerializer extends StdSerializer<Key>
{
    /**
     * Constructs the customized serializer for Key.
     */
    public KeySerializer()
    {
        // No handled type is passed, so registration must name Key explicitly.
        super((Class) null);
    }

    /**
     * Serialize the value to the string "keychar;keycode;modifiers".
     *
     * @param pKey the object to serialize
     * @param pGenerator the json generator
     * @param pSP the serializer provider
     * @throws IOException if an I/O error occurs
     * @throws JsonGenerationException the json generation exception
     */
    public void serialize(Key pKey, JsonGenerator pGenerator, SerializerProvider pSP)
        throws IOException, JsonGenerationException
    {
        // The leading empty string forces string concatenation; otherwise the char would be added
        // numerically to the key code. Example: 'a', 65, 0 gives "a;65;0".
        pGenerator.writeString("" + pKey.getKeyChar() + ";" + pKey.getKeyCode() + ";" + pKey.getModifiers());
    }
}
