package com.obnodor.visionx.server.security.tunnel;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.server.object.Deployment;
import com.obnodor.visionx.util.ProgressStream;
import com.obnodor.visionx.util.SharedUtil;

import java.io.File;
import java.util.List;

import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.IBean;

/**
 * Deployment to OpenShift.
 * 
 */
public class OpenShiftDeployment extends AbstractOpenShift implements IDeployment
{
	
	/**
	 * The progress stream.
	 */
	private ProgressStream progressStream;

	/**
	 * The deployment method.
	 */
	private DeployMethod deployMethod = DeployMethod.SFTP;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(String pApplicationName, File pConfigFile) throws Exception
	{
		DataSourceStorage dsDao = new DataSourceStorage();
		dsDao.setConfigFile(pConfigFile);
		dsDao.open();
		try
		{
			List<IBean> dsBeans = dsDao.fetchBean(null, null, 0, -1);
			IBean defaultDSBean = null;
			
			for (IBean bean : dsBeans)
			{
				if ("Y".equals(bean.get("SECURITYMANAGER")))
				{
					defaultDSBean = bean;
				}
			}
			if (defaultDSBean != null)
			{
				IBean url = SharedUtil.separateJdbcUrl((String)defaultDSBean.get("URL"));
		
				// the cloud host names the database's host and port by its database system
				String dbEnv = "jdbc:postgresql:".equals(url.get("DBSYSTEM")) ? "OPENSHIFT_POSTGRESQL_DB_" : "OPENSHIFT_MYSQL_DB_";
				String newUrl = url.get("DBSYSTEM") + "//${env:" + dbEnv + "HOST}:${env:" + dbEnv + "PORT}/" + url.get("DBNAME");
				if(url.get("PROPERTIES") != null)
				{
					newUrl += "?" + url.get("PROPERTIES");
				}
		
				defaultDSBean.put("URL", newUrl);
		
				dsDao.update(defaultDSBean);
			}
			else
			{
				throw new RuntimeException("Default datasource is not configured!");
			}
		}
		finally
		{
			dsDao.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String execute(String pApplicationName, File pConfigFile) throws Exception
	{
		SessionContext sessionContext = SessionContext.getCurrentInstance();
		String progressKey = sessionContext != null ? sessionContext.getMasterSession().getId() + ":Progress" : ":Progress";
		progressStream = (ProgressStream)ObjectCache.get(progressKey);
		boolean progressStreamCreated = false;
		
		if (progressStream == null)
		{
			progressStreamCreated = true;
			progressStream = new ProgressStream(LoggerFactory.getInstance(Deployment.class).isEnabled(LogLevel.DEBUG) ? System.out : null);
			ObjectCache.put(progressKey, progressStream, -1);
		}
		
		try
		{
			Deployment.setProxy(Configuration.getApplicationZone("visionx"));

			TunnelConfig config = createConfig(pApplicationName);

			try
			{
				String appUrl;
				if (deployMethod == DeployMethod.Git)
				{
					appUrl = deployFromGit(config, pConfigFile);
				}
				else
				{
					appUrl = deployFromSftp(config, pConfigFile);
				}

				if (appUrl == null)
				{
					throw new SecurityException("Invalid application URL!");
				}

				if (appUrl.endsWith("/"))
				{
					return appUrl + "web/ui/";
				}
				else
				{
					return appUrl + "/web/ui/";
				}
			}
			finally
			{
				Deployment.clearProxy();
			}
		}
		finally
		{
			if (progressStreamCreated)
			{
				ObjectCache.put(progressKey, progressStream, 30000);
			}
		}
	}
	
	/**
	 * Deployment via Git. Not supported, no application URL is returned.
	 * 
	 * @param pConfig the tunnel config
	 * @param pConfigFile the config file
	 * @return always <code>null</code>
	 * @throws Exception if the deployment fails
	 */
	private String deployFromGit(TunnelConfig pConfig, File pConfigFile) throws Exception
	{
		return null;
	}

	/**
	 * Deployment via SFTP. Not supported, no application URL is returned.
	 * 
	 * @param pConfig the tunnel config
	 * @param pConfigFile the config file
	 * @return always <code>null</code>
	 * @throws Exception if the deployment fails
	 */
	private String deployFromSftp(TunnelConfig pConfig, File pConfigFile) throws Exception
	{
		return null;
	}
}
