package com.obnodor.visionx.server.http.rest;

import com.obnodor.rad.server.http.rest.RESTAdapter;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.UIUtil;

import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.server.ISession;

/**
 * The <code>RESTApplicationAdapter</code> is a {@link RESTAdapter} that uses the server class loader
 * of the application managed by {@link AppManager}.
 */
public class RESTApplicationAdapter extends RESTAdapter
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ClassLoader getClassLoader(ISession pSession)
	{
		// Without a session or an application name, the inherited class loader is used.
		if (pSession != null)
        {
			String sAppName = pSession.getApplicationName();
			
			if (sAppName != null)
			{
				AppManager am = AppManager.getInstance(sAppName);
				// Builds the application first, so the server class loader matches the current
				// sources.
				am.build();
				return am.getServerClassLoader();
			}
        }
		
		return super.getClassLoader(pSession);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configureSession(ISession pSession)
	{
		super.configureSession(pSession);

		// In embedded mode every configured session turns off the client metadata cache, matching
		// the preview screen loader.
		if (UIUtil.isEmbedded())
		{
			pSession.setProperty("server.client.metadatacache_option", MetaDataCacheOption.Off.toString());
		}
	}
}
