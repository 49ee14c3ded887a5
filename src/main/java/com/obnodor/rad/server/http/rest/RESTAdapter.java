/*
 * Builds the Restlet router of the REST application: the admin and user zones go to ServerResource
 * classes, the data and action zones to two ObjectRestlet instances. For each request an
 * ObjectRestlet checks basic credentials, opens a master session with them plus a sub session for
 * the life-cycle object, switches the thread's context class loader, and calls the storage or
 * action through Server.execute. The result is written as JSON, failures are mapped to HTTP status
 * codes, and the master session is always destroyed and the class loader restored afterwards.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.http.rest.service.AdminService;
import com.obnodor.rad.server.http.rest.service.UserService;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.Equals;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.ISession;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Language;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;
import org.restlet.routing.Variable;

/**
 * The <code>RESTAdapter</code> is the REST application which gives access to the server objects
 * of the applications. The routes are (zone names are configurable with the context parameters
 * <code>zone.admin</code>, <code>zone.user</code>, <code>zone.data</code>,
 * <code>zone.action</code>):
 * <ul>
 *   <li><code>/&lt;application&gt;/_admin/&lt;action&gt;[/&lt;parameter&gt;]</code>: {@link AdminService}</li>
 *   <li><code>/&lt;application&gt;/_user/&lt;action&gt;[/&lt;parameter&gt;]</code>: {@link UserService}</li>
 *   <li><code>/&lt;application&gt;/&lt;life-cycle object&gt;/data/&lt;storage&gt;</code>: the rows of a
 *       storage; <code>GET</code> fetches (query parameters are column filters),
 *       <code>OPTIONS</code> gives the meta data, <code>POST</code> inserts, <code>PUT</code>
 *       updates and <code>DELETE</code> deletes the row with the posted primary key</li>
 *   <li><code>/&lt;application&gt;/&lt;life-cycle object&gt;/action/&lt;action&gt;</code>: calls an action of
 *       the life-cycle object with the posted JSON array as parameters</li>
 * </ul>
 * Data and actions need HTTP basic authentication: the user is authenticated by the security
 * manager of the application, a session is opened for the request and closed afterwards.
 */
public class RESTAdapter extends Application
{
	/**
	 * Creates the router of the REST application.
	 * 
	 * @return the router
	 */
	@Override
	public synchronized Restlet createInboundRoot()
	{
		Context ctxt = getContext();
		
		Router router = new Router(ctxt);
		
		attachService(router, getZone("zone.admin", "_admin"), AdminService.class);
		attachService(router, getZone("zone.user", "_user"), UserService.class);
		
		// Both object routes share one handler class and differ only in the data flag; with no
		// zone parameters, /crm/Orders/data/Customer reaches the storage branch and
		// /crm/Orders/action/doIt the action branch.
		router.attach("/{APPNAME}/{LCO}/" + getZone("zone.data", "data") + "/{OBJECT}", new ObjectRestlet(ctxt, true));
		router.attach("/{APPNAME}/{LCO}/" + getZone("zone.action", "action") + "/{OBJECT}", new ObjectRestlet(ctxt, false));
		
		return router;
	}
	
	/**
	 * Gets the class loader which is used while server objects of a session are called.
	 * 
	 * @param pSession the session
	 * @return the class loader of the server objects of the session
	 */
	protected ClassLoader getClassLoader(ISession pSession)
	{
		return Server.getInstance().getObjectProvider().getClassLoader(pSession);
	}
	
	/**
	 * Configures a session which was opened for a REST request. The language of the session is
	 * the preferred language of the request.
	 * 
	 * @param pSession the session
	 */
	protected void configureSession(ISession pSession)
	{
		// Request.getCurrent returns the Restlet request bound to this thread; without one the
		// session is left unchanged.
		Request request = Request.getCurrent();
		
		if (request != null && request.getClientInfo() != null)
		{
			List<Preference<Language>> liLanguages = request.getClientInfo().getAcceptedLanguages();
			
			// Only the first accepted language counts, and the wildcard Language.ALL is skipped so
			// the session keeps its default language.
			if (liLanguages != null && !liLanguages.isEmpty() && liLanguages.get(0).getMetadata() != null)
			{
				Language lang = liLanguages.get(0).getMetadata();
				
				if (!Language.ALL.equals(lang))
				{
					// Only the primary tag is stored, so "de-AT" sets "de".
					pSession.setProperty("client.locale.language", lang.getPrimaryTag());
				}
			}
		}
	}
	
