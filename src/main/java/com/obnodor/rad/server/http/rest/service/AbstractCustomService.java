/*
 * Serves POST requests that call custom actions: post reads the application, action and parameter
 * from the route, asks the subclass for a delegate, hands it the posted values and turns its
 * return value into a response. Actions may open sessions through createSession; their ids are
 * collected in a list held by this resource and all destroyed in doRelease. Errors are mapped to
 * HTTP status codes and not thrown on, and a missing delegate gives 404.
 */
package com.obnodor.rad.server.http.rest.service;

import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.http.rest.JSONUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.io.IFileHandle;
import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.ISession;

import org.restlet.data.Disposition;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;

/**
 * The <code>AbstractCustomService</code> is the base class of the REST services which call custom
 * actions ({@link ICustomServicePostDelegate}). The route variables are <code>APPNAME</code>
 * (application), <code>ACTION</code> (action) and optionally <code>PARAMETER</code> (rest of the
 * path). The posted JSON object or form is handed to the action, the result is sent back.
 * Sessions created by an action live until the request is finished.
 */
public abstract class AbstractCustomService extends ServerResource
{
	/** the ids of the sessions created during the request. */
	private List<Object> liSessionIds = new ArrayList<Object>();
	
	/**
	 * Gets the action for an application and action name.
	 * 
	 * @param pApplicationName the application name
	 * @param pAction the action name
	 * @return the action or <code>null</code> if no action is registered
	 */
	protected abstract ICustomServicePostDelegate getDelegate(String pApplicationName, String pAction);
	
	/**
	 * Calls the requested action.
	 * 
	 * @param pEntity the posted content
	 * @return the result of the action
	 */
	@Post
	public Representation post(Representation pEntity)
	{
		// Route variables arrive URL-encoded and are decoded first; a missing variable stays null.
		String sApplicationName = decode(getAttribute("APPNAME"));
		String sAction = decode(getAttribute("ACTION"));
		String sParameter = decode(getAttribute("PARAMETER"));
		
		// The delegate lookup is skipped when the application or action is null or empty, so
		// getDelegate never sees empty names from here.
		ICustomServicePostDelegate delegate = StringUtil.isEmpty(sApplicationName) || StringUtil.isEmpty(sAction) ? null : getDelegate(sApplicationName, sAction);
		
		if (delegate == null)
		{
			// A missing route variable and an unknown action both give 404 with no body.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Action not found!");
			return null;
		}
		
		try
		{
			// An empty parameter is passed as null. getInput runs before the call, so unreadable
			// content or JSON that is no object fails through the Throwable branch with status
			// 500.
			return createResult(delegate.call(this, sApplicationName, sAction, StringUtil.isEmpty(sParameter) ? null : sParameter, getInput(pEntity)));
		}
		catch (SecurityException se)
		{
			// A SecurityException is caught ahead of Throwable, logged at debug level and answered
			// with 403 and its message.
			LoggerFactory.getInstance(getClass()).debug(se);
			
			setStatus(Status.CLIENT_ERROR_FORBIDDEN, se.getMessage());
			return null;
		}
		catch (Throwable th)
		{
			// Any other failure, including one from createResult, is logged as an error and
			// answered with 500 and the exception message, which may be null.
			LoggerFactory.getInstance(getClass()).error(th);
			
			setStatus(Status.SERVER_ERROR_INTERNAL, th.getMessage());
			return null;
		}
	}
	
	/**
	 * Creates a session of an application. The user is authenticated by the security manager of
	 * the application, so creating a session checks whether the user exists and the password is
	 * correct. The session is closed when the request is finished.
	 * 
	 * @param pApplicationName the application name
	 * @param pUserName the user name
	 * @param pPassword the password
	 * @return the session
	 * @throws Throwable if the authentication fails or the session can not be created
	 */
	public ISession createSession(String pApplicationName, String pUserName, String pPassword) throws Throwable
	{
		// The credentials go into the connection properties of the master session; checking them
		// happens when the server creates the session.
		Map<String, Object> mpProperties = new HashMap<String, Object>();
		mpProperties.put(IConnectionConstants.APPLICATION, pApplicationName);
		mpProperties.put(IConnectionConstants.USERNAME, pUserName);
		mpProperties.put(IConnectionConstants.PASSWORD, pPassword);
		
		Server server = Server.getInstance();
		
		// If createMasterSession throws, no id is recorded and the exception propagates to the
		// calling action.
		Object oId = server.createMasterSession(pApplicationName, mpProperties, null);
		
		// The list is locked because doRelease copies and clears it under the same lock.
		synchronized (liSessionIds)
		{
			liSessionIds.add(oId);
		}
		
		// The id is recorded before this lookup, so the session is still destroyed in doRelease if
		// the lookup fails.
		return server.getSessionManager().get(oId);
	}
	
