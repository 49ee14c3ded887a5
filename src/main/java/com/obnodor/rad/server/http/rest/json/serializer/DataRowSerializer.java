package com.obnodor.rad.server.http.rest.json.serializer;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.obnodor.rad.server.http.rest.MobileLauncher;

import java.io.IOException;

import jvx.rad.model.IDataRow;

/**
 * Serializes IDataRow objects.
 *
 */
public class DataRowSerializer extends StdSerializer<IDataRow>
{
	/** the launcher used to resolve data row names. */
	private MobileLauncher launcher;

	/**
	 * Constructs the customized serializer for data rows.
	 *
	 * @param pLauncher the REST service used for serialization.
	 */
	public DataRowSerializer(MobileLauncher pLauncher)
	{
		// No handled type is passed, so Jackson cannot infer it; the serializer must be registered
		// explicitly for IDataRow.
		super((Class) null);
		launcher = pLauncher;
	}

	/**{@inheritDoc}*/
	public void serialize(IDataRow dr, JsonGenerator generator, SerializerProvider pSP) throws IOException, JsonGenerationException
    {
		// Writes the launcher's name for the row instead of its contents, so the client refers to
		// rows by name.
		String rowId = launcher.getDataRowName(dr);
		generator.writeString(rowId);
    }
}
