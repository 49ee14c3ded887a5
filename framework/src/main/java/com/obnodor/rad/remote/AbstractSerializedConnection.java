/*
 * Carries the client side of the remote protocol. Each command becomes one request array, the
 * command name followed by its arguments, written through the serializer. Subclasses supply the
 * request and response streams. send reads back a three-element response, applies any server
 * properties to the connection info, then throws the server's error or returns the result. The
 * open and openSub methods store the returned session id, which call, setNewPassword,
 * setAndCheckAlive and close then send as their first argument.
 */
package com.obnodor.rad.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jvx.rad.remote.CommunicationException;
import jvx.rad.remote.ConnectionInfo;
import jvx.rad.remote.IConnection;

/**
 * The <code>AbstractSerializedConnection</code> is an {@link IConnection} that sends each request
 * as serialized objects over a stream and reads the serialized response. A request is the command
 * name followed by its arguments (one <code>Object[]</code>); a response is
 * <code>Object[] {result, error, session properties}</code>. Sub classes open the streams of
 * one request, e.g. an HTTP request.
 */
public abstract class AbstractSerializedConnection implements IConnection
{
	/** the command to open a master session: application, properties, timeout. */
	public static final String CMD_OPEN = "open";
	
	/** the command to open a sub session: master id, life-cycle name, properties. */
	public static final String CMD_OPENSUB = "openSub";
	
	/** the command to execute calls: id, properties, timeout, objects, methods, parameters. */
	public static final String CMD_CALL = "call";
	
	/** the command to change the password: id, old password, new password. */
	public static final String CMD_SETNEWPASSWORD = "setNewPassword";
	
	/** the command to check a session: id. */
	public static final String CMD_ALIVE = "alive";
	
	/** the command to close a session: id. */
	public static final String CMD_CLOSE = "close";
	
	/** the serializer. */
	private final ISerializer serializer;
	
	/**
	 * Creates a new <code>AbstractSerializedConnection</code>.
	 * 
	 * @param pSerializer the serializer, <code>null</code> for a {@link UniversalSerializer}
	 */
	protected AbstractSerializedConnection(ISerializer pSerializer)
	{
		// A null serializer is replaced here, so serializer is never null afterwards.
		serializer = pSerializer == null ? new UniversalSerializer() : pSerializer;
	}
	
	/**
	 * Starts a request and gets the stream to write it to.
	 * 
	 * @return the request stream
	 * @throws Throwable if the server can not be reached
	 */
	protected abstract OutputStream getOutputStream() throws Throwable;
	
	/**
	 * Gets the response stream of the current request, after the request was written.
	 * 
	 * @return the response stream
	 * @throws Throwable if the server can not be reached
	 */
	protected abstract InputStream getInputStream() throws Throwable;
	
	/**
	 * Gets the serializer.
	 * 
	 * @return the serializer
	 */
	public ISerializer getSerializer()
	{
		return serializer;
	}
	
	/**
	 * Sends a command and reads the response.
	 * 
	 * @param pConnectionInfo the connection info whose properties the response updates, or <code>null</code>
	 * @param pCommand the command
	 * @param pArguments the arguments
	 * @return the result
	 * @throws Throwable the error of the server, or a {@link CommunicationException}
	 */
	@SuppressWarnings("unchecked")
	protected synchronized Object send(ConnectionInfo pConnectionInfo, String pCommand, Object... pArguments) throws Throwable
	{
		// Example: send(info, CMD_ALIVE, id) builds {"alive", id}. The command is always element
		// 0.
		Object[] request = new Object[pArguments.length + 1];
		
		request[0] = pCommand;
		System.arraycopy(pArguments, 0, request, 1, pArguments.length);
		
		Object oResponse;
		
		try
		{
			// The request stream is closed before the response stream is asked for. Subclasses
			// rely on this order, because getInputStream reads the state that getOutputStream set
			// up. send is synchronized so two requests never share that state.
			OutputStream os = getOutputStream();
			
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(os));
			
			serializer.write(dos, request);
			
			dos.flush();
			os.close();
			
			InputStream is = getInputStream();
			
			try
			{
				oResponse = serializer.read(new DataInputStream(new BufferedInputStream(is)));
			}
			finally
			{
				is.close();
			}
		}
		catch (CommunicationException ce)
		{
			// A CommunicationException from the streams or the serializer is rethrown as it is, so
			// it is never wrapped twice.
			throw ce;
		}
		catch (Throwable th)
		{
			// Any other failure, such as an unreachable server, bad HTTP status or serializer
			// error, becomes a CommunicationException. HttpConnection.open retries only on that
			// type.
			throw new CommunicationException("Communication with the server failed!", th);
		}
		
