package jvx.rad.model;

/**
 * How meta data (row definitions of server storages) is cached on the client.
 */
public enum MetaDataCacheOption
{
	/** The data source decides. */
	Default,
	/** Meta data is cached. */
	On,
	/** Meta data is fetched each time. */
	Off

}	// MetaDataCacheOption
