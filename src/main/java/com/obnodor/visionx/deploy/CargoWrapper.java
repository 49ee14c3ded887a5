package com.obnodor.visionx.deploy;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import jvx.rad.remote.IConnection;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.launch.AntMain;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Deployment helper class, runs deployment ant scripts to deploy to application server.
 * Provides methods for checking the connection to the application server and deploy applications to
 * the server.
 */
public class CargoWrapper extends RemoteProcessExecutor
{
	
	/** JBoss 5.1.* remote deployment */
	public static final String SERVER_JBOSS51 = "jboss51";
	
	/** JBoss 6.* remote deployment */
	public static final String SERVER_JBOSS6 = "jboss6";

	/** JBoss 7.0 remote deployment */
	public static final String SERVER_JBOSS7 = "jboss7";
	
	/** JBoss 7.1 remote deployment */
	public static final String SERVER_JBOSS71 = "jboss71";

	/** Wildfly 8.* remote deployment */
	public static final String SERVER_WILDFLY8 = "wildfly8";
	
	/** Wildfly 9.* remote deployment */
	public static final String SERVER_WILDFLY9 = "wildfly8";

	/** Wildfly 10.* remote deployment */
	public static final String SERVER_WILDFLY10 = "wildfly8";
	
	/** Glassfish 3.0 remote deployment */
	public static final String SERVER_GLASSFISH3 = "glassfish3";
    
	/** Glassfish 3.1 remote deployment */
	public static final String SERVER_GLASSFISH31 = "glassfish31";

	/** Glassfish 4.0 remote deployment */
	public static final String SERVER_GLASSFISH4 = "glassfish4";

	/** String representing the application server, where is deployed */
	private String serverType;
	
	/** Path to the war deployment file */
	private String warPath;
	
	/** Connection name of the client */
	private String connectionName;
	
	/** Host of the application server */
	private String host;
	
	/** Port number of application server */
	private String port;
	
	/** Login username */
	private String userName;
	
	/** Login password */
	private String password;

