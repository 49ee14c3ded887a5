/*
 * Reads one serialized Object[] command per POST and dispatches on its first element to the
 * matching Server call. It always answers with a three-element array of result, error and client
 * properties. The HttpContext is current only while the command runs. Properties are fetched
 * afterwards for the session that the command named or created, and only if that session is still
 * alive. Any failure in the command is returned to the client as the error, not as an HTTP error
 * status.
 */
package com.obnodor.rad.server.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.obnodor.rad.remote.AbstractSerializedConnection;
import com.obnodor.rad.remote.ISerializer;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.Server;
import com.obnodor.util.log.LoggerFactory;

/**
 * The <code>ServletServer</code> is the HTTP entry of the {@link Server} of the web application, for
 * clients with a {@link com.obnodor.rad.remote.http.HttpConnection} to its url (usually
 * <code>/services/Server</code>). Each POST request holds one serialized command of an
 * {@link AbstractSerializedConnection} (the command name followed by its arguments); the response is
 * <code>Object[] {result, error, session properties}</code>. Every application of the configuration
 * directory is served.
 */
public class ServletServer extends HttpServlet
{
	/** the serializer of requests and responses. */
	private final ISerializer serializer = new UniversalSerializer();
	
	/**
	 * Executes the command of a client and sends the response.
	 * 
	 * @param pRequest the request with the serialized command
	 * @param pResponse the response
	 * @throws IOException if the response can not be sent
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
	{
		Server server = Server.getInstance();
		
		Object oResult = null;
		Throwable thError = null;
		Object oSessionId = null;
		
		HttpContext context = new HttpContext(pRequest, pResponse);
		
		try
		{
			// Element 0 is the command name; the remaining elements are its arguments in the order
			// passed below.
			Object[] request = (Object[])serializer.read(new DataInputStream(new BufferedInputStream(pRequest.getInputStream())));
			
			String sCommand = (String)request[0];
			
			if (AbstractSerializedConnection.CMD_OPEN.equals(sCommand))
			{
				// Passes the string, map and integer of the request in order. The returned value
				// serves both as the result and as the new session's id for fetching properties.
				oResult = server.createMasterSession((String)request[1], (Map<String, Object>)request[2], (Integer)request[3]);
				oSessionId = oResult;
			}
			else if (AbstractSerializedConnection.CMD_OPENSUB.equals(sCommand))
			{
				oResult = server.createSubSession(request[1], (String)request[2], (Map<String, Object>)request[3]);
				oSessionId = oResult;
			}
			else if (AbstractSerializedConnection.CMD_CALL.equals(sCommand))
			{
				oSessionId = request[1];
				// Layout: session id, a map, an integer, two string arrays and a two-dimensional
				// object array.
				oResult = server.execute(oSessionId, (Map<String, Object>)request[2], (Integer)request[3], 
						                 (String[])request[4], (String[])request[5], (Object[][])request[6]);
			}
			else if (AbstractSerializedConnection.CMD_SETNEWPASSWORD.equals(sCommand))
			{
				oSessionId = request[1];
				server.changePassword(oSessionId, (String)request[2], (String)request[3]);
			}
			else if (AbstractSerializedConnection.CMD_ALIVE.equals(sCommand))
			{
				oSessionId = request[1];
				oResult = Boolean.valueOf(server.setAndCheckAlive(oSessionId));
			}
			else if (AbstractSerializedConnection.CMD_CLOSE.equals(sCommand))
			{
				// oSessionId stays null here, so no properties are fetched for the closed session.
				server.destroySession(request[1]);
			}
			else
			{
				// Caught below like any other failure and sent back as the error.
				throw new IllegalArgumentException("Unknown command '" + sCommand + "'!");
			}
		}
		catch (Throwable th)
		{
			// Throwable is caught, so Errors are also returned to the client; they are logged at
			// debug level only.
			LoggerFactory.getInstance(ServletServer.class).debug(th);
			
			thError = th;
		}
		finally
		{
			// Released before the response is written, so the thread's previous context is current
			// again.
			context.release();
		}
		
		Map<String, Object> mpProperties = null;
		
		// Properties are sent only for a live session. After CMD_CLOSE, or an open that failed,
		// the id is null and the map stays null.
		if (oSessionId != null && server.setAndCheckAlive(oSessionId))
		{
			mpProperties = server.getClientProperties(oSessionId);
		}
		
		pResponse.setContentType("application/octet-stream");
		
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(pResponse.getOutputStream()));
		
		try
		{
			try
			{
				// If this fails, the fallback writes no result and flattens the error to a
				// RuntimeException carrying the command's error text, or the write failure's text
				// if there was no error.
				serializer.write(dos, new Object[] {oResult, thError, mpProperties});
			}
			catch (Exception e)
			{
				//the serializer writes nothing of an object that it can't serialize
				serializer.write(dos, new Object[] {null, new RuntimeException(thError != null ? thError.toString() : e.toString()), mpProperties});
			}
		}
		catch (Exception e)
		{
			// Wrapped so that doPost keeps its IOException signature.
			throw new IOException(e);
		}
		
		// Needed because the stream is buffered; without it the response may stay unsent.
		dos.flush();
	}
	
}	// ServletServer