	/**
	 * Gets the name of a zone.
	 * 
	 * @param pKey the context parameter with the name
	 * @param pDefault the default name
	 * @return the zone name
	 */
	private String getZone(String pKey, String pDefault)
	{
		// A missing context, a missing parameter or an empty value all fall back to the default
		// name.
		String sZone = getContext() != null ? getContext().getParameters().getFirstValue(pKey) : null;
		
		return StringUtil.isEmpty(sZone) ? pDefault : sZone;
	}
	
	/**
	 * Attaches a custom service with and without parameter path.
	 * 
	 * @param pRouter the router
	 * @param pZone the zone name
	 * @param pService the service class
	 */
	private static void attachService(Router pRouter, String pZone, Class<? extends org.restlet.resource.ServerResource> pService)
	{
		// The route without a parameter serves calls such as /crm/_admin/info.
		pRouter.attach("/{APPNAME}/" + pZone + "/{ACTION}", pService);
		
		TemplateRoute route = pRouter.attach("/{APPNAME}/" + pZone + "/{ACTION}/{PARAMETER}", pService);
		// TYPE_ALL lets the parameter span slashes, so /crm/_admin/info/a/b gives PARAMETER "a/b".
		route.getTemplate().getVariables().put("PARAMETER", new Variable(Variable.TYPE_ALL));
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The <code>ObjectRestlet</code> handles the requests for storages (data zone) and actions
	 * (action zone) of a life-cycle object.
	 */
	private final class ObjectRestlet extends Restlet
	{
		/** whether the object is a storage (otherwise an action). */
		private boolean bData;
		
		/**
		 * Creates a new instance of <code>ObjectRestlet</code>.
		 * 
		 * @param pContext the context
		 * @param pData <code>true</code> for storages, <code>false</code> for actions
		 */
		private ObjectRestlet(Context pContext, boolean pData)
		{
			super(pContext);
			
			bData = pData;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handle(Request pRequest, Response pResponse)
		{
			super.handle(pRequest, pResponse);
			
			// Route values are percent-decoded, so "My%20App" becomes "My App".
			String sApplication = getVariable(pRequest, "APPNAME");
			String sLifeCycle = getVariable(pRequest, "LCO");
			String sObject = getVariable(pRequest, "OBJECT");
			
			ChallengeResponse challenge = pRequest.getChallengeResponse();
			
			// Missing or non-basic credentials get a 401 with a Basic challenge whose realm is the
			// application name, before any session exists.
			if (challenge == null || !ChallengeScheme.HTTP_BASIC.equals(challenge.getScheme()) || challenge.getIdentifier() == null)
			{
				pResponse.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
				pResponse.getChallengeRequests().add(new ChallengeRequest(ChallengeScheme.HTTP_BASIC, sApplication));
				
				return;
			}
			
			Server server = Server.getInstance();
			
			// Stays null until the master session exists; the finally block uses it to decide
			// whether there is a session to destroy.
			Object oMasterId = null;
			
			Thread thread = Thread.currentThread();
			// Saved before the try so the finally block can restore it on every path.
			ClassLoader loaderOld = thread.getContextClassLoader();
			
			try
			{
				Map<String, Object> mpProperties = new HashMap<String, Object>();
				
				// the client properties that the caller sends, as the other connections carry them
				for (Parameter param : pRequest.getResourceRef().getQueryAsForm())
				{
					// Only client-prefixed query parameters are forwarded as session properties;
					// other parameters are ignored here (for storage GETs they act as column
					// filters).
					if (param.getName().startsWith(IConnectionConstants.PREFIX_CLIENT))
					{
						mpProperties.put(param.getName(), param.getValue());
					}
				}
				
				// Put after the loop, so these entries win over any same-named query parameter.
				mpProperties.put(IConnectionConstants.APPLICATION, sApplication);
				mpProperties.put(IConnectionConstants.USERNAME, challenge.getIdentifier());
				// The secret is a char array and is turned into a String; no secret gives a null
				// password.
				mpProperties.put(IConnectionConstants.PASSWORD, challenge.getSecret() != null ? new String(challenge.getSecret()) : null);
				
				try
				{
					oMasterId = server.createMasterSession(sApplication, mpProperties, null);
				}
				catch (Throwable th)
				{
					// Every failure while opening the master session is answered like failed
					// authentication: 401 with the message and a new challenge, logged at debug
					// level only.
					LoggerFactory.getInstance(RESTAdapter.class).debug(th);
					
					pResponse.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED, th.getMessage());
					pResponse.getChallengeRequests().add(new ChallengeRequest(ChallengeScheme.HTTP_BASIC, sApplication));
					
					return;
				}
				
				ISession master = server.getSessionManager().get(oMasterId);
				configureSession(master);
				
				// The URL name of the life-cycle object is first qualified by getLifeCycleName.
				Object oSubId = server.createSubSession(oMasterId, getLifeCycleName(master, sLifeCycle), null);
				
				ISession session = server.getSessionManager().get(oSubId);
				configureSession(session);
				
				ClassLoader loader = getClassLoader(session);
				
				// A null loader keeps the thread's current class loader.
				if (loader != null)
				{
					thread.setContextClassLoader(loader);
				}
				
				Object oResult;
				
				if (bData)
				{
					oResult = handleData(server, oSubId, sObject, pRequest);
				}
				else
				{
					// For actions the object name is null and the method name is the OBJECT part
					// of the URL, so the action is called on the life-cycle object itself with the
					// parameters from the request body; only one call is made, hence element 0.
					oResult = server.execute(oSubId, null, null, new String[] {null}, new String[] {sObject}, new Object[][] {getParameters(pRequest)})[0];
				}
				
				// A null result, such as a DELETE, gives 204 without body; anything else is
				// serialized, a GET giving a JSON array of row objects.
				if (oResult == null)
				{
					pResponse.setStatus(Status.SUCCESS_NO_CONTENT);
				}
				else
				{
					pResponse.setEntity(new StringRepresentation(JSONUtil.createObjectMapper().writeValueAsString(oResult), MediaType.APPLICATION_JSON));
				}
			}
			catch (SecurityException se)
			{
				LoggerFactory.getInstance(RESTAdapter.class).debug(se);
				
				// Security failures give 403, bad input (unknown method, illegal argument,
				// conversion error) gives 400, and anything else gives 500 and is logged as an
				// error.
				pResponse.setStatus(Status.CLIENT_ERROR_FORBIDDEN, se.getMessage());
			}
			catch (NoSuchMethodException | IllegalArgumentException | ModelException ex)
			{
				LoggerFactory.getInstance(RESTAdapter.class).debug(ex);
				
				pResponse.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, ex.getMessage());
			}
			catch (Throwable th)
			{
				LoggerFactory.getInstance(RESTAdapter.class).error(th);
				
				pResponse.setStatus(Status.SERVER_ERROR_INTERNAL, th.getMessage());
			}
			finally
			{
				// The old class loader is restored before the session is destroyed, and the
				// finally block runs even after the early 401 return.
				thread.setContextClassLoader(loaderOld);
				
				if (oMasterId != null)
				{
					// closes the sub session too
					server.destroySession(oMasterId);
				}
			}
		}
		
		/**
		 * Handles a request for a storage.
		 * 
		 * @param pServer the server
		 * @param pSessionId the session id
		 * @param pStorage the storage name
		 * @param pRequest the request
		 * @return the result (rows, a row or the meta data), <code>null</code> for no result
		 * @throws Throwable if the storage call fails
		 */
		private Object handleData(Server pServer, Object pSessionId, String pStorage, Request pRequest) throws Throwable
		{
			// Every method needs the meta data for column names and indexes, so it is fetched
			// first; OPTIONS simply returns it.
			MetaData metaData = (MetaData)call(pServer, pSessionId, pStorage, "getMetaData");
			
			Method method = pRequest.getMethod();
			
			if (Method.OPTIONS.equals(method))
			{
				return metaData;
			}
			
			if (Method.GET.equals(method))
			{
				ICondition cond = null;
				
				// Each query parameter that names a column becomes an Equals condition with the
				// value converted to the column type, and several are joined with and:
				// ?NAME=x&ID=5 filters NAME = x and ID = 5. Unknown names are ignored, and without
				// any match the condition stays null and all rows are fetched.
				for (Parameter param : pRequest.getResourceRef().getQueryAsForm())
				{
					int iIndex = metaData.getColumnMetaDataIndex(param.getName());
					
					if (iIndex >= 0)
					{
						Equals equals = new Equals(param.getName(), convert(metaData.getColumnMetaData(iIndex), param.getValue()));
						
						cond = cond == null ? equals : cond.and(equals);
					}
				}
				
				@SuppressWarnings("unchecked")
				List<Object[]> liRows = (List<Object[]>)call(pServer, pSessionId, pStorage, "fetch", cond, null, Integer.valueOf(0), Integer.valueOf(-1));
				
				List<Map<String, Object>> liResult = new ArrayList<Map<String, Object>>();
				
				if (liRows != null)
				{
					for (Object[] row : liRows)
					{
						// a null row marks the end of the data
						if (row != null)
						{
							liResult.add(toMap(metaData, row));
						}
					}
				}
				
				return liResult;
			}
			
			// POST, PUT and DELETE need a JSON object body; anything else gives an
			// IllegalArgumentException and so a 400.
			Map<String, Object> mpRow = getRow(pRequest);
			
			if (Method.POST.equals(method))
			{
				// Inserts need no particular column; unknown keys are dropped and the row returned
				// by the storage is mapped back to names.
				return toMap(metaData, (Object[])call(pServer, pSessionId, pStorage, "insert", (Object)toArray(metaData, mpRow, null)));
			}
			
			// PUT and DELETE need every primary key column in the body; the current row is
			// refetched by that key, and a missing row gives a 400.
			Object[] oOld = (Object[])call(pServer, pSessionId, pStorage, "refetchRow", (Object)toArray(metaData, mpRow, metaData.getPrimaryKeyColumnNames()));
			
			if (oOld == null)
			{
				throw new IllegalArgumentException("Row not found!");
			}
			
			if (Method.PUT.equals(method))
			{
				// The clone keeps oOld as the old values for update; only posted columns change,
				// so row {ID=5, NAME=a, CITY=b} with body {"ID":5,"NAME":"c"} becomes {5, c, b}.
				Object[] oNew = oOld.clone();
				
				for (Map.Entry<String, Object> entry : mpRow.entrySet())
				{
					int iIndex = metaData.getColumnMetaDataIndex(entry.getKey());
					
					if (iIndex >= 0)
					{
						oNew[iIndex] = convert(metaData.getColumnMetaData(iIndex), entry.getValue());
					}
				}
				
				return toMap(metaData, (Object[])call(pServer, pSessionId, pStorage, "update", oOld, oNew));
			}
			
			if (Method.DELETE.equals(method))
			{
				call(pServer, pSessionId, pStorage, "delete", (Object)oOld);
				
				return null;
			}
			
			// Any other method, for example PATCH, ends here and gives a 400.
			throw new IllegalArgumentException("Method " + method + " is not supported!");
		}
	}
	
