/*
 * Resolves work-screen classes through the external resource loader from SharedUtil when one is
 * set, and otherwise through the class loader the caller passed in, then hands the search to the
 * parent class.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.apps.server.object.DBWorkScreenAccess;
import com.obnodor.visionx.util.SharedUtil;

/**
 * The <code>ExternalDBWorkScreenAccess</code> class utilizes external resource loader.
 */
public class ExternalDBWorkScreenAccess extends DBWorkScreenAccess
{
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void searchClass(String pClassName, ClassLoader pClassLoader) throws Exception
	{
		ClassLoader loader = SharedUtil.getExternalResourceLoader();
		
		if (loader == null)
		{
			loader = pClassLoader;
		}
		
		super.searchClass(pClassName, loader);
	}
}
