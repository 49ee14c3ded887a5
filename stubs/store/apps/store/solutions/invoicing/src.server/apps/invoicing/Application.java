package apps.invoicing;

import com.obnodor.rad.server.GenericBean;

/**
 * The life-cycle object of the application: its objects live as long as the application runs on
 * the server and are shared by all sessions.
 */
public class Application extends GenericBean
{
}	// Application
