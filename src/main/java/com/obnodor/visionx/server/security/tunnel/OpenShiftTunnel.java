/*
 * Keeps an SSH tunnel from a local port to an OpenShift application's database. Opening connects a
 * JSch session and waits for an interactive shell to echo a marker. It then reads the remote
 * environment through an exec channel to find the database host and port, forwards a local port
 * there and starts KeepAliveTask. session, pipedOutput, shadowOutput and aliveThread are
 * package-private because the keep-alive thread uses them, and disconnect nulls them all.
 */
package com.obnodor.visionx.server.security.tunnel;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.openshift.client.IApplication;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.io.ShadowCopyOutputStream;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.server.object.Deployment;
import com.obnodor.visionx.util.SharedUtil;
import com.vaadin.sass.internal.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Properties;

import jvx.rad.type.bean.IBean;

/**
 * Class to handle the OpenShift tunnel. Create, open, close and keeping the tunnel alive.
 * 
 */
public class OpenShiftTunnel extends AbstractOpenShift implements ITunnel
{
	
	/**
	 * The session.
	 */
	Session session;
	
	/**
	 * The channel to the shell.
	 */
	private ChannelShell shellChannel;
	
	/**
	 * The channel to execute commands.
	 */
	private ChannelExec execChannel;
	
	PipedOutputStream pipedOutput;
	ShadowCopyOutputStream shadowOutput;
	
