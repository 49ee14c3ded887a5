/*
 * Holds the three immutable values that name one application manager instance: the application
 * name, the cache key and, for a session-bound instance, the session identifier. The shared
 * instance has no session identifier.
 */
package com.obnodor.visionx.server;

/**
 * The {@link AppKey} identifies an {@link AppManager} instance: the application name, the key of
 * the instance cache and the http session, if the instance is bound to a session.
 */
final class AppKey
{
	/** the application name. */
	final String appName;
	
	/** the key of the instance in the caches. */
	final String cacheKey;
	
	/** the http session identifier, or <code>null</code> for the shared instance. */
	final String sessionId;
	
	/**
	 * Creates a new {@link AppKey}.
	 * 
	 * @param pAppName the application name
	 * @param pCacheKey the cache key
	 * @param pSessionId the session identifier or <code>null</code>
	 */
	AppKey(String pAppName, String pCacheKey, String pSessionId)
	{
		appName = pAppName;
		cacheKey = pCacheKey;
		sessionId = pSessionId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The string form is only the cache key, so two keys with the same cache key print alike
		// even when their sessions differ.
		return cacheKey;
	}
	
}	// AppKey
