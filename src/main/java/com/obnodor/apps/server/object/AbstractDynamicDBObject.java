/*
 * Extends the dynamic object base with a lookup of the DBAccess that belongs to the current
 * session's life cycle object. The lookup reads the session from SessionContext and calls its
 * get(null) to obtain that object. It then searches the object's methods by return type in two
 * rounds: work screen access getters first, then DBAccess getters matched against the session's
 * configured credentials. Failures are logged and lead to a null result rather than an exception.
 */
package com.obnodor.apps.server.object;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.persist.jdbc.IDBAccess;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.Reflective;
import com.obnodor.util.type.CommonUtil;

import java.lang.reflect.Method;

import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * This class is a base class for all database dynamic objects of the server.
 * 
 */
public abstract class AbstractDynamicDBObject extends AbstractDynamicObject
{
	
	/**
	 * Gets the current used {@link DBAccess} instance. If more than one {@link DBAccess} is declared in the
	 * life cycle object, the one matching the credentials of the session configuration is used.
	 * 
	 * @return the {@link DBAccess} instance or null if none was found
	 */
	protected DBAccess getDBAccess()
	{
		DBAccess dba = null;
		Object lco;
		
		ISession sess = SessionContext.getCurrentSession();
		
		if (sess != null)
		{
			try
			{
				// Any failure while fetching the life cycle object is logged and ends the lookup
				// with null.
				lco = sess.get(null);
			}
			catch (Throwable th)
			{
				error(th);
				
				return null;
			}
			
			try
			{
				// First round: each method returning an IWorkScreenAccess is invoked, and the
				// first DBWorkScreenAccess found supplies the DBAccess. Errors here are only
				// logged at debug level, and the second round still runs.
				Method[] met = Reflective.getMethodsByReturnValue(lco.getClass(), IWorkScreenAccess.class, true);
				IWorkScreenAccess wsa = null;
				
				for (int i = 0; i < met.length && dba == null; i++)
				{
					wsa = (IWorkScreenAccess)met[i].invoke(lco);
					
					if (wsa instanceof DBWorkScreenAccess)
					{
						dba = ((DBWorkScreenAccess)wsa).getDBAccess();
					}
				}
			}
			catch (Throwable th)
			{
				debug(th);
			}
			
			if (dba == null)
			{
				DBCredentials dbcred = DBSecurityManager.getCredentials(SessionContext.getCurrentSessionConfig());
				
				Method[] met = Reflective.getMethodsByReturnValue(lco.getClass(), IDBAccess.class, true);
				
				for (int i = 0; i < met.length && dba == null; i++)
				{
					// The accessibility flag is saved so the finally block can restore it after
					// private getters have been opened for invoke.
					boolean bAccess = met[i].isAccessible();
					
					if (bAccess == false)
					{
						met[i].setAccessible(true);
					}
					
					try
					{
						DBAccess dbac = (DBAccess)met[i].invoke(lco);
						
						// With exactly one DBAccess getter, its result is taken without comparing
						// credentials. With several getters, the one whose user name and URL both
						// equal the configured credentials wins; for example, of two getters for
						// users "a" and "b", with "b" configured, the second is chosen.
						if (met.length == 1)
						{
							dba = dbac;
						}
						else if (CommonUtil.equals(dbac.getUsername(), dbcred.getUserName())
								 && CommonUtil.equals(dbac.getUrl(), dbcred.getUrl()))
						{
							dba = dbac;
						}
					}
					catch (Throwable th)
					{
						// A failing getter or a result that is not a DBAccess is logged, and the
						// loop goes on with the next method.
						error(th);
					}
					finally
					{
						if (bAccess == false)
						{
							met[i].setAccessible(false);
						}
					}
				}
			}
			
			if (dba == null)
			{
				error("Can't find DBAccess instance!");
				
				return null;
			}
			
			return dba;
		}
		else
		{
			error("Can't find DBAccess instance because session is not accessible!");

			return null;
		}
	}
	
}	// AbstractDynamicDBObject
