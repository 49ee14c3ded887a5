package apps.template;

import com.obnodor.apps.server.object.DBWorkScreenAccess;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.security.DBSecurityManager;

import jvx.rad.server.SessionContext;

/**
 * The life-cycle object of a session: its objects live as long as a user is logged in.
 */
public class Session extends Application
{
	/**
	 * Gets the access to the database of the application's security manager.
	 * 
	 * @return the open database access
	 * @throws Exception if the database can not be opened
	 */
	public DBAccess getDBAccess() throws Exception
	{
		DBAccess dba = (DBAccess)get("dBAccess");
		
		if (dba == null)
		{
			dba = DBAccess.getDBAccess(DBSecurityManager.getCredentials(SessionContext.getCurrentSessionConfig()));
			dba.open();
			
			put("dBAccess", dba);
		}
		
		return dba;
	}
	
	/**
	 * Gets the access to the work screens and roles of the user, in the database of the application's
	 * security manager.
	 * 
	 * @return the work screen access
	 * @throws Exception if the database can not be opened
	 */
	public DBWorkScreenAccess getWorkScreenAccess() throws Exception
	{
		DBWorkScreenAccess access = (DBWorkScreenAccess)get("workScreenAccess");
		
		if (access == null)
		{
			access = new DBWorkScreenAccess();
			access.setDBAccess(getDBAccess());
			
			put("workScreenAccess", access);
		}
		
		return access;
	}
	
}	// Session