	/**
	 * Creates the <code>CargoWrapper</code> instance.
	 * 
	 * @param connectionName
	 *            the connection name of the client
	 * @param serverType
	 *            the server type to deploy. Currently supported types are the following:
	 *            <ul>
	 *            <li>{@link #SERVER_GLASSFISH3}</li>
     *            <li>{@link #SERVER_GLASSFISH31}</li>
	 *            <li>{@link #SERVER_JBOSS51}</li>
	 *            <li>{@link #SERVER_JBOSS6}</li>
	 *            <li>{@link #SERVER_JBOSS7}</li>
	 *            <li>{@link #SERVER_JBOSS71}</li>
	 *            <li>{@link #SERVER_WILDFLY8}</li>
	 *            <li>{@link #SERVER_WILDFLY9}</li>
	 *            <li>{@link #SERVER_WILDFLY10}</li>
	 *            </ul>
	 */
	public CargoWrapper(String connectionName, String serverType)
	{
		this.connectionName = connectionName;
		this.serverType = serverType;
		
		// The check archive must exist under the resources directory, or construction fails with a
		// RuntimeException.
		File fContentDir = AppManager.getVisionX().getResourcesDir();
		
		File fContent = new File(fContentDir, "/deployment/cargo/visionxinternalcheck.war");
		if (!fContent.exists())
		{
			throw new RuntimeException("Cargo check, web application, archive is not available!");
		}

		// The absolute path is kept because the archive is passed to a separate process whose
		// working directory may differ.
		warPath = fContent.getAbsolutePath();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<String> getClassPath()
	{
		List<String> lstClassPath = new ArrayUtil();
		FileSearch fsSearcher = new FileSearch();
		File fContentDir = AppManager.getVisionX().getResourcesDir();
		
		// The cargo directory itself is on the class path so resources such as the ant script can
		// be found there by the child process.
		lstClassPath.add(new File(fContentDir, "/deployment/cargo").getAbsolutePath());
		
		// These entries put the jars holding the needed library classes on the child process class
		// path, because it does not inherit the class path of this process.
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(IConnection.class)));

		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(AntRunner.class)));
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(CompilationUnit.class)));
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(Document.class)));
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(TextEdit.class)));
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(AntMain.class)));
		lstClassPath.add(ResourceUtil.getLocationForClass(ResourceUtil.getFqClassName(Project.class)));

		// common jars for all cargo deploy implementations
		fsSearcher.search(new File(fContentDir, "/deployment/cargo"), false, new String[]{"*.jar"});
		// specific jars for the actual cargo deploy implementation
		fsSearcher.search(new File(fContentDir, "/deployment/cargo/" + serverType), true, new String[]{"*.jar"});
		
		// Common jars come before the server-specific ones, so classes in the common jars win when
		// both contain the same class.
		for (String sFile : fsSearcher.getFoundFiles())
		{
			lstClassPath.add(sFile);
		}
		
		return lstClassPath;
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @param aParameter 
	 *            first parameter is the ant target (deploy type). Second parameter is the path of the war file.
	 */
	@Override
	protected Serializable process(String... aParameter) throws Throwable
	{
		// aParameter[0] is the ant target and aParameter[1] the war path; an empty target arrives
		// as null from main and falls back to the server type.
		String sTarget = aParameter[0];
		if (sTarget == null)
		{
			sTarget = serverType;
		}
		
		AntRunner aruAnt = new AntRunner(connectionName, AntRunner.getResourceFile("cargo.xml"));

		aruAnt.setProperty("deploy.warpath", aParameter[1]);
		aruAnt.setProperty("deploy.host", host);
		// getPort is used instead of the field, so a missing port becomes the server-specific
		// default.
		aruAnt.setProperty("deploy.port", getPort());
		aruAnt.setProperty("deploy.username", userName);
		// A null password is sent as an empty string so the ant property is always defined.
		aruAnt.setProperty("deploy.password", CommonUtil.nvl(password, ""));
		
		aruAnt.execute(sTarget);
		
		return null;
	}
	
	/**
	 * Sets the host.
	 * 
	 * @param value
	 *            the host.
	 */	
	public void setHost(String value)
	{
		host = value;
	}
	
	/**
	 * Gets the host.
	 * 
	 * @return the host.
	 */	
	public String getHost()
	{
		return host;
	}

	/**
	 * Sets the port.
	 * 
	 * @param value
	 *            the port.
	 */	
	public void setPort(String value)
	{
		port = value;
	}
	
	/**
	 * Gets the port.
	 * 
	 * @return the port.
	 */	
	public String getPort()
	{
		// Default ports apply only when no port was set; an unknown server type with no port
		// returns null.
		if (port == null)
		{
			if (SERVER_JBOSS6.equals(serverType) || SERVER_JBOSS51.equals(serverType))
			{
				return "1099";
			}
			else if (SERVER_JBOSS7.equals(serverType) || SERVER_JBOSS71.equals(serverType))
			{
				return "9999";
			}
			else if (SERVER_WILDFLY8.equals(serverType) || SERVER_WILDFLY9.equals(serverType) || SERVER_WILDFLY10.equals(serverType))
			{
				return "9990";
			}
			else if (SERVER_GLASSFISH3.equals(serverType) || SERVER_GLASSFISH31.equals(serverType) || SERVER_GLASSFISH4.equals(serverType))
			{
				return "4848";
			}
		}
		
		return port;
	}

	/**
	 * Sets the login user name.
	 * 
	 * @param value
	 *            the user name. may be {@code null}.
	 */	
	public void setUserName(String value)
	{
		userName = value;
	}
	
	/**
	 * Gets the user name.
	 * 
	 * @return the user name.
	 */	
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Sets the login password.
	 * 
	 * @param value
	 *            the password. may be {@code null}.
	 */	
	public void setPassword(String value)
	{
		password = value;
	}
	
	/**
	 * Gets the password.
	 * 
	 * @return the password.
	 */	
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Deploy a war file to the application server
	 * 
	 * @param warFilePath
	 *            path of the war file
	 * @throws Throwable
	 *             if some error occurs during deploy
	 */
	public void deploy(String warFilePath) throws Throwable
	{
		// The ant target equals the server type, for example "jboss7".
		execute(new String[]{this.serverType, warFilePath});
	}

	/**
	 * Deploy the internal war file to check the connection. To use this method, the cargo files must be in the
	 * {@code deployment/cargo} directory of the resources directory.
	 * The visionxinternalcheck.war file will be deployed to server, to check the connection between client and server
	 * 
	 * @throws Throwable
	 *             if some error occurs during deploy
	 */
	public void check() throws Throwable
	{
		// The check target is the server type with "_check" appended, for example
		// "glassfish4_check", and deploys the bundled check archive.
		execute(new String[]{serverType + "_check", warPath});
	}
}
