package com.obnodor.visionx;

import jvx.rad.remote.IConnectionConstants;

/**
 * The <code>IVisionXConnectionConstants</code> extends <code>IConnectionConstants</code>
 * with several constants.
 * 
 * @see jvx.rad.remote.IConnectionConstants
 */
public interface IVisionXConnectionConstants extends IConnectionConstants 
{
	/////////////////////////////////////////////////////////////////////////////////
	// General specific keys used between client and server
	/////////////////////////////////////////////////////////////////////////////////

    /** the key to retrieve image mappings by color */
    public static String PREFIX_IMAGEMAPPING_COLOR = "client.imageMapping.color.";
    
	/** the client version */
	public static String VERSION_CLIENT = "client.VisionX.version";
		
	/** the server version */
	public static String VERSION_SERVER = "server.VisionX.version";
	
	/** the VisionX type */
	public static String TYPE_SERVER = "server.VisionX.type";
	
	/** the VisionX launch mode */
	public static String LAUNCH_MODE = "client.VisionX.launchMode";
	
	/** the image mapping type to use */
	public static String IMAGEMAPPING_NAME = "client.Visionx.imageMappingName";
		
	/** the username for VisionX authentication */
	public static String VISIONX_USERNAME = "client.visionx.client.username";
		
	/** the client type */
	public static String VISIONX_TYPE = "client.visionx.type";

    /** the client build type */
    public static String VISIONX_BUILDTYPE = "client.visionx.buildType";

    /** the client configuration */
    public static String CONFIGURATION = "client.configuration";

    /** [for apps] the flag whether the app starts in embedded mode or in separated frame */
    public static String APP_EMBEDDED = "client.visionx.embedded";

    /** [for apps] the flag whether the login should be shown (for an application) */
    public static String APP_LOGIN = "client.visionx.applogin";

    /** [for apps] the flag whether the login should be hidden, independent from passwords in connection objects */
    public static String APP_BYPASSLOGIN = "client.visionx.bypasslogin";

    /** indicates that the client is launched by VisionX */
    public static String APP_BYVISIONX = "client.visionx.byvisionx";

	/** used by the {@link IConnection} to get the store URL from the server */
	public static String STORE_URL = "server.session.store.url";
		
    /** the flag for the store (always absent = false) */
    public static String STORE_ENABLED = "client.store.enabled";
    
    /** the version (x.y) of the store structure */
    public static String STORE_VERSION = "client.store.version";

    /** the additional features of the store (e.g. update, otherwise always false) */
    public static String STORE_FEATURES = "client.store.features";
	
	/** only as client parameter*/
	public static String STORE_MANAGEABLE = "client.store.manageable";

	/** the flag for the store manager (always absent = false) */
	public static String STORE_LCO_MANAGER = "server.session.manager";
		
	/** the license uuid */
	public static String LICENSE_UUID = "client.license.uuid";
	
	/** Proxy host (used by client connection) */
	public static String PROXY_HOST = "server.session.proxy.host";
	
	/** Proxy port (used by client connection) */
	public static String PROXY_PORT = "server.session.proxy.port";
	
	/** Proxy authentication username (used by client connection) */
	public static String PROXY_USERNAME = "server.session.proxy.username";
	
	/** Proxy authentication password (used by client connection) */
	public static String PROXY_PASSWORD = "server.session.proxy.password";
	
	/** To set, if Proxy is enabled (used by client connection)	 */
	public static String PROXY_ENABLED_RUN = "visionx.run.proxyEnabled";
	
	/** Proxy host (used by client connection) */
	public static String PROXY_HOST_RUN = "visionx.run.proxyHost";
	
	/** Proxy port (used by client connection) */
	public static String PROXY_PORT_RUN = "visionx.run.proxyPort";
	
	/** Proxy authentication username (used by client connection) */
	public static String PROXY_USERNAME_RUN = "visionx.run.proxyUsername";
	
	/** Proxy authentication password (used by client connection) */
	public static String PROXY_PASSWORD_RUN = "visionx.run.proxyPassword";
	
	/** The client is an anonymous client for statistics and monitoring. */
	public static String MONITORING_CLIENT = "client.monilent";

	/** The client is an anonymous client for internal tools. */
	public static String CODER_CLIENT = "client.coderlent";
	
	/** The classname of the listener class. */
	public static String LISTENERCLASS = "client.listenerClass";
}	// IVisionXConnectionConstants