		// Anything other than an array of exactly three elements is rejected before any element is
		// used.
		if (!(oResponse instanceof Object[]) || ((Object[])oResponse).length != 3)
		{
			throw new CommunicationException("Invalid response of the server!");
		}
		
		Object[] response = (Object[])oResponse;
		
		// Server properties are applied before the error is thrown, so the connection info is
		// updated even when the call fails.
		if (pConnectionInfo != null && response[2] instanceof Map)
		{
			pConnectionInfo.applyServerProperties((Map<String, Object>)response[2]);
		}
		
		// The server's own exception reaches the caller unwrapped. Only a Throwable in element 1
		// counts as an error.
		if (response[1] instanceof Throwable)
		{
			throw (Throwable)response[1];
		}
		
		return response[0];
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void open(ConnectionInfo pConnectionInfo) throws Throwable
	{
		Object oId = send(pConnectionInfo, CMD_OPEN, pConnectionInfo.getApplicationName(), pConnectionInfo.takeChangedProperties(), 
				          pConnectionInfo.getTimeout());
		
		// A session without an id could not be used by the later commands, so opening fails here.
		if (oId == null)
		{
			throw new CommunicationException("The server sent no session id!");
		}
		
		pConnectionInfo.setConnectionId(oId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void openSub(ConnectionInfo pMasterConnectionInfo, ConnectionInfo pSubConnectionInfo, String pLifeCycleName) throws Throwable
	{
		Object oId = send(pSubConnectionInfo, CMD_OPENSUB, pMasterConnectionInfo.getConnectionId(), pLifeCycleName, 
				          pSubConnectionInfo.takeChangedProperties());

		if (oId == null)
		{
			throw new CommunicationException("The server sent no session id!");
		}
		
		pSubConnectionInfo.setConnectionId(oId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object[] call(ConnectionInfo pConnectionInfo, String[] pObjectNames, String[] pMethodNames, Object[][] pParameters) throws Throwable
	{
		return (Object[])send(pConnectionInfo, CMD_CALL, pConnectionInfo.getConnectionId(), pConnectionInfo.takeChangedProperties(), 
				              pConnectionInfo.getTimeout(), pObjectNames, pMethodNames, pParameters);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setNewPassword(ConnectionInfo pConnectionInfo, String pOldPassword, String pNewPassword) throws Throwable
	{
		send(pConnectionInfo, CMD_SETNEWPASSWORD, pConnectionInfo.getConnectionId(), pOldPassword, pNewPassword);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean setAndCheckAlive(ConnectionInfo pConnectionInfo) throws Throwable
	{
		// Any result other than Boolean.TRUE, including null, reads as "not alive".
		return Boolean.TRUE.equals(send(pConnectionInfo, CMD_ALIVE, pConnectionInfo.getConnectionId()));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void close(ConnectionInfo pConnectionInfo) throws Throwable
	{
		// No connection info is passed, so properties in the close response are not applied.
		send(null, CMD_CLOSE, pConnectionInfo.getConnectionId());
	}
	
}	// AbstractSerializedConnection