	/**
	 * Calls a method of a server object.
	 * 
	 * @param pServer the server
	 * @param pSessionId the session id
	 * @param pObjectName the object name
	 * @param pMethodName the method name
	 * @param pParameters the parameters
	 * @return the result
	 * @throws Throwable if the call fails
	 */
	private static Object call(Server pServer, Object pSessionId, String pObjectName, String pMethodName, Object... pParameters) throws Throwable
	{
		// Wraps a single call in the one-element arrays that Server.execute expects and returns
		// the first result.
		return pServer.execute(pSessionId, null, null, new String[] {pObjectName}, new String[] {pMethodName}, new Object[][] {pParameters})[0];
	}
	
	/**
	 * Gets the class name of a life-cycle object. A name without package is relative to the
	 * package of the master life-cycle object of the application.
	 * 
	 * @param pMaster the master session
	 * @param pName the name from the URL
	 * @return the class name
	 */
	private static String getLifeCycleName(ISession pMaster, String pName)
	{
		// A name containing a dot is taken as already qualified, as is any name when the session
		// has no configuration.
		if (pName.indexOf('.') >= 0 || pMaster.getConfig() == null)
		{
			return pName;
		}
		
		String sMaster = pMaster.getConfig().getProperty("/application/lifecycle/mastersession");
		
		if (sMaster != null)
		{
			// With master session "com.acme.Session" the name "Orders" becomes "com.acme.Orders";
			// a master name without a dot, or starting with one, leaves the name unchanged.
			int iPos = sMaster.lastIndexOf('.');
			
			if (iPos > 0)
			{
				return sMaster.substring(0, iPos + 1) + pName;
			}
		}
		
		return pName;
	}
	
