/*
 * Flattens a Map-valued bean property into the enclosing JSON object when Jackson serializes it.
 * serializeAsField reads the value through the wrapped writer and writes each map entry as a field
 * of its own. A value that is not a map falls back to a single field under the property's own
 * name.
 */
package com.obnodor.rad.server.http.rest.json.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

import java.util.Map;

/**
 * The {@link GenericPropertyWriter} writes the generic properties of a cell editor (a
 * <code>Map</code> of property name and value) as fields of the cell editor itself, instead of a
 * nested <code>properties</code> object. Properties with <code>null</code> values are left out,
 * as is the whole property if it is <code>null</code> or empty. A value which is no
 * <code>Map</code> is written as usual.
 */
public class GenericPropertyWriter extends BeanPropertyWriter
{
	/** underlying writer being modified by this modification. */
	private final BeanPropertyWriter writer;
	
	/**
	 * Constructs a <code>GenericPropertyWriter</code>.
	 * 
	 * @param pWriter the {@link BeanPropertyWriter} which reads the property
	 */
	public GenericPropertyWriter(BeanPropertyWriter pWriter)
	{
		super(pWriter);
		// The wrapped writer is kept so that it can read the value and supply the name in
		// serializeAsField.
		writer = pWriter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serializeAsField(Object pBean, JsonGenerator pGenerator, SerializerProvider pProvider) throws Exception
	{
		// Reads the raw value; the wrapped writer's own serializer is not applied.
		Object value = writer.get(pBean);
		
		if (value instanceof Map<?, ?>)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
			{
				// Entries with a null key or a null value are skipped, so an empty map writes no
				// field at all; for example {a=1, b=null} writes only a: 1.
				if (entry.getKey() != null && entry.getValue() != null)
				{
					// Keys become field names through String.valueOf, so a non-string key such as
					// 5 becomes the field "5".
					pGenerator.writeFieldName(String.valueOf(entry.getKey()));
					pProvider.defaultSerializeValue(entry.getValue(), pGenerator);
				}
			}
		}
		else if (value != null)
		{
			// A null value writes nothing, not even a null field.
			pGenerator.writeFieldName(writer.getName());
			pProvider.defaultSerializeValue(value, pGenerator);
		}
	}
	
}	// GenericPropertyWriter
