package com.obnodor.rad.server.http.rest.json.serializer.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;

import java.math.BigDecimal;

/**
 * The {@link BigDecimalAsStringPropertyWriter} ensures that any BigDecimal objects
 * are serialized as <code>Strings</code>.
 * 
 *
 */
public class BigDecimalAsStringPropertyWriter extends BeanPropertyWriter
{
	/** underlying writer being modified by this modification */
	final private BeanPropertyWriter writer;
	
	/**
	 * Constructs a BigDecimalAsStringPropertyWriter
	 * 
	 * @param pWriter the {@link BeanPropertyWriter} to delegate the serialization to.
	 */
	public BigDecimalAsStringPropertyWriter(BeanPropertyWriter pWriter)
	{
		super(pWriter);
		writer = pWriter;
	}

	/**
	 * {@inheritDoc}
	 * BigDecimal values are written as plain strings, all other values
	 * are serialized by the underlying writer.
	 */
	@Override
	public void serializeAsField(Object bean, JsonGenerator gen,
			SerializerProvider prov) throws Exception
	{
		// The value is read once, and the delegate serializes it again only when it is not a
		// BigDecimal.
		Object value = writer.get(bean);
		
		if (value instanceof BigDecimal)
		{
			// toPlainString avoids exponent notation, e.g. 1E+3 is written as "1000", and as a
			// string it keeps full precision for JSON clients.
			gen.writeStringField(writer.getName(), ((BigDecimal)value).toPlainString());
		}
		else 
		{
			// Null and all other types keep the delegate's normal handling, including any null
			// suppression.
			writer.serializeAsField(bean, gen, prov);
		}
	}
}