	/**
	 * Gets a decoded route variable.
	 * 
	 * @param pRequest the request
	 * @param pName the variable name
	 * @return the value
	 */
	private static String getVariable(Request pRequest, String pName)
	{
		Object oValue = pRequest.getAttributes().get(pName);
		
		return oValue != null ? Reference.decode(oValue.toString()) : null;
	}
	
	/**
	 * Gets the parameters of an action: the posted JSON array, a posted single value or nothing.
	 * 
	 * @param pRequest the request
	 * @return the parameters
	 * @throws Exception if the content is no JSON
	 */
	private static Object[] getParameters(Request pRequest) throws Exception
	{
		Representation rep = pRequest.getEntity();
		
		// The body is parsed only when present and available; [1,"a"] gives two parameters, a
		// single value such as 5 gives one, and no body gives none.
		Object oContent = rep != null && rep.isAvailable() ? JSONUtil.getObject(rep) : null;
		
		if (oContent == null)
		{
			return new Object[0];
		}
		
		if (oContent instanceof List)
		{
			return ((List<?>)oContent).toArray();
		}
		
		return new Object[] {oContent};
	}
	
	/**
	 * Gets the posted row (a JSON object).
	 * 
	 * @param pRequest the request
	 * @return the values by column name
	 * @throws Exception if the content is no JSON object
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getRow(Request pRequest) throws Exception
	{
		Representation rep = pRequest.getEntity();
		
		Object oContent = rep != null && rep.isAvailable() ? JSONUtil.getObject(rep) : null;
		
		// An array, a scalar or an empty body is rejected.
		if (oContent instanceof Map)
		{
			return (Map<String, Object>)oContent;
		}
		
		throw new IllegalArgumentException("A JSON object with the values of the row is required!");
	}
	
	/**
	 * Converts a row to a map by column name.
	 * 
	 * @param pMetaData the meta data
	 * @param pRow the row
	 * @return the values by column name, <code>null</code> if the row is <code>null</code>
	 */
	private static Map<String, Object> toMap(MetaData pMetaData, Object[] pRow)
	{
		if (pRow == null)
		{
			return null;
		}
		
		String[] sColumns = pMetaData.getColumnNames();
		
		Map<String, Object> mpRow = new LinkedHashMap<String, Object>();
		
		// Stops at the shorter of column list and row; the LinkedHashMap keeps column order in the
		// JSON output.
		for (int i = 0; i < sColumns.length && i < pRow.length; i++)
		{
			mpRow.put(sColumns[i], pRow[i]);
		}
		
		return mpRow;
	}
	
