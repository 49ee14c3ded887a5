package com.obnodor.rad.server.http.rest.service;

import java.util.Map;

/**
 * An <code>ICustomServicePostDelegate</code> implements a custom action of the REST server. It is
 * registered for an application and an action name at a service (see
 * {@link AdminService#register(String, String, ICustomServicePostDelegate)} and
 * {@link UserService#register(String, String, ICustomServicePostDelegate)}) and is called for
 * every POST request to <code>/&lt;application&gt;/&lt;zone&gt;/&lt;action&gt;[/&lt;parameter&gt;]</code>.
 * The delegate authenticates the caller itself, e.g. with
 * {@link AbstractCustomService#createSession(String, String, String)}.
 */
public interface ICustomServicePostDelegate
{
	/**
	 * Performs the action.
	 * 
	 * @param pService the service which handles the request (gives access to the query and to
	 *                 sessions)
	 * @param pApplicationName the name of the application
	 * @param pAction the name of the action
	 * @param pParameter the rest of the path after the action, or <code>null</code>
	 * @param pInput the posted values (JSON object or form), never <code>null</code>
	 * @return the result: <code>null</code> for no content, a <code>byte[]</code> or a file handle
	 *         for binary content, any other object is sent as JSON
	 * @throws Throwable if the action fails; a {@link SecurityException} is sent as
	 *                   <code>403 Forbidden</code>
	 */
	public Object call(AbstractCustomService pService, String pApplicationName, String pAction, String pParameter, Map<String, Object> pInput) throws Throwable;
	
}	// ICustomServicePostDelegate
