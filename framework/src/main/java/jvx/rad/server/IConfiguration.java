package jvx.rad.server;

/**
 * The <code>IConfiguration</code> gives read access to a configuration, e.g. the config.xml of an
 * application. Properties are named by their path, e.g. <code>/application/securitymanager/class</code>.
 */
public interface IConfiguration
{
	/**
	 * Gets the value of a property.
	 * 
	 * @param pName the property path
	 * @return the value, or <code>null</code> if not set
	 */
	public String getProperty(String pName);

	/**
	 * Gets the value of a property.
	 * 
	 * @param pName the property path
	 * @param pDefault the value to use when the property is not set
	 * @return the value, or <code>pDefault</code> if not set
	 */
	public String getProperty(String pName, String pDefault);
	
}	// IConfiguration