	/**
	 * Converts posted values to a row.
	 * 
	 * @param pMetaData the meta data
	 * @param pValues the values by column name
	 * @param pColumns the columns which must be set, <code>null</code> if none is required
	 * @return the row
	 * @throws ModelException if a value can not be converted or a required column is missing
	 */
	private static Object[] toArray(MetaData pMetaData, Map<String, Object> pValues, String[] pColumns) throws ModelException
	{
		// Inserts pass null and need no column; a storage with an empty primary key can not be
		// updated or deleted through this path.
		if (pColumns != null)
		{
			if (pColumns.length == 0)
			{
				throw new IllegalArgumentException("The storage has no primary key!");
			}
			
			for (String sColumn : pColumns)
			{
				if (!pValues.containsKey(sColumn))
				{
					throw new IllegalArgumentException("The value of '" + sColumn + "' is required!");
				}
			}
		}
		
		// Columns missing from the posted values stay null, and keys that are no column are
		// ignored.
		Object[] oRow = new Object[pMetaData.getColumnMetaDataCount()];
		
		for (Map.Entry<String, Object> entry : pValues.entrySet())
		{
			int iIndex = pMetaData.getColumnMetaDataIndex(entry.getKey());
			
			if (iIndex >= 0)
			{
				oRow[iIndex] = convert(pMetaData.getColumnMetaData(iIndex), entry.getValue());
			}
		}
		
		return oRow;
	}
	
	/**
	 * Converts a value to the type of a column.
	 * 
	 * @param pColumn the column
	 * @param pValue the value
	 * @return the converted value
	 * @throws ModelException if the value can not be converted
	 */
	private static Object convert(ColumnMetaData pColumn, Object pValue) throws ModelException
	{
		// A JSON null stays null without conversion, so it can clear a column.
		if (pValue == null)
		{
			return null;
		}
		
		return pColumn.getDataType().convertToTypeClass(pValue);
	}
	
}	// RESTAdapter
