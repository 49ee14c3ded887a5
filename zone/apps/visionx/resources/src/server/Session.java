package apps.template;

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
	
}	// Session
