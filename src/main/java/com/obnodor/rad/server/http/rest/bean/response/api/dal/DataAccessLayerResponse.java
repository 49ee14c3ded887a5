/*
 * Base of the responses about one data provider. It stores the provider name under dataProvider
 * next to the bean name and counts it as identity, not content. Because isIdentityProperty is
 * overridden, hasProperties reports false for a response that holds only its name and data
 * provider, since such a response says nothing beyond whom it addresses.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.dal;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * The <code>DataAccessLayerResponse</code> is the base class of all responses about a data
 * provider (a data book or data row of the application), which the client addresses by its name.
 */
public class DataAccessLayerResponse extends NamedResponse
{
	/** the property key of the data provider. */
	private static final String KEY_DATAPROVIDER = "dataProvider";
	
	/**
	 * Initializes a new instance of <code>DataAccessLayerResponse</code> with the given name.
	 * 
	 * @param pName the bean name
	 */
	protected DataAccessLayerResponse(String pName)
	{
		super(pName);
	}
	
	/**
	 * Sets the name of the data provider.
	 * 
	 * @param pDataProvider the data provider name
	 */
	public void setDataProvider(String pDataProvider)
	{
		put(KEY_DATAPROVIDER, pDataProvider);
	}
	
	/**
	 * Gets the name of the data provider.
	 * 
	 * @return the data provider name
	 */
	public String getDataProvider()
	{
		return getString(KEY_DATAPROVIDER);
	}
	
	/**
	 * {@inheritDoc}
	 * The data provider only identifies the response, it is no content.
	 */
	@Override
	protected boolean isIdentityProperty(String pKey)
	{
		// The parent check runs first, so name stays an identity key.
		return super.isIdentityProperty(pKey) || KEY_DATAPROVIDER.equals(pKey);
	}
	
}	// DataAccessLayerResponse
