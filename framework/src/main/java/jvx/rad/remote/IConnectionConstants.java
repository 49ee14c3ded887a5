package jvx.rad.remote;

/**
 * The <code>IConnectionConstants</code> names the connection properties exchanged between a client
 * connection and its server session. Properties starting with <code>client.</code> are set by the
 * client, those starting with <code>server.</code> by the server.
 */
public interface IConnectionConstants
{
	/** the prefix of properties set by the client. */
	public static final String PREFIX_CLIENT = "client.";
	
	/** the prefix of properties set by the server. */
	public static final String PREFIX_SERVER = "server.";
	
	/** the user name of the session. */
	public static final String USERNAME = "client.username";
	
	/** the password of the session. */
	public static final String PASSWORD = "client.password";

	/** the new password, during a password change. */
	public static final String NEWPASSWORD = "client.password.new";
	
	/** the application name of the session. */
	public static final String APPLICATION = "client.application";
	
	/** the class name of the life-cycle object. */
	public static final String LIFECYCLENAME = "client.lifecyclename";

	/** the session id. */
	public static final String SESSIONID = "server.session.id";
	
	/** the session timeout in minutes. */
	public static final String SESSION_TIMEOUT = "server.session.timeout";

	/** the session timeout in seconds. */
	public static final String SESSION_TIMEOUT_SECONDS = "server.session.timeoutSeconds";
	
}	// IConnectionConstants
