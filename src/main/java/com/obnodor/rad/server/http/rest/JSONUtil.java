/*
 * Offers static helpers for turning JSON into objects and back with one shared set of lenient
 * Jackson settings, plus pretty printing for display. Every read goes through the same path: a
 * representation's stream is read fully into bytes, and the bytes are parsed by a freshly made
 * mapper. Missing or empty input gives null at every step instead of an error. Pretty printing
 * never fails: invalid input is returned unchanged.
 */
package com.obnodor.rad.server.http.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;

import org.restlet.representation.Representation;

/**
 * The <code>JSONUtil</code> converts JSON text from and to objects with the settings of the REST
 * server: unknown properties are accepted and empty beans and dates are written without failure
 * (dates as time stamps). The special writers for UI resources are added per response by the
 * resources (see <code>ApplicationResource.updateMapper</code>).
 */
public final class JSONUtil
{
	/**
	 * Invisible constructor, because <code>JSONUtil</code> is a utility class.
	 */
	private JSONUtil()
	{
	}
	
	/**
	 * Creates a new {@link ObjectMapper} with the settings of the REST server.
	 * 
	 * @return the object mapper
	 */
	public static ObjectMapper createObjectMapper()
	{
		ObjectMapper mapper = new ObjectMapper();
		
		// Unknown JSON properties are skipped instead of failing, so clients may send fields the
		// target class lacks.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Objects without serializable properties are written as empty JSON objects instead of
		// throwing.
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
		// Comments in incoming JSON are accepted, which standard JSON does not allow.
		mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		
		return mapper;
	}
	
	/**
	 * Reads an object of the given class from a JSON representation.
	 * 
	 * @param <T> the type of the object
	 * @param pRepresentation the representation with JSON content
	 * @param pClass the class of the object
	 * @return the object or <code>null</code> if the representation is <code>null</code> or empty
	 * @throws IOException if the content can not be read or is no valid JSON for the class
	 */
	public static <T> T getObject(Representation pRepresentation, Class<T> pClass) throws IOException
	{
		// An unavailable representation counts as empty and gives null without touching its
		// stream.
		if (pRepresentation == null || !pRepresentation.isAvailable())
		{
			return null;
		}
		
		InputStream stream = pRepresentation.getStream();
		
		if (stream == null)
		{
			return null;
		}
		
		// The stream is closed in every case, including when parsing throws.
		try
		{
			return read(stream, pClass);
		}
		finally
		{
			stream.close();
		}
	}
	
	/**
	 * Reads a JSON representation as plain object: an object becomes a {@link java.util.Map}, an
	 * array a {@link java.util.List}, a text a {@link String} and so on.
	 * 
	 * @param pRepresentation the representation with JSON content
	 * @return the object or <code>null</code> if the representation is <code>null</code> or empty
	 * @throws IOException if the content can not be read or is no valid JSON
	 */
	public static Object getObject(Representation pRepresentation) throws IOException
	{
		return getObject(pRepresentation, Object.class);
	}
	
	/**
	 * Reads an object of the given class from JSON content.
	 * 
	 * @param <T> the type of the object
	 * @param pContent the JSON content (UTF-8)
	 * @param pClass the class of the object
	 * @return the object or <code>null</code> if the content is <code>null</code> or empty
	 * @throws IOException if the content is no valid JSON for the class
	 */
	public static <T> T getObject(byte[] pContent, Class<T> pClass) throws IOException
	{
		// Null or zero-length content gives null, so a request with an empty body reads as null
		// rather than as a parse error.
		if (pContent == null || pContent.length == 0)
		{
			return null;
		}
		
		// A new mapper is made on every call, so settings added to a mapper elsewhere never affect
		// these reads.
		return createObjectMapper().readValue(pContent, pClass);
	}
	
	/**
	 * Formats JSON text with indentation, one property per line.
	 * 
	 * @param pJson the JSON text
	 * @return the formatted text, or the given text if it is no valid JSON
	 */
	public static String prettyJson(String pJson)
	{
		// Null or blank text is returned unchanged without parsing.
		if (pJson == null || pJson.trim().length() == 0)
		{
			return pJson;
		}
		
		try
		{
			// This mapper uses Jackson's default settings instead of createObjectMapper, so input
			// with comments is not parsed here and comes back unchanged.
			ObjectMapper mapper = new ObjectMapper();
			
			// Parsing into Object gives maps, lists and plain values, which keeps the property
			// order of the text when it is written again.
			Object oJson = mapper.readValue(pJson, Object.class);
			
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(oJson);
		}
		catch (IOException ioe)
		{
			return pJson;
		}
	}
	
	/**
	 * Reads an object of the given class from a JSON stream. An empty stream gives
	 * <code>null</code>.
	 * 
	 * @param <T> the type of the object
	 * @param pStream the stream
	 * @param pClass the class of the object
	 * @return the object or <code>null</code>
	 * @throws IOException if the content is no valid JSON for the class
	 */
	private static <T> T read(InputStream pStream, Class<T> pClass) throws IOException
	{
		// The whole stream is buffered in memory so the byte overload can treat zero bytes as
		// empty input and return null.
		byte[] byContent = pStream.readAllBytes();
		
		return getObject(byContent, pClass);
	}
	
}	// JSONUtil