	/**
	 * The thread to keep the alive call!
	 */
	Thread aliveThread;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(String pApplicationName) throws Exception
	{
		// Any previous tunnel on this instance is torn down first, so a repeated open doesn't
		// leave a second session running.
		close();
		
		// Set the proxy
		Deployment.setProxy(Configuration.getApplicationZone("visionx"));
		try
		{
			TunnelConfig config = createConfig(pApplicationName);
			
			int localDB = startTunnel(config, null);
			
			// When the preferred port was taken and forwarding landed on another port, for example
			// 3307 instead of 3306, the application's datasource URL is rewritten to use it.
			if (config.port != localDB)
			{
				// SSH port forwarding wasn't created on the correct port: update the datasource configuration
				updateDatabasePort(pApplicationName, localDB);
			}
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOpen()
	{
		return session != null && session.isConnected();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void close()
	{
		if (session != null)
		{
			disconnect();
		}
	}
	
	/**
	 * open the tunnel with the given configuration.
	 * 
	 * @param pApplication the OpenShift application
	 * @param pPrivateKey key data
	 * @param pPort the port to forward to the datasource
	 * @return the port of the forwarding
	 * @throws Exception if the tunnel couldn't be build or the automatic replace of the database failed
	 */
	public int open(IApplication pApplication, byte[] pPrivateKey, int pPort) throws Exception
	{
		close();
		
		// Set the proxy
		Deployment.setProxy(Configuration.getApplicationZone("visionx"));
		try
		{
			// This variant skips createConfig: only the port and key are set and the application
			// is passed in, so no datasource is updated and the caller must use the returned port
			// itself.
			TunnelConfig config = new TunnelConfig(this);
			
			config.port = pPort;
			config.privateKey = pPrivateKey;
			
			return startTunnel(config, pApplication);
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
	
	/**
	 * Start the tunnel with the given configuration.
	 * 
	 * @param pConfig the tunnel configuration
	 * @param pApplication the OpenShift application - can be <code>null</code> to search for the application
	 * @return the port of the forwarding
	 * @throws Exception if the tunnel couldn't be build or the automatic replace of the database failed
	 */
	private int startTunnel(TunnelConfig pConfig, IApplication pApplication) throws Exception
	{
		JSch jsch = configureJSch(null, pConfig);
		
		IApplication app;
		if (pApplication == null)
		{
			app = getApplication(pConfig);
		}
		else
		{
			app = pApplication;
		}
		
		session = getSession(jsch, app);
		
		// The keep-alive interval of 180000 ms matches the KeepAliveTask period, and a timeout of
		// 0 means reads never time out.
		session.setServerAliveInterval(180 * 1000);
		session.setTimeout(0);

		session.connect();
		
		try
		{
			// The shell reads its input from this pipe, so writing to pipedOutput types commands
			// into the remote shell; its output goes to the shadow stream, whose copy isShellReady
			// inspects.
			PipedInputStream  in = new PipedInputStream();
			
			pipedOutput = new PipedOutputStream(in);
			
			shadowOutput = new ShadowCopyOutputStream(System.out);
			
			shellChannel = (ChannelShell)session.openChannel("shell");
			
			shellChannel.setInputStream(in, true);
			shellChannel.setOutputStream(shadowOutput, true);
		
			shellChannel.setPtySize(2000, 200, 1024, 768);
			shellChannel.connect();
			
			pipedOutput.write("echo _WAIT-SHELL-READY_\n".getBytes());
			
			// Waiting for shell to be ready!
			long startTime = System.currentTimeMillis();
			boolean timeout = false;
			int sleepTime = 100;
			
			// The first sleep is 100 ms, then 1000 ms while less than 30 seconds have passed, and
			// 3000 ms after that; after 180 seconds without the echoed marker the tunnel fails.
			while (!isShellReady() && !timeout)
			{
				Thread.sleep(sleepTime);
				
				long currentTime = System.currentTimeMillis();
				if (startTime + 30000 > currentTime)
				{
					sleepTime = 1000;
				}
				else if (startTime + 90000 > currentTime)
				{
					sleepTime = 3000;
				}
				
				if (startTime + 180000 < System.currentTimeMillis())
				{
					timeout = true;
				}
			}
			
			if (timeout)
			{
				throw new SecurityException("Tunnel couldn't be created!");
			}
			
			shadowOutput.clear();
			
			// Now get the Variables like the database hosts - they are in an environment variables
			execChannel = (ChannelExec)session.openChannel("exec");
			
			InputStream inputStream = execChannel.getInputStream();
			execChannel.setCommand("export");
			execChannel.connect();
			
			Properties prop = new Properties()
			{
				private static final long serialVersionUID = 1L;

				// Properties.load stores each entry through put, so this override strips one pair
				// of surrounding quotes: the export line declare -x FOO="bar" is stored as FOO
				// with the value bar.
				@Override
				public synchronized Object put(Object pKey, Object pValue)
				{
					// values of the export output are quoted
					Object value = pValue;
					
					if (value instanceof String)
					{
						String sValue = (String)value;
						
						if (sValue.length() >= 2 && sValue.startsWith("\"") && sValue.endsWith("\""))
						{
							value = sValue.substring(1, sValue.length() - 1);
						}
					}
					
					return super.put(pKey, value);
				}
			};
			
			StringBuilder sb = new StringBuilder();
			
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String l;
			while ((l = br.readLine()) != null)
			{
				sb.append(l.replace("declare -x ", ""));
				sb.append("\n");
			}
			prop.load(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));
			
			// use a port around the default port!
			int localDB = CommonUtil.getFreePort(pConfig.port, pConfig.port + 500);
			
			// The MySQL variables win when present; otherwise the PostgreSQL ones are used, and a
			// missing port variable makes parseInt fail, which lands in the catch and disconnects.
			if (prop.getProperty("OPENSHIFT_MYSQL_DB_HOST") != null)
			{
				localDB = session.setPortForwardingL(localDB, prop.getProperty("OPENSHIFT_MYSQL_DB_HOST"), Integer.parseInt(prop.getProperty("OPENSHIFT_MYSQL_DB_PORT")));
			}
			else
			{
				localDB = session.setPortForwardingL(localDB, prop.getProperty("OPENSHIFT_POSTGRESQL_DB_HOST"), Integer.parseInt(prop.getProperty("OPENSHIFT_POSTGRESQL_DB_PORT")));
			}
			aliveThread = new Thread(new KeepAliveTask(this));
			aliveThread.setName("ssh Alive Thread: " + app.getName());
			aliveThread.start();
			
			return localDB;
		}
		catch (Exception pExc)
		{
			disconnect();
			throw pExc;
		}
	}
	
	/**
	 * Disconnect the tunnel.
	 */
	private void disconnect()
	{
		aliveThread = ThreadHandler.stop(aliveThread);
		
		pipedOutput = CommonUtil.close(pipedOutput);
		
		// A channel may be null when setup failed early, so each disconnect is wrapped and any
		// exception, including a NullPointerException, is ignored so that the remaining parts are
		// still released.
		try
		{
			shellChannel.disconnect();
		}
		catch (Exception e)
		{
			// Ignore!
		}
		shellChannel = null;
		
		try
		{
			execChannel.disconnect();
		}
		catch (Exception e)
		{
			// Ignore!
		}
		execChannel = null;
		
		try
		{
			session.disconnect();
		}
		catch (Exception e)
		{
			// Ignore!
		}
		// A null session also ends the keep-alive loop, whose condition requires a session, and it
		// turns that task's final close into a no-op.
		session = null;
	}
	
	/**
	 * Updates the database port.
	 * 
	 * @param pApplicationName the applicationName
	 * @param pLocalPort the local port
	 * @throws Exception if the updation of the database.xml failed.
	 */
	private void updateDatabasePort(String pApplicationName, int pLocalPort) throws Exception
	{
		DataSourceStorage dsDao = new DataSourceStorage();
		dsDao.setEncryptionEnabled(true);

		dsDao.setConfigFile(Configuration.getApplicationZone(pApplicationName).getFile());
		dsDao.open();
		
		try
		{
			List<IBean> dsBeans = dsDao.fetchBean(null, null, 0, -1);
			IBean defaultDSBean = null;
			
			// As in the deployment's configure, the last datasource flagged Y is the one updated;
			// without such a datasource nothing changes.
			for (IBean bean : dsBeans)
			{
				if ("Y".equals(bean.get("SECURITYMANAGER")))
				{
					defaultDSBean = bean;
				}
			}
			if (defaultDSBean != null)
			{
				String url = (String)defaultDSBean.get("URL");
				IBean map = SharedUtil.separateJdbcUrl(url);
				
				String overridePort = (String)map.get("PORT");
				String newUrl;
				if (overridePort != null)
				{
					newUrl = StringUtil.replace(url, overridePort, pLocalPort + "");
				}
				else
				{
					map.put("PORT", pLocalPort + "");
					
					newUrl = map.get("DBSYSTEM") + "//" + map.get("HOST") + ":" + map.get("PORT") + "/" + map.get("DBNAME");
				}
				
				defaultDSBean.put("URL", newUrl);
				
				dsDao.update(defaultDSBean);
			}
		}
		finally
		{
			dsDao.close();
		}
	}
	
	/**
	 * Is shell ready to start commands.
	 * 
	 * @return <code>true</code> if the shell is ready, otherwise <code>false</code>
	 */
	private boolean isShellReady()
	{
		String output = new String(shadowOutput.dump());
		
		// Once the shell is ready, the marker appears twice: in the echoed command and in its
		// output. The search starts 10 characters past the last command, beyond the marker at
		// offset 5, so only printed output counts, and a command found at index 0 doesn't count.
		int firstIndex = output.lastIndexOf("echo _WAIT-SHELL-READY_");
		
		if (firstIndex > 0 && output.indexOf("_WAIT-SHELL-READY_", firstIndex + 10) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