	/**
	 * Closes the sessions which were created during the request.
	 */
	@Override
	protected void doRelease()
	{
		List<Object> liIds;
		
		// The ids are copied and the list cleared under the lock, and the sessions are destroyed
		// outside it, so destroySession never runs while the list is locked.
		synchronized (liSessionIds)
		{
			liIds = new ArrayList<Object>(liSessionIds);
			
			liSessionIds.clear();
		}
		
		for (Object oId : liIds)
		{
			// Sessions are destroyed in the order in which they were created.
			Server.getInstance().destroySession(oId);
		}
		
		// The superclass release runs only after the sessions have been destroyed.
		super.doRelease();
	}
	
	/**
	 * Gets the posted values: the properties of a JSON object or the fields of a form.
	 * 
	 * @param pEntity the posted content
	 * @return the values, an empty map if nothing was posted
	 * @throws IOException if the content can not be read
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getInput(Representation pEntity) throws IOException
	{
		// The map starts empty, so a missing or unavailable entity yields an empty map, not null.
		Map<String, Object> mpInput = new HashMap<String, Object>();
		
		if (pEntity != null && pEntity.isAvailable())
		{
			// The true flag makes the media type comparison ignore parameters such as the charset.
			if (MediaType.APPLICATION_WWW_FORM.equals(pEntity.getMediaType(), true))
			{
				for (Parameter param : new Form(pEntity))
				{
					// A repeated form field keeps only its last value, since put replaces the
					// earlier ones.
					mpInput.put(param.getName(), param.getValue());
				}
			}
			else
			{
				// Everything not sent as a form is parsed as JSON, whatever its media type.
				Object oInput = JSONUtil.getObject(pEntity);
				
				// A JSON object is copied into the map, a null result leaves the map empty, and
				// any other value, such as an array, is rejected.
				if (oInput instanceof Map)
				{
					mpInput.putAll((Map<String, Object>)oInput);
				}
				else if (oInput != null)
				{
					throw new IllegalArgumentException("The posted content is no JSON object!");
				}
			}
		}
		
		return mpInput;
	}
	
	/**
	 * Creates the representation of the result of an action.
	 * 
	 * @param pResult the result
	 * @return the representation, <code>null</code> for no result
	 * @throws IOException if the result can not be converted
	 */
	private Representation createResult(Object pResult) throws IOException
	{
		if (pResult == null)
		{
			// A null result from the action becomes 204 No Content.
			setStatus(Status.SUCCESS_NO_CONTENT);
			return null;
		}
		
		if (pResult instanceof byte[])
		{
			// A byte array is sent raw as an octet stream.
			return new ByteArrayRepresentation((byte[])pResult, MediaType.APPLICATION_OCTET_STREAM);
		}
		
		if (pResult instanceof IFileHandle)
		{
			IFileHandle fh = (IFileHandle)pResult;
			
			// The stream and length come from the file handle, and the length is given as the size
			// of the representation.
			InputRepresentation rep = new InputRepresentation(fh.getInputStream(), MediaType.APPLICATION_OCTET_STREAM, fh.getLength());
			
			// Without a file name no disposition is set, so the client gets no suggested file
			// name.
			if (fh.getFileName() != null)
			{
				Disposition disp = new Disposition(Disposition.TYPE_ATTACHMENT);
				disp.setFilename(fh.getFileName());
				
				rep.setDisposition(disp);
			}
			
			return rep;
		}
		
		// Any other result, such as a map or bean, is written as JSON with a mapper newly created
		// by JSONUtil on each call.
		return new StringRepresentation(JSONUtil.createObjectMapper().writeValueAsString(pResult), MediaType.APPLICATION_JSON);
	}
	
	/**
	 * Decodes a route variable.
	 * 
	 * @param pValue the encoded value
	 * @return the decoded value or <code>null</code>
	 */
	private static String decode(String pValue)
	{
		// Reference.decode undoes percent-encoding, and null passes through so that missing route
		// variables stay null.
		return pValue != null ? Reference.decode(pValue) : null;
	}
	
}	// AbstractCustomService
